/*
 * Removes dialog 3 from the Podcast15848 podcast and shows a long toast saying that track info
 * could not be fetched.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class PodcastErrorRunnable implements Runnable
{
	Podcast15848 podcast;
	
	PodcastErrorRunnable(Podcast15848 aPodcast)
	{
		podcast = aPodcast;
	}
	
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
