/*
 * Handles a finished track info lookup for one item: closes dialog 3, clears the running task and
 * pending item, fills the track info fields from the item and result, then opens dialog 2. A null
 * result blanks artist, album and year, while the shoutcast text is always cleared and the scroll
 * reset to the top.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15748$16 implements TrackInfoListener {
    final Podcast15748 podcast;
    final AudioItem item;

    Podcast15748$16(Podcast15748 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(3);
        podcast.trackTask = null;
        podcast.trackInfoTitle = item.title;
        if (info != null)
        {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingTrackItem = null;
        podcast.showDialog(2);
    }
}
