/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, leaving the track
 * info fields as they were.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast15750$18 implements Runnable {
	final Podcast15750 podcast;

	Podcast15750$18(Podcast15750 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
