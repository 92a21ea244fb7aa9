/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the latest playlist in a static field shared with the rest of the app, and reports each
 * outcome as a local broadcast. Each step records a PlaylistStatus both in an instance field and
 * in private SharedPreferences, so the static readStatus helpers can answer from any context while
 * work is in progress. Cancel requests are caught in onStartCommand before they queue, and they
 * set flags that a running load or expand checks once its step returns. Expand builds a new
 * playlist from string-array resources on top of the current one and can go straight on to a save.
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

public class Podcast15577_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev5592.app509392.Podcast15577.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Shared by every instance and by callers of the static accessors; this service replaces it
	 * only after a successful load or expand, so a failed request leaves the previous playlist in
	 * place.
	 */
	private static Playlist currentPlaylist = null;

	private static final String STATUS_PREFS = "com.mivorio.dev5592.app509392.Podcast15577.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Returns UNKNOWN when no status has been written yet; a stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( STATUS_PREFS, MODE_PRIVATE );
		if ( prefs != null && prefs.contains( STATUS_KEY ) ) {
			result = PlaylistStatus.valueOf( prefs.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );
		}
		return result;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		if ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ) {
			return true;
		}
		return false;
	}

	static boolean isExpanding( ContextWrapper context ) {
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		if ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ) {
			return true;
		}
		return false;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist currentPlaylist ) {
		Podcast15577_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Requests a load with a max age of 0, which loadPlaylist treats as accepting a saved playlist
	 * of any age; without this extra the service defaults to one day (86400000 ms).
	 */
	static Intent createLoadIntent( Context context, String playlistFilename ) {
		Intent intent = new Intent( ACTION_LOAD, null, context, Podcast15577_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", playlistFilename );
		intent.putExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0 );
		return intent;
	}

	public Podcast15577_PlaylistManager() {
		super( "Podcast15577_PlaylistManager" );
	}

	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread by onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so a status must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME" );
				final long maxAgeMillisecs = intent.getLongExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L );
				Playlist playlist = null;
				// An absent or empty filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if ( filename == null || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else {
					playlist = loadPlaylist( filename, maxAgeMillisecs );
					// Cancellation is checked after the load returns, because onStartCommand can
					// set the flag or the loader state while the load is running; a cancelled load
					// reports CANCELLED_LOADING even if a playlist was read.
					if ( cancelled || ( loader != null && loader.isCancelled() )
							|| ( expander != null && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( playlist != null ) {
						if ( playlist != null ) {
							Intent broadcast = new Intent();
							broadcast.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_LOADED" );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							// The shared playlist is swapped before the broadcast goes out, so
							// receivers that call getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							broadcast.putExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename );
							broadcast.putExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
							localBroadcastManager.sendBroadcast( broadcast );
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED" );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS", status.name() );
						broadcast.putExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename );
						localBroadcastManager.sendBroadcast( broadcast );
					}
				}
			}
			else if ( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				// Copied to a local so the whole expand works on one playlist even if
				// currentPlaylist is reassigned meanwhile.
				final Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;
				if ( playlist != null ) {
					playlistId = playlist.id;
					// Resource IDs of four string arrays; each missing extra reads as 0.
					final int filesResId = intent.getIntExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int titlesResId = intent.getIntExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int descriptionsResId = intent.getIntExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int trackTypesResId = intent.getIntExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					final String playlistFilename = intent.getStringExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME" );
					// An empty filename turns off the follow-up save whatever the extra says, so
					// "" with SAVE_AFTER_EXPANDING true gives false; a null filename does not, and
					// savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals( playlistFilename ) ? false : intent.getBooleanExtra(
							"com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

					// Only a cancel seen before building starts returns here; one arriving during
					// addTracks is caught by the isCancelled check further down.
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
					}
					else {
						if ( playlist != null ) {
							final Resources resources = this.getResources();
							if ( resources != null ) {
								// Stored in the field rather than a local so that onStartCommand
								// and onDestroy can cancel it while tracks are being added.
								expander = new Playlist.PlaylistBuilder( playlist.id, playlist.title );
								if ( expander != null ) {
									String[] files = resources.getStringArray( filesResId );
									String[] titles = resources.getStringArray( titlesResId );
									String[] descriptions = resources.getStringArray( descriptionsResId );
									String[] trackTypes = resources.getStringArray( trackTypesResId );

									// carry the current playlist's state over to the expanded one
									expander.description = playlist.description;
									expander.shuffleMode = playlist.shuffleMode;
									expander.repeatMode = playlist.repeatMode;
									expander.imageUrl = playlist.imageUrl;
									newPlaylist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
								}
							}
						}
					}

					// A cancelled builder wins over any playlist it returned, so that result is
					// discarded.
					if ( expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if ( newPlaylist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService is told before the broadcast is sent and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded( newPlaylist );
						if ( newPlaylist != null ) {
							Intent broadcast = new Intent();
							broadcast.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED" );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = newPlaylist;
							broadcast.putExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id );
							localBroadcastManager.sendBroadcast( broadcast );
						}

						// The save runs on this same worker thread, so it finishes before the next
						// queued intent, and its status replaces EXPANDED.
						if ( saveAfterExpanding ) {
							savePlaylist( newPlaylist, playlistFilename );
						}
					}
					else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else {
					// Expanding needs a loaded current playlist; with none, the error broadcast
					// carries neither filename nor id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				final String filename = intent.getStringExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME" );
				// Saves whatever currentPlaylist holds at this moment; a null playlist or filename
				// leads to ERROR_SAVING.
				savePlaylist( currentPlaylist, filename );
			}
			else if ( ACTION_CANCEL.equals( action ) ) {
			}
		}
	}

	/**
	 * Sets SAVED and broadcasts PLAYLIST_SAVED on success; a null playlist, a null or empty
	 * filename, or an IOException from save all end as ERROR_SAVING with an error broadcast that
	 * carries the filename when there is one.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		PlaylistStatus savingStatus = PlaylistStatus.ERROR_SAVING;
		if ( playlist != null && filename != null && !"".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING );
			// Kept in the loader field so onDestroy can see it; onDestroy skips cancelling it
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader == null ) {
				return;
			}
			try {
				loader.save( this, filename );
				savingStatus = PlaylistStatus.SAVED;
				setStatus( savingStatus );
				broadcastSaved( filename );
				return;
			}
			catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		setStatus( savingStatus );
		broadcastError( filename, null );
	}

	/**
	 * Updates the in-memory field first and then persists it, so readStatus callers see every
	 * transition.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		saveStatus( STATUS_KEY, status );
	}

	private void saveStatus( String key, PlaylistStatus newStatus ) {
		SharedPreferences prefs = getSharedPreferences( STATUS_PREFS, MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( key, newStatus.name() );
				// commit writes synchronously, so the new status is stored before this method
				// returns and before any broadcast that follows.
				editor.commit();
			}
		}
	}

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance( this );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( Podcast15577_PlaylistManager.ACTION_CANCEL.equals( action ) ) {
				// Marks the flag and any live loader or builder, since onHandleIntent checks each
				// of these after its step returns.
				cancelled = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 * Takes the status name from the status field, so callers set the failure status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent error = new Intent();
		error.setAction( ACTION_PREFIX + "broadcast.ERROR" );
		error.addCategory( Intent.CATEGORY_DEFAULT );
		error.putExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null ) {
			error.putExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistId != null ) {
			error.putExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		localBroadcastManager.sendBroadcast( error );
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not mark an
		// in-progress save as cancelled; a pending or running builder is cancelled regardless.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null && ( loader.isPending() || loader.isRunning() ) ) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void broadcastSaved( String filename ) {
		Intent broadcast = new Intent();
		broadcast.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_SAVED" );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename );
		localBroadcastManager.sendBroadcast( broadcast );
	}

	/**
	 * Returns null whenever no fresh playlist is read, leaving the reason in status: STALE,
	 * ERROR_LOADING, NOT_FOUND, or an unchanged LOADING when the loader was cancelled without
	 * failing.
	 */
	private Playlist loadPlaylist( String playlistFilename, long maxAgeInMilliseconds ) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// Taken before load, so the age measures how old the saved timestamp was when the
				// request began.
				final long beforeLoad = System.currentTimeMillis();

				loader.load( this, playlistFilename );

				if ( !loader.isCancelled() && !loader.hasFailed() ) {
					final long loadTime = loader.timestamp;
					// Example: with the one-day default of 86400000 and a timestamp 90000000 ms
					// before beforeLoad, the age exceeds the limit and the result is STALE; a
					// timestamp later than beforeLoad gives a negative age, which is also STALE.
					final long age = beforeLoad - loadTime;
					// a non-positive max age accepts a playlist of any age
					if ( maxAgeInMilliseconds > 0 && ( age < 0 || age > maxAgeInMilliseconds ) ) {
						setStatus( PlaylistStatus.STALE );
					}
					else {
						result = loader.readPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						// AudioService receives the playlist before the caller stores it or
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded( result );
					}
				}
				else if ( loader.hasFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return result;
	}
}
