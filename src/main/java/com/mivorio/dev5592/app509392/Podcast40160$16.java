package com.mivorio.dev5592.app509392;

final class Podcast40160$16 implements TrackInfoListener {
	final AudioItem item;
	final Podcast40160 podcast;
	Podcast40160$16(final Podcast40160 podcast, final AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dismisses dialog 3 and clears the task before the info dialog is filled.
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.trackInfoTitle = item.title;
		// A null info blanks artist, album and genre. The title and description always come from
		// the item.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// The scroll position is reset before dialog 2 is shown.
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.trackInfoItem = null;
		podcast.showDialog(2);
	}
}
