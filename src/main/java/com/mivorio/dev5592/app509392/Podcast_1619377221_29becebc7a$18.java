/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * podcast as the toast's context.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast_1619377221_29becebc7a$18 implements Runnable {
    final Podcast_1619377221_29becebc7a podcast;

    Podcast_1619377221_29becebc7a$18(Podcast_1619377221_29becebc7a podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
