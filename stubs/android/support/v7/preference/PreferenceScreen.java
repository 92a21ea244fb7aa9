/*
 * Stand-in for the support library's PreferenceScreen, written for this project. It wraps the
 * framework android.preference.PreferenceScreen.
 */
package android.support.v7.preference;

public class PreferenceScreen extends Preference {

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        super(screen);
    }

    public Preference findPreference(String key) {
        return wrap(((android.preference.PreferenceScreen) preference).findPreference(key));
    }
}
