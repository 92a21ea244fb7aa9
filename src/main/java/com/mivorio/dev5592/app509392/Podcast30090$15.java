/*
 * Passes downloaded stream info for one AudioItem to the Podcast30090 activity for display, and
 * for error codes -3 or -1 keeps the returned HTML in the activity's lastBadHtml.
 */
package com.mivorio.dev5592.app509392;

final class Podcast30090$15
  implements StreamInfoTask.DownloadCallback
{
  final Podcast30090 podcast;
  final AudioItem item;

  Podcast30090$15(Podcast30090 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onDownloaded(ShoutcastInfo info)
  {
    this.podcast.showTrackInfo(this.item, info);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Any other error code is ignored.
    if ((code == -3) || (code == -1)) {
      this.podcast.lastBadHtml = html;
    }
  }
}
