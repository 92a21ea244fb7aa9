/*
 * Stand-in for the support library's ActionBar, written for this project. It wraps the framework
 * android.app.ActionBar, with the members PodcastPreferences and MivorioActivity call. b() keeps
 * its shrunken name, as the published ActionBar has no member of that form without arguments: it
 * is setHomeAsUpIndicator(null), the up indicator from the theme.
 */
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void show() {
        bar.show();
    }

    /** setHomeAsUpIndicator(null): the up indicator from the theme */
    public void b() {
        bar.setHomeAsUpIndicator(null);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    public void setTitle(int resId) {
        bar.setTitle(resId);
    }
}
