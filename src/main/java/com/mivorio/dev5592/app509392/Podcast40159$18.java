/*
 * Closes dialog id 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast40159$18 implements Runnable {
	final Podcast40159 podcast;

	Podcast40159$18(Podcast40159 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
