/*
 * Resolves values from a Context's theme and picks a text colour for a background; the methods are
 * independent of each other and keep no state.
 */
package com.mivorio.dev5592.app509392;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the theme and picks colours that read on them.
 */
public final class ThemeUtils
{
    /** Text and icon colour on a dark background: white with alpha 0xdf. */
    private static final int LIGHT_CONTENT = 0xDFFFFFFF;
    /** Text and icon colour on a light background: black with alpha 0xdf. */
    private static final int DARK_CONTENT = 0xDF000000;

    private ThemeUtils()
    {
    }

    /**
     * The resource an attribute of the context's theme points at, such as the style of
     * R.attr.toolbar_theme; 0 when the theme does not set it.
     */
    public static int getAttributeResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true follows chained attribute references down to the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary colour a theme style sets (android:colorPrimary); 0 when it sets none.
     */
    public static int getThemeColor(Context context, int themeResId)
    {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.colorPrimary});
        int color = a.getColor(0, 0);
        // The TypedArray is recycled once the colour has been read, so the platform can reuse it.
        a.recycle();
        return color;
    }

    /**
     * A text colour for the given background: nearly black on a light one, nearly white on a dark
     * or transparent one.
     */
    public static int getContrastColor(int color)
    {
        if (Color.alpha(color) == 0) return LIGHT_CONTENT;

        // The weights sum to 1, so luminance runs from 0 to 1: mid grey 0xFF808080 gives 128/255 ≈
        // 0.502 and takes dark text, while pure red gives 0.299 and takes light text.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? DARK_CONTENT : LIGHT_CONTENT;
    }
}
