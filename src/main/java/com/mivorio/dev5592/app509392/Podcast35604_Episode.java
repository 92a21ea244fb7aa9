/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, delete, rewind and share it. In onStart the activity loads the playlist from
 * Podcast35604_PlaylistManager, shows the episode at trackIndex, binds to AudioService for
 * playback and AudioCacheService for downloads and saved positions, and registers three local
 * broadcast receivers; onStop undoes all of this. The two ServiceConnection callbacks and the
 * receivers then keep the seek bar, play/pause buttons, status text and menu items in step with
 * both services. Most playback UI is gated on whether the service holds the same playlist and
 * whether its trackIndex equals the shown trackIndex. Any PLAY intent built here carries the track
 * index, player type 2 and a seek position taken from the seek bar.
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

/**
 * Overrides MivorioActivity hooks for the toolbar, analytics, ads and parent navigation, and adds
 * the episode screen's playback and download handling on top.
 */
public class Podcast35604_Episode extends MivorioActivity {
    /**
     * Only read in this class; when false, the download entries are left out of both the context
     * menu and the options menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex; showTrack turns it
     * into the activity name used in analytics events.
     */
    int sourceId = -1;
    /**
     * Flipped on every titleBlinker run, so the current-time text alternates between visible and
     * invisible while the blinker is active.
     */
    private boolean titleVisible;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * consults it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set to true before bindService so that a second onStart does not bind again while the
     * connection is still pending; onStop clears it only when the service had actually connected.
     */
    private boolean playerBindPending;
    /**
     * -1 means no episode is shown. showTrack sets it only for an index that yields an item, and
     * onCreate restores it from the "Track" entry of the saved state.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Overwritten in every onStart from PodcastPreferences.getPlayMode; the play button and the
     * context-menu Play entry pass it to playEpisode, while the Stream entry always forces STREAM.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * cacheBound and cacheBindPending follow the same bound/pending protocol for AudioCacheService
     * that serviceBound and playerBindPending follow for AudioService.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    /**
     * Created on the UI thread with the activity, so the delayed status refresh after a deletion
     * runs on the main looper.
     */
    private final Handler uiHandler = new Handler();
    /**
     * These four items are cached from onCreateOptionsMenu and stay null until the menu is
     * inflated; every user checks them for null first.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Tint applied by applyAccentColor to the controls; it keeps this starting value when no theme
     * colour can be resolved.
     */
    private int toolbarColor = -536870913;
    /**
     * Single listener instances reused by updatePlayPauseButtons, which swaps them on the whole
     * buttons area to match the playing state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Dominant swatch colour last applied to the controls panel and episode header.
     */
    private int swatchColor;
    /**
     * True only between a non-null onServiceConnected and onStop or a disconnect; startPlayback
     * uses it to choose between binding and refreshing the seek bar directly.
     */
    private boolean serviceBound;
    /**
     * Connection to AudioService. On connect it first syncs the seek bar, then reconciles the
     * activity's playlist with the service's and refreshes the options menu. When the activity has
     * no playlist yet, it may adopt the service's playlist and show the service's current track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out its service through serviceReference.get(), which can yield
            // null; the connection is then left unbound and nothing else runs.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null)
                return;

            serviceBound = true;

            // Runs before the playlist reconciliation, so it compares against whichever playlist
            // the activity held until now.
            setupSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing queued, so the activity's playlist is handed over
                // together with player type 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // When both describe the same playlist, the activity takes the service's
                    // instance so both read the same current index and playback state.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        // A different playlist replaces the service's only when that one is not
                        // preparing, playing or paused, so playback started elsewhere is not cut
                        // off. For example, a service playing another podcast keeps its list, and
                        // this screen then reports it as not current.
                        if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                                servicePlaylist.state != AudioService.PlaybackState.Playing &&
                                servicePlaylist.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // The service is now known, so onPrepareOptionsMenu is asked again to work out the
                // visibility of the go-to-current item.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // The blinking time starts at once when the service is paused on the very
                    // episode shown here, instead of waiting for the next STATE_CHANGED broadcast.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                                stopTimer();
                            }
                        }
                    }
                }
            } else {
                // Without a playlist of its own, the activity adopts the service's playlist only
                // if it is non-empty, was set with player type 2 and records this activity, either
                // by its exact class name or by a name fragment that the class name contains.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String className2 = Podcast35604_Episode.this.getClass().getName();
                    if (className2.equals(servicePlaylist.activityClassName) ||
                            className2.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Drops the reference so every guarded call below treats the player as absent until
            // the next bind.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection to AudioCacheService. Once connected it selects the cache files, shows the cache
     * status of the episode, restores its saved position when the player is not already on it, and
     * refreshes the download menu items.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // cacheBound is set even when the reference is null, so onStop still unbinds the
            // connection.
            cacheBound = true;

            if (audioCacheService != null) {
                // This selectFile and loadCache pair is repeated in onStart when the cache is
                // already bound; AudioCacheServiceReceiver reacts to a LOADED broadcast for either
                // of these two file names.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadCache("Podcast35604_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // The saved position is restored only when the player is absent or on
                        // another playlist or track. For example, if the service plays this
                        // playlist at trackIndex 3 and the screen shows 3, the live position from
                        // setupSeekBar is kept; if the screen shows 4, the cached position for
                        // track 4 is loaded.
                        boolean restoreSeekPos = (audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex));
                        if (restoreSeekPos) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    private Playlist playlist;

    /**
     * A value of -1 means the swatch gave no colour: the dominant colour then leaves both panels
     * as they are, and the accent falls back to the theme in applyAccentColor.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int accentColor) {
        if (dominantColor != -1) {
            swatchColor = dominantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(swatchColor);
            }
        }
        applyAccentColor(accentColor);
    }

    /**
     * Picks the tint and applies it to the play and pause icons and to five text views. With -1 it
     * uses the contrast colour of the toolbar theme; when that theme attribute is missing
     * (resource id 0), toolbarColor keeps its earlier value. Each view is looked up and
     * null-checked because the controls stub may not have been inflated. The local play and pause
     * views shadow the fields of the same names, which are left unchanged.
     */
    private void applyAccentColor(int themeColor) {
        if (themeColor == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int theme = ThemeUtils.getThemeColor(this, themeResId);
                themeColor = ThemeUtils.getContrastColor(theme);
                toolbarColor = themeColor;
            }
        } else {
            toolbarColor = themeColor;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarColor);
        }

        TextView totalCurrent = (TextView) findViewById(R.id.time_total);
        if (totalCurrent != null) {
            totalCurrent.setTextColor(toolbarColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarColor);
        }
    }

    /**
     * The cache's own state wins unless it is NONE or no cache service is bound. For example,
     * DOWNLOADED from the cache is returned as DOWNLOADED, while NONE with a default of PLAYING
     * yields PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = (audioCacheService != null ? audioCacheService.getStatus(url) : CacheItem.CacheState.NONE);
        return (state != CacheItem.CacheState.NONE ? state : defaultState);
    }

    /**
     * startService keeps the player running beyond this activity's binding. If not yet bound, it
     * binds and lets onServiceConnected set up the seek bar; if already bound no connect callback
     * will follow, so the seek bar is refreshed here.
     */
    private void startPlayback(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            playerBindPending = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * False while no cache service is bound. Otherwise any state other than queued, downloading,
     * downloaded or playing allows a new download, for example NONE, CANCELLED or ERROR.
     */
    private boolean canDownload(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getStatus(url);
        return state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Item ids for the context menu: addMenuItem adds each id at most once, and
     * onContextItemSelected dispatches on them.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * The context menu is registered on the play button, the pause button and the buttons area in
     * onCreate. Beyond the header, nothing is added until both the cache service and a playlist
     * are present. Remote episodes not yet stored get download, cancel and stream choices; other
     * episodes get play, pause and stop depending on the player.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Remote episode with no stored copy: offer the download entries, and streaming unless
            // the file is already streaming, downloading, downloaded, playing or paused.
            if (item != null && item.isRemote() && !audioCacheService.isStored(getCurrentFile())) {
                if (downloadsEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                String url = getCurrentFile();
                CacheItem.CacheState status;
                boolean canStream = (audioCacheService != null &&
                        (status = audioCacheService.getStatus(url)) != CacheItem.CacheState.STREAMING &&
                        status != CacheItem.CacheState.DOWNLOADING &&
                        status != CacheItem.CacheState.DOWNLOADED &&
                        status != CacheItem.CacheState.PLAYING &&
                        status != CacheItem.CacheState.PAUSED);
                if (canStream) {
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }
                // isCurrentPlaying is checked first and requires a non-null audioService, so
                // isPlaying is never reached with a null service.
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                // If we are already playing the current track, don't show the play option
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered whenever the seek bar is past 0, whether or not the player is on
            // this episode.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever a stored copy exists, including in the non-remote
            // branches above.
            if (audioCacheService.isStored(getCurrentFile())) {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an entry in group 0 with order 0 only if no entry with that id exists yet, so the same
     * id is never listed twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, title);
        }
    }

    /**
     * Most entries return true at once. Stream, Play, and Download-and-play when an item is found,
     * leave the switch with break and fall through to the play analytics event at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();

        switch (itemId) {
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null) {
                        // A new request code from RequestCodes.next() is used for the pending
                        // intent that asks Podcast35604 to play this track, and that intent is
                        // given to the cache service so playback can follow the download.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast35604.buildPlayPendingIntent(this, playlist, trackIndex, playItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            // Without a bound cache service the same request goes as a DOWNLOAD
                            // intent that starts the service, carrying the URI, AUTOPLAY true and
                            // the pending intent as extras.
                            intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case MENU_DOWNLOAD:
                // Download only, with no autoplay; the fallback intent sets AUTOPLAY to false.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case MENU_STREAM:
                playEpisode(PlayerType.STREAM);
                break;
            case MENU_PLAY:
                playEpisode(sourceType);
                break;
            case MENU_PAUSE:
                // Pausing is ignored unless the player is on exactly this playlist and track.
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            case MENU_STOP:
                // STOP is sent whenever the player holds this playlist, even if it is on a
                // different episode.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Seeks the player to 0 whenever it holds this playlist, and zeroes the saved progress
            // of the playlist's current item, which can differ from the shown one. The seek bar
            // and time text are reset only when the shown episode is the one playing.
            case MENU_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast35604");
        return true;
    }

    /**
     * Bound to the pause button and, during playback, to the whole buttons area.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Plays using the preferred mode in sourceType and logs a play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(sourceType);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast35604");
        }
    }

    /**
     * Does nothing unless a playlist exists and trackIndex is valid. With a bound player it first
     * installs this playlist with player type 2 and marks it active. Local files and assets are
     * played at once. Remote items that are not live streams need the cache service: a stored copy
     * is played, otherwise STREAM streams it and any other mode starts a download. A live-stream
     * item matches none of these branches, so only the playlist handover takes effect.
     */
    private void playEpisode(PlayerType playerType) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isLocalFile() || item.isAsset()) {
                        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                        // The seek bar's progress, filled by restoreProgress from the cache,
                        // becomes the start position and is stored back. The value is in
                        // milliseconds, since the bar's maximum is the duration times 1000: a bar
                        // at 90000 sends SEEK_TO 90000.
                        int progress = getSeekPosition();
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", progress);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(item.uri, progress);
                        }
                        updateStatusText(CacheItem.CacheState.PLAYING);
                        startPlayback(intent);
                    } else {
                        if (!item.isLiveStream() && item.isRemote()) {
                            if (audioCacheService != null) {
                                if (audioCacheService.isStored(item.uri)) {
                                    // Play the file
                                    Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                                    int progress = getSeekPosition();
                                    intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", progress);
                                    audioCacheService.setProgress(item.uri, progress);
                                    CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                                    // The label starts as PLAYING for a stored file but shows
                                    // STREAMING when the player, already on this file, reports
                                    // that it is streaming.
                                    if (audioService != null) {
                                        if (isCurrentFile(audioService.getCurrentItem().uri)) {
                                            if (audioService.isStreaming()) {
                                                state = CacheItem.CacheState.STREAMING;
                                            }
                                        }
                                    }
                                    updateStatusText(state);
                                    startPlayback(intent);
                                } else {
                                    if (playerType == PlayerType.STREAM) {
                                        // Stream
                                        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                                        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                                        int progress = getSeekPosition();
                                        intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", progress);
                                        audioCacheService.setProgress(item.uri, progress);
                                        CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
                                        if (audioService != null) {
                                            if (isCurrentFile(audioService.getCurrentItem().uri)) {
                                                // The mirror case: when streaming was requested but
                                                // the player is already playing this file locally,
                                                // the label reads PLAYING.
                                                if (audioService.isLocalPlayback()) {
                                                    state = CacheItem.CacheState.PLAYING;
                                                }
                                            }
                                        }
                                        updateStatusText(state);
                                        startPlayback(intent);
                                    } else {
                                        // Download
                                        if (canDownload(item.uri)) {
                                            String fromUri = item.uri;
                                            if (fromUri != null && fromUri.length() > 0) {
                                                if (StorageUtils.isExternalStorageAvailable()) {
                                                    // The current seek position is stored for the file
                                                    // before the download begins.
                                                    audioCacheService.setProgress(item.uri, getSeekPosition());
                                                    boolean downloading = audioCacheService.startDownload(fromUri, true);
                                                    if (!downloading) {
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
                                // Remote, non-live items cannot be played or downloaded from here
                                // without a bound cache service.
                                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the view lazily; onStop clears the field, so the view is found again after a restart.
     */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView)this.findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Handles download progress, cancel and error broadcasts, and only those whose FROM_URI equals
     * the shown episode's URI; broadcasts for other episodes are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
                    // With a known total, the progress bar is scaled through
                    // TimeFormatter.toProgressUnits and the status shows "x of y". With a total of
                    // 0, meaning unknown, only the received amount is shown and the bar is left as
                    // it is.
                    if (total > 0) {
                        int progressKB = TimeFormatter.toProgressUnits(progress);
                        int totalKB = TimeFormatter.toProgressUnits(total);
                        setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKB);
                            downloadProgress.setProgress(progressKB);
                            // The bar hides itself once the converted progress reaches the total:
                            // 500 of 1000 units stays visible, 1000 of 1000 goes GONE.
                            downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String error = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                    // A non-empty error message from the downloader is shown verbatim inside the
                    // error template; otherwise the generic ERROR label is used.
                    if (error != null && error.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, error));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Finds the bar lazily and hides it; a missing view is ignored.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the cache's state for the URL; does nothing while the cache service is unbound.
     */
    private void updateCacheStatus(String url) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(url);
            updateStatusText(status);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its localised label from
     * getLabel.
     */
    private void updateStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView)this.findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Reads the saved position for the URL and puts it on the seek bar and the current-time text.
     * Negative values leave both untouched, and nothing happens without a bound cache service.
     */
    private void restoreProgress(String url) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(url);
            // A stored progress of 0, also given for no entry, puts the seek bar back at the start.
            if (progress >= 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        }
    }

    /**
     * Returns the URI of the shown episode, or "" when there is no playlist or no item at
     * trackIndex. The receivers and isCurrentFile compare incoming URIs against this value.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Empty and null names never match, so while no episode is shown no broadcast is taken as
     * being about it.
     */
    private boolean isCurrentFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Used by the context menu and onPrepareOptionsMenu to decide on the cancel-download entry.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(url);
        return status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * A narrower test than isQueuedOrDownloading; updateMenuItems uses it for the cancel item.
     */
    private boolean isDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(url);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * NONE while the cache service is unbound, so callers can compare the result without a null
     * check.
     */
    private CacheItem.CacheState getCacheState(String url) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(url);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Listens for player broadcasts registered in onStart. STATE_CHANGED updates the buttons,
     * blink and status for the shown episode; POSITION_CHANGED moves the seek bar and stores the
     * position; TRACK_CHANGED follows the player to another episode of this playlist; ERROR shows
     * the error state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
                // A state change counts as being about this screen only for player type 2, a
                // matching current index and the same item. Any other broadcast resets the seek
                // bar, shows Play and stops the blink.
                if (!(playerType == 2 && playlist != null && currentItem != null &&
                      playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startTimer();
                } else {
                    // The STATE extra must be the exact name of a PlaybackState constant, since
                    // Enum.valueOf throws for any other string.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    CacheItem.CacheState cacheState;
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startTimer();
                        cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopTimer();
                        cacheState = CacheItem.CacheState.PAUSED;
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startTimer();
                        cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startTimer();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote() && (audioCacheService == null || !audioCacheService.isStored(item.uri))) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                        return;
                    } else {
                        return;
                    }
                    updateStatusText(cacheState);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGoToItem();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                if ((fileName != null) && isCurrentFile(fileName)) {
                    // The position arrives in the seek bar's units, and it is also saved to the
                    // cache so it can be restored after the screen is left.
                    int progress = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, progress);
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for a now-playing text change
            } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
                // Follows the player only when it is on this playlist and moved to a different
                // index; a TRACK_INDEX of -1 gets no item from showTrack, which then leaves the
                // screen unchanged.
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                // The error state is shown only while a player is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Lazy lookup; setupSeekBar and onStop also write this field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Shows exactly one of the play and pause buttons and gives the whole buttons area the
     * listener that matches: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = this.findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            View.OnClickListener clickListener = (isPlaying ? pauseClickListener : playClickListener);
            buttonsView.setOnClickListener(clickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only when the player is on this playlist and track: the cache entry is marked PAUSED first,
     * then PAUSE is sent to the service.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrentPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == trackIndex);
            if (isCurrentPlaying) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Finds the seek bar lazily, moves it to 0 and resets the time text even if the bar is
     * missing.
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
     * Each run toggles the current-time view between visible and invisible; when that view has not
     * been looked up yet, the run does nothing.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    // Makes the current time blink while playback is paused
    private void stopTimer() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    // Ends the blinking and shows the current time again
    private void startTimer() {
        // The blinker is stopped only when the time view is known, because the view is made
        // visible again in the same step.
        if (titleBlinker != null && currentTimeText != null) {
            titleBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * This mirrors the STATE_CHANGED handling, using the service's current state instead of a
     * broadcast. Unless the service is on the shown track, the play button shows and the time
     * stops blinking.
     */
    private void syncWithService() {
        if (isCurrentPlaying()) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            CacheItem.CacheState cacheState;
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startTimer();
                cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopTimer();
                cacheState = CacheItem.CacheState.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startTimer();
                cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startTimer();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote() && (audioCacheService == null || !audioCacheService.isStored(item.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
                return;
            } else {
                return;
            }
            updateStatusText(cacheState);
        } else {
            updatePlayPauseButtons(false);
            startTimer();
        }
    }

    /**
     * Looks the seek bar up afresh on every call and does nothing until the player is bound. When
     * the player is prepared and on this episode, the bar takes the live duration and position and
     * a one-second ticker starts while playing; otherwise the bar shows the cached position. It
     * then installs the drag listener and matches the buttons to the playing state.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentPlaying = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    audioService.trackIndex == trackIndex);
            if (audioService.isPrepared() && isCurrentPlaying) {
                // Here the maximum comes from the player's duration, whereas showTrack sets it
                // from the item's duration in seconds times 1000.
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalDuration = audioService.getDuration();
                setTotalTime(totalDuration > 0 ? TimeFormatter.format(totalDuration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts progressTicker, which posts itself again every second for as long as
                    // the player keeps playing.
                    seekBar.postDelayed(progressTicker, 1000);
                }
            } else {
                AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or an item only the bar is reset; the time text
                    // keeps its value.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count. The player seeks only when it is on this
                    // episode, but the new position is always shown and saved to the cache, so
                    // dragging a stopped episode sets where the next play starts.
                    if (fromUser && audioService != null) {
                        boolean isCurrentFile = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                audioService.trackIndex == trackIndex);
                        if (isCurrentFile) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
            });
            boolean playing = audioService.isPlaying() && isCurrentPlaying;
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Refreshes the bar and time once per run while the player is playing or paused, and posts
     * itself again only while playing, so after a pause one last update runs and the ticker ends.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || (audioService.isPaused())) {
                    boolean isCurrentFile = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            audioService.trackIndex == trackIndex);
                    if (isCurrentFile) {
                        int seekPosition = audioService.getPosition();
                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.format(seekPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * True when the player holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist !=null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares the playlist's own current index with the shown track; the player is not consulted.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True only when the player holds this playlist and its trackIndex equals the shown one;
     * callers rely on it before dereferencing audioService.
     */
    private boolean isCurrentPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);
    }

    /**
     * Seek-bar progress in milliseconds, or 0 when the bar is missing.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * The go-to-current item is visible when the player holds this playlist and the playlist's
     * current index differs from the shown episode. The menu is invalidated only when the
     * visibility actually changes.
     */
    private void updateGoToItem() {
        if (goToCurrentItem != null) {
            boolean isVisible = goToCurrentItem.isVisible();
            boolean shouldBeVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() &&
                    !isCurrentTrack());
            if (isVisible != shouldBeVisible) {
                goToCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35604_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Parent reachability is checked through the shared checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Inflates the episode controls into their stub, wires the play, pause and buttons views with
     * click listeners and context menus, resolves sourceId, restores the saved track index, loads
     * the banner ad and routes the volume keys to music.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast35604_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated root keeps the id given in its own layout instead of taking
            // the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            this.registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = this.findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            this.registerForContextMenu(buttonsView);
        }
        if (sourceId == -1) {
            sourceId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast35604");
        }

        // The restored trackIndex is shown by onStart, which loads the playlist and calls
        // showTrack for any index other than -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast35604_PlaylistManager.getLoadedPlaylist();
                    showTrack(newTrackIndex);
                }
            }
        }

        final LinearLayout contentAdContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdContainer);
        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Applies the theme-based tint right away; onToolbarSwatchReady may replace it later with
        // the swatch accent.
        applyAccentColor(-1);
    }

    /**
     * Ignores an index with no item, leaving trackIndex and the screen as they are. Otherwise it
     * fills the title, position text, date, description and artist section, then refreshes the
     * cache status, the download bar, the duration and saved position, the menus and the playback
     * state, and logs a "Show Track" event.
     */
    private void showTrack(int newTrackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(newTrackIndex);
            if (item != null) {
                trackIndex = newTrackIndex;
                String title = item.title;
                String description = item.description;
                String dateString = "";
                String pubDate = item.date;
                if (pubDate != null && pubDate.length() > 0) {
                    // A parseable date is shown as an abbreviated span relative to now, at minute
                    // resolution; an unparseable one is shown as the raw string, and an empty one
                    // hides the date view.
                    Date date = DateParser.parse(pubDate);
                    Date currentDate = new Date();
                    if (date != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateString = pubDate;
                    }
                }
                TextView titleTextView = (TextView)findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }
                String episodeText = "";
                TextView trackTextView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is 1-based: trackIndex 2 in a playlist of 10 passes 3 and 10 to
                    // the x_of_y string.
                    String playlistText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    episodeText += playlistText;
                    if (trackTextView != null) {
                        trackTextView.setText(episodeText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateString);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }
                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                if (descriptionView != null) {
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
                }

                // artistText stays empty, so the artist heading, line and text always end up
                // hidden.
                String artistText = "";

                TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
                View artistLine  = (View)findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);

                if (artistText.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artistText);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                updateCacheStatus(item.uri);
                CacheItem.CacheState status = getCacheState(item.uri);
                // The download bar stays visible only while this episode is downloading;
                // FileDownloaderReceiver updates it from there.
                if (status != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        // The item's duration is in seconds and the bar works in milliseconds:
                        // 1800 seconds gives a maximum of 1,800,000.
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // The cached position is shown first; syncWithService, called below, can replace
                // it when the player is on this episode.
                restoreProgress(item.uri);

                updateGoToItem();
                updateMenuItems();
                syncWithService();

                getActivityTitleForAnalytics();
                // sourceId, resolved in onCreate, supplies the activity name in the event
                // category.
                String activityName = AppUtils.getActivityName(this, sourceId);
                String action = "Show Track";
                String label = title;
                Analytics.logEvent("Podcast (" + activityName + ")", action, label);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Loads the banner again into the same container when the base class signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdContainer);
    }

    /**
     * Caches the go-to, download, cancel and delete items for updateMenuItems and
     * onPrepareOptionsMenu, always shows share as an action with its icon, and hands the menu to
     * the base class's three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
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

    /**
     * Reused when the activity is relaunched: the loaded playlist replaces the current one when
     * present, and a TRACK_INDEX other than -1 is shown. Without that extra the current episode
     * stays.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist loadedPlaylist = Podcast35604_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();
        switch (id) {
            // Jumps to the playlist's current index; a toast explains when there is no playlist or
            // no current track.
            case R.id.goto_current_track:
                int messageId = -1;
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    } else {
                        messageId = R.string.no_current_track;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Behaves like the context-menu rewind: the player seeks to 0 for any track of this
            // playlist, and the seek bar resets only when the shown episode is the one playing.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Without a playlist the activity title is shared. Otherwise the text is the title,
            // optional details in parentheses, then the URI. For example, title "Ep 5", artist
            // "Host", no album and a parseable date give "Ep 5 (Host, <date>) <uri>". With only an
            // unparseable date this yields "Ep 5 () <uri>", and with no item the shared title is
            // "".
            case R.id.share:
                String shareMessage = "";
                CharSequence shareTitleCS = getTitle();
                String shareTitle = shareTitleCS.toString();

                if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(trackIndex);
                     if (audioItem != null) {
                         String title = audioItem.title;
                         String artist = audioItem.artist;
                         String album = audioItem.album;
                         String pubDate = audioItem.date;
                         boolean hasArtist = (artist != null && artist.length() > 0);
                         boolean hasAlbum = (album != null && album.length() > 0);
                         boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
                         StringBuilder sb;

                         if (hasArtist || hasAlbum || hasPubDate) {
                             title += " (";
                             if (hasArtist) {
                                 title += artist;
                                 if (hasAlbum) {
                                     title += ", " + album;
                                 }
                                 if (hasPubDate) {
                                     Date date = DateParser.parse(pubDate);
                                     if (date != null) {
                                         sb = new StringBuilder();
                                         sb.append(title);
                                         sb.append(", ");
                                         sb.append(DateUtils.formatDateTime(this, date.getTime(),
                                                 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                         title = sb.toString();
                                     }
                                 }
                             } else if (hasAlbum) {
                                 title += album;
                                 if (hasPubDate) {
                                     Date date = DateParser.parse(pubDate);
                                     if (date != null) {
                                         sb = new StringBuilder();
                                         sb.append(title);
                                         sb.append(", ");
                                         sb.append(DateUtils.formatDateTime(this, date.getTime(),
                                                 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                         title = sb.toString();
                                     }
                                 }
                             }
                             // With neither artist nor album, the date follows "(" directly
                             // without a separating comma.
                             if (hasPubDate && !hasArtist && !hasAlbum) {
                                 Date date = DateParser.parse(pubDate);
                                 if (date != null) {
                                     title += DateUtils.formatDateTime(this, date.getTime(),
                                             DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                 }
                             }
                             title += ")";
                         }
                         title += " ";
                         title += audioItem.uri;
                         shareMessage = title;
                     }
                     shareTitle = shareMessage;
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The result is wrapped in the listening_to string and sent as plain text to
                // whatever app handles ACTION_SEND.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
                startActivity(shareIntent);
                return true;
            // STOP goes to the player whenever it holds this playlist, even when another episode
            // of it is playing.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // The download, cancel and delete items repeat the matching context-menu actions, with
            // the same intent fallback when the cache service is unbound.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes visibility each time the menu is prepared. Go-to-current needs a bound player
     * holding this playlist and a current index that is neither -1 nor the shown track. The
     * download items need downloads enabled, a bound cache service and a playlist, and all three
     * are hidden otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                goToCurrentItem.setVisible(sameList && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                goToCurrentItem.setVisible(false);
            }
        }
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String url = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // hasFile means a remote episode without a stored copy; download and cancel apply only
            // to those, and delete only to remote episodes that are stored.
            boolean hasFile = (item != null && (item.isRemote() && !audioCacheService.isStored(url)));
            if (downloadItem != null) {
                downloadItem.setVisible(hasFile && canDownload(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(hasFile && isQueuedOrDownloading(url));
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

    /**
     * Saves the shown index under "Track", the key onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Non-null exactly while registered, from onStart until onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * The order matters: the playlist is loaded and the episode shown before the services bind, so
     * the connection callbacks find the playlist and trackIndex ready. The play mode is re-read
     * from preferences on every start. The receivers are registered after binding, and
     * setupSeekBar runs last but does nothing until the player is bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast35604_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            int newIndex = trackIndex;
            if (trackIndex != -1) {
                newIndex = trackIndex;
                showTrack(newIndex);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newIndex != -1) {
                        showTrack(newIndex);
                    }
                }
            }
        }
        sourceType = PodcastPreferences.getPlayMode(this);
        // The player is only bound here, not started; startPlayback starts it when the user plays
        // something.
        if (!serviceBound) {
            if (!playerBindPending) {
                playerBindPending = true;
                Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            if (!cacheBindPending) {
                cacheBindPending = true;
                // The cache service is both started and bound, with BIND_IMPORTANT, so it is
                // running before the connection selects and loads its files.
                Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                startService(intent);
                bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
            }
        } else if (audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast35604_cache.dat");
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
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
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        setupSeekBar();
    }

    /**
     * The cache is asked to save while its reference is still set, because the reference is nulled
     * a few steps later. Clearing the pending flags lets the next onStart bind again, and clearing
     * statusText and seekBar makes the next calls find the views afresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            playerBindPending = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void setContentView() {
        // Sets the episode layout that contains the controls stub, the texts and the ad container
        // used in onCreate.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Listens for cache broadcasts. LOADED for either cache file refreshes the menu; the other
     * actions act only on the shown episode's URI to update the status line, the download bar and
     * the menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast35604_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        updateStatusText(CacheItem.CacheState.DOWNLOADED);
                        if (url != null) {
                            if (audioCacheService != null && playlist != null) {
                                // When the player is on this episode, the download completes at
                                // the live position: playing at 120000 stores 120000 together with
                                // DOWNLOADED; otherwise only the status is set.
                                int seekPos = -1;
                                if (isCurrentPlaying()) {
                                    seekPos = audioService.getPosition();
                                }
                                if (seekPos != -1) {
                                    audioCacheService.setProgressWithStatus(url, seekPos, CacheItem.CacheState.DOWNLOADED);
                                } else {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusText(context.getString(R.string.status_deleted));
                        if (uiHandler != null) {
                            // The "deleted" text stays for 4500 ms, after which the status reverts
                            // to the player's playing or paused state, or to the cache's state for
                            // the file, and the menu is refreshed.
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        final Toast toast = Toast.makeText(Podcast35604_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String error = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, error));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the URI in the FILE extra rather than FROM_URI, and STATUS
                // must name a CacheState constant or valueOf throws.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String statusString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
                        if (statusString != null) {
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                            updateStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete items outside the menu callbacks, as when
     * broadcasts arrive, and invalidates the menu only when a visibility actually changed. Without
     * the cache service or a playlist all three are hidden. The cancel item uses isDownloading
     * here, unlike the isQueuedOrDownloading test in onPrepareOptionsMenu.
     */
    private void updateMenuItems() {
        boolean needsInvalidate = false;

        if (audioCacheService != null && playlist != null) {
            String url = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean hasFile = item != null && item.isRemote() && !audioCacheService.isStored(url);
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = (hasFile && canDownload(url));
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    needsInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = (hasFile && isDownloading(url));
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    needsInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = (item != null && item.isRemote() && audioCacheService.isStored(getCurrentFile()));
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    needsInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsInvalidate = true;
            }
        }
        if (needsInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }
}
