/*
 * Fills the podcast's track-info fields from the item's title and description alone, blanks the
 * other fields, closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class ShowTrackInfoRunnable implements Runnable {
	final Podcast15754 podcast;
	final AudioItem item;

	ShowTrackInfoRunnable(Podcast15754  podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
