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
		// Dismisses dialog 3 and drops the pending request before the info dialog is filled.
		podcast.removeDialog(3);
		Podcast40160.clearPendingTrackInfo(podcast);
		podcast.infoTitle = item.title;
		// A null info blanks artist, album and genre. The title and description always come from
		// the item.
		if (info != null) {
			podcast.infoArtist = info.artist;
			podcast.infoAlbum = info.album;
			podcast.infoGenre = info.genre;
		} else {
			podcast.infoArtist = "";
			podcast.infoAlbum = "";
			podcast.infoGenre = "";
		}
		podcast.infoComment = "";
		podcast.infoDescription = item.description;
		// The display is updated before dialog 2 is shown, so the dialog opens with the new
		// values.
		Podcast40160.updateTrackInfoDisplay(podcast);
		podcast.trackInfoShown = true;
		Podcast40160.refreshControls(podcast);
		podcast.showDialog(2);
	}
}
