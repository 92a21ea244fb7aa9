/*
 * Handles a finished track info lookup for one audio item: it closes the progress dialog and fills
 * the podcast's track info fields from the item and the lookup, blanking artist, album and year
 * when the lookup returned null. It then shows the track info dialog.
 */
package com.mivorio.dev5592.app509392;

final class TrackInfoReadyListener implements TrackInfoListener
{
	// Current item
	final AudioItem item;
	
	// Current podcast
	final Podcast35604 podcast;

	TrackInfoReadyListener(final Podcast35604 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(
			final TrackInfo trackInfo)
	{
		// If dialog still showing, remove it 
		podcast.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
		podcast.cancelTrackInfoTask();
		podcast.trackInfoTitle = item.title;

		// Use track info values if defined; remove any old values otherwise
		if (null != trackInfo)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Runs after all fields are set and before the dialog is shown.
		podcast.configureTrackInfoLines();
		podcast.showingTrackInfo = true;
		podcast.cancelShoutCastInfoTask();
		podcast.showDialog(PodcastListScreen.DIALOG_TRACK_INFO);
	}
}
