/*
 * Preference screen built from podcast_prefs that keeps each list preference's summary showing its
 * chosen entry. It listens for shared preference changes only between onResume and onPause, so it
 * refreshes the play-mode summary when resuming to pick up changes made while it was not
 * listening.
 */
package com.mivorio.dev5592.app509392;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);
        PodcastPrefsHelper.setUpPreferences(this);
        playModePreference = (ListPreference) a.c.findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed here because changes made while paused were not heard by the listener.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
