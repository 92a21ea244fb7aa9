/*
 * Removes dialog 3 on the owning Podcast40158 and shows a long toast saying track info could not
 * be obtained. The pending task, the pending item and the track info fields are left unchanged.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class Podcast40158$18 implements java.lang.Runnable
{
             final com.mivorio.dev5592.app509392.Podcast40158 outer;
    
     Podcast40158$18(com.mivorio.dev5592.app509392.Podcast40158 podcast) {
                super();
                this.outer = podcast;
                return;
            }
    
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}
