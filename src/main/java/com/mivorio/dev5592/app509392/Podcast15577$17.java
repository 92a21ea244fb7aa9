/*
 * Fallback that shows track info from the item's title and description only: it blanks the artist,
 * album, year and shoutcast fields, clears the pending lookup and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15577$17 implements Runnable {
	final AudioItem item;
	final Podcast15577 podcast;

	Podcast15577$17(Podcast15577 podcast0, AudioItem item0) {
		podcast = podcast0;
		item = item0;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.pendingItem = null;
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
