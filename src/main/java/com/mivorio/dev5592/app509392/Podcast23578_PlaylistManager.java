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
 * Runs each intent in turn on one worker thread. Status is also written to shared preferences so
 * that activities can poll it through readStatus, isLoading, isExpanding and isSaving.
 */
public class Podcast23578_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.";
	private static final String STATUS = "STATUS";

	private static final String LOAD_ACTION = "com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_ACTION_COMPLETED = "com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_FAILED = "com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_EXPANDED = "com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_SAVED = "com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives each short-lived service instance. EXPAND uses it as the
	 * template, SAVE writes it, and a successful load or expand replaces it.
	 */
	private static Playlist loadedPlaylist;

	public Podcast23578_PlaylistManager() {
		super("Podcast23578_PlaylistManager");
	}

    /**
     * Helper method to create an intent for use by an activity that will cause this service
     * to start loading the requested playlist.  When the playlist is successfully loaded
     * an intent will be broadcast with the action <BROADCAST_ACTION_COMPLETED> and a category
     * of Intent.CATEGORY_DEFAULT with the following extras:<br/>
     * 		EXTRA_FILENAME - filename of the requested playlist which has been loaded<br/>
     * 		EXTRA_PLAYLIST_ID - Playlist.id of the loaded playlist<br/>
     * 
     * If the playlist could not be loaded, a broadcast with an action BROADCAST_ACTION_FAILED
     * and a category of Intent.CATEGORY_DEFAULT will be sent with the extras EXTRA_STATUS and
     * EXTRA_FILENAME.<br/>
     * 
     * If loading was cancelled or no filename was given, a broadcast with an action
     * BROADCAST_ACTION_ERROR and a category of Intent.CATEGORY_DEFAULT will be sent with extras
     * indicating the status of the manager and any useful identifiers for the playlist/error.<br/>
     * 		EXTRA_STATUS - String name of the PlaylistStatus associated with the error<br/>
     * 
     * Either or both of these extras may be added if the values are known/available:<br/>
     * 		EXTRA_FILENAME - filename of the requested playlist which encountered the error
     * 		EXTRA_PLAYLIST_ID - Playlist.id of the playlist (usually not supplied).
     *                      
     * @param context
     * @param filename
     * @return
     */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Podcast23578_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check. An intent without this extra gets the
		// 24-hour default in onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * This method will load the playlist from a local file unless the local file is
	 * either missing, corrupt or older than maxAgeMs. If the local file
	 * still exists and is not corrupt but it is older than maxAgeMs, then
	 * it will not be loaded and the STALE status will be set.<br/>
	 * <br/>
	 * If maxAgeMs is 0 then the age of the local file is assumed to be
	 * infinite and it will never be considered "stale".
	 * 
	 * @param filename
	 * @param maxAgeMs
	 * @return
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open(), so the file's age is measured from when the
				// load began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled, the result stays null and no status is set here. The
				// caller's LOADING status remains.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastModified = loader.timestamp;
					long diff = now - lastModified;
					// A max age of 0 or less always loads. A negative difference (file time later
					// than now) counts as stale. Example: max 86,400,000 and file modified
					// 90,000,000 ms ago gives STALE and a null result.
					if ((maxAgeMs <= 0) || ((diff >= 0) && (diff <= maxAgeMs))) {
						playlist = loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/// Static methods that statuses can be read from
	
	/**
	 * Read the previous status of the playlist manager to determine if it's
	 * still loading.
	 * 
	 * @param cx
	 * @return
	 */
	static PlaylistStatus readStatus(ContextWrapper cx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS)) {
			String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING and an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here keeps a successful save from reaching the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field supplies EXTRA_STATUS to broadcasts, and the stored copy serves the static
	 * readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.putStatus(STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus first so this extra carries the failure status.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Read the previous status of the playlist manager to determine if it's
	 * still expanding.
	 * 
	 * @param cx
	 * @return
	 */
	static boolean isExpanding(ContextWrapper cx) {
		PlaylistStatus status = readStatus(cx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Read the previous status of the playlist manager to determine if it's
	 * still loading or expanding.
	 * 
	 * @param cx
	 * @return
	 */
	static boolean isLoading(ContextWrapper cx) {
		PlaylistStatus status = readStatus(cx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Read the previous status of the playlist manager to determine if it's
	 * still saving or expanding.
	 * 
	 * @param cx
	 * @return
	 */
	static boolean isSaving(ContextWrapper cx) {
		PlaylistStatus status = readStatus(cx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is writing during SAVING is not cancelled, so destroying the service does
		// not abort a save.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ((expander != null) &&
				(expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24*60*60*1000 = 86,400,000 ms when the intent has no max-age
				// extra.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation from onStartCommand is only checked after loading returns. A
					// cancelled load is reported as an error even if a playlist was read.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_COMPLETED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before broadcasting so that receivers calling
							// getLoadedPlaylist get this playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_FAILED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
						// loader was cancelled.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist, template = loadedPlaylist;
				String templateId = null;
				if (template != null) {
					templateId = template.id;
					// Missing resource IDs default to 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					boolean saveAfterExpanding = false;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
						saveAfterExpanding = true;
	
					// A cancel already received skips building entirely.
					if (cancelled) {
						playlist = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					} else if (template != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(template.id, template.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] types = res.getStringArray(typesId);
								
								// De-reference the resource IDs to String[] lists for use in expanded playlist.
								expander.author = template.author;
								expander.imageUrl = template.imageUrl;
								expander.description = template.description;
								expander.link = template.link;
								playlist = expander.addTracks(files, titles, descriptions, types).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Cancellation during building is reported even when build() returned a
					// playlist.
					if ((expander != null) && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templateId);
					} else {
						if (playlist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_ACTION_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The expanded playlist replaces the template, so a later SAVE
								// writes the expanded form.
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding)
								savePlaylist(playlist, filename);
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, templateId);
						}
					}
				} else {
					// Expanding needs a playlist loaded earlier. Without one, the error broadcast
					// has no identifiers.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Do nothing, since this should be handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start request before it is queued, so the flags set
		// here reach the work in progress.
		if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Requests the service to stop. onDestroy then cancels any loader or expander still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
