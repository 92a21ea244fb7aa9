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

/**
 * {@link IntentService} that loads, expands and saves playlists and reports the results
 * through local broadcasts.
 */
public class Podcast40158_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives one intent and one service instance; LOAD sets it, EXPAND
	 * and SAVE read it, and the static accessors expose it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never reset, so it holds for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * setStatus also persists this value, so other components can read it through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast40158_PlaylistManager() {
		super("Podcast40158_PlaylistManager");
	}

	/**
	 * Creates an {@link android.content.Intent} that can be started to load the playlist from the
	 * specified file, without a maximum age.
	 *
	 * @param context	Context used to create the intent
	 * @param filename	Name of the playlist file
	 * @return {@link Intent} that can be started using {@link android.content.Context#startService(android.content.Intent)}
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent result = new Intent("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.action.LOAD", null, context, Podcast40158_PlaylistManager.class);
		result.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 means loadPlaylist treats the file as fresh whatever its age.
		result.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Returns the playlist only when it is fresh. Stale, missing, unreadable or cancelled loads
	 * return null. A cancelled load leaves the status unchanged; one where the loader reports an
	 * error sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long cacheMaxAgeMillis){
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader != null){
			try{
				long start =  System.currentTimeMillis();
				loader.load(this, filename);
				
				if(!(loader.isCancelled() || loader.hasFailed())){
					// Age is measured from just before open. A timestamp later than start gives a
					// negative age, which counts as stale unless the max age is zero or less.
					// Example: with a max age of 86400000 and a file written 90000000 ms before
					// start, the result is STALE.
					long age = start - loader.timestamp;
					// A max age of zero or less means the playlist never goes stale
					if(cacheMaxAgeMillis <= 0 || (age >= 0 && age <= cacheMaxAgeMillis)){
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the LOAD handler stores it as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						// The playlist is not read, so the handler broadcasts PLAYLIST_NOT_LOADED
						// with status STALE.
						return playlist;
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException nfe){
				// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe){
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Get the status of the playlist manager saved in {@link SharedPreferences}
	 * @param context {@link ContextWrapper} used to load preferences for saved status
	 * @return The saved status, or {@link PlaylistStatus#UNKNOWN} if no status has been saved
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Uses the same file and key as saveStatus. The value outlives the process, so a status
		// saved before the process ended can still be read here.
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains("STATUS")){
			// valueOf throws IllegalArgumentException if the stored name matches no constant.
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Returns the prefix used for the action strings of this service
	 * @return Prefix of the action strings
	 */
	public static String getActionPrefix(){
		return "com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.";
	}

	/**
	 * Set the current playlist
	 * @param playlist {@link Playlist} to set as current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast40158_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save a playlist to a local file
	 * @param playlist {@link Playlist} to save
	 * @param filename Filename of file to save playlist in
	 */
	private void savePlaylist(Playlist playlist, String filename){
		// Every path that leaves this false, including a null playlist or an empty filename, ends
		// in ERROR_SAVING and an error broadcast.
		boolean success = false;
		// Report an error if not valid playlist or filename not specified
		if(playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null){
				return;
			}
			try{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				success = true;
			}
			catch(IOException ioe){
				ioe.printStackTrace();
			}
		}
		if(!success){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the status and save it to the SharedPreferences
	 *
	 * @param status	New status
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		// Persisted on every change, so getStatus and the is* checks see the latest step.
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcast after playlist has been saved successfully.
	 * @param filename Name of file playlist was saved in
	 */
	private void broadcastPlaylistSaved(String filename){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);

	}

	/**
	 * Save a status value to the SharedPreferences
	 *
	 * @param saveType Preference key to save the status under
	 * @param status {@link PlaylistStatus} to set status to
	 */
	private void saveStatus(String saveType, PlaylistStatus status){
		// Load preferences
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null){
				editor.putString(saveType, status.name());
				// commit writes synchronously, so the status is stored before the handler goes on.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error or cancellation with the current status.
	 * @param filename Name of the playlist file, or null
	 * @param playlistId Id of the playlist, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the most recently set status, so callers set the status before calling this.
		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS", status.name());
		if(filename != null){
			intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
		}	
		if(playlistId != null){
			intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}	

	/**
	 * Get the currently loaded playlist.
	 * @return Currently loaded playlist (or null if none)
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if a playlist is currently being expanded.
	 * @param context {@link ContextWrapper} used to get saved playlist info
	 * @return True if playlist is currently expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if a playlist is currently being loaded or expanded.
	 * @param context {@link ContextWrapper} used to get saved playlist info
	 * @return True if playlist is currently loading or expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if a playlist is currently being saved or expanded.
	 * @param context {@link ContextWrapper} used to get saved playlist info
	 * @return True if playlist is currently saving or expanding
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		// A loader that is busy while the status is SAVING is not cancelled, so the save can run
		// to the end.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions.
	 *
	 * @param intent actions that should be taken
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null){
			return;
		}
		final String action = intent.getAction();
		if ("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME");
			// The default of one day applies only when the extra is absent; createLoadIntent
			// always supplies 0.
			long cacheMaxAgeMillis = intent.getLongExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if(filename != null && !"".equals(filename)){
				Playlist playlist = loadPlaylist(filename, cacheMaxAgeMillis);
				// Exit if cancelled
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null){
					// Success - broadcast
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers the reason, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist left by an earlier LOAD or setCurrentPlaylist;
			// without one it fails at once.
			Playlist playlist = currentPlaylist;
			if(playlist == null){
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;

			int filesResId = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off. A null filename still asks for a save, which
			// savePlaylist reports as ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expandedPlaylist = null;

			if(cancelled){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else {
				if(playlist != null){
					Resources resources = this.getResources();
					if(resources != null){
						// Create a Playlist Builder
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if(expander != null){
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.link = playlist.link;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}		

			// Exit if the expansion was cancelled
			if((expander != null && expander.isCancelled())){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if(expandedPlaylist != null){
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					// Send broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the current playlist before the broadcast and before the optional
					// save.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				if(saveAfterExpanding){
					// The result of saving is broadcast by savePlaylist
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.action.SAVE".equals(action)){
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		}
		else if("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.action.CANCEL".equals(action)){
			// Nothing to do here; this action is handled by onStartCommand
		}
	}

	/**
	 * Add CANCEL action handling to intent
	 *
	 * @param intent The intent which is starting the service.
	 * @param flags Flags.
	 * @param startId Start Id for this service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if(intent != null && "com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.action.CANCEL".equals(intent.getAction())){
			// Runs on the main thread, so the flag and cancel calls reach a load or expansion
			// already running in onHandleIntent.
			cancelled = true;
			// Cancel any loads in progress
			if(loader != null){
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(expander != null){
				expander.cancel();
			}
			// Stop service
			stopSelf();
		}
		// The CANCEL intent is still queued here and reaches the empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
