/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast15763$18
    implements Runnable
{

    final Podcast15763 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast15763$18(Podcast15763 podcast)
    {
        outer = podcast;
    }
}
