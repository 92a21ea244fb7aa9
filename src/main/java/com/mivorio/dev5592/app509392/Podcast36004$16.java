package com.mivorio.dev5592.app509392;

/**
 * A listener that passes ShoutCast "track" data received from the ShoutcastDownloader
 * to the activity.
 */
final class Podcast36004$16 implements TrackInfoListener {

	final Podcast36004 podcast;
	final AudioItem item;

	Podcast36004$16(final Podcast36004 podcast,
		final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		// Close the working dialog.
		podcast.removeDialog(3);

		podcast.trackInfoTitle = item.title;
		// A null trackInfo yields empty strings, not nulls, for artist, album and year.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// Cleared on this path, so no ShoutCast text from an earlier dialog remains.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		podcast.showingTrackInfo = true;


		// Show the track info dialog.
		podcast.showDialog(2);
	}
}
