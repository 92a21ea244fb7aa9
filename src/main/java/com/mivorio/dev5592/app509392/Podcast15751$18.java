/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on the outer
 * activity.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast15751$18
  implements Runnable
{
  final Podcast15751 outer;

  Podcast15751$18(Podcast15751 podcast)
  {
    outer = podcast;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
