package com.mivorio.dev5592.app509392;

import static com.mivorio.dev5592.app509392.PlaylistStatus.*;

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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Status is
 * also written to shared preferences so the static getters can read it without an instance.
 */
public class Podcast15762_PlaylistManager extends IntentService
{   
	private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives each service instance. Set only by the loaded and expanded broadcasts;
     * EXPAND and SAVE read it.
     */
    private static Playlist   currentPlaylist;    
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile Playlist.PlaylistLoader  loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    public Podcast15762_PlaylistManager()
    {
        super("Podcast15762_PlaylistManager");
    }
   
    /**
     * Creates an intent to load a playlist.
     * @param filename path and name of the json playlist file to be loaded
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.action.LOAD", null, context, Podcast15762_PlaylistManager.class);
                
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept the local copy whatever its age. The one-day
        // default in onHandleIntent applies only when this extra is absent.
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;        
    }   
    
    /**
     * @return the overall status of the PlaylistManager
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx)
    {
        // get the status from shared preferences
    	
        PlaylistStatus status = UNKNOWN;
		// Must use the same preferences name and "STATUS" key as putStatus. valueOf throws if the
		// stored text is not a PlaylistStatus constant.
		final SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		    status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
        return status;
    }
    
    public static String getPrefix()
    { return "com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager."; }
    
    /**
     * @param ctx the context to use to get the playlist status
     * @return true if a playlist is loading or expanding, otherwise false
     */
    static boolean isLoading(final ContextWrapper ctx)
    {
        final PlaylistStatus status = getStatus(ctx);
        // EXPANDING counts as both loading and saving, since an expand may end in a save.
        return ( (status == LOADING) || (status == EXPANDING) );
    }

    /**
     * @return true if a playlist is expanding, otherwise false
     */
    static boolean isExpanding(final ContextWrapper ctx)
    {
        return (getStatus(ctx) == EXPANDING);
    }

    /**
     * @param ctx the context from which we want to determine if saving is taking place
     * @return true if a playlist is saving or expanding, otherwise false
     */
    static boolean isSaving(final ContextWrapper ctx)
    {
        final PlaylistStatus status = getStatus(ctx);
        return ( (status == SAVING) || (status == EXPANDING) );
    }    
    
    /**
     * @return the most recently loaded playlist
     */
    static Playlist getCurrentPlaylist()
    { return currentPlaylist; }

    /**
     * Sets the most recently loaded playlist
     * @param pl a playlist to set as the current playlist
     */
    static void setCurrentPlaylist(final Playlist pl)
    { currentPlaylist = pl; }
    
