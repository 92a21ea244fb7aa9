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
 * A worker service that attempts to load a playlist from persistent storage, or
 * build a fresh one, or save a playlist to persistent storage. If running
 * inside an Activity, be sure to register broadcast intent filters in the
 * Activity in the onResume method and unregister in the onPause method. This
 * will allow you to receive messages from this service.
 */
public class Podcast36003_PlaylistManager extends IntentService {

///////////////////////////////////////////////////////////////////////////
// Members
///////////////////////////////////////////////////////////////////////////
	
	// Action used in an intent to signal this service to load from persistent storage.	
	private static final String ACTION_LOAD = "com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.action.LOAD";

	// Action used in an intent to signal this service to expand the shared playlist.
	private static final String ACTION_EXPAND = "com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.action.EXPAND";

	// Action used in an intent to signal this service to save to persistent storage.
	private static final String ACTION_SAVE = "com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.action.SAVE";

	// Action used in an intent to signal this service to cancel the current operation as soon as possible.
	private static final String ACTION_CANCEL = "com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.action.CANCEL";

	// Broadcast action sent to signal that the playlist has been loaded.
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// Broadcast action sent to signal that the playlist has failed to load.
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Broadcast action sent to signal that the playlist has been expanded.
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Broadcast action sent to signal that the playlist has been saved successfully.
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Broadcast action sent to signal that there was a playlist error. This includes inability to load, expand, or save.
	private static final String BROADCAST_ERROR = "com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.broadcast.ERROR";

	/**
	 * Senders and receivers must use these exact extra keys, since they are matched as plain
	 * strings.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID";

	// The shared playlist
	private static Playlist sharedPlaylist = null;

	/**
	 * Set in onCreate, so the broadcast helpers must not run before the service is created.
	 */
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile. The
	 * same value is also persisted by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader of the latest load or save, so onStartCommand and onDestroy can reach it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader store;

	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Only ever set to true, and it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled = false;
	
	
///////////////////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////////////////

	
	public Podcast36003_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast36003_PlaylistManager");
	}

	
///////////////////////////////////////////////////////////////////////////
// Public static methods
///////////////////////////////////////////////////////////////////////////

	
	/**
	 * Gets the constant prefix used for all actions.
	 * @return The action prefix string.
	 */
	public static String getActionPrefix() {
		// Every ACTION_ and BROADCAST_ string starts with this prefix. The EXTRA_ keys do not,
		// because they lack the Podcast36003 segment, so a prefix match on this value catches
		// actions only.
		return "com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.";
	}
	
	
