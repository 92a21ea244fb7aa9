/*
 * Failure path for track info: closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string in its place.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast_1610655744_61a518e403$18 implements Runnable
{
   final Podcast_1610655744_61a518e403 outer;
   
   Podcast_1610655744_61a518e403$18(Podcast_1610655744_61a518e403 outer)
   {
      this.outer = outer;
   }
   
   @Override
   public final void run()
   {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
