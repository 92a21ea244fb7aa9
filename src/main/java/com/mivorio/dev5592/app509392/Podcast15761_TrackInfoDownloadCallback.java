/*
 * Routes a stream info task's two outcomes back to a Podcast15761 screen. A result goes to its
 * showTrackInfo together with the item fixed at construction, and the codes -3 and -1 leave their
 * text in its lastBadHtml field.
 */
package com.mivorio.dev5592.app509392;

/**
 * Passes the Shoutcast fetch results for one item on to the podcast.
 */
final class Podcast15761_TrackInfoDownloadCallback implements StreamInfoTask.DownloadCallback {

    private final Podcast15761 podcast;
    final AudioItem item;

    /**
     * The item is fixed here, so each request needs a callback of its own.
     */
    Podcast15761_TrackInfoDownloadCallback(Podcast15761 podcast15761, AudioItem item) {
        podcast = podcast15761;
        this.item = item;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo trackInfo) {
        // The item captured at construction is passed along with the info.
        podcast.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // only the result codes -3 and -1 keep the response text
        if (responseCode == -3 || responseCode == -1) {
            // Any other code leaves lastBadHtml as it was, so an earlier value stays in place.
            podcast.lastBadHtml = html;
        }
    }
}
