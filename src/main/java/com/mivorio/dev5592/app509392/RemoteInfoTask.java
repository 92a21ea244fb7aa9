package com.mivorio.dev5592.app509392;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file given by its URL.
 */
public final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoListener listener;

    public RemoteInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The headers form is the one that takes a network URL.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            // setDataSource throws for a file it cannot fetch or read. The listener gets null.
            e.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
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
