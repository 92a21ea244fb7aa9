/*
 * Download callback for one AudioItem: on success it passes the downloaded info and the item to
 * the outer applyTrackInfo. On error codes -3 and -1 it keeps the returned HTML text in
 * outer.lastBadHtml; it ignores every other code.
 */
package com.mivorio.dev5592.app509392;

final class Podcast_1610655470_c6d8a567c0$15 implements StreamInfoTask.DownloadCallback {
    final Podcast_1610655470_c6d8a567c0 outer;

    private final AudioItem item;

    Podcast_1610655470_c6d8a567c0$15(Podcast_1610655470_c6d8a567c0 outer, AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo playlist) {
        this.outer.applyTrackInfo(item, playlist);
    }

    @Override
    public final void onError(String htmlFileContents, int badCacheFileError) {
        switch (badCacheFileError) {
            case -3:
            case -1:
                outer.lastBadHtml = htmlFileContents;
                break;
        }
    }
}
