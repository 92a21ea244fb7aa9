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
 * Activity to display a single Podcast episode and handle playback.
 * This activity shows a single episode of a podcast in a dedicated
 * screen, and includes playback controls so the episode can be streamed
 * to the user.
 * @see Podcast15750
 * @see AudioService
 */
public class Podcast15750_Episode extends MivorioActivity {
	/**
	 * Controls whether download options are offered.
	 */
	private static boolean downloadsEnabled = true;
		
	/**
	 * Reference to the audio service, once connected.
	 */
	private AudioService audioService;
	
	/**
	 * Reference to the broadcast receiver for audio events.
	 */
	private AudioServiceReceiver audioReceiver;
	
	/**
	 * Reference to the broadcast receiver for download events.
	 */
	private FileDownloaderReceiver downloadReceiver;
	
	/**
	 * Reference to the cache service, once connected.
	 */
	private AudioCacheService cacheService;
	
	/**
	 * Reference to the broadcast receiver for cache service events.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Indicates if the audio service is currently bound to the application.
	 */
	private boolean audioBound;
	
	/**
	 * Indicates that a bind to the audio service has been requested,
	 * but not yet completed.
	 */
	private boolean audioBindPending;
	
	/**
	 * Indicates if the cache service is currently bound to the application.
	 */
	private boolean cacheBound;
	
	/**
	 * Indicates that a bind to the cache service has been requested,
	 * but not yet completed.
	 */
	private boolean cacheBindPending;
	
	/**
	 * Indicates if the current time display is to be shown (as
	 * opposed to being hidden) on the next blink tick.
	 */
	private boolean blinkState;
	
	private int toolbarColor;

    /**
     * Used to register and unregister the local broadcast receivers.
     */
    private LocalBroadcastManager broadcastManager;
	
	/**
	 * The playlist containing the episode being shown.
	 */
	private Playlist playlist;
	
	/**
	 * Used for the goto playing track menu item for updating its status.
	 */
	private MenuItem gotoTrackItem;
	
	/**
	 * Used for the download menu item for updating its status.
	 */
	private MenuItem downloadItem;
	
	/**
	 * Used for the cancel download menu item for updating its status.
	 */
	private MenuItem cancelDownloadItem;
	
	/**
	 * Used for the delete menu item for updating its status.
	 */
	private MenuItem deleteItem;
	
	/**
	 * Progress bar to show downloading status.
	 */
	private ProgressBar downloadProgress;
	
	/**
	 * SeekBar to control and show the player position.
	 */
	private SeekBar seekBar;
	
	/**
	 * Reference to the current time view for blinking and updating.
	 */
	private TextView currentTimeView;
	
	/**
	 * Reference to the total time view for updating.
	 */
	private TextView totalTimeView;

	/**
	 * Reference to the "status info" text view to avoid having to look
	 * it up every time we need it.
	 */
	private TextView statusView;
	
	/**
	 * Reference to the "Play" button to show or hide it.
	 */
	private ImageButton playButton;
	
	/**
	 * Reference to the "Pause" button to show or hide it.
	 */
	private ImageButton pauseButton;
	
	/**
	 * Reference to the music controls buttons to find the right click
	 * listener to use.
	 */
	private View buttonsView;
	
	/**
	 * Stays -1 until onCreate resolves this podcast's activity index for analytics names.
	 */
	int parentId = -1;
	
	/**
	 * Position in the playlist.
	 */
	private int trackIndex = -1;

	/**
	 * Indicates if the share option should show in the options menu or not.
	 */
	private boolean showShare = true;
	
	/**
	 * Indicates what kind of player we're currently using.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Handler used to post delayed status updates.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * The color of the music control icons and texts.
	 */
	private int tintColor = 0xdfffffff;
	
