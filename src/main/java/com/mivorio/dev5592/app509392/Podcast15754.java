/*
 * Shows one podcast's episode list and controls playback through a bound audio service and a bound
 * download-cache service. onStart binds both services and registers local-broadcast receivers for
 * audio, cache, ringtone and playlist-manager events; onStop unbinds and unregisters them, so each
 * service reference has to be null-checked wherever it is used. The playlist is either built
 * directly from resource arrays or loaded or expanded by the playlist manager service, whose
 * broadcasts replace the shared playlist field, refresh the adapter and pass the list to the audio
 * service. A background task reconciles each track's cache state with the files on disk and with
 * what the service is playing. Option-menu, context-menu and button actions become service
 * intents, permission flows, or requests for the track-info dialog.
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
 * The activity handles clicks on the transport buttons itself and also serves as the
 * PlaylistAdapter's row-click and context-menu listener; refreshAdapter passes the activity into
 * the adapter's constructor.
 */
public class Podcast15754 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Dialog ids are passed to showDialog and removeDialog, and onCreateDialog and onPrepareDialog
	 * switch on them, so the two values must stay distinct.
	 */
	private static final int TrackInfoDialogId = 2;
	private static final int ProgressDialogId = 3;

	/**
	 * Holds the last error message shown in the track title view; it is saved in
	 * onSaveInstanceState and shown again in onCreate after recreation.
	 */
	private String statusText;

	/**
	 * The load, expand and save requests all use this one file name, and so does the reload
	 * PendingIntent built in createPlayIntent, so every path reads and writes the same saved
	 * playlist.
	 */
	private static final String PlaylistFileName = "Podcast15754_playlist.json";

	/**
	 * These flags gate context-menu groups 1 to 3 in onContextItemSelected; canShare also controls
	 * whether the share entry is added to the row menu.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * The field is static, so its value is shared by every instance of this activity; it controls
	 * whether the download entries appear in the row context menu.
	 */
	private static boolean cacheDownloadEnabled = true;

	/**
	 * Action of the play intents built by createPlayIntent, which are addressed to AudioService.
	 */
	private static final String ACTION_PLAY = "com.mivorio.dev5592.app509392.audio.action.PLAY";

	/**
	 * Set when the service connects and cleared only in onDestroy, so it can still hold a
	 * reference after onStop has unbound.
	 */
	private AudioService audioService;
	private boolean audioServiceBound = false;
	/**
	 * Set when a bind has been issued, from onStart or playTrack, so onStart does not bind a
	 * second time before the connection arrives; onStop resets it together with audioServiceBound.
	 */
	private boolean audioServiceBindRequested = false;
	/**
	 * cacheStarted is set when onStart starts and binds the cache service; cacheBound is set only
	 * once the connection callback has run. onStop clears both.
	 */
	private boolean cacheStarted;
	private boolean cacheBound;
	/**
	 * The single reconciliation task that may be running. startCacheSync replaces it and onStop
	 * cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private MenuItem refreshItem;
	/**
	 * Shared by the UI, the receivers and the background sync task; the playlist-manager
	 * broadcasts and the service connection can replace it with a different instance.
	 */
	private Playlist playlist;
	/**
	 * True when the track resources need expansion by the playlist manager. It decides whether
	 * onStop saves the playlist and whether onRestart reloads it, and it is kept in the saved
	 * bundle.
	 */
	private boolean playlistExpandable;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Track index taken from the launch extra "AutoPlayTrack", or -1 if none. It is consumed by
	 * whichever of onServiceConnected or refreshAdapter first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set and no explicit index is pending, playback starts at track 0 once the service and
	 * playlist are both available.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Ringtone type code (1 ringtone, 2 notification, 3 alarm) and track index, kept across
	 * permission dialogs and the system settings screen; -1 means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private AudioCacheService cacheService;
	private CacheSource activeSource;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private View trackInfoView;
	private Toast currentToast = null;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	private static ParentChecker parentChecker = new ParentChecker();
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Records that a refresh spinner was requested before the menu item existed;
	 * onCreateOptionsMenu starts the spinner once the item has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists and is saved across recreation.
	 */
	private boolean needRefreshAction;
	private int primaryFlags = 0xdfffffff;
	private int secondaryFlags = 0xdfffffff;
	/**
	 * Flipped on every blink-timer tick, so visibility alternates on each run.
	 */
	private boolean blinkOn = false;
	/**
	 * Created during field initialisation, so it posts to the thread that constructed the
	 * activity; showTrackInfo and onPrepareDialog use it to run UI work from task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; it stays -1 if the display lookup returns null.
	 */
	private int rotation = -1;

	/**
	 * True while the track-info dialog should be shown; it is saved in the bundle and controls
	 * whether onPrepareDialog fills the dialog.
	 */
	boolean showingTrackInfo;
	private int toolbarColor;

	/**
	 * Resolved once in onCreate and used for the fallback share text when there is no track
	 * description.
	 */
	int defaultNameResId = -1;

	/**
	 * Track-info texts that onPrepareDialog copies into the dialog; each is kept in the bundle so
	 * the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Scroll offset of the description in the track-info dialog, read from the view when state is
	 * saved and applied again when the dialog is prepared.
	 */
	int trackInfoScrollY;

	/**
	 * Track whose info is being fetched. It is set before the progress dialog opens, read in
	 * onPrepareDialog, and cleared by showTrackInfo or by cancelling the progress dialog.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Restored from and saved to the bundle; isNewBadUrl compares URLs against it before starting
	 * a stream-info fetch.
	 */
	volatile String lastBadUrl;

	// -------------------------------------------------------------
	// Events
	// -------------------------------------------------------------

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// Every later use checks audioService for null, while audioServiceBound is set
			// regardless of what the reference yields.
			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
			audioServiceBound = true;

			/*
				If we just bound to the service, and we have a playlist to play, then sync up the
				service with the playlist.
			 */
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service has no playlist or an empty one, it takes ours, even when ours is
				// empty, and becomes active.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// The service has no playlist yet.  Set our (possibly empty) playlist as the service's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {
					// If both refer to the same playlist, the activity adopts the service's
					// instance, so the current index and play state shown match what the service
					// is really doing.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Grab the service's playlist
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						// Refresh the adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// The playing item is known now, so the cache states are reconciled again.
				startCacheSync();

				// An explicit auto-play index takes priority over pendingAutoPlay. Both are
				// cleared here so refreshAdapter does not start the same request a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// Rebuilds the menu, because whether goto-current-track is visible depends on the
			// service being available.
			supportInvalidateOptionsMenu();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			audioServiceBound = false;
		}

	};

	// Toggles the visibility of the current time text.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick toggles the current-time text. blinkOn starts false, so the first run hides
		// the text and the second shows it again.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// Moves the seek bar along with playback once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the position from the service on each run. A position of -1 is shown as 0:00,
			// and the runnable schedules itself again one second later only while the service is
			// still playing.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast15754.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Ignores every broadcast unless this activity's playlist is the one the service holds.
	 * STATE_CHANGED redraws all rows, POSITION_CHANGED moves the seek bar, and ERROR shows the
	 * message in the title view; the other registered actions match none of the branches.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// We only care if our playlist is the one being played.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);

				// Whenever state changes, the rows need to reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is looked up again here because onStop sets the field to null.
				if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
				// The maximum comes from the service's duration and is set before the progress,
				// since a progress bar clamps progress to its current maximum.
				if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Reacts to cache-service broadcasts by redrawing rows, telling the user when a track from
	 * this playlist is deleted, re-running the sync after a cache file loads, and showing error
	 * toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// If the file we deleted is in our playlist, then display a message that it has been deleted.
					// If it was not in our playlist, then there's no point in bugging the user.
					if (playlist != null) {
						// The toast appears only when the deleted URI is in this playlist;
						// indexOfUri returns -1 for anything else.
						int position = playlist.indexOfUri(fromUri);
						if (position != -1) {
							Toast.makeText(Podcast15754.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
				// Only the two files that the cache connection selects and loads trigger a new
				// sync, so loads requested by other screens are ignored.
				if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast15754_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					Toast.makeText(Podcast15754.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Applies the results of playlist-manager work: a loaded or expanded playlist replaces the
	 * current one, a missing file starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app509392.Podcast15754.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Grab the last repeat mode and playmode before we replace the playlist.
			    boolean startPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Repeat comes from the stored REPEAT_MODE and shuffle from getPlayMode, whatever
				// the loaded file held.
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				// Read while the old playlist is still in the field, so the current shuffle mode
				// carries over to the newly loaded list.
				Playlist.ShuffleMode shuffleMode = getPlayMode();

				Playlist loadedPlaylist = Podcast15754_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				    applyPlaylist(playlist);
					refreshAdapter();

					// Writes the loaded list back through the manager; savePlaylist also makes it
					// the manager's current playlist.
					savePlaylist();

					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app509392.Podcast15754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand and save a playlist
				expandPlaylist();
			} else if ("com.mivorio.dev5592.app509392.Podcast15754.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Grab the last repeat mode and playmode before we replace the playlist.
				boolean startPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				// As with the load branch, the repeat mode comes from preferences and the shuffle
				// mode from the playlist that is about to be replaced.
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayMode();

				Playlist loadedPlaylist = Podcast15754_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshAdapter();
					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The expansion this activity started has finished, so the spinner stops whether
				// or not a playlist was returned.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev5592.app509392.Podcast15754.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev5592.app509392.Podcast15754.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Enum valueOf throws IllegalArgumentException for a string that is not a
					// constant name, so the manager must send PlaylistStatus names in this extra.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * On connect, the cache service selects and loads this podcast's cache files, reactivates the
	 * audio service if it is playing this playlist, hands the cache to the adapter and starts a
	 * sync. On disconnect, the adapter's cache source is removed.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			// These two names must match the LOADED check in AudioCacheServiceReceiver, because
			// that check is what starts the follow-up sync.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadCache("Podcast15754_cache.dat");

			if ((audioService != null) && (playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			// The adapter reads each row's download state from this cache source.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(cacheService);
			}

			startCacheSync();
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			activeSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource((CacheSource)null);
			}
		}

	};

	/**
	 * Runs in the background, walking the playlist and correcting each cached track's persistent
	 * flag and state against the files on disk and the service's playback. It returns whether
	 * anything changed so that onPostExecute can redraw the list on the UI thread.
	 */
	private final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean updatedContent = false;
			// The fields are copied into locals once, so a disconnect or onStop that clears them
			// during the loop does not affect this run.
			final AudioCacheService cacheService = Podcast15754.this.cacheService;
			final AudioService audioService = Podcast15754.this.audioService;

			if ((playlist != null) && (cacheService != null)) {

				boolean isMounted = StorageUtils.isStorageAvailable();
				boolean autoDownloadEnabled = StorageUtils.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// If the service is playing another playlist, its current item is replaced by
					// an empty item, so no row here counts as the current track.
					AudioItem playingItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();

					// The loop checks isCancelled before each item, so a cancel from
					// startCacheSync or onStop stops it at the next track.
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(playingItem);

							if (cacheService.isCached(fromUri)) {
								// If this track was previously persistent but its file is no longer
								// available, then mark it as non-persistent.
								CacheItem cacheItem = cacheService.getCacheItem(fromUri);
								// A persistent entry whose file has disappeared, or whose storage
								// is unmounted, loses its persistent flag.
								if (cacheItem.persistent) {
									boolean fileStillExists = isMounted && doesCachedFileExist(cacheItem.fileName);
									if (!fileStillExists) {
										cacheService.setPersistent(fromUri, false);
										updatedContent = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileStillExists = isMounted && doesCachedFileExist(cacheItem.fileName);
									if (fileStillExists) {
										cacheService.setPersistent(fromUri, true);
									} else {
										// The file is gone, so mark it as no status so that it can be re-downloaded.
										cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									updatedContent = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when auto-download is on and
								// the item is remote and not a live stream.
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									// This item is queued for download, so try to start it.
									boolean isCacheable = (audioItem.isRemote() && !audioItem.type.isLiveStream());
									if (isCacheable) {
										cacheService.startDownload(audioItem.uri, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									if (!isPlaylistPlaying || !isCurrentTrack) {
										// Marked as playing, but it is not the item the service is playing.
										cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										updatedContent = true;
									}
								}
							}
							// The current track's state is set to STREAMING, PLAYING or PAUSED to
							// match the service. A stopped service leaves it unchanged.
							if (isPlaylistPlaying && isCurrentTrack) {
								if (audioService.isPlaying()) {
									// Make the row reflect what the service is actually doing.
									if (audioService.isStreaming()) {
										cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									updatedContent = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									updatedContent = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the on-disk checks are made; play states
					// and queued downloads are left as they are.
					int size = playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;

							if (cacheService.isCached(fromUri)) {
								// If this track was previously persistent but its file is no longer
								// available, then mark it as non-persistent.
								CacheItem cacheItem = cacheService.getCacheItem(fromUri);
								if (cacheItem.persistent) {
									boolean fileStillExists = isMounted && doesCachedFileExist(cacheItem.fileName);
									if (!fileStillExists) {
										cacheService.setPersistent(fromUri, false);
										updatedContent = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileStillExists = isMounted && doesCachedFileExist(cacheItem.fileName);
									if (fileStillExists) {
										cacheService.setPersistent(fromUri, true);
									} else {
										cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									updatedContent = true;
								}
							}
						}
					}
				}
			}

			return updatedContent;
		}

		@Override
		protected void onPostExecute(Boolean updatedContent) {
			// The list is redrawn only when the task was not cancelled and at least one entry
			// actually changed.
			if (!isCancelled() && updatedContent) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	// -------------------------------------------------------------
	// Private methods
	// -------------------------------------------------------------

	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		Intent playIntent = createPlayIntent(context, playlist, trackIndex, trackTitle);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, playIntent, 0);
		return pendingIntent;
	}

	/*
	The intent carries a PendingIntent that lets the service reload the playlist from its file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		// Extras tell the service which track to play, the player type, the playlist id, the
		// manager action prefix and, if there is one, the title.
		Intent playIntent = new Intent(ACTION_PLAY, null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
		}
		String prefix = Podcast15754_PlaylistManager.getActionPrefix();
		playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", prefix);
		if ((trackTitle != null) && (trackTitle.isEmpty() == false)) {
			playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", trackTitle);
		}

		// The load intent gets its own request code from RequestCodes.next(), so it is not matched
		// with other pending intents built for the same manager service.
		Intent loadIntent = Podcast15754_PlaylistManager.createLoadIntent(context, PlaylistFileName);
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return playIntent;
	}

	/**
	 * Builds share text: title, then album, artist and an abbreviated date in parentheses, then
	 * the URI. For example, title "T", artist "B" and a date give "T (B, <date>) <uri>". Without a
	 * title only the URI is used. The result is passed through the listening_to string even when
	 * the description is empty.
	 */
	private String buildTrackDescription(AudioItem audioItem) {
		String trackDescription = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {

				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.date;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				trackDescription = title;
				if (hasAlbum || hasArtist || hasYear) {
					trackDescription += " (";
					if (hasAlbum) {
						trackDescription += album;
						if (hasArtist) {
							trackDescription += ", " + artist;
						}
						if (hasYear) {
							Date d = DateParser.parse(year);
							trackDescription += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						trackDescription += artist;
						if (hasYear) {
							Date d = DateParser.parse(year);
							trackDescription += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date d = DateParser.parse(year);
						trackDescription += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					trackDescription += ")";
				}

				if (trackDescription.length() > 0) {
					trackDescription += " ";
				}
				trackDescription += audioItem.uri;
			} else {
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					trackDescription = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Stores the type and index, then either runs the storage-permission flow or sets the sound
	 * straight away. With a rationale dialog, the stored values are cleared on cancel; after a
	 * system request they are used in onRequestPermissionsResult.
	 */
	private void setRingtoneFromTrack(int type, int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		// If the activity doesn't already have the WRITE_EXTERNAL_STORAGE permission, ask for it.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String explanation = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the ringtone type, so
								// onRequestPermissionsResult can tell from its switch which kind
								// of sound to set.
								ActivityCompat.requestPermissions(Podcast15754.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel was clicked.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionRationale(explanation, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// The permission has already been granted, so we can act on it.
			switch (type) {
				case 1:
					setRingtoneWithPermission(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneWithPermission(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneWithPermission(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Clear out the state now that we are done with the permission request.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file. The manager receives the age limit, and
	 * onCreate passes a day, or 0 while track info is being shown.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev5592.app509392.Podcast15754.PlaylistManager.action.LOAD", null, this, Podcast15754_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", PlaylistFileName);
		loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Can be called from task callbacks, so all view and dialog work is posted to the handler. The
	 * task and pending item are cleared first, so a later save does not store a finished fetch and
	 * cancelling the progress dialog finds no task.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo) {

		trackInfoTask = null;
		pendingTrackItem = null;

		// All ui updates happen on the UI thread.
		if (handler != null) {

			final Runnable runnable = () -> {

				removeDialog(ProgressDialogId);

				// Format the shoutcast stats to go with the track info.
				if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) {
					trackInfoTitle = track.title;
					trackInfoShoutcast = "";
				} else {
					String endOfLine = System.getProperty("line.separator");
					if (shoutcastInfo.getSongTitle().length() > 0) {
						trackInfoTitle = track.title + endOfLine + endOfLine + shoutcastInfo.getSongTitle();
					} else {
						trackInfoTitle = track.title;
					}

					StringBuilder shoutcastInfoBuilder = new StringBuilder();
					shoutcastInfoBuilder.append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(endOfLine);
					shoutcastInfoBuilder.append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(endOfLine);
					shoutcastInfoBuilder.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(endOfLine);
					shoutcastInfoBuilder.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(endOfLine);
					shoutcastInfoBuilder.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
					trackInfoShoutcast = shoutcastInfoBuilder.toString();
				}

				// Artist, album and year are cleared, so onPrepareDialog hides those sections for
				// this dialog.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = track.description;
				trackInfoScrollY = 0;

				// Display the dialog holding the track info.
				showingTrackInfo = true;
				// showDialog calls onCreateDialog the first time only, but calls onPrepareDialog
				// every time, and that is where the fields above reach the views.
				showDialog(TrackInfoDialogId);
				isNewBadUrl(track.uri);

			};

			handler.post(runnable);
		}

	}

	/**
	 * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE.
	 * One Toast is reused, so quick repeated taps replace the text instead of queueing several
	 * toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String detailText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
		    playlist.repeatMode = repeatMode;
		}

		// Persist the repeat mode.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((detailText != null) && (detailText.length() > 0)) {
			if (currentToast == null) {
				currentToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (currentToast != null) {
				currentToast.setText(detailText);
				currentToast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to cancelListener instead.
	 */
	private void showPermissionRationale(String explanation, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		android.support.v7.app.AlertDialog.Builder aBuilder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(explanation)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener);
		aBuilder.setOnCancelListener(cancelListener);
		aBuilder.create().show();
	}

	/**
	 * True for any non-null URL that differs from lastBadUrl; while lastBadUrl is null, every
	 * non-null URL counts as new.
	 */
	private boolean isNewBadUrl(String url) {
		return (url != null) && !url.equals(lastBadUrl);
	}

	/**
	 * The stored name is turned into a full path by the cache service. The result is false when
	 * the service is unbound or the name is null or empty.
	 */
	private boolean doesCachedFileExist(String path) {
		AudioCacheService cacheService = this.cacheService;
		return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Explains why the app needs to modify system settings and offers to open the screen
	 * where the user can grant the WRITE_SETTINGS permission.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		String explanation = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Cancel was clicked.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionRationale(explanation, listener, cancelListener);

	}

	/*
	Makes the service use the given playlist, keeping the service's current track selected in it.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// If the service's index no longer points at its current item, the item is
					// looked up in the new list. For example, an item at index 3 in the old list
					// and index 5 in the new one ends up at index 5; the lookup falls back to
					// matching by URI.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service's playback state so that rows and context menus built from
				// playlist.state match the service.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * A new task is created on every call, and any earlier task is cancelled first, so only the
	 * latest one is tracked and cancelled in onStop. AsyncTask.execute runs tasks one after
	 * another on a single background thread, so overlapping calls queue up instead of running in
	 * parallel.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			// cancel(true) makes isCancelled() true for the old task, so its loop stops at the
			// next item and, as AsyncTask specifies, onCancelled runs instead of onPostExecute.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * The text is stored even when the view is missing, so it can be saved in the bundle and shown
	 * again after recreation.
	 */
	private void setStatusText(String statusText)
	{
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Selects the track, hands the playlist to the service and starts the service's own play
	 * action. SEEK_TO resumes from the cached progress when it is 0 or more, and is omitted for
	 * -1. A bind is issued only if one is not already active.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter. With no adapter or no item, nothing is sent, although
		// the playlist index has already been changed.
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			String action = audioService.getPlayAction();
			Intent playIntent = new Intent(action, null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);

			if (cacheService != null) {
				int seekPosition = cacheService.getProgress(audioItem.uri);
				if (seekPosition >= 0) {
					playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
				}
			}
			startService(playIntent);

			// Cleared so the next setStatusText looks the view up again.
			trackTitleView = null;

			// Bind to the service so we can keep in sync with it.
			if (!audioServiceBound) {
				audioServiceBindRequested = true;
				// Flag value 1 is BIND_AUTO_CREATE, the same flag onStart uses.
				bindService(playIntent, audioServiceConnection, 1);
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and, for ringtones only, a telephony radio. Each failure shows its own toast; otherwise
	 * SetRingtoneService receives the item, the playlist's audio folder and the type.
	 */
	private void setRingtoneWithPermission(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (track == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Turns a RingtoneManager type into a label for messages and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getRingtoneTypeLabel(int type) {
		int stringId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * Evaluates to "podcast_event".
	 */
	private static String getAnalyticsEvent() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Seeds the manager's current playlist with this podcast's id, type, shuffle mode, repeat OFF
	 * and episode activity, then sends the track resource arrays for expansion. The manager is
	 * asked to save the result to the playlist file, and the spinner starts.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15754.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast15754_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Podcast15754/podcast_playlist_38";
		playlistBuilder.type = Playlist.PlaylistType.MANUAL;
		playlistBuilder.shuffleMode = getPlayMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15754_Episode";

		Podcast15754_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15754_track_files);
		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15754_track_titles);
		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15754_track_descriptions);
		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15754_track_types);

		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", PlaylistFileName);
		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Creates the adapter once and after that only swaps in the playlist and cache source, then
	 * restores the scroll position. A pending auto-play starts only if the service is stopped, or
	 * paused on another playlist.
	 */
	private void refreshAdapter() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {

			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, cacheService, R.layout.podcast_list_row_podcast15754
			));

		} else {

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheSource(cacheService);
				}
			}
		}

		restoreListPosition();

		// Start a pending auto-play request now that the playlist is available.
		if ((playlist != null) && (audioService != null)) {

			// For example, with autoPlayTrack 2 and the service paused on this same playlist,
			// nothing plays, but autoPlayTrack is still reset to -1, so the request is dropped
			// rather than retried.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, the method returns before clearing pendingAutoPlay.
				return;
			}

			pendingAutoPlay = false;
		}
	}

	/**
	 * The shuffle mode comes from the playlist if there is one, otherwise from the service,
	 * otherwise SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlayMode() {
		Playlist.ShuffleMode defaultPlayMode = Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.ShuffleMode playMode = null;
		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playMode = audioService.getShuffleMode();
			} else {
				playMode = defaultPlayMode;
			}
		}
		return playMode;
	}

	/**
	 * Scrolls to the row index saved by saveListState, or to row 0 if none has been saved.
	 */
	private void restoreListPosition() {
		// Restore the saved list scroll position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void setTimeText(String timeText) {

		if (currentTimeView == null) {
			currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Saves the first fully visible row, falling back to 0 when no row is fully visible, together
	 * with the playlist's state name and current index, in this activity's private preferences.
	 */
	private void saveListState() {

		if (layoutManager != null) {
			int index = 0;
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem != RecyclerView.NO_POSITION) {
				index = firstVisibleItem;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}

	}

	// -------------------------------------------------------------
	// Helper methods
	// -------------------------------------------------------------

	private boolean isPlaylistPlaying() {
		// True only when the service is known and holds a playlist that isSamePlaylist considers
		// the same as ours.
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before Android 6.0 there is no runtime check, so the result is true; from 6.0 on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * A missing telephony manager is treated as having telephony; only PHONE_TYPE_NONE counts as a
	 * device without a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return isMounted;
	}

	// Starts the refresh animation, or remembers to start it once the menu item exists.
	private void startRefreshSpinner() {
		startProgressWhenReady = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
	}

	// Stops the refresh animation.
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;

	}

	/**
	 * The manager's current playlist is set before the service starts, because the SAVE request
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15754.PlaylistManager.action.SAVE", null, this, Podcast15754_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", PlaylistFileName);
		Podcast15754_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// ----------------------------------------------------------------------------------------
	// MivorioActivity overrides
	// ----------------------------------------------------------------------------------------

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The parent check uses the "material" key.
	 */
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A colour of -1 is ignored, so the last valid toolbar colour is kept.
	 */
	protected void onToolbarSwatchReady(int mainColor, int nameResId) {
		if (mainColor != -1) {
			toolbarColor = mainColor;
		}
	}

	protected void onUserLeaveHint() {
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast15754_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	// -------------------------------------------------------------
	// Lifecycle methods
	// -------------------------------------------------------------

	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the broadcast manager and views must exist before the playlist code below
		// calls refreshAdapter or startRefreshSpinner.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast15754_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		Intent launchIntent = this.getIntent();
		// Launch extras are read only on first creation, so recreating the activity does not start
		// auto-play again.
		if (launchIntent != null && savedInstanceState == null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// This local also counts a track-info fetch in progress as showing info, while the field
		// records only the saved flag; both feed the load age below.
		boolean showingTrackInfo = false;
		if (defaultNameResId == -1) {
			defaultNameResId = AppUtils.getAppNameResId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingTrackInfo = true;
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
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If the manager is not already loading or expanding, an expandable playlist is loaded
		// from its file, and any other playlist is built directly from the resource arrays.
		if (!Podcast15754_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15754_track_types, R.array.Podcast15754_track_files);
			if (playlistExpandable) {

				needRefreshAction = true;

				// Reload at once if track info is being shown, otherwise only if the saved playlist is a day old.
				long maxAgeMillis = (!this.showingTrackInfo && !showingTrackInfo)
						? DateUtils.DAY_IN_MILLIS : 0;

				loadPlaylist(maxAgeMillis);
			} else {

				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Podcast15754/podcast_playlist_38";
				Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.addTracks(this, R.array.Podcast15754_track_files, R.array.Podcast15754_track_titles,
						R.array.Podcast15754_track_descriptions, R.array.Podcast15754_track_types);
				loadedBuilder.type = Playlist.PlaylistType.MANUAL;
				loadedBuilder.shuffleMode = getPlayMode();
				loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
				loadedBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15754_Episode";

				playlist = loadedBuilder.build();

				refreshAdapter();
			}
		} else {

			// The playlist manager is still busy with this playlist.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15754_track_types, R.array.Podcast15754_track_files);
				needRefreshAction = playlistExpandable;
			}

			boolean isExpanding = Podcast15754_PlaylistManager.isExpanding(this);
			if (isExpanding) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Only the rotation is recorded here.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

	}

	/**
	 * Cancels an unfinished track-info fetch so its callback does not post dialog work for a
	 * destroyed activity.
	 */
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync, unbinds both services and unregisters every receiver. The cache save is requested
	 * before the cache service is unbound and its reference cleared.
	 */
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Podcast15754_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}

		// The adapter drops its cache source before the cache service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((CacheSource)null);
		}

		AudioCacheService.requestSaveCache(this, cacheService);

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}
		if (cacheServiceReceiver != null){
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null){
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null){
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null){
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped, and setStatusText and the position receiver look them up again after
		// restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	public void onPause() {
		super.onPause();
		// List state is saved on every pause, so restoreListPosition finds the latest position.
		saveListState();

		configChanging = false;
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * Binds the audio service unless bound or already requested. It starts and binds the cache
	 * service; a started service keeps running after unbind until it is stopped. Every receiver
	 * that onStop removed is registered again.
	 */
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayMode(this);

		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// BIND_IMPORTANT is added to auto-create for the cache service.
			int flags = BIND_AUTO_CREATE + BIND_IMPORTANT;
			bindService(intent, cacheServiceConnection, flags);
		} else if (cacheBound && cacheService != null) {
			// The cache service is already bound, so just re-select our cache files.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadCache("Podcast15754_cache.dat");
		}

		// Each receiver is created only when its field is null, which pairs with onStop clearing
		// the field after unregistering it.
		if (cacheServiceReceiver == null) {
			IntentFilter intentFilter  = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter  = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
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

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter  = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter  = new IntentFilter("com.mivorio.dev5592.app509392.Podcast15754.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast15754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast15754.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast15754.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast15754.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

	}

	/**
	 * For an expandable playlist, work continues from the manager's last recorded status: EXPANDED
	 * runs a new expansion and SAVED loads the file with a one-day limit. Any other status does
	 * nothing.
	 */
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdLoader.reset();

			// Continue from whatever the PlaylistManager last finished.
			PlaylistStatus playlistStatus = Podcast15754_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}

	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

			case TrackInfoDialogId:
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its text and scroll views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;

			case ProgressDialogId:
				ProgressDialog progressDialog  = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and forgets the pending item,
				// so the callback does not open the info dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(ProgressDialogId);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Load and display the options menu for this activity.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is shown as an action when showShareAction is set and removed otherwise.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			// Start the spinner that was requested before the menu existed.
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Called when we are ready to load and possibly display an Ad.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	}

	/**
	 * TrackInfoDialogId copies the stored texts into the dialog and hides each section whose text
	 * is empty. ProgressDialogId starts the right info fetch for pendingTrackItem, whose callbacks
	 * end in showTrackInfo.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {

			case TrackInfoDialogId:
				if (showingTrackInfo && (trackInfoView != null)) {

					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title is replaced with the track_has_no_title string.
						textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// A section with empty text has its heading, divider line and text set to
					// GONE, so no empty block remains; the album, year, stream and description
					// sections below follow the same rule.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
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

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the newly set text has
								// been laid out; before layout the view cannot scroll to the saved
								// offset.
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

				}
				break;

			case ProgressDialogId:
				final AudioItem audioItem = pendingTrackItem;
				if (audioItem != null) {
					// For a live stream, stream info is fetched only if the URL differs from
					// lastBadUrl; otherwise the dialog opens without stream info.
					if (audioItem.type.isLiveStream()) {
						if (isNewBadUrl(audioItem.uri)) {
							pendingTrackItem = audioItem;

							final StreamInfoTask.DownloadCallback scoTrackInfoListener = new StreamInfoTask.DownloadCallback() {
								@Override
								public void onError(final String uri, int taskException) {
									showTrackInfo(audioItem, ShoutcastInfo.empty());
								}

								@Override
								public void onDownloaded(final ShoutcastInfo shoutcastInfo) {
									showTrackInfo(audioItem, shoutcastInfo);
								}
							};

							StreamInfoTask streamInfoTask = new StreamInfoTask(scoTrackInfoListener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(audioItem.uri);
						} else {
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
					} else {
						pendingTrackItem = audioItem;

						final TrackInfoListener audioItemTrackInfoListener = new TrackInfoListener() {
							public void trackInfoError(final String uri, int taskException) {
								showTrackInfo(audioItem, ShoutcastInfo.empty());
							}

							@Override
							public void onTrackInfo(final TrackInfo trackInfo) {
								new TrackInfoListenerImpl(Podcast15754.this, audioItem).onTrackInfo(trackInfo);
							}
						};

						// Assets are opened through the asset manager, and other items are fetched
						// by URI with RemoteInfoTask.
						if (audioItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(audioItemTrackInfoListener);
							trackInfoTask = assetInfoTask;
							try {
								// Assets are looked up inside the playlist's audio folder, if it has one.
								String fromUri =  audioItem.uri;
								String audioFolder = (playlist != null) ? playlist.folder : null;
								// For example, folder "audio" and URI "a.mp3" give "audio/a.mp3";
								// with a null or empty folder, the URI is used as it is.
								String assetUri = ((audioFolder == null) || "".equals(audioFolder)) ? fromUri : audioFolder + "/" + fromUri;

								AssetFileDescriptor fd = getAssets().openFd(assetUri);
								assetInfoTask.execute(fd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(audioItem, ShoutcastInfo.empty());
										}
									});
								}
							}
						} else {
							RemoteInfoTask regularTaskInfoTask = new RemoteInfoTask(audioItemTrackInfoListener);
							trackInfoTask = regularTaskInfoTask;
							regularTaskInfoTask.execute(audioItem.uri);
						}
					}
				} else {
					// With no pending item, the progress dialog is removed in a posted runnable,
					// which runs after this prepare call returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(ProgressDialogId);
							}
						});
					}
				}

				break;

		}
	}

	/**
	 * Select the appropriate menu items to display, and their states.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Goto-current-track is visible only when the service holds this playlist and the playlist
		// has a current index.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean enabled = false;
			if ((playlist != null) && (audioService != null)) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();

				enabled = isPlaying && (trackIndex != -1);
			}
			menuItem.setVisible(enabled);

		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle clicks on option menu items.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that are not fully handled return false, so the base class also sees them; the two
		// shuffle items change the playlist and still pass through.
		boolean handled = true;
		int itemId = item.getItemId();

		switch(itemId) {
			case R.id.preferences:
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
				break;
			case R.id.goto_current_track:
			{
				// Opens the episode screen for the current track only when this playlist is the
				// one playing. The manager's current playlist is how the episode screen receives
				// it.
				boolean isPlaying = (playlist != null) && (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = ((playlist != null) && (audioService != null)) ? playlist.getCurrentIndex() : -1;
				if (isPlaying && (currentTrack != -1)) {
					Intent intent = new Intent(this, Podcast15754_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					// Pass the playlist along to the target Activity.
					Podcast15754_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved before the expansion replaces the adapter's data.
				saveListState();
				expandPlaylist();
				String event = getAnalyticsEvent();
				String activityLabel = getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast15754");
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) playlist.shuffleMode = shuffleMode;
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) playlist.shuffleMode = shuffleMode;
				handled = false;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share:
				{
					// Prefers the service's now-playing text plus the item's URI, otherwise a
					// description of this playlist's current item, and finally the app name when
					// both are empty.
					String trackDescription = "";
					if ((audioService != null) && audioService.hasTrack()) {
						String title = audioService.getNowPlayingText();
						if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
							trackDescription = getString(R.string.listening_to, title);
						}
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							if (trackDescription.length() > 0) {
								trackDescription += " ";
							}
							trackDescription += audioItem.uri;
						}
					} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)){
						trackDescription = buildTrackDescription(playlist.getCurrentItem());
					}

					if (trackDescription.length() == 0) {
						trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, defaultNameResId));
					}

					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
					startActivity(sendIntent);
				}
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play restarts the service on this playlist at its current index, or at index 0
				// without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
					startService(intent);
					String event = getAnalyticsEvent();
					String activityLabel = getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast15754");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service when this playlist is playing; otherwise
				// only the local index moves and the rows are redrawn, with nothing sent to the
				// service.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					if (playlist != null) {
						playlist.shuffleMode = shuffleMode;
					}
					Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
				} else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					if (playlist != null) {
						playlist.shuffleMode = shuffleMode;
					}
					Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle to the repeat mode after the current one.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
			}
		}
	}

	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast15754_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast15754_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				boolean isCurrentTrack = true;
				if ((audioItem != null) && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isStored(audioItem.uri)) {
					if (cacheDownloadEnabled) {
						CacheItem.CacheState downloadState = cacheService.getStatus(audioItem.uri);
						// A download is offered only when the item is not queued, downloading,
						// downloaded or playing; download-and-play is also hidden while the item
						// is streaming.
						boolean canDownload = (downloadState != CacheItem.CacheState.QUEUED) && (downloadState != CacheItem.CacheState.DOWNLOADING)
								&& (downloadState != CacheItem.CacheState.DOWNLOADED) && (downloadState != CacheItem.CacheState.PLAYING);
						if (canDownload) {
							if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					if (cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState = cacheService.getStatus(audioItem.uri);
					boolean canStream = (streamState != CacheItem.CacheState.STREAMING) && (streamState != CacheItem.CacheState.DOWNLOADING)
							&& (streamState != CacheItem.CacheState.DOWNLOADED) && (streamState != CacheItem.CacheState.PLAYING);
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// The row counts as the current track only if the service holds this playlist
					// and the row is its current index.
					if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
						isCurrentTrack = false;
					}
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						// Rewind appears for the playing track only after playback has moved past
						// position 0; for other rows, it appears when cached progress is above 0.
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
						isCurrentTrack = false;
					}
					AudioService.PlaybackState playerState = playlist.state;
					// For local or stored items, the entries follow playlist.state, which
					// applyPlaylist copies from the service, rather than querying the service
					// directly.
					if (!isCurrentTrack || (playerState != AudioService.PlaybackState.Playing)) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if ((playerState == AudioService.PlaybackState.Playing) || (playerState == AudioService.PlaybackState.Preparing)) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (playerState != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					if ((audioItem != null) && cacheService.isStored(audioItem.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Handle clicks on context menu items.  The group id selects the action, the item id is the track index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();

		if (index != -1) {
			int group = item.getGroupId();
			switch(group) {
				case 1:
					// Each ringtone group first checks for write-settings access; without it, the
					// settings-screen request runs first and setRingtoneFromTrack continues in
					// onActivityResult.
					if (canSetRingtone) {
						if (canWriteSettings()) {
							setRingtoneFromTrack(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (canSetNotification) {
						if (canWriteSettings()) {
							setRingtoneFromTrack(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							setRingtoneFromTrack(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4:
					{
						if (canShare) {
							Intent sendIntent = null;
							Playlist playlist = this.playlist;
							if (playlist == null) {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							} else {
								AudioItem audioItem = playlist.getItem(index);
								if (audioItem == null) {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								} else {
									String trackDescription = buildTrackDescription(audioItem);

									if (trackDescription.length() == 0) {
										trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, defaultNameResId));
									}

									sendIntent = new Intent(Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
								}
							}
							if (sendIntent != null) {
								startActivity(sendIntent);
							}
						}
						break;
					}
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// The item is stored before showDialog, because onPrepareDialog reads
							// it to choose which info fetch to start.
							pendingTrackItem = audioItem;
							showDialog(ProgressDialogId);
						}
					}
					break;
				case 11:
					{
						boolean downloadRequested = false;
						if ((playlist != null)) {
							AudioItem audioItem = playlist.getItem(index);
							if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
								// Each download-and-play request gets a fresh request code, so its
								// pending play intent stays separate from earlier ones.
								int requestCode = RequestCodes.next();
								PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);

								// Playback starts once the download has finished.
								if (pendingIntent != null) {
									// With the cache service bound, the download is called
									// directly; otherwise a DOWNLOAD intent carries the same URI,
									// auto-play flag and pending intent.
									if (cacheService != null) {
										cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
									} else {
										Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);
									}
									downloadRequested = true;
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}

						if (downloadRequested) {
							String event = getAnalyticsEvent();
							String activityLabel = getActivityTitleForAnalytics();
							Analytics.logEvent("Podcast", "Play", "Podcast15754");
						}
					}
					break;
				case 12:
					if ((playlist != null)) {
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					{
						// Stream and play both go through playTrack, which resumes from cached
						// progress when there is any.
						playTrack(index);
						String event = getAnalyticsEvent();
						String activityLabel = getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast", "Play", "Podcast15754");
					}
					break;
				case 16:
					// Pause and stop act only when this playlist is loaded in the service and the
					// row is its current track.
					if ((audioService != null) && (playlist != null)) {
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(index);
						if (isCurrentPlaylist && isCurrentItem) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if ((audioService != null) && (playlist != null)) {
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(index);
						if (isCurrentPlaylist && isCurrentItem) {
							audioService.playerType = 2;
							audioService.setActive(true);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					if ((audioService != null) && (playlist != null)) {

						// Rewinding the current track seeks the service to 0 and clears its cached
						// progress; for any other row only the cached progress is cleared, which
						// requires the cache service.
						boolean doUpdate = false;
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(index);
						if (isCurrentPlaylist && isCurrentItem) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}

							doUpdate = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);

								doUpdate = true;
							}
						}

						if (doUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if ((playlist != null)) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// With the cache service bound, the file is deleted directly;
							// otherwise a DELETE intent is sent, and the DELETED broadcast then
							// shows a toast if the track is in this playlist.
							if (cacheService != null) {
								cacheService.deleteFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 marks a return from the write-settings screen. If access is now granted,
		// the stored request continues; otherwise it is dropped.
		if (requestCode == 50) {
			// Back from the system settings screen.
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					setRingtoneFromTrack(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code gives the sound type, and the track comes from pendingTrackIndex, which
		// is cleared after every result, including unrelated codes.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneWithPermission(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneWithPermission(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneWithPermission(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the pending fetch, the dialog texts and flags, and the spinner and refresh state
		// so onCreate can rebuild them. The scroll offset is read from the live view while the
		// dialog is showing.
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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

}
