/*
 * Fills the owner's track-info fields from fetched metadata and shows dialog 2, after removing
 * dialog 3 and clearing the running task and the pending item.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15578$16 implements TrackInfoListener {
	final Podcast15578 owner;
	final AudioItem item;

	Podcast15578$16( Podcast15578 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo metadata ) {
		owner.removeDialog( 3 );
		owner.trackInfoTask = null;

		owner.trackInfoTitle = item.title;
		// Null metadata sets artist, album and year to empty strings, so an earlier track's values
		// are overwritten rather than kept.
		if ( metadata != null ) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingAudioItem = null;
		owner.showDialog( 2 );
	}
}
