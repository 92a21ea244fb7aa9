/*
 * Fills the outer activity's track-info fields using only the item's own title and description,
 * then sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast_1610655626_d2b9f5f5d6_TrackInfoFallbackRunnable implements Runnable {
    final Podcast_1610655626_d2b9f5f5d6 outer;
    final AudioItem item;

    Podcast_1610655626_d2b9f5f5d6_TrackInfoFallbackRunnable(Podcast_1610655626_d2b9f5f5d6 podcast_1610655626_d2b9f5f5d6, AudioItem audioItem) {
        this.outer = podcast_1610655626_d2b9f5f5d6;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTitle = this.item.title;
        // Empty strings overwrite any artist, album, year or shoutcast values left over from an
        // earlier track.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
