/*
 * Shows a podcast's episodes in a RecyclerView and lets the user play, stream, download, rewind,
 * delete and share them through a bound AudioService and a bound AudioCacheService. The Playlist
 * comes from one of two sources: it is built at once from resource arrays, or it is loaded or
 * expanded by the Podcast15578_PlaylistManager service, which answers with local broadcasts.
 * onStart binds both services and registers four receivers, and onStop reverses all of it. When
 * the audio service already plays the same list, the activity and the service share one Playlist
 * object, so shuffle and repeat changes reach playback directly. CacheSyncTask runs off the main
 * thread to bring each track's cache state in line with the files on disk and with what the
 * service is playing.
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

public class Podcast15578 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Starts at -1, meaning unset. onCreate fills it from AppUtils.getAppNameResId, and it is
	 * passed to AppUtils.getAppName when the share text falls back to the app name.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int initialRotation = -1;
	/**
	 * Static, so it is shared by every instance of this screen. It only gates the two download
	 * entries that onCreateItemContextMenu adds.
	 */
	private static boolean downloadMenuEnabled = true;
	//	Expandable playlist variables
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when the track resource arrays call for expansion by the playlist manager. It is kept
	 * in the saved state, and onStop and onRestart only save or reload the list when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to play once both the playlist and the service exist. onCreate clears it,
	 * and whichever of onServiceConnected or updateList acts on it clears it again.
	 */
	private boolean autoPlayPending;
	/**
	 * Read from the "AutoPlayTrack" extra only on a fresh launch. It takes precedence over
	 * autoPlayPending and is reset to -1 once used, so the track never starts twice.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Set when the activity is retaining a configuration instance; onPause sets it back to false.
	 */
	private boolean retainingConfig;
	/**
	 * Null until onCreateOptionsMenu runs, and again whenever the refresh action is removed. In
	 * both cases showRefreshProgress cannot act at once and records the request in
	 * progressStartPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that refresh progress was asked for before the menu item existed.
	 * onCreateOptionsMenu then starts it, and it is kept in the saved state so it survives
	 * rotation.
	 */
	private boolean progressStartPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action. It is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * One checker shared by all instances; isParentReachable delegates to it.
	 */
	private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

	// Track info variables
	boolean showingTrackInfo;
	/**
	 * The trackInfo fields hold the text shown by the track info dialog. onPrepareDialog reads
	 * them, and they are saved and restored so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The last text passed to showTrackTitle. It is saved so onCreate can show it again after
	 * recreation.
	 */
	private String statusText;

	//		Track info dialog ID
	private static final int DIALOG_TRACK_INFO = 2;
	//		Track info fetch dialog ID
	private static final int DIALOG_TRACK_INFO_FETCH = 3;
	//		Requesting permission to set ringtone
	private int pendingPermissionRequest = -1;
	/**
	 * Paired with pendingPermissionRequest: both are -1 when no ringtone request is in progress.
	 * They are set before any prompt, because the permission and settings results arrive later,
	 * and they are cleared on every outcome.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * These three codes name the kind of sound to set and are also used as the requestCode for
	 * requestPermissions, so onRequestPermissionsResult can switch on them directly.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	//		Audio file metadata
	AudioItem pendingAudioItem;
	/**
	 * The metadata fetch that is running now. The fetch dialog's cancel listener and onDestroy
	 * cancel it, and the result handlers set it back to null.
	 */
	TrackInfoTask trackInfoTask;
	//		Last address for which getting metadata failed; used to avoid
	//		repeating the attempt.
	volatile String lastBadHtml;
	/**
	 * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the dialog's description. It is reset to 0 for each new dialog and
	 * restored through a posted scrollTo after recreation.
	 */
	int trackInfoScrollY;
	//	Audio service
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time while a
	 * connection is still pending. onStop resets it together with serviceBound.
	 */
	private boolean serviceBindStarted = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Once connected, the activity either adopts the service's queue, when it holds this same
	 * playlist, or hands this playlist to a service whose queue is empty. It then starts a cache
	 * sync, runs any pending autoplay and rebuilds the menu.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
