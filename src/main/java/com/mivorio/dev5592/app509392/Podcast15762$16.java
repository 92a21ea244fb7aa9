/*
 * Receives track info for one item and fills the track-info fields on podcast before showing
 * dialog 2. The title and description come from the item, and artist, album and year come from the
 * result, or are empty strings when it is null; the scroll position resets to 0.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15762$16
        implements TrackInfoListener {
    final Podcast15762 podcast;
    final AudioItem item;

    Podcast15762$16(Podcast15762 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfoTitle = item.title;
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
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingTrackInfoItem = null;
        podcast.showDialog(2);
    }
}
