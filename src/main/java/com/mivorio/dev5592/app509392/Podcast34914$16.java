/*
 * Listener that, when track info arrives, closes dialog 3, clears the pending task and item, fills
 * the screen's trackInfo fields and opens dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast34914$16
	implements TrackInfoListener
{
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.gettingTrackItem = null;
		podcast.trackInfoTitle = item.title;
		// Title and description always come from the item; a null result blanks artist, album and
		// year, and the scroll position is reset.
		if (trackinfo != null)
		{
			podcast.trackInfoArtist = trackinfo.artist;
			podcast.trackInfoAlbum = trackinfo.album;
			podcast.trackInfoYear = trackinfo.year;
		} else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

	Podcast34914$16(Podcast34914 podcast34914, AudioItem audioitem)
	{
		podcast = podcast34914;
		item = audioitem;
	}

	private final Podcast34914 podcast;
	private final AudioItem item;

}
