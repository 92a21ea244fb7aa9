/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through a bound audio service and a bound cache service. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of it, so the service fields
 * are set only between a connection callback and onStop. loadTrack fills the episode views and
 * seek bar for trackIndex, then syncWithService aligns buttons, blinking time and status text with
 * what the audio service is doing. Play, pause, context menu and options actions either call the
 * services directly or, while a service is unbound, send it an intent. The cache service keeps a
 * resume position per file, which seek moves, play requests and position broadcasts write and
 * which restoreSeekPosition reads back.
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

/**
 * Activity For displaying episodes of a podcast.
 *
 */
public class Podcast15754_Episode extends MivorioActivity {

	/**
	 * Looks the seek bar up on first use; onStop clears the field, so the next call after a
	 * restart finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Tracks the blink phase for the current-time text; the blink runnable flips it on each tick,
	 * so the text alternates between shown and hidden.
	 */
	private boolean timeBlinkVisible;

	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsContainer;

	/**
	 * Set before a bind to the audio service and cleared in onStop, so onStart and
	 * startAudioService do not issue a second bind while the first one is still pending.
	 */
	private boolean audioBindRequested;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	private LocalBroadcastManager localBroadcastManager;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Stays STREAM until onStart reads the play mode preference; the play button and the context
	 * menu's Play entry both pass it to playWithMode.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	private boolean serviceConnected;

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoCurrentItem;

	/**
	 * -1 means not yet resolved; onCreate fills it once and loadTrack uses it to name the activity
	 * in the Show Track event.
	 */
	int analyticsId = -1;

	private Playlist playlist;
	/**
	 * Index of the displayed episode in playlist, or -1 while no track has been loaded; loadTrack
	 * changes it only when the playlist has an item at the given index.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;

	/**
	 * Static, so it is shared by every instance of this activity; when false, no download entries
	 * are offered in either menu.
	 */
	private static boolean cacheEnabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// icon tint properties
	private int toolbarTintColor = -536870913;

	/**
	 * A tint of -1 asks for a color derived from the toolbar theme: the contrast color of that
	 * theme's color. If the theme attribute resolves to 0, the tint keeps its previous value,
	 * which at first is the field's initial value. Any other tint is stored and used as given.
	 */
	private void applyTintColor(int tintColor) {
		if (tintColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int toolbarThemeContext = ThemeUtils.getThemeColor(this, toolbarTheme);
				tintColor = ThemeUtils.getContrastColor(toolbarThemeContext);
				toolbarTintColor = tintColor;
			}
		} else {
			toolbarTintColor = tintColor;
		}

		// SRC_IN paints the icon's shape in the tint color, so play and pause take the tint while
		// keeping their outlines; each view may be absent from the layout, hence the null checks.
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView time_current = (TextView) findViewById(R.id.time_current);
		if (time_current != null) {
			time_current.setTextColor(toolbarTintColor);
		}

		final TextView status_text = (TextView) findViewById(R.id.status_text);
		if (status_text != null) {
			status_text.setTextColor(toolbarTintColor);
		}

		final TextView time_total = (TextView) findViewById(R.id.time_total);
		if (time_total != null) {
			time_total.setTextColor(toolbarTintColor);
		}

		final TextView track_text = (TextView) findViewById(R.id.track_text);
		if (track_text != null) {
			track_text.setTextColor(toolbarTintColor);
		}

