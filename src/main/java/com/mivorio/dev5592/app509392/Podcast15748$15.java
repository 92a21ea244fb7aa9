/*
 * Receives the stream info download result for one track for the screen object. On success,
 * showTrackInfo gets the info; errors with reason -3 or -1 keep the returned HTML in lastBadHtml,
 * and other reasons change nothing.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15748$15 implements StreamInfoTask.DownloadCallback {
    final Podcast15748 podcast;
    final AudioItem item;

    Podcast15748$15(Podcast15748 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo info) {
        podcast.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int reason) {
        if (reason == -3 || reason == -1) {
            podcast.lastBadHtml = html;
        }
    }
}
