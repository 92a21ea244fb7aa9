/*
 * Stand-in for the support library's PreferenceFragmentCompat, written for this project. It is the
 * framework android.preference.PreferenceFragment: onCreatePreferences is called from onCreate, and
 * addPreferencesFromResource also makes the stand-in screen. Two shrunken names stay, as the
 * framework's findPreference and getPreferenceManager return framework types: a(CharSequence) is
 * findPreference, and the field a is the fragment's preference manager.
 */
package android.support.v7.preference;

import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {

    public PreferenceManager a;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a = new PreferenceManager();
        // rootKey is always null here; the support fragment passes the root key from its
        // arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void addPreferencesFromResource(int preferencesResId) {
        super.addPreferencesFromResource(preferencesResId);
        a.c = new PreferenceScreen(getPreferenceScreen());
    }

    /** findPreference */
    public Preference a(CharSequence key) {
        return Preference.wrap(findPreference(key));
    }
}
