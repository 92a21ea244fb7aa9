/*
 * Shows a podcast episode list in a RecyclerView and drives playback, download caching, sharing
 * and system-sound setting for its tracks. onStart binds an AudioService and an AudioCacheService
 * and registers four local broadcast receivers; onStop saves the list when it is expandable,
 * cancels the cache sync pass, then unbinds and unregisters them again. The playlist is built
 * directly from resource arrays, or is loaded and expanded by Podcast40143_PlaylistManager. That
 * manager's LOADED and EXPANDED broadcasts replace the shared playlist field, copy the service's
 * index and state into it, hand it to the audio service and refresh the adapter. CacheSyncTask
 * brings each row's cache state in line with stored files and the service's current track, while
 * context and options menu choices become service calls or service intents.
 */
package com.mivorio.dev5592.app509392;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast40143 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static and read only by onCreateItemContextMenu, where it decides whether the download
     * entries are offered for remote tracks that are not stored yet.
     */
    private static boolean cacheMenuEnabled = true;

    /**
     * Shared checker used by isParentReachable with the "material" key.
     */
    private static MivorioActivity.ParentChecker PARENT_CHECKER = new MivorioActivity.ParentChecker();
    /**
     * Obtained in onCreate. Every receiver below is registered through it in onStart and
     * unregistered in onStop, so they only hear broadcasts sent through LocalBroadcastManager
     * inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last error text from an audio service ERROR broadcast. It is shown in the track title view,
     * written to the saved state as "StatusText" and shown again by onCreate after recreation.
     */
    private String statusText;
    // Media service members
    private AudioService audioService;
    /**
     * Non-null only between onStart and onStop. onStart checks for null before creating and
     * registering a new receiver, so a second onStart without onStop does not register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    // Audio cache members
    private AudioCacheService audioCacheService;
    /**
     * Same lifecycle as audioServiceReceiver: created and registered in onStart when null,
     * unregistered and nulled in onStop.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR actions; lifecycle matches the
     * other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Listens for the playlist manager's load, expand, save and error broadcasts, which are the
     * only path by which a loaded or expanded list reaches this activity.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Wraps buildPlayIntent in a service PendingIntent so another component can start playback
     * later; play-and-download hands it to the cache service for use once the download is done.
     * With flags 0, an existing PendingIntent with the same request code and an equal intent is
     * reused, so callers pass a fresh RequestCodes.next() value for each item.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent addressed to AudioService. It carries the track index, player type 2,
     * the playlist id (only when a playlist is given), the playlist manager's action prefix and
     * the title (only when non-empty). It also nests a PendingIntent that asks the playlist
     * manager to load TRACKS_FILENAME, stored under PLAYLIST_LOAD_INTENT for the service to use.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                          int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast40143_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", title);
        }

        // Each call takes a new request code from RequestCodes.next() for the nested load
        // PendingIntent, so load intents built for different play requests stay separate
        // PendingIntents.
        Intent loadIntent = Podcast40143_PlaylistManager
                .createLoadIntent(context, TRACKS_FILENAME);
        PendingIntent loadPendingIntent = PendingIntent.getService(context,
                RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT",
                loadPendingIntent);
        return intent;
    }

    /**
     * File name the playlist manager uses for this list: it is passed with LOAD, SAVE and EXPAND
     * requests and in the nested load intent of buildPlayIntent.
     */
    private final static String TRACKS_FILENAME = "Podcast40143_playlist.json";
    /**
     * This activity's own cache file, loaded with loadCache each time the cache service is bound
     * or onStart finds it already bound.
     */
    private final static String CACHE_FILENAME = "Podcast40143_cache.dat";
    /**
     * Shared cache file selected with selectFile before the own cache is loaded. A LOADED
     * broadcast naming either this file or CACHE_FILENAME restarts the cache sync pass; broadcasts
     * naming any other file are ignored.
     */
    private final static String SHARED_CACHE_FILENAME = "audio_cache.dat";
    // End service members

    private String buildTrackDescription(AudioItem item) {
        // Builds share text for one item as "title (artist, album, date) uri" and then formats it
        // through R.string.listening_to. Missing parts drop out with their separators: artist "A"
        // and a date give "Ep (A, <date>) uri"; album "B" alone gives "Ep (B) uri"; a date alone
        // gives "Ep (<date>) uri". With no title the uri alone is used. A null item, or one with
        // neither title nor uri, leaves the text empty, and it still goes through the format
        // string.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                description = title;
                // The parentheses are added only when at least one of artist, album or date is
                // present, so a title-only item becomes "title uri".
                if (hasArtist || hasAlbum || hasDate) {
                    description = title + " (";
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasDate) {
                            // The stored date string goes through DateParser and is then rendered
                            // by DateUtils with an abbreviated month and the date shown, in the
                            // device's locale.
                            Date parsedDate = DateParser.parse(date);
                            description = description + ", "
                                    + DateUtils.formatDateTime(this, parsedDate
                                    .getTime(), DateUtils.FORMAT_ABBREV_MONTH
                                    | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasAlbum) {
                            description = description + album;
                            if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                description = description
                                        + ", "
                                        + DateUtils.formatDateTime(
                                        this,
                                        parsedDate.getTime(),
                                        DateUtils.FORMAT_ABBREV_MONTH
                                                | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else {
                            if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                description = description
                                        + DateUtils.formatDateTime(
                                        this,
                                        parsedDate.getTime(),
                                        DateUtils.FORMAT_ABBREV_MONTH
                                                | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    }
                    description = description + ")";
                }
                // In this branch the title is non-empty, so the text is non-empty here and a space
                // always separates it from the appended uri.
                if (description.length() > 0) {
                    description = description + " ";
                }
                description = description + item.uri;
            } else {
                // An item without a title falls back to its bare uri; if the uri is also empty the
                // description stays "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the audio service's broadcasts. STATE_CHANGED redraws every row,
         * POSITION_CHANGED moves the seek bar and elapsed-time text, and ERROR puts the message in
         * the status text. NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED cause no change.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The gate runs before the action is checked, so broadcasts while the service plays
            // another playlist, including its errors, leave this screen untouched.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPos;
                // seekBar is looked up again while null, as after onStop; the time
                // view is found lazily because onStop does not keep it.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                // The maximum is reset from the service's duration on every position broadcast, so
                // a track change picks up the new length before the progress is applied.
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null) {
                    // A broadcast without the SEEK_POSITION extra moves the bar to 0.
                    seekPos = intent.getIntExtra(
                            "com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter
                                .format(seekPos));
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                String error = intent
                        .getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Handles cache service broadcasts without checking which playlist is playing.
         * STATUS_CHANGE redraws rows, DELETED warns when the removed file belongs to this list,
         * LOADED restarts the sync pass, ERROR shows the message, and CANCELLED causes no change.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent
                        .getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent
                        .getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(uri);
                    // indexOfUri gives -1 for a uri outside this playlist, so deletions of other
                    // lists' files show no toast.
                    if (index != -1) {
                        Toast.makeText(Podcast40143.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                // Only loads of the shared file or this activity's cache file trigger a resync; a
                // null filename is ignored as well.
                if (filename != null
                        && (filename.equals(SHARED_CACHE_FILENAME) || filename
                        .equals(CACHE_FILENAME))) {
                    // The running pass is cancelled before the new one starts, so at most one pass
                    // started from here is current. cancel(true) also marks the old task
                    // cancelled, which its loop checks between items and onPostExecute checks
                    // before refreshing.
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    // The rows are redrawn at once with the freshly loaded cache; the sync pass
                    // triggers a second redraw later only if it changed anything.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                String text = intent
                        .getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (text != null && text.length() > 0) {
                    Toast.makeText(Podcast40143.this, text, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Most recent sync pass. It is replaced by the LOADED broadcast and by both service
     * connections, each cancelling the previous one first, and it is cancelled and cleared in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Brings cache item statuses in line with the stored files and with the
     * track the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        /**
         * Walks every playlist item off the main thread and returns whether any cache status was
         * changed. Persistent items whose file is gone, or any item when storage is unavailable,
         * lose persistence. A non-persistent DOWNLOADED item becomes persistent if its file
         * exists, otherwise its status resets to NONE. With a bound audio service it also starts
         * queued downloads when auto-download is on, marks rows that are no longer current as
         * STOPPED, and marks the current row PLAYING, STREAMING or PAUSED. Without the service
         * only the file checks run.
         */
        @Override
        protected Boolean doInBackground(
                Void... nothing) {
            boolean itemsChanged = false;
            // The playlist and service fields are read once into locals; a receiver can assign a
            // new playlist and onStop clears the cache service while this pass runs, and the loop
            // keeps working on what it started with.
            Playlist playlist = Podcast40143.this.playlist;
            AudioCacheService audioCacheService = Podcast40143.this.audioCacheService;
            AudioService audioService = Podcast40143.this.audioService;
            // Without a playlist or a bound cache service nothing is examined and false is
            // returned, so onPostExecute does not redraw.
            if (playlist != null && audioCacheService != null) {
                // Storage availability and the auto-download setting are read once per pass, so a
                // change during the walk takes effect on the next pass.
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playing = playlist.isSamePlaylist(audioService
                            .getPlaylist());
                    AudioItem currentItem = (playing ? audioService
                            .getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    // isCancelled is checked before each item, so a cancel from a newer pass or
                    // from onStop ends the walk between items rather than mid-item.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService
                                        .getCacheItem(uri);
                                // Example: a persistent item whose file no longer exists, or any
                                // persistent item while storage is unavailable, has persistence
                                // removed and counts as a change.
                                if (cacheItem.persistent) {
                                    boolean saved = (storageAvailable
                                            && isStoredFile(audioCacheService, cacheItem.fileName));
                                    if (!saved) {
                                        audioCacheService.setPersistent(uri,
                                                false);
                                        itemsChanged = true;
                                    }
                                } else {
                                    // cacheItem non-persistent
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean saved = (storageAvailable
                                                && isStoredFile(audioCacheService, cacheItem.fileName));
                                        if (saved) {
                                            audioCacheService.setPersistent(
                                                    uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        itemsChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Auto-download only picks up QUEUED items that are remote and not
                                // live streams; live streams cannot be saved to a file. The false
                                // argument matches the plain download menu action, which does not
                                // autoplay.
                                if (autoDownload
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(
                                                item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // Example: row 3 still shows PLAYING while the service has
                                    // moved to row 5 of this list; row 3 becomes STOPPED and a
                                    // redraw is requested.
                                    if (!playing || !isCurrent) {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }

                            // This runs for the current item whether or not it is in the cache, so
                            // a streamed track still gets a STREAMING status. A service that is
                            // neither playing nor paused leaves the status as it was.
                            if (playing && isCurrent) {
                                if (audioService.isPlaying()) {
                                    // Decide if playing or streaming
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        itemsChanged = true;
                                    } else {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        itemsChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, so only check the cache
                    int count = playlist.size();
                    // Same walk without the service: statuses tied to playback are left alone and
                    // nothing is downloaded automatically. The two continue statements skip the
                    // change flag for items that need no update, namely a persistent item whose
                    // file still exists and a non-persistent item that is not DOWNLOADED.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService
                                        .getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    boolean saved = (storageAvailable
                                            && isStoredFile(audioCacheService, cacheItem.fileName));
                                    if (saved) {
                                        continue;
                                    }
                                    audioCacheService.setPersistent(uri,
                                            false);
                                } else {
                                    // cacheItem non-persistent
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean saved = (storageAvailable
                                                && isStoredFile(audioCacheService, cacheItem.fileName));
                                        if (saved) {
                                            audioCacheService.setPersistent(
                                                    uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                // Reached only after persistence was removed, persistence was set,
                                // or the status was reset to NONE.
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }
            // Only the flag crosses back to the UI thread; the status updates were already applied
            // to the cache service during the walk.
            return itemsChanged;
        }

        /**
         * A cancelled pass posts no result, so its changes are never followed by a redraw from
         * this task; the pass that replaced it redraws instead.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean itemsChanged) {
            // Checked again because cancel can be called after doInBackground has returned but
            // before this callback runs; a stale pass then does not redraw.
            if (!isCancelled()) {
                // recyclerView is checked for null here because the callback runs later on the
                // main thread, unlike the receivers, which use it directly.
                if (itemsChanged && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Used before setting a ringtone. A missing TelephonyManager counts as having telephony;
     * otherwise only a phone type other than PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        } else {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    /**
     * True only when external storage is in the MEDIA_MOUNTED state; setSystemSound refuses to run
     * otherwise.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Codes 1 to 3 serve both as the runtime permission request codes and as the values kept in
     * pendingRequestCode. setRingtoneWithStoragePermission and onRequestPermissionsResult map them
     * to the ringtone, notification and alarm sound types.
     */
    private final static int REQUEST_FOR_RINGTONE = 1;
    private final static int REQUEST_FOR_NOTIFICATION = 2;
    private final static int REQUEST_FOR_ALARM = 3;
    /**
     * Activity result code for the system "modify system settings" screen; onActivityResult
     * resumes the pending request when it returns.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    // The following fields only support 1 permission request at a time
    private int pendingRequestCode = -1;
    /**
     * -1 in either field means no request is pending. Both request helpers set them, and they are
     * cleared on Cancel, on dialog cancel, on a refused settings change, after a permission
     * result, and after a sound is set directly.
     */
    private int pendingTrackIndex = -1;

    /**
     * The same listener is attached to both OK and Cancel and tells them apart by the which
     * argument. Back or outside-touch dismissal reaches cancelListener instead of the click
     * listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(
                        cancelListener).create().show();
    }

    /**
     * Records the pending request and asks the user for permission to modify system settings. OK
     * opens the system screen for this package with REQUEST_WRITE_SETTINGS; onActivityResult then
     * calls setRingtoneWithStoragePermission with the stored pair if the permission was granted.
     * Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsAndSave(final
                                             int defaultRequestCode, final int trackIndex) {
        pendingRequestCode = defaultRequestCode;
        pendingTrackIndex = trackIndex;
        final DialogInterface.OnClickListener click =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package is named by a fixed string, so the settings screen
                                // opens for that package name whatever getPackageName() returns.
                                writeSettingsIntent.setData(
                                        Uri.parse("package:com.mivorio.dev5592.app509392"));
                                startActivityForResult(writeSettingsIntent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, click, cancel);
    }

    /**
     * Records the pending request and then makes sure WRITE_EXTERNAL_STORAGE is granted before
     * setting the sound. When it is missing, the user first sees a rationale dialog if the system
     * asks for one, and the system request follows. The answer arrives in
     * onRequestPermissionsResult, which uses pendingTrackIndex. When it is already granted, the
     * request code is mapped to a RingtoneManager type, setSystemSound runs at once, and the
     * pending fields are cleared.
     */
    private void setRingtoneWithStoragePermission(final
                                                  int defaultRequestCode, final int trackIndex) {
        pendingRequestCode = defaultRequestCode;
        pendingTrackIndex = trackIndex;
        // Check for storage permissions
        Context context = this;
        int hasExternalStoragePermission = ContextCompat
                .checkSelfPermission(context,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            Activity activity = this;
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(activity,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat
                                        .requestPermissions(
                                                Podcast40143.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                break;
                            // default is listed before BUTTON_NEGATIVE and shares its body, so any
                            // button other than OK drops the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // A rationale is recommended
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, click, cancel);
            } else {
                // Without a rationale the system dialog is requested directly; its result goes to
                // onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        defaultRequestCode);
            }
        } else {
            // Only codes 1 to 3 set a sound; any other code just clears the pending fields below.
            switch (defaultRequestCode) {
                case REQUEST_FOR_RINGTONE:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_FOR_NOTIFICATION:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_FOR_ALARM:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Set as the builder id both when the list is built from resources in onCreate and when an
     * expansion is requested.
     */
    private final static String PLAYLIST_ID = "Podcast40143/podcast_playlist_18";
    /**
     * Set as detailActivityClassName on every playlist this activity builds; onItemClick opens the
     * same Podcast40143_Episode class directly.
     */
    private final static String ITEM_CLASS = "com.mivorio.dev5592.app509392.Podcast40143_Episode";
    /**
     * The list shown and played. It is replaced by PlaylistManagerReceiver and by
     * onServiceConnected, which may swap in the service's own instance. CacheSyncTask copies it
     * into a local before walking it.
     */
    private Playlist playlist;
    /**
     * -1 until onCreate stores the value of AppUtils.getAppNameResId(this). The value is later
     * passed to AppUtils.getAppName to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * Updated only by onToolbarSwatchReady and only when the reported color is not -1.
     */
    private int toolbarSwatchColor;
    /**
     * trackTitleView and seekBar are cleared in onStop, and trackTitleView again after each
     * playTrack, so later callers look them up afresh with findViewById. timeCurrentView is found
     * lazily by the position handlers.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private CacheSource cacheHandle;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither causes a
     * screen change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to update
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it compares against the previous list.
                // It is true when a service is bound and either holds no playlist or holds one for
                // which isSamePlaylist with the old list is true; it is false with no service or
                // when the service plays another list.
                boolean needsSync = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService
                        .getPlaylist().isSamePlaylist(playlist));

                // The saved repeat mode and the play order of the list shown are reapplied on every
                // loaded list, whatever the file held.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast40143_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the old list, the adapter and the menu unchanged.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before updateAdapter so the rows are first drawn with the playing
                    // track's index and the service's playback state already copied into the new
                    // list.
                    syncAudioServiceWithLoadedPlaylist(playlist);

                    updateAdapter();
                    // Save list to reflect new playlist loaded
                    savePlaylist();

                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

            } else if ("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A LOAD that found nothing usable falls back to expanding from the resource
                // arrays; the resulting PLAYLIST_EXPANDED broadcast then arrives through this same
                // receiver.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the LOADED branch without savePlaylist, because expandPlaylist
                // asks the manager to save after expanding; this branch also ends the spinner that
                // expandPlaylist started.
                boolean needsSync = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService
                        .getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast40143_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncAudioServiceWithLoadedPlaylist(playlist);

                    updateAdapter();

                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Runs even when no expanded playlist is available, so the spinner does not stay
                // on.
                stopRefreshProgress();
            } else if ("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                PlaylistStatus status = null;
                String error = intent
                        .getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The status string is turned back into the PlaylistStatus constant by name; a
                    // name the enum lacks makes valueOf throw IllegalArgumentException. Only
                    // ERROR_EXPANDING stops the spinner; other errors leave it as it is.
                    status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder = null;
        // Order of precedence: the shown playlist's shuffle mode, then the service's shuffle mode,
        // then SEQUENTIAL when neither exists. A playlist whose shuffleMode is null yields null
        // here.
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    private void restoreListPosition() {
        // Restore list positions from preferences
        int listIndex = 0;
        // Reads the activity's own preferences; a missing "listIndex" scrolls to row 0. Called at
        // the end of updateAdapter, so each adapter update returns the list to the saved position.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = 0;
            // Get current position
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            // Save position and player state with user preferences
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Playback state name and current index are stored only when a playlist
                    // exists; the scroll position is stored either way.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.state.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk when onPause, which
                    // calls this, returns.
                    editor.commit();
                }
            }
        }
    }

    private void syncAudioServiceWithLoadedPlaylist(
            Playlist loadedPlaylist) {
        // Does nothing without a bound service or a loaded list. When the service holds no
        // playlist, the loaded list is handed over directly. When it holds one that does not match
        // the shown list and is not the same playlist, the method returns before setPlaylist, so
        // the service keeps what it is playing.
        if (audioService != null && loadedPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.isDebugEnabled();
                // The check is against the playlist field; both callers pass the field itself, so
                // it is the loaded list. A match skips the index search and only the playback
                // state is copied.
                if (!playingPlaylist.matches(playlist)) {
                    if (!playingPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Get index of currently playing track
                    int trackToPlay = playingPlaylist.getCurrentIndex();
                    if (trackToPlay == -1
                            || !AudioItem.areSame(
                            playingPlaylist.getItem(trackToPlay),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackToPlay = loadedPlaylist.indexOf(item);
                            if (trackToPlay == -1) {
                                trackToPlay = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackToPlay = -1;
                        }
                    }
                    // Update the index of the currently playing track
                    if (loadedPlaylist.isValidIndex(trackToPlay)) {
                        loadedPlaylist.setCurrentIndex(trackToPlay);
                    }
                }
                // The service's playback state is copied in every branch that reaches this point,
                // so the rows and the Play, Pause and Stop context entries reflect what the
                // service is doing.
                loadedPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    // End playlist and cache management

    private void setStatusText(String text) {
        // The text is kept in statusText even when no title view can be found, so
        // onSaveInstanceState still saves it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info) {
        // The loader references are cleared at once because the fetch is finished; the dialog work
        // is posted to the handler so it runs on the thread that created the handler, not on the
        // task's thread.
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it builds a new dialog and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newline = System.getProperty("line.separator");
                    String shoutcast = "";
                    trackInfoTitle = item.title;
                    // info is compared by reference with ShoutcastInfo.empty(); that value, like
                    // null, means no stream metadata, and the dialog then shows only the item's
                    // own title and description. Example: item "Live" with song "Tune" gives a
                    // title of "Live", a blank line and "Tune".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline
                                    + newline
                                    + info.getSongTitle();
                        }
                        // Status 0 selects the offline text; any other value selects online.
                        // Listener counts and bitrate follow on separate lines.
                        shoutcast = getString((info.status == 0) ? R.string.metadata_status_offline
                                : R.string.metadata_status_online);
                        shoutcast += newline;
                        shoutcast +=
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners);
                        shoutcast += newline;
                        shoutcast +=
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners);
                        shoutcast += newline;
                        shoutcast +=
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so that onPrepareDialog hides those
                    // sections for stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll is reset so the newly shown description starts at its top.
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so that onPrepareDialog, which runs on
                    // showDialog, fills the fields.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    private boolean isDifferentFromLastBad(String uri) {
        // False for a null uri. Otherwise true unless the uri equals lastBadHtml, in which case
        // onPrepareDialog shows the dialog with empty stream info and starts no fetch.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * False whenever the cache service given is null, or the path is null or empty; otherwise it
     * checks that the cached file exists at its local path.
     */
    private boolean isStoredFile(AudioCacheService audioCacheService, String path) {
        // Example: path "a.mp3" is resolved through the cache service's getFilePath before
        // File.exists is checked.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Holds current item when information is being retrieved...
    AudioItem trackInfoItem;
    // The metadata that gets displayed in the 'track information' dialog
    String trackInfoTitle;
    /**
     * Album, artist and year shown in the info dialog; showTrackInfo sets them to "" for stream
     * info. They are saved under "TrackInfoAlbum", "TrackInfoArtist" and "TrackInfoYear" and
     * restored in onCreate.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status built by showTrackInfo; empty when no stream metadata was
     * available, which hides the section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description in the info dialog, captured in onSaveInstanceState only
     * while the dialog is showing and reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    // The view containing the metadata fields mentioned above
    View trackInfoView;
    /**
     * volatile makes a write from any thread visible to the main thread, where it is compared in
     * isDifferentFromLastBad. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    // Task that retrieves the metadata
    TrackInfoTask trackInfoLoader;
    // These dialog IDs can be used in showDialog() to instantiate the
    // appropriate dialog
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the deprecated showDialog API: 2 is the track information dialog and 3 is the
     * indeterminate progress dialog whose preparation starts the fetch.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    void expandPlaylist() {
        // Starts a full rebuild of the list from resources. It installs a fresh empty playlist
        // with this activity's id, MANUAL type, the present play order, repeat OFF and the detail
        // class as the manager's current list. It then sends EXPAND with the four resource array
        // ids, the file name and save-after-expanding, and shows the refresh spinner; the outcome
        // returns as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent loadIntent = new Intent("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast40143_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getPlayOrder();
        // Repeat starts OFF here, but the receiver replaces it with the stored repeat mode once
        // the expanded list arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = ITEM_CLASS;
        // The manager reads the static current playlist, so it must be set before startService
        // hands over the intent.
        Podcast40143_PlaylistManager.setCurrentPlaylist(builder.build());
        loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast40143_track_files);
        loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast40143_track_titles);
        loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast40143_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast40143_track_types);
        loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", TRACKS_FILENAME);
        loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist and cache source. It
     * then restores the scroll position and acts on any pending autoplay.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast40143);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service is not pushed into an existing adapter; onStop and
                // onServiceDisconnected clear it explicitly instead.
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        restoreListPosition();
        // Autoplay waits until both the list and the service exist; until then autoPlayTrackIndex
        // and playFirstTrackPending stay set and onServiceConnected acts on them.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                // The track starts only if the service is stopped, or paused on another list.
                // Example: launched with AutoPlayTrack 3 while the service is stopped calls
                // playTrack(3); if it is paused on this list, nothing starts. The index is reset
                // to -1 either way so it fires once.
                if (audioService.isStopped() || (audioService.isPaused()
                        && !playingThis)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (playFirstTrackPending) {
                boolean playingThis = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !playingThis)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the flag reset below is skipped.
                return;
            }
            playFirstTrackPending = false;
        }
    }

    /**
     * Whether the resource arrays describe a list that the playlist manager must expand. It is
     * saved in the instance state, and it controls the save in onStop and the reload in onRestart.
     */
    private boolean playlistIsExpandable;
    private boolean playFirstTrackPending;
    private boolean configChangeRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu includes the refresh action; startRefreshProgress and
     * stopRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu honours it, and
     * the value survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh action entirely.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show data. It is set by showTrackInfo, cleared by
     * the dialog's OK and cancel, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * A single reused toast, so repeated repeat-mode messages replace each other instead of
     * queuing.
     */
    private Toast toast = null;
    private int cachedProgressA = -536870913;
    private int cachedProgressB = -536870913;

    // Media service fields
    private boolean audioServiceBound = false;
    /**
     * Set when a bind is requested and cleared in onStop, so onStart does not bind a second time
     * while the first connection is still pending.
     */
    private boolean audioServiceBindRequested = false;
    /**
     * The cache service's equivalents of the audio service flags; onStop clears both and also
     * drops the service reference.
     */
    private boolean audioCacheServiceBound;
    private boolean audioCacheBindRequested;
    private boolean needsRingtonePermission = false;
    private boolean needsNotificationPermission = false;
    private boolean needsAlarmPermission = false;
    /**
     * shareEnabled decides whether the context menu offers Share and whether that choice acts;
     * showShareMenu decides whether the toolbar share action is kept.
     */
    private boolean shareEnabled = true;
    private boolean showShareMenu = true;

    /**
     * Flipped by blinkRunner after each visibility change.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; track info results and errors are posted to it
     * so dialogs are touched only on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; it stays -1 if no display is found.
     */
    private int displayRotation = -1;

    /**
     * Track to play once the list and the service are ready; -1 means none. It is taken from the
     * launch intent only when there is no saved state, so recreation does not restart playback.
     */
    private int autoPlayTrackIndex = -1;

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, a list is shown, and the service holds the same
        // playlist.
        return (audioService != null && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist()));
    }

    // Service connections

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Takes the service from the binder and reconciles playlists. If the service holds a
        // non-empty list that is the same playlist, that instance replaces the shown one, so index
        // and state come from the service. If it holds nothing or an empty list, the shown list is
        // handed to it. A different non-empty list is left playing. It then restarts the cache
        // sync pass and runs any pending autoplay.
        @Override
        public void onServiceConnected(ComponentName service, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference
                    .get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    // Adopting the service's instance means later index changes made by the
                    // service show up in the rows without copying.
                    if (playlist.isSamePlaylist(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Unlike updateAdapter, this starts the pending track without checking whether the
                // service is already playing.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstTrackPending = false;
                } else if (playFirstTrackPending) {
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }
            // Runs even when no list was ready, so the "go to current track" item is re-evaluated.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName service) {
            // Only the bound flag is cleared; the audioService field keeps its reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        // Stores the cache service, selects the shared cache file and then loads this activity's
        // cache file. It attaches the service to the adapter and starts a fresh sync pass. If the
        // audio service is playing this list, the service is also marked active.
        @Override
        public void onServiceConnected(ComponentName service, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference
                    .get();
            audioCacheServiceBound = true;
            audioCacheService.selectFile(SHARED_CACHE_FILENAME);
            audioCacheService.loadCache(CACHE_FILENAME);
            // Tell service to autoplay if current playlist matches ours
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName service) {
            // The adapter loses its cache source so rows stop reading from the service. The
            // audioCacheService field itself is cleared only in onStop.
            audioCacheServiceBound = false;
            cacheHandle = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    // End service connections

    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each run applies the current blinkVisible value and then inverts it, so successive
            // runs alternate between visible and invisible. Nothing happens while the elapsed-time
            // view has not been found.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    void startRefreshProgress() {
        // Before the options menu exists there is no item to expand, so the request is remembered
        // in startProgressWhenReady and carried out by onCreateOptionsMenu.
        boolean defer = true;
        if (refreshMenuItem != null) {
            MenuItemCompat
                    .expandActionView(refreshMenuItem);
            defer = false;
        }
        startProgressWhenReady = defer;
    }

    private void stopRefreshProgress() {
        // Also clears any deferred request, so a later menu creation does not restart the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat
                    .collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Polls the service position. -1 means no position, and the elapsed text then reads
            // "0:00". The runnable reschedules itself on the seek bar every 1000 ms only while the
            // service is playing, so it stops on its own after pause or stop. With no service or
            // seek bar it neither updates nor reschedules.
            if (audioService != null && seekBar != null) {
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter
                                .format(seekPos));
                    }
                } else {
                    seekBar.setProgress(seekPos);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Only check while playing
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.action.SAVE",
                null, this, Podcast40143_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", TRACKS_FILENAME);
        // The manager saves whatever its static current playlist is, so this list is installed
        // first.
        Podcast40143_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        // The detail screen receives only the index; the list itself goes through
        // Podcast40143_PlaylistManager's static current playlist. CLEAR_TOP reuses an existing
        // detail activity in the task. The launch goes through AdLoader.showInterstitial with an
        // ActivityLauncher.
        Intent intent = new Intent(this, Podcast40143_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast40143_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    private void playTrack(int index) {
        // The current index is moved even when the service is absent, so the row highlight follows
        // the choice. Playback needs the adapter to return an item at this index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                // The play intent carries the index and, when the cache service knows a saved
                // position of 0 or more for the uri, SEEK_TO so playback resumes there.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    int seekTo = audioCacheService.getProgress(item.uri);
                    if (seekTo >= 0) {
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
                    }
                }
                startService(intent);
                // Cleared so the next setStatusText looks the view up again.
                trackTitleView = null;

                // Binding with the same intent ensures the connection exists after playback was
                // started while unbound.
                if (!audioServiceBound) {
                    audioServiceBindRequested = true;
                    bindService(intent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position. Every menu item carries the row position as
        // its item id, which onContextItemSelected reads back. Without a cache service only Share
        // and Track info are offered.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Remote, non-local items not yet stored get download, cancel, stream, pause, stop
                // and rewind choices. Everything else gets play, pause, stop, rewind and delete.
                if (item != null && item.isRemote()
                        && !item.isLocalFile()
                        && !audioCacheService.isStored(item.uri)) {
                    // Only list non-cached non-local playables
                    if (cacheMenuEnabled) {
                        // Non-cached, so allow downloading...
                        String uri = item.uri;
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getStatus(uri);
                            // Example: a STREAMING item is not in this set, so canDownload is
                            // true, but the check below hides "Download and play" for it and only
                            // "Download" is added.
                            if (state == CacheItem.CacheState.QUEUED
                                    || state == CacheItem.CacheState.DOWNLOADING
                                    || state == CacheItem.CacheState.DOWNLOADED
                                    || state == CacheItem.CacheState.PLAYING) {
                                canDownload = false;
                            } else {
                                canDownload = true;
                            }
                        }
                        if (canDownload) {
                            // File not in cache, so allow download...
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState
                                    .STREAMING) {
                                menu.add(
                                        MENU_GROUP_PLAY_AND_DOWNLOAD,
                                        position,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    boolean isDownloadingFile = false;
                    if (audioCacheService != null) {
                        isDownloadingFile = (audioCacheService
                                .getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
                    }
                    if (isDownloadingFile) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    String uri2 = item.uri;
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(uri2);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        if (state != CacheItem.CacheState.STREAMING
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING) {
                            canStream = true;
                        } else {
                            canStream = false;
                        }
                    }
                    if (canStream) {
                        menu.add(MENU_GROUP_STREAM, position, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // Selected means the service holds this playlist and this row is its current
                    // index.
                    boolean isSelected = ((audioService != null && playlist
                            .isSamePlaylist(audioService.getPlaylist())) && playlist
                            .isCurrentIndex(position));
                    if (isSelected && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (isSelected
                            && (audioService.isPlaying() || audioService
                            .isPaused())) {
                        menu.add(MENU_GROUP_STOP, position, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    /*
                     * Options may be a mixture of: play, pause, stop, rewind,
                     * delete
                     */
                    boolean isSelected = ((audioService != null && playlist
                            .isSamePlaylist(audioService.getPlaylist())) && playlist
                            .isCurrentIndex(position));
                    // Uses the playback state stored on the playlist, which
                    // syncAudioServiceWithLoadedPlaylist copies from the service. Play is hidden
                    // only for the selected row while it is Playing.
                    AudioService.PlaybackState state = playlist.state;
                    if (!isSelected || state != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_GROUP_PLAY, position, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (isSelected) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_STOP, position, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items the cache service reports as stored.
                    if (item != null && audioCacheService.isStored(item.uri)) {
                        menu.add(MENU_GROUP_DELETE, position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }

            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    private static String analyticsEventName() {
        // Returns "podcast_event".
        return ("Podcast".toLowerCase() + "_event");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings result is handled. If the permission is now granted and a
        // request is pending, it resumes at the storage-permission step; otherwise the pending
        // request is dropped. super still sees every result.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithStoragePermission(pendingRequestCode,
                                pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Context menu group ids; onContextItemSelected dispatches on the group, and the row position
     * travels separately as the item id.
     */
    private final static int MENU_GROUP_SETRINGTONE = 1;
    private final static int MENU_GROUP_SETNOTIFICATION = 2;
    private final static int MENU_GROUP_SETALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_PLAY_AND_DOWNLOAD = 11;
    private final static int MENU_GROUP_DOWNLOAD = 12;
    private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int MENU_GROUP_STREAM = 14;
    private final static int MENU_GROUP_PLAY = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_REWIND = 18;
    private final static int MENU_GROUP_DELETE = 19;

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service and to the shown list, and stores its name under
        // REPEAT_MODE so it survives restarts. It shows the message only when one is given; the
        // options-menu callers pass null and show no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Repeat mode is stored in the preferences file named
        // com.mivorio.dev5592.app509392.SoundBoardActivity, not in this activity's own
        // preferences.
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Handles the player buttons. Play hands the list to the service and starts the current
        // index, or 0 without a list. Previous and Next go to the service when it plays this list,
        // otherwise they move the list's index locally and redraw. Shuffle toggles the list's own
        // mode only. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast40143");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list the service moves the track. Otherwise only the
                // highlighted index changes and nothing starts playing. Without any list an error
                // toast is shown.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle change is written only to the playlist field, not to the service; a
                // null playlist just shows the toast.
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newType = Playlist.ShuffleMode.SHUFFLE;
                    if (playlist != null) playlist.shuffleMode = newType;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_on),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Playlist.ShuffleMode newType = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = newType;
                Toast.makeText(this, getString(R.string.audio_shuffle_is_off),
                        Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {
                // A missing list or a null repeat mode counts as OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int groupId = item.getGroupId();
        int position = item.getItemId();
        if (position != 0xFFFFFFFF) {
            AudioItem audioItem = null;
            switch (groupId) {
                case MENU_GROUP_PLAY:
                case MENU_GROUP_STREAM:
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast40143");
                    break;
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI",
                                        audioItem.uri);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Live streams and local items are never downloaded; the choice then
                            // does nothing.
                            if (audioItem.isRemote()
                                    && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri,
                                            false);
                                } else {
                                    intent = new Intent(
                                            "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev5592.app509392.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.mivorio.dev5592.app509392.extra.AUTOPLAY",
                                            false);
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_AND_DOWNLOAD: {
                    boolean downloadStarted = false;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote()
                                    && !audioItem.type.isLiveStream()) {
                                // A new request code keeps this item's autoplay PendingIntent
                                // separate from those of other items.
                                int requestCode = RequestCodes.next();
                                final PendingIntent autoPlayIntent =
                                        createPlayPendingIntent(
                                                this, playlist,
                                                position,
                                                audioItem.title,
                                                requestCode);
                                if (autoPlayIntent != null) {
                                    // The cache service receives the autoplay PendingIntent, so
                                    // playback starts from the service side when the download
                                    // completes. When the service is unbound, the same request
                                    // goes to it as a DOWNLOAD intent with AUTOPLAY true.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(
                                                audioItem.uri,
                                                false,
                                                true, autoPlayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev5592.app509392.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev5592.app509392.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    downloadStarted = true;
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    // The play event is logged only when a download with autoplay was actually
                    // requested.
                    if (downloadStarted) {
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast40143");
                    }
                    break;
                }
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_PAUSE: {
                    boolean isSelected = false;
                    if (audioService != null && playlist != null) {
                        isSelected = (playlist.isSamePlaylist(audioService
                                .getPlaylist()) && playlist
                                .isCurrentIndex(position));
                    }
                    // Pause and Stop act only on the row the service is playing from this list;
                    // for any other row the choice does nothing.
                    if (isSelected) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                }
                case MENU_GROUP_STOP: {
                    boolean isSelected = false;
                    if (audioService != null && playlist != null) {
                        isSelected = (playlist.isSamePlaylist(audioService
                                .getPlaylist()) && playlist
                                .isCurrentIndex(position));
                    }
                    if (isSelected) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                }
                case MENU_GROUP_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean isSelected = (playlist.isSamePlaylist(audioService
                                .getPlaylist()) && playlist
                                .isCurrentIndex(position));
                        boolean updated = false;
                        // For the playing row the player seeks to 0 and the saved position is
                        // cleared; for any other row only the saved position is cleared, which
                        // also removes the row's Rewind entry next time.
                        if (isSelected) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String description = buildTrackDescription(audioItem);
                                // buildTrackDescription passes its text through the listening_to
                                // format, and its length decides whether the app name fallback is
                                // used.
                                String shareText = description.length() == 0
                                        ? getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor))
                                        : description;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SETRINGTONE:
                    // Each set-sound choice acts only when its flag is set. It asks for
                    // write-settings permission first when that is missing, otherwise it goes
                    // straight to the storage-permission step.
                    if (needsRingtonePermission) {
                        if (canWriteSettings()) {
                            setRingtoneWithStoragePermission(REQUEST_FOR_RINGTONE,
                                    position);
                        } else {
                            requestWriteSettingsAndSave(REQUEST_FOR_RINGTONE,
                                    position);
                        }
                    }
                    break;
                case MENU_GROUP_SETNOTIFICATION:
                    if (needsNotificationPermission) {
                        if (canWriteSettings()) {
                            setRingtoneWithStoragePermission(REQUEST_FOR_NOTIFICATION,
                                    position);
                        } else {
                            requestWriteSettingsAndSave(REQUEST_FOR_NOTIFICATION,
                                    position);
                        }
                    }
                    break;
                case MENU_GROUP_SETALARM:
                    if (needsAlarmPermission) {
                        if (canWriteSettings()) {
                            setRingtoneWithStoragePermission(REQUEST_FOR_ALARM,
                                    position);
                        } else {
                            requestWriteSettingsAndSave(REQUEST_FOR_ALARM,
                                    position);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is stored before showDialog, because onPrepareDialog for
                            // the progress dialog reads trackInfoItem to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    // Unknown groups return at once, so no queued service intent is started for
                    // them.
                    return super.onContextItemSelected(item);
            }

            // Start a service for those that need one
            if (intent != null) {
                // Only Delete and Download set intent, and only when the cache service was not
                // bound.
                startService(intent);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast40143_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast40143_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row additions do not change the RecyclerView's own size, which lets it skip relayout of
        // itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set only while still -1; the field initializer makes that the case on each new instance.
        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }

        boolean wasLoadingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A saved item means a fetch was running when the activity went away; onCreate uses
            // this to choose the load age.
            wasLoadingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState
                    .getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrackPending = false;
        if (!Podcast40143_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check that the feed needs to be loaded
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Podcast40143_track_types,
                    R.array.Podcast40143_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The max age sent with LOAD is 0 when track info was being fetched or shown, and
                // otherwise 86400000 ms, which is 24 hours.
                startLoadPlaylist(((wasLoadingTrackInfo || showingTrackInfo) ? 0
                        : /* one day */86400000L));
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                        this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder trackBuilder = builder
                        .addTracks(this,
                                R.array.Podcast40143_track_files,
                                R.array.Podcast40143_track_titles,
                                R.array.Podcast40143_track_descriptions,
                                R.array.Podcast40143_track_types);
                trackBuilder.type = Playlist.PlaylistType.MANUAL;
                trackBuilder.shuffleMode = getPlayOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = ITEM_CLASS;
                // A non-expandable list is complete from the arrays, so it is shown at once
                // without involving the playlist manager.
                playlist = trackBuilder.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Podcast40143_track_types,
                        R.array.Podcast40143_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // A manager already expanding in the background gets its spinner back on the new
            // instance.
            if (Podcast40143_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout for the base class to install.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false for the base class's custom window color handling.
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is visible only when the service holds this playlist and it has a
        // current index. supportInvalidateOptionsMenu calls after loads and connections re-run
        // this check.
        MenuItem visible = menu.findItem(R.id.goto_current_track);
        if (visible != null) {
            boolean showItem = false;
            if (playlist != null && audioService != null) {
                boolean playingThis = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (playingThis && index != -1) {
                    showItem = true;
                }
            }
            visible.setVisible(showItem);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast40143");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newType = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = newType;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newType = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = newType;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String description = "";
                // Share prefers what the service reports: its now-playing text, skipped when it
                // equals the no_track string, followed by the current item's uri. This holds even
                // when the service plays another list. Without a track it uses the shown list's
                // current item; with neither, the app name fallback is used.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0
                            && !name.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, name);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = buildTrackDescription(playlist.getCurrentItem());
                }
                String shareText = description.length() == 0
                        ? getString(R.string.listening_to,
                        AppUtils.getAppName(this, accentColor))
                        : description;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean playingThis = playlist
                            .isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    // Opens the detail screen for the playing index, handing the list through the
                    // manager as onItemClick does. Otherwise a toast explains there is no current
                    // track.
                    if (playingThis && index != -1) {
                        intent = new Intent(this, Podcast40143_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast40143_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialogWidget = new ProgressDialog(this);
                dialog = dialogWidget;
                dialogWidget.setMessage(getString(R.string.getting_track_info));
                dialogWidget.setIndeterminate(true);
                dialogWidget.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancel the task if allowed
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless showingTrackInfo is set and the view exists, so a dialog
            // shown without data keeps its previous content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = null;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                boolean showText = (trackInfoArtist != null && trackInfoArtist
                        .length() > 0);
                if (showText) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                showText = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                if (showText) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                showText = (trackInfoYear != null && trackInfoYear.length() > 0);
                if (showText) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                showText = (trackInfoShoutcast != null && trackInfoShoutcast
                        .length() > 0);
                if (showText) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                showText = (trackInfoDescription != null && trackInfoDescription
                        .length() > 0);
                if (showText) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(
                                        R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out; scrolling before layout would have no height to move
                            // within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use StreamInfoTask unless their uri equals lastBadHtml, in which case
            // empty info is shown without fetching. Assets use AssetInfoTask on the file
            // descriptor, and other items use RemoteInfoTask. Each task is stored in
            // trackInfoLoader so cancel and onDestroy can stop it.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Retrieve track info using Shoutcast metadata
                    boolean differentFromLastBad = isDifferentFromLastBad(item.uri);
                    if (differentFromLastBad) {
                        trackInfoItem = item;
                        StreamInfoTask.DownloadCallback whenStreamInfoReady =
                                new StreamInfoTask.DownloadCallback() {

                                    @Override
                                    public void onDownloaded(
                                            final ShoutcastInfo info) {
                                        showTrackInfo(item, info);
                                    }
                                };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(whenStreamInfoReady);
                        trackInfoLoader = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Retrieve track info from the file's own metadata
                    trackInfoItem = item;
                    TrackInfoListener whenInfoReady =
                            new TrackInfoListener() {

                                @Override
                                public void onTrackInfo(
                                        final TrackInfo info) {
                                    new Podcast40143$16(Podcast40143.this, item).onTrackInfo(info);
                                }
                            };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(whenInfoReady);
                        trackInfoLoader = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "pod" and uri "ep1.mp3" open the asset
                            // "pod/ep1.mp3"; a null or empty folder opens the uri as given.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor asset = getAssets()
                                    .openFd(fileName);
                            assetInfoTask.execute(asset);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(
                                                DIALOG_GETTING_TRACK_INFO);
                                        String format = getString(R.string.download_info_not_available);
                                        String error = String.format(
                                                format,
                                                item.title);
                                        Toast.makeText(Podcast40143.this, error,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(whenInfoReady);
                        trackInfoLoader = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else {
                // Reached when the dialog is prepared with no item, for example after the fetch
                // state was cleared; the dialog is removed and "no track" is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Podcast40143.this,
                                    getString(R.string.no_track),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    private void startLoadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to load the saved list from TRACKS_FILENAME, passing
        // maxAgeMillis with it. The result arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
        // which triggers an expansion.
        Intent loadIntent = new Intent("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.action.LOAD",
                null, this, Podcast40143_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", TRACKS_FILENAME);
        loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheServiceBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START",
                    null, getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is started as well as bound; a started service keeps running after
            // onStop unbinds it, until it is stopped.
            startService(intent);
            bindService(intent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile(SHARED_CACHE_FILENAME);
            audioCacheService.loadCache(CACHE_FILENAME);
        }

        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver,
                        intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        intentFilter);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
            // Not in progress of expanding playlist, so save it
            if (!Podcast40143_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled before unbinding so a pass running on another thread stops between items; the
        // pass works on the service references it copied at its start.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }

        // The save request is made while the service reference is still held, because the unbind
        // block below sets it to null.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheServiceBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configChangeRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast40143_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FOR_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_FOR_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_FOR_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int secondaryColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) apps need no runtime grant to write system settings, so true
        // is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and telephony when a ringtone is requested. A failed check shows its own toast.
     * The item, the playlist folder and the type are then sent to SetRingtoneService, whose
     * outcome comes back as a local broadcast.
     */
    private void setSystemSound(final int index, final int type) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String label = getString(R.string
                                .unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, label, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone type is refused.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneService = new Intent(this,
                            SetRingtoneService.class);
                    ringtoneService.putExtra(
                            "com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneService.putExtra(
                            "com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneService.putExtra(
                            "com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(ringtoneService);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String update = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, update, Toast.LENGTH_LONG)
                    .show();
        }
    }

    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to display names and throws
        // IllegalArgumentException for any other value. The shown callers pass only these three
        // types.
        int resId = 0;
        String soundType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        soundType = getString(resId);
        return soundType;
    }

    @Override
    protected boolean isParentReachable() {
        return PARENT_CHECKER.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
