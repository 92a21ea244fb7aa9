/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step's PlaylistStatus is also written to a
 * private SharedPreferences file, so other components can poll progress through the static readers
 * without holding a service instance. Loading reads a saved file and rejects it when it is older
 * than a maximum age. Expanding rebuilds the static currentPlaylist with tracks from four
 * string-array resources and can then save it. A cancel intent is handled on the main thread in
 * onStartCommand, which sets volatile flags that the worker checks after each stage.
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

public class Podcast15754_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts use acm_pfx, which getActionPrefix exposes so receivers can match
	 * them; extras use the shorter acm_extra_pfx.
	 */
	private static final String acm_pfx = "com.mivorio.dev5592.app509392.Podcast15754.PlaylistManager.";
	private static final String acm_extra_pfx = "com.mivorio.dev5592.app509392.PlaylistManager.";

	private static final String acm_ACTION_BROADCAST_PLAYLIST_LOADED = acm_pfx + "broadcast.PLAYLIST_LOADED";
	private static final String acm_ACTION_BROADCAST_PLAYLIST_NOT_LOADED = acm_pfx + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String acm_ACTION_BROADCAST_PLAYLIST_SAVED = acm_pfx + "broadcast.PLAYLIST_SAVED";
	private static final String acm_ACTION_BROADCAST_PLAYLIST_EXPANDED = acm_pfx + "broadcast.PLAYLIST_EXPANDED";
	private static final String acm_ACTION_BROADCAST_ERROR = acm_pfx + "broadcast.ERROR";

	private static final String acm_ACTION_EXPAND = acm_pfx + "action.EXPAND";
	private static final String acm_ACTION_LOAD = acm_pfx + "action.LOAD";
	private static final String acm_ACTION_SAVE = acm_pfx + "action.SAVE";
	private static final String acm_ACTION_CANCEL = acm_pfx + "action.CANCEL";

	private static final String acm_EXTRA_FILENAME = acm_extra_pfx + "extra.FILENAME";
	private static final String acm_EXTRA_FILES_RESID = acm_extra_pfx + "extra.FILES_RES_ID";
	private static final String acm_EXTRA_TITLES_RESID = acm_extra_pfx + "extra.TITLES_RES_ID";
	private static final String acm_EXTRA_DESCRIPTIONS_RESID = acm_extra_pfx + "extra.DESCRIPTIONS_RES_ID";
	private static final String acm_EXTRA_TRACKTYPES_RESID = acm_extra_pfx + "extra.TRACK_TYPES_RES_ID";
	private static final String acm_EXTRA_MAX_AGE_MILLISECS = acm_extra_pfx + "extra.MAX_AGE_MILLISECS";
	private static final String acm_EXTRA_SAVE_AFTER_EXPANDING = acm_extra_pfx + "extra.SAVE_AFTER_EXPANDING";
	private static final String acm_EXTRA_STATUS = acm_extra_pfx + "extra.STATUS";  
	private static final String acm_EXTRA_PLAYLIST_ID = acm_extra_pfx + "extra.PLAYLIST_ID";
	 
	// Preferences file and key holding the status
	private static final String acm_PLAYLISTMANAGER_TAG = "com.mivorio.dev5592.app509392.Podcast15754.PlaylistManager";
	private static final String acm_STATUS_PREF = "STATUS"; 
	
	/**
	 * Created in onCreate, so every broadcast helper relies on onCreate having run before
	 * onHandleIntent.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;	
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * In-memory copy of the last status; broadcastError and broadcastPlaylistNotLoaded send its
	 * name as the STATUS extra, so setStatus must run before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives one service instance; a successful load or expand sets it, and the
	 * expand and save actions read it.
	 */
	private static Playlist currentPlaylist;
	
	public Podcast15754_PlaylistManager() {
		super("Podcast15754_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so the file is accepted however
	 * old it is. A load intent without this extra falls back to 86400000 ms in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(acm_ACTION_LOAD, null, context,
						Podcast15754_PlaylistManager.class);
		intent.putExtra(acm_EXTRA_FILENAME, playlistFileName);
		intent.putExtra(acm_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled; the status then tells
	 * which. On success AudioService is told before onHandleIntent broadcasts.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before loading, so the age is measured against the start of the request.
				final long dateCreated = System.currentTimeMillis();
				this.loader.load(this, playlistFileName);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long ageMillisecs = dateCreated - this.loader.timestamp;
					// Example: with a max age of 86400000 and a timestamp 90000000 ms old, the age
					// exceeds the limit and the status is STALE. A timestamp in the future gives a
					// negative age, which is also STALE.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else {
						result = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (this.loader.hasFailed()) {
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
		return result;
	}
	
	/**
	 * Returns UNKNOWN when the key was never written. Enum valueOf throws IllegalArgumentException
	 * if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				Podcast15754_PlaylistManager.acm_PLAYLISTMANAGER_TAG,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Podcast15754_PlaylistManager.acm_STATUS_PREF))
			result = PlaylistStatus.valueOf(prefs.getString(
					Podcast15754_PlaylistManager.acm_STATUS_PREF,
					PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	public static String getActionPrefix() { return acm_pfx; }
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty file name, or an IOException from save, ends in ERROR_SAVING plus an error
	 * broadcast. A successful save returns early, so the error tail runs only on failure.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if (this.loader == null)
				return;
			try {
				this.loader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistFileName);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);		
	}
	
	/**
	 * Writes both the field and the preference; commit writes synchronously, so the new value is
	 * persisted before this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(acm_STATUS_PREF, status);
	}

	private void broadcastSaved(String playlistFileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(acm_ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(acm_EXTRA_FILENAME, playlistFileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(
				acm_PLAYLISTMANAGER_TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The filename and playlist ID extras are added only when they are non-null.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(acm_ACTION_BROADCAST_ERROR); 
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(acm_EXTRA_STATUS, status.name());
		if (playlistFileName != null)
			broadcastIntent.putExtra(acm_EXTRA_FILENAME, playlistFileName);
		if (playlistId != null)
			broadcastIntent.putExtra(acm_EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() { return Podcast15754_PlaylistManager.currentPlaylist; }

	/**
	 * These helpers read the persisted status, not the field, so they reflect the last state any
	 * instance wrote.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Podcast15754_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Podcast15754_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Podcast15754_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while the status is SAVING; otherwise a pending or running load or
	 * build is cancelled before the service goes away.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (this.playlistBuilder != null && (this.playlistBuilder.isPending()
				|| this.playlistBuilder.isRunning()))
			this.playlistBuilder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (acm_ACTION_LOAD.equals(action)) {
				// LOADING is stored first so that pollers see the request before the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(acm_EXTRA_FILENAME);
				// Without the extra, a loaded playlist may be at most one day old.
				final long maxAgeMillisecs = intent.getLongExtra(acm_EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
				// if cancelled, then exit this one.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
						(this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				// A null result here means stale, missing or failed; the NOT_LOADED broadcast
				// carries the status that says which.
				if (playlist == null)
					broadcastPlaylistNotLoaded(playlistFileName);
				else
					if (playlist != null)
						boradcastPlaylistLoaded(playlist, playlistFileName);
			}
			else if (acm_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				Playlist originalPlaylist = currentPlaylist;
				// Expanding needs an earlier load or expand to have set currentPlaylist.
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = originalPlaylist.id;
				
				final int filesResId = intent.getIntExtra(acm_EXTRA_FILES_RESID, 0);
				final int titlesResId = intent.getIntExtra(acm_EXTRA_TITLES_RESID, 0);
				final int descriptionsResId = intent.getIntExtra(acm_EXTRA_DESCRIPTIONS_RESID, 0);
				final int trackTypesResId = intent.getIntExtra(acm_EXTRA_TRACKTYPES_RESID, 0);
				boolean saveAfterExpanding = false;
				String playlistFileName = intent.getStringExtra(acm_EXTRA_FILENAME);
				// The flag is read only when the name is not the empty string. A null name still
				// reads it, and savePlaylist then reports ERROR_SAVING for that name.
				if (!"".equals(playlistFileName))
					saveAfterExpanding = intent.getBooleanExtra(acm_EXTRA_SAVE_AFTER_EXPANDING, false);
				// cancelled is never reset, so once a cancel arrives, every expand or load still
				// queued in this instance ends as cancelled.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (originalPlaylist != null) { 
					Resources res = getResources();
					if (res != null) {
						this.playlistBuilder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
						if (this.playlistBuilder != null) {
							// Each of the four resource IDs must name a string array:
							// Resources.getStringArray throws Resources.NotFoundException
							// otherwise, including for the default 0.
							final String[] filesList = res.getStringArray(filesResId);
							final String[] titlesList = res.getStringArray(titlesResId);
							final String[] descriptionsList = res.getStringArray(descriptionsResId);
							final String[] trackTypesList = res.getStringArray(trackTypesResId);
							this.playlistBuilder.author = originalPlaylist.author;
							this.playlistBuilder.imageUrl = originalPlaylist.imageUrl;
							this.playlistBuilder.description = originalPlaylist.description;
							this.playlistBuilder.author = originalPlaylist.author;							
							result = this.playlistBuilder.addTracks(filesList, titlesList, descriptionsList, trackTypesList).build();
						}
					}
				}
				// if cancelled, then exit this one.
				if ((this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (result == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// EXPANDED is stored before the notifications; when saving follows, savePlaylist
				// moves the status on to SAVING and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist. The broadcast also carries the expanded
				// one, which also becomes currentPlaylist.
				AudioService.onPlaylistExpanded(result);
				if (result != null)
					broadcastPlaylistExpanded(result);
				if (saveAfterExpanding)
					savePlaylist(result, playlistFileName);
			}			
			else if (acm_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String playlistFileName = intent.getStringExtra(acm_EXTRA_FILENAME);
				// A null currentPlaylist, for example before any load, ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFileName);
			}			
			else if (acm_ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistNotLoaded(String playlistFileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(acm_ACTION_BROADCAST_PLAYLIST_NOT_LOADED); 
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(acm_EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(acm_EXTRA_FILENAME, playlistFileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void boradcastPlaylistLoaded(Playlist playlist, String playlistFileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(acm_ACTION_BROADCAST_PLAYLIST_LOADED); 
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see the
		// new playlist.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(acm_EXTRA_FILENAME, playlistFileName);
		broadcastIntent.putExtra(acm_EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(acm_ACTION_BROADCAST_PLAYLIST_EXPANDED); 
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with the loaded broadcast, currentPlaylist changes before receivers are notified.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(acm_EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (acm_ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				// stop loading
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				// stop expanding
				if (this.playlistBuilder != null)
					this.playlistBuilder.cancel();
				// kill service
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
