/*
 * Runnable that dismisses the progress dialog and shows a long toast saying track info could not
 * be fetched, using the outer object as the Toast context.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast_1610655470_c6d8a567c0$18 implements Runnable {
    final Podcast_1610655470_c6d8a567c0 outer;

    Podcast_1610655470_c6d8a567c0$18(Podcast_1610655470_c6d8a567c0 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dialog 3 is the "fetching track info" progress dialog
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
