/*
 * An Android activity that shows one podcast episode from a playlist and controls its playback and
 * download. It talks to two bound services: AudioService plays the audio and AudioCacheService
 * downloads files and remembers each episode's status and seek position. onStart binds both
 * services and registers three local broadcast receivers, and onStop unbinds and unregisters them.
 * When a service connects, its callback merges the activity's playlist with the one the service
 * holds and restores the seek position from the cache. Broadcasts about the shown episode's URI
 * update the status text, seek bar, play/pause buttons and menu items, and user actions call a
 * bound service directly or send it an intent when unbound.
 */
package com.mivorio.dev5592.app509392;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast15748_Episode extends MivorioActivity 
{
	/**
	 * Static, so every instance shares one checker; isParentReachable passes it this activity and
	 * the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Static switch read by onCreateContextMenu and onPrepareOptionsMenu; when false, download
	 * entries are hidden from both menus.
	 */
	private static boolean cacheEnabled = true;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen, or -1 before any is shown. showTrack sets it
	 * only for an index that yields an item, onCreate reads it back from saved state, and most URI
	 * lookups go through it via getCurrentUri.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareEnabled = true;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	/**
	 * Flipped on every blinker tick, so the current time view alternates between visible and
	 * invisible while blinking.
	 */
	private boolean timeBlinkVisible;
	private ProgressBar downloadProgress;
	/**
	 * Starts as STREAM, is replaced in onStart by the stored preference, and is what the play
	 * button and the context Play item pass to playWithMode.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Created with the activity, so postDelayed runs its runnables on the thread that built the
	 * activity; the DELETED broadcast uses it for a delayed status refresh.
	 */
	private final Handler handler = new Handler();
	private int textColor = 0xDFFFFFFF;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private AudioService audioService;
	/**
	 * True only after onServiceConnected receives a non-null service; onServiceDisconnected and
	 * onStop clear it.
	 */
	private boolean audioServiceConnected;
	/**
	 * Set as soon as a bind is issued so onStart does not bind a second time before the connection
	 * callback arrives; onStop clears it with the connection.
	 */
	private boolean audioBindRequested;
	/**
	 * Runs when the AudioService bind completes; it decides whose playlist wins and then refreshes
	 * the seek bar, options menu and blinking for the shown track.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(final ComponentName className, final IBinder service) 
		{
			final ServiceBinder binder = (ServiceBinder)service;
			// The binder hands out the service through serviceReference; if that yields null, the
			// callback returns early and the activity stays unconnected.
			audioService = (AudioService)binder.serviceReference.get();

			if( audioService == null )
				return;

			audioServiceConnected = true;

			// Set up the seek bar so the user can adjust the playback position
			setupSeekBar();

			if( playlist != null )
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is simply replaced by ours, tagged with
				// player type 2 as every play request from this activity is.
				if( servicePlaylist == null || servicePlaylist.size() == 0 )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 2;
				}
				else
				{
					// Adopting the service's instance makes later getCurrentIndex and state reads
					// on playlist reflect what the service is actually doing.
					if( playlist.isSamePlaylist( servicePlaylist ) )
						playlist = servicePlaylist;
					else
					{
						// Otherwise discard the playlist currently loaded in the service and load our
						// new playlist.

						// But if the playlist service is preparing or playing something, then don't discard anything.
						if( servicePlaylist.state != AudioService.PlaybackState.Preparing &&
								servicePlaylist.state != AudioService.PlaybackState.Playing &&
								servicePlaylist.state != AudioService.PlaybackState.Paused )
						{
							audioService.setPlaylist( playlist );
							audioService.playerType = 2;
						}
					}
				}

				// Make sure the options menu reflects the correct state
				supportInvalidateOptionsMenu();

				// When the service sits paused on the shown track, the time display stops blinking
				// and stays steady.
				if( audioService != null && playlist.getCurrentIndex() == trackIndex )
				{
					if( audioService.state == AudioService.PlaybackState.Paused )
					{
						AudioItem item = playlist.getCurrentItem();
						if( item != null && item.isSameAs( audioService.getCurrentItem() ) )
							stopBlinking();
					}
				}
			}	// if( playlist != null )
			else
			{
				// Without a playlist of its own, the activity takes over the service's non-empty
				// playlist, but only for player type 2 and only if the playlist's recorded class
				// name equals this class or this class name contains its fragment.
				final Playlist playplist = audioService.getPlaylist();
				if( playplist != null && playplist.size() > 0 )
				{
					final int playerType = audioService.getPlayerType();
					if( playerType == 2 )
					{
						// Only take over the service's playlist if it belongs to this activity
						final String thisClass = Podcast15748_Episode.this.getClass().getName();
						if( thisClass.equals( playplist.activityClassName ) || thisClass.contains( playplist.classNameFragment ) )
						{
							// Grab it as our playlist
							playlist = playplist;
							showTrack( playlist.getCurrentIndex() );
						}
					}
				}				
			}
		}

		@Override public void onServiceDisconnected(final ComponentName arg0)
		{
			audioServiceConnected = false;
			audioService = null;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Runs when the AudioCacheService bind completes; it selects and loads the cache files, then
	 * fills in the status and seek position of the shown episode.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(final ComponentName className, final IBinder service) 
		{
			final ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			if( audioCacheService != null )
			{
				// selectFile comes before loadCache; onStart repeats the same pair when the
				// service is already bound.
				audioCacheService.selectFile( "audio_cache.dat" );
				audioCacheService.loadCache( "Podcast15748_cache.dat" );

				if( playlist != null )
				{
					// trackIndex may be -1 here, in which case getItem is expected to return null
					// and only the menu is refreshed.
					final AudioItem item = playlist.getItem( trackIndex );
					if( item != null )
					{	
						// Restore the status state in case we were paused and then resumed before ever having returned to
						// this activity.
						updateCacheStatus( item.uri );

						// restored becomes true when the audio service is on this very track;
						// setupSeekBar then already took the position from the player, so the
						// cached progress must not overwrite it.
						boolean restored = false;
						if( audioService != null )
						{
							// Restore the seek position only if we aren't playing this media item
							if( playlist.isSamePlaylist( audioService.getPlaylist() ) && audioService.trackIndex == trackIndex )
								restored = true;
						}

						if( !restored )
							restoreCacheProgress( item.uri );
					}
					updateMenuItems();
				}
			}
		}

		@Override public void onServiceDisconnected(final ComponentName arg0)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};
	/**
	 * The three receivers are created and registered in onStart and set back to null in onStop, so
	 * a null field means "not registered".
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * -1 until onCreate resolves it with AppUtils.getActivityIndex; showTrack uses it to name the
	 * podcast in the analytics event.
	 */
	int podcastId = -1;
	/**
	 * Each tick toggles the current time view; startBlinking forces the view visible when starting
	 * and stopBlinking halts the ticks without touching visibility.
	 */
	private BlinkTimer blinker = new BlinkTimer( new Runnable()
	{
		@Override public void run()
		{
			if( currentTimeText != null )
			{
				currentTimeText.setVisibility( timeBlinkVisible ? View.VISIBLE : View.INVISIBLE );
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	} );

	/**
	 * Installed on the play button, and on the buttons area while nothing is playing, so a tap
	 * starts playback with the preferred mode and logs a Play event.
	 */
	class PlayClickListener implements View.OnClickListener
	{
		@Override public void onClick( final View v )
		{
			playWithMode( playMode );

			// Report the play event
			Podcast15748_Episode.this.getActivityTitleForAnalytics();
			Analytics.logEvent( "Podcast Episode", "Play", "Podcast15748" );
		}
	}

	/**
	 * Installed on the pause button, and on the buttons area while playing, as chosen by
	 * updateControlButtons.
	 */
	class PauseClickListener implements View.OnClickListener
	{
		@Override public void onClick( final View v )
		{
			pausePlayback();
		}
	}

	/**
	 * Starts playback of the shown episode along one of three routes. Local, downloaded or live
	 * items, and remote items already stored in the cache, get a PLAY intent at the seek bar's
	 * position. A remote item not stored is streamed when playerType is STREAM; for any other type
	 * a download is scheduled instead. Example: remote episode, not stored, cache status NONE,
	 * playerType not STREAM: isDownloadable returns true, storage is checked, the seek position is
	 * saved and startDownload runs.
	 */
	private void playWithMode( final PlayerType playerType )
	{
		// Does nothing without a playlist or when trackIndex is not a valid index, e.g. -1 before
		// any track was shown.
		if( playlist != null && playlist.isValidIndex( trackIndex ) )
		{
			if( audioService != null )
			{
				// The service receives our playlist before the intent so the TRACK_INDEX extra
				// refers to this playlist's items.
				audioService.setPlaylist( playlist );
				audioService.playerType = 2;
				audioService.setActive( true );
			}

			final AudioItem item = playlist.getItem( trackIndex );
			if( item != null )
			{
				if( item.isLocalFile() || item.isDownloaded() || item.isLiveStream() )
				{
					// The file is local or a live stream, so just play it
					final Intent intent = new Intent( "com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
					intent.putExtra( "com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex );
					intent.putExtra( "com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2 );

					// The seek bar counts milliseconds, so a bar at 90000 asks the service to
					// start 90 seconds in; without a seek bar this is 0.
					final int seekPosition = getSeekPosition();
					intent.putExtra( "com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition );

					// if we are playing from the cache, then use our seek position, not the item's playback marker
					if( audioCacheService != null )
						audioCacheService.setProgress( item.uri, seekPosition );

					setStatusState( CacheItem.CacheState.PLAYING );

					startAudioIntent( intent );
				}
				else if( !item.isLiveStream() && item.isRemote() )
				{
					if( audioCacheService != null )
					{
						if( audioCacheService.isStored( item.uri ) )
						{
							// The file is local, so just play it
							final Intent intent = new Intent( "com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
							intent.putExtra( "com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex );
							intent.putExtra( "com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2 );

							final int seekPosition = getSeekPosition();
							intent.putExtra( "com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition );

							// if we are playing from the cache, then use our seek position, not the item's playback marker
							audioCacheService.setProgress( item.uri, seekPosition );

							// The label reads STREAMING instead of PLAYING when the service is
							// already streaming this same URI.
							CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
							if( audioService != null )
							{
								String fileName = audioService.getCurrentItem().uri;
								if( fileName != null && isCurrentFile( fileName ) && 
										audioService.isStreaming() )
									status = CacheItem.CacheState.STREAMING;
							}
							setStatusState( status );

							startAudioIntent( intent );
						}
						else if( playerType == PlayerType.STREAM )
						{
							// We're not yet in the cache and we're trying to stream.
							final Intent intent = new Intent( "com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
							intent.putExtra( "com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex );
							intent.putExtra( "com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2 );

							final int seekPosition = getSeekPosition();
							intent.putExtra( "com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition );

							// Remember the seek position for this item
							audioCacheService.setProgress( item.uri, seekPosition );

							CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
							if( audioService != null )
							{
								String fileName = audioService.getCurrentItem().uri;
								if( fileName != null && isCurrentFile( fileName ) && 
										audioService.isLocalPlayback() )
									status = CacheItem.CacheState.PLAYING;
							}
							setStatusState( status );

							startAudioIntent( intent );
						}
						else
						{
							if( isDownloadable( item.uri ) )
							{
								// Schedule the file for download
								final String uri = item.uri;
								if( uri != null && uri.length() > 0 )
								{
									if( StorageUtils.isExternalStorageAvailable() )
									{
										// The seek position is stored before the download so that
										// the next play of the finished file starts where the bar
										// stood.
										audioCacheService.setProgress( item.uri, getSeekPosition() );

										final boolean started = audioCacheService.startDownload( uri, true );
										if( started == false )
											Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show();
									}
									else
										Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show();
								}
							}
						}					
					} // if( audioCacheService != null )
					else
						Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
				}
			} // if( item != null )
		} // Check for the playlist
	}

	/**
	 * Makes index the shown episode and fills every header view from its AudioItem: title, "n of
	 * m" track text, publication date, description and the artist row. It then refreshes the
	 * status, download bar, total time, seek position, menu items and buttons, and logs a Show
	 * Track event. An index with no item leaves the screen and trackIndex unchanged.
	 */
	private void showTrack( final int index )
	{
		if( playlist != null )
		{
			final AudioItem item = playlist.getItem( index );
			if( item != null )
			{
				trackIndex = index;

				String title = null;
				String description = null;
				String artist = null;
				String date = null;

				title = item.title;
				description = item.description;
				// artist is set to an empty string here, so the block further down hides the
				// artist heading, line and text.
				artist = "";
				String publicationDate = item.date;

				if( publicationDate != null && publicationDate.length() > 0 )
				{
					// A date that DateParser cannot parse is shown as the raw string rather than
					// dropped.
					final Date pubDate = DateParser.parse( publicationDate );

					final Date now = new Date();
					if( pubDate != null )
					{
						// Produces a relative phrase measured from now with minute resolution and
						// abbreviated month and relative words.
						final CharSequence relativeTime = DateUtils.getRelativeTimeSpanString( pubDate.getTime(), 
										now.getTime(), DateUtils.MINUTE_IN_MILLIS, 
										DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE );
						date = relativeTime.toString();
					}
					else
						date = publicationDate;
				}

				// Hook up the title text
				final TextView titleText = (TextView)findViewById( R.id.title_text );
				if( titleText != null )
					titleText.setText( title );

				// Hook up the track text
				String trackString = null;
				if( trackIndex != -1 && playlist != null )
				{
					// Zero-based index to one-based label: trackIndex 2 in a playlist of 10 gives
					// getString(x_of_y, 3, 10).
					final int trackNumber = trackIndex + 1;
					final int numberOfTracks = playlist.size();
					trackString = getString( R.string.x_of_y, trackNumber, numberOfTracks );
				}					

				final TextView trackText = (TextView)findViewById( R.id.track_text );
				if( trackString != null )
				{
					if( trackText != null )
					{
						trackText.setText( trackString );
						trackText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( trackText != null )
						trackText.setVisibility( View.GONE );
				}

				// Hook up the date text
				final TextView dateText = (TextView)findViewById( R.id.date_text );
				if( date != null && date.length() > 0 )
				{
					if( dateText != null )
					{
						dateText.setText( date );
						dateText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( dateText != null )
						dateText.setVisibility( View.GONE );
				}

				// Hook up the description textual text
				final TextView descriptionText = (TextView)findViewById( R.id.description_text );
				if( descriptionText != null )
				{
					// A null description shows the no_description text; an empty one is shown as
					// is.
					if( description == null )
						description = getString( R.string.no_description );

					descriptionText.setText( description );
				}

				// Hook up the artist space
				final TextView artistHeader = (TextView)findViewById( R.id.artist_heading );
				final View artistSpace = findViewById( R.id.artist_line );
				final TextView artistText = (TextView)findViewById( R.id.artist_text );
				if( artist != null && artist.length() > 0 )
				{
					if( artistHeader != null )
						artistHeader.setVisibility( View.VISIBLE );
					if( artistSpace != null )
						artistSpace.setVisibility( View.VISIBLE );
					if( artistText != null )
					{
						artistText.setText( artist );
						artistText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( artistHeader != null )
						artistHeader.setVisibility( View.GONE );						
					if( artistSpace != null )
						artistSpace.setVisibility( View.GONE );						
					if( artistText != null )
						artistText.setVisibility( View.GONE );						
				}

				// Restore the status state in case we were paused and then resumed before ever having returned to
				// this activity.
				updateCacheStatus( item.uri );

				// The download bar stays only while this episode is downloading; with the cache
				// unbound getCacheState returns NONE and the bar hides.
				if( getCacheState( item.uri ) != CacheItem.CacheState.DOWNLOADING )
					hideDownloadProgress();

				// item.duration is in seconds and the bar in milliseconds: 1800 seconds gives a
				// maximum of 1800000 and a total time formatted from 1800.
				if( item.duration > 0 )
				{
					final String durationString = TimeFormatter.formatSeconds( item.duration );
					setTotalTime( durationString );						
					if( getSeekBar() != null )
					{
						seekBar.setMax( item.duration * 1000 );	// bar's units are in milliseconds
					}
				}

				// Cached progress is applied first; syncWithService may then reset it to 0:00 if
				// the service reports Stopped on this track.
				restoreCacheProgress( item.uri );

				updateGotoTrackItem();
				updateMenuItems();
				syncWithService();

				getActivityTitleForAnalytics();
				Analytics.logEvent( "Podcast (" + AppUtils.getActivityName( this, podcastId ) + ")", "Show Track", title );
			}
		} // if( playlist )
	}

	/**
	 * Sends PAUSE only when the service holds this playlist and is on the shown track, so pausing
	 * never stops another episode; the cache status is marked PAUSED first.
	 */
	private void pausePlayback()
	{
		// Verify that it is our media player that is is playing
		if( audioService != null && playlist != null )
		{
			final boolean play = playlist.isSamePlaylist( audioService.getPlaylist() ) && audioService.trackIndex == trackIndex;

			if( play )
			{
				if( audioCacheService != null )
					audioCacheService.setStatus( getCurrentUri(), CacheItem.CacheState.PAUSED );

				final Intent intent = new Intent( "com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class );
				startService( intent );
			}
		}
	}

	/**
	 * Returns the seek bar progress in milliseconds, or 0 when the layout has no seek bar.
	 */
	private int getSeekPosition()
	{
		int seek = 0;

		if( getSeekBar() != null )
			seek = seekBar.getProgress();

		return seek;
	}

	/**
	 * Returns NONE while the cache service is unbound, which callers treat as "no known state".
	 */
	private CacheItem.CacheState getCacheState( final String url )
	{
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if( audioCacheService != null )
			status = audioCacheService.getStatus( url );

		return status;
	}

	/**
	 * Shows the pause button while playing and the play button otherwise, and points the whole
	 * buttons area at the matching listener. Views are looked up once and kept in fields.
	 */
	private void updateControlButtons( final boolean playing )
	{
		if( playButton == null )
			playButton = (ImageButton)findViewById( R.id.play );

		if( pauseButton == null )
			pauseButton = (ImageButton)findViewById( R.id.pause );

		if( buttonsView == null )
			buttonsView = findViewById( R.id.buttons );

		if( buttonsView != null )
		{
			if( playing )
				buttonsView.setOnClickListener( pauseClickListener );
			else
				buttonsView.setOnClickListener( playClickListener );
		}

		if( playButton != null )
			playButton.setVisibility( playing ? View.GONE : View.VISIBLE );

		if( pauseButton != null )
			pauseButton.setVisibility( playing ? View.VISIBLE : View.GONE );
	}

	/**
	 * Receives playback broadcasts from AudioService through the local broadcast manager. State
	 * changes only drive the controls when they concern player type 2 and the shown track; any
	 * other state change resets the view to idle.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(final Context context, final Intent intent) 
		{
			final String action = intent.getAction();
			if( "com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals( action ) )
			{
				final String state = intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.STATE" );
				final int playerType = intent.getIntExtra( "com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0 );
				final AudioItem item = (AudioItem)intent.getParcelableExtra( "com.mivorio.dev5592.app509392.extra.CURRENT_ITEM" );

				// The playlist's current index must equal trackIndex and the broadcast item must
				// match the playlist's current item; otherwise the else branch shows the idle
				// look.
				if( playerType == 2 &&
						playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs( playlist.getCurrentItem() ) )
				{
					updateControlButtons( AudioService.PlaybackState.valueOf( state ) == AudioService.PlaybackState.Playing );
					if( AudioService.PlaybackState.valueOf( state ) == AudioService.PlaybackState.Playing )
					{
						// Set up the seek bar so the user can adjust the playback position
						setupSeekBar();

						startBlinking();

						// The cache's stored status wins, so a downloaded episode keeps its own
						// label; PLAYING is used only when the cache knows nothing (NONE).
						CacheItem.CacheState status = resolveCacheState( getCurrentUri(), CacheItem.CacheState.PLAYING );
						setStatusState( status );
					}
					else if( AudioService.PlaybackState.valueOf( state ) == AudioService.PlaybackState.Paused )
					{
						stopBlinking();
						setStatusState( CacheItem.CacheState.PAUSED );
					}
					else if( AudioService.PlaybackState.valueOf( state ) == AudioService.PlaybackState.Stopped )
					{
						// A stopped player resets the bar and time to 0:00 and blinks, as with a
						// fresh track.
						resetProgress();

						startBlinking();

						CacheItem.CacheState status = resolveCacheState( getCurrentUri(), CacheItem.CacheState.STOPPED );
						setStatusState( status );
					}
					else if( AudioService.PlaybackState.valueOf( state ) == AudioService.PlaybackState.Preparing )
					{
						startBlinking();

						if( playlist != null )
						{
							final AudioItem item2 = playlist.getItem( trackIndex );

							if( item2 != null )
							{
								if( item2.isRemote() )
								{
									// A cached file already shows its status
									if( audioCacheService == null || !audioCacheService.isStored( item2.uri ) ) 
										setStatusMessage( getString( R.string.buffering ) );
								}
							}
						}
					}

					// Once playing, the go-to-current-track item may need hiding or showing, since
					// the playlist's current index may now differ from trackIndex.
					if( AudioService.PlaybackState.valueOf( state ) == AudioService.PlaybackState.Playing )
						updateGotoTrackItem();
				}
				else
				{
					resetProgress();
					updateControlButtons( false );
					startBlinking();
				}
			}
			else if( "com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals( action ) )
			{
				final String url = intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.FILE" );
				// isCurrentFile rejects null and empty URIs, so position reports for other
				// episodes are ignored.
				if( isCurrentFile( url ) )
				{
					// The position is in milliseconds, the same unit as the seek bar, and is also
					// stored in the cache so leaving and returning restores it.
					final int seekPosition = intent.getIntExtra( "com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0 );

					if( getSeekBar() != null )
					{
						seekBar.setProgress( seekPosition );

						final String seekString = TimeFormatter.format( seekPosition );
						setCurrentTime( seekString );
					}

					// Remember what the user was doing even though we've left this activity
					if( audioCacheService != null )
						audioCacheService.setProgress( url, seekPosition );
				}
			}
			else if( "com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				// Nothing to update
			}
			else if( "com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals( action ) )
			{
				final int newTrackIndex = intent.getIntExtra( "com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1 );
				// Switches the shown track only when the service holds this playlist and moved to a
				// different index. -1 is used when the extra is missing.
				if( newTrackIndex != trackIndex && isPlaylistActive() )
					showTrack( newTrackIndex );
			}
			else if( "com.mivorio.dev5592.app509392.broadcast.ERROR".equals( action ) )
			{
				// The error label is shown only while the audio service is bound.
				if( audioService != null )
				{
					setStatusState( CacheItem.CacheState.ERROR );
				}
			}
		}
	}

	/**
	 * Receives AudioCacheService broadcasts. Apart from LOADED, each action is applied only when
	 * its URI extra equals the shown episode's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(final Context context, final Intent intent) 
		{
			final String action = intent.getAction();
			if( "com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals( action ) )
			{
				String filename = intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.FILENAME" );
				if( filename != null )
				{
					// Either of the two cache files this activity selects and loads counts, since
					// both can change which episodes are stored.
					if( filename.equals( "audio_cache.dat" ) || filename.equals( "Podcast15748_cache.dat" ) )
						updateMenuItems();
				}
			}
			else if( "com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals( action ) )
			{
				String uri = intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.FROM_URI" );
				if( uri != null && uri.length() > 0 && uri.equals( getCurrentUri() ) )
				{
					updateMenuItems();
				}
			}
			else if( "com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals( action ) || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) )
			{
				// A finished download and a file already in the cache are handled the same way:
				// the progress bar hides and the status becomes DOWNLOADED.
				final String uri = intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.FROM_URI" );
				if( uri != null && uri.length() > 0 && uri.equals( getCurrentUri() ) )
				{
					hideDownloadProgress();
					updateMenuItems();
					setStatusState( CacheItem.CacheState.DOWNLOADED );

					if( uri != null && audioCacheService != null && playlist != null )
					{
						// -1 means no playback position of this episode is known. In that case only
						// the DOWNLOADED status is stored and the saved progress is kept.
						int seek = -1;
						// isPlayingCurrentTrack checks audioService for null, so getPosition is
						// called only on a bound service on this track.
						if( isPlayingCurrentTrack() )
							seek = audioService.getPosition();

						if( seek != -1 )
							audioCacheService.setProgressWithStatus( uri, seek, CacheItem.CacheState.DOWNLOADED );
						else
							audioCacheService.setStatus( uri, CacheItem.CacheState.DOWNLOADED );
					}
				}
			}
			else if( "com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals( action ) )
			{
				final String uri = intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.FROM_URI" );
				if( uri != null && uri.length() > 0 && uri.equals( getCurrentUri() ) )
				{
					// The deleted message stays for 4500 ms; after that the runnable restores the
					// label from the player state, or from the cache status when the player is
					// neither playing nor paused.
					setStatusMessage( context.getString( R.string.status_deleted ) );
					if( handler != null )
						handler.postDelayed( new Runnable()
						{
							@Override public void run()
							{
								if( audioService != null )
								{
									if( audioService.isPlaying() )
										setStatusState( CacheItem.CacheState.PLAYING );
									else if( audioService.isPaused() )
										setStatusState( CacheItem.CacheState.PAUSED );
									else
									{
										if( audioCacheService != null )
										{
											final CacheItem.CacheState state = audioCacheService.getStatus( getCurrentUri() );
											setStatusState( state );
										}
									}
								}
								else
								{
									if( audioCacheService != null )
									{
										final CacheItem.CacheState state = audioCacheService.getStatus( getCurrentUri() );
										setStatusState( state );
									}
								}

								updateMenuItems();
							}
						}, 4500 );
					Toast.makeText( Podcast15748_Episode.this, context.getString( R.string.downloaded_file_deleted ), 
							Toast.LENGTH_LONG ).show();
				}
			}
			else if( "com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals( action ) )
			{
				// A cancelled download shows CANCELLED and refreshes the menu so the download item
				// can reappear.
				final String uri = intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.FROM_URI" );
				if( uri != null && uri.length() > 0 && uri.equals( getCurrentUri() ) )
				{
					setStatusState( CacheItem.CacheState.CANCELLED );
					updateMenuItems();
				}
			}
			else if( "com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals( action ) )
			{
				final String uri = intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.FROM_URI" );
				if( uri != null && uri.length() > 0 && uri.equals( getCurrentUri() ) )
				{
					String msg = intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE" );
					// A non-empty error message is shown through the error_message format;
					// otherwise the generic ERROR label.
					if( msg != null && msg.length() > 0 )
						setStatusMessage( context.getString( R.string.error_message, msg ) );
					else
						setStatusState( CacheItem.CacheState.ERROR );
					updateMenuItems();
				}
			}
			else if( "com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals( action ) )
			{
				final String url = intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.FILE" );
				if( url != null && url.length() > 0 && url.equals( getCurrentUri() ) )
				{
					String stateString = intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.STATUS" );
					if( stateString != null )
					{
						// The STATUS extra carries a CacheState constant name, turned back into
						// the enum with valueOf.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf( stateString );
						setStatusState( state );
						updateMenuItems();					
					}
				}
			}
		}
	}

	/**
	 * Receives FileDownloader broadcasts; progress, cancel and error reports for other URIs are
	 * ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(final Context context, final Intent intent) 
		{
			final String action = intent.getAction();
			if( "com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals( action ) )
			{
				// Report progress on our download
				// If this isn't really for us, then just ignore the progress report.
				final String uri = intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.FROM_URI" );
				if( uri != null && uri.length() > 0 && uri.equals( getCurrentUri() ) )
				{
					// TOTAL_BYTES defaults to 0 when absent; with no known total only the byte
					// count is shown and the progress bar is left alone.
					final long progressBytes = intent.getLongExtra( "com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0 );
					final long totalBytes = intent.getLongExtra( "com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0 );

					if( totalBytes > 0 )
					{
						setStatusMessage( TimeFormatter.formatProgress( context, progressBytes, totalBytes, context.getString( R.string.downloading_x_of_y_bytesize ) ) );
						// Both sizes go through the same toProgressUnits call, so max and progress
						// share one unit. The bar is visible while progress is below total: 5 of
						// 10 units shows it, 10 of 10 hides it.
						final int progress = TimeFormatter.toProgressUnits( progressBytes );
						final int total = TimeFormatter.toProgressUnits( totalBytes );
						if( downloadProgress == null )
							downloadProgress = (ProgressBar)findViewById( R.id.download_progress );
						if( downloadProgress != null )
						{
							downloadProgress.setMax( total );
							downloadProgress.setProgress( progress );
							downloadProgress.setVisibility( progress < total ? View.VISIBLE : View.GONE );
						}
					}
					else
						setStatusMessage( TimeFormatter.formatBytes( context, progressBytes, context.getString( R.string.downloading_x_bytesize ) ) );

					updateMenuItems();
				}
			}
			else if( "com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals( action ) )
			{
				final String uri = intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.FROM_URI" );
				if( uri != null && uri.length() > 0 && uri.equals( getCurrentUri() ) )
				{
					setStatusState( CacheItem.CacheState.CANCELLED );
					hideDownloadProgress();
					updateMenuItems();				
				}
			}
			else if( "com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals( action ) )
			{
				final String uri = intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.FROM_URI" );
				if( uri != null && uri.length() > 0 && uri.equals( getCurrentUri() ) )
				{
					String msg = intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE" );
					if( msg != null && msg.length() > 0 )
						setStatusMessage( context.getString( R.string.error_message, msg ) );
					else
						setStatusState( CacheItem.CacheState.ERROR );
					hideDownloadProgress();
					updateMenuItems();				
				}
			}
		}
	}

	/**
	 * Set from the swatch in onToolbarSwatchReady and used as the background of the player
	 * controls and the header.
	 */
	private int toolbarColor;

	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist or no item at
	 * trackIndex. Receivers reject empty broadcast URIs before comparing, so an empty result
	 * matches no broadcast.
	 */
	private String getCurrentUri()
	{
		String uri = "";

		if( playlist != null )
		{
			final AudioItem item = playlist.getItem( trackIndex );
			if( item != null )
				uri = item.uri;
		}

		return uri;
	}

	/**
	 * Returns the cache status for url, using defaultValue when the cache is unbound or reports
	 * NONE.
	 */
	private CacheItem.CacheState resolveCacheState(final String url, final CacheItem.CacheState defaultValue) 
	{
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if( audioCacheService != null )
			status = audioCacheService.getStatus( url );

		if( status == CacheItem.CacheState.NONE )
			status = defaultValue;

		return status;
	}	

	/**
	 * A stored progress of 0 or less shows the start of the track.
	 */
	private void restoreCacheProgress( final String uri )
	{
		int seek = 0;
		if( audioCacheService != null )
			seek = audioCacheService.getProgress( uri );
		if( getSeekBar() != null )
		{
			seekBar.setProgress( seek > 0 ? seek : 0 );

			final String seekString = seek > 0 ? TimeFormatter.format( seek ) : "0:00";
			setCurrentTime( seekString );
		}
	}	

	/**
	 * statusText is looked up on demand because onStop sets it back to null.
	 */
	private void setStatusMessage( final String string )
	{
		if( statusText == null )
			statusText = (TextView)findViewById( R.id.status_text );

		if( statusText != null )
			statusText.setText( string );
	}

	/**
	 * Leaves the status text untouched while the cache service is unbound.
	 */
	private void updateCacheStatus( final String url )
	{
		if( audioCacheService != null )
		{
			final CacheItem.CacheState status = audioCacheService.getStatus( url );
			setStatusState( status );
		}
	}

	/**
	 * The bar is looked up on first use and kept in downloadProgress.
	 */
	private void hideDownloadProgress()
	{
		if( downloadProgress == null )
			downloadProgress = (ProgressBar)findViewById( R.id.download_progress );
		if( downloadProgress != null )
			downloadProgress.setVisibility( View.GONE );
	}

	/**
	 * startService delivers the command; if not yet connected, the same intent also binds, and
	 * onServiceConnected later calls setupSeekBar. When already connected, setupSeekBar runs right
	 * away to show the new track's duration.
	 */
	private void startAudioIntent( final Intent intent )
	{
		startService( intent );
		if( !audioServiceConnected )
		{
			audioBindRequested = true;
			bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}
		else
			setupSeekBar();
	}

	/**
	 * Adds an item in group 0 at order 0 only if no item with that id exists, so the same entry is
	 * never added twice.
	 */
	private static void addMenuItem( final ContextMenu menu, final int id, final int nameResouce )
	{
		if( menu.findItem( id ) == null )
			menu.add( 0, id, 0, nameResouce );
	}

	/**
	 * STOPPED and READY blank the status text; every other state shows its label from getLabel.
	 */
	private void setStatusState( final CacheItem.CacheState value )
	{
		if( statusText == null )
			statusText = (TextView)findViewById( R.id.status_text );

		if( statusText != null )
		{
			CacheItem.CacheState status = value;

			if( status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY )
				statusText.setText( "" );
			else
			{
				final String name = status.getLabel( this );
				statusText.setText( name );
			}
		}
	}

	/**
	 * False while the cache service is unbound; used to offer Cancel download in the context menu
	 * and options menu.
	 */
	private boolean isQueuedOrDownloading( final String filename ) 
	{
		if( audioCacheService == null )
			return false;

		CacheItem.CacheState status = audioCacheService.getStatus( filename );
		return ( status == CacheItem.CacheState.QUEUED ) || 
				( status == CacheItem.CacheState.DOWNLOADING );
	}

	/**
	 * Downloadable means the cache status is none of QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
	 * false while unbound.
	 */
	private boolean isDownloadable( final String filename ) 
	{
		if( audioCacheService == null )
			return false;

		boolean isDownloadable;

		CacheItem.CacheState status = audioCacheService.getStatus( filename );
		isDownloadable = ( status != CacheItem.CacheState.QUEUED ) && 
				( status != CacheItem.CacheState.DOWNLOADING ) && 
				( status != CacheItem.CacheState.DOWNLOADED ) && 
				( status != CacheItem.CacheState.PLAYING );
		// paused and error can be downloaded

		return isDownloadable;
	}

	/**
	 * True only for a non-null, non-empty name equal to the shown episode's URI.
	 */
	private boolean isCurrentFile( final String fileName )
	{
		boolean isCurrentFile = fileName != null && fileName.length() > 0 && fileName.equals( getCurrentUri() );
		return isCurrentFile;
	}

	/**
	 * Narrower than isQueuedOrDownloading: a QUEUED status returns false here.
	 */
	private boolean isDownloading( final String filename ) 
	{
		if( audioCacheService == null )
			return false;

		boolean isDownloading = audioCacheService.getStatus( filename ) == CacheItem.CacheState.DOWNLOADING;

		return isDownloading;
	}

	/**
	 * True when the service holds this playlist and its track index equals the shown one; a bound
	 * service on another playlist or track returns false.
	 */
	private boolean isPlayingCurrentTrack()
	{
		boolean isCurrentTrack = audioService != null && playlist != null && 
				playlist.isSamePlaylist( audioService.getPlaylist() ) && audioService.trackIndex == trackIndex;
		return isCurrentTrack;
	}

	/**
	 * Only checks that the bound service holds this playlist, whatever track it is on; stop and
	 * rewind act on this condition.
	 */
	private boolean isPlaylistActive()
	{
		boolean isPlaylistActive = audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );

		return isPlaylistActive;
	}

	private void setTotalTime( final String totalTime )
	{
		if( totalTimeText == null )
			totalTimeText = (TextView)findViewById( R.id.time_total );

		if( totalTimeText != null )
			totalTimeText.setText( totalTime );
	}

	/**
	 * Compares the playlist's own current index with trackIndex and does not need the service.
	 */
	private boolean isCurrentTrack()
	{
		boolean isCurrentTrack = playlist != null && playlist.getCurrentIndex() == trackIndex;

		return isCurrentTrack;
	}

	/**
	 * Brings the download, cancel and delete options items in line with the cache state and
	 * invalidates the menu at most once, and only if a visibility actually changed. Example:
	 * remote episode not stored with status DOWNLOADING gives download hidden, cancel visible and
	 * delete hidden. Without cache service or playlist all three are hidden.
	 */
	private void updateMenuItems()
	{
		boolean invalidate = false;

		if( audioCacheService != null && playlist != null )
		{
			final String filename = getCurrentUri();
			boolean isDownloadable = false;

			final AudioItem item = playlist.getItem( trackIndex );
			if( item != null && item.isRemote() && !audioCacheService.isStored( filename ) )
				isDownloadable = true;

			if( downloadItem != null )
			{
				final boolean visible = downloadItem.isVisible();
				if( visible != ( isDownloadable && isDownloadable( filename ) ) )
				{
					downloadItem.setVisible( isDownloadable && isDownloadable( filename ) );
					invalidate = true;
				}
			}
			if( cancelDownloadItem != null )
			{
				final boolean visible = cancelDownloadItem.isVisible();
				if( visible != ( isDownloadable && isDownloading( filename ) ) )
				{
					cancelDownloadItem.setVisible( isDownloadable && isDownloading( filename ) );
					invalidate = true;
				}
			}
			if( deleteItem != null )
			{
				final boolean visible = deleteItem.isVisible();
				if( visible != ( item != null && item.isRemote() && audioCacheService.isStored( getCurrentUri() ) ) )
				{
					deleteItem.setVisible( item != null && item.isRemote() && audioCacheService.isStored( getCurrentUri() ) );
					invalidate = true;
				}
			}
		}
		else
		{
			if( downloadItem != null && downloadItem.isVisible() )
			{
				downloadItem.setVisible( false );
				invalidate = true;
			}
			if( cancelDownloadItem != null && cancelDownloadItem.isVisible() )
			{
				cancelDownloadItem.setVisible( false );
				invalidate = true;
			}
			if( deleteItem != null && deleteItem.isVisible() )
			{
				deleteItem.setVisible( false );
				invalidate = true;
			}
		}

		if( invalidate )
			supportInvalidateOptionsMenu();
	}

	private void updateGotoTrackItem()
	{
		// The goto current track menu item should only be visible if we need it
		if( gotoCurrentTrackItem != null )
		{
			final boolean visible = gotoCurrentTrackItem.isVisible();
			// Navigation is needed when the service plays this playlist but the playlist's current
			// index is not the shown track.
			final boolean needNavigation = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if( visible != needNavigation )
			{
				gotoCurrentTrackItem.setVisible( needNavigation );

				supportInvalidateOptionsMenu();
			}
		}
	}	

	/**
	 * currentTimeText is looked up once and kept; startBlinking needs this field set before it
	 * will start.
	 */
	private void setCurrentTime( final String currentTime )
	{
		if( currentTimeText == null )
			currentTimeText = (TextView)findViewById( R.id.time_current );

		if( currentTimeText != null )
			currentTimeText.setText( currentTime );
	}

	/**
	 * Brings the buttons, blinking and status in line with the service's actual state. It does
	 * nothing while unbound. A service on another track gives the idle look, as in the receiver.
	 */
	private void syncWithService()
	{
		// Sync up our playback buttons with reality
		if( audioService != null && !isPlayingCurrentTrack() )
		{
			// A service busy with another track or playlist makes this episode look idle: play
			// button shown and time blinking.
			updateControlButtons( false );
			startBlinking();
		}
		else if( audioService != null )
		{
			updateControlButtons( audioService.isPlaying() );

			final AudioService.PlaybackState playbackState = audioService.getState();	// This should mirror the actual state of our media player.
			if( playbackState == AudioService.PlaybackState.Playing )
			{
				// Set up the seek bar so the user can adjust the playback position
				setupSeekBar();

				startBlinking();

				CacheItem.CacheState status = resolveCacheState( getCurrentUri(), CacheItem.CacheState.PLAYING );
				setStatusState( status );
			}
			else if( playbackState == AudioService.PlaybackState.Paused )
			{
				stopBlinking();

				setStatusState( CacheItem.CacheState.PAUSED );
			}
			else if( playbackState == AudioService.PlaybackState.Stopped )
			{
				resetProgress();

				startBlinking();

				CacheItem.CacheState status = resolveCacheState( getCurrentUri(), CacheItem.CacheState.STOPPED );
				setStatusState( status );
			}
			else if( playbackState == AudioService.PlaybackState.Preparing )
			{
				// While preparing, the time blinks; remote items not in the cache also show the
				// buffering text.
				startBlinking();

				if( playlist != null )
				{
					final AudioItem item2 = playlist.getItem( trackIndex );

					if( item2 != null )
					{
						if( item2.isRemote() )
						{
							// A cached file already shows its status
							if( audioCacheService == null || !audioCacheService.isStored( item2.uri ) ) 
								setStatusMessage( getString( R.string.buffering ) );
						}
					}
				}
			}
		}
	}

	/**
	 * Also used when the player reports Stopped, so the next play starts from the beginning.
	 */
	private void resetProgress()
	{
		if( getSeekBar() != null )
			seekBar.setProgress( 0 );

		setCurrentTime( "0:00" );
	}

	private void stopBlinking()
	{
		if( blinker != null )
			blinker.stop();
	}

	/**
	 * Blinking starts only once currentTimeText has been found; the view is forced visible so each
	 * cycle starts from a shown time.
	 */
	private void startBlinking()
	{
		if( blinker != null && currentTimeText != null )
		{
			blinker.start();
			currentTimeText.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Looks the seek bar up lazily; onStop sets the field to null, so the next call finds the view
	 * again.
	 */
	private SeekBar getSeekBar()
	{
		if( seekBar == null )
			seekBar = (SeekBar)findViewById( R.id.seekbar );
		return seekBar;
	}

	/**
	 * Title string this activity reports to the base class for analytics.
	 */
	@Override protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Podcast15748_activity_title );
	}

	@Override protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	/**
	 * Activity class names read from resources, handed to the base class as possible parents.
	 */
	@Override public String [] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material" );
	}

	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override protected boolean isDetailActivity()
	{
		return true;
	}

	/**
	 * Re-reads the seek bar and, with a bound service, syncs it. On the shown track with a
	 * prepared player, the bar's maximum and position come from the player and progressUpdater is
	 * started one second later if playing. Otherwise the cached progress for the shown URI is
	 * applied, or 0. Then it installs the drag listener and updates the buttons.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar)findViewById( R.id.seekbar );
		if( seekBar != null && audioService != null )
		{
			// Check to see if we are playing from our playlist, and if we are playing the
			// current item from our playlist
			boolean playingFromPlaylist = playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
			boolean isCurrentTrack = playingFromPlaylist && audioService.trackIndex == trackIndex;

			// isPrepared guards getDuration and getPosition, whose values are only used for the
			// track the service is on.
			if( audioService.isPrepared() && isCurrentTrack )
			{
				seekBar.setMax( audioService.getDuration() );

				String currentTimeString = null;
				final int seekPosition = audioService.getPosition();
				if( seekPosition > 0 )
				{
					seekBar.setProgress( seekPosition );

					currentTimeString = TimeFormatter.format( seekPosition );
				}
				else
				{
					seekBar.setProgress( 0 );

					currentTimeString = "0:00";
				}
				setCurrentTime( currentTimeString );

				final int duration = audioService.getDuration() ;	// source is in milliseconds
				final String durationString = duration > 0 ? TimeFormatter.format( duration ) : "0:00";
				setTotalTime( durationString );						

				// Ticks begin only while playing; progressUpdater keeps rescheduling itself from
				// then on.
				if( audioService.isPlaying() )
					seekBar.postDelayed( progressUpdater, 1000 );
			}
			else
			{
				// The media player either hasn't been initialized or we are playing something
				// different.

				AudioItem item = null;
				if( playlist != null )
					item = playlist.getItem( trackIndex );

				if( audioCacheService != null && item != null )
				{
					// Restore the play position remembered by the cache
					final int seek = audioCacheService.getProgress( item.uri );

					String currentTime = null;
					if( seek > 0 )
					{
						seekBar.setProgress( seek );

						currentTime = TimeFormatter.format( seek );
					}
					else
					{
						seekBar.setProgress( 0 );

						currentTime = "0:00";
					}
					setCurrentTime( currentTime );
				}
				else
				{
					seekBar.setProgress( 0 );
				}
			}

			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() 
			{
				public void onProgressChanged( final SeekBar seekBar, final int progress, final boolean fromUser )
				{
					if( fromUser && audioService != null )	// verify that the user change it and this isn't just a callback
					{
						boolean playingFromPlaylist = playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
						boolean isCurrentTrack = playingFromPlaylist && audioService.trackIndex == trackIndex;
						// Dragging moves the player only when it is on this track; otherwise the
						// value is just shown and stored, and a later play starts there through
						// getSeekPosition.
						if( isCurrentTrack )
							audioService.seekTo( progress );

						final String progressString = TimeFormatter.format( progress );
						setCurrentTime( progressString );

						// Remember what the user was doing even though we've left this activity
						if( audioCacheService != null )
							audioCacheService.setProgress( getCurrentUri(), progress );
					}
				}

				public void onStartTrackingTouch( final SeekBar seekBar )
				{
				}

				public void onStopTrackingTouch( final SeekBar seekBar )
				{
				}
			} );

			updateControlButtons( audioService.isPlaying() && isCurrentTrack );
		}
	}

	/**
	 * Copies the player position into the seek bar once a second while the service plays the shown
	 * track. It keeps posting itself while playing and stops once playback pauses or stops;
	 * setupSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override public void run() 
		{
			if( seekBar != null && audioService != null && 
					( audioService.isPlaying() || audioService.isPaused() ) )
			{
				boolean playingFromPlaylist = playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
				boolean isCurrentTrack = playingFromPlaylist && audioService.trackIndex == trackIndex;
				if( isCurrentTrack )
				{
					final int seekPosition = audioService.getPosition();
					if( seekPosition > 0 )
					{
						seekBar.setProgress( seekPosition );

						final String seekString = TimeFormatter.format( seekPosition );
						setCurrentTime( seekString );
					}
					else
					{
						seekBar.setProgress( 0 );

						setCurrentTime( "0:00" );
					}
				}

				// 1000 = 1 second, so once per second.
				if( audioService.isPlaying() )
					seekBar.postDelayed( this, 1000 );
			}
		}
	};

	/**
	 * Inflates the episode controls, wires the play/pause buttons and their context menus,
	 * resolves podcastId and reads back a saved track index. The episode itself is usually shown
	 * later, in onStart, once the playlist is fetched from Podcast15748_PlaylistManager.
	 */
	@Override public void onCreate( final Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );

		// Set the activity title in the toolbar
		setToolbarTitle( R.string.Podcast15748_activity_title );

		// Inflate the episode controls into the view stub
		final ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );
		if( viewStub != null )
		{
			viewStub.setLayoutResource( R.layout.episode_controls );

			// With NO_ID the inflated layout keeps the ids of its own root, so the controls are
			// found by their layout ids.
			viewStub.setInflatedId( View.NO_ID );
			final View v = viewStub.inflate();
			if( v == null )
				viewStub.setVisibility( View.GONE );
		}

		if( playButton == null )
			playButton = (ImageButton)findViewById( R.id.play );
		if( playButton != null )
		{
			playButton.setOnClickListener( playClickListener );
			// The play button, pause button and buttons area all open the same context menu built
			// in onCreateContextMenu.
			registerForContextMenu( playButton );
		}

		if( pauseButton == null )
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if( pauseButton != null )
		{
			pauseButton.setOnClickListener( pauseClickListener );
			registerForContextMenu( pauseButton );
		}

		if( buttonsView == null )
			buttonsView = findViewById( R.id.buttons );
		if( buttonsView != null )
			registerForContextMenu( buttonsView );

		// Look up which podcast this is
		if( podcastId == -1 )
			podcastId = AppUtils.getActivityIndex( this, "com.mivorio.dev5592.app509392.Podcast15748" );

		if( savedInstanceState != null )
		{
			trackIndex = savedInstanceState.getInt( "Track" );
			if( playlist != null && trackIndex != -1 )
				showTrack( trackIndex );
		}

		if( playlist != null && trackIndex == -1 )
		{
			final Intent intent = getIntent();
			if( intent != null )
			{
				final int index = intent.getIntExtra( "TRACK_INDEX", -1 );
				playlist = Podcast15748_PlaylistManager.getCurrentPlaylist();
				showTrack( index );
			}
		}

		// Loads the banner now; onDelayedAdLoad asks AdLoader again later.
		AdLoader.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// -1 picks the theme-based contrast color until a toolbar swatch arrives in
		// onToolbarSwatchReady.
		applyToolbarColor( -1 );
	}

	/**
	 * Builds the button context menu from the current cache and player state; nothing beyond the
	 * header is added while the cache service is unbound or there is no playlist.
	 */
	@Override public void onCreateContextMenu( final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo ) 
	{
		super.onCreateContextMenu( menu, v, menuInfo );

		if( menu == null )
			return;

		menu.setHeaderTitle( R.string.audio_context_menu_title );

		if( audioCacheService != null && playlist != null )
		{
			final AudioItem item = playlist.getItem( trackIndex );
			boolean isDownloadable = false;
			if( item != null && item.isRemote() && !audioCacheService.isStored( getCurrentUri() ) )
				isDownloadable = true;

			// Remote episodes not yet stored get the download, cancel, stream, pause and stop
			// entries; other episodes get play, pause and stop.
			if( isDownloadable )
			{
				if( cacheEnabled )
				{
					if( isDownloadable( getCurrentUri() ) )
					{
						addMenuItem( menu, CONTEXTMENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play );
						addMenuItem( menu, CONTEXTMENU_DOWNLOAD, R.string.audio_context_menu_download );
					}
				}

				if( isQueuedOrDownloading( getCurrentUri() ) )
					addMenuItem( menu, CONTEXTMENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download );

				boolean isStreamable = false;
				String filename = getCurrentUri();
				CacheItem.CacheState state = CacheItem.CacheState.NONE;
				boolean canStream = true;
				// Streaming is offered only when the cache status is none of STREAMING,
				// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
				if( audioCacheService != null )
				{
					state = audioCacheService.getStatus( filename );
					if( state == CacheItem.CacheState.STREAMING ||
							state == CacheItem.CacheState.DOWNLOADING ||
							state == CacheItem.CacheState.DOWNLOADED || 
							state == CacheItem.CacheState.PLAYING ||
							state == CacheItem.CacheState.PAUSED )
						canStream = false;
					else
						canStream = true;
				}
				else
					canStream = false;

				if( canStream )
				{
					isStreamable = true;
				}

				if( isStreamable )
					addMenuItem( menu, CONTEXTMENU_PLAY_AS_STREAM, R.string.audio_context_menu_stream );

				if( isPlayingCurrentTrack() )
				{
					if( audioService.isPlaying() )
						addMenuItem( menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause );
				}

				if( isPlayingCurrentTrack() )
				{
					if( audioService.isPlaying() || audioService.isPaused() )
						addMenuItem( menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop );
				}
			}
			else
			{
				if( audioService == null )
				{
					if( !isPlayingCurrentTrack() || !audioService.isPlaying() )
						addMenuItem( menu, CONTEXTMENU_PLAY, R.string.audio_context_menu_play );
				}
				else
				{
					if( !isPlayingCurrentTrack() || !audioService.isPlaying() )
						addMenuItem( menu, CONTEXTMENU_PLAY, R.string.audio_context_menu_play );
					if( isPlayingCurrentTrack() )
					{
						if( audioService.isPlaying() )
							addMenuItem( menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause );
					}

					if( isPlayingCurrentTrack() )
					{
						if( audioService.isPlaying() || audioService.isPaused() )
							addMenuItem( menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop );
					}
				}
			}

			// Rewind appears only once the seek bar has moved past zero.
			if( seekBar != null && seekBar.getProgress() > 0 )
				addMenuItem( menu, CONTEXTMENU_REWIND, R.string.audio_context_menu_rewind );

			// Delete appears whenever the cache holds a file for the URI, whatever the item type.
			if( audioCacheService.isStored( getCurrentUri() ) )
				addMenuItem( menu, CONTEXTMENU_DELETE, R.string.audio_context_menu_delete );
		}
	}

	/**
	 * Ids of the context menu entries, each distinct and matched in onContextItemSelected.
	 */
	private final static int CONTEXTMENU_DOWNLOAD_AND_PLAY = 0x0B;
	private final static int CONTEXTMENU_DOWNLOAD = 0x0C;
	private final static int CONTEXTMENU_CANCEL_DOWNLOAD = 0x0D;
	private final static int CONTEXTMENU_PLAY_AS_STREAM = 0x0E;
	private final static int CONTEXTMENU_PLAY = 0x0F;
	private final static int CONTEXTMENU_PAUSE = 0x10;
	private final static int CONTEXTMENU_STOP = 0x11;
	private final static int CONTEXTMENU_REWIND = 0x12;
	private final static int CONTEXTMENU_DELETE = 0x13;

	/**
	 * Carries out a context menu choice. Download actions use the bound cache service, or a
	 * DOWNLOAD or DELETE intent to AudioCacheService when it is unbound. Playback choices go
	 * through playWithMode or the audio service.
	 */
	@Override public boolean onContextItemSelected( final MenuItem item )
	{
		Intent intent = null;

		switch( item.getItemId() )
		{
		case CONTEXTMENU_DOWNLOAD_AND_PLAY:
		{
			if( playlist != null )
			{
				final AudioItem itemToPlay = playlist.getItem( trackIndex );

				if( itemToPlay != null )
				{
					// The pending intent that plays this track when the download completes gets a
					// fresh request code from RequestCodes.next.
					final int notificationId = RequestCodes.next();
					final PendingIntent playIntent = Podcast15748.createPlayPendingIntent( this, playlist, trackIndex, itemToPlay.title, notificationId );

					if( audioCacheService != null )
					{
						// download the wanted item
						audioCacheService.downloadFile( getCurrentUri(), false, true, playIntent );
					}
					else
					{
						// Unbound fallback: the service command carries the URI, the autoplay flag
						// and the same pending intent.
						intent = new Intent( "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
						intent.putExtra( "com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri() );
						intent.putExtra( "com.mivorio.dev5592.app509392.extra.AUTOPLAY", true );
						intent.putExtra( "com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", playIntent );
						startService( intent );
					}

					// Report the play event
					getActivityTitleForAnalytics();
					Analytics.logEvent( "Podcast Episode", "Play", "Podcast15748" );
				}
			}

			return true;
		}

		case CONTEXTMENU_DOWNLOAD:
		{
			if( audioCacheService != null )
			{
				audioCacheService.startDownload( getCurrentUri(), false );
			}
			else
			{
				intent = new Intent( "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
				intent.putExtra( "com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri() );
				intent.putExtra( "com.mivorio.dev5592.app509392.extra.AUTOPLAY", false );
				startService( intent );
			}

			return true;
		}

		case CONTEXTMENU_CANCEL_DOWNLOAD:
		{
			// Cancel needs the bound service; while unbound the choice is consumed with no effect.
			if( audioCacheService != null )
			{
				audioCacheService.cancelDownload( getCurrentUri() );
			}

			return true;
		}

		case CONTEXTMENU_PLAY:
			playWithMode( playMode );

			// Report the play event
			getActivityTitleForAnalytics();
			Analytics.logEvent( "Podcast Episode", "Play", "Podcast15748" );

			return true;

		case CONTEXTMENU_PLAY_AS_STREAM:
			// Unlike Play, this forces the STREAM route whatever the preference says.
			playWithMode( PlayerType.STREAM );

			// Report the play event
			getActivityTitleForAnalytics();
			Analytics.logEvent( "Podcast Episode", "Play", "Podcast15748" );

			return true;

		case CONTEXTMENU_PAUSE:
		{
			if( isPlayingCurrentTrack() )
			{
				pausePlayback();
			}

			return true;
		}

		case CONTEXTMENU_STOP:
		{
			if( isPlaylistActive() )
			{
				intent = new Intent( "com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class );
				startService( intent );
			}

			return true;
		}

		case CONTEXTMENU_REWIND:
		{
			// Rewind seeks the service to 0 and resets the stored progress of the playlist's
			// current item. The bar is reset only when that item is the one on screen.
			if( isPlaylistActive() )
			{
				audioService.seekTo( 0 );

				if( audioCacheService != null )
				{
					if( playlist != null )
					{
						final AudioItem current = playlist.getCurrentItem();
						if( current != null )
							audioCacheService.setProgress( current.uri, 0 );
					}
				}

				if( getSeekBar() != null && isPlayingCurrentTrack() )
				{
					seekBar.setProgress( 0 );

					setCurrentTime( "0:00" );
				}
			}

			return true;
		}

		case CONTEXTMENU_DELETE:
		{
			if( audioCacheService != null )
				audioCacheService.deleteFile( getCurrentUri() );
			else
			{
				intent = new Intent( "com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
				intent.putExtra( "com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri() );
				startService( intent );
			}

			return true;
		}

		}

		return super.onContextItemSelected( item );
	}

	/**
	 * Inflates the options menu and keeps the four items updateMenuItems and onPrepareOptionsMenu
	 * manage. Share is pinned to the toolbar with the share icon, or removed when shareEnabled is
	 * false.
	 */
	@Override public boolean onCreateOptionsMenu( final Menu menu )
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.podcast_episode_options_menu, menu );

		gotoCurrentTrackItem = menu.findItem( R.id.goto_current_track );
		downloadItem = menu.findItem( R.id.download );
		cancelDownloadItem = menu.findItem( R.id.cancel_download );
		deleteItem = menu.findItem( R.id.delete );

		if( shareEnabled )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				int dollar = R.drawable.ic_share_black_24dp;
				if( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					final int shareResId = dollar;
					shareItem.setIcon( shareResId );
				}
			}
		}
		else
			menu.removeItem( R.id.share );

		return super.onCreateOptionsMenu( inflater, menu, true );
	}

	/**
	 * Handles an options item. Most cases act and return true right away; preferences and share
	 * only build an intent and break, and the shared code after the switch starts it.
	 */
	@Override public boolean onOptionsItemSelected( final MenuItem item )
	{
		Intent intent = null;

		switch( item.getItemId() )
		{
		case R.id.goto_current_track:
		{
			if( playlist != null )
			{
				final int playingTrackIndex = playlist.getCurrentIndex();
				if( playingTrackIndex != -1 )
					showTrack( playingTrackIndex );
				else
					Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

			return true;
		}

		case R.id.download:
			if( audioCacheService != null )
			{
				audioCacheService.startDownload( getCurrentUri(), false );
			}
			else
			{
				intent = new Intent( "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
				intent.putExtra( "com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri() );
				intent.putExtra( "com.mivorio.dev5592.app509392.extra.AUTOPLAY", false );
				startService( intent );
			}

			return true;

		case R.id.cancel_download:
			if( audioCacheService != null )
			{
				audioCacheService.cancelDownload( getCurrentUri() );
			}

			return true;

		case R.id.delete:
			if( audioCacheService != null )
				audioCacheService.deleteFile( getCurrentUri() );
			else
			{
				intent = new Intent( "com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
				intent.putExtra( "com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri() );
				startService( intent );
			}

			return true;

		case R.id.preferences:
			intent = new Intent( this, PodcastPreferences.class );
			break;

		case R.id.rewind:
		{
			if( isPlaylistActive() )
			{
				audioService.seekTo( 0 );

				if( audioCacheService != null )
				{
					if( playlist != null )
					{
						final AudioItem current = playlist.getCurrentItem();
						if( current != null )
							audioCacheService.setProgress( current.uri, 0 );
					}
				}

				if( getSeekBar() != null && isPlayingCurrentTrack() )
				{
					seekBar.setProgress( 0 );

					setCurrentTime( "0:00" );
				}
			}

			return true;	// handled
		}

		case R.id.stop:
		{
			if( isPlaylistActive() )
			{
				intent = new Intent( "com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class );
				startService( intent );
			}

			return true;	// handled
		}

		// Builds the share text: title, an optional parenthesised part of artist, album and
		// formatted date, then the episode URI. Example: title "Ep 1", artist "A", no album,
		// parseable date gives "Ep 1 (A, <short date>) <uri>"; with none of the three it is "Ep 1
		// <uri>". An unparseable date adds nothing. Without a playlist the activity title is
		// shared.
		case R.id.share:
			String title = "";
			String text = getTitle().toString();

			if( playlist != null )
			{
				final AudioItem playlistItem = playlist.getItem( trackIndex );
				if( playlistItem != null )
				{
					title = playlistItem.title;

					final String artist = playlistItem.artist;
					final String album = playlistItem.album;
					final String date = playlistItem.date;

					final boolean hasArtist = artist != null && artist.length() > 0;
					final boolean hasAlbum = album != null && album.length() > 0;
					final boolean hasDate = date != null && date.length() > 0;

					if( hasArtist || hasAlbum || hasDate )
					{
						title += " (";
						if( hasArtist )
						{
							title += artist;
							if( hasAlbum )
								title += ", " + album;
							if( hasDate )
							{
								final Date pubDate = DateParser.parse( date );
								if( pubDate != null )
									title += ", " + DateUtils.formatDateTime( this, pubDate.getTime(), 
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
							}
						}
						else if( hasAlbum )
						{
							title += album;
							if( hasDate )
							{
								final Date pubDate = DateParser.parse( date );
								if( pubDate != null )
									title += ", " + DateUtils.formatDateTime( this, pubDate.getTime(), 
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
							}
						}
						else if( hasDate )
						{
							final Date pubDate = DateParser.parse( date );
							if( pubDate != null )
								title += DateUtils.formatDateTime( this, pubDate.getTime(), 
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
						}
						title += ")";
					}

					title += " ";
					title += playlistItem.uri;
				}
				text = title;
			}

			intent = new Intent( Intent.ACTION_SEND );
			intent.setType( "text/plain" );
			intent.putExtra( Intent.EXTRA_TEXT, getString( R.string.listening_to, text ) );
			break;
		}

		if( intent != null )
		{
			startActivity( intent );

			return true;	// handled
		}

		return super.onOptionsItemSelected( item );	// not handled
	}

	/**
	 * Recomputes every managed item before the menu shows; updateMenuItems triggers this through
	 * supportInvalidateOptionsMenu.
	 */
	@Override public boolean onPrepareOptionsMenu( final Menu menu )
	{
		if( gotoCurrentTrackItem != null )
		{
			if( playlist != null && audioService != null )
			{
				final boolean needNavigation = playlist.isSamePlaylist( audioService.getPlaylist() );
				final int playlistTrackIndex = playlist.getCurrentIndex();

				// Go to current track shows when the service holds this playlist and the
				// playlist's current index is set and differs from the shown one.
				gotoCurrentTrackItem.setVisible( needNavigation && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex );
			}
			else
				gotoCurrentTrackItem.setVisible( false );
		}

		if( cacheEnabled && audioCacheService != null && playlist != null )
		{
			final String filename = getCurrentUri();
			boolean isDownloadable = false;

			final AudioItem item = playlist.getItem( trackIndex );
			if( item != null && item.isRemote() && !audioCacheService.isStored( filename ) )
				isDownloadable = true;

			if( downloadItem != null )
				downloadItem.setVisible( isDownloadable && isDownloadable( filename ) );
			if( cancelDownloadItem != null )
				cancelDownloadItem.setVisible( isDownloadable && isQueuedOrDownloading( filename ) );
			if( deleteItem != null )
				deleteItem.setVisible( item != null && item.isRemote() && audioCacheService.isStored( getCurrentUri() ) );
		}
		else
		{
			if( downloadItem != null )
				downloadItem.setVisible( false );
			if( cancelDownloadItem != null )
				cancelDownloadItem.setVisible( false );
			if( deleteItem != null )
				deleteItem.setVisible( false );
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * A new intent switches to the manager's current playlist when there is one, and shows
	 * TRACK_INDEX when the extra is present.
	 */
	@Override public void onNewIntent( final Intent intent )
	{
		if( intent != null )
		{
			// Set the current intent to the new intent passed in to us
			setIntent( intent );

			final Playlist newPlaylist = Podcast15748_PlaylistManager.getCurrentPlaylist();
			if( newPlaylist != null )
				playlist = newPlaylist;

			final int index = intent.getIntExtra( "TRACK_INDEX", -1 );
			if( index != -1 )
				showTrack( index );
		}
	}

	@Override public void onResume() 
	{
		super.onResume();
	}

	@Override protected void onRestoreInstanceState( final Bundle savedInstanceState ) 
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override public void onSaveInstanceState( final Bundle savedInstanceState ) 
	{
		super.onSaveInstanceState( savedInstanceState );

		// Read back in onCreate under the same "Track" key.
		savedInstanceState.putInt( "Track", trackIndex );
	}

	@Override public void onPause() 
	{
		super.onPause();
	}

	/**
	 * Order matters. The playlist and track are shown first, then the play preference is read,
	 * both services are bound and the receivers registered. Cache status and positions fill in
	 * once the service callbacks arrive, and setupSeekBar at the end covers an already bound audio
	 * service.
	 */
	@Override public void onStart() 
	{
		super.onStart();

		if( playlist == null )
			playlist = Podcast15748_PlaylistManager.getCurrentPlaylist();
		if( playlist != null )
		{
			// A known trackIndex, from saved state or an earlier start, wins over the intent's
			// TRACK_INDEX extra.
			if( trackIndex != -1 )
				showTrack( trackIndex );
			else
			{
				final Intent intent = getIntent();
				if( intent != null )
				{
					final int index = intent.getIntExtra( "TRACK_INDEX", -1 );
					if( index != -1 )
						showTrack( index );
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode( this ); 

		if( !audioServiceConnected && !audioBindRequested )
		{
			audioBindRequested = true;

			Intent intent = new Intent( "com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class );
			intent.putExtra( "com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2 );
			bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}

		if( !cacheBound && !cacheBindRequested )
		{
			cacheBindRequested = true;

			Intent intent = new Intent( "com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
			// Starting the cache service as well as binding it means it is still running after
			// onStop unbinds.
			startService( intent );
			bindService( intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
		}
		else if( cacheBound && audioCacheService!= null )
		{
			audioCacheService.selectFile( "audio_cache.dat" );
			audioCacheService.loadCache( "Podcast15748_cache.dat" );
		}

		// Watch for changes in the playing status
		if( audioServiceReceiver == null )
		{
			final IntentFilter filter = new IntentFilter( "com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED" );
			filter.addAction( "com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.mivorio.dev5592.app509392.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null )
				broadcastManager.registerReceiver( audioServiceReceiver, filter );
		}

		// Register to listen to file downloads
		if( fileDownloaderReceiver == null )
		{
			final IntentFilter filter = new IntentFilter( "com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if( fileDownloaderReceiver != null )
				broadcastManager.registerReceiver( fileDownloaderReceiver, filter );
		}

		// Register to listen to cache service operations
		if( audioCacheServiceReceiver == null )
		{
			final IntentFilter filter = new IntentFilter( "com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED" );
			filter.addAction( "com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED" );
			filter.addAction( "com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING" );
			filter.addAction( "com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE" );
			filter.addAction( "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE" );
			filter.addAction( "com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED" );
			filter.addAction( "com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED" );
			filter.addAction( "com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if( audioCacheServiceReceiver != null )
				broadcastManager.registerReceiver( audioCacheServiceReceiver, filter );
		}

		// Set up the seek bar so the user can adjust the playback position
		setupSeekBar();
	}

	/**
	 * Asks the cache to save, unbinds both services, unregisters the three receivers and clears
	 * their fields so onStart rebinds and re-registers. statusText and seekBar are dropped so they
	 * are looked up again next time.
	 */
	@Override public void onStop()
	{
		super.onStop();

		AudioCacheService.requestSaveCache( this, audioCacheService );
		if( audioServiceConnected )
		{
			unbindService( audioServiceConnection );
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		if( cacheBound )
		{
			unbindService( audioCacheServiceConnection );
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if( fileDownloaderReceiver != null )
		{
			broadcastManager.unregisterReceiver( fileDownloaderReceiver );
			fileDownloaderReceiver = null;
		}

		if( audioCacheServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioCacheServiceReceiver );
			audioCacheServiceReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Load the ad if necessary
		AdLoader.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}

	/**
	 * Stops the blinker so its ticks end when the activity goes away.
	 */
	@Override public void onDestroy() 
	{
		super.onDestroy();
		stopBlinking();
	}

	@Override public void onBackPressed() 
	{
		finish();

		super.onBackPressed();
	}

	/**
	 * An original swatch of -1 leaves the controls and header backgrounds alone; otherwise both
	 * take that color. swatchColor is always passed on as the text and icon color.
	 */
	@Override protected void onToolbarSwatchReady( final int originalSwatchColor, final int swatchColor )
	{
		if( originalSwatchColor != -1 )
		{
			// Remember the toolbar color
			toolbarColor = originalSwatchColor;

			// Give the player controls the toolbar color
			final LinearLayout playerLayout = (LinearLayout) findViewById( R.id.music_controls );
			if( playerLayout != null )
				playerLayout.setBackgroundColor( toolbarColor );

			// Update the header area
			final LinearLayout headerLayout = (LinearLayout) findViewById( R.id.episode_header );
			if( headerLayout != null )
				headerLayout.setBackgroundColor( toolbarColor );
		}

		applyToolbarColor( swatchColor );
	}

	/**
	 * With -1 the text color is the contrast color of the toolbar theme, and a theme lookup of 0
	 * keeps the previous textColor. The color then tints the play/pause icons and colors the time,
	 * status, track and date texts.
	 */
	private void applyToolbarColor( final int swatchColor )
	{
		if( swatchColor == -1 )
		{
			final int value = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme );
			if( value != 0 )
			{
				textColor = ThemeUtils.getContrastColor( ThemeUtils.getThemeColor( this, value ) );
			}
		}
		else
			textColor = swatchColor;

		final ImageView playImageView = (ImageView) findViewById( R.id.play );
		if( playImageView != null )
			playImageView.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );

		final ImageView pauseImageView = (ImageView) findViewById( R.id.pause );
		if( pauseImageView != null )
			pauseImageView.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );

		final TextView timeCurrent = (TextView) findViewById( R.id.time_current );
		if( timeCurrent != null )
			timeCurrent.setTextColor( textColor );

		final TextView statusTextView = (TextView) findViewById( R.id.status_text );
		if( statusTextView != null )
			statusTextView.setTextColor( textColor );

		final TextView timeTotal = (TextView) findViewById( R.id.time_total );
		if( timeTotal != null )
			timeTotal.setTextColor( textColor );

		final TextView trackTextView = (TextView) findViewById( R.id.track_text );
		if( trackTextView != null )
			trackTextView.setTextColor( textColor );

		final TextView dateTextView = (TextView) findViewById( R.id.date_text );
		if( dateTextView != null )
			dateTextView.setTextColor( textColor );
	}

	/**
	 * Layout hook the base class calls to set this activity's content view.
	 */
	@Override protected void setContentView()
	{
		setContentView( R.layout.audio_episode_main );
	}

}
