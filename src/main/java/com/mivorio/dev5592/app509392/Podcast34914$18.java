/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast34914$18
	implements Runnable
{
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Podcast34914$18(Podcast34914 podcast34914)
	{
		podcast = podcast34914;
	}

	private final Podcast34914 podcast;
}
