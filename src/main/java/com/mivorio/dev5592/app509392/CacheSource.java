/*
 * The read side of the cache for screens: an episode's status and saved position by its address,
 * plus a listener type for status changes.
 */
package com.mivorio.dev5592.app509392;

import com.mivorio.dev5592.app509392.CacheItem.CacheState;

/**
 * What a screen needs to show the cache state of an episode, keyed by the episode's address.
 * AudioCacheService is the source while it is bound.
 */
public interface CacheSource {

  CacheState getStatus(String key);

  /**
   * The saved playback position of the episode in milliseconds.
   */
  int getProgress(String key);

  /**
   * Told of every status change of a cache entry.
   */
  interface StatusListener {
    void onStatusChanged(String key, CacheState status);
  }
}
