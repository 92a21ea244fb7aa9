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

// =================================================
// Loads, expands and saves the playlist on a background thread.
//
// The current playlist is kept in a process-wide static field. The
// outcome of each step is sent as a local broadcast, and the latest
// status is also persisted to SharedPreferences so that other
// components can query it.
// =================================================
public class Podcast15748_PlaylistManager extends IntentService {
	// Well-Known actions.
	final public static String PFX_ACTION            	= "com.mivorio.dev5592.app509392.Podcast15748.PlaylistManager.action.";
	final public static String ACTION_LOAD           	= PFX_ACTION + "LOAD";
	final public static String ACTION_EXPAND         	= PFX_ACTION + "EXPAND";
	final public static String ACTION_SAVE           	= PFX_ACTION + "SAVE";
	final public static String ACTION_CANCEL         	= PFX_ACTION + "CANCEL";
	
	// Well-Known broadcasts.
	final public static String PFX_BROADCAST  	      	= "com.mivorio.dev5592.app509392.Podcast15748.PlaylistManager.broadcast.";
	final public static String BROADCAST_LOADED       	= PFX_BROADCAST + "PLAYLIST_LOADED";  
	final public static String BROADCAST_NOT_LOADED   	= PFX_BROADCAST + "PLAYLIST_NOT_LOADED";  
	final public static String BROADCAST_EXPANDED    	= PFX_BROADCAST + "PLAYLIST_EXPANDED";  
	final public static String BROADCAST_SAVED        	= PFX_BROADCAST + "PLAYLIST_SAVED";  
	final public static String BROADCAST_ERROR        	= PFX_BROADCAST + "ERROR"; 

	// Well-Known extras.
	final public static String PFX_EXTRA            = "com.mivorio.dev5592.app509392.PlaylistManager.extra.";

	// ... LOAD
	final public static String EXTRA_FILENAME       = PFX_EXTRA + "FILENAME";
	final public static String EXTRA_MAX_AGE_MILLISECS = PFX_EXTRA + "MAX_AGE_MILLISECS";
	final public static String EXTRA_PLAYLIST_ID    = PFX_EXTRA + "PLAYLIST_ID";
	final public static String EXTRA_STATUS         = PFX_EXTRA + "STATUS";

	// ... EXPAND
	final public static String EXTRA_FILES_RES_ID         = PFX_EXTRA + "FILES_RES_ID";
	final public static String EXTRA_DESCRIPTIONS_RES_ID  = PFX_EXTRA + "DESCRIPTIONS_RES_ID";
	final public static String EXTRA_TITLES_RES_ID        = PFX_EXTRA + "TITLES_RES_ID";
	final public static String EXTRA_TRACK_TYPES_RES_ID   = PFX_EXTRA + "TRACK_TYPES_RES_ID";
	final public static String EXTRA_SAVE_AFTER_EXPANDING = PFX_EXTRA + "SAVE_AFTER_EXPANDING";

	// This class manages a process-wide singleton for the running process.
	private static Playlist currentPlaylist;

	/**
	 * These fields are written from the main thread by cancel and onDestroy, and read from the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	// Use this SharedPreferences filename.
	final public static String SHARED_PREF_FILENAME         = "com.mivorio.dev5592.app509392.Podcast15748.PlaylistManager";
	
	// Use this SharedPreferences key.
	private static final String SHARED_PREF_STATUS_KEY      = "STATUS";
	/**
	 * Zero is Context.MODE_PRIVATE.
	 */
	private static final int SHARED_PREF_MODE               = MODE_PRIVATE;

	public Podcast15748_PlaylistManager() {
		super("Podcast15748_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev5592.app509392.Podcast15748.PlaylistManager.";
	}
	
	// Persist our status in memory and in our SharedPreferences.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(SHARED_PREF_STATUS_KEY, status);
	}
	
