/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. It reports each outcome as a local broadcast and writes each stage's status to private
 * shared preferences, which other components read through readStatus and the is... helpers. A load
 * reads a playlist through a PlaylistLoader, accepts it only if it is young enough, and keeps it
 * in the static lastPlaylist. An expand builds a new playlist from that stored one plus four
 * string-array resources, replaces lastPlaylist and can save it, while a save writes lastPlaylist
 * to a file. Expand and save therefore need an earlier successful load or a setCurrentPlaylist
 * call.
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

public class Podcast36004_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread; loader is also replaced by save, so it holds whichever loader ran
     * last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public static final String ACTION_SAVE = "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.action.SAVE";
    public static final String ACTION_LOAD = "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_EXPANDED = "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES_NAME = "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read it for their STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request; no shown code sets it back to false for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives the service instance, which stops once its queue is empty;
     * expand and save both start from it.
     */
    private static Playlist lastPlaylist;

    public Podcast36004_PlaylistManager() {
        super("Podcast36004_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored enum name, always
     * written by persistStatus, is turned back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * A max age of 0 makes load accept a stored playlist of any age, because load treats
     * maxAgeMillis <= 0 as no limit.
     */
    static Intent createLoadIntent(Context context, String url) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast36004_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, url);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they report the last
     * recorded stage even when no service instance is alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Every ACTION_ constant and broadcast action starts with this prefix, so receivers can match
     * on it; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through the local manager, so they stay inside the app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here on the calling thread so it reaches work already running in
            // onHandleIntent, instead of waiting in the queue behind it. super still queues the
            // intent, and onHandleIntent ignores it there.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default only applies when the extra is absent; createLoadIntent
                // always sets 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // one day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = load(filename, maxAgeMillis);
                    // Cancellation is checked after load returns, so a playlist read before the
                    // cancel arrived is still reported as cancelled.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is replaced only when a load succeeds and was not
                            // cancelled.
                            lastPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // A null playlist without cancellation covers a stale file, a missing
                        // file, a failed read, and a cancelled loader that did not fail.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever load left behind: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the last loaded playlist; without one it fails at once with
                // ERROR_EXPANDING.
                Playlist playlist = lastPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String lastPlaylistId = playlist.id;
                    // Each id must name a string-array resource, because getStringArray is called
                    // on all four, including any left at the default 0.
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set save is
                    // still called, rejects the null name and reports ERROR_SAVING.
                    boolean shouldSavePlaylist = !"".equals(savePlaylistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel request or onDestroy can reach the
                            // running builder.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                // Load tracks from resources with expander
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] trackTypes = resources.getStringArray(typesResId);
                                // The builder gets id and title from its constructor and the
                                // remaining metadata here, so the expanded playlist keeps the
                                // source playlist's details.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins even if build returned a playlist, and the error carries
                    // the source playlist's id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // Listeners are told in this order: AudioService, then the EXPANDED
                        // broadcast, then an optional save. The save overwrites the status with
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (shouldSavePlaylist) {
                            save(expandedPlaylist, savePlaylistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, lastPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever lastPlaylist holds; if it is null, save reports ERROR_SAVING.
                save(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                ; // do nothing here
            }
        }
    }

    /**
     * The returned playlist is non-null only when the loader neither failed nor was cancelled and
     * its timestamp is young enough. A cancelled loader that did not fail leaves the status at
     * LOADING and returns null.
     */
    private Playlist load(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The cutoff is taken before loading, so time spent reading the file does not
                // count towards the age.
                long cutoffWhen = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with a one-day limit of 86,400,000 ms and a timestamp two hours
                    // before the cutoff, age is 7,200,000 and the playlist is FRESH. A timestamp
                    // after the cutoff gives a negative age and is treated as STALE.
                    long age = cutoffWhen - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    /**
     * Needs a non-null playlist and a non-empty filename. Any other input, or an IOException while
     * writing, ends in ERROR_SAVING and an error broadcast carrying the filename, which may be
     * null.
     */
    private void save(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets onDestroy see the save loader, and onDestroy leaves it running
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are always updated together, so in-process readers and
     * readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME,
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // stop unfinished loading or expanding work
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra is whatever status was set just before this call, which tells receivers
        // which stage failed.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

}
