/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * volatile field and in private SharedPreferences, so other components can check progress through
 * the static readStatus, isLoading, isSaving and isExpanding helpers. A loaded or expanded
 * playlist goes into the static currentPlaylist, which EXPAND uses as its source and SAVE writes
 * out, so a load or setCurrentPlaylist must come before expand or save. Cancel requests are
 * handled on the main thread in onStartCommand, which flags the loader, the builder and the
 * cancelled field; the worker checks these after its long steps.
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

public class Podcast40160_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;

    /**
     * Mirrors the persisted status. broadcastError and the NOT_LOADED broadcast copy its name into
     * EXTRA_STATUS, so it must be set before they are sent. onDestroy reads it from the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save. The main thread marks it CANCELLED while the worker is using
     * it, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder from the latest expand. It is kept in a field so that onStartCommand and onDestroy
     * can cancel it during the build.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Only ever set to true, by ACTION_CANCEL. The worker checks it after a load and before
     * building an expanded playlist.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty. It is shared with setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private static final String PACKAGE_PREFIX = "com.mivorio.dev5592.app509392.Podcast40160.PlaylistManager";
    private static final String ACTION_PREFIX = PACKAGE_PREFIX + ".action.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app509392.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + ".broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * readStatus opens the same file name from any ContextWrapper, so it sees the values this
     * service writes.
     */
    private static final String PREFS_FILENAME = PACKAGE_PREFIX;
    private static final String PREFS_STATUS = "STATUS";

    public Podcast40160_PlaylistManager() {
        super("Podcast40160_PlaylistManager");
    }

	public static String getPrefix() { return PACKAGE_PREFIX + ".";}
    
    /**
     * Updates the field first and then persists it, so later broadcasts and external readers both
     * see the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_STATUS, newStatus);
    }

    /**
     * commit() writes synchronously on the worker thread, so the stored status is updated before
     * the broadcast that usually follows.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                String statusString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here and in isSaving as well as in isExpanding, so during an expand all
     * three helpers return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast40160_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The filename must be non-empty, or onHandleIntent sets ERROR_LOADING. A max age of 0 skips
     * the staleness test in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast40160_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // any age is ok

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. Every broadcast helper depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while the worker is busy. The CANCEL intent still goes to super and is
        // queued, and onHandleIntent does nothing with it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service, which leads to onDestroy. The step running on the worker finds
            // the flags set above.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader in use during SAVING is left alone so that a save in progress is not marked
        // cancelled. A pending or running expander is cancelled in every case.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist expandedPlaylist = null;

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is missing, the default is 86,400,000 ms, which is 24 hours.
            // createLoadIntent always sets 0 instead.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Any of the three cancel signals wins over the result. Even a playlist that was read
            // in full is dropped and reported as CANCELLED_LOADING.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast, so receivers that call getCurrentPlaylist
                    // get the new playlist.
                    currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(localIntent);
                }
            } else {
                // A null playlist means stale, missing or unreadable. status carries which one, as
                // set by loadPlaylist. If the loader reported failure after open, status is
                // ERROR_LOADING.
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(localIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static is read once into a local, so a concurrent setCurrentPlaylist cannot
            // change the source partway through.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = sourcePlaylist.id;
            // Each resource id defaults to 0, which is not a valid resource, so getStringArray
            // would throw. Callers must supply all four ids.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // "".equals(null) is false, so a null filename passes this test. For example, a null
            // filename with the flag true reaches savePlaylist, which then sets ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


            // When already cancelled, the error is broadcast here. The final error branch below is
            // then skipped because cancelled is still true.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                expandedPlaylist = null;
            } else if (sourcePlaylist == null) {
                expandedPlaylist = null;
            } else {
                Resources resources = getResources();
                if (resources == null) {
                    expandedPlaylist = null;
                } else {
                    // Assigned to the field before the arrays are read and tracks are added, so a
                    // cancel can reach the builder mid-build.
                    expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        Playlist.PlaylistBuilder builder = expander;
                        builder.author = sourcePlaylist.author;
                        builder.imageUrl = sourcePlaylist.imageUrl;
                        builder.description = sourcePlaylist.description;
                        builder.link = sourcePlaylist.link;
                        // The id and title come from the constructor and the other metadata is
                        // copied from the source. The tracks come from the four resource string
                        // arrays.
                        expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        expandedPlaylist = null;
                    }
                }
            }
            // The cancel check comes before the result check, so a playlist built while a cancel
            // arrived is discarded.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist, before currentPlaylist is swapped for it.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(localIntent);
                }
                // The save runs after the EXPANDED broadcast and moves status on to SAVING, then
                // to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If currentPlaylist is null, savePlaylist sets ERROR_SAVING and broadcasts the error.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * A null playlist or an empty filename sets ERROR_SAVING. Otherwise the playlist is wrapped in
     * a new loader held in the field, and SAVING is set first so onDestroy will not cancel it. An
     * IOException is logged and reported as ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns null when loading is cancelled, fails, finds the file stale or missing, or throws;
     * status says which case occurred. Example: with a max age of 86,400,000 and a timestamp
     * 90,000,000 ms before currentTime, the age exceeds the limit, so the status is STALE and
     * nothing is read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before the load, so the time the load itself takes does not count
                // toward the age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // Cancel or failure during open returns null; a failure sets ERROR_LOADING.
                if ((loader.isCancelled()) || (loader.hasFailed())) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long ageInMillis = currentTime - loader.timestamp;
                // A negative age, meaning a timestamp later than now, is also treated as stale. A
                // max age of 0 or less turns the check off.
                if ((maxAgeMillis > 0) && ((ageInMillis < 0) || (ageInMillis > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // AudioService receives the playlist before onHandleIntent publishes it as
                    // currentPlaylist.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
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

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The current status name is always included. The filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
