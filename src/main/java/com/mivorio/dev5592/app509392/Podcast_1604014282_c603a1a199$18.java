/*
 * Failure path: closes the getting-track-info dialog and shows a long toast, using the outer
 * screen as the Context.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast_1604014282_c603a1a199$18
        implements Runnable {

    final Podcast_1604014282_c603a1a199 outer;

    Podcast_1604014282_c603a1a199$18(Podcast_1604014282_c603a1a199 podcast) {
        outer = podcast;
    }

    @Override
    public final void run() {
        outer.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
