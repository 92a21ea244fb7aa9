/*
 * Loads, expands and saves a single Playlist on the IntentService worker thread, one request at a
 * time. Each step is reported through a status that is both kept in memory and persisted, and
 * through local broadcasts. Clients start it with LOAD, EXPAND, SAVE or CANCEL action intents. A
 * successful load or expand publishes its playlist into a static field, and later EXPAND and SAVE
 * requests read that field, so a LOAD must succeed before they can do useful work. CANCEL arrives
 * on the main thread in onStartCommand and marks the volatile loader, expander and flag, which
 * onHandleIntent checks once its work returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Podcast_1604014282_c603a1a199_PlaylistManager extends IntentService {
    /**
     * Shared prefix for every action and broadcast name, so receivers can filter on it; exposed
     * through getActionPrefix.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev5592.app509392.Podcast_1604014282_c603a1a199.PlaylistManager.";
    /**
     * SharedPreferences file that holds the persisted status; readStatus and saveStatus must both
     * use this name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev5592.app509392.Podcast_1604014282_c603a1a199.PlaylistManager";

    private static final String SAVED_STATE_STATUS = "STATUS";
    private static final String LOAD_ACTION = (ACTION_PREFIX + "action.LOAD");
    private static final String EXPAND_ACTION = (ACTION_PREFIX + "action.EXPAND");
    private static final String SAVE_ACTION = (ACTION_PREFIX + "action.SAVE");
    private static final String CANCEL_ACTION = (ACTION_PREFIX + "action.CANCEL");
    private static final String PLAYLIST_LOADED_BROADCAST = (ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = (ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    private static final String PLAYLIST_EXPANDED_BROADCAST = (ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
    private static final String PLAYLIST_SAVED_BROADCAST = (ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    private static final String ERROR_BROADCAST = (ACTION_PREFIX + "broadcast.ERROR");
    private static final String FILENAME_EXTRA = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECONDS_EXTRA = "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCS_RES_ID_EXTRA = "com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Both are volatile because the worker thread assigns them while onStartCommand and onDestroy,
     * on the main thread, read and cancel them.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static so it outlives the service instance, which an IntentService destroys once its queue
     * is empty; the broadcast helpers and setLoadedPlaylist set it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set on the main thread by a CANCEL request; onHandleIntent reads it after a load and before
     * and after an expand.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds an intent that makes this service perform the LOAD action with the given parameters.
     *
     * @see IntentService
     */
    static Intent newLoadIntent(Context context, String filename) {
        // A max age of 0 switches off the age check in loadPlaylist, because maxAgeMilliSecs <= 0
        // is true, so any file that reads successfully counts as FRESH.
        Intent intent = new Intent(LOAD_ACTION, null, context, Podcast_1604014282_c603a1a199_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECONDS_EXTRA, 0L);
        return intent;
    }

    public Podcast_1604014282_c603a1a199_PlaylistManager() {
        super("Podcast_1604014282_c603a1a199_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so none of them can run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    @Override
    public void onDestroy() {
        // Stop any loading or expanding still in progress.

        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            // The loader is left alone during SAVING because savePlaylist replaced it with the
            // loader doing the save, which this cancel would otherwise mark.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null)
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called by the system every time a client explicitly starts the service by calling {@link android.content.Context#startService}, providing
     * the arguments it supplied and a unique integer token representing the start request.
     *
     * @param intent
     * @param flags
     * @param startId
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach work that the
        // worker is still doing for an earlier intent; the CANCEL intent itself is still handed to
        // super and queued, and onHandleIntent ignores it.
        if ((intent != null)
                && CANCEL_ACTION.equals(intent.getAction())) {
            // This will be noticed by onHandleIntent() when it returns
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the
     * processing happens on a worker thread that runs independently from other application logic. So, if this code takes a
     * long time, it will hold up other requests to the same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you should not call stopSelf need be called from this method.
     *
     * @param intent The value passed to startService(Intent).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Milliseconds in 1 day
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECONDS_EXTRA, (24L * 60L * 60L * 1000L));
                // A missing or empty filename skips the load and reports ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = null;
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING; the expander check also catches a cancel left over from
                    // an earlier expand.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcastPlaylistLoaded stores the playlist in loadedPlaylist, which
                        // later EXPAND and SAVE requests depend on.
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Here the status is whatever loadPlaylist set, such as STALE or
                        // NOT_FOUND, and broadcastNotLoaded sends that name.
                        broadcastNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Work on one snapshot of the loaded playlist throughout
                final Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    String playlistID = sourcePlaylist.id;
                    Resources resources = null;
                    // The caller must supply all four array IDs; 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackDescs = null;
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A missing filename gives !"".equals(null) == true, so with the save flag
                    // set, savePlaylist still runs, rejects the null and reports ERROR_SAVING.
                    final boolean shouldSave = (!"".equals(filename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

                    // Checked before any resource work, so a cancel that arrives before this
                    // intent is handled skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Kept in a field rather than a local so onStartCommand and onDestroy
                            // can cancel the build while it runs.
                            expander = new Playlist.PlaylistBuilder(
                                    sourcePlaylist.id,
                                    sourcePlaylist.title);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackDescs = resources.getStringArray(trackTypesResId);
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.author = sourcePlaylist.author;
                                expander.link = sourcePlaylist.link;
                                playlist = expander.addTracks(files, titles, descriptions, trackDescs).build();
                            }
                        }
                    }
                    // A cancelled builder wins over a built playlist, so a cancel during build is
                    // never reported as EXPANDED.
                    if (((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Sets loadedPlaylist to the expanded playlist. This happens after
                        // AudioService has been given it.
                        broadcastPlaylistExpanded(playlist);
                        // The save runs after the broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no loaded playlist there is no ID to report, so the error broadcast
                    // carries neither extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saves whatever loadedPlaylist currently holds; a null there, or a missing
                // filename, ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the file is
     * recent enough; otherwise it returns null with the status already set. Example: now 10000,
     * timestamp 4000 and max age 5000 give an age of 6000, which exceeds 5000, so the status is
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent in load does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and leaves the status unchanged; a failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()){
                    long loadAge = now - loader.timestamp;
                    // A negative age, meaning a timestamp after now, also counts as STALE unless
                    // the age check is off.
                    if ((maxAgeMilliSecs <= 0) || (
                        (loadAge >= 0) && (loadAge <= maxAgeMilliSecs))) {
                        playlist = loader.readPlaylist(this);
                        // FRESH is set and AudioService is told before the caller broadcasts the
                        // load.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field with a saving loader, which is why onDestroy skips
            // the loader while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the persisted value always matches the in-memory
     * one.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(SAVED_STATE_STATUS, status);
    }

    /**
     * Readable from other components without a service instance; returns UNKNOWN when no status
     * has been stored. valueOf throws IllegalArgumentException if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences savedStateMap = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (savedStateMap != null) {
            if (savedStateMap.contains(SAVED_STATE_STATUS)) {
                status = PlaylistStatus.valueOf(savedStateMap.getString(SAVED_STATE_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }


    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences savedStateMap = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (savedStateMap != null) {
            SharedPreferences.Editor editor = savedStateMap.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }


    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell apart why no playlist came back, such as STALE or
        // NOT_FOUND.
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The field is set before sendBroadcast, so a receiver can call getLoadedPlaylist as
            // soon as the intent arrives.
            loadedPlaylist = playlist;
            intent.putExtra(FILENAME_EXTRA, filename);
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code replace the shared playlist that EXPAND and SAVE read.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The filename and ID extras are added only when non-null, so receivers must handle their
     * absence.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistID != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Also returns true while EXPANDING, so an expand counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }
}
