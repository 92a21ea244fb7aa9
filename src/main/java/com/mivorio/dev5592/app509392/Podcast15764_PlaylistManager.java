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
 * An application service to support playlist management tasks including loading, expanding
 * and saving data.
 */
public class Podcast15764_PlaylistManager extends IntentService {

	// Intent actions
	private static final String ACTION_LOAD = "com.mivorio.dev5592.app509392.Podcast15764.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev5592.app509392.Podcast15764.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev5592.app509392.Podcast15764.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev5592.app509392.Podcast15764.PlaylistManager.action.CANCEL";
	
	// Intent action suffixes for broadcast intents
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";
	
	// Intent extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS";

	/** Name of the shared preferences holding the status */
	private static final String PREFERENCES_NAME = "com.mivorio.dev5592.app509392.Podcast15764.PlaylistManager";
	
	/** Load status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Broadcaster - uses the support library v4 LocalBroadcastManager */
	private LocalBroadcastManager broadcaster;
	
	/** Indicates whether this service has been cancelled */
	private volatile boolean cancelled;
	
	/** The current playlist. */
	private static Playlist currentPlaylist; 

	

	/** Use this object to load the playlist data */
	private volatile Playlist.PlaylistLoader loader;
	/** Use this object to expand the playlist data */
	private volatile Playlist.PlaylistBuilder builder;

