/*
 * Runnable that replaces dialog 3 with dialog 2, filling the podcast's track info fields from the
 * track alone.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15752$17 implements Runnable
{
	Podcast15752$17(final Podcast15752 podcast, final AudioItem track)
	{
		this.podcast = podcast;
		this.track = track;
	}

	final Podcast15752 podcast;
	final AudioItem track;

	@Override
	public final void run()
	{
		// Shows dialog 2 with only the title and description.
		podcast.removeDialog(3);
		podcast.trackInfoTitle = track.title;
		// Unlike the listener in Podcast15752$16, this leaves loadingTask, trackInfoItem and the
		// scroll position unchanged.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = track.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
