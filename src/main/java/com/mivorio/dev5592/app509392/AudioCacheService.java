/*
 * Keeps the audio cache map for the currently selected cache file and hands downloads, saves and
 * loads to other services through intents. It learns their results from local broadcasts caught by
 * four inner receivers, updates the map, and re-broadcasts AudioCache events for the screens. The
 * receivers and public methods share `cache`, `currentFileName`, `pendingDownloads`,
 * `activeDownloadCount`, the saving and loading names, and the change and save timestamps.
 * `onCreate` must run before any method that broadcasts, since it sets `localBroadcastManager` and
 * registers the receivers. Each foreground entry made by `downloadFile` is paired with one
 * decrement, either in `releaseForeground` or in a receiver when the download ends; when the count
 * reaches zero, the map is saved if changed and the foreground notification is removed.
 */
package com.mivorio.dev5592.app509392;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev5592.app509392.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheSource by delegating each query to the current map. When `cache` is null, as it
 * is after `onDestroy`, the queries return neutral values instead: -1 for progress, NONE for
 * status, an empty string for paths and keys, and an empty CacheItem.
 */
public class AudioCacheService extends Service implements CacheSource {
  /**
   * Capacity given to every AudioCacheMap this service creates; `defaultCapacity` exposes it to
   * other classes in the package.
   */
  private static final int DEFAULT_CAPACITY = 1024;
  /**
   * Static registry from cache file name to map, shared by all service instances. It stays null
   * until the first `registerCache` call, so `getCache` returns null before then.
   */
  private static Map<String, AudioCacheMap> caches;

  private CacheSource.StatusListener listener;
  LocalBroadcastManager localBroadcastManager;
  /**
   * Keys handed to the downloader whose end has not yet been handled. The set is created on first
   * add and set back to null once emptied, so null means no pending downloads.
   */
  private Set<String> pendingDownloads;
  /**
   * Stamped on each status change and on each load or merge. `hasPendingChanges` compares it with
   * `lastSaveTime`.
   */
  private long lastChangeTime;
  /**
   * Set only when the saver reports SAVED for the file this service asked it to save.
   */
  private long lastSaveTime;
  private AudioCacheMap cache;
  /**
   * Name of the cache file the current map belongs to. An empty name means none is selected yet,
   * which `selectFile` handles by adopting the new file and merging the current entries into it.
   */
  private String currentFileName = "";
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Number of foreground entries not yet released. Every decrement clamps it at zero, so extra end
   * broadcasts cannot drive it negative.
   */
  private int activeDownloadCount;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Name of the save in progress, or empty. It blocks a second save of the same name and filters
   * saver broadcasts meant for other requests.
   */
  private String savingFileName;
  /**
   * Name of the load in progress, or empty. Used the same way for loads and for loader broadcasts.
   */
  private String loadingFileName;
  /**
   * File to load once the current save ends. The saver receiver starts that load, and
   * `startLoading` clears the name when it starts a load for it.
   */
  private String pendingFileName = "";

