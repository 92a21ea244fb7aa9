/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in the
 * volatile field and in shared preferences, so other components can poll it through readStatus and
 * the is* helpers without binding. The last loaded or expanded playlist is kept in a static field:
 * an expand request rebuilds from it, and a save request writes it out. Cancel intents are acted
 * on in onStartCommand on the main thread, which sets flags and cancels the running loader or
 * builder; the worker checks these once its load or expand returns.
 */
package com.mivorio.dev5592.app509392;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev5592.app509392.Playlist.PlaylistBuilder;
import com.mivorio.dev5592.app509392.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings({"deprecation", "UnusedDeclaration"})
public class Podcast33027_PlaylistManager extends IntentService
	{
	// PREFIX namespaces actions and broadcasts and EXTRA_PREFIX namespaces extras; PREFS_NAME
	// differs from PREFIX only by the trailing dot.
	private static final String PREFIX = "com.mivorio.dev5592.app509392.Podcast33027.PlaylistManager.";
	// Shared preferences file whose only key written here is "STATUS", holding a PlaylistStatus
	// name.
	private static final String PREFS_NAME = "com.mivorio.dev5592.app509392.Podcast33027.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app509392.PlaylistManager.extra.";
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// LOADED carries filename and playlist id, NOT_LOADED status and filename, SAVED filename,
	// EXPANDED playlist id, and ERROR status plus the filename or id when known.
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	// Zero or negative means no age limit; when the extra is absent, onHandleIntent uses one day
	// (86400000 ms).
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Replaced by each load and each save, so a cancel reaches only the most recent loader.
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	// Set by a cancel intent; once set on this service instance, later load requests report
	// CANCELLED_LOADING and expand requests stop early.
	private volatile boolean cancelled;
	// Static, so it outlives the service instance and is shared with callers through
	// getCurrentPlaylist and setCurrentPlaylist.
	private static Playlist currentPlaylist;

	public static String getPrefix()
		{
		return PREFIX;
		}

	static Playlist getCurrentPlaylist()
		{
		return currentPlaylist;
		}

	static void setCurrentPlaylist(final Playlist playlist)
		{
		currentPlaylist = playlist;
		}

	static Intent createLoadIntent(final Context context, final String filename)
		{
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		final Intent result = new Intent(Podcast33027_PlaylistManager.ACTION_LOAD, null, context, Podcast33027_PlaylistManager.class);
		result.putExtra(Podcast33027_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(Podcast33027_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
		}

	// Returns null unless the file loaded and is fresh enough. A cancelled load without an
	// exception leaves the status at LOADING.
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
		{
		Playlist result = null;
		final PlaylistLoader loader = this.loader = new PlaylistLoader();
		if (loader != null)
			{
			try
			{
			// Age is measured from the start of the request: now 1,000,000 and timestamp 900,000
			// give oldness 100,000, accepted with a one-day limit but STALE with a limit of
			// 50,000; a future timestamp (negative oldness) is STALE unless the limit is 0 or
			// less.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed())
				{
				final long oldness = now - loader.timestamp;
				if (maxAgeMillis <= 0 || (oldness >= 0 && oldness <= maxAgeMillis))
					{
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent sends the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(result);
					}
				else {setStatus(PlaylistStatus.STALE);}
				}
			else if (loader.hasFailed()) {setStatus(PlaylistStatus.ERROR_LOADING);}
			}
			catch (final FileNotFoundException e) {setStatus(PlaylistStatus.NOT_FOUND);}
			catch (final IOException e)
			{
			// FileNotFoundException is caught first, as the narrower type, so only other I/O
			// errors end in ERROR_LOADING.
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			}
			}
		return result;
		}

	private void sendSavedBroadcast(final String filename)
		{
		// Send a broadcast indicating that the playlist was saved successfully.
		final Intent broadcast = new Intent();
		broadcast.setAction(Podcast33027_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Podcast33027_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
		}

	private void sendErrorBroadcast(final String filename, final String playlistId)
		{
		// Send a broadcast indicating the error that occurred while loading, expanding or saving the playlist.
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so every caller sets the error status before calling
		// this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {broadcast.putExtra(EXTRA_FILENAME, filename);}
		if (playlistId != null) {broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);}
		broadcastManager.sendBroadcast(broadcast);
		}

	private void setStatus(final PlaylistStatus status)
		{
		this.status = status;
		// Stored in preferences as well, so other components see the status through readStatus
		// before any broadcast goes out.
		putStatus("STATUS", status);
		}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
		{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
			{
			// Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException
			// if the stored text is not a PlaylistStatus name.
			if (prefs.contains("STATUS")) {result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));}
			}
		return result;
		}

	private void putStatus(final String key, final PlaylistStatus status)
		{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
			{
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
				{
				edit.putString(key, status.name());
				// commit writes synchronously, so the status is persisted before the next step on
				// the worker thread runs.
				edit.commit();
				}
			}
		}

	static boolean isLoading(final ContextWrapper contextWrapper)
		{
		final PlaylistStatus status = readStatus(contextWrapper);
		// Expanding counts as loading here.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		}

	static boolean isExpanding(final ContextWrapper contextWrapper)
		{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
		}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
		{
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		}

	public Podcast33027_PlaylistManager()
		{
		// The name is given to the IntentService worker thread.
		super("Podcast33027_PlaylistManager");
		}

	@Override
	public void onCreate()
		{
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so the broadcasts always have a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		}

	@Override
	public void onDestroy()
		{
		// Stop any running tasks, but let an in-progress save finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			{
			// The loader is cancelled by setting its state directly, and the work it is doing sees
			// it only where it checks that state.
			loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			{
			expander.cancel();
			}
		super.onDestroy();
		}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
		{
		// Runs on the main thread as soon as an intent arrives, so a cancel takes effect while an
		// earlier request is still running on the worker; super still queues the intent, and
		// onHandleIntent later ignores it.
		if (intent != null)
			{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
				{
				// The flag is set before the running tasks are cancelled, and stopSelf leads to
				// onDestroy, which cancels any tasks still pending.
				cancelled = true;
				if (loader != null)
					{
					loader.state = PlaylistLoader.LoadState.CANCELLED;
					}
				if (expander != null)
					{
					expander.cancel();
					}
				stopSelf();
				}
			}
		return super.onStartCommand(intent, flags, startId);
		}

	@Override
	protected void onHandleIntent(final Intent intent)
		{
		if (intent != null)
			{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
				{
				// LOADING is set before the filename is checked, so a null or empty filename moves
				// it straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
					{
					final Playlist result = loadPlaylist(filename, maxAgeMillis);
					// If the service or one of its tasks was cancelled, indicate cancellation in a broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
						{
						// Checked before the result, so a cancel reports CANCELLED_LOADING even if
						// loadPlaylist already returned a playlist and passed it to AudioService.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						}
					else if (result != null)
						{
						if (result != null)
							{
							// Send a broadcast indicating that the synchronous loading of the playlist succeeded.
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful load replaces the shared playlist that later
							// expand and save requests use.
							currentPlaylist = result;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcast);
							}
						}
					else
						{
						// Send a broadcast indicating that the synchronous loading of the playlist failed.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers learn why from the status set by loadPlaylist, such as STALE
						// or NOT_FOUND.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
						}
					}
				else
					{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					}
				}
			else if (ACTION_EXPAND.equals(action))
				{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// Expansion needs a playlist from an earlier successful load or expand, or from
				// setCurrentPlaylist.
				final Playlist original = currentPlaylist;
				if (original != null)
					{
					final String playlistId = original.id;
					// Rebuild the playlist with the tracks from the given string-array resources.
					// Save the playlist and send a broadcast after successful expansion.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// A missing resource id extra reads as 0, which Resources.getStringArray
					// rejects with Resources.NotFoundException.
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// If cancelled, indicate cancellation in a broadcast.
					if (cancelled)
						{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, original.id);
						return;
						}
					else if (original != null)
						{
						final Resources res = getResources();
						if (res != null)
							{
							// The builder keeps the original id, title and metadata, so the
							// expanded playlist keeps its identity; it is held in a field so a
							// cancel or onDestroy can stop it.
							expander = new PlaylistBuilder(original.id, original.title);
							if (expander != null)
								{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = original.description;
								expander.author = original.author;
								expander.imageUrl = original.imageUrl;
								expander.repeatMode = original.repeatMode;
								// The four arrays are passed in the same order the builder takes
								// them: files, titles, descriptions, track types.
								result = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					// If cancelled, just return. Indicate cancellation in broadcast.
					if (expander != null && expander.isCancelled())
						{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						}
					else if (result != null)
						{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the broadcast, and the
						// shared playlist is replaced just below.
						AudioService.onPlaylistExpanded(result);
						// Send a broadcast indicating that the synchronous expanding of the playlist succeeded.
						if (result != null)
							{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcast);
							}
						if (saveAfterExpand)
							{
							// The save runs after the EXPANDED broadcast, so receivers then get
							// SAVED or ERROR, and the status moves on from EXPANDED to SAVING.
							savePlaylist(result, filename);
							}
						}
					else
						{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						}
					}
				else
					{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is neither a filename nor an id to report.
					sendErrorBroadcast(null, null);
					}
				}
			else if (ACTION_SAVE.equals(action))
				{
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist. Send a broadcast after a successful save.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				}
			else if (ACTION_CANCEL.equals(action))
				{
				// Cancellation is handled in onStartCommand.
				}
			}
		}

	private void savePlaylist(final Playlist original, final String filename)
		{
		// A null playlist, a null or empty filename and an IOException all reach the ERROR_SAVING
		// broadcast at the end; the success path returns before it.
		if (original != null && filename != null && !"".equals(filename))
			{
			setStatus(PlaylistStatus.SAVING);
			// Stored as the loader so onDestroy, seeing status SAVING, leaves the save to finish.
			final PlaylistLoader generator = this.loader = new PlaylistLoader(original);
			if (generator == null)
				{
				return;
				}
			try
			{
			generator.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
			return;
			}
			catch (final IOException e) {e.printStackTrace();}
			}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
		}
	}
