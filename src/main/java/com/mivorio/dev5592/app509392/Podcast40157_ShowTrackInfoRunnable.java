/*
 * Fills the owner's track-info fields from the audio item alone, leaving artist, album, year and
 * the Shoutcast text empty, then clears the pending lookup state and shows the track-info dialog.
 */
package com.mivorio.dev5592.app509392;

final class Podcast40157_ShowTrackInfoRunnable
    implements Runnable
{
    final Podcast40157 owner;
    final AudioItem item;

    Podcast40157_ShowTrackInfoRunnable (Podcast40157 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Resetting the scroll offset opens the dialog at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
