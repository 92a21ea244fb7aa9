/*
 * Closes dialog 3 and shows a long Toast over the activity with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast33027$18 implements Runnable {

        final Podcast33027 podcast;

        Podcast33027$18(Podcast33027 podcast1)
        {
            podcast = podcast1;
        }

        @Override
        public final void run()
        {
            podcast.removeDialog(3);
            Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
