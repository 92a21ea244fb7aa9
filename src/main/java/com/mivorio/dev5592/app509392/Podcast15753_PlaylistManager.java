/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast. Each phase is recorded as a PlaylistStatus, both
 * in a volatile field and in SharedPreferences under the key "STATUS", so the static helpers can
 * check progress from any context. A successful load or expansion is stored in the static
 * currentPlaylist, and EXPAND and SAVE work on that copy, so they need a prior load or a
 * setCurrentPlaylist call. A cancel request is handled in onStartCommand on the main thread: it
 * marks the running loader and builder cancelled, and the worker checks for this after each step.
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

public class Podcast15753_PlaylistManager extends IntentService {

	//Actions monitored by the PlaylistManager.
	private static final String ACTION_LOAD = "com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.action.CANCEL";

	//Extras used to communicate with IntentService.
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS";

	//Broadcast actions to indicate Playlist download, save, etc. results.
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.broadcast.ERROR";

	private static final String PREFS_NAME = "com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager";
	/**
	 * Static, so it is shared by every instance of the service. It is replaced only by a
	 * successful load or expansion, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the worker thread and read by onDestroy and broadcastError, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only in onStartCommand and never cleared here, so it affects every later intent this
	 * instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Podcast15753_PlaylistManager() {
        super("Podcast15753_PlaylistManager");
    }
	
	
	
	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast15753_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing, and the
	 * stored timestamp is fresh enough. Example: with maxAge 86,400,000 and a file saved
	 * 90,000,000 ms before now, age exceeds maxAge, so the status becomes STALE and null is
	 * returned. A negative age, meaning the timestamp is ahead of the clock, is also STALE unless
	 * maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore == null) return null;
		try{
			// Taken before load, so age is measured from when the request began.
			long now = System.currentTimeMillis();
			fileStore.load(this, filename);
			if (!fileStore.isCancelled() && !fileStore.hasFailed()){
				long age = (now - fileStore.timestamp);
				if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
					playlist = fileStore.readPlaylist(/*context*/ this);
					setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
				}
				else setStatus(PlaylistStatus.STALE);
			}
			else if (fileStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		}
		catch (FileNotFoundException e){
			// This catch must come before the IOException catch, because FileNotFoundException is
			// a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it sees updates made by the service from another component.
	 * PlaylistStatus.valueOf throws IllegalArgumentException if the stored string names no
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

    static public String getPrefsPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and falls through to
	 * ERROR_SAVING with an error broadcast. A successful save returns early, so the tail runs only
	 * on rejection or IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore == null) return;
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field and the preference together, so the static is* queries and broadcastError
	 * report the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				// commit() writes synchronously, so the new status is on disk before the next step
				// or broadcast.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While the status is SAVING the loader is not marked cancelled, so a save in progress is left
	 * to finish; an expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {
		//Cancel any running load/save (except in SAVING state).
		if ((status != PlaylistStatus.SAVING)) {
			if ((fileStore != null) && (fileStore.isPending() || fileStore.isRunning())) {
				fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		//Cancel any expansion.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) return;
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to 24 hours (86,400,000 ms) only when the extra is absent;
			// createLoadIntent always supplies 0.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			if ((filename != null) && !"".equals(filename)){
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				//If cancel button pressed, don't broadcast results.
				if (cancelled || ((fileStore != null) && fileStore.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (loadedPlaylist != null){
					if (loadedPlaylist != null) {
						Intent brIntent = new Intent();
						brIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Kept so that later EXPAND and SAVE requests act on this playlist.
                        currentPlaylist = loadedPlaylist;   /*also keep the playlist in memory*/
						brIntent.putExtra(EXTRA_FILENAME, filename);
						brIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(brIntent);
					}
				}
				else {
					Intent brIntent = new Intent();
					brIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					brIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why.
					brIntent.putExtra(EXTRA_STATUS, status.name());
					brIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(brIntent);
				}

			}
			else {
				// A missing or empty filename is reported as ERROR_LOADING without touching the
				// loader.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = Podcast15753_PlaylistManager.currentPlaylist;
			// Expansion needs a current playlist; without one it fails before reading any extras.
			if (playlist == null){
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedPlaylist = null;
			String playlistId = playlist.id;
			// Each id defaults to 0 when absent, and Resources.getStringArray throws
			// NotFoundException for an invalid id, so callers must supply all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving. A null filename still passes, and savePlaylist
			// then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// A cancel that has already arrived stops the request before any resources are read.
			if (cancelled){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else{
				Resources resources = getResources();
				if (resources != null) {
					String[] files, titles, descriptions, trackTypes;
					// The builder takes the id and title. The remaining metadata is copied over,
					// and the tracks are built from four parallel string arrays.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (expander != null){
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
						expander.author = playlist.author;
						expander.link = playlist.link;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after build, so a cancel that arrives during track building is reported
			// instead of the result.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expandedPlaylist != null){
				setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before the broadcast goes out and before
                // currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent brIntent = new Intent();
					brIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the stored playlist, so a later SAVE writes the expanded version.
                    currentPlaylist = expandedPlaylist;
					brIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(brIntent);
				}
				// Runs after the EXPANDED broadcast, so receivers see EXPANDED first and then
				// SAVED or an error.
				if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null currentPlaylist ends in ERROR_SAVING and an error broadcast.
			savePlaylist(Podcast15753_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			//Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, not queued behind the worker. The
	 * flags it sets are what the worker's post-load and post-build checks observe.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())){
        	cancelled = true;
        	if (fileStore != null) fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
