package com.mivorio.dev5592.app509392;

/* shows the track info dialog once the track info has arrived */
final class Podcast36003$16 implements TrackInfoListener {
    final AudioItem val$item;
    final Podcast36003 this$0;

    Podcast36003$16(Podcast36003 podcast, AudioItem item)
    {
        this.this$0 = podcast;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo blanks artist, album and year, so no values from an earlier track
        // remain.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, and the description always comes from the item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // showingTrackInfo is set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
