/*
 * Stand-in for the support library's AppCompatActivity, written for this project. It is the
 * framework Activity: the support members hand on to the framework action bar, options menu,
 * fragment manager and non-configuration instance. setSupportActionBar needs a theme without a
 * window action bar.
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // This makes a new wrapper on each call, where AppCompatActivity keeps returning the same
        // ActionBar.
        return bar == null ? null : new ActionBar(bar);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    /** The framework hook hands on to the support one, as FragmentActivity does. */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
