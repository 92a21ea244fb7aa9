/*
 * Shows the track-info dialog for one item using only its title and description, after removing
 * dialog 3 and blanking the other info fields. Unlike the TrackInfoListener path, it leaves
 * infoTask, pendingInfoItem and trackInfoScrollY unchanged.
 */
package com.mivorio.dev5592.app509392;

final class Podcast_1619377221_29becebc7a$17 implements Runnable {
    final Podcast_1619377221_29becebc7a podcast;
    final AudioItem item;

    Podcast_1619377221_29becebc7a$17(Podcast_1619377221_29becebc7a podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
