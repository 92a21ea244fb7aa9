/*
 * Shows one podcast episode from a shared playlist, and drives its playback and download through
 * two bound services: an audio playback service and an audio cache service. onStart picks the
 * playlist and the shown track, binds both services and registers three local broadcast receivers.
 * onStop saves the cache, unbinds the services and unregisters the receivers, so the service and
 * receiver fields are only set between those two calls. The connection callbacks reconcile this
 * screen's playlist with whatever the audio service already holds. The receivers keep the seek
 * bar, play/pause buttons, status text, download bar and menu items in step with broadcasts, but
 * only for the shown track. trackIndex is the shown episode, and most checks compare it and the
 * playlist with the service's playlist and track index to decide whether the audio being played
 * belongs to this screen.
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

import com.mivorio.dev5592.app509392.AudioService.PlaybackState;
import com.mivorio.dev5592.app509392.CacheItem.CacheState;

import java.util.Date;

/**
 * Overrides the base activity's hooks for parent reachability, analytics names, toolbar swatch and
 * content view. Most view fields are looked up lazily by the helpers that use them, and the
 * menu-item fields are captured each time the options menu is created.
 */
public class Podcast15764_Episode extends MivorioActivity {

	// Cached static preference values
	
	private static boolean downloadEnabled = true;
	
	// Local broadcast manager for receiving intents only within this app
	private LocalBroadcastManager localBroadcastManager;

	// Playlist to be played
	
	private Playlist playlist;
	
	// Index of current audio track in playlist
	
	private int trackIndex = -1;
	
	/**
	 * When true, onCreateOptionsMenu keeps the share action and pins it to the toolbar with an
	 * icon; when false it removes the share item from the menu.
	 */
	private boolean shareEnabled = true;
	
    /**
     * Captured in onCreateOptionsMenu, so it is null until the menu exists; updateGotoTrackItem
     * and onPrepareOptionsMenu both check for null before using it.
     */
    private MenuItem currentTrackMenuItem;
    
