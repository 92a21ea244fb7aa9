/*
 * Hands a stream info result for one item to a Podcast15764 screen's showTrackInfo. On an error
 * with code -3 or -1, it stores the error text in the screen's lastBadHtml.
 */
package com.mivorio.dev5592.app509392;

/**
 * Passes Shoutcast info downloaded for one item to podcast, and keeps the details of selected
 * events.
 */
final class Podcast15764_TrackInfoDownloadCallback implements StreamInfoTask.DownloadCallback
{
  final Podcast15764 podcast;
  final AudioItem item;

  Podcast15764_TrackInfoDownloadCallback(final Podcast15764 podcast, final AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onDownloaded(final ShoutcastInfo info)
  {
    podcast.showTrackInfo(item, info);
  }

  @Override
  public final void onError(final String details, final int code)
  {
    // only the details of codes -3 and -1 are kept
    if ((code == -3)
        ||
        (code == -1))
    {
      // Any other code leaves the field unchanged, so an earlier value survives.
      podcast.lastBadHtml = details;
    }
  }
}
