/*
 * Receives track metadata for one audio item, copies it into the owner's track-info fields and
 * then shows the track-info dialog.
 */
package com.mivorio.dev5592.app509392;

final class TrackInfoReceiver
    implements TrackInfoListener
{
    final Podcast40157 owner;
    final AudioItem item;

    TrackInfoReceiver (Podcast40157 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackInfo)
    {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        owner.removeDialog(3);
        owner.infoTask = null;

        owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year blank and only the
        // item's title and description filled in.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;

        // Clearing the pending item marks the lookup as finished before the dialog is shown.
        owner.pendingTrackItem = null;

        owner.showDialog(2);
    }
}
