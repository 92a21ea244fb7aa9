package com.mivorio.dev5592.app509392;

/**
 * Download callback tied to one audio item; successful info goes to showTrackInfo for that item.
 */
final class Podcast36005$15 implements StreamInfoTask.DownloadCallback {
	final Podcast36005 podcast;
	final AudioItem item;

	Podcast36005$15(Podcast36005 podcast,
			AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo info) {
		podcast.showTrackInfo(this.item,
				info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML. Other codes leave lastBadHtml
		// unchanged.
		if ((errorCode == -3) || (errorCode == -1)) {
			this.podcast.lastBadHtml = html;
		}
	}
}
