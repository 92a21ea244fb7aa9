/*
 * Handles a finished track info lookup for one audio item. It copies the result into the outer
 * screen's track info fields, clears the pending task and item, and switches from dialog 3 to
 * dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15766$16 implements TrackInfoListener {
    final Podcast15766 outer;
    final AudioItem item;

    Podcast15766$16(Podcast15766 podcast, AudioItem item) {
        this.outer = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            // We have some info
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Each result shown starts with its scroll position at zero.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoItem = null;
        this.outer.showDialog(2);
    }
}
