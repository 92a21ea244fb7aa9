/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched;
 * dialog 2 is not opened.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast15766$18 implements Runnable {
    final Podcast15766 outer;

    Podcast15766$18(Podcast15766 podcast) {
        this.outer = podcast;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
