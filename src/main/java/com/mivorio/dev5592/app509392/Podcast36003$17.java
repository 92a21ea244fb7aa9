/*
 * Runnable that closes the track-info progress dialog and opens the track-info dialog with only
 * the item's title and description, with artist, album, year and Shoutcast emptied.
 * showingTrackInfo is set before showDialog, as on the callback path.
 */
package com.mivorio.dev5592.app509392;

final class Podcast36003$17 implements Runnable {
    final AudioItem item;
    final Podcast36003 podcast;

    Podcast36003$17(Podcast36003 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
    
    /**
     * Fills the same fields as Podcast36003$16 does for a null trackInfo.
     */
    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast36003.ID_TRACK_INFO_PROGRESS_DIALOG);
        
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;        
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(Podcast36003.ID_TRACK_INFO_DIALOG);
    }
}
