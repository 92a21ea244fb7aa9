/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast. Load reads a file and may reject it as stale; expand builds a
 * new playlist from the loaded one plus track data taken from string-array resources, and can then
 * save it; save writes the loaded playlist to a file. The static loadedPlaylist carries the result
 * from one request to the next, so expand and save act on whatever the last load or expand
 * produced. Each status change is also written to shared preferences, so other components can read
 * it through the static helpers.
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

public class Podcast34914_PlaylistManager extends IntentService
{
	private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app509392.";
	private static final String PREFS_NAME = EXTRA_PREFIX + "Podcast34914.PlaylistManager";
	private static final String KEY_PREFIX = EXTRA_PREFIX + "Podcast34914.PlaylistManager.";

	// Constants for external intents
	private static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
	private static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_CONTENT_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_CONTENT_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_CONTENT_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_CONTENT_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

	// Broadcast events sent when operations end (loading, expanding,
	// saving), either successful or not
	private static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Static so it outlives this service instance, which the system destroys once its queue is
	 * empty; a later expand or save intent finds the playlist here.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Mirrors the last value stored by setStatus; volatile because onStartCommand and onDestroy
	 * run on the main thread while onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save, so the cancel path and onDestroy can reach it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask = null;
	private volatile Playlist.PlaylistBuilder expandTask = null;
	/**
	 * Set by a cancel intent on the main thread and checked by the worker after a load and before
	 * a build.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Every status change goes through here, so the field and the stored copy match;
	 * sendErrorBroadcast reads the field, so callers set the status first.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences appPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != appPrefs)
		{
			SharedPreferences.Editor editor = appPrefs.edit();
			if (null != editor)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after the following
				// broadcast already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the stored status for callers outside the service and returns UNKNOWN when nothing has
	 * been stored yet; the stored text must be a PlaylistStatus constant name, or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences appPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return null != appPrefs && appPrefs.contains("STATUS")
				? PlaylistStatus.valueOf(appPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
	}

	// Intent that loads the playlist from the given file, regardless of its age
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast34914_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
		// An age of 0 disables the staleness check in loadPlaylist, which applies only when
		// maxAgeMillis is positive.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Podcast34914_PlaylistManager()
	{
		super("Podcast34914_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent would reach it only
			// after the running request finishes; setting the flags lets the worker notice
			// mid-request.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (null != fileTask)
				{
					fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (null != expandTask)
				{
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent has no branch for it and does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop any unfinished load or build, but leave a running save alone
		if (PlaylistStatus.SAVING != status && null != fileTask && (fileTask.isPending() || fileTask.isRunning()))
		{
			fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (null != expandTask && (expandTask.isPending() || expandTask.isRunning()))
		{
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Default maximum age is one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty file name skips loading and ends in ERROR_LOADING.
				if (null != fileName && !"".equals(fileName))
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

					// If the service or either the file or build task was
					// cancelled, report the load as cancelled.

					boolean cancelNow = false;
					// A cancelled load returns null with the status still LOADING, so this check
					// must come before the null test below, or a cancel would be reported as a
					// failed load.
					if (cancelled)
					{
						cancelNow = true;
					}
					else if (null != fileTask && fileTask.isCancelled())
					{
						cancelNow = true;
					}
					else if (null != expandTask && expandTask.isCancelled())
					{
						cancelNow = true;
					}
					if (cancelNow)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fileName, null);
						return;
					}

					if (null != playlist)
					{
						// Send broadcast message for successful load
						if (null != playlist)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored so later expand and save requests, and getLoadedPlaylist
							// callers, use this playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Send broadcast message for failed load
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why the load gave nothing, such as NOT_FOUND,
						// STALE or ERROR_LOADING as set by loadPlaylist.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String expandPlaylistId = null;
				// Expanding starts from the static playlist, so it needs an earlier successful
				// load or expand in this process.
				Playlist expandPlaylist = loadedPlaylist;
				if (expandPlaylist != null)
				{
					expandPlaylistId = expandPlaylist.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, expandPlaylistId);
					return;
				}
				// All four array ids must be supplied: a missing extra gives 0, which names no
				// resource, and getStringArray then throws Resources.NotFoundException.
				int contentFilesResId = intent.getIntExtra(EXTRA_CONTENT_FILES_RES_ID, 0);
				int contentTitlesResId = intent.getIntExtra(EXTRA_CONTENT_TITLES_RES_ID, 0);
				int contentDescriptionsResId = intent.getIntExtra(EXTRA_CONTENT_DESCRIPTIONS_RES_ID, 0);
				int contentTrackTypesResId = intent.getIntExtra(EXTRA_CONTENT_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				boolean saveAfterExpanding = false;
				// A null file name passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
				{
					saveAfterExpanding = true;
				}

				// Check for cancellation before expanding. The build itself
				// can be cancelled through ACTION_CANCEL.
				Playlist expandedPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, expandPlaylist.id);
					return;
				}
				else if (null != expandPlaylist)
				{
					Resources r = getResources();
					if (null != r)
					{
						// The builder is stored in a field before building, so a cancel intent can
						// stop it while build runs.
						expandTask = new Playlist.PlaylistBuilder(expandPlaylist.id, expandPlaylist.title);
						if (null != expandTask)
						{
							String[] contentFiles = r.getStringArray(contentFilesResId);
							String[] contentTitles = r.getStringArray(contentTitlesResId);
							String[] contentDescriptions = r.getStringArray(contentDescriptionsResId);
							String[] contentTrackTypes = r.getStringArray(contentTrackTypesResId);
							// Metadata is copied from the loaded playlist; the tracks passed in
							// come from the four resource arrays.
							expandTask.description = expandPlaylist.description;
							expandTask.author = expandPlaylist.author;
							expandTask.imageUrl = expandPlaylist.imageUrl;
							expandTask.link = expandPlaylist.link;
							expandedPlaylist = expandTask.addTracks(contentFiles, contentTitles, contentDescriptions, contentTrackTypes).build();
						}
					}
				}

				// If build task was cancelled, report it and return
				if (expandTask != null && expandTask.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, expandPlaylist.id);
					return;
				}

				if (null != expandedPlaylist)
				{
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Send broadcast message for successful build
					if (null != expandedPlaylist)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later save writes
						// the expanded version.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Save the playlist if built successfully and saving
					// was requested.
					if (saveAfterExpanding)
					{
						// Runs on this worker right after the expanded broadcast, under the file
						// name from the expand intent.
						savePlaylist(expandedPlaylist, fileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Send broadcast message for failed build
					sendErrorBroadcast(null, expandPlaylist.id);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expand left in loadedPlaylist; if there is none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
			}
		}
	}

	/**
	 * Sends BROADCAST_ERROR carrying the current status, adding the file name and playlist id only
	 * when they are not null.
	 */
	private void sendErrorBroadcast(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent(); 
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName) broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
		if (null != playlistId) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Writes the playlist through a loader that wraps it; a null playlist, a null or empty name,
	 * or an IOException from save counts as a failure. Success sets SAVED and broadcasts the file
	 * name.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean fault = true;
		if (null != playlist && null != fileName && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in fileTask so onDestroy can see it; onDestroy leaves it running while the
			// status is SAVING.
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (null == fileTask)
			{
				// Should never happen
				return;
			}
			try
			{
				fileTask.save(this, fileName);
				fault = false;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Report a failed save
		if (fault)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVED);

		// Send broadcast message for successful save
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the file is
	 * fresh enough; otherwise it returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();
		boolean fault = false;
		boolean stale = false;
		if (null != fileTask)
		{
			try
			{
				// The time is taken before loading, so a slow load does not count against the
				// file's age.
				long now = System.currentTimeMillis();
				fileTask.load(this, fileName);
				if (!fileTask.isCancelled() && !fileTask.hasFailed())
				{
					long timePassed = now - fileTask.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// timePassed exceeds the limit and the file is stale; a timestamp after now
					// gives a negative timePassed and is stale too.
					if (maxAgeMillis > 0 && (timePassed < 0 || timePassed > maxAgeMillis))
					{
						stale = true;
					}
					else
					{
						playlist = fileTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (fileTask.hasFailed())
				{
					fault = true;
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				fault = true;
			}
		}
		// A load that was cancelled but did not fail sets neither flag and keeps the status
		// LOADING; onHandleIntent turns that into CANCELLED_LOADING.
		if (fault)
		{
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		if (stale)
		{
			setStatus(PlaylistStatus.STALE);
		}
		return playlist;
	}

	public static String getKeyPrefix()
	{
		return KEY_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// An expand counts as loading here.
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// An expand counts as saving too, since it may end with a save.
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
}
