/*
 * Handles each request on the IntentService worker thread, one at a time, and keeps no state
 * between requests. onHandleIntent reads the extras. copyToMediaStore then finds the source, names
 * the copy, builds the MediaStore row and writes the bytes, using openSource and copy on both
 * storage paths. Finally onHandleIntent makes the returned URI the default sound and broadcasts
 * the outcome.
 */
package com.mivorio.dev5592.app509392;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an episode the phone's ringtone, notification sound or alarm sound (RINGTONE_TYPE, one of
 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM). The episode's audio, a bundled
 * asset (inside AUDIO_FOLDER when that is not empty) or the downloaded file of a remote episode,
 * is copied to the public Ringtones, Notifications or Alarms folder and entered in MediaStore,
 * and that entry is set as the default sound. The result is broadcast locally as RINGTONE_SET or
 * ERROR. Setting the default sound needs the WRITE_SETTINGS permission, which the screens ask for.
 */
public class SetRingtoneService extends IntentService {

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM");
    String folder = intent.getStringExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER");
    // A request without this extra sets the ringtone.
    int ringtoneType = intent.getIntExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    // success stays false when the item is missing or when any caught failure occurs, and either
    // way the ERROR broadcast is sent.
    boolean success = false;
    if (item != null) {
      try {
        Uri uri = copyToMediaStore(item, folder, ringtoneType);
        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
        success = true;
      } catch (IOException | SecurityException | IllegalArgumentException e) {
        e.printStackTrace();
      }
    }
    Intent broadcast = new Intent(success ? "com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET" : "com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
    // Because of this category, a receiver's filter must list CATEGORY_DEFAULT to match.
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  /**
   * From Android 10 on the file is written through MediaStore into the public folder; before that
   * it is copied there directly and entered by its path, in place of an older entry for that path.
   */
  private Uri copyToMediaStore(AudioItem item, String folder, int ringtoneType) throws IOException {
    String sourcePath;
    if (item.isAsset()) {
      sourcePath = item.uri;
      // Asset paths are relative to the assets root. For example, folder "audio" and uri "ep1.mp3"
      // give "audio/ep1.mp3", while a null or empty folder leaves the uri as it is.
      if (folder != null && !"".equals(folder)) sourcePath = folder + "/" + sourcePath;
    } else {
      // Every screen keeps its downloads in the cache file "audio_cache.dat".
      AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
      // A remote episode must already be downloaded. If it is not, the FileNotFoundException,
      // which is an IOException, ends in the ERROR broadcast.
      if (cache == null || !cache.isDownloaded(item.uri)) throw new FileNotFoundException("Not downloaded: " + item.uri);
      sourcePath = cache.getFilePath(item.uri);
    }
    // An asset keeps the last part of its path. A remote episode's name is guessed from its URL,
    // so ".../show/ep7.mp3" gives "ep7.mp3".
    String displayName = item.isAsset() ? new File(sourcePath).getName() : URLUtil.guessFileName(item.uri, null, null);
    String extension = MimeTypeMap.getFileExtensionFromUrl(displayName);
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    // When the extension is empty or not known to MimeTypeMap, the type falls back to audio/mpeg.
    if (mimeType == null) mimeType = "audio/mpeg";
    // Any type other than notification or alarm, TYPE_RINGTONE included, goes to the Ringtones
    // folder.
    String directory = (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
        : (ringtoneType == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;

    ContentResolver resolver = getContentResolver();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
    values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : displayName);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
    // Exactly one of these three flags is true for each of the three known types, and IS_MUSIC
    // false marks the copy as not music.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    Uri uri;
    // Here the row is inserted first, and its content URI then provides the stream that the bytes
    // are written into.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // 29
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
      uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      if (uri == null) throw new IOException("MediaStore refused " + displayName);
      // try-with-resources closes both streams, even when the copy throws.
      try (InputStream in = openSource(item, sourcePath); OutputStream out = resolver.openOutputStream(uri)) {
        copy(in, out);
      }
    } else {
      File target = new File(Environment.getExternalStoragePublicDirectory(directory), displayName);
      target.getParentFile().mkdirs();
      // FileOutputStream replaces any file of the same name already in the folder.
      try (InputStream in = openSource(item, sourcePath); OutputStream out = new FileOutputStream(target)) {
        copy(in, out);
      }
      String targetPath = target.getAbsolutePath();
      values.put(MediaStore.MediaColumns.DATA, targetPath);
      Uri collection = MediaStore.Audio.Media.getContentUriForPath(targetPath);
      // After this delete, the insert below adds the only row for this path, and that row carries
      // the new values.
      resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] { targetPath });
      uri = resolver.insert(collection, values);
      if (uri == null) throw new IOException("MediaStore refused " + targetPath);
    }
    return uri;
  }

  private InputStream openSource(AudioItem item, String sourcePath) throws IOException {
    // Assets are opened through the AssetManager by their relative path, and downloads are opened
    // from the cache's file path.
    return item.isAsset() ? getAssets().open(sourcePath) : new FileInputStream(sourcePath);
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    // The buffer holds 64 × 1024 = 65536 bytes. Only the count read is written, because a read can
    // fill just part of the buffer. The streams are not closed here, since the caller owns them.
    byte[] buffer = new byte[64 * 1024];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
  }
}
