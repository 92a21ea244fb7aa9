/*
 * Listener that copies the item's title and description and the received artist, album and year
 * into the activity's track-info fields, using blanks when no info arrived. It then removes dialog
 * 3 and shows dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15924$16 implements TrackInfoListener
{
	final Podcast15924 podcast;

	final AudioItem item;
	
	Podcast15924$16(Podcast15924 podcast, AudioItem item)
	{
		this.podcast =
				podcast;
		this.item =
				item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.podcast.removeDialog(3);
		this.podcast.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		// Cleared in both branches, so no Shoutcast text from an earlier track shows in the
		// dialog.
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.trackInfoShowing = true;
		this.podcast.showDialog(2);
	}
}