    /**
     * Stays -1 until onCreate looks it up through AppUtils.getActivityIndex; showTrack uses it
     * only to name the activity in its analytics event.
     */
    int activityIndex = -1;
    
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with this activity and the fixed key shown.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the activities that can act as parent, read from a string-array resource
		// on each call.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected String getActivityTypeForAnalytics() {
    	return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast15764_activity_title);
	}

	// Bound audio service
	
	private AudioService audioService;
	
	// True when AudioService is bound to activity
	
	private boolean serviceBound;
	
	// True while binding to AudioService
	
	private boolean serviceBinding;
	
	// Activity variables
	
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it
     * only when the field is null, and onStop unregisters it and nulls it again.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
	
	/**
	 * Set in the cache connection callback even when the service reference turns out null, and
	 * cleared only in onStop or on disconnection.
	 */
	private boolean cacheBound;
	
	/**
	 * Set before bindService in onStart and cleared only in onStop, so a second onStart does not
	 * bind again while the first connection is still pending.
	 */
	private boolean cacheBinding;

	/**
	 * Null until the cache connection completes and again after onStop; almost every
	 * cache-dependent path checks it and falls back to intents or hides menu items when it is
	 * null.
	 */
	private AudioCacheService audioCacheService;
	
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	// Activity instance state persistance key
	
	private static final String TRACK = "Track";
	
	// True when blink is "on"
	
	private boolean blinkVisible;
	
	// Current toolbar color
	private int toolbarColor;

	// Action bar menu items dynamically shown or hidden based on context
	
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	
	// Download progress indicator
	
	private ProgressBar downloadProgress;
	
	// Play mode from preferences
	
	private PlayerType playMode = PlayerType.STREAM;
	
	// Seek bar, current and total time text views, status text view,
	// play and pause buttons
	
	private SeekBar seekBar;
	/**
	 * These view references are filled lazily by the helpers that write to them; onStop resets
	 * statusView and seekBar to null so they are looked up again after a restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	// Handler for delayed status updates on the main thread
	
	private final Handler mainHandler = new Handler();
	
	// Color for text views
	private int textColor = -536870913;
	
	// Play and pause click listeners
	
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Handle AudioService connection asynchronously
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service whose get() may yield null, which the
			// next line treats as a failed connection and leaves serviceBound false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) return;
			
			serviceBound = true;
			
			// Refreshes the seek bar before any playlist reconciliation, so the controls reflect
			// the service's state at the moment of connection.
			updateSeekBar();
			
			// With a playlist of its own, the activity hands it to a service that has none or an
			// empty one, adopts the service's instance when both describe the same playlist, and
			// replaces a different playlist only when the service is idle.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Player type 2 is the same value this activity puts in every START and PLAY
					// intent, and the value it requires in STATE_CHANGED broadcasts and when
					// adopting the service's playlist.
					audioService.playerType = 2;
				}
				else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// After this assignment both the activity and the service share one
						// Playlist object, so getCurrentIndex here sees the service's own current
						// index.
						playlist = servicePlaylist;
					}
					else {
						PlaybackState playbackState = servicePlaylist.state;
						// Preparing, Playing and Paused count as busy, and the service keeps its
						// playlist; any other state lets this activity's playlist replace it.
						if (playbackState == PlaybackState.Preparing || playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused) {
							// Audio service is busy playing something else
						}
						else {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				
				// Menu visibility depends on audioService, which was null until now, so the
				// options menu is rebuilt once the service is known.
				supportInvalidateOptionsMenu();
				
				// The paused blink is resumed only when the playlist's current index is the shown
				// track and the service is paused on that very item.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.state == PlaybackState.Paused) {
						final AudioItem item = playlist.getCurrentItem();
						if (item != null) {
							if (item.isSameAs(audioService.getCurrentItem())) {
								startBlinking();
							}
						}
					}
				}
			}
			else {
				// Without a playlist of its own, the activity adopts the service's playlist only
				// when it is non-empty, of player type 2, and was set by this activity class,
				// either by exact class name or by the class name containing the playlist's
				// class-name fragment.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					final String activityClassName = Podcast15764_Episode.this.getClass().getName();
					if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.classNameFragment)) {
						playlist = servicePlaylist;
						// showTrack also sets trackIndex, so the screen switches to the track the
						// service is on.
						showTrack(playlist.getCurrentIndex());
					}
				}
				
			}
		}

		// Only called when the connection is lost unexpectedly; normal unbinding is handled in
		// onStop, which clears the same fields itself.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};
	
	// Handle caching audio service asynchronously
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Unlike the audio connection, cacheBound is set before the null check, so a null
			// reference still counts as bound until onStop.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// The same two cache files are selected and loaded on every connection, and again
				// in onStart when the service is already bound.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadCache("Podcast15764_cache.dat");
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Status text always comes from the cache, but the stored position is
						// applied only when the audio service is not on this track, because then
						// updateSeekBar and progressUpdater show the live position instead.
						updateStatusFromCache(item.uri);
						
						boolean servicePlayingCurrentTrack = false;
						if (audioService != null) {
							final Playlist servicePlaylist = audioService.getPlaylist();
							servicePlayingCurrentTrack = playlist.isSamePlaylist(servicePlaylist) && audioService.trackIndex == trackIndex;
						}
						if (!servicePlayingCurrentTrack) restoreCachedProgress(item.uri);
					}
					
					// Only reached with a playlist; without one the download, cancel and delete
					// items keep whatever visibility they had.
					updateCacheMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	// Persistent blink timer
	
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
				
		// Each tick flips the visibility of the current-time view, which produces the blink while
		// paused; it does nothing until that view has been looked up.
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag is toggled after it is applied, so successive ticks alternate visible
				// and invisible.
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Runnable instance to update seekbar on timer once per second
	
	private Runnable progressUpdater = new Runnable() {
		// Runs once per second while the service plays: it updates the seek bar only when the
		// service is on this playlist and track, and reschedules itself only while isPlaying
		// holds, so pausing or stopping ends the chain until updateSeekBar starts it again.
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean servicePlayingCurrentTrack = false;
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					servicePlayingCurrentTrack = (audioService.trackIndex == trackIndex);
				}
				
				if (servicePlayingCurrentTrack) {
					final int pos = audioService.getPosition();
					// Positions of zero or less are shown as 0 and 0:00 rather than formatted.
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					// Scheduling on the seek bar's message queue with a 1000 ms delay makes this a
					// self-repeating timer.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	//
	// Local helpers
	//
	
	private SeekBar getSeekBar() {
		// Lazily looks up the seek bar; may still return null when the layout has no such view, so
		// callers test the result.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Returns the cache's state for the file, falling back to defaultState when the cache service
	 * is not bound or reports NONE. For example, with a default of PLAYING, a file the cache lists
	 * as DOWNLOADED reports DOWNLOADED, while one with no entry reports PLAYING.
	 */
	private CacheState resolveCacheState(final String fileName, final CacheState defaultState) {
		CacheState state = (audioCacheService != null) ? audioCacheService.getStatus(fileName) : CacheState.NONE;
		
		// Use the default when the cache has no state
		
		if (state != CacheState.NONE) return state;
		else return defaultState;
	}
	
	/**
	 * The argument is a color, with -1 meaning derive one: the contrast color of the theme's
	 * toolbar color, if the theme defines that attribute, otherwise textColor keeps its previous
	 * value. The chosen color then tints the play and pause icons and colors the time, status,
	 * track and date texts.
	 */
	private void applyToolbarColor(final int context) {
		if (context == -1) {
			final int attribution = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attribution != 0) {
				textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, attribution));
			}
		}
		else {
			textColor = context;
		}
		
		// SRC_IN keeps each icon's shape and replaces its color with textColor.
		final ImageView bar = (ImageView)findViewById(R.id.play);
		if (bar != null) bar.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		final ImageView serviceLabel = (ImageView)findViewById(R.id.pause);
		if (serviceLabel != null) serviceLabel.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		final TextView params = (TextView)findViewById(R.id.time_current);
		if (params != null) params.setTextColor(textColor);
		final TextView renewButton = (TextView)findViewById(R.id.status_text);
		if (renewButton != null) renewButton.setTextColor(textColor);
		final TextView title = (TextView)findViewById(R.id.time_total);
		if (title != null) title.setTextColor(textColor);
		
		final TextView track = (TextView)findViewById(R.id.track_text);
		if (track != null) track.setTextColor(textColor);
		final TextView date = (TextView)findViewById(R.id.date_text);
		if (date != null) date.setTextColor(textColor);
	}

	/*
	 * 
	 * Start service with background media player with intent
	 * 
	 */
	
	private void startAndBindService(final Intent intent) {
		// Starting the service before binding keeps it running after onStop unbinds; when already
		// bound no new connection callback will come, so the seek bar is refreshed directly.
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}
	
	// Add context menu item only if not present for multiple path to add

	private static void addContextMenuItem(final ContextMenu menu, final int itemId, final int stringId) {
		// findItem prevents a duplicate entry when more than one branch adds the same id to the
		// menu.
		if (menu.findItem(itemId) == null) menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
	}
	
	/**
	 * STOPPED and READY clear the status line; every other state shows its own label.
	 */
	private void setStatusText(final CacheState status) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusView.setText("");
			}
			else {
				statusView.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * The bar stays visible only while progress is below max: 40 of 100 shows it, 100 of 100 hides
	 * it.
	 */
	private void setDownloadProgress(final int progress, final int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility((progress < max)?View.VISIBLE:View.GONE);
		}
	}
	
	//
	// Audio service helpers
	//
	
	// Media player playing / paused / stopped / preparing
	
	private void onPlaybackStateChanged(final PlaybackState state) {
		
		// Reacts to a state broadcast for the shown track; the pause button appears only for
		// Playing.
		updatePlayPauseButtons(state == PlaybackState.Playing);
		
		// NONE means leave the status text as it is; Preparing keeps NONE and may show the
		// buffering message instead.
		CacheState status = CacheState.NONE;
		if (state == PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			// While playing, the cache's own state, such as DOWNLOADED, wins over the generic
			// PLAYING label.
			status = resolveCacheState(getCurrentFileName(), CacheState.PLAYING);
		}
		else if (state == PlaybackState.Paused) {
			// Paused always shows PAUSED whatever the cache says, and starts the blinking current
			// time.
			startBlinking();
			status = CacheState.PAUSED;
		}
		else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			status = resolveCacheState(getCurrentFileName(), CacheState.STOPPED);
		}
		else if (state == PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				final AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote()) {
					// Buffering is shown only for remote items not already stored by the cache,
					// since a stored file is played from local storage.
					if (audioCacheService == null || !audioCacheService.isStored(item.uri)) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
		
		if (status != CacheState.NONE) setStatusText(status);
	}
	
	// Save the playback position and state of a file in the cache
	
	private void saveCachePosition(final String fileName, final CacheState state) {
		// isPlayingCurrentTrack, evaluated before getPosition, already guarantees that
		// audioService is non-null.
		if (fileName != null && audioCacheService != null && playlist != null) {
			
			// -1 means the service is not on this track. In that case only the state is stored
			// and the saved position is kept.
			int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
			if (position != -1) {
				audioCacheService.setProgressWithStatus(fileName, position, state);
			}
			else {
				audioCacheService.setStatus(fileName, state);
			}
		}
	}
	
	// Create play intent and start service as required
	
	private void playTrack(final PlayerType playMode) {
		// Does nothing unless trackIndex is valid in the playlist. When bound, the service is
		// first given this playlist and made active, so the TRACK_INDEX in the PLAY intent refers
		// to this playlist.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			
			final AudioItem item = playlist.getItem(trackIndex);
			if (item == null) return;
			
			// Local files, assets and live streams are played directly; remote items go through
			// the cache checks below.
			if (item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
				
				// Play the file directly
				
				final Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
				
				// The start position is the seek bar's progress, so a user drag or restored cached
				// progress becomes the resume point, and it is written back to the cache as the
				// saved position.
				int seekTo = getSeekPosition();
				intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);

				if (audioCacheService != null) {
					audioCacheService.setProgress(item.uri, seekTo);
				}
				setStatusText(CacheState.PLAYING);
				
				startAndBindService(intent);
			}
			else if (!item.isLiveStream() && item.isRemote()) {
				// Reached for remote items that are not live streams; every path here needs the
				// cache service to decide between a stored copy, streaming and downloading.
				if (audioCacheService != null) {
					
					// If downloaded file is available locally play it and ignore streaming preference setting
					
					if (audioCacheService.isStored(item.uri)) {
						final Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
						
						int seekTo = getSeekPosition();
						intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
						
						audioCacheService.setProgress(item.uri, seekTo);
						// STREAMING is shown only when the service is already on this file and
						// streaming it; any other case shows PLAYING because the stored file will
						// be used.
						boolean servicePlayingCurrentFile = false;
						if (audioService != null) {
							servicePlayingCurrentFile = isCurrentFile(audioService.getCurrentItem().uri);
						}
						setStatusText(servicePlayingCurrentFile && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
						
						startAndBindService(intent);
					}
					else if (playMode == PlayerType.STREAM) {
						// Stream url
						final Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
						
						int seekTo = getSeekPosition();
						intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
						
						audioCacheService.setProgress(item.uri, seekTo);
						boolean servicePlayingCurrentFile = false;
						if (audioService != null) {
							servicePlayingCurrentFile = isCurrentFile(audioService.getCurrentItem().uri);
						}
						// The reverse of the stored case: PLAYING is shown only when the service
						// is already on this file in local playback, otherwise STREAMING.
						setStatusText(servicePlayingCurrentFile && audioService.isLocalPlayback() ? CacheState.PLAYING : CacheState.STREAMING);
						
						startAndBindService(intent);
					}
					else {
						// In any play mode other than STREAM, an uncached remote episode is
						// downloaded first; nothing happens when the file is already queued,
						// downloading, downloaded or playing.
						if (isDownloadable(item.uri)) {
							final String fromUri = item.uri;
							if (fromUri != null && fromUri.length() > 0) {
								// Requires external storage; the seek position is saved first so
								// playback can later resume from it.
								final boolean result = StorageUtils.isExternalStorageAvailable();
								if (result) {
									audioCacheService.setProgress(item.uri, getSeekPosition());
									// The second argument is the autoplay flag, as in the Download
									// menu handler, where it is false; here it is true, and a
									// false result means the download could not be started.
									if (!audioCacheService.startDownload(fromUri, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				else {
					// audioCacheService == null => error accessing cache
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	//
	// VIEW METHODS
	//
	
	// Show/hide start and stop playback buttons, and set playback panel listener
	
	private void updatePlayPauseButtons(final boolean isPlaying) {
		// The panel holding both buttons is also clickable: while playing it pauses, otherwise it
		// plays, and only one of the two buttons is visible at a time.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	// True when the file is not queued, downloading, downloaded or playing
	
	private boolean isDownloadable(final String fromUri) {
		// An unbound cache counts as not downloadable, which hides the download menu and context
		// items.
		if (audioCacheService == null) return false;
		
		CacheState state = audioCacheService.getStatus(fromUri);
		if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING) {
			return false;
		}
		
		return true;
	}
	
	// Update current track text views on track change
	
	private void showTrack(final int index) {
		// Ignores indexes that have no item and leaves trackIndex unchanged; otherwise makes the
		// index the shown track and refreshes the text views, status, progress, menus and play
		// controls from the item, the cache and the service.
		if (playlist != null) {
			final AudioItem item = playlist.getItem(index);
			if (item == null) return;
			
			trackIndex = index;
			
			String title = item.title, details = item.description;
			String date = "";
			// A parsable date is shown relative to now with minute resolution and abbreviated
			// month, and an unparsable date string is shown as it is.
			if (item.date != null && item.date.length() > 0) {
				final Date d = DateParser.parse(item.date);
				final Date nowDate = new Date();
				if (d != null) {
					date = DateUtils.getRelativeTimeSpanString(d.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				}
				else {
					date = item.date;
				}
			}
			
			TextView textView;
			textView = (TextView)findViewById(R.id.title_text);
			if (textView != null) textView.setText(title);
			
			textView = (TextView)findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null) {
				// The position is shown 1-based: index 2 in a 10-item playlist passes 3 and 10 to
				// the x_of_y string.
				String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				if (textView != null) {
					textView.setText(trackText);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			textView = (TextView)findViewById(R.id.date_text);
			if (date != null && date.length() > 0) {
				if (textView != null) {
					textView.setText(date);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			textView = (TextView)findViewById(R.id.description_text);
			if (textView != null) {
				// Only a null description is replaced by the no_description string; an empty one
				// is shown empty.
				String descriptionText = (details == null) ? getString(R.string.no_description) : details;
				textView.setText(descriptionText);
			}
			
			textView = (TextView)findViewById(R.id.artist_heading);
			final View line = findViewById(R.id.artist_line);
			final String artist = "";
			if (artist.length() > 0) {
				if (textView != null) textView.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				textView = (TextView)findViewById(R.id.artist_text);
				if (textView != null) {
					textView.setText(artist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (textView != null) textView.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				textView = (TextView)findViewById(R.id.artist_text);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			// Status text comes from the cache, and the download bar is hidden unless the cache
			// reports DOWNLOADING for this item.
			updateStatusFromCache(item.uri);
			
			final CacheState state = getCacheState(item.uri);
			if (state != CacheState.DOWNLOADING) hideDownloadProgress();
			
			// The seek bar max is the item duration times 1000, so a duration of 90 gives a max of
			// 90000; updateSeekBar later replaces it with the service's duration once the service
			// is prepared on this track.
			if (item.duration > 0) {
				setTotalTime(TimeFormatter.formatSeconds(item.duration));
				if (getSeekBar() != null) {
					seekBar.setMax(item.duration * 1000);
				}
			}
		
			// Cached progress is applied before syncPlaybackUi, which overrides it with the live
			// position when the service is playing this track.
			restoreCachedProgress(item.uri);
			
			updateGotoTrackItem();
			updateCacheMenuItems();
			
			// Adjust play/pause buttons accordingly in case didn't receive broadcast
			
			syncPlaybackUi();
			
			getActivityTitleForAnalytics();
			// Logs the shown episode's title under a category built from the activity name looked
			// up with activityIndex.
			Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, activityIndex) + ")", "Show Track", title);
		}
	}
	
	/**
	 * True when bound and the service's playlist matches this one by isSamePlaylist, whatever the
	 * service's state or track.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isDownloading(final String fromUri) {
		if (audioCacheService == null) return false;
		
		CacheState state = audioCacheService.getStatus(fromUri);
		if (state == CacheState.DOWNLOADING) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Compares the playlist's own current index with the shown track, not the service's track
	 * index.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	private boolean isQueuedOrDownloading(final String fromUri) {
		if (audioCacheService == null) return false;
		
		final CacheState state = audioCacheService.getStatus(fromUri);
		if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
			return true;
		}
		
		return false;
	}
	
	// Indicate whether service is currently playing the active track
	
	private boolean isPlayingCurrentTrack() {
		// Same playlist and same track index only; it says nothing about whether the service is
		// playing, paused or stopped.
		if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) return false;
		
		return audioService.trackIndex == trackIndex;
	}
	
	// Indicate whether the given filename is the current track's filename
	
	private boolean isCurrentFile(final String fileName) {
		// Null or empty names never match, so broadcasts without a file and an empty current
		// filename are ignored.
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName());
	}
	
	private CacheState getCacheState(final String fromUri) {
		final CacheState state = (audioCacheService != null) ? audioCacheService.getStatus(fromUri) : CacheState.NONE;
		return state;
	}
	
	// Pause playback of (only) the current track
	
	private void pausePlayback() {
		// Sends PAUSE only when the service is on this track; the cache status is set to PAUSED
		// first, so status queries reflect the pause before the service broadcasts its new state.
		if (audioService == null || playlist == null) return;
		
		boolean servicePlayingCurrentTrack = false;
		if (playlist != null) {
			servicePlayingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
			final int servicePlayingTrackIndex = audioService.trackIndex;
			servicePlayingCurrentTrack = servicePlayingCurrentTrack && servicePlayingTrackIndex == trackIndex;
		}
		
		if (servicePlayingCurrentTrack) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileName(), CacheState.PAUSED);
			}
			
			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		else {
			return 0;
		}
	}
	
	// Set an explicit message (e.g., "Buffering..." or "Downloading 20%...")
	
	private void setStatusMessage(final String message) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(message);
		}
	}
	
	// Get the filename of the current track
	
	private String getCurrentFileName() {
		// Returns an empty string when there is no playlist or no item at trackIndex, so URI
		// comparisons against non-empty broadcast values never match.
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			return (item != null) ? item.uri : "";
		}
		return "";
	}
	
	private void updateStatusFromCache(final String fromUri) {
		if (audioCacheService != null) {
			CacheState state = audioCacheService.getStatus(fromUri);
			setStatusText(state);
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	// Show partial playback progress based on cached position
	
	private void restoreCachedProgress(final String fromUri) {
		// Does nothing when the cache is not bound; positions of zero or less show as 0 and 0:00.
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(fromUri);
			if (getSeekBar() != null) {
				seekBar.setProgress(position > 0 ? position : 0);
				setCurrentTime(position > 0 ? TimeFormatter.format(position) : "0:00");
			}
		}
	}

	/*
	 * 
	 * Enable/disable Go To Current Track menu bar item
	 * 
	 */
	
	private void updateGotoTrackItem() {
		// Avoid re-show current track menu item if already showing current track
		
		if (currentTrackMenuItem != null) {
			// The item is shown only when bound to a service playing this playlist whose current
			// index is not the shown track; the menu is invalidated only when visibility actually
			// changes.
			final boolean oldVisible = currentTrackMenuItem.isVisible();
			final boolean newVisible = audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrack();
			
			if (oldVisible != newVisible) {
				currentTrackMenuItem.setVisible(newVisible);
		        supportInvalidateOptionsMenu();
			}
		}
	}
	
	// Set total time text view
	
	private void setTotalTime(final String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	/**
	 * Download shows for remote uncached items the cache would still accept, cancel only while
	 * DOWNLOADING, and delete for stored remote items; for example, a remote episode being
	 * downloaded shows cancel but not download. Without the cache or a playlist all three are
	 * hidden.
	 */
	private void updateCacheMenuItems() {
		// Avoid show/hide actionbar menu item if already shown/hidden
		
		boolean modifiedOverflowMenu = false;
		if (audioCacheService != null && playlist != null) {
			
			final String fromUri = getCurrentFileName();
			final AudioItem item = playlist.getItem(trackIndex);
			// Only show download or stop download for a remote podcast
			// not yet downloaded, and delete for a downloaded one
			final boolean remoteNotCached = (item != null && item.isRemote()) && !audioCacheService.isStored(fromUri);
			
			// Each item is compared with its current visibility so that unchanged menus do not
			// trigger an invalidation.
			if (downloadMenuItem != null) {
				final boolean oldVisible = downloadMenuItem.isVisible();
				final boolean newVisible = remoteNotCached && isDownloadable(fromUri);
				if (oldVisible != newVisible) {
					downloadMenuItem.setVisible(newVisible);
					modifiedOverflowMenu = true;
				}
			}
			if (cancelDownloadMenuItem != null) {
				final boolean oldVisible = cancelDownloadMenuItem.isVisible();
				final boolean newVisible = remoteNotCached && isDownloading(fromUri);
				if (oldVisible != newVisible) {
					cancelDownloadMenuItem.setVisible(newVisible);
					modifiedOverflowMenu = true;
				}
			}
			if (deleteMenuItem != null) {
				final boolean oldVisible = deleteMenuItem.isVisible();
				final boolean newVisible = (item != null && item.isRemote()) && audioCacheService.isStored(getCurrentFileName());
				
				if (oldVisible != newVisible) {
					deleteMenuItem.setVisible(newVisible);
					modifiedOverflowMenu = true;
				}
			}
		}
		else {
			// audioCacheService == null
			
			if (downloadMenuItem != null) {
				if (downloadMenuItem.isVisible()) {
					downloadMenuItem.setVisible(false);
					modifiedOverflowMenu = true;
				}
			}
			if (cancelDownloadMenuItem != null) {
				if (cancelDownloadMenuItem.isVisible()) {
					cancelDownloadMenuItem.setVisible(false);
					modifiedOverflowMenu = true;
				}
			}
			if (deleteMenuItem != null) {
				if (deleteMenuItem.isVisible()) {
					deleteMenuItem.setVisible(false);
					modifiedOverflowMenu = true;
				}
			}
		}
		
		// Touch overflow menu only when it actually has changed
		
		if (modifiedOverflowMenu) {
	        supportInvalidateOptionsMenu();
		}
	}
	
	// Set current time text view
	
	private void setCurrentTime(final String timeText) {
		// Lazily looks up the current-time view, which stopBlinking also needs before it can stop
		// the timer.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	// Match UI controls to AudioService
	
	private void syncPlaybackUi() {
		// Update UI from AudioService if bound and on the shown track
		
		if (!isPlayingCurrentTrack()) {
			// When the service is not on this track, the controls take their stopped look, play
			// button shown and no blink, and the status text is left as it is.
			updatePlayPauseButtons(false);
			stopBlinking();
			return;
		}
		
		updatePlayPauseButtons(audioService.isPlaying());
		
		CacheState status = CacheState.NONE;
		// Same mapping as onPlaybackStateChanged, but the state is read from the service instead
		// of from a broadcast, which covers a broadcast that was missed.
		PlaybackState state = audioService.getState();
		if (state == PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			status = resolveCacheState(getCurrentFileName(), CacheState.PLAYING);
		}
		else if (state == PlaybackState.Paused) {
			startBlinking();
			status = CacheState.PAUSED;
		}
		else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			
			status = resolveCacheState(getCurrentFileName(), CacheState.STOPPED);
		}
		else if (state == PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				final AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote()) {
					if (audioCacheService == null || !audioCacheService.isStored(item.uri)) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			
			status = CacheState.NONE;
		}
		
		if (status != CacheState.NONE) setStatusText(status);
	}

	/*
	 * 
	 * Reset seek bar and current time to 0 for stopped playback
	 * 
	 */
	
	private void resetSeekBar() {
		// Zeroes the seek bar and the time text for stopped playback; the cached position is not
		// touched.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * 
	 * Update seek bar and time text views for current state of AudioService
	 * 
	 */
	
	private void updateSeekBar() {
		// Always looks the seek bar up again rather than using the cached field; without a bound
		// service nothing else happens.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean servicePlayingCurrentTrack = false;
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				servicePlayingCurrentTrack = (audioService.trackIndex == trackIndex);
			}
			
			// Live values are used only when the service is prepared and on this track; otherwise
			// the cache's stored position is shown, or 0 when there is no cache or item.
			if (audioService.isPrepared() && servicePlayingCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				
				final int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				// Set total time display
				
				int duration = audioService.getDuration();
				setTotalTime((duration > 0) ? TimeFormatter.format(duration) : "0:00");
				
				// Starts the once-per-second progressUpdater chain while the service is playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					int position = audioCacheService.getProgress(item.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			
			// A new listener is set on each call; only user drags act, and they seek the service
			// only when it is on this track.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						// Only seek during media player playback
						
						boolean servicePlayingCurrentTrack = false;
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
							servicePlayingCurrentTrack = (audioService.trackIndex == trackIndex);
						}
						
						if (servicePlayingCurrentTrack) {
							audioService.seekTo(progress);
						}
						// The time text and cached progress are updated even when the service is
						// elsewhere, so a later playTrack starts from the dragged position.
						setCurrentTime(TimeFormatter.format(progress));
						
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileName(), progress);
						}
					}
				}
			});
			
			
			// The pause button appears only when the service is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && servicePlayingCurrentTrack);
		}
	}
	
	// Start the blink animation for current time text view (Paused state)
	
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	// Stop the blink animation and leave current time text view visible
	
	private void stopBlinking() {
		// The timer is stopped only once the current-time view exists, so the view can be left
		// visible afterwards.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	//
	// ACTIVITY
	//
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// finish is called before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		
	    // Ids 11 to 19 match the items added in onCreateContextMenu. Cases that return skip the
	    // analytics at the end; Stream, Play and Download & Play with an item break and log a Play
	    // event.
	    switch (item.getItemId()) {
	    case 11: // Download and play
			if (playlist != null) {
				final AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					// A fresh request code keeps this PendingIntent distinct from earlier ones for
					// other tracks.
					final int pendingIntentId = RequestCodes.next();
					PendingIntent autoplayIntent = Podcast15764.buildPlaybackPendingIntent(this, playlist, trackIndex, trackItem.title, pendingIntentId);
					
					// When the cache is not bound, the same request goes to the cache service as a
					// DOWNLOAD intent carrying the URI, the autoplay flag and the PendingIntent,
					// which also starts the service.
					if (audioCacheService != null) {
						audioCacheService.downloadFile(getCurrentFileName(), false, true, autoplayIntent);
					}
					else {
						intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD");
						intent.setClass(getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileName());
						intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(intent);
					}
					break;
				}
			}
	    	return true;
	    case 12: // Download
			// If there's a cache service, start the download there. Otherwise, request
			// that the service download the specified stream url.
			final boolean autoplay = false;
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFileName(), autoplay);
			}
			else {
				intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD");
				intent.setClass(getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileName());
				intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", autoplay);
				startService(intent);
			}
	    	return true;
	    case 13: // Stop Download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileName());
			}
	    	return true;
	    // Stream ignores the play-mode preference and always uses STREAM.
	    case 14: // Stream
	    	playTrack(PlayerType.STREAM);
			break;
	    case 15: // Play
	    	// Play uses the preferred mode read in onStart.
	    	playTrack(playMode);
			break;
	    case 16: // Pause
	    	if (isPlayingCurrentTrack()) {
	    		pausePlayback();
	    	}
	    	return true;
	    case 17: // Stop
	    	// STOP is sent only when the service holds this playlist, so playback started from
	    	// another playlist keeps running.
	    	if (isServicePlayingPlaylist()) {
	    		intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    		startService(intent);
	    	}
	    	return true;
	    case 18: // Rewind
	    	
	    	// Seeks the service to 0 and zeroes the cached progress of the playlist's current
	    	// item; the seek bar is reset only when the service is also on the shown track.
	    	if (isServicePlayingPlaylist()) {
		    	audioService.seekTo(0);
				
		    	if (audioCacheService != null && playlist != null) {
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
				    	audioCacheService.setProgress(currentItem.uri, 0);
					}
		    	}
		    	
	    		if (getSeekBar() != null) {
	    			if (isPlayingCurrentTrack()) {
			    		seekBar.setProgress(0);
						setCurrentTime("0:00");
	    			}
	    		}
	    	}
	    	return true;
	    	
	    case 19: // Delete
	    	if (audioCacheService != null) {
	    		audioCacheService.deleteFile(getCurrentFileName());
	    	}
	    	else {
	    		intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE");
	    		intent.setClass(getApplicationContext(), AudioCacheService.class);
	    		intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileName());
	    		startService(intent);
	    	}
	    	return true;
	    default:
	        return super.onContextItemSelected(item);
	    }
	    
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast15764");
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		// Receivers registered through this manager only get broadcasts sent within this app.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast15764_activity_title);
		
		// The playback controls layout is inflated into the stub; with an inflated id of -1, which
		// is View.NO_ID, the inflated root keeps the id from its own layout.
		final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			musicControls.setInflatedId(-1);
			View view = musicControls.inflate();
			if (view == null) musicControls.setVisibility(View.GONE);
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		// Both buttons and their panel get a context menu, built in onCreateContextMenu.
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// Looked up once per instance; the check keeps any value already set.
		if (activityIndex == -1) activityIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast15764");
		
    	// The saved trackIndex is restored here, and onStart then shows it once the playlist has
    	// been loaded.
    	if (savedInstanceState != null) {
        	trackIndex = savedInstanceState.getInt(TRACK);
        	
        	if (playlist != null) {
        		if (trackIndex != -1) showTrack(trackIndex);
        	}
    	}
   
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast15764_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		
		// Ads
		
		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Loads a banner into the content ad layout; onDelayedAdLoad repeats the same call.
		AdLoader.loadBanner(this, contentAdLayout);
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 derives the text color from the theme until onToolbarSwatchReady supplies a color.
		applyToolbarColor(-1);
		
	}
	
	// Set context menu state - enable Play menu item unless this track is currently playing
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		if (menu == null) return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Without a bound cache or a playlist the menu has only its header title.
		if (audioCacheService != null && playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			
			// Download, stop download and stream items only for a remote podcast not yet downloaded
			
			final boolean remoteNotCached = (item != null && item.isRemote()) && !audioCacheService.isStored(getCurrentFileName());
			
			// A remote uncached episode offers download items when allowed, cancel while queued or
			// downloading, stream when idle, and pause and stop when the service is on this track.
			if (remoteNotCached) {
				
				if (downloadEnabled && isDownloadable(getCurrentFileName())) {
					addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play); // Download & Play
					addContextMenuItem(menu, 12, R.string.audio_context_menu_download); // Download
				}
				
				if (isQueuedOrDownloading(getCurrentFileName())) {
					addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download); // Stop Download
				}
				final String fromUri = getCurrentFileName();
				CacheState state = (audioCacheService != null) ? audioCacheService.getStatus(fromUri) : CacheState.NONE;
				// idle excludes streaming, downloading, downloaded, playing and paused, so a
				// QUEUED or NONE state still offers Stream.
				final boolean idle = state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;
				if (idle) {
		        	addContextMenuItem(menu, 14, R.string.audio_context_menu_stream); // Stream
				}
	        	if ((isPlayingCurrentTrack() && audioService.isPlaying())) {
	        		addContextMenuItem(menu, 16, R.string.audio_context_menu_pause); // Pause
	        	}
	        	if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
	        		addContextMenuItem(menu, 17, R.string.audio_context_menu_stop); // Stop
	        	}
	        	
			}
			else {
				// Stored or non-remote episodes offer Play unless this track is already playing,
				// Pause while it plays, and Stop while it plays or is paused.
				if (audioService != null) {
		        	if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
		        		addContextMenuItem(menu, 15, R.string.audio_context_menu_play); // Play
		        	}
		        	if (isPlayingCurrentTrack() && audioService.isPlaying()) {
		        		addContextMenuItem(menu, 16, R.string.audio_context_menu_pause); // Pause
		        	}
		        	if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
		        		addContextMenuItem(menu, 17, R.string.audio_context_menu_stop); // Stop
		        	}
				}
				else {
					// With no service bound isPlayingCurrentTrack is false, so Play is always
					// offered here.
					if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
		        		addContextMenuItem(menu, 15, R.string.audio_context_menu_play); // Play
		        	}
				}
	    		
			}
			
	    	// Rewind appears only once the seek bar has moved past 0.
	    	if (seekBar != null && seekBar.getProgress() > 0) {
	    		addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind); // Rewind
	    	}
			
			// audioCacheService is non-null here by the enclosing check, and Delete is offered for
			// any stored file.
			if (audioCacheService.isStored(getCurrentFileName())) {
				addContextMenuItem(menu, 19, R.string.audio_context_menu_delete); // Delete
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final boolean createMenuItems = true;
		
		// Inflate the menu items for use in the action bar
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    	// Get menu items for dynamic add/removal
    	
        currentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        // These fields are refreshed each time the menu is created, and read by
        // updateGotoTrackItem, updateCacheMenuItems and onPrepareOptionsMenu.
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);
        
        if (shareEnabled) {
        	
			// Find the share menu item.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
				

			if (item != null) {
				
				// Set the item to show as action.
				
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				// Set the icon
				
				item.setIcon(R.drawable.ic_share_black_24dp);
				
			}
        }
		else {
			// Share is removed entirely rather than hidden when sharing is off.
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, createMenuItems);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			// Adopts the manager's current playlist when it has one and keeps the old one
			// otherwise.
			final Playlist newPlaylist = Podcast15764_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) playlist = newPlaylist;
			
			// A TRACK_INDEX of -1 or a missing extra keeps the track already shown.
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
        
		case R.id.goto_current_track:
			int messageId;
			
			if (playlist != null) {
				// -1 means the playlist has no current track, which is reported with a toast
				// instead of changing the screen.
				final int current = playlist.getCurrentIndex();
				if (current != -1) {
					showTrack(current);
				}
				else {
					messageId = R.string.no_current_track;
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
			}
			else {
				messageId = R.string.error_no_playlist;
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			}
		    return true;		
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
	        startActivity(intent);
			return true;
		// Same as the context menu Rewind: seek the service to 0, zero the current item's cached
		// progress, and reset the seek bar only when the service is on the shown track.
		case R.id.rewind:
	    	// Rewind to beginning if service is playing this playlist
	    	if (isServicePlayingPlaylist()) {
		    	audioService.seekTo(0);
				
		    	if (audioCacheService != null && playlist != null) {
					final AudioItem trackItem = playlist.getCurrentItem();
					if (trackItem != null) {
				    	audioCacheService.setProgress(trackItem.uri, 0);
					}
		    	}
		    	
	    		if (getSeekBar() != null) {
	    			if (isPlayingCurrentTrack()) {
			    		seekBar.setProgress(0);
						setCurrentTime("0:00");
	    			}
	    		}
	    	}
	    	return true;
		case R.id.share:
			
			// Show share options
			
			String text = "";
			// Without a playlist the subject is the activity title. Otherwise the text is the
			// title, then artist, album and date in parentheses, then the URI; for example, title
			// T, artist A, no album and a date formatted as D give "T (A, D) uri".
			String subject = getTitle().toString();
			
			if (playlist != null) {
				final AudioItem item2 = playlist.getItem(trackIndex);
				if (item2 != null) {
					text = item2.title;
					String artistName = item2.artist;
					String albumName = item2.album;
					String dateString = item2.date;
					final boolean hasArtist = artistName != null && artistName.length() > 0;
					final boolean hasAlbum = albumName != null && albumName.length() > 0;
					final boolean hasDate = dateString != null && dateString.length() > 0;
					if (hasArtist || hasAlbum || hasDate) {
						text = text + " (";
						if (hasArtist) {
							text = text + artistName;
							if (hasAlbum) {
								text = text + ", " + albumName;
							}
							// A date that fails to parse is left out, while the other fields stay.
							if (hasDate) {
								final Date date = DateParser.parse(dateString);
								if (date != null) {
									final CharSequence dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
									text += ", " + dateText;
								}
							}
						}
						else if (hasAlbum) {
							text = text + albumName;
							if (hasDate) {
								final Date date = DateParser.parse(dateString);
								if (date != null) {
									final CharSequence dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
									text += ", " + dateText;
								}
							}
						}
						else if (hasDate) {
							final Date date = DateParser.parse(dateString);
							if (date != null) {
								final CharSequence dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
								text += dateText;
							}
						}
						
						text += ")";
					}
					text += " ";
					text += item2.uri;
				}
				subject = text;
			}
			
			// The text is wrapped by the listening_to string, and the intent is started after the
			// switch, because this case breaks instead of returning.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
			break;
	    case R.id.stop:
	        // Stop playlist playback
	    	if (isServicePlayingPlaylist()) {
	    		intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		        startService(intent);
	    	}
		    return true;
		case R.id.download:
			// If there's a cache service, start the download there. Otherwise, request
			// that the service download the specified stream url.
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFileName(), false);
			}
			else {
				intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD");
				intent.setClass(getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileName());
				intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileName());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFileName());
			}
			else {
				intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE");
				intent.setClass(getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileName());
				startService(intent);
			}
			return true;
		default:
	        return super.onOptionsItemSelected(item);
		}
		
		// Only the share case reaches this point.
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Don't show Go Current Track if playback is stopped or
		// if service is playing current track
		if (currentTrackMenuItem != null) {
			// Recomputes visibility every time the menu is prepared: Go to current track needs the
			// service on this playlist with a current index other than -1 and other than the shown
			// track.
			if (playlist != null && audioService != null) {
				final boolean servicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrack = playlist.getCurrentIndex();
				currentTrackMenuItem.setVisible(servicePlayingPlaylist && currentTrack != -1 && currentTrack != trackIndex);
			}
			else {
				currentTrackMenuItem.setVisible(false);
			}
		}
		
		// Only show download or cancel download for a remote item not yet downloaded, and delete for a downloaded one
		
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			
			// Here downloadEnabled also gates the items, and cancel shows for QUEUED as well as
			// DOWNLOADING, which differs from updateCacheMenuItems.
			final String fromUri = getCurrentFileName();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean remoteNotCached = (item != null && item.isRemote()) && !audioCacheService.isStored(fromUri);
			
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(remoteNotCached && isDownloadable(fromUri));
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(remoteNotCached && isQueuedOrDownloading(fromUri));
			}
			if (deleteMenuItem != null) {
				final boolean visible = (item != null && item.isRemote()) && audioCacheService.isStored(getCurrentFileName());
				deleteMenuItem.setVisible(visible);
			}
		}
		else {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

    	// Restored in onCreate, and shown by onStart once the playlist is available.
    	outState.putInt(TRACK, trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// The manager's playlist is taken only when none is held, so a later start keeps the
		// instance, which the audio connection may have replaced with the service's own.
		if (playlist == null) {
			playlist = Podcast15764_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			int index = -1;
			// A track already shown or restored wins over the launching intent's TRACK_INDEX.
			if (trackIndex != -1) {
				index = trackIndex;
				showTrack(index);
			}
			else {
				// Show the track passed in the launching intent
				
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) showTrack(index);
				}
			}
		}
		
		// Read the preferred play mode
		
		playMode = PodcastPreferences.getPlayMode(this);
		
		// Start or rebind audio service
		
		if (!serviceBound && !serviceBinding) {
    		// The audio service is only bound here with BIND_AUTO_CREATE, not started; playTrack
    		// later starts it with a PLAY intent so it keeps running after unbinding.
    		serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			final Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START");
			intent.setClass(getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, with BIND_IMPORTANT, so it keeps
			// running after this activity unbinds.
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null) {
			// Already bound from an earlier start: reload the same cache files instead of binding
			// again.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadCache("Podcast15764_cache.dat");
		}
		
		if (audioServiceReceiver == null) {
			// The audio receiver listens for state, now-playing text, position, track and error
			// broadcasts in the default category.
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}
		
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		
		// Right after onStop cleared audioService, this call only looks up the seek bar; the
		// connection callback calls it again with the service.
		updateSeekBar();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The blink timer is stopped first so no tick changes the time view while the activity is
		// stopped.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		
		// Called before the service reference is cleared below, with whatever instance is
		// currently bound.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		// Unbind services and unregister receivers
		
		if (serviceBound) {
			// The binding flags are cleared together with the bound flags, so the next onStart
			// binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// Cleared so the next start looks these views up again.
		statusView = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int titleTextColor) {
		// Set initial background color
		
		if (backgroundColor != -1) {
			// A background of -1 leaves the control and header backgrounds as they are; the color
			// is kept in toolbarColor.
			toolbarColor = backgroundColor;

			final LinearLayout musicControlView = (LinearLayout)findViewById(R.id.music_controls);
	
			if (musicControlView != null) {
				musicControlView.setBackgroundColor(toolbarColor);
			}
			final LinearLayout episodeHeaderView = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeaderView != null) {
				episodeHeaderView.setBackgroundColor(toolbarColor);
			}
		}
		
		// A title color of -1 makes applyToolbarColor derive the text color from the theme.
		applyToolbarColor(titleTextColor);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	//
	// Handler class for AudioCacheService receiver (receives local broadcast intents).
	//

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	final String action = intent.getAction();
	    	if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
	    		final String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
	    		// LOADED refreshes the menu items only for the two cache files this activity
	    		// loads.
	    		if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast15764_cache.dat"))) {
					// Cache file loaded - refresh download menu items
					
	    			updateCacheMenuItems();
	    		}
	    	}
	    	else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	    		final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0) {
	    			// This and every later branch act only when the broadcast's URI equals the
	    			// shown track's, so events for other episodes are ignored.
	    			final String currentFileName = getCurrentFileName();
	    			if (fromUri.equals(currentFileName)) {
	    				updateCacheMenuItems();
	    			}
	    		}
	    	}
	    	else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action)
	    			|| "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	    		final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0) {
	    			final String currentFileName = getCurrentFileName();
	    			if (fromUri.equals(currentFileName)) {
	    				// A finished or already cached download hides the progress bar, updates
	    				// the menus and shows DOWNLOADED.
	    				hideDownloadProgress();
	    				updateCacheMenuItems();
	    				setStatusText(CacheState.DOWNLOADED);
	    				
	    				// The DOWNLOADED state is saved together with the live position when the
	    				// service is on this track, and alone otherwise.
	    				saveCachePosition(fromUri, CacheState.DOWNLOADED);
	    			}
	    		}
	    	}
	    	else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
	    		final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0) {
	    			final String currentFileName = getCurrentFileName();
	    			if (fromUri.equals(currentFileName)) {
	    				setStatusMessage(context.getString(R.string.status_deleted));
	    				// After showing the deleted message for 4500 ms, the status is restored
	    				// from the live service state when playing or paused, or from the cache
	    				// otherwise, and the menus are refreshed.
	    				if (mainHandler != null) {
	    					mainHandler.postDelayed(new Runnable() {
	    						public void run() {
	    							if (audioService != null) {
	    								if (audioService.isPlaying()) {
	    									setStatusText(CacheState.PLAYING);
	    								}
	    								else if (audioService.isPaused()) {
	    									setStatusText(CacheState.PAUSED);
	    								}
	    								else if (audioCacheService != null) {
	    									setStatusText(audioCacheService.getStatus(getCurrentFileName()));
	    								}
	    							}
	    							else {
	    								if (audioCacheService != null) {
	    									setStatusText(audioCacheService.getStatus(getCurrentFileName()));
	    								}
	    							}
	    							updateCacheMenuItems();
	    						}
	    					}, 4500L);
	    				}
	    				Toast.makeText(Podcast15764_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	    			}
	    		}
	    	}
	    	else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
	    		final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0) {
	    			final String currentFileName = getCurrentFileName();
	    			if (fromUri.equals(currentFileName)) {
	    				setStatusText(CacheState.CANCELLED);
						updateCacheMenuItems();
	    			}
	    		}
	    	}
	    	else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
	    		final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0) {
	    			final String currentFileName = getCurrentFileName();
	    			if (fromUri.equals(currentFileName)) {
	    				final String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
	    				if (errorMessage != null && errorMessage.length() > 0) {
	    					// A non-empty error message from the cache is shown verbatim inside
	    					// error_message; without one the generic ERROR label is used.
	    					setStatusMessage(context.getString(R.string.error_message, errorMessage));
	    				}
	    				else {
	    					setStatusText(CacheState.ERROR);
	    				}
						updateCacheMenuItems();
	    			}
	    		}
	    	}
	    	else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	    		// STATUS_CHANGE names the file in a FILE extra, not FROM_URI as the other cache
	    		// broadcasts do.
	    		final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
	    		if (fromUri != null && fromUri.length() > 0) {
	    			final String currentFileName = getCurrentFileName();
	    			if (fromUri.equals(currentFileName)) {
			    		final String statusString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
			    		if (statusString != null) {
			    			// STATUS must be the exact name of a CacheState constant, because valueOf
			    			// throws IllegalArgumentException on anything else.
			    			final CacheState status = CacheState.valueOf(statusString);
	    			    	setStatusText(status);
							updateCacheMenuItems();
			    		}
	    			}
	    		}
	    	}
	    }
	    
	}
	
    //
    // Handler class for AudioService receiver (receives local broadcast intents).
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	final String action = intent.getAction();
	    	if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
		    	final String stateName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
		    	// A missing player type reads as 0, which never matches this activity's type 2.
		    	final int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
		    	final AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
		    	// The change counts only for player type 2 with an item, when the playlist's
		    	// current index is the shown track and holds the same item; any other state change
		    	// resets the controls to stopped. PlaybackState.valueOf needs STATE to be the
		    	// exact name of a constant.
		    	if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
		    		onPlaybackStateChanged(PlaybackState.valueOf(stateName));
		    		if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
		    			// Playback starting may change whether Go to current track should show.
		    			updateGotoTrackItem();
		    		}
		    	}
		    	else {
		    		resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
		    	}
	    	}
	    	else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
	    		
	    		// Ignore broadcasts from background audio service when playing back a different file
	    		
		    	final String broadcastFileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
		    	// Position updates for other files are ignored; for the shown file they move the
		    	// seek bar and time text and are saved to the cache.
		    	if (isCurrentFile(broadcastFileName)) {
		    		final int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
			    	if (getSeekBar() != null) {
			    		seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
			    	}
					
					if (audioCacheService != null) {
						audioCacheService.setProgress(broadcastFileName, seekPosition);
					}
		    	}
	    		
	    	}
	    	else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
	    	else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
		    	final int newTrack = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
		    	// Follows the service to its new track only when it plays this playlist, so the
		    	// screen stays in step with automatic track changes.
		    	if (newTrack != trackIndex && isServicePlayingPlaylist()) {
		    		showTrack(newTrack);
		    	}
	    	}
	    	else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
	    		// Playback errors are shown only while bound to the service.
	    		if (audioService != null) {
	    			setStatusText(CacheState.ERROR);
	    		}
	    	}
	    }
	    
	}
	
	// Use FileDownloader broadcast events to show download progress periodically

    public class FileDownloaderReceiver extends BroadcastReceiver {
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	final String action = intent.getAction();
	    	if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
	    		final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0) {
	    			final String currentFileName = getCurrentFileName();
	    			if (fromUri.equals(currentFileName)) {
	    				// Missing byte extras read as 0.
	    				final long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
	    				final long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
	    				// With a known total, both a text and the progress bar update, in the
	    				// units toProgressUnits returns; with a total of 0 only the downloaded
	    				// byte count is shown.
	    				if (totalBytes > 0) {
	    					final String progressMessage = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
	    					setStatusMessage(progressMessage);
	        				setDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
	    				}
	    				else {
	    					final String progressMessage = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
	    					setStatusMessage(progressMessage);
	    				}
						updateCacheMenuItems();
	    			}
	    		}
	    	}
	    	else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
	    		final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0) {
	    			final String currentFileName = getCurrentFileName();
	    			if (fromUri.equals(currentFileName)) {
	    				// A cancelled download shows CANCELLED, hides the bar and refreshes the
	    				// menus.
	    				setStatusText(CacheState.CANCELLED);
	    				hideDownloadProgress();
						updateCacheMenuItems();
	    			}
	    		}
	    	}
	    	else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
	    		final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0) {
	    			final String currentFileName = getCurrentFileName();
	    			if (fromUri.equals(currentFileName)) {
	    				// As in the cache receiver, a non-empty message is shown inside
	    				// error_message and the generic ERROR label is used otherwise; the bar is
	    				// hidden either way.
	    				final String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
	    				if (errorMessage != null && errorMessage.length() > 0) {
	    					setStatusMessage(context.getString(R.string.error_message, errorMessage));
	    				}
	    				else {
	    					setStatusText(CacheState.ERROR);
	    				}
	    				hideDownloadProgress();
						updateCacheMenuItems();
	    			}
	    		}
	    	}
	    }
	    
	}
	
	//
	// Handler classes for button click
	//
	
	// Inner class for play button click
	
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick( final View view ) {
			// Plays with the preferred mode read in onStart, then logs a Play event.
			playTrack(playMode);
			
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast15764");
		}
	}
	
	// Inner class for pause button click
	
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick( final View view ) {
			// Pauses only when the service is on the shown track; otherwise the click does
			// nothing.
			pausePlayback();
		}
	}
	
}
