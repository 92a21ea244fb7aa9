/*
 * Runnable that shows the info dialog with only the item's title and description and blanks the
 * other fields. Unlike the track-info listener, it leaves trackInfoTask, pendingTrack and
 * infoScrollY unchanged.
 */
package com.mivorio.dev5592.app509392;

final class Podcast_1610655470_c6d8a567c0$17 implements Runnable {
    final Podcast_1610655470_c6d8a567c0 outer;

    private final AudioItem item;

    Podcast_1610655470_c6d8a567c0$17(Podcast_1610655470_c6d8a567c0 outer, AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is the "fetching track info" progress dialog
        outer.removeDialog(3);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.showingTrackInfo = true;
        // Dialog 2 is the track info dialog
        outer.showDialog(2);
    }
}
