/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each status change is written both to a
 * volatile field and to private SharedPreferences, so the static helpers such as
 * isLoadingOrExpanding can read it from any ContextWrapper. A loaded or expanded playlist is kept
 * in the static loadedPlaylist, which later expand and save requests read. Cancel intents are
 * acted on in onStartCommand, on the main thread, where they flag the in-flight loader or builder
 * while onHandleIntent is still busy.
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

public class Podcast23823_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev5592.app509392.Podcast23823.PlaylistManager.";
	
	private static final String ACTION_BASE = ACTION_PREFIX + "action.";

	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	
	private static final String ACTION_BROADCAST_BASE = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_BROADCAST_BASE + "ERROR";

	private static final String PREFERENCES_NAME = "com.mivorio.dev5592.app509392.Podcast23823.PlaylistManager";		
	private static final String PREFERENCES_STATUS_KEY = "STATUS";		

	private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app509392.PlaylistManager.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int, so the
	 * product does not overflow before widening to long.
	 */
	private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile; once set it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value written by setStatus; onDestroy reads it to decide whether the loader
	 * may be cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives the service instance; written by setLoadedPlaylist,
	 * broadcastPlayListLoaded and broadcastPlaylistExpanded, and read by the expand and save
	 * actions.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Holds whichever loader is in use, for loading or for saving, so cancel and destroy can reach
	 * it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	
	public Podcast23823_PlaylistManager()
	{
		super("Podcast23823_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// Put the service in the load mode with the given filename.
		Intent i = new Intent(ACTION_LOAD, null, context, Podcast23823_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);

		// Put a zero max age in the intent so that restore is carried out
		// regardless of the file's modification time.
		i.putExtra(EXTRA_MAX_AGE, 0l);

		return i;
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new value.
	 */
	private static void putStatus(ContextWrapper context, String key, PlaylistStatus status) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
		}
	}
	
	/**
	 * Gives UNKNOWN when nothing has been stored yet; otherwise it turns the stored enum name back
	 * into a constant with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFERENCES_STATUS_KEY)) 
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts here as well as in isLoadingOrExpanding, because an expand can end in a
	 * save when SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	@Override 
  public void onCreate() {
    super.onCreate();
	  broadcastManager = LocalBroadcastManager.getInstance(this);
  } 

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
			  cancelled = true;
				
				if (fileLoader != null) 
				  fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
		  	if (playlistExpander != null)
		  		playlistExpander.cancel();
		  	
		  	stopSelf();
			}
		}

		// Passing every intent to super queues it for onHandleIntent, including the cancel one,
		// which does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override 
	public void onDestroy() {
	  // Cancel any loading in progress unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
		  if ((fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning()))
			fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		// Cancel any expanding that may have started.
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
	  	playlistExpander.cancel();
		
	  super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
			  // LOADING is written before the filename check, so an empty name still moves the
			  // status from LOADING to ERROR_LOADING.
			  setStatus(PlaylistStatus.LOADING);
			  
			  String filename = intent.getStringExtra(EXTRA_FILENAME);
				
			  // Falls back to one day unless the extra is present; createLoadIntent supplies 0,
			  // which accepts any age.
			  long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// If the service, the loading or the expanding has been cancelled
					// then signal the error
					if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
					  setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null)
							broadcastPlayListLoaded(filename, playlist);
					}
					else 
						broadcastPlayListNotLoaded(filename);
				}
				else {
				  // Reached for a null or empty filename.
				  setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
			  Playlist newPlaylist = null;
			  setStatus(PlaylistStatus.EXPANDING);
			  // Reads the static field once, so the whole expand works on the same playlist.
			  Playlist playlist = loadedPlaylist;
        
				if (playlist != null) {
				  String playlistId = playlist.id;
					
				  int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
				
					// An empty filename turns saving off whatever the extra says; a null filename
					// keeps the extra's value, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
					  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						// Get the resources holding the track data
						Resources resources = getResources();
						if (resources != null) {
							// Store the builder in a field so that it may be cancelled if required.
						  // It is created with the loaded playlist's ID.
						  playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						  if (playlistExpander != null) {
  						  // Read the track data from the resources
  							String[] files = resources.getStringArray(filesResId);
  							String[] titles = resources.getStringArray(titlesResId);
  							String[] descriptions = resources.getStringArray(descriptionsResId);
  							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
  							// Supply the necessary data for building the expanded playlist
  							playlistExpander.title = playlist.title;
  							playlistExpander.author = playlist.author;
  							playlistExpander.imageUrl = playlist.imageUrl;
  							playlistExpander.link = playlist.link;
  							
  							// Expand the playlist
  							newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						  }
						}
					}
				
					// If the expanding has been cancelled then signal that fact
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
		        if (newPlaylist != null) {
		          // EXPANDED is stored before AudioService is told and before the broadcast, so
		          // listeners that read the status see it.
		          setStatus(PlaylistStatus.EXPANDED);
						  // This is passed the newly built playlist.
						  // broadcastPlaylistExpanded() then replaces loadedPlaylist with
						  // newPlaylist.
						  AudioService.onPlaylistExpanded(newPlaylist);
						  
						  if (newPlaylist != null)
						    broadcastPlaylistExpanded(newPlaylist);
							
						  // The save runs on this same worker thread after the broadcast, so the
						  // status moves on to SAVING and then to SAVED or ERROR_SAVING.
						  if (saveAfterExpanding)
							  savePlaylist(newPlaylist, filename);
					  }
					  else {
					    setStatus(PlaylistStatus.ERROR_EXPANDING);
					    broadcastError(null, playlistId);
					  }
					}
				}
				else {
				  // With no loaded playlist there is no id to report, so the error carries neither
				  // a filename nor an id.
				  setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
			  setStatus(PlaylistStatus.SAVING);
				// A null loadedPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
			  // Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader and saves it to the file; the early return on success
	 * skips the error tail, so bad input and IOException both reach it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
		  setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			
			if (fileLoader == null)
			  return;
  			try {
  				fileLoader.save(this, filename);
  				setStatus(PlaylistStatus.SAVED);
  				broadcastPlaylistSaved(filename);
  				return;
  			}
  			catch (IOException e) {
  				e.printStackTrace();
  			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns the playlist only when the load is neither cancelled nor failed and the file is new
	 * enough; otherwise it returns null and sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves LOADING in place on a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// Create a new file loader and store a reference to it in a field
		// so that the loading can be cancelled.
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// The time is taken before load(), so the time spent loading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				
				fileLoader.load(this, filename);
				
				// If the loading has been cancelled then simply return null which will trigger 
				// the sending of the appropriate broadcast by the caller.
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
  				// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give an age
  				// over maxAge, so STALE and null; a timestamp in the future gives a negative age
  				// and is also stale unless maxAge is 0 or less.
  				long age = now - fileLoader.timestamp;
  				if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
  					playlist = fileLoader.readPlaylist(this);
  					setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, but loadedPlaylist is only set
						// later, by broadcastPlayListLoaded.
						AudioService.onPlaylistLoaded(playlist);
  				}
  				else
  				  setStatus(PlaylistStatus.STALE);
				}
				else if (fileLoader.hasFailed())
				  setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException fnfe) {
			  setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Keeps the field and the stored preference in step; every status change in the service goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(this, PREFERENCES_STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
	  Intent intent = new Intent();
	  intent.setAction(ACTION_PLAYLIST_SAVED);
	  intent.addCategory(Intent.CATEGORY_DEFAULT);
	  intent.putExtra(EXTRA_FILENAME, filename);
	  broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlayListLoaded(String filename, Playlist playlist) {
	  Intent intent = new Intent();
	  intent.setAction(ACTION_PLAYLIST_LOADED);
	  intent.addCategory(Intent.CATEGORY_DEFAULT);
	  loadedPlaylist = playlist;
	  intent.putExtra(EXTRA_FILENAME, filename);
	  intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	  broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlayListNotLoaded(String filename) {
	  Intent intent = new Intent();
	  intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	  intent.addCategory(Intent.CATEGORY_DEFAULT);
	  intent.putExtra(EXTRA_STATUS, status.name());
	  intent.putExtra(EXTRA_FILENAME, filename);
	  broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
	  Intent intent = new Intent();
	  intent.setAction(ACTION_PLAYLIST_EXPANDED);
	  intent.addCategory(Intent.CATEGORY_DEFAULT);
	  // Replaces the static playlist with the expanded one, so a later ACTION_SAVE saves the
	  // expanded version.
	  loadedPlaylist = playlist;
	  intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	  broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename and id are added only when they are non-null, so a receiver finds those extras
	 * missing rather than null.
	 */
	private void broadcastError(String filename, String id) {
	  Intent intent = new Intent();
	  intent.setAction(ACTION_ERROR);
	  intent.addCategory(Intent.CATEGORY_DEFAULT);
	  intent.putExtra(EXTRA_STATUS, status.name());
	  if (filename != null)
	    intent.putExtra(EXTRA_FILENAME, filename);
	  if (id != null)
	    intent.putExtra(EXTRA_PLAYLIST_ID, id);
	  broadcastManager.sendBroadcast(intent);
	}
}
