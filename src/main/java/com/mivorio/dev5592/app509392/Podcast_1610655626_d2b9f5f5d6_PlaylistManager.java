/*
 * Runs playlist jobs on the worker thread that IntentService provides: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it. Each job
 * moves a PlaylistStatus through setStatus, which keeps it in a volatile field for outgoing
 * broadcasts and commits it to private SharedPreferences so the static getStatus helpers can read
 * it from any Context. Results go out as local broadcasts. Successful loads and expansions also
 * replace the static loadedPlaylist and notify AudioService, so later expand and save jobs work on
 * that playlist.
 */
package com.mivorio.dev5592.app509392;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev5592.app509392.Playlist.PlaylistBuilder;
import com.mivorio.dev5592.app509392.Playlist.PlaylistLoader;
import com.mivorio.dev5592.app509392.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1610655626_d2b9f5f5d6_PlaylistManager extends IntentService
{
   /**
    * Intent actions the service accepts; CANCEL is acted on in onStartCommand before queueing, the
    * other three in onHandleIntent.
    */
   private static final String ACTION_LOAD = "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.action.LOAD";
   private static final String ACTION_SAVE = "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.action.SAVE";
   private static final String ACTION_EXPAND = "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.action.EXPAND";
   private static final String ACTION_CANCEL = "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.action.CANCEL";
   /**
    * Actions of the local broadcasts sent back; NOT_LOADED and ERROR carry the status name under
    * KEY_STATUS_INTENT.
    */
   private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_ERROR = "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.broadcast.ERROR";
   
   private static final String KEY_PREFIX = "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.";
   
   /**
    * Name of the private SharedPreferences file holding only the KEY_STATUS entry, written by
    * saveStatus and read by getStatus.
    */
   private static final String PREFS_NAME = "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager";
   
   private static final String KEY_STATUS = "STATUS";
   
   /**
    * Extra keys read from incoming intents. KEY_FILENAME has the same string as
    * KEY_FILENAME_INTENT, so the filename newLoadIntent writes is the one onHandleIntent reads.
    */
   private static final String KEY_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String KEY_FILENAME = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME";
   private static final String KEY_FILES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID";
   private static final String KEY_TITLES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID";
   private static final String KEY_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String KEY_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String KEY_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   
   /**
    * Extra keys used in outgoing broadcasts, plus the filename key newLoadIntent writes.
    */
   private static final String KEY_FILENAME_INTENT = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME";
   private static final String KEY_PLAYLIST_ID_INTENT = "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID";
   private static final String KEY_STATUS_INTENT = "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS";
   
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread and cancel these objects
    * while onHandleIntent uses them on the worker thread.
    */
   private volatile PlaylistLoader playlistFile;
   private volatile PlaylistBuilder expander;
   /**
    * Set by a CANCEL intent on the main thread; load and expand jobs check it after their work, so
    * they report a cancellation instead of a result.
    */
   private volatile boolean cancelled;
   /**
    * In-memory copy of the last status written by setStatus, read by onDestroy and put into
    * NOT_LOADED and ERROR broadcasts.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcastManager;
   
   /**
    * Static, so it outlives a single service instance; broadcastPlaylistLoaded,
    * broadcastPlaylistExpanded and setCurrentPlaylist replace it, and EXPAND and SAVE jobs take it
    * as input.
    */
   private static Playlist loadedPlaylist;
   
   public Podcast_1610655626_d2b9f5f5d6_PlaylistManager()
   {
      super("Podcast_1610655626_d2b9f5f5d6_PlaylistManager");
   }
   
   public static String getKeyPrefix()
   {
      return KEY_PREFIX;
   }
   
   /**
    * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the staleness check;
    * without this extra onHandleIntent would default to one day.
    */
   static Intent newLoadIntent(final Context context, final String name)
   {
      final Intent i = new Intent(ACTION_LOAD, null, context, Podcast_1610655626_d2b9f5f5d6_PlaylistManager.class);
      i.putExtra(KEY_FILENAME_INTENT, name);
      i.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
      return i;
      
   }
   
   /**
    * Reads the persisted status, so it reflects the last setStatus of any instance and works
    * without a reference to the service.
    */
   static boolean isLoadingOrExpanding(final ContextWrapper context)
   {
      final PlaylistStatus status = getStatus(context);
      
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSavingOrExpanding(final ContextWrapper context)
   {
      final PlaylistStatus status = getStatus(context);
      
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   
   /**
    * Returns the playlist only when the file loads, is neither cancelled nor failed, and is young
    * enough. Every other path returns null, either after setting STALE, NOT_FOUND or
    * ERROR_LOADING, or with the status untouched when the loader was cancelled. On success
    * AudioService is told before the caller broadcasts.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
   {
      // Time is taken before loading, so the age is measured from the start of the request.
      final long time = System.currentTimeMillis();
      
      Playlist playlist = null;
      
      // Stored in the field so a CANCEL or onDestroy can mark it cancelled while the load runs.
      playlistFile = new PlaylistLoader();
      
      if (playlistFile != null)
      {
         try
         {
            playlistFile.load(this, filename);
            
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
            {
               final long ageMS = time - playlistFile.timestamp;
               
               // A timestamp in the future also counts as stale. Example: with maxAgeMilliSecs
               // 86,400,000 and a file stamped 90,000,000 ms before the request, ageMS exceeds the
               // limit, the status becomes STALE and null is returned; with maxAgeMilliSecs 0, any
               // age is accepted.
               if (maxAgeMilliSecs > 0L && (ageMS < 0L || ageMS > maxAgeMilliSecs))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = playlistFile.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            else if (playlistFile.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            // Caught before IOException, its superclass, so a missing file is reported as
            // NOT_FOUND rather than as a load error.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return playlist;
   }
   
   /**
    * Writes the playlist through a new loader. A null playlist, a null or empty filename, or an
    * IOException all fall through to ERROR_SAVING and an error broadcast with the filename;
    * success sets SAVED and broadcasts the filename.
    */
   private void savePlaylist(final Playlist playlist, final String filename)
   {
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         
         // Kept in the field during the save; onDestroy does not mark the loader cancelled while
         // the status is SAVING.
         playlistFile = new PlaylistLoader(playlist);
         
         if (playlistFile == null)
         {
            return;
         }
         
         try
         {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   
   /**
    * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
    * PlaylistStatus name makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus getStatus(final ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         if (prefs.contains(KEY_STATUS))
         {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
         }
      }
      
      return status;
   }
   
   /**
    * Updates both the field and the stored copy. saveStatus uses commit, which writes before
    * returning, so getStatus callers see the change before the job's broadcast goes out.
    */
   private void setStatus(final PlaylistStatus status)
   {
      this.status = status;
      saveStatus(KEY_STATUS, status);
   }
   
   static boolean isExpanding(final ContextWrapper context)
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {
      // A save in progress is not cancelled when the service stops, but a pending or running load
      // is; a pending or running expansion is cancelled in every case.
      if (status != PlaylistStatus.SAVING)
      {
         if (playlistFile != null)
         {
            if (playlistFile.isPending() || playlistFile.isRunning())
            {
               playlistFile.state = LoadState.CANCELLED;
            }
         }
      }
      
      if (expander != null)
      {
         if (expander.isPending() || expander.isRunning())
         {
            expander.cancel();
         }
      }
      
      super.onDestroy();
   }
   
   @Override
   public int onStartCommand(final Intent intent, int flags, final int startId)
   {
      // Runs on the main thread as each intent arrives, before IntentService queues it, so a
      // CANCEL reaches a job already running on the worker thread. The intent is still passed on
      // to super and queued, and it does nothing in onHandleIntent.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         
         if (playlistFile != null)
         {
            playlistFile.state = LoadState.CANCELLED;
         }
         
         if (expander != null)
         {
            expander.cancel();
         }
         
         stopSelf();
      }
      
      return super.onStartCommand(intent, flags, startId);
   }
   
   @Override
   protected void onHandleIntent(final Intent intent)
   {
      // Runs on the single worker thread, one intent at a time in arrival order, so LOAD, EXPAND
      // and SAVE jobs never overlap within one instance.
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            // LOADING is set before any check, so isLoadingOrExpanding is true for the whole job.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(KEY_FILENAME);
            // A missing extra defaults to MILLISECONDS_PER_DAY, 86,400,000 ms; newLoadIntent
            // supplies 0 instead.
            final long maxAgeMS = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               final Playlist playlist = loadPlaylist(filename, maxAgeMS);
               
               // Cancellation is checked after loading and wins over a result, so a playlist
               // loaded just before a CANCEL is not broadcast and the job reports
               // CANCELLED_LOADING.
               if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     broadcastPlaylistLoaded(playlist, filename);
                  }
               }
               else
               {
                  // The status extra in this broadcast tells receivers whether the file was stale,
                  // missing or unreadable.
                  broadcastPlaylistNotLoaded(filename);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist;
            
            // Expansion starts from the static current playlist; without one it fails at once,
            // with neither a filename nor an id in the error.
            Playlist p = loadedPlaylist;
            if (p == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
            else
            {
               final String id = p.id;
               
               playlist = null;
               // Each of the four ids must name a string-array resource; getStringArray throws
               // Resources.NotFoundException otherwise, including for the default 0.
               final int filesId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
               final int titlesId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
               final int descId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
               final int typesId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(KEY_FILENAME);
               // Only an empty filename turns saving off; a null filename with the flag set still
               // reaches savePlaylist, which then reports ERROR_SAVING.
               final boolean saveAfterExpanding = !"".equals(filename)
                  && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
               
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, p.id);
               }
               else if (p != null)
               {
                  final Resources res = getResources();
                  if (res != null)
                  {
                     // The new builder keeps the current playlist's id and title, and the lines
                     // below copy its author, description, link and image URL, so only the track
                     // list changes.
                     expander = new PlaylistBuilder(p.id, p.title);
                     
                     if (expander != null)
                     {
                        final String[] files = res.getStringArray(filesId);
                        final String[] titles = res.getStringArray(titlesId);
                        final String[] descriptions = res.getStringArray(descId);
                        final String[] types = res.getStringArray(typesId);
                        
                        expander.author = p.author;
                        expander.description = p.description;
                        expander.link = p.link;
                        expander.imageUrl = p.imageUrl;
                        
                        playlist = expander.addTracks(files, titles, descriptions, types).build();
                     }
                  }
               }
               
               // A builder cancelled during build is reported as CANCELLED_EXPANDING even if build
               // returned a playlist.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, id);
               }
               else if (playlist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  
                  // AudioService hears of the new playlist before receivers do, and the broadcast
                  // makes it the current playlist before any save.
                  AudioService.onPlaylistExpanded(playlist);
                  
                  if (playlist != null)
                  {
                     broadcastPlaylistExpanded(playlist);
                  }
                  
                  if (saveAfterExpanding)
                  {
                     savePlaylist(playlist, filename);
                  }
               }
               else if (!cancelled)
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, id);
               }
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Saves whatever is current in the static field; savePlaylist sets SAVING again and
            // treats a null playlist or filename as an error.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(KEY_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            //Do nothing
         }
      }
   }
   
   static Playlist getCurrentPlaylist()
   {
      return loadedPlaylist;
   }
   
   /**
    * Lets other components supply the playlist that later EXPAND and SAVE jobs work on.
    */
   static void setCurrentPlaylist(final Playlist playlist)
   {
      loadedPlaylist = playlist;
   }
   
   private static final long MILLISECONDS_PER_SECOND = 1000L;
   private static final long SECONDS_PER_MINUTE = 60L;
   private static final long MINUTES_PER_HOUR = 60L;
   private static final long HOURS_PER_DAY = 24L;
   /**
    * 1000 × 60 × 60 × 24 = 86,400,000 ms, the default max age for LOAD.
    */
   private static final long MILLISECONDS_PER_DAY = MILLISECONDS_PER_SECOND * SECONDS_PER_MINUTE * MINUTES_PER_HOUR * HOURS_PER_DAY;
   
   /**
    * Replaces the static current playlist before sending, so a receiver calling getCurrentPlaylist
    * gets the one just loaded.
    */
   private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
   {
      final Intent playlistLoadedIntent = new Intent();
      playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
      playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      
      loadedPlaylist = playlist;
      
      playlistLoadedIntent.putExtra(KEY_FILENAME_INTENT, filename);
      playlistLoadedIntent.putExtra(KEY_PLAYLIST_ID_INTENT, playlist.id);
      
      broadcastManager.sendBroadcast(playlistLoadedIntent);
   }
   
   private void broadcastPlaylistExpanded(final Playlist playlist)
   {
      final Intent playlistLoadedIntent = new Intent();
      playlistLoadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
      playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      
      loadedPlaylist = playlist;
      
      playlistLoadedIntent.putExtra(KEY_PLAYLIST_ID_INTENT, playlist.id);
      
      broadcastManager.sendBroadcast(playlistLoadedIntent);
   }
   
   private void broadcastPlaylistSaved(final String filename)
   {
      final Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      
      intent.putExtra(KEY_FILENAME_INTENT, filename);
      
      broadcastManager.sendBroadcast(intent);
   }
   
   private void broadcastPlaylistNotLoaded(final String filename)
   {
      final Intent playlistNotLoadedIntent = new Intent();
      playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
      playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      playlistNotLoadedIntent.putExtra(KEY_STATUS_INTENT, status.name());
      playlistNotLoadedIntent.putExtra(KEY_FILENAME_INTENT, filename);
      broadcastManager.sendBroadcast(playlistNotLoadedIntent);
   }
   
   /**
    * Both extras are optional: filename is left out for expansion errors and the id for load and
    * save errors, while the status name says which failure it was.
    */
   private void broadcastError(final String filename, final String playlistId)
   {
      final Intent errorIntent = new Intent();
      errorIntent.setAction(ACTION_ERROR);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra(KEY_STATUS_INTENT, status.name());
      
      if (filename != null)
      {
         errorIntent.putExtra(KEY_FILENAME_INTENT, filename);
      }
      
      if (playlistId != null)
      {
         errorIntent.putExtra(KEY_PLAYLIST_ID_INTENT, playlistId);
      }
      
      broadcastManager.sendBroadcast(errorIntent);
   }
   
   private void saveStatus(final String statusKey, final PlaylistStatus status)
   {
      SharedPreferences prefs;
      final String prefsName = PREFS_NAME;
      final int mode = Context.MODE_PRIVATE;
      prefs = this.getSharedPreferences(prefsName, mode);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(statusKey, status.name());
            editor.commit();
         }
      }
   }
}
