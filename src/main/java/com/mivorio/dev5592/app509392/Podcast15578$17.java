/*
 * Shows the track-info dialog with only the item's title and description, blanking the artist,
 * album, year and shoutcast fields, after removing dialog 3 and clearing the task and the pending
 * item.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15578$17 implements Runnable {
	Podcast15578$17( Podcast15578 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}

	final Podcast15578 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog( 3 );
		owner.trackInfoTask = null;
		owner.pendingAudioItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
