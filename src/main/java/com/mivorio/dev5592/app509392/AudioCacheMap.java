/*
 * Keeps download bookkeeping per episode address in an access-ordered LinkedHashMap, held within
 * capacity. Every setter creates its entry on demand through obtain under the lock, calls trim
 * after releasing it, and only then notifies, so listeners and file deletion run without the lock.
 * Readers get plain values or copies, never the live CacheItem. save and load share a versioned
 * DataOutputStream layout used by the loader, saver and updater services.
 */
package com.mivorio.dev5592.app509392;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev5592.app509392.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: one CacheItem per episode address, kept in least recently used order. When
 * more than capacity entries are held, the oldest ones are dropped, and a downloaded file of a
 * dropped entry is deleted, which deleteListener is told of. The map is used from the main thread
 * and from the loader, saver and refresh threads, so every access holds its lock; the listeners are
 * called outside it.
 */
public class AudioCacheMap {
  /** Marks "no map yet"; it is never written to. */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /**
   * save writes this first and load checks it, so any change to the record layout needs a new
   * value; older files are then refused with an IOException instead of being misread.
   */
  private static final int FILE_VERSION = 1;

  public CacheSource.StatusListener statusListener;
  public DeleteListener deleteListener;

  private final int capacity;
  /**
   * The true flag orders iteration from least recently accessed; get and put both count as access,
   * so even a getStatus moves an entry to the young end, and trim takes from the front.
   */
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

  public interface DeleteListener {
    void onDelete(String key, String path, boolean success);
  }

  public AudioCacheMap(int capacity, DeleteListener deleteListener) {
    this.capacity = capacity;
    this.deleteListener = deleteListener;
  }

