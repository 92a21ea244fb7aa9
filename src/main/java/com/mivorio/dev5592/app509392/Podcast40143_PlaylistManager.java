/*
 * Runs playlist work on a background worker thread. LOAD reads a named playlist file and rejects
 * it when it is older than a maximum age. EXPAND rebuilds the current playlist from four
 * string-array resources and may then save it, and SAVE writes the current playlist to a named
 * file. Each step records a PlaylistStatus both in a field and in private shared preferences, so
 * static helpers such as getStatus and isExpanding can query progress from any ContextWrapper.
 * Results go out as local broadcasts and to AudioService, and the loaded or expanded playlist is
 * kept in a static field shared by every instance, while a CANCEL intent is acted on in
 * onStartCommand before it is queued.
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
 * Intents are handled one at a time on IntentService's worker thread, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields carry the loader, builder, status and
 * cancel flag between those threads.
 */
public class Podcast40143_PlaylistManager
    extends IntentService
{
    /**
     * Loads the playlist from disk or saves it to disk.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;


    /**
     * Builds a playlist from the string array resources named in the expand intent.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Most recently loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Broadcast manager used to trigger broadcasts of the various playlist events.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Current state of playlist management logic.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set when a cancel action is received.
     */
    private volatile boolean cancelled;

    /**
     * Returns the prefix shared by the action and broadcast names used below; the extra names use
     * a different prefix.
     */
    public static String getActionPrefix()
    {
        return ("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.");
    }

    /**
     * Returns a new instance of an Intent that will prompt the
     * IntentService to load the declared playlist.
     *
     * @param context Context for fashioning the Intent.
     * @return An Intent that will load the playlist.
     */
    static Intent createLoadIntent (Context context, String name)
    {
        // Naming the component class makes the intent explicit, so it is delivered to this
        // service.
        final Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.action.LOAD", null, context, Podcast40143_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", name);

        // A maximum age of 0 turns off the staleness test in loadPlaylist, which only applies when
        // the age is positive, so any saved copy is accepted; without this extra onHandleIntent
        // would use 86400000 ms.
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

        return (intent);
    }

    /**
     * Retrieves the playlist from disk.
     *
     * @return The loaded playlist, or null if it is stale, cancelled or could not be read.
     */
    private Playlist loadPlaylist (String name, long maxAgeMilliSecs)
    {
        Playlist result = null;

        // Each call creates a new loader that replaces any earlier one, so onDestroy and
        // onStartCommand act on the loader of the current request.
        playlistStorage = new Playlist.PlaylistLoader();

        if (playlistStorage != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from the moment the
                // request began.
                final long currentTime = System.currentTimeMillis();
                playlistStorage.load(this, name);

                // If the loader reports cancelled or failed, nothing is read and the caller gets
                // null; a failure sets ERROR_LOADING.
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed())
                {
                    // The age is now minus the saved timestamp: with maxAge 86400000 and a file
                    // saved two days earlier, 172800000 > 86400000 gives STALE and a null result,
                    // and a timestamp later than now gives a negative age, which is also STALE.
                    final long preparedDuration = currentTime - playlistStorage.timestamp;

                    if (maxAgeMilliSecs > 0 && (preparedDuration < 0 || preparedDuration > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = playlistStorage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (playlistStorage.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is kept apart from other read errors, so listeners see NOT_FOUND
                // in the status extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(result);
    }

    /**
     * Reads the status stored by saveStatus, so any component with a context can see the service's
     * progress without binding to it; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus (ContextWrapper wrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager", MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS"))
        {
            // Stored strings are written with status.name() in saveStatus, so valueOf maps them
            // back to the same constant.
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return(result);
    }

    /**
     * Replaces the static playlist that SAVE writes and EXPAND starts from.
     */
    static void setCurrentPlaylist (Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reports SAVED and PLAYLIST_SAVED on success, or ERROR_SAVING and an error broadcast when the
     * playlist is null, the name is null or empty, or save throws an IOException.
     */
    private void savePlaylist (Playlist playlist, String name)
    {
        boolean success = false;

        if (playlist != null && name != null && !"".equals(name))
        {
            setStatus(PlaylistStatus.SAVING);

            // Storing the loader in the field lets onDestroy see it, but onDestroy leaves it alone
            // while the status is SAVING.
            playlistStorage = new Playlist.PlaylistLoader(playlist);

            if (playlistStorage != null)
            {
                try
                {
                    playlistStorage.save(this, name);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(name);

                    success = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(name, null);
        }
    }

    /**
     * Every status change goes through here, so the field read by broadcastError and the stored
     * value read by getStatus agree; callers set the status before sending an error broadcast.
     */
    private void setStatus (PlaylistStatus status)
    {
        this.status = status;

        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved (String filename)
    {
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus (String name, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager", MODE_PRIVATE);

        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(name, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that usually follows, and a receiver calling getStatus then sees it.
                editor.commit();
            }
        }
    }

    private void broadcastError (String filename, String id)
    {
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the field, so it carries whatever setStatus last recorded.
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
        }

        if (id != null)
        {
            intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    public Podcast40143_PlaylistManager()
    {
        // IntentService takes the name for its worker thread here.
        super("Podcast40143_PlaylistManager");
    }

    static Playlist getCurrentPlaylist ()
    {
        return(currentPlaylist);
    }

    /**
     * Returns whether the stored status is EXPANDING.
     */
    static boolean isExpanding (ContextWrapper wrapper)
    {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper wrapper)
    {
        // Reads the stored status once, so both comparisons test the same value.
        final PlaylistStatus status = getStatus(wrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper wrapper)
    {
        final PlaylistStatus status = getStatus(wrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every result path sends through this manager, so it must exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not touched; a pending or running load is marked CANCELLED, which
        // loadPlaylist and onHandleIntent check through isCancelled.
        if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning()))
        {
            playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the filename check, so isLoadingOrExpanding reports the
                // request even if it ends at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // The load counts as cancelled if the CANCEL flag is set, or if the loader or
                    // a builder left from an earlier EXPAND reports cancelled; CANCELLED_LOADING
                    // then replaces the status set by loadPlaylist.
                    if (!cancelled && (playlistStorage == null || !playlistStorage.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            final Intent broadcast = new Intent();

                            broadcast.setAction("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only by a load that was not
                            // cancelled.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else
                        {
                            final Intent failure = new Intent();

                            failure.setAction("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            failure.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is NOT_FOUND, STALE or ERROR_LOADING.
                            failure.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS", status.name());
                            failure.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);

                            broadcastManager.sendBroadcast(failure);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Working from one copy of the static field keeps the whole expansion on the same
                // playlist even if setCurrentPlaylist runs meanwhile.
                final Playlist current = currentPlaylist;

                if (current != null)
                {
                    final String id = current.id;
                    boolean save = false;
                    // Each resource ID is 0 when its extra is absent.
                    final int filesId = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME");

                    // Saving is allowed unless the filename is the empty string; with no filename
                    // the flag is still read, and savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    if (!"".equals(intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME")))
                    {
                        save = intent.getBooleanExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null)
                    {
                        final Resources resources = getResources();

                        if (resources != null)
                        {
                            // The builder keeps the current playlist's id and folder and copies
                            // its title, description, type and shuffle mode, then adds tracks from
                            // the four parallel arrays.
                            this.playlistExpander = new Playlist.PlaylistBuilder(current.id, current.folder);

                            if (this.playlistExpander != null)
                            {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);

                                this.playlistExpander.title = current.title;
                                this.playlistExpander.description = current.description;
                                this.playlistExpander.type = current.type;
                                this.playlistExpander.shuffleMode = current.shuffleMode;

                                playlist = this.playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    // The builder may be cancelled by CANCEL or onDestroy while it builds; that
                    // outcome wins over a built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            final Intent broadcast = new Intent();

                            broadcast.setAction("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs after the PLAYLIST_EXPANDED broadcast and writes the new
                        // playlist, which is already the static current one.
                        if (save)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and writes the static playlist; if none was
                // loaded, expanded or set, it ends with ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.Podcast40143.PlaylistManager.action.CANCEL".equals(action))
            {
                // The flag is never cleared, so later LOAD and EXPAND requests handled by this
                // instance take their cancelled paths.
                this.cancelled = true;

                if (playlistStorage != null)
                {
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                this.stopSelf();
            }
        }

        // The superclass still queues the CANCEL intent, and onHandleIntent then does nothing with
        // it.
        return (super.onStartCommand(intent, flags, startId));
    }
}
