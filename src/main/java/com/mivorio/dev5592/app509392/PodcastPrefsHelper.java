/*
 * Fills in the stored defaults of the podcast settings for a settings fragment; the class holds no
 * state and cannot be instantiated.
 */
package com.mivorio.dev5592.app509392;

import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Set-up shared by the podcast settings screen.
 */
public final class PodcastPrefsHelper
{
    private PodcastPrefsHelper()
    {
    }

    /**
     * Stores the defaults of podcast_prefs for every preference not set yet, so DEFAULT_PLAY_MODE
     * always has a value to show and to read back.
     */
    public static void setUpPreferences(PreferenceFragmentCompat fragment)
    {
        // Call this only while the fragment is attached, so that getActivity() returns the
        // activity that supplies the context.
        PreferenceManager.setDefaultValues(fragment.getActivity(), R.xml.podcast_prefs, false);
    }
}
