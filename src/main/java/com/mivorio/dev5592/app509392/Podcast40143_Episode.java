/*
 * Runs the detail screen for one podcast episode: it shows the episode's text, play and pause
 * controls, a seek bar and status text, and it manages the episode's download into a local audio
 * cache. In onStart the activity binds to a playback service and a cache service, and it registers
 * three local broadcast receivers; onStop reverses all of this. Until each service connection
 * arrives, the matching field is null, and almost every method checks for that. The shown episode
 * is playlist.getItem(trackIndex). The playlist comes from the playlist manager or is adopted from
 * the playback service. Screen state is refreshed from the service callbacks, from the broadcasts,
 * and from a runnable that re-posts itself once a second while audio plays.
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

import com.mivorio.dev5592.app509392.CacheItem.CacheState;

import java.util.Date;

/**
 * The overrides near the end supply this screen's values (layout, toolbar, analytics names, parent
 * lookup) to the base activity's hooks, which this class does not call itself.
 */
public class Podcast40143_Episode extends MivorioActivity {

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Each listener is created once and reused; updatePlayPauseButtons swaps which one is attached
     * to the buttons container, so a click there pauses while playing and plays otherwise.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Initial tint for the controls and text. applyToolbarColor replaces it as soon as it runs,
     * which onCreate triggers.
     */
    private int textColor = -536870913;
    /**
     * Holds the last vibrant swatch color, set in onToolbarSwatchReady and used as the background
     * of the controls and the header.
     */
    private int toolbarColor;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable is its only
     * user here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * -1 means no episode is selected yet. showTrack sets it only after the playlist returns a
     * non-null item for the index, and onSaveInstanceState persists it under "Track".
     */
    private int trackIndex = -1;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Static and assigned nowhere in this class, so it keeps its value for the process. It gates
     * the download entries in the context menu and all three cache items in the options menu.
     */
    private static boolean downloadEnabled = true;
    private boolean shareMenuEnabled = true;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusText;
    /**
     * Replaced in onStart with the stored preference. playTrack reads it to decide whether a
     * remote episode that is not cached gets streamed or downloaded first.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Created while the activity is constructed, so posted runnables run on the UI thread. Its one
     * use is the delayed status restore after a cached file is deleted.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks keep a second onStart from registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Flipped by the blink runnable on each tick; it decides whether the current-time view is
     * shown or hidden on that tick.
     */
    private boolean blinkVisible;

    /**
     * Computed once in onCreate from the activity's class name and then used to look up the
     * activity name for the analytics category in showTrack.
     */
    int shareFallbackId = -1;

