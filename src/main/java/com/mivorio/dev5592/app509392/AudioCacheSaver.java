/*
 * Writes one registered cache map to private storage per request, on IntentService's worker
 * thread. The map is found in AudioCacheService's static registry by the FILENAME extra and
 * written with AudioCacheMap.save, which holds the map's lock for the whole write. One local
 * broadcast always follows, carrying only FILENAME.
 */
package com.mivorio.dev5592.app509392;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCache) to the app's
 * private file of that name on a worker thread, and answers SAVED or ERROR with FILENAME. It is
 * started with startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 26
      // The "audio_cache" channel is made by AudioCacheService, which starts this service.
      Notification notification = new Notification.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build();
      // On API 26 and later, a service started with startForegroundService must call
      // startForeground soon after it starts, and onCreate does so before any intent is handled.
      startForeground(R.id.audio_cache_save_notification, notification);
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String name = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
    Intent broadcast = new Intent();
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev5592.app509392.extra.FILENAME", name);
    AudioCacheMap map = AudioCacheService.getCache(name);
    // ERROR is set first and replaced only after a complete save, so a missing map and a failed
    // write both report ERROR.
    broadcast.setAction("com.mivorio.dev5592.app509392.AudioCacheSaver.broadcast.ERROR");
    if (map != null) {
      // MODE_PRIVATE replaces whatever the file held before.
      try (OutputStream out = new BufferedOutputStream(openFileOutput(name, Context.MODE_PRIVATE))) {
        map.save(out);
        broadcast.setAction("com.mivorio.dev5592.app509392.AudioCacheSaver.broadcast.SAVED");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
