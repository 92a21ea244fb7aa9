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
		// Same dialog handling as the track info callback, but all metadata apart from title and
		// description is left blank.
		podcast.removeDialog(3);
		Podcast40160.clearPendingTrackInfo(podcast);
		// Controls are refreshed here before the info fields are set.
		Podcast40160.refreshControls(podcast);
		podcast.infoTitle = item.title;
		podcast.infoArtist = "";
		podcast.infoAlbum = "";
		podcast.infoGenre = "";
		podcast.infoComment = "";
		podcast.infoDescription = item.description;
		Podcast40160.updateTrackInfoDisplay(podcast);
		podcast.trackInfoShown = true;
		podcast.showDialog(2);
	}
}
