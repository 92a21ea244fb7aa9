/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete its audio. onStart loads the playlist from the playlist manager,
 * binds the playback service and the audio cache service, and registers three local broadcast
 * receivers. onStop saves the cache, unbinds both services and unregisters the receivers, so every
 * service call here first checks for the unbound (null) case. Buttons, the context menu and the
 * options menu either call a bound service directly or start that service with an action intent.
 * Broadcasts are matched against the displayed file's URL and then update the seek bar, status
 * text, play/pause buttons and menu items, all keyed on the shared playlist and trackIndex fields.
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

public class Podcast_1610655470_c6d8a567c0_Episode extends MivorioActivity {
	/**
	 * Index returned by AppUtils.getActivityIndex, fetched once in onCreate while still -1;
	 * loadTrack passes it back to AppUtils.getActivityName to build the analytics event name.
	 */
	int analyticsId = -1;
	/**
	 * Position of the displayed episode in playlist, or -1 when none is shown. Only loadTrack
	 * assigns it, and only after the playlist returns an item for the index; onSaveInstanceState
	 * stores it under "Track".
	 */
	private int trackIndex = -1;
	private boolean showShareItem = true;
	/**
	 * Can be replaced by the playback service's own Playlist instance when the service already
	 * holds the same playlist, so current index and state are then shared with the service.
	 */
	private Playlist playlist;
	/**
	 * Read from PodcastPreferences in every onStart; the play button and the Play context item
	 * pass it to startPlayback, while the Stream item always passes STREAM.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * These four menu items stay null until onCreateOptionsMenu runs, so each later use checks for
	 * null first.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	/**
	 * Flipped by the blink timer on every tick to alternate the current-time label between visible
	 * and invisible while paused.
	 */
	private boolean blinkVisible;
	private View buttonsLayout;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set when a bind to the playback service is requested and cleared only in onStop, so a second
	 * onStart does not issue a second bind while the first is still pending or connected.
	 */
	private boolean serviceStarting;
	private boolean serviceBound;
	/**
	 * Same role as serviceStarting, but for the cache service binding.
	 */
	private boolean cacheServiceStarting;
	private boolean cacheServiceBound;
	/**
	 * Runs the delayed status refresh posted after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Starting tint for play/pause icons and time/status labels; applyAccentColor overwrites it
	 * from the toolbar theme or from the swatch accent.
	 */
	private int accentColor = 0xDFFFFFFF;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by all instances; when false, the download items are kept out of both the context
	 * menu and the options menu.
	 */
	private static boolean downloadEnabled = true;
	private static ParentChecker themeHelper = new ParentChecker();
	
