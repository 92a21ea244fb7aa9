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
 * Background service that loads, expands and saves the playlist, storing its status in
 * shared preferences and broadcasting the results locally.
 */
public class Podcast15751_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives a single service run and any class in the package can read
	 * it through getLoadedPlaylist; LOAD and EXPAND replace it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because CANCEL sets these fields on the main thread in onStartCommand while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled; 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	// Loads the playlist from the given file. Returns null if it is missing, too old or
	// could not be read. Runs synchronously in the calling thread.
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Age is measured from just before the load. With the default max age of 86400000
				// ms (24 h), a file stamped 25 h earlier gives dateDiff 90000000 and is STALE.
				long createdTimeMilliSecs = System.currentTimeMillis();
                loader.load(this, playlistFilename);
				// On a load error the method returns null with ERROR_LOADING, on a cancel without
				// setting a status here.
				if (!(loader.hasFailed() || loader.isCancelled())) {
					long dateDiff = createdTimeMilliSecs - loader.timestamp;
					// A max age of zero or less turns the age check off; a negative dateDiff
					// (timestamp later than now) counts as STALE.
					if (maxAgeMilliSecs <= 0 || (dateDiff >= 0 && dateDiff <= maxAgeMilliSecs)) {
						Playlist playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must stay ahead of the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	// Allows status to be read directly from caller's class.
	static PlaylistStatus readStatus(ContextWrapper caller) {
		// The stored value must be a PlaylistStatus name, or valueOf throws
		// IllegalArgumentException. Without a stored value the result is UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = caller.getSharedPreferences(
				"com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Podcast15751_PlaylistManager() {
		super("Podcast15751_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the playlist from the given file,
	 * whatever its age.
	 *
     * @param context      Context used to address the service.
     * @param playlistFile Filename to load the playlist from.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.action.LOAD", null, context, Podcast15751_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", playlistFile);
		// Zero disables the age limit; without this extra, onHandleIntent would apply one day.
		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

    public static String getActionPrefix() {
        return "com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.";
    }

    /**
	 * Sets the playlist shared by this service.
	 *
     * @param loadedPlaylist
     */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Podcast15751_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	// Saves the playlist to the given file and broadcasts the result.
	// Runs synchronously in the calling thread.
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null playlist, a null filename or an empty filename falls through to ERROR_SAVING.
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				// The return skips the error status and broadcast below.
				broadcastSaved(playlistFilename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	// Set load/expand status. Also sets shared preference for PlaylistManager status, 
	// which is used by callers to get current status. 
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted so other components can read the status through readStatus. The stored value
		// remains after the service stops.
		putStatus("STATUS", status);
	}

	private void broadcastSaved(String playlistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", 
				playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences(
				"com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so setStatus must be called before this method.
		broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", 
					playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the playlist last set, loaded or expanded, or null if there is none.
	 *
	 * @return The shared playlist, or null.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns whether the stored status is EXPANDING.
	 * 
	 * @param caller Caller's context.
	 * @return True while the playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper caller) {
		return readStatus(caller) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether the stored status is LOADING or EXPANDING.
	 * 
	 * @param caller Caller's context.
	 * @return True while the playlist is being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether the stored status is SAVING or EXPANDING.
	 * 
	 * @param caller Caller's context.
	 * @return True while the playlist is being saved or expanded.
	 */
	static boolean isSaving(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so onCreate must run before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// CANCEL is handled here on the main thread because onHandleIntent would only see it
			// after the intent already being processed finishes.
			if ("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while status is SAVING, so a save already in progress
		// continues.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME");
				// A missing max-age extra defaults to 86400000 ms, which is one day.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					// run playlist loading synchronously in this thread
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancelled loader is also reported here as CANCELLED_LOADING, even if the
					// playlist was read.
					if (cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						// set static field here, so can query from any object
						// in same package/classloader
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers calling getLoadedPlaylist
							// get this playlist.
							Podcast15751_PlaylistManager.loadedPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status tells receivers why nothing was loaded, for example NOT_FOUND,
						// STALE or ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND only works on the playlist already loaded or set; it never reads a file.
				Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				
				// All four resource ids must be supplied. With the default of 0, getStringArray
				// throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME");
				boolean autoSave = false;
				// A null filename passes this check, so autoSave may stay on; savePlaylist then
				// reports ERROR_SAVING.
				if (!"".equals(filename)) {
					autoSave = intent.getBooleanExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so that CANCEL and onDestroy can stop the expansion.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								final String[] items = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.link = playlist.link;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expandedPlaylist = expander.addTracks(items, titles, descriptions, 
										trackTypes).build();
							}
						}
					}
				}
				// A cancelled expansion is reported even when a playlist was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so that receivers read the expanded
						// playlist.
						Podcast15751_PlaylistManager.loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// save expanded playlist to file, if required
					if (autoSave) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.action.SAVE".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME");
				// savePlaylist sets SAVING again only when the playlist and filename are usable;
				// otherwise it sets ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing (already handled in onStartCommand)
			}
		}
	}
}
