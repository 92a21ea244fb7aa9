/*
 * Deletes files as an AsyncTask: doInBackground deletes each path on a worker thread, and
 * onPostExecute passes the combined flag to the optional callback.
 */
package com.mivorio.dev5592.app509392;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and hands the result to the callback on the main
 * thread. The result is true only when every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  private final DeleteCallback callback;

  public interface DeleteCallback {
    void onResult(boolean success);
  }

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    // A failure does not stop the loop, so every path is still tried.
    for (String path : paths) {
      // delete also returns false for a path that does not exist, so a missing file makes the
      // result false.
      if (!new File(path).delete()) success = false;
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    if (callback != null) callback.onResult(success);
  }
}
