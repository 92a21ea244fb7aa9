/*
 * Runs playlist work on the IntentService worker thread. A load request reads a saved playlist
 * file and accepts it only if its timestamp is within a maximum age. An expand request rebuilds
 * the current playlist with tracks from four string-array resources. A save request writes the
 * current playlist to a file. Each handled step records a status both in a volatile field and in
 * shared preferences, so the static readers can query it without a service instance; results go
 * out as local broadcasts, and a successful load or expand replaces the static current playlist. A
 * cancel request is intercepted in onStartCommand on the main thread, where it flags the running
 * loader or builder instead of waiting in the queue.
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

public class Podcast40159_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.broadcast.ERROR";

	/**
	 * Serves as the preferences file name and as the base of getPrefix.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager";
	private static final String STATUS_PREF_NAME = "STATUS";

	private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS";

	/**
	 * Shared by all service instances and by the static accessors. It is written by
	 * broadcastLoaded, broadcastExpanded and setCurrentPlaylist, and read by the expand and save
	 * branches.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * runs on the worker thread; the same holds for the three fields below.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel request and never reset, so any later load or expand handled by this same
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age, unlike the one-day
	 * default applied when the extra is absent.
	 */
	static Intent buildPlayIntent(final Context ctx, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast40159_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Podcast40159_PlaylistManager() {
		super("Podcast40159_PlaylistManager");
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or hits an I/O error.
	 * On cancel the status is left as LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return pl;

		try {
			// Taken before the load, so time spent reading the file does not count toward the
			// playlist's age.
			final long now = System.currentTimeMillis();
			loader.load(Podcast40159_PlaylistManager.this, filename);
			if (loader.isCancelled() || loader.hasFailed()){
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return pl;
			}
			final long age = now - loader.timestamp;
			// With maxAgeMillis 86400000 and a file written 1000 ms before now, age is 1000 and
			// the playlist is read. A timestamp in the future gives a negative age and is treated
			// as STALE, unless maxAgeMillis is 0 or less.
			if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
				pl = loader.readPlaylist(Podcast40159_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before the caller broadcasts it and
				// stores it as current.
				AudioService.onPlaylistLoaded(pl);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return pl;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored string names no constant; setStatus only ever stores name().
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREF_NAME)) {
				final String statusStr = prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}

		return status;
	}

	public static String getPrefix() {
		return PREFS_NAME + '.';
	}

	static void setCurrentPlaylist(final Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * A null or empty filename or a null playlist is reported as ERROR_SAVING without touching the
	 * file.
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Stored in the loader field so onDestroy can see it; onDestroy skips cancelling while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) return;

		try {
			loader.save(Podcast40159_PlaylistManager.this, filename);
			// SAVED is stored before the broadcast, so a receiver that calls readStatus sees the
			// final state.
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Field first, then preferences. commit writes synchronously, so the status is persisted
	 * before this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putPref(STATUS_PREF_NAME, status);
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putPref(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the status first, so this extra tells receivers which error or cancel
		// state ended the request.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast helper runs; onCreate precedes onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Marks a pending or running load as cancelled by setting its state directly, but leaves
		// an in-progress save alone.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a file older than one day (86400000 ms) is treated as stale.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist pl = loadPlaylist(filename, maxAgeMillis);

			// Any of the three cancel signals wins over the load result, even when a playlist was
			// read.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (pl != null){
				broadcastLoaded(pl, filename);
			} else {
				// The status extra then carries STALE, NOT_FOUND or ERROR_LOADING, as set inside
				// loadPlaylist.
				broadcastNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Read once into a local so a concurrent setCurrentPlaylist cannot swap the base
			// mid-expand.
			final Playlist basePlaylist = currentPlaylist;
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = basePlaylist.id;
			final Playlist pl;

			// Callers must supply all four ids; 0 is used when an extra is missing.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs both the flag and a non-empty name. A null filename passes this test
			// but savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Checked before any resource work, so an expand cancelled while queued does nothing.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			} else if (basePlaylist == null) {
				pl = null;
			} else {
				final Resources resources = getResources();
				if (resources == null) {
					pl = null;
				} else {
					builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
					if (builder == null) {
						pl = null;
					} else {
						final String[] filesArr = resources.getStringArray(filesResId);
						final String[] titlesArr = resources.getStringArray(titlesResId);
						final String[] descriptionsArr = resources.getStringArray(descriptionsResId);
						final String[] trackTypesArr = resources.getStringArray(trackTypesResId);
						builder.author = basePlaylist.author;
						builder.imageUrl = basePlaylist.imageUrl;
						builder.description = basePlaylist.description;
						builder.link = basePlaylist.link;
						// The four arrays are passed together; the new playlist keeps the base
						// playlist's id, title, author, image, description and link.
						pl = builder.addTracks(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
					}
				}
			}

			// Tested before the null check so a cancelled build is reported as CANCELLED_EXPANDING
			// rather than ERROR_EXPANDING.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// Order: persist EXPANDED, notify AudioService, then broadcast, which also makes the
			// result the current playlist.
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(pl);

			broadcastExpanded(pl);
			
			// Runs after the expanded broadcast, so the status moves on to SAVING and then SAVED
			// or ERROR_SAVING.
			if (saveAfterExpanding) savePlaylist(pl, filename);
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever playlist is current at the time, which may be null and then ends as
			// ERROR_SAVING.
			final Playlist pl = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(pl, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a busy worker.
	 * super is still called, so the cancel intent is also queued and ignored later by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (builder != null) builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status so receivers can tell stale, missing and failed loads apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(final Playlist pl, final String filename) {
		if (pl == null){
			return;
		}
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers calling getCurrentPlaylist see the new playlist.
		currentPlaylist = pl;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(final Playlist pl) {
		if (pl == null) {
			return;
		}
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, as in broadcastLoaded.
		currentPlaylist = pl;
		intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		broadcastManager.sendBroadcast(intent);
	}
}
