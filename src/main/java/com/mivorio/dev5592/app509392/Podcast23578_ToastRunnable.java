/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast23578_ToastRunnable implements Runnable {
    Podcast23578_ToastRunnable(final Podcast23578 podcast) {
        this.podcast = podcast;
    }

    final Podcast23578 podcast;

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
