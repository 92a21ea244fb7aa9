package com.mivorio.dev5592.app509392;

/**
 * Fallback with no track info: artist, album, genre and comment are blank, while title and
 * description come from the item. Unlike $16, cancelShoutCastInfoTask runs before the fields are filled.
 */
final class Podcast_1604014282_c603a1a199$17
        implements Runnable {

    final Podcast_1604014282_c603a1a199 outer;
    final AudioItem item;

    Podcast_1604014282_c603a1a199$17(Podcast_1604014282_c603a1a199 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
        outer.cancelTrackInfoTask();
        outer.cancelShoutCastInfoTask();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.configureTrackInfoLines();
        outer.showingTrackInfo = true;
        outer.showDialog(PodcastListScreen.DIALOG_TRACK_INFO);
    }

}
