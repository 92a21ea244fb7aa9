package com.mivorio.dev5592.app509392;

import android.widget.Toast;

/**
 * Shows a toast when the track info could not be retrieved.
 */
final class Podcast36004$18 implements Runnable {

	final Podcast36004 podcast;

	Podcast36004$18(final Podcast36004 podcast) {
		this.podcast = podcast;
	}
	
	@Override	
	public final void run() {
		
		// Close the working dialog.
		podcast.removeDialog(3);
		
		// Only the working dialog is closed here. Popup progress is not stopped, and no track info
		// dialog is shown.
		Toast.makeText(
			podcast, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
