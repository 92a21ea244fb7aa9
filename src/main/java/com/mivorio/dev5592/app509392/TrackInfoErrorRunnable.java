/*
 * Closes dialog 3 on the podcast and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Podcast15754 podcast;

	TrackInfoErrorRunnable(Podcast15754  podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
