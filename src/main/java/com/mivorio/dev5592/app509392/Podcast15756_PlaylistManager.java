/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * through setStatus, which keeps it in a volatile field for this instance's broadcasts and also in
 * SharedPreferences, where the static readStatus helpers let other components poll it. A
 * successful load or expand replaces the static loadedPlaylist. Expand and save both work from
 * that playlist, so they need a prior load or a setCurrentPlaylist call. A cancel intent is caught
 * in onStartCommand on the main thread, so it can flag the loader and the builder while another
 * request is still running.
 */
package com.mivorio.dev5592.app509392;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast15756_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives each service instance and is reachable from the static
     * getters; it is replaced only after a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and builder of the request in progress: the worker thread creates them, and the
     * main thread cancels them from onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistLoader ioTask;
    private volatile Playlist.PlaylistBuilder expander;

    // Helper intents
    /**
     * Creates an intent for loading a playlist
     *
     * @param context     The context used to create the Intent
     * @param dataFileUrl The filename of the playlist
     * @return The built Intent
     */
    static Intent newLoadIntent(Context context, String dataFileUrl) {
        // Sets a maximum age of 0, which loadPlaylist reads as no age limit, unlike intents
        // lacking the extra, which get the one-day default.
        Intent i = new Intent(ACTION_LOAD, null, context, Podcast15756_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, dataFileUrl);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the status last committed by setStatus (the literal "STATUS" matches STATUS_KEY) and
     * falls back to UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * These predicates read the persisted status afresh on every call, so they reflect the latest
     * setStatus from any thread or instance rather than any cached state.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {return loadedPlaylist;}

    public Podcast15756_PlaylistManager() {
        super("Podcast15756_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is not marked cancelled, while a pending or running load and any
     * unfinished expansion are cancelled before the service goes away.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (ioTask != null) {
                if (ioTask.isPending() || ioTask.isRunning()) {
                    ioTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the three work actions are handled; a cancel intent also reaches this queue through
        // super.onStartCommand but matches no branch and does nothing here.
        if (intent == null)
            return;

        final String action = intent.getAction();
        Intent broadcast;
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            Playlist playlist = null;

            // A null or empty file name fails at once with ERROR_LOADING; otherwise a missing
            // max-age extra means one day, so a file saved 10 hours earlier (36,000,000 ms) still
            // passes the 86,400,000 ms limit.
            final String dataFileUrl = intent.getStringExtra(EXTRA_FILENAME);
            // default maximum age is one day
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (dataFileUrl != null && !"".equals(dataFileUrl)) {
                playlist = loadPlaylist(dataFileUrl, maxAgeMillis);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(dataFileUrl, null);
                return;
            }

            // Checked after loading returns, so a cancel that arrived meanwhile reports
            // CANCELLED_LOADING even when a playlist was read.
            if (cancelled || (ioTask != null && ioTask.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(dataFileUrl, null);
                return;
            }

            // The status sent here is whatever loadPlaylist recorded, such as NOT_FOUND, STALE or
            // ERROR_LOADING.
            if (playlist == null) {
                broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, dataFileUrl);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }

            if (playlist != null) {
                broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // loadedPlaylist is set before the broadcast goes out, so receivers calling
                // getCurrentPlaylist see the new playlist.
                loadedPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, dataFileUrl);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            Playlist expandedPlaylist = null;
            String dataFileUrl = "";

            setStatus(PlaylistStatus.EXPANDING);

            // Snapshot of the static playlist, so the whole expansion works from one object even
            // if loadedPlaylist is replaced meanwhile.
            final Playlist oldPlaylist = loadedPlaylist;

            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = oldPlaylist.id;

            // Each of the four ids must name a string-array resource; a missing extra leaves 0,
            // and getStringArray throws Resources.NotFoundException for an id that does not exist,
            // which nothing here catches.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            dataFileUrl = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name still passes the empty-string test, so saving can be requested with
            // no file; savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(dataFileUrl)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else if (oldPlaylist != null) {
                Resources rsrc = getResources();
                if (rsrc != null) {
                    // The builder takes the id and title from the loaded playlist and copies the
                    // remaining metadata from it below, while the tracks come from the four
                    // resource arrays.
                    expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                    if (expander != null) {
                        final String[] items = rsrc.getStringArray(filesResId);
                        final String[] titles = rsrc.getStringArray(titlesResId);
                        final String[] descriptions = rsrc.getStringArray(descriptionsResId);
                        final String[] trackTypes = rsrc.getStringArray(trackTypesResId);
                        expander.description = oldPlaylist.description;
                        expander.author = oldPlaylist.author;
                        expander.imageUrl = oldPlaylist.imageUrl;
                        expander.link = oldPlaylist.link;
                        expandedPlaylist = expander.addTracks(
                                items, titles,
                                descriptions, trackTypes
                                ).build();
                    }
                }
            }

            // The builder can be cancelled from the main thread during build, so this check comes
            // before any use of the result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            setStatus(PlaylistStatus.EXPANDED);

            if (oldPlaylist != null) {
                // AudioService is told about the expanded playlist before loadedPlaylist is
                // replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);
            }

            if (expandedPlaylist != null) {
                broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = expandedPlaylist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
            }

            // Saving runs after the EXPANDED broadcast and moves the status on to SAVING, then to
            // SAVED or ERROR_SAVING, each outcome with its own broadcast.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, dataFileUrl);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist was last loaded, expanded or set; with none, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String dataFileUrl = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, dataFileUrl);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, which lets a
     * cancel reach work already running in onHandleIntent. A cancel marks the loader cancelled,
     * cancels the builder and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (ioTask != null) {
                ioTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the load is cancelled, fails, finds no file, hits an I/O error or finds
     * the file too old, leaving the reason in the status; only a fresh read tells AudioService
     * about the new playlist.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        PlaylistStatus failureMode = PlaylistStatus.UNKNOWN;

        ioTask = new Playlist.PlaylistLoader();
        if (ioTask == null)
            return playlist;

        try {
            // Taken before the load, so the age is measured from when loading began.
            long now = System.currentTimeMillis();

            ioTask.load(this, fileName);

            // A cancelled load returns null without a new status; onHandleIntent then sees the
            // cancelled loader and reports CANCELLED_LOADING.
            if (ioTask.isCancelled() || ioTask.hasFailed()) {
                if (ioTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            long age = (now - ioTask.timestamp);
            // A max age of 0 or less disables the check; otherwise a timestamp in the future
            // (negative age) also counts as stale, and with the one-day limit a file stamped
            // 90,000,000 ms ago is STALE.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = ioTask.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // No saved playlist file exists
            failureMode = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            // FileNotFoundException is caught first, so a missing file reports NOT_FOUND; any
            // other I/O failure maps to ERROR_LOADING.
            failureMode = PlaylistStatus.ERROR_LOADING;
            e.printStackTrace();
        }

        // UNKNOWN means no exception was caught, so the status set inside the try stays.
        if (failureMode != PlaylistStatus.UNKNOWN) {
            setStatus(failureMode);
        }

        return playlist;
    }

    /**
     * Succeeds only with a playlist and a non-empty file name; a rejected argument and an
     * IOException both fall through to ERROR_SAVING and an error broadcast carrying the file name.
     * Replaces ioTask with a loader wrapping the playlist to save.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            ioTask = new Playlist.PlaylistLoader(playlist);
            if (ioTask == null)
                return;
            try {
                ioTask.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field feeds this instance's broadcasts and the onDestroy check; the persisted copy
     * serves the static readers in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status comes from the field, so callers call setStatus first; a null file name or id is
     * left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);

    }

    /**
     * commit writes synchronously, so by the time setStatus returns the new status is already
     * stored for readStatus on any thread.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }
}
