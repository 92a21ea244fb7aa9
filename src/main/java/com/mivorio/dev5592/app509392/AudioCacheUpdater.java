/*
 * Applies a finished download to a named cache file on IntentService's worker thread, one request
 * at a time. When a map is registered under that name in AudioCacheService, that map is used, so
 * the live state and the file stay in step. Otherwise the map is read from the file, or created
 * when there is no file, and used only for this request. After the entry is updated, the whole map
 * is written back and one local broadcast reports the outcome.
 */
package com.mivorio.dev5592.app509392;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev5592.app509392.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the service's current one
 * (SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH): the map registered under that name, or
 * else the one saved in the file (a new one when there is no file), gets the path, the downloaded
 * flag and the DOWNLOADED state and is saved to the file. It answers SAVED or ERROR with the extras
 * of the request, so AUTOPLAY and AUTOPLAY_INTENT travel back. It is started with
 * startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 26
      // The "audio_cache" channel is made by AudioCacheService, which starts this service.
      Notification notification = new Notification.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build();
      startForeground(R.id.audio_cache_update_notification, notification);
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action is ignored and gets no broadcast at all.
    if (!"com.mivorio.dev5592.app509392.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
    String name = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.KEY");
    String path = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.PATH");
    Intent broadcast = new Intent();
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent.getExtras());
    broadcast.setAction("com.mivorio.dev5592.app509392.AudioCacheUpdater.broadcast.ERROR");
    try {
      // A registered map is changed in place, so any listeners attached to it are notified by the
      // setters below.
      AudioCacheMap map = AudioCacheService.getCache(name);
      if (map == null) {
        File file = getFileStreamPath(name);
        if (file.exists()) {
          try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            map = AudioCacheMap.load(in, AudioCacheService.defaultCapacity());
          }
        } else {
          // A map built here or loaded from the file has no listeners, so only the file records
          // the change.
          map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        }
      }
      // After these three calls, KEY holds PATH as its fileName, the downloaded flag and the
      // DOWNLOADED state, and it is the youngest entry of the map.
      map.setFilePath(key, path);
      map.setDownloaded(key, true);
      map.setStatus(key, CacheState.DOWNLOADED);
      try (OutputStream out = new BufferedOutputStream(openFileOutput(name, Context.MODE_PRIVATE))) {
        map.save(out);
      }
      broadcast.setAction("com.mivorio.dev5592.app509392.AudioCacheUpdater.broadcast.SAVED");
    } catch (IOException e) {
      e.printStackTrace();
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
