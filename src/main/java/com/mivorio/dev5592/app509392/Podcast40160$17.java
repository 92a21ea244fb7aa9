/*
 * Fallback that closes dialog 3 and drops the pending task. It fills the track-info fields with
 * the item's title and description, leaving artist, album, year and Shoutcast empty, then opens
 * dialog 2 scrolled to the top.
 */
package com.mivorio.dev5592.app509392;

final class Podcast40160$17 implements Runnable {
	final AudioItem item;
	final Podcast40160 podcast;
	Podcast40160$17(final Podcast40160 podcast, final AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		// The pending item is cleared here before the info fields are set.
		podcast.trackInfoItem = null;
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
