/*
 * Shows a podcast episode list in a RecyclerView and controls playback and downloads through a
 * bound AudioService and a bound AudioCacheService. The playlist is built straight from resource
 * arrays, or, when those arrays need expanding, comes from the Podcast15750_PlaylistManager
 * service, which loads a saved JSON file or expands the feed and reports back by local broadcast.
 * onStart binds both services and registers four receivers, and onStop saves, cancels the sync
 * task, unbinds and unregisters, so the service and receiver fields are only reliable between
 * those two calls. The connections, receivers and CacheSyncTask keep the shared playlist field,
 * the service's playlist and each URI's cache state in agreement, and refresh the adapter when any
 * of them changes. Option and context menus dispatch play, pause, stop, download, delete, rewind,
 * share, ringtone and track-info actions.
 */
package com.mivorio.dev5592.app509392;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Takes the row click and row context-menu callbacks itself; setUpRecycler passes this instance to
 * PlaylistAdapter as each listener, so adapter events come back to onItemClick and
 * onCreateItemContextMenu.
 */
public class Podcast15750 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


	/**
	 * Wraps buildPlayIntent in a service PendingIntent. With flags 0 an existing PendingIntent
	 * that has the same request code and an equal intent is reused with its old extras, so callers
	 * pass a fresh RequestCodes.next() value for each track.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackNumber, String trackTitle, int requestCode) {
		final Intent playIntent = buildPlayIntent(context, playlist, trackNumber, trackTitle);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}


	/**
	 * Builds a PLAY intent for AudioService that carries the track index, player type 2, the
	 * manager key prefix and, when available, the playlist id and title. It also nests a
	 * PendingIntent that starts the manager's load of Podcast15750_playlist.json.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackNumber, String trackTitle) {
		Intent playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackNumber);
		playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
		// Without a playlist the id extra is left out and only the index identifies the track.
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", Podcast15750_PlaylistManager.getKeyPrefix());
		// A null or empty title is left out rather than sent as an empty extra.
		if (trackTitle != null && !trackTitle.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", trackTitle);
		}
		final Intent loadIntent = Podcast15750_PlaylistManager.buildLoadIntent(context, "Podcast15750_playlist.json");
		// Each call takes its own request code, so every play intent gets a separate load
		// PendingIntent instead of sharing one.
		final PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return playIntent;
	}


	/**
	 * Preference key under which saveListState stores the first fully visible row and
	 * restoreListScroll reads it back.
	 */
	private static final String LIST_INDEX = "listIndex";


	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Offers the download actions in the item context menu.
	private static boolean downloadMenuEnabled = true;

	/**
	 * True when the track arrays need expanding by the playlist manager; it gates the load in
	 * onCreate, the reload in onRestart and the save in onStop, and it survives recreation through
	 * the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
	 * then starts the animation once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until the menu is built, and stays null when the refresh item was removed; both
	 * animation helpers check for that.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Static, so one checker is shared by every instance; isParentReachable queries it with the
	 * key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();


	/**
	 * The list on screen. audioConnection may swap in the service's own instance and
	 * PlaylistManagerReceiver the manager's, so any other reference to the old object can go
	 * stale. Null until built or loaded, and most methods check for that.
	 */
	private Playlist playlist;


	private CacheSource trackSource;

	/**
	 * These views are looked up lazily. onStop nulls trackTitleView and seekBar, and playTrack
	 * nulls trackTitleView, so the next use finds them again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * At most one sync runs at a time: each start site cancels the previous task before creating a
	 * new one.
	 */
	private Podcast15750.CacheSyncTask cacheSyncTask;


	/**
	 * -1 means not yet set; onCreate fills it with the app-name resource id, which the share
	 * fallbacks hand to AppUtils.getAppName.
	 */
	int defaultArtworkRes = -1;


	/**
	 * When true, the first track starts once the audio service is connected; onCreate resets it to
	 * false.
	 */
	private boolean playOnConnect;
	/**
	 * The last text passed to setTrackTitle, saved under "StatusText" so the title survives
	 * recreation.
	 */
	private String statusText;

	
	/**
	 * Updated from onToolbarSwatchReady unless the reported main color is -1.
	 */
	private int toolbarColor;

	/**
	 * Obtained in onCreate; every receiver registration in onStart and removal in onStop goes
	 * through it, so these broadcasts stay inside the app process.
	 */
	private LocalBroadcastManager localBroadcastManager;


	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created on first use by setRepeatMode and then reused, so a new repeat message replaces the
	 * previous text instead of queuing another toast.
	 */
	private Toast toast = null;
	private int textColor = -536870913;
	private int secondaryTextColor = -536870913;

	/**
	 * onContextItemSelected acts on the ringtone, notification and alarm groups only when the
	 * matching flag is true, and on the share group only when shareMenuEnabled is true.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Flipped by the blinker on each run, so the time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it runs posted work on the main thread; showTrackInfo and
	 * onPrepareDialog post dialog work through it.
	 */
	private final Handler mainHandler = new Handler();

	// Toggles the visibility of the current time view.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The time view is looked up lazily by setCurrentTimeText, so it may not exist yet.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag is flipped after being applied, so the next run shows the opposite
				// state.
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar once a second while playing.
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			// Only runs with a bound service and a seek bar that has already been found, which the
			// POSITION_CHANGED handling does.
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 counts as no position: the bar is set to -1 and the label
					// shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reschedules itself every second only while playing, so the loop ends on
					// pause or stop and has to be posted again to restart.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast15750.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Returns "podcast_event"; toLowerCase uses the default locale.
	 */
	private static String getEventName() {
			return  "Podcast".toLowerCase() + "_event";
	}


	/**
	 * Stores a template playlist in the manager's static slot, then asks the manager service to
	 * expand the four resource arrays and save the result. The answer arrives as PLAYLIST_EXPANDED
	 * or ERROR in PlaylistManagerReceiver, which reads the result from the same slot and stops the
	 * refresh animation that starts here.
	 */
	private void expandPlaylist() {

		final Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15750.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast15750_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast15750/podcast_playlist_35";
		builder.type = Playlist.PlaylistType.MANUAL;
		// getShuffleMode reads the current playlist first, so a refresh keeps the shuffle choice
		// already in use.
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15750_Episode";
		Podcast15750_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15750_track_files);
		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15750_track_titles);
		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15750_track_descriptions);
		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15750_track_types);
		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15750_playlist.json");
		// Asks for the expanded list to be written to the same JSON file that loadPlaylist reads.
		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}


	/**
	 * Creates the adapter on the first call and later only swaps in the playlist and cache source.
	 * It then restores the scroll position and, when a playlist and the audio service are both
	 * present, handles any pending autoplay request.
	 */
	private void setUpRecycler() {
		if (recyclerView != null) {
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast15750));
			}
			else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
					// Keeps the adapter's existing cache source while the cache service is
					// unbound; cacheConnection sets it once connected.
					if (audioCacheService != null) {
						playlistAdapter.setCacheSource(audioCacheService);
					}
				}
			}
			// Scrolls after the adapter content has been replaced, so the saved row index refers
			// to the new list.
			restoreListScroll();
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					final boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
					// Playback starts only when the service is stopped, or paused on a different
					// playlist. For example, if the service is paused on this same list, nothing
					// is restarted and the request is simply consumed.
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
						playTrack(autoPlayTrack);
					}
					// The pending track is cleared whether or not it played, so a later reconnect
					// does not replay it.
					autoPlayTrack = -1;
				} else if (playOnConnect) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					final boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
						playTrack(0);
					}
				}
				playOnConnect = false;
			}
		}

	}


	/**
	 * Precedence: the local playlist's mode, then the service's, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}


	/**
	 * Applies the mode to the service and the local playlist, stores its name under REPEAT_MODE in
	 * the SoundBoardActivity preferences file, and shows message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously before returning, so the stored mode is on disk
				// before the toast shows.
				editor.commit();
			}
		}
		// A null or empty message changes the mode silently; the options-menu handlers pass null.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}


	// Carries the current track and playback state over from the service's copy of the playlist.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Works only with a bound service and a non-null newPlaylist. If the service holds a
		// playlist that does not match the current one but is the same playlist as newPlaylist,
		// the current index is carried over. In every case that reaches the end, the state is
		// copied and the service is handed newPlaylist.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				// When the service's playlist matches the old local one, index reconciliation is
				// skipped and only the state is copied.
				if (!servicePlaylist.matches(playlist)) {
					// The service is busy with a different list, so it returns without handing
					// over newPlaylist and leaves that playback alone.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if its item equals the service's
					// current item; otherwise the current item is looked up in newPlaylist. For
					// example, if the service reports index 3 but its current item sits at index 5
					// of the new list, index becomes 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								// Falls back to a URI match when indexOf finds no equal item.
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// A -1 or out-of-range result leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when the index was not reconciled.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}


	/**
	 * Looks the view up on first use; if the layout has no R.id.time_current the text is dropped.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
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
		return getString(R.string.Podcast15750_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker, with the key "material", whether a parent activity can be
		// reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Sets up the recycler, restores saved fields, reads the autoplay extra only on a fresh start,
	 * then either builds the playlist on the spot or asks the manager for it, unless the manager
	 * is already loading or expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast15750_activity_title);

		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of the whole list when items change.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		if (defaultArtworkRes == -1) {
			defaultArtworkRes = AppUtils.getAppNameResId(this);
		}

		// True when a track-info fetch was in progress at save time; together with
		// showingTrackInfo it forces a zero maximum age below.
		boolean trackInfoShowing = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" must stay the same as the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoShowing = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}


		final Intent startIntent = getIntent();
		// Read only on first creation. After recreation autoPlayTrack keeps its field default of
		// -1, so a rotation does not start the track again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		playOnConnect = false;

		// While the manager is already loading or expanding, no second request is sent; its
		// broadcast will deliver the playlist.
		if (!Podcast15750_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15750_track_types, R.array.Podcast15750_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Passes 0 ms while track info was showing or being fetched, otherwise 86400000
				// ms, the same one day that onRestart computes.
				final long maxAge = (showingTrackInfo || trackInfoShowing) ? 0L : 86400000L;
				loadPlaylist(maxAge);
			} else {
				// Not expandable: the playlist is built synchronously from four resource arrays
				// and the list is filled at once.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast15750/podcast_playlist_35";
				final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast15750_track_files, R.array.Podcast15750_track_titles, R.array.Podcast15750_track_descriptions, R.array.Podcast15750_track_types);
				trackBuilder.type = Playlist.PlaylistType.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15750_Episode";
				this.playlist = trackBuilder.build();
				setUpRecycler();
			}
		} else {
			// After recreation these flags came from the bundle; on a fresh start while the
			// manager is busy they are computed here.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15750_track_types, R.array.Podcast15750_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// Keeps the refresh animation in step with an expansion that is already running.
			if (Podcast15750_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Keeps the rotation in displayRotation, which stays -1 if no display is returned.
			displayRotation = display.getRotation();
		}
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflated in onCreateDialog for the track-info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Captured on save, restored in onCreate, applied by a posted scroll in onPrepareDialog, and
	 * reset to 0 by showTrackInfo.
	 */
	int trackInfoScrollY;

	/**
	 * Texts shown in the track-info dialog; showTrackInfo sets them and the bundle keeps them
	 * across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. It is set when the menu action is chosen, cleared when
	 * a fetch ends, fails or is cancelled, and saved under "GettingTrackInfo".
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch; the progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * Compared with a URI by isNewHtml: a live stream whose URI equals it is shown with empty
	 * stream info instead of starting a fetch.
	 */
	volatile String lastBadHtml;


	private void trackInfoItemReset() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}


	/**
	 * Each added item uses the row position as its item id and the action as its group id, which
	 * is how onContextItemSelected recovers both. Remote items that are not stored get download
	 * and stream choices; other items get play, pause, stop, rewind and delete. Share and track
	 * info are added for every valid position, and nothing is added for an invalid one.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isStored(item.uri)) {
					if (downloadMenuEnabled) {
						final CacheItem.CacheState downloadState = audioCacheService.getStatus(item.uri);
						// Example: state NONE offers both "download and play" and "download";
						// STREAMING offers only "download".
						if (downloadState != CacheItem.CacheState.QUEUED
								&& downloadState != CacheItem.CacheState.DOWNLOADING
								&& downloadState != CacheItem.CacheState.DOWNLOADED
								&& downloadState != CacheItem.CacheState.PLAYING) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}
					final CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing, so a QUEUED item still offers it.
					if (streamState != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING) {
						menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
					}
					// Means this row is the current track of the playlist the service holds, not
					// that audio is actually sounding.
					final boolean isPlaying = (audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position));
					if (isPlaying && audioService.isPlaying()) {
						menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					// Stop needs the service to be playing or paused. Rewind needs a service
					// position above 0, or, for a row that is not current, saved progress above 0
					// in the cache.
					if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					final boolean isPlaying = (audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position));
					// Reads the local playlist's state field, which syncWithServicePlaylist copies
					// from the service.
					final AudioService.PlaybackState state = playlist.state;
					// Play is hidden only when this row is current and its state is Playing.
					if (!isPlaying || state != AudioService.PlaybackState.Playing) {
						menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (isPlaying) {
						// A track that is still Preparing can be paused as well.
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.isStored(item.uri)) {
						menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			menu.add(MENU_GROUP_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
	}


	/**
	 * Id of the managed progress dialog shown while info is fetched; onPrepareDialog starts the
	 * fetch when it appears.
	 */
	private static final int DIALOG_STREAM_INFO = 3;

	/**
	 * Posts all work to the main handler, so it can be called from any thread. It removes the
	 * progress dialog, fills the info fields and shows the track-info dialog. With stream info
	 * present, the title becomes the item title, a blank line and the song title, for example "Ep
	 * 1", separator, separator, "Intro".
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The task state is reset first, so a later progress-dialog cancel finds no task to
		// cancel.
		trackInfoItemReset();
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog rather than dismiss, so the progress dialog is created anew the
					// next time it is shown.
					removeDialog(DIALOG_STREAM_INFO);
					String shoutcastInfo = "";
					// Compared by reference with the empty() instance; that instance yields only
					// the item title and no status block.
					if (info != null && info != ShoutcastInfo.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder shoutcastInfoBuilder = new StringBuilder();
						// A nonzero status reads as online, zero as offline; four more lines
						// follow, each with listener or bitrate figures.
						shoutcastInfoBuilder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						shoutcastInfoBuilder.append(lineSeparator);
						shoutcastInfoBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						shoutcastInfoBuilder.append(lineSeparator);
						shoutcastInfoBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						shoutcastInfoBuilder.append(lineSeparator);
						shoutcastInfoBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						shoutcastInfoBuilder.append(lineSeparator);
						shoutcastInfoBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
						shoutcastInfo = shoutcastInfoBuilder.toString();
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}


	private static final int DIALOG_TRACK_INFO = 2;


	/**
	 * Both buttons share one click listener that switches on which; the cancel listener covers
	 * back presses and outside taps.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null value counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null
				&& !html.equals(lastBadHtml);
	}

	/**
	 * Records statusText even when the view cannot be found, so onSaveInstanceState still saves
	 * it.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}


	/**
	 * Sets the local current index, takes the item from the adapter, hands the playlist to the
	 * service and starts it with a PLAY intent carrying the index and any saved progress. Without
	 * an item or a bound service only the local index changes.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
				final Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast15750.this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", index);
				int seekPosition = -1;
				final AudioCacheService cacheService = audioCacheService;
				// Saved progress of 0 or more is sent as SEEK_TO so playback resumes there; after
				// a rewind that value is 0, and negative values are left out.
				if (cacheService != null) {
					seekPosition = cacheService.getProgress(item.uri);
					if (seekPosition >= 0) {
						playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
					}
				}
				startService(playIntent);
				// Drops the cached title view so the next setTrackTitle looks it up again.
				trackTitleView = null;
				// Binds only when not bound, and sets audioBindRequested so onStart does not bind
				// a second time.
				if (!audioBound) {
					audioBindRequested = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}

			}
		}
	}

	/**
	 * Checks in turn for mounted storage, a playlist, a valid item, a non-live item and, for
	 * ringtones, a phone radio, showing a toast at the first failure. Only when all pass is
	 * SetRingtoneService started with the item, the playlist folder and the type.
	 */
	private void startSetRingtoneService(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						final String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(Podcast15750.this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					} else {
						// A device without a phone radio cannot take a ringtone; notification and
						// alarm sounds are still allowed.
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(Podcast15750.this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast15750.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}else {
			final String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(Podcast15750.this,
					getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value; startSetRingtoneService only ever passes those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameRes;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(nameRes);
	}

	/**
	 * Before Android M no runtime check exists, so true is returned; from M on
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean writeCapable = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeCapable = Settings.System.canWrite(this);
		}
		return writeCapable;
	}


	/**
	 * Stores the type and index as pending so onRequestPermissionsResult can finish the job. The
	 * type also serves as the permission request code. When storage permission is already granted
	 * the service starts at once and the pending values are cleared.
	 */
	private void setRingtoneOrRequestPermission(final int type, final int itemIndex) {
		pendingPermissionCode = type;
		pendingTrackIndex = itemIndex;
		final int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writePermission != PackageManager.PERMISSION_GRANTED) {
			// Shows the rationale first: OK requests the permission with pendingPermissionCode as
			// request code, while cancel or the negative button clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast15750.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionCode = -1;
										pendingTrackIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			} else {
				// Without a rationale the request goes out directly; the pending values are
				// cleared in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case PERMISSION_TYPE_RINGTONE:
					startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_TYPE_ALARM:
					startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				case PERMISSION_TYPE_NOTIFICATION:
					startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}


	/**
	 * Opens the system write-settings screen for this package. onActivityResult rechecks the
	 * permission on return and, if granted, continues through setRingtoneOrRequestPermission with
	 * the stored type and index.
	 */
	private void requestWriteSettingsThenSet(int type, int trackIndex) {
		pendingPermissionCode = type;
		pendingTrackIndex = trackIndex;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
								startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}


	/**
	 * Assumes telephony is present when no TelephonyManager is returned; otherwise PHONE_TYPE_NONE
	 * means no phone radio.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasTelephony;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the scroll position and playlist state on every pause, so a later setUpRecycler
		// can restore the row.
		saveListState();


		retainingInstance = false;
	}


	/**
	 * The request codes are the PERMISSION_TYPE constants. Only a granted first result starts the
	 * service, and the pending values are cleared for every code, including those passed on to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_TYPE_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_TYPE_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_TYPE_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}


	@Override
	public void onResume() {
		super.onResume();
	}


	/**
	 * For expandable lists only, reads the manager's status: EXPANDED triggers a fresh expansion
	 * and SAVED a load with a one-day maximum age, so returning after a SAVED status calls
	 * loadPlaylist(86400000). Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			final PlaylistStatus status = Podcast15750_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long maxAge = 24L * 60L * 60L * 1000L; // 1 Day
				loadPlaylist(maxAge);
			}
		}
	}


	@Override
	protected void onToolbarSwatchReady(int mainColor, int textColor) {
		// -1 means no color was found, so the previous toolbarColor is kept.
		if (mainColor != -1) {
			toolbarColor = mainColor;
		}
	}


	/**
	 * The body is empty and super is not called, so the superclass's version does not run.
	 */
	@Override
	protected void onUserLeaveHint() {
	}



	/**
	 * Set to true when a non-configuration instance is retained, and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True while the track-info dialog is up; cleared by its OK button or by cancelling it, and
	 * saved across recreation.
	 */
	boolean showingTrackInfo;

	private int displayRotation = -1;

	/**
	 * -1 means no autoplay; otherwise the row index from the "AutoPlayTrack" extra, consumed by
	 * setUpRecycler or audioConnection.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Each key written here must match the one read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing; otherwise the last stored
		// value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			final View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * A bind is requested in onStart, cacheBound turns true on connection, and onStop resets all
	 * three fields.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service runs in our own process, so its binder holds a direct reference to it.
			final Object reference = ((ServiceBinder)service).serviceReference.get();
			audioCacheService = (AudioCacheService)reference;
			cacheBound = true;
			// Selects the shared cache file and then loads this screen's own cache file, the same
			// pair onStart uses on a later start while still bound.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadCache("Podcast15750_cache.dat");
			// Reactivates the audio service only when it already holds this playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				PlaylistAdapter a = (PlaylistAdapter) adapter;
				a.setCacheSource(audioCacheService);
			}
			// Cancels any earlier sync, since the cache contents have just been reloaded.
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Detaches the cache source from the adapter so it stops querying the disconnected
			// service.
			cacheBound = false;
			trackSource = null;
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				PlaylistAdapter a = (PlaylistAdapter) adapter;
				a.setCacheSource((CacheSource)null);
			}
		}
	};


	/**
	 * Reconciles each playlist entry's cache record with the files on storage and with live
	 * playback, in the background, and returns true when anything changed. With an audio service
	 * present it also resumes queued downloads and corrects PLAYING, STREAMING and PAUSED states;
	 * without one it only checks files.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean found = false;

			final Playlist currentPlaylist = playlist;
			final AudioCacheService audioCacheService = Podcast15750.this.audioCacheService;
			final AudioService audioService = Podcast15750.this.audioService;
			if (currentPlaylist != null && audioCacheService != null) {
				// When storage is unavailable every file check below is false, so persistent
				// entries lose persistence and DOWNLOADED entries drop to NONE.
				final boolean storageReady = StorageUtils.isStorageAvailable();
				final boolean networkReady = StorageUtils.isAutoDownloadEnabled();
				if (audioService != null) {
					final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// AudioItem.empty() stands for the current item when the service holds another
					// playlist.
					final AudioItem currentItem = (isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty());

					final int playlistCount = playlist.size();
					// isCancelled is checked on each pass, so cancel(true) stops the loop between
					// items.
					for (int index = 0; index < playlistCount && !isCancelled(); index++) {
						final AudioItem item = playlist.getItem(index);
						if (item != null) {
							final String url = item.uri;
							final boolean isCurrentTrack = item.isSameAs(currentItem);
							if (audioCacheService.isCached(url)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								// A persistent entry whose file is gone loses its persistent flag.
								if (cacheItem.persistent) {
									// See if the file still exists.
									boolean fileExists = (storageReady && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (!fileExists) {
										audioCacheService.setPersistent(url, false);
										found = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// See if the file still exists.
									boolean fileExists = (storageReady && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (fileExists) {
										audioCacheService.setPersistent(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									found = true;
								}

								final CacheItem.CacheState state = cacheItem.state;
								// Queued downloads resume only with auto download enabled, and
								// only for remote items that are not live streams.
								if (networkReady && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote()) {
										if (!item.type.isLiveStream()) {
											audioCacheService.startDownload(item.uri, false);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentTrack) {
										audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										found = true;
									}
								}
							}
							// The current track takes its state from the service even when it has
							// no cache entry: streaming gives STREAMING, other playback PLAYING,
							// pause PAUSED.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									found = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									found = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the file checks run; playback states are left
					// as they are.
					final int playlistCount = playlist.size();
					for (int index = 0; index < playlistCount && !isCancelled(); index++) {
						final AudioItem item = playlist.getItem(index);
						if (item != null) {
							final String url = item.uri;
							if (audioCacheService.isCached(url)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								if (cacheItem.persistent) {
									// See if the file still exists.
									boolean fileExists = (storageReady && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (!fileExists) {
										audioCacheService.setPersistent(url, false);
										found = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// See if the file still exists.
									boolean fileExists = (storageReady && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (fileExists) {
										audioCacheService.setPersistent(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									found = true;
								}
							}
						}
					}
				}
			}
			return found;
		}


		@Override
		protected void onCancelled() {
		}


		@Override
		protected void onPostExecute(Boolean found) {
			// Refreshes the list only when the task was not cancelled and found something to
			// change.
			if (!isCancelled()) {
				if (found) {
					if (recyclerView != null) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}



	/**
	 * Set when the audio service connects and nulled in onDestroy; most callers check for null.
	 */
	private AudioService audioService;
	private boolean audioBound = false;
	/**
	 * True from the moment a bind is sent until onStop unbinds, so onStart and playTrack do not
	 * bind twice.
	 */
	private boolean audioBindRequested = false;
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service runs in our own process, so its binder holds a direct reference to it.
			final Object reference = ((ServiceBinder)service).serviceReference.get();
			audioService = (AudioService)reference;
			audioBound = true;
			// Three cases: a service with no or an empty playlist receives ours; a service holding
			// the same playlist has its instance adopted here; a service holding another playlist
			// is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Adopting the service's object means later changes to shuffle, repeat or
					// current index act on the same object the service plays from.
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						PlaylistAdapter a = (PlaylistAdapter) adapter;
						a.setPlaylist(servicePlaylist);
					}
				}
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// A pending autoplay track wins over playOnConnect, and unlike in setUpRecycler it
				// plays without checking the service's state.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playOnConnect = false;
				} else if (playOnConnect) {
					playTrack(0);
					playOnConnect = false;
				}
			}
			// Rebuilds the options menu so the go-to-current-track item reflects the new service
			// state.
			supportInvalidateOptionsMenu();
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays set.
			audioBound = false;
		}
	};


	/**
	 * Group ids pick the action in onContextItemSelected, while item ids carry the row position,
	 * so these values must stay distinct.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_GET_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Used both as the pending action code and as the permission request code checked in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_TYPE_RINGTONE = 1;
	private static final int PERMISSION_TYPE_NOTIFICATION = 2;
	private static final int PERMISSION_TYPE_ALARM = 3;
	/**
	 * Request code that onActivityResult matches after the write-settings screen returns.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;


	/**
	 * Inflates the menu, pins share as an always-shown action, keeps or removes refresh, and
	 * starts a deferred refresh animation before handing off to the superclass's three-argument
	 * overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// The item now exists, so an animation requested earlier can finally start.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to-current-track item is visible only when the service holds this playlist and
		// that playlist has a current index.
		MenuItem gotoCurrentTrackMenu = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackMenu != null) {
			boolean enable = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrackIndex = playlist.getCurrentIndex();
				enable = (isCurrentPlaylist && currentTrackIndex != -1);
			}
			gotoCurrentTrackMenu.setVisible(enable);
		}
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {

			case R.id.refresh:
				// Saves the scroll position first, so the list can return to it once the refreshed
				// data arrives.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast15750");
				handled = true;
				break;

			case R.id.preferences: {
				final Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast15750.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			// Both shuffle cases change only the local playlist and leave handled false, so the
			// superclass also receives the item.
			case R.id.shuffle_mode_off: {
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) playlist.shuffleMode = shuffleMode;
				break;
			}
			case R.id.shuffle_mode_on: {
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) playlist.shuffleMode = shuffleMode;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			// When the check fails, execution falls through to the "no current track" toast.
			case R.id.goto_current_track: {
				if (playlist != null && audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					final int currentTrackIndex = playlist.getCurrentIndex();
					if (isCurrentPlaylist && currentTrackIndex != -1) {
						final Intent intent = new Intent(Podcast15750.this, Podcast15750_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast15750_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						handled = true;
						break;

					}
				}
				Toast.makeText(Podcast15750.this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// Builds the share text from the service's now-playing text plus the current URI, else
			// from the playlist's current item, else a generic message with the app name. For
			// example, now-playing "Ep 1" and URI u give the listening_to text for "Ep 1", then a
			// space, then u.
			case R.id.share: {
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					// Text equal to the no_track string counts as nothing playing.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					final AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = formatNowPlaying(currentItem);
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, defaultArtworkRes));
				}
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");

				// Add data to the intent, the receiving app will decide what to do with it.
				share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(share);
				handled = true;
				break;
			}

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}


	/**
	 * The item id is the row position set in onCreateItemContextMenu, with -1 sent to super. Each
	 * known group returns true after its action, and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int contextIndex = item.getItemId();
		if (contextIndex != -1) {
			switch (item.getGroupId()) {
				case MENU_GROUP_SET_RINGTONE:
					// Display type chooser
					if (ringtoneMenuEnabled) {
						// Write-settings access is checked first, then storage permission through
						// setRingtoneOrRequestPermission.
						if (canWriteSettings()) {
							setRingtoneOrRequestPermission(PERMISSION_TYPE_RINGTONE, contextIndex);
						} else {
							requestWriteSettingsThenSet(PERMISSION_TYPE_RINGTONE, contextIndex);
						}
					}
					break;
				case MENU_GROUP_SET_NOTIFICATION_SOUND:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneOrRequestPermission(PERMISSION_TYPE_NOTIFICATION, contextIndex);
						} else {
							requestWriteSettingsThenSet(PERMISSION_TYPE_NOTIFICATION, contextIndex);
						}
					}

					break;
				case MENU_GROUP_SET_ALARM_SOUND:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneOrRequestPermission(PERMISSION_TYPE_ALARM, contextIndex);
						} else {
							requestWriteSettingsThenSet(PERMISSION_TYPE_ALARM, contextIndex);
						}
					}

					break;
				case MENU_GROUP_SHARE:
					if (shareMenuEnabled) {
						Intent share = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(contextIndex);
							if (audioItem != null) {
								String nowPlaying = formatNowPlaying(audioItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, defaultArtworkRes));
								}
								share = new Intent(android.content.Intent.ACTION_SEND);
								share.setType("text/plain");

								// Add data to the intent, the receiving app will decide what to do with it.
								share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(Podcast15750.this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}

						} else {
							Toast.makeText(Podcast15750.this,
									R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (share != null) {
							startActivity(share);
						}
					}
					break;
				case MENU_GROUP_GET_TRACK_INFO:
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(contextIndex);
						if (trackItem != null) {
							pendingTrackInfoItem = trackItem;
							showDialog(DIALOG_STREAM_INFO);
						}
					}
					break;
				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(contextIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// A fresh request code keeps each autoplay PendingIntent separate, so
							// downloads of different tracks do not share extras.
							final int requestCode = RequestCodes.next();
							final PendingIntent playIntent = getPlayPendingIntent(this, playlist, contextIndex, audioItem.title, requestCode);
							if (playIntent != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent carrying the autoplay PendingIntent starts it.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
								} else {
									final Intent download = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
									download.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
									download.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", playIntent);
									startService(download);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Podcast", "Play", "Podcast15750");
							} else {
								Toast.makeText(Podcast15750.this,
										R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(contextIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								final Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.startDownload(audioItem.uri, false);
							}
						}
					}
					break;
				case MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem(contextIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case MENU_GROUP_PAUSE:
					// Pause and stop act only on the current row of the playlist the service
					// holds.
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentPlaylist && playlist.isCurrentIndex(contextIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast15750.this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case MENU_GROUP_STOP:
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentPlaylist && playlist.isCurrentIndex(contextIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							final Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast15750.this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				// Play and stream both go through playTrack, which also sends any saved progress
				// as the seek position.
				case MENU_GROUP_PLAY:
				case MENU_GROUP_STREAM:
					playTrack(contextIndex);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast15750");
					break;
				// On the current track the service seeks to 0 and the saved progress is reset. On
				// another track only the saved progress is reset, so its next playTrack sends
				// SEEK_TO 0. The list refreshes so progress indicators update.
				case MENU_GROUP_REWIND: {
					boolean needsListRefresh = false;
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentPlaylist && playlist.isCurrentIndex(contextIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(contextIndex), 0);
							}
							needsListRefresh = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(contextIndex), 0);
								needsListRefresh = true;
							}
						}
					}
					if (needsListRefresh) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case MENU_GROUP_DELETE: {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(contextIndex);
						if (audioItem != null) {
							// Without a bound cache service the delete goes out as a DELETE intent
							// to AudioCacheService.
							if (audioCacheService == null) {
								final Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteFile(audioItem.uri);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}


	/**
	 * Builds "title (album, artist, date) uri", dropping missing parts and their commas, and wraps
	 * it in the listening_to string. For example, title "Ep 1", no album, artist "Host" and a date
	 * give "Ep 1 (Host, <date>) " followed by the URI. With no title only the URI is used.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String audioTitle = item.title;
			if (audioTitle != null && audioTitle.length() > 0) {
				String audioAlbum = item.album;
				String audioArtist = item.artist;
				String audioDate = item.date;
				boolean hasAlbum = (audioAlbum != null && audioAlbum.length() > 0);
				boolean hasArtist = (audioArtist != null && audioArtist.length() > 0);
				boolean hasDate = (audioDate != null && audioDate.length() > 0);
				if (hasAlbum || hasArtist || hasDate) {
					audioTitle += " (";
					if (hasAlbum) {
						audioTitle += audioAlbum;
						if (hasArtist) {
							audioTitle += ", " + audioArtist;
						}
						if (hasDate) {
							Date pubDate = DateParser.parse(audioDate);
							// The date is shown abbreviated, with the date part only.
							audioTitle += ", " + DateUtils.formatDateTime(Podcast15750.this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else {
						if (hasArtist) {
							audioTitle += audioArtist;
							if (hasDate) {
								Date pubDate = DateParser.parse(audioDate);
								audioTitle += ", " + DateUtils.formatDateTime(Podcast15750.this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						} else {
							if (hasDate) {
								Date pubDate = DateParser.parse(audioDate);
								audioTitle += DateUtils.formatDateTime(Podcast15750.this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
					}
					audioTitle += ")";
				}
				if (audioTitle.length() > 0) {
					audioTitle += " ";
				}
				nowPlaying = audioTitle + item.uri;
			} else if (item.uri != null && item.uri.length() > 0) {
				nowPlaying = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}


	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						final Intent play = new Intent(audioService.getPlayAction(), null, Podcast15750.this, audioService.getClass());
						// Plays the playlist's current index, or index 0 when there is no
						// playlist.
						int index = (playlist != null ? playlist.getCurrentIndex() : 0);
						play.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", index);
						play.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
						startService(play);
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast", "Play", "Podcast15750");
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast15750.this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						final Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast15750.this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case R.id.prev:
					// If the service holds this playlist the previous action goes to the service;
					// otherwise only the local current index moves and the list redraws.
					if (isPlayingThisPlaylist()) {
						final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Podcast15750.this, audioService.getClass());
						startService(prevIntent);
					} else if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast15750.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						final Intent nextIntent = new Intent(audioService.getNextAction(), null, Podcast15750.this, audioService.getClass());
						startService(nextIntent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast15750.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// Toggles: any mode other than SEQUENTIAL becomes SEQUENTIAL, and SEQUENTIAL
					// becomes SHUFFLE. Only the local playlist is changed.
					Playlist.ShuffleMode shuffle = getShuffleMode();
					shuffle = (shuffle != Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE);
					String shuffleToast = (shuffle == Playlist.ShuffleMode.SEQUENTIAL ? getString(R.string.audio_shuffle_is_off) : getString(R.string.audio_shuffle_is_on));
					if (playlist != null) {
						playlist.shuffleMode = shuffle;
					}
					Toast.makeText(Podcast15750.this, shuffleToast, Toast.LENGTH_SHORT).show();
					break;
				case R.id.indicator_repeat:
					// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing
					// playlist or repeat mode counts as OFF.
					final Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
					switch (repeat) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}


	/**
	 * True only when external storage reports MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}


	/**
	 * Creates the managed dialogs. The track-info dialog is inflated fresh each time it is
	 * created, and its OK button and cancel both clear showingTrackInfo. The progress dialog's
	 * cancel acts only while a fetch task exists, cancelling it and removing the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_STREAM_INFO:
				ProgressDialog progressDialog = new ProgressDialog(Podcast15750.this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_STREAM_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}


	/**
	 * Runs on every showDialog. For track info, each of the five sections is visible only when its
	 * text is non-empty, and heading, divider and text are hidden otherwise. For stream info it
	 * picks and starts the fetch for the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						titleView.setText(title);
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					TextView info = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (info != null) {
							info.setText(trackInfoArtist);
							info.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (info != null) {
							info.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					info = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (info != null) {
							info.setText(trackInfoAlbum);
							info.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (info != null) {
							info.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					info = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (info != null) {
							info.setText(trackInfoYear);
							info.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (info != null) {
							info.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (info != null) {
							info.setText(trackInfoShoutcast);
							info.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (info != null) {
							info.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the new text has been laid
								// out; scrolling earlier would be clamped to the old height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_STREAM_INFO:
				// A live stream with a new URI uses StreamInfoTask, and one equal to lastBadHtml
				// is shown at once with empty info. An asset uses AssetInfoTask on an opened file
				// descriptor; anything else uses RemoteInfoTask.
				final AudioItem trackItem = pendingTrackInfoItem;
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						if (isNewHtml(trackItem.uri)) {
							pendingTrackInfoItem = trackItem;
							final Podcast15750$15 callback = new Podcast15750$15(Podcast15750.this, trackItem);
							final StreamInfoTask streamTask = new StreamInfoTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] {trackItem.uri});
						} else {
							showTrackInfo(trackItem, ShoutcastInfo.empty());
						}
					} else {
						pendingTrackInfoItem = trackItem;
						final Podcast15750$16 callback = new Podcast15750$16(Podcast15750.this, trackItem);
						if (trackItem.isAsset()) {
							final AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String filename = trackItem.uri;
								final String folder = playlist != null ? playlist.folder : null;
								// A non-empty folder is prefixed, so folder "audio" and URI
								// "ep1.mp3" open "audio/ep1.mp3".
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								AssetFileDescriptor fd = getAssets().openFd(filename);
								assetTask.execute(new AssetFileDescriptor[] {fd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Podcast15750$17(Podcast15750.this, trackItem));
								}
							}
						} else {
							final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[] {trackItem.uri});
						}
					}
				} else {
					// With no pending item, Podcast15750$18 is posted to the main thread instead.
					if (mainHandler != null) {
						mainHandler.post(new Podcast15750$18(Podcast15750.this));
					}
				}
				break;
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// On return from the settings screen, the pending ringtone action is retried if access
			// was granted and both pending values are set; otherwise the pending values are
			// cleared.
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
						setRingtoneOrRequestPermission(pendingPermissionCode, pendingTrackIndex);
					}
				} else {
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	public void onDestroy() {
		// Cancels any running info fetch and drops the pending item and the service reference
		// before super.onDestroy.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;


		super.onDestroy();
	}



	@Override
	public void onStart() {
		super.onStart();

		// The play mode from the preferences replaces the PlayerType.STREAM default on each start.
		playerType = PodcastPreferences.getPlayMode(this);

		// Binds to the audio service without starting it; both flags are checked so a bind already
		// in flight is not repeated.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			final Intent startIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			final Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds.
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadCache("Podcast15750_cache.dat");
		}

		// Each receiver is created and registered only when its field is null, so a repeated
		// onStart does not register it twice.
		if (audioCacheReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
			iFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
			iFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
			iFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
			iFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
			iFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
			iFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, iFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
			iFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast15750.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.mivorio.dev5592.app509392.Podcast15750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.mivorio.dev5592.app509392.Podcast15750.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.mivorio.dev5592.app509392.Podcast15750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.mivorio.dev5592.app509392.Podcast15750.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast15750.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
			}
		}
	}


	/**
	 * Order matters: the playlist is saved, the sync is cancelled, the audio service is unbound,
	 * and the cache is saved while audioCacheService is still set, before the cache service is
	 * unbound and nulled. Receivers are then unregistered and cached views dropped.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skips saving while the manager is already saving or expanding, so its result is not
		// overwritten.
		if (playlistExpandable && !Podcast15750_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			PlaylistAdapter a = (PlaylistAdapter) adapter;
			a.setCacheSource((CacheSource)null);
		}

		// Must run before audioCacheService is nulled below.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}


	/**
	 * Asks the manager to load the JSON file with a maximum age; the answer arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		final Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15750.PlaylistManager.action.LOAD", null, this, Podcast15750_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15750_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}


	/**
	 * Places the current playlist in the manager's static slot, then sends SAVE for the JSON file.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15750.PlaylistManager.action.SAVE", null, this, Podcast15750_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15750_playlist.json");
		Podcast15750_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Ignores negative rows. The episode screen gets only the index, so the playlist goes through
	 * the manager's static slot, and the activity is launched through ActivityLauncher once the
	 * interstitial step is done.
	 */
	@Override
	public void onItemClick(final int track) {
		if( track < 0 ) {
			return;
		}
		final Intent intent = new Intent(this, Podcast15750_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", track);
		Podcast15750_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}


	/**
	 * Expands the refresh action view when it exists; otherwise it sets the flag that makes
	 * onCreateOptionsMenu start it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = (refreshMenuItem == null);
	}


	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}


	/**
	 * True when the service holds the same playlist, whether or not audio is actually playing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			playing = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return playing;
	}


	/**
	 * -1 means no ringtone action is waiting for a permission result.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Ignores every broadcast while the service holds another playlist. A state change redraws the
	 * list, a position change updates the seek bar's maximum, progress and time label, and an
	 * error message replaces the title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is found here on first use; seekBarUpdater depends on it being set.
				if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}


	private void restoreListScroll() {
		// Reads the activity-private preferences, defaulting to row 0.
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			final int topIndex = preferences.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topIndex);
			}
		}
	}


	/**
	 * Stores the first fully visible row, writing 0 when none is fully visible, together with the
	 * playlist's state name and current index.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			topIndex = (topIndex != -1 ? topIndex : 0);
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, topIndex);
					if (playlist != null) {
						// playlist.state must be non-null here, since name() is called on it.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	/**
	 * Receives RINGTONE_SET and ERROR from SetRingtoneService; neither changes any state here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(action);
			}
		}
	}


	/**
	 * LOADED adopts the manager's playlist, applies the stored repeat mode and current shuffle
	 * mode, syncs with the service, fills the list and saves. NOT_LOADED starts an expansion.
	 * EXPANDED does the same as LOADED without saving and stops the animation, and an ERROR
	 * carrying ERROR_EXPANDING stops it too.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.Podcast15750.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old playlist before it is replaced: the service is updated
				// only when it has no playlist or holds the same one.
				boolean updateService = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				// Read before playlist is replaced, so the new list keeps the old list's shuffle
				// mode.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Podcast15750_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setUpRecycler();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				return;
			}
			if ("com.mivorio.dev5592.app509392.Podcast15750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev5592.app509392.Podcast15750.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist expandedPlaylist = Podcast15750_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setUpRecycler();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
				return;
			}
			if (!"com.mivorio.dev5592.app509392.Podcast15750.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev5592.app509392.Podcast15750.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * A status change redraws the list, a delete shows a toast when the URI is in this playlist,
	 * and a LOADED for either cache file restarts the sync and redraws. ERROR shows its message
	 * when one is given.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (url != null && url.length() > 0 && playlist != null) {
					playlist.indexOfUri(url);
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (playlist != null) {
						if (playlist.indexOfUri(url) != -1) {
							Toast.makeText(Podcast15750.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
				// Only the two cache files this screen selects and loads restart the sync.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast15750_cache.dat"))) {
					if (cacheSyncTask != null) {
						cacheSyncTask.cancel(true);
					}
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast15750.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}


}
