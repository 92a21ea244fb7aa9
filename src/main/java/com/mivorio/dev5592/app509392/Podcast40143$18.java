/*
 * Runnable that closes the getting-track-info progress dialog and shows a long toast with the
 * unable_to_get_track_info string instead of track details.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast40143$18 implements Runnable {
    final Podcast40143 outer;

    Podcast40143$18(Podcast40143 podcast) {
        this.outer = podcast;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Podcast40143.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
