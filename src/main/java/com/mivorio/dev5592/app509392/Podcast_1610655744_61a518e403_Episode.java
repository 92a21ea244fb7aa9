/*
 * Shows one podcast episode from a shared playlist and drives its playback, streaming and
 * download. The activity binds to an audio service and a cache service in onStart and drops both
 * bindings and its three local broadcast receivers in onStop, and the service fields are null
 * while unbound, so nearly every method checks them first. Selecting a track goes through
 * showTrack, which sets currentTrack and refreshes labels, seek bar, cache status and menus.
 * playEpisode picks local play, cached play, streaming or a download from the item kind, the cache
 * state and the play-mode preference, while broadcasts keep the status text, progress bar, seek
 * bar and menus in step for the shown track's URI only.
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
 * Extends MivorioActivity and supplies the content view, toolbar colors, analytics labels and
 * parent lookup through the overrides near the end of the class.
 */
public class Podcast_1610655744_61a518e403_Episode extends MivorioActivity
{
	/**
	 * Gates the download entries in both the context menu and the options menu; it is private and
	 * nothing in this class assigns it, so it stays true.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * One checker shared by every instance; isParentReachable asks it whether the "material"
	 * parent can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Both service references come from the binders in the two ServiceConnection objects and are
	 * set back to null on disconnect and in onStop.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Set before bindService is called so onStart does not issue a second bind while one is still
	 * in flight; onStop clears each flag only when its service was bound.
	 */
	private boolean audioBindPending;
	private boolean cacheBindPending;
	/**
	 * Flipped by the blink runnable on each tick to alternate the current-time label between shown
	 * and hidden.
	 */
	private boolean timeLabelVisible;
	/**
	 * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex; showTrack uses it to
	 * name the activity in the analytics event.
	 */
	int contextId = -1;
	private int toolbarColor;
	/**
	 * Replaced by applyAccentColor, either with a color from the toolbar swatch or with a contrast
	 * color derived from the toolbar theme.
	 */
	private int accentColor = -536870913;
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen; -1 means none has been shown, and only
	 * showTrack and the saved-state restore in onCreate change it.
	 */
	private int currentTrack = -1;
	
	/**
	 * These four are captured in onCreateOptionsMenu and stay null until the menu exists, which is
	 * why every method that updates them checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private boolean showShareItem = true;
	/**
	 * Loaded from PodcastPreferences in each onStart; the play button and the context Play entry
	 * pass it to playEpisode, while the Stream entry always passes STREAM.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Posts the delayed status restore that follows a cache delete broadcast.
	 */
	private final Handler handler = new Handler();
	private boolean cacheBound;
	private ProgressBar downloadProgress;
	
	/**
	 * Looks the seek bar up lazily because onStop sets the field to null, so the first call after
	 * a restart finds the current view again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers the cache service's own status and falls back only when it reports NONE or the
	 * service is unbound. For example, a downloaded track that starts playing keeps DOWNLOADED in
	 * the status line instead of the PLAYING fallback.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallbackState)
	{
		CacheItem.CacheState cacheState = cacheService != null
				? cacheService.getStatus(uri)
				: CacheItem.CacheState.NONE;
		return cacheState != CacheItem.CacheState.NONE ? cacheState : fallbackState;
	}

	/**
	 * A value of -1 means no swatch color was given, so a contrast color is derived from the
	 * toolbar theme; if the theme attribute is missing the previous accent is kept. The result
	 * tints the play and pause icons and colors the time, status, track and date labels.
	 */
	private void applyAccentColor(int accentColor)
	{
		if (accentColor == -1)
		{
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, com.mivorio.dev5592.app509392.R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				int accentResId = ThemeUtils.getThemeColor(this, toolbarThemeId);
				accentColor = ThemeUtils.getContrastColor(accentResId);
				this.accentColor = accentColor;
			}
		}
		else
		{
			this.accentColor = accentColor;
		}

