/*
 * Static helpers that read the app label and the activity_000_classes string array.
 * getActivityIndex and getActivityName are inverses over that array: one maps a full class name to
 * its position, the other maps a position back to the short name.
 */
package com.mivorio.dev5592.app509392;

import android.content.Context;

/**
 * Names of the application and of its podcast screens.
 */
public final class AppUtils
{
    private AppUtils()
    {
    }

    /**
     * The string resource of the application's label, the name shared text falls back to.
     */
    public static int getAppNameResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId)
    {
        return context.getString(appNameResId);
    }

    /**
     * The place of a screen's full class name in activity_000_classes, or -1 when it is not there.
     */
    public static int getActivityIndex(Context context, String className)
    {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classNames.length; i++)
        {
            // The match is exact and case-sensitive, and when the array holds duplicates the first
            // one wins.
            if (classNames[i].equals(className)) return i;
        }
        return -1;
    }

    /**
     * The class name without its package of the screen at index in activity_000_classes, as
     * analytics names the podcast; "" for an index outside the array.
     */
    public static String getActivityName(Context context, int index)
    {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) return "";

        String className = classNames[index];
        // lastIndexOf gives -1 for a name with no dot, so the +1 makes substring start at 0 and
        // keeps the whole name; for example "x.y.ShowActivity" gives "ShowActivity".
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
