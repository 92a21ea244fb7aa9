package com.mivorio.dev5592.app509392;

/**
 * Receives the result of a stream info download for an audio item.
 */
final class TrackInfoDownloadListener implements StreamInfoTask.DownloadCallback
{
	// Current item
	final AudioItem item;
	
	// Current podcast
	final Podcast35604 podcast;

	TrackInfoDownloadListener(final Podcast35604 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(
			final ShoutcastInfo info)
	{
		podcast.showTrackInfo(item, info);
	}

	/**
	 * Other error codes are ignored, and lastBadHtml keeps its earlier value.
	 */
	@Override
	public final void onError(String html, int error)
	{
		// Keep the returned html for error codes -3 and -1
		if (-3 == error || -1 == error)
		{
			// The html is kept on the podcast.
			podcast.lastBadHtml = html;
		}
	}
}
