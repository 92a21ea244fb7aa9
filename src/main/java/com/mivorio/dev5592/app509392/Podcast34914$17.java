package com.mivorio.dev5592.app509392;

final class Podcast34914$17
	implements Runnable
{
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Podcast34914.access$4700(podcast);
		Podcast34914.access$4900(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast34914.access$4500(podcast);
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
