/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers build intents with the ACTION_ and
 * EXTRA_ keys. onHandleIntent dispatches on the action and either calls loadPlaylist, builds an
 * expanded copy, or calls savePlaylist, and each of these paths ends with a setStatus call
 * followed by a broadcast. The status is kept both in a volatile field and in private
 * SharedPreferences, so the static query helpers can read it from any context. A static
 * currentPlaylist is shared across the process: LOAD and EXPAND replace it, and EXPAND and SAVE
 * read it. Cancel requests arrive on the main thread through onStartCommand and reach the running
 * work through the volatile fields.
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

public class Podcast15924_PlaylistManager
        extends IntentService {
    /**
     * All action strings share the getActionPrefix prefix; names under "action." are requests to
     * this service, and names under "broadcast." are results it sends.
     */
    final static String ACTION_PLAYLISTMANAGER_LOAD = getActionPrefix() + "action.LOAD";
    final static String ACTION_PLAYLISTMANAGER_CANCEL = getActionPrefix() + "action.CANCEL";
    final static String ACTION_PLAYLISTMANAGER_SAVE = getActionPrefix() + "action.SAVE";
    final static String ACTION_PLAYLISTMANAGER_EXPAND = getActionPrefix() + "action.EXPAND";
    final static String ACTION_PLAYLISTMANAGER_FRESH_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    final static String ACTION_PLAYLISTMANAGER_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    final static String ACTION_PLAYLISTMANAGER_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    final static String ACTION_PLAYLISTMANAGER_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    final static String ACTION_PLAYLISTMANAGER_ERROR = getActionPrefix() + "broadcast.ERROR";
    final static String EXTRA_PLAYLISTMANAGER_FILENAME = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME";
    final static String EXTRA_PLAYLISTMANAGER_STATUS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS";
    final static String EXTRA_PLAYLISTMANAGER_PLAYLIST_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID";
    final static String EXTRA_PLAYLISTMANAGER_FILES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_PLAYLISTMANAGER_TITLES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_PLAYLISTMANAGER_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_PLAYLISTMANAGER_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_PLAYLISTMANAGER_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read as a long. Zero or less turns off the age check in loadPlaylist; when the extra is
     * absent, onHandleIntent uses 86400000 ms, which is 24 hours.
     */
    final static String EXTRA_PLAYLISTMANAGER_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREFS_NAME = "com.mivorio.dev5592.app509392.Podcast15924.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Shared by every instance in the process and not persisted; LOAD and EXPAND replace it only
     * on success, and EXPAND and SAVE work from whatever it holds when they start.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last setStatus value for this instance's broadcasts; other components read the
     * persisted copy through readStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy mark these from the main thread while
     * onHandleIntent uses them on the worker thread; each load or save replaces playlistFile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and not cleared anywhere in this class, so any later LOAD with a
     * path, or EXPAND with a current playlist, handled by the same instance is reported as
     * cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Podcast15924_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast15924_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, so a load started from this intent accepts the
     * file however old it is.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(ACTION_PLAYLISTMANAGER_LOAD, null, context, Podcast15924_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filePath);
        intent.putExtra(EXTRA_PLAYLISTMANAGER_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist only when the file loads and is young enough, and null otherwise;
     * the outcome is left in the status for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMilliSecs) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // now is taken before load, so time spent reading the file does not count toward
                // the age.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, filePath);
                // On cancel or failure the playlist stays null. A cancel sets no status here; a
                // failure sets ERROR_LOADING.
                if (!(this.playlistFile.isCancelled() || this.playlistFile.hasFailed())) {
                    long age = now - playlistFile.timestamp;
                    // With maxAgeMilliSecs 5000, now 10000 and timestamp 4000, the age is 6000 and
                    // the result is STALE; a timestamp later than now gives a negative age and is
                    // also STALE.
                    if (maxAgeMilliSecs <= 0L || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = this.playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist here, before onHandleIntent
                        // checks for cancellation and before currentPlaylist is set.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first for NOT_FOUND to be reported instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored value must be a PlaylistStatus name as
     * written by persistStatus, since valueOf throws IllegalArgumentException for any other
     * string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev5592.app509392.Podcast15924.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty path. If either is missing, or save throws
     * IOException, it falls through to ERROR_SAVING and an error broadcast carrying the path,
     * which may be null; a successful save returns early and skips those lines.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        if (playlist != null
                && filePath != null
                && !"".equals(filePath)) {
            // Set again here because the EXPAND path calls this method directly; onDestroy leaves
            // the loader alone while the status is SAVING, so a save in progress is not cancelled
            // by it.
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, filePath);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filePath);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    /**
     * Every status change goes through here so the field and the stored copy stay equal;
     * broadcastError reads the field, so callers must set the status first.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filePath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLISTMANAGER_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes before returning, so a readStatus call right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * The status name is always included, but the path and playlist id are added only when
     * non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLISTMANAGER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLISTMANAGER_STATUS, this.status.name());
        if (filePath != null) {
            intent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filePath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLISTMANAGER_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, which outlives the service instance and the process, so
     * they report the last recorded state even when no request is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts are sent from onHandleIntent, which the framework calls only after onCreate,
        // so the manager is always set by then.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when it is pending or running and no save is under
        // way, so a save is left to finish; the expander is cancelled under the same
        // pending-or-running test.
        if (this.status != PlaylistStatus.SAVING
                && this.playlistFile != null
                && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null
                && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService passes intents here one at a time on its worker thread, so a queued CANCEL
        // would only arrive after the earlier work; it takes effect through onStartCommand
        // instead.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAYLISTMANAGER_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_PLAYLISTMANAGER_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PLAYLISTMANAGER_MAX_AGE_MILLISECS, 86400000L);
                if (filePath != null
                        && !"".equals(filePath)) {
                    Playlist playlist = loadPlaylist(filePath, maxAgeMilliSecs);
                    // The order of checks is: the cancelled flag, then the loader's own state,
                    // then an expander left from an earlier EXPAND. Any one of them being
                    // cancelled sends the flow to CANCELLED_LOADING.
                    boolean condition = cancelled;
                    if (!condition) {
                        if (this.playlistFile == null || !this.playlistFile.isCancelled()) {
                            if (this.expander == null || !this.expander.isCancelled()) {
                                if (playlist != null) {
                                    if (playlist != null) {
                                        Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction(ACTION_PLAYLISTMANAGER_FRESH_PLAYLIST_LOADED);
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // currentPlaylist is replaced only on this fresh path, so
                                        // a stale or failed load keeps the previous playlist.
                                        currentPlaylist = playlist;
                                        broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filePath);
                                        broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_PLAYLIST_ID, playlist.id);
                                        this.broadcastManager.sendBroadcast(broadcastIntent);
                                    }
                                    return;
                                }
                                // Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra
                                // tells them apart.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLISTMANAGER_PLAYLIST_NOT_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_STATUS, this.status.name());
                                broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filePath);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                                return;
                            }
                        }
                    }
                    // This also overwrites a FRESH status set by loadPlaylist when the cancel came
                    // after the file was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filePath, null);
                    return;
                }
                // A null or empty path skips loading; the error broadcast carries the empty path
                // but omits the filename extra when the path is null.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filePath, null);
            } else if (ACTION_PLAYLISTMANAGER_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on whatever currentPlaylist holds, so a LOAD or setCurrentPlaylist
                // must come first; without one, it reports ERROR_EXPANDING with neither a path nor
                // an id.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    // A missing resource extra leaves its id at 0, which getStringArray rejects
                    // with Resources.NotFoundException, and nothing here catches it, so callers
                    // must pass all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_PLAYLISTMANAGER_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PLAYLISTMANAGER_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLISTMANAGER_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLISTMANAGER_TRACK_TYPES_RES_ID, 0);
                    String filePath = intent.getStringExtra(EXTRA_PLAYLISTMANAGER_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null path passes this test, so the flag is still read; savePlaylist then
                    // rejects the null path with ERROR_SAVING.
                    if (!"".equals(filePath)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_PLAYLISTMANAGER_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is kept in the field so that onStartCommand or onDestroy
                            // can cancel it while addTracks and build run.
                            this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = this.expander;
                                // The base playlist's id, title, link, description and type carry
                                // over; only the tracks come from the four resource arrays.
                                builder.link = basePlaylist.link;
                                builder.title = basePlaylist.title;
                                builder.description = basePlaylist.description;
                                builder.type = basePlaylist.type;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after building, so a cancel during the build
                    // discards the result even when build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLISTMANAGER_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast, so receivers see EXPANDED
                        // before the SAVING status and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_PLAYLISTMANAGER_SAVE.equals(action)) {
                // SAVE writes currentPlaylist to the given path; a null playlist or an empty path
                // ends as ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filePath = intent.getStringExtra(EXTRA_PLAYLISTMANAGER_FILENAME);
                savePlaylist(playlist, filePath);
            } else ACTION_PLAYLISTMANAGER_CANCEL.equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread for each start, so a CANCEL acts at once on the work in
            // progress instead of waiting in the worker queue behind it.
            if (ACTION_PLAYLISTMANAGER_CANCEL.equals(action)) {
                cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued, but onHandleIntent takes no
        // action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
