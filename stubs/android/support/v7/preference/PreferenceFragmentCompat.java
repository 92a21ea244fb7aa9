/*
 * Stand-in for the support library's PreferenceFragmentCompat, written for this project. It is the
 * framework android.preference.PreferenceFragment: a() is onCreatePreferences, called from
 * onCreate; a(int) is addPreferencesFromResource; a(CharSequence) is findPreference; the field a
 * is the fragment's preference manager.
 */
package android.support.v7.preference;

import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {

    public PreferenceManager a;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a = new PreferenceManager();
        a();
    }

    /** onCreatePreferences */
    public abstract void a();

    /** addPreferencesFromResource */
    public void a(int preferencesResId) {
        addPreferencesFromResource(preferencesResId);
        a.c = new PreferenceScreen(getPreferenceScreen());
    }

    /** findPreference */
    public Preference a(CharSequence key) {
        return Preference.wrap(findPreference(key));
    }
}
