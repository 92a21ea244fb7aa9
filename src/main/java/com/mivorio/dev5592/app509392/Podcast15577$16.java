/*
 * Track-info listener that ends the pending lookup, copies the item's title and description and
 * any found artist, album and year into the podcast's trackInfo fields, resets the scroll position
 * and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15577$16 implements TrackInfoListener {
	final AudioItem item;
	final Podcast15577 podcast;

	Podcast15577$16(Podcast15577 podcast0, AudioItem item0) {
		podcast = podcast0;
		item = item0;
	}

	/**
	 * Title and description come from the item. A null trackInfo blanks artist, album and year
	 * instead.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;

		podcast.trackInfoTitle	= item.title;
		if (trackInfo != null) {
			podcast.trackInfoArtist	= trackInfo.artist;
			podcast.trackInfoAlbum	= trackInfo.album;
			podcast.trackInfoYear	= trackInfo.year;			
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		podcast.trackInfoScrollY = 0;					
		podcast.showingTrackInfo = true;
		// Clearing pendingItem here and trackInfoTask above marks the lookup as finished before
		// the dialog opens.
		podcast.pendingItem = null;
		podcast.showDialog(2);
	}
}
