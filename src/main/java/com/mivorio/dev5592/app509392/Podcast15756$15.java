/*
 * Receives the stream-info download result for one AudioItem; success shows it through the owner,
 * and error codes -3 and -1 keep the message in lastBadHtml.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15756$15 implements StreamInfoTask.DownloadCallback
{
	final Podcast15756 owner;
	
	final AudioItem item;

	Podcast15756$15(Podcast15756 podcast, AudioItem audioitem)
	{
		this.owner = podcast;
		this.item = audioitem;
	}
	
	@Override
	public final void onDownloaded(ShoutcastInfo result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		if (errorCode == -3 ||
				errorCode == -1)
			owner.lastBadHtml = message;
	}
}
