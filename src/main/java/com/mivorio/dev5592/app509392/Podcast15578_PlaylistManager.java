/*
 * Runs playlist work on the IntentService worker thread. Each started intent asks to load a
 * playlist file, expand the current playlist from string-array resources, save it, or cancel.
 * Results go out as local broadcasts carrying the file name, playlist id or status as extras. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which expand and save then
 * read, so either one needs a prior load or setCurrentPlaylist. Every status change is also
 * written to a private preferences file so getStatus and the isX helpers can read it from other
 * components, and cancel is handled in onStartCommand by flagging the loader or builder that is in
 * flight.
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

public class Podcast15578_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and caller: set by a successful load or expand and by
	 * setCurrentPlaylist, and read by expand and save. A failed load does not clear it, so the
	 * previous playlist stays in place.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_PREFIX = "com.mivorio.dev5592.app509392.Podcast15578.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app509392.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Package-visible so receivers can build intent filters; each broadcast is sent with
	 * CATEGORY_DEFAULT, so filters must include that category to match.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Only a cancel intent sets this, and nothing resets it. Once set, every later load or expand
	 * handled by the same instance ends as cancelled until the service is destroyed and recreated.
	 */
	private volatile boolean cancelled;

	private static final String PREF_FILE = "com.mivorio.dev5592.app509392.Podcast15578.PlaylistManager";
	/**
	 * The status is stored under this key as the enum name, and getStatus parses it back with
	 * valueOf.
	 */
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Replaced on each load or save and read from onStartCommand and onDestroy on the main thread,
	 * so writes from the worker thread must be visible there.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status, used for the status extra in broadcasts; other components
	 * read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast15578_PlaylistManager() {
		super("Podcast15578_PlaylistManager");
	}

	/**
	 * Without the max-age extra, onHandleIntent would default to one day (24*60*60*1000 =
	 * 86,400,000 ms), so this builder sets it explicitly.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast15578_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // ignore cache period by default
		return loadIntent;
	}

	/**
	 * Returns null when the file is stale, not found or unreadable, and the matching status is
	 * set. After a cancel it also returns null, and the status stays LOADING.
	 */
	private Playlist loadPlaylist(String fullyResolvedPlaylistFilename,
			long maxAgePeriodMillisec) {
		Playlist playlist = null;
		final PlaylistStatus errorStatus;
		// Kept in the field so a cancel from onStartCommand or onDestroy can mark this loader
		// while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// t0 is taken before loading, so age is measured from the start of the request.
				// With a max age of 86,400,000 and a file modified 90,000,000 ms before t0, age
				// exceeds the limit, the status becomes STALE and null is returned without FRESH
				// ever being set.
				final long t0 = System.currentTimeMillis();
				playlistLoader.load(this, fullyResolvedPlaylistFilename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// not cancelled or interrupted
					final long lastMod = playlistLoader.timestamp;
					final long age = t0 - lastMod;
					// if 0, age of file is irrelevant
					if (maxAgePeriodMillisec > 0) {
						// age should always be positive but this might catch system clock changes
						if (age < 0 || age > maxAgePeriodMillisec) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					// The loaded playlist is not returned until this point, after the staleness
					// check.
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist before onHandleIntent sends the LOADED
					// broadcast and replaces currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a current enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		final SharedPreferences status = context.getSharedPreferences(
				PREF_FILE, MODE_PRIVATE);
		if (status != null && status.contains(STATUS_PREF)) {
			statusValue = PlaylistStatus.valueOf(status.getString(
					STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return statusValue;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast15578_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Succeeds only with a non-null playlist and a non-empty prefix. A missing playlist or prefix,
	 * or an IOException from save, ends in ERROR_SAVING and an error broadcast carrying the
	 * prefix.
	 */
	private void savePlaylist(final Playlist playlist, String playlistFilenamePrefix) {
		if (playlist != null && playlistFilenamePrefix != null
				&& !"".equals(playlistFilenamePrefix)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field; onDestroy skips cancelling it while the status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				//noinspection UnnecessaryReturnStatement
				return;
			} else {
				try {
					playlistLoader.save(this, playlistFilenamePrefix);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilenamePrefix);
					//noinspection UnnecessaryReturnStatement
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilenamePrefix, null);
	}

	/**
	 * Updates the memory copy and the preference together; commit writes synchronously on the
	 * calling worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(STATUS_PREF, status);
	}

	private void broadcastPlaylistSaved(String playlistFileName) {
		final Intent doneBroadcast = new Intent();
		doneBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		doneBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		doneBroadcast.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(doneBroadcast);
	}

	private void putStatusPref(String pref, PlaylistStatus statusValue) {
		final SharedPreferences status = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (status != null) {
			final SharedPreferences.Editor statusEditor = status.edit();
			if (statusEditor != null) {
				statusEditor.putString(pref, statusValue.name());
				statusEditor.commit();
			}
		}
	}

	private void broadcastError(String playlistFilename, String categoryOrPlaylistId) {
		final Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is taken from the in-memory status, so callers set the failing status
		// before calling this.
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (categoryOrPlaylistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, categoryOrPlaylistId);
		}
		broadcastManager.sendBroadcast(errorBroadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Based on the persisted status, so it can be called from any component with a context, not
	 * just this service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast helper can use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted, but a pending or running load is marked CANCELLED
		// by writing its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the name is checked, so a missing name shows LOADING
			// briefly before ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String fullyResolvedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, the max age defaults to one day, 86,400,000 ms.
			final long maxAgePeriodMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24 * 60 * 60 * 1000);
			if (fullyResolvedPlaylistFilename == null ||
					"".equals(fullyResolvedPlaylistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fullyResolvedPlaylistFilename, null);
				//noinspection UnnecessaryReturnStatement
				return;
			} else {
				final Playlist playlist = loadPlaylist(fullyResolvedPlaylistFilename,
						maxAgePeriodMillisec);
				// Checked after the load returns. The flag, a loader marked cancelled, or a
				// cancelled expander left from an earlier expand each count as a cancel and
				// override whatever status loadPlaylist set, such as STALE.
				if (cancelled || (playlistLoader != null
						&& playlistLoader.isCancelled())
						|| (playlistExpander != null
								&& playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fullyResolvedPlaylistFilename, null);
				} else if (playlist == null) {
					final Intent doneBroadcast = new Intent();
					doneBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					doneBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					doneBroadcast.putExtra(EXTRA_STATUS, status.name());
					doneBroadcast.putExtra(EXTRA_FILENAME, fullyResolvedPlaylistFilename);
					broadcastManager.sendBroadcast(doneBroadcast);
				} else {
					if (playlist != null) {
						final Intent doneBroadcast = new Intent();
						doneBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						doneBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast is sent, so receivers
						// calling getCurrentPlaylist see the new playlist.
						Podcast15578_PlaylistManager.currentPlaylist = playlist;
						doneBroadcast.putExtra(EXTRA_FILENAME, fullyResolvedPlaylistFilename);
						doneBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(doneBroadcast);
					}
					//noinspection UnnecessaryReturnStatement
					return;
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Refuse to expand a null playlist.
			final Playlist currentCategory = Podcast15578_PlaylistManager.currentPlaylist;
			final String categoryOrPlaylistId;
			if (currentCategory != null) {
				categoryOrPlaylistId = currentCategory.id;
			} else {
				// null playlist
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				//noinspection UnnecessaryReturnStatement
				return;
			}
			// Each id must name a string-array resource, and the four arrays are handed to
			// addTracks together.
			final int trackFileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String playlistFilenamePrefix = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a prefix other than the empty string. A null prefix still
			// passes here, and savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(playlistFilenamePrefix) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			final Playlist playlist;
			// An earlier cancel stops the work before any resources are read.
			if (cancelled) {
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, categoryOrPlaylistId);
				return;
			} else if (currentCategory != null) {
				final Resources res = getResources();
				if (res != null) {
					// Stored in the field so a cancel arriving during addTracks or build can reach
					// this builder; metadata is copied from the current playlist.
					playlistExpander = new Playlist.PlaylistBuilder(currentCategory.id, currentCategory.title);
					if (playlistExpander != null) {
						final String[] fileNames = res.getStringArray(trackFileNamesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						playlistExpander.author = currentCategory.author;
						playlistExpander.description = currentCategory.description;
						playlistExpander.imageUrl = currentCategory.imageUrl;
						playlistExpander.link = currentCategory.link;
						playlist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes)
								.build();
					} else {
						playlist = null;
					}
				} else {
					// no resources
					playlist = null;
				}
			} else {
				playlist = null;
			}
			// A cancel during the build wins over a playlist that was built anyway.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, categoryOrPlaylistId);
			} else if (playlist != null) {
				// Order: EXPANDED status, AudioService, the EXPANDED broadcast, then the optional
				// save, which moves the status on to SAVING, SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist, although currentPlaylist is replaced only below.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					final Intent doneBroadcast = new Intent();
					doneBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					doneBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Podcast15578_PlaylistManager.currentPlaylist = playlist;
					doneBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(doneBroadcast);
				}
				if (saveAfterExpanding) {
					savePlaylist(playlist, playlistFilenamePrefix);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, categoryOrPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds, so a prior load, expand or setCurrentPlaylist
			// is needed.
			setStatus(PlaylistStatus.SAVING);
			// Refuse to save a null playlist.
			final Playlist currentCategory = Podcast15578_PlaylistManager.currentPlaylist;
			final String playlistFilenamePrefix = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentCategory, playlistFilenamePrefix);
		} else if (ACTION_CANCEL.equals(action)) {
			// Noop. But see onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
