/*
 * Download callback for one item. Received Shoutcast info is passed to the podcast screen; on
 * error codes -3 or -1 the message is kept in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev5592.app509392;

final class Podcast40160$15 implements StreamInfoTask.DownloadCallback {
	final AudioItem item;
	final Podcast40160 podcast;
	Podcast40160$15(final Podcast40160 podcast, final AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(final ShoutcastInfo info) {
		podcast.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String m, final int ec) {
		if (ec == -3 || ec == -1) {
			podcast.lastBadHtml = m;
		}
	}
}
