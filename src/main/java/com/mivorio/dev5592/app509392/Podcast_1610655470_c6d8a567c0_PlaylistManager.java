/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a cached
 * playlist and checks its age, EXPAND builds a fuller playlist from string-array resources, and
 * SAVE writes the current playlist to a file. Each step records its status both in a field and in
 * SharedPreferences, so other components can query it through readStatus and the isXxx helpers.
 * Each outcome is sent as a local broadcast. The static currentPlaylist is set by the loaded and
 * expanded broadcasts and is read by EXPAND and SAVE, so those need an earlier successful LOAD or
 * a setCurrentPlaylist call.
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

public class Podcast_1610655470_c6d8a567c0_PlaylistManager extends IntentService {

	private final static String ACTION_PREFIX = "com.mivorio.dev5592.app509392.Podcast_1610655470_c6d8a567c0.PlaylistManager.";
	private final static String EXTRA_PREFIX = "com.mivorio.dev5592.app509392.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND =  ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE =  ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL =  ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * SharedPreferences file and key holding the last status as the enum constant's name().
	 */
	private static final String PREFS_NAME = "com.mivorio.dev5592.app509392.Podcast_1610655470_c6d8a567c0.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	// 24 hours
	private static final long DEFAULT_MAX_AGE = 86400000L;

	/**
	 * The playlist that was most-recently successfully retrieved.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, and nothing here clears it, so LOAD and EXPAND intents
	 * handled later by the same instance take their cancelled paths.
	 */
	private volatile boolean cancelled;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Podcast_1610655470_c6d8a567c0_PlaylistManager () {
		super(Podcast_1610655470_c6d8a567c0_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the cached playlist however old it is.
	 */
	static Intent buildPlayIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast_1610655470_c6d8a567c0_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(Podcast_1610655470_c6d8a567c0_PlaylistManager.this);
	}
	
	@Override
	public void onDestroy() {
		// Only interrupt the loader if we're not doing an actual save.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
	        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Android will stop this service automatically when this method returns.
		
		if (intent == null) return;
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			String filename;
			long maxAgeMillis;

			// LOADING is persisted first so isLoading reports true while the file is read.
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

			// A null filename gives an error broadcast that has no filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist sets the status itself; a null result leaves STALE, NOT_FOUND,
			// ERROR_LOADING or LOADING there for the not-loaded broadcast.
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// See if we bailed early due to cancellation.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The loaded broadcast also stores the playlist as currentPlaylist.
			if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				broadcastPlaylistNotLoaded(filename);
			}
			
			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			int filesResId, titlesResId, descResId, typesResId;
			String filename;
			boolean saveAfter;
			Resources res;
			Playlist expandedPlaylist = null;

			setStatus(PlaylistStatus.EXPANDING);
			
			// Expanding needs a loaded playlist to take its id and metadata from.
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = currentPlaylist.id;
			// Missing extras default to 0, so callers must supply all four array ids.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test because "".equals(null) is false, so the extra is
			// read; savePlaylist then rejects the null name with ERROR_SAVING.
			saveAfter = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

			// See if we were cancelled before expanding.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
			} else if (currentPlaylist != null && (res = getResources()) != null) {
				// The new builder keeps the current playlist's id, title and metadata, and takes
				// its tracks from four parallel resource arrays.
				builder = new Playlist.PlaylistBuilder(
						currentPlaylist.id,
						currentPlaylist.title);

				if (builder != null) {
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descs = res.getStringArray(descResId);
					String[] types = res.getStringArray(typesResId);
					builder.description = currentPlaylist.description;
					builder.imageUrl = currentPlaylist.imageUrl;
					builder.author = currentPlaylist.author;
					builder.link = currentPlaylist.link;
					expandedPlaylist = builder.addTracks(files, titles, descs, types).build();
				}
			}

			// See if we bailed early due to cancellation.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// This runs before broadcastPlaylistExpanded assigns currentPlaylist, so
				// AudioService is handed the expanded playlist directly.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);

				if (saveAfter) {
					savePlaylist(expandedPlaylist, filename);
				}					
			} else if (!cancelled) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
			return;
		}

		if (ACTION_SAVE.equals(action)) {
			String filename;

			setStatus(PlaylistStatus.SAVING);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			// savePlaylist handles a null currentPlaylist by reporting ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
			
			return;
		}

		if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			
			if (loader != null) {
	        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any builder again.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Gets the cache file's timestamp from the loader and reads the playlist only when it is fresh
	 * enough. For example, with a max age of 86400000 and a file saved 25 hours ago, the age is
	 * 90000000, which is larger, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading started.
				long mNow = System.currentTimeMillis();
				loader.load(this, filename);

				// Make sure the loader didn't bail early due to cancellation.
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					long mAge = mNow - loader.timestamp;
	
					// Check for stale playlist cache.
					// Age can be negative if system time was changed.
					if (maxAgeMillis > 0L && (mAge < 0L || mAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so onDestroy sees this saving loader; the SAVING status keeps
		// onDestroy from cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			loader.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(filename);
	}

	/**
	 * Every status change is persisted, which is what the static readers in other components rely
	 * on.
	 */
	private void setStatus(PlaylistStatus toStatus) {
		status = toStatus;
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		
		editor.putString(key, value.name());
		// commit writes synchronously; this is acceptable here because it runs on the worker
		// thread.
		editor.commit();
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains(STATUS_KEY)) return status;
			
		String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
		return PlaylistStatus.valueOf(statusString);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) return;

		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver that calls getCurrentPlaylist gets the new playlist.
		Podcast_1610655470_c6d8a567c0_PlaylistManager.currentPlaylist = playlist;
		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(loadedIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(notLoadedIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent expandedIntent = new Intent();
		expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		Podcast_1610655470_c6d8a567c0_PlaylistManager.currentPlaylist = playlist;
		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(expandedIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Extras are added only when non-null; the status is always included.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(errorIntent);
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving also treats it as saving.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
