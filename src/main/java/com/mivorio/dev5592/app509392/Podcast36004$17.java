package com.mivorio.dev5592.app509392;

/**
 * Shows the track info dialog without any downloaded details.
 */
final class Podcast36004$17 implements Runnable {

	final Podcast36004 podcast;
	final AudioItem item;

	Podcast36004$17(final Podcast36004 podcast,
		final AudioItem item) { 
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		// Close the working dialog.
		podcast.removeDialog(3);


		
		podcast.trackInfoTitle = item.title;
		// This path has no downloaded details, so these fields are cleared to empty strings rather
		// than left stale.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		podcast.showingTrackInfo = true;

		// Show the track info dialog.
		podcast.showDialog(2);
	}
}
