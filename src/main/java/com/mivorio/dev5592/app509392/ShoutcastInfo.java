/*
 * Holds the seven values of one Shoutcast v1 status line: six whole numbers and the song title.
 * parse turns page text into an instance, or null when the text is no such line. The shared EMPTY
 * instance, all zeros with an empty title, stands in when there is nothing to show. Every field is
 * final, so an instance never changes once built.
 */
package com.mivorio.dev5592.app509392;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a Shoutcast server's status page tells about its stream. The screens read the counts and
 * the bitrate directly; a status other than 0 means the stream is up.
 */
public final class ShoutcastInfo
{
    /**
     * Status 0 marks this as a stream that is not up, and the empty title keeps getSongTitle from
     * ever returning null.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * The lazy group stops at the first closing body tag; without one, $ ends it at the end of the
     * page, and DOTALL lets it span line breaks.
     */
    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)(?:</body>|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "no stream info". Callers compare with it by reference.
     */
    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    /**
     * The title of the song playing now, empty when the server gave none. Never null.
     */
    public String getSongTitle()
    {
        return songTitle;
    }

    /**
     * Parses a Shoutcast v1 status page, the server's /7.html. Its body is one line of seven comma
     * separated fields: current listeners, stream status, peak listeners, max listeners, unique
     * listeners, bitrate and song title, e.g.
     * {@code <html><body>3,1,10,100,2,128,Artist - Song</body></html>}. The song title is the rest
     * of the line, commas included. A page with no body tag is taken as the line itself.
     *
     * @return the info, or null when the page is not such a line
     */
    static ShoutcastInfo parse(String html)
    {
        Matcher body = BODY.matcher(html);
        String line = body.find() ? body.group(1) : html;
        // The limit of 7 leaves every comma after the sixth in the title, so "3,1,10,100,2,128,A,
        // B" gives the title "A, B"; a line ending in a comma keeps an empty seventh field.
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) return null;
        try
        {
            return new ShoutcastInfo(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        }
        catch (NumberFormatException e)
        {
            // Any of the first six fields that is not a plain integer, a blank one included, gives
            // null just as a short line does.
            return null;
        }
    }
}
