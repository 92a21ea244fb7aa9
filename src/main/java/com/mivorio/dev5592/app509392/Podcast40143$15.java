/*
 * Receives the result of a stream-info download for one audio item: success shows the item's track
 * info through the outer Podcast40143, and error codes -3 and -1 keep the returned HTML in its
 * lastBadHtml.
 */
package com.mivorio.dev5592.app509392;

final class Podcast40143$15 implements StreamInfoTask.DownloadCallback {
    final Podcast40143 outer;
    final AudioItem item;

    Podcast40143$15(Podcast40143 podcast, AudioItem audioItem) {
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Other error codes are ignored and leave lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
