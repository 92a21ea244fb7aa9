/*
 * Callback for a stream-info download for one audio item. On success it passes the info and the
 * item to showTrackInfo; on error code -3 or -1 it records the URL in lastBadHtml.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15751$15
  implements StreamInfoTask.DownloadCallback
{
  final Podcast15751 outer;
  final AudioItem item;

  Podcast15751$15(Podcast15751 podcast, AudioItem audioItem)
  {
    outer = podcast;
    item = audioItem;
  }

  @Override
  public final void onError(String url, int code)
  {
    // Remember the URL for these error codes
    if (code == -3 || code == -1)
    {
      outer.lastBadHtml = url;
    }
  }

  @Override
  public final void onDownloaded(ShoutcastInfo shoutcastInfo)
  {
    outer.showTrackInfo(item, shoutcastInfo);
  }
}
