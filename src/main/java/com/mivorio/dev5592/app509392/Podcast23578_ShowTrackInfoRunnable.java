/*
 * Shows track details built only from the audio item. It removes dialog 3, sets the title and
 * description from the item, clears the artist, album, year and stream fields, and opens dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast23578_ShowTrackInfoRunnable implements Runnable {

    Podcast23578_ShowTrackInfoRunnable(final Podcast23578 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    final Podcast23578 podcast;
    final AudioItem item;

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.trackInfoTitle = item.title;

        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
