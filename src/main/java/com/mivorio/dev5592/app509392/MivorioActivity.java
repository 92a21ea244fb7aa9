/*
 * A base activity that runs the lifecycle shared by the screens. onCreate sets the layout through
 * the subclass, installs the toolbar and up arrow, and schedules a delayed ad callback.
 * onPostCreate reads the toolbar colour and passes it on, onStart logs the screen view, and
 * onDestroy cancels the pending callback. The parent lookup matches the screen's class name
 * against a list of candidate parent class names and asks the package manager about each.
 * Subclasses supply the layout, flags, parent names, analytics text and colour handling through
 * the abstract methods.
 */
package com.mivorio.dev5592.app509392;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the podcast screens. It sets the screen's content view, puts the toolbar in place of
 * the action bar, offers up navigation to the parent screen named in the screen's parent class
 * array, hands the toolbar colours to the screen once it is built, reports the screen to
 * analytics and asks the screen to load its ads again a little after it was created.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Milliseconds between onCreate and onDelayedAdLoad.
     */
    private static final long DELAYED_AD_LOAD_MILLIS = 2000;

    private Toolbar toolbar;

    /**
     * The no-argument Handler uses the looper of the thread that builds the activity, which is the
     * main thread, so onDelayedAdLoad runs there.
     */
    private final Handler adHandler = new Handler();

    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    /**
     * Decides whether a screen has a parent to navigate up to. The answer for a key is worked out
     * once and kept, so each screen holds one static checker.
     */
    public static class ParentChecker
    {
        /**
         * A cache from key to result for each checker, so the package lookup runs once per key for
         * the checker's lifetime.
         */
        private final Map<String, Boolean> reachable = new HashMap<String, Boolean>();

        /**
         * True when one of the activity's parent class names, other than its own class, is an
         * activity of this application.
         */
        public boolean isReachable(MivorioActivity activity, String key)
        {
            Boolean known = reachable.get(key);
            // A missing key means the answer has not been worked out yet; a stored false is kept
            // like a stored true, so an unreachable parent is not looked up again.
            if (known == null)
            {
                known = findParentClassName(activity) != null;
                reachable.put(key, known);
            }
            return known;
        }
    }

    /**
     * The first name in getParentClassNamesArray that is this screen's podcast (its class name and
     * "_" begin this screen's) and that the package declares as an activity, or null when there is
     * none: a podcast's list screen has no parent, its episode screen has the list screen.
     */
    static String findParentClassName(MivorioActivity activity)
    {
        String[] classNames = activity.getParentClassNamesArray();
        if (classNames == null) return null;

        PackageManager packageManager = activity.getPackageManager();
        for (String className : classNames)
        {
            if (className == null || className.length() == 0) continue;
            // A candidate counts only when this screen's class name begins with it followed by
            // "_": for a screen class "a.b.Show_Episodes", the candidate "a.b.Show" passes and
            // "a.b.Other" is skipped.
            if (!activity.getClass().getName().startsWith(className + "_")) continue;

            try
            {
                // getActivityInfo throws NameNotFoundException when the package declares no such
                // activity, and the loop then moves on to the next name.
                packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                return className;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // not an activity of this package; try the next name
            }
        }

        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The subclass sets its layout before the toolbar is looked up, because findViewById needs
        // the inflated views.
        setContentView();

        if (isToolbarEnabled())
        {
            // A layout without a toolbar view leaves the field null, and any default action bar is
            // then used for the up arrow.
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
            }

            ActionBar actionBar = getSupportActionBar();
            // The up arrow shows only when an action bar exists and the subclass's
            // isParentReachable returns true.
            if (actionBar != null && isParentReachable())
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // The ad reload fires DELAYED_AD_LOAD_MILLIS later on the main thread, unless onDestroy
        // removes it first.
        adHandler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    /**
     * The toolbar colours go to the screen after its own onCreate, once its views exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // -1 stands for no plain colour, and onToolbarSwatchReady gets it when there is no toolbar
        // or its background is not a ColorDrawable.
        int backgroundColor = -1;
        int titleColor = -1;
        if (toolbar != null)
        {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable)
            {
                backgroundColor = ((ColorDrawable) background).getColor();
                titleColor = ThemeUtils.getContrastColor(backgroundColor);
            }
        }

        if (getHandleCustomWindowColor() && backgroundColor != -1)
        {
            getWindow().setStatusBarColor(backgroundColor);
        }

        // Called on every create, even with -1 values, so each screen can apply its colours in one
        // place.
        onToolbarSwatchReady(backgroundColor, titleColor);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The screen name combines type and title; for example, type "Episode" and title "News"
        // give "Episode (News)".
        Analytics.trackScreenView(this, getActivityTypeForAnalytics() + " (" + getActivityTitleForAnalytics() + ")");
    }

    @Override
    public void onDestroy()
    {
        // Removing the pending post keeps onDelayedAdLoad from running on a destroyed screen.
        adHandler.removeCallbacks(delayedAdLoad);

        super.onDestroy();
    }

    /**
     * Up goes back to the parent screen. A detail screen was opened from its parent, so it just
     * closes; any other screen brings its parent to the top of the task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            if (isDetailActivity())
            {
                finish();
            }
            else
            {
                String parentClassName = findParentClassName(this);
                if (parentClassName != null)
                {
                    Intent intent = new Intent();
                    intent.setClassName(this, parentClassName);
                    // CLEAR_TOP together with SINGLE_TOP reuses a parent already in the task and
                    // removes the screens above it, instead of starting a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated and adjusted its items. The result
     * decides whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu)
    {
        // The menu shows only when the framework's default returns true and the screen passes true
        // for showMenu.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
        if (toolbar != null) toolbar.setTitle(titleId);
    }

    /**
     * Runs a while after onCreate. Screens load their banner again here.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * The repeat mode that the podcasts' setRepeatMode keeps by enum name under "REPEAT_MODE" in
     * the shared SoundBoardActivity preferences, or OFF when none, or an unknown name, is kept.
     */
    final Playlist.RepeatMode getStoredRepeatMode()
    {
        // The file name is the SoundBoardActivity class name written as text; any other name here
        // would read a different file and give OFF.
        String name = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", null);
        if (name != null)
        {
            try
            {
                // valueOf matches only the exact, case-sensitive enum name and throws for anything
                // else.
                return Playlist.RepeatMode.valueOf(name);
            }
            catch (IllegalArgumentException e)
            {
                // An unknown stored name falls back to off.
            }
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The full class names of the activities that can be the parent of this one.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True lets the toolbar colour also colour the status bar.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The toolbar's background colour and a title colour that reads on it; -1 for each when the
     * toolbar has no plain colour.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int titleColor);
}
