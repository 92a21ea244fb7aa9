/*
 * Forwards a downloaded ShoutcastInfo for the item to podcast.showTrackInfo. On an error, only
 * codes -3 and -1 store the message or response text in podcast.lastBadHtml; all other codes are
 * ignored.
 */
package com.mivorio.dev5592.app509392;

final class PodcastLoadListener implements StreamInfoTask.DownloadCallback
{
	Podcast15848 podcast;
	AudioItem item;
	
	PodcastLoadListener(Podcast15848 aPodcast, AudioItem anItem)
	{
		podcast = aPodcast;
		item = anItem;
	}
	
	@Override
	public final void onDownloaded(ShoutcastInfo dr)
	{
		podcast.showTrackInfo(item, dr);
	}

	@Override
	public final void onError(String aMsgOrHttpResponse, int aHttpCode)
	{
		if (aHttpCode == -3 || aHttpCode == -1)
		{
			podcast.lastBadHtml = aMsgOrHttpResponse;
		}
	}
}
