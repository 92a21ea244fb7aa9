/*
 * Same dialog switch as the TrackInfo callback, but it blanks every looked-up field and shows only
 * the AudioItem's title and description.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15756$17
    implements Runnable
{
	final Podcast15756 owner;
	
	final AudioItem item;

    Podcast15756$17(Podcast15756 podcast, AudioItem audioitem)
    {
    	owner = podcast;
        item = audioitem;
    }

    @Override
	public final void run()
    {
        owner.removeDialog(3);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
