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
        Podcast36003.access$4700(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // A null trackInfo blanks artist, album and year, so no values from an earlier track
        // remain.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // The shoutcast field is always cleared, and the description always comes from the item.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Podcast36003.access$4500(this.this$0);
        // hasTrackInfo is set before access$4900 and before dialog 2 is shown.
        this.this$0.hasTrackInfo = true;
        Podcast36003.access$4900(this.this$0);
        this.this$0.showDialog(2);
    }
}
