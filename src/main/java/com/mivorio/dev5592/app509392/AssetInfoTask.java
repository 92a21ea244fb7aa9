/*
 * Plugs bundled assets into TagInfoTask. The base class drives the reading and reports to the
 * TrackInfoListener, while this subclass only supplies how a MediaMetadataRetriever is pointed at
 * an asset descriptor's byte range.
 */
package com.mivorio.dev5592.app509392;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset, given as the AssetFileDescriptor from AssetManager.openFd.
 */
public final class AssetInfoTask extends TagInfoTask<AssetFileDescriptor>
{
    public AssetInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file)
    {
        // An asset shares the package file with the others, so only its own range is read.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }
}
