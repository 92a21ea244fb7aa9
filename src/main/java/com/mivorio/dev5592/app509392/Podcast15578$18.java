/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast15578$18 implements Runnable {
	final Podcast15578 owner;

	Podcast15578$18( Podcast15578 owner ) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG )
				.show();
	}
}
