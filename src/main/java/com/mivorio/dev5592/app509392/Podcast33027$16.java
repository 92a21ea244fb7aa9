/*
 * Fills the track-info fields of Podcast33027 from a TrackInfo lookup for one AudioItem, then
 * moves from dialog 3 to dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast33027$16 implements TrackInfoListener {

    final Podcast33027 podcast;
    final AudioItem item;

    Podcast33027$16(Podcast33027 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed before this item's values are filled in.
        podcast.removeDialog(3);
        // Drops the references to the lookup that has just finished.
        podcast.trackInfoTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            // A null result still opens the dialog, with artist, album and year blank, so values
            // from an earlier track do not carry over.
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // All fields are set before showDialog(2) runs.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
