/*
 * Callback for a stream-info download started for one AudioItem: a result goes to the outer
 * object's showTrackInfo for that item, and an error code of -1 or -3 records the failing url in
 * lastBadHtml.
 */
package com.mivorio.dev5592.app509392;

final class Podcast_1610655744_61a518e403$15 implements StreamInfoTask.DownloadCallback
{
   final Podcast_1610655744_61a518e403 outer;
   final AudioItem item;
   
   Podcast_1610655744_61a518e403$15(Podcast_1610655744_61a518e403 outer, AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }
   
   @Override
   public final void onDownloaded(ShoutcastInfo shoutcast)
   {
      this.outer.showTrackInfo(this.item, shoutcast);
   }
   
   @Override
   public final void onError(String url, int error)
   {
      if (error != -3 && error != -1);
      else
         this.outer.lastBadHtml = url;
   }
}
