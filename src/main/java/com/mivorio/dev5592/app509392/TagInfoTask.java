/*
 * Reads tags on a worker thread. doInBackground opens the first source through the subclass's
 * setDataSource, copies the tags into a TrackInfo and always releases the retriever. onPostExecute
 * then passes the result to the listener on the main thread, or passes null after a
 * RuntimeException.
 */
package com.mivorio.dev5592.app509392;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file into a TrackInfo for the listener. The subclass says where the
 * file is; a file that can't be read gives the listener null.
 */
abstract class TagInfoTask<Source> extends TrackInfoTask<Source, TrackInfo>
{
    private final TrackInfoListener listener;

    TagInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    /** Points the retriever at the file; throws a RuntimeException for one it cannot open. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Source source);

    @Override
    protected TrackInfo doInBackground(Source... sources)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            setDataSource(retriever, sources[0]);
            // TrackInfo reads every tag here, before the finally block releases the retriever
            // those reads need.
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                // release can itself throw IOException; it is only logged, so the result or null
                // still reaches the listener.
                retriever.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        listener.onTrackInfo(trackInfo);
    }
}
