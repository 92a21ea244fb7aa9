package com.mivorio.dev5592.app509392;

/**
 * Fallback with no track info: artist, album, genre and comment are blank, while title and
 * description come from the item. Unlike $16, access$4900 runs before the fields are filled.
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
        outer.removeDialog(3);
        Podcast_1604014282_c603a1a199.access$4700(outer);
        Podcast_1604014282_c603a1a199.access$4900(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        Podcast_1604014282_c603a1a199.access$4500(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }

}
