package com.mivorio.dev5592.app509392;

final class Podcast36005$17 implements Runnable {
	final Podcast36005 this$0;
	final AudioItem val$item;

	Podcast36005$17(Podcast36005 podcast,
			AudioItem item) {
		this$0 = podcast;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Fallback with no track info: only title and description come from the item; every other
		// field is cleared.
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
