/*
 * Tries a fixed list of date patterns in order and returns the first one that reads the whole
 * trimmed text.
 */
package com.mivorio.dev5592.app509392;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates found in podcast feeds and playlists: RFC 822 dates as in an RSS pubDate, ISO
 * 8601 dates, and plain years.
 */
public final class DateParser
{
    /**
     * Order matters because the first full match wins: forms with a time and zone come before
     * shorter ones, and "yyyy" is last, so "2021" parses only after every longer form has failed.
     */
    private static final String[] FORMATS = {
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm zzz",
            "d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy",
    };

    private DateParser()
    {
    }

    /**
     * The date the text gives, or null when it is null or none of the formats reads all of it.
     */
    public static Date parse(String text)
    {
        if (text == null) return null;

        // The weekday in front of an RSS date is often wrong in real feeds, so it is not read.
        String trimmed = text.trim().replaceFirst("^[A-Za-z]{3},\\s*", "");
        for (String pattern : FORMATS)
        {
            // A new formatter for each attempt means no SimpleDateFormat is shared between
            // threads, since that class is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            // The index check rejects partial reads: for "5 Jan 2020 10:00", the pattern "d MMM
            // yyyy" stops at index 10 of 16, so it does not count.
            if (date != null && position.getIndex() == trimmed.length())
            {
                return date;
            }
        }

        return null;
    }
}
