/*
 * Shows one podcast episode from a playlist and controls its playback and download. In onStart the
 * activity binds to AudioService for playback and to AudioCacheService for the download cache and
 * saved seek positions; onStop unbinds both and unregisters its three local broadcast receivers.
 * The playlist and trackIndex fields are shared state: showTrack sets the shown track, and most
 * methods compare them with the service's playlist and track index to decide whether the service
 * is on this track. Broadcasts from the audio service, the file downloader and the cache service
 * update the status text, seek bar, download bar and menu items, but only for the shown track's
 * uri. The buttons and the context and options menus route to playWithMode, pausePlayback or cache
 * service calls, and fall back to service intents while the cache service is unbound.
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

public class Podcast15924_Episode extends MivorioActivity {
	/**
	 * Static, so every instance of this activity shares it. It gates the download entries in both
	 * the context menu and the options menu.
	 */
	static private boolean downloadsEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it with the key "material".
	 */
	static private ParentChecker parentChecker = new ParentChecker();
	/**
	 * Stays null until onStart takes it from Podcast15924_PlaylistManager or the audio service
	 * connection adopts the service's own instance, so nearly every method checks it for null.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track is shown. Only showTrack sets it, and only when the playlist has an item
	 * at that index. onSaveInstanceState stores it under "Track" and onCreate reads it back.
	 */
	private int trackIndex = -1;
	/**
	 * The four menu items are captured in onCreateOptionsMenu and stay null until the menu is
	 * inflated, so every visibility update checks them for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Looked up lazily the first time a download progress or hide call needs it.
	 */
	private ProgressBar downloadProgress;
	/**
	 * setupSeekBar reassigns it and getSeekBar looks it up lazily. onStop sets it to null, so the
	 * next start looks it up again.
	 */
	private SeekBar seekBar;
	private TextView currentTime;
	private TextView totalTime;
	private TextView statusText;
	private boolean shareEnabled = true;
	/**
	 * Default until onStart replaces it with the value from PodcastPreferences.getPlayMode. The
	 * play button and the context play item use it; the stream item ignores it.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Used to post the delayed status restore that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Starting tint for the controls and texts. applyToolbarTint replaces it from the swatch text
	 * color or from the toolbar theme.
	 */
	private int tintColor = 0xdfffffff;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;
	private LocalBroadcastManager broadcastManager;
	private int toolbarColor;
	/**
	 * Both listeners are created once and reused. updateControlButtons swaps them on the buttons
	 * layout so a tap there does what the visible button does.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Null whenever the service is not bound. onServiceDisconnected and onStop clear it.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private AudioService audioService;
	/**
	 * Set only after the binder yields a non-null service, so a true value means audioService was
	 * set by the connection.
	 */
	private boolean audioServiceBound;


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The check depends only on this activity and the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		//Don't display the toolbar and status bar in any special color
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int textRgb) {
		// An rgb of -1 means no swatch color, so the controls and header keep their layout
		// backgrounds. The text tint below is applied in either case.
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarColor);
		}
		applyToolbarTint(textRgb);
	}

	/**
	 * With -1 the tint comes from the toolbar_theme attribute: the theme color is looked up and
	 * its contrast color used. If the attribute is missing (id 0), tintColor keeps its previous
	 * value. The result is then pushed to the play and pause icons and to five text views.
	 */
	private void applyToolbarTint(int textRgb) {
		if (textRgb == -1) {
			// No color given, check for toolbar_theme attribute
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				int themedContext = ThemeUtils.getThemeColor(this, themeId);
				tintColor = ThemeUtils.getContrastColor(themedContext);
			}
		} else {
			tintColor = textRgb;
		}
		// SRC_IN keeps only the icon's shape and fills it with the tint, so the icon takes the
		// tint color without changing its outline.
		ImageView control = (ImageView) findViewById(R.id.play);
		if (control != null)
			control.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		control = (ImageView) findViewById(R.id.pause);
		if (control != null)
			control.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(tintColor);

	}

	/**
	 * Stays -1 until onCreate looks up this activity's index. showTrack uses it to name the
	 * podcast in the Show Track analytics event.
	 */
	int podcastId = -1;

	/**
	 * Reconciles this activity's playlist with the one held by the audio service when the bind
	 * completes, then brings the seek bar, menu and blink state in line with the service.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service comes through the binder's serviceReference. If get() returns null, the
			// method leaves without marking the service bound.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null)
				return;
			audioServiceBound = true;
			// Runs first so the seek bar reflects the service's live position and duration before
			// the playlist is reconciled.
			setupSeekBar();
			// There are four cases. An empty service takes our playlist. The same playlist means
			// we adopt the service's instance so current index and state are shared. A different
			// playlist is replaced only if it is not preparing, playing or paused. Otherwise the
			// service keeps its active playlist and ours stays local.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Same playlist, use the service's instance
					playlist = servicePlaylist;
				} else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
						servicePlaylist.state != AudioService.PlaybackState.Playing &&
						servicePlaylist.state != AudioService.PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu so the goto-current-track item reflects the service's
				// playlist.
				supportInvalidateOptionsMenu();
				// If the service is paused on the shown track, the elapsed time blinks, just as a
				// Paused STATE_CHANGED broadcast would make it. isSameAs checks that the items
				// match, not just the indexes.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
						startBlink();
				}
			} else {
				// With no playlist yet, the activity adopts the service's playlist. This happens
				// only when that playlist has items, its player type is 2, and this activity class
				// created it (exact name, or name containing classNameFragment). The service's
				// current track is then shown.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					String activityClassName = getClass().getName();
					if (activityClassName.equals(servicePlaylist.activityClassName) ||
							activityClassName.contains(servicePlaylist.classNameFragment)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Set when onStart issues the bind so that a later onStart before the connection arrives does
	 * not bind twice. onStop clears it.
	 */
	private boolean cacheBindRequested;
	@SuppressWarnings("FieldCanBeLocal")
	private boolean cacheBound;
	@SuppressWarnings("FieldCanBeLocal")
	private AudioCacheService audioCacheService;
	/**
	 * Once the cache service is connected, the activity loads the cache files and refreshes the
	 * shown track's cache status, seek progress and menu items. Until then those lookups do
	 * nothing.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			// Marked bound even if the reference yields null, so onStop still unbinds.
			Podcast15924_Episode.this.cacheBound = true;
			if (audioCacheService != null) {
				// The same pair of file names is selected and loaded again in onStart when the
				// service is already bound. LOADED broadcasts naming either file refresh the menu.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadCache("Podcast15924_cache.dat");
				AudioItem trackItem;
				if (playlist != null) {
					trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						updateCacheStatus(trackItem.uri);
						// Only use saved seek progress if not already playing
						boolean playingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
						if (!playingThisPlaylist) {
							restoreSeekProgress(trackItem.uri);
						}
					}
					// Menu visibility depends on the cache state, which is known only now.
					updateOptionsMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each receiver field is null while unregistered. onStart creates and registers it only when
	 * null, and onStop unregisters it and sets it back to null, so each is registered at most once
	 * at a time.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private AudioServiceReceiver audioReceiver;
	@SuppressWarnings("FieldCanBeLocal")
	private FileDownloaderReceiver fileDownloaderReceiver;
	@SuppressWarnings("FieldCanBeLocal")
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Flipped on every blink tick and used as the visibility for the next tick.
	 */
	private boolean blinkVisible;
	/**
	 * Each tick shows or hides the elapsed-time text. startBlink runs it while playback is paused
	 * on this track, and stopBlink ends it and makes the text visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTime != null) {
				currentTime.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Set when a bind is issued and cleared in onStop, so onStart does not issue a second bind
	 * while the first is pending.
	 */
	private boolean audioBindRequested;
	/**
	 * Polls the service once a second while it is playing, reposting itself on the seek bar. It
	 * stops rescheduling as soon as the service is paused or stopped or the bar or service is
	 * gone. The bar is only moved when the service is on this playlist and track.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				boolean playingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.trackIndex == trackIndex;
				if (playingThisPlaylist) {
					int seekPosition = audioService.getPosition();
					// A position of 0 or less shows the start of the track.
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					long oneSecond = 1000;
					seekBar.postDelayed(progressUpdater, oneSecond);
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast15924_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected void setContentView() {
		// Both the episode views and the music_controls stub come from audio_episode_main.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * The item ids 11 to 19 match the ones onCreateContextMenu adds: 11 download and play, 12
	 * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		// Play uses the preferred mode from playMode, while stream (14) forces STREAM whatever the
		// preference says.
		case 15: // play
			playWithMode(playMode);
			getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast15924");
            return true;
		case 14: // stream
			playWithMode(PlayerType.STREAM);
			getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast15924");
            return true;
		case 16: // pause
			// Pausing is skipped unless the service is on this playlist and track, so the menu
			// cannot pause some other playback.
			if (isThisTrackPlaying())
				pausePlayback();
			return true;
		case 17: // stop
			// Stop is sent as a STOP intent to AudioService instead of a direct call, and only
			// when the service holds this playlist.
			if (isPlaylistPlaying()) {
				intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case 18: // rewind
			// The service seeks to 0, and the saved progress of the playlist's current item is
			// cleared. That item can differ from the shown track. The seek bar is reset only when
			// the shown track is the one playing.
			if (isPlaylistPlaying()) {
				// Should set back to beginning
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCacheService.setProgress(audioItem.uri, 0);
				}
				if (getSeekBar() != null) {
					if (isThisTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");								
					}
				}
			}
			return true;
		// Download and play needs a shown item. The PendingIntent built by
		// Podcast15924.createPlayPendingIntent is handed to the cache service so playback can
		// start when the download finishes. Each call takes a new request code from
		// RequestCodes.next().
		case 11: // download and play
			if (playlist == null)
				return true;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem == null)
				return true;
			int requestCode = RequestCodes.next();
			PendingIntent playIntent = Podcast15924.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
			// When the cache service is bound it is called directly. Otherwise it is started with
			// a DOWNLOAD intent whose extras carry the uri, the autoplay flag and the play intent.
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentFile(), false, true, playIntent);
			} else {
				intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", playIntent);
				startService(intent);
			}
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast15924");
			return true;
		// A plain download, with AUTOPLAY false in the fallback intent.
		case 12: // download
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFile(), false);
			} else {
				intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		// Cancelling works only while the cache service is bound; there is no intent fallback for
		// it.
		case 13: // cancel download
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFile());
			return true;
		// Delete calls the bound service or falls back to a DELETE intent. The DELETED broadcast
		// then updates the display.
		case 19: // delete
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFile());
			} else {
				intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast15924_activity_title);
		// The music_controls stub is replaced by episode_controls. The -1 is View.NO_ID, so the
		// inflated layout keeps its own root id instead of taking the stub's.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(-1);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons registered for a context menu open the play and download menu on long press,
		// while a plain tap plays or pauses.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		// The layout gets the context menu here. Its click listener is set later by
		// updateControlButtons to match the play state.
		if (buttonsLayout == null)
			buttonsLayout = findViewById(R.id.buttons);
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}

		// Looked up once per instance; showTrack uses it in analytics.
		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast15924");
		}
		// A restored track index is shown only if a playlist is already present. Otherwise onStart
		// shows it, because trackIndex is then no longer -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		// With a playlist but no restored track, the track comes from the launching intent's
		// TRACK_INDEX, using the playlist manager's current playlist.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast15924_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		// onDelayedAdLoad repeats this same banner load.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Want our media buttons to control our audio
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply tint from the toolbar theme
		applyToolbarTint(-1);
	}

	/**
	 * Builds the items each time the menu opens. The header is always set, but items are added
	 * only while both the cache service and a playlist exist. Remote items not yet stored get
	 * download, cancel, stream, pause and stop entries. Without the audio service only play is
	 * offered. Otherwise play, pause and stop follow the playback state. Rewind and delete are
	 * added last from the seek bar and the cache.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService == null || playlist == null)
			return;
		
		AudioItem audioItem = playlist.getItem(trackIndex);

		if (audioItem != null && audioItem.isRemote() && !audioCacheService.isStored(getCurrentFile())) {
			// Not saved to cache: offer download, cancel and stream items
			if (downloadsEnabled && canDownload(getCurrentFile())) {
				addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentFile()))
				addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);

			String currentFile = getCurrentFile();
			// Streaming is offered only when the cache state is none of streaming, downloading,
			// downloaded, playing or paused. For example, NONE or CANCELLED offer it.
			boolean enableStream = false;
			if (audioCacheService != null) {
				CacheItem.CacheState state = audioCacheService.getStatus(currentFile);
				enableStream = state != CacheItem.CacheState.STREAMING &&
						state != CacheItem.CacheState.DOWNLOADING &&
						state != CacheItem.CacheState.DOWNLOADED &&
						state != CacheItem.CacheState.PLAYING &&
						state != CacheItem.CacheState.PAUSED;
			}
			if (enableStream)
				addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
			// isThisTrackPlaying is true only with a non-null audioService, so the isPlaying call
			// after && cannot run on null.
			if (isThisTrackPlaying() && audioService.isPlaying())
				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
			if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
		} else if (audioService == null) {
			addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
		} else {
			// Play, Pause and Stop menu items
			if (!isThisTrackPlaying() || !audioService.isPlaying())
				addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
			if (isThisTrackPlaying() && audioService.isPlaying())
				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
			if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
		}

		// Rewind appears only once the bar has moved past 0.
		if (seekBar != null) {
			if (seekBar.getProgress() > 0)
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
		}

		// The early return above guarantees audioCacheService is non-null here.
		if (audioCacheService.isStored(getCurrentFile()))
			addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
	}

	/**
	 * Skips an id the menu already has, so an item added by the superclass or by an earlier branch
	 * is not listed twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int title) {
		MenuItem menuItem = menu.findItem(itemId);
		if (menuItem == null)
			menu.add(Menu.NONE, itemId, Menu.NONE, title);
	}

	/**
	 * The menu items are kept in fields for later visibility changes. When sharing is enabled the
	 * share item is forced onto the action bar with its icon; otherwise it is removed. The
	 * superclass's three-argument variant finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Share and preferences break out of the switch to the startActivity at the end; every other
	 * case returns directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		// The text is the title followed, in parentheses, by whichever of artist, album and a
		// parsed date are present, then the uri. For example, title "Ep 5", artist "A", album "B"
		// and a parseable date give "Ep 5 (A, B, date) uri". An unparseable date is left out.
		case R.id.share:
			// Get name of podcast
			String podcastName = getTitle().toString();
			if (playlist != null) {
				String shareText = "";
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String episodeName = audioItem.title;
					StringBuilder podcastNameSB = new StringBuilder();
					podcastNameSB.append(episodeName);
					String artist = audioItem.artist;
					String album = audioItem.album;
					String pubDate = audioItem.date;
					boolean validArtist = artist != null && artist.length() > 0;
					boolean validAlbum = album != null && album.length() > 0;
					boolean validPubDate = pubDate != null && pubDate.length() > 0;
					if (validArtist || validAlbum || validPubDate) {
						podcastNameSB.append(" (");
						if (validArtist) {
							podcastNameSB.append(artist);
							if (validAlbum) {
								podcastNameSB.append(", ").append(album);
							}
							if (validPubDate) {
								// Formatted date
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									podcastNameSB.append(", ");
									podcastNameSB.append(DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
							}
						} else if (validAlbum) {
							podcastNameSB.append(album);
							if (validPubDate) {
								// Formatted date
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									podcastNameSB.append(", ");
									podcastNameSB.append(DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
							}
						} else if (validPubDate) {
							// Formatted date
							Date date = DateParser.parse(pubDate);
							if (date != null) {
								podcastNameSB.append(DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
							}
						}
						podcastNameSB.append(")");
					}
					shareText = podcastNameSB.append(" ").append(audioItem.uri).toString();
				}
				// With a playlist but no item at trackIndex, the shared name is the empty string.
				// Without a playlist it stays the activity title.
				podcastName = shareText;
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The name or built text fills the listening_to string resource.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, podcastName));
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		// Jumps to the playlist's current index. If there is no current index or no playlist, a
		// toast explains why instead.
		case R.id.goto_current_track:
			int messageId;
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
					return true;
				} else {
					messageId = R.string.no_current_track;
				}
			} else {
				messageId = R.string.error_no_playlist;
			}

			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			return true;
		case R.id.stop:
			if (isPlaylistPlaying())
				startService(new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			return true;
		// Same rewind steps as context item 18.
		case R.id.rewind:
			if (isPlaylistPlaying()) {
				// Should set back to beginning
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCacheService.setProgress(audioItem.uri, 0);
				}
				if (getSeekBar() != null) {
					if (isThisTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");								
					}
				}
			}
			return true;
		// The options-menu download, cancel and delete entries repeat context items 12, 13 and 19.
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFile(), false);
			} else {
				intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFile());
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFile());
			} else {
				intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * setIntent makes later getIntent calls see the new extras. The manager's current playlist
	 * replaces ours when it exists, and the track is shown only when TRACK_INDEX is given.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist nowPlayingPlaylist = Podcast15924_PlaylistManager.getCurrentPlaylist();
			if (nowPlayingPlaylist != null)
				playlist = nowPlayingPlaylist;
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Goto-current-track is visible only when the service holds this playlist, the playlist has a
	 * current index, and that index is not the shown track. Download shows for remote unstored
	 * items that canDownload allows. Cancel shows while the item is queued or downloading. Delete
	 * shows once the item is stored. Without downloads, the cache service or a playlist, all three
	 * are hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoCurrentTrackItem.setVisible(false);
			} else {
				boolean servicePlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(servicePlaylistMatch && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
		}
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean enableCacheControl = audioItem != null && audioItem.isRemote() &&
					!audioCacheService.isStored(currentFile);
			if (downloadItem != null)
				downloadItem.setVisible(enableCacheControl && canDownload(currentFile));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(enableCacheControl && isQueuedOrDownloading(currentFile));
			if (deleteItem != null)
				deleteItem.setVisible(audioCacheService.isStored(getCurrentFile()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Written after super so onCreate can read it back under "Track".
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * The order is: load the playlist if missing, show the saved or intent track, read the play
	 * mode, bind both services, register receivers, then set up the seek bar. Cache lookups in
	 * showTrack do nothing while the cache service is unbound; cacheConnection repeats them when
	 * it connects.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast15924_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// Bind to the audio service
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, so it keeps running after onStop unbinds
		// it. When it is already bound, the cache files are just reloaded.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent;
			intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadCache("Podcast15924_cache.dat");
		}

		// Registration is with LocalBroadcastManager, so only broadcasts sent through it inside
		// this app reach these receivers.
		if (audioReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderIntentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
			fileDownloaderIntentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
			fileDownloaderIntentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
			fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
		}
		if (audioCacheReceiver == null) {
			IntentFilter audioCacheIntentFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
			audioCacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
			audioCacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
			audioCacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
			audioCacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
			audioCacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
			audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, audioCacheIntentFilter);
		}
		// Without a bound audio service this only looks up the bar. onServiceConnected calls it
		// again once the service arrives.
		setupSeekBar();
	}

	/**
	 * Blinking is stopped first. Then the cache save is requested while audioCacheService is still
	 * set, both services are unbound with their request flags reset so the next onStart binds
	 * again, receivers are unregistered, and the cached status and seek views are dropped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (blinkTimer != null)
			blinkTimer.stop();
		// Must run before audioCacheService is set to null below.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		statusText = null;
		seekBar = null;
	}
	
	/**
	 * Tracks the audio service's state, position, track and error broadcasts and mirrors them on
	 * the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
				// A state change is applied only for player type 2 when the playlist's current
				// index is the shown track and the broadcast item matches the playlist's current
				// item. Otherwise the view is reset as not playing. For example, the service
				// playing track 3 while track 5 is shown resets the bar and shows the play button.
				if (playerType == 2 &&
						playlist != null &&
						currentItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem())) {
					// stateName must be the name of a PlaybackState constant; Enum.valueOf throws
					// otherwise.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					updateControlButtons(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						stopBlink();
						String currentFile = getCurrentFile();
						// A stored cache state such as DOWNLOADED stays on screen while playing;
						// PLAYING is shown only when the cache reports NONE.
						CacheItem.CacheState cacheState = resolveCacheState(currentFile, CacheItem.CacheState.PLAYING);
						showCacheStatus(cacheState);
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlink();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						String currentFile = getCurrentFile();
						CacheItem.CacheState cacheState = resolveCacheState(currentFile, CacheItem.CacheState.STOPPED);
						showCacheStatus(cacheState);
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemote() &&
									(audioCacheService == null || !audioCacheService.isStored(audioItem.uri)))
								setStatusMessage(getString(R.string.buffering));
						}
					}
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateNowPlayingMenu();
					}
				} else {
					resetProgress();
					updateControlButtons(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions for other files are ignored. Matching ones also update the saved
				// progress, so reopening the track restores this point.
				String currentFile = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				if (isCurrentFile(currentFile)) {
					int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					if (audioCacheService != null)
						audioCacheService.setProgress(currentFile, position);
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only when it plays this playlist and the
				// index differs from the shown one.
				int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast15924_Episode.this.trackIndex && isPlaylistPlaying())
					showTrack(trackIndex);
			} else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
				// An error is shown only while the audio service is bound.
				if (audioService != null) {
					CacheItem.CacheState cacheState = CacheItem.CacheState.ERROR;
					showCacheStatus(cacheState);
				}
			}
		}
	}

	/**
	 * Used where the bar may have been dropped by onStop; the lookup happens again on demand.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * The cache service's state wins unless it is NONE or the service is unbound, in which case
	 * defaultState is returned.
	 */
	private CacheItem.CacheState resolveCacheState(String currentFile, CacheItem.CacheState defaultState) {
		CacheItem.CacheState currentCacheState = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
			currentCacheState = audioCacheService.getStatus(currentFile);
		if (currentCacheState == CacheItem.CacheState.NONE)
			currentCacheState = defaultState;
		return currentCacheState;
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playWithMode(playMode);
			getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast15924");
        }
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * startService lets playback continue after this activity unbinds. When not yet bound it
	 * binds, and the connection sets up the seek bar. When already bound the seek bar is set up
	 * right away.
	 */
	private void startAndBindAudio(Intent intent) {
		// Start audio playing
		startService(intent);
		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			setupSeekBar();
		}
	}

	/**
	 * Each action is applied only when FROM_URI equals the shown track's file. getCurrentFile
	 * returns "" when nothing is shown, and the length check keeps an empty uri from matching it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
					// With a known total, the text reads x of y and the bar counts toProgressUnits
					// values, hiding once progress reaches the total. With a total of 0 only the
					// byte count is shown and the bar is left as it is.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressValue = TimeFormatter.toProgressUnits(progressBytes);
						int totalValue = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(totalValue);
							downloadProgress.setProgress(progressValue);
							downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
						}
					} else
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					updateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					// A message in the broadcast takes precedence over the generic ERROR label.
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						showCacheStatus(CacheItem.CacheState.ERROR);
					hideDownloadProgress();
					updateOptionsMenu();
				}
			}
		}
	}

	/**
	 * Refreshes the status text, download bar and menu from cache broadcasts about the shown track
	 * or its cache files.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the two file names selected in cacheConnection and onStart trigger a menu
				// refresh.
				String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast15924_cache.dat")) {
						updateOptionsMenu();
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateOptionsMenu();
					CacheItem.CacheState cacheState = CacheItem.CacheState.DOWNLOADED;
					showCacheStatus(cacheState);
					if (audioCacheService != null && playlist != null) {
						// -1 marks that no position is known for this track; then only the
						// DOWNLOADED status is stored.
						int progress = -1;
						if (isThisTrackPlaying())
							progress = audioService.getPosition();
						if (progress != -1)
							audioCacheService.setProgressWithStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
						else
							audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying())
										showCacheStatus(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										showCacheStatus(CacheItem.CacheState.PAUSED);
									else {
										if (audioCacheService != null) {
											CacheItem.CacheState status = audioCacheService.getStatus(getCurrentFile());
											showCacheStatus(status);
										}
									}
								} else if (audioCacheService != null) {
									CacheItem.CacheState status = audioCacheService.getStatus(getCurrentFile());
									showCacheStatus(status);
								}
								updateOptionsMenu();
							}
						}, 4500);
					}
					Toast.makeText(Podcast15924_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					CacheItem.CacheState status = CacheItem.CacheState.CANCELLED;
					showCacheStatus(status);
					updateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						showCacheStatus(CacheItem.CacheState.ERROR);
					updateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// The status string must name a CacheState constant; Enum.valueOf throws
				// otherwise.
				String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					String statusName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
					if (statusName != null) {
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
						showCacheStatus(status);
						updateOptionsMenu();
					}
				}
			}
		}
	}

	/**
	 * Does nothing without a playlist or with an index that is not valid. A bound service is given
	 * this playlist first. Local, downloaded and live items play straight away. Remote items need
	 * the cache service: stored ones play, unstored ones stream in STREAM mode or are downloaded
	 * in other modes. Each start passes the seek bar position as SEEK_TO and saves it as progress.
	 * For example, a bar at 30000 sends SEEK_TO 30000.
	 */
	private void playWithMode(PlayerType playerType) {
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(trackIndex))
			return;
		Intent startIntent;
		// The playlist is handed over directly so the service already holds it when the PLAY
		// intent arrives.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null) {
			// Local and stored items and live streams play from the seek bar's position. That value
			// is also saved as the item's progress, so playback starts where the bar shows.
			if (audioItem.isLocalFile() || audioItem.isDownloaded() || audioItem.isLiveStream()) {
				// Start audio playing
				startIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				startIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
				startIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				startIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
				if (audioCacheService != null)
					audioCacheService.setProgress(audioItem.uri, seekPosition);
				showCacheStatus(CacheItem.CacheState.PLAYING);
				startAndBindAudio(startIntent);
			} else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
				if (audioCacheService != null) {
					if (audioCacheService.isStored(audioItem.uri)) {
						// Audio item is in download cache, start playing
						startIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						startIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
						startIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						startIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(audioItem.uri, seekPosition);
						CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
						// PLAYING is shown unless the service is already streaming this same file,
						// in which case STREAMING is kept.
						if (audioService != null &&
								isCurrentFile(audioService.getCurrentItem().uri) &&
								audioService.isStreaming()) {
							cacheState = CacheItem.CacheState.STREAMING;
						}
						showCacheStatus(cacheState);
						startAndBindAudio(startIntent);
					} else {
						if (playerType == PlayerType.STREAM) {
							// Stream the item
							startIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							startIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							startIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(audioItem.uri, seekPosition);
							CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
							// STREAMING is shown unless the service is already playing this file
							// locally.
							if (audioService != null &&
									isCurrentFile(audioService.getCurrentItem().uri) &&
									audioService.isLocalPlayback()) {
								cacheState = CacheItem.CacheState.PLAYING;
							}
							showCacheStatus(cacheState);
							startAndBindAudio(startIntent);
						} else if (canDownload(audioItem.uri)) {
							// An item with no uri does nothing and gives no message.
							if (audioItem.uri == null || audioItem.uri.length() <= 0) {
								// No link
							} else if (StorageUtils.isExternalStorageAvailable()) {
								// The bar position is saved before the download starts. The second
								// argument is true here, whereas the plain download entries pass
								// false.
								audioCacheService.setProgress(audioItem.uri, getSeekPosition());
								if (!audioCacheService.startDownload(audioItem.uri, true))
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
							else {
								// Show toast that external storage is not available
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					// Without the cache service a remote item cannot be played at all, so only a
					// toast is shown.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. The buttons layout's tap does the action of the
	 * visible button. Views are looked up lazily.
	 */
	private void updateControlButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(!isPlaying ? View.GONE : View.VISIBLE);
		}

	}

	/**
	 * Returns false without the cache service. Otherwise it returns true for any state except
	 * queued, downloading, downloaded and playing, for example NONE or CANCELLED.
	 */
	private boolean canDownload(String currentFile) {
		if (audioCacheService == null)
			return false;
		CacheItem.CacheState cacheState = audioCacheService.getStatus(currentFile);
		return cacheState != CacheItem.CacheState.QUEUED &&
				cacheState != CacheItem.CacheState.DOWNLOADING &&
				cacheState != CacheItem.CacheState.DOWNLOADED &&
				cacheState != CacheItem.CacheState.PLAYING;
	}

	/**
	 * An index with no item leaves everything unchanged, trackIndex included. Otherwise the method
	 * fills the title, position, date and description, then cache status, duration and seek bar,
	 * then the menus and button state, and logs a Show Track event.
	 */
	private void showTrack(int trackIndex) {
		String artist;
		if (playlist == null)
			return;
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}
		this.trackIndex = trackIndex;
		String title = audioItem.title;
		String description = audioItem.description;
		String pubDate = null;
		// A parseable date becomes relative time to now at minute resolution. An unparseable one
		// is shown as the raw string.
		if (audioItem.date != null && audioItem.date.length() > 0) {
			Date date = DateParser.parse(audioItem.date);
			Date today = new Date();
			if (date != null) {
				pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} else {
				pubDate = audioItem.date;
			}
		}
		TextView textView = (TextView)findViewById(R.id.title_text);
		if (textView != null)
			textView.setText(title);
		textView = (TextView) findViewById(R.id.track_text);
		String trackPosition = null;
		// The x_of_y string uses a one-based position: index 2 in a 10-item playlist gives 3 and
		// 10.
		if (this.trackIndex != -1 && playlist != null)
			trackPosition = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
		if (trackPosition != null) {
			if (textView != null) {
				textView.setText(trackPosition);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (pubDate != null && pubDate.length() > 0) {
			if (textView != null) {
				textView.setText(pubDate);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
		textView = (TextView)findViewById(R.id.description_text);
		// A null description shows the no_description string.
		if (textView != null)
			textView.setText(description == null ? getString(R.string.no_description) : description);
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		artist = "";
		if (artist.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		// The download bar is hidden unless this item is downloading, so switching tracks does not
		// leave another file's bar on screen.
		updateCacheStatus(audioItem.uri);
		if (getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// duration goes through formatSeconds and is multiplied by 1000 for the bar, so the bar's
		// scale is milliseconds: a 90-second item gives a max of 90000. With no duration the
		// previous total and max stay.
		if (audioItem.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
			if (getSeekBar() != null)
				seekBar.setMax(audioItem.duration * 1000);
		}

		// The saved progress is applied first. syncWithService then calls setupSeekBar only when
		// the service is playing this track, replacing it with the live position.
		restoreSeekProgress(audioItem.uri);
		updateNowPlayingMenu();
		updateOptionsMenu();
		syncWithService();
		getActivityTitleForAnalytics();
		// The event category names the podcast looked up through podcastId.
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
	}

	private CacheItem.CacheState getCacheState(String currentFile) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(currentFile);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * True whenever the service holds this playlist; it does not look at the playback state or the
	 * track.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Also requires the service's track index to equal the shown track.
	 */
	private boolean isThisTrackPlaying() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
	}

	/**
	 * Compares the playlist's own current index, not the service's, with the shown track.
	 */
	private boolean isCurrentTrackIndex() {
		if (playlist == null) return false;
		int currentTrackIndex = playlist.getCurrentIndex();
		return currentTrackIndex == trackIndex;
	}

	private boolean isDownloading(String currentFile) {
		if (audioCacheService == null)
			return false;
		return audioCacheService.getStatus(currentFile) == CacheItem.CacheState.DOWNLOADING;
	}
	
	/**
	 * Wider than isDownloading: QUEUED also counts.
	 */
	private boolean isQueuedOrDownloading(String currentFile) {
		if (audioCacheService == null)
			return false;
		CacheItem.CacheState state = audioCacheService.getStatus(currentFile);
		return state == CacheItem.CacheState.QUEUED ||
				state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * The cache status is set to PAUSED before the PAUSE intent goes out, so the stored state
	 * changes even before the service broadcasts.
	 */
	private void pausePlayback() {
		if (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				(audioService.trackIndex == trackIndex)) {
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			startService(new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	private boolean isCurrentFile(String currentFile) {
		// Null or empty never matches, so the "" that getCurrentFile returns with no shown item
		// cannot match either.
		if (currentFile == null || currentFile.length() <= 0)
			return false;
		return currentFile.equals(getCurrentFile());
	}

	/**
	 * Returns 0 when the bar is not found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * STOPPED and READY clear the text; every other state shows its label.
	 */
	private void showCacheStatus(CacheItem.CacheState status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			if (status == CacheItem.CacheState.STOPPED ||
					status == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Returns "" without a playlist or shown item. Callers treat an empty string as no file.
	 */
	private String getCurrentFile() {
		if (playlist == null)
			return "";
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null)
			return "";
		return audioItem.uri;
	}

	/**
	 * The item is visible only when the service holds this playlist, a track is shown, and the
	 * playlist's current index is another track. The menu is invalidated only when visibility
	 * actually changes.
	 */
	private void updateNowPlayingMenu() {
		if (gotoCurrentTrackItem != null) {
			boolean visibleState = gotoCurrentTrackItem.isVisible();

			// Enable or disable the current track item
			boolean visible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrackIndex();

			if (visibleState != visible) {
				gotoCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}



	/**
	 * Applies almost the same rules as onPrepareOptionsMenu but calls supportInvalidateOptionsMenu
	 * only when some visibility changed. Here cancel shows only while the state is DOWNLOADING.
	 * Without the cache service or a playlist all three items are hidden.
	 */
	private void updateOptionsMenu() {
		if (audioCacheService != null && playlist != null) {
			boolean invalidateOptionsMenu = false;
			String currentFile = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean enableCacheControl = audioItem != null && audioItem.isRemote() &&
					!audioCacheService.isStored(currentFile);
			if (downloadItem != null) {
				boolean visibleState = downloadItem.isVisible();
				boolean visible = enableCacheControl &&
						canDownload(currentFile);
				if (visibleState != visible) {
					invalidateOptionsMenu = true;
					downloadItem.setVisible(visible);
				}
			}
			if (cancelDownloadItem != null) {
				boolean visibleState = cancelDownloadItem.isVisible();
				boolean visible = enableCacheControl &&
						isDownloading(currentFile);
				if (visibleState != visible) {
					invalidateOptionsMenu = true;
					cancelDownloadItem.setVisible(visible);
				}
			}
			if (deleteItem != null) {
				boolean visibleState = deleteItem.isVisible();
				boolean visible = audioCacheService.isStored(getCurrentFile());
				if (visibleState != visible) {
					invalidateOptionsMenu = true;
					deleteItem.setVisible(visible);
				}
			}
			if (invalidateOptionsMenu)
				supportInvalidateOptionsMenu();
		} else {
			boolean invalidateOptionsMenu = false;
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					invalidateOptionsMenu = true;
					downloadItem.setVisible(false);
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					invalidateOptionsMenu = true;
					cancelDownloadItem.setVisible(false);
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					invalidateOptionsMenu = true;
					deleteItem.setVisible(false);
				}
			}
			if (invalidateOptionsMenu)
				supportInvalidateOptionsMenu();
		}
	}


	/**
	 * Unbound, it leaves the status text as it is.
	 */
	private void updateCacheStatus(String currentFile) {
		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getStatus(currentFile);
			showCacheStatus(cacheState);
		}
	}

	/**
	 * A saved progress of 0 or less resets the bar and shows 0:00. Without the cache service the
	 * bar is not touched.
	 */
	private void restoreSeekProgress(String currentFile) {
		if (audioCacheService != null) {
			int seekPosition = audioCacheService.getProgress(currentFile);
			if (getSeekBar() != null) {
				seekBar.setProgress(seekPosition > 0 ? seekPosition : 0);
				setCurrentTime(seekPosition > 0 ? TimeFormatter.format(seekPosition) : "0:00");
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	private void setCurrentTime(String currentTimeValue) {
		if (currentTime == null) {
			currentTime = (TextView)findViewById(R.id.time_current);
		}
		if (currentTime != null) {
			currentTime.setText(currentTimeValue);
		}
	}

	private void setTotalTime(String totalTimeValue) {
		if (totalTime == null) {
			totalTime = (TextView)findViewById(R.id.time_total);
		}
		if (totalTime != null) {
			totalTime.setText(totalTimeValue);
		}
	}

	/**
	 * Applies the same per-state display as the STATE_CHANGED handler, but reads the state from
	 * the service. If the service is not on this track, the play button shows and blinking stops.
	 */
	private void syncWithService() {
		if (!isThisTrackPlaying()) {
			updateControlButtons(false);
			stopBlink();
		} else {
			updateControlButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				stopBlink();
				String currentFile = getCurrentFile();
				CacheItem.CacheState cacheState = resolveCacheState(currentFile, CacheItem.CacheState.PLAYING);
				showCacheStatus(cacheState);
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlink();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlink();
				String currentFile = getCurrentFile();
				CacheItem.CacheState cacheState = resolveCacheState(currentFile, CacheItem.CacheState.STOPPED);
				showCacheStatus(cacheState);
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() &&
							(audioCacheService == null || !audioCacheService.isStored(audioItem.uri)))
						setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Uses the field lookup instead of getSeekBar but has the same effect: bar to 0 and 0:00.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Looks the bar up afresh on every call. If the service is prepared on this track, the max,
	 * position and total come from the service, and polling starts when it is playing. Otherwise
	 * the cache's saved progress is used. Without the audio service only the lookup happens.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean playingThisTrack = playingThisPlaylist && audioService.trackIndex == trackIndex;
			if (audioService.isPrepared() && playingThisTrack) { // Playing from this playlist and track
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Check if track has value for seek progress
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				// Only use saved seek value if not already playing
				if (audioCacheService != null && audioItem != null) {
					int seekPosition = audioCacheService.getProgress(audioItem.uri);
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// A new listener replaces any earlier one on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {
					// Only user drags seek the service and save progress. The updater's own
					// setProgress calls report fromUser as false, so they do not loop back into a
					// seek. Progress is saved only while the audio service is bound.
					if (fromUser) {
						if (audioService != null) {
							boolean playingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean playingThisTrack = playingThisPlaylist && audioService.trackIndex == trackIndex;
							if (playingThisTrack)
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
							if (audioCacheService != null)
								audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
			});
			// The pause button shows only when the service is playing this playlist and track.
			updateControlButtons(audioService.isPlaying() &&
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.trackIndex == trackIndex);
		}
	}

	private void startBlink()
	{
		// Only a pause should call this; Playing, Stopped and Preparing all call stopBlink.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The text is made visible again so a blink cannot leave it hidden. Nothing happens if
	 * currentTime has not yet been looked up.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null && currentTime != null) {
			blinkTimer.stop();
			currentTime.setVisibility(View.VISIBLE);
		}
	}
}
