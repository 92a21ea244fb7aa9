/*
 * Removes dialog 3 on the owning Podcast15753 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast15753$18 implements Runnable {

    final Podcast15753 podcast;

    Podcast15753$18(Podcast15753 work) {
        podcast = work;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
