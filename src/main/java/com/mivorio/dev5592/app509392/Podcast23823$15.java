/*
 * Passes a stream-info download result back to Podcast23823: a success shows the track info for
 * the captured item.
 */
package com.mivorio.dev5592.app509392;

final class Podcast23823$15 implements StreamInfoTask.DownloadCallback {
	final Podcast23823 podcast;
	final AudioItem item;

	Podcast23823$15(Podcast23823 podcast23823, AudioItem audioitem) {
		super();
		podcast = podcast23823;
		item = audioitem;
	}

	//* anonymous DownloadCallback method
	@Override
	public final void onDownloaded(ShoutcastInfo streaminfotask) {
		podcast.showTrackInfo(item, streaminfotask);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the message string as lastBadHtml; any other code is
		// ignored.
		if (i == -3 || i == -1) {
			podcast.lastBadHtml = s;
		}
	}
}
