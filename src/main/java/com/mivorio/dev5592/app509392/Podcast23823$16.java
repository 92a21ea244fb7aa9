/*
 * Receives fetched track info, clears the pending lookup on Podcast23823, copies the item's title
 * and description, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast23823$16 implements TrackInfoListener {
	final Podcast23823 podcast;
	final AudioItem item;

	Podcast23823$16(Podcast23823 podcast23823, AudioItem audioitem) {
		super();
		podcast = podcast23823;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.trackInfoItem = null;
		podcast.trackInfoTitle = item.title;
		// A null result still opens the view, with artist, album and year set to empty strings so
		// no earlier track's values remain.
		if (trackinfo != null) {
			podcast.trackInfoArtist = trackinfo.artist;
			podcast.trackInfoAlbum = trackinfo.album;
			podcast.trackInfoYear = trackinfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Resets the stored scroll offset to 0 for the newly shown info.
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
