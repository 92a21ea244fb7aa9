/*
 * Handles a track-info result by clearing the podcast's pending task and item and filling its
 * track-info fields from the result and the item. It then resets the scroll to the top, closes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class TrackInfoListenerImpl implements TrackInfoListener {
	final Podcast15754 podcast;
	final AudioItem item;

	TrackInfoListenerImpl(Podcast15754  podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.pendingTrackItem = null;
		podcast.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings rather than null, matching
		// the Shoutcast field.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else {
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
}
