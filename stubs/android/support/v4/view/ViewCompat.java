/*
 * Stand-in for the support library's ViewCompat, written for this project. The ScrimInsets layouts
 * call postInvalidateOnAnimation once they have taken new insets, so the scrim is drawn again; it
 * hands on to the framework View.
 */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
