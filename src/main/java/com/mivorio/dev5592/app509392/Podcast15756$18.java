/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast15756$18 implements Runnable
{
	final Podcast15756 owner;

	Podcast15756$18(Podcast15756 podcast)
	{
		this.owner = podcast;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
