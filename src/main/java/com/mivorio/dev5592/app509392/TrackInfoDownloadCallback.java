/*
 * Passes a stream-info result to the podcast: success shows the track info with the Shoutcast
 * data, and errors -3 and -1 record the URL as lastBadUrl, while other errors are ignored.
 */
package com.mivorio.dev5592.app509392;

final class TrackInfoDownloadCallback implements StreamInfoTask.DownloadCallback {
	final Podcast15754 podcast;
	final AudioItem item;

	TrackInfoDownloadCallback(Podcast15754  podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded( ShoutcastInfo shoutcastInfo) {
		podcast.showTrackInfo(item, shoutcastInfo);
	}
	@Override
	public final void onError(String urlString, int errorReason) {
		if ((errorReason == -3) || (errorReason == -1)) {
			podcast.lastBadUrl = urlString;
		}
	}
}
