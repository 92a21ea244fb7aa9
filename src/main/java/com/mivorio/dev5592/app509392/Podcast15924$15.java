/*
 * Callback for a stream-info download: on success it passes the info with the captured item to
 * showTrackInfo, and on error it keeps the message.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15924$15 implements StreamInfoTask.DownloadCallback
{
	final Podcast15924 podcast;

	final AudioItem item;
	
	Podcast15924$15(Podcast15924 podcast, AudioItem item)
	{
		this.podcast =
				podcast;
		this.item =
				item;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo info)
	{
		this.podcast.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		// Only these two codes store the message; other errors are ignored.
		if (errorCode == -3 ||
			errorCode == -1)
			this.podcast.lastBadHtml = message;
	}
}
