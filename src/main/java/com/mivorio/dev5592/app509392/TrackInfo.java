/*
 * Holds the title, album, artist and year strings exactly as extractMetadata returned them; the
 * fields are final and set once in the constructor.
 */
package com.mivorio.dev5592.app509392;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file. A tag the file lacks is null.
 */
public final class TrackInfo
{
    public final String title;
    public final String album;
    public final String artist;
    public final String year;

    /**
     * Reads the tags from a retriever whose data source is already set.
     */
    TrackInfo(MediaMetadataRetriever retriever)
    {
        // The retriever must still be open for these reads, so it cannot be released before the
        // constructor returns.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
