/*
 * Works on the podcast screen's fields: it closes dialog 3, forgets the info task, copies the item
 * into the track info fields and opens dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev5592.app509392;

/**
 * Shows only the item's own title and description. Artist, album, year and Shoutcast fields are
 * left blank.
 */
final class Podcast15761_ShowTrackInfoRunnable implements Runnable {

    private final Podcast15761 podcast;
    final AudioItem item;

    Podcast15761_ShowTrackInfoRunnable(Podcast15761 podcast15761, AudioItem item) {
        podcast = podcast15761;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);

        podcast.trackInfoTask = null;
        // Clears the pending item before the fields below are set, unlike TrackInfoLoadedListener.
        podcast.pendingTrackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The new item's text starts from the top, not at the scroll position of the item shown
        // before.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);

    }
}
