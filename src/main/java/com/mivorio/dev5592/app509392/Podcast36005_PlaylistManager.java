/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the status name and, where known, the
 * filename or playlist id. A successful load or expand puts the playlist in the static
 * loadedPlaylist, and that is what EXPAND and SAVE later work from, so a load must succeed first.
 * Every status change is written both to the volatile status field and to private shared
 * preferences, which the static is* helpers read. A CANCEL intent is handled in onStartCommand, so
 * it can raise the flag while a long job runs.
 */
package com.mivorio.dev5592.app509392;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast36005_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file in which setStatus stores the current status under the
     * key "STATUS".
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it outlives a single service instance and is shared with getLoadedPlaylist and
     * setLoadedPlaylist; set only after a successful load or expand.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these
     * cancelled while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent and checked by the LOAD and EXPAND branches after their long steps.
     */
    private volatile boolean cancelled;

    /**
     * Get the status of the playlist.
     * @return The status of the playlist.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when nothing has been stored yet; a stored value must be an exact
        // enum name, because valueOf throws on any other string.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getKeyPrefix() {
        return PREFERENCES_NAME + ".";
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a status set here can be read back by readStatus
                // straight away.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading because an expand builds a new playlist from the loaded one.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving because an expand can end in a save when
        // SAVE_AFTER_EXPANDING is set.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Create an intent to load a saved playlist.
     * @param context The context in which to use the intent.
     * @param filename The filename of the playlist file to load.
     * @return The Intent object.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast36005_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so the file is read
        // however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }


    public Podcast36005_PlaylistManager() {
        super("Podcast36005_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file is not left half written; only a pending or
        // running load and the expander are cancelled.
        if (status != PlaylistStatus.SAVING) { // Cannot cancel saving
            if (store != null && (store.isPending() || store.isRunning())) store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, not after earlier queued
            // intents, which is what lets it stop a job that is already running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day: 1000*60*60*24 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                    // reports CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a later change to the static field cannot affect this pass.
                final Playlist loadedPlaylistLocal = loadedPlaylist;
                if (loadedPlaylistLocal == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = loadedPlaylistLocal.id;
                final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the save; a null one passes this test but is then
                // rejected by savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistLocal.id);
                    return;
                } else {
                    if (loadedPlaylistLocal != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(loadedPlaylistLocal.id, loadedPlaylistLocal.title);
                            if (expander != null) {
                                // The four resource-id extras must name string-array resources;
                                // the default 0 is not a valid resource id.
                                final String[] files = resources.getStringArray(files_res_id);
                                final String[] titles = resources.getStringArray(titles_res_id);
                                final String[] descriptions = resources.getStringArray(descriptions_res_id);
                                final String[] track_types = resources.getStringArray(track_types_res_id);
                                expander.author = loadedPlaylistLocal.author;
                                expander.imageUrl = loadedPlaylistLocal.imageUrl;
                                expander.description = loadedPlaylistLocal.description;
                                expander.link = loadedPlaylistLocal.link;
                                // Metadata is copied from the loaded playlist, so the new playlist
                                // differs only in the tracks added from the resource arrays.
                                playlist = expander.addTracks(files, titles, descriptions, track_types).build();
                            } else playlist = null;
                        } else playlist = null;
                    } else playlist = null;
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out, and the broadcast
                        // also replaces loadedPlaylist with the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is in loadedPlaylist; if nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // If the action is ACTION_CANCEL then everything will have been cancelled by onStartCommand, so do nothing here.
            }
        }
    }

    /**
     * Load a playlist file into memory.
     * @param filename The filename of the playlist file to load.
     * @param maxAgeMillisecs The maximum age before a playlist file should be considered outdated.
     * @return The playlist loaded into a Playlist object, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load blocks.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Taken before the load, so time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                store.load(this, filename); // Could take a long time
                if (store.isCancelled()) playlist = null;
                else if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                else {
                    // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit and the result is STALE with no playlist; a
                    // negative age, meaning a timestamp in the future, is also treated as stale.
                    final long age = now - store.timestamp;

                    if (maxAgeMillisecs > 0 // We are checking for stale playlists
                            && (age < 0 || age > maxAgeMillisecs)) { // It has expired
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Keeping the playlist here is what gives later EXPAND and SAVE intents something to
            // work from.
            loadedPlaylist = playlist; // Keep the playlist for later expanding and saving
            intent.putExtra(EXTRA_FILENAME, filename);
            // Only the id is sent; receivers can get the object itself from getLoadedPlaylist.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); // Saves storing the whole playlist
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist; // Keep the playlist for later expanding and saving
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the store is replaced so that onDestroy skips cancelling it.
            setStatus(PlaylistStatus.SAVING); // Cannot cancel saving
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) return;
            try {
                store.save(this, filename); // Could take a long time
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error reporting below, which covers both bad arguments
                // and a failed write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell errors apart by this status name; filename and playlist id are added only
        // when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
