/*
 * Stand-in for the support library's ViewCompat under its shrunken name
 * (android.support.v4.view.r), written for this project. c(View) is postInvalidateOnAnimation: the
 * ScrimInsets layouts call it once they have taken new insets, so the scrim is drawn again.
 */
package android.support.v4.view;

import android.view.View;

public class r {

    /** postInvalidateOnAnimation */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
