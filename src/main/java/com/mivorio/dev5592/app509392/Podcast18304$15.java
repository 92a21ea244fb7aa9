/*
 * Passes the result of a StreamInfoTask download for one AudioItem on to Podcast18304.
 */
package com.mivorio.dev5592.app509392;

final class Podcast18304$15 implements StreamInfoTask.DownloadCallback {
   final Podcast18304 podcast;
   final AudioItem item;

   Podcast18304$15(Podcast18304 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onDownloaded(ShoutcastInfo info) {
      this.podcast.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String response, int status) {
      // Only statuses -3 and -1 keep the response text in lastBadHtml; other errors are dropped.
      if(status == -3 || status == -1) {
         this.podcast.lastBadHtml = response;
      }

   }
}
