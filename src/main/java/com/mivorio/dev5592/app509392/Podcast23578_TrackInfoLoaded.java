/*
 * Listener for a finished track info lookup: it clears the pending task and item, fills the track
 * info fields from the result, and opens dialog 2 in place of dialog 3.
 */
package com.mivorio.dev5592.app509392;

final class Podcast23578_TrackInfoLoaded implements TrackInfoListener {
    Podcast23578_TrackInfoLoaded(final Podcast23578 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    final Podcast23578 podcast;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        podcast.removeDialog(3);
        // Clearing these marks the lookup as no longer pending.
        podcast.trackInfoTaskRef = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Each new result opens scrolled to the top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // The fields are updated before the dialog opens.
        podcast.showDialog(2);
    }
}
