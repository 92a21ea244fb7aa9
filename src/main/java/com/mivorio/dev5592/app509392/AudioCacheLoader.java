/*
 * Handles one load request per intent on IntentService's worker thread. It resolves the name to a
 * file in private storage, parses it into an AudioCacheMap at the service's default capacity,
 * registers the result, and then always sends exactly one local broadcast. The map travels through
 * AudioCacheService's static registry rather than in the intent, so receivers look it up by the
 * name.
 */
package com.mivorio.dev5592.app509392;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a saved cache file (FILENAME, in the app's private files) on a worker thread and registers
 * the map under that name with AudioCacheService.registerCache, where the service's loader receiver
 * takes it from. It answers LOADED, FILE_NOT_FOUND or ERROR; each answer carries the extras of the
 * request, FILENAME and MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // From Android 11 on only the system may create the app's folder on external storage, where
    // AudioCacheMap keeps the downloads; asking for it has the system create it.
    getExternalFilesDir(null);
    String name = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
    Intent broadcast = new Intent();
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Copying every request extra lets a receiver match the answer to its request and read flags
    // such as MERGE_AND_DELETE without keeping its own record of what it asked for.
    broadcast.putExtras(intent.getExtras());
    File file = getFileStreamPath(name);
    if (!file.exists()) {
      broadcast.setAction("com.mivorio.dev5592.app509392.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    } else {
      try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
        AudioCacheMap map = AudioCacheMap.load(in, AudioCacheService.defaultCapacity());
        // The map is registered before the action is set and the broadcast sent, so a receiver
        // reacting to LOADED already finds it under the name.
        AudioCacheService.registerCache(name, map);
        broadcast.setAction("com.mivorio.dev5592.app509392.AudioCacheLoader.broadcast.LOADED");
      } catch (IOException e) {
        e.printStackTrace();
        broadcast.setAction("com.mivorio.dev5592.app509392.AudioCacheLoader.broadcast.ERROR");
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