  /**
   * Downloads go to the app's own folder on external storage, which needs no storage permission.
   */
  public String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev5592.app509392/files/audio_cache").getAbsolutePath();
  }

  /**
   * The path a download of key is saved to: the file name of the address inside getDirectory(),
   * prefixed with the hash of the whole address so that equal names from different addresses do
   * not meet. For example "http://host/show/ep1.mp3" gives ".../audio_cache/1a2b3c4d_ep1.mp3".
   */
  public String createFilePath(String key) {
    // %08x prints the 32-bit hash as eight hex digits, with negative hashes in two's complement
    // and no sign; URLUtil.guessFileName picks the file name from the address.
    String name = String.format("%08x_%s", key.hashCode(), URLUtil.guessFileName(key, null, null));
    return new File(getDirectory(), name).getAbsolutePath();
  }

  public synchronized boolean contains(String key) {
    return key != null && items.containsKey(key);
  }

  /**
   * A copy of the entry, or an empty item when key is not held.
   */
  public synchronized CacheItem getItem(String key) {
    CacheItem item = (key != null) ? items.get(key) : null;
    // Returning a copy lets callers read or change the result without the lock and without
    // altering the map.
    return (item != null) ? copyOf(item) : CacheItem.createEmpty();
  }

  public synchronized CacheState getStatus(String key) {
    CacheItem item = (key != null) ? items.get(key) : null;
    return (item != null) ? item.state : CacheState.NONE;
  }

  /**
   * The status listener hears of the change only when the state really changes.
   */
  public void setStatus(String key, CacheState status) {
    if (key == null || key.length() == 0) return;
    boolean changed;
    synchronized (this) {
      CacheItem item = obtain(key);
      // The old state is compared before it is overwritten, so setting the same state again sends
      // no notification.
      changed = item.state != status;
      item.state = status;
    }
    // obtain may have added an entry, so the size can now exceed capacity; trim runs outside the
    // synchronized block so a delete listener is never called under the lock.
    trim();
    if (changed) notifyStatus(key, status);
  }

  public synchronized int getProgress(String key) {
    CacheItem item = (key != null) ? items.get(key) : null;
    return (item != null) ? item.progress : 0;
  }

  public void setProgress(String key, int progress) {
    if (key == null || key.length() == 0) return;
    synchronized (this) {
      // Progress changes are never reported to the status listener; only setStatus and
      // setDownloaded notify.
      obtain(key).progress = progress;
    }
    trim();
  }

  public void setProgressWithStatus(String key, int progress, CacheState status) {
    // These are two separate lock sections, so a reader in between can see the new progress with
    // the old state.
    setProgress(key, progress);
    setStatus(key, status);
  }

  public synchronized boolean isDownloaded(String key) {
    CacheItem item = (key != null) ? items.get(key) : null;
    return item != null && item.persistent;
  }

  /**
   * A change of the flag is told to the status listener with the entry's current state, so that it
   * counts as a change to be saved.
   */
  public void setDownloaded(String key, boolean downloaded) {
    if (key == null || key.length() == 0) return;
    boolean changed;
    CacheState state;
    synchronized (this) {
      CacheItem item = obtain(key);
      changed = item.persistent != downloaded;
      item.persistent = downloaded;
      state = item.state;
    }
    trim();
    if (changed) notifyStatus(key, state);
  }

  /**
   * The local file of key. A key that is not held is taken as a path already and returned as it
   * is, so the fileName of a CacheItem can be passed here too.
   */
  public synchronized String getFilePath(String key) {
    CacheItem item = (key != null) ? items.get(key) : null;
    return (item != null) ? item.fileName : key;
  }

  public void setFilePath(String key, String path) {
    if (key == null || key.length() == 0) return;
    synchronized (this) {
      // null is stored as "", so fileName is never null; getCacheKey, merge, save and trim rely on
      // this when they call length() or writeUTF.
      obtain(key).fileName = (path != null) ? path : "";
    }
    trim();
  }

  /**
   * The name of the entry's file inside the cache folder, or "" when it has none.
   */
  public synchronized String getCacheKey(String key) {
    CacheItem item = (key != null) ? items.get(key) : null;
    return (item != null && item.fileName.length() > 0) ? new File(item.fileName).getName() : "";
  }

  /**
   * Folds the entries of other into this map. A key held by both keeps this map's values except
   * where other holds something: a state other than NONE, the downloaded flag, a file name or a
   * saved position.
   */
  public void merge(AudioCacheMap other) {
    if (other == null || other == this) return;
    // Copies are taken under other's lock and merged under this one, never both at once, so two
    // maps merging into each other cannot deadlock.
    Map<String, CacheItem> copies = new LinkedHashMap<>();
    synchronized (other) {
      // Iterating the entries reads them without touching their access order.
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        copies.put(entry.getKey(), copyOf(entry.getValue()));
      }
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
        CacheItem source = entry.getValue();
        CacheItem item = items.get(entry.getKey());
        if (item == null) {
          items.put(entry.getKey(), source);
          continue;
        }
        if (source.state != CacheState.NONE) item.state = source.state;
        if (source.persistent) item.persistent = true;
        if (source.fileName.length() > 0) item.fileName = source.fileName;
        // Example: this map holds DOWNLOADED with progress 40, and other holds NONE with progress
        // 0; nothing is taken over, since NONE, false, "" and 0 count as empty. A true downloaded
        // flag is never cleared by a merge.
        if (source.progress > 0) item.progress = source.progress;
      }
    }
    // The get and put above made every merged key the youngest, so if new keys push the size over
    // capacity, entries of this map that other did not touch are dropped first.
    trim();
  }

  /**
   * Writes every entry, oldest first, to out. AudioCacheSaver and AudioCacheUpdater store the map
   * this way; load reads it back.
   */
  public synchronized void save(OutputStream out) throws IOException {
    DataOutputStream data = new DataOutputStream(out);
    data.writeInt(FILE_VERSION);
    data.writeInt(items.size());
    // Iterating entrySet is not an access, so saving leaves the order alone, and load's put calls
    // in file order restore it.
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      data.writeUTF(entry.getKey());
      data.writeUTF(item.state.name());
      data.writeBoolean(item.persistent);
      data.writeUTF(item.fileName);
      data.writeInt(item.progress);
    }
    data.flush();
  }

  public static AudioCacheMap load(InputStream in, int capacity) throws IOException {
    DataInputStream data = new DataInputStream(in);
    // Any other version is refused here with an IOException, which the loader and updater turn
    // into an ERROR broadcast.
    if (data.readInt() != FILE_VERSION) throw new IOException("Unknown cache file version");
    // The loaded map has no listeners, so evictions made by trim below delete files without
    // telling anyone.
    AudioCacheMap map = new AudioCacheMap(capacity, null);
    int count = data.readInt();
    for (int i = 0; i < count; i++) {
      String key = data.readUTF();
      CacheItem item = CacheItem.createEmpty();
      item.state = CacheState.valueOf(data.readUTF());
      item.persistent = data.readBoolean();
      item.fileName = data.readUTF();
      item.progress = data.readInt();
      map.items.put(key, item);
    }
    // A file saved under a larger capacity is cut down here, and the downloaded files of the
    // dropped entries are deleted.
    map.trim();
    return map;
  }

  private static CacheItem copyOf(CacheItem item) {
    CacheItem copy = CacheItem.createEmpty();
    copy.state = item.state;
    copy.persistent = item.persistent;
    copy.fileName = item.fileName;
    copy.progress = item.progress;
    return copy;
  }

  private CacheItem obtain(String key) {
    // The caller holds the lock. A new entry starts empty and, being put last, is the youngest.
    CacheItem item = items.get(key);
    if (item == null) {
      item = CacheItem.createEmpty();
      items.put(key, item);
    }
    return item;
  }

  /**
   * Drops the least recently used entries above capacity, deleting their downloaded files.
   */
  private void trim() {
    while (true) {
      String key;
      CacheItem item;
      synchronized (this) {
        // The lock is taken once per eviction and released before the file system is touched, so
        // other threads can use the map between deletions; the size is rechecked on every round.
        if (items.size() <= capacity) return;
        Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
        key = eldest.getKey();
        item = eldest.getValue();
        items.remove(key);
      }
      // Only entries marked downloaded lose their file, and a file already gone is skipped without
      // calling the listener.
      if (item.persistent && item.fileName.length() > 0) {
        File file = new File(item.fileName);
        if (file.exists()) {
          boolean success = file.delete();
          DeleteListener listener = deleteListener;
          if (listener != null) listener.onDelete(key, item.fileName, success);
        }
      }
    }
  }

  private void notifyStatus(String key, CacheState status) {
    CacheSource.StatusListener listener = statusListener;
    if (listener != null) listener.onStatusChanged(key, status);
  }
}
