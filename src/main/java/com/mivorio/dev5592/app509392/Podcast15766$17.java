/*
 * Runnable that opens dialog 2 for an item without fetched details. It drops dialog 3 and the
 * pending task, fills the title and description from the item, and leaves artist, album, year and
 * Shoutcast blank.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15766$17 implements Runnable {
    final Podcast15766 outer;
    final AudioItem item;

    Podcast15766$17(Podcast15766 podcast, AudioItem item) {
        this.outer = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
