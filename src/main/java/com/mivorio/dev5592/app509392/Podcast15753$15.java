package com.mivorio.dev5592.app509392;

final class Podcast15753$15 implements StreamInfoTask.DownloadCallback {

    final Podcast15753 this$0;
    final AudioItem val$item;

    Podcast15753$15(Podcast15753 this$0, AudioItem item) {
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo info) {
        this$0.showTrackInfo(val$item, info);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only these two codes keep the returned page. Every other error is ignored here.
        if (responseCode == -3 || responseCode == -1) {
            this$0.lastBadHtml = html;
        }
    }
}
