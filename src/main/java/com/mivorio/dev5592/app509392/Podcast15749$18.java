/*
 * Dismisses dialog 3 of its Podcast15749 owner and shows the unable_to_get_track_info message as a
 * long toast.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast15749$18 implements Runnable {
    final Podcast15749 podcast;

    Podcast15749$18(Podcast15749 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
