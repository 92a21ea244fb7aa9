/*
 * Passes a stream info download result to the podcast screen for the held item.
 */
package com.mivorio.dev5592.app509392;

final class Podcast40159$15 implements StreamInfoTask.DownloadCallback {
	final Podcast40159 podcast;
	final AudioItem item;

	Podcast40159$15(Podcast40159 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo shoutcastInfo) {
		this.podcast.showTrackInfo(this.item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the HTML; other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.podcast.lastBadHtml = html;
		}
	}
}
