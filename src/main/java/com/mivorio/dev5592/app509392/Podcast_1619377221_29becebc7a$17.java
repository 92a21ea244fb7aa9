package com.mivorio.dev5592.app509392;

/**
 * Same steps as the TrackInfoListener callback, but with no track info. Artist, album, year and
 * Shoutcast fields are always blank here.
 */
final class Podcast_1619377221_29becebc7a$17 implements Runnable {
    final Podcast_1619377221_29becebc7a this$0;
    final AudioItem val$item;

    Podcast_1619377221_29becebc7a$17(Podcast_1619377221_29becebc7a this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
