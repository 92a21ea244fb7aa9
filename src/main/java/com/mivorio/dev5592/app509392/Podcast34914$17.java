/*
 * Runnable that swaps dialog 3 for dialog 2 showing only the item's title and description, with
 * other fields blanked; unlike the listener it leaves the task, item and scroll position
 * untouched.
 */
package com.mivorio.dev5592.app509392;

final class Podcast34914$17
	implements Runnable
{
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

	Podcast34914$17(Podcast34914 podcast34914, AudioItem audioitem)
	{
		podcast = podcast34914;
		item = audioitem;
	}

	private final Podcast34914 podcast;
	private final AudioItem item;

}
