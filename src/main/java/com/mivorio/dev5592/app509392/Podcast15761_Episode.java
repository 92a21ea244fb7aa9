/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, stream,
 * download, cancel, delete, rewind and share it. In onStart the activity binds to AudioService
 * (playback) and AudioCacheService (download state and saved positions), and it unbinds from both
 * in onStop, so code that touches either service checks it for null. Three local broadcast
 * receivers, also registered in onStart, pass playback, position, track, cache and download events
 * into the same helpers that user actions call: updateStatusText, updateMenuItems, updateSeekBar
 * and updatePlayPauseButtons. trackIndex selects the shown item. Most checks compare it, and the
 * playlist, with what the audio service currently holds.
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

public class Podcast15761_Episode extends MivorioActivity {
	/**
	 * Activity index looked up in onCreate while still -1, then passed to AppUtils.getActivityName
	 * to build the analytics label in showTrack.
	 */
	int appId = -1;
	/**
	 * Index into playlist of the shown episode, with -1 for none yet. showTrack assigns it, and it
	 * survives recreation under the "Track" key of the saved state.
	 */
	private int trackIndex = -1;
	/**
	 * Gates the two download entries in the context menu and all three download menu items in
	 * onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * When true, the share item is pinned to the toolbar with an icon; when false,
	 * onCreateOptionsMenu removes it.
	 */
	private boolean showShareAction = true;

	/**
	 * Read from Podcast15761_PlaylistManager, or taken over from the audio service when it already
	 * holds the same playlist, so index comparisons against the service refer to one shared
	 * instance.
	 */
	private Playlist playlist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Position and maximum are in milliseconds: showTrack sets the maximum to the item's duration
	 * times 1000, and the service's getPosition and getDuration feed it directly. The field is
	 * cleared in onStop, so always reach it through getSeekBar or a fresh lookup.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private ProgressBar downloadProgress;

	/**
	 * Playback service reference; it is non-null only between onServiceConnected and onStop or a
	 * disconnect.
	 */
	private AudioService audioService;
	private boolean audioServiceBound;
	/**
	 * Set as soon as bindService is called, so a second bind is not issued before
	 * onServiceConnected sets audioServiceBound.
	 */
	private boolean audioBindRequested;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Cache service reference; it answers download status, stored state and saved seek positions
	 * per episode URI.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Same guard as audioBindRequested, for the cache service binding.
	 */
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Player mode used by the play button and the Play context item. onStart reloads it from
	 * PodcastPreferences, so preference changes apply on return.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Runs the delayed status refresh after a delete broadcast.
	 */
	private final Handler handler = new Handler();

	/**
	 * Flipped on every blinker tick to alternate the current-time label between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible;
	private int toolbarColor;
	/**
	 * Tint for the controls and texts until applyAccentColor replaces it with a theme or
	 * toolbar-swatch colour.
	 */
	private int accentColor = 0xDFFFFFFF;

	/**
	 * Single listener instances, so updatePlayPauseButtons can switch the buttons container
	 * between play and pause without allocating.
	 */
	private Podcast15761_Episode.PlayClickListener playClickListener = new Podcast15761_Episode.PlayClickListener();
	private Podcast15761_Episode.PauseClickListener pauseClickListener = new Podcast15761_Episode.PauseClickListener();

	private FileDownloaderReceiver downloaderReceiver;

	public Podcast15761_Episode() {
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static parentChecker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Activity classes that count as parents come from the activity_000_classes string array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast15761_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Private methods

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Prefers the cache service's status for the file and falls back to currentStatus when the
	 * service is unbound or reports NONE. For example, a downloaded episode that starts playing
	 * shows DOWNLOADED, while a streamed one with no cache entry shows PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String file, CacheItem.CacheState currentStatus)
	{
		CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(file) : CacheItem.CacheState.NONE;
		return status != CacheItem.CacheState.NONE ? status : currentStatus;
	}

	private void applyAccentColor(int accentColor)
	{
		// -1 means no colour was supplied: the contrast colour of the toolbar theme is derived
		// instead. If the theme attribute resolves to 0, the previous accent is kept and still
		// applied below.
		if (accentColor == -1) {
			final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
				this.accentColor = accentColor;
			}
		}
		else
			this.accentColor = accentColor;

		// Every view lookup is null-checked because the controls come from a ViewStub that may not
		// have inflated.
		final ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		final TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(this.accentColor);
		final TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(this.accentColor);
		final TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(this.accentColor);

		final TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(this.accentColor);

