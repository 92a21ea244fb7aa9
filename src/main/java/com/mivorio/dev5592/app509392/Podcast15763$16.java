/*
 * Fills the outer object's info fields for one item from a track-info result, clears the pending
 * task and item, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15763$16
    implements TrackInfoListener
{

    final Podcast15763 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.infoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier item are not
        // shown.
        if(trackinfo == null)
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        } else
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        }
        // Shoutcast text is cleared and the scroll offset reset to 0 on both paths.
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.infoScrollY = 0;
        outer.showingInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }

    Podcast15763$16(Podcast15763 podcast, AudioItem item)
    {
        outer = podcast;
        this.item = item;
    }
}
