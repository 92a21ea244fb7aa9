/*
 * Shows the track-info dialog for one item without looked-up data. It removes dialog 3 and drops
 * the running task, then fills the fields with the item's title and description and empty strings
 * for artist, album, year and stream info.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15762$17
        implements Runnable {
    final Podcast15762 podcast;
    final AudioItem item;

    Podcast15762$17(Podcast15762 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void run() {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        // Here the pending item is cleared before the fields are set and before showingTrackInfo is
        // set.
        podcast.pendingTrackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