	/**
	 * Inflates the episode controls, wires the play/pause buttons, then tries to show a track from
	 * saved state or from the launching intent before loading the banner ad and applying the
	 * accent color.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1610655470_c6d8a567c0_activity_title);
		
		// The controls layout is swapped into the stub at runtime; an inflated id of -1
		// (View.NO_ID) leaves the inflated root with the id from its own layout.
		ViewStub musicControls =
				(ViewStub)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setLayoutResource(R.layout.episode_controls);
				musicControls.setInflatedId(-1);
				View v = musicControls.inflate();
				if (v == null)
					musicControls.setVisibility(View.GONE);
			}
		
		// Each button is also registered for a context menu, so a long press on it opens the menu
		// built in onCreateContextMenu.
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

		if (buttonsLayout == null)
			buttonsLayout = findViewById(R.id.buttons);
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}
		
		if (analyticsId == -1)
			analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast_1610655470_c6d8a567c0");
		
		// Restores the displayed track index. loadTrack is reached here only if playlist is
		// already set; otherwise onStart loads the playlist and then uses the restored trackIndex.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}
		
		// Only when nothing was restored does the TRACK_INDEX extra (default -1) pick the track;
		// loadTrack ignores an index for which the playlist returns no item.
		if (playlist != null && trackIndex == -1) {
			// Reload the item from the intent
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1610655470_c6d8a567c0_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyAccentColor to derive the tint from the toolbar theme instead of a given
		// color.
		applyAccentColor(-1);
	}
	
	/**
	 * Adds an item only if the menu has none with that id yet, so a branch that adds the same id
	 * again does not create a duplicate entry.
	 */
	static private void addMenuItem(ContextMenu menu, int id, int resId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, resId);
		}
	}
	
	/**
	 * Builds the long-press menu from current cache and playback state. Only the header is set
	 * unless the cache service is bound and a playlist is loaded. Item ids: 11 download and play,
	 * 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete;
	 * onContextItemSelected switches on the same numbers.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Add cache-related items first
		if (audioCacheService != null && playlist != null) {
			String fromUri = getCurrentFileUrl();
			AudioItem currentItem = playlist.getItem(trackIndex);
			// First branch: a remote episode not yet stored in the cache, offering download/stream
			// actions; otherwise the else branch offers plain play/pause/stop.
			if (currentItem != null && currentItem.isRemote() &&
					(!audioCacheService.isStored(fromUri))) {
				if (downloadEnabled) {
					// canDownload excludes QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so
					// download items appear for NONE and any other state.
					if (canDownload(getCurrentFileUrl())) {
						// Download and play
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						// Download
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					// Cancel download
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheState cacheState = getCacheStatus(getCurrentFileUrl());

				// Stream is offered only when the cache reports none of streaming, downloading,
				// downloaded, playing or paused for this URL.
				if (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING &&
						cacheState != CacheItem.CacheState.DOWNLOADED &&
						cacheState != CacheItem.CacheState.PLAYING && cacheState != CacheItem.CacheState.PAUSED)
					// Stream
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				// isCurrentTrackPlaying is false when audioService is null, so audioService is
				// only dereferenced after the service is known to be bound.
				if (isCurrentTrackPlaying() && audioService.isPlaying())
					// Pause
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					// Stop
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			} else {
				// Just local / remote file
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					if (isCurrentTrackPlaying() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			
			// Rewind is offered only when the seek bar shows a position past zero.
			if (seekBar != null) {
				if (seekBar.getProgress() > 0) {
					// Rewind
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
			}

			// Delete appears whenever the cache holds the file, independent of the branch above.
			if (audioCacheService.isStored(getCurrentFileUrl()))
				// Delete
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	/**
	 * Inflates the options menu and keeps references to the items whose visibility is later
	 * toggled by onPrepareOptionsMenu and updateMenuItems.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// When sharing is enabled the share item is pinned to the toolbar with its icon; otherwise
		// it is removed from the menu.
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override
	public void onBackPressed() {
		// Finish this activity
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the context menu ids listed in onCreateContextMenu; any other id goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		Intent intent;
		switch(item.getItemId()) {
		// With the cache service bound the call is direct; when unbound, an action intent carrying
		// the URL starts the service, which then performs the delete itself.
		case 19: // Delete
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFileUrl());
			} else {
				intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
			}
			return true;
		// The false argument and the AUTOPLAY=false extra request a download without playback
		// afterwards.
		case 12: // Download
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFileUrl(), false);
			} else {
				intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		// Builds a PendingIntent that plays this track once the download completes and hands it to
		// the cache service, directly or inside the DOWNLOAD intent with AUTOPLAY=true.
		// RequestCodes.next() supplies the request code; PendingIntents that differ only in
		// request code are distinct.
		case 11: // Download and play
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					int requestCode = RequestCodes.next();
					PendingIntent autoPlayIntent =
							Podcast_1610655470_c6d8a567c0.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
					if (audioCacheService != null) {
						audioCacheService.downloadFile(getCurrentFileUrl(), false, true, autoPlayIntent);
					} else {
						intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUrl());
						intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast Episode", "Play", "Podcast_1610655470_c6d8a567c0");
					return true;
				}
			}
			return true;
		case 13: // Cancel download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		// Acts only if the service holds this playlist. It seeks the playing track to 0 and clears
		// the cached progress of the playlist's current item, which is the one the service is
		// playing. The on-screen seek bar is reset only when the displayed track is that playing
		// track.
		case 18: // Rewind
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;				
		// Forces stream mode regardless of the play mode preference.
		case 14: // Stream
			startPlayback(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast_1610655470_c6d8a567c0");
			return true;
		case 17: // Stop
			// Stop is sent through a service intent and only when the service holds this playlist.
			if (isPlaylistPlaying()) {
				intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null,
					getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case 16: // Pause
			if (isCurrentTrackPlaying())
				pausePlayback();
			return true;
		// Uses the preferred mode read in onStart.
		case 15: // Play
			startPlayback(playerMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast_1610655470_c6d8a567c0");
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Recomputes menu visibility each time the menu is shown. The go-to item is visible only when
	 * the service holds this playlist, the playlist has a current index other than -1, and that
	 * index differs from the displayed track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (goToTrackItem != null) {
			if (playlist == null || audioService == null) {
				goToTrackItem.setVisible(false);
			} else {
				boolean showItem = playlist.isSamePlaylist(audioService.getPlaylist());
				if (showItem) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex == -1 || currentTrackIndex == trackIndex)
						showItem = false;
				}
				goToTrackItem.setVisible(showItem);
			}
		}
		// Download items need a bound cache service, a loaded playlist and downloadEnabled;
		// without all three, download, cancel and delete are all hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fromUri = getCurrentFileUrl();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isDownloadable = false;
			if (currentItem != null && currentItem.isRemote() &&
					(!audioCacheService.isStored(fromUri)))
				isDownloadable = true;
			if (downloadItem != null)
				downloadItem.setVisible(isDownloadable && canDownload(fromUri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fromUri));
			if (deleteItem != null)
				deleteItem.setVisible(audioCacheService.isStored(getCurrentFileUrl()));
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Jumps to the playlist's current track, or shows a toast naming the missing piece: no
		// playlist at all, or a playlist with current index -1.
		case R.id.goto_current_track:
			int errStringResId = -1;
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					loadTrack(currentTrackIndex);
					return true;
				} else
					errStringResId = R.string.no_current_track;
			} else
				errStringResId = R.string.error_no_playlist;
			Toast.makeText(this, errStringResId, Toast.LENGTH_LONG).show();
			return true;
		// Same behavior as context item 18.
		case R.id.rewind:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFileUrl(), false);
			} else {
				Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFileUrl());
			} else {
				Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
			}
			return true;
		// Builds "title (artist, album, date) uri" from whichever parts are non-empty. For example
		// title "Ep 5", artist "A", no album and a date that parses gives "Ep 5 (A, <date>)
		// <uri>". An item with none of the three parts gives "Ep 5 <uri>". If the playlist is
		// null, the activity title is shared instead.
		case R.id.share: {
			String nowPlaying = "";
			String shareText = getTitle().toString();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					nowPlaying = currentItem.title;
					String artist = currentItem.artist;
					String album = currentItem.album;
					String pubDate = currentItem.date;
					boolean haveArtist = (artist != null && artist.length() > 0);
					boolean haveAlbum = (album != null && album.length() > 0);
					boolean havePubDate = (pubDate != null && pubDate.length() > 0);
					if (haveArtist || haveAlbum || havePubDate) {
						nowPlaying += " (";
						if (haveArtist) {
							nowPlaying += artist;
							if (haveAlbum) {
								nowPlaying += ", " + album;
							}
							if (havePubDate) {
								// DateParser.parse can return null; the date is then left out,
								// while the other parts stay.
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									nowPlaying += ", " +
										DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else {
							if (haveAlbum) {
								nowPlaying += album;
								if (havePubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										nowPlaying += ", " +
											DateUtils.formatDateTime(this,
												date.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
						}
						// The date alone, when there is no artist or album
						if (havePubDate && !haveArtist && !haveAlbum) {
							Date date = DateParser.parse(pubDate);
							if (date != null) {
								nowPlaying += DateUtils.formatDateTime(this,
									date.getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						nowPlaying += ")";
					}
					nowPlaying += " ";
					nowPlaying += currentItem.uri;
				}
				// With a playlist but no item at trackIndex, nowPlaying is still the empty string,
				// so the shared text becomes empty rather than the activity title.
				shareText = nowPlaying;
			}
			
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The text is wrapped in the listening_to format string and sent as plain text to any
			// app that accepts ACTION_SEND.
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			startActivity(intent);
			return true;
		}
		case R.id.stop:
			if (isPlaylistPlaying()) {
				Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		default:
            return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * True whenever the service holds this playlist, no matter which track it is on or whether it
	 * is playing.
	 */
	private boolean isPlaylistPlaying() {
		if (audioService == null || playlist == null)
			return false;
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Adds a track check to isPlaylistPlaying: true when the service holds this playlist and its
	 * trackIndex equals the displayed one, whether that track is playing, paused or stopped.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
	}

	/**
	 * Compares against the playlist's own current index and does not consult the service.
	 */
	private boolean isCurrentTrack() {
		if (playlist == null)
			return false;
		return playlist.getCurrentIndex() == trackIndex; 
	}

	private boolean isDownloading(String fromUri) {
		if (audioCacheService == null) return false;
		return audioCacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * True for QUEUED or DOWNLOADING; false with no bound cache service.
	 */
	private boolean isQueuedOrDownloading(String fromUri) {
		if (audioCacheService == null) return false;
		CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
		return	status == CacheItem.CacheState.QUEUED ||
				status == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean canDownload(String fromUri) {
		if (audioCacheService == null) return false;
		CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
		return	status != CacheItem.CacheState.QUEUED &&
				status != CacheItem.CacheState.DOWNLOADING &&
				status != CacheItem.CacheState.DOWNLOADED &&
				status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Returns NONE when the cache service is unbound, so callers treat that like an unknown file.
	 */
	private CacheItem.CacheState getCacheStatus(String fromUri) {
		if (audioCacheService != null)
			return audioCacheService.getStatus(fromUri);
		return CacheItem.CacheState.NONE;
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Stores the displayed track so onCreate can show the same episode after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save the displayed track
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	// Shows either the play or the pause button and routes clicks on the button area accordingly.
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Views are looked up on first use and kept; the button area gets the listener matching
		// the button currently shown.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsLayout == null)
			buttonsLayout = findViewById(R.id.buttons);
		if (buttonsLayout != null)
			buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the go-to item when a bound service holds this playlist and its current index differs
	 * from the displayed track, and forces a menu redraw only when the visibility changes.
	 */
	private void updateGotoTrackItem() {
		if (goToTrackItem == null)return;
		boolean showItem = (goToTrackItem.isVisible());
		boolean shouldShow = (audioService != null &&
				trackIndex != -1 &&
				isPlaylistPlaying() && !isCurrentTrack());
		if (showItem != shouldShow) {
			goToTrackItem.setVisible(shouldShow);
			supportInvalidateOptionsMenu();
		}
	}
	
	/** Setup start of playback */
	private void startPlayback(PlayerType mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// If we're playing, ensure the playlist is loaded
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isDownloaded()) {
					Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
					// Pass the current seek position to the service
					int seekPosition = getSeekProgress();
					intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, seekPosition);
					CacheItem.CacheState playState = CacheItem.CacheState.PLAYING;
					showStatus(playState);
					startAndBindAudio(intent);
				} else if (item.isLiveStream() || !item.isRemote()) {
					// Live streams or non-remote files are left alone
				} else if (audioCacheService != null) {
					// Do we need to cache this file to play it?
					if (audioCacheService.isStored(item.uri)) {
						// Has it been downloaded?
						Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekProgress();
						intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(item.uri, seekPosition);
						CacheItem.CacheState playState = CacheItem.CacheState.PLAYING;
						// A stored file normally shows PLAYING, but shows STREAMING when the
						// service reports it is streaming the displayed file.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
							if (audioService.isStreaming())
								playState = CacheItem.CacheState.STREAMING;
						}
						showStatus(playState);
						startAndBindAudio(intent);
					} else if (mode == PlayerType.STREAM) {
						// Stream mode: play while caching
						Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekProgress();
						intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(item.uri, seekPosition);
						CacheItem.CacheState playState = CacheItem.CacheState.STREAMING;
						// Stream mode shows STREAMING, unless the service reports local playback
						// of the displayed file, in which case it shows PLAYING.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
							if (audioService.isLocalPlayback())
								playState = CacheItem.CacheState.PLAYING;
							else
								playState = CacheItem.CacheState.STREAMING;
						}
						showStatus(playState);
						startAndBindAudio(intent);
					} else if (canDownload(item.uri)) {
						if (item.uri != null && item.uri.length() > 0) {
							// Make sure external storage is accessible
							if (StorageUtils.isExternalStorageAvailable()) {
								audioCacheService.setProgress(item.uri, getSeekProgress());
								if (!audioCacheService.startDownload(item.uri, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/** Starts the playback service and binds to it if not bound yet */
	private void startAndBindAudio(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceStarting = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			return;
		}
		updateSeekBar();
	}
	
	/** Show the details of the given track */
	private void loadTrack(int newTrackIndex) {
		if (playlist == null)
			return;
		AudioItem item = playlist.getItem(newTrackIndex);
		if (item != null) {
			trackIndex = newTrackIndex;
			String title = item.title;
			String description = item.description;
			String date = "";
			if (item.date != null && item.date.length() > 0) {
				Date parsed = DateParser.parse(item.date);
				Date now = new Date();
				if (parsed != null) {
					// A parseable date is shown relative to now, such as a few days ago; an
					// unparseable date string is shown as it is.
					date = DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				} else
					date = item.date;
			}

			TextView titleText = (TextView)findViewById(R.id.title_text);
			if (titleText != null)
				titleText.setText(title);
			TextView trackText = (TextView)findViewById(R.id.track_text);
			String trackIndicator = null;
			if (trackIndex != -1 && playlist != null) {
				// The indicator is one-based: index 2 in a playlist of 10 passes 3 and 10 to the
				// x_of_y format.
				trackIndicator = getString(R.string.x_of_y,
					trackIndex + 1, playlist.size());
				if (trackText != null) {
					trackText.setText(trackIndicator);
					trackText.setVisibility(View.VISIBLE);
				}
			}
			else if (trackText != null)
				trackText.setVisibility(View.GONE);
			TextView dateText = (TextView)findViewById(R.id.date_text);
			if (date != null && date.length() > 0) {
				if (dateText != null) {
					dateText.setText(date);
					dateText.setVisibility(View.VISIBLE);
				}
			}
			else if (dateText != null)
				dateText.setVisibility(View.GONE);
			TextView descText = (TextView)findViewById(R.id.description_text);
			if (descText != null)
				descText.setText(description != null ? description : getString(R.string.no_description));
			
			boolean hasArtist = ("".length() > 0);
			TextView artistHeaderText = (TextView)findViewById(R.id.artist_heading);
			View artistHeaderUnderline = findViewById(R.id.artist_line);
			TextView artistText = (TextView)findViewById(R.id.artist_text);
			if (hasArtist) {
				if (artistHeaderText != null)
					artistHeaderText.setVisibility(View.VISIBLE);
				if (artistHeaderUnderline != null)
					artistHeaderUnderline.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText("");
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeaderText != null)
					artistHeaderText.setVisibility(View.GONE);
				if (artistHeaderUnderline != null)
					artistHeaderUnderline.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}
			
			// Shows the cache state first, then hides the download bar unless a download of this
			// file is in progress.
			refreshCacheStatus(item.uri);
			if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
				hideDownloadProgress();
			// A positive duration sets the total time and the seek bar maximum, scaled by 1000, so
			// a duration of 95 gives a maximum of 95000. A duration of 0 or less leaves both as
			// they were.
			if (item.duration > 0) {
				setTotalTime(TimeFormatter.formatSeconds(item.duration));
				if (getSeekBar() != null) {
					seekBar.setMax(item.duration * 1000);
				}
			}
			// Restoring progress, go-to item, menu items and control state last means they read
			// the trackIndex assigned above.
			restoreSeekProgress(item.uri);
			updateGotoTrackItem();
			updateMenuItems();
			syncPlaybackState();
			// Track this event
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")", "Show Track",
					title);
		}
	}
	
	/** Returns the file URL of the displayed track */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	/** Cache status listener */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
				if (fileName != null) {
					// Only the two cache files this screen selects and loads in onStart trigger a
					// menu refresh.
					if (fileName.equals("audio_cache.dat") ||
							fileName.equals("Podcast_1610655470_c6d8a567c0_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFileUrl())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFileUrl())) {
					// Hide download progress
					hideDownloadProgress();
					updateMenuItems();
					// Update displayed status
					showStatus(CacheItem.CacheState.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						int seekPosition = -1;
						// Uses the service's live position only when the displayed track is the
						// one the service holds; otherwise the position stays -1.
						if (isCurrentTrackPlaying()) {
							seekPosition = audioService.getPosition();
						}
						// A position of -1 means the audio service is not bound or is on another
						// track. In that case only the DOWNLOADED status is recorded and the saved
						// progress is kept.
						if (seekPosition != -1) {
							audioCacheService.setProgressWithStatus(fromUri,
									seekPosition, CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
				// Downloaded file deleted
				final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFileUrl())) {
					// The deleted message stays for 4500 ms; after that the status line switches
					// back to the playback state, or to the cache state when nothing is playing or
					// paused.
					showStatusMessage(context.getString(R.string.status_deleted));
					// Display the playback or cache status again after a delay
					if (handler != null) {
						final int delayMs = 4500;
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying())
										showStatus(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										showStatus(CacheItem.CacheState.PAUSED);
									else if (audioCacheService != null) {
										showStatus(audioCacheService.getStatus(getCurrentFileUrl()));
									}
								} else if (audioCacheService != null) {
									showStatus(audioCacheService.getStatus(getCurrentFileUrl()));
								}
								updateMenuItems();
							}
						}, delayMs);
					}
					Toast.makeText(Podcast_1610655470_c6d8a567c0_Episode.this,
						context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Download cancelled
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFileUrl())) {
					// Update displayed status
					showStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFileUrl())) {
					String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, message));
					} else {
						showStatus(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This event names the file with the FILE extra instead of FROM_URI. The STATUS
				// extra must exactly match a CacheState constant name, because valueOf throws
				// IllegalArgumentException otherwise.
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				if (fileName != null && fileName.length() > 0 &&
						fileName.equals(getCurrentFileUrl())) {
					String status = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
					if (status != null) {
						CacheItem.CacheState cacheState =
								CacheItem.CacheState.valueOf(status);
						showStatus(cacheState);
						updateMenuItems();
					}
				}
			}				
		}
	}
	
	/** Download progress listener */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFileUrl())) {
					long progressBytes =
							intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
					long totalBytes =
							intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
					// With a known total, text shows bytes of total and the progress bar is
					// updated; with total 0 only the downloaded byte count is shown and the bar is
					// left as it was.
					if (totalBytes > 0) {
						showStatusMessage(TimeFormatter.formatProgress(context,
							progressBytes,
							totalBytes,
							context.getString(R.string.downloading_x_of_y_bytesize)));
							showDownloadProgress(TimeFormatter.toProgressUnits(progressBytes),
							TimeFormatter.toProgressUnits(totalBytes));
					} else {
						showStatusMessage(TimeFormatter.formatBytes(context,
							progressBytes,
							context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
							fromUri.equals(getCurrentFileUrl())) {
					showStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFileUrl())) {
					String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, message));
					} else {
						showStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/** Playback state broadcast receiver */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
				// State is applied to the controls only for player type 2, which every PLAY and
				// START intent from this screen sends, and only when the reported item is this
				// playlist's current item and that item is the displayed track. Any other case,
				// including another track of the same playlist, resets the seek bar, shows play
				// and stops blinking.
				if (playerType == 2 &&
						playlist != null && item != null &&
						playlist.getCurrentIndex() == trackIndex &&
						item.isSameAs(playlist.getCurrentItem())) {
					updateUiState(AudioService.PlaybackState.valueOf(stateName));
					if (AudioService.PlaybackState.valueOf(stateName) ==
							AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// Playing by some other player, or different playlist
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates for the displayed file move the seek bar and are also saved as
				// cached progress, which restoreSeekProgress later reads.
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				if (isCurrentFile(fileName)) {					
					int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileName, position);
					}
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to a new track only while it is playing this playlist and
				// the index actually changed.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
					loadTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
				// Playback errors are shown only while the service is bound.
				if (audioService != null) {
					showStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/** Updates the controls and status text for a new playback state */
	private void updateUiState(AudioService.PlaybackState newState) {
		CacheItem.CacheState cacheState = CacheItem.CacheState.STOPPED;
		updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);
		if (newState == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			cacheState = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
		} else if (newState == AudioService.PlaybackState.Paused) {
			startBlinking();
			cacheState = CacheItem.CacheState.PAUSED;
		} else if (newState == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			cacheState = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
		} else if (newState == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isRemote() && (audioCacheService == null || !audioCacheService.isStored(item.uri))) {
						// Downloadable remote file
						showStatusMessage(getString(R.string.buffering));
						return;
					}
				}
			}
			return;
		} else {
			return;
		}
		showStatus(cacheState);
	}
		
	/**
	 * On connect, reconciles this screen's playlist with the service's. An empty service gets this
	 * playlist; a matching one replaces the local instance; a different one is replaced only if it
	 * is not preparing, playing or paused. Without a local playlist, the service's playlist is
	 * adopted if it belongs to this activity class.
	 */
	private ServiceConnection audioServiceConnection =
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				ServiceBinder serviceBinder = (ServiceBinder)binder;
				audioService = (AudioService)serviceBinder.serviceReference.get();
				// If the binder no longer yields a service, the connection is ignored and
				// serviceBound stays false.
				if (audioService == null)
					return;
				serviceBound = true;
				updateSeekBar();
				if (playlist != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else {
						if (playlist.isSamePlaylist(currentPlaylist)) {
							// Same playlist - sync
							playlist = currentPlaylist;
						} else {
							// A different playlist might be playing
							if (currentPlaylist.state == AudioService.PlaybackState.Preparing ||
									currentPlaylist.state == AudioService.PlaybackState.Playing ||
									currentPlaylist.state == AudioService.PlaybackState.Paused) {
								// Something else is playing - ignore
							} else {
								// Nothing is playing - load this one
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}
					// The go-to item depends on the service's playlist, so the menu is rebuilt
					// once it is known.
					supportInvalidateOptionsMenu();
					if (audioService != null) {
						// Resumes blinking when the service is paused on this playlist's current
						// track and that track is the one displayed.
						if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
							// Paused for this playlist
							AudioItem item = playlist.getCurrentItem();
							if (item != null) {
								if (item.isSameAs(audioService.getCurrentItem())) {
									startBlinking();
								}
							}
						}
					}
				} else {
					// Sync playlist to the one being played
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist != null && currentPlaylist.size() > 0) {
						// Do we need to sync to this playlist?
						if (audioService.getPlayerType() == 2) {
							// Is it part of this episode?
							String className = Podcast_1610655470_c6d8a567c0_Episode.this.getClass().getName();
							if (className.equals(currentPlaylist.activityClassName) ||
								className.contains(currentPlaylist.classNameFragment)) {
								playlist = currentPlaylist;
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
			@Override
			public void onServiceDisconnected(ComponentName className) {
				serviceBound = false;
				audioService = null;
			}
	};
	
	/**
	 * On connect, selects the shared cache file, loads this podcast's cache file, then refreshes
	 * status, seek position and menus for the displayed track.
	 */
	private ServiceConnection cacheServiceConnection =
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				ServiceBinder serviceBinder = (ServiceBinder)binder;
				audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
				cacheServiceBound = true;
				if (audioCacheService != null) {
					audioCacheService.selectFile("audio_cache.dat");
					audioCacheService.loadCache("Podcast_1610655470_c6d8a567c0_cache.dat");
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							refreshCacheStatus(item.uri);
							int playingTrackIndex = -1;
							if (audioService != null) {
								if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
										audioService.trackIndex
											== trackIndex) {
									playingTrackIndex = trackIndex;
								}
							}
							// Saved progress is restored only when the service is not on the
							// displayed track; otherwise the live position set by updateSeekBar
							// would be overwritten.
							if (playingTrackIndex != trackIndex) {
								restoreSeekProgress(item.uri);
							}
						}
						updateMenuItems();
					}
				}
			}
			@Override
			public void onServiceDisconnected(ComponentName className) {
				cacheServiceBound = false;
				audioCacheService = null;
			}
	};
	
	/**
	 * Loads the playlist if needed and shows the restored or requested track, then binds both
	 * services and registers the receivers; onStop undoes each of these steps.
	 */
	@Override
	public void onStart() {		
		super.onStart();
				
		// Attempt to load if needed
		if (playlist == null)
			playlist = Podcast_1610655470_c6d8a567c0_PlaylistManager.getCurrentPlaylist();
		
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						loadTrack(newTrackIndex);
					}	
				}
			}
		}

		playerMode = PodcastPreferences.getPlayMode(this);
		// Bind playback service
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// Start and bind cache service
		if (!cacheServiceBound && !cacheServiceStarting) {
			cacheServiceStarting = true;
			Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds it.
			startService(intent);
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadCache("Podcast_1610655470_c6d8a567c0_cache.dat");
		}
		
		// Register audio updates receiver
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		// Register file download update receiver
		if (fileDownloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		// Register cache update receiver
		if (audioCacheServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		// Set initial state
		updateSeekBar();
	}
	
	/** Syncs the controls and status text with the playback service */
	private void syncPlaybackState() {
		if (!isCurrentTrackPlaying()) {
			updatePlayPauseButtons(false);
			stopBlinking();
			return;
		}
		boolean playing = audioService.isPlaying();
		updatePlayPauseButtons(playing);
		AudioService.PlaybackState state = audioService.getState();
		CacheItem.CacheState cacheState = CacheItem.CacheState.STOPPED;
		if (state == AudioService.PlaybackState.Playing) {
			cacheState = CacheItem.CacheState.PLAYING;
			updateSeekBar();
			stopBlinking();
			cacheState = resolveCacheStatus(getCurrentFileUrl(), cacheState);
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlinking();
			cacheState = CacheItem.CacheState.PAUSED;		
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			cacheState = resolveCacheStatus(getCurrentFileUrl(), cacheState);
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isRemote() && (audioCacheService == null || !audioCacheService.isStored(item.uri))) {
						// Downloadable remote item
						showStatusMessage(getString(R.string.buffering));
						return;
					}
				}
			}
			return;
		} else {
			return;
		}
		showStatus(cacheState);
	}
	
	/**
	 * Play button: starts playback in the preferred mode and logs an analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {			
			startPlayback(playerMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast_1610655470_c6d8a567c0");
		}		
	}
	
	private PlayClickListener playClickListener = new PlayClickListener();

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Pauses only when the service is on the displayed track of this playlist; the cache is marked
	 * PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService == null || playlist == null)
			return;
		boolean isCurrentTrackPlaying =
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			(audioService.trackIndex == trackIndex);
		if (!isCurrentTrackPlaying)
			return;
		
		if (audioCacheService != null) {
			audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
		}
		Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
		startService(intent);
	}

	/**
	 * Prefers the cache's state for the file and returns defaultState only when that state is NONE
	 * or the cache service is unbound.
	 */
	private CacheItem.CacheState resolveCacheStatus(String fileName, CacheItem.CacheState defaultState) {
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
			state = audioCacheService.getStatus(fileName);
		if (state != CacheItem.CacheState.NONE)
			return state;
		return defaultState;
	}
	
	/**
	 * True only for a non-empty name equal to the displayed file's URL.
	 */
	private boolean isCurrentFile(String fileName) {
		return (fileName != null && fileName.length() > 0 &&
				fileName.equals(getCurrentFileUrl()));
	}
	
	/** Current playback position scrollbar / labels */
	private int toolbarSwatchColor;
		
	/**
	 * Looks the seek bar up once and keeps it until onStop clears the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * Refreshes the seek bar from the service when it is prepared on the displayed track,
	 * otherwise from cached progress. Scheduling progressUpdater only while playing keeps the bar
	 * moving; the listener it installs seeks the service when the user drags on the playing track.
	 */
	private void updateSeekBar() {
		// The view is looked up again on every call rather than using the kept reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		boolean isCurrentTrack = false;
		if (seekBar != null && audioService != null) {
			isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.trackIndex == trackIndex);
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0)
					setTotalTime(TimeFormatter.format(duration));
				else
					setTotalTime("0:00");
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				// Not playing currently. Restore progress.
				AudioItem item = null;
				if (playlist != null)
					item = playlist.getItem(trackIndex);
				if (audioCacheService != null && item != null) {
					int position = audioCacheService.getProgress(item.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without cache service or item the bar is reset but the time label is left
					// unchanged.
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// A user drag seeks the service only when it is on the displayed track, but
					// the new position is always saved as cached progress, so dragging on another
					// track sets where startPlayback will begin.
					if (fromUser) {
						if (audioService != null) {
							if (playlist != null &&
									playlist.isSamePlaylist(audioService.getPlaylist()) &&
									audioService.trackIndex == trackIndex) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentFileUrl(), progress);
							}
						}
					}
				}
			});
			// Shows pause only when the service is playing and the displayed track is its track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}
	
	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}
	
	/**
	 * STOPPED and READY clear the status line; other states show their own label.
	 */
	private void showStatus(CacheItem.CacheState state) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED ||
					state == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(state.getLabel(this));
		}
	}

	private void showStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	private void refreshCacheStatus(String fileName) {
		if (audioCacheService != null)
			showStatus((audioCacheService.getStatus(fileName)));
	}
	
	/** Download ProgressBar handling */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/** ProgressBar handling */
	private void showDownloadProgress(int currentProgress, int maxProgress) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(maxProgress);
			downloadProgress.setProgress(currentProgress);
			downloadProgress.setVisibility(
				currentProgress < maxProgress ? View.VISIBLE : View.GONE);
		}
	}
	
	/** Restore the user's scrollbar position, if we previously viewed this file. 
	 *  Cache must be pre-loaded. */
	private void restoreSeekProgress(String fileName) {
		if (audioCacheService != null) {
			int previousProgress = audioCacheService.getProgress(fileName);
			if (getSeekBar() != null) {
				seekBar.setProgress(previousProgress > 0 ? previousProgress : 0);
				setCurrentTime(previousProgress > 0 ? TimeFormatter.format(previousProgress) : "0:00");
			}
		}
	}

	/** Display the current time. */
	private void setCurrentTime(String currentTime) {
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(currentTime);
	}
	
	/** Set the total time of the track. */
	private void setTotalTime(String totalTime) {
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(totalTime);
	}
	
	/**
	 * Brings the download, cancel and delete items in line with the cache, and rebuilds the menu
	 * only if one of them changed visibility.
	 */
	private void updateMenuItems() {
		boolean invalidateOptionsItems = false;
		if (audioCacheService != null && playlist != null) {
			String fromUri = getCurrentFileUrl();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isDownloadable = false;
			if (currentItem != null && currentItem.isRemote() &&
					(!audioCacheService.isStored(fromUri)))
				isDownloadable = true;
			if (downloadItem != null &&
					downloadItem.isVisible() !=
						(isDownloadable && canDownload(fromUri))) {
				downloadItem.setVisible(isDownloadable && canDownload(fromUri));
				invalidateOptionsItems = true;
			}
			if (cancelDownloadItem != null &&
					cancelDownloadItem.isVisible() !=
						(isDownloadable && isDownloading(fromUri))) {
				cancelDownloadItem.setVisible(isDownloadable && isDownloading(fromUri));
				invalidateOptionsItems = true;
			}
			if (deleteItem != null &&
					deleteItem.isVisible() !=
						(audioCacheService.isStored(getCurrentFileUrl()))) {
				deleteItem.setVisible(audioCacheService.isStored(getCurrentFileUrl()));
				invalidateOptionsItems = true;
			}
		} else {
			if (downloadItem != null &&
					downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateOptionsItems = true;
			}
			if (cancelDownloadItem != null &&
					cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateOptionsItems = true;
			}
			if (deleteItem != null &&
					deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateOptionsItems = true;
			}
		}
		if (invalidateOptionsItems)
			supportInvalidateOptionsMenu();
	}

	/** Updates the seek bar every second while playing */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentTrack = false;
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.trackIndex == trackIndex) {
					isCurrentTrack = true;
				}
				// The bar is moved only for the displayed track, but the repost continues while
				// any track of the service plays.
				if (isCurrentTrack) {
					int pos = audioService.getPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					final int refreshIntervalMs = 1000;
					seekBar.postDelayed(this, refreshIntervalMs);
				}
			}
		}
	};

	// Setup blinking status for "Paused" state
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(
					blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Does nothing until currentTimeText has been looked up; when it runs it leaves the label
	 * visible so a stopped blink never leaves it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}
	
	/** Lifecycle management */
	@Override
	public void onStop() {
		super.onStop();
		
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		// Unbind audio service
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
			audioService = null;
		}
		// Unbind cache service
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarting = false;
			audioCacheService = null;
		}
		
		// Unregister receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// Dropping cached views makes the next use look them up again.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1610655470_c6d8a567c0_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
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
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    
    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_episode_main);
    }
    
    @Override
    protected void onToolbarSwatchReady(int primaryDark, int accent) {
		if (primaryDark != -1) {
			toolbarSwatchColor = primaryDark;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarSwatchColor);
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null)
				header.setBackgroundColor(toolbarSwatchColor);
		}
		applyAccentColor(accent);
    }
    
    /**
     * With -1 the tint is the contrast color of the toolbar theme's color, and stays unchanged
     * when that theme attribute resolves to 0; any other value is used as the tint directly.
     */
    private void applyAccentColor(int primaryBody) {
		if (primaryBody == -1) {
			int classTheme = ThemeUtils.getAttributeResourceId(this,
					R.attr.toolbar_theme);
			if (classTheme != 0) {
				accentColor =
					ThemeUtils.getContrastColor(
							ThemeUtils.getThemeColor(this, classTheme));
			}
		} else {
			accentColor = primaryBody;
		}
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		TextView text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(accentColor);
		text = (TextView)findViewById(R.id.status_text);
		if (text != null)
			text.setTextColor(accentColor);
		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(accentColor);
		text = (TextView)findViewById(R.id.track_text);
		if (text != null)
			text.setTextColor(accentColor);
		text = (TextView)findViewById(R.id.date_text);
		if (text != null)
			text.setTextColor(accentColor);
	}
	
    /**
     * Replaces the stored intent so later getIntent calls see it, takes the manager's current
     * playlist when it has one, and shows TRACK_INDEX when given.
     */
    @Override
	public void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			// Attempt to load if needed
			setIntent(newIntent);
			Playlist intentPlaylist = Podcast_1610655470_c6d8a567c0_PlaylistManager.getCurrentPlaylist();
			if (intentPlaylist != null)
				playlist = intentPlaylist;
			int newTrackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}
	    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if (blinkTimer != null)
    		blinkTimer.stop();
    }
    @Override
    protected boolean isParentReachable() {
    	return themeHelper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Loads the banner into the content ad layout again once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
