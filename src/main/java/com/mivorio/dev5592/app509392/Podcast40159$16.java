/*
 * Fills the podcast screen's track info fields for the held item, then closes dialog id 3 and
 * opens dialog id 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast40159$16 implements TrackInfoListener {
	final Podcast40159 podcast;
	final AudioItem item;

	Podcast40159$16(Podcast40159 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.podcast.removeDialog(3);
		this.podcast.pendingTask = null;
		this.podcast.trackInfoTitle = this.item.title;
		// A null result sets artist, album and year to empty strings, not null.
		if (trackInfo != null) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		// Shoutcast text is cleared and the scroll position reset to the top on both paths.
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.pendingItem = null;
		this.podcast.showDialog(2);
	}
}
