package com.mivorio.dev5592.app509392;

import android.widget.Toast;

/**
 * Handle track info error by removing the dialog and showing an error toast.
 */
final class TrackInfoErrorTask implements Runnable
{
	// Current podcast
	final Podcast35604 podcast;

	TrackInfoErrorTask(final Podcast35604 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		// If dialog still showing, remove it 
		podcast.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
		// The podcast serves as the Context for the toast. This uses LENGTH_LONG.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
