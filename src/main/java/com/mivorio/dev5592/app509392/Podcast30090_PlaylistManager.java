/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on the worker thread in onHandleIntent, while CANCEL is caught earlier in onStartCommand on the
 * main thread so it can interrupt the job in progress. Each step records a PlaylistStatus through
 * setStatus, which keeps it in a field and also commits it to SharedPreferences, so the static
 * getStatus helpers can answer without a running instance. Outcomes go out as local broadcasts
 * carrying the file name, the playlist id or the status name. The loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND and SAVE read, so both end in an error status
 * unless an earlier LOAD or setCurrentPlaylist has filled it.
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

public class Podcast30090_PlaylistManager extends IntentService {
	
	/**
	 * Incoming request actions; each begins with the string getActionPrefix returns.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.action.CANCEL";
	/**
	 * Extra keys shared by the request intents and the result broadcasts; EXTRA_STATUS is written
	 * only into broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS";

	/**
	 * Result actions, package-visible so receivers can filter on them; they are sent through
	 * LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.broadcast.ERROR";
	
	/**
	 * SharedPreferences file and key holding the last status name, written by saveStatus and read
	 * by getStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager";
	private static final String PROP_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent uses them on the worker thread. cancelled is only ever set to true, so after
	 * a CANCEL every later LOAD or EXPAND handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set in onCreate; every broadcast helper needs it to be non-null.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives this service instance and is shared in this process through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Podcast30090_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Podcast30090_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Every ACTION_ constant, incoming and broadcast, begins with this string, so a receiver can
	 * match all of them by prefix; the EXTRA_ keys use a different prefix and do not match.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.";
	}
	
	/**
	 * Sends ACTION_ERROR with the current status name so receivers can tell which step failed or
	 * was cancelled; the filename and playlist id are attached only when they are non-null.
	 */
	private void broadcastError(final String baseFilename, final String playlistId) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction(ACTION_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (baseFilename != null) {
			resultIntent.putExtra(EXTRA_FILENAME, baseFilename);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);		
	}