    /**
     * Gets the local broadcast manager used to send results.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();        
        broadcastManager = LocalBroadcastManager.getInstance(this);        
    }

    /**
     * Cancels any outstanding activity.
     */
    @Override
    public void onDestroy()
    {
        
        // cancel any loading (unless saving) or expanding of playlists
        if ( status != SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) )
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        // During SAVE the loader field holds the saver, which is why the check above spares it.
        // The expander is cancelled in any state.
        if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
            expander.cancel();
        super.onDestroy();        
    }
    
    @Override
    protected void onHandleIntent(final Intent intent)
    {        
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 * 60 * 60 * 1000, one day.
                final long maxAge     = intent.getLongExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename fails at once. The error broadcast then carries no
                // FILENAME extra.
                if (filename == null || "".equals(filename))
                {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // at this point, we still don't know if attempting to load the playlist will work

                final Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel only changes what is broadcast here. AudioService has already been told
                // inside loadPlaylist. When playlist is null, the not-loaded broadcast carries
                // whichever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                    // correct intent for a playlist that we now have loaded from the file
                    broadcastPlaylistLoaded(playlist, filename);
                else
                    // correct intent for a playlist that we did not load from the file
                    broadcastPlaylistNotLoaded(filename);
                return;
            }

            // expand the playlist
            if ("com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(EXPANDING);
                Playlist pl = null;
                // Taken once so a later setCurrentPlaylist cannot swap the playlist mid-expand.
                final Playlist oldPl = currentPlaylist; // set the playlist that we want to expand
                if ( oldPl == null )
                {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                final String playlistId = oldPl.id;
                // All four ids must name string-array resources. Each defaults to 0 when the extra
                // is missing.
                final int filesResId    = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId   = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descsResId    = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesResId    = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename   = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME");
                // Only an empty filename blocks saving here. A null one passes, and savePlaylist
                // then reports ERROR_SAVING.
                final boolean bSave     = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);                
                    
                // if we're cancelled, just mark as cancelled
                if (cancelled)
                {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, oldPl.id);
                    return;
                }
                else if (oldPl != null)
                {
                    final Resources res = getResources();
                    if (res != null)
                    {
                        // Kept in a field so onStartCommand and onDestroy can cancel it while
                        // tracks are being added. The new playlist keeps the old id and name.
                        expander = new Playlist.PlaylistBuilder(oldPl.id, oldPl.title);
                        if (expander != null)
                        {
                            final String filenames[] = res.getStringArray(filesResId);
                            final String titles[]    = res.getStringArray(titlesResId);
                            final String desc[]      = res.getStringArray(descsResId);
                            final String types[]     = res.getStringArray(typesResId);
                            final Playlist.PlaylistBuilder builder = expander;
                            builder.title       = oldPl.title;
                            builder.author      = oldPl.author;
                            builder.description = oldPl.description;
                            builder.imageUrl    = oldPl.imageUrl;
                            pl = builder.addTracks(filenames, titles, desc, types).build();
                        }
                    }
                }

                // Checked before pl, so a cancel during the build wins even if build() returned a
                // playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (pl != null)
                {
                    setStatus(EXPANDED);                        
                    
                    // AudioService gets the expanded playlist. The broadcast below then makes pl the
                    // current playlist, and the save uses pl directly.
                    AudioService.onPlaylistExpanded(pl);
                    if (pl != null)
                        broadcastPlaylistExpanded(pl, filename);
                    if (bSave)
                        savePlaylist(pl, filename);
                }
                else
                {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            
            if ("com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(SAVING);
                // A null current playlist ends in ERROR_SAVING inside savePlaylist.
                final Playlist playlist = currentPlaylist;
                final String filename  = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
                return;
            }
            
            // CANCEL intents still get queued and arrive here after the work ahead of them.
            if ("com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand()
            }
        }        
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled, and sets the matching
     * status. A cancel reported by open() leaves the status at LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        // let the loader do its thing, using the max age specified
        // to decide whether the local copy is new enough
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        try
        {
            // Taken before open() so the age is measured from when the request started.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);

            // don't even bother checking dates or loading, if we were cancelled
            if ( !loader.isCancelled() && !loader.hasFailed() )
            {
                // A timestamp in the future gives a negative age, which counts as stale unless
                // maxAge <= 0. Example: maxAge 86400000 and a file saved 2 hours ago gives age
                // 7200000, so it is FRESH.
                final long age = now - loader.timestamp;

                // if the playlist is new enough, then we can use
                // whatever's on the local device
                if ( maxAge <= 0 || age >= 0 && age <= maxAge )
                {
                    playlist = loader.readPlaylist(this);
                    setStatus(FRESH);

                    // let the audio service know about the newly loaded playlist
                    AudioService.onPlaylistLoaded(playlist);
                }                    
            	else
                {
                    setStatus(STALE);
            	    playlist = null;
            	}
            }
            else if (loader.hasFailed())
                setStatus(ERROR_LOADING);
        }
        catch(final FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay first.
            setStatus(NOT_FOUND);
        } catch (final IOException e) {
        	e.printStackTrace();
            setStatus(ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Keeps the field, which broadcasts report, and the preference, which the static getters read,
     * in step.
     */
    private void setStatus(final PlaylistStatus status)
    {
    	this.status = status;
    	putStatus("STATUS", status);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Handled here on the main thread because onHandleIntent would only see CANCEL after the
        // current job finishes. cancelled is never reset, so any later LOAD in this instance
        // reports CANCELLED_LOADING.
        if ( intent != null && "com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.action.CANCEL".equals(intent.getAction()) )
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Launches a broadcast notifying anyone who cares that the
     * playlist has been loaded successfully.
     * @param playlist
     * @param filename
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers calling getCurrentPlaylist see the new playlist.
            setCurrentPlaylist(playlist);
            
            intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Launches a brodcast notifying anyone who cares that the
     * playlist wasn't successfully loaded.
     * @param filename
     */
    private void broadcastPlaylistNotLoaded(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Launches a brodcast notifying anyone who cares that the
     * playlist was expanded.
     * @param playlist
     * @param filename
     */
    private void broadcastPlaylistExpanded(final Playlist playlist, final String filename)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }        
    }
    
    /**
     * Launches a brodcast notifying anyone who cares that the
     * playlist has been saved.
     * @param filename
     */
    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Launches a brodcast notifying anyone who cares that the
     * action failed.
     * @param filename
     * @param playlistId - the id of the playlist involved, if any
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS", status.name());
        
        // These extras are added only when non-null, so receivers must allow them to be absent.
        if (filename != null)
            intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a playlist to file, if any was supplied.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist or a null or empty filename skips the save and broadcasts ERROR_SAVING.
        if ( playlist != null && filename != null && !"".equals(filename) )
        {
            setStatus(SAVING);
            // Replaces the loader field. onDestroy leaves it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try
            {
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error report below.
                return;
            }
            catch(final IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);    
    }

    private void putStatus(final String id, final PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        
        // get an editor on the preferences
        final SharedPreferences.Editor editor = prefs.edit();        
        if (editor == null)
            return;

        // set the new status and save it
        editor.putString(id, status.name());
        // commit() writes synchronously, so getStatus sees the new value once setStatus returns.
        editor.commit();
    }
}
