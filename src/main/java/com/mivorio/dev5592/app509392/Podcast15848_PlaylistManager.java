/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND builds a full playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. LOAD and EXPAND store their result in the static
 * currentPlaylist, which EXPAND and SAVE then read, so an expand or save needs an earlier load or
 * a setCurrentPlaylist call. Every status change goes through setStatus, which keeps the status in
 * a field for broadcasts and in SharedPreferences for the static getStatus queries. Results go out
 * as local broadcasts, and CANCEL is handled in onStartCommand on the main thread by flagging and
 * stopping the active loader and builder.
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

public class Podcast15848_PlaylistManager extends IntentService
{
	/**
	 * Static, so it is shared by every instance of the service; LOAD and EXPAND replace it only on
	 * success, and getCurrentPlaylist and setCurrentPlaylist expose it to the rest of the package.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; change it only through setStatus so that the copy read by
	 * getStatus stays in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the loader of the latest load or save, so that CANCEL and onDestroy can mark it
	 * CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	/**
	 * Holds the builder of the latest expand, so that CANCEL and onDestroy can call cancel on it
	 * while addTracks is running.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Set by CANCEL and never cleared in this class; LOAD checks it after loading and EXPAND
	 * checks it before building.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Podcast15848_PlaylistManager()
	{
		super("Podcast15848_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before any intent is handled, because every broadcast in this class goes
		// through it.
		broadcastManager =
				LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)	// Don't interrupt a save in progress.
		{
			// If the file is being read or written, stop it.
			if (playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning()))
			{
				// Only a pending or running loader is marked; while SAVING it is left alone, but
				// the expander below is cancelled in either case.
				playlistFile.state =
						Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		// Stop any expanding that is still going on.
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// LOAD reads the file named by FILENAME and makes it the current playlist with a
			// PLAYLIST_LOADED broadcast; every other outcome ends in one of the failure broadcasts
			// below.
			if ("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME");
				
				// Get the maximum acceptable age of the file.
				long maxAge = intent.getLongExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// MAX_AGE defaults to 86400000 ms, which is 24 hours, when the extra is absent,
				// while buildLoadIntent passes 0. A null or empty filename fails at once with
				// ERROR_LOADING, and no file is opened.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked after loading returns, so a playlist read just
					// before a CANCEL is dropped and currentPlaylist keeps its old value.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Tell the activity that the playlist has been loaded.
						if (playlist != null)
						{
							Intent broadcastIntent =
									new Intent();
							
							broadcastIntent.setAction("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Assigned before the broadcast so that a receiver calling
							// getCurrentPlaylist already sees the new playlist.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent =
								new Intent();
						
						broadcastIntent.setAction("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// STATUS tells why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				
				// Read once into a local, so a setCurrentPlaylist call made elsewhere during the
				// expand cannot swap the template partway through.
				final Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist != null)
				{
					// Filename to save the expanded playlist under, if requested.
					String saveAsFilename = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME");

					// Get the IDs of the string arrays for the files, titles, descriptions and types.
					int filesResId = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", 0);
					// Each of the four resource IDs defaults to 0, which is no valid resource, so
					// getStringArray below throws Resources.NotFoundException unless the sender
					// supplies all four.
					int titlesResId = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String id = sourcePlaylist.id;

					// Needs SAVE_AFTER_EXPANDING true and a filename other than ""; a null
					// filename still passes here, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(saveAsFilename) && intent.getBooleanExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, sourcePlaylist.id);
					}
					else if (sourcePlaylist != null)
					{
						// Get access to the resources.
						Resources resources = getResources();
						if (resources != null)
						{
							// Create a playlist builder.
							playlistExpander =
									new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
			
							// The builder goes into the field before addTracks runs, so a CANCEL
							// that arrives meanwhile can reach it; id and title come through the
							// constructor, and the other metadata is copied below.
							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
								// Copy the settings over from the template playlist.
								playlistExpander.link = sourcePlaylist.link;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
		
								playlist =
										playlistExpander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}	
					}
					
					// The outcome is chosen in this order: an early cancel that was already
					// broadcast, a cancel during building, a built playlist, and otherwise
					// ERROR_EXPANDING, which covers null resources or a null build result.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported by the cancelled check above.
					}
					else if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null)
					{
						// AudioService is told with the expanded playlist, before currentPlaylist is
						// replaced below.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Let the audio service know that the current playlist is being replaced.
						AudioService.onPlaylistExpanded(playlist);
						
						// Tell the activity that the playlist has been expanded.
						if (playlist != null)
						{
							Intent broadcastIntent =
									new Intent();
							
							broadcastIntent.setAction("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced only after AudioService has been given the new playlist,
							// and just before PLAYLIST_EXPANDED goes out.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save runs on the same worker thread after the EXPANDED broadcast and
						// moves the status on to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfter)
							savePlaylist(playlist, saveAsFilename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVE writes the static current playlist; if none was ever loaded, expanded or
				// set, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME");
				savePlaylist(Podcast15848_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if ("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// CANCEL is acted on here because onStartCommand runs on the main thread at once,
			// while onHandleIntent would see it only after the running intent finishes.
			if ("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;

				if (playlistFile != null)
				{
					// Unlike onDestroy, we can't keep it on its feet until saving is complete.
					// We just have to stop it.
					playlistFile.state =
							Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				// stopSelf leads to onDestroy, which cancels the expander again only if it is
				// still pending or running.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String saveAsFilename)
	{
		// A null playlist, a null filename and an empty filename are all rejected with
		// ERROR_SAVING and an error broadcast that carries the filename only when it is non-null.
		if (playlist != null && saveAsFilename != null && !"".equals(saveAsFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing playlistFile while the status is SAVING is what makes onDestroy leave this
			// write alone.
			playlistFile =
					new Playlist.PlaylistLoader(playlist);

			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, saveAsFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(saveAsFilename);
				}
				catch (IOException e)
				{
					setStatus(PlaylistStatus.ERROR_SAVING);
					// The error broadcast names ERROR_SAVING and carries the filename, so
					// receivers can tell which save failed.
					e.printStackTrace();
					broadcastError(saveAsFilename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveAsFilename, null);
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		playlistFile =
				new Playlist.PlaylistLoader();

		if (playlistFile != null)
		{
			try
			{
				// The clock is read before the load, so age runs from when loading began. With
				// maxAge 86400000 and a file stamped two hours earlier, age is 7200000 and the
				// file is FRESH. Stamped 25 hours earlier, age is 90000000 and it is STALE. A
				// stamp in the future gives a negative age, which is also STALE, and a maxAge of 0
				// or less skips the check.
				long timestamp = System.currentTimeMillis();
			
				playlistFile.load(this, filename);
				
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// Figure out how old the file is.
					long ageMillis = timestamp - playlistFile.timestamp;
					
					// The file is stale when:
					// - there is a maxAge, and
					// - the file is older than maxAge, or
					// - the timestamp was not reliably recorded.
					if (maxAge <= 0 || (ageMillis >= 0 && ageMillis <= maxAge))
					{
						// Build the playlist object from it.
						playlist =
								playlistFile.readPlaylist(this);
						
						// FRESH is set and AudioService is told before returning, so both happen
						// even if LOAD then drops the playlist as cancelled.
						setStatus(PlaylistStatus.FRESH);
						
						// Give the audio service the news.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.hasFailed())
				{
					// A loader that was cancelled without failing sets no status here and yields
					// null, leaving the cancellation check in LOAD to report it.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// for NOT_FOUND to be reported.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		
		// Null for every outcome except FRESH, and the status field then tells which outcome it
		// was.
		return playlist;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent =
				new Intent();
		
		broadcastIntent.setAction("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Each error broadcast carries the current status name, which tells the receiver which
	 * operation failed and how; FILENAME and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent =
				new Intent();
		
		broadcastIntent.setAction("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix()
	{
		// Shared start of this service's action and broadcast names; the extras use a shorter
		// prefix without Podcast15848.
		return "com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist  = newPlaylist;
	}
	
	/** Build intent to start playlist loading. */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent =
				new Intent("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.action.LOAD", null, context, Podcast15848_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
		// Any maxAge of 0 or less makes loadPlaylist accept the file whatever its age.
		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 = load regardless of age.
		return intent;
	}
	
	/**
	 * Reads the status that setStatus stored, so other components can check progress without a
	 * reference to the service; it returns UNKNOWN if nothing is stored yet, and valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status =
				PlaylistStatus.UNKNOWN;

		SharedPreferences sp =
				context.getSharedPreferences("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager", Context.MODE_PRIVATE);

		if (sp != null)
		{
			if (sp.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Judged from the stored status, so it reflects the last setStatus call even from outside the
	 * service.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sp =
				getSharedPreferences("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager", Context.MODE_PRIVATE);

		if (sp != null)
		{
			SharedPreferences.Editor editor =
					sp.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Updates both the field that broadcastError reads and the stored copy that getStatus reads.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus("STATUS", status);
	}
}
