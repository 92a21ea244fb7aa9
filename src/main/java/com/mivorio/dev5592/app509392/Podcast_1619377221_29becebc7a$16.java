package com.mivorio.dev5592.app509392;

/**
 * Fills the track info fields for the captured item, then shows dialog 2 in place of dialog 3.
 */
final class Podcast_1619377221_29becebc7a$16 implements TrackInfoListener {
    final Podcast_1619377221_29becebc7a this$0;
    final AudioItem val$item;

    Podcast_1619377221_29becebc7a$16(Podcast_1619377221_29becebc7a this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.val$item.title;
        // Without track info, artist, album and year are blanked, so no values from an earlier
        // item remain.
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
        this.this$0.trackInfoDescription = this.val$item.description;
        // Set before showDialog, so the dialog is built with showingTrackInfo already true.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