///////////////////////////////////////////////////////////////////////////
// Package-visible static methods
///////////////////////////////////////////////////////////////////////////

	
	/**
	 * Sets the shared playlist.
	 * @param playlist The new value for the shared playlist.
	 */
	/*package*/ /*static*/ static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	
	/**
	 * Gets the shared playlist.
	 * @return The shared playlist.
	 */
	/*package*/ /*static*/ static Playlist getSharedPlaylist () {
		return sharedPlaylist;
	}
	

	static Intent createLoadIntent(
		final Context context,
		final String filename) {
		
		final Intent intent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Podcast36003_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
		// read however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	
/**
	 * Checks to see if the playlist is being expanded.
	 * @return <code>true</code> if the playlist is being expanded, <code>false</code> otherwise.
	 */
	/*package*/ /*static*/ static boolean isExpanding(final ContextWrapper contextWrapper) {
		// Reads the persisted status, so the answer reflects the last setStatus call, even one
		// made by an earlier run of the service.
		if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Checks to see if the playlist is being loaded or is being expanded.
	 * @return <code>true</code> if the playlist is being loaded or expanded, <code>false</code> otherwise.
	 */
	/*package*/ /*static*/ static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Checks to see if the playlist is being saved or is being expanded.
	 * @return <code>true</code> if the playlist is being saved or expanded, <code>false</code> otherwise.
	 */
	/*package*/ /*static*/ static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING) {
			return true;
		}
			
		return false;
	}
	
	
	/**
	 * Reads the status from shared preferences.
	 * @param contextWrapper An object to wrap so we have access to the run-time
	 * environment.
	 * @return The current status.
	 */
	/*package*/ /*static*/ static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		
		// Used when the preferences hold no "STATUS" entry yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The file name and the "STATUS" key must match putStatus, or this always returns UNKNOWN.
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			"com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager",
			Context.MODE_PRIVATE);
		
		if (sharedPreferences != null &&
			sharedPreferences.contains("STATUS")) {
			// The stored value must be an exact PlaylistStatus constant name, because valueOf
			// throws IllegalArgumentException otherwise. Only putStatus writes it.
			status = PlaylistStatus.valueOf(
				sharedPreferences.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
///////////////////////////////////////////////////////////////////////////
// Overridden base class methods dealing with service lifetime
///////////////////////////////////////////////////////////////////////////
	

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(
			this);
	}
	

	/**
	 * This runs on the main thread, while onHandleIntent works through queued intents one at a
	 * time on the worker thread. A cancel is therefore seen here at once, not after the current
	 * job finishes.
	 */
	@Override
	public int onStartCommand(
		final Intent intent,
		final int flags,
		final int startId) {
		
		// If we were sent a cancel intent, flag to stop now.
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction())) {
			// Set before the loader and builder are told to stop, so onHandleIntent sees the flag
			// however the running work ends.
			cancelled = true;
			// Try to cancel any loading or expanding.
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(
			intent,
			flags,
			startId);
	}
	
	
	/**
	 * Clean up when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		
		// If the save operation is in progress, don't do anything.
		if (status != PlaylistStatus.SAVING) {
			// The store field also holds the saver during a save. The SAVING check keeps an
			// in-progress save from being marked cancelled.
			if (store != null) {
				if (store.isPending() ||
					store.isRunning()) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		// Try to cancel any expanding.
		if (expander != null) {
			if (expander.isPending() ||
				expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
///////////////////////////////////////////////////////////////////////////
// Overridden base class methods
///////////////////////////////////////////////////////////////////////////
	

	@Override
	protected void onHandleIntent(final Intent intent) {
		
		// Make sure we have an intent.
		if (intent == null) {
			return;
		}
		
		// Grab the playlist actions from the intent.
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			
			// Set first, so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			
			// Grab the other interesting details from the intent.
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day, 24*60*60*1000 = 86,400,000 ms. This fits in an int before being
			// widened to long.
			final long maxAgeMillis = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS,
				24*60*60*1000);

			// If we don't have a filename, update the status and broadcast an error.
			if (filename == null ||
				"".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(
					filename,
					null);
				return;
			}
			
			// Load the playlist.
			final Playlist playlist = loadPlaylist(
				filename,
				maxAgeMillis);
			
			// If we were sent a cancel intent or the work was cancelled, do nothing.
			if (cancelled ||
				(store != null && store.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				// The load result is discarded here, even if a playlist was read.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(
					filename,
					null);
			} else {
			
				// If we were able to load the playlist, use it as the playlist for this app.
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// Reached when the file is missing, stale, failed, or when readHeader stopped
					// without an exception. In that last case the status is ERROR_LOADING.
					broadcastPlaylistNotLoaded(filename);
				}
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// The shared playlist must exist for this to happen.
			final Playlist shared = sharedPlaylist;
			// The playlist is copied to a local, so a later setSharedPlaylist cannot swap it
			// mid-expand.
			if (shared == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(
					null,
					null);
				return;
			}
			
			// Retrieve the shared playlist id for use in the broadcast messages.
			final String playlistId = shared.id;

			// Grab the other interesting intent data.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			// Every resource id must be supplied. 0 is not a valid id, and getStringArray throws
			// Resources.NotFoundException for it.
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsRedId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// A null filename passes the empty-string test below. savePlaylist then reports
			// ERROR_SAVING.
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final boolean saveAfterExpanding =
				!"".equals(filename) && 
				intent.getBooleanExtra(
					"com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					false);

			// If we were sent a cancel intent, don't expand.
			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(
					null,
					shared.id);
				return;
			} else if (shared != null) {
				
				// Get the resources.
				final Resources resources = getResources();
				if (resources != null) {
				
					// Expand the playlist.
					this.expander = new Playlist.PlaylistBuilder(
						shared.id,
						shared.title);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsRedId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
			
						// Add the other info.
						expander.title = shared.title;
						expander.description = shared.description;
						expander.imageUrl = shared.imageUrl;
						expander.link = shared.link;
							
						// Expand the playlist.
						expanded = expander.addTracks(
							files,
							titles,
							descriptions,
							trackTypes).build();
					}
				}
			}
			
			// If the expander was cancelled, do nothing.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(
					null,
					playlistId);
				
			// Otherwise, if we were able to expand the playlist, use it
			// as the playlist for this app and save it.
			} else if (expanded != null) {
				// EXPANDED is set before broadcasting and before saving. The save then moves the
				// status on to SAVING and SAVED, or to ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(
					expanded);
				// Also replaces sharedPlaylist with the expanded playlist.
				broadcastPlaylistExpanded(expanded);
				if (saveAfterExpanding) {
					savePlaylist(
						expanded,
						filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(
					null,
					playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever sharedPlaylist holds now. If it is null, the result is ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			// Grab the filename from the intent.
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Save the playlist.
			savePlaylist(
				sharedPlaylist,
				filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing so far. We recorded that we were cancelled in onStartCommand.
		}
	}

	
///////////////////////////////////////////////////////////////////////////
// Private methods
///////////////////////////////////////////////////////////////////////////
	
	
	private Playlist loadPlaylist(
		final String filename,
		final long maxAgeMillis) {
		
		Playlist playlist = null;
		
		this.store  = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// Time is taken before reading, so the age does not include the read time.
				final long nowMillis = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {

					// Example: a timestamp 90,000,000 ms old with the one-day default is stale. A
					// negative age, meaning the timestamp is in the future, is stale too, but only
					// when maxAgeMillis is above 0.
					final long ageMillis = nowMillis - store.timestamp;
					if (maxAgeMillis > 0L &&
						(ageMillis < 0 ||
						ageMillis > maxAgeMillis)) {
						// One day by default.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(
							playlist);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, not as a loading error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	private void savePlaylist(
		final Playlist playlist,
		final String filename) {
		
		if (playlist == null ||
			filename == null ||
			"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(
				filename,
				null);
			return;
		}
		// Set again here because the expand path calls this method while the status is EXPANDED.
		// It also keeps onDestroy from cancelling the store.
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces any earlier loader in store, so a cancel now reaches this save.
		this.store = new Playlist.PlaylistLoader(
			playlist);
		if (store == null) {
			return;
		}		
		try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(
				filename,
				null);
		}
	}
	
	
	/**
	 * Broadcast the fact that the playlist has been loaded.
	 * @param filename The filename of the loaded playlist.
	 * @param playlist The loaded playlist.
	 */
	private void broadcastPlaylistLoaded(
		final String filename,
		final Playlist playlist) {
		
		// No broadcast is sent for a null playlist.
		if (playlist == null) {
			return;
		}
		
		// Create the intent action for messaging back to the Activity.
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Use the new playlist in the app.
		sharedPlaylist = playlist;

		// Add the data to the broadcast.
		intent.putExtra(
			EXTRA_FILENAME,
			filename);
		intent.putExtra(
			EXTRA_PLAYLIST_ID,
			playlist.id);

		// Send the broadcast message.
		broadcastManager.sendBroadcast(
			intent);		
	}
	

	/**
	 * Broadcast the fact that the playlist was not loaded.
	 * @param filename The filename of the playlist that was not loaded.
	 */
	private void broadcastPlaylistNotLoaded(
		final String filename) {
		
		// Create the intent action for messaging back to the Activity.
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Add the data to the broadcast.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		// Send the broadcast message.
		broadcastManager.sendBroadcast(
			intent);		
	}
	

	private void broadcastPlaylistExpanded(
		final Playlist playlist) {
		
		if (playlist == null) {
			return;
		}
		
		// Create the intent action for messaging back to the Activity.
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Use the new playlist in the app.
		sharedPlaylist = playlist;

		// Add the data to the broadcast.
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		// Send the broadcast message.
		broadcastManager.sendBroadcast(
			intent);
	}

	private void broadcastSaved(final String filename) {
		
		// Create the intent action for messaging back to the Activity.
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add the data to the broadcast.
		intent.putExtra(EXTRA_FILENAME, filename);

		// Send the broadcast message.
		broadcastManager.sendBroadcast(intent);		
	}

	private void broadcastError(
		final String filename,
		final String playlistId) {
		
		// Create the intent action for messaging back to the Activity.
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status identifies the failed stage, such as ERROR_LOADING, CANCELLED_EXPANDING or
		// ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		// The filename and playlist id are added only when non-null, so receivers must allow
		// either one to be absent.
		if (filename != null) {
			// Add the data to the broadcast.
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			// Add the data to the broadcast.
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		// Send the broadcast message.
		broadcastManager.sendBroadcast(
			intent);		
	}

	
	private void setStatus(final PlaylistStatus status) {
		// The field is updated first, so the broadcasts that follow report this status.
		this.status = status;
		putStatus("STATUS", status);
	}
	
	
	/**
	 * Puts a status value into this object's shared preferences.
	 * @param key The key to use for the put operation.
	 * @param value The value to put.
	 */
	private void putStatus(
		final String key,
		final PlaylistStatus value) {
		
		final SharedPreferences sharedPreferences = getSharedPreferences(
			"com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager",
			Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so a readStatus call right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
}
