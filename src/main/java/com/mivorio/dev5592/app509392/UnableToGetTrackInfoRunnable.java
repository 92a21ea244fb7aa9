/*
 * Removes dialog id 3 from the Podcast15761 instance and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    private final Podcast15761 podcast;

    UnableToGetTrackInfoRunnable(Podcast15761 podcast15761) {
        podcast = podcast15761;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
