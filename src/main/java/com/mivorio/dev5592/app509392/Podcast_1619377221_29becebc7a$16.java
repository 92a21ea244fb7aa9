/*
 * Turns track info for one audio item into the podcast's track-info dialog state. It removes
 * dialog 3, clears the pending task and item, fills the title and description from the item and
 * the artist, album and year from the info, and then shows dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast_1619377221_29becebc7a$16 implements TrackInfoListener {
    final Podcast_1619377221_29becebc7a podcast;
    final AudioItem item;

    Podcast_1619377221_29becebc7a$16(Podcast_1619377221_29becebc7a podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.infoTask = null;
        this.podcast.pendingInfoItem = null;
        this.podcast.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