		// Each view may be absent from the inflated layout, so every lookup is null-checked before
		// it is tinted.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(this.accentColor);
		}
		TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
		{
			statusView.setTextColor(this.accentColor);
		}
		TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
		{
			timeTotalView.setTextColor(this.accentColor);
		}
		TextView trackView = (TextView)findViewById(R.id.track_text);
		if (trackView != null)
		{
			trackView.setTextColor(this.accentColor);
		}
		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (dateView != null)
		{
			dateView.setTextColor(this.accentColor);
		}
	}

	/**
	 * Starting the service before binding keeps it alive after this activity unbinds in onStop.
	 * When already bound, onServiceConnected will not fire again, so the seek bar is set up here
	 * directly.
	 */
	private void startAndBindAudio(Intent serviceIntent)
	{
		startService(serviceIntent);
		if (!audioBound)
		{
			audioBindPending = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}	
		else
		{
			setupSeekBar();
		}
	}

	/**
	 * Adds an entry only if its id is not already in the menu, so two branches that offer the same
	 * action leave a single entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResId)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(Menu.NONE, id, Menu.NONE, titleResId);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its own label from
	 * CacheItem.
	 */
	private void showCacheStatus(CacheItem.CacheState state)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if (state == CacheItem.CacheState.STOPPED ||
				state == CacheItem.CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * The bar stays visible only while progress is below max, so 50 of 100 shows it and 100 of 100
	 * hides it once the download has completed.
	 */
	private void showDownloadProgress(int progress, int max)
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Maps an audio-service state onto the buttons, seek bar, blinking time label and status text.
	 * Playing and Stopped prefer the cache status; Paused always shows PAUSED. Preparing shows
	 * buffering only for a remote item the cache has not stored, and it and any other state return
	 * without calling showCacheStatus.
	 */
	private void onPlaybackStateChanged(AudioService.PlaybackState state)
	{
		updateControlButtons(state == AudioService.PlaybackState.Playing);
		CacheItem.CacheState cacheState;
		if (state == AudioService.PlaybackState.Playing)
		{
			// setupSeekBar reads the live duration and position and starts the one-second progress
			// updater.
			setupSeekBar();
			stopTimeBlink();
			cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			startTimeBlink();
			cacheState = CacheItem.CacheState.PAUSED;
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			stopTimeBlink();
			cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
		}
		else
		{
			if (state == AudioService.PlaybackState.Preparing)
			{
				stopTimeBlink();
				if (playlist != null)
				{
					AudioItem playItem = playlist.getItem(currentTrack);
					if (playItem != null &&
						playItem.isRemote() &&
						(cacheService == null || !cacheService.isStored(playItem.uri)))
					{
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			return;
		}
		showCacheStatus(cacheState);
	}

	/**
	 * Persists a cache status for the URI, together with the playback position when the audio
	 * service is on the shown track, so a later visit can restore the seek bar there.
	 */
	private void saveCacheStatus(String uri, CacheItem.CacheState state)
	{
		if (uri != null && cacheService != null && playlist != null)
		{
			int position;
			if (isPlayingCurrent())
			{
				position = audioService.getPosition();
			}
			else
			{
				position = -1;
			}
			// A position of -1 means the audio service is not on this track, so only the status
			// is stored, without a position.
			if (position != -1)
			{
				cacheService.setProgressWithStatus(uri, position, state);
				return;
			}
			cacheService.setStatus(uri, state);
		}
	}

	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	/**
	 * Tries the cheapest source first: a local or downloaded file plays directly; a live stream or
	 * non-remote item does nothing; without the cache service only a toast appears; a cached file
	 * plays from the cache; STREAM mode streams; otherwise a download is started. Every play path
	 * sends a PLAY intent carrying the track index and the seek bar position, and records that
	 * position in the cache.
	 */
	private void playEpisode(PlayerType preferredMode)
	{
		// Nothing happens without a playlist or with an index the playlist rejects, such as the
		// initial -1.
		if (playlist == null || !playlist.isValidIndex(currentTrack))
		{
			return;
		}
		if (audioService != null)
		{
			// The playlist is handed over and activated first so that the TRACK_INDEX in the PLAY
			// intent refers to this playlist and not one the service held before.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem item = playlist.getItem(currentTrack);
		if (item == null)
		{
			return;
		}
		if (item.isLocalFile() || item.isDownloaded())
		{
			Intent svcIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			svcIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", currentTrack);
			svcIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			// The seek bar counts milliseconds, since showTrack sets its maximum to the item's
			// duration in seconds times 1000; a bar at 90000 asks the service to resume 90 seconds
			// in.
			int seekPos = getSeekPosition();
			svcIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPos);
			if (cacheService != null)
			{
				cacheService.setProgress(item.uri, seekPos);
			}
			showCacheStatus(CacheItem.CacheState.PLAYING);
			startAndBindAudio(svcIntent);
			return;
		}
		if (item.isLiveStream() || !item.isRemote())
		{
			return;
		}
		if (cacheService == null)
		{
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		if (cacheService.isStored(item.uri))
		{
			Intent svcIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			svcIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", currentTrack);
			svcIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			int seekPos = getSeekPosition();
			svcIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPos);
			cacheService.setProgress(item.uri, seekPos);
			CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
			// When the service already holds this file, the status follows what it is doing, so a
			// file it is still streaming shows STREAMING rather than PLAYING.
			if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
			{
				cacheState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
			}
			showCacheStatus(cacheState);
			startAndBindAudio(svcIntent);
			return;
		}
		if (preferredMode == PlayerType.STREAM)
		{
			Intent svcIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			svcIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", currentTrack);
			svcIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			int seekPos = getSeekPosition();
			svcIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPos);
			cacheService.setProgress(item.uri, seekPos);
			CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
			if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
			{
				// Here the default is STREAMING, switched to PLAYING only when the service is
				// already playing this file from local storage.
				cacheState = audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
			}
			showCacheStatus(cacheState);
			startAndBindAudio(svcIntent);
			return;
		}
		// A file already queued, downloading, downloaded or playing is not downloaded again.
		if (!isDownloadable(item.uri))
		{
			return;
		}
		String fileUri = item.uri;
		if (fileUri == null || fileUri.length() <= 0)
		{
			return;
		}
		if (!StorageUtils.isExternalStorageAvailable())
		{
			Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			return;
		}
		// The current position is saved before the download starts so playback can resume from it
		// once the file arrives; a false return from startDownload produces an error toast.
		cacheService.setProgress(item.uri, getSeekPosition());
		if (!cacheService.startDownload(fileUri, true))
		{
			Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist or item;
	 * isCurrentFile rejects empty strings, so broadcasts never match that case.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null)
			{
				return item.uri;
			}
		}
		return "";
	}

	private void updateCacheStatus(String uri)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState state = cacheService.getStatus(uri);
			showCacheStatus(state);
		}
	}

	/**
	 * Puts the seek bar and time label at the position the cache saved for this URI.
	 */
	private void restoreSeekProgress(String uri)
	{
		if (cacheService != null)
		{
			int progress = cacheService.getProgress(uri);
			// A saved progress of 0 or less shows the start of the track.
			if (getSeekBar() != null)
			{
				seekBar.setProgress(progress > 0 ? progress : 0);
				setCurrentTime(progress > 0 ? TimeFormatter.format(progress) : "0:00");
			}
		}
	}

	/**
	 * Besides swapping which button is visible, the same listener is put on the surrounding
	 * buttons view, so tapping that row pauses while playing and plays otherwise.
	 */
	private void updateControlButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * STREAMING, PAUSED and NONE all allow a download; without a bound cache service nothing is
	 * downloadable.
	 */
	private boolean isDownloadable(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		CacheItem.CacheState state = cacheService.getStatus(uri);
		return state != CacheItem.CacheState.QUEUED &&
			state != CacheItem.CacheState.DOWNLOADING &&
			state != CacheItem.CacheState.DOWNLOADED &&
			state != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Shows the item at trackIndex and makes it current. An index with no item returns before
	 * currentTrack changes, so the previous track stays on screen. The labels, status, seek bar
	 * and menus are then refreshed in turn, and the view is synced with whatever the audio service
	 * is doing.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist == null)
		{
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
		{
			return;
		}
		currentTrack = trackIndex;
		String title = item.title;
		String description = item.description;
		String pubDate = "";
		// A parsable date becomes a relative span against now, abbreviated and at minute
		// resolution; a date DateParser cannot read is shown as the raw text.
		if (item.date != null && item.date.length() > 0)
		{
			Date d = DateParser.parse(item.date);
			Date now = new Date();
			if (d != null)
			{
				long time = d.getTime();
				long now_time = now.getTime();
				pubDate = DateUtils.getRelativeTimeSpanString(time, now_time,
					DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				pubDate = item.date;
			}
		}
		TextView titleView = (TextView)findViewById(R.id.title_text);
		if (titleView != null)
		{
			titleView.setText(title);
		}
		TextView trackView = (TextView)findViewById(R.id.track_text);
		String trackText = null;
		if (currentTrack != -1 && playlist != null)
		{
			int playlistSize = playlist.size();
			// The shown number is one-based, so index 0 in a 12-item playlist formats as 1 of 12
			// through the x_of_y string.
			trackText = getString(R.string.x_of_y, currentTrack + 1, playlistSize);
		}
		if (trackText != null)
		{
			if (trackView != null)
			{
				trackView.setText(trackText);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else if (trackView != null)
		{
			trackView.setVisibility(View.GONE);
		}
		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (pubDate != null && pubDate.length() > 0)
		{
			if (dateView != null)
			{
				dateView.setText(pubDate);
				dateView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateView != null)
			{
				dateView.setVisibility(View.GONE);
			}
		}
		TextView descriptionView = (TextView)findViewById(R.id.description_text);
		if (descriptionView != null)
		{
			String descriptionText = description;
			if (descriptionText == null)
			{
				descriptionText = getString(R.string.no_description);
			}
			descriptionView.setText(descriptionText);
		}
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = (View)findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		String artistValue = "";
		if (artistValue.length() > 0)
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null)
			{
				artistText.setText(artistValue);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null)
			{
				artistText.setVisibility(View.GONE);
			}
		}
		String fileUri = item.uri;
		updateCacheStatus(fileUri);
		CacheItem.CacheState cacheState = getCacheState(fileUri);
		// Hides a progress bar left from another track unless this track is itself downloading.
		if (cacheState != CacheItem.CacheState.DOWNLOADING)
		{
			hideDownloadProgress();
		}
		int duration = item.duration;
		// The item duration is in seconds; 1800 seconds gives a seek bar maximum of 1800000
		// milliseconds and a total-time label from formatSeconds.
		if (duration > 0)
		{
			String timeText = TimeFormatter.formatSeconds(duration);
			setTotalTime(timeText);
			if (getSeekBar() != null)
			{
				seekBar.setMax(duration * 1000);
			}
		}

		// The saved position is restored when the track is shown, after the new maximum.
		restoreSeekProgress(fileUri);

		// The menu updates run before syncPlaybackState, which may then override the status text
		// with the live playback state.
		updateGotoTrackItem();
		refreshMenuItems();
		syncPlaybackState();
		
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, contextId) + ")", "Show Track", title);
	}

	/**
	 * The goto-track item is shown when the service plays this playlist and its current index
	 * differs from the shown track; the menu is invalidated only when the visibility actually
	 * changes.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem == null)
		{
			return;
		}
		boolean currentVisible = gotoTrackItem.isVisible();
		boolean wantVisible = audioService != null &&
			currentTrack != -1 &&
			isPlaylistActive() &&
			!isCurrentTrack();
		if (currentVisible != wantVisible)
		{
			gotoTrackItem.setVisible(wantVisible);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Receives local broadcasts from the audio service; registered in onStart and unregistered in
	 * onStop, so it only runs while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
    	String action = intent.getAction();
    	if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action))
    	{
    		String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
    		int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
    		AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
    		// A state change is applied only for player type 2, the type this activity sends, and
    		// only when the broadcast item is the playlist's current item and that item is the
    		// shown track; any other playback leaves this screen looking idle.
    		if (playerType == 2 &&
    			playlist != null &&
    			item != null &&
    			playlist.getCurrentIndex() == currentTrack &&
    			item.isSameAs(playlist.getCurrentItem()))
    		{
    			onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
    			// Once playback really starts the service's index may differ from the shown track,
    			// so the goto-track item is rechecked.
    			if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
    			{
    				updateGotoTrackItem();
    			}
    			return;
    		}
    		resetSeekBar();
    		updateControlButtons(false);
			stopTimeBlink();
    	}
    	else
    	if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action))
    	{
    		String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
    		// Position updates for other files are ignored; for the shown file the seek bar, time
    		// label and cached progress move together.
    		if (isCurrentFile(filename))
    		{
	    		int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
				if (getSeekBar() != null)
				{
					seekBar.setProgress(seekPosition);
					String timeText = TimeFormatter.format(seekPosition);
					setCurrentTime(timeText);
				}
				if (cacheService != null)
				{
					cacheService.setProgress(filename, seekPosition);
				}
			}
    	}
		else
		if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action))
		{
			int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
			// A track change for the track already shown, or of another playlist, does nothing,
			// which avoids redrawing and logging it twice.
			if (trackIndex != currentTrack && isPlaylistActive())
			{
				showTrack(trackIndex);
			}
		}
		else
		if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action))
		{
			// The error status is only shown while the audio service is bound.
			if (audioService != null)
			{
				showCacheStatus(CacheItem.CacheState.ERROR);
			}
		}
    }       
	}

	/**
	 * Pauses only when the service holds this playlist and is on the shown track. The cache status
	 * is marked PAUSED before the PAUSE intent is sent, so the status stored for the file matches
	 * the paused player.
	 */
	private void pausePlayback()
	{
		if (audioService != null)
		{
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				if (audioService.trackIndex == currentTrack)
				{
					if (cacheService != null)
					{
						cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
					}
					Intent svcIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
					startService(svcIntent);
				}
			}
		}
	}

	/**
	 * Falls back to 0 when the layout has no seek bar, so playback then starts at the beginning.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}

	private CacheItem.CacheState getCacheState(String uri)
	{
		if (cacheService != null)
		{
			return cacheService.getStatus(uri);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Pulls the current state from the service instead of waiting for a broadcast, using the same
	 * state mapping as onPlaybackStateChanged. When the service is on another playlist or track,
	 * the screen shows the play button and a steady time label.
	 */
	private void syncPlaybackState()
	{
		if (isPlayingCurrent())
		{
			boolean isPlaying = audioService.isPlaying();
	    	updateControlButtons(isPlaying);
			AudioService.PlaybackState state = audioService.getState();
			CacheItem.CacheState cacheState;
			if (state == AudioService.PlaybackState.Playing)
			{
				setupSeekBar();
				stopTimeBlink();
				cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
				cacheState = CacheItem.CacheState.PAUSED;
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				stopTimeBlink();
				cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
			}
			else
			{
				if (state == AudioService.PlaybackState.Preparing)
				{
					stopTimeBlink();
					if (playlist != null)
					{
						AudioItem playItem = playlist.getItem(currentTrack);
						if (playItem != null)
						{
							if (playItem.isRemote() &&
								(cacheService == null ||
								cacheService.isStored(playItem.uri) == false))
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				return;
			}
			showCacheStatus(cacheState);
		}
		else
		{
			updateControlButtons(false);
			stopTimeBlink();
		}
	}

	/**
	 * Empty or null URIs never match, even though getCurrentFile also returns an empty string when
	 * there is no item.
	 */
	private boolean isCurrentFile(String uri)
	{
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()));
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setTotalTime(String timeText)
	{
		if (timeTotalText == null)
		{
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null)
		{
			timeTotalText.setText(timeText);
		}
	}

	/**
	 * View references filled lazily by the helper methods; onStop resets statusText and seekBar so
	 * the next lookup finds the views again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	/**
	 * Becomes true only once onServiceConnected obtains a non-null service reference, and goes
	 * back to false on disconnect or in onStop.
	 */
	private boolean audioBound;

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu to the stored items while the menu
	 * is open, invalidating it only if at least one item changed. Without the cache service or a
	 * playlist all three download items are hidden.
	 */
	private void refreshMenuItems()
	{
		boolean needsInvalidate = false;
		if (cacheService != null && playlist != null)
		{
			String file = getCurrentFile();
			AudioItem playlistItem = playlist.getItem(currentTrack);
			// Download and cancel apply only to remote items the cache has not stored; delete
			// applies to remote items the cache has stored.
			boolean canManageDownload = playlistItem != null &&
				playlistItem.isRemote() &&
				!cacheService.isStored(file);
			if (downloadItem != null)
			{
				boolean wantVisible = canManageDownload && isDownloadable(file);
				if (downloadItem.isVisible() != wantVisible)
				{
					downloadItem.setVisible(wantVisible);
					needsInvalidate = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean wantVisible = canManageDownload && isDownloading(file);
				if (cancelDownloadItem.isVisible() != wantVisible)
				{
					cancelDownloadItem.setVisible(wantVisible);
					needsInvalidate = true;
				}
			}
			if (deleteItem != null)
			{
				boolean wantVisible = playlistItem != null && playlistItem.isRemote() && cacheService.isStored(getCurrentFile());
				if (deleteItem.isVisible() != wantVisible)
				{
					deleteItem.setVisible(wantVisible);
					needsInvalidate = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				needsInvalidate = true;
			}
		}
		if (needsInvalidate)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private boolean isDownloading(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		return cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * True when the playlist's own current index is the shown track; after onServiceConnected the
	 * playlist may be the service's object, so this tracks the service's position.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == currentTrack;
	}

	/**
	 * True when the bound audio service is working on this playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isQueuedOrDownloading(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		CacheItem.CacheState state = cacheService.getStatus(uri);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Requires the service to hold this playlist and to be positioned on the shown track; most
	 * playback controls in this class check this first.
	 */
	private boolean isPlayingCurrent()
	{
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == currentTrack;
	}

	/**
	 * Kept as fields so updateControlButtons can put these same listener instances on the buttons
	 * view.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			playEpisode(playerMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast_1610655744_61a518e403");		
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			pausePlayback();
		}		
	}

	private void setCurrentTime(String timeText)
	{
		if (timeCurrentText == null)
		{
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null)
		{
			timeCurrentText.setText(timeText);
		}
	}

	// Blinks the current time label while playback is paused.
	private void startTimeBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Forces the time label visible so stopping mid-blink never leaves it hidden; nothing happens
	 * until the time label has been looked up.
	 */
	private void stopTimeBlink()
	{
		if (blinkTimer != null && timeCurrentText != null)
		{
			blinkTimer.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick applies the current flag and then flips it, so the label alternates visible and
	 * invisible for as long as the timer runs.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentText != null)
			{
				if (timeLabelVisible == true)
				{
					timeCurrentText.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentText.setVisibility(View.INVISIBLE);
				}
				timeLabelVisible = !timeLabelVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. The seek bar and time update only when the
	 * service is on the shown track; position 65000 becomes the text from
	 * TimeFormatter.format(65000). Rescheduling stops once playback is no longer playing, when
	 * onStop clears the seek bar, or when the service is unbound.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar == null)
			{
				return;
			}
			if (audioService == null)
			{
				return;
			}
			if (audioService.isPlaying() ||
				audioService.isPaused())
			{
				boolean isPlaylistMatch = playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isMatch = isPlaylistMatch &&
					audioService.trackIndex == currentTrack;
				if (isMatch)
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						String timeText = TimeFormatter.format(seekPosition);
						setCurrentTime(timeText);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying())
				{
					// Posting through the seek bar ties the callback to the view; setupSeekBar
					// restarts the loop whenever playback is seen to be running.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Once the cache service connects, the shared cache file is selected and this podcast's cache
	 * is loaded, in that order. The status of the shown track is then refreshed, and its saved
	 * position restored unless the audio service is playing it, in which case setupSeekBar owns
	 * the seek bar.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder svcBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) svcBinder.serviceReference.get();
			cacheBound = true;
			if (cacheService != null)
			{
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadCache("Podcast_1610655744_61a518e403_cache.dat");
				if (playlist != null)
				{
					AudioItem task = playlist.getItem(currentTrack);
					if (task != null)
					{
						updateCacheStatus(task.uri);
						boolean isPlaybackMatch = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.trackIndex == currentTrack;
						if (!isPlaybackMatch)
						{
							restoreSeekProgress(task.uri);
						}
					}
					refreshMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

    /**
     * Reconciles playlists when the audio service connects. A matching service playlist replaces
     * the local one; a different one is replaced by ours only while it is not preparing, playing
     * or paused, so other playback is not cut off. With no local playlist the activity adopts the
     * service's playlist and shows its current track.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
	{
	    @Override
	    public void onServiceConnected(ComponentName arg0, IBinder arg1)
	    {
	    	ServiceBinder svcBinder = (ServiceBinder) arg1;
	    	audioService = (AudioService) svcBinder.serviceReference.get();
	    	if (audioService == null)
	    	{
	    		return;
	    	}
	    	audioBound = true;
			setupSeekBar();

	    	if (playlist != null)
	    	{
		    	Playlist servicePlaylist = audioService.getPlaylist();
		    	if (servicePlaylist != null && 
		    		servicePlaylist.size() != 0)
		    	{
		    		if (playlist.isSamePlaylist(servicePlaylist))
		    		{
		    			// Taking the service's object shares its current index and state, which
		    			// isCurrentTrack and the receivers rely on.
		    			playlist = servicePlaylist;
		    		}
					else
					if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
						servicePlaylist.state != AudioService.PlaybackState.Playing &&
						servicePlaylist.state != AudioService.PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// Restarts the blinking time label when the shown track is the one the service has
				// paused.
				if (audioService != null &&
					playlist.getCurrentIndex() == currentTrack &&
					audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (currentItem.isSameAs(serviceItem))
						{
							startTimeBlink();
						}
					}
				}
	    	}
	    	else
	    	{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0)
				{
					int activityFragment = audioService.getPlayerType();
					if (activityFragment == 2)
					{
						// The service playlist is adopted only when it was started for player type
						// 2 and names this activity class, either exactly or through the
						// class-name fragment.
						String className = getClass().getName();
						if (className.equals(servicePlaylist.activityClassName) ||
							className.contains(servicePlaylist.classNameFragment))
						{
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
	    	}
	    }

		@Override
	    public void onServiceDisconnected(ComponentName arg0)
	    {
	    	audioBound = false;
	    	audioService = null;
	    }
	};

	/**
	 * Sets the seek bar and time label back to zero for a stopped or unrelated playback.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always re-finds the seek bar and, when the audio service is bound, fills it from the live
	 * player if it is prepared on the shown track, or otherwise from the cached progress. It then
	 * installs the touch listener and updates the buttons; without a bound service it does nothing
	 * further.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isPlaylistMatch = playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isMatch = isPlaylistMatch &&
				audioService.trackIndex == currentTrack;
			String timeText;
			if (audioService.isPrepared() == true &&
				isMatch)
			{ 
				// getDuration and getPosition are in milliseconds here, matching the millisecond
				// maximum set by showTrack.
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
				if (seekPosition > 0)
				{
					seekBar.setProgress(seekPosition);
					timeText = TimeFormatter.format(seekPosition);
				}
				else
				{
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTime(timeText);
				int duration = audioService.getDuration();
				if (duration > 0)
				{
					timeText = TimeFormatter.format(duration);
				}
				else
				{
					timeText = "0:00";
				}
				setTotalTime(timeText);
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				String file = null;
				if (playlist != null)
				{
					AudioItem task = playlist.getItem(currentTrack);
					if (task != null)
					{
						file = task.uri;
					}
				}
				if (cacheService != null && file != null)
				{
					int progress = cacheService.getProgress(file);
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						timeText = TimeFormatter.format(progress);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			// Only user drags act: the service seeks only when it is on the shown track, but the
			// new position is always saved in the cache, so the next play starts there through
			// getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
				{
					if (fromTouch == false)
					{
						return;
					}
					if (audioService != null)
					{
						boolean isPlaylistMatch = playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isMatch = isPlaylistMatch &&
							audioService.trackIndex == currentTrack;
						if (isMatch)
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
						if (cacheService != null)
						{
							cacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
			
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
			
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}			
			});
			boolean isPlaying = audioService.isPlaying() && isMatch;
			updateControlButtons(isPlaying);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1610655744_61a518e403_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Parent candidates come from the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Handles the context menu ids 11 to 19 built in onCreateContextMenu; each cache action calls
	 * the bound service directly, or falls back to an explicit service intent when the cache
	 * service is not bound. Unknown ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case 11:
			{
				if (playlist == null)
				{
					return true;
				}
				AudioItem task = playlist.getItem(currentTrack);
				if (task == null)
				{
					return true;
				}
				// A fresh request code keeps this pending intent from matching one created earlier
				// for another track, because Android treats pending intents with equal intents and
				// request codes as the same.
				int playRequestCode = RequestCodes.next();
				PendingIntent autoplayIntent = Podcast_1610655744_61a518e403.buildPlayPendingIntent(
					this, playlist, currentTrack, task.title, playRequestCode);
				if (cacheService != null)
				{
					// The autoplay pending intent is handed to the cache service, which can fire
					// it when the download finishes to start playback.
					cacheService.downloadFile(getCurrentFile(), false, true, autoplayIntent);
				}
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", autoplayIntent);
					startService(downloadIntent);
				}
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast_1610655744_61a518e403");
				break;
			}
			case 12:
			{
				if (cacheService != null)
				{
					cacheService.startDownload(getCurrentFile(), false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			}
			case 13:
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				break;
			}
			case 14:
			{
				// Stream ignores the saved play mode and always passes STREAM.
				playEpisode(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast_1610655744_61a518e403");
				break;
			}
			case 15:
			{
				playEpisode(playerMode);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast_1610655744_61a518e403");
				break;
			}
			case 16:
			{
				if (isPlayingCurrent())
				{
					pausePlayback();
				}
				break;
			}
			case 17:
			{
				if (isPlaylistActive())
				{
					Intent svcIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(svcIntent);
				}
				break;
			}
			// Rewind sends the service back to 0 and clears the saved progress of the playlist's
			// current item, the one actually playing; the seek bar is reset only if that is also
			// the shown track.
			case 18:
			{
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (cacheService != null)
					{
						if (playlist != null)
						{
							AudioItem task = playlist.getCurrentItem();
							if (task != null)
							{
								cacheService.setProgress(task.uri, 0);
							}
						}
					}
					if (getSeekBar() != null)
					{
						if (isPlayingCurrent())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			}
			case 19:
			{
				if (cacheService != null)
				{
					cacheService.deleteFile(getCurrentFile());
				}
				else
				{
					Intent deleteIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	/**
	 * Builds the controls and wires the buttons; displaying the track happens in onStart, which
	 * runs after this and shows currentTrack or the intent's TRACK_INDEX.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1610655744_61a518e403_activity_title);

		// The episode controls are inflated into the stub; if inflation yields no view the stub is
		// hidden so no empty space remains.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(com.mivorio.dev5592.app509392.R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(com.mivorio.dev5592.app509392.R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons for the context menu makes a long press open the play,
			// download and seek menu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(com.mivorio.dev5592.app509392.R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(com.mivorio.dev5592.app509392.R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (contextId == -1)
		{
			contextId = AppUtils.getActivityIndex(this,
				"com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403");
		}

		if (savedInstanceState != null)
		{
			// The index saved by onSaveInstanceState comes back here, and because it is no longer
			// -1 onStart shows that track again.
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1)
			{
				showTrack(currentTrack);
			}
		}
		if (playlist != null && currentTrack == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1610655744_61a518e403_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing -1 makes applyAccentColor derive the accent from the toolbar theme until a
		// swatch arrives.
		applyAccentColor(-1);
	}
	
	/**
	 * Offers actions based on the shown item and service states. A remote item not yet cached gets
	 * download, cancel, stream, pause and stop entries as they apply; any other item gets play,
	 * pause and stop. Rewind appears once the seek bar is past zero and Delete once the cache has
	 * the file.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
		{
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService != null && playlist != null)
		{
			AudioItem task = playlist.getItem(currentTrack);
			if (task != null && task.isRemote() && !cacheService.isStored(getCurrentFile()))
			{
				if (downloadEnabled && isDownloadable(getCurrentFile()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String fileName = getCurrentFile();
				CacheItem.CacheState cacheState;
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean isStreamable =
					cacheService != null &&
					(cacheState = cacheService.getStatus(fileName)) != CacheItem.CacheState.STREAMING &&
					cacheState != CacheItem.CacheState.DOWNLOADING &&
					cacheState != CacheItem.CacheState.DOWNLOADED &&
					cacheState != CacheItem.CacheState.PLAYING &&
					cacheState != CacheItem.CacheState.PAUSED;
				if (isStreamable)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrent() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			if (audioService == null)
			{
				// With no service, isPlayingCurrent is false, so the first operand short-circuits,
				// only Play is added, and audioService is never dereferenced.
				if (isPlayingCurrent() == false || audioService.isPlaying() == false)
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else
			{
				if (isPlayingCurrent() == false || audioService.isPlaying() == false)
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrent() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isStored(getCurrentFile()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Inflates the options menu and keeps the items whose visibility later changes; the share item
	 * is pinned to the action bar with its icon, or removed when sharing is off.
	 */
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) 
			{
				shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() 
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops the blink timer so its runnable no longer touches the time label of a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}

	/**
	 * A relaunch brings the playlist manager's current playlist when there is one, and a
	 * TRACK_INDEX of -1 keeps the track already shown.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			Playlist intentPlaylist = Podcast_1610655744_61a518e403_PlaylistManager.getCurrentPlaylist();
			if (intentPlaylist != null)
			{
				playlist = intentPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}
	
	/**
	 * Handles the options menu actions; goto, rewind and stop act on the service's position in
	 * this playlist, while download, cancel and delete act on the shown file.
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				int errorTextId;
				if (playlist != null)
				{
					// The playlist's current index follows the service after onServiceConnected,
					// so this jumps to the track being played; -1 instead produces the
					// no-current-track toast.
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1)
					{
						showTrack(trackIndex);
						return true;
					}
					else
					{
						errorTextId = R.string.no_current_track;
					}
				}
				else
				{
					errorTextId = R.string.error_no_playlist;
				}
				Toast.makeText(this, errorTextId, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.cancel_download:
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
			case R.id.delete:
			{
				if (cacheService != null)
				{
					cacheService.deleteFile(getCurrentFile());
				}
				else
				{
					intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			}
			case R.id.download:
			{
				if (cacheService != null)
				{
					cacheService.startDownload(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.preferences:
			{	
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
			case R.id.rewind:
			{
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (cacheService != null)
					{
						if (playlist != null)
						{
							AudioItem task = playlist.getCurrentItem();
							if (task != null)
							{
								cacheService.setProgress(task.uri, 0);
							}
						}
					}
					if (getSeekBar() != null)
					{
						if (isPlayingCurrent())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}
			case R.id.share:
			{
				String shareText = "";
				String shareTitle = getTitle().toString();
				if (playlist != null)
				{
					AudioItem task = playlist.getItem(currentTrack);
					if (task != null)
					{
						String title = task.title;
						String author = task.artist;
						String album = task.album;
						String releaseDate = task.date;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = releaseDate != null && releaseDate.length() > 0;
						// The share text is the title, an optional parenthesized list, then the
						// URI. With author A, no album and a parsable date, title T becomes T (A,
						// date) followed by the URI; with only an album it becomes T (album)
						// followed by the URI. An unparsable date is left out.
						if (hasAuthor || hasAlbum || hasDate)
						{
							title += " (";
							if (hasAuthor)
							{
								title += author;
								if (hasAlbum)
								{
									title += ", " + album;
								}
								if (hasDate)
								{
									Date date = DateParser.parse(releaseDate);
									if (date != null)
									{
										long time = date.getTime();
										String date_text = DateUtils.formatDateTime(this, time,
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										title += ", " + date_text;
									}
								}
							}
							else
							if (hasAlbum)
							{
								title += album;
								if (hasDate)
								{
									Date date = DateParser.parse(releaseDate);
									if (date != null)
									{
										long time = date.getTime();
										String date_text = DateUtils.formatDateTime(this, time,
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										title += ", " + date_text;
									}
								}
							}
							else
							if (hasDate)
							{
								Date date = DateParser.parse(releaseDate);
								if (date != null)
								{
									long time = date.getTime();
									String date_text = DateUtils.formatDateTime(this, time,
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									title += date_text;
								}
							}
							title += ")";
						}
						shareText = title;
						shareText += " ";
						shareText += task.uri;
					}
					shareTitle = shareText;
				}
				// The assembled text is wrapped in the listening_to string and offered to any app
				// that accepts plain text.
				String text = getString(R.string.listening_to, shareTitle);
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				return true;
			}
			case R.id.stop:
			{
				if (isPlaylistActive())
				{
					Intent svcIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(svcIntent);
				}
				return true;
			}
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Recomputes visibility each time the menu is prepared. Goto-track shows when the service
	 * plays this playlist and its current index is a different track. The download, cancel and
	 * delete items follow the cached-file rules, and are all hidden when downloads are off or the
	 * cache service or playlist is missing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean wantVisible = false;
				int currentTrackIndex = playlist.getCurrentIndex();
				if (isSamePlaylist)
				{
					if (currentTrackIndex != -1 && currentTrackIndex != currentTrack)
					{
						wantVisible = true;
					}
				}
				gotoTrackItem.setVisible(wantVisible);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled == false || cacheService == null || playlist == null)
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		else
		{
			String file = getCurrentFile();
			AudioItem playlistItem = playlist.getItem(currentTrack);
			boolean canManageDownload = playlistItem != null &&
				playlistItem.isRemote() &&
				!cacheService.isStored(file);
			if (downloadItem != null)
			{
				downloadItem.setVisible(canManageDownload && isDownloadable(file));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(canManageDownload && isQueuedOrDownloading(file));
			}
			if (deleteItem != null)
			{
				// Delete is offered only for remote items when the cache holds the file.
				deleteItem.setVisible(playlistItem != null && playlistItem.isRemote() && cacheService.isStored(getCurrentFile()));
			}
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

	/**
	 * Only the track index is saved; the playlist is fetched again from the playlist manager in
	 * onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("Track", currentTrack);
	}

	/**
	 * Finds the playlist and shows a track, reads the play mode, binds both services, registers
	 * the three receivers and prepares the seek bar. The seek bar step does little until the audio
	 * service connects, and onServiceConnected calls setupSeekBar again.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if (playlist == null)
		{
			playlist = Podcast_1610655744_61a518e403_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			if (currentTrack != -1)
			{
				showTrack(currentTrack);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						showTrack(trackIndex);
					}
				}
			}
		}
		playerMode = PodcastPreferences.getPlayMode(this);
		if (audioBound == false)
		{
			if (audioBindPending == false)
			{
				audioBindPending = true;
				// The audio service is only bound here, with auto-create; it is started separately
				// once playback begins through startAndBindAudio.
				Intent insertServiceIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class);
				insertServiceIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
				bindService(insertServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}	
		}
		if (cacheBound == false)
		{
			if (cacheBindPending == false)
			{
				cacheBindPending = true;
				Intent cacheServiceIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				// The cache service is both started and bound, and the important flag raises its
				// priority while this activity is bound.
				startService(cacheServiceIntent);
				bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		}
		else
		{
			// When the cache binding survived, the cache files are reloaded here because
			// onServiceConnected will not run again.
			if (cacheService != null)
			{
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadCache("Podcast_1610655744_61a518e403_cache.dat");
			}
		}

		// Each receiver is created only when null; onStop nulls them, so a restart registers fresh
		// ones and none is registered twice.
		if (audioReceiver == null)
		{
			IntentFilter svcFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
			svcFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
			svcFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
			svcFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
			svcFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
			svcFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, svcFilter);
			}
		}
		
		if (downloaderReceiver == null)
		{
			IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
			}
		}
		setupSeekBar();
	}

	/**
	 * Reacts to cache service broadcasts; apart from LOADED, each action acts only when its URI is
	 * the shown file, refreshing the status text and menu items for it.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
				// Either the shared cache file or this podcast's own cache file finishing loading
				// can change what is stored, so the menu items are recomputed.
				if (filename != null &&
					(filename.equals("audio_cache.dat") || filename.equals("Podcast_1610655744_61a518e403_cache.dat")))
				{
					refreshMenuItems();
				}
			}
			else
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String cacheUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (cacheUri != null && cacheUri.length() > 0)
				{
					if (cacheUri.equals(getCurrentFile()))
					{
						refreshMenuItems();
					}
				}
			}
			else
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String cacheUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (cacheUri != null && cacheUri.length() > 0)
				{
					if (cacheUri.equals(getCurrentFile()))
					{
						hideDownloadProgress();
						refreshMenuItems();
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);
						// The DOWNLOADED status is saved with the current playback position when
						// the service is on this track.
						saveCacheStatus(cacheUri, CacheItem.CacheState.DOWNLOADED);
					}
				}
			}
			else
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action))
			{
				String cacheUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (cacheUri != null && cacheUri.length() > 0)
				{
					if (cacheUri.equals(getCurrentFile()))
					{
						setStatusMessage(context.getString(R.string.status_deleted));
						// The deleted message stays up for 4500 ms, then the status returns to
						// PLAYING or PAUSED when the service is in that state, or otherwise to the
						// cache's stored status.
						if (handler != null)
						{
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											showCacheStatus(CacheItem.CacheState.PLAYING);
										}
										else
										if (audioService.isPaused())
										{
											showCacheStatus(CacheItem.CacheState.PAUSED);
										}
										else
										if (cacheService != null)
										{
											showCacheStatus(cacheService.getStatus(getCurrentFile()));
										}
									}
									else
									if (cacheService != null)
									{
										showCacheStatus(cacheService.getStatus(getCurrentFile()));
									}
									refreshMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast_1610655744_61a518e403_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String cacheUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (cacheUri != null && cacheUri.length() > 0)
				{
					if (cacheUri.equals(getCurrentFile()))
					{
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						refreshMenuItems();
					}
				}
			}
			else
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action))
			{
				String cacheUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (cacheUri != null && cacheUri.length() > 0)
				{
					if (cacheUri.equals(getCurrentFile()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheStatus(CacheItem.CacheState.ERROR);
						}
						refreshMenuItems();
					}
				}
			}
			else
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE carries its URI in the FILE extra rather than FROM_URI, and the
				// status as an enum name that valueOf turns back into a CacheState.
				String cacheUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				if (cacheUri != null && cacheUri.length() > 0)
				{
					if (cacheUri.equals(getCurrentFile()))
					{
						String newStateName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
						if (newStateName != null)
						{
							CacheItem.CacheState newState = CacheItem.CacheState.valueOf(newStateName);
							showCacheStatus(newState);
							refreshMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to downloader broadcasts for the shown file, driving the progress bar and byte counts
	 * and restoring the status when a download is cancelled or fails.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String downloadUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0)
				{
					if (downloadUri.equals(getCurrentFile()))
					{
						long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0L);
						// With a known total, the text shows bytes so far of the total and the bar
						// gets both values in progress units; a total of 0 means unknown, so only
						// the byte count is shown and the bar is left as it was.
						if (totalBytes > 0L)
						{
							setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
							showDownloadProgress(TimeFormatter.toProgressUnits(progressBytes),
								TimeFormatter.toProgressUnits(totalBytes));
						}
						else
						{
							setStatusMessage(TimeFormatter.formatBytes(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
						}
						refreshMenuItems();
					}
				}
			}
			else
			if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String downloadUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0)
				{
					if (downloadUri.equals(getCurrentFile()))
					{
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						refreshMenuItems();
					}
				}
			}
			else
			if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action))
			{
				String downloadUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0)
				{
					if (downloadUri.equals(getCurrentFile()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheStatus(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						refreshMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * A vibrant color of -1 leaves the control and header backgrounds unchanged; the light accent
	 * goes to applyAccentColor, where -1 falls back to the theme-derived color.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int lightAccentColor)
	{
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			LinearLayout controlsLayout = (LinearLayout)
				findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headLayout = (LinearLayout)
				findViewById(R.id.episode_header);
			if (headLayout != null)
			{
				headLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyAccentColor(lightAccentColor);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Releases everything onStart acquired. Bindings are dropped and their pending flags cleared
	 * so the next onStart binds again, the receivers are unregistered and nulled, and the cached
	 * seek bar and status views are cleared, which also stops the progress updater.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Runs before the unbind below, while cacheService still refers to the bound service.
		AudioCacheService.requestSaveCache(this, cacheService);
			
		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}
}
