/*
 * Receives track info for one audio item. It closes dialog 3, clears the pending task and item,
 * and copies the item's title and description plus the info's artist, album and year into the
 * activity, using empty strings when no info arrived. It then resets the scroll position and shows
 * dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast36005$16 implements TrackInfoListener {
	final Podcast36005 podcast;
	final AudioItem item;

	Podcast36005$16(Podcast36005 podcast,
			AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		this.podcast.pendingTask = null;
		this.podcast.pendingTrackItem = null;
		this.podcast.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