	/**
	 * Click listener for the Play button.
	 */
	private PlayClickListener playListener = new PlayClickListener();

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			startPlayback(playerType);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast15750");
		}
	}
	
	/**
	 * Click listener for the Pause button.
	 */
	private PauseClickListener pauseListener = new PauseClickListener();

	
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			pausePlayback();
		}
	}
	/**
	 * Handles connections and disconnections to the audio service.
	 * When the connection is opened, the playlist of the service and the
	 * playlist of this activity are reconciled.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds the service through serviceReference. If that yields null, nothing
			// is marked bound and no seek bar setup happens; the fields stay as they were.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null)
				return;
				
			audioBound = true;

			setupSeekBar();

			// Reconciles the two playlists. With none of our own, the service's playlist is
			// adopted only if it has items, uses player type 2, and names this class (exact name
			// or contained fragment).
			if (playlist == null) {
				// Look for the playlist in the audio service
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {	
					if (audioService.getPlayerType() == 2) {
						String packageName = Podcast15750_Episode.this.getClass().getName();
						if (packageName.equals(servicePlaylist.activityClassName) || packageName.contains(servicePlaylist.classNameFragment)) {
							// handoff the playlist from the audio service to us
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			} else {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Save our current playlist to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else {
					// The same playlist is shared as the service's instance, so current index and
					// state changes made by the service are seen here too.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Share the playlist owned by the service.
						playlist = servicePlaylist;
					}
					else if (servicePlaylist.state != PlaybackState.Preparing && servicePlaylist.state != PlaybackState.Playing
						&& servicePlaylist.state != PlaybackState.Paused) {	
						// The service's playlist is not in use, so replace it.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				
				supportInvalidateOptionsMenu();
				
				// When the service is paused on the track shown here, blinking is stopped so the
				// frozen time stays visible.
				if (audioService != null && 
						playlist.getCurrentIndex() == trackIndex
						&& audioService.state == PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}};
	/**
	 * Handles connections and disconnections to the cache service.
	 * When the connection is opened, the cache files are selected and
	 * the status of the current item is shown.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			
			if (cacheService != null) {
				// The shared cache file is selected before this podcast's own file is loaded.
				// onStart repeats the same two calls in the same order when the service is already
				// bound.
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadCache("Podcast15750_cache.dat");
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						
						// A stored position is restored only when this screen is not mirroring the
						// live player track. Otherwise setupSeekBar has already shown the live
						// position, and the stored one would overwrite it.
						boolean reflectsService = false;
						if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.trackIndex == trackIndex) {
							reflectsService = true;
						}
						if (!reflectsService) {					
							// As the cache service connects, we want to restore
							// the last played position.
							restoreSeekPosition(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};
	
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Alternates visibility on each tick, so the current time flashes while not
				// paused.
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flip the value for the next time we tick
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Re-posts itself every 1000 ms only while the service is playing. A paused service gets one
	 * final update and the loop ends. Stopped or idle returns at once, and so does a null seek bar
	 * after onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null)
				return;
			if (audioService == null)
				return;

			if (!audioService.isPlaying() && !audioService.isPaused())
				return;

			// Show the current playback position if it's the current track
			boolean reflectsService = false;
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.trackIndex == trackIndex) {
				reflectsService = true;
			}
			
			if (reflectsService) {
				int position = audioService.getPosition();
				// make sure we have a position other than zero
				if (position > 0) {
					seekBar.setProgress(position);
					showCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
			}
			
			// Only recurse if we're still playing
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}};
	
	/**
	 * Returns a reference to the seek bar, looking it up in the layout if necessary.
	 * @return	A reference to the seek bar, or null if none was found.
	 * @see #seekBar
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Returns the cache state of the given file, or the given state if the
	 * cache has none for it.
	 */
	private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState state) {
		// The cache's own state wins over the given fallback unless the cache reports NONE.
		// Example: playing an item whose cache state is DOWNLOADED shows DOWNLOADED, not PLAYING.
		// A missing cache service always yields the fallback.
		CacheItem.CacheState service = CacheItem.CacheState.NONE;
		if (cacheService != null) {
			service = cacheService.getStatus(url);
		}
		if (service != CacheItem.CacheState.NONE) {
			return service;
		}
		return state;
	}
	
	/**
	 * Applies the tint color to text and buttons.
	 * @param swatchColor	The color to use, or -1 to take it from the toolbar theme.
	 */
	private void applyToolbarTint(int swatchColor) {
        // -1 takes the color from the toolbar theme. If that attribute resolves to 0, the previous
        // tintColor is kept.
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
		} else {
			tintColor = swatchColor;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}
	
	/**
	 * Helper method to start the audio service intent and bind to it.
	 * @param intent	The intent to send to the audio service.
	 */
	private void startAudioServiceAndBind(Intent intent) {
		// The service is started as well as bound, so playback is not tied to this activity's
		// binding, which onStop releases. When already bound, onServiceConnected will not fire
		// again, so the seek bar is re-synced directly.
		startService(intent);
		
		if (!audioBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			setupSeekBar();
		}
	}
	
	/**
	 * Receive notifications from the file downloader about download progress,
	 * cancellation and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				// Broadcasts with a missing or empty URI, or for an item other than the one shown,
				// are ignored. getCurrentItemUrl returns "" with no item, so nothing matches then.
				if (fromUri != null && fromUri.length() > 0) {
					if (!fromUri.equals(getCurrentItemUrl())) {
						return;
					}
					long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0L);
					
					// A total of zero means the size is unknown. Only the bytes received so far
					// are shown, and the progress bar is left as it is.
					if (totalBytes > 0) {
						showStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// ProgressBar takes int values, so both long byte counts go through the
						// same TimeFormatter conversion before use.
						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int total = TimeFormatter.toProgressUnits(totalBytes);
						
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							// The bar hides itself once progress reaches the total.
							int visibility = (progress < total) ? View.VISIBLE : View.GONE;
							downloadProgress.setVisibility(visibility);
						}
					} else {
						showStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (!fromUri.equals(getCurrentItemUrl())) {
						return;
					}
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (!fromUri.equals(getCurrentItemUrl())) {
						return;
					}
					String errorString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if (errorString != null && errorString.length() > 0) {
						showStatusText(context.getString(R.string.error_message, errorString));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
				// Only loads of the two cache files this screen uses refresh the menu.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast15750_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (!fromUri.equals(getCurrentItemUrl())) {
						return;
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) 
					|| "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (!fromUri.equals(getCurrentItemUrl())) {
						return;
					}
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);
					
					// Store the downloaded status, with the playback position if known
					if (cacheService != null && playlist != null) {
						// -1 stays unless the audio service is playing or paused on this track. In
						// that case only the DOWNLOADED status is stored and any stored position is
						// left untouched.
						int position = -1;
						if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							position = audioService.getPosition();
						}
						if (position != -1) {
							cacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
						} else {
							cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (!fromUri.equals(getCurrentItemUrl())) {
						return;
					}
					showStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The "deleted" text stays for 4500 ms, then gives way to the live
						// playback status or the cache status of whatever item is shown by then.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheState.PAUSED);
									} else if (cacheService != null) {
										showCacheStatus(cacheService.getStatus(getCurrentItemUrl()));
									}
								} else if (cacheService != null) {
									showCacheStatus(cacheService.getStatus(getCurrentItemUrl()));
								}
								updateMenuItems();
							}
						}, 4500L);
					}
					
					Toast.makeText(Podcast15750_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (!fromUri.equals(getCurrentItemUrl())) {
						return;
					}
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (!fromUri.equals(getCurrentItemUrl())) {
						return;
					}
					String errorString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if (errorString != null && errorString.length() > 0) {
						showStatusText(context.getString(R.string.error_message, errorString));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {
					if (!fromUri.equals(getCurrentItemUrl())) {
						return;
					}
					String statusString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
					if (statusString != null) {
						// The STATUS extra must be the exact name of a CacheState constant, or
						// valueOf throws.
						CacheItem.CacheState statusCode = CacheItem.CacheState.valueOf(statusString);
						showCacheStatus(statusCode);
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Receives playback state, position, track and error notifications
	 * from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
				boolean reflectsService = false;
				// Controls follow a state change only for player type 2, when the playlist's
				// current index is the viewed track and the broadcast item matches it. Every other
				// change resets the controls to "not playing".
				if (playerType == 2) {
					if (playlist != null && item != null && playlist.getCurrentIndex() == trackIndex) {
						if (item.isSameAs(playlist.getCurrentItem())) {
							reflectsService = true;
						}
					}
				}
				if (reflectsService) {
					// The STATE extra must hold the exact name of a PlaybackState. Enum.valueOf
					// rejects anything else.
					PlaybackState playerState = PlaybackState.valueOf(state);
					updatePlayPauseButtons((playerState == PlaybackState.Playing) ? true : false);
					
					if (playerState == PlaybackState.Playing) {
						setupSeekBar();
						startBlinking();
						showCacheStatus(resolveCacheState(getCurrentItemUrl(), CacheState.PLAYING));
					} else if (playerState == PlaybackState.Paused) {
						stopBlinking();
						showCacheStatus(CacheState.PAUSED);
					} else if (playerState ==PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						showCacheStatus(resolveCacheState(getCurrentItemUrl(), CacheState.STOPPED));
					} else if (playerState == PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								if (audioItem.isRemote()) {
									boolean isStored = false;
									if (cacheService != null) {
										isStored = cacheService.isStored(audioItem.uri);
									}
									if (!isStored) {
										showStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}
					if (playerState == PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					// The state change is not for the track shown here,
					// so reset our controls.
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
				// Only update if for the current file
				String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				if (isCurrentItem(file)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						showCurrentTime(TimeFormatter.format(seekPosition));
					}
					if (cacheService != null) {
						// Each reported position is persisted per file, so a later visit restores
						// it through restoreSeekPosition.
						cacheService.setProgress(file, seekPosition);
					}
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text changes are not shown here.
			} else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
				// This local trackIndex shadows the field; the comparison is against the
				// activity's field.
				int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast15750_Episode.this.trackIndex && isPlaylistActive()) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Add the context menu item if it doesn't already exist.
	 * @param menu		The menu to which to add the item.
	 * @param itemId	The new item ID.
	 * @param titleId	The title string resource ID.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleId) {
		// A context menu may be built again on the same menu; this keeps IDs from being added
		// twice.
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleId);
		}
	}
	
	/**
	 * Shows the current download/cache status if one is defined.
	 * @param state	The current status code to show.
	 */
	private void showCacheStatus(CacheState state) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			// STOPPED and READY show an empty status line rather than a label.
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusView.setText("");
			}
			else {
				statusView.setText(state.getLabel(this));
			}
		}
	}
	
	/**
	 * Helper method to start the playback process.
	 * This encapsulates the use of streaming or cached playback
	 * for the user.
	 * @param playerType	The desired player type.
	 */
	private void startPlayback(PlayerType playerType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		
		// Our playlist is handed to the service before any PLAY intent, so the TRACK_INDEX extra
		// indexes into this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		
		// Branch order matters. Local or embedded items and live streams play directly. Other
		// non-downloadable items do nothing. Everything after that needs the cache service: a
		// stored file plays from cache, the STREAM preference streams, and otherwise a download is
		// queued if the state allows it.
		if (item.isLocalFile() || item.isDownloaded() || item.isLiveStream()) {
			// start a local file or a live stream
			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
					Podcast15750_Episode.this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			
			// The seek bar's current value in milliseconds becomes the start offset and is also
			// stored as this item's progress.
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
			if (cacheService != null) {
				cacheService.setProgress(item.uri, seekTo);
			}
			
			showCacheStatus(CacheState.PLAYING);
			startAudioServiceAndBind(intent);
		} else if (item.isLiveStream() || !item.isRemote()) {
			// Nothing to play for items that can't be downloaded
		} else if (cacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		} else if (cacheService.isStored(item.uri)) {
			// Play from the cached file
			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
					Podcast15750_Episode.this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
			cacheService.setProgress(item.uri, seekTo);
			
			boolean streaming = false;
			if (audioService != null) {
				if (isCurrentItem(audioService.getCurrentItem().uri)) {
					if (audioService.isStreaming()) {
						streaming = true;
					}
				}
			}
			showCacheStatus((streaming) ? CacheState.STREAMING : CacheState.PLAYING);
			startAudioServiceAndBind(intent);
		} else if (playerType == PlayerType.STREAM) {
			// start a stream
			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
					Podcast15750_Episode.this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
			cacheService.setProgress(item.uri, seekTo);
			
			boolean playing = false;
			if (audioService != null) {
				if (isCurrentItem(audioService.getCurrentItem().uri)) {
					if (audioService.isLocalPlayback()) {
						playing = true;
					}
				}
			}
			showCacheStatus((playing) ? CacheState.PLAYING : CacheState.STREAMING);
			startAudioServiceAndBind(intent);
		} else if (isDownloadable(item.uri)) {
			String itemUrl = item.uri;
			if (itemUrl != null && itemUrl.length() > 0) {
				// External storage must be available before a download is queued.
				if (StorageUtils.isExternalStorageAvailable() == false) {
					// This is a requirement for saving files.
					Toast.makeText(Podcast15750_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				} else {
					cacheService.setProgress(item.uri, getSeekPosition());
					boolean willDownload = cacheService.startDownload(itemUrl, true);
					if (!willDownload) {
						Toast.makeText(Podcast15750_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Show the correct play or pause button.
	 * @param isPlaying	If true, hide the play button and show the pause button. If false,
	 * 			hide the pause button and show the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			// The whole buttons area toggles with the state: it pauses while playing and plays
			// otherwise.
			buttonsView.setOnClickListener((isPlaying) ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Indicates if the current track is a downloadable item or not.
	 * @param fromUri	This is the URL for download.
	 * @return			True if it is downloadable, false if not.
	 */
	private boolean isDownloadable(String fromUri) {
		if (cacheService == null) {
			return false;
		}
		CacheState status = cacheService.getStatus(fromUri);
		
		// Don't download what is already downloaded, being downloaded
		// or playing.
		if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING
			|| status == CacheState.DOWNLOADED || status == CacheState.PLAYING) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Show the given track in the UI.
	 * @param index position in the playlist.
	 * @see #trackIndex
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}
		
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		
		// The index is taken only after the item is found. An out-of-range index leaves the
		// previous track and its display unchanged.
		trackIndex = index;
		
		String title = item.title;
		String description = item.description;
		String date = "";
		if (item.date != null && item.date.length() > 0) {
			Date published = DateParser.parse(item.date);
			Date now = new Date();
			if (published != null) {
				// The date is shown relative to now with minute resolution and abbreviated units.
				// A date that cannot be parsed is shown as the raw feed string.
				date = DateUtils.getRelativeTimeSpanString(published.getTime(),
					now.getTime(), DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				date = item.date;
			}
		}
		
		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}
		
		textView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The display is one-based. Index 0 in a playlist of 12 passes 1 and 12 to the x_of_y
			// string.
			String trackStatus = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1),
					Integer.valueOf(playlist.size()));
			if (textView != null) {
				textView.setText(trackStatus);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		
		textView = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (textView != null) {
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			String descriptionText = description;
			if (description == null) {
				descriptionText = getString(R.string.no_description);
			}
			textView.setText(descriptionText);
		}
		
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		if ("".length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText("");
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
		
		updateCacheStatus(item.uri);
		
		// The progress bar stays up only while this item is actually downloading.
		if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		
		if (item.duration > 0) {
			showTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				// The duration in seconds is scaled to milliseconds to match the positions used
				// elsewhere. Example: 1800 s gives a maximum of 1800000.
				seekBar.setMax(item.duration * 1000);
			}
		}
		
		restoreSeekPosition(item.uri);
		
		updateGotoMenuItem();
		updateMenuItems();
		// This runs last so the live service state overrides the cache status and stored position
		// set above.
		syncWithService();
		
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, parentId) +
				")", "Show Track", title);
	}
	
	/**
	 * Indicates if the current playlist is the one in the audio service.
	 * This ensures that we don't show track-specific information for a
	 * track from another playlist.
	 * @return	true if the playlist belongs to the audio service; otherwise,
	 * 			false is returned.
	 */
	private boolean isPlaylistActive() {
		// False when no service is bound or when the service plays another playlist.
		if (audioService == null || playlist == null
			|| !playlist.isSamePlaylist(audioService.getPlaylist())) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Determines if the given item is downloading.
	 * @return	True if the item is downloading; false if not.
	 */
	private boolean isDownloading(String fromUri) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState status = cacheService.getStatus(fromUri);
		if (status == CacheItem.CacheState.DOWNLOADING) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Indicates if the currently visible track is the current track
	 * of the playlist.
	 * @return	True if the playlist's current index is the track index
	 * 		being viewed, false if not.
	 */
	private boolean isOnCurrentTrack() {
		if (playlist != null) {
			if (playlist.getCurrentIndex() == trackIndex) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Indicates if the given item is queued for download or downloading.
	 * @return	True if the item has been queued for download or is
	 * 		downloading, false if not.
	 */
	private boolean isQueuedOrDownloading(String fromUri) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState status = cacheService.getStatus(fromUri);
		if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Indicates if the track being viewed is the audio service's current track.
	 * @return	True if the track being viewed is the service's track, false if not.
	 */
	private boolean isPlayingCurrentTrack() {
		if (audioService == null || playlist == null) {
			return false;
		}
		else if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex) {
			return true;
		}
		return false;
	}
	
	/**
	 * Indicates if the item being asked is the currently viewed item
	 * @param compareUrl	The URL to compare.
	 * @return	True if there is a current item and it matches the parameter;
	 * 			false if there is no current item or it doesn't match.
	 */
	private boolean isCurrentItem(String compareUrl) {
		if (compareUrl != null && compareUrl.length() > 0) {
			String currentUrl = getCurrentItemUrl();
			if (currentUrl.equals(compareUrl)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gets the current cache state (or none) for the given file.
	 * @param fromUri	The original URI of the file.
	 * @return	The current cache state of the file, or
	 * 			CacheState.NONE.
	 */
	private CacheState getCacheState(String fromUri) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(fromUri);
		}
		return status;
	}
	
	/**
	 * Call to pause playback.
	 */
	private void pausePlayback() {
		if (audioService == null || playlist == null) {
			return;
		}
		boolean reflectsService = false;
		if (playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex) {
			reflectsService = true;
		}
		if (reflectsService) {
			// The PAUSED state is recorded in the cache before the pause intent goes out, and only
			// when the viewed track is the live one.
			if (cacheService != null) {
				cacheService.setStatus(getCurrentItemUrl(), CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null,
					Podcast15750_Episode.this.getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	/**
	 * Get current seek position right now.
	 * @return	The current position of the seek bar.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}
	
	/**
	 * Hide the download progress bar if it is displayed.
	 * @see #downloadProgress
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Show generic text status in the status view.
	 * @param item	The text to show.
	 */
	private void showStatusText(String item) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(item);
		}
	}
	
	/**
	 * Gets the URL of the playlist item corresponding to the current track.
	 *	
	 * @return	The URL of the item in the playlist, or an empty string.
	 * @see #playlist
	 * @see #trackIndex
	 */
	private String getCurrentItemUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		// Returns "" rather than null, so callers can call equals without a null check.
		return "";
	}
	
	/**
	 * Update the cache status for the given file and associated
	 * controls.
	 * @param fromUri	The original URI of the file.
	 * @see #showCacheStatus
	 */
	private void updateCacheStatus(String fromUri) {
		if (cacheService != null) {
			showCacheStatus(cacheService.getStatus(fromUri));
		}
	}
	
	/**
	 * Shows the playback position stored in the cache for the given file.
	 * @param fromUri	The original URI of the file.
	 */
	private void restoreSeekPosition(String fromUri) {
		if (cacheService != null) {
			int seekPosition = cacheService.getProgress(fromUri);
			// Only positive stored positions are applied. Zero or none shows the start of the track.
			if (getSeekBar() != null) {
				seekBar.setProgress(seekPosition > 0 ? seekPosition : 0);
				showCurrentTime(seekPosition > 0 ? TimeFormatter.format(seekPosition) : "0:00");
			}
		}
	}
	
	/**
	 * Reflect the visibility of the "goto current track" menu item depending
	 * on whether the current playlist is playing and whether the current
	 * track is not already the playing track of the current playlist.
	 * <br/>
	 * The visibility is only adjusted if the desired visibility does not
	 * match the current visibility.
	 * @see #isOnCurrentTrack
	 * @see #isPlaylistActive
	 */
	private void updateGotoMenuItem() {
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean makeVisible = false;
			if (audioService != null &&
				trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack()) {
					makeVisible = true;
			}
			// The menu is invalidated only on an actual visibility change, to avoid redundant
			// redraws.
			if (isVisible != makeVisible) {
				gotoTrackItem.setVisible(makeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Display the total time string in the total time control.
	 * @param item	The string to set in the total time control.
	 * @see #totalTimeView
	 */
	private void showTotalTime(String item) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(item);
		}
	}
	
	/**
	 * Update the download menu items based on the current download state.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		// Without a cache service or playlist, every download-related item is hidden.
		if (cacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
			
			// Refresh the controls if anything changed
			if (invalidate) {
				supportInvalidateOptionsMenu();
			}
			
			return;
		}
		String fromUri = getCurrentItemUrl();
		AudioItem item = playlist.getItem(trackIndex);
		boolean downloadable = false;
		if (item != null && item.isRemote() && !cacheService.isStored(fromUri)) {
			downloadable = true;
		}
		
		boolean isVisible, makeVisible;
		
		if (downloadItem != null) {
			isVisible = downloadItem.isVisible();
			makeVisible = false;
			
			if (downloadable && isDownloadable(fromUri)) {	
				makeVisible = true;
			}
			if (isVisible != makeVisible) {
				downloadItem.setVisible(makeVisible);
				invalidate = true;
			}
		}
		
		if (cancelDownloadItem != null) {
			isVisible = cancelDownloadItem.isVisible();
			makeVisible = false;
			if (downloadable && isDownloading(fromUri)) {
				makeVisible = true;
			}
			if (isVisible != makeVisible) {
				cancelDownloadItem.setVisible(makeVisible);
				invalidate = true;
			}
		}
		
		if (deleteItem != null) {
			isVisible = deleteItem.isVisible();
			makeVisible = false;
			if (item != null && item.isRemote() && cacheService.isStored(getCurrentItemUrl())) {
				makeVisible = true;
			}
			if (isVisible != makeVisible) {
				deleteItem.setVisible(makeVisible);
				invalidate = true;
			}
		}
		
		if (invalidate) {
			// Refresh the controls if anything changed
			supportInvalidateOptionsMenu();
		}
	}
	
	/** 
	 * Display the given string as the current time in the player control.
	 * @param time	The current playback time to display in the player control.
	 * @see #currentTimeView 
	 */
	private void showCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Updates the controls to match the state of the audio service.
	 */
	private void syncWithService() {
		if (audioService == null) {
			return;
		}
		// As in the receiver, a state that is not for the track shown here resets the controls.
		if (!isPlayingCurrentTrack()) {
			updatePlayPauseButtons(false);
			startBlinking();
			return;
		}
		
		boolean isPlaying = audioService.isPlaying();
		AudioService.PlaybackState playerState = audioService.getState();
		updatePlayPauseButtons(isPlaying);
		if (playerState == PlaybackState.Playing) {
			setupSeekBar();
			startBlinking();
			showCacheStatus((resolveCacheState(getCurrentItemUrl(), CacheState.PLAYING)));
		}
		else if (playerState == PlaybackState.Paused) {
			stopBlinking();
			showCacheStatus(CacheState.PAUSED);
		} else if (playerState == PlaybackState.Stopped) {
			resetSeekBar();
			startBlinking();
			showCacheStatus(resolveCacheState(getCurrentItemUrl(), CacheState.STOPPED));
		} else if (playerState == PlaybackState.Preparing) {
			startBlinking();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioItem.isRemote()) {
						boolean isStored = false;
						if (cacheService != null) {
							isStored = cacheService.isStored(audioItem.uri);
						}
						if (!isStored) {
							showStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Resets the current play time to zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// reset the timer display
		showCurrentTime("0:00");
	}
	
	/**
	 * Sets up the seek bar's progress bar to match the
	 * actual playing track if the track playing is the one
	 * being shown, otherwise the position stored in the cache
	 * is shown.
	 * @see #getSeekBar
	 */
	private void setupSeekBar() {
		// Always re-fetched from the layout, since onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean reflectsService = false;
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.trackIndex == trackIndex) {
				reflectsService = true;
			}
			// Live branch: the bar's range becomes the player's duration, and the periodic updater
			// starts only if playback is running.
			if (audioService.isPrepared() && reflectsService) {
				// Attached to the player. Set the maximum seek to match
				// the limits of the currently playing audio file, and
				// set the progress to match.
				seekBar.setMax(audioService.getDuration());
				
				// start at whatever position the audio service was using
				// and update the seek bar periodically
				int seekPosition =audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					showCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
				
				// Also set the total time
				int trackDuration = audioService.getDuration();
				showTotalTime((trackDuration > 0 ) ? TimeFormatter.format(trackDuration) : "0:00");
					
				if (audioService.isPlaying()) {  
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				// Look in the cache if we have a prior position stored
				AudioItem cacheItem = null;
				int seekPosition = 0;
				if (playlist != null) {
					cacheItem = playlist.getItem(trackIndex);
				}
				// Not live: the last stored position for the viewed item is shown, falling back to
				// zero.
				if (cacheService != null && cacheItem != null) {
					seekPosition = cacheService.getProgress(cacheItem.uri);
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						showCurrentTime(TimeFormatter.format(seekPosition));
					}
					else{
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				else {
					// just start at zero
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar sb,int progress, boolean changed) {
					// Only user drags reach the service. Programmatic setProgress calls (from the
					// updater, broadcasts and cache restores) pass changed == false and return
					// here. Without this check, every position update would be seeked back into
					// the player.
					if (!changed)
						return;
					
					// Update the play position in the audio service
					if (audioService != null) {
						boolean reflectsService = false;
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex) {
							reflectsService = true;
						}
						// The live player is only sought when it is playing this very track.
						// Otherwise the drag just moves the bar, and startPlayback later reads the
						// bar through getSeekPosition as the start offset.
						if (reflectsService) {
							audioService.seekTo(progress);
						}
						
						// Update the visible time now to avoid excessive delays
						showCurrentTime(TimeFormatter.format(progress));
						
						if (cacheService != null) {
							// The dragged position is stored for the viewed item even when it is
							// not playing, so restoreSeekPosition shows it again later.
							cacheService.setProgress(getCurrentItemUrl(), progress);
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
				}});
			
			// Show the pause button only if the shown track is playing.
			updatePlayPauseButtons((audioService.isPlaying() && reflectsService) ? true : false);
		}
	}
	
	/**
	 * Calls stop on the blinker, if there is one.
	 * @see #startBlinking
	 */
	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}
	
	/**
	 * Calls start on the blinker and makes the current time visible.
	 * @see #currentTimeView
	 * @see #stopBlinking
	 */
	private void startBlinking() {
		// Blinking starts only after currentTimeView has been looked up, for example by
		// showCurrentTime. Before that, the call does nothing.
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast15750_activity_title);
	}
		
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	/**
	 * Checker for reachable parent activities.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {

		finish();

		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		// Item IDs 11 to 19 must match the MENU_ constants in onCreateContextMenu.
		case 11: // Download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Each PendingIntent gets a fresh request code, so an earlier autoplay intent
					// for another episode is not reused or overwritten.
					int requestCode = RequestCodes.next();
					PendingIntent autoplay = Podcast15750.getPlayPendingIntent(this, playlist,
						trackIndex, audioItem.title, requestCode);
					if (cacheService != null) {
						cacheService.downloadFile(getCurrentItemUrl(), false, true, autoplay);
					} else {
						// Without a bound cache service, the download is requested by starting the
						// service with the same data as extras.
						intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentItemUrl());
						intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", autoplay);
                        startService(intent);
					}
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast Episode", "Play", "Podcast15750");
				}
			}
			return true;
			
		case 12: // Download
			if (cacheService != null) {
				cacheService.startDownload(getCurrentItemUrl(), false);
				return true;
			}
			intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentItemUrl());
			intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
			startService(intent);
			return true;
		case 13: // Cancel Download
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentItemUrl());
				return true;
			}
			return true;
			
		case 14: // Play Stream
			startPlayback(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast15750");
			return true;
		case 15: // Play
			startPlayback(playerType);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast15750");
			return true;
		case 16: // Pause
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;
		case 17: // Stop
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null,
						Podcast15750_Episode.this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case 18: // Rewind
			if (isPlaylistActive()) {
				// Rewind resets the stored progress of the playlist's current item, not
				// necessarily the viewed one. The seek bar is reset only when the viewed track is
				// the one playing.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem cacheItem = playlist.getCurrentItem();
					if (cacheItem != null) {
						cacheService.setProgress(cacheItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
			}
			return true;
		case 19: // Delete
			if (cacheService != null) {
				cacheService.deleteFile(getCurrentItemUrl());
				return true;
			}
			intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentItemUrl());
			startService(intent);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Called on creation of the activity before it is displayed.
	 * Sets up the playback controls and restores the track index
	 * from the saved state if there is one.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast15750_activity_title);
		
		// Specific controls for episode view.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With -1 (View.NO_ID), the inflated view keeps the ID from the episode_controls
			// layout.
			stub.setInflatedId(-1);
			View inflated =  stub.inflate();
			if (inflated == null) {
				// hide the stub if nothing could be inflated
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (parentId == -1) {
			parentId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast15750");
		}
		
		// Load the restored track
		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 when "Track" is absent.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast15750_PlaylistManager.getCurrentPlaylist();
				
				showTrack(selectedIndex);
			}
		}
		
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Use the tint of the toolbar theme until the toolbar color is known.
		applyToolbarTint(-1);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		// These are used in the pop-up menu
		final int MENU_PLAY_NOW = 11;
		final int MENU_DOWNLOAD = 12;
		final int MENU_CANCEL_DOWNLOAD = 13;
		final int MENU_PLAY_STREAM = 14;
		final int MENU_PLAY = 15;
		final int MENU_PAUSE = 16;
		final int MENU_STOP = 17;
		final int MENU_REWIND = 18;
		final int MENU_DELETE = 19;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService == null || playlist == null) {
			return;
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		
		// Download, cancel and stream entries are offered only for downloadable items not yet
		// stored. Streaming is hidden while the item is already streaming, downloading,
		// downloaded, playing or paused.
		if (item != null && item.isRemote() && !cacheService.isStored(getCurrentItemUrl())) {
			if (downloadsEnabled && isDownloadable(getCurrentItemUrl())) {
				addMenuItemIfAbsent(menu, MENU_PLAY_NOW, R.string.audio_context_menu_download_and_play);
				addMenuItemIfAbsent(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentItemUrl())) {
				addMenuItemIfAbsent(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}
			boolean streamable = true;
			CacheState status = getCacheState(getCurrentItemUrl());
			if (status == CacheItem.CacheState.STREAMING || status == CacheItem.CacheState.DOWNLOADING
				|| status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING
				|| status == CacheItem.CacheState.PAUSED) {
				streamable = false;
			}
			if (streamable) {
				addMenuItemIfAbsent(menu, MENU_PLAY_STREAM, R.string.audio_context_menu_stream);
			}
			// isPlayingCurrentTrack returns false when no service is bound, so the audioService
			// calls after it are reached only with a service.
			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
		} else if (audioService == null) { // no audio service yet
			if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
				addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
			}
		} else { // there is an audio service
			if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
				addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
			}
			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
		}
		
		// Rewind is offered only when the bar is past zero.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItemIfAbsent(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
		}
		
		if (cacheService.isStored(getCurrentItemUrl())) {
			addMenuItemIfAbsent(menu, MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Keep these for later
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare) {
			// Show the sharing option as an action
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}	
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopBlinking();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			
			Playlist current = Podcast15750_PlaylistManager.getCurrentPlaylist();
			if (current != null) {
				playlist = current;
			}
			
			// Process the new track number, even if the index doesn't change
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex); 
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		Date temp;

		switch (item.getItemId()) {
		case R.id.download:
			if (cacheService != null) {
				cacheService.startDownload(getCurrentItemUrl(), false);
				return true;
			}
			intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentItemUrl());
			intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
			startService(intent);
			return true;
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentItemUrl());
				return true;
			}
			return true;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteFile(getCurrentItemUrl());
				return true;
			}
			intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentItemUrl());
			startService(intent);
			return true;
		case R.id.goto_current_track:
			int currentIndex;
			if (playlist != null) {
				currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					showTrack(currentIndex);
					return true;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem cacheItem = playlist.getCurrentItem();
					if (cacheItem != null) {
						cacheService.setProgress(cacheItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
			}
			return true;
		case R.id.share:
			String shareText = getTitle().toString();
			if (playlist != null) {
				String title = "";
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					title = audioItem.title;
					String artist = audioItem.artist;
					String category = audioItem.album;
					String date = audioItem.date;
					
					boolean haveArtist = (artist != null && artist.length() > 0);
					boolean haveCategory = (category != null && category.length() > 0);
					boolean haveDate = (date != null && date.length() > 0);
					
					// Example: title "Ep", author "A", category "N" and a parseable date give "Ep
					// (A, N, <date>) <url>". Empty parts and their separators are dropped. The
					// result is then wrapped in the listening_to string.
					if (haveArtist || haveCategory || haveDate) {
						title += " (";
						if (haveArtist) {
							title += artist;
							if (haveCategory) {
								title += ", " + category;
							}
							if (haveDate) {
								temp = DateParser.parse(date);
								if (temp != null) {
									title += ", " + DateUtils.formatDateTime(this,
											temp.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (haveCategory) {
							title += category;
							if (haveDate) {
								temp = DateParser.parse(date);
								if (temp != null) {
									title += ", " + DateUtils.formatDateTime(this,
										temp.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (haveDate) {
							temp = DateParser.parse(date);
							if (temp != null) {
								title += DateUtils.formatDateTime(this,
									temp.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title += ")";
					}
					title += " ";
					String url = audioItem.uri;
					title += url;
				}
				shareText = title;
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, shareText));
			startActivity(sendIntent);
			return true;
		case R.id.stop:
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean setInvisible;

		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
				
				int currentIndex = playlist.getCurrentIndex();
				
				// Goto is shown only while this playlist is the service's, has a current track,
				// and that track is not the one viewed.
				gotoTrackItem.setVisible(isActive && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		// downloadsEnabled gates the options menu here and the download entries of the context
		// menu.
		if (!downloadsEnabled || cacheService == null || playlist == null ) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else {
			String fromUri = getCurrentItemUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = false;
			if (item != null && item.isRemote() && !cacheService.isStored(fromUri)) {
				downloadable = true;
			}
			
			// setInvisible holds the visibility to apply: true makes the item visible.
			if (downloadItem != null) {
				setInvisible = false;
				if (downloadable && isDownloadable(fromUri)) {
					setInvisible = true;
				}
				downloadItem.setVisible(setInvisible);
			}
			if (cancelDownloadItem != null) {
				setInvisible = false;
				if (downloadable && isQueuedOrDownloading(fromUri)) {
					setInvisible = true;
				}
				cancelDownloadItem.setVisible(setInvisible);
			}
			if (deleteItem != null) {
				setInvisible = false;
				if (item != null && item.isRemote() && cacheService.isStored(getCurrentItemUrl())) {
					setInvisible = true;
				}
				deleteItem.setVisible(setInvisible);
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

	/**
	 * Save our instance state in case we are backgrounded, including
	 * the current track index.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save our track
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Start the activity. Re-acquire playlist if necessary.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Get the playlist and show the track
		if (playlist == null) {
			playlist = Podcast15750_PlaylistManager.getCurrentPlaylist();
		}
		// An index already held, for example from saved state, takes precedence over the launching
		// intent's TRACK_INDEX.
		if (playlist != null) {
			int selectedIndex = -1;
			if (trackIndex != -1) {
				selectedIndex = trackIndex;
				showTrack(selectedIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (selectedIndex != -1) {
						showTrack(selectedIndex);
					}
				}
			}
		}
		
		// Save the current play mode for this episode
		playerType = PodcastPreferences.getPlayMode(this);
		
		// Bind to the audio service and start and bind the cache service
		Intent intent;
		// The pending flag prevents a second bind if onStart runs again before onServiceConnected.
		// The audio service is only bound here; it is started later, on play.
		if (audioBound == false && audioBindPending == false) {
			audioBindPending = true;
			intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null,
					this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (cacheBound == false && cacheBindPending == false) {
			cacheBindPending = true;
			intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null,
					this.getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, so it outlives this activity's binding.
			startService(intent);
			
			bindService(intent, cacheConnection,
					Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
		} else if (cacheBound == true && cacheService != null) {
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadCache("Podcast15750_cache.dat");
		}
		
		// Register the receivers for the service broadcasts.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (downloadReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		// The services may not be connected yet. onServiceConnected runs setupSeekBar again once
		// they are.
		setupSeekBar();
	}

	/**
	 * Stop the activity. Requests the cache to be saved, unbinds the
	 * services and unregisters the receivers.
	 * @see AudioCacheService
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// The save is requested before the cache service reference is dropped below.
		AudioCacheService.requestSaveCache(this, cacheService);
		
		// Both flags and the reference are cleared so the next onStart binds again.
		// onServiceDisconnected is not called for a deliberate unbind.
		if (audioBound) {
			// disconnect audio service
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound) {
			// disconnect audio cache service
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
	
		// Drop cached views; they are looked up again when needed.
		statusView = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
		// -1 means no swatch color; the existing backgrounds are kept.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		// A bodyTextColor of -1 falls back to the toolbar theme's text color in applyToolbarTint.
		applyToolbarTint(bodyTextColor);
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
}
