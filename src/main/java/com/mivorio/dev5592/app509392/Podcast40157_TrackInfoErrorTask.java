/*
 * Reports to the user, as a long Toast, that track info for a Podcast40157 screen could not be
 * had. The owner serves as the Toast's context.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows an error when track info cannot be retrieved.
 */
final class Podcast40157_TrackInfoErrorTask
    implements Runnable
{
    final Podcast40157 owner;

    Podcast40157_TrackInfoErrorTask (Podcast40157 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is the progress dialog. removeDialog also drops its saved instance, so the next
        // request builds a new one.
        owner.removeDialog(3);
        // The text is a fixed string resource; no detail of the failure is shown.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
