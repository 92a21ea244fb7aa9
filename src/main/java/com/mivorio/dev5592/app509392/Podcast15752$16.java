/*
 * Track info listener that closes dialog 3, clears the loading task and item, fills the podcast's
 * track info fields from the track and result, then opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15752$16 implements TrackInfoListener
{
	Podcast15752$16(final Podcast15752 podcast, final AudioItem track)
	{
		this.podcast = podcast;
		this.track = track;
	}

	final Podcast15752 podcast;
	final AudioItem track;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		podcast.loadingTask = null;
		podcast.trackInfoItem = null;
		podcast.trackInfoTitle = track.title;
		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null result sets artist, album and year to empty strings, so values from an
			// earlier track are not kept.
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = track.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
