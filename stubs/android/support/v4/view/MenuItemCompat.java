/*
 * Stand-in for the support library's MenuItemCompat under its published name, written for this
 * project. Podcasts that import it by this name call the shrunken members a (collapseActionView)
 * and b (expandActionView), which it takes from its shrunken twin g.
 */
package android.support.v4.view;

public class MenuItemCompat extends g {

    /** The published names of b and a, which other podcasts call. */
    public static boolean expandActionView(android.view.MenuItem item) {
        return b(item);
    }

    public static boolean collapseActionView(android.view.MenuItem item) {
        return a(item);
    }
}
