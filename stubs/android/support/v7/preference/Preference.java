/*
 * Stand-in for the support library's Preference, written for this project. It wraps a framework
 * android.preference.Preference (the screen's preferences are framework ones, inflated by
 * android.preference.PreferenceFragment).
 */
package android.support.v7.preference;

public class Preference {

    final android.preference.Preference preference;

    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    /** The stand-in for a framework preference; a ListPreference keeps its kind. */
    static Preference wrap(android.preference.Preference preference) {
        if (preference == null) {
            return null;
        }
        if (preference instanceof android.preference.ListPreference) {
            return new ListPreference((android.preference.ListPreference) preference);
        }
        // Each call makes a fresh plain wrapper, nested screens too; support returns the
        // preference itself.
        return new Preference(preference);
    }

    public void setSummary(CharSequence summary) {
        preference.setSummary(summary);
    }
}
