/*
 * Works in the background: doInBackground derives the status page address from the stream URL,
 * reads the whole page and parses it, and onPostExecute hands the result to the callback on the
 * main thread. No failure escapes the task. A failure first calls onError and then delivers the
 * shared empty info, so every task that is not cancelled calls onDownloaded once.
 */
package com.mivorio.dev5592.app509392;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches the status page of the Shoutcast server behind a live stream and parses it into a
 * ShoutcastInfo. Executed with the stream's URL; the page is /7.html on the same host and port,
 * e.g. stream "http://radio.example:8000/;stream.mp3" gives "http://radio.example:8000/7.html".
 */
public final class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo>
{
    /**
     * Hears the outcome of one StreamInfoTask.
     */
    public interface DownloadCallback
    {
        /**
         * Called on the main thread with the parsed info, or with ShoutcastInfo.empty() when the
         * page could not be fetched or parsed (onError has been called then).
         */
        void onDownloaded(ShoutcastInfo info);

        /**
         * Called on the task's worker thread, before onDownloaded, when the status page can't be
         * used. html is the stream URL the task was executed with. code is -1 when the page could
         * not be fetched and -3 when it is not a status line.
         */
        default void onError(String html, int code)
        {
        }
    }

    private final DownloadCallback callback;

    public StreamInfoTask(DownloadCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls)
    {
        String url = urls[0];
        String page;
        try
        {
            URL stream = new URL(url);
            // Only the scheme, host and port are kept; a port of -1, which URL reports when the
            // address names none, makes the new URL use the scheme's default port.
            page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            callback.onError(url, -1);
            return ShoutcastInfo.empty();
        }

        // parse gives null for a page that is not a status line, and the code -3 tells that case
        // apart from a failed fetch.
        ShoutcastInfo info = ShoutcastInfo.parse(page);
        if (info == null)
        {
            callback.onError(url, -3);
            return ShoutcastInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        callback.onDownloaded(info);
    }

    private static String fetch(URL page) throws IOException
    {
        URLConnection connection = page.openConnection();
        // A Shoutcast v1 server sends the page only to a client that calls itself Mozilla; any
        // other client gets the audio stream instead.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        InputStream in = connection.getInputStream();
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 only at the end of the stream, so the loop collects the whole
            // response however it arrives in chunks.
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
        finally
        {
            // Closing in finally happens also when a read throws, so a failed fetch leaves no
            // input stream open.
            in.close();
        }
    }
}
