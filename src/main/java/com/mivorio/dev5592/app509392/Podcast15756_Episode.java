/*
 * Runs the screen for one podcast episode: it shows the item at trackIndex of a shared Playlist,
 * plays, pauses, seeks and rewinds it through a bound AudioService, and downloads, cancels or
 * deletes its file through a bound AudioCacheService. onStart picks the playlist and track, binds
 * both services and registers three local broadcast receivers, and onStop saves the cache, unbinds
 * and unregisters them, so every service call is guarded by a null check. showTrack fills the
 * views for the chosen index, and syncWithService, updateSeekBarState and the receivers keep
 * buttons, seek bar, status text and menu items in line with the services. Both services hold a
 * mirror of UI state: the player owns the live position, and the cache stores a per-file position
 * and CacheState used whenever the player is not on the shown track.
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

import com.mivorio.dev5592.app509392.CacheItem.CacheState;

import java.util.Date;

public class Podcast15756_Episode extends MivorioActivity
{
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached, passing the "material" key.
	 */
	private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

	/**
	 * Static switch read by the context menu and onPrepareOptionsMenu; when false neither offers
	 * download entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Index into playlist of the episode on screen, -1 while nothing is shown. showTrack sets it
	 * only after getItem returns an item, and it is saved under "Track" so a recreated screen
	 * reopens the same episode.
	 */
	private int trackIndex = -1;

	/**
	 * Obtained in onCreate; onStart and onStop use it to register and unregister the three
	 * receivers, so it must exist before the first onStart.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * True only between onServiceConnected with a non-null service and onStop or a disconnect;
	 * startAndBindService uses it to skip a second bind.
	 */
	private boolean serviceBound;
	/**
	 * Set when a bind is requested and cleared in onStop, so onStart does not issue a second
	 * bindService while the first is still connecting.
	 */
	private boolean playerBindPending;
	/**
	 * Null until the player connection delivers it and again after onStop; every use is guarded by
	 * a null check or by a helper that checks it.
	 */
	private AudioService audioService;
	/**
	 * Non-null only between onStart and onStop, which is how onStart knows whether it still has to
	 * register it.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Set in onServiceConnected even when the cache reference turns out null, so onStop still
	 * unbinds the connection.
	 */
	private boolean cacheBound;
	/**
	 * Same role as playerBindPending, for the cache service bind issued in onStart.
	 */
	private boolean cacheBindPending;
	/**
	 * Null while unbound; download, cancel and delete handlers fall back to sending an intent to
	 * the cache service when it is null.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Phase of the pause blink: each tick applies it to the current time text and then flips it.
	 */
	private boolean statusBlinkVisible;
	/**
	 * Play mode used by the Play button and context menu Play; onStart reloads it from
	 * PodcastPreferences, so the STREAM default only holds until then.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Toolbar background color remembered from onToolbarSwatchReady; only non-white swatches are
	 * stored.
	 */
	private int toolbarColor;
	/**
	 * Created on the thread that builds the activity, so runnables posted from the receivers run
	 * there and may touch views.
	 */
	private final Handler handler = new Handler();

	// UI fields
	int episodeId = -1;
	/**
	 * The playlist shown by this screen; when the player service already holds an equal playlist,
	 * this field is switched to the service's instance so both see the same current index and
	 * state.
	 */
	private Playlist playlist;
	/**
	 * The four menu items are captured in onCreateOptionsMenu and stay null before the menu
	 * exists, so every method that toggles them checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * These views are looked up lazily by their setters; onStop clears seekBar and statusText so
	 * they are found again after the screen restarts.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;
	/**
	 * When true the share item is forced onto the toolbar, otherwise it is removed from the menu.
	 */
	private boolean shareEnabled = true;
	/**
	 * Masking white with 0xDFFFFFFF keeps the RGB at full and lowers alpha from 0xFF to 0xDF, that
	 * is 223 of 255, so controls start slightly translucent until applyToolbarTint replaces this
	 * value.
	 */
	private int tintColor = Color.WHITE & 0xDFFFFFFF;

	/**
	 * One instance of each listener is reused; updatePlayPauseButtons swaps which one the buttons
	 * layout calls, so tapping the layout pauses while playing and plays otherwise.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Connects to the player service and reconciles its playlist with this screen's playlist,
	 * either handing ours over, adopting the service's copy, or restoring the episode the service
	 * was last playing for this screen.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The binder only carries a reference to the service; when get() yields null the
			// screen stays unbound and nothing else in this callback runs.
			audioService = (AudioService)serviceBinder.serviceReference.get();
			if (audioService != null)
			{
				serviceBound = true;
				// Runs first so the seek bar and play or pause buttons reflect the service state
				// even if the playlist checks below change nothing.
				updateSeekBarState();

				if (playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					// An empty or absent service playlist is replaced by ours, and player type 2
					// is the value this screen passes in every play and start intent and checks in
					// broadcasts.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Taking the service's instance instead of keeping ours means
						// getCurrentIndex and state read below follow what the service is actually
						// doing.
						playlist = servicePlaylist;
					}
					else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
						servicePlaylist.state != AudioService.PlaybackState.Playing &&
						servicePlaylist.state != AudioService.PlaybackState.Paused)
					{
						// Nothing is active in the service, so it takes over this playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// The goto and download items depend on the service playlist, so
					// onPrepareOptionsMenu has to run again now that the service is known.
					supportInvalidateOptionsMenu();

					// When the service is paused on this very track, the current time text starts
					// blinking to signal the pause, as the broadcast receiver does for a Paused
					// state.
					if (audioService != null &&
						playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
						{
							startBlink();
						}
					}
				}
				else
				{
					// Without a playlist of its own the screen adopts the service's, but only for
					// player type 2 and only if the playlist records this activity's class name
					// exactly or a fragment contained in it.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0 &&
						audioService.getPlayerType() == 2)
					{
						String activityClassName = getClass().getName();
						if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.classNameFragment))
						{
							playlist = servicePlaylist;
							// This local shadows the field; showTrack stores the index into the
							// field once it finds an item there.
							int trackIndex = playlist.getCurrentIndex();
							showTrack(trackIndex);
						}
					}
				}
			}
		}

		// Clearing the reference makes every guarded call fall back to its service-less branch
		// until the next bind.
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connects to the cache service, loads this podcast's cache file and then refreshes status,
	 * saved position and menu items for the shown episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null)
			{
				// The same select-then-load pair runs in onStart when the service is already
				// bound, so the cache for this podcast is in place before any status is read.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadCache("Podcast15756_cache.dat");
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						updateStatus(audioItem.uri);

						// While the player is on this playlist and track its live position is
						// newer than the saved one, so the saved value is applied only in the
						// other cases.
						boolean restorePosition = true;
						if (audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
						{
							// Playing the selected track - no need to restore position
							restorePosition = false;
						}

						if (restorePosition)
						{
							restoreSeekProgress(audioItem.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick of the blink timer hides or shows the current time text in turn; it does nothing
	 * until that view has been looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});

	/**
	 * Polls the player once per second while it plays. The seek bar and time text change only when
	 * the service is on this playlist and track; for example position 65000 moves the bar to 65000
	 * and formats that value through TimeFormatter. Posting stops as soon as the player is no
	 * longer playing, so a paused player leaves the last value on screen.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean sameTrack = playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

				if (sameTrack)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						String currentTime = TimeFormatter.format(currentPosition);
						setCurrentTimeText(currentTime);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// The next run is posted through the seek bar, and only while playing;
				// updateSeekBarState posts the first run.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Looks the seek bar up once and caches it; callers still check for null because the layout
	 * may lack it.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers what the cache knows about the file and falls back to the given state only when the
	 * cache is unbound or reports NONE; for example DOWNLOADING wins over a default of PLAYING,
	 * while NONE yields PLAYING.
	 */
	private CacheState resolveCacheStatus(String fileName, CacheState defaultState)
	{
		CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheState.NONE;
		if (cacheState != CacheState.NONE)
		{
			return cacheState;
		}
		return defaultState;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast15756_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	/**
	 * Parent screens are listed in a string array resource rather than in code.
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
		return navigationChecker.isReachable(this, "material");
	}

	/**
	 * A white color means no swatch color was chosen, so the tint is derived as the contrast of
	 * the toolbar theme's color; if the theme attribute resolves to 0 the previous tintColor is
	 * kept. The resulting tint is then applied to the play and pause icons and to the time,
	 * status, track and date texts.
	 */
	private void applyToolbarTint(int color)
	{
		if (color == Color.WHITE)
		{
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				int textColor = ThemeUtils.getThemeColor(this, toolbarThemeId);
				color = ThemeUtils.getContrastColor(textColor);
				tintColor = color;
			}
		}
		else
		{
			tintColor = color;
		}

		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null)
		{
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView)findViewById(R.id.pause);
		if (img != null)
		{
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(tintColor);
		}
		text = (TextView)findViewById(R.id.status_text);
		if (text != null)
		{
			text.setTextColor(tintColor);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
		{
			text.setTextColor(tintColor);
		}
		text = (TextView)findViewById(R.id.track_text);
		if (text != null)
		{
			text.setTextColor(tintColor);
		}
		text = (TextView)findViewById(R.id.date_text);
		if (text != null)
		{
			text.setTextColor(tintColor);
		}
	}

	/**
	 * Starting the service before binding keeps it running after this screen unbinds in onStop. A
	 * fresh bind is made only when not bound; otherwise the already bound service is read straight
	 * away through updateSeekBarState.
	 */
	private void startAndBindService(Intent intent)
	{
		startService(intent);
		if (!serviceBound)
		{
			playerBindPending = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBarState();
		}
	}

	/**
	 * Adds the entry only if the id is not in the menu yet, so no entry appears twice.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int id, int resourceId)
	{
		if (contextMenu.findItem(id) == null)
		{
			contextMenu.add(0, id, 0, resourceId);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its own label from
	 * CacheState.getLabel.
	 */
	private void setStatusText(CacheState state)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if (state != CacheState.STOPPED && state != CacheState.READY)
			{
				statusText.setText(state.getLabel(this));
			}
			else
			{
				statusText.setText("");
			}
		}
	}

	/**
	 * Shows free text in the status line, used for buffering, download progress and error messages
	 * that have no CacheState label.
	 */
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
	 * Decides how to play the shown episode. Downloaded, local and live items are sent straight to
	 * the player. A remote item plays from the cache if stored, streams in STREAM mode, and
	 * otherwise is downloaded first; a remote item with no bound cache only raises a toast.
	 * Nothing happens when there is no playlist or trackIndex is not a valid index.
	 */
	private void playItem(PlayerType playerType)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				// The service receives this screen's playlist before the PLAY intent arrives, so
				// the TRACK_INDEX extra refers to the same list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				if (audioItem.isDownloaded() || audioItem.isLocalFile() || audioItem.isLiveStream())
				{
					Intent playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
					// The seek bar's progress is the start point, and storing it in the cache lets
					// restoreSeekProgress show the same point later.
					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(audioItem.uri, seekPosition);
					}
					setStatusText(CacheState.PLAYING);
					startAndBindService(playIntent);
				}
				else if (!audioItem.isLiveStream() && audioItem.isRemote())
				{
					if (audioCacheService != null)
					{
						boolean fileInCache = audioCacheService.isStored(audioItem.uri);
						if (fileInCache)
						{
							// Always play from file if the file has been downloaded
							Intent playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(audioItem.uri, seekPosition);
							// The label reads STREAMING when the service is already streaming this
							// file, and PLAYING otherwise.
							setStatusText(audioService != null &&
								isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
							startAndBindService(playIntent);
						}
						else
						{
							// In STREAM mode the remote file is played without downloading; the
							// label reads PLAYING only if the service already plays this file
							// locally.
							if (playerType == PlayerType.STREAM)
							{
								Intent playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(audioItem.uri, seekPosition);
								setStatusText(audioService != null &&
									isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheState.PLAYING : CacheState.STREAMING);
								startAndBindService(playIntent);
							}
							else if (canDownload(audioItem.uri))
							{
								// Download the file and then play when received
								String fileName = audioItem.uri;
								// An empty uri leaves nothing to download, so the request is
								// dropped without a message.
								if (fileName != null && fileName.length() > 0)
								{
									if (StorageUtils.isExternalStorageAvailable())
									{
										// The position is stored before the download starts, so
										// the saved point is kept for when the file arrives; a
										// false return from startDownload shows a toast.
										audioCacheService.setProgress(audioItem.uri, getSeekPosition());
										if (!audioCacheService.startDownload(fileName, true))
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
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
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Shows exactly one of play and pause, and points the surrounding layout at the matching
	 * listener.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsLayout == null)
		{
			buttonsLayout = findViewById(R.id.buttons);
		}

		if (buttonsLayout != null)
		{
			buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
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
	 * A download is offered only when the cache is bound and the file is not already queued,
	 * downloading, downloaded or playing; NONE or CANCELLED, for example, return true.
	 */
	private boolean canDownload(String fileName)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		CacheState cacheState = audioCacheService.getStatus(fileName);
		return cacheState != CacheState.QUEUED &&
			cacheState != CacheState.DOWNLOADING &&
			cacheState != CacheState.DOWNLOADED &&
			cacheState != CacheState.PLAYING;
	}

	/**
	 * Loads the item at index and, only if it exists, makes it the shown track. It fills title,
	 * position in list, date, description and artist views, then status, total time and saved
	 * position, refreshes the menu items and finally lines the controls up with the player. An
	 * index with no item leaves trackIndex and all views unchanged.
	 */
	private void showTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				trackIndex = index;

				String title = audioItem.title;
				String description = audioItem.description;

				// A parsable date becomes a relative span measured in minutes, abbreviated; a date
				// that does not parse is shown as it came, and a missing one hides the date view.
				String dateText = "";
				if (audioItem.date != null && audioItem.date.length() > 0)
				{
					Date itemDate = DateParser.parse(audioItem.date);
					Date nowDate = new Date();
					if (itemDate != null)
					{
						dateText = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						dateText = audioItem.date;
					}
				}

				TextView tv = (TextView)findViewById(R.id.title_text);
				if (tv != null)
				{
					tv.setText(title);
				}

				tv = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// The index is zero-based and the text one-based: trackIndex 2 in a playlist
					// of 5 formats x_of_y with 3 and 5.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (tv != null)
					{
						tv.setText(trackText);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				tv = (TextView)findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0)
				{
					if (tv != null)
					{
						tv.setText(dateText);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				tv = (TextView)findViewById(R.id.description_text);
				if (tv != null)
				{
					if (description == null)
					{
						description = getString(R.string.no_description);
					}
					tv.setText(description);
				}

				// With artistString empty, the else branch runs and hides the heading, the divider
				// and the artist text.
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				String artistString = "";
				if (artistString.length() > 0)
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
						artistText.setText(artistString);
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

				// The progress bar stays visible only while the cache reports DOWNLOADING for this
				// file, so switching to another track does not leave a stale bar.
				updateStatus(audioItem.uri);
				CacheState cacheState = getCacheStatus(audioItem.uri);
				if (cacheState != CacheState.DOWNLOADING)
				{
					hideDownloadProgress();						
				}
				// Durations are whole seconds, while the seek bar works in milliseconds: 1800
				// seconds gives a max of 1800000. With no known duration the old total and max
				// remain.
				if (audioItem.duration > 0)
				{
					String timeString = TimeFormatter.formatSeconds(audioItem.duration);
					setTotalTimeText(timeString);
					if (getSeekBar() != null)
					{
						seekBar.setMax(audioItem.duration * 1000);
					}
				}
				restoreSeekProgress(audioItem.uri);

				updateGotoItem();
				updateMenuItems();
				syncWithService();

				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, episodeId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * True when the service plays this screen's playlist, whatever track it is on.
	 */
	private boolean isPlayingPlaylist()
	{
		// Is the playlist being played by the service the playlist of this activity?
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String fileName)
	{
		return audioCacheService != null && audioCacheService.getStatus(fileName) == CacheState.DOWNLOADING;
	}

	/**
	 * Compares only the playlist's own current index, so it can be true without any service bound.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Used for the cancel entry in the context menu and options menu, where a queued download can
	 * be cancelled too.
	 */
	private boolean isQueuedOrDownloading(String fileName)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		CacheState cacheState = audioCacheService.getStatus(fileName);
		return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
	}

	/**
	 * Stricter than isPlayingPlaylist: the service must also be on the track shown here.
	 */
	private boolean isCurrentlyPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex;
	}

	/**
	 * An empty name never matches, which matters because getCurrentFile returns "" when no item is
	 * shown.
	 */
	private boolean isCurrentFile(String fileName)
	{
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
	}

	private CacheState getCacheStatus(String fileName)
	{
		CacheState cacheState = CacheState.NONE;
		if (audioCacheService != null)
		{
			cacheState = audioCacheService.getStatus(fileName);
		}
		return cacheState;
	}

	/**
	 * Acts only when the service is on this playlist and track, so a tap here cannot pause another
	 * episode. The cache is marked PAUSED before the PAUSE intent goes to the service.
	 */
	private void pausePlayback()
	{
		boolean sameTrack = audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.trackIndex == trackIndex;

		if (sameTrack)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
			}

			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Milliseconds, since showTrack sets the bar's max to duration times 1000; 0 when the layout
	 * has no seek bar.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Returns the shown item's uri, or "" when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				return audioItem.uri;
			}
		}
		return "";
	}

	/**
	 * Without a bound cache the status line keeps its current text.
	 */
	private void updateStatus(String fileName)
	{
		if (audioCacheService != null)
		{
			CacheState cacheState = audioCacheService.getStatus(fileName);
			setStatusText(cacheState);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * A stored position of 0 or less shows the bar at the start with "0:00".
	 */
	private void restoreSeekProgress(String fileName)
	{
		if (audioCacheService != null)
		{
			int seekPosition = audioCacheService.getProgress(fileName);
			if (getSeekBar() != null)
			{
				seekBar.setProgress(seekPosition > 0 ? seekPosition : 0);
				String timeString = seekPosition > 0 ? TimeFormatter.format(seekPosition) : "0:00";
				setCurrentTimeText(timeString);
			}
		}
	}

	/**
	 * Changes the item only when its visibility is wrong, and then asks for the menu to be
	 * rebuilt.
	 */
	private void updateGotoItem()
	{
		if (gotoTrackItem != null)
		{
			// Show the goto menu item when the current playlist is playing but the current track
			// is not the shown track. Otherwise, hide the goto menu item.
			boolean visible = gotoTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack();
			if (visible != shouldBeVisible)
			{
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}

	/**
	 * Without cache or playlist all three items are hidden. Otherwise download shows for a remote
	 * file not stored that can still be downloaded, cancel shows while it downloads, and delete
	 * shows when the file is stored. Items are changed only when they differ, and the menu is
	 * invalidated once at the end.
	 */
	private void updateMenuItems()
	{
		boolean optionsMenuChanged = false;

		if (audioCacheService == null || playlist == null)
		{
			boolean visible;
			if (downloadItem != null)
			{
				visible = downloadItem.isVisible();
				if (visible)
				{
					downloadItem.setVisible(false);
					optionsMenuChanged = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				visible = cancelDownloadItem.isVisible();
				if (visible)
				{
					cancelDownloadItem.setVisible(false);
					optionsMenuChanged = true;
				}
			}
			if (deleteItem != null)
			{
				visible = deleteItem.isVisible();
				if (visible)
				{
					deleteItem.setVisible(false);
					optionsMenuChanged = true;
				}
			}
		}
		else
		{
			String fileName = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isOffline = false;
			// Offline here means remote and not yet stored; local files never get download or
			// cancel.
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isStored(fileName))
			{
				isOffline = true;
			}
			boolean showDownloadItem;
			boolean visible;
			if (downloadItem != null)
			{
				visible = downloadItem.isVisible();
				showDownloadItem = isOffline && canDownload(fileName);
				if (visible != showDownloadItem)
				{
					downloadItem.setVisible(showDownloadItem);
					optionsMenuChanged = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				visible = cancelDownloadItem.isVisible();
				showDownloadItem = isOffline && isDownloading(fileName);
				if (visible != showDownloadItem)
				{
					cancelDownloadItem.setVisible(showDownloadItem);
					optionsMenuChanged = true;
				}
			}
			if (deleteItem != null)
			{
				visible = deleteItem.isVisible();
				showDownloadItem = audioCacheService.isStored(getCurrentFile());
				if (visible != showDownloadItem)
				{
					deleteItem.setVisible(showDownloadItem);
					optionsMenuChanged = true;
				}
			}
		}

		if (optionsMenuChanged)
		{
			supportInvalidateOptionsMenu();
		}	
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}

	/**
	 * Shows play and stops the blink when the player is not on this track. Otherwise the buttons
	 * follow isPlaying and the status follows the playback state: playing and stopped defer to the
	 * cache status, paused blinks, and preparing a remote file that is not stored shows the
	 * buffering text.
	 */
	private void syncWithService()
	{
		if (!isCurrentlyPlaying())
		{
			updatePlayPauseButtons(false);
			stopBlink();
		}
		else
		{
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);

			AudioService.PlaybackState playbackState = audioService.getState();
			if (playbackState == AudioService.PlaybackState.Playing)
			{
				updateSeekBarState();
				stopBlink();

				CacheState defaultState = CacheState.PLAYING;
				CacheState cacheServiceState = resolveCacheStatus(getCurrentFile(), defaultState);
				setStatusText(cacheServiceState);
			}
			else if (playbackState == AudioService.PlaybackState.Paused)
			{
				startBlink();
				setStatusText(CacheState.PAUSED);
			}
			else if (playbackState == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				stopBlink();

				CacheState defaultState = CacheState.STOPPED;
				CacheState cacheServiceState = resolveCacheStatus(getCurrentFile(), defaultState);
				setStatusText(cacheServiceState);
			}
			else if (playbackState == AudioService.PlaybackState.Preparing)
			{
				stopBlink();

				// The Preparing branch needs the playlist to look at the item; with none it
				// returns and leaves the status as it was.
				if (playlist == null)
				{
					return;
				}

				AudioItem audioItem = playlist.getItem(trackIndex);

				boolean isOffline = false;
				if (audioItem != null)
				{
					if (audioItem.isRemote())
					{
						if (audioCacheService == null || !audioCacheService.isStored(audioItem.uri))
						{
							isOffline = true;
						}
					}
				}
				if (isOffline)
				{
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Used when playback stops, so the bar and the time return to the start.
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
		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the seek bar up again. With a prepared player on this playlist and track, bar,
	 * current time and total time come from the service and the one-second poller starts if
	 * playing; otherwise the position saved in the cache is shown. It also attaches the seek
	 * listener and sets the buttons, and does nothing while the player is unbound.
	 */
	private void updateSeekBarState()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			// Show the service's progress for the shown track, otherwise the saved position
			boolean sameChapter = playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
			if (audioService.isPrepared() && sameChapter)
			{
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getPosition();
				String currentTime;
				if (currentPosition > 0)
				{
					seekBar.setProgress(currentPosition);
					currentTime = TimeFormatter.format(currentPosition);
				}
				else
				{
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTimeText(currentTime);

				int duration = audioService.getDuration();
				String timeString;
				if (duration > 0)
				{
					timeString = TimeFormatter.format(duration);
				}
				else
				{
					timeString = "0:00";
				}
				setTotalTimeText(timeString);

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem audioItem = null;
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && audioItem != null)
				{
					int seekPosition = audioCacheService.getProgress(audioItem.uri);
					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						String timeString = TimeFormatter.format(seekPosition);
						setCurrentTimeText(timeString);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// Only user drags act here: they seek the player when it is on this track, update the
			// time text and save the position in the cache, so a drag while stopped sets the start
			// point of the next play.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						boolean sameChapter = playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
						if (sameChapter)
						{
							audioService.seekTo(progress);
						}

						String currentTime = TimeFormatter.format(progress);
						setCurrentTimeText(currentTime);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// Pause is shown only when the player is playing this very track; any other case shows
			// play.
			updatePlayPauseButtons(!audioService.isPlaying() || !sameChapter ? false : true);
		}		
	}

	/**
	 * A non-white swatch colors the controls and the episode header; the text color always goes to
	 * applyToolbarTint, where white means derive the tint from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != Color.WHITE)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTint(textColor);
	}

	private void startBlink()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Does nothing until the current time view has been looked up; after stopping it forces the
	 * text visible so a blink cannot leave it hidden.
	 */
	private void stopBlink()
	{
		if (blinker != null && currentTimeText != null)
		{
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Inflates the controls into the stub, wires play, pause and the buttons layout to their
	 * listeners and context menus, reads the saved track, loads the banner and sends volume keys
	 * to the music stream.
	 */
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// Get the local broadcast manager instance
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast15756_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated controls keep their own ids from the controls
			// layout.
			stub.setInflatedId(-1);
			View viewStub = stub.inflate();
			if (viewStub == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsLayout == null)
		{
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null)
		{
			registerForContextMenu(buttonsLayout);
		}

		// The index is looked up only once; it is used in the analytics label of showTrack.
		if (episodeId == -1)
		{
			episodeId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast15756");
		}

		// A saved track index from the bundle is restored; onStart then shows it once the playlist
		// is loaded.
		int trackIndex = -1;
		if (icicle != null)
		{
			trackIndex = icicle.getInt("Track");
			this.trackIndex = trackIndex;
			if (playlist != null && this.trackIndex != -1)
			{
				showTrack(this.trackIndex);
			}
		}

		if (playlist != null && this.trackIndex == -1)
		{
			// The intent's TRACK_INDEX selects the track; -1 means the intent named none, and
			// showTrack then changes nothing.
			Intent playIntent = getIntent();
			if (playIntent != null)
			{
				int chapterIndex = playIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast15756_PlaylistManager.getCurrentPlaylist();
				showTrack(chapterIndex);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// White asks applyToolbarTint to derive the tint from the toolbar theme before any swatch
		// arrives.
		applyToolbarTint(Color.WHITE);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A new intent replaces the current one, takes the manager's current playlist when there is
	 * one, and shows the requested track if it names one.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			Playlist currentPlaylist = Podcast15756_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				playlist = currentPlaylist;
			}
			int chapterIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (chapterIndex != -1)
			{
				showTrack(chapterIndex);
			}
		}
	}

	/**
	 * Builds the long-press menu for the play controls. With no cache or no playlist only the
	 * title appears. A remote file not stored gets download, cancel and stream entries plus pause
	 * and stop when the player is on it; other files get play, pause and stop. Rewind and delete
	 * are added when they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null)
		{
			return;
		}

		AudioItem audioItem = playlist.getItem(trackIndex);

		boolean isOffline = audioItem != null && audioItem.isRemote() && !audioCacheService.isStored(getCurrentFile());

		if (isOffline)
		{
			// Show download menu
			if (downloadEnabled && canDownload(getCurrentFile()))
			{
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFile()))
			{
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			// Streaming is offered only when the file is not already streaming, downloading,
			// downloaded, playing or paused.
			boolean streamable = false;
			if (audioCacheService != null)
			{
				CacheState cacheState = audioCacheService.getStatus(getCurrentFile());
				streamable = cacheState != CacheState.STREAMING &&
					cacheState != CacheState.DOWNLOADING &&
					cacheState != CacheState.DOWNLOADED &&
					cacheState != CacheState.PLAYING &&
					cacheState != CacheState.PAUSED;
			}
			if (streamable)
			{
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			if (isCurrentlyPlaying() && audioService.isPlaying())
			{
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else if (audioService == null)
		{
			if (!isCurrentlyPlaying() || !audioService.isPlaying())
			{
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
		}
		else
		{
			if (!isCurrentlyPlaying() || !audioService.isPlaying())
			{
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			if (isCurrentlyPlaying() && audioService.isPlaying())
			{
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}

		// Rewind is offered only once the bar has moved past the start.
		if (seekBar != null && seekBar.getProgress() > 0)
		{
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		if (audioCacheService.isStored(getCurrentFile()))
		{
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Handles the ids added in onCreateContextMenu: 11 download and play, 12 download, 13 cancel,
	 * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 15: // Play
				playItem(playerType);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast15756");
				return true;
			case 16: // Pause
				if (isCurrentlyPlaying())
				{
					pausePlayback();
				}
				return true;
			// Rewind seeks the service to 0 and clears the saved position of the playlist's
			// current item, which may differ from the shown one; the bar is reset only when it is
			// the shown track.
			case 18: // Rewind
				if (isPlayingPlaylist())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isCurrentlyPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case 14: // Stream
				playItem(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast15756");
				return true;
			// Builds a pending intent that plays this track, with a fresh request code so it does
			// not replace another pending intent, and hands it with the download either to the
			// bound cache or in a DOWNLOAD intent.
			case 11: // Download and play

				if (playlist != null)
				{

					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast15756.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(getCurrentFile(), false, true, pendingIntent);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", pendingIntent);

							startService(intent);
						}

						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast Episode", "Play", "Podcast15756");
					}
				}

				return true;
			// The false flag asks for a plain download; through an intent the same request is
			// AUTOPLAY false.
			case 12: // Download
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFile(), false);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);

					startService(intent);
				}

				return true;
			case 13: // Cancel download
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 19: // Delete
				if (audioCacheService != null)
				{
					audioCacheService.deleteFile(getCurrentFile());
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case 17: // Stop
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the shown index so onCreate can reopen the same episode after recreation.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Picks the playlist from the manager when none is held, shows the remembered or requested
	 * track, reads the play mode, binds both services if needed and registers the receivers. Binds
	 * complete later, so most service-dependent refreshes happen in the connection callbacks.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast15756_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			int chapterIndex = -1;
			if (this.trackIndex != -1)
			{
				chapterIndex = this.trackIndex;
				showTrack(chapterIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					chapterIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (chapterIndex != -1)
					{
						showTrack(chapterIndex);
					}
				}
			}
		}

		playerType = PodcastPreferences.getPlayMode(this);

		// The player is bound here without being started; startAndBindService starts it when
		// playback is requested.
		if (!serviceBound && !playerBindPending)
		{
			playerBindPending = true;
			Intent bindIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class);
			bindIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound; when it is already bound only its cache
		// file is reloaded.
		if (!cacheBound && !cacheBindPending)
		{
			cacheBindPending = true;
			Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadCache("Podcast15756_cache.dat");
		}

		// Each receiver is created and registered only if onStop cleared it, so a restart never
		// registers a second copy.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheReceiver == null)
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

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Has effect only when the player is already bound; otherwise onServiceConnected makes the
		// same call.
		updateSeekBarState();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * The cache is saved while the service reference is still held, and only then are both
	 * services unbound and their flags and references cleared. Receivers are unregistered and view
	 * caches dropped, so onStart rebuilds all of this.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		stopBlink();

		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			playerBindPending = false;
			audioService = null;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);

			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Captures the items that updateMenuItems and onPrepareOptionsMenu later toggle, and pins or
	 * removes share depending on shareEnabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Jumps to the playlist's current track; a toast explains when there is no playlist or
			// no current track.
			case R.id.goto_current_track:
				int messageId = 0;
				if (playlist != null)
				{
					int index = playlist.getCurrentIndex();
					if (index != -1)
					{
						showTrack(index);
						return true;
					}
					else
					{
						messageId = R.string.no_current_track;
					}
				}
				else
				{
					messageId = R.string.error_no_playlist;
				}
				if (messageId != 0)
				{
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.rewind:
				if (isPlayingPlaylist())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isCurrentlyPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case R.id.download:
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFile(), false);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);

					startService(intent);
				}

				return true;
			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.deleteFile(getCurrentFile());
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case R.id.stop:
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Builds the shared text as title, optional details in parentheses, then uri: artist
			// "A", no album and a parsable date give "title (A, date) uri", and no artist, album
			// or date give "title uri".
			case R.id.share:

				String shareText = "";
				String sharedTitle = getTitle().toString();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex); 
					if (audioItem != null)
					{
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate)
						{
							StringBuilder sb = new StringBuilder(title);
							sb.append(" (");
							if (hasArtist)
							{
								sb.append(artist);
								if (hasAlbum)
								{
									sb.append(", ");
									sb.append(album);
								}
								if (hasDate)
								{
									Date d = DateParser.parse(date);
									if (d != null)
									{
										sb.append(", ");
										sb.append(DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							}
							else if (hasAlbum)
							{
								sb.append(album);
								if (hasDate)
								{
									Date d = DateParser.parse(date);
									if (d != null)
									{
										sb.append(", ");
										sb.append(DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							}
							else if (hasDate)
							{
								Date d = DateParser.parse(date);
								if (d != null)
								{
									sb.append(DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
							}
							sb.append(")");
							title = sb.toString();
						}
						shareText = title + " " + audioItem.uri;
					}
					// With a playlist the shared text is this built string, otherwise the screen
					// title; it goes into the listening_to template of a plain text send intent.
					sharedTitle = shareText;
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, sharedTitle));
				startActivity(sendIntent);
				return true;
			case R.id.preferences:
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Recomputes visibility each time the menu is shown: goto appears when the service plays this
	 * playlist at another track, and the download items follow the same offline rules as
	 * updateMenuItems, with cancel also covering queued downloads.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (samePlaylist && index != -1 && index != trackIndex)
				{
					gotoTrackItem.setVisible(true);
				}
				else
				{
					gotoTrackItem.setVisible(false);
				}
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String fileName = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isOffline = false;
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isStored(fileName))
			{
				isOffline = true;
			}

			if (downloadItem != null)
			{
				downloadItem.setVisible(isOffline && canDownload(fileName));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isOffline && isQueuedOrDownloading(fileName));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(audioCacheService.isStored(getCurrentFile()));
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

	/**
	 * Handles the player's state, position, track change and error broadcasts while the screen is
	 * started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
				int playerTypeId = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
				// Only type 2 broadcasts about the shown track count, and only when the playlist's
				// current item is the item named in the broadcast; any other state change resets
				// the bar and shows play.
				if (playerTypeId == 2 &&
					playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex &&
					audioItem.isSameAs(playlist.getCurrentItem()))
				{
					AudioService.PlaybackState previousPlaybackState = AudioService.PlaybackState.valueOf(stateString);
					AudioService.PlaybackState playbackState = previousPlaybackState;

					boolean isPlaying = playbackState == AudioService.PlaybackState.Playing;
					updatePlayPauseButtons(isPlaying);

					CacheState cacheServiceState;
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						updateSeekBarState();
						stopBlink();

						CacheState defaultState = CacheState.PLAYING;
						cacheServiceState = resolveCacheStatus(getCurrentFile(), defaultState);

						setStatusText(cacheServiceState);
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						startBlink();
						cacheServiceState = CacheState.PAUSED;
						setStatusText(cacheServiceState);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlink();

						CacheState defaultState = CacheState.STOPPED;
						cacheServiceState = resolveCacheStatus(getCurrentFile(), defaultState);

						setStatusText(cacheServiceState);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						stopBlink();

						if (playlist == null)
						{
							return;
						}

						boolean isOffline = false;
						AudioItem currentItem = playlist.getItem(trackIndex);

						boolean isHttp = currentItem != null && currentItem.isRemote();

						if (isHttp)
						{
							if (audioCacheService == null || !audioCacheService.isStored(currentItem.uri))
							{
								isOffline = true;
							}
						}
						if (isOffline)
						{
							setStatusMessage(getString(R.string.buffering));
						}
					}

					// Once playback starts the goto item is checked again, since the playing track
					// may now differ from the shown one.
					if (isPlaying)
					{
						updateGotoItem();
					}
				}
				else
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			}
			else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				// Positions of other files are ignored; matching ones move the bar, the time text
				// and the saved position together.
				boolean sameFile = isCurrentFile(fileName);
				if (sameFile)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if (seekBar != null)
					{
						seekBar.setProgress(seekPosition);
						String currentTime = TimeFormatter.format(seekPosition);
						setCurrentTimeText(currentTime);
					}

					if (audioCacheService != null)
					{
						audioCacheService.setProgress(fileName, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the service to its new track unless that track is already shown or the
				// service plays another playlist.
				int chapterIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
				// Follows the service to its new track unless that track is already shown or the
				// service plays another playlist.
				if (chapterIndex != trackIndex && isPlayingPlaylist())
				{
					showTrack(chapterIndex);
				}
			}
			else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action))
			{
				// An error is shown only while the player is bound.
				if (audioService != null)
				{
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows download progress, cancellation and errors for the shown file only.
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
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
					// With a known size both values are converted by toProgressUnits and the bar
					// hides once progress reaches max; an unknown size of 0 shows only the bytes
					// received.
					if (totalBytes > 0)
					{
						CharSequence progressText = TimeFormatter.formatProgress(context, progressBytes, totalBytes,
							context.getString(R.string.downloading_x_of_y_bytesize));

						setStatusMessage(progressText.toString());

						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int max = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						CharSequence progressText = TimeFormatter.formatBytes(context,
							progressBytes, context.getString(R.string.downloading_x_bytesize));

						setStatusMessage(progressText.toString());
					}

					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();					
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to cache events for the shown file: finished downloads, deletions, cancellations,
	 * errors, status changes, cache loads and download starts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					hideDownloadProgress();
					updateMenuItems();

					// Show the updated status now that the download has completed
					setStatusText(CacheState.DOWNLOADED);

					// -1 marks a player that is unbound or on another track; in that case only the
					// DOWNLOADED status is recorded, without a position.
					if (audioCacheService != null && playlist != null)
					{
						// -1 marks a player that is unbound or on another track. In that case only
						// the DOWNLOADED status is recorded, without a position.
						int seekPosition = -1;
						if (isCurrentlyPlaying())
						{
							seekPosition = audioService.getPosition();
						}

						if (seekPosition != -1)
						{
							audioCacheService.setProgressWithStatus(fromUri, seekPosition, CacheState.DOWNLOADED);
						}
						else
						{
							audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					setStatusMessage(context.getString(R.string.status_deleted));

					// The deleted message stays for 4500 ms; then the status returns to playing,
					// paused or the cache's state for the file, and the menu is refreshed.
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										setStatusText(CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										setStatusText(CacheState.PAUSED);
									}
									else if (audioCacheService != null)
									{
										// Show the cached status												
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								}
								else if (audioCacheService != null)
								{
									setStatusText(audioCacheService.getStatus(getCurrentFile()));
								}

								updateMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast15756_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					setStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
				{
					String stateString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
					if (stateString != null)
					{
						CacheState cacheState = CacheState.valueOf(stateString);
						setStatusText(cacheState);
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");

				// Only loads of the shared cache file or this podcast's cache file refresh the
				// menu.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast15756_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uriString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0)
				{
					if (uriString.equals(getCurrentFile()))
					{
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Plays with the preferred mode and logs the play event, the same as the context menu Play
	 * entry.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			playItem(playerType);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast15756");
		}
	}

	/**
	 * Pauses only if the player is on the shown track, as checked in pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			pausePlayback();
		}
	}
}
