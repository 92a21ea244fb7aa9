/*
 * Fills the owning Podcast15753's track-info fields for one item, then swaps dialog 3 for dialog
 * 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15753$16 implements TrackInfoListener {

    final Podcast15753 podcast;
    final AudioItem item;

    Podcast15753$16(Podcast15753 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new values.
        podcast.removeDialog(3);
        podcast.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked so values left from an earlier
        // item are not shown; title and description always come from the item.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
