/*
 * Does the same field reset and dialog switch as the track info listener, but with no lookup
 * result. It removes dialog 3, blanks artist, album, year and shoutcast, takes the title and
 * description from the item, then shows dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15748$17 implements Runnable {
    final Podcast15748 podcast;
    final AudioItem item;

    Podcast15748$17(Podcast15748 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.trackTask = null;
        podcast.pendingTrackItem = null;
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
