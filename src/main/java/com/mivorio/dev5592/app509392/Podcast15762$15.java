/*
 * Handles a stream-info download for one item: success passes the info to podcast.showTrackInfo,
 * errors -3 and -1 keep the response in lastBadHtml, and other codes are dropped.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15762$15
        implements StreamInfoTask.DownloadCallback {
    final Podcast15762 podcast;
    final AudioItem item;

    Podcast15762$15(Podcast15762 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void onError(String response, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1))
            podcast.lastBadHtml = response;
    }

    @Override
    public void onDownloaded(ShoutcastInfo shoutcastInfo) {
        podcast.showTrackInfo(item, shoutcastInfo);
    }
}
