/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel a download of and delete it. onStart loads the playlist, shows the chosen
 * track, binds the audio player and audio cache services and registers three local broadcast
 * receivers. onStop saves the cache, unbinds both services and unregisters the receivers. User
 * actions reach the services either as direct calls on the bound instances or as start-service
 * intents when no binding is available. The services answer through broadcasts, which the
 * receivers match against the shown track's URI before they touch the screen. Shared state is the
 * playlist, trackIndex and the two bound service references, and the service references can be
 * null until the connection callbacks run.
 */
package com.mivorio.dev5592.app509392;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast23578_Episode extends MivorioActivity
{
	/**
	 * Handles broadcasts from the audio player service. Each branch first checks that the
	 * broadcast concerns the track shown here before it changes the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
				final AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");

				// A state change from another player type, another playlist position or another
				// item resets the bar, shows the play button and stops the blink, so the controls
				// never show another track's playback. Example: the service plays index 3 while
				// index 5 is shown, so the controls go idle.
				if (playerType != 2 || playlist == null || item == null
					|| playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem()))
				{
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}
				else
				{
					// Enum.valueOf throws if the state extra is null or names no PlaybackState
					// constant, so the sender must pass an exact constant name.
					PlaybackState playbackState = PlaybackState.valueOf(state);

					onPlaybackStateChanged(playbackState);

					// The service's current index may now differ from the shown track, so the
					// go-to-track menu item is recomputed.
					if (playbackState == PlaybackState.Playing)
					{
						updateGotoItem();
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				// isCurrentFile rejects null and empty names. With no track shown, getCurrentUri
				// returns an empty string, so a position broadcast cannot match.
				if (isCurrentFile(filename))
				{
					int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);

					// The position also goes to the cache service, so the listening place is kept
					// after this screen is left.
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}

					if (audioCacheService != null)
						audioCacheService.setProgress(filename, position);
				}
			}
			else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update on this screen
			}
			else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action))
			{
				int index = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track only when the service is playing
				// this activity's playlist and the index differs from the one shown, which avoids
				// redrawing the same track.
				if (index != trackIndex && isServicePlaylistCurrent())
					showTrack(index);
			}
			else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action))
			{
				// The error label appears only while the audio service is bound.
				if (audioService != null)
				{
					showStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles broadcasts from the audio cache service. Apart from LOADED, each branch acts only
	 * when the URI in the broadcast equals the shown track's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");

				// These are the two cache files selected and loaded when the cache service
				// connects. A LOADED broadcast for either one can change which download menu items
				// apply.
				if (filename != null
						&& (filename.equals("audio_cache.dat") || filename.equals("Podcast23578_cache.dat")))
				{
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) || "com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						hideDownloadProgress();
						updateDownloadMenuItems();

						showStatus(CacheState.DOWNLOADED);

						// When the file finishes downloading or was already cached, its new status
						// is stored. If the service is on this very track, its current position is
						// saved along with the status so the place is not lost.
						if (audioCacheService != null && playlist != null)
						{
							// -1 means the service is not on this track, which selects setStatus
							// instead of setProgressWithStatus.
							int position = -1;
							if (isPlayingThisTrack())
								position = audioService.getPosition();

							if (position != -1)
								audioCacheService.setProgressWithStatus(fromUri, position, CacheState.DOWNLOADED);
							else
								audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						showStatusMessage(context.getString(R.string.status_deleted));

						// The deleted message stays for 4500 ms before the status is worked out
						// again. While the audio service is bound, playing or paused comes from it
						// and anything else from the cache. Without the audio service, the cache's
						// own status is used. The menu items are refreshed afterwards.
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
											showStatus(CacheState.PLAYING);
										else if (audioService.isPaused())
											showStatus(CacheState.PAUSED);
										else if (audioCacheService != null)
											showStatus(audioCacheService.getStatus(getCurrentUri()));
									}
									else if (audioCacheService != null)
										showStatus(audioCacheService.getStatus(getCurrentUri()));

									updateDownloadMenuItems();
								}
							}, 4500);
						}

						// The toast shows at once and does not wait for the delayed status refresh
						// above.
						Toast toast = Toast.makeText(Podcast23578_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						showStatus(CacheState.CANCELLED);
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
						// A non-empty error message from the service is shown through the
						// error_message format string. Otherwise the generic ERROR label is used.
						if (errorMessage != null && errorMessage.length() > 0)
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						else
							showStatus(CacheState.ERROR);

						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				if (filename != null && filename.length() > 0
						&& filename.equals(getCurrentUri()))
				{
					String statusName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
					if (statusName != null)
					{
						// valueOf needs the status extra to name an exact CacheState constant. A
						// missing extra is skipped by the null check above.
						CacheState status = CacheState.valueOf(statusName);
						showStatus(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles the file downloader's progress, cancel and error broadcasts, again only for the
	 * shown track's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						long progress = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
						long totalSize = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
						// With a known total size, the text shows the bytes done out of the total
						// and the progress bar is filled. With a total of 0 or less, only the
						// bytes received so far are shown and the bar is left as it is.
						if (totalSize > 0)
						{
							showStatusMessage(TimeFormatter.formatProgress(context, progress, totalSize,
									context.getString(R.string.downloading_x_of_y_bytesize)));

							// Both byte counts pass through toProgressUnits, so done and total
							// share one scale and fit the ProgressBar's int range. The bar hides
							// itself once progress reaches the total.
							int xProgress = TimeFormatter.toProgressUnits(progress);
							int xTotalSize = TimeFormatter.toProgressUnits(totalSize);
							// The bar is looked up the first time it is needed and then kept. It
							// stays null if the layout has no such view.
							if (downloadProgress == null)
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							if (downloadProgress != null)
							{
								downloadProgress.setMax(xTotalSize);
								downloadProgress.setProgress(xProgress);
								downloadProgress.setVisibility(xProgress < xTotalSize ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							showStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}

						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						showStatus(CacheState.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						else
							showStatus(CacheState.ERROR);

						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Click target for the pause button and, while audio is playing, for the whole buttons layout.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Click target for the play button and, while nothing plays, for the buttons layout. It plays
	 * in the mode that onStart read from the preferences.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			playWithMode(playbackMode);

			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast23578");
		}
	}

	/**
	 * One checker is shared by every instance of this activity; isParentReachable uses it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = 
		new MivorioActivity.ParentChecker();

	/**
	 * Static switch that gates the download entries in onPrepareOptionsMenu and the download
	 * entries of the context menu.
	 */
	private static boolean cacheEnabled = true;

	// Widgets
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	/**
	 * Flipped by the blink runnable. It decides whether the next tick shows or hides the current
	 * time.
	 */
	private boolean timeBlinkOn;
	private LocalBroadcastManager broadcastManager;

	// Menu items
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Last toolbar color that was not white. It is used as the background of the controls and the
	 * episode header.
	 */
	private int toolbarColor;

	// Parent/Child and track
	int podcastId = -1;
	/**
	 * Index of the shown item in the playlist, -1 until showTrack succeeds. getCurrentUri and
	 * every "this track" check compare against it, and it is saved under "Track" in the instance
	 * state.
	 */
	private int trackIndex = -1;
	private boolean showShareItem = true;
	/**
	 * Used until onStart replaces it with the mode from PodcastPreferences.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Usually the instance from the playlist manager. It is replaced by the service's own instance
	 * when both describe the same playlist, so the current index and state are shared.
	 */
	private Playlist playlist;

	// Audio service
	private boolean audioServiceBound;
	private AudioService audioService;
	/**
	 * Set when a bind is requested, so onStart does not bind a second time before the connection
	 * arrives. onStop clears it together with audioServiceBound.
	 */
	private boolean audioBindPending;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Created with the activity, so the runnables posted to it run on the main thread.
	 */
	private final Handler handler = new Handler();
	private int tintColor = -536870913;

	//
	private PlayClickListener playClickListener = new PlayClickListener();

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Receives the audio service through the ServiceBinder's serviceReference and reconciles the
	 * service's playlist with this screen's playlist.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder binder)
		{
			audioService = 
				(AudioService) 
					((ServiceBinder) binder)
						.serviceReference.get();

			// If the reference is already cleared, the connection is not marked as bound.
			if (audioService == null)
			{
				return;
			}

			audioServiceBound = true;
			updateSeekBar();

			// With no playlist of its own, the screen adopts the service's playlist only if the
			// service uses player type 2 and the playlist names this activity class, either in
			// full or by the class name fragment.
			if (playlist == null)
			{
				Playlist servicePlaylist =
					audioService.getPlaylist();

				if (servicePlaylist != null 
					&& servicePlaylist.size() > 0)
				{
					if (audioService.getPlayerType() == 2)
					{
						String currentClass = getClass().getName();
						if (currentClass.equals(servicePlaylist.activityClassName)
							|| currentClass.contains(servicePlaylist.classNameFragment))
						{
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
			else
			{
				Playlist servicePlaylist =
					audioService.getPlaylist();

				if (servicePlaylist != null
					&& servicePlaylist.size() != 0)
				{
					// When both describe the same playlist, the screen shares the service's
					// instance. For a different playlist, the service's playlist is replaced only
					// when it is not preparing, playing or paused, so playback already running is
					// left alone.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
					}
					else
					{
						if (servicePlaylist.state == PlaybackState.Preparing
								|| servicePlaylist.state == PlaybackState.Playing
								|| servicePlaylist.state == PlaybackState.Paused)
						{
							// Do nothing
						}
						else
						{
							// Replace the service's playlist with this one
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else
				{
					// A missing or empty service playlist is simply replaced by this screen's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Menu item visibility depends on the service, which is now known.
				supportInvalidateOptionsMenu();

				// If the service is paused on this very item, the time starts blinking just as a
				// Paused broadcast would make it. Example: playlist current index 2, trackIndex 2,
				// service paused, same item, so the time blinks.
				if (audioService != null
					&& playlist.getCurrentIndex() == trackIndex 
					&& audioService.state 
					== PlaybackState.Paused)
				{
					AudioItem item = playlist.getCurrentItem();
					boolean currentFile = false;
					if (item != null && item.isSameAs(audioService
						.getCurrentItem()))
					{
						currentFile = true;
					}

					if (currentFile)
						startBlink();
				}
			}
		}

		// Clearing the reference makes every guarded call skip the service until a new connection
		// arrives.
		@Override
		public final void onServiceDisconnected(
			ComponentName name)
		{
			audioServiceBound = false;
			audioService = null;
		}
	};

	// Audio cache service
	private FileDownloaderReceiver downloadReceiver;
	private boolean cacheServiceConnected;
	private boolean cacheBindPending;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Receives the cache service, loads its data files and, once a track is shown, restores that
	 * track's status, position and menu items.
	 */
	private ServiceConnection cacheServiceConnection = 
		new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceConnected = true;
			
			if (audioCacheService != null)
			{
				// The same select-and-load pair runs again in onStart when the service is already
				// connected. The LOADED broadcast for these names refreshes the menu.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadCache("Podcast23578_cache.dat");
				
				if (playlist != null)
				{
					AudioItem item = 
						playlist.getItem(trackIndex);
					
					if (item != null)
					{
						// The status is shown first and the position after it. If the audio
						// service is already on this track, it keeps the position itself, so the
						// cached position is restored only when it is not.
						updateCacheStatus(item.uri);
						boolean handledPlayback = false;

						// The service already tracks the position of the track it is playing
						if (audioService != null)
						{
							if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex)
							{
								handledPlayback = true;
							}
						}
						
						if (!handledPlayback)
							restoreSeekProgress(item.uri);
					}
					
					// Download, cancel and delete visibility depend on the cache, which is now
					// available.
					updateDownloadMenuItems();
				}	
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};
	
	// Toggles the current time text to make it blink
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each tick flips the visibility of the time, so two ticks make one full blink.
		@Override
		public final void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	
	/**
	 * The bar is looked up the first time it is needed. onStop clears the field, so the bar is
	 * found again after a restart.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		return seekBar;
	}
	
	/**
	 * The cache service's state for the URI wins. defaultStatus is used only when the service is
	 * unbound or reports NONE. Example: Playing with a cached DOWNLOADED state shows DOWNLOADED
	 * instead of PLAYING.
	 */
	private CacheState getCacheStatus(String uri, CacheState defaultStatus)
	{
		CacheState cacheStatus = CacheState.NONE;
		if (audioCacheService != null)
			cacheStatus = audioCacheService.getStatus(uri);
		
		if (cacheStatus != CacheState.NONE)
			return cacheStatus;
		
		return defaultStatus;
	}
	
	/**
	 * A color of -1 asks for the contrast color of the toolbar theme. If that theme attribute
	 * resolves to 0, tintColor keeps its previous value. The color is then applied to the play and
	 * pause images (SRC_IN) and to the time, status, track and date texts.
	 */
	private void applyTintColor(final int newColor)
	{
		if (newColor == -1)
		{
			final int themeId = 
				ThemeUtils.getAttributeResourceId(this,
					R.attr.toolbar_theme);
			
			if (themeId != 0)
			{
				int themedContext = 
					ThemeUtils.getThemeColor(this, themeId);
				
				tintColor =
					ThemeUtils.getContrastColor(
						themedContext);
			}
		}
		else
		{
			tintColor = newColor;
		}

		ImageView playImage;
		playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseImage;
		pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		TextView currentTimeTextView = 
			(TextView) findViewById(R.id.time_current);
		
		if (currentTimeTextView != null)
			currentTimeTextView.setTextColor(tintColor);
		
		TextView statusTextView =
			(TextView) findViewById(R.id.status_text);

		if (statusTextView != null)
			statusTextView.setTextColor(tintColor);

		TextView totalTimeTextView =
			(TextView) findViewById(R.id.time_total);
		
		if (totalTimeTextView != null)
			totalTimeTextView.setTextColor(tintColor);

		TextView trackTextView =
			(TextView) findViewById(R.id.track_text);

		if (trackTextView != null)
			trackTextView.setTextColor(tintColor);

		TextView dateTextView =
			(TextView) findViewById(R.id.date_text);

		if (dateTextView != null)
			dateTextView.setTextColor(tintColor);
	}
	
	/**
	 * The service is started before it is bound, so it keeps running when the binding ends. It is
	 * bound only if no binding exists yet; otherwise the bar is simply refreshed from the live
	 * service.
	 */
	private void startPlayerService(Intent serviceIntent)
	{
		startService(serviceIntent);
		
		if (!audioServiceBound)
		{
			audioBindPending = true;
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	/**
	 * Ids that are already present are skipped, so calling this twice never duplicates an entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId)
	{
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, stringId);
	}
	
	/**
	 * STOPPED and READY clear the label. Every other state shows its own label.
	 */
	private void showStatus(CacheState status)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		if (statusText != null)
		{
			if (status != CacheState.STOPPED
					&& status != CacheState.READY)
				statusText.setText(status.getLabel(this));
			else
				statusText.setText("");
		}
	}

	/**
	 * Applies a playback state to the controls. Playing refreshes the bar and shows the cache
	 * state, or PLAYING if there is none. Paused starts the blink. Stopped resets the bar.
	 * Preparing shows buffering only for a remote item that is not stored in the cache.
	 */
	private void onPlaybackStateChanged(PlaybackState playbackState)
	{
		updatePlayPauseButtons(playbackState == PlaybackState.Playing);

		if (playbackState == PlaybackState.Playing)
		{
			updateSeekBar();
			stopBlink();
			showStatus(getCacheStatus(getCurrentUri(), CacheState.PLAYING));
		}
		else if (playbackState == PlaybackState.Paused)
		{
			startBlink();
			showStatus(CacheState.PAUSED);
		}
		else if (playbackState == PlaybackState.Stopped)
		{
			resetProgress();

			stopBlink();
			showStatus(getCacheStatus(getCurrentUri(), CacheState.STOPPED));
		}
		else if (playbackState == PlaybackState.Preparing)
		{
			stopBlink();

			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(trackIndex);

				if (trackItem != null)
				{
					if (trackItem.isRemote()
						&& (audioCacheService == null || !audioCacheService.isStored(trackItem.uri)))
					{
						showStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	/**
	 * Picks how to play the shown track. A local or downloaded item plays directly. A remote item
	 * that is not a live stream plays from the cache if it is stored there, is streamed in STREAM
	 * mode, or is otherwise queued for download. An invalid index does nothing.
	 */
	private void playWithMode(PlayerType playerType)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex))
			{
				// The service gets this playlist and is marked active before any PLAY intent is
				// sent.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				AudioItem playItem = 
					playlist.getItem(trackIndex);
					
				if (playItem == null)
				{
					return;
				}

				// Local or downloaded items play from the bar's current position, and that
				// position is also stored in the cache.
				if (playItem.isLocalFile() || playItem.isDownloaded())
				{
					// Already cached locally or is local itself
					Intent serviceIntent = new Intent(
						"com.mivorio.dev5592.app509392.audio.action.PLAY", 
						null, 
						getApplicationContext(),
						AudioService.class);

					serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

					int seekPosition = getSeekPosition();
					serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);

					if (audioCacheService != null)
						audioCacheService.setProgress(playItem.uri, seekPosition);

					// Show status
					showStatus(CacheState.PLAYING);

					// Start player service
					startPlayerService(serviceIntent);
				}
				else if (!playItem.isLiveStream() && playItem.isRemote())
				{
					if (audioCacheService != null)
					{
						// A copy already in the cache is played like a local file, starting from
						// the bar's position.
						if (audioCacheService.isStored(playItem.uri))
						{
							// Was cached in fast cache - just use it
							Intent serviceIntent = new Intent(
								"com.mivorio.dev5592.app509392.audio.action.PLAY", 
								null, 
								getApplicationContext(),
								AudioService.class);

							serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();
							serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);

							audioCacheService.setProgress(playItem.uri, seekPosition);

							// Show status
							CacheState status = CacheState.PLAYING;
							// The label becomes STREAMING only when the service's current item is
							// this file and the service reports that it is streaming.
							if (audioService != null
								&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming())
							{
								status = CacheState.STREAMING;
							}
							showStatus(status);

							// Start player service
							startPlayerService(serviceIntent);
							return;
						}

						// In STREAM mode the remote URI is played at once. The label becomes
						// PLAYING instead of STREAMING when the service already plays this file
						// from a local source.
						if (playerType == PlayerType.STREAM)
						{
							Intent serviceIntent = new Intent(
								"com.mivorio.dev5592.app509392.audio.action.PLAY", 
								null, 
								getApplicationContext(),
								AudioService.class);

							serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();
							serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);

							audioCacheService.setProgress(playItem.uri, seekPosition);

							// Show status
							CacheState status = CacheState.STREAMING;
							if (audioService != null
								&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isLocalPlayback())
							{
								status = CacheState.PLAYING;
							}
							showStatus(status);

							// Start player service
							startPlayerService(serviceIntent);
						}
						else
						{
							// Download locally and play later

							if (canDownload(playItem.uri))
							{
								// In any other mode the file is downloaded to be played later,
								// with the current position saved first. startDownload gets true
								// here, while the plain download actions pass false.
								String uri = playItem.uri;
								if (uri != null && uri.length() > 0)
								{
									if (StorageUtils.isExternalStorageAvailable())
									{
										// Save the current position with the item
										audioCacheService.setProgress(playItem.uri, getSeekPosition());
										// Ask cache service to download the file
										if (!audioCacheService.startDownload(uri, true))
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									else
									{
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else
					{
						// Without the cache service no remote path is available, so only an error
						// toast appears.
						Toast t = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
						t.show();
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. A tap on the surrounding layout runs the action of
	 * the visible button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (buttonsLayout == null)
			buttonsLayout = findViewById(R.id.buttons);

		// Redirect tap on layout to the visible button
		if (buttonsLayout != null)
		{
			buttonsLayout.setOnClickListener(isPlaying 
				? pauseClickListener
				: playClickListener);
		}

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Allowed only while the cache service is bound and the item is not queued, downloading,
	 * downloaded or playing. A NONE or CANCELLED state, for example, allows a download.
	 */
	private boolean canDownload(String uri)
	{
		if (audioCacheService == null)
			return false;
		
		CacheState status = audioCacheService.getStatus(uri);
		return status != CacheState.QUEUED
				&& status != CacheState.DOWNLOADING
				&& status != CacheState.DOWNLOADED
				&& status != CacheState.PLAYING;
	}

	/**
	 * Makes index the shown track and fills the header, dates, description, status, time and menus
	 * from its item. A missing playlist or item leaves everything unchanged.
	 */
	private void showTrack(int index)
	{
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		// trackIndex is set before the rest, because getCurrentUri and the sync helpers read it.
		trackIndex = index;

		String title = item.title;
		String description = item.description;
		String episodeDateString = "";

		String artist = "";
		
		// Parse date to convert relative time (Today, Yesterday etc.)
		if (item.date != null && item.date.length() > 0)
		{
			// A parsable date becomes a relative span such as minutes or days ago. A date that
			// cannot be parsed is shown as it is.
			Date episodeDate = DateParser.parse(item.date);
			Date localDate = new Date();
			if (episodeDate != null)
			{
				episodeDateString = DateUtils.getRelativeTimeSpanString(
						episodeDate.getTime(), localDate.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				episodeDateString = item.date;
			}
		}

		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null)
			textView.setText(title);
		
		
		textView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// The label is 1-based. Example: index 0 in a playlist of 12 passes 1 and 12 to the
			// x_of_y string.
			String trackDescription = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

			if (textView != null)
			{
				textView.setText(trackDescription);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (episodeDateString != null && episodeDateString.length() > 0)
		{
			if (textView != null)
			{
				textView.setText(episodeDateString);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		// A null description is replaced by the no_description string.
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null)
			textView.setText(description == null ? getString(R.string.no_description) : description);

		TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		textView = (TextView) findViewById(R.id.artist_text);

		if (artist.length() > 0)
		{
			if (artistHeadingTextView != null)
				artistHeadingTextView.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (textView != null)
			{		
				textView.setText(artist);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeadingTextView != null)
				artistHeadingTextView.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		updateCacheStatus(item.uri);

		// The download bar stays visible only while this item is DOWNLOADING.
		CacheState cacheStatus = getDownloadStatus(item.uri);
		if (cacheStatus != CacheState.DOWNLOADING)
		{
			hideDownloadProgress();
		}

		// A duration of 0 or less leaves the total time and the bar maximum untouched. Otherwise
		// the maximum is duration × 1000, so 1800 gives 1,800,000. The maximum is set before the
		// saved position is restored, because ProgressBar clamps progress to its maximum.
		if (item.duration > 0)
		{
			setTotalTime(
				TimeFormatter.formatSeconds(item.duration));

			if (getSeekBar() != null)
			{
				seekBar.setMax(item.duration * 1000);
			}
		}

		// The position is restored from the cache first. syncWithService below then applies the
		// live playback state when the service is on this track.
		restoreSeekProgress(item.uri);

		updateGotoItem();
		updateDownloadMenuItems();
		syncWithService();

		getActivityTitleForAnalytics();
		// The analytics category includes this podcast's activity name, looked up by podcastId.
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
	}

	/**
	 * True when the bound service holds the same playlist as this screen, whichever track it is
	 * on.
	 */
	private boolean isServicePlaylistCurrent()
	{
		return audioService != null 
			&& playlist != null 
			&& playlist.isSamePlaylist(
				audioService.getPlaylist());
	}

	/**
	 * Counts only DOWNLOADING. The variant below also counts QUEUED.
	 */
	private boolean isDownloading(String uri)
	{
		if (audioCacheService == null)
			return false;
		
		CacheState status = audioCacheService.getStatus(uri);
		return status == CacheState.DOWNLOADING;
	}

	/**
	 * Compares the playlist's own current index. When the instance is shared with the service,
	 * that is the service's position.
	 */
	private boolean isPlaylistAtTrack()
	{
		return playlist != null
				&& playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String uri)
	{
		if (audioCacheService == null)
			return false;
		
		CacheState status = audioCacheService.getStatus(uri);
		return status == CacheState.QUEUED
				|| status == CacheState.DOWNLOADING;
	}

	/**
	 * True when the service sits on this track of this playlist. It does not check whether the
	 * service is actually playing or paused.
	 */
	private boolean isPlayingThisTrack()
	{
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}

	/**
	 * An empty or null name never matches, even though getCurrentUri returns an empty string when
	 * no track is shown.
	 */
	private boolean isCurrentFile(String filename)
	{
		return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
	}
	
	/**
	 * NONE when the cache service is unbound.
	 */
	private CacheState getDownloadStatus(String uri)
	{
		if (audioCacheService != null)
			return audioCacheService.getStatus(uri);
		else
			return CacheState.NONE;
	}

	/**
	 * Acts only when the service is on this track of this playlist. PAUSED is stored in the cache
	 * before the PAUSE intent is sent.
	 */
	private void pausePlayback()
	{
		if (audioService != null)
		{
			if (playlist != null)
			{
				boolean currentItem = false;

				if (playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.trackIndex == trackIndex)
				{
					currentItem = true;
				}

				if (currentItem)
				{
					if (audioCacheService != null)
						audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);

					Intent serviceIntent = new Intent(
						"com.mivorio.dev5592.app509392.audio.action.PAUSE", 
						null, 
						getApplicationContext(),
						AudioService.class);

					startService(serviceIntent);
				}
			}
		}
	}

	/**
	 * Position taken from the bar, or 0 when no bar is found.
	 */
	private int getSeekPosition()
	{
		int seekPosition;
		if (getSeekBar() != null)
			seekPosition = seekBar.getProgress();
		else
			seekPosition = 0;
		return seekPosition;
	}

	/**
	 * Sets free text in the status line, unlike showStatus, which maps a CacheState to a label.
	 */
	private void showStatusMessage(String statusMessage)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(statusMessage);
	}

	/**
	 * Falls back to an empty string, never null. That lets callers use equals directly, and their
	 * length checks stop an empty URI from matching.
	 */
	private String getCurrentUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(
				trackIndex);
			if (item != null)
				return item.uri;
		}

		return "";
	}

	/**
	 * Has no effect while the cache service is unbound.
	 */
	private void updateCacheStatus(String uri)
	{	
		if (audioCacheService != null)
			showStatus(audioCacheService.getStatus(uri));
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * A saved position of zero, also given for no entry, puts the bar back at the start.
	 */
	private void restoreSeekProgress(String uri)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(uri);
			// A negative stored value leaves both the bar and the time text unchanged.
			if (progress >= 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
		}
	}

	/**
	 * The go-to-track item is visible when the service plays this playlist but its current index
	 * is not the shown track. The menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoItem()
	{
		if (gotoTrackItem != null)
		{
			boolean currentVisibility = gotoTrackItem.isVisible();
			boolean newVisibility = audioService != null
				&& trackIndex != -1
				&& isServicePlaylistCurrent()
				&& !isPlaylistAtTrack();
			
			if (currentVisibility != newVisibility)
			{
				gotoTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	/**
	 * Keeps the download, cancel and delete items in line with the cache state of the shown track.
	 * The menu is invalidated once, and only if something changed. Without the cache service or a
	 * playlist, all three items are hidden.
	 */
	private void updateDownloadMenuItems()
	{
		boolean changed = false;

		if (audioCacheService != null
				&& playlist != null)
		{
			String uri = getCurrentUri();

			AudioItem item = playlist.getItem(trackIndex);
			// Only a remote file without a cached copy can be downloaded or cancelled. The delete
			// item below requires a remote file with a cached copy.
			boolean canHaveFilesCached = item != null
					&& item.isRemote()
					&& !audioCacheService.isStored(uri);

			if (downloadItem != null)
			{
				boolean currentVisibility = downloadItem.isVisible();
				boolean newVisibility = canHaveFilesCached && canDownload(uri);

				if (currentVisibility != newVisibility)
				{
					downloadItem.setVisible(newVisibility);
					changed = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean currentVisibility = cancelDownloadItem.isVisible();
				// Cancel is offered only while DOWNLOADING. onPrepareOptionsMenu also offers it
				// while the item is QUEUED.
				boolean newVisibility = canHaveFilesCached && isDownloading(uri);

				if (currentVisibility != newVisibility)
				{
					cancelDownloadItem.setVisible(newVisibility);
					changed = true;
				}
			}

			if (deleteItem != null)
			{
				boolean currentVisibility = deleteItem.isVisible();
				// Delete applies only to remote items whose copy is stored in the cache.
				boolean newVisibility = item != null && item.isRemote()
						&& audioCacheService.isStored(getCurrentUri());

				if (currentVisibility != newVisibility)
				{
					deleteItem.setVisible(newVisibility);
					changed = true;
				}
			}
		}
		else
		{
			if (downloadItem != null
					&& downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null
					&& cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null
					&& deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				changed = true;
			}
		}

		if (changed)
			supportInvalidateOptionsMenu();
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		
		if (currentTimeText != null)
			currentTimeText.setText(time);
	}

	/**
	 * Repeats the per-state handling of onPlaybackStateChanged, but reads the state from the
	 * service directly instead of from a broadcast. Like the broadcast, any other track leaves the
	 * controls idle.
	 */
	private void syncWithService()
	{
		if (isPlayingThisTrack())
		{
			// The play and pause buttons follow isPlaying only, whatever the state below turns out
			// to be.
			updatePlayPauseButtons(audioService.isPlaying());

			PlaybackState playbackState = audioService.getState();
			if (playbackState == PlaybackState.Playing)
			{
				updateSeekBar();
				stopBlink();

				CacheState state = CacheState.PLAYING;			
				showStatus(getCacheStatus(getCurrentUri(), state));
			}
			else if (playbackState == PlaybackState.Paused)
			{
				startBlink();
				showStatus(CacheState.PAUSED);
			}
			else if (playbackState == PlaybackState.Stopped)
			{
				resetProgress();

				stopBlink();
				showStatus(getCacheStatus(getCurrentUri(), CacheState.STOPPED));
			}
			else if (playbackState == PlaybackState.Preparing)
			{
				stopBlink();

				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);

					if (trackItem != null)
					{
						// Same rule as the Preparing broadcast: buffering is shown only for a
						// remote item not yet stored in the cache.
						if (trackItem.isRemote())
						{
							if (audioCacheService == null || !audioCacheService.isStored(trackItem.uri))
							{
								showStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
		else
		{
			// For any other track the controls go idle, just as a non-matching STATE_CHANGED
			// broadcast leaves them.
			updatePlayPauseButtons(false);
			stopBlink();
		}
	}

	/**
	 * Puts the bar at 0 and the time at "0:00"; the total time is left as it is.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTime("0:00");
	}

	/**
	 * Looks the bar up again on every call, and returns when there is no bar or no service. When
	 * the service is prepared on this track, duration and position come from it; otherwise the
	 * position comes from the cache. It then installs the drag listener and sets the buttons.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;
		
		boolean serviceIsCurrent = playlist != null && playlist.isSamePlaylist(
			audioService.getPlaylist());
		
		boolean currentFile = serviceIsCurrent && audioService.trackIndex == trackIndex;

		if (audioService.isPrepared() && currentFile)
		{
			// Use service because service is playing
			seekBar.setMax(audioService.getDuration());
			
			int progress = audioService.getPosition();
			// A position of 0 or less shows as "0:00".
			if (progress > 0)
			{
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			
			int duration = audioService.getDuration();
			String totalTime = "0:00";
			// An unknown duration (0 or less) shows the total time as "0:00".
			if (duration > 0)
			{
				totalTime = TimeFormatter.format(duration);
			}
			
			setTotalTime(totalTime);
			
			// Starts the once-a-second polling loop, but only while the service is playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			AudioItem item = null;
			if (playlist != null)
				item = playlist.getItem(trackIndex);
			
			// Use local cache value as service is not playing
			if (audioCacheService != null && item != null)
			{
				int progress = audioCacheService.getProgress(item.uri);
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else
			{
				// Without the cache or an item, the bar goes to 0 but the time text is left
				// unchanged.
				seekBar.setProgress(0);
			}
		}

		// The listener is replaced on every call. A user drag seeks the service only when it is on
		// this track, but it always updates the time text and the cached position of the shown
		// URI.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
					boolean currentPlaylist = playlist != null && playlist.isSamePlaylist(
						audioService.getPlaylist());
					boolean currentFile = currentPlaylist && audioService.trackIndex == trackIndex;

					if (currentFile)
						audioService.seekTo(progress);

					setCurrentTime(TimeFormatter.format(progress));

					if (audioCacheService != null)
						audioCacheService.setProgress(getCurrentUri(), progress);
				}
			}
		});

		// The pause button shows only if the service is playing and is on this track.
		updatePlayPauseButtons(audioService.isPlaying()
			&& currentFile);
	}

	/**
	 * Polls the service while it plays or is paused and, when the service is on this track, copies
	 * its position to the bar and time text.
	 */
	private Runnable progressUpdater = new Runnable()
	{	
		@Override
		public void run()
		{
			if (seekBar != null
				&& audioService != null
				&& (audioService.isPlaying()
					|| audioService.isPaused()))
			{
				boolean currentPlaylist = playlist != null
							&& playlist.isSamePlaylist(
								audioService.getPlaylist());
				
				boolean currentFile = currentPlaylist && audioService.trackIndex == trackIndex;
				if (currentFile)
				{
					int progress = audioService.getPosition();
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// It reposts itself only while the service is playing. A pause ends the loop until
				// updateSeekBar starts it again.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Has no effect while blinkTimer is null.
	 */
	private void startBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Makes the time visible after stopping, so it cannot stay hidden partway through a blink.
	 * Nothing happens before the time view has been looked up.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null
			&& currentTimeText != null)
		{
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Title string used as this screen's analytics title.
		return getString(R.string.Podcast23578_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * The parent activity classes come from the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker whether a parent is reachable, passing "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * The ids match those added in onCreateContextMenu. Only stream, play and a download-and-play
	 * whose item exists reach the analytics event at the end; every other case returns early.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent serviceIntent;

		switch (item.getItemId())
		{
		case 14: // stream
			playWithMode(PlayerType.STREAM);
			break;
		case 15: // play
			playWithMode(playbackMode);
			break;
		case 17: // stop
		{
			// Stop is sent only when the service holds this playlist.
			if (isServicePlaylistCurrent())
			{
				serviceIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
				startService(serviceIntent);
			}
			return true;
		}
		case 16: // pause
			if (isPlayingThisTrack())
				pausePlayback();
			return true;
		// Seeks the service to 0 and stores 0 for the playlist's current item, which may differ
		// from the shown track. The bar is reset only when the service is on the shown track.
		case 18: // rewind
			if (isServicePlaylistCurrent())
			{
				audioService.seekTo(0);
				
				if (audioCacheService != null && playlist != null)
				{
					AudioItem item2 = playlist.getCurrentItem();
					if (item2 != null)
						audioCacheService.setProgress(item2.uri, 0);
				}
				
				if (getSeekBar() != null && isPlayingThisTrack())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		// With the cache service bound the file is deleted directly; otherwise a DELETE intent
		// starts the service with the URI.
		case 19: // delete
			if (audioCacheService != null)
			{
				audioCacheService.deleteFile(getCurrentUri());
			}
			else
			{
				serviceIntent = new Intent(
					"com.mivorio.dev5592.app509392.AudioCache.action.DELETE", 
					null, 
					getApplicationContext(),
					AudioCacheService.class);

				serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri());
				startService(serviceIntent);
			}
			return true;
		case 11: // download and play
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null)
				{
					// A fresh id from RequestCodes.next() goes to buildPlayPendingIntent together
					// with the playlist and track, and the cache service gets the resulting intent
					// to fire after the download.
					int notificationId = RequestCodes.next();
					PendingIntent autoPlayIntent = Podcast23578.buildPlayPendingIntent(this, playlist, trackIndex, trackItem.title, notificationId);

					if (audioCacheService != null)
					{
						audioCacheService.downloadFile(
							getCurrentUri(), false, true, autoPlayIntent);
					}
					else
					{
						serviceIntent = new Intent(
							"com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", 
							null, 
							getApplicationContext(),
							AudioCacheService.class);

						serviceIntent.putExtra(
							"com.mivorio.dev5592.app509392.extra.FROM_URI", 
							getCurrentUri());
						serviceIntent.putExtra(
							"com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
						serviceIntent.putExtra(
							"com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", autoPlayIntent);

						startService(serviceIntent);
					}
					// This break leads to the analytics event. A missing playlist or item returns
					// true without logging.
					break;
				}
			}
			return true;
		case 12: // download
			// Plain download without autoplay, either direct or through a DOWNLOAD intent when the
			// cache service is unbound.
			if (audioCacheService != null)
			{
				audioCacheService.startDownload(getCurrentUri(), false);
			}
			else
			{
				serviceIntent = new Intent(
					"com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", 
					null, 
					getApplicationContext(),
					AudioCacheService.class);

				serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri());
				serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);

				startService(serviceIntent);
			}
			return true;
		case 13: // cancel download
			// Nothing happens while the cache service is unbound.
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentUri());
			return true;
		default:
			return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast23578");
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the layout, the buttons, the podcast id and any saved track index; binding and
		// playlist loading wait for onStart.
		super.onCreate(savedInstanceState);

		broadcastManager = 
			LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast23578_activity_title);

		// The controls layout is inflated into the stub. The inflated id of -1 is View.NO_ID, so
		// the inflated view keeps its own id. The stub is hidden if inflation returns null.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();

			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{		
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons for a context menu lets a long press open the audio menu
			// built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{		
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsLayout == null)
			buttonsLayout = findViewById(R.id.buttons);

		if (buttonsLayout != null)
			registerForContextMenu(buttonsLayout);

		// The podcast's activity index is looked up once; it labels the Show Track analytics
		// event.
		if (podcastId == -1)
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast23578");

		// Restore saved state
		if (savedInstanceState != null)
		{
			// Restores the index written by onSaveInstanceState under "Track".
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null)
			{
				if (trackIndex != -1)
					showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = 
					Podcast23578_PlaylistManager.getLoadedPlaylist();

				showTrack(index);
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads the banner into the content ad layout. onDelayedAdLoad repeats this.
		AdLoader.loadBanner(this, adLayout);

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyTintColor derive the tint from the toolbar theme.
		applyTintColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		// Builds the audio menu from the current cache and playback state, but only while the
		// cache service is bound and a playlist is present.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null
				&& playlist != null)
		{
			AudioItem playItem = playlist.getItem(
				trackIndex);

			// A remote item without a cached copy gets the download, cancel and stream entries.
			boolean canStream = playItem != null
					&& playItem.isRemote()
					&& !audioCacheService.isStored(getCurrentUri());

			if (canStream)
			{
				if (cacheEnabled && canDownload(getCurrentUri()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentUri()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				CacheState cacheState = getDownloadStatus(getCurrentUri());
				// Stream is offered only when the cached state is none of streaming, downloading,
				// downloaded, playing or paused.
				boolean canPlay = cacheState != CacheState.STREAMING
					&& cacheState != CacheState.DOWNLOADING
					&& cacheState != CacheState.DOWNLOADED
					&& cacheState != CacheState.PLAYING
					&& cacheState != CacheState.PAUSED;

				if (canPlay)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isPlayingThisTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{
				// With the service unbound, isPlayingThisTrack is false, so only Play is added
				// here.
				if (audioService == null)
				{
					if (!isPlayingThisTrack()
							|| !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					if (!isPlayingThisTrack()
							|| !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);

					if (isPlayingThisTrack() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);

					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered once the bar is past 0, and Delete whenever the cache holds the
			// file.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			if (audioCacheService.isStored(getCurrentUri()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// References to the download, cancel, delete and go-to-track items are kept so later
		// updates can toggle them without a rebuild.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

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
				if (shareItem != null)
				{			
					shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}			
		}
		else
		{
			// Without sharing, the share item is removed from the inflated menu.
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Reloads the banner into the same ad layout that onCreate used.
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// The new intent replaces the old one. The playlist is swapped only if the manager has one
		// loaded, and a TRACK_INDEX of -1 leaves the shown track as it is.
		if (intent != null)
		{
			setIntent(intent);

			Playlist newPlaylist = 
				Podcast23578_PlaylistManager.getLoadedPlaylist();

			if (newPlaylist != null)
				playlist = newPlaylist;

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				showTrack(index);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Preferences and share build an intent and break to startActivity at the end. Every other
		// case returns on its own.
		Intent serviceIntent = null;

		switch (item.getItemId())
		{
		case R.id.preferences:
			serviceIntent = new Intent(Podcast23578_Episode.this, PodcastPreferences.class);
			break;
		case R.id.share:
			// The share text is the activity title when there is no playlist. Otherwise it is the
			// track title with the available artist, album and parsed date in parentheses,
			// followed by the URI. Example: title "Ep 5", artist "A", no album, a date that parses
			// gives "Ep 5 (A, <date>) <uri>".
			String title = getTitle().toString();
			if (playlist != null)
			{
				String trackText = "";
				AudioItem trackItem = playlist.getItem(
					trackIndex);
				if (trackItem != null)
				{
					String descriptionWithDate = trackItem.title;
					String trackArtist = trackItem.artist;
					String album = trackItem.album;
					String rfc822PubDate = trackItem.date;

					boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = rfc822PubDate != null && rfc822PubDate.length() > 0;

					if (hasArtist || hasAlbum || hasDate)
					{
						descriptionWithDate = descriptionWithDate + " (";
						if (hasArtist)
						{
							descriptionWithDate = descriptionWithDate + trackArtist;
							if (hasAlbum)
								descriptionWithDate = descriptionWithDate + ", " + album;
							if (hasDate)
							{
								Date pubDate = DateParser.parse(rfc822PubDate);
								if (pubDate != null)
								{
									descriptionWithDate = descriptionWithDate + ", "
											+ DateUtils.formatDateTime(this, pubDate.getTime(), 
													DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasAlbum)
						{
							descriptionWithDate = descriptionWithDate + album;
							if (hasDate)
							{
								Date pubDate = DateParser.parse(rfc822PubDate);
								if (pubDate != null)
								{
									descriptionWithDate = descriptionWithDate + ", "
											+ DateUtils.formatDateTime(this, pubDate.getTime(),
													DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasDate)
						{
							Date pubDate = DateParser.parse(rfc822PubDate);
							if (pubDate != null)
							{
								// With only a date, no comma is put before it inside the
								// parentheses.
								descriptionWithDate = descriptionWithDate + DateUtils.formatDateTime(this, pubDate.getTime(),
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}

						descriptionWithDate = descriptionWithDate + ")";
					}

					descriptionWithDate = descriptionWithDate + " ";

					trackText = descriptionWithDate 
						+ trackItem.uri;
				}
				// When the track item is missing, trackText is still empty, so an empty title is
				// shared.
				title = trackText;
			}
			serviceIntent = new Intent(android.content.Intent.ACTION_SEND);
			serviceIntent.setType("text/plain");
			serviceIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			break;
		case R.id.stop:
			if (isServicePlaylistCurrent())
			{
				serviceIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
				startService(serviceIntent);
			}
			return true;
		case R.id.goto_current_track:
			int errorResource = 0;
			if (playlist != null)
			{
				// Jumps to the playlist's current index. An index of -1 or a missing playlist
				// shows a toast instead.
				int index = playlist.getCurrentIndex();
				if (index != -1)
				{
					showTrack(index);
					return true;
				}
				errorResource = R.string.no_current_track;
			}
			else
			{
				errorResource = R.string.error_no_playlist;
			}

			Toast t = Toast.makeText(this, errorResource, Toast.LENGTH_LONG);
			t.show();
			return true;
		case R.id.rewind:
			// Same as the context-menu rewind: the position stored as 0 is for the playlist's
			// current item, and the bar resets only for the playing track.
			if (isServicePlaylistCurrent())
			{
				audioService.seekTo(0);
				
				if (audioCacheService != null && playlist != null)
				{
					AudioItem item2 = playlist.getCurrentItem();
					if (item2 != null)
						audioCacheService.setProgress(item2.uri, 0);
				}
				
				if (getSeekBar() != null && isPlayingThisTrack())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null)
			{
				audioCacheService.deleteFile(getCurrentUri());
			}
			else
			{
				serviceIntent = new Intent(
					"com.mivorio.dev5592.app509392.AudioCache.action.DELETE", 
					null, 
					getApplicationContext(),
					AudioCacheService.class);

				serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri());
				startService(serviceIntent);
			}
			return true;
		case R.id.download:
			if (audioCacheService != null)
			{
				audioCacheService.startDownload(getCurrentUri(), false);
			}
			else
			{
				serviceIntent = new Intent(
					"com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", 
					null, 
					getApplicationContext(),
					AudioCacheService.class);

				serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri());
				serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);

				startService(serviceIntent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentUri());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

		startActivity(serviceIntent);
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Recomputes the go-to-track and download items every time the menu is prepared. When
	 * cacheEnabled is false, the cache service is unbound or there is no playlist, the three
	 * download items are hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean currentPlaylist = playlist.isSamePlaylist(
					audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();

				// Visible when the service shares this playlist and its current index is set and
				// differs from the shown track.
				gotoTrackItem.setVisible(currentPlaylist && currentTrackIndex != -1
						&& currentTrackIndex != trackIndex);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		if (cacheEnabled
				&& audioCacheService != null
				&& playlist != null)
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean fastCache = item != null
					&& item.isRemote()
					&& !audioCacheService.isStored(uri);

			if (downloadItem != null)
				downloadItem.setVisible(fastCache && canDownload(uri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(fastCache && isQueuedOrDownloading(uri));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isRemote()
					&& audioCacheService.isStored(getCurrentUri()));
		}
		else
		{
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
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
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
		// Read back in onCreate so a recreated screen shows the same track.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart()
	{
		// Loads the playlist if needed, shows the saved or requested track, binds both services,
		// registers the receivers and refreshes the bar.
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast23578_PlaylistManager.getLoadedPlaylist();
		}

		if (playlist != null)
		{
			// Show detail when item is clicked
			if (trackIndex != -1)
			{
				// A track index that survived from earlier wins over the TRACK_INDEX extra of the
				// intent.
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}

		// Read on every start, so a preference change takes effect after returning to this screen.
		playbackMode = PodcastPreferences.getPlayMode(this);

		// Audio service
		if (!audioServiceBound && !audioBindPending)
		{
			// The audio service is only bound here, not started. startPlayerService starts it once
			// playback begins.
			audioBindPending = true;

			Intent audioIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(),
					AudioService.class);
			audioIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Audio cache
		if (!cacheServiceConnected && !cacheBindPending)
		{
			// The cache service is started as well as bound, with BIND_IMPORTANT, so it outlives
			// this binding.
			cacheBindPending = true;

			Intent audioCacheIntent = new Intent(
				"com.mivorio.dev5592.app509392.AudioCache.action.START", 
				null, 
				getApplicationContext(),
				AudioCacheService.class);

			// Start the service as well as binding to it
			startService(audioCacheIntent);

			bindService(audioCacheIntent, cacheServiceConnection, 
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceConnected && audioCacheService != null)
		{
			// When still connected, the cache files are selected and loaded again, as on first
			// connect.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadCache("Podcast23578_cache.dat");
		}

		// Broadcast receiver
		if (audioReceiver == null)
		{
			// Each receiver is registered only if its field is null. onStop unregisters them and
			// clears the fields, so every start registers them afresh.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				// Register Broadcast receiver to receive message from
				// our service
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Download broadcast receiver
		if (downloadReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
			{
				// Register Broadcast receiver to receive message from
				// our service
				broadcastManager.registerReceiver(downloadReceiver, intentFilter);
			}
		}

		// Cache broadcast receiver
		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				// Register Broadcast receiver to receive message from
				// our service
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// Runs last so the bar reflects whatever state is known. It returns early until the audio
		// service is connected, and the connection callback calls it again.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		// Stops the blink, saves the cache, then unbinds the services and unregisters the
		// receivers that onStart set up.
		super.onStop();

		if (blinkTimer != null)
			blinkTimer.stop();

		// Called even when the cache service is unbound, in which case null is passed.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		// Unbind from the services
		if (audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindPending = false;
			
			audioService = null;
		}

		if (cacheServiceConnected)
		{
			unbindService(cacheServiceConnection);
			cacheServiceConnected = false;
			cacheBindPending = false;
			
			audioCacheService = null;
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
		
		// Dropping the cached views makes the next use look them up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		// A white swatch is ignored for the backgrounds, but the tint is still applied from
		// textColor.
		if (bgColor != Color.WHITE)
		{
			toolbarColor = bgColor;
	
			LinearLayout controls = 
				(LinearLayout) 
				findViewById(R.id.music_controls);
	
			if (controls != null)
				controls.setBackgroundColor(
						toolbarColor);

			LinearLayout header =
					(LinearLayout) findViewById(R.id.episode_header);

			if (header != null)
				header.setBackgroundColor(
						toolbarColor);
		}

		applyTintColor(textColor);
	}

	@Override
	protected void setContentView()
	{
		// Supplies the episode layout; onCreate then inflates the controls stub inside it.
		setContentView(R.layout.audio_episode_main);
	}
}