		final TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(this.accentColor);
	}

	/**
	 * startService keeps playback running after the activity unbinds in onStop. The bind happens
	 * only once; when already bound, onServiceConnected will not run again, so the seek bar is
	 * refreshed here instead.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}

	/**
	 * Skips an id that is already present, so building the menu twice never shows a duplicate
	 * entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int itemTextId) {
		final MenuItem menuItem = menu.findItem(itemId);
		if (menuItem == null)
			menu.add(Menu.NONE, itemId, 0, itemTextId);
	}

	private void updateStatusText(CacheItem.CacheState status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null) {
			// STOPPED and READY show no text; every other state shows its label from
			// CacheState.getLabel.
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * Exactly one of play and pause is visible. The surrounding buttons view gets the click
	 * listener that matches the visible button, so tapping anywhere in it does the same thing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	private void playEpisode(PlayerType playerType)
	{
		// Does nothing when there is no playlist or trackIndex is outside it.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Hand the current playlist to the audio service
			if (audioService != null) {
				// The playlist is handed to the service before the PLAY intent, so the TRACK_INDEX
				// extra indexes the same list. Player type 2 is the value the receiver and
				// onServiceConnected check to recognise this screen's playback.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				// Local, already downloaded and live items need no cache check and go straight to
				// the player, starting from the seek bar's position. That position is also saved
				// in the cache.
				if (audioItem.isLocalFile() || audioItem.isDownloaded() || audioItem.isLiveStream()) {
					// Send straight to the audio service player
					final Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
					final int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
					if (cacheService != null)
						cacheService.setProgress(audioItem.uri, seekTo);
					updateStatusText(CacheItem.CacheState.PLAYING);
					startAudioService(intent);
				}
				else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
					// Streamable or downloadable - check for availability
					if (cacheService != null) {
						// For remote items, a copy already stored by the cache service wins over
						// streaming or downloading.
						if (cacheService.isStored(audioItem.uri)) {
							// Downloaded - send to audio service player
							final Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
							final int seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
							cacheService.setProgress(audioItem.uri, seekTo);
							// The label is STREAMING only when the service is already on this same
							// file and still streaming it; otherwise it is PLAYING.
							updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
									CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							startAudioService(intent);
						}
						else if (playerType == PlayerType.STREAM) {
							// Stream - send to audio service player
							final Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							// In stream mode the item plays from the network without being stored.
							// The label is PLAYING only if the service is already on this file
							// from local storage.
							intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
							final int seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
							cacheService.setProgress(audioItem.uri, seekTo);
							updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ?
									CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
							startAudioService(intent);
						}
						else if (canDownload(audioItem.uri)) {
							// Available for download - start download on external storage
							final String episodeFilename = audioItem.uri;
							// Reached only outside stream mode, and only when canDownload allows
							// it, so an episode already queued, downloading, downloaded or playing
							// starts nothing. The current seek position is saved first, so
							// playback can resume there once the file is stored.
							if (episodeFilename != null && episodeFilename.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									cacheService.setProgress(audioItem.uri, getSeekPosition());
									if (!cacheService.startDownload(episodeFilename, true))
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
								else
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
					else
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * False with no cache service, or when the status is QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING; any other status, NONE included, allows a download.
	 */
	private boolean canDownload(String file)
	{
		if (cacheService == null)
			return false;
		final CacheItem.CacheState status = cacheService.getStatus(file);
		return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING &&
				status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
	}

	private void showTrack(int trackNumber)
	{
		if (playlist != null) {
			// An index with no item leaves trackIndex and the whole view unchanged.
			final AudioItem audioItem = playlist.getItem(trackNumber);
			if (audioItem != null) {
				trackIndex = trackNumber;

				final String title = audioItem.title;
				final String description = audioItem.description;
				String date = "";
				// Parsed dates are shown relative to now, abbreviated, with minute resolution. An
				// unparsable date string is shown as it is, and an empty or missing one hides the
				// date line.
				if (audioItem.date != null && audioItem.date.length() > 0) {
					final Date d = DateParser.parse(audioItem.date);
					final Date now = new Date();
					if (d != null) {
						final CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						date = relativeDate.toString();
					}
					else
						date = audioItem.date;
				}

				final TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);

				final TextView trackText = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shown 1-based: trackIndex 0 in a 12-item playlist reads as item 1 of 12.
					final String trackStatus = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
					if (trackText != null) {
						trackText.setText(trackStatus);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackText != null)
						trackText.setVisibility(View.GONE);
				}

				final TextView dateText = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateText != null)
						dateText.setVisibility(View.GONE);
				}

				final TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null)
					descriptionText.setText(description == null ? getString(R.string.no_description) : description);

				final String artistText = "";
				final TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				final View artistLine = findViewById(R.id.artist_line);
				final TextView artistView = (TextView)findViewById(R.id.artist_text);
				if (artistText.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(artistText);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				// The download bar stays only while this file is actually DOWNLOADING, so
				// switching away from a downloading track hides it.
				updateStatusFor(audioItem.uri);
				if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING)
					hideDownloadProgress();

				// Duration is in seconds here and is scaled to the bar's milliseconds. A 95-second
				// episode gives a maximum of 95000. A zero or negative duration leaves the
				// previous maximum and total-time text.
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null)
						seekBar.setMax(audioItem.duration * 1000);
				}
				// Restores the saved position first; syncPlaybackState then replaces it with the
				// live one if the service is playing this track.
				restoreSeekPosition(audioItem.uri);

				updateGotoTrackItem();
				updateMenuItems();
				syncPlaybackState();

				getActivityTitleForAnalytics();
				// The event label combines the podcast name resolved from appId with the episode
				// title.
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, appId) + ")", "Show Track", title);
			}
		}
	}

	private boolean isPlaylistActive()
	{
		// True when the service holds the same playlist as this screen, whichever track it is on.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Only DOWNLOADING counts here, not QUEUED. updateMenuItems uses this test for the cancel
	 * item, whereas onPrepareOptionsMenu also shows it while queued.
	 */
	private boolean isDownloading(String file)
	{
		if (cacheService == null)
			return false;
		final CacheItem.CacheState status = cacheService.getStatus(file);
		return status == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isCurrentTrack()
	{
		// Compares against the playlist's own current index, not the service's trackIndex.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String file)
	{
		if (cacheService == null)
			return false;
		final CacheItem.CacheState status = cacheService.getStatus(file);
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isCurrentTrackPlaying()
	{
		// True whenever the service holds this playlist at the shown index, whatever its playback
		// state, so a paused or stopped track also qualifies.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	private boolean isCurrentFile(String file)
	{
		// Null or empty never matches, which matters because getCurrentFile returns "" when no
		// item is shown.
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	private CacheItem.CacheState getCacheStatus(String file)
	{
		return cacheService != null ? cacheService.getStatus(file) : CacheItem.CacheState.NONE;
	}

	private void pausePlayback()
	{
		// Pauses only when the service is on the shown track. The cache status is set to PAUSED
		// before the PAUSE intent, so the status survives even if no state broadcast arrives.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			final Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private int getSeekPosition()
	{
		// Milliseconds from the seek bar, or 0 when the bar is missing, so playback then starts at
		// the beginning.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	private String getCurrentFile()
	{
		// "" when there is no playlist or trackIndex has no item; every broadcast filter relies on
		// this to match no file.
		if (playlist != null) {
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				return audioItem.uri;
		}
		return "";
	}

	private void updateStatusFor(String file)
	{
		// Leaves the status text untouched while the cache service is unbound.
		if (cacheService != null) {
			final CacheItem.CacheState status = cacheService.getStatus(file);
			updateStatusText(status);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * A stored position of 0 or less shows the start of the track.
	 */
	private void restoreSeekPosition(String file)
	{
		if (cacheService != null) {
			final int seekPos = cacheService.getProgress(file);
			if (getSeekBar() != null) {
				seekBar.setProgress(seekPos > 0 ? seekPos : 0);
				setCurrentTime(seekPos > 0 ? TimeFormatter.format(seekPos) : "0:00");
			}
		}
	}

	private void updateGotoTrackItem()
	{
		// Shows "go to current track" only when the service holds this playlist and the playlist's
		// current index differs from the shown one. The menu is invalidated only when visibility
		// actually changes.
		if (gotoTrackItem != null) {
			final boolean isGotoVisible = gotoTrackItem.isVisible();
			final boolean isGotoShouldBeVisible = audioService != null &&
					trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (isGotoVisible != isGotoShouldBeVisible) {
				gotoTrackItem.setVisible(isGotoShouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	/**
	 * Each item is toggled only if its visibility changes, and the menu is invalidated once at the
	 * end. Without both the cache service and a playlist, all three items are hidden.
	 */
	private void updateMenuItems()
	{
		boolean invalidateOptionsMenu = false;

		if (cacheService != null && playlist != null) {
			final String currentFile = getCurrentFile();

			final AudioItem audioItem = playlist.getItem(trackIndex);
			// Download and cancel apply only to remote episodes not yet stored; delete applies
			// only to remote episodes that are stored.
			final boolean isDownloadable = audioItem != null && audioItem.isRemote() && !cacheService.isStored(currentFile);

			if (downloadItem != null) {
				final boolean isDownloadVisible = downloadItem.isVisible();
				final boolean isDownloadViewVisible = isDownloadable && canDownload(currentFile);
				if (isDownloadVisible != isDownloadViewVisible) {
					downloadItem.setVisible(isDownloadViewVisible);
					invalidateOptionsMenu = true;
				}
			}

			if (cancelDownloadItem != null) {
				final boolean isCancelDownloadVisible = cancelDownloadItem.isVisible();
				final boolean isCancelDownloadVisibleViewVisible = isDownloadable && isDownloading(currentFile);
				if (isCancelDownloadVisible != isCancelDownloadVisibleViewVisible) {
					cancelDownloadItem.setVisible(isCancelDownloadVisibleViewVisible);
					invalidateOptionsMenu = true;
				}
			}

			if (deleteItem != null) {
				final boolean isDeleteVisible = deleteItem.isVisible();
				final boolean isDeleteViewVisible = audioItem != null && audioItem.isRemote() && cacheService.isStored(getCurrentFile());
				if (isDeleteVisible != isDeleteViewVisible) {
					deleteItem.setVisible(isDeleteViewVisible);
					invalidateOptionsMenu = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateOptionsMenu = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateOptionsMenu = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
		}

		if (invalidateOptionsMenu)
			supportInvalidateOptionsMenu();
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(time);
	}

	private void syncPlaybackState()
	{
		// Reads playback state directly from the service and mirrors the STATE_CHANGED handling in
		// AudioServiceReceiver. showTrack calls it so a newly shown track reflects the current
		// playback at once.
		if (!isCurrentTrackPlaying()) {
			updatePlayPauseButtons(false);
			stopBlinking();
		}
		else {
			// The buttons follow isPlaying, not the state enum.
			updatePlayPauseButtons(audioService.isPlaying());
			final AudioService.PlaybackState playbackState = audioService.getState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
			}
			else if (playbackState == AudioService.PlaybackState.Paused) {
				// While paused the current-time label blinks, and the status is forced to PAUSED
				// rather than read from the cache.
				startBlinking();
				updateStatusText(CacheItem.CacheState.PAUSED);
			}
			else if (playbackState == AudioService.PlaybackState.Stopped) {
				// A stopped track returns the bar and label to 0:00.
				resetProgress();
				stopBlinking();
				updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
			}
			else if (playbackState == AudioService.PlaybackState.Preparing) {
				// "Buffering" appears only for remote items that are not stored; a stored file
				// prepares without network and keeps its status text.
				stopBlinking();
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() &&
							(cacheService == null || !cacheService.isStored(audioItem.uri)))
						setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void updateSeekBar()
	{
		// Looks the bar up afresh on every call rather than going through getSeekBar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			final boolean isCurrentTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.trackIndex == trackIndex;
			// With the service prepared on this track, the bar follows the live duration and
			// position. Otherwise it shows the cache's saved position for the shown item, or 0:00
			// when nothing is saved.
			if (audioService.isPrepared() && isCurrentTrackPlaying) {
				seekBar.setMax(audioService.getDuration());
				final int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				final int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");
				// Starts the once-per-second progressUpdater only while playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && audioItem != null) {
					final int seekPos = cacheService.getProgress(audioItem.uri);
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}
			// A new listener is attached on every call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Programmatic setProgress calls pass fromUser false and are ignored, so
					// updates from the service do not loop back as seeks.
					if (fromUser) {
						if (audioService != null) {
							final boolean isCurrentTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
									audioService.trackIndex == trackIndex;
							// Drags seek the service only when it is on this track, but the
							// position is always saved to the cache, so a later play starts there
							// through getSeekPosition.
							if (isCurrentTrackPlaying)
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
							if (cacheService != null)
								cacheService.setProgress(getCurrentFile(), progress);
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

			// The pause button shows only when the service is playing and is on this track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackPlaying);
		}
	}

	private void startBlinking()
	{
		// The blinker is a field initialised with the activity, so the null check only guards
		// start-up order.
		if (blinker != null)
			blinker.start();
	}

	private void stopBlinking()
	{
		// Stopping also forces the label visible, so it is never left hidden halfway through a
		// blink.
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// ****************************************

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Dispatches on the broadcast action; the receiver is registered for the playback
			// actions in onStart.
			final String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
				// State changes are applied only when they come from player type 2, the broadcast
				// item matches the playlist's current item, and that index is the shown one.
				// Anything else, such as the service playing track 5 while track 3 is shown,
				// resets this screen to stopped at 0:00.
				if (playerType == 2 && playlist != null && audioItem != null &&
						playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must name a PlaybackState constant exactly, or valueOf
					// throws.
					final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
					}
					else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlinking();
						updateStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
					}
					else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							final AudioItem audioItem1 = playlist.getItem(trackIndex);
							if (audioItem1 != null && audioItem1.isRemote() &&
									(cacheService == null || !cacheService.isStored(audioItem1.uri)))
								setStatusMessage(getString(R.string.buffering));
						}
					}
					else
						return;

					// The goto item is refreshed only for Playing; states not handled above return
					// early and skip it.
					if (AudioService.PlaybackState.valueOf(playbackStateString) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				}
				else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				if (isCurrentFile(file)) {
					// Position broadcasts move the bar and label for the shown file only, and save
					// the position so it survives leaving the screen.
					final int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					if (cacheService != null)
						cacheService.setProgress(file, seekPosition);
				}
			}
			else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
				// -1 when the extra is missing; showTrack ignores indexes with no item.
				final int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
				// A track change moves this screen to the service's new track, unless it already
				// shows it or the service plays another playlist.
				if (trackIndex != Podcast15761_Episode.this.trackIndex && isPlaylistActive())
					showTrack(trackIndex);
			}
			else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action) && audioService != null) {
				// Playback errors are shown only while the audio service is bound.
				updateStatusText(CacheItem.CacheState.ERROR);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// The reload refreshes the menu only for the two cache files this screen selects and
			// loads in onStart and cacheConnection.
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast15761_cache.dat")))
					updateMenuItems();
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Every cache broadcast below compares FROM_URI against getCurrentFile, so events
				// for other episodes are ignored.
				final String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
					updateMenuItems();
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Already-cached results are handled like completed downloads: progress bar
				// hidden, menu refreshed, status set to DOWNLOADED.
				final String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					updateStatusText(CacheItem.CacheState.DOWNLOADED);
					// Store the downloaded status, with the current playback position when known
					if (file != null && cacheService != null && playlist != null) {
						// -1 stands for "no audio service on this track". In that case only the
						// DOWNLOADED status is stored and the saved seek position is left unchanged.
						final int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
						if (position != -1)
							cacheService.setProgressWithStatus(file, position, CacheItem.CacheState.DOWNLOADED);
						else
							cacheService.setStatus(file, CacheItem.CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
				// The "deleted" message stays for 4500 ms. After that, the status comes from live
				// playback when the service is playing or paused, otherwise from the cache status,
				// and the menu is refreshed so the download item can return.
				final String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying())
										updateStatusText(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										updateStatusText(CacheItem.CacheState.PAUSED);
									else if (cacheService != null) {
										updateStatusText(cacheService.getStatus(getCurrentFile()));
									}
								}
								else {
									if (cacheService != null) {
										updateStatusText(cacheService.getStatus(getCurrentFile()));
									}
								}

								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast15761_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					updateStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
				// A non-empty error message from the cache replaces the status text; without one,
				// the generic ERROR label is used.
				final String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						updateStatusText(CacheItem.CacheState.ERROR);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE carries the file under FILE rather than FROM_URI. Its STATUS extra
				// must name a CacheState constant exactly, or valueOf throws.
				final String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					final String statusName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
					if (statusName != null) {
						final CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
						updateStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Download progress for the shown file updates both the text and a horizontal bar.
			if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					final long downloadedBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
					// With a known total, both byte counts pass through
					// TimeFormatter.toProgressUnits before going into the int-based ProgressBar,
					// and the bar hides once downloaded reaches total. With an unknown total (0),
					// only the downloaded size is shown and the bar is left as it is.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, downloadedBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						final int downloadedPct = TimeFormatter.toProgressUnits(downloadedBytes);
						final int totalPct = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(totalPct);
							downloadProgress.setProgress(downloadedPct);
							downloadProgress.setVisibility(downloadedPct < totalPct ? View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusMessage(TimeFormatter.formatBytes(context, downloadedBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Cancellation and errors both hide the bar and refresh the menu, so the download
				// item can reappear.
				final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						updateStatusText(CacheItem.CacheState.ERROR);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Create activity content

		super.onCreate(savedInstanceState);

		// Every receiver in this activity is registered through this local manager in onStart and
		// removed in onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast15761_activity_title);

		// The episode controls are inflated into the stub. NO_ID keeps the stub's own id on the
		// inflated view, and a failed inflate hides the stub.
		final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			musicControls.setInflatedId(ViewStub.NO_ID);
			final View musicControlsView = musicControls.inflate();
			if (musicControlsView == null)
				musicControls.setVisibility(View.GONE);
		}

		// Play, pause and their container get context menus, so a long press opens the menu built
		// in onCreateContextMenu.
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

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Resolved only once, while still -1.
		if (appId == -1) {
			appId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast15761");
		}

		// After recreation, the saved trackIndex is restored here. onStart later shows it when a
		// playlist is present.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast15761_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		// Loads the banner now; onDelayedAdLoad loads it again when the base activity signals a
		// delayed load.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyAccentColor derive the tint from the toolbar theme until
		// onToolbarSwatchReady supplies a colour.
		applyAccentColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// The header is always set, but the items are added only when both the cache service and a
		// playlist are present. Item ids 11 to 19 match the cases in onContextItemSelected.
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			final AudioItem audioItem = playlist.getItem(trackIndex);
			// Remote episodes not yet stored get download, cancel and stream choices. Stored or
			// local ones get the play, pause and stop branch below.
			if (audioItem != null && audioItem.isRemote() && !cacheService.isStored(getCurrentFile())) {
				if (downloadsEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				final String currentFile = getCurrentFile();
				final boolean canStream;
				if (cacheService != null) {
					final CacheItem.CacheState status = cacheService.getStatus(currentFile);
					// Streaming is offered only when the episode is not already streaming,
					// downloading, downloaded, playing or paused.
					canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING &&
							status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING &&
							status != CacheItem.CacheState.PAUSED;
				}
				else
					canStream = false;
				if (canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else {
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				else {
					// Play is offered unless this track is the one playing; pause and stop appear
					// only for this track while playing or paused.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					if (isCurrentTrackPlaying() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind appears only when the bar is past the start; delete appears whenever the
			// cache holds the file, whether the episode is remote or not.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			if (cacheService.isStored(getCurrentFile()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Item references are kept so that updateMenuItems, updateGotoTrackItem and
		// onPrepareOptionsMenu can change their visibility later.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareAction) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// The new intent replaces the stored one, so later getIntent calls in onStart see its
		// TRACK_INDEX. A missing extra keeps the episode already shown.
		if (intent != null) {
			setIntent(intent);

			Playlist playlist = Podcast15761_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				this.playlist = playlist;

			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		switch (item.getItemId()) {
			// Download and play: a fresh request code from RequestCodes.next keeps this
			// PendingIntent distinct, since Android treats PendingIntents with equal intents and
			// request codes as the same. The cache service fires it once the download is done.
			case 11:	// Download and play
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						final int requestCode = RequestCodes.next();
						PendingIntent autoPlayIntent = Podcast15761.buildPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (cacheService != null) {
							cacheService.downloadFile(getCurrentFile(), false, true, autoPlayIntent);
						}
						else {
							final Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast Episode", "Play", "Podcast15761");
					}
				}
				return true;

			case 12:	// Download
				// Plain download: no autoplay. The bound path passes false, and the intent path
				// sets AUTOPLAY false.
				if (cacheService != null) {
					cacheService.startDownload(getCurrentFile(), false);
				}
				else {
					final Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case 13:	// Cancel download
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFile());
				return true;

			case 14: {	// Stream
				// Stream ignores the preferred mode and always takes the STREAM branch of
				// playEpisode.
				PlayerType playerType = PlayerType.STREAM;
				playEpisode(playerType);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast15761");
			}
			return true;

			case 15:	// Play
				// Play follows playerMode, so in download mode a remote episode that is not stored
				// starts a download instead of playing.
				playEpisode(playerMode);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast15761");
				return true;

			case 16:	// Pause
				if (isCurrentTrackPlaying())
					pausePlayback();
				return true;

			case 17:	// Stop
				// Stop applies whenever the service holds this playlist, even if it is on another
				// track.
				if (isPlaylistActive()) {
					final Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18:	// Rewind
				if (isPlaylistActive()) {
					// Rewind seeks the service to 0 and clears the saved position of the
					// playlist's current item. The bar resets only if the shown track is the one
					// playing.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						final AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							cacheService.setProgress(audioItem.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case 19:	// Delete
				if (cacheService != null)
					cacheService.deleteFile(getCurrentFile());
				else {
					final Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onBackPressed()
	{
		// finish is called before the base handling, so back always closes this screen.
		finish();

		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps to the playlist's current index; -1 means nothing is current and gives
					// a toast instead.
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						showTrack(trackIndex);   // Keep super.onOptionsItemSelected from being called at end by finishing with return
						return true;
					}
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;

			case R.id.download:
				if (cacheService != null) {
					cacheService.startDownload(getCurrentFile(), false);
				}
				else {
					final Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFile());
				return true;

			case R.id.delete:
				if (cacheService != null)
					cacheService.deleteFile(getCurrentFile());
				else {
					final Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;

			case R.id.stop:
				if (isPlaylistActive()) {
					final Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						final AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							cacheService.setProgress(audioItem.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case R.id.share:
				// Share text defaults to the activity title. With a playlist it becomes "title
				// (artist, album, date) uri", leaving out empty parts: an item with artist A, no
				// album and a parsable date gives "title (A, date) uri". A date that does not
				// parse is dropped but the parentheses stay, and without an item at trackIndex the
				// text is empty.
				String listeningText = "";
				String title = getTitle().toString();
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						listeningText = audioItem.title;

						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						if (hasArtist || hasAlbum || hasDate) {
							listeningText += " (";
							if (hasArtist) {
								listeningText += artist;
								if (hasAlbum)
									listeningText += ", " + album;
								if (hasDate) {
									final Date dateValue = DateParser.parse(date);
									if (dateValue != null)
										listeningText += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasAlbum) {
								listeningText += album;
								if (hasDate) {
									final Date dateValue = DateParser.parse(date);
									if (dateValue != null)
										listeningText += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasDate) {
								final Date dateValue = DateParser.parse(date);
								if (dateValue != null)
									listeningText += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							listeningText += ")";
						}
						listeningText += " ";
						listeningText += audioItem.uri;
					}
					title = listeningText;
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The text is wrapped in the listening_to string and sent as plain text to
				// whatever app handles ACTION_SEND.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(shareIntent);
				return true;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Recomputed every time the menu is prepared. Goto shows only when the service holds this
		// playlist and the playlist's current index is set and differs from the shown track.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(playlistIsCurrent && currentTrack != -1 && currentTrack != trackIndex);
			}
			else
				gotoTrackItem.setVisible(false);
		}

		// Same rules as updateMenuItems, except that downloadsEnabled also gates all three items
		// and cancel also shows while the download is queued.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			final String currentFile = getCurrentFile();

			final AudioItem audioItem = playlist.getItem(trackIndex);
			final boolean isDownloadable = audioItem != null && audioItem.isRemote() && !cacheService.isStored(currentFile);

			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(currentFile));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isStored(getCurrentFile()));
			}
		}
		else {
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Restored in onCreate; -1 is saved when no episode was shown.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// A playlist already set, for example one adopted from the service, is kept rather than
		// replaced by the manager's current one.
		if (playlist == null) {
			// Read playlist as current only when not already set

			Playlist playlist = Podcast15761_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
		}

		if (playlist != null) {
			// The index already held, from saved state or an earlier start, wins over the
			// launching intent's TRACK_INDEX.
			int trackIndexB = this.trackIndex != -1 ? this.trackIndex : -1;
			if (trackIndexB != -1) {
				showTrack(trackIndexB);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}

		playerMode = PodcastPreferences.getPlayMode(this);

		// The audio service is bound without startService here; it is started only when playback
		// begins in startAudioService. The player type 2 extra identifies this screen.
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			final Intent audioIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT raises its priority while bound.
			cacheBindRequested = true;
			final Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			// When the binding already exists, onServiceConnected will not run again, so the cache
			// files are selected and loaded here instead.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadCache("Podcast15761_cache.dat");
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// and nulls all three, so every start registers exactly one of each.
		if (audioReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
		}

		if (downloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, fileDownloaderFilter);
		}

		if (cacheReceiver == null) {
			IntentFilter cacheServiceFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
			cacheServiceFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
			cacheServiceFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
			cacheServiceFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
			cacheServiceFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheServiceFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
			cacheServiceFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
			cacheServiceFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
			cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, cacheServiceFilter);
		}

		// Shows the best position known so far; onServiceConnected refreshes it once the audio
		// service is bound.
		updateSeekBar();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Stops blinking and leaves the label visible while the screen is hidden.
		stopBlinking();

		// The cache is asked to save before the binding is dropped below.
		AudioCacheService.requestSaveCache(this, cacheService);

		// Both request flags are reset together with the bound flags, so the next onStart binds
		// again.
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
			cacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cached views are dropped, so the next lookups find them again through findViewById.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchHexColor, int swatchHexTitleColor) {
		// A swatch of -1 leaves the control and header backgrounds unchanged. The title colour
		// always goes to applyAccentColor, where -1 falls back to the theme-derived accent.
		if (swatchHexColor != -1) {
			toolbarColor = swatchHexColor;

			final LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsView != null)
				musicControlsView.setBackgroundColor(toolbarColor);
			final LinearLayout episodeHeaderView = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeaderView != null)
				episodeHeaderView.setBackgroundColor(toolbarColor);
		}

		applyAccentColor(swatchHexTitleColor);
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// If the binder's reference yields no service, the connection is ignored and
			// audioServiceBound stays false.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if (audioService == null)
				return;

			audioServiceBound = true;

			updateSeekBar();

			if (playlist != null) {
				// An empty service takes this playlist. The same playlist is replaced by the
				// service's instance, so indexes and state are shared. A different playlist
				// replaces the service's only when it is not preparing, playing or paused, so
				// other playback is never interrupted.
				final Playlist mediaPlayerServicePlaylist = audioService.getPlaylist();
				if (mediaPlayerServicePlaylist == null || mediaPlayerServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else {
					if (playlist.isSamePlaylist(mediaPlayerServicePlaylist)) {
						playlist = mediaPlayerServicePlaylist;
					}
					else {
						if (mediaPlayerServicePlaylist.state != AudioService.PlaybackState.Preparing &&
								mediaPlayerServicePlaylist.state != AudioService.PlaybackState.Playing &&
								mediaPlayerServicePlaylist.state != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// The menu is rebuilt because goto visibility depends on the service's playlist.
				supportInvalidateOptionsMenu();

				// If the service is paused on the shown track and item, blinking resumes, since no
				// state broadcast arrives for a pause that happened while the screen was away.
				final boolean isCurrentTrackPaused = audioService != null &&
						playlist.getCurrentIndex() == trackIndex &&
						audioService.state == AudioService.PlaybackState.Paused;
				if (isCurrentTrackPaused) {
					final AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
						startBlinking();
				}
			}
			else {
				// No playlist yet - adopt the audio service's playlist if it belongs to this activity

				final Playlist mediaPlayerServicePlaylist = audioService.getPlaylist();
				// The service's playlist is adopted only when it is non-empty, was started with
				// player type 2, and names this activity's class exactly or by fragment; the view
				// then jumps to its current track.
				if (mediaPlayerServicePlaylist != null && mediaPlayerServicePlaylist.size() > 0 &&
						audioService.getPlayerType() == 2) {
					final String className = Podcast15761_Episode.this.getClass().getName();
					if (className.equals(mediaPlayerServicePlaylist.activityClassName) || className.contains(mediaPlayerServicePlaylist.classNameFragment)) {
						playlist = mediaPlayerServicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the reference, so every later use falls back to the null-service paths.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// cacheBound is set even when the reference is null; every use of cacheService below
			// checks it for null.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			if (cacheService != null) {
				// The audio cache file is selected, then this podcast's cache is loaded. The
				// LOADED broadcast for either refreshes the menu.
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadCache("Podcast15761_cache.dat");
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Status is refreshed at once. The saved seek position is restored only
						// when the service is not on this track, because updateSeekBar already
						// shows the live position in that case.
						updateStatusFor(audioItem.uri);
						final boolean isCurrentTrackPlaying;
						if (audioService != null) {
							isCurrentTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
						}
						else
							isCurrentTrackPlaying = false;
						if (!isCurrentTrackPlaying)
							restoreSeekPosition(audioItem.uri);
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
			// Alternates the label on every tick, starting visible. The tick rate is set inside
			// BlinkTimer.
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs only while playing or paused. It moves the bar only when the service is on the
			// shown track, and reposts itself every 1000 ms only while playing, so a pause stops
			// the loop after one update.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				final boolean isCurrentTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.trackIndex == trackIndex;

				if (isCurrentTrackPlaying) {
					final int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	final class PauseClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The pause button and the container route through pausePlayback, which does nothing
			// unless the service is on the shown track.
			pausePlayback();
		}
	}

	final class PlayClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The play button follows the saved player mode and logs the same analytics event as
			// the Play context item.
			playEpisode(playerMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast15761");
		}
	}

	// Static data/methods

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
}
