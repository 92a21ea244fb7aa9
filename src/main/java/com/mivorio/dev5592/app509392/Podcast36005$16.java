package com.mivorio.dev5592.app509392;

final class Podcast36005$16 implements TrackInfoListener {
	final Podcast36005 this$0;
	final AudioItem val$item;

	Podcast36005$16(Podcast36005 podcast,
			AudioItem item) {
		this.this$0 = podcast;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this.this$0.trackInfoTitle = this.val$item.title;
		// Without track info, artist, album and year are cleared to empty strings, so values from
		// a previously shown item cannot remain.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Always cleared here, whether or not track info arrived.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		// Every trackInfo field is assigned before the flag is set and the dialog is shown.
		this.this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
