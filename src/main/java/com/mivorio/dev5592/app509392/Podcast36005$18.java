/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast36005$18 implements Runnable {
	final Podcast36005 podcast;

	Podcast36005$18(Podcast36005 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
