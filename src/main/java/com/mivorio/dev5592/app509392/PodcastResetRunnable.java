/*
 * Resets the podcast's track info to the item's own title and description, with empty artist,
 * album, year and shoutcast text. It clears the task and the pending item, then shows dialog 2
 * after removing dialog 3.
 */
package com.mivorio.dev5592.app509392;

final class PodcastResetRunnable implements Runnable
{
	Podcast15848 podcast;
	AudioItem item;
	
	PodcastResetRunnable(Podcast15848 aPodcast, AudioItem anItem)
	{
		podcast = aPodcast;
		item = anItem;
	}
	
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.pendingTrackInfoItem = null;
		
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
