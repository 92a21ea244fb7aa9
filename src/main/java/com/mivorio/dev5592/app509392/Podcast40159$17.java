package com.mivorio.dev5592.app509392;

final class Podcast40159$17 implements Runnable {
	final Podcast40159 this$0;
	final AudioItem val$a;

	Podcast40159$17(Podcast40159 podcast, AudioItem audioItem) {
		this.this$0 = podcast;
		this.val$a = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.savePlaybackState();
		this.this$0.expandPlaylist();
		// Same steps as the track-info listener given no result, except access$4900 runs before
		// the fields are set.
		this.this$0.trackInfoTitle = this.val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.startRefreshAnimation();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
