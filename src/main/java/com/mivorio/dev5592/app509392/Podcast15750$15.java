/*
 * Callback for a stream info download for one item: a result is passed with the item to the
 * podcast's showTrackInfo, and some errors keep the returned html on the podcast.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15750$15 implements StreamInfoTask.DownloadCallback {
	final Podcast15750 podcast;
	final AudioItem item;

	Podcast15750$15(Podcast15750 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int reason) {
		// Only reasons -3 and -1 store the html; other reasons leave lastBadHtml as it was.
		if (reason == -3 || reason == -1) {
			// Keep the html of the failed load
			podcast.lastBadHtml = html;
		}
	}
}
