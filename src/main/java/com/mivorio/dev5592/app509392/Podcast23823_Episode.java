/*
 * Displays one podcast episode taken from the shared loaded playlist and lets the user play,
 * pause, stop, rewind, seek, stream, download, share or delete it. Two bound services do the work:
 * AudioService plays the playlist, and AudioCacheService keeps downloads, statuses and saved
 * positions for each episode URI. onStart sets up the bindings and three local broadcast
 * receivers, and onStop tears them down. The receivers feed player state, positions and download
 * progress back into the seek bar, the play/pause buttons, the status line and the menus. Many
 * checks compare this activity's playlist and currentTrackIndex with what the player is currently
 * on.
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

public class Podcast23823_Episode extends MivorioActivity {
    /* Definiciones del indice para el menu contextual del audio, cuando se hacen click sobre los botones de audio */
	private static final int MENU_PLAY_AND_DOWNLOAD = Menu.FIRST + 10, MENU_DOWNLOAD = Menu.FIRST + 11, MENU_CANCEL_DOWNLOAD = Menu.FIRST + 12;
	/**
	 * Context menu ids Menu.FIRST + 10 through + 18, which is 11 to 19 since Menu.FIRST is 1.
	 * onCreateContextMenu adds them through addMenuItemIfMissing, and onContextItemSelected passes
	 * any other id to the superclass.
	 */
	private static final int MENU_STREAM = Menu.FIRST + 13, MENU_PLAY = Menu.FIRST + 14, MENU_PAUSE = Menu.FIRST + 15;
	private static final int MENU_STOP = Menu.FIRST + 16, MENU_REWIND = Menu.FIRST + 17, MENU_DELETE = Menu.FIRST + 18;
    /**
     * When false, the download and download-and-play context items are never added, and
     * onPrepareOptionsMenu hides the download, cancel and delete options items.
     */
    private static boolean downloadEnabled = true;
    private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate resolves it through AppUtils; it names the podcast in the Show Track
     * analytics event.
     */
    int podcastId = -1;
    /**
     * There is one instance of each listener. onCreate attaches them to the play and pause
     * buttons, and updatePlayPauseButtons points the buttons container at whichever one matches
     * the visible icon.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Index of the episode on screen, or -1 while none is shown. showTrack sets it only for an
     * index the playlist resolves to an item, and onCreate sets it from the saved "Track" value.
     * Nearly every player check compares it with the service's trackIndex.
     */
    private int currentTrackIndex = -1;
    private boolean showShareAction = true;
    /**
     * Options items looked up in onCreateOptionsMenu; they are null until the menu is first built,
     * so the visibility helpers check them before use.
     */
    private MenuItem gotoCurrentTrackItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * Mode used by the play button and the Play context item; onStart reloads it from
     * PodcastPreferences on every start.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private TextView statusText, currentTimeText, totalTimeText;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private Playlist playlist;
    private ProgressBar downloadProgress;
    /**
     * The Pending flags are raised when bindService is called and the Bound/Connected flags when
     * the connection arrives, so onStart does not bind a second time in between. onStop clears
     * both kinds of flag after unbinding.
     */
    private boolean cacheServiceBound, cacheBindPending, audioServiceConnected, playerBindPending;
    /**
     * Both are null while unbound: onStop and onServiceDisconnected clear them, so callers test
     * for null or go through helpers such as isCurrentTrackActive.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private View buttonsView;
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Visibility the next blink tick applies; the tick flips it afterwards.
     */
    private boolean blinkVisible;
    private final Handler handler = new Handler();
    /**
     * ARGB tint for the play/pause icons and the control texts; applyControlColor replaces it.
     */
    private int controlColor = 0xDFFFFFFF;
    /**
     * Receives AudioCacheService. On connect it loads the cache data and brings the status line,
     * the seek position and the menu in line with the episode on screen.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
                                                     
    	@Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder hands over the service through serviceReference. A null result skips all
            // the setup below but still marks the cache as bound.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // The shared cache file is selected before this podcast's own cache file is
                // loaded. onStart repeats the same pair when already bound, and the LOADED
                // receiver reacts to either name.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadCache("Podcast23823_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);
                        
                        // The saved cache position is restored only when the player is unbound or
                        // on another playlist or track; otherwise the player's live position,
                        // which setupSeekBar shows, must not be overwritten by the stored one.
                        boolean bRestore = audioService == null;
                        if (!bRestore) {
                            Playlist sPlaying = audioService.getPlaylist();
                            bRestore = !playlist.isSamePlaylist(sPlaying) || audioService.trackIndex != currentTrackIndex;
                        }
                        if (bRestore) {
                            restoreCacheProgress(item.uri);
                        }
                    }
                    updateOptionsMenu();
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
     * Receives AudioService and reconciles its playlist with this activity's. It either adopts the
     * service's copy, hands ours over, or, when this activity has no playlist, takes the service's
     * playlist if this activity class started it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceConnected = true;
            setupSeekBar();
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty player gets this playlist with player type 2, the value put in every
                // play intent and required by the state receiver.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Same playlist: switch to the service's object, so playlist.getCurrentIndex()
                    // reads the same object the player works on.
                    playlist = serviceList;
                } else if (serviceList.state != AudioService.PlaybackState.Preparing &&
                        serviceList.state != AudioService.PlaybackState.Playing && serviceList.state != AudioService.PlaybackState.Paused) {
                    // A different playlist replaces the service's one only while that one is not
                    // preparing, playing or paused; an active foreign playlist is left playing.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // Returning to a paused episode that is the player's current track starts the
                    // blink, as syncWithService does for Paused.
                    if (playlist.getCurrentIndex() == currentTrackIndex &&
                            audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // With no playlist of our own, a non-empty service playlist of player type 2 is
                // adopted only if its recorded activity class equals this class name or the name
                // contains its classNameFragment; its current track is then shown.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String cn = Podcast23823_Episode.this.getClass().getName();
                        if (cn.equals(servicePlaylist.activityClassName) || cn.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceConnected = false;
            audioService = null;
        }
        
    };
    
    // Toggles the current time text on each tick while blinking
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        
        @Override
        public void run() {
            // Ticks do nothing until setCurrentTime has looked up currentTimeText; each tick sets
            // the time view's visibility and flips blinkVisible.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });
    /**
     * Refreshes progress once a second. Bar and time change only when the player is on this
     * playlist and track. The runnable reposts itself only while playing, so a pause or stop ends
     * the loop after one more pass.
     */
    private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() ||
                        audioService.isPaused()) {
                    int position = -1;
                    boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSameTrack = isPlaylist && audioService.trackIndex == currentTrackIndex;
                    if (isSameTrack) {
                        position = audioService.getPosition();
                    }
                    if (isSameTrack) {
                        // Positions of 0 or less show "0:00" instead of a formatted value.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            
		}
    	
    };
    
    /**
     * Lazy lookup. onStop nulls seekBar, so after a restart it is found again here or in
     * setupSeekBar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        
        return seekBar;
    }

    /**
     * Prefers the cache's status for the file and falls back when the cache is unbound or reports
     * NONE. For example, if the cache reports DOWNLOADED for a playing file, DOWNLOADED is shown
     * instead of the PLAYING fallback.
     */
    private CacheItem.CacheState resolveCacheStatus(String filename,
            CacheItem.CacheState fallback) {
        CacheItem.CacheState status = (audioCacheService != null) ?
                audioCacheService.getStatus(filename) : CacheItem.CacheState.NONE;
        return (status != CacheItem.CacheState.NONE) ? status : fallback;
        
    }
    
    /**
     * A color of -1 means derive one: read the toolbar theme's color and use its contrast color.
     * If the theme attribute resolves to 0, the previous controlColor, initially 0xDFFFFFFF, is
     * kept. SRC_IN tinting replaces the icons' colors while keeping their shapes.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int toolbar = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbar != 0) {
                int swatch = ThemeUtils.getThemeColor(this, toolbar);
                color = ThemeUtils.getContrastColor(swatch);
                controlColor = color;
            }
        } else {
            controlColor = color;
        }

        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        
        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    
        TextView t = (TextView)findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(controlColor);
        }
        
        t = (TextView)findViewById(R.id.status_text);
        if (t != null) {
            t.setTextColor(controlColor);
        }
        
        t = (TextView)findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(controlColor);
        }

        t = (TextView)findViewById(R.id.track_text);
        if (t != null) {
            t.setTextColor(controlColor);
        }
        t = (TextView)findViewById(R.id.date_text);
        if (t != null) {
            t.setTextColor(controlColor);
        }
    }
    
    /**
     * Starting the service as well as binding it lets it keep running after onStop drops the
     * binding. When a bind is already pending, bindService is still called again, because only
     * audioServiceConnected is checked here.
     */
    private void startPlaybackService(Intent playIntent) {
        startService(playIntent);
        if (!audioServiceConnected) {
            playerBindPending = true;
            bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            // If already bound, call setupSeekBar to ensure the
            // progress bar is operational.  Otherwise, the call
            // to setupSeekBar is deferred to onServiceConnected().
            setupSeekBar();
        }
    }
    
    /**
     * Adds the item only when the menu lacks that id, so two calls for the same id still leave a
     * single entry.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int title) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            item = menu.add(0, id, 0, title);
        }
    }
    
    /**
     * STOPPED and READY clear the line, and every other state shows its label, so an idle or ready
     * episode shows no status text.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status != CacheItem.CacheState.STOPPED &&
                    status != CacheItem.CacheState.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
        
    }
    
    /**
     * Plays or fetches the episode on screen. Local or downloaded items, and remote items already
     * stored in the cache, go to AudioService. A remote item that is not stored is streamed in
     * STREAM mode and downloaded in any other mode. Live streams, and items that are neither
     * local, downloaded nor remote, start nothing.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            // The player receives this playlist before the intent is sent, so TRACK_INDEX refers
            // to it; when the player is unbound, onServiceConnected passes the playlist over
            // later.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                Intent playIntent;
                
                if (item.isLocalFile() || item.isDownloaded()) {
                    playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", currentTrackIndex);
                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                    // The start position is the seek bar's value, whether dragged by the user or
                    // restored from the cache. It is also saved in the cache, so playback and the
                    // stored record agree.
                    final int seekPos = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPos);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPos);
                    }

                    setStatusText(CacheItem.CacheState.PLAYING);
                    startPlaybackService(playIntent);
                } else if (!item.isLiveStream()) {
                    if (item.isRemote())
                    {
                        if (audioCacheService != null) {
                            if (audioCacheService.isStored(item.uri)) {
                                playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", currentTrackIndex);
                                playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                                final int seekPos = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPos);
                                audioCacheService.setProgress(item.uri, seekPos);
                                // Shows STREAMING when the player is already streaming this same
                                // file, otherwise PLAYING.
                                setStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startPlaybackService(playIntent);
                            } else {
                                if (playerType == PlayerType.STREAM) {
                                    playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
                                            getApplicationContext(), AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", currentTrackIndex);
                                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                                    final int seekPos = getSeekPosition();
                                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPos);
                                    audioCacheService.setProgress(item.uri, seekPos);
                                    // The opposite default to the stored branch: STREAMING unless
                                    // the player is already playing this file locally.
                                    setStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                            audioService.isLocalPlayback()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                    startPlaybackService(playIntent);
                                } else {
                                    // canDownload rules out files that are queued, downloading,
                                    // downloaded or playing. The bar's position is saved first, so
                                    // the cache keeps it for this episode while the file
                                    // downloads.
                                    if (canDownload(item.uri)) {
                                        String uriString = item.uri;
                                        if (uriString != null && uriString.length() > 0) {
                                            if (StorageUtils.isExternalStorageAvailable()) {
                                                final int seekPos = getSeekPosition();
                                                audioCacheService.setProgress(item.uri, seekPos);
                                                if (!audioCacheService.startDownload(uriString, true)) {
                                                    Toast.makeText(this, R.string.error_unable_to_start_download,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(this, R.string.error_external_storage_not_available,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Remote items need the cache to tell whether they are stored, so when
                            // the cache is unbound the user gets a toast and nothing starts.
                            Toast.makeText(this, R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }

    }

    /**
     * Shows exactly one of the play and pause buttons and points the buttons container at the
     * matching listener, so a tap on it does what the visible icon shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = (View)findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying
                    ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false while the cache is unbound. For example, a QUEUED file returns false, so
     * neither the download menu item nor download mode queues it a second time.
     */
    private boolean canDownload(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        
        CacheItem.CacheState status = audioCacheService.getStatus(filename);
        return status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Renders the episode at trackIndex and makes it current; an index that does not resolve
     * changes nothing. After the texts it refreshes the cache status, the download bar, the total
     * time and seek range, the saved position and both menus, and syncs with the player last, so a
     * playing track's live position wins over the restored one.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                currentTrackIndex = trackIndex;
                String title = item.title;
                String description = item.description;

                String date = "";
                // Dates that DateParser reads become text relative to now, with minute resolution
                // and abbreviated units and months. Unparsed dates are shown exactly as stored.
                if (item.date != null && item.date.length() > 0) {
                    Date itemDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (itemDate != null) {
                        long timespan = itemDate.getTime();
                        long now2 = now.getTime();
                        Object f = DateUtils.getRelativeTimeSpanString(timespan, now2, DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = f.toString();
                    } else {
                        date = item.date;
                    }
                }
                
                TextView t = (TextView)findViewById(R.id.title_text);
                if (t != null) {
                    t.setText(title);
                }
                t = (TextView)findViewById(R.id.track_text);
                // Shown 1-based: index 2 in a 10-item playlist passes 3 and 10 to x_of_y.
                if (currentTrackIndex != -1 && playlist != null) {
                    String strTrack = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
                    if (t != null) {
                        t.setText(strTrack);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                t = (TextView)findViewById(R.id.date_text);
                if (date != null && (date.length() > 0)) {
                    if (t != null) {
                        t.setText(date);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                t = (TextView)findViewById(R.id.description_text);
                if (t != null) {
                    // A null description shows the no_description string; an empty one is shown as
                    // is.
                    t.setText(description == null ?
                            getString(R.string.no_description): description);
                }
                        
                t = (TextView)findViewById(R.id.artist_heading);
                View v = findViewById(R.id.artist_line);
                TextView t2 = (TextView)findViewById(R.id.artist_text);
                String byInfo = "";
                
                if (byInfo.length() > 0) {
                    if (t != null) {
                        t.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (t2 != null) {
                        t2.setText(byInfo);
                        t2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (t2 != null) {
                        t2.setVisibility(View.GONE);
                    }
                }

                refreshStatus(item.uri);
                // The download bar stays visible only while the cache reports DOWNLOADING for this
                // file; the progress broadcasts show it again.
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The bar range is the duration times 1000, so a duration of 125 gives a maximum
                // of 125000. Items with duration 0 keep the previous range and total time until
                // setupSeekBar takes them from the player.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                restoreCacheProgress(item.uri);
                updateGotoItemVisibility();
                updateOptionsMenu();
                syncWithService();
                getActivityTitleForAnalytics();
                // The event label combines the activity name for podcastId with the episode title.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True when the player holds this activity's playlist, whatever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private boolean isDownloading(String file) {
        return audioCacheService == null ? false :
                audioCacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING;
    }
    
    /**
     * Compares the playlist's own current index, which follows the player once the service's
     * object is adopted, with the index on screen.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }
    
    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        
        CacheItem.CacheState status = audioCacheService.getStatus(filename);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistPlaying: the player must also be on the track on screen.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == currentTrackIndex;
    }
    
    /**
     * Null or empty names never match; otherwise the name is compared with the URI of the episode
     * on screen.
     */
    private boolean isCurrentFile(String audioFile) {
        return audioFile == null || audioFile.length() <= 0 ? false :
            audioFile.equals(getCurrentFile());
    }

    private CacheItem.CacheState getCacheStatus(String filename) {
        return audioCacheService != null ?
            audioCacheService.getStatus(filename) : CacheItem.CacheState.NONE;
    }
    
    /**
     * Pauses only when the player is on this playlist and on the track on screen. The cache is
     * marked PAUSED before the PAUSE intent is sent to the service.
     */
    private void pausePlayback() {
        boolean isPlaylistPlaying = audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());

        if (isPlaylistPlaying && audioService.trackIndex == currentTrackIndex) {
            final Context ctx = getApplicationContext();
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, ctx, AudioService.class);
            startService(pauseIntent);
        }
    }
    
    /**
     * Returns 0 when the bar cannot be found; getSeekBar looks it up again after onStop has
     * dropped it.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }
    
    private void showStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns an empty string when there is no playlist or the index does not resolve, so URI
     * comparisons in the receivers then match no broadcast that carries a URI.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }
    
    /**
     * Leaves the status line untouched while the cache is unbound.
     */
    private void refreshStatus(String audioFile) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(audioFile);
            setStatusText(status);
        }
    }
    
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    
    /**
     * A saved position of zero, also given for no entry, puts the bar back at the start.
     */
    private void restoreCacheProgress(String filename) {
        // A negative result leaves the bar and the time as they are.
        if (audioCacheService != null) {
            int pos = audioCacheService.getProgress(filename);
            if (pos >= 0 && getSeekBar() != null) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            }
        }
    }
    
    /**
     * The go-to item is shown only when the player is on this playlist but on another track. The
     * menu is invalidated only when the visibility changes, so repeated calls do nothing.
     */
    private void updateGotoItemVisibility() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean visible2 = audioService != null && currentTrackIndex != -1 &&
                    isPlaylistPlaying() && !isCurrentTrack();
            if (visible != visible2) {
                gotoCurrentTrackItem.setVisible(visible2);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }
    
    /**
     * Download is shown while the remote file is unstored and downloadable, cancel only while the
     * file is DOWNLOADING, and delete once the remote file is stored. Without a cache or a
     * playlist all three are hidden. The menu is invalidated once, and only if some visibility
     * changed.
     */
    private void updateOptionsMenu() {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String current_filename = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean isDownloadable = item != null && item.isRemote() &&
                    !audioCacheService.isStored(current_filename);
            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean visible2 = isDownloadable && canDownload(current_filename);
                if (visible != visible2) {
                    downloadItem.setVisible(visible2);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean visible2 = isDownloadable && isDownloading(current_filename);
                if (visible != visible2) {
                    cancelDownloadItem.setVisible(visible2);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean visible2 = item != null && item.isRemote() && audioCacheService.isStored(getCurrentFile());
                if (visible != visible2) {
                    deleteItem.setVisible(visible2);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidate = true;
                }
            }
        }
        
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }
    
    private void setCurrentTime(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }
    
    /**
     * Mirrors the service state into buttons, blink and status line while the service is on the
     * shown track. Otherwise, unbound included, the controls are left idle.
     */
    private void syncWithService() {
        AudioService.PlaybackState state;
        AudioItem item;

        if (isCurrentTrackActive()) {
            updatePlayPauseButtons(audioService.isPlaying());
            state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                setStatusText(resolveCacheStatus(getCurrentFile(),
                        CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                setStatusText(resolveCacheStatus(getCurrentFile(),
                        CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                // While preparing, a remote item the cache does not hold must be fetched, so
                // "buffering" replaces the status; a stored item keeps the previous text.
                stopBlink();
                if (playlist != null) {
                    item = playlist.getItem(currentTrackIndex);
                    if (item != null && item.isRemote()) {
                        if (audioCacheService == null ||
                                !audioCacheService.isStored(item.uri)) {
                            showStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        } else {
            updatePlayPauseButtons(false);
            stopBlink();
        }
    }
    
    /**
     * Puts the bar and the time back to the start; used when the player stops or reports another
     * episode.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up again. Range and position come from the player when it is prepared
     * on this track, and otherwise from the position saved in the cache. The listener is replaced
     * on every call. Without a bound player nothing is set, not even the listener.
     */
    private void setupSeekBar() {
        int position;
        AudioItem item;

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isSameTrack = isPlaylist && audioService.trackIndex == currentTrackIndex;
            if (audioService.isPrepared() && isSameTrack) {
                seekBar.setMax(audioService.getDuration());
                position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");

                // Starts the once-a-second progressUpdater loop; the loop ends once the player is
                // no longer playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
                if (audioCacheService != null && item != null) {
                    position = audioCacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // With no cache or item, the bar resets but the time text is left as it was.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new  SeekBar.OnSeekBarChangeListener() {
                
                    @Override
                    public void onProgressChanged (SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags count; the programmatic setProgress calls elsewhere must
                        // not seek the player. Time and cache position update even when the player
                        // is on another track, so a later play starts from the dragged point.
                        if (fromUser && audioService != null) {
                            boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isSameTrack = isPlaylist && audioService.trackIndex == currentTrackIndex;
                            if (isSameTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFile(), progress);
                            }
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                    
                });
            updatePlayPauseButtons(audioService.isPlaying() && isSameTrack);
        }
    }

    /**
     * Starting the timer while it already runs is left to BlinkTimer.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer and forces the time back to visible, since a tick may have hidden it;
     * nothing happens if the time view was never looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Prepares the controls before any track is shown. It inflates the controls stub, wires play
     * and pause with click listeners and context menus (the buttons container gets a context menu
     * too), resolves podcastId and restores the saved track index, which onStart then displays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ViewStub stub;

        setToolbarTitle(R.string.Podcast23823_activity_title);
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 equals View.NO_ID, so the inflated view keeps the id from its own layout.
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast23823");
        }
        // If the activity is being reloaded, then use the saved state.
        // Otherwise, update using the data provided by the intent.
        if (savedInstanceState != null) {
            // The index is kept even though no playlist is loaded yet; onStart sees that it is not
            // -1 and shows that track.
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            }
        }

        if (playlist != null && currentTrackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast23823_PlaylistManager.getLoadedPlaylist();
                showTrack(trackIndex);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes the controls use the toolbar theme's contrast color until onToolbarSwatchReady
        // supplies one.
        applyControlColor(-1);
    }

    /**
     * Rebuilt every time the menu opens. Download, cancel and stream choices appear only for a
     * remote episode the cache has not stored; stored or local episodes get play, pause and stop
     * according to the player. Rewind needs a bar position above 0, and delete needs the file in
     * the cache. Only the header is set while the cache is unbound or no playlist is loaded.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isStored(getCurrentFile())) {
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItemIfMissing(menu, MENU_PLAY_AND_DOWNLOAD,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, MENU_DOWNLOAD,
                            R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItemIfMissing(menu, MENU_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);
                }

                String filename = getCurrentFile();
                boolean showStream = false;
                if (audioCacheService != null)
                {
                    CacheItem.CacheState status = audioCacheService.getStatus(filename);
                    // Stream is offered only while the file is not already streaming, downloading,
                    // downloaded, playing or paused.
                    showStream = status != CacheItem.CacheState.STREAMING &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING &&
                            status != CacheItem.CacheState.PAUSED;
                }
                
                if (showStream) {
                    addMenuItemIfMissing(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() ||
                        audioService.isPaused())) {
                    addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() ||
                            audioService.isPaused())) {
                        addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            
            if (audioCacheService.isStored(getCurrentFile())) {
                addMenuItemIfMissing(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent activityIntent;
        
        switch (item.getItemId()) {
            case MENU_PLAY:
                // Plays with the preferred mode; MENU_STREAM forces streaming instead.
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast23823");
                return true;
            case MENU_PLAY_AND_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(currentTrackIndex);
                    if (item2 != null) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones. It is handed to the cache with autoplay set, together with the
                        // playlist and the index on screen.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent pendingIntent =
                                Podcast23823.createPlayPendingIntent(this,
                                        playlist, currentTrackIndex, item2.title,
                                        requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFile(), false,
                                    true, pendingIntent);
                        } else {
                            // With the cache unbound, the same download is requested by an intent
                            // carrying the URI, the autoplay flag and the PendingIntent.
                            Intent playIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            playIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                            playIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                            playIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(playIntent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast23823");
                    }
                }
                return true;
            case MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    // The plain download sends false for autoplay and attaches no PendingIntent.
                    activityIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    activityIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    activityIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(activityIntent);
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case MENU_PAUSE:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            // Stop is sent whenever this playlist is in the player, whatever track it is on.
            case MENU_STOP:
                if (isPlaylistPlaying()) {
                    activityIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(activityIntent);
                }
                return true;
            // Rewind seeks the player to 0 whenever this playlist is loaded in it. The saved
            // position is cleared for the playlist's current item, and the bar resets only when
            // the track on screen is the one in the player.
            case MENU_REWIND:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) {
                            audioCacheService.setProgress(item1.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case MENU_STREAM:
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast23823");
                return true;
            // Deletes through the bound cache, or with a DELETE intent when unbound; the DELETED
            // broadcast then updates the screen.
            case MENU_DELETE:
                if (audioCacheService != null){
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    activityIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    activityIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    startService(activityIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Keeps the download, cancel, delete and go-to items for the visibility helpers. The share
     * item, when enabled, is pinned as an always-shown action with its own icon, and otherwise
     * removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareAction) {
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
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() { 
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * On a reused instance, a freshly loaded playlist replaces the current one and the intent's
     * TRACK_INDEX is shown; a missing extra or -1 keeps the current episode.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist pl = Podcast23823_PlaylistManager.getLoadedPlaylist();
            if (pl != null) {
                playlist = pl;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent activityIntent;

        switch (item.getItemId()) {
            // Jumps to the player's current track; -1 means the playlist has none, which is
            // reported in a toast.
            case R.id.goto_current_track:
                if (playlist != null) {
                    final int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    activityIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    activityIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    activityIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(activityIntent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    activityIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(activityIntent);
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null){
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    activityIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    activityIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    startService(activityIntent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) {
                            audioCacheService.setProgress(item1.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // The shared text is the title, then any of artist, album and date in parentheses
            // separated by commas, then a space and the URI. For example, title "Ep 4" with artist
            // "A", no album and a parsed date gives "Ep 4 (A, <date>) <uri>".
            case R.id.share:
                String body = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(currentTrackIndex);
                    if (item1 != null) {
                        String track = item1.title;
                        String byInfo = item1.artist;
                        String album = item1.album;
                        String date = item1.date;
                        boolean hasArtist = byInfo != null && byInfo.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPubDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasPubDate) {
                            track = track + " (";
                            if (hasArtist) {
                                track = track + byInfo;
                                if (hasAlbum) {
                                    track = track + ", " + album;
                                }
                                if (hasPubDate) {
                                    Date itemDate = DateParser.parse(date);
                                    if (itemDate != null) {
                                        track = track +
                                                ", " + DateUtils.formatDateTime(this,
                                                itemDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                track = track + album;
                                if (hasPubDate) {
                                    Date itemDate = DateParser.parse(date);
                                    if (itemDate != null) {
                                        track = track +
                                                ", " + DateUtils.formatDateTime(this,
                                                itemDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date itemDate = DateParser.parse(date);
                                if (itemDate != null) {
                                    track = track +
                                            DateUtils.formatDateTime(this,
                                            itemDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            track = track + ")";
                        }
                        
                        track = track + " ";
                        track = track + item1.uri;
                        body = track;
                    }
                    // With a playlist but no resolved item, body is still empty, so the shared
                    // text carries an empty title; without a playlist the activity title is
                    // shared.
                    title = body;
                }
                activityIntent = new Intent(Intent.ACTION_SEND);
                activityIntent.setType("text/plain");
                activityIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(activityIntent);
                return true;
            case R.id.preferences:
                activityIntent = new Intent(this, PodcastPreferences.class);
                startActivity(activityIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes every visibility whenever the menu is prepared. Unlike updateOptionsMenu, cancel
     * is also shown for QUEUED files, and downloadEnabled gates all three download items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean v = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.getCurrentIndex() != -1 &&
                        playlist.getCurrentIndex() != currentTrackIndex;
                gotoCurrentTrackItem.setVisible(v);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String current_filename = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isStored(current_filename);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(current_filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(current_filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isStored(getCurrentFile()));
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

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("Track", currentTrackIndex);
    }

    /**
     * Loads the playlist if none is held and shows the saved or requested track. It reloads the
     * play mode, binds both services and registers the three receivers, each only once until
     * onStop undoes it. The final setupSeekBar acts only when the player is already bound;
     * otherwise onServiceConnected runs it.
     */
    @Override
    public void onStart() {
        super.onStart();
        int trackIndex;
        if (playlist == null) {
            playlist = Podcast23823_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            if (currentTrackIndex != -1) {
                trackIndex = currentTrackIndex;
                showTrack(trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getPlayMode(this);
        // The audio service is only bound here with player type 2; startPlaybackService starts it
        // when playback begins.
        if (!audioServiceConnected && !playerBindPending) {
            playerBindPending = true;
            Intent startAudioServiceIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            startAudioServiceIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(startAudioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started and bound with BIND_IMPORTANT. When the binding already
        // exists, only the two cache files are selected and loaded again.
        if (!cacheServiceBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent playIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(playIntent);
            bindService(playIntent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast23823_cache.dat");
        }

        // LocalBroadcastManager delivers only within this process. The null checks keep a receiver
        // from being registered twice before onStop unregisters and clears it.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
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
        if (fileDownloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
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
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        setupSeekBar();
    }

    /**
     * Undoes onStart: it stops the blink, asks the cache to save (passing the service even when
     * null), unbinds both services, unregisters every receiver and drops statusText and seekBar so
     * they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioServiceConnected) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            playerBindPending = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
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
        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23823_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * A titleColor of -1 leaves both backgrounds as they are. buttonColor is passed to
     * applyControlColor, where -1 means derive a color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int buttonColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            controlsLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColor(buttonColor);
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

	/**
	 * Follows the player's broadcasts. A state change is applied only when it concerns player type
	 * 2 and this playlist's current item on the track on screen; anything else returns the
	 * controls to idle. Position changes move the bar and are saved, and track changes make the
	 * screen follow the player.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			CacheItem.CacheState status;
			if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
				final AudioItem current = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
				// Any mismatch, such as another player type, no playlist or another episode,
				// resets the bar, the buttons and the blink, and stops here.
				if (playerType != 2 || playlist == null ||
						current == null || playlist.getCurrentIndex() != currentTrackIndex ||
						!current.isSameAs(playlist.getCurrentItem())) {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
					return;
				}
				// The STATE extra must be the exact name of a PlaybackState constant, or valueOf
				// throws.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
				if (playbackState == AudioService.PlaybackState.Playing) {
					setupSeekBar();
					stopBlink();
					status = resolveCacheStatus(getCurrentFile(),
							CacheItem.CacheState.PLAYING);
				} else if (playbackState == AudioService.PlaybackState.Paused) {
					startBlink();
					status = CacheItem.CacheState.PAUSED;
				} else if (playbackState == AudioService.PlaybackState.Stopped) {
					resetProgress();
					stopBlink();
					status = resolveCacheStatus(getCurrentFile(),
							CacheItem.CacheState.STOPPED);
				} else if (playbackState == AudioService.PlaybackState.Preparing) {
					stopBlink();
					if (playlist != null) {
						AudioItem item = playlist.getItem(currentTrackIndex);
						if (item != null && item.isRemote()) {
							if (audioCacheService == null ||
									!audioCacheService.isStored(item.uri)) {
								showStatusMessage(getString(R.string.buffering));
							}
						}
					}
					
					// Preparing and unknown states return before setStatusText, so the buffering
					// text stays.
					return;
				} else {
					return;
				}

				setStatusText(status);
					
				final AudioService.PlaybackState playbackState2 = AudioService.PlaybackState.valueOf(state);
				// Only Playing refreshes the go-to item, because the player's track may now differ
				// from the one on screen.
				if (playbackState2 == AudioService.PlaybackState.Playing) {
					updateGotoItemVisibility();
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
				final String audioFile = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				// Positions for other files are ignored. A matching position moves the bar and
				// becomes the cache's saved position, so returning to the episode restores it.
				if (isCurrentFile(audioFile)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(audioFile, seekPosition);
					}
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for the now playing text
			} else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
				final int track = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
				// The screen follows the player to the new index only when the player uses this
				// playlist and the index differs.
				if (track != currentTrackIndex && isPlaylistPlaying()) {
					showTrack(track);
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
				// Player errors show ERROR only while the player is bound.
				if (audioService != null) {
					status = CacheItem.CacheState.ERROR;
					setStatusText(status);
				}
			}
		}
    	
    }
    
    /**
     * Reacts to the cache service's broadcasts by updating the status line, the download bar and
     * the menu items. Each broadcast is filtered to the URI on screen, or for LOADED to the two
     * cache files selected on connect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fromUri;
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast23823_cache.dat")) {
						updateOptionsMenu();
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						updateOptionsMenu();
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// The download has finished or the file was already cached: hide the bar,
						// refresh the menu and show DOWNLOADED.
						hideDownloadProgress();
						updateOptionsMenu();
						setStatusText(CacheItem.CacheState.DOWNLOADED);
					
						if (fromUri != null) {
							if (audioCacheService != null && playlist != null) {
								// -1 marks "player not active on this track". The DOWNLOADED status is
								// then stored without overwriting the saved position.
								int pos = -1;
								// The player's position is captured only while it is on this track
								// and playing or paused, so the DOWNLOADED record also stores
								// where playback stands.
								if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
									pos = audioService.getPosition();
								}
								if (pos != -1) {
									audioCacheService.setProgressWithStatus(fromUri, pos,
											CacheItem.CacheState.DOWNLOADED);
								} else {
									audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						showStatusMessage(context.getString(R.string.status_deleted));
						// The deleted message stays for 4500 ms. Then the status is rebuilt as
						// PLAYING or PAUSED from the player, or else from the cache, and the menu
						// is refreshed.
						if (handler != null) {
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheState.PAUSED);
										} else if (audioCacheService != null) {
											CacheItem.CacheState status =
													audioCacheService.getStatus(getCurrentFile());
											setStatusText(status);
										}
									} else {
										if (audioCacheService != null) {
											CacheItem.CacheState status =
													audioCacheService.getStatus(getCurrentFile());
											setStatusText(status);
											}
									}
									
									updateOptionsMenu();
								}
								
							}, 4500);
						}
						Toast.makeText(Podcast23823_Episode.this,
								context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusText(CacheItem.CacheState.CANCELLED);
						updateOptionsMenu();
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							// A non-empty error message is shown inside error_message; otherwise
							// the generic ERROR label is used.
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						updateOptionsMenu();
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String audioFile = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				if (audioFile != null && audioFile.length() > 0) {
					if (audioFile.equals(getCurrentFile())) {
						CacheItem.CacheState status;
						String statusString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
						if (statusString != null) {
							// The STATUS extra must name a CacheState constant exactly, or valueOf
							// throws.
							status = CacheItem.CacheState.valueOf(statusString);
						
							setStatusText(status);
							updateOptionsMenu();
						}
					}
				}
			}
		}
    	
    }
    
    /**
     * Play button listener: it starts playback in the preferred mode and logs a Play event, as the
     * Play context item does.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast23823");
        }

   
    }
    
    /**
     * Pause button listener; pausePlayback ignores the tap unless the player is on the track on
     * screen.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
        
    }
    
    /**
     * Handles the downloader's progress, cancel and error broadcasts for the URI on screen,
     * driving the status text and the download bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fromUri;
            if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
                        // With a known total, the text shows the bytes so far out of the total,
                        // and the bar uses TimeFormatter's progress units, hiding once progress
                        // reaches max. For example, 1000 of 1000 bytes converts both values alike
                        // and hides the bar. A total of 0 shows only the byte count and leaves the
                        // bar alone.
                        if (totalBytes > 0) {
                            String message = TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            showStatusMessage(message);
        
                            int max = TimeFormatter.toProgressUnits(totalBytes);
                            int progress = TimeFormatter.toProgressUnits(progressBytes);
                            
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < max ?
                                        View.VISIBLE : View.GONE);
                            }
                        } else {
                            String message = TimeFormatter.formatBytes(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize));
                            showStatusMessage(message);
                        }
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        // A cancelled download hides the bar, since no further progress broadcasts
                        // are handled for it.
                        hideDownloadProgress();
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        
                        hideDownloadProgress();
                        updateOptionsMenu();
                    }
                }
            }
        }
        
    }
}
