/*
 * Runs playlist load, expand and save requests one at a time on the worker thread that
 * IntentService provides, while a CANCEL request is caught earlier on the main thread in
 * onStartCommand. Each step records its state through setStatus, which keeps it both in the
 * volatile status field and in private SharedPreferences, so other components can poll it through
 * readStatus and the isLoading, isSaving and isExpanding helpers. Outcomes go out as local
 * broadcasts whose extras carry the filename, playlist id or status name. The last loaded or
 * expanded playlist sits in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD must
 * succeed (or setCurrentPlaylist be called) before they have anything to work on.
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

public class Podcast15763_PlaylistManager extends IntentService {

	  /**
	   * Volatile because the worker thread assigns loader and expander while onStartCommand and
	   * onDestroy read them on the main thread to cancel work in flight.
	   */
	  private volatile Playlist.PlaylistLoader loader;
	  private volatile Playlist.PlaylistBuilder expander;
	  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  /**
	   * Only ever set to true, by a CANCEL intent; LOAD and EXPAND intents handled afterwards by
	   * this instance end in their cancelled status.
	   */
	  private volatile boolean cancelled;
	  /**
	   * Static so it outlives a single service instance; it is replaced only after a successful
	   * load or expansion, or through setCurrentPlaylist.
	   */
	  private static Playlist currentPlaylist;
	  private android.support.v4.content.LocalBroadcastManager broadcastManager;

	  /**
	   * A max age of 0 turns off the staleness test in loadPlaylist, so any readable saved
	   * playlist is accepted; an intent without this extra would get the one-day default instead.
	   */
	  static Intent buildLoadIntent(final Context context, final String filename)
	  {
	    final Intent intent =
	        new Intent("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.action.LOAD", null, context, Podcast15763_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
	    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return intent;
	  }

	  /**
	   * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	   * young enough; other paths return null after setting a status, except a cancelled load,
	   * which leaves the status as it was.
	   */
	  private Playlist loadPlaylist(final String filename, final long maxAgeMsecs)
	  {
	    Playlist result = null;
	    loader = new Playlist.PlaylistLoader();
	    if (loader != null)
	    {
	      try
	      {
	        // The time is taken before the load, so age is measured from the moment the request
	        // started.
	        final long now = System.currentTimeMillis();
	        loader.load(this, filename);
	        if (!loader.isCancelled() && !loader.hasFailed())
	        {
	          final long age = now - loader.timestamp;
	          // Example: with a max age of 86400000 ms and a timestamp 90000000 ms old, age
	          // exceeds the limit, the status becomes STALE and null is returned; a timestamp in
	          // the future gives a negative age and is also stale, while a max age of 0 or less
	          // skips the test.
	          if (maxAgeMsecs > 0 && ((age < 0) || (age > maxAgeMsecs)))
	          {
	            setStatus(PlaylistStatus.STALE);
	          }
	          else
	          {
	            result = loader.readPlaylist(this);
	            setStatus(PlaylistStatus.FRESH);
	            // AudioService is told before onHandleIntent stores the result in currentPlaylist
	            // and broadcasts it.
	            AudioService.onPlaylistLoaded(result);
	          }
	        }
	        else if (loader.hasFailed())
	        {
	          setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	      }
	      catch (final FileNotFoundException ex)
	      {
	        setStatus(PlaylistStatus.NOT_FOUND);
	      }
	      catch (final IOException ex)
	      {
	        ex.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_LOADING);
	      }
	    }
	    return result;
	  }

	  /**
	   * Reads the status that setStatus persisted, so it works from any component without a
	   * reference to the running service; UNKNOWN is returned when nothing has been stored yet.
	   */
	  static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	  {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    final SharedPreferences prefs =
	        contextWrapper.getSharedPreferences("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager", MODE_PRIVATE);
	    if ((prefs != null) && prefs.contains("STATUS"))
	    {
	      // valueOf turns the name written by putStatus back into the enum constant.
	      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
	  }

	  public static String getActionPrefix()
	  {
	    return "com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.";
	  }

	  /**
	   * Lets other code supply the playlist that a later EXPAND or SAVE works on.
	   */
	  static void setCurrentPlaylist(final Playlist playlist)
	  {
	    currentPlaylist = playlist;
	  }

	  /**
	   * Sets SAVED and broadcasts PLAYLIST_SAVED on success; a null playlist, a null or empty
	   * filename, or an IOException from save all end in ERROR_SAVING and an ERROR broadcast
	   * carrying the filename, which may be null.
	   */
	  private void savePlaylist(final Playlist playlist, final String filename)
	  {
	    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
	    {
	      setStatus(PlaylistStatus.SAVING);
	      loader = new Playlist.PlaylistLoader(playlist);
	      if (loader != null)
	      {
	        try
	        {
	          loader.save(this, filename);
	          setStatus(PlaylistStatus.SAVED);
	          broadcastSaved(filename);
	          // The early return keeps the success path out of the error handling below.
	          return;
	        }
	        catch (final IOException ex)
	        {
	          ex.printStackTrace();
	        }
	      }
	    }
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	  }

	  /**
	   * Updates the in-memory field first, since broadcastError and the PLAYLIST_NOT_LOADED
	   * broadcast read it, and then persists it for readStatus.
	   */
	  private void setStatus(final PlaylistStatus status)
	  {
	    this.status = status;
	    putStatus("STATUS", status);
	  }

	  private void broadcastSaved(final String filename)
	  {
	    final Intent intent = new Intent();
	    intent.setAction("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
	    broadcastManager.sendBroadcast(intent);
	  }

	  private void putStatus(final String key, final PlaylistStatus status)
	  {
	    final SharedPreferences prefs =
	        getSharedPreferences("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager", MODE_PRIVATE);
	    if (prefs != null)
	    {
	      final SharedPreferences.Editor editor = prefs.edit();
	      if (editor != null)
	      {
	        editor.putString(key, status.name());
	        // commit writes synchronously, so the new status is stored before this method returns
	        // and before the next broadcast goes out.
	        editor.commit();
	      }
	    }
	  }

	  /**
	   * The status extra comes from the status field, so callers set the failure status before
	   * calling this; filename and playlist id are added only when non-null.
	   */
	  private void broadcastError(final String filename, final String playlistId)
	  {
	    final Intent intent = new Intent();
	    intent.setAction("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null)
	    {
	      intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlistId != null)
	    {
	      intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
	    broadcastManager.sendBroadcast(intent);
	  }

	  static Playlist getCurrentPlaylist()
	  {
	    return currentPlaylist;
	  }

	  static boolean isExpanding(final ContextWrapper contextWrapper)
	  {
	    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	  }

	  /**
	   * Treats EXPANDING as loading as well; isSaving below does the same.
	   */
	  static boolean isLoading(final ContextWrapper contextWrapper)
	  {
	    final PlaylistStatus status = readStatus(contextWrapper);
	    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	  }

	  static boolean isSaving(final ContextWrapper contextWrapper)
	  {
	    final PlaylistStatus status = readStatus(contextWrapper);
	    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	  }

	  public Podcast15763_PlaylistManager()
	  {
	    super("Podcast15763_PlaylistManager");
	  }

	  @Override
	  public void onCreate()
	  {
	    super.onCreate();
	    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	  }

	  @Override
	  public void onDestroy()
	  {
	    // While a save is in progress the loader is left alone so the file write is not flagged as
	    // cancelled; otherwise a pending or running loader or expander is marked cancelled.
	    if (status != PlaylistStatus.SAVING)
	    {
	      if ((loader != null) && (loader.isPending() || loader.isRunning()))
	      {
	        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	      }
	    }
	    if ((expander != null) && (expander.isPending() || expander.isRunning()))
	    {
	      expander.cancel();
	    }
	    super.onDestroy();
	  }

	  @Override
	  protected void onHandleIntent(final Intent intent)
	  {
	    // LOAD, EXPAND and SAVE each set their in-progress status first so pollers see it at once;
	    // any other action, including CANCEL, which also reaches here through
	    // super.onStartCommand, does nothing.
	    if (intent != null)
	    {
	      final String action = intent.getAction();
	      if ("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.action.LOAD".equals(action))
	      {
	        setStatus(PlaylistStatus.LOADING);
	        final String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME");
	        // When the extra is absent the default of 86400000 ms, 24 hours, applies;
	        // buildLoadIntent supplies 0 instead.
	        final long maxAgeMsecs = intent.getLongExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
	        if ((filename != null) && (!"".equals(filename)))
	        {
	          final Playlist result = loadPlaylist(filename, maxAgeMsecs);
	          // Cancellation is checked before the result, so a playlist read just before a CANCEL
	          // arrived is not stored or broadcast.
	          if (cancelled
	              || ((loader != null) && loader.isCancelled())
	              || ((expander != null) && expander.isCancelled()))
	          {
	            setStatus(PlaylistStatus.CANCELLED_LOADING);
	            broadcastError(filename, null);
	          }
	          else if (result != null)
	          {
	            if (result != null)
	            {
	              final Intent intentLoaded = new Intent();
	              intentLoaded.setAction("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.broadcast.PLAYLIST_LOADED");
	              intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	              // currentPlaylist is set before the broadcast so receivers that call
	              // getCurrentPlaylist see the new playlist.
	              currentPlaylist = result;
	              intentLoaded.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
	              intentLoaded.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", result.id);
	              broadcastManager.sendBroadcast(intentLoaded);
	            }
	          }
	          else
	          {
	            // A null result without cancellation carries the status loadPlaylist set, such as
	            // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
	            final Intent intentNotLoaded = new Intent();
	            intentNotLoaded.setAction("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	            intentNotLoaded.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS", status.name());
		    intentNotLoaded.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
	            broadcastManager.sendBroadcast(intentNotLoaded);
	          }
	        }
	        else
	        {
	          // A missing or empty filename is reported as an error without trying to load.
	          setStatus(PlaylistStatus.ERROR_LOADING);
	          broadcastError(filename, null);
	          return;
	        }
	      }
	      else if ("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.action.EXPAND".equals(action))
	      {
	        setStatus(PlaylistStatus.EXPANDING);
	        // The shared reference is read once into a local, so a concurrent setCurrentPlaylist
	        // does not change the playlist mid-build.
	        final Playlist playlist = currentPlaylist;
	        if (playlist != null)
	        {
	        final String playlistId = playlist.id;
	        final int filesResourceId =
	            intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", 0);
	        final int titlesResourceId =
	            intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", 0);
	        final int descriptionsResourceId =
	            intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        final int trackTypesResourceId =
	            intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        final String filename =
	            intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME");
	        // A missing filename passes the empty-string test, because "".equals(null) is false,
	        // so a save may still be requested and then ends in ERROR_SAVING inside savePlaylist.
	        final boolean saveAfterExpanding =
	            !"".equals(filename) &&
	            intent.getBooleanExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        Playlist expanded = null;
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null)
	        {
	          final Resources resources = getResources();
	          if (resources != null)
	          {
	            // The builder keeps the id, folder, title, type, link and image URL of the current
	            // playlist and takes its tracks from the four string arrays named by resource ids
	            // in the intent.
	            expander = new Playlist.PlaylistBuilder(playlist.id,
	                playlist.folder);
	            if (expander != null)
	            {
	              final String[] files = resources.getStringArray(filesResourceId);
	              final String[] titles = resources.getStringArray(titlesResourceId);
	              final String[] descriptions = resources.getStringArray(descriptionsResourceId);
	              final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
	              expander.title = playlist.title;
	              expander.type = playlist.type;
	              expander.link = playlist.link;
	              expander.imageUrl = playlist.imageUrl;
	              expanded =
	                  expander
	                      .addTracks(files, titles, descriptions, trackTypes)
	                      .build();
	            }
	          }
	        }
	        // The expander may have been cancelled from onStartCommand or onDestroy while build
	        // ran on this thread.
	        if ((expander != null) && expander.isCancelled())
	        {
	          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          broadcastError(null, playlistId);
	        }
	        else if (expanded != null)
	        {
	          setStatus(PlaylistStatus.EXPANDED);
	          // AudioService gets the expanded playlist, and is told before
	          // currentPlaylist is replaced.
	          AudioService.onPlaylistExpanded(expanded);
	          if (expanded != null)
	          {
	            final Intent intentExpanded = new Intent();
	            intentExpanded.setAction("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
	            currentPlaylist = expanded;
	            intentExpanded.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
	            broadcastManager.sendBroadcast(intentExpanded);
	          }
	          // The copy saved is the expanded playlist, which has also become currentPlaylist.
	          if (saveAfterExpanding)
	          {
	            savePlaylist(expanded, filename);
	          }
	        }
	        else
	        {
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	          broadcastError(null, playlistId);
	        }
	        }
	        else
	        {
	          // Without a current playlist there is nothing to expand, so no playlist id can be
	          // sent.
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	          broadcastError(null, null);
	        }
	      }
	      else if ("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.action.SAVE".equals(action))
	      {
	        // Saves whatever currentPlaylist holds; if nothing has been loaded yet, savePlaylist
	        // reports ERROR_SAVING.
	        setStatus(PlaylistStatus.SAVING);
	        final String filename =
	            intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME");
	        savePlaylist(currentPlaylist, filename);
	      }
	    }
	  }

	  @Override
	  public int onStartCommand(final Intent intent, final int flags, final int startId)
	  {
	    // Runs on the main thread before the intent is queued, so CANCEL can flag the loader and
	    // expander while the worker is still busy; stopSelf then stops the service, whose
	    // onDestroy repeats the cancellation checks.
	    if (intent != null)
	    {
	      final String action = intent.getAction();
	      if ("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.action.CANCEL".equals(action))
	      {
	        cancelled = true;
	        if (loader != null)
	        {
	          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
	        if (expander != null)
	        {
	          expander.cancel();
	        }
	        stopSelf();
	      }
	    }
	    // The CANCEL intent is still passed on and queued, but onHandleIntent ignores its action.
	    return super.onStartCommand(intent, flags, startId);
	  }
}
