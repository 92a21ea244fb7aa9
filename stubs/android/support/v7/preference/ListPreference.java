/*
 * Stand-in for the support library's ListPreference, written for this project. It wraps the
 * framework android.preference.ListPreference.
 */
package android.support.v7.preference;

public class ListPreference extends Preference {

    ListPreference(android.preference.ListPreference preference) {
        super(preference);
    }

    /** The label of the chosen value. */
    public CharSequence getEntry() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
