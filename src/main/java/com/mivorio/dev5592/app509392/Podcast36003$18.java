/*
 * Runnable that closes the track-info progress dialog and shows the unable_to_get_track_info
 * string in a long toast.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast36003$18 implements Runnable {
    final Podcast36003 podcast;

    Podcast36003$18(Podcast36003 podcast)
    {
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast36003.ID_TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
