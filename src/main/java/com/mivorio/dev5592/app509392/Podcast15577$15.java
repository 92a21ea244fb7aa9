/*
 * Download callback that shows a track's stream info on the podcast screen and, for status code -3
 * or -1, stores the returned HTML in lastBadHtml.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15577$15 implements StreamInfoTask.DownloadCallback {
	final AudioItem item;
	final Podcast15577 podcast;

	Podcast15577$15(Podcast15577 podcast0, AudioItem item0) {
		podcast = podcast0;
		item = item0;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo info) {
		podcast.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int statusCode) {
		if (statusCode == -3 || statusCode == -1) podcast.lastBadHtml = html;
	}
}
