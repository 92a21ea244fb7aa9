/*
 * A plain holder for one episode's cache entry, with the enum of its states and the status-line
 * text for each state.
 */
package com.mivorio.dev5592.app509392;

import android.content.Context;

/**
 * One entry of the download cache, held by AudioCacheMap under the episode's address. state is the
 * last status set for the episode, persistent marks a finished download that is kept on disk,
 * fileName is the absolute path of the local file and progress the saved playback position in
 * milliseconds.
 */
public class CacheItem {

  /**
   * A new item starts as NONE, not persistent, with an empty file name and position 0.
   */
  public CacheState state = CacheState.NONE;
  public boolean persistent;
  /**
   * Starts as an empty string rather than null, so code that reads a fresh item's path still gets
   * a string.
   */
  public String fileName = "";
  public int progress;

  /**
   * Each call builds a new item, so two entries never share one instance.
   */
  public static CacheItem createEmpty() {
    return new CacheItem();
  }

  /**
   * Download and playback states of a cache entry. The names travel as text in the STATUS extra of
   * the STATUS_CHANGE broadcast and in the saved cache file, so they must not be renamed.
   */
  public enum CacheState {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    STREAMING,
    PLAYING,
    PAUSED,
    STOPPED;

    /**
     * The text shown for this state on the status line. NONE has no text.
     */
    public String getLabel(Context context) {
      // Each state except NONE maps to its own string resource, looked up in the context's current
      // locale; for example, PAUSED gives status_paused.
      switch (this) {
        case READY:
          return context.getString(R.string.status_ready);
        case QUEUED:
          return context.getString(R.string.status_queued);
        case DOWNLOADING:
          return context.getString(R.string.status_downloading);
        case DOWNLOADED:
          return context.getString(R.string.status_downloaded);
        case CANCELLED:
          return context.getString(R.string.status_cancelled);
        case ERROR:
          return context.getString(R.string.status_error);
        case STREAMING:
          return context.getString(R.string.status_streaming);
        case PLAYING:
          return context.getString(R.string.status_playing);
        case PAUSED:
          return context.getString(R.string.status_paused);
        case STOPPED:
          return context.getString(R.string.status_stopped);
        // Only NONE reaches this branch, so it leaves the status line empty.
        default:
          return "";
      }
    }
  }
}
