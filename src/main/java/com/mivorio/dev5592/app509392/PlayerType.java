package com.mivorio.dev5592.app509392;

/**
 * How an episode that is not stored yet is played. The names are the values of the
 * DEFAULT_PLAY_MODE preference, which PodcastPreferences.getPlayMode reads back with valueOf.
 */
public enum PlayerType {
    /** Played straight from its address while it loads. */
    STREAM,
    /** Downloaded into the audio cache first, and played once the download is done. */
    DOWNLOAD_AND_PLAY
}
