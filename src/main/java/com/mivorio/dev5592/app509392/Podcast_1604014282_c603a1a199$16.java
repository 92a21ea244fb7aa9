/*
 * Track-info listener bound to one AudioItem: it closes the progress dialog, stops the track-info
 * task, fills the outer screen's track-info fields and then opens the track-info dialog.
 * configureTrackInfoLines runs after the fields are set and before showDialog, so the dialog
 * reflects them.
 */
package com.mivorio.dev5592.app509392;

final class Podcast_1604014282_c603a1a199$16
        implements TrackInfoListener {

    final Podcast_1604014282_c603a1a199 outer;
    final AudioItem item;

    Podcast_1604014282_c603a1a199$16(Podcast_1604014282_c603a1a199 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
        outer.cancelTrackInfoTask();
        outer.trackInfoTitle = item.title;
        // Null info blanks artist, album and year. The title and description always come from the
        // item, and the shoutcast text is always blank.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.configureTrackInfoLines();
        outer.showingTrackInfo = true;
        outer.cancelShoutCastInfoTask();
        outer.showDialog(PodcastListScreen.DIALOG_TRACK_INFO);
    }
}
