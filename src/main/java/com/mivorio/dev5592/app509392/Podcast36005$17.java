/*
 * Shows dialog 2 for one audio item with only its title and description, after closing dialog 3
 * and blanking the other fields. Unlike the track-info listener, it leaves the pending task and
 * the scroll position untouched.
 */
package com.mivorio.dev5592.app509392;

final class Podcast36005$17 implements Runnable {
	final Podcast36005 podcast;
	final AudioItem item;

	Podcast36005$17(Podcast36005 podcast,
			AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
