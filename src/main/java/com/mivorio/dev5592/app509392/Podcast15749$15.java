/*
 * Routes a stream-info download result for one playlist item back to its Podcast15749 owner.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15749$15 implements StreamInfoTask.DownloadCallback {
    final Podcast15749 podcast;
    final AudioItem httpPlaylistItem;

    Podcast15749$15(Podcast15749 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        httpPlaylistItem = item;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo shoutcastInfo) {
        podcast.showTrackInfo(httpPlaylistItem, shoutcastInfo);
    }

    @Override
    public final void onError(String badHtml, int scCode) {
        // Only codes -3 and -1 record the HTML; any other code leaves lastBadHtml unchanged.
        if (scCode == -3 || scCode == -1)
            podcast.lastBadHtml = badHtml;
    }
}
