/*
 * Callback for a finished track info lookup on one item; a null TrackInfo still opens the dialog,
 * with artist, album and year set to empty strings.
 */
package com.mivorio.dev5592.app509392;

/** Fills in the track info fields and shows the track info dialog. */
final class Podcast15750$16 implements TrackInfoListener {
	final Podcast15750 podcast;
	final AudioItem item;

	Podcast15750$16(Podcast15750 podcast2, AudioItem item2) {
		podcast = podcast2;
		item = item2;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and trackInfoTask and pendingTrackInfoItem are cleared, so no lookup
		// stays recorded as outstanding.
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// The scroll position resets to the top for each new item.
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.pendingTrackInfoItem = null;
		podcast.showDialog(2);
	}
}
