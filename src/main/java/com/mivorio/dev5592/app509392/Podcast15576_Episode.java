/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stream, download,
 * delete, rewind or seek it. In onStart the activity binds to an audio playback service and an
 * audio cache service, and it registers three local broadcast receivers that feed playback state,
 * download progress and cache status back into the screen; onStop undoes all of this. loadTrack
 * fills the views for the chosen trackIndex and then runs the status, progress, menu and playback
 * refresh helpers. Most helpers compare the bound service's playlist and track index with this
 * activity's own to decide whether to show live service state or the progress saved in the cache.
 * Most views are looked up on first use and kept in fields, and onStop clears the status and seek
 * bar references so they are looked up again.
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
 * The service fields stay null until the matching ServiceConnection reports a connection, and they
 * return to null on disconnect or in onStop, so each helper checks them before use.
 */
public class Podcast15576_Episode extends MivorioActivity
{
	/**
	 * True once a bind to the audio service has been asked for, even before it connects; with
	 * audioConnected it keeps onStart from binding twice, and onStop clears both.
	 */
	private boolean audioBindRequested;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean audioConnected;
	/**
	 * Plays the same role for the cache service as audioBindRequested does for the audio service,
	 * paired with cacheBound.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	/**
	 * -1 means not yet looked up; onCreate resolves it, and loadTrack uses it to build the
	 * analytics event name.
	 */
	int sourceId = -1;
	/**
	 * -1 means no episode is loaded. loadTrack changes it only when the playlist has an item at
	 * the new index, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * When true, onCreateOptionsMenu shows the share item as an action; when false it removes the
	 * item.
	 */
	private boolean shareEnabled = true;
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView statusText;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	/**
	 * Flipped after every blink tick, so consecutive ticks alternately show and hide the current
	 * time text.
	 */
	private boolean blinkVisible;
	/**
	 * Each tick toggles the visibility of the current time text. startBlink forces the text
	 * visible right after starting the timer, while stopBlink only stops the timer and leaves the
	 * visibility the last tick set.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (timeCurrentText != null)
			{
				if (blinkVisible)
				{
					timeCurrentText.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentText.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * The default tint, which applyToolbarColor replaces with a theme contrast color or with the
	 * toolbar swatch's title color.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * Read again from the preferences on every onStart; the play button and context item 15 pass
	 * it to playTrack.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Created when the activity is constructed; used only to delay the status reset after a cached
	 * file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Static, so all instances of this activity share one checker.
	 */
	private static ParentChecker parentHelper = new ParentChecker();
	private static boolean downloadsEnabled = true;
	