	// Get saved status from SharedPreferences.
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_FILENAME, SHARED_PREF_MODE);
		if (sp != null && sp.contains(SHARED_PREF_STATUS_KEY)) {
			String stringValue = sp.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException unless the stored string is the exact name
			// of a constant.
			status = PlaylistStatus.valueOf(stringValue);
		}
		return status;
	}
	
	// Save method for persisting our status to our SharedPreferences.
	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREF_FILENAME, SHARED_PREF_MODE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(name, status.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// value once this returns.
				spe.commit();
			}
		}
	}

	// Return playlist saved in process-wide singleton for this running process.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Set the process-wide singleton to the specified playlist.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless saving, signal the loader to stop if it is still busy.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		// Signal expansion to stop if expanding.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return ;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			if (fileName != null && !"".equals(fileName)) {
				playlist = loadPlaylist(fileName, maxAge);
				// Cancellation is checked before the result, so a cancel is reported as
				// CANCELLED_LOADING even if a playlist was read.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))
				{
					// Loading was cancelled, force status to CANCELLED_LOADING.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) // Status is FRESH.
					broadcastPlaylistLoaded(playlist, fileName);
				else
					broadcastPlayListNotLoaded(fileName);
			} else {
				// Catch bad file name problem ASAP.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// The playlist is read into a local once, so a later change to currentPlaylist does
			// not affect this expansion.
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				// Nothing to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = null;
			if (playlistToExpand != null)
				playlistId = playlistToExpand.id;
			int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
			boolean saveAfterExpand = false;
			String fileName = null;
			// All four ids must be supplied. The default of 0 is never a valid resource id, so
			// getStringArray throws Resources.NotFoundException for it.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null fileName also passes this test. savePlaylist then reports ERROR_SAVING.
			if (!"".equals(fileName))
				saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand != null ? playlistToExpand.id : null);
				return;
			} else if (playlistToExpand != null) {
				// Get resources for app.
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id,
							playlistToExpand.title);
					if (playlistExpander != null) {
						// Do expanding. Use resources for current context object.
						String[] files        = resources.getStringArray(filesResId);
						String[] titles       = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes   = resources.getStringArray(trackTypesResId);
						// The builder starts from the current playlist's lists, and addTracks then
						// adds the resource arrays to them.
						playlistExpander.description = playlistToExpand.description; 
						playlistExpander.author = playlistToExpand.author; 
						playlistExpander.imageUrl = playlistToExpand.imageUrl; 
						playlistExpander.link = playlistToExpand.link; 
						playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Cancellation takes precedence over a built playlist.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Let the audio service know that the playlist has been expanded.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null)
					broadcastPlaylistExpanded(playlist);
				if (saveAfterExpand)
					savePlaylist(playlist, fileName);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread, while onHandleIntent runs on the worker thread, so it
			// can reach a job that is already running. That is why these fields are volatile.
			cancelled = true;
			// Signal the loader and the expander to stop.
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued here. onHandleIntent has no branch for ACTION_CANCEL,
		// so it does nothing when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist        playlist       = null;

		// Instantiate a new loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// If file wasn't loaded then bag it.
				if (playlistLoader.isCancelled()
						|| playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				else
				{
					// Age is measured from the time taken before open(). With maxAge 86400000 (24
					// * 60 * 60 * 1000 ms) and a file written 25 hours ago, ageMillis is 90000000,
					// so the status becomes STALE, playlist stays null and a NOT_LOADED broadcast
					// follows. A negative age, meaning a timestamp in the future, also counts as
					// stale. A maxAge of zero or less skips the check.
					long ageMillis = now - playlistLoader.timestamp;

					if (maxAge > 0
							&& (ageMillis < 0 || ageMillis > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Hand the newly loaded playlist to the audio service.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException must be caught before IOException, its superclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Catch bad filename problem ASAP.
		boolean filenameProblem = playlist == null || filename == null || "".equals(filename);
		if (!filenameProblem) {
			// SAVING is set again here because the expand path calls this directly, without going
			// through ACTION_SAVE.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					// An IO failure shares the flag, so every failure ends in the same
					// ERROR_SAVING broadcast.
					filenameProblem = true;
				}
			}
		}
		if (filenameProblem) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers must call setStatus before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
			// This is the only place a loaded playlist becomes the process-wide current one.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlayListNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
			// The expanded playlist replaces the current one.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// Create a service intent for the 'load' command.
	// Must specify file.
	static Intent createLoadIntent(Context context, String file) {
		Intent i = new Intent(ACTION_LOAD, null, context, Podcast15748_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, file);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // A max age of 0 disables the staleness check.
		return i;
	}
	
	// Return true if we are currently expanding the playlist.
	static boolean isExpanding(ContextWrapper cw) {
		// Reads the persisted status, so this works without a running service instance.
		PlaylistStatus ps = Podcast15748_PlaylistManager.readStatus(cw);  
		return ps == PlaylistStatus.EXPANDING;
	}

	// Return true if we are currently loading or expanding the playlist.
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = Podcast15748_PlaylistManager.readStatus(cw);  
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	// Return true if we are currently saving or expanding the playlist.
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = Podcast15748_PlaylistManager.readStatus(cw);  
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
}
