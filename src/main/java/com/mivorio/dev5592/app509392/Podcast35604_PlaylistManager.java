/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome by local broadcast. LOAD reads a playlist file, EXPAND rebuilds
 * the loaded playlist with tracks from string-array resources and may save it, and SAVE writes the
 * current playlist out. The playlist passes between steps, and to other classes, through a static
 * field, while broadcasts carry only its id and file name. Each step stores a PlaylistStatus in
 * shared preferences, so readStatus can report progress without a service instance. CANCEL is
 * handled on the main thread in onStartCommand, which flags the running loader or builder.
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

public class Podcast35604_PlaylistManager extends IntentService {
    
    /**
     * Package-visible actions that other classes put on intents to this service; the cancel action
     * below is private to this class.
     */
    static final String PLAYLIST_LOAD_ACTION = "com.mivorio.dev5592.app509392.Podcast35604.PlaylistManager.action.LOAD";
    static final String PLAYLIST_EXPAND_ACTION = "com.mivorio.dev5592.app509392.Podcast35604.PlaylistManager.action.EXPAND";
    static final String PLAYLIST_SAVE_ACTION = "com.mivorio.dev5592.app509392.Podcast35604.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_CANCEL_ACTION = "com.mivorio.dev5592.app509392.Podcast35604.PlaylistManager.action.CANCEL";
    
    /**
     * Extras read from request intents; the file name, id and status keys are reused on outgoing
     * broadcasts.
     */
    private static final String PLAYLIST_FILENAME_EXTRA = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_FILES_RES_ID_EXTRA = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_TITLES_RES_ID_EXTRA = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_STATUS_EXTRA = "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS";
    