		final TextView date_text = (TextView) findViewById(R.id.date_text);
		if (date_text != null) {
			date_text.setTextColor(toolbarTintColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
		// A swatch of -1 means no swatch is available, so the control bar and header keep their
		// backgrounds; the icon tint is still applied below in either case.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			final LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
			if (mc != null) {
				mc.setBackgroundColor(swatchColor);
			}

			final LinearLayout eh = (LinearLayout) findViewById(R.id.episode_header);
			if (eh != null) {
				eh.setBackgroundColor(swatchColor);
			}
		}

		applyTintColor(iconColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private int swatchColor;

	/**
	 * Used while playback is paused on this track so the current time flashes; stopBlink forces
	 * the text visible again so it never stays hidden after the blink stops.
	 */
	private void startBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	private void stopBlink() {
		if ((timeBlinker != null) && (timeCurrentText != null)) {
			timeBlinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	private final Handler handler = new Handler();

	/**
	 * Runs when the audio service binds, either from onStart or from startAudioService; the
	 * service is reached through a reference held by the binder and may already be gone, in which
	 * case nothing is set up.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}

			serviceConnected = true;
			// The seek bar can only show live position and duration once the service is known, so
			// it is rebuilt here on each connection.
			setupSeekBar();

			if (playlist != null) {
				// Three cases decide whose playlist wins: if the service has none, it takes this
				// one; if it holds the same playlist, this activity adopts the service's instance
				// so both share one current index and state; if it holds another playlist and is
				// idle, it is replaced. A different playlist that is preparing, playing or paused
				// is left alone, so opening an episode does not interrupt other playback.
				Playlist currentPlaylist = audioService.getPlaylist();
				if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					playlist = currentPlaylist;
				} else if ((currentPlaylist.state != AudioService.PlaybackState.Preparing)
						&& (currentPlaylist.state != AudioService.PlaybackState.Playing)
						&& (currentPlaylist.state != AudioService.PlaybackState.Paused)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu because whether the go-to-current entry shows depends
				// on the service's playlist.
				supportInvalidateOptionsMenu();

				// Reopening the screen on a paused episode resumes the blinking time only when the
				// service's current item is this same track.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)
						&& (audioService.state == AudioService.PlaybackState.Paused)) {
					AudioItem item = playlist.getCurrentItem();
					if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
						startBlink();
					}
				}

			} else {
				// Without a playlist of its own, the activity takes over the service's playlist
				// only when its player type matches the value this screen sends and it was started
				// by this activity class, then loads the track the service is on.
				Playlist currentPlaylist = audioService.getPlaylist();
				if ((currentPlaylist != null) && (currentPlaylist.size() > 0)) {
					if (audioService.getPlayerType() == 2) {
						String lpn = Podcast15754_Episode.this.getClass().getName();
						if (lpn.equals(currentPlaylist.activityClassName) || lpn.contains(currentPlaylist.classNameFragment)) {
							playlist = currentPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Before the cache is queried, the shared cache file is selected and this podcast's
			// cache file loaded; onStart repeats these two calls when the service is already
			// bound.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadCache("Podcast15754_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// The stored resume position is shown only when the audio service is not
						// on this exact track; otherwise setupSeekBar and the position broadcasts
						// keep the bar on the live position.
						if ((audioService == null)
								|| (!playlist.isSamePlaylist(audioService.getPlaylist())
										|| (audioService.trackIndex != trackIndex))) {
							restoreSeekPosition(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible; the BlinkTimer decides
	 * the timing.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Returns the uri of the displayed item, or an empty string when there is no playlist or no
	 * item at trackIndex; the receivers compare broadcast file names against it.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem ai = playlist.getItem(trackIndex);
			if (ai != null) {
				return ai.uri;
			}
		}
		return "";
	}

	/**
	 * A null or empty name never matches, so broadcasts without a file extra are ignored.
	 */
	private boolean isCurrentFile(String file) {
		return ((file != null) && (file.length() > 0) && file.equals(getCurrentFile()));
	}

	/**
	 * A download is offered only when the cache service is bound and the file is not queued,
	 * downloading, downloaded or playing; any other state, including NONE, allows it.
	 */
	private boolean canDownload(String file) {
		if (audioCacheService != null) {
			final CacheItem.CacheState cs = audioCacheService.getStatus(file);
			return ((cs != CacheItem.CacheState.QUEUED) && (cs != CacheItem.CacheState.DOWNLOADING)
					&& (cs != CacheItem.CacheState.DOWNLOADED) && (cs != CacheItem.CacheState.PLAYING));
		}
		return false;
	}

	private boolean isDownloading(String file) {
		if (audioCacheService != null) {
			final CacheItem.CacheState cs = audioCacheService.getStatus(file);
			return (cs == CacheItem.CacheState.DOWNLOADING);
		}
		return false;
	}

	private boolean isQueuedOrDownloading(String file) {
		if (audioCacheService != null) {
			final CacheItem.CacheState cs = audioCacheService.getStatus(file);
			return ((cs == CacheItem.CacheState.QUEUED) || (cs == CacheItem.CacheState.DOWNLOADING));
		}
		return false;
	}

	/**
	 * Picks the status label to show: the cache state when the cache service knows the file,
	 * otherwise the given default. For example, while Playing with no cache entry the state is
	 * NONE and PLAYING is shown.
	 */
	private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState defaultState) {
		CacheItem.CacheState cs = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			cs = audioCacheService.getStatus(file);
		}
		if (cs == CacheItem.CacheState.NONE) {
			cs = defaultState;
		}
		return cs;
	}

	/**
	 * Returns NONE while the cache service is unbound, so callers treat an unbound cache like an
	 * unknown file.
	 */
	private CacheItem.CacheState getCacheState(String file) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(file);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Plays in the preferred mode and logs a Play event; the buttons container also switches to
	 * this listener whenever playback is not running.
	 */
	private View.OnClickListener playListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			playWithMode(playMode);
			getActivityTitleForAnalytics();
			String activityType = getActivityTypeForAnalytics();
			Analytics.logEvent(activityType, "Play", "Podcast15754");
		}
	};

