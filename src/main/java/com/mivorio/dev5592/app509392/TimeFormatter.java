/*
 * Turns milliseconds or seconds into clock text, and byte counts into localized sizes and progress
 * bar units. format delegates to formatSeconds, and the byte methods leave the size unit to
 * Formatter.
 */
package com.mivorio.dev5592.app509392;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playing times and download sizes, and the scale download sizes take on a progress bar.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * A position or duration in milliseconds as "m:ss", or "h:mm:ss" from one hour on. Zero and
     * negative values give "0:00".
     */
    public static String format(long millis)
    {
        // Division truncates, so 999 ms shows "0:00" and 61,999 ms shows "1:01".
        return formatSeconds(millis / 1000);
    }

    /**
     * A duration in seconds, written as format writes milliseconds.
     */
    public static String formatSeconds(long seconds)
    {
        if (seconds <= 0) return "0:00";

        // For 3725 s the hours are 1, the minutes (3725 / 60) % 60 = 2 and the seconds 5, giving
        // "1:02:05"; 65 s gives "1:05".
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;

        if (hours > 0)
        {
            // Locale.US keeps the digits ASCII whatever the device's locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * The bytes received and the total, as file sizes, put into format (two string arguments).
     */
    public static String formatProgress(Context context, long progressBytes, long totalBytes, String format)
    {
        return String.format(format, Formatter.formatFileSize(context, progressBytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /**
     * The bytes received, as a file size, put into format (one string argument).
     */
    public static String formatBytes(Context context, long bytes, String format)
    {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * A byte count in kilobytes, so the long sizes of large files fit a ProgressBar's int range.
     */
    public static int toProgressUnits(long bytes)
    {
        // Integer division drops the remainder: 3 MiB, which is 3,145,728 bytes, gives 3072.
        return (int) (bytes / 1024);
    }
}
