/*
 * Stand-in for the support library's ListPreference, written for this project. It wraps the
 * framework android.preference.ListPreference. f() is getEntry: the label of the chosen value.
 */
package android.support.v7.preference;

public class ListPreference extends Preference {

    ListPreference(android.preference.ListPreference preference) {
        super(preference);
    }

    /** getEntry */
    public CharSequence f() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
