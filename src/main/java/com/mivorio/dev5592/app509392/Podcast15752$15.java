/*
 * Download callback for one track: success hands the result and the track to the podcast's
 * showTrackInfo.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15752$15 implements StreamInfoTask.DownloadCallback
{
	Podcast15752$15(final Podcast15752 podcast, final AudioItem track)
	{
		this.podcast = podcast;
		this.track = track;
	}

	final Podcast15752 podcast;
	final AudioItem track;

	@Override
	public final void onDownloaded(final ShoutcastInfo result)
	{
		podcast.showTrackInfo(track, result);
	}

	@Override
	public final void onError(final String html, final int result)
	{
		switch (result)
		{
		// Only codes -3 and -1 keep the html in lastBadHtml; any other code is ignored.
		case -3:
		case -1:
			podcast.lastBadHtml = html;
			break;

		}
	}
}
