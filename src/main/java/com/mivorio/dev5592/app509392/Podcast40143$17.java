package com.mivorio.dev5592.app509392;

final class Podcast40143$17 implements Runnable {
    final Podcast40143 outer;
    final AudioItem item;

    Podcast40143$17(Podcast40143 podcast, AudioItem audioItem) {
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo in Podcast40143$16, except that the item is cleared before
        // the fields are set rather than after.
        this.outer.removeDialog(Podcast40143.DIALOG_GETTING_TRACK_INFO);
        this.outer.trackInfoLoader = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Podcast40143.DIALOG_TRACK_INFO);
    }
}
