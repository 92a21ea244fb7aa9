/*
 * Stand-in for the support library's MenuItemCompat under its shrunken name
 * (android.support.v4.view.g), written for this project. Where other podcasts call
 * MenuItemCompat.expandActionView and collapseActionView, this podcast calls b and a.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    /** collapseActionView */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** expandActionView */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