	private void broadcastPlaylistSaved(final String baseFilename) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction(ACTION_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, baseFilename);
		broadcastManager.sendBroadcast(resultIntent);		
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While the status is SAVING the store is left alone so a save in progress can finish; in any
	 * other status a pending or running store is marked CANCELLED directly. The expander is
	 * cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{
		// if we're in the middle of saving, just let it happen
		if (status != PlaylistStatus.SAVING)
		{
			// cancel loading or saving
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		// cancel expanding
		if (playlistExpander != null  && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String baseFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86400 * 1000 = 86,400,000 ms, which fits in an int before
				// widening to long. createLoadIntent passes 0L instead, which turns off the age
				// check in loadPlaylist.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400 * 1000); // default max age is 1 day
				// A null or empty name fails before any store is created; when it is null the
				// error broadcast carries no filename.
				if (baseFilename == null || "".equals(baseFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(baseFilename, null);
					return;
				}
				Playlist playlist = loadPlaylist(baseFilename, maxAgeMilliseconds);
				// Checked after loading returns, so a cancel that arrived mid-load wins even when
				// a playlist was read, and currentPlaylist is then left unchanged.
				if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(baseFilename, null);
					return;
				}
				if (playlist != null) {
					handlePlaylistLoaded(playlist, baseFilename);
				} else {
					final Intent resultIntent = new Intent();
					resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// put the status into the intent
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, baseFilename);
					broadcastManager.sendBroadcast(resultIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once into a local, so a setCurrentPlaylist from another thread during
				// expansion does not change which playlist is expanded.
				final Playlist playlistToBeExpanded = currentPlaylist;
				if (playlistToBeExpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistToBeExpandedId = playlistToBeExpanded.id;
				// Each extra must be a string-array resource id; the default 0 names no resource.
				final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String baseFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces saving off. A null one still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (("".equals(baseFilename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist playlist = null;
				// A CANCEL that arrived before this intent was handled stops the expansion before
				// any resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToBeExpandedId);
					return;
				}
				else if (playlistToBeExpanded != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// create a playlist builder that will expand the partial playlist
						playlistExpander = new Playlist.PlaylistBuilder(playlistToBeExpanded.id, playlistToBeExpanded.title);
						if (playlistExpander != null) {
							final String[] filesArray = resources.getStringArray(files);
							final String[] titlesArray = resources.getStringArray(titles);
							final String[] descriptionsArray = resources.getStringArray(descriptions);
							final String[] trackTypesArray = resources.getStringArray(trackTypes);
							
							// copy the existing track data over from the partial playlist
							playlistExpander.description = playlistToBeExpanded.description;
							playlistExpander.author = playlistToBeExpanded.author;
							playlistExpander.imageUrl = playlistToBeExpanded.imageUrl;
							playlistExpander.link = playlistToBeExpanded.link;
							
							// expand the playlist with the supplied file arrays and create a completed playlist
							playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				// onStartCommand or onDestroy may have cancelled the expander while addTracks ran;
				// that case is reported as a cancel and the built playlist is discarded.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToBeExpandedId);
					return;
				}
				if (playlist != null) {
					// AudioService is told first, then currentPlaylist is replaced and
					// ACTION_PLAYLIST_EXPANDED sent, and only after that is the file written, so a
					// failed save still leaves the expanded playlist current.
					setStatus(PlaylistStatus.EXPANDED);
					// This is given the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						handlePlaylistExpanded(playlist);
					}
					if (saveAfterExpanding) {
						// store the newly updated playlist back into the original baseFilename
						savePlaylist(playlist, baseFilename);						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToBeExpandedId);
					return;
				}					
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist runs so that onDestroy, if it runs meanwhile,
				// leaves the store alone; a null currentPlaylist or filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));				
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as an intent arrives, ahead of the queue, which is why
		// CANCEL is handled here and not in onHandleIntent. The CANCEL intent is still passed to
		// super and queued, but onHandleIntent has no branch for it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * currentPlaylist is replaced before the broadcast goes out, so a receiver that calls
	 * getCurrentPlaylist on ACTION_PLAYLIST_LOADED gets the new playlist.
	 */
	private void handlePlaylistLoaded(final Playlist playlist, final String baseFilename) {
		if (playlist == null)
			return;
		// create an intent to indicate the loading of the new playlist
		final Intent resultIntent = new Intent();
		resultIntent.setAction(ACTION_PLAYLIST_LOADED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		Podcast30090_PlaylistManager.setCurrentPlaylist(playlist);
		// put the id of the new playlist into the intent
		resultIntent.putExtra(EXTRA_FILENAME, baseFilename);
		resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * Same order as handlePlaylistLoaded, but the broadcast carries only the playlist id because
	 * no file was read.
	 */
	private void handlePlaylistExpanded(final Playlist playlist) {
		if (playlist == null)
			return;
		// create an intent to indicate the expanding of the playlist
		final Intent resultIntent = new Intent();
		resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		Podcast30090_PlaylistManager.setCurrentPlaylist(playlist);
		// put the id of the new playlist into the intent
		resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(resultIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Builds a LOAD request with max age 0, so the stored file is accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String baseFilename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30090_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, baseFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no max age
		return intent;
	}

	/**
	 * Returns a playlist only when the store loaded without cancel or failure and the file is
	 * young enough; otherwise it returns null and leaves the reason in status. Example: maxAge
	 * 86,400,000 with a timestamp two days old gives an age of 172,800,000, which is greater than
	 * maxAge, so the status is STALE and the result null. A timestamp in the future gives a
	 * negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(final String baseFilename, final long maxAge) {
		Playlist newPlaylist = null;
		// instantiate a new playlist store
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// open the baseFilename and store the contents
	    		final long now = System.currentTimeMillis();
				playlistStore.load(this, baseFilename);
				// If the store was cancelled without failing, status stays LOADING and
				// onHandleIntent reports the cancel.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
									
					long playlistAge = now - playlistStore.timestamp;
					
					// check whether the playlist is too old to use
					if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// playlist is recent enough, build a playable playlist from it
						newPlaylist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}				
			}
	    	catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
	    	}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);					
	    	}
		}
		return newPlaylist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename up front with ERROR_SAVING. Otherwise it
	 * replaces playlistStore with a store wrapping the playlist, so onDestroy sees that store
	 * while the status is SAVING, and it reports SAVED or ERROR_SAVING by broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String baseFilename) {
		if (playlist == null || baseFilename == null || "".equals(baseFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(baseFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// instantiate a playlist store holding the playlist
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore != null) {
			try {
				// save the playlist to the baseFilename
				playlistStore.save(this, baseFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(baseFilename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);					
				broadcastError(baseFilename, null);
			}
		}		
	}
	
	/**
	 * Reads the persisted status, so it works from any context whether or not the service is
	 * running; it gives UNKNOWN when nothing was stored. PlaylistStatus.valueOf throws if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences mSettings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (mSettings != null)
			if (mSettings.contains(PROP_STATUS))
				playlistStatus = PlaylistStatus.valueOf(mSettings.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	/**
	 * The field feeds the broadcasts and onDestroy of this instance; the persisted copy feeds the
	 * static queries.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;		
		saveStatus(PROP_STATUS, playlistStatus);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);  
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);  
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);  
	}
	
	/**
	 * commit writes synchronously on the calling thread, so a getStatus call right after setStatus
	 * sees the new value.
	 */
	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences mSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (mSettings != null) {
			SharedPreferences.Editor editor = mSettings.edit();
			if (editor != null) {
				// save the status to shared preferences
				editor.putString(key, value.name());
				editor.commit();				
			}
		}		
	}

}
