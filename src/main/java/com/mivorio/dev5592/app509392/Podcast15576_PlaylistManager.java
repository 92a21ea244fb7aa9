/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The intent action picks a branch of
 * onHandleIntent: loading reads a file through Playlist.PlaylistLoader, expanding rebuilds the
 * current playlist with tracks from string-array resources through Playlist.PlaylistBuilder, and
 * saving writes a playlist back through a PlaylistLoader. The static currentPlaylist passes data
 * between steps: a successful load or expansion replaces it, and expand and save read it, so they
 * only work after a load or a setCurrentPlaylist call. Each status change is also written to
 * SharedPreferences, so the static status helpers can report progress to other components. A
 * cancel intent is handled in onStartCommand, outside the work queue, by flagging the running
 * loader or builder.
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

public class Podcast15576_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name, so the status must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save so that a cancel or onDestroy can mark it
	 * CANCELLED while the worker thread is inside it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	private static final String STATUS = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev5592.app509392.Podcast15576.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev5592.app509392.Podcast15576.PlaylistManager.";
	
	// actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// action extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app509392.PlaylistManager.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; 
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Shared by every instance and by callers through getCurrentPlaylist; within this class it is
	 * replaced only after a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Builds an explicit LOAD intent for this service; without the zero set below, onHandleIntent
	 * would fall back to a one-day maximum age.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i;
		i = new Intent(ACTION_LOAD, null, context, Podcast15576_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// 0 means the playlist is never treated as stale
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}

	public Podcast15576_PlaylistManager() {
		super("Podcast15576_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status persisted by setStatus, which stores it as an enum name so valueOf turns it
	 * back into the constant; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) s = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the worker's progress even from a
	 * component that holds no reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked CANCELLED unless the status is
		// SAVING, so a save in progress is left to finish; a pending or running builder is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) 
			if (playlistLoader.isPending() || playlistLoader.isRunning()) 
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (playlistExpander != null)
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		super.onDestroy();	
	}
	
	/**
	 * Updates both the in-memory field and the persisted copy; commit writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor =  prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Sends the current status name as the reason, plus whichever of filename and playlist id is
	 * known; receivers tell a load, expand or save failure apart by that status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename		!= null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId		!= null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
	 * playlist is wrapped in a new PlaylistLoader, which becomes the tracked loader, and saved,
	 * ending in SAVED with a saved broadcast or in ERROR_SAVING with an error broadcast on
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error.
	 * On cancel the status is left as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// The time is read before the load, so the age below is measured from the start of
				// the request.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null;
				long age = now - playlistLoader.timestamp;
				// A maxAge of 0 or less turns the check off; otherwise a timestamp in the future
				// (negative age) or older than maxAge counts as stale, e.g. with the default
				// 86,400,000 ms a file stamped 90,000,000 ms before the request gives STALE.
				if (maxAge > 0 && (age < 0 || age > maxAge)) { 
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Initialise AudioService with the newly loaded playlist
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs onHandleIntent for one intent at a time, so a cancel handled there
		// would only run after the current job ends; acting here on the calling thread reaches the
		// loader or builder that is working now. The cancel intent is still passed to super and
		// later reaches onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();  
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// extract info from the intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age defaults to one day: 24 × 60 × 60000 =
				// 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60000L);
				
				// A null or empty filename ends the request with ERROR_LOADING before any loader
				// is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				
				// Cancellation is checked before the null result because a cancelled load also
				// returns null with the status still LOADING; this turns it into CANCELLED_LOADING
				// and an error broadcast instead of a not-loaded broadcast.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 										// see if loading was cancelled
				|| (playlistExpander != null && playlistExpander.isCancelled())) { 										
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
				if (loadedPlaylist == null) {					
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
					return;
				}

				// broadcast loaded message
				if (loadedPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only on success, so a failed, stale or
					// cancelled load leaves the previous playlist in place.
					currentPlaylist = loadedPlaylist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcaster.sendBroadcast(loadedIntent);		
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expansion starts from currentPlaylist; if none is set it ends with
				// ERROR_EXPANDING and an error broadcast that carries neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist != null) {
					String sourcePlaylistId = sourcePlaylist.id;
					
					int filesResId = 		intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = 		intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = 		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = 		intent.getStringExtra(EXTRA_FILENAME);
					// The save flag is read only when the filename is not the empty string; a null
					// filename still reads the flag, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpansion = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					Playlist expandedPlaylist = null;
	
					// A cancel that arrives before the builder exists is caught by this flag; one
					// that arrives while tracks are being added is caught by the builder check
					// after the build.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null){
						Resources resources = getResources();
						if (resources != null) {
							// Stored in playlistExpander so that a cancel or onDestroy can reach
							// the builder while it works.
							playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								// get arrays from arrays.xml
								String[] files = resources.getStringArray(filesResId);		  		
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copies the playlist details, so the expanded playlist keeps the
								// same description, author, image and link.
								playlistExpander.description 		= sourcePlaylist.description;
								playlistExpander.author 		= sourcePlaylist.author;
								playlistExpander.imageUrl 	= sourcePlaylist.imageUrl;
								playlistExpander.link 		= sourcePlaylist.link;
	
								// execute the playlist expansion
								expandedPlaylist = playlistExpander.addTracks(files, titles, descs, trackTypes).build();
								
							}
						}
					}
					
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId); 
						return;
					}
					// On success the audio service is told first, then the shared playlist is
					// replaced and the expanded broadcast sent; an optional save follows, moving
					// the status on to SAVING and then to SAVED or ERROR_SAVING with its own
					// broadcast.
					if (expandedPlaylist != null) {								// shouldn't get here when playlistExpansion was cancelled
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// broadcast expanded message
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);	
						}
						if (saveAfterExpansion) savePlaylist(expandedPlaylist, filename);
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);		
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);		
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the shared playlist; savePlaylist sets SAVING again and turns a missing
				// playlist or filename into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}	
}
