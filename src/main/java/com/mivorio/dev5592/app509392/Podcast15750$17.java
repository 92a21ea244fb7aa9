/*
 * Opens the track info dialog for an item with no lookup data: it clears the same task and pending
 * state as the lookup callback and fills only the title and description, leaving artist, album,
 * year and shoutcast empty.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15750$17 implements Runnable {
	final Podcast15750 podcast;
	final AudioItem item;

	Podcast15750$17(Podcast15750 podcast2, AudioItem item2) {
		podcast = podcast2;
		item = item2;
	}

	@Override
	public final void run() {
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