  /**
   * Attached to every map this service adopts. A successful delete is re-broadcast as DELETED; a
   * failure becomes an ERROR broadcast whose message includes the path.
   */
  private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onDelete(String key, String path, boolean success) {
      if (success) {
        notifyDeleted(key, path);
        return;
      }
      notifyErrorWithMessage(key, getString(R.string.unable_to_delete_file, path));
    }
  };

  /**
   * Attached to every adopted map, so any status change made through the map reaches the screens
   * as a STATUS_CHANGE broadcast carrying the enum name.
   */
  private CacheSource.StatusListener cacheStatusListener = new StatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheState status) {
      // Stamping the time here is what makes `saveIfChanged` write the map after downloads change
      // item states.
      lastChangeTime = System.currentTimeMillis();
      LocalBroadcastManager localBroadcastManager = AudioCacheService.this.localBroadcastManager;
      Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.mivorio.dev5592.app509392.extra.STATUS", status.name());
      broadcast.putExtra("com.mivorio.dev5592.app509392.extra.FILE", key);
      localBroadcastManager.sendBroadcast(broadcast);
      // The external listener, when set, is told after the local broadcast has been sent.
      if (listener != null) listener.onStatusChanged(key, status);
    }
  };

  static int defaultCapacity() {
    return DEFAULT_CAPACITY;
  }

  /**
   * Each call adds one to the count and re-posts the same notification id as the foreground
   * notification. Every call must be matched by exactly one decrement, or the service stays in the
   * foreground.
   */
  private void startForegroundNotification(Notification notification) {
    ++this.activeDownloadCount;
    this.startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Releases one foreground entry. Example: with two downloads started, the count is 2; the first
   * release leaves 1 and keeps the notification; the second reaches 0, saves any changes, and
   * removes the notification through `stopForeground(true)`.
   */
  private void releaseForeground() {
    --activeDownloadCount;
    if (activeDownloadCount <= 0) {
      activeDownloadCount = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }

  /**
   * With a live instance, saves directly, and only when there are changes. Without one, starts the
   * service with SAVE_CACHE and ONLY_IF_CHANGED; since no FILENAME extra is sent, `onStartCommand`
   * saves the current file and only when changes are pending.
   */
  static void requestSaveCache(Context context, AudioCacheService service) {
    if (service != null) {
      service.saveIfChanged();
      return;
    }
    Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
    intent.putExtra("com.mivorio.dev5592.app509392.extra.ONLY_IF_CHANGED", true);
    context.startService(intent);
  }

  /**
   * A null or empty id is ignored. A null map removes the entry, so the same method both registers
   * and unregisters. The map is created lazily on first use.
   */
  public static void registerCache(String id, AudioCacheMap cache) {
    if (!(id == null || id.length() <= 0)) {
      if (AudioCacheService.caches == null) AudioCacheService.caches = new ConcurrentHashMap<>();
      if (AudioCacheService.caches != null) {
        if (cache != null) {
          AudioCacheService.caches.put(id, cache);
          return;
        }
        AudioCacheService.caches.remove(id);
      }
    }
  }

  /**
   * Records in the private preferences "AudioCacheService" that the file `id` was not found or has
   * already been merged. `loadCache` reads this flag and does not try that file again. `apply`
   * writes in the background.
   */
  private static void markNotFound(Context context, String id) {
    if (!(id == null || id.length() <= 0)) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putBoolean("notfound_" + id, true);
          prefsEditor.apply();
        }
      }
    }
  }

  /**
   * Does nothing for an empty id, a null map, or a name that is already being saved. The map is
   * registered under `id` before the saver is started, so `getCache` resolves the FILENAME extra
   * to this map. The saver is started as a foreground service.
   */
  private void startSaving(String id, AudioCacheMap cache) {
    if (!(id == null || id.length() <= 0 || cache == null || id.equals(savingFileName))) {
      Intent saveIntent = new Intent(this, AudioCacheSaver.class);
      AudioCacheService.registerCache(id, cache);
      saveIntent.putExtra("com.mivorio.dev5592.app509392.extra.FILENAME", id);
      savingFileName = id;
      ContextCompat.startForegroundService(this, saveIntent);
    }
  }

  /**
   * If no map is registered under `id`, a new empty map is created, given the service listeners,
   * optionally filled from the previous map, registered, and a load from storage is started for
   * it. If a map is registered, it is adopted with the listeners attached, and the current map is
   * optionally merged into it. Either way `currentFileName` becomes `id`.
   */
  private void setCurrentFile(String id, boolean mergeExisting) {
    AudioCacheMap loaded = AudioCacheService.getCache(id);
    if (loaded == null) {
      AudioCacheMap previous = cache;
      cache = new AudioCacheMap(DEFAULT_CAPACITY, cacheDeleteListener);
      cache.statusListener = cacheStatusListener;
      if (mergeExisting && previous != null) cache.merge(previous);
      AudioCacheService.registerCache(id, cache);
      startLoading(id);
    } else {
      loaded.deleteListener = cacheDeleteListener;
      loaded.statusListener = cacheStatusListener;
      // The identity check prevents merging a map into itself when the registered map is already
      // the current one.
      if (mergeExisting && cache != null && loaded != cache) loaded.merge(cache);
      cache = loaded;
    }
    currentFileName = id;
  }

  /**
   * Returns null for a null or empty id, or when nothing has been registered yet.
   */
  public static AudioCacheMap getCache(String id) {
    return (id != null && id.length() > 0 && AudioCacheService.caches != null) ? AudioCacheService.caches.get(id) : null;
  }

  /**
   * Saves the current map under `currentFileName` only when a change is newer than the last save.
   * `lastSaveTime` moves only on the SAVED broadcast, so repeated calls before then rely on the
   * `savingFileName` check in `startSaving`.
   */
  private void saveIfChanged() {
    if (hasPendingChanges()) {
      System.currentTimeMillis();
      startSaving(currentFileName, cache);
    }
  }

  /**
   * Sent instead of starting a download when the file already exists on disk. FROM_URI carries the
   * key and TO_PATH the stored path.
   */
  private void notifyAlreadyCached(String key, String path) {
    LocalBroadcastManager localBroadcastManager = this.localBroadcastManager;
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", key);
    broadcast.putExtra("com.mivorio.dev5592.app509392.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Example: a change stamped at 1000 and a save at 900 give true; once a save completes at 1200,
   * the result is false until the next change.
   */
  private boolean hasPendingChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Built once and reused. Each caller overwrites the content text, and the progress callers also
   * set the bar. The channel "audio_cache" is created in `onCreate` on API 26 and later.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Saves the current map under `name`, which may differ from `currentFileName`, as in the
   * SAVE_CACHE command with an explicit FILENAME.
   */
  private void saveFile(String name) {
    startSaving(name, this.cache);
  }

  /**
   * A set, so a key reported twice as downloading is still removed by a single end broadcast.
   */
  private void addPendingDownload(String key) {
    if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
    pendingDownloads.add(key);
  }

  /**
   * Progress, status and the setters below act only on the current map; with no map, setters do
   * nothing and progress reads -1.
   */
  @Override
  public final int getProgress(String key) {
    return (cache != null) ? cache.getProgress(key) : -1;
  }

  public final void setProgress(String path, int progress) {
    if (cache != null) cache.setProgress(path, progress);
  }

  public final void setProgressWithStatus(String path, int progress, CacheState status) {
    if (cache != null) cache.setProgressWithStatus(path, progress, status);
  }

  public final void setStatus(String key, CacheState status) {
    if (cache != null) cache.setStatus(key, status);
  }

  /**
   * Tells the screens that a key finished downloading, with its stored path in TO_PATH.
   */
  final void notifyDownloaded(String key, String path) {
    LocalBroadcastManager localBroadcastManager = this.localBroadcastManager;
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", key);
    broadcast.putExtra("com.mivorio.dev5592.app509392.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Starts a download without overwriting an existing file and without an autoplay intent.
   */
  public final boolean startDownload(String key, boolean shouldAutoplay) {
    return downloadFile(key, false, shouldAutoplay, null);
  }

  /**
   * A key that is already pending returns true without touching the foreground count. Otherwise
   * the service enters the foreground first, then takes one of three exits. A downloaded key whose
   * file exists is set to READY, announced as ALREADY_IN_CACHE, released, and returns true. With
   * storage available, the key is queued, handed to FileDownloader, marked pending, and returns
   * true; the foreground entry is then released by a receiver. In every other case the entry is
   * released and false is returned.
   */
  public final boolean downloadFile(String key, boolean shouldOverwrite, boolean shouldAutoplay, PendingIntent autoplayIntent) {
    if (isPending(key)) return true;
    Notification notification = getNotificationBuilder().setContentText("").build();
    this.startForegroundNotification(notification);
    if (cache != null && key != null && key.length() > 0) {
      // A key marked as downloaded whose file is missing falls through and is downloaded again.
      if (!shouldOverwrite && cache.isDownloaded(key)) {
        String path = cache.getFilePath(key);
        File file = new File(path);
        if (file.exists()) {
          cache.setStatus(key, CacheState.READY);
          this.notifyAlreadyCached(key, path);
          this.releaseForeground();
          return true;
        }
      }
      if (StorageUtils.isExternalStorageAvailable()) {
        cache.setStatus(key, CacheState.QUEUED);
        File cacheDirectory = new File(cache.getDirectory());
        // The directory may already exist; the result of `mkdirs` is not needed, because the
        // downloader writes to the path given below.
        cacheDirectory.mkdirs();
        // The path is stored in the map first and then read back into TO_PATH, so the map and the
        // downloader agree on where the file goes.
        String filePath = cache.createFilePath(key);
        cache.setFilePath(key, filePath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", key);
        downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.TO_PATH", cache.getFilePath(key));
        downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", shouldAutoplay);
        // Lets the receivers tell whether a result belongs to the current file, even if another
        // file was selected while the download ran.
        downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", autoplayIntent);
        downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.OVERWRITE", shouldOverwrite);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.mivorio.dev5592.app509392.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        this.startService(downloadIntent);
        this.addPendingDownload(key);
        return true;
      }
    }
    this.releaseForeground();
    return false;
  }

  @Override
  public final CacheState getStatus(String key) {
    return (cache != null) ? cache.getStatus(key) : CacheState.NONE;
  }

  public final String getCacheDirectory() {
    return (cache != null) ? cache.getDirectory() : "";
  }

  /**
   * Used both by the map's delete listener and by `deleteFile`.
   */
  final void notifyDeleted(String key, String path) {
    LocalBroadcastManager localBroadcastManager = this.localBroadcastManager;
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", key);
    broadcast.putExtra("com.mivorio.dev5592.app509392.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Persistence is stored as the map's downloaded flag for the key.
   */
  public final void setPersistent(String key, boolean persistent) {
    if (cache != null) cache.setDownloaded(key, persistent);
  }

  /**
   * Generic error with an empty FILE extra, for failures not tied to a key.
   */
  final void notifyError() {
    LocalBroadcastManager localBroadcastManager = this.localBroadcastManager;
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.mivorio.dev5592.app509392.extra.FILE", "");
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Skips an empty name or one that is already loading. A matching `pendingFileName` is cleared so
   * the saver receiver does not start the same load again.
   */
  final void startLoading(String name) {
    if (!(name == null || name.length() <= 0 || name.equals(loadingFileName))) {
      Intent loadIntent = new Intent(this, AudioCacheLoader.class);
      loadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FILENAME", name);
      loadingFileName = name;
      startService(loadIntent);
      if (name.equals(pendingFileName)) pendingFileName = "";
    }
  }

  /**
   * Error broadcast carrying a message and the affected key in FILE.
   */
  final void notifyErrorWithMessage(String key, String message) {
    LocalBroadcastManager localBroadcastManager = this.localBroadcastManager;
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE", message);
    broadcast.putExtra("com.mivorio.dev5592.app509392.extra.FILE", key);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Loads another cache file so its entries are merged into the current map. The MERGE_AND_DELETE
   * flag routes the loader's reply to the merge branch of the loader receiver. Files marked by
   * `markNotFound`, and the current file itself, are skipped. `id` must not be null, since its
   * length is read first.
   */
  public final void loadCache(String id) {
    if (id.length() > 0) {
      boolean hasPreviouslyFailed = false;
      if (id.length() > 0) {
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) hasPreviouslyFailed = prefs.getBoolean("notfound_" + id, false);
      }
      if (!hasPreviouslyFailed) {
        if (!id.equals(currentFileName)) {
          Intent loadIntent = new Intent(this, AudioCacheLoader.class);
          loadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FILENAME", id);
          loadIntent.putExtra("com.mivorio.dev5592.app509392.extra.MERGE_AND_DELETE", true);
          startService(loadIntent);
        }
      }
    }
  }

  /**
   * Selecting the current file does nothing. With no file selected yet, the new file is adopted
   * and the entries gathered so far are merged into it. Otherwise the current map is registered
   * and saved under its own name before switching without a merge, so the two files' entries stay
   * apart. With no map at all, the switch happens directly.
   */
  public final void selectFile(String id) {
    if (id.length() > 0) {
      if (cache != null) {
        if (id.equals(currentFileName)) return;
        if (currentFileName == null || currentFileName.length() <= 0) {
          this.setCurrentFile(id, true);
          return;
        }
        AudioCacheService.registerCache(currentFileName, cache);
        this.saveFile(currentFileName);
      }
      this.setCurrentFile(id, false);
    }
  }

  /**
   * Null-safe check against the pending set; a null set means nothing is pending.
   */
  final boolean isPending(String key) {
    return pendingDownloads != null && key != null && pendingDownloads.contains(key);
  }

  /**
   * Only a QUEUED or DOWNLOADING key is cancelled. The foreground count is not changed here; that
   * happens when the downloader's CANCELLED broadcast reaches the receiver.
   */
  public final void cancelDownload(String id) {
    if (cache != null && id != null && id.length() > 0) {
      CacheState status = cache.getStatus(id);
      if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
        Intent cancelIntent = new Intent("com.mivorio.dev5592.app509392.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", id);
        cancelIntent.putExtra("com.mivorio.dev5592.app509392.extra.TIMESTAMP", System.currentTimeMillis());
        cancelIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUDIO_CACHE_FILENAME", currentFileName);
        this.startService(cancelIntent);
      }
    }
  }

  /**
   * Returns true once the checks pass, even though the deletion itself finishes later in
   * FileDeleteTask. The callback then updates the map and broadcasts DELETED, or broadcasts an
   * error with the path. A file already missing from disk only has its flags reset, with no
   * broadcast.
   */
  public final boolean deleteFile(final String id) {
    if (cache != null && id != null && id.length() > 0 && StorageUtils.isExternalStorageAvailable() && cache.isDownloaded(id)) {
      final String path = cache.getFilePath(id);
      if (path != null && path.length() > 0) {
        File file = new File(path);
        if (file.exists()) {
          FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onResult(boolean success) {
              if (success) {
                cache.setDownloaded(id, false);
                // The entry stays in the map as READY but is no longer marked as downloaded.
                cache.setStatus(id, CacheState.READY);
                notifyDeleted(id, path);
                return;
              }
              AudioCacheService.this.notifyErrorWithMessage(id, getString(R.string.unable_to_delete_file, path));
            }
          });
          task.execute(new String[] { path });
        } else {
          cache.setDownloaded(id, false);
          cache.setStatus(id, CacheState.READY);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * With no map, an empty item is returned instead of null.
   */
  public final CacheItem getCacheItem(String path) {
    return (cache != null) ? cache.getItem(path) : CacheItem.createEmpty();
  }

  public final boolean isCached(String path) {
    return cache != null && cache.contains(path);
  }

  public final boolean isStored(String key) {
    return cache != null && cache.isDownloaded(key);
  }

  public final String getFilePath(String key) {
    return (cache != null) ? cache.getFilePath(key) : "";
  }

  public final String getCacheKey(String key) {
    return (cache != null) ? cache.getCacheKey(key) : "";
  }

  /**
   * Sent once a load or merge has been applied to the current map.
   */
  final void notifyLoaded(String name) {
    LocalBroadcastManager localBroadcastManager = this.localBroadcastManager;
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.mivorio.dev5592.app509392.extra.FILENAME", name);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Each bind returns a new binder wrapping this instance.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  /**
   * `localBroadcastManager` is set first because every receiver below is registered through it. On
   * API 26 and later, a low-importance channel is created with badges, lights and vibration off
   * and hidden on the lock screen. A map is created unless one already exists that is not the
   * EMPTY sentinel.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 26
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(DEFAULT_CAPACITY, cacheDeleteListener);
    }
    cache.statusListener = cacheStatusListener;
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mivorio.dev5592.app509392.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev5592.app509392.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        // A new saver receiver cannot match a save started earlier, so the saving name is cleared.
        savingFileName = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mivorio.dev5592.app509392.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.mivorio.dev5592.app509392.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev5592.app509392.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        // Cleared for the same reason, so the next load of any name is not blocked.
        loadingFileName = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.mivorio.dev5592.app509392.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev5592.app509392.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  /**
   * Receivers are unregistered before the final save, so its SAVED reply is not handled by this
   * instance. Detaching the listeners stops maps kept in the static registry from calling back
   * into this service after `cache` is dropped.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    this.saveIfChanged();
    if (cache != null) {
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Dispatches on the intent action. START and SET_ITEM cause no work here, and unknown actions
   * are ignored. START_NOT_STICKY means the system does not restart the service for these commands
   * after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (!action.equals("com.mivorio.dev5592.app509392.AudioCache.action.START")) {
      if (action.equals("com.mivorio.dev5592.app509392.AudioCache.action.SAVE_CACHE")) {
        String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
        // A missing or empty FILENAME extra falls back to the current file.
        if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
          filename = currentFileName;
        }
        boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev5592.app509392.extra.ONLY_IF_CHANGED", false);
        // Without ONLY_IF_CHANGED the save runs unconditionally; with it, only when
        // `hasPendingChanges` is true.
        if (!onlyIfChanged || hasPendingChanges()) {
          saveFile(filename);
        }
      } else if (action.equals("com.mivorio.dev5592.app509392.AudioCache.action.LOAD_CACHE")) {
        String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
        if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
          filename = currentFileName;
        }
        startLoading(filename);
      } else if (!action.equals("com.mivorio.dev5592.app509392.AudioCache.action.SET_ITEM"))
      {
        if (action.equals("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD")) {
          String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
          boolean forceOverwrite = intent.getBooleanExtra("com.mivorio.dev5592.app509392.extra.OVERWRITE", false);
          boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
          PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT");
          downloadFile(url, forceOverwrite, autoPlay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev5592.app509392.AudioCache.action.DELETE")) {
          String key = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
          deleteFile(key);
        }
      }
    }
    return Service.START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  final void notifyCancelled(String name) {
    LocalBroadcastManager localBroadcastManager = this.localBroadcastManager;
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.mivorio.dev5592.app509392.extra.FILENAME", name);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Handles replies from AudioCacheUpdater, which records downloads for cache files other than the
   * current one. SAVED fires the autoplay intent if one was requested, broadcasts DOWNLOADED, and
   * releases the foreground entry if the key was pending here. CANCELLED and ERROR only release
   * pending keys.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intt) {
      String action = intt.getAction();
      if ("com.mivorio.dev5592.app509392.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.PATH");
          if (intt.getBooleanExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intt.getParcelableExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              // A cancelled PendingIntent is ignored, so a failed autoplay does not stop the
              // download being reported.
              try {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException ex) {
              }
            }
          }
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              // Set back to null when emptied, keeping the rule that null means no pending
              // downloads.
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            notifyDownloaded(key, path);
            --activeDownloadCount;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          } else {
            notifyDownloaded(key, path);
          }
        }
      } else if ("com.mivorio.dev5592.app509392.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.KEY");
        if (key != null && key.length() > 0 && isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          --activeDownloadCount;
          if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            AudioCacheService.this.stopForeground(true);
          }
        }
      } else if ("com.mivorio.dev5592.app509392.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.KEY");
        if (key != null && key.length() > 0 && isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          --activeDownloadCount;
          if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            AudioCacheService.this.stopForeground(true);
          }
        }
      }
    }

  }

  /**
   * Handles loader replies. A LOADED reply with MERGE_AND_DELETE comes from `loadCache`: the
   * loaded map takes in the current entries, becomes the current map, and its source file is
   * removed. A plain LOADED reply for the current file is applied through `setCurrentFile`. Cancel
   * and error replies are handled only for the load this service is tracking.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intt) {
      String action = intt.getAction();
      if ("com.mivorio.dev5592.app509392.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String name = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
        if (name != null && name.length() > 0) {
          if (intt.getBooleanExtra("com.mivorio.dev5592.app509392.extra.MERGE_AND_DELETE", false)) {
            boolean changed = false;
            if (name.length() > 0 && !name.equals(currentFileName)) {
              AudioCacheMap incomingCache = AudioCacheService.getCache(name);
              if (incomingCache != null) {
                incomingCache.deleteListener = cacheDeleteListener;
                incomingCache.statusListener = cacheStatusListener;
                if (incomingCache != cache && cache != null) {
                  // The current map is merged into the incoming one, which then replaces it, so
                  // both files' entries end up in one map.
                  incomingCache.merge(cache);
                }
                AudioCacheService.this.cache = incomingCache;
                // The registry entry for the current file name now points to the merged map, and a
                // later save writes it under that name.
                AudioCacheService.registerCache(currentFileName, cache);
                // The merged cache file is no longer needed
                File oldCacheFile = AudioCacheService.this.getFileStreamPath(name);
                String oldCachePath = oldCacheFile.getAbsolutePath();
                if (oldCacheFile.exists()) {
                  FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onResult(boolean success) {
                    }
                  });
                  task.execute(new String[] { oldCachePath });
                }
                // Marking the merged file prevents `loadCache` from requesting it again, and the
                // registry entry under its name is dropped.
                AudioCacheService.markNotFound(AudioCacheService.this, name);
                if (name.length() > 0 && AudioCacheService.caches != null) AudioCacheService.caches.remove(name);
                changed = true;
              }
            }
            if (changed) {
              // Stamping a change makes the next `saveIfChanged` persist the merged result.
              lastChangeTime = System.currentTimeMillis();
              AudioCacheService.this.notifyLoaded(name);
            }
          } else if (name.equals(currentFileName)) {
            // Looks up the name in the registry and adopts that map with the in-memory entries
            // merged in. Only if nothing is registered is a fresh map created and another load
            // started.
            AudioCacheService.this.setCurrentFile(name, true);
            if (name.equals(pendingFileName)) pendingFileName = "";
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.notifyLoaded(name);
            loadingFileName = "";
          }
        }
      } else if ("com.mivorio.dev5592.app509392.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String name = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
        // Ignored unless it is the load this service is tracking.
        if (name != null && name.equals(loadingFileName)) {
          AudioCacheService.this.notifyCancelled(name);
          loadingFileName = "";
        }
      } else if ("com.mivorio.dev5592.app509392.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String name = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
        // A missing merge source is marked so it is not requested again. A missing file for the
        // tracked load becomes a generic error broadcast.
        if (intt.getBooleanExtra("com.mivorio.dev5592.app509392.extra.MERGE_AND_DELETE", false)) {
          AudioCacheService.markNotFound(AudioCacheService.this, name);
        } else if (name != null && name.equals(loadingFileName)) {
          AudioCacheService.this.notifyError();
          loadingFileName = "";
        }
      } else if ("com.mivorio.dev5592.app509392.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String name = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
        // Errors from merge loads are dropped; only a failed tracked load is reported.
        if (!intt.getBooleanExtra("com.mivorio.dev5592.app509392.extra.MERGE_AND_DELETE", false) && name != null && name.equals(loadingFileName)) {
          AudioCacheService.this.notifyError();
          loadingFileName = "";
        }
      }
    }

  }

  /**
   * `curfile` is true when the result names the current cache file. Otherwise the receiver acts on
   * the current map only if it already holds the key. DOWNLOADING marks the key as downloading and
   * pending, then re-broadcasts the event for the screens.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intt) {
      String action = intt.getAction();
      String cacheFilename = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.AUDIO_CACHE_FILENAME");
      boolean curfile = false;
      if (cacheFilename != null && cacheFilename.equals(currentFileName)) curfile = true;
      if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String key = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
        if (key != null && key.length() > 0 && (curfile || cache.contains(key))) {
          String path = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.TO_PATH");
          cache.setStatus(key, CacheState.DOWNLOADING);
          addPendingDownload(key);
          LocalBroadcastManager localBroadcastManager = AudioCacheService.this.localBroadcastManager;
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", key);
          broadcast.putExtra("com.mivorio.dev5592.app509392.extra.TO_PATH", path);
          localBroadcastManager.sendBroadcast(broadcast);
        }
      }
      if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String key = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (curfile || cache.contains(key)) {
            String path = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.TO_PATH");
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheState.DOWNLOADED);
            if (intt.getBooleanExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent = intt.getParcelableExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                }
                catch (PendingIntent.CanceledException ex) {
                }
              }
            }
            // Read before the key is removed, since `isPending` would be false afterwards. Only
            // downloads counted by this service release a foreground entry.
            boolean alreadyPending = curfile || isPending(key);
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            notifyDownloaded(key, path);
            if (alreadyPending) {
              --activeDownloadCount;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfChanged();
                AudioCacheService.this.stopForeground(true);
              }
            }
          }
          if (!curfile) {
            // The download belongs to another cache file: let the updater record it there
            String path = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.TO_PATH");
            if (cacheFilename != null && cacheFilename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
              Intent updateIntent = new Intent("com.mivorio.dev5592.app509392.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
              // All the downloader's extras are copied, then the cache file name, key and path are
              // overridden with the checked values.
              if (intt != null)
                updateIntent.putExtras(intt.getExtras());
              updateIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUDIO_CACHE_FILENAME", cacheFilename);
              updateIntent.putExtra("com.mivorio.dev5592.app509392.extra.KEY", key);
              updateIntent.putExtra("com.mivorio.dev5592.app509392.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }
        }
      } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String key = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
        if (key != null && key.length() > 0 && (curfile || cache.contains(key))) {
          // Both counts default to 0 when missing. With a total of 0 and no indeterminate flag,
          // `setProgress` shows no bar.
          long bytes = intt.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
          long total = intt.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
          String path = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.TO_PATH");
          String filename = "";
          // Keeps the last path segment for the notification text; for example, "/a/b/ep1.mp3"
          // becomes "ep1.mp3". If no slash is found, a second separator character is tried; with
          // neither, the whole path is shown.
          if (path != null) {
            filename = path;
            int pos = filename.lastIndexOf('/');
            if (pos < 0)
              pos = filename.lastIndexOf(0x5C);
            if (pos >= 0) filename = filename.substring(pos + 1);
          }
          Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) total, (int)bytes, false).build();
          // Uses the same id as the foreground notification, so the ongoing notification is
          // updated in place.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else {
        // A cancelled download is marked CANCELLED, and its foreground entry is released if this
        // service counted it.
        if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
          String key = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
          if (key != null && key.length() > 0 && (curfile || cache.contains(key))) {
            cache.setStatus(key, CacheState.CANCELLED);
            if (curfile || isPending(key)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty()) pendingDownloads = null;
              }
              --activeDownloadCount;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfChanged();
                AudioCacheService.this.stopForeground(true);
              }
            }
            return;
          }
          return;
        }
        // A failed download is marked ERROR. A non-empty message is forwarded with the key;
        // otherwise the generic error is sent. The foreground entry is then released as for a
        // cancel.
        if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
          String key = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
          if (key != null && key.length() > 0 && (curfile || cache.contains(key))) {
            cache.setStatus(key, CacheState.ERROR);
            String error = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
            if (error != null && error.length() > 0) {
              LocalBroadcastManager localBroadcastManager = AudioCacheService.this.localBroadcastManager;
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // The screens read the message from ERROR_MESSAGE and the episode from FROM_URI.
              broadcast.putExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE", error);
              broadcast.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", key);
              localBroadcastManager.sendBroadcast(broadcast);
            } else {
              notifyError();
            }
            if (curfile || isPending(key)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty()) pendingDownloads = null;
              }
              --activeDownloadCount;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfChanged();
                AudioCacheService.this.stopForeground(true);
              }
            }
          }
        }
      }
    }

  }

  /**
   * Acts only on replies for `savingFileName`. SAVED records the save time and re-broadcasts
   * SAVED; CANCELLED and ERROR broadcast their own events. All three clear the saving name, so the
   * next save can start, and start any load that was waiting on the save.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intt) {
      String action = intt.getAction();
      if ("com.mivorio.dev5592.app509392.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String name = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
        if (name != null && name.equals(savingFileName)) {
          // Changes stamped before this moment now count as saved, so `hasPendingChanges` stays
          // false until the next status change or load.
          lastSaveTime = System.currentTimeMillis();
          LocalBroadcastManager localBroadcastManager = AudioCacheService.this.localBroadcastManager;
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.SAVED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.mivorio.dev5592.app509392.extra.FILENAME", name);
          localBroadcastManager.sendBroadcast(broadcast);
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            AudioCacheService.this.startLoading(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.mivorio.dev5592.app509392.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String name = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
        if (name != null && name.equals(savingFileName)) {
          AudioCacheService.this.notifyCancelled(name);
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            AudioCacheService.this.startLoading(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.mivorio.dev5592.app509392.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String name = intt.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
        if (name != null && name.equals(savingFileName)) {
          AudioCacheService.this.notifyError();
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            AudioCacheService.this.startLoading(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }

  }
}
