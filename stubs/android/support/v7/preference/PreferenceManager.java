/*
 * Stand-in for the support library's PreferenceManager, written for this project. The default
 * shared preferences are the framework android.preference.PreferenceManager's. The field c is the
 * fragment's preference screen.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    /** The preference screen of the fragment, once its preferences are added. */
    public PreferenceScreen c;

    PreferenceManager() {
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
