package com.mivorio.dev5592.app509392;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast on
 * the activity.
 */
final class Podcast15924$18 implements Runnable {
    final Podcast15924 podcast;

    Podcast15924$18(Podcast15924 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);

        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
