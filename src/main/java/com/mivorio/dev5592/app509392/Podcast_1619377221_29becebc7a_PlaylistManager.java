/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * volatile field and in private shared preferences, so the static is* helpers can read progress
 * from any component. A load stores its result in the static currentPlaylist. A later expand reads
 * that playlist, replaces it with the built result and can then save it. Cancel requests are acted
 * on in onStartCommand, before queueing, by flagging the running loader and builder.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1619377221_29becebc7a_PlaylistManager extends IntentService {
    // Constant(s)
    //----------------------------------------------------------------------------------------------
    public static final String BROADCAST_PACKAGE_PREFIX =
            "com.mivorio.dev5592.app509392.Podcast_1619377221_29becebc7a.PlaylistManager.";
    /**
     * Every broadcast action shares the prefix. PLAYLIST_LOADED carries filename and playlist id,
     * NOT_LOADED carries filename and status name, ERROR carries the status name plus filename or
     * id when known, EXPANDED carries the id and SAVED the filename.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PACKAGE_PREFIX + "broadcast.ERROR";
    // action(s)
    public static final String ACTION_LOAD =
            BROADCAST_PACKAGE_PREFIX + "action.LOAD";
    /**
     * EXPAND works on the playlist already held in currentPlaylist, set by a prior LOAD or by
     * setCurrentPlaylist.
     */
    public static final String ACTION_EXPAND =
            BROADCAST_PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE =
            BROADCAST_PACKAGE_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL =
            BROADCAST_PACKAGE_PREFIX + "action.CANCEL";
    // extra(s)
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus constant name, as produced by status.name(), not an ordinal.
     */
    public static final String EXTRA_STATUS =
            "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age in milliseconds; zero or a negative value disables the age check, and a
     * LOAD intent without this extra uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four *_RES_ID extras name string-array resources that EXPAND reads and passes together
     * to addTracks; an absent extra yields resource id 0.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when FILENAME is not the empty string, and the expanded playlist is then saved
     * under that name.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // preference file used for saving status
    private static final String PREFS_NAME =
            "com.mivorio.dev5592.app509392.Podcast_1619377221_29becebc7a.PlaylistManager";
    // preference key used for storing status in PREFS_NAME
    public static final String PREF_PLAYLIST_STATUS = "STATUS";

    // Member Variable(s)
    //----------------------------------------------------------------------------------------------
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Last status set by this instance; the copy persisted under PREFS_NAME is what the static is*
     * helpers read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is shared with
     * later requests and with callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the current load or save; onStartCommand and onDestroy mark it CANCELLED from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Builds a LOAD request with max age 0, so loadPlaylist skips the age check and reads the file
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, final String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast_1619377221_29becebc7a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L/*maxAgeMillisecs*/);
        return intent;
    }

    /**
     * Returns the read playlist, or null when the file is missing, fails, is cancelled or is
     * stale. Each case except cancellation sets its own status; a cancelled load leaves LOADING
     * for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from the moment the request started.
                final long millisecsNow = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // calculate playlist age
                    final long millisecsSinceLastUpdated = millisecsNow - loader.timestamp;
                    // skip playlist building from files if maximum playlist age was specified and
                    // playlist is too old
                    if (maxAgeMillisecs > 0 &&
                            (millisecsSinceLastUpdated < 0 ||
                                    millisecsSinceLastUpdated > maxAgeMillisecs)) {
                        // Example: with the one-day default of 86,400,000 ms and a timestamp 25
                        // hours old, the age 90,000,000 exceeds the limit and the playlist is
                        // STALE. A timestamp in the future gives a negative age and is also STALE.
                        // No playlist is returned in either case.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only the fresh branch reads the playlist body, after load has supplied
                        // the timestamp.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException ignored) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status by enum name, or UNKNOWN when nothing was stored yet. A stored
     * name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS)) {
            final String name = prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public Podcast_1619377221_29becebc7a_PlaylistManager() {
        super("Podcast_1619377221_29becebc7a_PlaylistManager");
    }

    public static String getPackagePrefix() {
        return BROADCAST_PACKAGE_PREFIX;
    }

    /**
     * Sets the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast.
     * Otherwise the status moves from SAVING to SAVED, with a saved broadcast, or to ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null/*playlistId*/);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field like a load, so cancel and destroy handling see it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null/*playlistId*/);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay equal.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_PLAYLIST_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String playlistFilename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so each status is stored before the broadcast that follows it
     * and readStatus on any thread sees it.
     */
    private void saveStatus(final String preferenceKey, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(preferenceKey, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The status extra carries whatever setStatus stored last, so the error status has to be set
     * before this is called.
     */
    private void broadcastError(final String playlistFilename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three checks read the persisted status, so they reflect the last step taken by any
     * instance of this service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for LOADING or EXPANDING.
     */
    static boolean isLoading(final ContextWrapper context) {
        boolean isLoading = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoading = true;
        }
        return isLoading;
    }

    /**
     * True for SAVING or EXPANDING; an expand with SAVE_AFTER_EXPANDING saves before it ends.
     */
    static boolean isSaving(final ContextWrapper context) {
        boolean isSaving = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSaving = true;
        }
        return isSaving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process; every broadcast sent below relies on
        // this being set first.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish, while a pending or running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, and dispatches on the action; a null
     * intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading turns true at
                // once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, max age defaults to 24 * 60 * 60 * 1000 = 86,400,000
                // ms, one day.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null/*playlistId*/);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result: even a playlist already read is dropped,
                    // and CANCELLED_LOADING is broadcast as an error.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null/*playlistId*/);
                    } else {
                        // Null here means stale, not found or failed; the status extra tells
                        // which.
                        if (playlist == null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Updated before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local copy shadows the static field; the static one is replaced later with
                // the expanded result.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null/*playlistFilename*/, null/*playlistId*/);
                } else {
                    // Kept so error broadcasts name the playlist that was being expanded.
                    final String sourcePlaylistId = currentPlaylist.id;
                    final Playlist expandedPlaylist;
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0/*resId*/);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0/*resId*/);
                    final int descriptionsResourceId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0/*resId*/);
                    final int trackTypesResourceId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0/*resId*/);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not the empty string, so the flag then follows the extra,
                    // and the later save ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked once before building; a cancel during building is seen through
                    // expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null/*playlistFilename*/, currentPlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes id and title from the source playlist, and the
                            // metadata fields are copied next.
                            expander = new Playlist.PlaylistBuilder(
                                    currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                // An id of 0 or an id naming no string array makes getStringArray
                                // throw Resources.NotFoundException.
                                final String[] outFileUris =
                                        resources.getStringArray(filesResourceId);
                                final String[] titles =
                                        resources.getStringArray(titlesResourceId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypeUris =
                                        resources.getStringArray(trackTypesResourceId);
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.link = currentPlaylist.link;
                                expandedPlaylist = expander.addTracks(
                                        outFileUris, titles, descriptions, trackTypeUris).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // Cancellation is checked first, so a cancelled build reports
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null/*playlistFilename*/, sourcePlaylistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null/*playlistFilename*/, sourcePlaylistId);
                    } else {
                        // EXPANDED is stored before the optional save below moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; the static field is replaced just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field, not the local copy, is replaced, so later SAVE
                            // requests write the expanded playlist.
                            Podcast_1619377221_29becebc7a_PlaylistManager.currentPlaylist =
                                    expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs on this same worker thread, so the save completes before the next
                        // queued intent is handled.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
        // cancel reaches a load or expand already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
