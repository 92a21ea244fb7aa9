/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each request's progress is recorded as a PlaylistStatus in memory and in a private
 * SharedPreferences file, and each outcome is announced through LocalBroadcastManager. A load
 * reads a file through Playlist.PlaylistLoader, turns away data older than the allowed age, and on
 * success becomes the static current playlist. An expand builds a new playlist from the current
 * one plus four string-array resources, hands it to AudioService and can chain into a save. A
 * cancel is caught in onStartCommand on the main thread and sets volatile flags that the worker
 * consults, while static readers let other components poll the persisted status.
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
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results through local broadcasts.
 */
public class Podcast15752_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file holding the last status, so the status outlives this
     * service instance and can be read statically.
     */
    private static final String PREFS_FILE = "com.mivorio.dev5592.app509392.Podcast15752.PlaylistManager";

    private static final String PREFS_STATUS_KEY = "STATUS";

    public static String getPrefix() {
        return "com.mivorio.dev5592.app509392.Podcast15752.PlaylistManager.";
    }

    private static final String ACTION_PREFIX = getPrefix() + "action.";

    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app509392.PlaylistManager.extra.";

    private static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000, which fits in an int, so the int
     * arithmetic does not overflow before widening to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Static, so it is shared by every instance of the service and by callers of
     * setCurrentPlaylist and getCurrentPlaylist; load and expand broadcasts replace it, and save
     * and expand read it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;

    public Podcast15752_PlaylistManager() {
        super("Podcast15752_PlaylistManager");
    }

    /**
     * Loader for the most recent load or save; volatile because onStartCommand and onDestroy on
     * the main thread mark it cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Builder for the most recent expand, cancelled from the main thread the same way as the
     * loader.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set once by a cancel request and never reset in this instance, so later load and expand
     * requests handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status written by setStatus; broadcasts read it for their status
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * EXPANDING counts as loading because an expand still produces a new playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving because an expand may end in savePlaylist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp
                = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sp != null
                && sp.contains(PREFS_STATUS_KEY)) {
            String statusName
                    = sp.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant; writeStatus only stores constant names.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Podcast15752_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a file of any age, since it treats maxAge <= 0
        // as no limit.
        long maxAge = 0;
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return serviceIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first, so pollers see the load as in progress even while the
                // filename is being checked.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without this extra fall back to one day; createLoadIntent always sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // A cancel flag, a cancelled loader or a cancelled expander counts as cancelled
                    // even when a playlist came back.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // A null playlist with no exception still gets a broadcast. Its status
                        // extra carries whatever loadPlaylist left: STALE, or ERROR_LOADING if the
                        // loader failed.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static current playlist; with none set, the request fails
                // with ERROR_EXPANDING and no playlist id.
                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlist_id = null;
                if (playlist != null) {
                    playlist_id = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test here; savePlaylist then rejects
                    // it and sets ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building so a cancel from onStartCommand
                            // can reach this builder while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (expander != null) {

                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = playlist.title;
                                expander.type = playlist.type;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;

                                // The four arrays come from the resource ids in the intent extras;
                                // addTracks adds tracks from them to the builder seeded with the
                                // current playlist's id, title, type, description and image URL.
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A builder cancelled mid-build takes precedence over any playlist it
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast is sent, and
                        // broadcastPlaylistExpanded makes the result the current playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        // Saving after expanding moves the status on from EXPANDED to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current at the time the request is handled, not one
                // carried by the intent.
                Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING with a
     * broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel now targets this save, but onDestroy leaves
            // it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is persisted at once, so readStatus in other components sees the same
     * value the broadcasts carry.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        writeStatus(PREFS_STATUS_KEY, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }

        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the stored status is current before
        // the following broadcast goes out.
        editor.commit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }

        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone, while a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns the playlist only when loading succeeded and the data is fresh enough; every other
     * path returns null with STALE, ERROR_LOADING or NOT_FOUND set, except a cancel, which leaves
     * LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        PlaylistStatus errorStatus;

        try {
            // The time is taken before load, so slow loading makes the file look younger, not
            // older.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled()
                    && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
                // exceeds maxAge and the status becomes STALE; a timestamp in the future gives a
                // negative age, which is also STALE unless maxAge <= 0.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled loader returns null here and leaves the status at LOADING.
            return playlist;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch has to come first
            // to give NOT_FOUND instead of ERROR_LOADING.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(errorStatus);

        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The status extra is read from the field, so callers set the error status before calling
     * this.
     */
    private void broadcastError(String filename, String playlist_id) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced before sending, so receivers calling getCurrentPlaylist
        // see the newly loaded one.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes current before receivers are
            // notified.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
    }

}
