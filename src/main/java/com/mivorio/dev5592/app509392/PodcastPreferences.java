/*
 * Settings screen that places PodcastPreferencesFragment in its layout and uses the toolbar as an
 * action bar with an Up button. It also offers a static reader for the default play mode, which
 * the fragment edits under the same key.
 */
package com.mivorio.dev5592.app509392;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when the key is absent. valueOf throws if the stored value is not a
     * PlayerType name, so the list's entry values must match the enum names.
     */
    public static PlayerType getPlayMode(Context context) {
        PlayerType playMode = PlayerType.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String playModeString = prefs.getString("DEFAULT_PLAY_MODE",
                    PlayerType.STREAM.name());
            playMode = PlayerType.valueOf(playModeString);
        }
        return playMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // Replacing the fragment, rather than adding it, avoids stacking a second copy in the
        // container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.b();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up closes this screen, and the item is still passed on to super.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Records a screen view on each start; onStop tells AdLoader that the activity has
        // stopped.
        Analytics.trackScreenView(this, "Podcast Settings");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        AdLoader.onActivityStopped(this);
    }
}
