/*
 * Shows dialog 2 for one audio item using only its title and description. It first removes dialog
 * 3, drops the pending task and item, and empties the artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev5592.app509392;

final class Podcast40158$17 implements java.lang.Runnable
{
             final com.mivorio.dev5592.app509392.AudioItem item;
             final com.mivorio.dev5592.app509392.Podcast40158 outer;
    
     Podcast40158$17(com.mivorio.dev5592.app509392.Podcast40158 podcast, com.mivorio.dev5592.app509392.AudioItem audioItem) {
                super();
                this.outer = podcast;
                this.item = audioItem;
                return;
            }
    
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingAudioItem = null;
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        // The scroll position and showingTrackInfo are set before showDialog, in the same order
        // the TrackInfo listener uses.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        return;
    }
}
