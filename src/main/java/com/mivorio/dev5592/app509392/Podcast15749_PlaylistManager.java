/*
 * Background service that loads a playlist from a file, expands the current playlist with tracks
 * from string-array resources, and saves it back, handling one intent at a time on the
 * IntentService worker thread. Each step records a PlaylistStatus in a volatile field and in
 * private shared preferences, so other components can poll it through readStatus and the is*
 * helpers, and reports its outcome as a local broadcast. The loaded or expanded playlist is kept
 * in a static field shared with callers. A cancel intent is intercepted on the main thread in
 * onStartCommand, which flags the loader and builder held in volatile fields.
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

public class Podcast15749_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_PREFIX = 
        "com.mivorio.dev5592.app509392.Podcast15749.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + 
        ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + 
        ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + 
        ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + 
        ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    
    // Preferences
    private static final String PREFERENCES_FILENAME = ACTION_PREFIX;
    private static final String PREF_STATUS = "STATUS";
    
    // Extras
    private static final String EXTRA_PREFIX = 
        "com.mivorio.dev5592.app509392.PlaylistManager";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + 
        ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + 
        ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + 
        ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + 
        ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    
    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it only when they
     * succeed.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so once set, every later LOAD or EXPAND handled by this instance is
     * treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The builder and loader in use are kept here so onStartCommand and onDestroy on the main
     * thread can cancel them; the next expand, load or save replaces them.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistFile;

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }
    
    /**
     * The max age of 0 makes loadPlaylist skip the age check, so the file is read whatever its
     * timestamp; the one-day default in onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, 
            Podcast15749_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        final long maxAgeMillisecs = 0L;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Podcast15749_PlaylistManager() {
        super("Podcast15749_PlaylistManager");
    }

    /**
     * Runs on the worker thread for each queued intent in turn; a null intent or an unknown action
     * does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                    86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING in an error
                // broadcast, which has no filename extra when the name is null.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is still dropped if a cancel arrived; any one of the three flags
                    // counts.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        final String playlistId = null;
                        broadcastError(filename, playlistId);
                    } else if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status left by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, tells receivers why nothing was loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    final String playlistId = null;
                    broadcastError(filename, playlistId);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once into a local, so a concurrent
                // setCurrentPlaylist cannot change it partway through the expand.
                final Playlist playlistCopy = currentPlaylist;
                if (playlistCopy != null) {
                    final String playlistId = playlistCopy.id;
                    // A missing extra leaves the id at 0, and getStringArray throws
                    // Resources.NotFoundException for that id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfter = false;
                    // saveAfter is skipped only for an empty filename; a null filename still reads
                    // the flag, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel received before this intent ran ends the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistCopy.id);
                        return;
                    } else {
                        if (playlistCopy != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The field is assigned before the tracks are added, so a cancel
                                // from the main thread can reach this builder while addTracks
                                // runs.
                                playlistBuilder = new Playlist.PlaylistBuilder(playlistCopy.id, 
                                    playlistCopy.title);
                                if (playlistBuilder != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descs = resources.getStringArray(descResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The current playlist's metadata is copied so the expanded
                                    // playlist keeps it alongside the new tracks.
                                    playlistBuilder.author = playlistCopy.author;
                                    playlistBuilder.description = playlistCopy.description;
                                    playlistBuilder.link = playlistCopy.link;
                                    playlistBuilder.imageUrl = playlistCopy.imageUrl;
                                    expandedPlaylist = playlistBuilder.addTracks(files, titles, descs, 
                                        trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after build because a cancel can arrive while the tracks are being
                    // added.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService learns of the new playlist before the broadcast receivers
                        // do.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs in this same intent, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes the static current playlist; the intent supplies only the
                // filename.
                final Playlist playlistCopy = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistCopy, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /*
     * Loads the playlist from the given file. Returns null if it is older than
     * maxAgeMillisecs, could not be read or the load was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist newPlaylist;
        // Stored in the field before loading so onStartCommand can mark it cancelled while load
        // runs.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            newPlaylist = null;
        } else {
            try {
                // The time is taken before the read, so age is measured from when loading began.
                final long currentDateTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed read returns null. A failed one sets ERROR_LOADING, a
                // cancelled one leaves the status unchanged.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // With maxAge 86400000 and a timestamp 10 hours old, age is 36000000 and the
                    // file is fresh; a timestamp in the future gives a negative age and counts as
                    // expired, and a maxAge of 0 or less turns the check off.
                    final long age = currentDateTime - playlistFile.timestamp;
                    final boolean isExpired = maxAgeMillisecs > 0L && 
                        (age < 0L || age > maxAgeMillisecs);
                    if (isExpired) {
                        setStatus(PlaylistStatus.STALE);
                        newPlaylist = null;
                    } else {
                        // Only a fresh file is parsed; FRESH is set after parsing, and
                        // AudioService is told before the caller sends its broadcast.
                        newPlaylist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else {
                    if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    newPlaylist = null;
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                newPlaylist = null;
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                newPlaylist = null;
            }
        }
        return newPlaylist;
    }

    /**
     * Shared by SAVE and by expand-then-save; a null playlist or a null or empty filename reports
     * ERROR_SAVING without touching any file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            final String playlistId = null;
            broadcastError(filename, playlistId);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces playlistFile, so a later cancel or
            // onDestroy acts on this save's loader rather than the last load's.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    // SAVED and the saved broadcast follow only a write that did not throw.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    final String playlistId = null;
                    broadcastError(filename, playlistId);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every broadcast this class sends goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while an earlier intent is still being handled on the worker thread.
     */
    @Override 
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // After the loader and builder are flagged, the service asks to stop; the cancel
                // intent still passes to super and reaches onHandleIntent, which ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * A pending or running load or build is marked cancelled, but the loader is left alone while
     * the status is SAVING, so a write in progress is not flagged.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && 
                playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || 
                playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Static, so any ContextWrapper can read the persisted status; with no stored value it returns
     * UNKNOWN, and valueOf throws IllegalArgumentException if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
            PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                final String value = preferences.getString(PREF_STATUS, 
                    PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(value);
            }
        }
        return result;
    }

    /**
     * Every status change goes through here, which keeps the field and the stored copy equal.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(PREF_STATUS, playlistStatus);
    }
    
    private void saveStatus(final String name, final PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences(
            PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status extra is always present, while the filename and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus value = readStatus(context);
        return value == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts too, so a caller checking isLoading treats an expand like a load.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus value = readStatus(context);
        return value == PlaylistStatus.LOADING ||
            value == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand can end in a save.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus value = readStatus(context);
        return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
    }
}