    /**
     * Creates an intent for loading a playlist with a specific filename.  Note that
     * currently no maximum file age is being taken into account.
     * @param context the context the intent is created for.
     * @param filename name of the file to load.
     * @return the intent created
     */
    static Intent createLoadIntent(Context context,
                                          String filename)
    {
        // The max age is 0, so loadPlaylist accepts a saved file of any age. An intent without
        // this extra gets a one-day limit in onHandleIntent instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast15764_PlaylistManager.class);
        intent.putExtra(Podcast15764_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Podcast15764_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
	/**
	 * Default constructor to set the name for the intent.
	 */
	public Podcast15764_PlaylistManager() {
		// IntentService uses this name for its worker thread. Intents are handled one at a time on
		// that thread.
		super("Podcast15764_PlaylistManager");
	}
	
	/**
	 * Attempts to load the playlist metadata from a saved file with a base filename.
	 * 
	 * @param filename This should be a filename, without a path.
	 * @param maxAgeMillis maximum age in milliseconds for it to be considered valid.
	 * @return the Playlist object loaded, or null if no object was loaded.
	 */
 	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
 		Playlist playlist = null;
 		
 		// Kept in a field so that onStartCommand and onDestroy can mark it CANCELLED while it is
 		// reading.
 		loader = new Playlist.PlaylistLoader();
 		if (loader != null) {
	 		try {
	 			// The clock is read before open. The age therefore counts any time spent opening.
	 			long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader is cancelled, no status is set here and null is returned. A failure
				// without an exception sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAgeMillis = timeNow - loader.timestamp;
					// A maxAgeMillis of 0 or less accepts any age. Otherwise the age must lie in
					// [0, maxAgeMillis]. Example: saved 7,200,000 ms ago with a limit of
					// 86,400,000 gives FRESH. A saved time in the future gives a negative age,
					// which counts as STALE.
					if (maxAgeMillis <= 0L || (fileAgeMillis >= 0L && fileAgeMillis <= maxAgeMillis)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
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
	
	/**
	 * Reads the status of the last <code>PlaylistManager</code> run.  This
	 * can be used to determine whether to do a load, expand, cancel, etc.
	 * The value is stored in shared preferences.
	 *
	 * @param caller This would typically be an <code>Activity</code> calling
	 * this method.
	 * @return the last stored status, or <code>UNKNOWN</code> if none was stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus aStatus = PlaylistStatus.UNKNOWN;
		String value;
		final SharedPreferences pref =
				caller.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (pref != null) {
			// Must match the key setStatus writes.
			String key = "STATUS";
			if (pref.contains(key)) {
				value = pref.getString(key, PlaylistStatus.UNKNOWN.name());
				// Enum.valueOf throws if the stored text is not a PlaylistStatus name. setStatus
				// only ever stores name().
				aStatus = PlaylistStatus.valueOf(value);
			}
		}
		
		return aStatus;
	}
	
	/**
	 * Sets the current playlist to the one provided.
	 * @param playlist The playlist to set.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Gets the action prefix including the package name.
	 * @return the action prefix string.
	 */
	static public String getActionPrefix() {
		// Broadcast actions are this prefix plus a BROADCAST_ suffix, e.g.
		// "...PlaylistManager.broadcast.PLAYLIST_SAVED". Receivers must filter on the same
		// strings.
		return "com.mivorio.dev5592.app509392.Podcast15764.PlaylistManager.";
	}
	
	/**
	 * Gets a value indicating whether the manager is currently
	 * expanding a playlist to add details for every track. 
	 * @param caller the calling activity.
	 */
	static boolean isExpanding(ContextWrapper caller) {
		// This reflects the last persisted status, not whether a worker thread is actually
		// running.
		PlaylistStatus lastStatus = readStatus(caller);
		return lastStatus == PlaylistStatus.EXPANDING;
  	}
	
	/**
	 * Gets a value indicating whether the manager is currently
	 * loading or expanding a playlist.
	 * @param caller the calling activity.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus lastStatus = readStatus(caller);
		return lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING;
  	}
	
	/**
	 * Gets a value indicating whether the manager is currently
	 * saving or expanding a playlist.
	 * @param caller the calling activity.
	 */
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus lastStatus = readStatus(caller);
		return lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING;
  	}
	
	/**
	 * Gets the current playlist.
	 * @return the current playlist, or null if none is set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Attempts to save a playlist to a saved file.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename This should be a filename, without a path.
	 * 
	 */
 	private void savePlaylist(Playlist playlist, String filename) {
 		boolean okToSave = true;
 		
 		// A null playlist, or a null or empty filename, skips SAVING and goes straight to
 		// ERROR_SAVING with an error broadcast.
 		if (playlist == null || filename == null || "".equals(filename)) {
 			okToSave = false;
 		}
 		if (okToSave) {
	 		setStatus(PlaylistStatus.SAVING);
	 		// This replaces any load loader in the field. onDestroy leaves the loader alone while
	 		// status is SAVING.
	 		loader = new Playlist.PlaylistLoader(playlist);
	 		if (loader != null) {
		 		try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast a message.
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					okToSave = false;
				}
	 		}
 		}
 		if (!okToSave) {
 			setStatus(PlaylistStatus.ERROR_SAVING);
 			broadcastError(filename, null);
 		}
	}
	
	/**
	 * Saves the load status.
	 * @param status the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Saves a status value into the shared preferences.
	 * 
	 * @param key the key to store
	 * @param aStatus the status value to store
	 */
	private void saveStatus(String key, PlaylistStatus aStatus) {
		final SharedPreferences pref =
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (pref != null) {
			final SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(key, aStatus.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// value.
				edit.commit();
			}
		}
	}
	
	/**
	 * Called to broadcast that a playlist has been saved. 
	 * @param filename the file the playlist was saved to.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + Podcast15764_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast15764_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Called to broadcast an error.
	 * @param filename the file involved, or null.
	 * @param playlistId the playlist involved, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + Podcast15764_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the status the caller just set, so setStatus must run before
		// broadcastError.
		intent.putExtra(Podcast15764_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Podcast15764_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Podcast15764_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Initialize broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, the loader is not cancelled. A pending or running builder is always
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// Cancel operation
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				// Cancel operation
				builder.cancel();
			}
		}

		super.onDestroy();
	}
	
	/**
	 * Handles the load, expand and save actions.
	 * 
	 * @param intent the intent to process
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to a maximum age of one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				if (filename != null && !"".equals(filename)) {
					// Read the source file.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Broadcast back
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent anIntent = new Intent();
							anIntent.setAction(getActionPrefix() + Podcast15764_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							anIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers calling getCurrentPlaylist get
							// this playlist.
							currentPlaylist = playlist;
							anIntent.putExtra(Podcast15764_PlaylistManager.EXTRA_FILENAME, filename);
							anIntent.putExtra(Podcast15764_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(anIntent);
						}
					} else {
						Intent anIntent = new Intent();
						anIntent.setAction(getActionPrefix() + Podcast15764_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						anIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent is STALE, NOT_FOUND or ERROR_LOADING.
						anIntent.putExtra(Podcast15764_PlaylistManager.EXTRA_STATUS, status.name());
						anIntent.putExtra(Podcast15764_PlaylistManager.EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(anIntent);
						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					// The ids default to 0 when absent, and getStringArray(0) throws
					// Resources.NotFoundException. All four ids must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test. A requested save then ends in
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist newPlaylist = null;
					// A cancel that arrived before building skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (builder != null) {
								String[] trackFilenames = res.getStringArray(filesResId);
								String[] trackTitles = res.getStringArray(titlesResId);
								String[] trackDescriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Carry over the playlist's extra attributes
								builder.link = playlist.link;
								builder.imageUrl = playlist.imageUrl;
								builder.description = playlist.description;
								builder.author = playlist.author;

								newPlaylist = builder.addTracks(trackFilenames, trackTitles, trackDescriptions, trackTypes).
									build();
							}
						}
					}
					// The builder's own cancel flag is checked after building, since
					// builder.cancel() may be called from the main thread mid-build.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						// Update the broadcast
						if (newPlaylist != null) {
							Intent anIntent = new Intent();
							anIntent.setAction(getActionPrefix() + Podcast15764_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							anIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static current one before the
							// broadcast goes out.
							currentPlaylist = newPlaylist;
							anIntent.putExtra(Podcast15764_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(anIntent);
						}
						// Save
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so status then moves on to SAVING
							// and then SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// We assume the current playlist
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued. A cancel therefore reaches a
		// load or expand that is still running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Cancel operation
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					// Cancel operation
					builder.cancel();
				}
				// The CANCEL intent is still passed to super and queued. onHandleIntent ignores
				// it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
