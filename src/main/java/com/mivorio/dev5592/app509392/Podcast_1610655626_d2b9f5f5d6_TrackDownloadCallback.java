/*
 * Forwards StreamInfoTask download results to the outer activity: a successful download hands the
 * item and its ShoutcastInfo to loadTrackInfo.
 */
package com.mivorio.dev5592.app509392;

final class Podcast_1610655626_d2b9f5f5d6_TrackDownloadCallback implements StreamInfoTask.DownloadCallback {
    final Podcast_1610655626_d2b9f5f5d6 outer;
    final AudioItem item;

    Podcast_1610655626_d2b9f5f5d6_TrackDownloadCallback(Podcast_1610655626_d2b9f5f5d6 podcast_1610655626_d2b9f5f5d6, AudioItem audioItem) {
        this.outer = podcast_1610655626_d2b9f5f5d6;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo shoutcastInfo) {
        this.outer.loadTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -1 and -3 keep the returned HTML in lastBadHtml; all other codes are
        // ignored.
        switch(errorCode) {
            case -1:
            case -3:
                this.outer.lastBadHtml = html;
        }
    }
}
