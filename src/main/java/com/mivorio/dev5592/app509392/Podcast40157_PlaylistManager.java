/*
 * Runs load, expand, save and cancel requests for one shared playlist on the IntentService worker
 * thread, one intent at a time, and reports each outcome through local broadcasts. onHandleIntent
 * dispatches on the intent action. A load reads a file through a PlaylistLoader and checks its
 * age, an expand builds a new playlist from the current one plus four string-array resources, and
 * a save writes the current playlist to a file. Every status change goes through setStatus, which
 * keeps it in a volatile field and also persists it to private shared preferences, so the static
 * status helpers can report progress to other components. A cancel intent is acted on in
 * onStartCommand by setting the cancelled flag and cancelling the active loader or expander, and
 * each handler checks those flags after its work returns.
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
 * An {@link IntentService} subclass that loads, expands and saves a {@link Playlist}.
 */
public class Podcast40157_PlaylistManager extends IntentService {

    /**
     * Written only through setStatus; volatile because onDestroy reads it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set when a CANCEL intent arrives and never reset in this class, so it also turns later load
     * and expand requests on the same instance into cancellations.
     */
    private volatile boolean cancelled;

    // The current global playlist.
    private static Playlist currentPlaylist;

    /**
     * Obtained in onCreate; every broadcast method uses it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast40157_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Podcast40157_PlaylistManager");
    }

    // Builds an Intent to load the playlist stored in the given filename.
    static Intent buildLoadIntent(Context context, String filename) {
        // The LOAD action plus the explicit component routes this intent to the load branch of
        // onHandleIntent.
        Intent intent = new Intent(
            "com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.action.LOAD",
            null, context, Podcast40157_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);

        // A maximum age of 0 means any age is acceptable
        final long maximum_age_ms = 0L;
        // Sending 0 explicitly matters: without this extra, onHandleIntent falls back to 86400000
        // ms (24 hours) as the limit.
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maximum_age_ms);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, or the file is
     * missing or too old. Each null case except cancellation leaves its own status (ERROR_LOADING,
     * NOT_FOUND, STALE) for the caller's broadcast. The loader is kept in this.loader so
     * onStartCommand can cancel it mid-load. On success the status is FRESH and AudioService gets
     * the playlist before it is returned.
     */
    private Playlist loadPlaylist(String filename, long maximumAgeMillisec) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return result;
        }
        try {
            // Age is measured from the moment loading began, not from when it finished.
            long timeNowMillisec = System.currentTimeMillis();
            this.loader.load(this, filename);
            // Returns null. A failed load sets ERROR_LOADING, which the PLAYLIST_NOT_LOADED
            // broadcast then reports.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }
            long ageMillisec = timeNowMillisec - this.loader.timestamp;
            // Example: with a limit of 86400000 and a timestamp 90000000 ms before now, the age
            // exceeds the limit and STALE is set. A negative age, meaning a timestamp after now,
            // is also STALE. A limit of 0 or less skips the check entirely.
            if ((maximumAgeMillisec > 0L) && ((ageMillisec < 0L) || (ageMillisec > maximumAgeMillisec))) {
                setStatus(PlaylistStatus.STALE);
                return result;
            }
            // readPlaylist is only called once the age check has passed.
            result = this.loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
            return result;
        } catch (FileNotFoundException ex) {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch must
            // stay before the IOException one because FileNotFoundException is its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    // Returns the status of the service or 'UNKNOWN' if the status cannot be read.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            "com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager",
            Context.MODE_PRIVATE);
        // Before any status has been saved the key is absent and UNKNOWN is returned; a stored
        // string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
        if (prefs != null && prefs.contains("STATUS")) {
            String ps = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(ps);
        }
        return result;
    }

    // Returns the name prefix used by this service.
    public static String getPrefix() {
        // The same string as the preferences file name, plus a trailing dot.
        return "com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.";
    }

    // Sets the current playlist.
    static void setCurrentPlaylist(Playlist aPlaylist) {
        // The field is static, so every instance and caller sees the same playlist; SAVE writes it
        // and EXPAND reads it.
        Podcast40157_PlaylistManager.currentPlaylist = aPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is written through a new PlaylistLoader. Success sets
     * SAVED and sends PLAYLIST_SAVED, and an IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist aPlaylist, String filename) {
        if (aPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Keeping the saving loader in this.loader matters to onDestroy, which leaves the loader
        // alone while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(aPlaylist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            // This return keeps the error status and broadcast below for the IOException path
            // only.
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Save new status as a preference.
    private void setStatus(PlaylistStatus newStatus) {
        // Both copies are updated together: the field for this instance's broadcasts and
        // onDestroy, and the preference for readStatus callers.
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // get it.
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    // Use a shared preference to persist the latest status.
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) {
            return;
        }
        ed.putString(key, value.name());
        // commit writes synchronously, so the status is stored before the caller continues, for
        // example before the broadcast that follows a setStatus.
        ed.commit();
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * occurred. The filename and playlist id are added only when non-null; expand errors, for
     * example, pass a null filename.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(localIntent);
    }

    // Returns the currently loaded playlist.
    static Playlist getCurrentPlaylist() {
        return Podcast40157_PlaylistManager.currentPlaylist;
    }

    // Returns true if the playlist manager is currently expanding a playlist.
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status rather than the field, so any component holding a
        // context can call them.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Returns true if the playlist manager is currently loading or expanding a playlist.
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // Returns true if the playlist manager is currently saving or expanding a playlist.
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, because every broadcast in onHandleIntent depends
        // on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel an unfinished load unless a save is in progress, and cancel any unfinished expansion.
        if (this.status != PlaylistStatus.SAVING) {
            // Only a pending or running loader is marked, so a finished loader keeps its state.
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename is validated, so isLoadingOrExpanding reports
            // true while the request runs.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME");
            // Defaults to 86400000 ms (24 hours) when the extra is missing; buildLoadIntent always
            // sends 0, which disables the age check.
            final long maxAgeMillisec
                = intent.getLongExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
            // Checked after loadPlaylist returns. A cancel during the load, or one that set a flag
            // earlier, turns any result into CANCELLED_LOADING with an error broadcast, and a
            // loaded playlist is then discarded.
            if (this.cancelled
                || (this.loader != null && this.loader.isCancelled())
                || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    final Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is replaced only on a successful, uncancelled load, and
                    // before the broadcast, so receivers calling getCurrentPlaylist see the new
                    // playlist.
                    Podcast40157_PlaylistManager.currentPlaylist = playlist;
                    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
                    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(localIntent);
                }
            }
            else {
                final Intent localIntent = new Intent();
                localIntent.setAction("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                // The status here is the one loadPlaylist left behind, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS", this.status.name());
                localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(localIntent);
            }
        }
        else if ("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expand the currently loaded playlist using the given template resources.
            Playlist sourcePlaylist = Podcast40157_PlaylistManager.currentPlaylist;
            Playlist expandedPlaylist = null;
            // Expansion needs a loaded playlist; without one it fails with ERROR_EXPANDING and
            // sends no id.
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String sourcePlaylistId = sourcePlaylist.id;
            // Each resource id defaults to 0 when its extra is missing, and getStringArray throws
            // Resources.NotFoundException for it, so callers must pass all four.
            final int fileResId = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", 0);
            final int trackResId = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descResId = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypeResId = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveTo = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME");
            // Saving follows only when SAVE_AFTER_EXPANDING is true and FILENAME is not the empty
            // string. A missing FILENAME gives null, passes this check, and later makes
            // savePlaylist fail with ERROR_SAVING.
            boolean saveAfterExpanding
                = ("".equals(saveTo)) ? false
                : intent.getBooleanExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            // A cancel that arrives before expansion starts skips the work and returns.
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistId);
                return;
            }
            else if (sourcePlaylist != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    // The builder goes into this.expander before the arrays are read, so a CANCEL
                    // can reach it while tracks are added.
                    this.expander
                        = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                    if (this.expander != null) {
                        final String[] playlistFiles = resources.getStringArray(fileResId);
                        final String[] playlistTracks = resources.getStringArray(trackResId);
                        final String[] playlistDescriptions = resources.getStringArray(descResId);
                        final String[] playlistTrackTypes
                            = resources.getStringArray(trackTypeResId);

                        // Identity and metadata come from the source playlist, and the tracks come
                        // from the four arrays.
                        this.expander.author = sourcePlaylist.author;
                        this.expander.imageUrl = sourcePlaylist.imageUrl;
                        this.expander.description = sourcePlaylist.description;
                        this.expander.link = sourcePlaylist.link;
                        Playlist.PlaylistBuilder pb = this.expander.addTracks(playlistFiles, playlistTracks, playlistDescriptions, playlistTrackTypes);
                        expandedPlaylist = pb.build();
                    }
                }
            }

            // A cancel during addTracks or build is detected here and wins over a built result.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The audio service gets the expanded playlist before currentPlaylist is replaced
                // by it.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist becomes the expanded playlist before PLAYLIST_EXPANDED is
                    // sent, so later SAVE intents write the expanded playlist.
                    Podcast40157_PlaylistManager.currentPlaylist = expandedPlaylist;
                    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(localIntent);
                }
                if (saveAfterExpanding) {
                    // savePlaylist sets its own SAVING and then SAVED or ERROR_SAVING, so the
                    // stored EXPANDED status is overwritten when a save follows.
                    savePlaylist(expandedPlaylist, saveTo);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }
        }
        else if ("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.action.SAVE".equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever currentPlaylist holds; if that is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(Podcast40157_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.action.CANCEL".equals(action)) {
            // Do nothing. Cancelling the loader or expander is done in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        // CANCEL is acted on here because onStartCommand runs on the main thread as each intent
        // arrives, while onHandleIntent would only see it after the running request finished.
        if (intent != null && "com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // The CANCEL intent is still passed to super below and queued, and onHandleIntent then
            // does nothing with it.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
