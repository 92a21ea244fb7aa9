/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving every
 * track info field untouched.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast15748$18 implements Runnable {
    final Podcast15748 podcast;

    Podcast15748$18(Podcast15748 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, com.mivorio.dev5592.app509392.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
