/*
 * Fills the track-info fields of a Podcast15761 instance for one AudioItem once its info arrives,
 * using the item's own title and description, then marks the info as showing and swaps one dialog
 * for another by id.
 */
package com.mivorio.dev5592.app509392;

final class TrackInfoLoadedListener implements TrackInfoListener {

    private final Podcast15761 podcast;
    final AudioItem item;

    TrackInfoLoadedListener(Podcast15761 podcast15761, AudioItem item) {
        podcast = podcast15761;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than keeping values
        // from an earlier item.
        if (ti != null) {
            podcast.trackInfoArtist = ti.artist;
            podcast.trackInfoAlbum = ti.album;
            podcast.trackInfoYear = ti.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The scroll position resets to the top for each new item.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // Clears the pending item only after the fields are filled and showingTrackInfo is true.
        podcast.pendingTrackInfoItem = null;
        podcast.showDialog(2);
    }
}
