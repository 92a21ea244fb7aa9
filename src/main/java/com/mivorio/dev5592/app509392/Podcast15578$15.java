/*
 * Handles a stream-info download result: a track list goes to owner.showTrackInfo, while an error
 * with result code -3 or -1 stores its HTML in owner.lastBadHtml and other codes are dropped.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15578$15 implements StreamInfoTask.DownloadCallback {
	final Podcast15578 owner;
	final AudioItem item;

	Podcast15578$15( Podcast15578 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded( final ShoutcastInfo trackList ) {
		owner.showTrackInfo( item, trackList );
	}

	@Override
	public final void onError( String htmlContent, int resultCode ) {
		if ( resultCode == -3
				|| resultCode == -1 ) {
			owner.lastBadHtml = htmlContent;
		}
	}
}