    private AudioService audioService;
    /**
     * audioServiceBound turns true only once a connection yields a non-null service.
     * audioServiceBindRequested stops onStart and startAudio from issuing a second bindService
     * while one is pending. onStop clears both.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBindRequested;
    /**
     * Receives the playback service and reconciles the service's playlist with the one this screen
     * holds. If the screen has no playlist, it can adopt the service's playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioService, cast the IBinder and get service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) return;

            audioServiceBound = true;

            // Runs before the playlist reconciliation so the seek bar range, position and button
            // state reflect the service as soon as it connects.
            setupSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. If the service is empty, it receives this playlist. If
                // the playlists match, the screen adopts the service's instance so index and state
                // come from one object. If they differ, the service's playlist is replaced unless
                // it is preparing, playing or paused.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist yet - pass data in right away
                    audioService.setPlaylist(playlist);
                    // The value 2 is the player type that the STATE_CHANGED handler filters on and
                    // that the no-playlist branch below checks before adopting the service's
                    // playlist, so every hand-over here uses the same value.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Same playlist
                    playlist = servicePlaylist;
                } else {
                    // A different playlist that is still preparing, playing or paused is left in
                    // place, so opening this screen does not cut off audio already running; a
                    // stopped one is replaced.
                    if (servicePlaylist.state == AudioService.PlaybackState.Preparing ||
                        servicePlaylist.state == AudioService.PlaybackState.Playing ||
                        servicePlaylist.state == AudioService.PlaybackState.Paused) {
                        // Nothing to do, playlist is active and can be resumed later
                    } else {
                        // Pass current playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The service is now known, so the menu is rebuilt and onPrepareOptionsMenu can
                // decide whether the go-to-current-track item should appear.
                supportInvalidateOptionsMenu();
                // When this screen shows the playlist's current episode and the service is paused
                // on that same item, the current time starts blinking, as it does for a Paused
                // broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // Opened without a playlist. If the service holds a non-empty playlist of player
                // type 2 that was started from this activity class (an exact class name, or a name
                // containing the stored fragment), that playlist is adopted and its current track
                // is shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    // Been playing podcast - show it again
                    String name = getClass().getName();
                    if (name.equals(servicePlaylist.activityClassName) || name.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the field makes every later null check skip service calls until the next
            // bind.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean audioCacheServiceBound;
    private boolean audioCacheBindRequested;
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioCacheService, cast the IBinder and get service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheServiceBound = true;

            if (audioCacheService != null) {
                // Selects and loads the two cache files. The LOADED branch of the cache receiver
                // accepts exactly these two names, so it refreshes the menu once either load
                // finishes.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadCache("Podcast40143_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Shows the stored cache status, such as downloaded or downloading, for
                        // the shown episode as soon as the cache can answer.
                        updateCacheState(item.uri);

                        // If the service is already on this episode, the seek bar follows the
                        // service. Otherwise the bar is set from the progress the cache stored for
                        // this uri, so a partly heard episode reopens at the same spot.
                        boolean playingTrack = audioService != null &&
                                               playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                               audioService.trackIndex == trackIndex;
                        if (!playingTrack) {
                            restoreSeekPosition(item.uri);
                        }
                    }
                    // isStored and the status lookups give real answers only now, so the menu's
                    // download, cancel and delete items are recomputed here.
                    refreshCacheMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheServiceBound = false;
            audioCacheService = null;
        }
    };

    private boolean isCurrentTrack() {
        // Looks only at the playlist's own current index, not at the service. It is true when the
        // shown episode is the playlist's current one even if nothing plays.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isCurrentPlaylistActive() {
        // True when the service holds this same playlist, whichever track it is on. Stop and
        // rewind require this.
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Checks if this track should be displayed - playlist is current and current track is this one
    private boolean isPlayingThisTrack() {
        // All four conditions must hold. It is false whenever the service is unbound, so callers
        // can use it as a guard before calling audioService methods.
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist()) &&
               audioService.trackIndex == trackIndex;
    }

    // Return current track filename (if any) - streaming url for podcasts
    private String getCurrentFile() {
        // Returns an empty string when there is no playlist or the index has no item. The
        // receivers test for a non-empty name before comparing, so broadcasts cannot match an
        // empty uri.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    // Check if filename is playing right now
    private boolean isPlayingFile(String fileName) {
        // Despite its name, this compares only with the shown episode's uri and never asks the
        // service what is playing. A null or empty name gives false.
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
    }

    // Return cache state for a file
    private CacheState getCacheState(String fileName) {
        // Reports NONE while the cache service is unbound, which callers treat the same as no
        // cache entry.
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fileName);
        }

        return CacheState.NONE;
    }

    /**
     * A download may start for every status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING;
     * for example, a CANCELLED or ERROR entry can be retried. The result is false while the cache
     * is unbound.
     */
    private boolean canStartDownload(String fileName) {
        if (audioCacheService == null) return false;

        CacheState status = audioCacheService.getStatus(fileName);
        return status != CacheState.QUEUED && status != CacheState.DOWNLOADING &&
               status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
    }

    /**
     * Only the DOWNLOADING status counts here; a QUEUED entry gives false.
     */
    private boolean isDownloading(String fileName) {
        if (audioCacheService == null) return false;

        return audioCacheService.getStatus(fileName) == CacheState.DOWNLOADING;
    }

