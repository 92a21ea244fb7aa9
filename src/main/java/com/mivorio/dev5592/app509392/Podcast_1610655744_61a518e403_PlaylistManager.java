/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picking the job from the intent's action, and reports each outcome through local broadcasts that
 * carry a filename, a playlist id or a status name. The playlist object itself is never broadcast.
 * It is kept in the static currentPlaylist, which a successful load or expand replaces and which
 * expand and save read, so those two need an earlier load or a setCurrentPlaylist call. Each
 * status change is stored in a volatile field and in SharedPreferences under "STATUS", which the
 * static helpers read back for other components. A cancel is handled on the main thread in
 * onStartCommand by flagging the current loader and builder, and the worker checks those flags
 * after each stage.
 */
package com.mivorio.dev5592.app509392;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1610655744_61a518e403_PlaylistManager extends IntentService {
	
	// Public Constants
	
	public static final String PREFS_KEY = "com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager";
	/**
	 * These actions are dispatched by onHandleIntent. ACTION_CANCEL is acted on in onStartCommand
	 * instead, so it can interrupt a running job; when it later reaches the worker queue it does
	 * nothing.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.action.CANCEL";

    /**
     * All of these are sent through LocalBroadcastManager with CATEGORY_DEFAULT. LOADED and
     * EXPANDED carry the playlist id. NOT_LOADED and ERROR carry the status name in EXTRA_STATUS,
     * so receivers can tell, for example, STALE from NOT_FOUND.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME";
    /**
     * Each of the four *_RES_ID extras must name a string array resource. Their default of 0 names
     * no resource, and getStringArray then throws Resources.NotFoundException.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Defaults to one day when absent. A value of 0 or less turns off the age check in
     * loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Private variables

    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so that a cancel on the main thread sees the object the worker created most
     * recently. Both loadPlaylist and savePlaylist replace this field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    
    // Note: the broadcaster is used to send intents between objects whilst maintaining data privacy
    // i.e. the broadcast can only be received in certain objects of the current app
    private LocalBroadcastManager broadcaster;
    
	// The currently 'active' loaded playlist
	private static Playlist currentPlaylist;
	
	public static String getPrefix() {
		return PREFS_KEY + ".";
	}

    /**
     * IntentService uses this name for its worker thread.
     */
    public Podcast_1610655744_61a518e403_PlaylistManager() {
        super("Podcast_1610655744_61a518e403_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Created here, before any intent is handled, because every branch of onHandleIntent may
    	// broadcast.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING) {
    		// Ensure all streams are closed
    		// (unless saving, which still needs output stream open)
	    	if (loader != null) {
	    		if (loader.isPending() || loader.isRunning()) {
	    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    		}
	    	}
    	}
    	// The builder is told to cancel whatever the status is, so an expand still running at
    	// destroy time is stopped even while a save is pending.
    	if (builder != null) {
    		if (builder.isRunning() || builder.isPending()) {
    			builder.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so a cancel reaches a job that
    	// is already running instead of waiting behind it.
    	if (intent != null) {
	    	String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    		}
	    		if (builder != null) {
	    			builder.cancel();
	    		}
	    		stopSelf();
	    	}
    	}
    	// The cancel intent is still passed on and queued; when it reaches onHandleIntent it lands
    	// in the empty ACTION_CANCEL branch.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING. A null filename is
                // then left out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	                
	                // The result counts only if nothing was cancelled. That covers the service
	                // flag, this load's loader, and any builder still held from an earlier expand.
	                if (!cancelled && !(loader != null && loader.isCancelled()) && !(builder != null && builder.isCancelled())) {
	                	if (playlist != null) {
		                	if (playlist != null) {
		                    	Intent broadcastIntent = new Intent();
		                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    	
		                    	// Send the data as extras...
		                    	currentPlaylist = playlist;
		                    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    	
		                    	broadcaster.sendBroadcast(broadcastIntent);
		                    }
	                	} else {
	                		// Playlist not loaded
	                		
	                		// Notify client via Intent
	                    	Intent broadcastIntent = new Intent();
	                    	// loadPlaylist has already set the reason in status: STALE, NOT_FOUND
	                    	// or ERROR_LOADING. It is still LOADING if the loader stopped without
	                    	// reporting a failure.
	                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	        				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    	
	                    	broadcaster.sendBroadcast(broadcastIntent);
	                	}
	                } else {
	                	// Cancelled loading.
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
	                }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist newPlaylist = null;

            	// This is the playlist that the files will be added to
            	Playlist thisPlaylist = currentPlaylist;
            	if (thisPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	} else {
            		String playlistId = thisPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    boolean saveAfterExpanding = false;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag is honoured for a null filename, because "".equals(null) is
                    // false. savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    // A cancel that arrived before this point stops the job before any resources
                    // are read.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, thisPlaylist.id);
                    } else if (thisPlaylist != null) {
	                    Resources resources = getResources();
	                	if (resources != null) {
	        	        	// The new builder keeps the old id and title, and the header fields
	        	        	// are copied below. The new playlist therefore matches the current one
	        	        	// apart from the tracks passed to addTracks.
	        	        	builder = new Playlist.PlaylistBuilder(thisPlaylist.id, thisPlaylist.title);
	        	        	if (builder != null) {
	        	        		String[] files = resources.getStringArray(filesResId);
	        	                String[] titles = resources.getStringArray(titlesResId);
	        	                String[] descriptions = resources.getStringArray(descriptionsResId);
	        	                String[] trackTypes = resources.getStringArray(trackTypesResId);
	        	                
	        	                builder.description = thisPlaylist.description;
	        	                builder.link = thisPlaylist.link;
	        	                builder.author = thisPlaylist.author;
	        	                builder.imageUrl = thisPlaylist.imageUrl;
        	                    
        	                	newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
        	        		}
	        	        }
                    }

                    // The builder's cancel state is checked before the result, so a cancel during
                    // the build wins even if build returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                    	// Cancelled expanding.
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                    	// Notify application via broadcast Intent
                    	setStatus(PlaylistStatus.EXPANDED);
                    	
                    	// Notify AudioService
                    	AudioService.onPlaylistExpanded(newPlaylist);
                    	
                    	if (newPlaylist != null) {
	                    	Intent expandedIntent = new Intent();
	                    	expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	
	                    	// Only the ID is sent; the playlist itself is kept in currentPlaylist
	                    	currentPlaylist = newPlaylist;
	                    	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	                    	
	                    	broadcaster.sendBroadcast(expandedIntent);
                    	}
                    	
                    	// The save runs in the same worker call after the EXPANDED broadcast, so a
                    	// separate SAVED or ERROR broadcast follows it.
                    	if (saveAfterExpanding) {
                    		// Save within this service
                    		savePlaylist(newPlaylist, filename);
                    	}
                    } else if (!cancelled) {
                    	// Notify application via Intent
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever currentPlaylist holds at this moment. A null playlist ends as
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails or is stale. The reason is left in status. On
     * a cancel, status stays LOADING; a loader error without an exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
	        	// Set up the current time before loading the file.
		        long currentTime = System.currentTimeMillis();

		        // Load playlist
		        loader.load(this, filename);
		        if (!loader.isCancelled() && !loader.hasFailed()) {
		            // (If not cancelled and no error)
		        	
		        	// Check to see if playlist's too long since it was saved
		        	long timeSinceSaved = currentTime - loader.timestamp;
					// Example: with maxAgeMillis at 86400000 and a file saved 90000000 ms ago, the
					// playlist is STALE. A timestamp later than currentTime gives a negative age
					// and is also STALE. With maxAgeMillis at 0, any age is accepted.
					if ((maxAgeMillis > 0) && ((timeSinceSaved < 0) || (timeSinceSaved > maxAgeMillis)))
					{
		        		// Too long ago
		        		setStatus(PlaylistStatus.STALE);
					} else {
		            	// The playlist is read only once it is known to be fresh, so a stale file
		            	// returns null without being read.
		            	playlist = loader.readPlaylist(this);
		            	setStatus(PlaylistStatus.FRESH);
		            	
		            	// Notify Audio Service
		            	AudioService.onPlaylistLoaded(playlist);
					}
		        } else if (loader.hasFailed()) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        }
	        } catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
    }
    
    /**
     * Wraps the playlist in a new loader and saves through it. Storing that loader in the field
     * makes it the one onDestroy leaves alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = true;
    	// A null playlist, for example before any load, or a null or empty filename fails without
    	// touching the loader.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		saved = false;
    	} else {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null) {
		        try {
		        	loader.save(this, filename);
		        } catch (IOException e) {
		            e.printStackTrace();
		            saved = false;
		        }
	        }
    	}
    	if (saved) {
        	setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
    	} else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    	}
    }
    
    /**
     * Updates the field first and then the stored copy, so the in-process value and the value
     * other components read stay in step.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		saveStatus("STATUS", status);
    }
    
    private void broadcastSaved(String filename) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(broadcastIntent);
    }
    
    /**
     * The status name comes from the field, so callers must call setStatus before this to report
     * the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	
		// Always send status
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
    	
    	broadcaster.sendBroadcast(broadcastIntent);
    }    

    private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the calling thread, here the worker, so the new
				// value is stored before the broadcast that follows.
				editor.commit();
			}
		}
	}
    
    // Static methods
    
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code supply the playlist that a later expand or save will use, without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These helpers read the stored status, so any component with a ContextWrapper can use them
	 * without binding to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Podcast_1610655744_61a518e403_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (Podcast_1610655744_61a518e403_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Podcast_1610655744_61a518e403_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
        Intent intent = new Intent(
        		Podcast_1610655744_61a518e403_PlaylistManager.ACTION_LOAD,
        		null,
        		context,
        		Podcast_1610655744_61a518e403_PlaylistManager.class);
        intent.putExtra(Podcast_1610655744_61a518e403_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a saved playlist is accepted however
        // old its timestamp is.
        intent.putExtra(Podcast_1610655744_61a518e403_PlaylistManager.EXTRA_MAX_AGE_MILLIS, (long) 0);
        return intent;
	}
}
