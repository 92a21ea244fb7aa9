/*
 * Shows the track-info dialog using only the item's title and description, with other fields
 * blank; trackInfoTask, trackInfoItem and the scroll offset stay untouched.
 */
package com.mivorio.dev5592.app509392;

final class Podcast23823$17 implements Runnable {
	final Podcast23823 podcast;
	final AudioItem item;

	Podcast23823$17(Podcast23823 podcast23823, AudioItem audioitem) {
		super();
		podcast = podcast23823;
		item = audioitem;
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
