package com.mivorio.dev5592.app509392;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as the AssetFileDescriptor from AssetManager.openFd.
 */
public final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files)
    {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // An asset shares the package file with the others, so only its own range is read.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            // setDataSource throws for a file it cannot read. The listener gets null.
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
