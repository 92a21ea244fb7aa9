/*
 * Download callback for one audio item. When stream info arrives it shows the track info dialog on
 * the owning Podcast40158. On error codes -3 and -1 it stores the returned HTML there.
 */
package com.mivorio.dev5592.app509392;

final class Podcast40158$15 implements com.mivorio.dev5592.app509392.StreamInfoTask.DownloadCallback
{
             final com.mivorio.dev5592.app509392.AudioItem item;
             final com.mivorio.dev5592.app509392.Podcast40158 outer;
    
     /**
      * Captures the owner and the item so the callback can use them when it fires later.
      */
     Podcast40158$15(com.mivorio.dev5592.app509392.Podcast40158 podcast, com.mivorio.dev5592.app509392.AudioItem audioItem) {
                super();
                this.outer = podcast;
                this.item = audioItem;
                return;
            }
    
    
    @Override
    public final void onDownloaded(com.mivorio.dev5592.app509392.ShoutcastInfo info)
    {
        outer.showTrackInfoDialog(this.item, info);
        return;
    }
    
    
    @Override
    public final void onError(String html, int errorCode)
    {
        // Any other error code leaves lastBadHtml unchanged.
        if (errorCode == -3) {
            outer.lastBadHtml = html;
        }
        if (errorCode == -1) {
            outer.lastBadHtml = html;
        }
        return;
    }
}