    private static final String PLAYLIST_MANAGER_KEY_PREFIX = "com.mivorio.dev5592.app509392.Podcast35604.PlaylistManager.";
    /**
     * Preferences file and key under which setStatus stores the current PlaylistStatus by its enum
     * name.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.mivorio.dev5592.app509392.Podcast35604.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * process get them; each broadcast also carries CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev5592.app509392.Podcast35604.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev5592.app509392.Podcast35604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev5592.app509392.Podcast35604.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev5592.app509392.Podcast35604.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_BROADCAST = "com.mivorio.dev5592.app509392.Podcast35604.PlaylistManager.broadcast.ERROR";

    /**
     * These fields are read by the worker thread in onHandleIntent and by the main thread in
     * onStartCommand and onDestroy, hence volatile; store and builder hold whatever the current
     * request created, so a cancel can reach it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only in onStartCommand on a cancel request and cleared nowhere in this class, so later
     * LOAD and EXPAND requests handled by this instance report cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so the playlist outlives this service instance while the process lives and is shared
     * through getLoadedPlaylist; LOAD and EXPAND replace it on success, and EXPAND and SAVE read
     * it.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every send below has a
     * manager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    
    public Podcast35604_PlaylistManager() {
        // The name passed to super labels the IntentService worker thread.
        super("Podcast35604_PlaylistManager");
    }


    public static String getKeyPrefix() {
        return PLAYLIST_MANAGER_KEY_PREFIX;
    }


    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, unlike the one-day
     * default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(PLAYLIST_LOAD_ACTION, null, context, Podcast35604_PlaylistManager.class);
        intent.putExtra(Podcast35604_PlaylistManager.PLAYLIST_FILENAME_EXTRA, fileName);
        intent.putExtra(Podcast35604_PlaylistManager.PLAYLIST_MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }
    
    /**
     * Returns the status last stored by saveStatus, or UNKNOWN when nothing is stored yet;
     * saveStatus writes status.name(), which valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefManager = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefManager != null && prefManager.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
            String statusName = prefManager.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    
    /**
     * True for LOADING and also for EXPANDING; stored end states such as FRESH or SAVED give
     * false.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a SAVE runs or during an EXPAND, which may end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
    public void onDestroy() {
        // isPending or isRunning limits this to a loader still at work; status is the worker's
        // last setStatus value.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            // cancel loading if still running - but let actual saving run to its end
            store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The builder is cancelled whatever the status; the EXPAND branch checks
        // builder.isCancelled after build.
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE
        // requests never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_LOAD_ACTION.equals(action)) {
                // LOADING is stored before any checks, so readers see the request as in progress
                // even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                
                final String fileName = intent.getStringExtra(Podcast35604_PlaylistManager.PLAYLIST_FILENAME_EXTRA);
                // When the extra is missing the limit is 24*60*60*1000 = 86,400,000 ms;
                // createLoadIntent sends 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(Podcast35604_PlaylistManager.PLAYLIST_MAX_AGE_MILLISECS_EXTRA, /* default one day - in millisecs */ 24 * 60 * 60 * 1000);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = null;
                    loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation may come from the flag, the loader or the builder, each set
                    // from the main thread while the load ran; any of them turns the result into a
                    // CANCELLED_LOADING error even if a playlist was read.
                    if (!cancelled && (store == null || !store.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        if (loadedPlaylist != null) {
                            /* the playlist itself is handed over through a static field, only its id goes into the broadcast */
                            if (loadedPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before sending, so a receiver calling
                                // getLoadedPlaylist for the id it gets finds this playlist.
                                setLoadedPlaylist(loadedPlaylist);
                                broadcast.putExtra(PLAYLIST_FILENAME_EXTRA, fileName);
                                broadcast.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // A null result without cancellation carries the status loadPlaylist
                            // left, such as STALE for an old file, NOT_FOUND or ERROR_LOADING.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
                            broadcast.putExtra(PLAYLIST_FILENAME_EXTRA, fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A null or empty file name is rejected before any loader is created;
                    // broadcastError then leaves out the file-name extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (PLAYLIST_EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already in the static field from an earlier LOAD, EXPAND
                // or setLoadedPlaylist; without one it fails with ERROR_EXPANDING and no id.
                Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    // Kept so the error broadcasts below can name the playlist even when no
                    // expanded one was built.
                    final String loadedPlaylistId = playlist.id;
                    
                    // A missing extra reads as 0, so callers must pass all four resource ids, each
                    // naming a string-array.
                    final int audioFilesResId = intent.getIntExtra(Podcast35604_PlaylistManager.PLAYLIST_FILES_RES_ID_EXTRA, 0);
                    final int audioTitlesResId = intent.getIntExtra(Podcast35604_PlaylistManager.PLAYLIST_TITLES_RES_ID_EXTRA, 0);
                    final int audioDescriptionsResId = intent.getIntExtra(Podcast35604_PlaylistManager.PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(Podcast35604_PlaylistManager.PLAYLIST_TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String fileName = intent.getStringExtra(Podcast35604_PlaylistManager.PLAYLIST_FILENAME_EXTRA);
                    // An empty file name turns saving off; a null one still passes here and is
                    // rejected inside savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(Podcast35604_PlaylistManager.PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA, false);
                    
                    // The flag is checked once before building; a cancel arriving later reaches
                    // the builder through onStartCommand instead.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Assigned to the field rather than a local so onStartCommand and
                                // onDestroy can cancel it while tracks are added.
                                builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (builder != null) {
                                    /* acquire resources needed for putting together the playlist */
                                    final String[] audioFiles = resources.getStringArray(audioFilesResId);
                                    final String[] audioTitles = resources.getStringArray(audioTitlesResId);
                                    final String[] audioDescriptions = resources.getStringArray(audioDescriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
    
                                    // Metadata is copied from the loaded playlist; only the tracks
                                    // come from the resources.
                                    builder.description = playlist.description; 
                                    builder.author = playlist.author; 
                                    builder.imageUrl = playlist.imageUrl; 
                                    builder.link = playlist.link; 

                                    expandedPlaylist = builder.addTracks(audioFiles, audioTitles, audioDescriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancel during building wins over any result, so the expanded playlist is
                    // dropped and the static field keeps the unexpanded one.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // Status is set first, then AudioService is told, then the static
                            // field is replaced and the broadcast sent, and only then the optional
                            // save, which moves status on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            
                            if (expandedPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setLoadedPlaylist(expandedPlaylist);
                                broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PLAYLIST_SAVE_ACTION.equals(action)) {
                // SAVING is stored here and again inside savePlaylist; the playlist saved is
                // whatever the static field holds, and a null one ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                final String fileName = intent.getStringExtra(Podcast35604_PlaylistManager.PLAYLIST_FILENAME_EXTRA);
                savePlaylist(getLoadedPlaylist(), fileName);
            } else if (PLAYLIST_CANCEL_ACTION.equals(action)) {

                // cancelling is handled in onStartCommand
                
            }
        }
    }

    /**
     * Keeps the in-memory status, used for broadcast extras and in onDestroy, in step with the
     * stored copy that readStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_MANAGER_STATUS_KEY, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        // commit writes synchronously on the worker thread, so the stored status is updated before
        // the next step runs.
        SharedPreferences prefManager = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefManager != null) {
            final SharedPreferences.Editor prefEditor = prefManager.edit();
            if (prefEditor != null) {
                prefEditor.putString(name, status.name());
                prefEditor.commit();
            }
        }
    }
    
    /**
     * Every error broadcast carries the current status name, so callers set the status first; file
     * name and id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
        if (fileName != null) {
            broadcast.putExtra(PLAYLIST_FILENAME_EXTRA, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    
    /**
     * Returns the playlist only when the load succeeded and the file is young enough; every other
     * case returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        /* LOAD */
        /* instantiate the playlist store */
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // now is taken before the load, so time spent reading does not add to the file's
                // age.
                final long now = System.currentTimeMillis();
                /* load the playlist from file */
                store.load(this, fileName);
                if (!store.isCancelled() && !store.hasFailed()) {
                    final long ageMillis = now - store.timestamp; 
                    
                    // Example: a max age of 86,400,000 and a file stamped two hours earlier give
                    // an age of 7,200,000, accepted as FRESH; a timestamp later than now gives a
                    // negative age and STALE.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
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
    

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name skips the save and falls through to ERROR_SAVING
        // below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            
            // The new loader replaces store, so onStartCommand and onDestroy see this save's
            // loader rather than an earlier one.
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);

                // Returning here skips the shared failure path below, which is reached both on bad
                // input and on IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // error while saving it
            }
        }
        /* missing data needed for saving, or saving failed */
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }


    private void broadcastSaved(String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PLAYLIST_FILENAME_EXTRA, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }
    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before earlier queued work
        // finishes, so cancellation takes effect here and not in onHandleIntent.
        if (intent != null && PLAYLIST_CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // Loader and builder are flagged before stopSelf, so the worker sees the cancellation
            // at whichever check it reaches next.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
