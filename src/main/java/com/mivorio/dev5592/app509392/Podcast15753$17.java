/*
 * Shows track info for one item with only its title and description, blanking every other
 * track-info field before replacing dialog 3 with dialog 2, as Podcast15753$16 does when it gets
 * no track info.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15753$17 implements Runnable {

    final Podcast15753 podcast;
    final AudioItem item;

    Podcast15753$17(Podcast15753 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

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
