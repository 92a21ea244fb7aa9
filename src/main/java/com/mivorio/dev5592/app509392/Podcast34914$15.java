/*
 * Callback for one item's stream info download: success shows the track info on the Podcast34914
 * screen, and error codes -3 or -1 keep the error text in lastBadHtml.
 */
package com.mivorio.dev5592.app509392;

final class Podcast34914$15
	implements StreamInfoTask.DownloadCallback
{
	Podcast34914$15(Podcast34914 podcast34914, AudioItem audioitem)
	{
		podcast = podcast34914;
		item = audioitem;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo downloadresult)
	{
		podcast.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Any other error code is ignored.
		if (i == -3 || i == -1)
			podcast.lastBadHtml = s;
	}

	private final Podcast34914 podcast;
	private final AudioItem item;

}
