/*
 * Callback that, once track info for one item arrives, closes the track-info progress dialog,
 * fills the activity's track-info fields and opens the track-info dialog. Title and description
 * come from the item; artist, album and year come from trackInfo or are empty when it is null, and
 * the Shoutcast field is cleared.
 */
package com.mivorio.dev5592.app509392;

/* shows the track info dialog once the track info has arrived */
final class Podcast36003$16 implements TrackInfoListener {
    final AudioItem item;
    final Podcast36003 podcast;

    Podcast36003$16(Podcast36003 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(Podcast36003.ID_TRACK_INFO_PROGRESS_DIALOG);
        this.podcast.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // showingTrackInfo is set before dialog 2 is shown.
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(Podcast36003.ID_TRACK_INFO_DIALOG);
    }
}
