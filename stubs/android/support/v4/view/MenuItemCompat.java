/*
 * Stand-in for the support library's MenuItemCompat, written for this project. Each member hands
 * on to the framework MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
