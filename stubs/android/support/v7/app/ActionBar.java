/*
 * Stand-in for the support library's ActionBar, written for this project. It wraps the framework
 * android.app.ActionBar. The shrunken members are those PodcastPreferences calls on its settings
 * screen: a() show, b() the theme's up indicator, a(boolean) setDisplayHomeAsUpEnabled,
 * b(boolean) setHomeButtonEnabled, c(boolean) setDisplayShowHomeEnabled, a(int) setTitle.
 */
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** show */
    public void a() {
        bar.show();
    }

    /** setHomeAsUpIndicator(null): the up indicator from the theme */
    public void b() {
        bar.setHomeAsUpIndicator(null);
    }

    /** setDisplayHomeAsUpEnabled */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setHomeButtonEnabled */
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** setDisplayShowHomeEnabled */
    public void c(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    /** setTitle */
    public void a(int resId) {
        bar.setTitle(resId);
    }
}