	/**
	 * Looks the view up once and keeps it; the result is null if the layout has no seek bar.
	 * Callers that get a non-null result may then use the seekBar field directly, because this
	 * method has already set it.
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
	 * Skips an id that is already in the menu, so each id is added at most once. All items use
	 * group 0 and order 0, so they appear in the order they are added.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(0, id, 0, titleId);
		}
	}
	
	
	/**
	 * Returns NONE while the cache service is unbound, and resolveCacheState treats NONE as having
	 * no cache information.
	 */
	private CacheItem.CacheState getCacheState(String file)
	{
		return cacheService != null ? cacheService.getStatus(file) : CacheItem.CacheState.NONE;
	}
	
	
	/**
	 * A null or empty name never matches, so an empty broadcast file name cannot match the empty
	 * string that getCurrentFile returns when nothing is loaded.
	 */
	private boolean isCurrentFile(String currentFile)
	{
		return (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile()));
	}
	
	
	/**
	 * False while the cache is unbound. Any state other than the four listed, NONE included,
	 * allows a download.
	 */
	private boolean canDownload(String file)
	{
		if (cacheService == null) return false;
		
		CacheItem.CacheState cacheState = cacheService.getStatus(file);
		return (cacheState != CacheItem.CacheState.QUEUED &&
				cacheState != CacheItem.CacheState.DOWNLOADING &&
				cacheState != CacheItem.CacheState.DOWNLOADED &&
				cacheState != CacheItem.CacheState.PLAYING);
	}
	
	
	/**
	 * Returns the uri of the item at trackIndex, or an empty string when there is no playlist or
	 * no item at that index.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem episode = playlist.getItem(trackIndex);
			if (episode != null)
			{
				return episode.uri;
			}
		}
		
		return "";
	}
	
	
	/**
	 * Does nothing while the cache service is unbound, leaving the previous status text in place.
	 */
	private void updateStatus(String fileName)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState cacheState = cacheService.getStatus(fileName);
			setStatusState(cacheState);
		}
	}
	
	
	/**
	 * Compares against the playlist's own current index, not the service's track index.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	
	/**
	 * True when the service holds the same playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	
	/**
	 * Requires the same playlist and the same track index in the service. It is also true while
	 * the service is paused or stopped on this track, so callers that need actual playback also
	 * check isPlaying.
	 */
	private boolean isCurrentPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
	}
	
	
	private boolean isDownloading(String file)
	{
		if (cacheService == null) return false;
		
		CacheItem.CacheState cacheState = cacheService.getStatus(file);
		return cacheState == CacheItem.CacheState.DOWNLOADING;
	}
	
	
	private boolean isQueuedOrDownloading(String file)
	{
		if (cacheService == null) return false;
		
		CacheItem.CacheState cacheState = cacheService.getStatus(file);
		return (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING);
	}
	
	
	/**
	 * Looks the progress bar up on first use; does nothing if the layout has no such view.
	 */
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
	
	
	/**
	 * A saved progress of 0 or less shows the start of the track.
	 */
	private void restoreProgress(String fileName)
	{
		if (cacheService != null)
		{
			int progress = cacheService.getProgress(fileName);
			if (getSeekBar() != null)
			{
				seekBar.setProgress(progress > 0 ? progress : 0);
				String timeString = progress > 0 ? TimeFormatter.format(progress) : "0:00";
				setCurrentTime(timeString);
			}
		}
	}
	
	
	/**
	 * STOPPED and READY clear the text; every other state shows its label from the enum.
	 */
	private void setStatusState(CacheItem.CacheState cacheState)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null)
		{
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}
	
	
	/**
	 * Used for free text such as buffering, download progress and errors; the next setStatusState
	 * call replaces it.
	 */
	private void setStatusMessage(String s)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null)
		{
			statusText.setText(s);
		}
	}
	
	
	/**
	 * The item is shown when the service is bound, a track is loaded, the service holds this
	 * playlist and the playlist's current index is another track. The menu is invalidated only
	 * when visibility actually changes, which avoids a redraw on every call.
	 */
	private void updateMenuItems()
	{
		if (gotoCurrentItem != null)
		{
			boolean visible = gotoCurrentItem.isVisible();
			boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			
			if (visible != newVisible)
			{
				gotoCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	
	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu to the download, cancel and delete
	 * items, but invalidates the options menu only if at least one item changed.
	 */
	private void refreshCacheState()
	{
		boolean needInvalidateMenu = false;
		
		if (cacheService != null && playlist != null)
		{
			// see whether the current file is in cache
			String fileName = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Remote here means a network item not yet stored in the cache. Download and cancel
			// depend on it.
			boolean remote = item != null && item.isRemote() && !cacheService.isStored(fileName);
			
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean newVisible = remote && canDownload(fileName);
				if (visible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					needInvalidateMenu = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = remote && isDownloading(fileName);
				if (visible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					needInvalidateMenu = true;
				}
			}
			
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				// Delete is offered only for a remote item whose file is already stored in the
				// cache.
				boolean newVisible = item != null && item.isRemote() && cacheService.isStored(getCurrentFile());
				if (visible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					needInvalidateMenu = true;
				}
			}
		}
		else
		{
			// Without a cache service or a playlist, all three items are hidden.
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				needInvalidateMenu = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				needInvalidateMenu = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				needInvalidateMenu = true;
			}
		}
		
		if (needInvalidateMenu)
		{
			supportInvalidateOptionsMenu();
		}
	}
	
	
	/**
	 * Looks the view up on first use; the text is dropped if the layout has no such view.
	 */
	private void setCurrentTime(String time)
	{
		if (timeCurrentText == null)
		{
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeCurrentText != null)
		{
			timeCurrentText.setText(time);
		}
	}
	
	
	/**
	 * Looks the total-time view up on first use, like setCurrentTime.
	 */
	private void setTotalTime(String time)
	{
		if (timeTotalText == null)
		{
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		
		if (timeTotalText != null)
		{
			timeTotalText.setText(time);
		}
	}
	
	
	private void stopBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}
	
	
	/**
	 * Does nothing until timeCurrentText has been found, for example by setCurrentTime, so the
	 * timer does not start before the view exists.
	 */
	private void startBlink()
	{
		if (blinkTimer != null && timeCurrentText != null)
		{
			blinkTimer.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * With playing true, the pause button shows and the whole buttons area acts as pause; with
	 * false, the play button shows and the area acts as play.
	 */
	private void updateControls(boolean playing)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	
	/**
	 * startService delivers the intent's action to the service. Binding happens only when the
	 * service is not connected. When it is connected, setupSeekBar refreshes the bar at once;
	 * otherwise onServiceConnected calls setupSeekBar later.
	 */
	private void startAndBind(Intent intent)
	{
		startService(intent);
		
		if (!audioConnected)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}
	}
	
	
	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	
	/**
	 * Acts only when the service is on this track. The cache is marked PAUSED before the PAUSE
	 * intent is sent, so the stored status is already set when the service reacts.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex)
		{
			if (cacheService != null)
			{
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			
			Intent pauseIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	

	/**
	 * Picks a way to play the item at trackIndex. Local files, downloaded files and live streams
	 * play at once. A remote file already in the cache also plays at once. Any other remote file
	 * streams in STREAM mode, or else is queued for a download that plays when ready. Example: a
	 * remote item that is not stored, with a non-STREAM mode and cache state NONE, passes
	 * canDownload and calls startDownload(uri, true).
	 */
	private void playTrack(PlayerType playerType)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
		
		// The service gets this playlist before any PLAY intent, so the TRACK_INDEX extra refers
		// to this activity's list.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			// This is the same player type value that the PLAY intents carry and that the
			// STATE_CHANGED handler filters on.
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		// if track is local, we can play it directly
		AudioItem currentItem = playlist.getItem(trackIndex);
		if (currentItem == null) return;
		
		// Local or downloaded files and live streams play directly, whatever the play mode.
		if (currentItem.isLocalFile() || currentItem.isDownloaded() || currentItem.isLiveStream())
		{
			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			
			// Playback starts where the seek bar stands, and the same position is saved in the
			// cache so the stored progress matches it.
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
			
			if (cacheService != null)
			{
				cacheService.setProgress(currentItem.uri, seekTo);
			}
			setStatusState(CacheItem.CacheState.PLAYING);
			startAndBind(intent);
		}
		else if (!currentItem.isLiveStream() && currentItem.isRemote())
		{
			// handle streaming according to setting
			if (cacheService != null)
			{
				if (cacheService.isStored(currentItem.uri))
				{
					Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
					
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
					
					cacheService.setProgress(currentItem.uri, seekTo);
					
					// keep the streaming status while the service still streams this file
					CacheState newStatus = audioService != null &&
							isCurrentFile(audioService.getCurrentItem().uri) &&
							audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
					// The status is set before the service starts, so the label shows right away
					// instead of waiting for a STATE_CHANGED broadcast.
					setStatusState(newStatus);
					startAndBind(intent);
				}
				else if (playerType == PlayerType.STREAM)
				{
					Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
					
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
					
					cacheService.setProgress(currentItem.uri, seekTo);
					
					// keep the playing status while the service plays this file locally
					CacheState newStatus = audioService != null &&
							isCurrentFile(audioService.getCurrentItem().uri) &&
							audioService.isLocalPlayback() ? CacheState.PLAYING : CacheState.STREAMING;
					setStatusState(newStatus);
					startAndBind(intent);
				}
				else  // trigger download and play when ready
				{
					// check whether the file can be downloaded
					if (canDownload(currentItem.uri))
					{
						String fileName = currentItem.uri;
						if (fileName != null && fileName.length() > 0)
						{
							// The download is started only when external storage is available;
							// otherwise the user sees a toast and nothing is queued.
							if (StorageUtils.isExternalStorageAvailable())
							{
								// The seek position is saved before the download starts, so
								// playback can later resume from the same point.
								cacheService.setProgress(currentItem.uri, getSeekPosition());
	
								// startDownload returns false when it cannot queue the file; the
								// user is then told by a toast.
								if (!cacheService.startDownload(fileName, true))
								{
									Toast.makeText(Podcast15576_Episode.this,
											R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(Podcast15576_Episode.this,
										R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
			else
			{
				// Without the cache service, a remote file that is not a live stream cannot be
				// played at all, so only a toast is shown.
				Toast.makeText(Podcast15576_Episode.this,
						R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	/**
	 * Always looks up the view again, because onStop clears the field. When the service is
	 * prepared on this track, the bar shows the live duration and position; otherwise it shows the
	 * progress saved in the cache. Example: a prepared track with duration 180000 and position 0
	 * gets max 180000, progress 0 and "0:00". The change listener is replaced on each call.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isSameTrack = isSamePlaylist && audioService.trackIndex == trackIndex;
			if (audioService.isPrepared() && isSameTrack)
			{
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				int progress = audioService.getPosition();
				
				String time;
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					time = TimeFormatter.format(progress);
				}
				else
				{
					seekBar.setProgress(0);
					time = "0:00";
				}

				setCurrentTime(time);
				
				int totalDuration = audioService.getDuration();
				time = totalDuration > 0 ? TimeFormatter.format(totalDuration) : "0:00";
				setTotalTime(time);
				
				if (audioService.isPlaying())
				{
					// Starts the one-second refresh loop in progressUpdater, which keeps
					// rescheduling itself while the service plays.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// The service is on another track or has no prepared media, so the position comes
				// from the cache.
				AudioItem episode = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && episode != null)
				{
					int progress = cacheService.getProgress(episode.uri);
					String time;
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						time = TimeFormatter.format(progress);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					
					setCurrentTime(time);
				}
				else
				{
					// With no cache or no episode, the bar goes to 0 and the time text keeps its
					// old value.
					seekBar.setProgress(0);
				}
			}
		
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				// Reacts only to user drags. The service seeks only when it is on this track. The
				// value is always saved in the cache, so a later playTrack on this track starts
				// there through getSeekPosition.
				public void onProgressChanged(SeekBar seek, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isSameTrack = isSamePlaylist && audioService.trackIndex == trackIndex;
						if (isSameTrack)
						{
							audioService.seekTo(progress);
						}

						String time = TimeFormatter.format(progress);
						setCurrentTime(time);
						
						if (cacheService != null)
						{
							cacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seek)
				{}

				public void onStopTrackingTouch(SeekBar seek)
				{}
			});
			
			// The pause button shows only when the service is actually playing this track.
			boolean enabled = audioService.isPlaying() && isSameTrack;
			updateControls(enabled);
		}
	}
	
	
	/**
	 * Returns before trackIndex changes if the index has no item, so an invalid index leaves the
	 * previous episode shown.
	 */
	private void loadTrack(int index)
	{
		if (playlist == null) return;
		
		AudioItem episode = playlist.getItem(index);
		if (episode == null) return;
		
		trackIndex = index;
		
		String title = episode.title;
		String description = episode.description;
		String genre = "";
		String date = "";
        
        // A parsable date becomes relative text at minute resolution; an unparsable one is shown
        // as it is.
        if (episode.date != null && episode.date.length() > 0)
        {
            Date pubDate = DateParser.parse(episode.date);
            Date currentDate = new Date();

            if (pubDate != null)
            {
                date = DateUtils.getRelativeTimeSpanString(
                        pubDate.getTime(), currentDate.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
            {
                date = episode.date;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null)
        {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        String info;
        if (trackIndex != -1 && playlist != null)
        {
            // The position is one-based: index 0 in a playlist of 12 passes the arguments 1 and 12
            // to the string resource.
            info = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null)
            {
                trackText.setText(info);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (trackText != null)
            {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0)
        {
            if (dateText != null)
            {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (dateText != null)
            {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null)
        {
            description = description != null ? description : getString(R.string.no_description);
            descriptionText.setText(description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = (View) findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (genre.length() > 0)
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
                artistText.setText(genre);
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
        
        String fileName = episode.uri;

        // update statuses
        updateStatus(fileName);
        
        // hide the download progress unless the file is downloading
        if (getCacheState(fileName) != CacheState.DOWNLOADING)
        {
            hideDownloadProgress();
        }
        
        // Used only when the item reports a duration; the seek bar max is in milliseconds, so 95
        // seconds gives 95000.
        if (episode.duration > 0)
        {
            setTotalTime(TimeFormatter.formatSeconds(episode.duration));

            if (getSeekBar() != null)
            {
                seekBar.setMax(episode.duration * 1000);
            }
        }

        // Runs after the max is set, because SeekBar clamps the progress to its max and an older,
        // smaller max would cut the restored value.
        restoreProgress(fileName);

        // The order matters: updatePlaybackUi runs last and may replace the status text that
        // updateStatus just set.
        updateMenuItems();
        refreshCacheState();
        updatePlaybackUi();
        
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track",
        		title);
	}
	
	
	/**
	 * This mirrors the STATE_CHANGED handling, but reads the service state directly. That lets it
	 * be used when a track is loaded. Like that handling, it takes the state only when the service
	 * is on this track.
	 */
	private void updatePlaybackUi()
	{
		if (isCurrentPlaying())
		{
			updateControls(audioService.isPlaying());
			
			PlaybackState state = audioService.getState();
			CacheItem.CacheState cacheState;
			if (state == PlaybackState.Playing)
			{
				setupSeekBar();
				startBlink();
				cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
				setStatusState(cacheState);
			}
			else if (state == PlaybackState.Paused)
			{
				cacheState = CacheItem.CacheState.PAUSED;
				stopBlink();
				setStatusState(cacheState);
			}
			else if (state == PlaybackState.Preparing)
			{
				startBlink();
				if (playlist != null)
				{
					AudioItem episode = playlist.getItem(trackIndex);
					if (episode != null && episode.isRemote())
					{
						// The buffering text shows only for a remote file that has not been
						// cached, or when the cache state is unknown.
						if (cacheService == null || !cacheService.isStored(episode.uri))
						{
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
			else if (state == PlaybackState.Stopped)
			{
				// A stopped track goes back to zero on the bar and in the time text.
				resetProgress();
				startBlink();
				cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
				setStatusState(cacheState);
			}
		}
		else
		{
			updateControls(false);
			startBlink();
		}
	}
	
	
	/**
	 * A known cache state wins over the default. For example, a DOWNLOADED file that is playing
	 * shows the DOWNLOADED label, not PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState cacheState = getCacheState(fileName);
		if (cacheState != CacheItem.CacheState.NONE)
		{
			return cacheState;
		}
		
		return defaultState;
	}
	
	
	/**
	 * Looks the seek bar up if onStop cleared the field, then sets both the bar and the time text
	 * to the start.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}
	
	
	/**
	 * Supplies the title that the base class uses for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast15576_activity_title);
	}

	
	/**
	 * Stores the service on connect and reconciles playlists. If both sides have the same
	 * playlist, the service's instance is used. If the service has a different one, it is replaced
	 * only when idle. If the service has none, it gets this playlist. If the activity has none, it
	 * adopts the service's playlist when that playlist belongs to this activity class.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			// If the binder's reference yields no service, audioConnected stays false and nothing
			// is set up.
			if (audioService == null) return;
			
			audioConnected = true;
			// Runs before reconciliation, using the activity's current playlist to decide between
			// live and cached progress.
			setupSeekBar();
			
			if (playlist != null)
			{
				// we have a playlist - compare against playlist currently in service
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist counts as none, so this activity's playlist is
				// installed instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// service playlist is same as our current - use it
						playlist = servicePlaylist;
					}
					else if (servicePlaylist.state != PlaybackState.Preparing &&
							servicePlaylist.state != PlaybackState.Playing &&
							servicePlaylist.state != PlaybackState.Paused)
					{
						// playlist in service is different, but it is not being played
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else
				{
					// no playlist in the service, keep my playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				// The visibility of the go-to-current item depends on the service's playlist, so
				// the menu is rebuilt.
				supportInvalidateOptionsMenu();
				
				// this track is the one paused in the service
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
						audioService.state == PlaybackState.Paused)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
					{
						// The time text stops blinking so the paused position stays steady on
						// screen.
						stopBlink();
					}
				}
			}
			else
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0)
				{
					// The service playlist is adopted only if its player type is 2 and its
					// recorded activity class name equals this class or is contained in it; the
					// adopted playlist's current track is then loaded.
					if (audioService.getPlayerType() == 2)
					{
						String name1 = Podcast15576_Episode.this.getClass().getName();
						if (name1.equals(servicePlaylist.activityClassName) || 
								name1.contains(servicePlaylist.classNameFragment))
						{
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// The flag and the reference clear together, so the next onStart binds again.
		public void onServiceDisconnected(ComponentName name)
		{
			audioConnected = false;
			audioService = null;
		}
	};
	

	/**
	 * cacheBound is set even when the binder yields no service, which stops onStart from binding
	 * again until onStop clears it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			if (cacheService != null)
			{
				// The shared cache file is selected first and this activity's own cache file is
				// loaded after it; the LOADED broadcast for either name triggers
				// refreshCacheState.
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadCache("Podcast15576_cache.dat");
				
				// show the status and restore the progress of the current file
				if (playlist != null)
				{
					AudioItem episode = playlist.getItem(trackIndex);
					if (episode != null)
					{
						String file = episode.uri;
						updateStatus(file);
                    	
						// The saved progress is restored only when the service is not on this
						// track; otherwise setupSeekBar shows the live position.
						if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) ||
								audioService.trackIndex != trackIndex)
						{
							restoreProgress(file);
						}
					}
					
					refreshCacheState();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	
	/**
	 * Runs every second while the service plays. It moves the bar only when the service is on this
	 * track, but it keeps rescheduling during playback of other tracks too. A paused service gets
	 * one last update. The loop ends once onStop clears seekBar and audioService.
	 */
	private Runnable progressUpdater = new Runnable() 
	{
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isSameTrack = isSamePlaylist && audioService.trackIndex == trackIndex;
					if (isSameTrack)
					{
						int position = audioService.getPosition();
						if (position > 0)
						{
							seekBar.setProgress(position);
							String time = TimeFormatter.format(position);
							setCurrentTime(time);
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	
	/**
	 * Plays with the play mode taken from the preferences, then logs a play event.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			playTrack(playMode);
			
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast15576");			
		}
	};

	
	/**
	 * Pauses only when the service is on this track, through pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			pausePlayback();
		}
	};

	
	/**
	 * Single shared instances, so updateControls can switch the buttons area between them without
	 * allocating new listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast15576_activity_title);
		
		// The play and pause buttons live in the episode_controls layout, so the stub must be
		// inflated before they are looked up below. NO_ID lets the inflated view keep the id it
		// has in its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// Get pointers to the buttons
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons lets a long press open the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		// register context menu for buttons
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		// set the source id
		if (sourceId == -1)
		{
			// Looked up only once, because -1 marks it as unset.
			sourceId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast15576");
		}
		
		// restore the track index
		if (state != null)
		{
			// getInt returns 0 if "Track" is missing; the track is loaded here only when a
			// playlist is already present.
			trackIndex = state.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
		
		// get the playlist from static manager if it is available
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast15576_PlaylistManager.getCurrentPlaylist();
				
				// initialize
				loadTrack(newTrackIndex);
			}
		}

		// The banner is loaded into the content ad layout; onDelayedAdLoad repeats the same call.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
		
		// volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyToolbarColor derive the tint from the toolbar theme until
		// onToolbarSwatchReady supplies a color.
		applyToolbarColor(-1);
	}

	
	/**
	 * Items depend on the cache and playback state; without a cache service or a playlist, only
	 * the header is set. The numeric ids are matched in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) return;
		
		// add context menu
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService != null && playlist != null)
		{
			// see if we have an item
			AudioItem currentItem = playlist.getItem(trackIndex);
			// This branch covers a remote file that is not in the cache, so download, cancel and
			// stream choices apply here.
			if (currentItem != null && currentItem.isRemote() &&
					!cacheService.isStored(getCurrentFile()))
			{
				if (downloadsEnabled && canDownload(getCurrentFile()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				
				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String currentFile = getCurrentFile();
				if (cacheService != null)
				{
					CacheState cacheState = cacheService.getStatus(currentFile);
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused.
					boolean canStream = !(cacheState == CacheState.STREAMING || cacheState == CacheState.DOWNLOADING ||
							cacheState == CacheState.DOWNLOADED || cacheState == CacheState.PLAYING || cacheState == CacheState.PAUSED);
					if (canStream)
					{
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
				}
				
				if (isCurrentPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// when it is local or downloaded
				if (audioService == null)
				{
					if (!isCurrentPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!isCurrentPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isCurrentPlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			
			// Rewind appears only when the bar has moved past the start.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			
			// Delete appears whenever the current file is in the cache, whatever branch ran above.
			if (cacheService.isStored(getCurrentFile()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}


	/**
	 * Preferences and share set intent and break to startActivity below. Download, cancel and
	 * delete break with no intent. The other cases return directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;
		boolean result = true;
		
		switch (item.getItemId())
		{
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			// Shows the playlist's current track. It shows a toast when there is no playlist or
			// the playlist has no current track.
			case R.id.goto_current_track:
				String message = getString(R.string.error_no_playlist);
				if (playlist != null)
				{
					// get the index of the track being played
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						// load this track
						loadTrack(currentIndex);
						return true;
					}
					else
					{
						message = getString(R.string.no_current_track);
					}
				}
				
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return true;
			
			// Builds "title (author, album, date) uri" from the fields that are present. For
			// example, title T with author A and album B gives "T (A, B) uri". A date that fails
			// to parse is left out, so a title with only an unparsable date becomes "T () uri".
			case R.id.share:
				boolean hasAuthor;
				boolean hasDate;
				boolean hasAlbum;
				String value;
				Date date;
				String text = "";
				String title = getTitle().toString();
				if (playlist != null)
				{
					// current file
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						String fileName = currentItem.uri;
						String fileTitle = currentItem.title;
						String author = currentItem.artist;
						String albumName = currentItem.album;
						String date2 = currentItem.date;
						
						hasAuthor = author != null && author.length() > 0;
						hasAlbum = albumName != null && albumName.length() > 0;
						hasDate = date2 != null && date2.length() > 0;

						if (hasAuthor || hasAlbum || hasDate)
						{
							value = fileTitle + " (";
							
							if (hasAuthor)
							{
								value += author;
								
								if (hasAlbum)
								{
									value += ", " + albumName;
								}
								
								if (hasDate)
								{
									date = DateParser.parse(date2);
									if (date != null)
									{
										value += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								value += albumName;
								
								if (hasDate)
								{
									date = DateParser.parse(date2);
									if (date != null)
									{
										value += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								date = DateParser.parse(date2);
								if (date != null)
								{
									value += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							
							fileTitle = value + ")";
						}
						
						value = fileTitle + " ";
						text = value + fileName;
					}
					
					// If the playlist has no item at trackIndex, text is still empty, so the
					// shared title is empty too.
					title = text;
				}
				
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				
				intent = i;
				break;
				
			// With the cache bound, it calls the service directly; otherwise it sends a DOWNLOAD
			// intent without autoplay, which starts the cache service.
			case R.id.download:
				if (cacheService != null)
				{
					// start the download
					cacheService.startDownload(getCurrentFile(), false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				
				result = true;
				break;

			// Cancelling needs a bound cache service; without one nothing happens.
			case R.id.cancel_download:
				if (cacheService != null)
				{
					// cancel the download
					cacheService.cancelDownload(getCurrentFile());
				}
				
				result = true;
				break;

			// With the cache bound, it deletes directly; otherwise it sends a DELETE intent that
			// starts the cache service.
			case R.id.delete:
				if (cacheService != null)
				{
					// delete the cached file
					cacheService.deleteFile(getCurrentFile());
				}
				else
				{
					// send delete intent
					Intent deleteIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				
				result = true;
				break;
				
			// Seeks the service to 0 whenever it holds this playlist, even on another track, and
			// saves 0 for the playlist's current item. The bar and time text reset only when the
			// service is on this track.
			case R.id.rewind:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					
					if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
				
					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isCurrentPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				return true;
				
			// STOP is sent only when the service holds this playlist.
			case R.id.stop:
				if (isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
		
		// Only the preferences and share cases reach this point with an intent set.
		if (intent != null)
		{
			startActivity(intent);
		}
		
		return result;
	}
	
	
	/**
	 * The ids match those added in onCreateContextMenu; any unknown id goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		
		// handle context menu selections
        switch (item.getItemId())
        {
        	case 15:
        		playTrack(playMode);
    			
    			getActivityTitleForAnalytics();
    			Analytics.logEvent("Podcast Episode", "Play", "Podcast15576");			
        		
                return true;
            // Streams regardless of the play mode preference.
            case 14:
            	playTrack(PlayerType.STREAM);
        		
        		getActivityTitleForAnalytics();
    			Analytics.logEvent("Podcast Episode", "Play", "Podcast15576");			
        		
                return true;
            case 16:
            	if (isCurrentPlaying())
            	{
            		pausePlayback();
            	}
            	
            	return true;
            case 17:
            	if (isPlaylistActive())
            	{
            		intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null,
            				getApplicationContext(), AudioService.class);
            		startService(intent);
            	}
            	
            	return true;
            case 18:
            	if (isPlaylistActive())
            	{
            		audioService.seekTo(0);
            		
            		if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
            		
            		SeekBar seekBar = getSeekBar();
            		if (seekBar != null && isCurrentPlaying())
            		{
            			seekBar.setProgress(0);
            			setCurrentTime("0:00");
            		}
            	}
            	
            	return true;
            case 12:
            	if (cacheService != null)
            	{
            		// start the download
            		cacheService.startDownload(getCurrentFile(), false);
            	}
            	else
            	{
                	Intent downloadIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                			getApplicationContext(), AudioCacheService.class);
                	downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                	downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                	startService(downloadIntent);
            	}
            	
                return true;
            case 13:
            	if (cacheService != null)
            	{
            		// cancel the download
            		cacheService.cancelDownload(getCurrentFile());
            	}
            	
            	return true;
            case 19:
            	if (cacheService != null)
            	{
            		// delete the cached file
            		cacheService.deleteFile(getCurrentFile());
            	}
            	else
            	{
                	// send delete intent
                	Intent deleteIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
                			getApplicationContext(), AudioCacheService.class);
                	deleteIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                	startService(deleteIntent);
            	}
            	
            	return true;

            // The PendingIntent plays this track once the download ends. A fresh request code from
            // RequestCodes.next() keeps it apart from earlier pending intents, which Android would
            // otherwise reuse.
            case 11:
            	if (playlist != null)
            	{
                	// send download intent with auto-play
                	AudioItem currentItem = playlist.getItem(trackIndex);
                	if (currentItem != null)
                	{
                		int requestCode = RequestCodes.next();
                		PendingIntent playIntent = Podcast15576.createPlayPendingIntent(this,
                				playlist, trackIndex, currentItem.title, requestCode);
                			
                		if (cacheService != null)
                    	{
                			cacheService.downloadFile(getCurrentFile(), false,
                					true, playIntent);
                    	}
                    	else
                    	{
	                		Intent downloadIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
	                				getApplicationContext(), AudioCacheService.class);
	                		downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
	                		downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
	                		downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", playIntent);
		                	startService(downloadIntent);
                    	}
                		
                		getActivityTitleForAnalytics();
                		Analytics.logEvent("Podcast Episode", "Play", "Podcast15576");
                	}
            	}
            	
            	return true;
        }
        
        return super.onContextItemSelected(item);
	}
	
	
	/**
	 * Each action is handled only when its file extra matches the current episode, apart from
	 * LOADED, which checks the cache file name.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action))
			{
				// get the file name
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
				// Only the two cache files this activity loads cause a refresh.
				if (fileName != null && (fileName.equals("audio_cache.dat") ||
						fileName.equals("Podcast15576_cache.dat")))
				{
					refreshCacheState();
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentFile()))
					{
                        // update status display
						refreshCacheState();
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentFile()))
					{
						hideDownloadProgress();
						refreshCacheState();
						// The status is set after refreshCacheState, so DOWNLOADED stays as the
						// shown text.
						setStatusState(CacheItem.CacheState.DOWNLOADED);

						// store the downloaded state, with the playback position if there is one
						if (cacheService != null && playlist != null)
						{
							if (isCurrentPlaying())
							{
								int position = audioService.getPosition();
								// A position of -1 is not saved; only the DOWNLOADED status is
								// stored then.
								if (position != -1)
								{
									cacheService.setProgressWithStatus(fileName, position, CacheItem.CacheState.DOWNLOADED);
								}
								else
								{
									cacheService.setStatus(fileName, CacheState.DOWNLOADED);
								}
							}
							else
							{
								cacheService.setStatus(fileName, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentFile()))
					{
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // delay clearing the text for 4.5 seconds
                        final Handler handler2 = handler;
                        if (handler != null)
                        {
                            // When the delay ends, the status shows playing or paused if the
                            // service is doing that; otherwise it shows the cache's status, and
                            // then the menu items are refreshed.
                            handler2.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            setStatusState(CacheState.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            setStatusState(CacheState.PAUSED);
                                        }
                                        else if (cacheService != null)
                                        {
                                            setStatusState(cacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                    else if (cacheService != null)
                                    {
                                        setStatusState(cacheService.getStatus(getCurrentFile()));
                                    }

                        			refreshCacheState();
                                }
                            }, 4500);
                        }

						// The toast appears at once, while the status text changes later.
						Toast.makeText(Podcast15576_Episode.this, context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentFile()))
					{
                        setStatusState(CacheItem.CacheState.CANCELLED);

						refreshCacheState();
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentFile()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							errorMessage = context.getString(R.string.error_message, errorMessage);
							setStatusMessage(errorMessage);
						}
						else
						{
							setStatusState(CacheItem.CacheState.ERROR);
						}
						
						refreshCacheState();
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// get the file name
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentFile()))
					{
						// get the new status
						String cacheStatus = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
                        if (cacheStatus != null)
                        {
                            // valueOf throws IllegalArgumentException for a name that is not a
                            // CacheState.
                            CacheState state = CacheState.valueOf(cacheStatus);
                            setStatusState(state);
							refreshCacheState();
                        }
					}
				}
			}
		}
	}
	

	/**
	 * Turns downloader broadcasts for the current file into status text and download progress bar
	 * updates.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						// get progress and max
						long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
						// With a known total size, both byte counts are converted to progress
						// units. The bar hides once the downloaded units reach the max.
						if (totalBytes > 0)
						{
							String text = TimeFormatter.formatProgress(context, progressBytes, totalBytes,
									context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(text);

							int downloaded = TimeFormatter.toProgressUnits(progressBytes);
							int maxBytes = TimeFormatter.toProgressUnits(totalBytes);
							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							
							if (downloadProgress != null)
							{
								downloadProgress.setMax(maxBytes);
								downloadProgress.setProgress(downloaded);
								downloadProgress.setVisibility(downloaded  < maxBytes ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							// With an unknown total size, only the bytes received so far are
							// shown.
							String text = TimeFormatter.formatBytes(context, progressBytes,
									context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(text);
						}
						
						refreshCacheState();
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentFile()))
					{
                        setStatusState(CacheItem.CacheState.CANCELLED);

						hideDownloadProgress();
						refreshCacheState();
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentFile()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							errorMessage = context.getString(R.string.error_message, errorMessage);
							setStatusMessage(errorMessage);
						}
						else
						{
							setStatusState(CacheItem.CacheState.ERROR);
						}
						
						hideDownloadProgress();
						refreshCacheState();
					}
				}
			}
		}
	};
	
	
	/**
	 * Turns playback service broadcasts into controls, seek bar, status and track changes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
				
				// make sure the current track is the playlist that this activity handles
				if (playerType == 2 && playlist != null && currentItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// valueOf throws IllegalArgumentException if the STATE extra is not a
					// PlaybackState name.
					PlaybackState newState = PlaybackState.valueOf(playbackState);
					
					updateControls(newState == PlaybackState.Playing);
					
					CacheState cacheState;
					if (newState == PlaybackState.Playing)
					{
						setupSeekBar();
						startBlink();
						cacheState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
						setStatusState(cacheState);
					}
					else if (newState == PlaybackState.Paused)
					{
						cacheState = CacheItem.CacheState.PAUSED;
						stopBlink();
						setStatusState(cacheState);
					}
					else if (newState == PlaybackState.Preparing)
					{
						startBlink();
						if (playlist != null)
						{
							AudioItem episode = playlist.getItem(trackIndex);
							if (episode != null)
							{
								if (episode.isRemote())
								{
									if (cacheService == null || !cacheService.isStored(episode.uri))
									{
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
						
						// Preparing returns early, so the menu update below runs only for the
						// other states.
						return;
					}
					else if (newState == PlaybackState.Stopped)
					{
						resetProgress();
						startBlink();
						cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
						setStatusState(cacheState);
					}
							
					// Only a Playing state refreshes the go-to-current menu item.
					newState = PlaybackState.valueOf(playbackState);
					if (newState == PlaybackState.Playing)
					{
						updateMenuItems();
					}
				}
				else
				{
					// play button must be shown
					resetProgress();
					updateControls(false);
					startBlink();
				}
			}
			else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				// The new position is also saved in the cache, so it survives leaving the screen.
				if (isCurrentFile(fileName))
				{
					int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
					SeekBar seekbar = getSeekBar();
					if (seekbar != null)
					{
						seekBar.setProgress(position);
						String time = TimeFormatter.format(position);
						setCurrentTime(time);
					}
					
					if (cacheService != null)
					{
						cacheService.setProgress(fileName, position);
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				
			}
			else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action))
			{
				// The screen follows the service to a new track only while the service holds this
				// playlist.
				int newIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
			    if (newIndex != trackIndex && isPlaylistActive())
				{
					loadTrack(newIndex);
				}
			}
			else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action))
			{
				// The error status shows only while the audio service is bound.
				if (audioService != null)
				{
					setStatusState(CacheState.ERROR);
				}
			}
		}
	}
	

	/**
	 * Loads the playlist from the playlist manager if there is none, and loads the saved or
	 * requested track. It then reads the play mode, binds both services, registers the three
	 * receivers and refreshes the seek bar.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		if (playlist == null)
		{
			playlist = Podcast15576_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null)
		{
			// initialize
			int newTrackIndex = -1;
			if (trackIndex != -1)
			{
				newTrackIndex = trackIndex;
				// A saved index wins over the intent's TRACK_INDEX.
				loadTrack(newTrackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1)
					{
						loadTrack(newTrackIndex);
					}
				}
			}
		}
		
		playMode = PodcastPreferences.getPlayMode(this);
		
		if (!audioConnected && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			// The audio service is only bound here, with auto-create; it is started only when
			// startAndBind sends a PLAY intent.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, and BIND_IMPORTANT raises its priority
			// while this activity is bound.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			// When the cache is already bound, the cache files are reloaded so changes made
			// elsewhere show up.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadCache("Podcast15576_cache.dat");
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloadReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
			{
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		
		// update play/stop and seekbar based on current status
		setupSeekBar();
	}


	@Override
	public void onStop()
	{
		super.onStop();
		
		// The cache is saved before unbinding, while cacheService still holds the service
		// reference.
		AudioCacheService.requestSaveCache(this, cacheService);
		
		if (audioConnected)
		{
			unbindService(audioConnection);
			audioConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// These references are cleared so the next onStart looks the views up again; they also end
		// the progressUpdater loop.
		statusText = null;
		seekBar = null;
	}
	

	@Override
	public void onResume()
	{
		super.onResume();
	}
	

	@Override
	public void onPause()
	{
		super.onPause();
	}


	/**
	 * Only the track index is saved; the playlist comes back from the playlist manager in onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		
		// store current track index
		state.putInt("Track", trackIndex);
	}
	

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}
	

	/**
	 * References to four items are kept so refreshCacheState and updateMenuItems can toggle them
	 * without a menu at hand.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		MenuItem operMenuItem;
		
		if (shareEnabled)
		{
			operMenuItem = menu.findItem(R.id.share);
			if (operMenuItem != null)
			{
				operMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (operMenuItem != null)
				{
					operMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					operMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The superclass overload receives the inflater and the menu to finish building the
		// options menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	
	/**
	 * The go-to item shows when the service holds this playlist and its current index is another
	 * track. For example, trackIndex 2 with current index 5 shows it, and current index 2 hides
	 * it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean b = playlist.isSamePlaylist(audioService.getPlaylist());
				int newIndex = playlist.getCurrentIndex();
				
				// don't show if no playlist is being played, or if it is this track
				gotoCurrentItem.setVisible((b && newIndex != -1 && newIndex != trackIndex));
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
		}
		
		// The static downloadsEnabled flag hides all three cache items when false.
		if (Podcast15576_Episode.downloadsEnabled && cacheService != null && playlist != null)
		{
			// see whether the current file is in cache
			String fileName = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean remote = item != null && item.isRemote() && !cacheService.isStored(fileName);
			
			if (downloadItem != null)
			{
				downloadItem.setVisible(remote && canDownload(fileName));
			}
			
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(remote && isQueuedOrDownloading(fileName));
			}
			
			if (deleteItem != null)
			{
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.isStored(getCurrentFile()));
			}
		}
		else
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
		
		return super.onPrepareOptionsMenu(menu);
	}

	
	@Override
	public void onBackPressed()
	{
		// finish is called before the superclass handles the back press.
		finish();
		super.onBackPressed();
	}
	

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The blink timer is stopped so its runnable no longer toggles views after destruction.
		stopBlink();
	}

	
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// The new intent is stored so later getIntent calls see its TRACK_INDEX.
			setIntent(intent);
			Playlist newPlaylist = Podcast15576_PlaylistManager.getCurrentPlaylist();
			// The current playlist is kept when the playlist manager has none.
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}
			
			// get the new track index
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// Without an index, the current episode stays on screen.
			if (newTrackIndex != -1)
			{
				loadTrack(newTrackIndex);
			}
		}
	}

	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	
	@Override
	protected boolean isParentReachable() 
	{
		// Reachability is delegated to the shared static checker.
		return parentHelper.isReachable(this, "material");
	}

	
	@Override
	public String[] getParentClassNamesArray() 
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	
	/**
	 * A background of -1 leaves the stored toolbar color and backgrounds alone. titleColor is
	 * always passed on, and -1 there makes applyToolbarColor use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			
			// music controls
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
			
			// episode header
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null)
			{
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColor(titleColor);
	}
	
	
	/**
	 * A title color of -1 becomes the contrast color of the toolbar theme's color. If the theme
	 * attribute is missing, tintColor keeps its previous value, 0xDFFFFFFF at first. The tint is
	 * then applied to the play and pause icons and the five text views.
	 */
	private void applyToolbarColor(int titleColor)
	{
		// -1 means: derive the color from the toolbar theme
		if (titleColor == -1)
		{
			int attrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attrId != 0)
			{
				int background = ThemeUtils.getThemeColor(this, attrId);
				titleColor = background;
				titleColor = ThemeUtils.getContrastColor(titleColor);
				tintColor = titleColor;
			}
		}
		else
		{
			tintColor = titleColor;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			int tint = tintColor;
	        // SRC_IN replaces the icon's colors with the tint and keeps its alpha shape.
	        imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			int tint = tintColor;
	        imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
	}
	
	
	@Override
	public void onDelayedAdLoad()
	{
		// The superclass runs first, then the banner is loaded into the same layout that onCreate
		// used.
		super.onDelayedAdLoad();
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}
}
