/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * podcast screen as the context.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast18304$18 implements Runnable {
   final Podcast18304 podcast;

   Podcast18304$18(Podcast18304 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(3);
      Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
