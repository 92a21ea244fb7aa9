/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast23823$18 implements Runnable {
	final Podcast23823 podcast;

	Podcast23823$18(Podcast23823 podcast23823) {
		super();
		podcast = podcast23823;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
