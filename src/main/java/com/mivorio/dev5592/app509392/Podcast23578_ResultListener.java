/*
 * Receives the result of a stream info download for one audio item and passes a successful result
 * to the podcast screen. Errors are ignored except status codes -3 and -1, whose message is kept
 * in lastBadHtml.
 */
package com.mivorio.dev5592.app509392;

final class Podcast23578_ResultListener implements StreamInfoTask.DownloadCallback {

    Podcast23578_ResultListener(final Podcast23578 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    final Podcast23578 podcast;
    final AudioItem item;

    @Override
    public final void onDownloaded(final ShoutcastInfo resultItem) {
        podcast.showTrackInfo(item, resultItem);
    }

    @Override
    public final void onError(final String message, final int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            podcast.lastBadHtml = message;
        }
    }
}
