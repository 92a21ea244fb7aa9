/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast15762$18
        implements Runnable {
    final Podcast15762 podcast;

    Podcast15762$18(Podcast15762 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
