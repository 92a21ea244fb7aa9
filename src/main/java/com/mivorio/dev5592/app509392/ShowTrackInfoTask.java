package com.mivorio.dev5592.app509392;

/**
 * Shows the track info dialog using only the audio item's own title and
 * description.
 */
final class ShowTrackInfoTask implements Runnable
{
	// Current item
	final AudioItem item;

	// Current podcast
	final Podcast35604 podcast;

	ShowTrackInfoTask(final Podcast35604 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// If dialog still showing, remove it 
		podcast.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
		podcast.cancelTrackInfoTask();
		// Both info tasks are cancelled before the fields are filled in.
		podcast.cancelShoutCastInfoTask();
		podcast.trackInfoTitle = item.title;
		// Only the item's title and description are used. Every other field is cleared so values
		// from an earlier item are not shown.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.configureTrackInfoLines();
		podcast.showingTrackInfo = true;
		podcast.showDialog(PodcastListScreen.DIALOG_TRACK_INFO);
	}
}
