package com.mivorio.dev5592.app509392;

/**
 * Receives the result of a track info request for an audio item.
 */
final class Podcast15766$15 implements StreamInfoTask.DownloadCallback {
    final Podcast15766 outer;
    final AudioItem item;

    Podcast15766$15(Podcast15766 podcast, AudioItem item) {
        this.outer = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo info) {
        // A successful result is handed straight to the activity along with the item it was
        // requested for.
        this.outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Remember the response for these error codes
        if (responseCode == -3) {
            outer.lastBadHtml = html;
        } else if (responseCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
