/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be fetched.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast15577$18 implements Runnable {
	final Podcast15577 podcast;

	Podcast15577$18(Podcast15577 podcast0) {
		this.podcast = podcast0;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
