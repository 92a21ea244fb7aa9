/*
 * Shows one episode from a podcast playlist and drives its playback and offline caching through
 * two bound services. AudioService plays the audio. AudioCacheService downloads and stores files
 * and keeps a status and a saved position for each file. onStart loads the playlist, shows the
 * track at currentTrackIndex, binds both services and registers three local broadcast receivers,
 * and onStop undoes all of that. Play, pause, download and delete requests from the buttons, the
 * context menu and the options menu go straight to a bound service, or become start intents when
 * no service is connected. Broadcasts from the services update the seek bar, status text,
 * play/pause buttons and menu items, and most handlers act only when the broadcast concerns the
 * shown track.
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

public class Podcast_1604014282_c603a1a199_Episode extends MivorioActivity {

	/**
	 * -1 means the index has not been looked up yet; onCreate resolves it from the activity class
	 * name, and showTrack uses it to label the Show Track analytics event.
	 */
	int activityId = -1;

	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable asks it with
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Static switch for downloads; when false, onPrepareOptionsMenu hides download, cancel and
	 * delete, and the context menu leaves out both download entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Context menu item ids, kept distinct so onContextItemSelected can switch on them; any other
	 * id falls through to the superclass handler.
	 */
	private static final int CM_DOWNLOAD_AND_PLAY = 11;
	private static final int CM_DOWNLOAD = 12;
	private static final int CM_CANCEL_DOWNLOAD = 13;
	private static final int CM_STREAM = 14;
	private static final int CM_PLAY = 15;
	private static final int CM_PAUSE = 16;
	private static final int CM_STOP = 17;
	private static final int CM_REWIND = 18;
	private static final int CM_DELETE = 19;

	/**
	 * Index into playlist of the episode on screen, or -1 before showTrack accepts one. It is
	 * saved under "Track" across recreation and compared with audioService.trackIndex to tell
	 * whether the service is on this episode.
	 */
	private int currentTrackIndex = -1;
	/**
	 * When true, onCreateOptionsMenu pins the share item as an always-shown action with an icon;
	 * when false it removes the item.
	 */
	private boolean showShareAction = true;
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Mode passed to playTrack by the play button and the CM_PLAY item. onStart replaces the
	 * STREAM default with the user preference; CM_STREAM ignores it and forces STREAM.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * The *BindRequested flags are set when bindService is called, and the *Bound flags only when
	 * the connection callback arrives. onStart checks both so it does not bind again while a bind
	 * is still pending, and onStop clears both pairs.
	 */
	private boolean audioServiceBindRequested;
	private boolean audioServiceBound;
	private boolean cacheBindRequested;
	private boolean cacheBound;
	/**
	 * Both service references stay null until their connection callback runs and become null again
	 * on disconnect or in onStop, so every use below first checks for null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Created with the activity and used to post the delayed status refresh after a cached file is
	 * deleted.
	 */
	private final Handler mainHandler = new Handler();
	private int toolbarColor;
	/**
	 * Starting tint for the play/pause icons and the time, status, track and date texts;
	 * applyIconColor replaces it with the theme contrast color or the toolbar text color.
	 */
	private int iconColor = 0xdfffffff;
	/**
	 * Each listener exists once, so updatePlayPauseVisibility can swap the buttons container's
	 * click handler between them without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private SeekBar seekBar;
	private TextView statusView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ProgressBar downloadProgress;
	/**
	 * Read by the blink runnable to choose visible or invisible, then flipped, so successive timer
	 * ticks alternate the current-time text.
	 */
	private boolean blinkVisible;

	/**
	 * Starts playback of the shown track in the preferred mode and logs a Play analytics event; it
	 * has the same effect as the CM_PLAY context item.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast_1604014282_c603a1a199");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Adds the item in group 0 at order 0 only when the id is not already present, so the same id
	 * never appears twice in the menu.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleId) {
		MenuItem item = contextMenu.findItem(itemId);
		if (item == null) contextMenu.add(0, itemId, 0, titleId);
	}

	/**
	 * Shows exactly one of the two buttons: pause while playing, play otherwise. It also points a
	 * tap on the whole buttons container at the matching action, so tapping it pauses during
	 * playback and plays otherwise. Views are looked up lazily and left alone if the layout lacks
	 * them.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Lazy lookup; callers test the return value and then use the seekBar field directly, so the
	 * field is non-null inside those branches.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Does nothing unless the service is on this track. The cached status is set to PAUSED before
	 * the PAUSE intent is sent, and the intent goes through startService rather than the bound
	 * service object.
	 */
	private void pausePlayback() {
		if (!isCurrentPlaying()) return;
		if (audioCacheService != null) {
			audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
		}
		Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(),
			AudioService.class);
		startService(intent);
	}

	/**
	 * True when the bound service holds a playlist that matches ours, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Adds the check that the service's track index equals the shown index. This holds whatever
	 * the playback state, so callers test isPlaying or isPaused separately. A true result also
	 * guarantees audioService is non-null, which the dereferences after it rely on.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
			audioService.trackIndex == currentTrackIndex;
	}

	/**
	 * Compares against the playlist's own current index, not against the service, so it works
	 * without a bound audio service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
	}

	/**
	 * Null and empty URIs are rejected first, so the empty string from getCurrentFileUri when no
	 * item is shown never counts as a match.
	 */
	private boolean isCurrentFile(String fileUri) {
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
	}

	/**
	 * Returns false without a bound cache service or when the file is QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING; every other state, NONE included, allows a download.
	 */
	private boolean canDownload(String fileUri) {
		if (audioCacheService == null) return false;
		CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
		if (status == CacheItem.CacheState.QUEUED) return false;
		if (status == CacheItem.CacheState.DOWNLOADING) return false;
		if (status == CacheItem.CacheState.DOWNLOADED) return false;
		if (status == CacheItem.CacheState.PLAYING) return false;
		return true;
	}

	/**
	 * Only DOWNLOADING counts here. updateCacheMenuItems uses this test for the cancel item, while
	 * onPrepareOptionsMenu uses isQueuedOrDownloading.
	 */
	private boolean isDownloading(String fileUri) {
		if (audioCacheService == null) return false;
		CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
		return status == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String fileUri) {
		if (audioCacheService == null) return false;
		CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Reports NONE when the cache service is not bound, the same value as a file the cache does
	 * not know.
	 */
	private CacheItem.CacheState getCacheState(String fileUri) {
		return audioCacheService != null ? audioCacheService.getStatus(fileUri) :
			CacheItem.CacheState.NONE;
	}

	/**
	 * Falls back only when the cache reports NONE or is unbound. For example, during playback a
	 * DOWNLOADED file still shows DOWNLOADED, while a file unknown to the cache shows the PLAYING
	 * fallback.
	 */
	private CacheItem.CacheState resolveCacheState(String fileUri, CacheItem.CacheState fallback) {
		CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(fileUri) : CacheItem.CacheState.NONE;
		return status != CacheItem.CacheState.NONE ? status : fallback;
	}

	/**
	 * Yields "" when there is no playlist or no item at currentTrackIndex; otherwise it yields the
	 * item's uri.
	 */
	private String getCurrentFileUri() {
		String currentFileUri = "";
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(currentTrackIndex);
			if (currentItem != null) currentFileUri = currentItem.uri;
		}
		return currentFileUri;
	}

	/**
	 * An index with no playlist item returns before currentTrackIndex changes, so the previous
	 * episode stays shown. The index is stored first because every helper called later reads
	 * currentTrackIndex.
	 */
	private void showTrack(int trackIndex) {
		if (playlist == null) return;
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) return;
		currentTrackIndex = trackIndex;
		String title = audioItem.title;
		String description = audioItem.description;
		String date = "";
		// A date that DateParser understands is shown relative to now at minute resolution with
		// abbreviated month and relative words; an unparsable date is shown as its raw text, and a
		// missing date hides the field.
		if (audioItem.date != null && audioItem.date.length() > 0) {
			Date dateObj = DateParser.parse(audioItem.date);
			Date now = new Date();
			if (dateObj != null) {
				date = DateUtils.getRelativeTimeSpanString(
					dateObj.getTime(), now.getTime(),
					DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} else {
				date = audioItem.date;
			}
		}
		TextView titleView = (TextView)findViewById(R.id.title_text);
		if (titleView != null) titleView.setText(title);
		TextView trackView = (TextView)findViewById(R.id.track_text);
		// The label is 1-based: index 0 in a five-item playlist passes 1 and 5 to the x_of_y
		// string.
		if (currentTrackIndex != -1 && playlist != null) {
			String trackX = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
			if (trackView != null) {
				trackView.setText(trackX);
				trackView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackView != null) trackView.setVisibility(View.GONE);
		}
		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateView != null) {
				dateView.setText(date);
				dateView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateView != null) dateView.setVisibility(View.GONE);
		}
		TextView descriptionView = (TextView)findViewById(R.id.description_text);
		if (descriptionView != null) {
			// A null description shows the no_description text instead of leaving the previous
			// episode's text in place.
			descriptionView.setText(
				description != null ? description : getString(R.string.no_description));
		}
		TextView artistLabelView = (TextView)findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistView = (TextView)findViewById(R.id.artist_text);
		String artistText = "";
		if (artistText.length() > 0) {
			if (artistLabelView != null) artistLabelView.setVisibility(View.VISIBLE);
			if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
			if (artistView != null) {
				artistView.setText(artistText);
				artistView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistLabelView != null) artistLabelView.setVisibility(View.GONE);
			if (artistLineView != null) artistLineView.setVisibility(View.GONE);
			if (artistView != null) artistView.setVisibility(View.GONE);
		}
		// The progress bar is hidden unless this file is downloading, so a bar left from another
		// episode does not linger.
		updateCacheState(audioItem.uri);
		if (getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// Item durations are in seconds and the seek bar counts milliseconds, so 90 s gives a
		// maximum of 90000. A duration of 0 or less leaves the previous maximum and total-time
		// text untouched.
		if (audioItem.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
			if (getSeekBar() != null)
				seekBar.setMax(audioItem.duration * 1000);
		}
		// Cached progress is applied after the new max and before syncPlaybackState, so a service
		// playing this track overrides it with its live state.
		restoreCachedProgress(audioItem.uri);
		// These run after the fields are filled because they all read currentTrackIndex and the
		// playlist item it selects.
		updateGoToItem();
		updateCacheMenuItems();
		syncPlaybackState();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, activityId) + ")", "Show Track", title);
	}

	/**
	 * Looks up the progress bar once and hides it; it does nothing if the layout has no such view.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	private void setCurrentTime(String timeString) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(timeString);
	}

	private int getSeekProgress() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Sets the position text to "0:00" as well as zeroing the bar, so the two stay in agreement
	 * after a stop.
	 */
	private void resetSeekBar() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void setTotalTime(String timeString) {
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(timeString);
	}

	/**
	 * STOPPED and READY clear the status line, and every other state shows its own label. The line
	 * is shared with setStatusMessage, so whichever runs last wins.
	 */
	private void showCacheState(CacheItem.CacheState cacheState) {
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) {
			if (cacheState == CacheItem.CacheState.STOPPED ||
				cacheState == CacheItem.CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(cacheState.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String statusMessage) {
		if (statusView == null) statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) statusView.setText(statusMessage);
	}

	/**
	 * Progress of 0 or less shows the start of the track.
	 */
	private void restoreCachedProgress(String fileUri) {
		// Without a bound cache service the bar is left as it is. audioCacheServiceConnection
		// calls this again once bound, unless the audio service is already on this track.
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileUri);
			if (getSeekBar() != null) {
				seekBar.setProgress(progress > 0 ? progress : 0);
				setCurrentTime(progress > 0 ? TimeFormatter.format(progress) : "0:00");
			}
		}
	}

	/**
	 * startService keeps the service running after this screen unbinds. It binds when not yet
	 * bound; when already bound no connection callback will follow, so the seek bar is set up here
	 * instead.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioServiceBindRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1604014282_c603a1a199_activity_title);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1604014282_c603a1a199_activity_title);

		// Inflates the episode controls into the stub. NO_ID lets the inflated root keep the id
		// given in its own layout, and the stub is hidden if nothing was inflated.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) musicControlsStub.setVisibility(View.GONE);
		}

		// Play, pause and the buttons container all get context menus, so a long press on any of
		// them opens the episode actions.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) registerForContextMenu(buttonsView);
		if (activityId == -1)
			activityId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast_1604014282_c603a1a199");
		if (savedInstanceState != null) {
			// The restored index is kept even when no playlist is loaded yet; onStart shows it
			// once the playlist is available.
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrackIndex != -1) {
				showTrack(currentTrackIndex);
			}
		}
		if (playlist != null && currentTrackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1604014282_c603a1a199_PlaylistManager.getLoadedPlaylist();
				showTrack(intentTrackIndex);
			}
		}
		// Volume keys are tied to the music stream while this screen is in front. Passing -1 to
		// applyIconColor takes the tint from the theme until a toolbar swatch arrives.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyIconColor(-1);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, view, menuInfo);
		if (contextMenu == null) return;
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(currentTrackIndex);
			if (currentItem == null || !currentItem.isRemote() || audioCacheService.isStored(getCurrentFileUri())) {
				// With no audio service, isCurrentPlaying is false, so the condition
				// short-circuits before audioService is dereferenced and only Play is offered.
				if (audioService == null) {
					if (!isCurrentPlaying() || !audioService.isPlaying()) {
						addMenuItem(contextMenu, CM_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					// Play when the service is on another track or not playing; pause only while
					// playing this track; stop while playing or paused on it.
					if (!isCurrentPlaying() || !audioService.isPlaying()) {
						addMenuItem(contextMenu, CM_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentPlaying() && audioService.isPlaying()) {
						addMenuItem(contextMenu, CM_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(contextMenu, CM_STOP, R.string.audio_context_menu_stop);
					}
				}
			} else {
				// Both download entries appear only when downloads are enabled and the file is not
				// already queued, downloading, downloaded or playing.
				if (downloadEnabled && canDownload(getCurrentFileUri())) {
					addMenuItem(contextMenu, CM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(contextMenu, CM_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItem(contextMenu, CM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				String fileUri = getCurrentFileUri();
				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused; NONE and QUEUED both allow it.
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
					canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING &&
						status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING &&
						status != CacheItem.CacheState.PAUSED;
				}
				if (canStream) {
					addMenuItem(contextMenu, CM_STREAM, R.string.audio_context_menu_stream);
				}
				// isCurrentPlaying being true guarantees audioService is non-null, so these
				// dereferences follow from it.
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(contextMenu, CM_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(contextMenu, CM_STOP, R.string.audio_context_menu_stop);
				}
			}
			// Rewind needs a seek bar already looked up and a position past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(contextMenu, CM_REWIND, R.string.audio_context_menu_rewind);
			}
			// Delete is offered whenever the file is stored, in either layout.
			if (audioCacheService.isStored(getCurrentFileUri())) {
				addMenuItem(contextMenu, CM_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;
		int pendingIntentRequestCode;
		switch (menuItem.getItemId()) {
			// Each case returns true to mark the selection handled, even when its guard skipped
			// the action.
			case CM_PLAY: {
				playTrack(playMode);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast_1604014282_c603a1a199");
				return true;
			}
			case CM_PAUSE: {
				if (isCurrentPlaying()) {
					pausePlayback();
				}
				return true;
			}
			case CM_STOP: {
				// Stop is sent only when the service holds our playlist, so it cannot stop a
				// different podcast's playback from this screen.
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
					startService(intent);
				}
				return true;
			}
			case CM_REWIND: {
				// The service seeks to 0 and the saved position of the playlist's current item is
				// cleared. The on-screen bar resets only when the service is on the shown track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case CM_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(currentTrackIndex);
					if (audioItem != null) {
						// Each download-and-play gets a fresh request code from
						// RequestCodes.next(), because PendingIntents that differ only in extras
						// would otherwise replace one another.
						pendingIntentRequestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast_1604014282_c603a1a199.createDownloadPendingIntent(
							this, playlist, currentTrackIndex, audioItem.title, pendingIntentRequestCode);
						// With the cache service bound the request goes to it directly. Otherwise
						// a DOWNLOAD intent carries the URI, AUTOPLAY true and the pending intent,
						// so the started service can begin playback when the download finishes.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(getCurrentFileUri(), false, true, pendingIntent);
						} else {
							intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast Episode", "Play", "Podcast_1604014282_c603a1a199");
					}
				}
				return true;
			}
			case CM_DOWNLOAD: {
				// Same download request without autoplay: the bound service is called directly, or
				// an intent with AUTOPLAY false starts it.
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileUri(), false);
				} else {
					intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case CM_CANCEL_DOWNLOAD: {
				// Cancelling needs the bound service; with none, the selection is consumed and
				// nothing happens.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			}
			case CM_DELETE: {
				// The file is deleted through the bound service, or through a DELETE intent naming
				// the file when none is bound.
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFileUri());
				} else {
					intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			}
			case CM_STREAM: {
				// Forces streaming whatever the saved play mode is.
				playTrack(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast_1604014282_c603a1a199");
				return true;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the banner into the same container that onCreate used.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the blink timer so its runnable does not keep touching views of a destroyed
		// activity.
		if (blinkTimer != null) blinkTimer.stop();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast_1604014282_c603a1a199_PlaylistManager.getLoadedPlaylist();
			if (newPlaylist != null) playlist = newPlaylist;
			int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (intentTrackIndex != -1) {
				showTrack(intentTrackIndex);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// References to the four items are kept so updateCacheMenuItems and updateGoToItem can
		// change their visibility outside menu callbacks.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent launchPreferencesIntent;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// Jumps to the playlist's current index when it is set; otherwise a toast names
				// what is missing: the current track or the whole playlist.
				if (playlist != null) {
					int playlistCurrentIndex = playlist.getCurrentIndex();
					if (playlistCurrentIndex != -1) {
						showTrack(playlistCurrentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.rewind: {
				// Same rewind as CM_REWIND: the service seeks to 0, the stored position of the
				// playlist's current item is cleared, and the bar resets only if the service is on
				// the shown track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case R.id.stop: {
				// Same guard as CM_STOP: the STOP intent goes out only when the service holds our
				// playlist.
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileUri(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			}
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFileUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			}
			case R.id.preferences: {
				launchPreferencesIntent = new Intent(this, PodcastPreferences.class);
				break;
			}
			case R.id.share: {
				// With no playlist the activity title is shared. With a playlist the text becomes
				// "title (author, subtitle, date) uri", leaving out empty parts. For example,
				// author A with a parseable date gives "Ep (A, <date>) <uri>". A playlist with no
				// item at the shown index shares an empty string.
				String shareText = getTitle().toString();
				if (playlist != null) {
					String itemShareText = "";
					AudioItem audioItem = playlist.getItem(currentTrackIndex);
					if (audioItem != null) {
						String trackTitle = audioItem.title;
						String author = audioItem.artist;
						String subtitle = audioItem.album;
						String date = audioItem.date;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasAuthor || hasSubtitle || hasDate) {
							trackTitle += " (";
							if (hasAuthor) {
								trackTitle += author;
								if (hasSubtitle)
									trackTitle += ", " + subtitle;
								if (hasDate) {
									Date dateObj = DateParser.parse(date);
									if (dateObj != null) {
										trackTitle += ", " + DateUtils.formatDateTime(this, dateObj.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasSubtitle) {
								trackTitle += subtitle;
								if (hasDate) {
									Date dateObj = DateParser.parse(date);
									if (dateObj != null) {
										trackTitle += ", " + DateUtils.formatDateTime(this, dateObj.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date dateObj = DateParser.parse(date);
								if (dateObj != null) {
									trackTitle += DateUtils.formatDateTime(this, dateObj.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							trackTitle += ")";
						}
						trackTitle += " ";
						trackTitle += audioItem.uri;
						itemShareText = trackTitle;
					}
					shareText = itemShareText;
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The composed text is wrapped in the listening_to format string and sent as a
				// plain-text ACTION_SEND.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				launchPreferencesIntent = sendIntent;
				break;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
		// launchPreferencesIntent is set on both break paths, for preferences and for share.
		startActivity(launchPreferencesIntent);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistSame = playlist.matches(audioService.getPlaylist());
				int playListCurrentIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(
					isPlaylistSame && playListCurrentIndex != -1 && playListCurrentIndex != currentTrackIndex);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}
		// Download and cancel need a remote item that is not stored yet; download also needs
		// canDownload, and cancel a queued or downloading file. Delete needs a remote item that is
		// stored. With downloads off, no cache service or no playlist, all three are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String currentFileUri = getCurrentFileUri();
			AudioItem currentItem = playlist.getItem(currentTrackIndex);
			boolean isDownloadable =
				currentItem != null && currentItem.isRemote() &&
				!audioCacheService.isStored(currentFileUri);
			if (downloadItem != null)
				downloadItem.setVisible(isDownloadable && canDownload(currentFileUri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFileUri));
			if (deleteItem != null)
				deleteItem.setVisible(currentItem != null && currentItem.isRemote() &&
					audioCacheService.isStored(getCurrentFileUri()));
		} else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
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
		// Only the track index is saved; the playlist is reloaded from the playlist manager in
		// onStart.
		outState.putInt("Track", currentTrackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) playlist = Podcast_1604014282_c603a1a199_PlaylistManager.getLoadedPlaylist();
		if (playlist != null) {
			int trackIndex;
			// A restored or previous index takes precedence over the launching intent's
			// TRACK_INDEX.
			if (currentTrackIndex != -1) {
				showTrack(currentTrackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		playMode = PodcastPreferences.getPlayMode(this);
		// The audio service is only bound here, not started; startAndBind starts it when playback
		// is requested.
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null,
				getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, with BIND_IMPORTANT, so it keeps running
		// after this screen unbinds in onStop.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection,
				BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadCache("Podcast_1604014282_c603a1a199_cache.dat");
		}
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and clears the field, so every start registers exactly one of each.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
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
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}
		setupSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The cache is saved before unbinding; the current reference, possibly null, is passed to
		// requestSaveCache.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Clearing the flags and references makes the next onStart bind again and makes every
		// service guard in this class see the services as gone.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBindRequested = false;
			audioServiceBound = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(audioCacheServiceConnection);
			cacheBindRequested = false;
			cacheBound = false;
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
		// The cached views are dropped so they are looked up afresh; setupSeekBar also re-finds
		// the seek bar on each call.
		statusView = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsView != null)
				musicControlsView.setBackgroundColor(toolbarColor);
			LinearLayout episodeHeaderView = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeaderView != null)
				episodeHeaderView.setBackgroundColor(toolbarColor);
		}
		applyIconColor(textColor);
	}

	private void applyIconColor(int textColor) {
		// With -1 the tint is the contrast color of the theme's toolbar color, and an undefined
		// toolbar_theme attribute (0) keeps the current iconColor. Any other value is used as the
		// tint directly.
		if (textColor == -1) {
			final int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				final int toolbarThemeResId = ThemeUtils.getThemeColor(this, toolbarThemeAttr);
				iconColor = ThemeUtils.getContrastColor(toolbarThemeResId);
			}
		} else {
			iconColor = textColor;
		}
		// SRC_IN replaces the icon's colors with iconColor while keeping its alpha shape.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	// Makes the current time stop blinking and stay visible.
	private void stopBlink() {
		// Both the timer and the already looked-up time view are needed; setCurrentTime is what
		// first looks up timeCurrentView.
		if (blinkTimer == null || timeCurrentView == null)
			return;
		blinkTimer.stop();
		timeCurrentView.setVisibility(View.VISIBLE);
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Runs when the bind completes. The service comes from the binder's reference; if get()
	 * returns null, nothing is marked bound.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if (audioService == null) return;

			audioServiceBound = true;
			setupSeekBar();

			// Reconciles playlists. An empty service takes ours with player type 2. A matching one
			// is adopted as our instance so both sides share state. A different one is replaced
			// only when it is not preparing, playing or paused, so active playback elsewhere is
			// left alone.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
				} else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
					servicePlaylist.state != AudioService.PlaybackState.Playing &&
					servicePlaylist.state != AudioService.PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The menu is rebuilt because go-to-current and the cache items depend on the
				// service state just learned.
				supportInvalidateOptionsMenu();

				// If the service is paused on this same item, the current time starts blinking, as
				// it does for a Paused broadcast.
				if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex) {
					if (audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem itemInPlaylist = playlist.getCurrentItem();
						if (itemInPlaylist != null &&
							itemInPlaylist.isSameAs(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}
			} else {
				// With no local playlist, the service's playlist is adopted only when it has
				// player type 2 and names this activity's class, either exactly or by the fragment
				// it stores, and then its current track is shown.
				Playlist candidatePlaylist = audioService.getPlaylist();
				if (candidatePlaylist != null && candidatePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String activityClassName = Podcast_1604014282_c603a1a199_Episode.this.getClass().getName();
						if (activityClassName.equals(candidatePlaylist.activityClassName) ||
							activityClassName.contains(candidatePlaylist.classNameFragment)) {
							playlist = candidatePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The service process went away, so the reference is dropped; the bind-requested flag
			// stays set, so onStart does not bind again until onStop clears it.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// cacheBound is set even when the reference yields null; work on the service happens
			// only when it is non-null.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// The shared cache file is selected and this podcast's cache file loaded before
				// any status or progress is read.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadCache("Podcast_1604014282_c603a1a199_cache.dat");
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(currentTrackIndex);
					if (currentItem != null) {
						updateCacheState(currentItem.uri);
						boolean audioPlaying = audioService != null &&
							playlist.matches(audioService.getPlaylist()) &&
							audioService.trackIndex == currentTrackIndex;
						// The saved position is restored only when the audio service is not on
						// this track, so a live position is never overwritten by an older saved
						// one.
						if (!audioPlaying) {
							restoreCachedProgress(currentItem.uri);
						}
					}
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Refreshes the bar from the service while it plays or is paused, and only when the service is
	 * on the shown track. It reposts itself every 1000 ms only while playing, so once paused it
	 * runs once and stops.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null &&
				(audioService.isPlaying() || audioService.isPaused())) {
				boolean sameAsCurrentTrack =
					playlist != null && playlist.matches(audioService.getPlaylist()) &&
						audioService.trackIndex == currentTrackIndex;
				if (sameAsCurrentTrack) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Each timer tick toggles the current-time text between visible and invisible; stopBlink
	 * forces it visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void updateCacheState(String fileUri) {
		// Does nothing without a bound cache service, so the previous status line stays in place.
		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getStatus(fileUri);
			showCacheState(cacheState);
		}
	}

	private void updateCacheMenuItems() {
		// An item changes only when its computed visibility differs from its current one, and the
		// menu is invalidated at most once, only when something changed.
		boolean menuNeedsRefresh = false;
		if (audioCacheService != null && playlist != null) {
			String currentFileUri = getCurrentFileUri();
			AudioItem currentItem = playlist.getItem(currentTrackIndex);
			boolean isDownloadable = currentItem != null && currentItem.isRemote() &&
				!audioCacheService.isStored(currentFileUri);
			if (downloadItem != null) {
				boolean updatedVisibility = isDownloadable && canDownload(currentFileUri);
				if (downloadItem.isVisible() != updatedVisibility) {
					downloadItem.setVisible(updatedVisibility);
					menuNeedsRefresh = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean updatedVisibility = isDownloadable && isDownloading(currentFileUri);
				if (cancelDownloadItem.isVisible() != updatedVisibility) {
					cancelDownloadItem.setVisible(updatedVisibility);
					menuNeedsRefresh = true;
				}
			}
			if (deleteItem != null) {
				boolean updatedVisibility = currentItem != null && currentItem.isRemote() &&
					audioCacheService.isStored(getCurrentFileUri());
				if (deleteItem.isVisible() != updatedVisibility) {
					deleteItem.setVisible(updatedVisibility);
					menuNeedsRefresh = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuNeedsRefresh = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuNeedsRefresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuNeedsRefresh = true;
			}
		}
		if (menuNeedsRefresh) supportInvalidateOptionsMenu();
	}

	private void updateGoToItem() {
		if (goToCurrentTrackItem != null) {
			boolean currentVisibility = goToCurrentTrackItem.isVisible();
			// Visible only when a track is shown, the service holds our playlist, and the
			// playlist's current index differs from the shown one; the menu is invalidated only on
			// a change.
			boolean updatedVisibility = audioService != null && currentTrackIndex != -1 &&
				isPlaylistActive() && !isCurrentTrack();
			if (updatedVisibility != currentVisibility) {
				goToCurrentTrackItem.setVisible(updatedVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void syncPlaybackState() {
		// Applies the service's state to the screen when a track is shown, following the same
		// steps as a STATE_CHANGED broadcast. When the service is not on this track, the play
		// button shows and blinking stops.
		if (!isCurrentPlaying()) {
			updatePlayPauseVisibility(false);
			stopBlink();
			return;
		}
		boolean isPlaying = audioService.isPlaying();
		updatePlayPauseVisibility(isPlaying);
		AudioService.PlaybackState playbackState = audioService.getState();
		// Playing shows the cached status or PLAYING, Paused blinks the time and shows PAUSED, and
		// Stopped resets the bar and shows the cached status or STOPPED.
		if (playbackState == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			stopBlink();
			showCacheState(resolveCacheState(
				getCurrentFileUri(), CacheItem.CacheState.PLAYING));
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			startBlink();
			showCacheState(CacheItem.CacheState.PAUSED);
		} else if (playbackState == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlink();
			showCacheState(resolveCacheState(
				getCurrentFileUri(), CacheItem.CacheState.STOPPED));
		} else if (playbackState == AudioService.PlaybackState.Preparing) {
			stopBlink();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(currentTrackIndex);
				if (audioItem != null) {
					// "Buffering" appears only for a remote file that is not stored, since local
					// or cached files need no network fill.
					if (audioItem.isRemote() && (audioCacheService == null ||
						!audioCacheService.isStored(audioItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private void setupSeekBar() {
		// The bar is looked up on every call, because onStop clears the field. Without a bound
		// audio service the whole setup, listener included, is skipped.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean sameAsPlaylist =
				playlist != null && playlist.matches(audioService.getPlaylist());
			boolean sameAsCurrentTrack = sameAsPlaylist &&
				audioService.trackIndex == currentTrackIndex;
			boolean servicePrepared = audioService.isPrepared() && sameAsCurrentTrack;
			// A prepared service on this track supplies the maximum, position and total time in
			// milliseconds, and the 1 s position updater is scheduled only while it plays.
			if (servicePrepared) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ?
					TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying()) seekBar.postDelayed(positionUpdater, 1000);
			} else {
				// Otherwise the saved position from the cache is shown, or 0 when there is no
				// cache service or item.
				AudioItem currentItem = playlist != null ? playlist.getItem(currentTrackIndex) : null;
				if (audioCacheService != null && currentItem != null) {
					int progress = audioCacheService.getProgress(currentItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act. The service seeks only when it is on this track, but
					// the shown time and saved position update either way, so a later play starts
					// from the dragged point.
					if (fromUser && audioService != null) {
						boolean sameAsPlaylist =
							playlist != null && playlist.matches(audioService.getPlaylist());
						boolean sameAsCurrentTrack = sameAsPlaylist &&
							audioService.trackIndex == currentTrackIndex;
						if (sameAsCurrentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUri(), progress);
						}
					}
				}
			});
			// The pause button shows only while the service is playing this exact track.
			updatePlayPauseVisibility(audioService.isPlaying() && sameAsCurrentTrack);
		}
	}

	private void playTrack(PlayerType playMode) {
		// Nothing happens without a playlist or with an index the playlist rejects.
		if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) return;
		// The bound service is given our playlist with player type 2 and marked active before any
		// PLAY intent reaches it.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem audioItem = playlist.getItem(currentTrackIndex);
		if (audioItem == null) return;
		// Local or downloaded items play at once. Live streams and other non-remote items return
		// here. Remote items then go to the cache service: play a stored copy, stream, or download
		// with autoplay, in that order.
		if (audioItem.isLocalFile() || audioItem.isDownloaded()) {
			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
				getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", currentTrackIndex);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			// The current bar position becomes SEEK_TO and the saved progress. For example, a bar
			// at 125000 resumes playback 125 s in.
			int seekTo = getSeekProgress();
			intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
			if (audioCacheService != null) {
				audioCacheService.setProgress(audioItem.uri, seekTo);
			}
			showCacheState(CacheItem.CacheState.PLAYING);
			startAndBind(intent);
		} else if (audioItem.isLiveStream()) {
			return;
		} else if (!audioItem.isRemote()) {
			return;
		} else if (audioCacheService != null) {
			if (audioCacheService.isStored(audioItem.uri)) {
				Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", currentTrackIndex);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekProgress();
				intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
				audioCacheService.setProgress(audioItem.uri, seekTo);
				// STREAMING is shown when the service is already streaming this file; otherwise
				// the status shown is PLAYING.
				showCacheState((audioService != null &&
					isCurrentFile(audioService.getCurrentItem().uri) &&
					audioService.isStreaming()) ?
					CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
				startAndBind(intent);
			} else if (playMode == PlayerType.STREAM) {
				Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", currentTrackIndex);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekProgress();
				intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
				audioCacheService.setProgress(audioItem.uri, seekTo);
				// PLAYING is shown when the service already plays this file locally; otherwise the
				// status shown is STREAMING.
				showCacheState(
					(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
						audioService.isLocalPlayback()) ? CacheItem.CacheState.PLAYING :
						CacheItem.CacheState.STREAMING);
				startAndBind(intent);
			} else if (canDownload(audioItem.uri)) {
				String fileUri = audioItem.uri;
				// A missing or empty URI stops here before any storage check or download.
				if (fileUri == null || fileUri.length() <= 0) return;
				if (!StorageUtils.isExternalStorageAvailable()) {
					Toast.makeText(this, R.string.error_external_storage_not_available,
						Toast.LENGTH_LONG).show();
					return;
				}
				// The position is saved before the download starts, so autoplay afterwards resumes
				// where the bar was.
				audioCacheService.setProgress(audioItem.uri, getSeekProgress());
				if (!audioCacheService.startDownload(fileUri, true)) {
					Toast.makeText(this, R.string.error_unable_to_start_download,
						Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Toast.makeText(this, R.string.error_unable_to_access_cache,
				Toast.LENGTH_LONG).show();
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * LOADED is matched by cache filename, and every other action only when its URI is the
		 * shown file.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
				// Only the two cache files this screen loads trigger a menu refresh.
				if (filename != null &&
					(filename.equals("audio_cache.dat") ||
						filename.equals("Podcast_1604014282_c603a1a199_cache.dat"))) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUri())) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				// A finished or already cached download of the shown file hides the progress bar
				// and shows DOWNLOADED.
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateCacheMenuItems();
					showCacheState(CacheItem.CacheState.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// -1 means the audio service is not on this track, and then only the
						// DOWNLOADED status is stored. Otherwise the service's position is saved
						// together with the status.
						int progress = -1;
						if (isCurrentPlaying())
							progress = audioService.getPosition();
						if (progress != -1) {
							audioCacheService.setProgressWithStatus(
								fromUri, progress, CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(
								fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// "Deleted" stays on the status line for 4500 ms. After that it is replaced by
					// the playback state, or by the cached status if nothing is playing, and the
					// menu items are refreshed.
					if (mainHandler != null) {
						mainHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheState(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheState(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										showCacheState(
											audioCacheService.getStatus(getCurrentFileUri()));
									}
								} else if (audioCacheService != null) {
									showCacheState(audioCacheService.getStatus(getCurrentFileUri()));
								}
								updateCacheMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast_1604014282_c603a1a199_Episode.this,
						context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUri())) {
					showCacheState(CacheItem.CacheState.CANCELLED);
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUri())) {
					String errorString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if (errorString != null && errorString.length() > 0) {
						setStatusMessage(context.getString(
							R.string.error_message, errorString));
					} else {
						showCacheState(CacheItem.CacheState.ERROR);
					}
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				// The status arrives as an enum constant name and is turned back into a CacheState
				// with valueOf.
				if (fileUri != null && fileUri.length() > 0 &&
					fileUri.equals(getCurrentFileUri())) {
					String statusCodeString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
					if (statusCodeString != null) {
						CacheItem.CacheState newStatusCode = CacheItem.CacheState.valueOf(statusCodeString);
						showCacheState(newStatusCode);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Only broadcasts about the shown file are acted on; DOWNLOADED is registered in onStart
		 * but has no branch here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUri())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
					// With a known total the text reads "x of y" and the progress bar tracks it. A
					// total of 0 means the size is unknown, so only the bytes received so far are
					// shown.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(
							context, progressBytes, totalBytes,
							context.getString(R.string.downloading_x_of_y_bytesize)));
						// Max and progress both come from toProgressUnits, so they share one unit and
						// stay within an int. The bar hides once progress reaches the total.
						int kbProgress = TimeFormatter.toProgressUnits(progressBytes);
						int kbTotal = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(kbTotal);
							downloadProgress.setProgress(kbProgress);
							// For example, when progress equals the total the bar is hidden, since
							// the download is complete.
							downloadProgress.setVisibility(
								(kbProgress < kbTotal) ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(
							context, progressBytes,
							context.getString(R.string.downloading_x_bytesize)));
					}
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUri())) {
					showCacheState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUri())) {
					String errorString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if (errorString != null && errorString.length() > 0) {
						setStatusMessage(context.getString(
							R.string.error_message, errorString));
					} else {
						showCacheState(CacheItem.CacheState.ERROR);
					}
					// Errors hide the progress bar and show the service's message, or the ERROR
					// label when the message is empty.
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A state change is applied only for player type 2 when the playlist's current index
			// is the shown one and the broadcast item is that same item; every other state change
			// resets the screen to stopped.
			if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
				int serviceType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra(
					"com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
				if (serviceType == 2 &&
					playlist != null && currentItem != null &&
					playlist.getCurrentIndex() == currentTrackIndex &&
					currentItem.isSameAs(playlist.getCurrentItem())) {
					AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(playbackStateString);
					updatePlayPauseVisibility(
						playbackState == AudioService.PlaybackState.Playing);
					if (playbackState == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						stopBlink();
						showCacheState(resolveCacheState(
							getCurrentFileUri(), CacheItem.CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlink();
						showCacheState(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						showCacheState(resolveCacheState(
							getCurrentFileUri(), CacheItem.CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(currentTrackIndex);
							if (audioItem != null) {
								if (audioItem.isRemote() && (audioCacheService == null ||
									!audioCacheService.isStored(audioItem.uri))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// Go-to-current is rechecked only on Playing, when the service may have moved
					// to a different track.
					if (playbackState == AudioService.PlaybackState.Playing)
						updateGoToItem();
				} else {
					resetSeekBar();
					updatePlayPauseVisibility(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				// Positions for the shown file update the bar, the time and the saved progress, so
				// the position survives a restart.
				if (isCurrentFile(fileUri)) {
					int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					if (audioCacheService != null)
						audioCacheService.setProgress(fileUri, position);
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// now-playing text is not shown on this screen
			} else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
				// The screen follows the service to a new track only when the service holds our
				// playlist and the index differs from the shown one.
				if (newTrackIndex != currentTrackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
				// The ERROR label is shown only while an audio service is bound; the broadcast is
				// not checked against the shown track.
				if (audioService != null) {
					showCacheState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
}
