/*
 * Receives TrackInfo for one item, closes dialog 3 and fills the outer activity's track-info
 * fields before opening dialog 2. The title and description always come from the item.
 */
package com.mivorio.dev5592.app509392;

final class Podcast_1610655626_d2b9f5f5d6_TrackInfoLoadListener implements TrackInfoListener {
    final Podcast_1610655626_d2b9f5f5d6 outer;
    final AudioItem item;

    Podcast_1610655626_d2b9f5f5d6_TrackInfoLoadListener(Podcast_1610655626_d2b9f5f5d6 podcast_1610655626_d2b9f5f5d6, AudioItem audioItem) {
        this.outer = podcast_1610655626_d2b9f5f5d6;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, as in the fallback
        // runnable; the shoutcast field is always cleared here.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
