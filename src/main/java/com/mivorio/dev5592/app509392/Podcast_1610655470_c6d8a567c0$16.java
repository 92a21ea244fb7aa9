/*
 * Listener for one item's track-info lookup. It clears the progress dialog and the
 * outstanding-lookup fields, then fills the outer info fields from the result, or blanks them when
 * the result is null. Finally it resets the scroll position and shows the info dialog.
 */
package com.mivorio.dev5592.app509392;

final class Podcast_1610655470_c6d8a567c0$16 implements TrackInfoListener {
    final Podcast_1610655470_c6d8a567c0 outer;

    private final AudioItem item;

    Podcast_1610655470_c6d8a567c0$16(Podcast_1610655470_c6d8a567c0 outer, AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is the "fetching track info" progress dialog
        outer.removeDialog(3);
        // Clearing both fields marks that no lookup is outstanding any more.
        outer.trackInfoTask = null;
        outer.pendingTrack = null;
        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        // The scroll is reset so the new info starts at the top instead of a previous item's
        // position.
        outer.infoScrollY = 0;
        outer.showingTrackInfo = true;
        // Dialog 2 is the track info dialog
        outer.showDialog(2);
    }
}
