/*
 * Loads a playlist from a file, expands the current playlist with track data from app resource
 * arrays, and saves it to a file. Each request runs in turn on the IntentService worker thread.
 * Results go out as local broadcasts: loaded, not loaded, expanded, saved, or an error carrying
 * the status name. Every status step is also written to shared preferences so the static helpers
 * can query progress from other components. The loaded or expanded playlist is kept in a static
 * field that expand and save act on, so a successful load must come before them. Cancel intents
 * are caught in onStartCommand, which sets flags that the worker checks after each long step.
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

public class Podcast15750_PlaylistManager extends IntentService {

	/**
	 * Also serves as the shared preferences file name, via sPrefName; the extra keys below use a
	 * different prefix, so they must be matched exactly as written.
	 */
	static final String sKeyPrefix = "com.mivorio.dev5592.app509392.Podcast15750.PlaylistManager";

	// PlaylistManager actions
	static final String sActionExpand = sKeyPrefix + ".action.EXPAND";
	static final String sActionLoad = sKeyPrefix + ".action.LOAD";
	static final String sActionSave = sKeyPrefix + ".action.SAVE";
	static final String sActionCancel = sKeyPrefix + ".action.CANCEL";

	// Broadcast actions
	static final String sActionPlaylistExpanded = sKeyPrefix + ".broadcast.PLAYLIST_EXPANDED";
	static final String sActionPlaylistLoaded = sKeyPrefix + ".broadcast.PLAYLIST_LOADED";
	static final String sActionPlaylistNotLoaded = sKeyPrefix + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String sActionPlaylistSaved = sKeyPrefix + ".broadcast.PLAYLIST_SAVED";
	static final String sActionError = sKeyPrefix + ".broadcast.ERROR";

	static final String sExtraFilesResId = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID";
	static final String sExtraTitlesResId = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID";
	static final String sExtraDescriptionsResId = "com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String sExtraTrackTypesResId = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String sExtraFilename = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME";
	static final String sExtraMaxAgeMillis = "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String sExtraStatus = "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS";
	static final String sExtraPlaylistId = "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID";
	static final String sExtraSaveAfterExpanding = "com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String sPrefName = sKeyPrefix;
	static final String sStatus = "STATUS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day and fits in int arithmetic; it is used
	 * when a load intent carries no max-age extra.
	 */
	static final long sDefaultMaxAgeMillis = 1000 /* milliseconds */* 60 /* seconds */* 60 /* minutes */* 24 /* hours */;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, so volatile is
	 * needed for the write to be seen; once set it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by load and save, so onStartCommand and onDestroy can mark whichever operation is
	 * active as cancelled.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Mirrors the last value persisted by setStatus; error broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; expand and save read it, and the public
	 * accessors below expose it.
	 */
	private static Playlist currentPlaylist;

	public Podcast15750_PlaylistManager() {
		super("Podcast15750_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist (it requires maxAgeMillis > 0),
	 * so a saved file is accepted however old it is.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		Intent result = new Intent(sActionLoad, null, context, Podcast15750_PlaylistManager.class);
		result.putExtra(sExtraFilename, filename);
		result.putExtra(sExtraMaxAgeMillis, 0L);
		return result;
	}

	/**
	 * @see
	 *      android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if ((intent != null)) {
			String action = intent.getAction();

			if (sActionLoad.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(sExtraFilename);
				final long maxAgeMillis = intent.getLongExtra(sExtraMaxAgeMillis, sDefaultMaxAgeMillis);
				Playlist playlist = null;
				// A null or empty filename ends the request with ERROR_LOADING and an error
				// broadcast.
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// The load runs synchronously, so a cancel that arrived through onStartCommand
					// during it is only noticed here, after it returns.
					if (this.cancelled
							|| ((fileHandler != null) && fileHandler.isCancelled())
							|| ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast that the load failed.
						broadcastError(filename, null);

						return;
					}
					// Not cancelled but no result: loadPlaylist has already stored the reason
					// (STALE, NOT_FOUND or ERROR_LOADING) in status, which is sent as the STATUS
					// extra.
					if (playlist == null) {
						// Broadcast that the load failed.
						{
							Intent localIntent = new Intent();
							localIntent.setAction(sActionPlaylistNotLoaded);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(sExtraStatus, this.status.name());
							localIntent.putExtra(sExtraFilename, filename);
							broadcastManager.sendBroadcast(localIntent);
						}
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// Broadcast that the playlist has been loaded.
					{
						Intent localIntent = new Intent();
						localIntent.setAction(sActionPlaylistLoaded);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast is sent, so a receiver calling
						// getCurrentPlaylist sees the new playlist.
						currentPlaylist = playlist;
						localIntent.putExtra(sExtraFilename, filename);
						localIntent.putExtra(sExtraPlaylistId, playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
			} else if (sActionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Take the current Playlist
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// All four ids must be supplied: 0 is not a valid resource id, and getStringArray
				// throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(sExtraFilesResId, 0);
				final int titlesResId = intent.getIntExtra(sExtraTitlesResId, 0);
				final int descriptionsResId = intent.getIntExtra(sExtraDescriptionsResId, 0);
				final int trackTypesResId = intent.getIntExtra(sExtraTrackTypesResId, 0);
				// Filename is used to save the playlist after expanding it.
				final String filename = intent.getStringExtra(sExtraFilename);
				// A null filename passes this test, so the flag is read and savePlaylist then
				// reports ERROR_SAVING; only an empty filename turns saving off here.
				final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(
						sExtraSaveAfterExpanding, false));
				final Playlist expandedPlaylist;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Broadcast that the playlist expanding failed.
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					// Build the expanded playlist from the existing Playlist
					// and the track resource arrays
					Resources resources = this.getResources();
					if (resources != null) {
						// Stored in a field so onStartCommand or onDestroy can cancel it while
						// tracks are being added and built.
						this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (this.playlistBuilder != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
							playlistBuilder.author = playlist.author;
							playlistBuilder.imageUrl = playlist.imageUrl;
							playlistBuilder.description = playlist.description;
							playlistBuilder.link = playlist.link;
							// The four arrays are passed as parallel lists of file, title,
							// description and track type, after the metadata is copied from the
							// loaded playlist.
							expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypeStrings).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}

				// Checked before success is handled, so a build cancelled midway is neither
				// published nor saved.
				if (((this.playlistBuilder != null) && this.playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Broadcast that the playlist expanding failed.
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Notify the AudioService for the Podcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Broadcast that the playlist has been expanded.
					{
						Intent localIntent = new Intent();
						localIntent.setAction(sActionPlaylistExpanded);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, as in the load branch, so receivers see the expanded
						// playlist.
						currentPlaylist = expandedPlaylist;
						localIntent.putExtra(sExtraPlaylistId, expandedPlaylist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
					// If the flag is set, save the current playlist.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Broadcast that the playlist expanding failed.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (sActionSave.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Get the current Playlist object and filename where the playlist will be saved.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(sExtraFilename);
				// If nothing has been loaded yet, the playlist is null and savePlaylist broadcasts
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (sActionCancel.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Handled here and not in onHandleIntent, because the worker thread is busy with the
		// current request and would only reach a queued cancel after that request ends; super
		// still queues the intent, and onHandleIntent ignores it.
		if ((intent != null) && sActionCancel.equals(intent.getAction())) {
			// Mark the service as cancelled and interrupt any running load, save or expand.
			this.cancelled = true;
			if (this.fileHandler != null) {
				// Set the fileHandler's state to cancelled
				this.fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.playlistBuilder != null) {
				// Cancel the playlistBuilder
				this.playlistBuilder.cancel();
			}
			// Stopping leads to onDestroy, which also cancels a pending or running loader or
			// builder.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only interrupt the fileHandler if the status is not SAVING
		if ((this.status != PlaylistStatus.SAVING) && (this.fileHandler != null)
				&& (this.fileHandler.isPending() || this.fileHandler.isRunning())) {
			this.fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((this.playlistBuilder != null) && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
			this.playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// A new loader for each load replaces the previous one, so cancelling reaches only the
		// current operation.
		this.fileHandler = new Playlist.PlaylistLoader();
		if (this.fileHandler != null) {
			try {
				final long startMillis = System.currentTimeMillis();
				this.fileHandler.load(this, filename);
				if (this.fileHandler.isCancelled() || this.fileHandler.hasFailed()) {
					if (this.fileHandler.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: maxAge 86,400,000 and a file timestamp two days before the start gives
				// an age of 172,800,000, which is STALE; a timestamp later than the start gives a
				// negative age, which is also stale.
				final long fileAge = (startMillis - fileHandler.timestamp);
				if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					final Playlist result = this.fileHandler.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Notify the AudioService for the Podcast.
					AudioService.onPlaylistLoaded(result);
					return result;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Validated before a loader is created, so a bad request leaves fileHandler as it was.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			// Broadcast that the playlist not saved error.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.fileHandler = new Playlist.PlaylistLoader(playlist);
		if (this.fileHandler == null) {
			return;
		}
		try {
			this.fileHandler.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast that the playlist has been saved.
			{
				Intent localIntent = new Intent();
				localIntent.setAction(sActionPlaylistSaved);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(sExtraFilename, filename);
				broadcastManager.sendBroadcast(localIntent);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Broadcast that the playlist not saved error.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * Updates the field and the preferences together, so broadcasts and readStatus report the same
	 * step.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(sStatus, status);
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(sPrefName, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(sStatus)) {
			String key = prefs.getString(sStatus, PlaylistStatus.UNKNOWN.name());
			// The stored string must be a PlaylistStatus constant name, as putStatus writes;
			// valueOf throws IllegalArgumentException otherwise.
			result = PlaylistStatus.valueOf(key);
		}
		return result;
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(sPrefName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after it already
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Null arguments are left out of the intent, so receivers have to check whether the filename
	 * and id extras are present.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an error with the current status.
		{
			Intent localIntent = new Intent();
			localIntent.setAction(sActionError);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(sExtraStatus, this.status.name());
			if (filename != null) {
				localIntent.putExtra(sExtraFilename, filename);
			}
			if (playlistId != null) {
				localIntent.putExtra(sExtraPlaylistId, playlistId);
			}
			broadcastManager.sendBroadcast(localIntent);
		}
	}

	public static String getKeyPrefix() {
		return sKeyPrefix + ".";
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the persisted status, so they report the last step recorded, not whether
	 * the service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
