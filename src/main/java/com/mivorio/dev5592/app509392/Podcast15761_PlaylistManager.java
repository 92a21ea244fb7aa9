/*
 * Runs playlist jobs on a background worker: each LOAD, EXPAND or SAVE intent is handled in turn
 * by onHandleIntent, which records progress as a PlaylistStatus and reports the outcome through
 * local broadcasts. Loading reads a file through Playlist.PlaylistLoader and accepts it only if it
 * is young enough. Expanding rebuilds the current playlist with tracks from string-array resources
 * through Playlist.PlaylistBuilder and can save it afterwards, and saving writes the current
 * playlist through the loader. Every status change is also written to shared preferences, so the
 * static isLoading, isExpanding and isSaving checks can read it from any context. The loaded or
 * expanded playlist is kept in a static field shared with callers, and a CANCEL intent flags the
 * running loader and builder from onStartCommand.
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

public class Podcast15761_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.broadcast.ERROR";

    private static final String PREFS_NAME = "com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirror of the last status stored by setStatus; volatile because onHandleIntent writes it on
     * the worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread when a CANCEL intent arrives; the load and expand
     * handlers check it on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the most recent load or save, replaced by each one; onStartCommand and onDestroy
     * reach it to mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Static, so the playlist outlives this service instance and callers reach it through
     * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it, while EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Builder of the most recent expansion, kept so a cancel or onDestroy can stop it while it
     * runs.
     */
    private volatile Playlist.PlaylistBuilder expandTask;

    public Podcast15761_PlaylistManager() {
        super("Podcast15761_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no limit, so the
     * one-day default in onHandleIntent applies only to LOAD intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast15761_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when opening was cancelled or
     * failed. If opening failed, the status is ERROR_LOADING; if it was cancelled, the status stays
     * as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    // A limit of zero or less accepts any age; otherwise the stored timestamp must
                    // be neither in the future nor older than the limit. For example, a limit of
                    // 86400000 with a file saved 90000000 ms ago gives STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        loadedPlaylist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else setStatus(PlaylistStatus.STALE);
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the status stored by saveStatus rather than the instance field, so it works from any
     * context without a running service; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The action, broadcast and preference names start with this prefix; the extra keys use a
     * shorter one without Podcast15761.
     */
    public static String getKeyPrefix() {
        return "com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the write can finish; otherwise a pending or running
        // load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // An expansion is cancelled whatever the status.
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) expandTask.cancel();
        super.onDestroy();
    }

    /**
     * This is the only place the status field changes, so the field and the stored preference stay
     * in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows, and receivers calling getStatus see it.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A missing playlist or a null or empty file name ends in ERROR_SAVING and an error
        // broadcast, without saving anything.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            try {
                if (playlistStore != null) {
                    playlistStore.save(this, fileName);
                    // SAVED is set only after save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status carried here is whatever setStatus last stored, such as CANCELLED_LOADING or
        // ERROR_SAVING, so receivers can tell the errors apart.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so a later
     * intent waits until the current job finishes.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so isLoading reports true for
                // the whole job.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
                    // Cancellation wins over any result: the cancel flag, a cancelled loader or a
                    // cancelled builder each give CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new one.
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist stored by the last load or expansion.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    boolean savePlaylist = false;
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    final int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, so the save flag is still read, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrives before building stops the job here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expandTask != null) {
                                // The four arrays are read from the resource ids given as extras,
                                // and each id is 0 when its extra is absent.
                                String[] files = res.getStringArray(fileListResId);
                                String[] titles = res.getStringArray(titleListResId);
                                String[] descriptions = res.getStringArray(descriptionListResId);
                                String[] trackTypes = res.getStringArray(trackTypeListResId);
                                Playlist.PlaylistBuilder builder = expandTask;
                                // The new playlist keeps the id, title and metadata of the current
                                // one and takes its tracks from the arrays.
                                builder.description = playlist.description;
                                builder.imageUrl = playlist.imageUrl;
                                builder.author = playlist.author;
                                builder.link = playlist.link;
                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during building is checked after build returns and overrides the
                    // result.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The status becomes EXPANDED and AudioService is told before the
                        // broadcast; an optional save afterwards moves the status on to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no file name.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, so a CANCEL takes
     * effect while an earlier job is still running. super then queues the CANCEL too, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expandTask != null) expandTask.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