//			Get the service instance from the binder
			ServiceBinder binder = (ServiceBinder) service;
			// The binder returns the service through serviceReference.get(), which can yield null,
			// so the block below checks audioService again before using it.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			if(playlist != null && audioService != null) {
				Playlist serviceQueue = audioService.getPlaylist();
				// A non-empty queue that is the same playlist replaces the activity's object, so
				// both sides share one instance. A non-empty queue for another playlist is left
				// alone, and the service keeps its own list.
				if(serviceQueue != null && serviceQueue.size() != 0) {
					if(playlist.isSamePlaylist(serviceQueue)) {
						playlist = serviceQueue;
						audioService.playerType = 2;
						audioService.setActive(true);
//						Update list in case the shared queue has a different shuffle/repeat mode
//						than we have on the Activity
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(serviceQueue);
						}
					}
				} else {
					// The service has no queue or an empty one, so it takes this playlist and
					// becomes active with player type 2.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// Runs after the connection because CacheSyncTask needs audioService to mark the
				// service's track as playing, streaming or paused.
				startCacheSync();
//				If we bound to the service to handle an AutoPlay intent, do AutoPlay.
				if(autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the menu so onPrepareOptionsMenu can recompute whether goto_current_track
			// is visible now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	//	end audio service
	private boolean alarmMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private TextView timeCurrentView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlayerType playbackMode = PlayerType.STREAM;
	private Playlist playlist;
	private CacheSource adapterSource;
	private LocalBroadcastManager localBroadcastManager;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private boolean shareActionVisible = true;
	private boolean titleBlinkOn = false;
	private final Handler handler = new Handler();
	private Toast toast = null;
	private CacheSyncTask cacheSyncTask;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean cacheBindStarted;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Once connected, the cache service is pointed at the shared and per-screen cache files, the
	 * adapter gets it as its cache source, and a sync runs. A disconnect detaches the source from
	 * the adapter.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			// The same selectFile and loadCache pair runs in onStart when the service is already
			// bound, so the cache files are selected on every start.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadCache("Podcast15578_cache.dat");
			// Reactivates the audio service only when it is playing this same playlist.
			if(audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			// The adapter is missing until the first updateList. In that case updateList passes
			// audioCacheService when it creates the adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			adapterSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheSource((CacheSource) null);
			}
		}
	};

	//	Toggles the visibility of the current time text
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(timeCurrentView != null) {
				if(titleBlinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	//	Updates the seek bar and time text once a second while playing
	private Runnable updateProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position. The bar is set to -1 and
					// the time reads "0:00".
					if(position != -1) {
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						showCurrentTime("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(Podcast15578.this.updateProgressRunnable, 1000L);
					}
				}
			}
		}
	};

	//	Builds a PendingIntent that starts playback of the given track.
	static PendingIntent createPlayPendingIntent(Context context,
		Playlist playlist, int trackIndex, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode,
			buildPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds an explicit AudioService PLAY intent for one track with player type 2, the same value
	 * this activity writes to audioService.playerType. It also attaches a PendingIntent that
	 * starts the playlist manager's load of the same JSON file the activity uses.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist,
			int trackIndex, String title) {
		Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context,
			AudioService.class);
		intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
		if(playlist != null) {
			intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
		}
		String playlistPrefix = Podcast15578_PlaylistManager.getActionPrefix();
		intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", playlistPrefix);
		// The title extra is added only when non-empty.
		if(title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", title);
		}
		Intent requestIntent =
			Podcast15578_PlaylistManager.createLoadIntent(context, "Podcast15578_playlist.json");
		PendingIntent pendingIntent = PendingIntent.getService(context,
			RequestCodes.next(), requestIntent, 0);
		intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}

