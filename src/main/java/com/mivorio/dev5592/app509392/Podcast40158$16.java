/*
 * Turns a track-info result for one audio item into the fields the owning Podcast40158 shows in
 * dialog 2. Before that it removes dialog 3 and clears the pending task and item.
 */
package com.mivorio.dev5592.app509392;

final class Podcast40158$16 implements com.mivorio.dev5592.app509392.TrackInfoListener
{
             final com.mivorio.dev5592.app509392.AudioItem item;
             final com.mivorio.dev5592.app509392.Podcast40158 outer;
    
     Podcast40158$16(com.mivorio.dev5592.app509392.Podcast40158 podcast, com.mivorio.dev5592.app509392.AudioItem audioItem) {
                super();
                this.outer = podcast;
                this.item = audioItem;
                return;
            }
    
    
    @Override
    public final void onTrackInfo(com.mivorio.dev5592.app509392.TrackInfo info)
    {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is cleared whatever the result.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        // The fields above are set before dialog 2 is shown.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingAudioItem = null;
        outer.showDialog(2);
        return;
    }
}
