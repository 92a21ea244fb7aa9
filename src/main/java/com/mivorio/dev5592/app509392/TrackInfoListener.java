/*
 * A single callback through which the tag-reading tasks deliver their result.
 */
package com.mivorio.dev5592.app509392;

/**
 * Receives the tags that AssetInfoTask or RemoteInfoTask read, on the main thread. A null
 * TrackInfo means the file could not be read.
 */
public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
