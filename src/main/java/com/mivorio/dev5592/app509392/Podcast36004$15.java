package com.mivorio.dev5592.app509392;

/**
 * A listener that passes ShoutCast data received from the ShoutcastDownloader
 * to the activity.
 */
final class Podcast36004$15 implements StreamInfoTask.DownloadCallback {

	final Podcast36004 podcast;
	final AudioItem item;

	/**
	 * Holds the activity and the item so callbacks can update the activity for this particular
	 * item.
	 */
	Podcast36004$15(final Podcast36004 podcast,
		final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(
		final ShoutcastInfo shoutcastInfo) {
		
		// The item is passed along so the info is shown against the track that was requested.
		podcast.showTrackInfo(item, shoutcastInfo);
	}



	@Override
	public final void onError(
		final String html,
		final int result) {
		
		// Remember the HTML returned with these result codes.
		if (result == -3 ||
			result == -1) {
			// Other result codes leave lastBadHtml holding its earlier value.
			podcast.lastBadHtml = html;
		}
	}
}