	/**
	 * Compares this track with the playlist's own current index, which can differ from the track
	 * the service is playing when the playlists are different objects.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True only while the audio service is bound, holds the same playlist and is positioned on the
	 * displayed track, whether playing, paused or stopped.
	 */
	private boolean isPlayingCurrentTrack() {
		if (audioService != null) {
			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (!playlist.isSamePlaylist(currentPlaylist)) {
					return false;
				}
				if (audioService.trackIndex != trackIndex) {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	private boolean isPlaylistActive() {
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private View.OnClickListener pauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	};

	/**
	 * Pausing only applies to the displayed track in the service's playlist; a different track
	 * playing in the background is not touched.
	 */
	private void pausePlayback() {
		if (audioService != null) {
			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(currentPlaylist)) {
					if (audioService.trackIndex == trackIndex) {
						if (audioCacheService != null) {
							// The cache entry is marked PAUSED before the service is asked to
							// pause, so the stored state already reads paused when status
							// broadcasts arrive.
							audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
						}
						Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null,
								getApplicationContext(), AudioService.class);
						startService(intent);
					}
				}
			}
		}
	}

	/**
	 * The order of checks sets the play path. Local or bundled files play directly. A remote,
	 * non-live item plays from the cache when cached, streams when the mode is STREAM, and
	 * otherwise starts a download. A live stream also plays directly. Every play intent
	 * carries the seek bar progress as SEEK_TO, and the same value is stored in the cache as the
	 * resume position.
	 */
	private void playWithMode(PlayerType mode) {
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service is given this playlist before the PLAY intent is sent, so the
				// TRACK_INDEX extra refers to the playlist shown here.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Files that need no download start at once; the seek bar progress is passed as
				// SEEK_TO so playback resumes where the bar stands.
				if (item.isLocalFile() || item.isDownloaded() || item.isLiveStream()) {
					Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", position);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, position);
					}
					showCacheStatus(CacheItem.CacheState.PLAYING);
					startAudioService(intent);
				} else if (!item.isLiveStream() && item.isRemote()) {
					if (audioCacheService != null) {
						// A cached copy wins over streaming; the label reads STREAMING only if the
						// service is already on this file and still streaming it, otherwise
						// PLAYING.
						if (audioCacheService.isStored(item.uri)) {
							Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", position);
							audioCacheService.setProgress(item.uri, position);
							showCacheStatus(((audioService != null)
									&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming())
									? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							startAudioService(intent);
						} else if (mode == PlayerType.STREAM) {
							Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", position);
							audioCacheService.setProgress(item.uri, position);
							showCacheStatus(((audioService != null)
									&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isLocalPlayback())
									? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
							startAudioService(intent);
						} else if (canDownload(item.uri)) {
							String url = item.uri;
							if ((url != null) && (url.length() > 0)) {
								if (StorageUtils.isExternalStorageAvailable()) {
									// The resume position is stored before the download starts so
									// playback after the download begins at the bar's position.
									audioCacheService.setProgress(item.uri, getSeekPosition());
									if (!audioCacheService.startDownload(url, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Starting the service keeps it alive beyond this binding; if not yet connected, the bind
	 * callback runs setupSeekBar later, otherwise it runs here at once.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceConnected) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		setupSeekBar();
	}

	/**
	 * Progress is in the same units as the service position and SEEK_TO extra; without a seek bar,
	 * 0 means play from the start.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Exactly one of play and pause is visible, and the container's click runs the listener
	 * matching the visible button, so a tap anywhere on it toggles playback.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsContainer == null) {
			buttonsContainer = findViewById(R.id.buttons);
		}
		if (buttonsContainer != null) {
			buttonsContainer.setOnClickListener(playing ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Unlike getSeekBar, the view is looked up only when the field is empty; the time text goes to
	 * zero even when no seek bar exists.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The seek bar is always looked up afresh here because onStop clears the field; nothing is set
	 * up until the audio service is bound.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				boolean inPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean currentTrack = inPlaylist && (audioService.trackIndex == trackIndex);
				// Live values are used only when the service has a prepared player on this very
				// track; the bar's max becomes the service duration, so progress and position
				// share units.
				if (audioService.isPrepared() && (currentTrack)) {
					seekBar.setMax(audioService.getDuration());
					final int csp = audioService.getPosition();
					// A position of 0 or less shows as 0:00.
					if (csp > 0) {
						seekBar.setProgress(csp);
						setCurrentTime(TimeFormatter.format(csp));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int totalTime = audioService.getDuration();
					setTotalTime(totalTime > 0 ? TimeFormatter.format(totalTime) : "0:00");

					// The updater reposts itself every 1000 ms while playing, so one post here
					// keeps the bar moving.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Restore later position from cache
					AudioItem item = null;
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
					}
					// When the service is elsewhere, the bar shows the resume position stored for
					// this file, for example 90000 stored shows progress 90000 and its formatted
					// time.
					if ((audioCacheService != null) && (item != null)) {
						final int position = audioCacheService.getProgress(item.uri);
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					} else {
						seekBar.setProgress(0);
					}
				}

				// Only user drags act: they seek the service when it is on this track, and in
				// every case update the time text and store the new resume position, so a later
				// play starts there.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								boolean inPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
								if (inPlaylist && (audioService.trackIndex == trackIndex)) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
								if (audioCacheService != null) {
									audioCacheService.setProgress(getCurrentFile(), progress);
								}
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The pause button shows only when the service is playing this track; playing
				// another track shows play here.
				updatePlayPauseButtons(audioService.isPlaying() && currentTrack);

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast15754_activity_title);

		// The stub is filled with the episode control layout; with NO_ID the inflated view keeps
		// the id set in its own layout.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// The play button, pause button and their container all open the context menu on a long
		// press, built in onCreateContextMenu.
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

		if (buttonsContainer == null) {
			buttonsContainer = findViewById(R.id.buttons);
		}
		if (buttonsContainer != null) {
			registerForContextMenu(buttonsContainer);
		}

		if (analyticsId == -1) {
			analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast15754");
		}

		// The saved track index is restored here; onStart then finds trackIndex set and loads that
		// track once the playlist is fetched.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				loadTrack(trackIndex);
			}
		}
		if ((playlist != null) && (trackIndex == -1)) {
			Intent i = getIntent();
			if (i != null) {
				final int index = i.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast15754_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 derives the icon tint from the toolbar theme until onToolbarSwatchReady supplies a
		// color.
		applyTintColor(-1);
	}

	/**
	 * Caches the current-time view after the first lookup; stopBlink and the blink runnable read
	 * the same field, so they act only once this has run.
	 */
	private TextView getTimeTextView() {
		TextView timeCurrentText_ = timeCurrentText;
		if (timeCurrentText_ == null) {
			timeCurrentText_ = (TextView) findViewById(R.id.time_current);
			timeCurrentText = timeCurrentText_;
		}
		return timeCurrentText_;
	}

	private void setCurrentTime(String value) {
		TextView timeCurrentText_ = getTimeTextView();
		if (timeCurrentText_ != null) {
			timeCurrentText_.setText(value);
		}
	}

	private TextView getTotalTimeTextView() {
		TextView timeTotalText_ = timeTotalText;
		if (timeTotalText_ == null) {
			timeTotalText_ = (TextView) findViewById(R.id.time_total);
			timeTotalText = timeTotalText_;
		}
		return timeTotalText_;
	}

	private void setTotalTime(String value) {
		TextView timeTotalText_ = getTotalTimeTextView();
		if (timeTotalText_ != null) {
			timeTotalText_.setText(value);
		}
	}

	/**
	 * Refreshes the bar from the service once per tick while it plays or is paused, but only
	 * touches the bar when the service is on this track; it reposts only while playing, so a pause
	 * ends the loop after one more update.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((seekBar != null) && (audioService != null)) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean inPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
					if (inPlaylist && (audioService.trackIndex == trackIndex)) {
						int p = audioService.getPosition();
						if (p > 0) {
							seekBar.setProgress(p);
							setCurrentTime(TimeFormatter.format(p));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * STOPPED and READY show no label; every other state shows the label its enum value supplies.
	 */
	private void showCacheStatus(CacheItem.CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			final TextView tv = statusText;
			if ((cacheState == CacheItem.CacheState.STOPPED) || (cacheState == CacheItem.CacheState.READY)) {
				tv.setText("");
			} else {
				tv.setText(cacheState.getLabel(this));
			}
		}
	}

	private void updateCacheStatus(String mediaFile) {
		if (audioCacheService != null) {
			final CacheItem.CacheState cacheState = audioCacheService.getStatus(mediaFile);
			showCacheStatus(cacheState);
		}
	}

	/**
	 * Mirrors the service state when it is on this track, with the same branches as the
	 * state-change broadcast; in any other case play shows and blinking stops.
	 */
	private void syncWithService() {
		if (!isPlayingCurrentTrack()) {
			updatePlayPauseButtons(false);
			stopBlink();
		} else {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState ps = audioService.getState();
			if (ps == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				String file = this.getCurrentFile();
				stopBlink();

				// When playing, the label comes from the cache, such as a downloaded file, and
				// falls back to PLAYING for files the cache does not track.
				final CacheItem.CacheState cacheState = resolveCacheState(file, CacheItem.CacheState.PLAYING);
				showCacheStatus(cacheState);

			} else if (ps == AudioService.PlaybackState.Paused) {
				// Paused makes the time text blink as a visual cue.
				startBlink();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			} else if (ps == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlink();
				String file = this.getCurrentFile();
				final CacheItem.CacheState cacheState = resolveCacheState(file, CacheItem.CacheState.STOPPED);
				showCacheStatus(cacheState);
			} else if (ps == AudioService.PlaybackState.Preparing) {
				// Buffering is shown only for remote files that are not cached, since cached files
				// need no network wait.
				stopBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if ((item != null) && item.isRemote()
							&& ((audioCacheService == null) || !audioCacheService.isStored(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Loading the track before binding lets the views show title and stored position at once;
	 * service data is applied later in the connection callbacks.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The playlist comes from the playlist manager the first time; later starts keep the one
		// already held, which may be the service's instance.
		if (playlist == null) {
			playlist = Podcast15754_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A track loaded earlier, or restored in onCreate, takes priority over the launch
			// intent's TRACK_INDEX.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent i = getIntent();
				if (i != null) {
					final int t = i.getIntExtra("TRACK_INDEX", -1);
					if (t != -1) {
						loadTrack(t);
					}
				}
			}
		}

		// Read on every start so a change made in the preferences screen takes effect on return.
		playMode = PodcastPreferences.getPlayMode(this);

		// The audio service is only bound here, not started; startAudioService starts it when
		// playback is requested.
		if (!serviceConnected && !audioBindRequested) {
			audioBindRequested = true;
			Intent service_intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			service_intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			bindService(service_intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound so it can keep downloading after this
		// activity unbinds in onStop.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent service_intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(service_intent);
			bindService(service_intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && (audioCacheService != null)) {
			// Already bound: the cache files are reselected and reloaded because the connection
			// callback will not run again.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadCache("Podcast15754_cache.dat");
		}

		// The three receivers are registered with the local broadcast manager only, so they hear
		// broadcasts from inside this app; onStop unregisters and clears them so this block runs
		// again on the next start.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		// Runs now in case the audio service was already connected; otherwise the connection
		// callback calls it.
		setupSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Ending the visible phase: the cache is asked to save first while its service reference is
	 * still set, then both bindings are dropped and the request flags reset so onStart binds
	 * again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		stopBlink();
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Cached status and seek bar views are cleared so the next start looks them up again.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Adds an entry only if its id is not yet in the menu, so repeated calls never duplicate it.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	/**
	 * Entry ids 11 to 19 are matched in onContextItemSelected. Without a bound cache service or a
	 * playlist only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((audioCacheService != null) && (playlist != null)) {
			AudioItem item = playlist.getItem(trackIndex);
			// Remote and not cached: download, cancel and stream options apply; otherwise the
			// plain play, pause and stop entries are offered.
			if ((item != null) && item.isRemote() && !audioCacheService.isStored(getCurrentFile())) {
				if (cacheEnabled) {
					if (canDownload(getCurrentFile())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentFile());
					boolean downloading = ((cacheState == CacheItem.CacheState.STREAMING)
							|| (cacheState == CacheItem.CacheState.DOWNLOADING)
							|| (cacheState == CacheItem.CacheState.DOWNLOADED)
							|| (cacheState == CacheItem.CacheState.PLAYING)
							|| (cacheState == CacheItem.CacheState.PAUSED));
					canStream = !downloading;
				}
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// With no service bound isPlayingCurrentTrack returns false, so the second check
				// is never reached and Play is added.
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind shows only when the bar is past the start; Delete only when a cached copy
			// exists.
			if ((seekBar != null) && (seekBar.getProgress() > 0)) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isStored(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Download and play: a pending intent built for this playlist and track starts
			// playback when the download completes.
			case 11: {
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null) {
						int requestCode = RequestCodes.next();
						PendingIntent autoPlayIntent = Podcast15754.createPlayPendingIntent(this, playlist, trackIndex, ai.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.downloadFile(getCurrentFile(), false, true, autoPlayIntent);
						} else {
							// With the cache service unbound, the same download is requested by
							// intent with the same extras.
							Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
						String activityType = getActivityTypeForAnalytics();
						Analytics.logEvent(activityType, "Play", "Podcast15754");
					}
				}
			}
			break;
			// Download only; the false flag differs from the call in playWithMode, which passes
			// true.
			case 12: {
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFile(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			break;
			case 13: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
			}
			break;
			// Streams regardless of the play mode preference.
			case 14: {
				playWithMode(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				String activityType = getActivityTypeForAnalytics();
				Analytics.logEvent(activityType, "Play", "Podcast15754");
			}
			break;
			case 15: {
				playWithMode(playMode);
				getActivityTitleForAnalytics();
				String activityType = getActivityTypeForAnalytics();
				Analytics.logEvent(activityType, "Play", "Podcast15754");
			}
			break;
			case 16: {
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
			}
			break;
			// Stop acts whenever the service holds this playlist, even if another track of it is
			// playing.
			case 17: {
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
			}
			break;
			// Rewind seeks the service to 0 and clears the stored position of the playlist's
			// current item; the bar is reset only when the service is on the displayed track.
			case 18: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;
			case 19: {
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFile());
				} else {
					Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
			}
			break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Menu items are kept so onPrepareOptionsMenu, updateMenuItems and updateGotoMenuItem can
		// change their visibility later.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing enabled, the share item is always shown in the toolbar with its own icon;
		// otherwise it is removed.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			// The go-to entry shows when the service holds this playlist and its current index is
			// a different track from the one displayed.
			boolean visible = ((playlist != null) && (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
			int ct = playlist != null ? playlist.getCurrentIndex() : -1;
			gotoCurrentItem.setVisible(visible && (ct != -1) && (ct != trackIndex));
		}

		if (cacheEnabled && (audioCacheService != null) && (playlist != null)) {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to remote files not yet cached; delete depends only
			// on a cached copy existing.
			boolean allowDownload = ((item != null) && item.isRemote() && !audioCacheService.isStored(file));

			if (downloadItem != null) {
				downloadItem.setVisible(allowDownload && canDownload(file));
			}
			if (cancelDownloadItem != null) {
				// Cancel is shown for queued as well as downloading files here, while
				// updateMenuItems uses downloading alone.
				cancelDownloadItem.setVisible(allowDownload && isQueuedOrDownloading(file));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isStored(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Jumps the screen to the track the playlist marks as current; -1 means there is none and
		// a toast says so.
		if (item.getItemId() == R.id.goto_current_track) {
			int currentTrack = -1;
			if (playlist != null) {
				currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					loadTrack(currentTrack);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (item.getItemId() == R.id.download) {
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFile(), false);
			} else {
				Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
				startService(intent);
			}
		} else if (item.getItemId() == R.id.cancel_download) {
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
		} else if (item.getItemId() == R.id.delete) {
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFile());
			} else {
				Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
		}  else if (item.getItemId() == R.id.stop) {
			if (isPlaylistActive()) {
				Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}  else if (item.getItemId() == R.id.rewind) {
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if ((audioCacheService != null) && (playlist != null)) {
					AudioItem cacheItem = playlist.getCurrentItem();
					if (cacheItem != null) {
						audioCacheService.setProgress(cacheItem.uri, 0);
					}
				}
				if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
		} else if (item.getItemId() == R.id.share) {
			// Without a playlist the share text is the window title; with one it is built from the
			// displayed item.
			String listeningTo = getTitle().toString();
			if (playlist != null) {
				String trackText = "";
				AudioItem ai = playlist.getItem(trackIndex);
				if (ai != null) {
					trackText = ai.title;
					String artist = ai.artist;
					String album = ai.album;
					String date = ai.date;
					boolean hasArtist = ((artist != null) && (artist.length() > 0));
					boolean hasAlbum = ((album != null) && (album.length() > 0));
					boolean hasDate = ((date != null) && (date.length() > 0));
					// Builds the parenthesised part from artist, album and date in that order,
					// joined by commas. For example artist Ann and album Talks with no date give
					// Title (Ann, Talks). A date that does not parse adds nothing.
					if (hasArtist || hasAlbum || hasDate) {
						trackText += " (";
						if (hasArtist) {
							trackText += artist;
							if (hasAlbum) {
								trackText += ", " + album;
							}
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									trackText += ", " + DateUtils.formatDateTime(this, d.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							trackText += album;
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									trackText += ", " + DateUtils.formatDateTime(this, d.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date d = DateParser.parse(date);
							if (d != null) {
								trackText += DateUtils.formatDateTime(this, d.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						trackText += ")";
					}
					// The item's uri follows after a space, so the shared text points at the
					// episode.
					trackText += " ";
					trackText += ai.uri;
				}
				listeningTo = trackText;
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
			startActivity(intent);
			return true;
		}  else if (item.getItemId() == R.id.preferences) {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Ignores indexes with no item, so a bad index leaves the previous track on screen.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem ai = playlist.getItem(index);
			if (ai != null) {
				trackIndex = index;
				String t = ai.title;
				String d = ai.description;
				String dateText = "";
				if ((ai.date != null) && (ai.date.length() > 0)) {
					String date = ai.date;
					Date pubDate = DateParser.parse(date);
					Date now = new Date();
					if (pubDate != null) {
						// Parsed dates show as a time span relative to now, rounded to minutes;
						// unparseable ones show as given.
						dateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = date;
					}
				}
				TextView tt = (TextView) findViewById(R.id.title_text);
				if (tt != null) {
					tt.setText(t);
				}
				TextView tx = (TextView) findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null)) {
					int tc = playlist.size();
					// Shown one-based: index 0 in a list of 12 passes 1 and 12 to the format
					// string.
					String tx_text = getString(R.string.x_of_y, trackIndex+1, tc);
					if (tx != null) {
						tx.setText(tx_text);
						tx.setVisibility(View.VISIBLE);
					}
				} else {
					if (tx != null) {
						tx.setVisibility(View.GONE);
					}
				}
				TextView dt = (TextView) findViewById(R.id.date_text);
				if ((dateText != null) && (dateText.length() > 0)) {
					if (dt != null) {
						dt.setText(dateText);
						dt.setVisibility(View.VISIBLE);
					}
				} else {
					if (dt != null) {
						dt.setVisibility(View.GONE);
					}
				}

				TextView ds = (TextView) findViewById(R.id.description_text);
				if (ds != null) {
					// A null description is replaced by the no-description text.
					ds.setText(d == null ? getString(R.string.no_description) : d);
				}
				TextView ar = (TextView) findViewById(R.id.artist_heading);
				View al = findViewById(R.id.artist_line);
				TextView ta = (TextView) findViewById(R.id.artist_text);

				String artistText = "";
				if (artistText.length() > 0) {
					if (ar != null) {
						ar.setVisibility(View.VISIBLE);
					}
					if (al != null) {
						al.setVisibility(View.VISIBLE);
					}
					if (ta != null) {
						ta.setText(artistText);
						ta.setVisibility(View.VISIBLE);
					}
				} else {
					if (ar != null) {
						ar.setVisibility(View.GONE);
					}
					if (al != null) {
						al.setVisibility(View.GONE);
					}
					if (ta != null) {
						ta.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(ai.uri);
				// The download bar stays only while this file is downloading.
				if (getCacheState(ai.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// Item duration is in seconds and the bar works in milliseconds, so 1800 seconds
				// gives a max of 1800000; with 0 or less the max is left unchanged.
				if (ai.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(ai.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(ai.duration * 1000);
					}
				}
				// The max is set first because the bar caps progress at its max; restoring a
				// position before that could clip it to the old track's length.
				restoreSeekPosition(ai.uri);

				updateGotoMenuItem();
				updateMenuItems();

				// Runs after the stored position is shown, so a service playing this track
				// overrides it with the live position.
				syncWithService();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")", "Show Track", t);
			}
		}
	}

	/**
	 * A stored position of 0 or less shows the start of the track.
	 */
	private void restoreSeekPosition(String mediaFile) {
		// With the cache service unbound nothing changes; the connection callback calls this again
		// once it binds.
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(mediaFile);
			if (getSeekBar() != null) {
				seekBar.setProgress((position > 0) ? position : 0);
				setCurrentTime((position > 0) ? TimeFormatter.format(position) : "0:00");
			}
		}
	}

	/**
	 * Stores the new intent for later getIntent calls, takes the manager's current playlist when
	 * one exists, and loads the requested track if the intent names one.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newList = Podcast15754_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
				playlist = newList;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key in onCreate.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast15754_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private void setStatusMessage(String statusMessage) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			final TextView tv = statusText;
			tv.setText(statusMessage);
		}
	}

	private ProgressBar downloadProgress;

	/**
	 * The progress bar view is cached after the first lookup.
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
	 * Visibility is recomputed as in onPrepareOptionsMenu, but the menu is rebuilt only when some
	 * item actually changes, so frequent download broadcasts do not cause repeated rebuilds.
	 */
	private void updateMenuItems() {
		boolean refreshMenu = false;
		if ((audioCacheService != null) && (playlist != null)) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = ((item != null) && item.isRemote() && !audioCacheService.isStored(currentFile));
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisible = (canDownload && canDownload(currentFile));
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					refreshMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Cancel here depends on downloading alone, not on queued.
				boolean newVisible = (canDownload && isDownloading(currentFile));
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					refreshMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = audioCacheService.isStored(getCurrentFile());
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					refreshMenu = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					refreshMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					refreshMenu = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					refreshMenu = true;
				}
			}
		}
		if (refreshMenu) {
			supportInvalidateOptionsMenu();
		}
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Listens to the audio service's local broadcasts and updates this screen only when they
	 * concern the displayed track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intent_action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(intent_action)) {
				String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
				// The state is applied only when the player type matches, the playlist's current
				// index is the displayed track and the broadcast item is the same item; any other
				// state change resets this screen to not playing.
				if ((playerType == 2) && (playlist != null) && (currentItem != null)
						&& (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem())) {
					// Enum valueOf throws for a null or unknown state name.
					AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(ps == AudioService.PlaybackState.Playing);
					if (ps == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						stopBlink();
						String file = Podcast15754_Episode.this.getCurrentFile();
						final CacheItem.CacheState cacheState = resolveCacheState(file, CacheItem.CacheState.PLAYING);
						showCacheStatus(cacheState);
					} else if (ps == AudioService.PlaybackState.Paused) {
						startBlink();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					} else if (ps == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						String file = Podcast15754_Episode.this.getCurrentFile();
						final CacheItem.CacheState cacheState = resolveCacheState(file, CacheItem.CacheState.STOPPED);
						showCacheStatus(cacheState);
					} else if (ps == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if ((item != null) && item.isRemote()
									&& ((audioCacheService == null) || !audioCacheService.isStored(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					// Once playback starts, the go-to entry is recomputed because the service's
					// track may differ from the one shown.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(intent_action)) {
				// Position updates move the bar and time text and are stored as the resume
				// position for this file.
				final String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				if (isCurrentFile(file)) {
					final int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, position);
					}
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intent_action)) {
				// nothing to update
			} else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(intent_action)) {
				// Follows the service to its new track when it holds this playlist; a broadcast
				// for the track already shown is ignored.
				int index = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
				if (index != trackIndex && isPlaylistActive()) {
					loadTrack(index);
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(intent_action)) {
				// An error is shown only while the service is bound.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Turns downloader broadcasts for the displayed file into status text, the download bar and
	 * menu updates.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intent_action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(intent_action)) {
				final String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
					final long progress = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
					// With a known total the text reads as progress of total and the bar appears;
					// a total of 0 means the size is unknown, so only the bytes received are
					// shown.
					if (totalBytes > 0) {
						setStatusMessage(
							TimeFormatter.formatProgress(context,
								progress,
								totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both values go through the same conversion so max and progress keep the
						// same scale; the bar hides once progress reaches total.
						int progressKB = TimeFormatter.toProgressUnits(progress);
						int totalKB = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalKB);
							downloadProgress.setProgress(progressKB);
							downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(
							TimeFormatter.formatBytes(context, progress,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(intent_action)) {
				final String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(intent_action)) {
				final String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
					final String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Turns cache service broadcasts into status text and menu updates, each filtered to the
	 * displayed file except LOADED.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intent_action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(intent_action)) {
				final String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
				// Only the two cache files this screen selects in onStart and the connection
				// callback trigger a refresh.
				if ((file != null) && (file.equals("audio_cache.dat") || file.equals("Podcast15754_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(intent_action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(intent_action)
					|| "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intent_action)) {
				// After a finished download, or when the file was already cached, the entry is
				// marked DOWNLOADED. When the audio service is on this track, its current position
				// is stored with the state; otherwise position stays -1, and then just the state is
				// set.
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);
					if ((fromUri != null) && (audioCacheService != null) && (playlist != null)) {
						int position = -1;
						if (isPlayingCurrentTrack()) {
							position = audioService.getPosition();
						}
						if (position != -1) {
							audioCacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(intent_action)) {
				final String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
					// The deleted message stays for 4500 ms; then the label is rebuilt from the
					// service state, or from the cache state when the service is idle or unbound.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
										}
									}
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast15754_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(intent_action)) {
				final String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(intent_action)) {
				final String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
					final String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(intent_action)) {
				// The new state name is shown directly; valueOf throws for a name that is not a
				// cache state.
				String f = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				if ((f != null) && (f.length() > 0) && f.equals(getCurrentFile())) {
					String s = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
					if (s != null) {
						CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(s);
						showCacheStatus(cacheState);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Shows the go-to entry when the service holds this playlist, a track is displayed and the
	 * playlist's current index is a different track; the menu is rebuilt only on a change.
	 */
	private void updateGotoMenuItem() {
		if (gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();
			boolean newVisible = ((audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isCurrentTrack());

			if (visible != newVisible) {
				gotoCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

}
