/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast40160$18 implements Runnable {
	final Podcast40160 podcast;
	Podcast40160$18(final Podcast40160 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
