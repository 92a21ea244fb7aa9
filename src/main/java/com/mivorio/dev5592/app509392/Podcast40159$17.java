package com.mivorio.dev5592.app509392;

final class Podcast40159$17 implements Runnable {
	final Podcast40159 podcast;
	final AudioItem item;

	Podcast40159$17(Podcast40159 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		this.podcast.pendingTask = null;
		this.podcast.pendingItem = null;
		// Same steps as the track-info listener given no result, except pendingItem is cleared before
		// the fields are set.
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