//	Builds the "listening to" text shared for an item
	private String describeItem(AudioItem item) {
		String description = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String yearString = item.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = yearString != null && yearString.length() > 0;
				// Parentheses are added only when at least one of album, artist or date is
				// present.
				if(hasAlbum || hasArtist || hasYear)
				{
					Date date;
					title += " (";
					if(hasAlbum) {
						title += album;
						if(hasArtist) {
							title += ", " + artist;
						}
						if(hasYear) {
							// The date string is parsed by DateParser and formatted by DateUtils
							// as an abbreviated date in the device's locale.
							date = DateParser.parse(yearString);
							title += ", " +
								DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if(hasArtist) {
						title += artist;
						if(hasYear) {
							date = DateParser.parse(yearString);
							title += ", " +
								DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if(hasYear) {
						date = DateParser.parse(yearString);
						title +=
							DateUtils.formatDateTime(this, date.getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				if(title.length() > 0) {
					description = title + " ";
				}
				description += item.uri;
			} else {
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Three paths. If storage permission is already granted, the sound is set now and the pending
	 * pair cleared. If the system wants a rationale, a confirm dialog asks first. Otherwise the
	 * permission is requested directly, and the answer arrives in onRequestPermissionsResult,
	 * which reads pendingTrackIndex.
	 */
	private void checkRingtonePermission(int permissionRequest, int trackIndex) {
//		Save request and index in case we need to request the permission
		pendingPermissionRequest = permissionRequest;
		pendingTrackIndex = trackIndex;
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch(permissionRequest) {
				case PERMISSION_REQUEST_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
			return;
		}
		if(ActivityCompat.shouldShowRequestPermissionRationale(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The default label falls through to NEGATIVE, so any button other than OK
					// drops the pending request.
					switch(which) {
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							String[] permissions = new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE
							};
							// Uses the field rather than the parameter because the listener runs
							// later. The field was set at the top of the method to the same value.
							ActivityCompat.requestPermissions(Podcast15578.this, permissions,
								pendingPermissionRequest);
							break;
					}
				}
			};
			DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			};
			showConfirmDialog(getString(R.string.file_save_permission_request), listener,
				cancelListener);
		} else {
//			Haven't asked yet, request permission
			String[] permissions = new String[] {
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			};
			ActivityCompat.requestPermissions(this, permissions, permissionRequest);
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The maxAgeMillis extra
	 * limits how old a saved file may be (one day, or 0 from onCreate). The answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		String intentActionPrefix = "com.mivorio.dev5592.app509392";
		Intent intent = new Intent(intentActionPrefix +
			".Podcast15578.PlaylistManager.action.LOAD", null, this,
			Podcast15578_PlaylistManager.class);
		String playlistName = "Podcast15578_playlist.json";
		intent.putExtra(intentActionPrefix + ".PlaylistManager.extra.FILENAME",
			playlistName);
		intent.putExtra(intentActionPrefix + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	//	Shows the track info dialog with the given stream metadata.
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingAudioItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Podcast15578.this.removeDialog(DIALOG_TRACK_INFO_FETCH);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * ShoutcastInfo.empty() is compared by identity and treated like null. With a song title, the
	 * dialog title becomes the item title, two line separators and then the song, e.g.
	 * "Radio\n\nSong". Artist, album and year are always cleared here.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		if(info != null && info != ShoutcastInfo.empty()) {
			String newline = System.getProperty("line.separator");
			if(info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A non-zero status picks the online text. The listener counts, the peak and maximum
			// listeners and the bitrate follow, each on its own line.
			String shoutcast = getString(info.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners) + newline +
					getString(R.string.metadata_peak_listeners,
					info.peakListeners) + newline +
					getString(R.string.metadata_max_listeners, info.maxListeners) +
					newline + getString(R.string.metadata_bitrate, info.bitrate);
			trackInfoShoutcast = shoutcast;
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. A cancel by
	 * back or outside touch goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String warningText,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(warningText)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	//	Returns true if the cached file with the given name exists.
	private boolean cacheFileExists(String fileName) {
		AudioCacheService service = audioCacheService;
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * @param currentHtml The address to check.
	 * @return true if the address differs from the last one that failed.
	 */
	private boolean isNewBadHtml(String currentHtml) {
		// Returns true when lastBadHtml is null, so any non-null address passes until one has been
		// recorded.
		return currentHtml != null && !currentHtml.equals(lastBadHtml);
	}

	/**
	 * The view is looked up once and cached. playTrack and onStop null the cache so the next call
	 * looks it up again.
	 */
	private void showTrackTitle(String title) {
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView =
				(TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void showCurrentTime(String time) {
		if(timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if(timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Stores the pending request, then asks for confirmation. OK opens the system write-settings
	 * screen for this package, whose result onActivityResult handles under REQUEST_WRITE_SETTINGS
	 * before going on to the storage permission check.
	 */
	private void requestWriteSettingsThenSetRingtone(int permissionRequest, int trackIndex) {
		pendingPermissionRequest = permissionRequest;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent =
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						String uri = "package:com.mivorio.dev5592.app509392";
						intent.setData(Uri.parse(uri));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		String confirmMessage =
			getString(R.string.write_settings_permission_request);
		showConfirmDialog(confirmMessage, clickListener, cancelListener);
	}

	//	Hands the reloaded playlist to the audio service, keeping the current track.
	private void syncPlayback(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if(oldPlaylist != null) {
				Playlist.isDebugEnabled();
				if(!oldPlaylist.matches(playlist)) {
					if(!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the old index when the item there is still the service's current item.
					// Otherwise the service's item is searched for in the new list, first as an
					// item and then by uri. For example, if the playing track moved from index 3
					// to 5, indexOf returns 5.
					int pos = oldPlaylist.getCurrentIndex();
					if(pos == -1 ||
							!AudioItem.areSame(oldPlaylist.getItem(pos),
							audioService.getCurrentItem())) {
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if(nowPlayingItem != null) {
							pos = newPlaylist.indexOf(nowPlayingItem);
							if(pos == -1) {
								pos = newPlaylist.indexOfUri(nowPlayingItem.uri);
							}
						} else {
							pos = -1;
						}
					}
					// An index that is not valid in the new list leaves its current index
					// unchanged.
					if(newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}
				// Copies the service's playback state so the list rows show the real state.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * recyclerView must already exist, because it is dereferenced below. Nothing plays when the
	 * adapter or the service is missing. The service's own class and play action are used, and a
	 * stored cache progress of 0 or more is sent as SEEK_TO so a track resumes where it stopped.
	 */
	private void playTrack(int trackIndex)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentItem;
		if(adapter != null) {
			currentItem = (AudioItem) adapter.getItem(trackIndex);
		} else {
			currentItem = null;
		}
		if(currentItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent playIntent =
				new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
			if(audioCacheService != null) {
				int seekToPosition = audioCacheService.getProgress(currentItem.uri);
				if(seekToPosition >= 0) {
					playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekToPosition);
				}
			}
			startService(playIntent);
			// Dropped so the next showTrackTitle looks up the view again.
			trackTitleView = null;
			// Binds with the same play intent when no connection exists yet. serviceBindStarted
			// stops onStart from binding a second time.
			if(!serviceBound) {
				serviceBindStarted = true;
				bindService(playIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist present, a valid index, the
	 * item is not a live stream, and no ringtone on a device without telephony. Only then does
	 * SetRingtoneService get the item, the playlist folder and the type. Each failure shows its
	 * own toast.
	 */
	private void setRingtone(int trackIndex, int type) {
		if(isExternalStorageMounted()) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if(item != null) {
					if(item.type.isLiveStream()) {
						String toastMessage =
							getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type));
						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
					} else if(!hasTelephony() && type ==
							RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent =
							new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String toastMessage =
				getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type));
			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the alarm, notification and ringtone types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " +
					String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	//	Starts the background Playlist expansion task
	private void expandPlaylist() {
		String prefix = "com.mivorio.dev5592.app509392";
		Intent intent = new Intent(prefix +
			".Podcast15578.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Podcast15578_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast15578/podcast_playlist_24";
		builder.type = Playlist.PlaylistType.MANUAL;
		// getShuffleMode reads the current playlist first, so a refresh keeps the user's shuffle
		// setting.
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15578_Episode";
		Podcast15578_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(prefix + ".PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast15578_track_files);
		intent.putExtra(prefix + ".PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast15578_track_titles);
		intent.putExtra(prefix + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast15578_track_descriptions);
		intent.putExtra(prefix + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast15578_track_types);
		String playlistName = "Podcast15578_playlist.json";
		intent.putExtra(prefix + ".PlaylistManager.extra.FILENAME", playlistName);
		intent.putExtra(prefix + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * The first call creates the adapter with this playlist and the cache service; later calls
	 * swap the playlist in. It then scrolls to the saved position. Pending autoplay starts only
	 * when the service is stopped, or paused on another playlist; a service paused on this list is
	 * not restarted, and the request is dropped.
	 */
	private void updateList() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
				R.layout.podcast_list_row_podcast15578));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
				if(audioCacheService != null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		if(playlist != null && audioService != null) {
			if(autoPlayTrackIndex >= 0) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() ||
					(audioService.isPaused() && !isPlaying)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if(!autoPlayPending) {
					// With no pending autoplay there is nothing more to do.
					return;
				}
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() ||
					(audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
			}
			// Cleared only when both the playlist and the service exist. If the service is not yet
			// connected, onServiceConnected acts on the request instead.
			autoPlayPending = false;
		}
	}

	/**
	 * Order of preference: the activity's playlist, then the service's mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = null;
		if(shuffle == null) {
			if(playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/**
	 * Reads "listIndex" from this activity's private preferences, which savePlaylistState writes;
	 * it defaults to 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if(settings != null) {
			int lastVisibleItem = settings.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(lastVisibleItem);
			}
		}
	}

	/**
	 * Saves the first completely visible row (NO_POSITION becomes 0), the playlist's state name
	 * and its current index. commit writes them at once, before the activity may go away. Nothing
	 * is saved without a layout manager.
	 */
	private void savePlaylistState() {
		if(layoutManager != null) {
			int lastVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(lastVisibleItem == RecyclerView.NO_POSITION) {
				lastVisibleItem = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null) {
					editor.putInt("listIndex", lastVisibleItem);
					if(playlist != null) {
						editor.putString("playerState",
								playlist.state.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

//	Returns true if we have a service instance and it's playing this playlist.
//	Returns false otherwise.
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 (M) there is no runtime WRITE_SETTINGS grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void startCacheSync() {
		// An AsyncTask runs only once, so each sync needs a new instance; an older one is cancelled
		// and only the newest one is kept for onStop to cancel.
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if(cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony. PHONE_TYPE_NONE means the device has no
	 * voice radio, and setRingtone then refuses the ringtone type.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when it exists. Otherwise the request is recorded so
	 * onCreateOptionsMenu can start it.
	 */
	private void showRefreshProgress() {
		boolean pending;
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		progressStartPending = pending;
	}

	private void hideRefreshProgress() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * The SAVE intent carries only the file name. The playlist itself is passed through
	 * setCurrentPlaylist, which therefore has to be called before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15578.PlaylistManager.action.SAVE",
			null, this, Podcast15578_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME",
			"Podcast15578_playlist.json");
		Podcast15578_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onItemClick(int index) {
		if(index < 0) {
			return;
		}
		Intent detail = new Intent(this, Podcast15578_Episode.class);
		detail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		detail.putExtra("TRACK_INDEX", index);
		Podcast15578_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, detail));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu,
			int listPosition) {
		if(playlist != null && playlist.isValidIndex(listPosition)) {
			AudioItem item = playlist.getItem(listPosition);
			if(item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(audioCacheService != null) {
				// This branch covers remote items that are neither local files nor stored in the
				// cache.
				if(item != null && item.isRemote() &&
						!item.isLocalFile() &&
						!audioCacheService.isStored(item.uri)) {
					if(downloadMenuEnabled) {
						String uri = item.uri;
						CacheItem.CacheState state;
						// Download is offered unless the track is queued, downloading, downloaded
						// or playing. Download-and-play is also hidden while it streams.
						boolean canDownload = audioCacheService != null &&
							(state = audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED &&
							state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED &&
							state != CacheItem.CacheState.PLAYING;
						if(canDownload) {
							if(audioCacheService.getStatus(item.uri) !=
									CacheItem.CacheState.STREAMING) {
								menu.add(11, listPosition, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, listPosition, 0,
									R.string.audio_context_menu_download);
						}
					}
					// Cancel is offered only while a download is running.
					boolean isDownloading = audioCacheService != null &&
						audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
					if(isDownloading) {
						menu.add(13, listPosition, 0,
								R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState state;
					// Stream is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = audioCacheService != null &&
						(state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING &&
						state != CacheItem.CacheState.DOWNLOADING &&
						state != CacheItem.CacheState.DOWNLOADED &&
						state != CacheItem.CacheState.PLAYING;
					if(canStream) {
						menu.add(14, listPosition, 0,
								R.string.audio_context_menu_stream);
					}
					// True only when the service plays this playlist and this row is its current
					// track.
					boolean isStreaming = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(listPosition);
					if(isStreaming && audioService.isPlaying()) {
						menu.add(16, listPosition, 0,
								R.string.audio_context_menu_pause);
					}
					if(isStreaming && (audioService.isPlaying() ||
							audioService.isPaused())) {
						menu.add(17, listPosition, 0,
								R.string.audio_context_menu_stop);
						if(audioService != null &&
								audioService.getPosition() > 0) {
							menu.add(18, listPosition, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if(audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, listPosition, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isStreaming = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(listPosition);
					AudioService.PlaybackState state = playlist.state;
					// Play is hidden only for the current track while it is Playing.
					if(!isStreaming || state != AudioService.PlaybackState.Playing) {
						menu.add(15, listPosition, 0,
								R.string.audio_context_menu_play);
					}
					if(isStreaming) {
						if(state == AudioService.PlaybackState.Playing ||
								state == AudioService.PlaybackState.Preparing) {
							menu.add(16, listPosition, 0,
									R.string.audio_context_menu_pause);
						}
						if(state != AudioService.PlaybackState.Stopped) {
							menu.add(17, listPosition, 0,
									R.string.audio_context_menu_stop);
						}
						if(audioService != null &&
								audioService.getPosition() > 0) {
							menu.add(18, listPosition, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if(audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, listPosition, 0,
								R.string.audio_context_menu_rewind);
					}
					// Delete appears only when the cache holds a stored copy.
					if(item != null && audioCacheService.isStored(item.uri)) {
						menu.add(19, listPosition, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			// Share and track info are added for every valid row, whether or not the cache service
			// is bound.
			if(shareMenuEnabled) {
				menu.add(4, listPosition, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, listPosition, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast15578_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared navigationChecker with the "material" argument.
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only REQUEST_WRITE_SETTINGS is handled here; every result is also passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if(canWriteSettings()) {
//					Try to request file reading/writing permissions again.
					if(pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						checkRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent;
			Playlist.ShuffleMode shuffleMode;
			Playlist.RepeatMode repeatMode;
			switch (v.getId()) {
				case R.id.play: {
					// The play button does nothing until the service is connected. It hands over
					// this playlist and asks to play its current index, or 0 without a playlist.
					if(audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast",
								"Play", "Podcast15578");
					}
					break;
				}
				case R.id.pause: {
					if(audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.stop: {
					if(audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.prev: {
					// When the service plays this list it moves the track. Otherwise only the
					// local index moves and the rows are redrawn.
					if(isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					} else if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next: {
					if(isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					} else if(playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle:
					// Any mode other than SEQUENTIAL is switched to SEQUENTIAL, so the button
					// toggles between the two.
					shuffleMode = playlist != null ? playlist.shuffleMode : getShuffleMode();
					if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
					} else {
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
					}
					// The service shares this Playlist object while it plays this list.
					if(playlist != null) {
						playlist.shuffleMode = shuffleMode;
					}
					break;
				case R.id.indicator_repeat:
					// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Each step goes through
					// setRepeatMode, which also stores it and shows the label.
					repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch(repeatMode) {
						case OFF:
//							Now set to repeat the current song
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							String eventLabel =
									getString(R.string.repeating_current_song);
							setRepeatMode(repeatMode, eventLabel);
							break;
						case ONE_TRACK:
//							Now set to repeat all
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							eventLabel =
									getString(R.string.repeating_all_songs);
							setRepeatMode(repeatMode, eventLabel);
							break;
						case ALL_TRACKS:
//							Now turn repeat off
							repeatMode = Playlist.RepeatMode.OFF;
							eventLabel =
									getString(R.string.repeat_is_off);
							setRepeatMode(repeatMode, eventLabel);
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int musicIndex = item.getItemId();
		if(musicIndex == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent;
		switch(item.getGroupId()) {
			// Only the pending item is stored here. Showing DIALOG_TRACK_INFO_FETCH runs
			// onPrepareDialog, which starts the fetch.
			case 6:
				if(playlist != null) {
					AudioItem trackItem = playlist.getItem(musicIndex);
					if(trackItem != null) {
						pendingAudioItem = trackItem;
						showDialog(DIALOG_TRACK_INFO_FETCH);
					}
				}
				break;
			case 1:
				// Groups 1 to 3 first need WRITE_SETTINGS, which may go through the settings
				// screen, and then the storage permission, before setRingtone runs.
				if(ringtoneMenuEnabled) {
					boolean haveSettingsPermission = canWriteSettings();
					if(haveSettingsPermission) {
						checkRingtonePermission(PERMISSION_REQUEST_RINGTONE, musicIndex);
					} else {
//						Need to ask the user to grant us WRITE_SETTINGS
						requestWriteSettingsThenSetRingtone(PERMISSION_REQUEST_RINGTONE, musicIndex);
					}
				}
				break;
			case 2:
				if(notificationMenuEnabled) {
					boolean haveSettingsPermission = canWriteSettings();
					if(haveSettingsPermission) {
						checkRingtonePermission(PERMISSION_REQUEST_NOTIFICATION,
								musicIndex);
					} else {
//						Need to ask the user to grant us WRITE_SETTINGS
						requestWriteSettingsThenSetRingtone(PERMISSION_REQUEST_NOTIFICATION,
								musicIndex);
					}
				}
				break;
			case 3:
				if(alarmMenuEnabled) {
					boolean haveSettingsPermission = canWriteSettings();
					if(haveSettingsPermission) {
						checkRingtonePermission(PERMISSION_REQUEST_ALARM, musicIndex);
					} else {
//						Need to ask the user to grant us WRITE_SETTINGS
						requestWriteSettingsThenSetRingtone(PERMISSION_REQUEST_ALARM, musicIndex);
					}
				}
				break;
			case 4:
				// Shares describeItem's text as plain text through ACTION_SEND. A missing playlist
				// or item shows a toast instead.
				if(shareMenuEnabled) {
					int resId;
					AudioItem item1;
					String description;
					String message;
					Intent shareIntent = null;
					if(playlist != null) {
						item1 = playlist.getItem(musicIndex);
						if(item1 != null) {
							description = describeItem(item1);
							if(description.length() == 0) {
								description =
										getString(R.string.listening_to,
												AppUtils.getAppName(this, accentColor));
							}
							message = description;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							resId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						}
					} else {
						resId = R.string.error_no_playlist;
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				// For a remote, non-live item it builds a PendingIntent that plays this index.
				// When bound, the cache service downloads with that intent; otherwise a DOWNLOAD
				// intent carries it as AUTOPLAY_INTENT.
				if(playlist != null) {
					AudioItem item1 = playlist.getItem(musicIndex);
					if(item1 != null && item1.isRemote() && !item1.
							type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						PendingIntent finishTask =
								Podcast15578.createPlayPendingIntent(this, playlist,
										musicIndex, item1.title, requestCode);
						if(finishTask != null) {
							if(audioCacheService != null) {
								audioCacheService.downloadFile(item1.uri,
										false, true, finishTask);
							} else {
								intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI",
										item1.uri);
								intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY",
										true);
								intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT",
										finishTask);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Podcast",
									"Play",
									"Podcast15578");
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Same remote, non-live check as group 11, but the download starts with no play
				// request.
				if(playlist != null) {
					AudioItem item1 = playlist.getItem(musicIndex);
					if(item1 != null && item1.isRemote() && !item1.type.isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.startDownload(item1.uri, false);
						} else {
							intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI",
									item1.uri);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound service; without it nothing happens.
				if(playlist != null && audioCacheService != null) {
					AudioItem item1 = playlist.getItem(musicIndex);
					if(item1 != null) {
						audioCacheService.cancelDownload(item1.uri);
					}
				}
				break;
			case 14:
			// Stream and play both go through playTrack, which streams or plays depending on what
			// the cache holds for the item.
			case 15:
				playTrack(musicIndex);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast",
						"Play",
						"Podcast15578");
				break;
			case 16: {
				// Pause and stop act only when this row is the current track of the playlist the
				// service plays.
				if(audioService != null && playlist != null) {
					boolean isStreaming = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(musicIndex);
					if(isStreaming) {
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {
				if(audioService != null && playlist != null) {
					boolean isStreaming = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(musicIndex);
					if(isStreaming) {
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18: {
				// On the current track it seeks to 0 and clears the stored progress. On any other
				// track only the stored progress is cleared. The rows are redrawn only when
				// something changed.
				if(audioService != null && playlist != null) {
					boolean isStreaming = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(musicIndex);
					boolean deleteProgress = false;
					if(isStreaming) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.
									getUri(musicIndex), 0);
						}
						deleteProgress = true;
					} else if(audioCacheService != null) {
						audioCacheService.setProgress(playlist.
								getUri(musicIndex), 0);
						deleteProgress = true;
					}
					if(deleteProgress) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
				// Deletes through the bound service when possible; otherwise a DELETE intent
				// starts the cache service.
				if(playlist != null) {
					AudioItem item1 = playlist.getItem(musicIndex);
					if(item1 != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteFile(item1.uri);
						} else {
							intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI",
									item1.uri);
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast15578_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's size does not depend on its contents, so RecyclerView can skip relayout when
		// items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(accentColor == -1) {
			accentColor = AppUtils.getAppNameResId(this);
		}
		boolean gotShoutcastInfo = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.
				getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.
					getString("LastBad7Html");
			pendingAudioItem = (AudioItem) savedInstanceState.
					getParcelable("GettingTrackInfo");
			if(pendingAudioItem != null) {
				// A non-null pending item means a track info fetch was running when the state was
				// saved.
				gotShoutcastInfo = true;
			}
			trackInfoTitle = savedInstanceState.
					getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.
					getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.
					getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.
					getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.
					getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.
					getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.
					getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.
					getString("StatusText");
			if(statusText != null) {
				showTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.
					getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.
					getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.
					getBoolean("PlaylistIsExpandable");
		}
		Intent parentIntent = getIntent();
		// Restricted to a fresh launch so a rotation does not autoplay again.
		if(parentIntent != null && savedInstanceState == null) {
			autoPlayTrackIndex =
				parentIntent.getIntExtra("AutoPlayTrack", -1);
			parentIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if(!Podcast15578_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this,
				R.array.Podcast15578_track_types,
				R.array.Podcast15578_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
//				Use a cached playlist only if it is less than a day old, unless
//				track info was being shown or fetched.
				long maxAge = 86400000L;
				if(showingTrackInfo || gotShoutcastInfo) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				// A playlist that does not need expanding is built at once from the four resource
				// arrays and shown immediately.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast15578/podcast_playlist_24";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
					R.array.Podcast15578_track_files,
					R.array.Podcast15578_track_titles,
					R.array.Podcast15578_track_descriptions,
					R.array.Podcast15578_track_types);
				tracksBuilder.type = Playlist.PlaylistType.MANUAL;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15578_Episode";
				playlist = tracksBuilder.build();
				updateList();
			}
		} else {
			// The flags are recomputed only on a fresh start; after recreation the saved values
			// stand. The spinner is shown only while the manager is expanding.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast15578_track_types,
					R.array.Podcast15578_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Podcast15578_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			initialRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).
					inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.
						OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
									int which) {
						showingTrackInfo = false;
					}
				})
						.setOnCancelListener(new DialogInterface.
							OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
						.create();
				return dialog;
			case DIALOG_TRACK_INFO_FETCH:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(
					getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cleanup happens only while a task is running; otherwise the cancel just
						// closes the dialog.
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingAudioItem = null;
							removeDialog(DIALOG_TRACK_INFO_FETCH);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if(shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressStartPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean handled = true;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				// Opens the current episode only when the service plays this list and an index is
				// set; otherwise a toast says there is no current track.
				if(playlist != null && audioService != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					int pos = playlist.getCurrentIndex();
					if(isPlaying && pos != -1) {
						intent = new Intent(this, Podcast15578_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", pos);
						Podcast15578_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is saved first, so updateList can restore it when the
				// expanded list arrives.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast",
						"Refresh",
						"Podcast15578");
				break;
			case R.id.stop:
				if(audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share: {
				// The service's now-playing text is preferred unless it is the no_track
				// placeholder text, with the current uri appended. Without a service track,
				// describeItem of the playlist's current item is used. Empty text falls back to
				// the app name.
				String description = "";
				if(audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if(item1 != null) {
						if(description.length() > 0) {
							description += " ";
						}
						description += item1.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeItem(playlist.getCurrentItem());
				}
				if (description.length() == 0) {
					description =
						getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(sendIntent);
				break;
			}
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) playlist.shuffleMode = shuffle;
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) playlist.shuffleMode = shuffle;
				handled = false;
				break;
			}
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView text;
		View heading;
		View line;
		switch(id) {
			case DIALOG_TRACK_INFO:
				// Nothing is filled when the dialog is not meant to show or its view was never
				// inflated.
				if(!showingTrackInfo || trackInfoView == null) {
					break;
				}
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(text != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					text.setText(title);
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text =
					(TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the text has been laid out; an
						// immediate scrollTo could land on a view that is not yet measured.
						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
//								Restore the saved scroll position
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_TRACK_INFO_FETCH: {
				// Live streams get a StreamInfoTask unless their address equals lastBadHtml, in
				// which case they show empty info. Asset files go to an AssetInfoTask and other
				// files to a RemoteInfoTask. Every path ends by removing the fetch dialog and
				// showing DIALOG_TRACK_INFO.
				final AudioItem item = pendingAudioItem;
				if(item != null) {
					if(item.type.isLiveStream()) {
						if(isNewBadHtml(item.uri)) {
							pendingAudioItem = item;
							StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.DownloadCallback() {
								@Override
								public void onDownloaded(ShoutcastInfo info) {
									showTrackInfo(item, info);
								}
							});
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingAudioItem = item;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								// A file that could not be read gives no TrackInfo: its tags are then null.
								String title = trackInfo != null ? trackInfo.title : null;
								String album = trackInfo != null ? trackInfo.album : null;
								String artist = trackInfo != null ? trackInfo.artist : null;
								String year = trackInfo != null ? trackInfo.year : null;
								trackInfoTask = null;
								pendingAudioItem = null;
								removeDialog(DIALOG_TRACK_INFO_FETCH);
								// An empty tag title falls back to the item's title. The
								// description always comes from the item.
								trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};
						if(item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
//							Asset files are stored in the playlist's folder, if it has one
							try {
								String trackFileName = item.uri;
								String audioFolder = playlist != null ? playlist.folder : null;
								// Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
								// A null or empty folder leaves the uri as it is.
								if(audioFolder != null && !"".equals(audioFolder)) {
									trackFileName = audioFolder + "/" + trackFileName;
								}
								AssetFileDescriptor fd = getAssets().
										openFd(trackFileName);
								assetInfoTask.execute(new AssetFileDescriptor[] { fd });
							} catch(IOException exception) {
								exception.printStackTrace();
								trackInfoTask = null;
								pendingAudioItem = null;
								if(handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_TRACK_INFO_FETCH);
											setTrackInfo(item, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] { item.uri });
						}
					}
				} else {
					// With nothing to fetch, the progress dialog is simply removed.
					if(handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_FETCH);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoitem = menu.findItem(R.id.goto_current_track);
		if(gotoitem != null) {
			boolean enabled = false;
			if(playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int pos = playlist.getCurrentIndex();
				if(isPlaying && pos != -1) {
					enabled = true;
				}
			}
			gotoitem.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults) {
		switch(requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
//					Granted; set the ringtone!
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status =
						Podcast15578_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if(pendingAudioItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
				pendingAudioItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",
			showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
					trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle",
			trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",
			trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",
			trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",
			trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
			trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
			trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
			progressStartPending);
		savedInstanceState.putBoolean("NeedRefreshAction",
			needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
			playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
//		Read playback type
		playbackMode = PodcastPreferences.getPlayMode(this);
		if(!serviceBound && !serviceBindStarted) {
			serviceBindStarted = true;
			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheServiceBound && !cacheBindStarted) {
			cacheBindStarted = true;
			Intent intent2 = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so the unbind in onStop does not by itself end the cache
			// service.
			startService(intent2);
			bindService(intent2, cacheServiceConnection,
				Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if(cacheServiceBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadCache("Podcast15578_cache.dat");
		}
		if(audioCacheServiceReceiver == null) {
			IntentFilter cacheIntentFilter =
				new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if(audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
					audioCacheServiceReceiver, cacheIntentFilter);
			}
		}
		if(audioServiceReceiver == null) {
			IntentFilter audioIntentFilter =
				new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}
		if(setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter =
				new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if(playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev5592.app509392.Podcast15578.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast15578.PlaylistManager.broadcast." +
				"PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast15578.PlaylistManager.broadcast." +
				"PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast15578.PlaylistManager.broadcast." +
				"PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast15578.PlaylistManager.broadcast." +
				"ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
					playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if(playlistExpandable && !Podcast15578_PlaylistManager.
				isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindStarted = false;
		}
		// recyclerView must exist here, since onCreate always assigns it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if(adapter != null) {
			adapter.setCacheSource((CacheSource) null);
		}
		// Must run before audioCacheService is nulled below, so the save request still receives
		// the instance.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if(cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindStarted = false;
			audioCacheService = null;
		}
		if(audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
    protected void onToolbarSwatchReady(int color, int canGoToLight) {
		if(color != -1) {
			toolbarColor = color;
        }
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Applies the mode to the service and the playlist and stores its enum name under
     * "REPEAT_MODE" in a named preferences file. One Toast is reused, so quick taps replace its
     * text instead of queueing several toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String eventLabel) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev5592.app509392.SoundBoardActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
		if(eventLabel != null && eventLabel.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(eventLabel);
				toast.show();
			}
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

	/**
	 * Handles the playlist manager's answers: a loaded or expanded list replaces the activity's
	 * playlist, a failed load triggers expansion, and an expansion error hides the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev5592.app509392.Podcast15578.PlaylistManager.broadcast.PLAYLIST_LOADED".
				equals(action)) {
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or plays the same one as the old activity list, and only then is the
				// new list pushed to the service.
				boolean audioIsPlaying = false;
				if(audioService != null) {
					Playlist toPlaylist = audioService.getPlaylist();
					audioIsPlaying = (toPlaylist == null || toPlaylist.isSamePlaylist(playlist));
				}
				// Every loaded or expanded list gets the stored REPEAT_MODE, OFF without one, and the
				// shuffle mode from getShuffleMode, whatever the saved file holds.
				Playlist.RepeatMode repeat = getStoredRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Podcast15578_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlayback(playlist);
					updateList();
					savePlaylist();
					if(audioIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if("com.mivorio.dev5592.app509392.Podcast15578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
				equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if("com.mivorio.dev5592.app509392.Podcast15578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
				equals(action)) {
				boolean audioIsPlaying = false;
				if(audioService != null) {
					Playlist toPlaylist = audioService.getPlaylist();
					audioIsPlaying = (toPlaylist == null || toPlaylist.isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeat = getStoredRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Podcast15578_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlayback(playlist);
					updateList();
					if(audioIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Hides the spinner even when no playlist came back.
				hideRefreshProgress();
			} else if("com.mivorio.dev5592.app509392.Podcast15578.PlaylistManager.broadcast.PLAYLIST_SAVED".
				equals(action)) {
			} else if("com.mivorio.dev5592.app509392.Podcast15578.PlaylistManager.broadcast.ERROR".
				equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					// A status string that does not name a PlaylistStatus constant makes valueOf
					// throw IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

    /**
     * Redraws the rows on status changes, warns when a file of this playlist is deleted, resyncs
     * when one of this screen's cache files loads, and shows error messages from the cache
     * service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri =
                    intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri =
                    intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(playlist != null) {
						// The toast appears only when the deleted uri belongs to this playlist.
						if(playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(Podcast15578.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName =
                    intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                // Only this screen's two cache files trigger a resync; loads of other files are
                // ignored.
                if(fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast15578_cache.dat"))) {
                    startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
				if(errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast15578.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
        }
    }

	/**
	 * Every broadcast is ignored unless the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlayingThisPlaylist()) {
				return;
			}
			if("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
				intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is looked up lazily, and its maximum is reset to the service's
				// duration on each update, so a track change also changes the range.
				if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
				if(seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
				if(seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					showCurrentTime(TimeFormatter.format(position));
				}
			} else if("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
				// Errors replace the title text through showTrackTitle, which also keeps them for
				// the saved state.
				if(message != null) {
					showTrackTitle(message);
				}
			}
		}
	}

	//	Brings the cache states of the playlist's tracks in line with the
	//	files on disk and with the audio service.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() {
		}

		/**
		 * Runs off the main thread and reads playlist as it is at that moment; it can change while
		 * the loop runs. audioService and audioCacheService are read once at the start.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean updateList = false;
			final AudioCacheService audioCacheService = Podcast15578.this.audioCacheService;
			final AudioService audioService = Podcast15578.this.audioService;
			// Nothing is synced without a playlist and a bound cache service. With an audio
			// service, play states are also brought in line; without one, only file presence is
			// checked.
			if(playlist != null && audioCacheService != null) {
				boolean cacheDirectoryExists =
					StorageUtils.isStorageAvailable();
				boolean resumeQueuedRequests =
					StorageUtils.isAutoDownloadEnabled();
				if(audioService != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared instead
					// of the service's item.
					AudioItem serviceItem = isPlaying ?
						audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = playlist.size();
					for(int trackIndex = 0; trackIndex < numTracks && !isCancelled();
							trackIndex++) {
						AudioItem item = playlist.getItem(trackIndex);
						if(item != null) {
							String uri = item.uri;
							boolean isServiceTrack = item.isSameAs(serviceItem);
//							If the cache service has this item, check if the file it
//							thinks it has exists. If not, repair the cache.
							if(audioCacheService.isCached(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								// A persistent entry whose file is gone is made non-persistent. A
								// downloaded, non-persistent entry becomes persistent when its
								// file exists, and otherwise goes back to NONE.
								if(cacheItem.persistent) {
									if(!(cacheDirectoryExists && cacheFileExists(cacheItem.fileName))) {
										audioCacheService.setPersistent(uri, false);
										updateList = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.
										DOWNLOADED) {
									if(cacheDirectoryExists && cacheFileExists(cacheItem.fileName)) {
										audioCacheService.setPersistent(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updateList = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued remote, non-live tracks are restarted when auto download
								// is on. A track marked playing or streaming that the service is
								// not actually playing becomes STOPPED.
								if(resumeQueuedRequests && state ==
										CacheItem.CacheState.QUEUED) {
									if(item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.startDownload(item.uri, false);
									}
								} else if((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!isPlaying || !isServiceTrack)) {
									audioCacheService.setStatus(uri,
										CacheItem.CacheState.STOPPED);
									updateList = true;
								}
							}
							// The service's track gets STREAMING or PLAYING while it plays and
							// PAUSED while paused.
							if(isPlaying && isServiceTrack) {
								if(audioService.isPlaying()) {
									audioCacheService.setStatus(uri, audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING);
									updateList = true;
								} else if(audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.
										PAUSED);
									updateList = true;
								}
							}
						}
					}
				} else {
					int numTracks = playlist.size();
					for(int trackIndex = 0; trackIndex < numTracks && !isCancelled();
							trackIndex++) {
						AudioItem item = playlist.getItem(trackIndex);
						if(item != null) {
							String uri = item.uri;
//							If the cache service has this item, check if the file it
//							thinks it has exists. If not, repair the cache.
							if(audioCacheService.isCached(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if(cacheItem.persistent) {
									if(cacheDirectoryExists && cacheFileExists(cacheItem.fileName)) {
										// Entries that are already right are skipped with
										// continue, so updateList stays false for them.
										continue;
									}
									audioCacheService.setPersistent(uri, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if(cacheDirectoryExists && cacheFileExists(cacheItem.fileName)) {
										audioCacheService.setPersistent(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								updateList = true;
							}
						}
					}
				}
			} else if(playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return updateList;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean updateList) {
			if(!isCancelled() && updateList && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
}
