/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread. It records progress as a PlaylistStatus, kept in memory and in private shared
 * preferences, so other components can query it through the static status helpers. onHandleIntent
 * dispatches on the intent action: load reads a file through PlaylistLoader and rejects it when
 * older than a maximum age, expand rebuilds the current playlist with tracks from four
 * string-array resources, and save writes the current playlist. Results go out as local
 * broadcasts, and the newest playlist is kept in a static field shared with callers. A cancel
 * request is acted on in onStartCommand, ahead of the queue, by flagging the active loader and
 * builder.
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
import com.mivorio.dev5592.app509392.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast15766_PlaylistManager extends IntentService
{
	// Intent actions
	private static final String ACTION_CANCEL = "com.mivorio.dev5592.app509392.Podcast15766.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev5592.app509392.Podcast15766.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivorio.dev5592.app509392.Podcast15766.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev5592.app509392.Podcast15766.PlaylistManager.action.SAVE";

	// Intent extras
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Age limit in milliseconds; loadPlaylist applies it only when it is greater than 0.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Shared prefs
	private static final String PREFS_NAME = "com.mivorio.dev5592.app509392.Podcast15766.PlaylistManager";
	/**
	 * Key inside PREFS_NAME whose value is the name() of the current PlaylistStatus.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Start of every broadcast action name; getPrefix exposes it so receivers can build the same
	 * strings.
	 */
	private static final String PREFIX = "com.mivorio.dev5592.app509392.Podcast15766.PlaylistManager.";

	/**
	 * Static so it outlives any one service instance; replaced after a successful load or
	 * expansion, and read by the expand and save requests.
	 */
	private static Playlist currentPlaylist;

	// Broadcast actions
	private class BroadcastIntents
	{
		private static final String ERROR = PREFIX + "broadcast.ERROR";
		private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
		private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
		private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile; nothing in this class resets it.
	 */
	private volatile boolean cancelled;
	/**
	 * Builder of the expansion in progress, kept in a field so onStartCommand and onDestroy can
	 * cancel it from another thread.
	 */
	private volatile PlaylistBuilder expander;
	private volatile PlaylistLoader fileLoader;
	/**
	 * In-memory copy of the persisted status; broadcasts report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast15766_PlaylistManager()
	{
		super("Podcast15766_PlaylistManager");
	}

	// --------------- Static methods ----------------

	static Intent createLoadIntent(Context context, String aPlaylistFileName)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist, so any file age is
		// accepted; without this extra, onHandleIntent would default to one day.
		Intent notificationIntent = new Intent(ACTION_LOAD, null, context,
				Podcast15766_PlaylistManager.class);
		notificationIntent.putExtra(EXTRA_FILENAME, aPlaylistFileName);
		notificationIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return notificationIntent;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted value, so these helpers work from any component without a service
	 * instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		// When the key is absent the result stays UNKNOWN.
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS))
		{
			String statusName = sharedPrefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			// writeStatus stores the enum's name(), which valueOf maps back to the constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist aPlaylist)
	{
		currentPlaylist = aPlaylist;
	}

	// ------------ Private methods -------------

	private void broadcastError(String aFileName, String aPlaylistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(BroadcastIntents.ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which stage failed; the filename and id are added
		// only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (aFileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, aFileName);
		if (aPlaylistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String aFileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(BroadcastIntents.PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, aFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough, with status FRESH;
	 * otherwise returns null with status CANCELLED_LOADING, ERROR_LOADING, STALE or NOT_FOUND. The
	 * caller sends the broadcast.
	 */
	private Playlist loadPlaylist(String aFileName, long aMaxAgeMillisecs)
	{
		PlaylistLoader loader = null;
		Playlist playlist = null;

		// Stored in the field so onStartCommand and onDestroy can cancel it while load runs.
		fileLoader = new PlaylistLoader();
		loader = fileLoader;
		if (fileLoader == null)
			return playlist;

		try
		{
			// The time is taken before loading, so the time spent reading does not add to the
			// file's age.
			long now = System.currentTimeMillis();
			loader.load(this, aFileName);
			if (loader.isCancelled() || loader.hasFailed())
			{
				setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
						: PlaylistStatus.ERROR_LOADING);
			}
			else
			{
				// Example: with the one-day limit 86400000 and a timestamp 90000000 ms in the
				// past, the age exceeds the limit and the file is STALE; a negative age, meaning a
				// timestamp in the future, is also STALE.
				long fileAgeMillisecs = now - loader.timestamp;
				if (aMaxAgeMillisecs > 0
						&& (fileAgeMillisecs < 0L || fileAgeMillisecs > aMaxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist); 
				}
			}
		}
		catch (FileNotFoundException fnf)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioex)
		{
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty file name. A failed check or an IOException falls
	 * through to ERROR_SAVING plus an error broadcast. Success returns early after the SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFileName)
	{
		if (aPlaylist != null && aFileName != null && !"".equals(aFileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in fileLoader; onDestroy leaves the loader alone while the status is SAVING.
			fileLoader = new PlaylistLoader(aPlaylist);
			if (fileLoader != null)
			{
				try
				{
					fileLoader.save(this, aFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(aFileName);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(aFileName, null);
	}

	private void setStatus(PlaylistStatus aStatus)
	{
		// Every status change updates both the field and the preferences, so in-process and
		// cross-component readers agree.
		status = aStatus;
		writeStatus(PREF_STATUS, status);
	}

	private void writeStatus(String prefKey, PlaylistStatus sourceValue)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(prefKey, sourceValue.name());
				// commit writes synchronously, so the status is persisted before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}

	// ----------------- Overriden methods -----------------

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method uses this, so it must exist before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is not cancelled, so the write can finish; otherwise a running
		// or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending()))
			{
				fileLoader.state = LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent anIntent)
	{
		if (anIntent == null)
			return;

		String action = anIntent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			// LOADING is written first, so isLoadingOrExpanding reports true for the whole
			// request.
			setStatus(PlaylistStatus.LOADING);
			String playlistFileName = anIntent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAgeMillisecs = anIntent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (playlistFileName == null || "".equals(playlistFileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}

			Playlist loadedPlaylist = loadPlaylist(playlistFileName,
					maxAgeMillisecs);

			// Checked after loading because a cancel can arrive during the load; it replaces
			// whatever status loadPlaylist set.
			if (cancelled
					|| (fileLoader != null && fileLoader.isCancelled())
					|| (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}

			if (loadedPlaylist == null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction(BroadcastIntents.PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing was loaded, for example STALE versus
				// NOT_FOUND.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}

			if (loadedPlaylist != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction(BroadcastIntents.PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast, so receivers calling getCurrentPlaylist get the new
				// playlist.
				currentPlaylist = loadedPlaylist;
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
						loadedPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on the playlist left by an earlier load, expansion or
			// setCurrentPlaylist.
			Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = currentPlaylist.id;

			// The resource ids default to 0, which is never a valid resource id; getStringArray
			// throws Resources.NotFoundException for it, so the intent must carry all four ids.
			int filesResId = anIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = anIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descrsResId = anIntent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = anIntent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = anIntent.getStringExtra(EXTRA_FILENAME);
			// Saving happens only when the flag is set and the file name is not empty; a null name
			// still reads the flag, and savePlaylist then rejects it.
			boolean saveAfterExpanding = (!"".equals(filename)
					? anIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false)
					: false);

			Playlist expandedPlaylist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else
			{
				Resources res = getResources();
				if (res != null && currentPlaylist != null)
				{
					expander = new PlaylistBuilder(currentPlaylist.id,
							currentPlaylist.title);
					if (expander != null)
					{
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descrs = res.getStringArray(descrsResId);
						String[] trackTypes = res
								.getStringArray(trackTypesResId);

						// carry the playlist's own details over to the expanded playlist
						expander.author = currentPlaylist.author;
						expander.imageUrl = currentPlaylist.imageUrl;
						expander.description = currentPlaylist.description;
						expander.link = currentPlaylist.link;

						expandedPlaylist = expander.addTracks(files, titles, descrs,
								trackTypes)
								.build();
					}
				}
			}

			// A cancel during the build takes precedence over its result.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);

			AudioService.onPlaylistExpanded(expandedPlaylist);
			
			if (expandedPlaylist != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction(BroadcastIntents.PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replacing the static playlist means a later save request writes the expanded
				// version.
				Podcast15766_PlaylistManager.currentPlaylist = expandedPlaylist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
						expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);

			}
			// Runs after the EXPANDED broadcast; the status then moves on to SAVING and then SAVED
			// or ERROR_SAVING.
			if (saveAfterExpanding)
			{
				savePlaylist(expandedPlaylist, filename);
			}

		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			Playlist currentPlaylist = getCurrentPlaylist();
			String filename = anIntent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
	 * busy worker at once. The cancel intent is still passed to super and queued, and
	 * onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (fileLoader != null)
			{
				fileLoader.state = LoadState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
