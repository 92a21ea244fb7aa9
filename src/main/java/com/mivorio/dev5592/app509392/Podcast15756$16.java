/*
 * Fills the owner's track fields from the looked-up TrackInfo and the AudioItem's own title and
 * description, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15756$16
    implements TrackInfoListener
{
	final Podcast15756 owner;
	
	final AudioItem item;

    Podcast15756$16(Podcast15756 podcast, AudioItem audioitem)
    {
    	owner = podcast;
        item = audioitem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackTitle = item.title;
        // A null TrackInfo blanks artist, album and year instead of failing, so dialog 2 still
        // opens with the item's title and description.
        if(trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
