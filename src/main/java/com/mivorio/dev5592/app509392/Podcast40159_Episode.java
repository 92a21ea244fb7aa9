/*
 * Shows one episode of a shared podcast playlist and controls its playback and offline copy
 * through two bound services: AudioService plays audio, and AudioCacheService keeps downloads,
 * saved positions and per-file cache status. onStart binds both services and registers three local
 * broadcast receivers. onStop saves the cache, unbinds the services and unregisters the receivers,
 * so the service fields and receivers are null between those calls and each method checks them
 * before use. showTrack sets currentIndex and redraws the header, status text, seek bar and menus;
 * the service connections, receivers and menu handlers feed back into showTrack, updateMenu,
 * updateSeekBar and the status setters. A track counts as the one being played only when the
 * service holds the same playlist and its trackIndex equals currentIndex.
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

public class Podcast40159_Episode extends MivorioActivity
{
	/**
	 * Static, so the setting is shared by every instance of this screen. When false,
	 * onPrepareOptionsMenu hides the download, cancel and delete items, and the context menu
	 * leaves out the download entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * One checker shared by all instances; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Created with the activity and bound to the thread that constructs it. It posts the delayed
     * status restore that follows a DELETED broadcast.
     */
    private final Handler mainHandler = new Handler();

	/**
	 * Stays -1 until onCreate resolves it with AppUtils.getActivityIndex. showTrack passes it to
	 * AppUtils.getActivityName to build its analytics category.
	 */
	int shareFallbackId = -1;
    /**
     * Set when bindService is called and cleared in onStop. Together with audioBound it stops
     * onStart from binding a second time while a bind is still pending.
     */
    private boolean audioBinding = false;
    private AudioService audioService = null;
	private boolean audioBound = false;
	/**
	 * Index into playlist of the episode on screen, or -1 before any episode has been shown.
	 * onSaveInstanceState saves it under "Track", and onCreate reads it back.
	 */
	private int currentIndex = -1;
	private boolean shareEnabled = true;
	private AudioServiceReceiver audioServiceReceiver = null;
	private FileDownloaderReceiver fileDownloaderReceiver = null;
	private AudioCacheService audioCacheService = null;
	private AudioCacheServiceReceiver audioCacheReceiver = null;
	private boolean cacheBinding = false;
	private boolean cacheBound = false;
	/**
	 * Current colour for the control icons and labels. applyTextColor replaces it from the toolbar
	 * swatch or the toolbar theme.
	 */
	private int textColor = 0xdfffffff;
	private int toolbarColor = 0;
	/**
	 * Flipped by the blinkTimer runnable on each tick, and decides whether the current-time label
	 * is shown or hidden on that tick.
	 */
	private boolean titleBlinkOn;
    private Playlist playlist;
    private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusTextView;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Mode used by the play button and MENU_PLAY. onStart reloads it from PodcastPreferences each
	 * time, while MENU_STREAM always passes STREAM.
	 */
	private PlayerType playMode = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
	/**
	 * Single listener instances, so setPlaybackButtons can swap the buttons container between play
	 * and pause without making new objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Brings this screen's playlist and the service's playlist into line once the audio service
     * connects.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the bound service instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// When the binder reference yields no service, the connection is ignored and
			// audioBound stays false.
			if (audioService == null) {
				return;
			}
			
			audioBound = true;
			updateSeekBar();
			
			// Three cases. An empty service gets this playlist with player type 2. A service
			// holding the same playlist hands over its own instance, so both share one current
			// index. A service holding a different playlist is replaced only when it is not
			// preparing, playing or paused.
			if (playlist != null) {
				final Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(p)) {
					playlist = p;
				} else {
					final AudioService.PlaybackState state = p.state;
					if (state != AudioService.PlaybackState.Preparing &&
							state != AudioService.PlaybackState.Playing &&
							state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				
				// The goto-current item depends on audioService, which has only just become
				// available, so the menu is rebuilt.
				supportInvalidateOptionsMenu();
				
				// When the service's current track is the one shown here and it is paused,
				// stopBlink is called.
				if (audioService != null && playlist.getCurrentIndex() == currentIndex) {
					if (audioService.state == AudioService.PlaybackState.Paused) {
						final AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							stopBlink();
						}
					}
				}
			} else {
				// No playlist here yet, for example after the activity was recreated. The
				// service's playlist is adopted only if it is non-empty, has player type 2 and was
				// started from this activity class, matched by full class name or by its stored
				// name fragment. Its current track is then shown.
				final Playlist p = audioService.getPlaylist();
				if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
					final String className = Podcast40159_Episode.this.getClass().getName();
                    if (className.equals(p.activityClassName) || className.contains(p.classNameFragment)) {
                        playlist = p;
                        showTrack(playlist.getCurrentIndex());
                    }
				}
			}	
		}

		public void onServiceDisconnected(ComponentName className) {
			audioBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Once the cache service connects, selects and loads the cache files, then refreshes the
		// status text, saved position and menus for the episode on screen.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the bound service instance.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// selectFile comes before loadCache here and in onStart, so the podcast's own
				// cache file is loaded after audio_cache.dat is selected.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadCache("Podcast40159_cache.dat");
				if (playlist != null) {
					final AudioItem item = playlist.getItem(currentIndex);
					if (item != null) {
						refreshCacheState(item.uri);
						
						// The saved position is restored only when the service is not on this very
						// track. When it is, updateSeekBar has already shown the live position,
						// and that position is left in place.
						boolean sameTrack = false;
						if (audioService != null) {
							final Playlist p = audioService.getPlaylist();
							sameTrack = playlist.isSamePlaylist(p) && audioService.trackIndex == currentIndex;
						}
						
						if (!sameTrack) {
							restoreProgress(item.uri);
						}
					}
					
					updateMenu();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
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
    protected boolean isParentReachable() {
        // Reachability is decided by parentChecker for this activity with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast40159_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor)
    {
        // A swatch colour of -1 leaves the controls and header backgrounds as they are, but the
        // text colour is still applied below.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }

            final LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

		applyTextColor(vibrantTextColor);
    }

    /**
     * Recolours the play and pause icons and the time, status, track and date labels. An argument
     * of -1 asks for the contrast colour of the toolbar theme; if the theme attribute resolves to
     * 0, textColor keeps its previous value.
     */
    private void applyTextColor(final int newTextColor)
    {
		// -1 means: take the text color from the toolbar theme
		if (newTextColor == -1) {
			final int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
			}
		} else {
			textColor = newTextColor;
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN keeps the icon's shape and fills it with textColor, so the icon follows the
			// text colour.
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
		if (currentTimeLabel != null) {
			currentTimeLabel.setTextColor(textColor);
		}

		TextView statusTextLabel = (TextView) findViewById(R.id.status_text);
		if (statusTextLabel != null) {
			statusTextLabel.setTextColor(textColor);
		}

		TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
		if (totalTimeLabel != null) {
			totalTimeLabel.setTextColor(textColor);
		}

		final TextView trackTextLabel = (TextView) findViewById(R.id.track_text);
		if (trackTextLabel != null) {
			trackTextLabel.setTextColor(textColor);
		}

		final TextView dateTextLabel = (TextView) findViewById(R.id.date_text);
		if (dateTextLabel != null) {
			dateTextLabel.setTextColor(textColor);
		}
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast40159_activity_title);

		// Replaces the stub with the episode_controls layout. An inflated id of -1 (View.NO_ID)
		// lets the inflated root keep the id from its own layout. If inflation yields no view, the
		// stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The views are looked up only when not yet cached; setPlaybackButtons uses the same lazy
		// lookup.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Play, pause and the buttons container are registered, so a long press on any of them
			// opens the episode context menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (shareFallbackId == -1) {
			shareFallbackId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast40159");
		}

		// The saved index is shown only if a playlist is already set. Otherwise onStart fetches
		// the playlist and shows currentIndex, which is no longer -1.
		if (savedInstanceState != null) {
			currentIndex = savedInstanceState.getInt("Track");

            if (playlist != null && currentIndex != -1) {
                showTrack(currentIndex);
            }
		}

		// With a playlist but no track yet, the index comes from the TRACK_INDEX extra, and the
		// playlist is refreshed from Podcast40159_PlaylistManager first.
		if (playlist != null && currentIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast40159_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme-derived colour straight away; onToolbarSwatchReady may replace it
        // later.
        applyTextColor(-1);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onNewIntent(final Intent intent) {
		if (intent != null) {
			setIntent(intent);

			final Playlist p = Podcast40159_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				playlist = p;
			}

			final int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isSamePlaylist && currIndex != -1 && currIndex != currentIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
    	}
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			final String fileName = getCurrentFileName();
			final AudioItem item = playlist.getItem(currentIndex);
			final boolean downloadable = item != null && item.isRemote() && !audioCacheService.isStored(fileName);

			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(fileName));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileName));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isStored(getCurrentFileName()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

        // Any other failure path (flag off, no cache service, no playlist) hides all three cache
        // items.
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Pins the share action to the toolbar with a share icon when sharing is on; otherwise the
		// share item is removed from the menu.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case R.id.preferences: {

                Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
			}
			return true;

		case R.id.share: {
				// Builds "title (artist, album, date) uri" from the fields that are present. For
				// example, title "Pilot", artist "Host", no album and a parseable date give "Pilot
				// (Host, <short date>) <uri>". A date that DateParser cannot parse is left out, so
				// a date-only item can end up as "Pilot () <uri>".
				String shareText = "";
				String title = getTitle().toString();

				if (playlist != null) {
					AudioItem pl = playlist.getItem(currentIndex);
					if (pl != null) {
						String trackTitle = pl.title;
						String trackAuthor = pl.artist;
						String trackAlbum = pl.album;
						String pubDate = pl.date;
						boolean hasAuthor = trackAuthor != null && trackAuthor.length() > 0;
						boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
						boolean hasDate = pubDate != null && pubDate.length() > 0;
						if (hasAuthor || hasAlbum || hasDate) {
							trackTitle += " (";
							if (hasAuthor) {
								trackTitle += trackAuthor;
								if (hasAlbum) {
									trackTitle += ", " + trackAlbum;
								}
								
								if (hasDate) {
									final Date d = DateParser.parse(pubDate);
									if (d != null) {
										trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								trackTitle += trackAlbum;
								
								if (hasDate) {
									final Date d = DateParser.parse(pubDate);
									if (d != null) {
										trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								final Date d = DateParser.parse(pubDate);
								if (d != null) {
									trackTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							
							trackTitle += ")";
						} 
						
						trackTitle += " ";
						trackTitle += pl.uri;
						shareText = trackTitle;
					}
					// With a playlist, the text from the episode replaces the screen title even if
					// no item was found; without a playlist the activity title is shared.
					title = shareText;
				}

				// Sends plain text through ACTION_SEND, wrapped in the listening_to string.
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
			}
			return true;
			
		case R.id.cancel_download: {
				// Cancelling goes only through the bound cache service; when it is unbound,
				// nothing happens.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileName());
				}
			}
			return true;

		case R.id.download: {
				// When bound, the download is started directly. Otherwise a DOWNLOAD intent starts
				// the cache service with the same file and autoplay off.
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileName(), false);
				} else {
					final Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			return true;
			
		case R.id.delete: {
				// Same pattern as download: delete directly when bound, otherwise send a DELETE
				// intent to start the service.
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFileName());
				} else {
					final Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
			}
			return true;

		case R.id.rewind: {
				// Only acts when the service holds this playlist. The service seeks its own
				// current track to 0, and the saved position of the playlist's current item is
				// cleared. The seek bar is reset only when that track is the one shown.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					
					if (audioCacheService != null && playlist != null) {
						final AudioItem i = playlist.getCurrentItem();
						if (i != null) {
							audioCacheService.setProgress(i.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentlyPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;

		case R.id.stop: {
				// Stopping is sent as a STOP intent rather than a direct call, and only when the
				// service holds this playlist.
				if (isPlaylistPlaying()) {
					final Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
			}
			return true;

		case R.id.goto_current_track: {
				// Jumps to the playlist's current index, which is shared with the service once the
				// connection has adopted its instance.
				if (playlist != null) {
					final int track = playlist.getCurrentIndex();
					if (track != -1) {
						showTrack(track);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null) {
			return;
		}

		final AudioItem item = playlist.getItem(currentIndex);
		if (item != null && item.isRemote() && !audioCacheService.isStored(getCurrentFileName())) {

			if (downloadEnabled && canDownload(getCurrentFileName())) {
				addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentFileName())) {
				addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}

			final String fileName = getCurrentFileName();
			if (audioCacheService != null) {
				final CacheItem.CacheState state = audioCacheService.getStatus(fileName);
				// Stream is offered for any other cache state. For example, NONE or QUEUED still
				// shows it, while DOWNLOADING or PAUSED hides it.
				if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
						&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING
						&& state != CacheItem.CacheState.PAUSED) {
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}
			}

			if (isCurrentlyPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
			}
			
			if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
		} else {
			if (audioService == null) {
				if (isCurrentlyPlaying() && audioService.isPlaying()) {
				} else {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
			} else  {
				if (isCurrentlyPlaying() && audioService.isPlaying()) {
				} else {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}

				if (isCurrentlyPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind needs a seek bar that has moved past 0.
		if (seekBar != null && seekBar.getProgress() > 0)  {
			addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
		}

		// Delete is offered whenever the file is stored, whichever branch ran above.
		if (audioCacheService.isStored(getCurrentFileName())) {
			addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		// Play uses the preference play mode, while MENU_STREAM further down forces streaming.
		// Both log the same analytics event.
		case MENU_PLAY: {
				startPlayback(playMode);
				getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast40159");
			}
			return true;

		case MENU_PAUSE: {
				if (isCurrentlyPlaying()) {
					// pauseIfCurrent repeats the check on the service's playlist and track before
					// sending PAUSE.
					pauseIfCurrent();
				}
			}
			return true;

		case MENU_REWIND: {
				// Same rewind steps as the options menu item.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					
					if (audioCacheService != null && playlist != null) {
						final AudioItem i = playlist.getCurrentItem();
						if (i != null) {
							audioCacheService.setProgress(i.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentlyPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;

		case MENU_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileName(), false);
				} else {
					final Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			return true;

		case MENU_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					final AudioItem item = playlist.getItem(currentIndex);
					if (item != null) {
						// The request code from RequestCodes.next() and the playlist position go
						// to Podcast40159.pendingPlayIntent. The resulting PendingIntent is handed
						// to the cache service with autoplay on, either by a direct call or as an
						// intent extra.
						final int intentId = RequestCodes.next();
						PendingIntent playIntent = Podcast40159.pendingPlayIntent(this, playlist, currentIndex, item.title, intentId);

						if (audioCacheService != null) {
							audioCacheService.downloadFile(getCurrentFileName(), false, true, playIntent);
						} else {
							final Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileName());
							intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}

						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast Episode", "Play", "Podcast40159");
					}
				}
			}
			return true;

		case MENU_CANCEL_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileName());
				}
			}
			return true;

		case MENU_DELETE: {
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFileName());
				} else {
					final Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
			}
			return true;

		case MENU_STREAM: {
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast40159");
			}
			return true;

		case MENU_STOP: {
				if (isPlaylistPlaying()) {
					final Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
			}
			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onStop() {
		super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

		if (audioBound) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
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

		if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Clearing seekBar also ends a pending progressUpdater, which checks seekBar before
		// rescheduling. Both views are looked up again on the next start.
		statusTextView = null;
		seekBar = null;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Takes the manager's current playlist when none is set, then shows currentIndex, or the
		// TRACK_INDEX extra when no track has been shown yet.
		if (playlist == null) {
			playlist = Podcast40159_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (currentIndex != -1) {
				showTrack(currentIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// Binds with a START intent carrying player type 2. audioBinding stays true until onStop,
		// so repeated starts do not stack binds.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			final Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// The cache service is started before it is bound, so it stays alive as a started service
		// after onStop unbinds it. When already bound, only the cache files are reselected and
		// reloaded.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			final Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadCache("Podcast40159_cache.dat");
		}

		// Each receiver is created and registered only while its field is null; onStop resets the
		// fields, which keeps registration paired one to one.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Usually returns early, because audioService is still null until the connection callback
		// runs updateSeekBar again.
		updateSeekBar();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", currentIndex);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}
	
	/**
	 * Does nothing when the index has no item, and currentIndex is then left unchanged.
	 * currentIndex is set first because getCurrentFileName, updateMenu and the play-state helpers
	 * all read it.
	 */
	private void showTrack(final int trackIndex) {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				String title = item.title;
				String description = item.description;
				String pubDate = "";

                currentIndex = trackIndex;

				if (item.date != null && item.date.length() > 0) {
					final Date d0 = DateParser.parse(item.date);
					Date d1 = new Date();

					// Parsed dates are shown relative to now at minute resolution, for example "3
					// hours ago" in abbreviated form. An unparseable date is shown as its raw
					// text.
					if (d0 != null) {
						pubDate = DateUtils.getRelativeTimeSpanString(d0.getTime(), d1.getTime(), 60 * 1000,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						pubDate = item.date;
					}
				}

				TextView titleLabel = (TextView) findViewById(R.id.title_text);
				if (titleLabel != null) {
					titleLabel.setText(title);
				}

				TextView trackLabel = (TextView) findViewById(R.id.track_text);
				String trackText;
				if (currentIndex != -1 && playlist != null) {
					// Numbering starts at 1: index 0 in a 12-item playlist shows x_of_y with 1 and
					// 12.
					trackText = getString(R.string.x_of_y, currentIndex + 1, playlist.size());
					if (trackLabel != null) {
						trackLabel.setText(trackText);
						trackLabel.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackLabel != null) {
						trackLabel.setVisibility(View.GONE);
					}
				}

				TextView dateLabel = (TextView) findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0) {
					if (dateLabel != null) {
						dateLabel.setText(pubDate);
						dateLabel.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateLabel != null) {
						dateLabel.setVisibility(View.GONE);
					}
				}

				TextView descriptionLabel = (TextView) findViewById(R.id.description_text);
				if (descriptionLabel != null) {
					descriptionLabel.setText(description == null ? getString(R.string.no_description) : description);
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);
				String artistName = "";
				
				// artistName is set to an empty string above, so this check takes the else branch
				// and hides the artist heading, line and text.
				if (artistName.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (artistView != null) {
						artistView.setText(artistName);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				// show status
				refreshCacheState(item.uri);

				// The download bar stays only while this file is DOWNLOADING;
				// FileDownloaderReceiver updates it as progress arrives.
				if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// set the max seek size
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Saved progress is applied after the max is set, so a saved position is not
				// clamped against the old track's max.
				restoreProgress(item.uri);
				
				updateGotoMenu();
				updateMenu();
				updatePlayState();
				
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, shareFallbackId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * True whenever the service holds this playlist, whether audio is playing, paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Only DOWNLOADING counts here; isQueuedOrDownloading also accepts QUEUED.
	 */
	private boolean isDownloading(final String fileName) {
		if (audioCacheService == null) {
			return false;
		}

		final CacheItem.CacheState state = audioCacheService.getStatus(fileName);
		if (state == CacheItem.CacheState.DOWNLOADING) {
			return true;
		}

		return false;
	}
	
	/**
	 * Compares against the playlist's current index, which is shared with the service after it has
	 * been adopted.
	 */
	private boolean isCurrentTrack() {
		if (playlist != null && playlist.getCurrentIndex() == currentIndex) {
			return true;
		}
		
		return false;
	}

	private boolean isQueuedOrDownloading(final String fileName) {
		if (audioCacheService == null) {
			return false;
		}

		final CacheItem.CacheState state = audioCacheService.getStatus(fileName);
		if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
			return true;
		}

		return false;
	}
	
	/**
	 * Checks only that the service is on this playlist and track, not that audio is actually
	 * running.
	 */
	private boolean isCurrentlyPlaying() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			if (audioService.trackIndex == currentIndex) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A null or empty name never matches, so an empty getCurrentFileName result cannot match an
	 * empty broadcast value.
	 */
	private boolean isCurrentFile(String fileName) {
		if (fileName == null || fileName.length() <= 0) {
			return false;
		}
		
		return fileName.equals(getCurrentFileName());
	}

	private CacheItem.CacheState getCacheState(final String fileName) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(fileName);
		}

		return CacheItem.CacheState.NONE;
	}

	/**
	 * Needs a valid currentIndex. Local files and assets are played directly. Live streams and
	 * items that are neither local nor remote are ignored. Remote items are played from the cache
	 * if stored, streamed when STREAM is forced, or otherwise downloaded with autoplay. Each
	 * playing path saves the seek bar position as the resume point.
	 */
	private void startPlayback(final PlayerType forcePlayMode) {
		if (playlist != null && playlist.isValidIndex(currentIndex)) {
			if (audioService != null) {
				// The service is given this playlist, marked active and tagged with player type 2
				// before the PLAY intent, so its state broadcasts pass the player-type check in
				// AudioServiceReceiver.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			
			final AudioItem item = playlist.getItem(currentIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					final Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

					final int seekTo = getCurrentProgress();
					intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekTo);
					}
				
					setStatusText(CacheItem.CacheState.PLAYING);
					startAudioIntent(intent);					
				} else if (item.isLiveStream() || !item.isRemote()) {
					// Ignored
				} else {
					if (audioCacheService != null) {
						if (audioCacheService.isStored(item.uri)) {
							final Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", currentIndex);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
	
							final int seekTo = getCurrentProgress();
							intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
						
							// The label reads STREAMING only when the service is already streaming
							// this same file; otherwise it reads PLAYING.
							setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							startAudioIntent(intent);					
						} else if (forcePlayMode == PlayerType.STREAM) {
							final Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", currentIndex);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

							final int seekTo = getCurrentProgress();
							intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
		
							// The reverse of the stored case: PLAYING only when the service is
							// already playing this file locally, otherwise STREAMING.
							setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
							startAudioIntent(intent);
						} else if (canDownload(item.uri)) {
							final String fileName = item.uri;
							if (fileName != null && fileName.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									audioCacheService.setProgress(item.uri, getCurrentProgress());

									// The second argument is true here, whereas the menu download
									// passes false; a false return shows a toast.
									if (!audioCacheService.startDownload(fileName, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Starts the service with the PLAY intent. It binds with that same intent if not bound yet; if
	 * already bound, it refreshes the seek bar from the live service.
	 */
	private void startAudioIntent(final Intent intent) {
		startService(intent);

		if (!audioBound) {
			audioBinding = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * False when the cache service is unbound. States NONE, PAUSED and STREAMING allow a download;
	 * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING do not.
	 */
	private boolean canDownload(final String fileName) {
		if (audioCacheService != null) {
			final CacheItem.CacheState state = audioCacheService.getStatus(fileName);

            return  state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
					state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
		}

		return false;
	}

	/**
	 * Sets the same three items as onPrepareOptionsMenu, but only changes an item whose visibility
	 * differs, and rebuilds the menu once at the end if anything changed. Cancel uses
	 * isDownloading here, so it shows only while DOWNLOADING.
	 */
	private void updateMenu() {
		boolean invalidateOptions = false;

		// Without the cache service or a playlist, all three items are hidden.
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateOptions = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateOptions = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateOptions = true;
			}

			if (invalidateOptions) {
				supportInvalidateOptionsMenu();
			}

			return;
		}

		final String fileName = getCurrentFileName();
		final AudioItem item = playlist.getItem(currentIndex);
		final boolean downloadable = item != null && item.isRemote() && !audioCacheService.isStored(fileName);
		
		if (downloadItem != null) {
			final boolean isVisible = downloadItem.isVisible();
			final boolean visible = downloadable && canDownload(fileName);
			if (isVisible != visible) {
				downloadItem.setVisible(visible);
				invalidateOptions = true;
			}
		}

		if (cancelDownloadItem != null) {
			final boolean isVisible = cancelDownloadItem.isVisible();
			final boolean visible = downloadable && isDownloading(fileName);
			if (isVisible != visible) {
				cancelDownloadItem.setVisible(visible);
				invalidateOptions = true;
			}
		}

		if (deleteItem != null) {
			final boolean isVisible = deleteItem.isVisible();
			final boolean visible = audioCacheService.isStored(getCurrentFileName());
			if (isVisible != visible) {
				deleteItem.setVisible(visible);
				invalidateOptions = true;
			}
		}

		if (invalidateOptions) {
			supportInvalidateOptionsMenu();
		}
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * The bar hides itself once progress reaches max: 50 of 100 is visible, 100 of 100 is gone.
	 */
	private void updateDownloadProgress(final int progress, final int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setStatusMessage(final String status) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}

		if (statusTextView != null) {
			statusTextView.setText(status);
		}
	}

	/**
	 * A saved position of 0 or less shows the start of the track.
	 */
	private void restoreProgress(final String fileName) {
		if (audioCacheService != null) {
			// The saved value uses seek bar units, whose max showTrack sets to duration × 1000.
			final int seekTo = audioCacheService.getProgress(fileName);
			if (getSeekBar() != null) {
				seekBar.setProgress(seekTo > 0 ? seekTo : 0);
				setCurrentTimeText(seekTo > 0 ? TimeFormatter.format(seekTo) : "0:00");
			}
		}
	}

	/**
	 * The seek bar is the source of the resume position that startPlayback sends as SEEK_TO and
	 * saves to the cache. It is 0 when there is no seek bar.
	 */
	private int getCurrentProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	private void refreshCacheState(final String fileName) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(fileName));
		}
	}

	/**
	 * The URI of the episode on screen is the cache key throughout; the receivers compare
	 * broadcast URIs to it. It is empty when there is no playlist or item.
	 */
	private String getCurrentFileName() {
		if (playlist != null) {
			AudioItem i = playlist.getItem(currentIndex);
			if (i != null) {
				return i.uri;
			}
		}

		return "";
	}

	/**
	 * STOPPED and READY clear the label; every other state shows its own label from getLabel.
	 */
	private void setStatusText(final CacheItem.CacheState state) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}

		if (statusTextView != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusTextView.setText("");
			} else {
				statusTextView.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Marks the file PAUSED in the cache before sending PAUSE, so the cache status reads PAUSED
	 * before the service's own broadcast arrives.
	 */
	private void pauseIfCurrent() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
			}

			startService(new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * -1 means the service is not on this track or has no position, so only the state is stored.
	 */
	private void setCacheStateAtPosition(final String fileName, final CacheItem.CacheState state) {
		if (fileName != null && audioCacheService != null && playlist != null) {
			int position = -1;

			// A position is read only while the service is on this track; otherwise it stays -1.
			if (isCurrentlyPlaying()) {
				position = audioService.getPosition();
			}

			if (position != -1) {
				audioCacheService.setProgressWithStatus(fileName, position, state);
			} else {
				audioCacheService.setStatus(fileName, state);
			}
		}
	}

	private void setTotalTimeText(final String totalTime) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}

	private void setCurrentTimeText(final String currentTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}

	/**
	 * Goto-current shows only while the service holds this playlist and the playlist's current
	 * track differs from the one shown. The menu is rebuilt only on a change.
	 */
	private void updateGotoMenu() {
		if (gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();
			final boolean newVisible = (audioService != null && currentIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
			if (visible != newVisible) {
				gotoCurrentItem.setVisible(newVisible);

				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Reads the state from the bound service when it is on this track; updatePlaybackState does the
	 * same with a state from a broadcast.
	 */
	private void updatePlayState() {
		if (isCurrentlyPlaying()) {
			final boolean isPlaying = audioService.isPlaying();
			setPlaybackButtons(isPlaying);

			final AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlink();

				// A known cache state such as DOWNLOADED takes priority over PLAYING; NONE falls
				// back to PLAYING.
				setStatusText(getCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlink();

				setStatusText(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlink();

				setStatusText(getCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlink();

				if (playlist != null) {
					final AudioItem item = playlist.getItem(currentIndex);
					// "Buffering" is shown only for a remote file with no cached copy, or when the
					// cache service is unavailable.
					if (item != null && item.isRemote()) {
						if (audioCacheService == null || !audioCacheService.isStored(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		} else {
			// The service is on another track or playlist, so this screen shows the play button.
			setPlaybackButtons(false);
			startBlink();
		}
	}

	/**
	 * Same branches as updatePlayState, but driven by a state from a broadcast instead of reading
	 * the service.
	 */
	private void updatePlaybackState(final AudioService.PlaybackState state) {
		setPlaybackButtons(state == AudioService.PlaybackState.Playing);

		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startBlink();

			setStatusText(getCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			stopBlink();

			setStatusText(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startBlink();

			setStatusText(getCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			startBlink();

			if (playlist != null) {
				final AudioItem item = playlist.getItem(currentIndex);
				if (item != null && item.isRemote()) {
					if (audioCacheService == null || !audioCacheService.isStored(item.uri)) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Returns the cache state unless it is NONE or the service is unbound, in which case the
	 * default is used. For example, DOWNLOADED is returned as is, while NONE with default STOPPED
	 * gives STOPPED.
	 */
	private CacheItem.CacheState getCacheState(final String fileName, final CacheItem.CacheState defaultState) {
		final CacheItem.CacheState state = (audioCacheService != null) ? audioCacheService.getStatus(fileName) : CacheItem.CacheState.NONE;
		return (state != CacheItem.CacheState.NONE) ? state : defaultState;
	}

	/**
	 * Context menu ids; addMenuItem uses them to skip duplicates, and onContextItemSelected
	 * switches on them.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = Menu.FIRST + 10;
	private static final int MENU_DOWNLOAD = Menu.FIRST + 11;
	private static final int MENU_CANCEL_DOWNLOAD = Menu.FIRST + 12;
	private static final int MENU_STREAM = Menu.FIRST + 13;
	private static final int MENU_PLAY = Menu.FIRST + 14;
	private static final int MENU_PAUSE = Menu.FIRST + 15;
	private static final int MENU_STOP = Menu.FIRST + 16;
	private static final int MENU_REWIND = Menu.FIRST + 17;
	private static final int MENU_DELETE = Menu.FIRST + 18;

	/**
	 * Adds an entry only if its id is not already in the menu, because some ids can be requested
	 * twice in one build.
	 */
	private static void addMenuItem(ContextMenu menu, final int menuId, final int labelId) {
		if (menu.findItem(menuId) == null) {
			menu.add(0, menuId, 0, labelId);
		}
	}

	/**
	 * Starts blinkTimer, whose runnable toggles the current-time label on each tick.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stops blinkTimer and leaves the current-time label visible. It does nothing until
	 * timeCurrentView has been looked up by setCurrentTimeText.
	 */
	private void startBlink() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of play and pause is visible. A tap on the buttons container does the action of
	 * the visible button.
	 */
	private void setPlaybackButtons(final boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Shows 0 and "0:00"; the saved position in the cache is left untouched.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

	    if (seekBar != null) {
	        seekBar.setProgress(0);
	    }
	
	    setCurrentTimeText("0:00");
	}

	/**
	 * Looks up the seek bar again on every call. When the service is prepared and on this track,
	 * it shows the live duration and position and schedules progressUpdater while playing.
	 * Otherwise it shows the cached position. Each call installs a new change listener in place of
	 * the old one.
	 */
	private void updateSeekBar() {
   		seekBar = (SeekBar) findViewById(R.id.seekbar);
   		
		if (seekBar == null || audioService == null) {
			return;
		}

		final boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		final boolean isForCurrentIndex = (isSamePlaylist && audioService.trackIndex == currentIndex);
		
		if (audioService.isPrepared() && isForCurrentIndex) {
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			String currentTime;
			if (position > 0) {
				seekBar.setProgress(position);
				currentTime = TimeFormatter.format(position);
			} else {
				seekBar.setProgress(0);
				currentTime = "0:00";
			}

			setCurrentTimeText(currentTime);

			int totalTime = audioService.getDuration();
			setTotalTimeText(totalTime > 0 ? TimeFormatter.format(totalTime) : "0:00");

			if (audioService.isPlaying()) {
				// progressUpdater reposts itself every 1000 ms while playing, so a single post
				// starts the loop.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			final AudioItem item = (playlist != null) ? playlist.getItem(currentIndex) : null;
			if (audioCacheService != null && item != null) {
				final int progress = audioCacheService.getProgress(item.uri);
				String progressText;
				if (progress > 0) {
					seekBar.setProgress(progress);
					progressText = TimeFormatter.format(progress);
				} else {
					seekBar.setProgress(0);
					progressText = "0:00";
				}

				setCurrentTimeText(progressText);
			} else {
				seekBar.setProgress(0);
			}
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags count. The service seeks only when it is on this track, but the
                // label and saved position always change, so a drag on another episode sets its
                // resume point.
                if (fromUser && audioService != null) {
                    final boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    final boolean isForCurrentIndex = (isSamePlaylist && audioService.trackIndex == currentIndex);

                    if (isForCurrentIndex) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.format(progress));

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileName(), progress);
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

		// Play and pause follow the live service only for this track; otherwise the play button is
		// shown.
		setPlaybackButtons(audioService.isPlaying() && isForCurrentIndex);
	}

	/**
	 * Refreshes the position once a second while playing. A paused service gets one last update
	 * and no repost. The loop ends when seekBar is cleared in onStop or the service goes away.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				if (isSamePlaylist && audioService.trackIndex == currentIndex) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Each tick shows or hides the current-time label and flips titleBlinkOn, so the label
	 * alternates on each tick.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Same play path and analytics event as MENU_PLAY.
	 */
	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast40159");
		}
	}
	
	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pauseIfCurrent();
		}
	}
	
	/**
	 * Maps AudioService broadcasts onto this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {

	        String action = intent.getAction();
	        if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
	            String playbackState = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
	            int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
	            AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
	            
	            // A state change that is not for player type 2, or not for the track shown here,
	            // resets the seek bar, shows play and stops the blink timer.
	            if (playerType != 2 || playlist == null || currentItem == null || 
	            		playlist.getCurrentIndex() != currentIndex || !currentItem.isSameAs(playlist.getCurrentItem())) {
	            	resetProgress();
	            	setPlaybackButtons(false);
	            	startBlink();
	            	return;
	            }
	            
	            // The state extra must be the name of a PlaybackState constant; Enum.valueOf
	            // throws on any other value.
	            updatePlaybackState(AudioService.PlaybackState.valueOf(playbackState));
	            
        		if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
                    updateGotoMenu();
        		}
	        } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
	        	String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
	        	// Positions are matched by file URI, and each one is also saved as that file's
	        	// resume point.
	        	if (isCurrentFile(fileName)) {
	        		int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);

	        		if (getSeekBar() != null) {
	    				seekBar.setProgress(position);
	    				setCurrentTimeText(TimeFormatter.format(position));
	    			}

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, position);
                    }
	        	}
	        } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	// nothing to update
	        } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
	        	// Follows the player to its new track when it holds this playlist; the same index is
	        	// ignored.
	        	int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
	        	if (trackIndex != currentIndex && isPlaylistPlaying()) {
	        		showTrack(trackIndex);
	        	}
            } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
            	// The error label is shown only while the audio service is bound.
            	if (audioService != null) {
            		setStatusText(CacheItem.CacheState.ERROR);
            	}
            }
	    }
	}
	
	/**
	 * Mirrors FileDownloader progress, cancel and error broadcasts for the file on screen;
	 * broadcasts for any other URI are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {

	        String action = intent.getAction();
	        if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
	        	
	        	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
	        		final long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
	        		final long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);

	        		// With a known total, shows "x of y" and sizes the bar with
	        		// TimeFormatter.toProgressUnits. A total of 0 shows only the bytes received so
	        		// far.
	        		if (totalBytes > 0) {
	        			setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, 
	        					context.getString(R.string.downloading_x_of_y_bytesize)));
	        			updateDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
	        		} else {
	        			setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, 
	        					context.getString(R.string.downloading_x_bytesize)));
	        		}

	        		updateMenu();
	        	}
	        } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
	        		setStatusText(CacheItem.CacheState.CANCELLED);
	        		hideDownloadProgress();
	        		updateMenu();
	        	}
	        } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
	        		final String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
	        		// A non-empty error message is shown as text; otherwise the generic ERROR
	        		// label is used.
	        		if (errorMessage != null && errorMessage.length() > 0) {
	        			setStatusMessage(context.getString(R.string.error_message, errorMessage));
	        		} else {
	        			setStatusText(CacheItem.CacheState.ERROR);
	        		}
					hideDownloadProgress();
	        		updateMenu();
	        	}
	        }
	    }
	}
	
	/**
	 * Reacts to cache-service broadcasts for the file on screen, plus the LOADED broadcast for the
	 * two cache files this screen selects.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {

	        String action = intent.getAction();
	        if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
	            String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
	            // Only loads of the two files selected in onStart and the cache connection refresh
	            // the menu.
	            if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast40159_cache.dat"))) {
	            	updateMenu();
	            }
	        } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
	            	updateMenu();
	        	}
	        } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
					hideDownloadProgress();
	            	updateMenu();
					setStatusText(CacheItem.CacheState.DOWNLOADED);
	            	// The status text shows DOWNLOADED, and the cache records that state together
	            	// with the live position when this track is playing.
	            	setCacheStateAtPosition(fromUri, CacheItem.CacheState.DOWNLOADED);
	        	}
	        } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
	        		setStatusMessage(context.getString(R.string.status_deleted));

	        		// The deleted message stays for 4500 ms, then the status returns to the
	        		// playback state, or to the cache state when nothing plays or the audio
	        		// service is unbound.
	        		if (mainHandler != null) {
						mainHandler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFileName()));
									}
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService.getStatus(getCurrentFileName()));
								}

								updateMenu();
							}
						}, 4500);
					}

					Toast.makeText(Podcast40159_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	        	}
	        } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
	        		setStatusText(CacheItem.CacheState.CANCELLED);
	        		updateMenu();
	        	}
	        } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateMenu();
				}
	        } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	        	final String item = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
	        	if (item != null && item.length() > 0 && item.equals(getCurrentFileName())) {
	        		final String stateStr = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
	        		if (stateStr != null) {
	        			// The status extra must be a CacheState constant name, or Enum.valueOf
	        			// throws.
	        			final CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateStr);
	        			setStatusText(state);
	        			updateMenu();
	        		}
	        	}
	        }
	    }
	}

}
