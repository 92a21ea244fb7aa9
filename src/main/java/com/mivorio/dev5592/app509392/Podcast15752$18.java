/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast15752$18 implements Runnable
{
	Podcast15752$18(final Podcast15752 podcast)
	{
		this.podcast = podcast;
	}

	final Podcast15752 podcast;

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
