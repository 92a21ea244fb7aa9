package com.mivorio.dev5592.app509392;

final class Podcast40159$16 implements TrackInfoListener {
	final Podcast40159 this$0;
	final AudioItem val$a;

	Podcast40159$16(Podcast40159 podcast, AudioItem audioItem) {
		this.this$0 = podcast;
		this.val$a = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields below are filled and dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.savePlaybackState();
		this.this$0.trackInfoTitle = this.val$a.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.startRefreshAnimation();
		this.this$0.showingTrackInfo = true;
		this.this$0.expandPlaylist();
		this.this$0.showDialog(2);
	}
}
