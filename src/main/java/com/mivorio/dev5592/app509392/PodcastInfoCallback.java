/*
 * Copies a TrackInfo result, with the item's title and description, into the podcast's track-info
 * fields, then shows dialog 2 after removing dialog 3. Clearing trackInfoTask and
 * pendingTrackInfoItem marks the lookup as finished. A null result leaves artist, album and year
 * empty.
 */
package com.mivorio.dev5592.app509392;

final class PodcastInfoCallback implements TrackInfoListener
{
	Podcast15848 podcast;
	AudioItem item;
	
	PodcastInfoCallback(Podcast15848 aPodcast, AudioItem anItem)
	{
		podcast = aPodcast;
		item = anItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		
		podcast.trackInfoTitle = item.title;

		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";

		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;

		podcast.pendingTrackInfoItem = null;
		podcast.showDialog(2);
	}
}
