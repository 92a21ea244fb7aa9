/*
 * Answers from Environment's external storage state whether the cache can write files or only read
 * them. Each call reads the state afresh, so a result holds only at the moment of the call.
 */
package com.mivorio.dev5592.app509392;

import android.os.Environment;

/**
 * External storage checks for the download cache.
 */
public final class StorageUtils {

  private StorageUtils() {
  }

  /**
   * True only while external storage is mounted for writing, as a download or a delete needs; a
   * read-only mount fails.
   */
  public static boolean isExternalStorageAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * True while files already on external storage can be read, a read-only mount included.
   */
  public static boolean isStorageAvailable() {
    String state = Environment.getExternalStorageState();
    // A read-only mount still lets files that are already stored be read.
    return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
  }

  /**
   * Queued downloads are started on their own only while their files can be written.
   */
  public static boolean isAutoDownloadEnabled() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
