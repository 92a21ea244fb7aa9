/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome with a local broadcast. Every status change goes both to the status
 * field and to shared preferences, so the static helpers such as isLoading can answer from any
 * context without a service instance. The static currentPlaylist links the three actions: a load
 * sets it, an expand reads it and replaces it with the built result, and a save writes it. Cancel
 * intents are handled in onStartCommand on the main thread, which marks the in-flight loader or
 * expander that the worker thread then checks.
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

public class Podcast18304_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, so it exists before any request is handled; every broadcast from this class
     * goes through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * In-memory copy of the last status; sendErrorBroadcast and the not-loaded broadcast read it,
     * so setStatus must run before they do. It is volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status;
    /**
     * The loader currently in use, kept in a field so onStartCommand and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent and not cleared anywhere in this class, so every later load or expand
     * handled by the same service instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Podcast18304_PlaylistManager() {
        super("Podcast18304_PlaylistManager");
        // Only the field is set here; preferences keep their previous value until the first
        // setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }


    /**
     * creates intent which, when started, will load the specified playlist
     *
     * @param context  the context
     * @param filename playlist filename
     * @return intent which can be passed to startService to load the playlist
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD,
                null, context, Podcast18304_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist; an intent without this extra gets
        // one day (86,400,000 ms) instead.
        result.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return result;
    }

    /**
     * load the specified playlist
     *
     * @param filename      playlist filename
     * @param maxAgeMilliSecs playlist max age - <= 0  means no check
     * @return the playlist (can be null)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist result = null;


        // Stored before load starts so a cancel arriving during the load can reach it.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Captured before loading; age = now - loader.timestamp. For example, now 10,000
                // and timestamp 4,000 give age 6,000, which is fresh for a max age of 86,400,000
                // and stale for 5,000. A timestamp later than now gives a negative age, which
                // counts as stale unless the check is disabled.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled header leaves the status at LOADING and a failed one sets
                // ERROR_LOADING; both return null.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    final long age = now - this.loader.timestamp;
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        // The playlist body is read only when the header is fresh, and
                        // AudioService hears of it before onHandleIntent broadcasts it.
                        result = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // A stale playlist returns null, so onHandleIntent sends the not-loaded
                        // broadcast carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException ex) {
                // This catch has to stay above the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * save the specified playlist
     *
     * @param playlist the playlist
     * @param filename playlist filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An invalid request still produces an error broadcast; with a null filename that
        // broadcast has no filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone, so a save is not
        // cancelled by the service stopping.
        this.setStatus(PlaylistStatus.SAVING);

        // The new loader wraps the playlist to be written and replaces any loader from an earlier
        // load.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);

            // Success returns early; only a caught IOException falls through to the error status
            // below.
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
            return;

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }


    /**
     * Reads preferences rather than the status field, so it reflects the last status committed by
     * any instance. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }


    private void saveStatusToPrefs(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs(PREF_STATUS, status);
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and isSaving counts it as saving too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers supply the playlist that a later expand or save intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    //
    // broadcasts
    //

    private void sendSavedBroadcast(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED_BCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, which each caller sets just before this call; null
        // filename or id arguments leave out their extras.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }


    public static String getActionPrefix() {
        // The action constants below are built from this method during static initialisation.
        // PACKAGE is declared after them, but it is a constant string, so its value is already in
        // place.
        return PACKAGE + ".Podcast18304.PlaylistManager.";
    }


    // Lifecycle /////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // During a save the loader is left running; otherwise a pending or running loader is
        // marked cancelled so the worker stops at its next check.
        if (status != PlaylistStatus.SAVING && this.loader != null &&
                (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, even while the worker is
            // busy with an earlier request. That lets a cancel reach the loader or expander in
            // flight.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // The cancel intent is still passed to super below, so it is queued and later
                // reaches onHandleIntent, where it does nothing.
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
                // LOADING is recorded before the filename is checked, so isLoading reports true
                // from this point.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                final Playlist playlist = this.loadPlaylist(filename, maxAge);
                // Checked after loading. An expander left cancelled by an earlier expand in this
                // instance also makes the load report CANCELLED_LOADING.
                if (cancelled || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                if (playlist != null ) {

                    if (playlist != null) {
                        final Intent bcast = new Intent();

                        bcast.setAction(ACTION_PLAYLIST_LOADED_BCAST);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast so receivers can read it with
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;

                        bcast.putExtra(EXTRA_FILENAME, filename);
                        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(bcast);
                    }

                } else {
                    final Intent bcast = new Intent();

                    bcast.setAction(ACTION_PLAYLIST_NOT_LOADED_BCAST);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why, for example STALE, NOT_FOUND or
                    // ERROR_LOADING as set in loadPlaylist.
                    bcast.putExtra(EXTRA_STATUS, status.name());
                    bcast.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(bcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Snapshot of the shared playlist, so a concurrent setCurrentPlaylist call does
                // not change what is expanded.
                final Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                final String playlistId = playlistToExpand.id;

                final int filesResId, titlesResId, descriptionsResId, typesResId;

                // The four ids name string-array resources that getStringArray reads below, so the
                // sender must supply all of them.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the first test, so with the flag set savePlaylist rejects
                // it and reports ERROR_SAVING.
                boolean save = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_FILE, false);


                // A cancel that arrives before expansion starts skips the build and reports here.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistToExpand.id);
                    return;
                } else {

                    final Resources r = this.getResources();
                    if (r != null) {


                        // Kept in a field so a cancel intent can stop it while it is adding tracks
                        // or building; the playlist's other metadata is copied across below.
                        this.expander = new Playlist.PlaylistBuilder(
                                playlistToExpand.id, playlistToExpand.title);

                        if (this.expander != null) {

                            final String[] files, titles, descriptions, types;
                            files = r.getStringArray(filesResId);
                            titles = r.getStringArray(titlesResId);
                            descriptions = r.getStringArray(descriptionsResId);
                            types = r.getStringArray(typesResId);


                            this.expander.description = playlistToExpand.description;
                            this.expander.author = playlistToExpand.author;
                            this.expander.imageUrl = playlistToExpand.imageUrl;
                            this.expander.link = playlistToExpand.link;


                            expanded = this.expander.addTracks(files, titles, descriptions,
                                    types).build();
                        }
                    }
                }

                // Cancellation during the build discards any result and reports the original
                // playlist's id.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                if (expanded != null) {

                    // Order: status, then the audio service, then replacing currentPlaylist and
                    // broadcasting, then the optional save, which writes the expanded playlist
                    // directly.
                    this.setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        final Intent bcast = new Intent();

                        bcast.setAction(ACTION_PLAYLIST_EXPANDED_BCAST);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expanded;

                        bcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        localBroadcastManager.sendBroadcast(bcast);
                    }

                    if (save) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here marks the save as started
                // before the current playlist is read.
                this.setStatus(PlaylistStatus.SAVING);
                savePlaylist(Podcast18304_PlaylistManager.getCurrentPlaylist(),
                       intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    private static final String PACKAGE = "com.mivorio.dev5592.app509392";


    // Actions to receive broadcasts
    public final static String ACTION_PLAYLIST_LOADED_BCAST =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    public final static String ACTION_PLAYLIST_NOT_LOADED_BCAST =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public final static String ACTION_PLAYLIST_EXPANDED_BCAST =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public final static String ACTION_PLAYLIST_SAVED_BCAST =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    public final static String ACTION_ERROR_BCAST =
            getActionPrefix() + "broadcast.ERROR";


    /**
     * Preference file shared by readStatus and saveStatusToPrefs; PREF_STATUS is its only key in
     * this class.
     */
    private final static String PREFS_NAME = PACKAGE + ".Podcast18304.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    // Actions to accept
    public final static String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    public final static String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    public final static String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    public final static String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";


    // Extras for intents
    public final static String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";

    public final static String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";

    public final static String EXTRA_MAX_AGE_MS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    public final static String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";

    // Resource ids of string arrays
    public final static String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";

    public final static String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";

    public final static String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public final static String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";


    // Extra used as a Flag
    public final static String EXTRA_SAVE_FILE = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";


}
