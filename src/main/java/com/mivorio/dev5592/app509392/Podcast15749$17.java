package com.mivorio.dev5592.app509392;

final class Podcast15749$17 implements Runnable {
    final Podcast15749 podcast;
    final AudioItem httpPlaylistItem;

    Podcast15749$17(Podcast15749 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        httpPlaylistItem = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        // Unlike the track-info listener, this clears trackInfoItem before filling the fields. Only
        // the title and description come from the item.
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = httpPlaylistItem.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = httpPlaylistItem.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