    /**
     * Used by the context menu and onPrepareOptionsMenu to offer cancel for an entry that is
     * waiting as well as one in progress.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null) return false;

        CacheState status = audioCacheService.getStatus(fileName);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    /**
     * Recomputes the three cache items in the options menu but changes visibility and invalidates
     * the menu only when an item actually differs. The download broadcasts call this often, so
     * unchanged state costs no menu rebuild.
     */
    private void refreshCacheMenu() {
        boolean menuChanged = false;

        if (audioCacheService != null && playlist != null) {
            String fileName = getCurrentFile();
            boolean canDownload = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Downloading only makes sense for a remote episode that is not yet stored. Local
            // files and assets never get the download or cancel items.
            if (audioItem != null && audioItem.isRemote() &&
                    !audioCacheService.isStored(fileName)) {
                canDownload = true;
            }

            boolean visible;
            if (downloadItem != null) {
                visible = downloadItem.isVisible();
                // For example, a remote episode that is not stored but has the status QUEUED gets
                // canDownload true and canStartDownload false, so the download item is hidden.
                if (visible != (canDownload && canStartDownload(fileName))) {
                    visible = canDownload && canStartDownload(fileName);
                    downloadItem.setVisible(visible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                visible = cancelDownloadItem.isVisible();
                // In this refresh, cancel is shown for the DOWNLOADING status;
                // onPrepareOptionsMenu also shows it for QUEUED when the menu is next prepared.
                if (visible != (canDownload && isDownloading(fileName))) {
                    visible = canDownload && isDownloading(fileName);
                    cancelDownloadItem.setVisible(visible);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                visible = deleteItem.isVisible();
                // Delete does not depend on canDownload. It appears for any remote episode whose
                // file the cache reports as stored.
                if (visible != (audioItem != null && audioItem.isRemote() && audioCacheService.isStored(getCurrentFile()))) {
                    visible = audioItem != null && audioItem.isRemote() && audioCacheService.isStored(getCurrentFile());
                    deleteItem.setVisible(visible);
                    menuChanged = true;
                }
            }
        } else {
            // Without a cache service or a playlist, nothing can be downloaded or deleted, so all
            // three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }

        if (menuChanged) supportInvalidateOptionsMenu();
    }

    private void applyToolbarColor(int color) {
        // -1 asks for a color derived from the toolbar theme: the contrast color of the theme's
        // color. If the theme attribute is not found (0), textColor keeps its previous value.
        if (color == -1) {
            int styleResourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (styleResourceId != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, styleResourceId));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        // Adjust playback controls
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        // Every view lookup is null-checked, because the controls come from a ViewStub that may
        // not have been inflated.
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(textColor);
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(textColor);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(textColor);

        // Adjust static text fields
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(textColor);
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(textColor);
    }

    /**
     * Handles the playback service's broadcasts: state, position, track change and error. It is
     * registered with the local broadcast manager only between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");

                // A state change applies only when all of these hold: the player type is 2, the
                // playlist's current index is the shown track, and the broadcast item equals the
                // playlist's current item. For example, while the service plays track 1 and the
                // screen shows track 3, the else branch shows the play button and a zeroed seek
                // bar.
                if (playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The extra must be the name of a PlaybackState constant; a missing or unknown
                    // value makes valueOf throw.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        // Check cache state
                        CacheState status = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
                        showCacheState(status);
                        updateMenuItems();
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        // The paused time blinks until a Playing, Stopped or Preparing state stops
                        // it.
                        startBlink();
                        showCacheState(CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        // On stop the position returns to 0:00. The status falls back to STOPPED,
                        // which showCacheState renders as empty text.
                        resetSeekBar();
                        stopBlink();
                        CacheState status = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
                        showCacheState(status);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote()) {
                                    if (audioCacheService == null || !audioCacheService.isStored(item.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Broadcasts about another player type, track or item reset the controls to
                    // their idle state.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by uri, not by index, so a broadcast for any other
                // file is ignored.
                String filePath = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                if (isPlayingFile(filePath)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    // getSeekBar looks the view up again if onStop cleared the field.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    if (audioCacheService != null) {
                        // Each position update is also written to the cache, which is where
                        // setupSeekBar and restoreSeekPosition read it from when the screen is
                        // reopened.
                        audioCacheService.setProgress(filePath, seekPos);
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown on this screen
            } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
                // This local variable hides the field of the same name, which is why the
                // comparison names the field through Podcast40143_Episode.this.
                int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
                // When the service moves on within this playlist, the screen follows it; a
                // broadcast for the index already shown changes nothing.
                if (trackIndex != Podcast40143_Episode.this.trackIndex && isCurrentPlaylistActive()) {
                    // Track has changed - show new track as well
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the playback service is bound; the broadcast
                // is not checked against the shown episode.
                if (audioService != null) {
                    showCacheState(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles download progress, cancel and error broadcasts from the file downloader, each
     * filtered to the shown episode's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    long complete = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0L);
                    // A total of 0 or less means the size is unknown, so the else branch shows
                    // only the byte count.
                    long total = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0L);
                    if (total > 0L) {
                        setStatusMessage(TimeFormatter.formatProgress(context, complete, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both byte counts go through the same conversion, so the bar's max and
                        // progress share one unit; the bar cannot take long values directly.
                        int percentComplete = TimeFormatter.toProgressUnits(complete);
                        int percentTotal = TimeFormatter.toProgressUnits(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(percentTotal);
                            downloadProgress.setProgress(percentComplete);
                            // The bar hides itself once the converted progress reaches the
                            // converted total.
                            downloadProgress.setVisibility(percentComplete < percentTotal ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, complete,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    refreshCacheMenu();
                }
            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    // A cancelled download clears the progress bar and restores the download item
                    // in the menu.
                    showCacheState(CacheState.CANCELLED);
                    hideDownloadProgress();
                    refreshCacheMenu();
                }
            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    // A non-empty error text from the downloader is shown in the error format;
                    // otherwise the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheState(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    refreshCacheMenu();
                }
            }
        }
    }

    /**
     * Handles the cache service's broadcasts: load, download lifecycle, delete, cancel, error and
     * status change. Apart from LOADED, each is applied only when its uri matches the shown
     * episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                // Only a load of one of the two cache files this screen selects triggers a
                // refresh.
                String activeFile = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                if (activeFile != null && (activeFile.equals("audio_cache.dat") ||
                                            activeFile.equals("Podcast40143_cache.dat"))) {
                    refreshCacheMenu();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    refreshCacheMenu();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    refreshCacheMenu();

                    // DOWNLOADED and ALREADY_IN_CACHE end the same way: the progress bar is
                    // hidden, the menu is refreshed, and the downloaded label is shown.
                    showCacheState(CacheState.DOWNLOADED);

                    // Save downloaded status, together with the playback position when one is known
                    AudioCacheService cacheService = audioCacheService;
                    if (cacheService != null && playlist != null) {
                        // -1 marks that no position is known. A position is read only when the
                        // service is on this track; in that case it is stored together with the
                        // DOWNLOADED status, and otherwise only the status changes.
                        int currentPosition = -1;
                        if (isPlayingThisTrack()) {
                            currentPosition = audioService.getPosition();
                        }

                        if (currentPosition != -1) {
                            cacheService.setProgressWithStatus(fileName, currentPosition, CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fileName, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    // The "deleted" note stays for 4500 ms. After that, the runnable replaces it
                    // with the current state and refreshes the menu, and a long toast is shown at
                    // once.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (mainHandler != null) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The restored label favours the live player state: PLAYING or
                                // PAUSED when the service reports one, and otherwise the cache's
                                // status for the shown file.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheState(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheState(CacheState.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            showCacheState(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        showCacheState(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                refreshCacheMenu();
                            }
                        }, 4500L);
                    }

                    Toast.makeText(Podcast40143_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    showCacheState(CacheState.CANCELLED);
                    refreshCacheMenu();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheState(CacheState.ERROR);
                    }
                    refreshCacheMenu();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    String stateString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
                    if (stateString != null) {
                        // The STATUS extra must name a CacheState constant, or valueOf throws; a
                        // missing extra is skipped by the null check.
                        CacheState state = CacheState.valueOf(stateString);
                        showCacheState(state);
                        refreshCacheMenu();
                    }
                }
            }
        }
    }

    // Toggles the current time view to make it blink
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // With blinkVisible starting false, the first tick hides the time and the next shows
            // it again, and so on. Nothing happens if the view has not been looked up yet.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlink() {
        // Starting is not tied to a found view, but stopBlink only acts once timeCurrentView is
        // known.
        if (blinkTimer != null) blinkTimer.start();
    }

    private void stopBlink() {
        // After stopping, the time is forced visible so it cannot stay hidden at an invisible
        // tick.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the shown episode in the preferred play mode, then logs a play event with the fixed
     * category and podcast label.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast40143");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // pausePlayback does nothing unless the service is on this track.
            pausePlayback();
        }
    }

    /**
     * The views are looked up lazily, since this can run before the controls are needed.
     * playing=true shows pause and makes a click on the container pause; playing=false does the
     * reverse.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Finds the status view on first use and again after onStop nulls the field; the text is
     * dropped if the view is missing.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private CacheState resolveCacheState(String fileName, CacheState defaultState) {
        // For example, with the cache unbound the status is NONE, so the default passed by the
        // caller (PLAYING or STOPPED) is shown.
        CacheState status = audioCacheService != null ?
                            audioCacheService.getStatus(fileName) : CacheState.NONE;
        if (status == CacheState.NONE) {
            status = defaultState;
        }

        return status;
    }

    private void showCacheState(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // Stopped and ready states show no status text
            if (state != CacheState.STOPPED && state != CacheState.READY) {
                statusText.setText(state.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(time);
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) timeTotalView.setText(time);
    }

    private void resetSeekBar() {
        // Only the bar and the current time are reset; the total time and the bar's max keep their
        // values.
        if (getSeekBar() != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * While audio plays, this re-posts itself on the seek bar every 1000 ms. Once the service is
     * paused or stopped it stops posting, so a pause leaves one final update and then the loop
     * ends until setupSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // The shared runnable can outlive a track change, so the bar moves only while
                    // the service is on this track; otherwise it keeps polling without touching
                    // the bar.
                    boolean currentTrack = playlist != null &&
                                           playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                           audioService.trackIndex == trackIndex;
                    if (currentTrack) {
                        int position = audioService.getPosition();
                        // A position of 0 or less shows the start, 0:00.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private void pausePlayback() {
        // Pause acts only on this episode; if the service plays another track, the click is
        // ignored.
        boolean isPlayingThisTrack = audioService != null &&
                                     playlist != null &&
                                     playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                     audioService.trackIndex == trackIndex;
        if (isPlayingThisTrack) {
            // Remember paused status
            if (audioCacheService != null) {
                // The PAUSED status is written before the pause intent, so the cache already says
                // paused if the screen is reopened.
                audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
            }
            // Pause
            Intent si = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(si);
        }
    }

    /**
     * Starts the shown episode according to its kind and cache state. Its start position is the
     * seek bar's current progress, so a drag made while nothing played sets where playback begins.
     */
    private void playTrack(PlayerType playMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        if (audioService != null) {
            // The playlist is handed over first so that the TRACK_INDEX extra is resolved against
            // this playlist in the service.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // Local items and live streams are played directly
            if (item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
                Intent si = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                si.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                si.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                si.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, seekPosition);
                }
                showCacheState(CacheState.PLAYING);
                startAudio(si);
            } else if (!item.isLiveStream() && item.isRemote()) {
                if (audioCacheService != null) {
                    // A stored copy is played through the same PLAY intent. The label becomes
                    // STREAMING only when the service reports that it is already streaming this
                    // same file.
                    if (audioCacheService.isStored(item.uri)) {
                        // Play from cache
                        Intent si = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        si.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                        si.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        si.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);

                        boolean isStreaming = audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                        if (isStreaming) {
                            showCacheState(CacheState.STREAMING);
                        } else {
                            showCacheState(CacheState.PLAYING);
                        }
                        startAudio(si);
                    } else {
                        // With no stored copy, STREAM mode plays from the network. The label stays
                        // PLAYING only if the service already plays this same file locally.
                        if (playMode == PlayerType.STREAM) {
                            Intent si = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            si.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                            si.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            si.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(item.uri, seekPosition);

                            boolean canPlayLocal = audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback();
                            if (canPlayLocal) {
                                showCacheState(CacheState.PLAYING);
                            } else {
                                showCacheState(CacheState.STREAMING);
                            }
                            startAudio(si);
                        } else {
                            // Async download - then it will be played automatically
                            // Start downloading
                            if (canStartDownload(item.uri)) {
                                String fromUri = item.uri;
                                if (fromUri != null && fromUri.length() > 0) {
                                    // Downloads need external storage; without it a toast is shown
                                    // and nothing starts.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // Track last seek position
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        // A false return from startDownload is reported with a
                                        // toast; nothing plays until the download finishes.
                                        if (!audioCacheService.startDownload(fromUri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // For remote episodes every path needs the cache service, so while it is
                    // unbound only the toast appears.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private int getSeekPosition() {
        // Falls back to 0 when the seek bar view does not exist.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    private void updateMenuItems() {
        // Go-to-current-track is shown only when the service is bound, a track is selected, and
        // the service holds this playlist while the playlist's current track is a different one.
        // The menu is invalidated only when visibility changes.
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = true;
            if (audioService == null) shouldBeVisible = false;
            if (trackIndex == -1) shouldBeVisible = false;
            if (!isCurrentPlaylistActive() || isCurrentTrack()) shouldBeVisible = false;
            if (visible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Like the STATE_CHANGED handling, takes the service's state only when the service is on this
     * track. The Preparing case shows "buffering" only for remote items that are not stored
     * locally.
     */
    private void syncPlaybackState() {
        // Reads the state straight from the service rather than from a broadcast, so showTrack can
        // bring the controls up to date right after a track switch. Off this track, the controls
        // are reset to idle.
        if (isPlayingThisTrack()) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                // Check cache state
                CacheState status = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
                showCacheState(status);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlink();
                showCacheState(CacheState.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                CacheState status = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
                showCacheState(status);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            if (audioCacheService == null || !audioCacheService.isStored(item.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        } else {
            updatePlayPauseButtons(false);
            stopBlink();
        }
    }

    private void setupSeekBar() {
        // The view is looked up again on every call, unlike getSeekBar. If the service is unbound,
        // nothing else happens, so no listener is installed until a later call after the bind.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean isPlayingThisTrack = playlist != null &&
                                             playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                             audioService.trackIndex == trackIndex;
                // The service drives the bar only when it is prepared and on this track; then max,
                // position and total time all come from the service.
                if (audioService.isPrepared() && isPlayingThisTrack) {
                    seekBar.setMax(audioService.getDuration());
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of 0 or less shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration > 0) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second refresh loop only while playing; a paused service
                    // keeps the static position.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    // Without a live player on this track, the bar shows the progress the cache
                    // stored for the episode's uri.
                    AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                    if (audioCacheService != null && item != null) {
                        int seekPosition = audioCacheService.getProgress(item.uri);
                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.format(seekPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        // Without a cache or an item, the bar goes to 0, but the current-time text
                        // is left as it was.
                        seekBar.setProgress(0);
                    }
                }

                // A user drag seeks the service only when it is on this track. The time text and
                // the stored progress are updated either way, so dragging on an idle episode sets
                // where the next play starts.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean currentTrack = playlist != null &&
                                                   playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                                   audioService.trackIndex == trackIndex;
                            if (currentTrack) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFile(), progress);
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // isPlayingThisTrack was computed above without the service's state, so the pause
                // button shows only when the service is also playing.
                updatePlayPauseButtons(audioService.isPlaying() && isPlayingThisTrack);
            }
        }
    }

    private SeekBar getSeekBar() {
        // Looks the view up again after onStop nulled the field. It can still return null when the
        // controls were not inflated.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void startAudio(Intent si) {
        // The service is started before binding so it keeps running after unbind. If no bind
        // exists yet, one is issued and the seek bar is set up later in onServiceConnected.
        startService(si);
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(si, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        setupSeekBar();
    }

    private void hideDownloadProgress() {
        // Finds the download bar lazily and hides it; it is missing if the controls were not
        // inflated.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void updateCacheState(String fileName) {
        // Nothing is shown while the cache is unbound, so the previous status text stays.
        if (audioCacheService != null) {
            CacheState status = audioCacheService.getStatus(fileName);
            showCacheState(status);
        }
    }

    private void restoreSeekPosition(String fileName) {
        if (audioCacheService != null) {
            // Only the displayed position changes; the service is not sought here.
            int position = audioCacheService.getProgress(fileName);
            // A stored position of 0 or less shows the start of the track.
            if (getSeekBar() != null) {
                // A stored position of 0 or less shows the start of the track.
                seekBar.setProgress(position > 0 ? position : 0);
                setCurrentTime(position > 0 ? TimeFormatter.format(position) : "0:00");
            }
        }
    }

    private static void addMenuItem(ContextMenu menu, int menuItemId, int stringId) {
        // If such menu item already exists - do not duplicate it
        if (menu.findItem(menuItemId) == null) {
            menu.add(0, menuItemId, 0, stringId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        // These ids must match the constants in onContextItemSelected, which uses the same
        // numbers.
        final int DOWNLOAD_AND_PLAY = 11;
        final int DOWNLOAD = 12;
        final int CANCEL_DOWNLOAD = 13;
        final int STREAM = 14;
        final int PLAY = 15;
        final int PAUSE = 16;
        final int STOP = 17;
        final int REWIND = 18;
        final int DELETE = 19;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Same rule as the options menu: a remote episode that is not yet stored.
            boolean canDownload = item != null && item.isRemote() && !audioCacheService.isStored(getCurrentFile());
            if (canDownload) {
                // For example, a remote episode with status ERROR passes canStartDownload, so both
                // download entries appear while downloadEnabled is true.
                if (downloadEnabled && canStartDownload(getCurrentFile())) {
                    addMenuItem(menu, DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                String fileName = getCurrentFile();
                boolean canStream = false;
                if (audioCacheService != null) {
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused; a QUEUED or CANCELLED entry can still be
                    // streamed.
                    CacheState status = audioCacheService.getStatus(fileName);
                    canStream = status != CacheState.STREAMING && status != CacheState.DOWNLOADING &&
                                status != CacheState.DOWNLOADED && status != CacheState.PLAYING &&
                                status != CacheState.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, STREAM, R.string.audio_context_menu_stream);
                }

                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isPlayingThisTrack is false, so the condition short-circuits
                // before touching audioService and PLAY is added.
                if (audioService == null) {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, PLAY, R.string.audio_context_menu_play);
                    }

                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // The field is read directly here, so after onStop nulls it the rewind entry is
            // skipped until the bar is looked up again.
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Show rewind menu item only if there is any progress
                addMenuItem(menu, REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any stored file; unlike the options menu, this does not
            // require the item to be remote.
            if (audioCacheService.isStored(getCurrentFile())) {
                addMenuItem(menu, DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // These ids must equal those used in onCreateContextMenu.
        final int DOWNLOAD_AND_PLAY = 11;
        final int DOWNLOAD = 12;
        final int CANCEL_DOWNLOAD = 13;
        final int STREAM = 14;
        final int PLAY = 15;
        final int PAUSE = 16;
        final int STOP = 17;
        final int REWIND = 18;
        final int DELETE = 19;

        Intent si;
        switch (item.getItemId()) {
            case DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code for each pending intent keeps separate
                        // download-and-play requests from replacing each other, since pending
                        // intents with the same request code and intent are treated as the same.
                        int autoplayIntentId = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast40143.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, autoplayIntentId);
                        if (audioCacheService != null) {
                            // With the cache bound, the call goes directly to the service;
                            // otherwise the same request is sent as a DOWNLOAD intent with the
                            // autoplay extras.
                            audioCacheService.downloadFile(getCurrentFile(), false, true, autoplayIntent);
                        } else {
                            si = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            si.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                            si.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                            si.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(si);
                        }
                        // This break leads to the play analytics event below. When there is no
                        // playlist or item, the case returns true without logging.
                        break;
                    }
                }
                return true;
            case DOWNLOAD:
                if (audioCacheService != null) {
                    // Plain download without autoplay, by direct call or by intent, depending on
                    // whether the cache is bound.
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    si = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    si.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    si.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(si);
                }
                return true;
            case CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case STREAM:
                // STREAM ignores the preference and forces network playback; PLAY uses the
                // preferred mode. Both break to the analytics event.
                playTrack(PlayerType.STREAM);
                break;
            case PLAY:
                playTrack(playMode);
                break;
            case PAUSE:
                if (isPlayingThisTrack()) {
                    // pausePlayback repeats the same guard.
                    pausePlayback();
                }
                return true;
            case STOP:
                // Stop is sent whenever the service holds this playlist, even if it is on another
                // track.
                if (isCurrentPlaylistActive()) {
                    si = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(si);
                }
                return true;
            case REWIND:
                if (isCurrentPlaylistActive()) {
                    // The service seeks to 0 on whatever track it is on. The cache progress is
                    // cleared for the playlist's current item, and the bar resets only when that
                    // is the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case DELETE:
                if (audioCacheService != null) {
                    // Deletion is reported back through the DELETED cache broadcast, which shows
                    // the deleted note and the toast.
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    si = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    si.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    startService(si);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast40143");
        return true;
    }

    // Changes a different track within the same podcast playlist and updates UI but does not start playing it
    private void showTrack(int trackIndex) {
        // Switches the screen to another episode of the same playlist. An unknown index or a
        // missing playlist leaves everything as it is.
        if (playlist == null) return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        // The field changes only after the item is known to exist, so the other methods never
        // point at an empty slot.
        this.trackIndex = trackIndex;

        String title = item.title;
        String description = item.description;
        String pubDate = "";

        if (item.date != null && item.date.length() > 0) {
            // A parsable date is shown relative to now, with one-minute resolution and abbreviated
            // months; an unparsable string is shown as it stands.
            Date pub = DateParser.parse(item.date);
            Date now = new Date();
            if (pub != null) {
                CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(pub.getTime(), now.getTime(), 60000L,
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
                pubDate = relativeTime.toString();
            } else {
                pubDate = item.date;
            }
        }

        TextView textView = (TextView)findViewById(R.id.title_text);
        if (textView != null) textView.setText(title);
        textView = (TextView)findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // Shown 1-based; for example, trackIndex 0 in a 12-item playlist gives the arguments 1
            // and 12.
            String trackInfo = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackInfo);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) textView.setVisibility(View.GONE);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (pubDate != null && pubDate.length() > 0) {
            if (textView != null) {
                textView.setText(pubDate);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) textView.setVisibility(View.GONE);
        }
        textView = (TextView)findViewById(R.id.description_text);
        // A null description shows the no-description text; an empty one shows empty text.
        if (textView != null) textView.setText(description == null ? getString(R.string.no_description) : description);

        // Unused artist section
        String artist = "";
        TextView label = (TextView)findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        textView = (TextView)findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (label != null) label.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(artist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (label != null) label.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }

        updateCacheState(item.uri);
        // The download bar stays visible only if a download of this episode is in progress.
        if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // item.duration is in seconds (it is formatted with formatSeconds) and is multiplied by
        // 1000 for the bar; for example, 1800 gives a max of 1,800,000. A duration of 0 keeps the
        // previous max and total.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Restored after the max is set, because the bar clamps progress to its max.
        restoreSeekPosition(item.uri);

        // Menu items first, then cache items, then the play state, so the playback check runs
        // against the new trackIndex.
        updateMenuItems();

        refreshCacheMenu();
        syncPlaybackState();

        getActivityTitleForAnalytics();
        // The category adds the activity name found through shareFallbackId; the event label is
        // the episode title.
        String analyticsEventCategory = "Podcast" + " (" + AppUtils.getActivityName(this, shareFallbackId) + ")";
        Analytics.logEvent(analyticsEventCategory, "Show Track", title);
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast40143_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean isParentReachable() {
        // The reachability check runs against the shared static checker with a fixed style name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onBackPressed() {
        // finish is called before the base handler.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Sets up the static parts of the screen: the inflated controls, click and context-menu
        // registration, and the initial colors. The services are bound later, in onStart.
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast40143_activity_title);

        // Inflate the playback controls into their placeholder
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the episode controls. NO_ID as the inflated id keeps the ids
            // declared in that layout, which the lookups for play, pause and seekbar depend on.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons and their container lets a long press open the context menu
            // built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (shareFallbackId == -1) {
            // Only computed while still -1, which is its initial value.
            shareFallbackId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast40143");
        }

        if (bundle != null) {
            // "Track" is the key written in onSaveInstanceState. getInt returns 0 when the key is
            // absent.
            trackIndex = bundle.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // playlist is still null at this point in a fresh activity; onStart fetches it and reads
        // TRACK_INDEX from the intent.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast40143_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyToolbarColor to derive the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The cache and go-to items are kept in fields so refreshCacheMenu and updateMenuItems can
        // toggle them without the menu object.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing enabled, the share item is kept as an always-visible toolbar action with
        // the share icon; otherwise it is removed.
        if (shareMenuEnabled) {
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
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again when the base class reports a delayed ad load.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Replacing the stored intent makes later getIntent calls in onStart read the new
            // TRACK_INDEX.
            setIntent(intent);
            // The manager's playlist replaces the current one only when it is non-null; an index
            // of -1 leaves the shown episode unchanged.
            Playlist newPlaylist = Podcast40143_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    // Same effect as the context menu cancel. Without a bound cache, nothing is
                    // sent.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    Intent si = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    si.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    startService(si);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent si = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    si.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    si.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(si);
                }
                return true;
            // Jumps to the playlist's current track. With no current track or no playlist, a toast
            // explains why.
            case R.id.goto_current_track: {
                int messageId;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            // Preferences and share break out of the switch to startActivity below; every other
            // handled case returns true directly.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                // Same as the context menu rewind: the service seeks to 0 and stored progress is
                // cleared for the playlist's current item.
                if (isCurrentPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share: {
                // The share text is built from the episode: the title, optional details in
                // parentheses, and the uri. For example, a title T with artist A and album B gives
                // "T (A, B) <uri>". Without a playlist, the activity title is shared instead.
                String shareText = "";
                String listeningTo = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        // Append the available details in parentheses after the title
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = title + " (";
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    // The date is parsed and formatted in abbreviated form; if
                                    // parsing fails, the date part is left out.
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        shareText = title + " " + audioItem.uri;
                    }
                    listeningTo = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening-to string before the chooser gets it.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
                break;
            }
            case R.id.stop:
                if (isCurrentPlaylistActive()) {
                    // Stops the service for this playlist, whichever track it is on.
                    startService(new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(active && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // All three cache items are hidden unless downloads are enabled, the cache is bound and a
        // playlist exists.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileName = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isRemote() && !audioCacheService.isStored(fileName);
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canStartDownload(fileName));
            }
            if (cancelDownloadItem != null) {
                // Here cancel covers queued as well as running downloads.
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileName));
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The saved index is read back in onCreate under the same key.
        bundle.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast40143_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A track kept from before onStop (or restored state) wins over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getPlayMode(this);

        // The bind intent carries player type 2, the same value used for every playlist hand-over.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after unbind;
        // BIND_IMPORTANT raises its priority while bound. If it is already bound, the two cache
        // files are simply reselected and reloaded.
        if (!audioCacheServiceBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast40143_cache.dat");
        }

        // Each receiver is registered only while its field is null; onStop nulls the fields, so
        // each start registers exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloadReceiver == null) {
            // The downloader filter also includes DOWNLOADED, though its receiver handles only
            // progress, cancel and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }
        if (audioCacheReceiver == null) {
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
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        // Before the playback connection exists, this only looks up the view; the full setup runs
        // again in onServiceConnected.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        // Stops the blink, asks for the cache to be saved, unbinds both services, resets the bind
        // flags so the next onStart binds again, and unregisters the receivers.
        super.onStop();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Called before the cache service is unbound and nulled below.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }
        if (audioCacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheServiceBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // The cached views are cleared so the next use looks them up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout header = (LinearLayout)findViewById(R.id.music_controls);
            if (header != null) {
                // Both the controls area and the episode header take the swatch color as their
                // background.
                header.setBackgroundColor(toolbarColor);
            }
            header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        // Supplies this screen's layout to the base activity.
        setContentView(R.layout.audio_episode_main);
    }
}
