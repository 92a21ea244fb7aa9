/*
 * Callback for a StreamInfoTask download for one audio item: success shows that item's track info
 * on the owning Podcast15753, and an error keeps the returned HTML for response codes -3 and -1
 * only.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15753$15 implements StreamInfoTask.DownloadCallback {

    final Podcast15753 podcast;
    final AudioItem item;

    Podcast15753$15(Podcast15753 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo info) {
        podcast.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Errors with any other response code are dropped without changing lastBadHtml.
        if (responseCode == -3 || responseCode == -1) {
            podcast.lastBadHtml = html;
        }
    }
}
