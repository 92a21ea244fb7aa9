/*
 * Fills the track-info fields of its Podcast15749 owner from a track-info result and the playlist
 * item, then shows dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15749$16 implements TrackInfoListener {
    final Podcast15749 podcast;
    final AudioItem httpPlaylistItem;

    Podcast15749$16(Podcast15749 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        httpPlaylistItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismisses dialog 3 and clears the finished task reference before the fields are filled.
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfoTitle = httpPlaylistItem.title;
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
        podcast.trackInfoDescription = httpPlaylistItem.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.trackInfoItem = null;
        podcast.showDialog(2);
    }
}
