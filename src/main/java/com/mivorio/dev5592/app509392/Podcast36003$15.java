package com.mivorio.dev5592.app509392;

/* stream info download callback */
final class Podcast36003$15 implements StreamInfoTask.DownloadCallback {
    final AudioItem item;
    final Podcast36003 podcast;

    Podcast36003$15(Podcast36003 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
    
    /**
     * The stream info is passed on to prepareTrackInfo together with the item this callback was created
     * for.
     */
    @Override
    public final void onDownloaded(ShoutcastInfo info) {
        this.podcast.prepareTrackInfo(this.item, info);
    }
    
    @Override
    public final void onError(String reason, int errorCode) {
        // Only error codes -3 and -1 keep the reason in lastBadHtml; any other error is ignored.
        switch (errorCode) {
        case -3:
        case -1:
            this.podcast.lastBadHtml = reason;
            break;
        
        default:
            break;
        }
    }
}
