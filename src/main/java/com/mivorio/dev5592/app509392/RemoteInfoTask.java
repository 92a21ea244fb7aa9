/*
 * Supplies TagInfoTask with the way to point a MediaMetadataRetriever at a network URL; reading
 * the tags and reporting them to the listener happen in the base task.
 */
package com.mivorio.dev5592.app509392;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file given by its URL.
 */
public final class RemoteInfoTask extends TagInfoTask<String>
{
    public RemoteInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    /**
     * This is called once for each retriever, and the empty header map adds no request headers.
     */
    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url)
    {
        // The headers form is the one that takes a network URL.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
