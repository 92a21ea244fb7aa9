/*
 * Receives the result of a stream-info download for one audio item. On success, the info goes to
 * the podcast's showTrackInfo together with that item. Error codes -3 and -1 store the station URL
 * in the podcast's lastHtml field, and other codes are ignored.
 */
package com.mivorio.dev5592.app509392;

final class Podcast_1619377221_29becebc7a$15 implements StreamInfoTask.DownloadCallback {
    final Podcast_1619377221_29becebc7a podcast;
    final AudioItem item;

    Podcast_1619377221_29becebc7a$15(Podcast_1619377221_29becebc7a podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo trackInfo) {
        this.podcast.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String stationUrl, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.podcast.lastHtml = stationUrl;
        }
    }
}
