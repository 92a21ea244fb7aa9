/*
 * Runnable that does the same as the track-info listener given null: it removes dialog 3, fills
 * the track-info fields from the item with blank artist, album and year, and shows dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15924$17 implements Runnable {
    final Podcast15924 podcast;

    final AudioItem item;

    Podcast15924$17(Podcast15924 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the track-info callback with no info.
        this.podcast.removeDialog(3);

        this.podcast.trackInfoTitle = this.item.title;

        // Blanked so that values left by an earlier track are not shown for this one.
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";

        this.podcast.trackInfoShoutcast = "";

        this.podcast.trackInfoDescription = this.item.description;

        this.podcast.trackInfoShowing = true;

        this.podcast.showDialog(2);
    }
}
