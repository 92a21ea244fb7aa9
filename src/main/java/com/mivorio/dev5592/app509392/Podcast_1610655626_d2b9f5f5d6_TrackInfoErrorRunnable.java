/*
 * Closes dialog 3 and shows a long toast saying track info could not be got, with the outer
 * activity as the toast's Context.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast_1610655626_d2b9f5f5d6_TrackInfoErrorRunnable implements Runnable {
    final Podcast_1610655626_d2b9f5f5d6 outer;

    Podcast_1610655626_d2b9f5f5d6_TrackInfoErrorRunnable(Podcast_1610655626_d2b9f5f5d6 podcast_1610655626_d2b9f5f5d6) {
        this.outer = podcast_1610655626_d2b9f5f5d6;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
