/*
 * Listener that fills the outer Podcast40143's trackInfo fields for one audio item and then shows
 * the track info dialog. Title and description always come from the item; artist, album and year
 * come from the TrackInfo, or are blank when it is null.
 */
package com.mivorio.dev5592.app509392;

final class Podcast40143$16 implements TrackInfoListener {
    final Podcast40143 outer;
    final AudioItem item;

    Podcast40143$16(Podcast40143 podcast, AudioItem audioItem) {
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is removed and the loader reference cleared before the new fields
        // are set.
        this.outer.removeDialog(Podcast40143.DIALOG_GETTING_TRACK_INFO);
        this.outer.trackInfoLoader = null;
        this.outer.trackInfoTitle = this.item.title;
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoItem = null;
        // All fields are set before showDialog is called.
        this.outer.showDialog(Podcast40143.DIALOG_TRACK_INFO);
    }
}
