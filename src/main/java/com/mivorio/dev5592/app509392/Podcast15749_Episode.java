/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, rewind or delete it. The screen binds to AudioService for playback and to
 * AudioCacheService for stored files and saved positions. It keeps its seek bar, time labels,
 * status text and menus in step with both, through the bound objects and through three local
 * broadcast receivers. showTrack loads an item by index, paints its details and then calls
 * syncWithService. Button and menu actions go to the bound services, or go out as start intents
 * when a service is unbound. onStart binds and registers everything and onStop saves the cache,
 * unbinds and unregisters, so the service references are only live between those two calls.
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

public class Podcast15749_Episode extends MivorioActivity {
    /**
     * Context menu item ids; onCreateContextMenu adds them and onContextItemSelected switches on
     * these values.
     */
    private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ID_DOWNLOAD = 12;
    private static final int MENU_ID_CANCEL = 13;
    private static final int MENU_ID_STREAM = 14;
    private static final int MENU_ID_PLAY = 15;
    private static final int MENU_ID_PAUSE = 16;
    private static final int MENU_ID_STOP = 17;
    private static final int MENU_ID_REWIND = 18;
    private static final int MENU_ID_DELETE_FILE = 19;

    /**
     * Shared by every instance. When false, the context menu offers no download entries and
     * onPrepareOptionsMenu hides the download, cancel and delete items.
     */
    private static boolean downloadsEnabled = true;

    /**
     * -1 means not yet resolved. onCreate fills it once from AppUtils.getActivityIndex, and
     * showTrack passes it to the analytics name lookup.
     */
    int themeResId = -1;

    /**
     * Playlist whose items this screen shows. It is replaced by the service's own playlist object
     * when both describe the same list.
     */
    private Playlist playlist;
    /**
     * Index of the episode on screen, -1 until showTrack accepts an index. It is saved under
     * "Track" across recreation.
     */
    private int trackIndex = -1;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    private boolean showShareOption = true;

    private TextView statusText;

    private ProgressBar downloadProgress;
    private TextView currentTimeText;
    private TextView totalTimeText;

    private View buttonsView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Default used until onStart reads the user's choice from PodcastPreferences. The play button
     * and the Play context item pass it to startPlayback.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Created on the main thread with the activity, so the delayed status restore after a delete
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();

    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Color for the control icons and text labels. applyToolbarColor overwrites it from the swatch
     * or from the theme.
     */
    private int toolbarTintColor = 0xDFFFFFFF;

    /**
     * Looks the seek bar up lazily because onStop clears the field. Returns null when the layout
     * has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Asks the cache service for the key's state and falls back to defaultState when there is no
     * bound service or the state is NONE. For example, with default PLAYING and a cache state of
     * DOWNLOADED, DOWNLOADED is shown. With the service unbound, PLAYING is shown.
     */
    private CacheItem.CacheState resolveCacheState(String key, CacheItem.CacheState defaultState) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(key);
        }
        if (cacheState == CacheItem.CacheState.NONE)
            return defaultState;
        else
            return cacheState;
    }

    /**
     * A swatchTextColor of -1 means no swatch color, so the tint comes from the contrast color of
     * the theme's toolbar color. If the theme has no toolbar_theme attribute, the previous tint is
     * kept. Every view lookup is null-checked, so it also works before the controls stub is
     * inflated.
     */
    private void applyToolbarColor(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                int themeResId = ThemeUtils.getThemeColor(this, themeAttr);
                int primaryColor = ThemeUtils.getContrastColor(themeResId);
                toolbarTintColor = primaryColor;
            }
        }
        else {
            toolbarTintColor = swatchTextColor;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the tint.
            playView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView ctime = (TextView) findViewById(R.id.time_current);
        if (ctime != null)
            ctime.setTextColor(toolbarTintColor);

        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null)
            status.setTextColor(toolbarTintColor);

        TextView ttime = (TextView) findViewById(R.id.time_total);
        if (ttime != null)
            ttime.setTextColor(toolbarTintColor);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(toolbarTintColor);

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null)
            dateTextView.setTextColor(toolbarTintColor);
    }

    /**
     * Sends a pause only when the service holds this track. It is set on the pause button and,
     * while playing, on the buttons container.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Returns the seek bar's current progress, which becomes the SEEK_TO start point of a play
     * request. Returns 0 when the view is missing.
     */
    private int getSeekPosition() {
        int seek = 0;
        if (getSeekBar() != null) {
            seek = seekBar.getProgress();
        }
        return seek;
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    private AudioService audioService;
    /**
     * serviceConnected is true only between onServiceConnected and an unbind or disconnect.
     * audioBindPending stops onStart and startAudioService from binding a second time while a bind
     * is in flight.
     */
    private boolean serviceConnected;
    private boolean audioBindPending;

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Starting the service lets it outlive this screen's unbind, while the bind gives a direct
     * reference. When already bound, the seek bar is refreshed at once; otherwise
     * onServiceConnected refreshes it.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            audioBindPending = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Shows exactly one of play or pause: playing true hides play and shows pause. The buttons
     * container's click listener swaps as well, so tapping anywhere in it pauses while playing and
     * plays otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * True when the playlist's current index equals the shown index. updateGotoTrackItem uses the
     * negation to offer a jump to the playing track.
     */
    private boolean isAtCurrentTrack()
    {
        if (playlist != null && playlist.getCurrentIndex() == trackIndex)
            return true;
        return false;
    }

    /**
     * Empty or null names never match, so the empty string getCurrentFile returns when there is no
     * item can't be taken for the current file.
     */
    private boolean isCurrentItem(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
            return true;
        return false;
    }

    /**
     * Requires the service to hold the same playlist and sit on the same index. isPlaylistActive
     * checks the playlist only.
     */
    private boolean isPlayingCurrentTrack()
    {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
            return true;
        return false;
    }

    private boolean isPlaylistActive()
    {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            return true;
        return false;
    }

    /**
     * Counts only DOWNLOADING, while isQueuedOrDownloading also accepts QUEUED. Both return false
     * while the cache service is unbound.
     */
    private boolean isDownloading(String fileName)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState state = audioCacheService.getStatus(fileName);
        if (state == CacheItem.CacheState.DOWNLOADING)
            return true;

        return false;
    }

    private boolean isQueuedOrDownloading(String fileName)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState state = audioCacheService.getStatus(fileName);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            return true;

        return false;
    }

    /**
     * Redraws the controls and status from the bound service's state and is called at the end of
     * showTrack. Does nothing while unbound.
     */
    private void syncWithService()
    {
        // As in the receiver, a service on another track gives the idle look.
        if (audioService != null && !isPlayingCurrentTrack()) {
            updatePlayPauseButtons(false);
            startBlink();
            return;
        }
        if (audioService != null) {
            // From here on the service is on this track, so the buttons follow its playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            return;
        }

        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            // Refreshing the seek bar also schedules the one-second progress loop while playing.
            updateSeekBar();
            startBlink();

            CacheItem.CacheState defaultState = CacheItem.CacheState.PLAYING;
            // Shows a cache state such as DOWNLOADED or STREAMING when the cache knows one, and
            // PLAYING otherwise.
            CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), defaultState);

            showCacheState(cacheState);
        }
        else if (state == AudioService.PlaybackState.Paused) {
            // Stopping the blink leaves the paused time shown steadily.
            stopBlink();

            CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
            showCacheState(cacheState);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            // A stopped track shows its start. The status clears unless the cache holds a non-NONE
            // state other than STOPPED or READY.
            resetProgress();
            startBlink();

            CacheItem.CacheState cacheState = CacheItem.CacheState.STOPPED;
            cacheState = resolveCacheState(getCurrentFile(), cacheState);

            showCacheState(cacheState);
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();

            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(trackIndex);
                if (playlistItem != null &&
                        playlistItem.isRemote() &&
                        (audioCacheService == null || !audioCacheService.isStored(playlistItem.uri))) {
                    // Buffering text appears only for a remote item with no stored copy.
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Reads the seek bar fresh on each call. When the service has this track prepared, the max,
     * the position and both time labels come from the service. Otherwise the position comes from
     * the cache's saved progress for the item. Last, it installs the drag listener and sets the
     * buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean playListsMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean tracksMatch = playListsMatch && audioService.trackIndex == trackIndex;

        if (audioService.isPrepared() && tracksMatch) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            // A position of zero or less shows as 0:00.
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            // A duration of zero or less shows 0:00.
            setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");

            if (audioService.isPlaying()) {
                // Starts the progressRunnable loop that keeps the bar moving while playback runs.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
        else {
            // Use the cached position when this track isn't loaded in the service
            AudioItem playlistItem = null;
            if (playlist != null)
                playlistItem = playlist.getItem(trackIndex);
            if (audioCacheService != null && playlistItem != null) {
                int position = audioCacheService.getProgress(playlistItem.uri);
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else {
                // Without a cache service or an item, only the bar resets and the time labels keep
                // their text.
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the setProgress calls this class makes itself.
                if (fromUser && audioService != null) {
                    boolean playListsMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean tracksMatch = playListsMatch && audioService.trackIndex == trackIndex;
                    // Seeks the service only when it plays this track. Otherwise the drag only
                    // moves the saved start point for the next play.
                    if (tracksMatch)
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                    if (audioCacheService != null) {
                        // The saved position is read back by restoreCachedProgress and
                        // updateSeekBar when this track is not loaded in the service.
                        audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Same test as tracksMatch above, combined with the service's playing flag.
        boolean playing = audioService.isPlaying() && playListsMatch && audioService.trackIndex == trackIndex;
        updatePlayPauseButtons(playing);
    }

    /**
     * STOPPED and READY clear the status line. Every other state, including NONE, shows the label
     * the enum returns.
     */
    private void showCacheState(CacheItem.CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(cacheState.getLabel(this));
        }
    }

    /**
     * Moves the bar and the current time back to zero. Used when the service reports Stopped or
     * leaves this track.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Marks the file PAUSED in the cache and sends a PAUSE action to the service. Nothing happens
     * when the service holds another playlist or another track.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent audioIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(audioIntent);
        }
    }

    /**
     * Plays or fetches the shown episode, depending on where its audio is and on playerType. It
     * needs a valid trackIndex; with an invalid one nothing happens.
     */
    private void startPlayback(PlayerType playerType)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Hands this playlist to the bound service before any play intent is sent. The
                // same value 2 goes into the PLAYER_TYPE extra, and the broadcast receiver and
                // onServiceConnected check for that value.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem playlistItem = playlist.getItem(trackIndex);
            if (playlistItem != null) {
                // Branch order: local, completed or live-stream items play directly. Other
                // non-downloadable items end here. Without the cache service the user gets a toast.
                // A stored file plays from the cache. STREAM mode plays the remote file. Any other
                // case starts a download with autoplay.
                if (playlistItem.isLocalFile() || playlistItem.isDownloaded() || playlistItem.isLiveStream()) {
                    Intent audioIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                    // The bar's current position becomes the start point and is also stored in the
                    // cache, so a bar dragged while stopped decides where playback begins.
                    int seek = getSeekPosition();
                    audioIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seek);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlistItem.uri, seek);

                    CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                    showCacheState(cacheState);

                    // startAudioService starts the service and, if needed, binds it.
                    startAudioService(audioIntent);
                }
                else if (playlistItem.isLiveStream() || !playlistItem.isRemote()) {
                }
                else if (audioCacheService != null) {
                    if (audioCacheService.isStored(playlistItem.uri)) {
                        Intent audioIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                        int seek = getSeekPosition();
                        audioIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seek);
                        audioCacheService.setProgress(playlistItem.uri, seek);

                        CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                        if (audioService != null) {
                            // Shows STREAMING instead when the service is already streaming this
                            // same file.
                            if (isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                cacheState = CacheItem.CacheState.STREAMING;
                        }
                        showCacheState(cacheState);

                        startAudioService(audioIntent);
                    }
                    else if (playerType == PlayerType.STREAM) {
                        Intent audioIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                        int seek = getSeekPosition();
                        audioIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seek);
                        audioCacheService.setProgress(playlistItem.uri, seek);

                        CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
                        if (audioService != null) {
                            // The reverse case: STREAMING becomes PLAYING when the service already
                            // plays this file locally.
                            if (isCurrentItem(audioService.getCurrentItem().uri) && audioService.isLocalPlayback())
                                cacheState = CacheItem.CacheState.PLAYING;
                        }
                        showCacheState(cacheState);

                        startAudioService(audioIntent);
                    }
                    else if (canDownload(playlistItem.uri)) {
                        String fileName = playlistItem.uri;
                        if (fileName != null && fileName.length() > 0) {
                            if (StorageUtils.isStorageAvailable()) {
                                // The start point is written to the cache before the download
                                // request.
                                audioCacheService.setProgress(playlistItem.uri, getSeekPosition());
                                // startDownload returns false when it couldn't begin, and that
                                // case gets a toast.
                                if (!audioCacheService.startDownload(fileName, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Starts playback in the preferred mode and logs a play event.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast15749");
        }
    }

    /**
     * Uri of the shown item, or an empty string when there is no playlist or item. Cache keys and
     * broadcast matching use this value.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem playlistItem = playlist.getItem(trackIndex);
            if (playlistItem != null)
                return playlistItem.uri;
        }
        return "";
    }

    /**
     * Skips ids already present, so an id can be offered from more than one branch without
     * appearing twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, 0, titleId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, view, contextMenuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null)
            return;

        AudioItem playlistItem = playlist.getItem(trackIndex);
        // Remote items not yet stored get download, cancel and stream choices. Stored or local
        // items fall to the play branch below.
        if (playlistItem != null && playlistItem.isRemote() && !audioCacheService.isStored(getCurrentFile())) {
            if (downloadsEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, Podcast15749_Episode.MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, Podcast15749_Episode.MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, Podcast15749_Episode.MENU_ID_CANCEL, R.string.audio_context_menu_cancel_download);
            }

            String fileName = getCurrentFile();
            if (audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getStatus(fileName);
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused.
                if (state != CacheItem.CacheState.STREAMING &&
                        state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED &&
                        state != CacheItem.CacheState.PLAYING &&
                        state != CacheItem.CacheState.PAUSED) {
                    addMenuItem(menu, Podcast15749_Episode.MENU_ID_STREAM, R.string.audio_context_menu_stream);
                }
            }

            // isPlayingCurrentTrack being true means audioService is non-null in this call.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, Podcast15749_Episode.MENU_ID_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, Podcast15749_Episode.MENU_ID_STOP, R.string.audio_context_menu_stop);
            }
        }
        else {
            // With no service, isPlayingCurrentTrack is false, so the condition short-circuits and
            // Play is added without touching audioService.
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, Podcast15749_Episode.MENU_ID_PLAY, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, Podcast15749_Episode.MENU_ID_PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, Podcast15749_Episode.MENU_ID_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, Podcast15749_Episode.MENU_ID_STOP, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind appears only once the bar has moved past zero.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, Podcast15749_Episode.MENU_ID_REWIND, R.string.audio_context_menu_rewind);
        }

        // Delete appears whenever the file is stored, whichever branch ran above.
        if (audioCacheService.isStored(getCurrentFile())) {
            addMenuItem(menu, Podcast15749_Episode.MENU_ID_DELETE_FILE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId()) {
            case Podcast15749_Episode.MENU_ID_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                }
                else {
                    // When the cache service is unbound, the request goes out as a start intent
                    // carrying the uri and an autoplay flag instead of a direct call.
                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            case Podcast15749_Episode.MENU_ID_CANCEL:
                if (audioCacheService != null) {
                    // Cancel needs the bound service; while unbound it does nothing.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case Podcast15749_Episode.MENU_ID_DELETE_FILE:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                }
                else {
                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    startService(cacheIntent);
                }
                return true;
            case Podcast15749_Episode.MENU_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        // PendingIntent matching includes the request code, so a fresh code from
                        // RequestCodes.next keeps this intent apart from other play intents that
                        // are otherwise equal.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast15749.createPlayPendingIntent(this, playlist, trackIndex, playlistItem.title, requestCode);
                        if (audioCacheService != null) {
                            // The PendingIntent goes with the download request. In the unbound
                            // case it is sent as the AUTOPLAY_INTENT extra next to AUTOPLAY true.
                            audioCacheService.downloadFile(getCurrentFile(), false, true, pendingIntent);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                            cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }
                        break;
                    }
                }
                // Reached when there is no playlist or item; it returns without logging.
                return true;
            case Podcast15749_Episode.MENU_ID_STREAM:
                startPlayback(PlayerType.STREAM);
                break;
            case Podcast15749_Episode.MENU_ID_PLAY:
                startPlayback(playMode);
                break;
            case Podcast15749_Episode.MENU_ID_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case Podcast15749_Episode.MENU_ID_STOP:
                // STOP is sent while the service holds this playlist, even if it is playing
                // another track of it.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case Podcast15749_Episode.MENU_ID_REWIND:
                if (isPlaylistActive()) {
                    // Rewinds whatever the service plays in this playlist and zeroes the saved
                    // progress of the playlist's current item, which may differ from the shown
                    // one. The bar moves only if it shows that same track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }

        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast15749");

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15749_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // With View.NO_ID, the root of episode_controls keeps its own id instead of taking one
            // from the stub.
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View layout = viewStub.inflate();
            if (layout == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering each control for context menus makes a long press open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (themeResId == -1) {
            // Computed once per instance; the -1 check keeps a value that is already set.
            themeResId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast15749");
        }

        Bundle bundle;
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
            // Restores the index saved in onSaveInstanceState.
            trackIndex = bundle.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast15749_PlaylistManager.getCurrentPlaylist();
                showTrack(intentTrackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the tint from the theme until onToolbarSwatchReady supplies a swatch color.
        applyToolbarColor(-1);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast15749_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentTrackIndex != -1) {
                showTrack(intentTrackIndex);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);

            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null)
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item stays in the action bar with its icon; otherwise it is
        // removed from the menu.
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * A file can be downloaded unless the cache reports it queued, downloading, downloaded or
     * playing; any other state allows it. Returns false whenever the cache service is unbound.
     */
    private boolean canDownload(String fileName) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState state = audioCacheService.getStatus(fileName);
        if (state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING ||
                state == CacheItem.CacheState.DOWNLOADED ||
                state == CacheItem.CacheState.PLAYING) {
            return false;
        }

        return true;
    }

    /**
     * Brings download, cancel and delete visibility in line with the cache. It asks for a menu
     * rebuild only when one of them actually changed, and this check matters because progress
     * broadcasts call this method repeatedly.
     */
    private void updateDownloadMenuItems() {
        // A local copy of the field, read once for the whole method.
        AudioCacheService audioCacheService = this.audioCacheService;
        boolean doInvalidateMenu = false;
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                doInvalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                doInvalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                doInvalidateMenu = true;
            }
        }
        else {
            String fileName = getCurrentFile();
            boolean isDownloadable = false;
            AudioItem playlistItem = playlist.getItem(trackIndex);
            // Download and cancel need a remote item with no stored copy.
            if (playlistItem != null && playlistItem.isRemote() && !audioCacheService.isStored(fileName)) {
                isDownloadable = true;
            }
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean b = isDownloadable && canDownload(fileName);
                if (visible != b) {
                    downloadItem.setVisible(b);
                    doInvalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Here cancel follows DOWNLOADING only; onPrepareOptionsMenu also shows it for
                // QUEUED.
                boolean b = isDownloadable && isDownloading(fileName);
                if (visible != b) {
                    cancelDownloadItem.setVisible(b);
                    doInvalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete follows the stored copy of a remote item.
                boolean b = playlistItem != null && playlistItem.isRemote() && audioCacheService.isStored(getCurrentFile());
                if (visible != b) {
                    deleteItem.setVisible(b);
                    doInvalidateMenu = true;
                }
            }
        }

        if (doInvalidateMenu)
            supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playbackActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // Go-to-track shows only when the service holds this playlist, a current index
                // exists and it differs from the shown index.
                gotoTrackItem.setVisible(playbackActive && index != -1 && index != trackIndex);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String fileName = getCurrentFile();
            boolean isDownloadable = false;
            AudioItem playlistItem = playlist.getItem(trackIndex);
            if (playlistItem != null && playlistItem.isRemote() && !audioCacheService.isStored(fileName)) {
                isDownloadable = true;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(fileName));
            }
            if (cancelDownloadItem != null) {
                // Cancel is shown while the file is queued as well as while it is downloading.
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                boolean b = playlistItem != null && playlistItem.isRemote() && audioCacheService.isStored(getCurrentFile());
                deleteItem.setVisible(b);
            }
        }
        else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                }
                else {
                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(cacheIntent);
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
                }
                else {
                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    startService(cacheIntent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps the screen to the playlist's current index; an index of -1 gets a
                    // toast.
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.share:
                // Builds the share text from the title, an optional bracketed list of artist,
                // album and short date, then a space and the uri. For example, title T, artist A
                // and album B with no date give "T (A, B) " followed by the uri. Without a
                // playlist, the activity title is shared.
                String title = "";
                String fullTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        title = playlistItem.title;
                        String artist = playlistItem.artist;
                        String album = playlistItem.album;
                        String dateString = playlistItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateString != null && dateString.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            Date date;
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum)
                                    title += ", " + album;
                                if (hasDate) {
                                    // A date that DateParser can't read is left out of the list.
                                    date = DateParser.parse(dateString);
                                    if (date != null)
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    date = DateParser.parse(dateString);
                                    if (date != null)
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasDate) {
                                date = DateParser.parse(dateString);
                                if (date != null)
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            title += ")";
                        }
                        title += " ";
                        title += playlistItem.uri;
                    }
                    fullTitle = title;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text goes through the listening_to string resource and out as a plain-text
                // ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, fullTitle));
                startActivity(intent);
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    // Same rewind as the context menu: the service seeks to 0, the saved progress
                    // of the playlist's current item becomes 0, and the bar moves only if it shows
                    // that track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent audioIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The time view is looked up on first use and kept. startBlink checks this field, so blinking
     * starts only after a time has been set once.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(time);
    }

    /**
     * Writes raw text into the status line, bypassing the STOPPED and READY blanking in
     * showCacheState.
     */
    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }

    private AudioCacheService audioCacheService;
    /**
     * cacheBound and cacheBindPending mirror serviceConnected and audioBindPending for the cache
     * service.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;

    private AudioCacheServiceReceiver audioCacheReceiver;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Takes the service from the binder, selects and loads the two cache files, then paints
        // the shown item's cache state. Saved progress is restored only when the audio service is
        // not on this track; otherwise updateSeekBar shows the live position.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The reference can yield null, which is checked before any use below.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // selectFile comes before loadCache here and in onStart. A LOADED broadcast for
                // either name refreshes the menu items.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadCache("Podcast15749_cache.dat");
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        updateCacheStatus(playlistItem.uri);
                        boolean playListsMatch = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean tracksMatch = playListsMatch && audioService.trackIndex == trackIndex;
                        if (!tracksMatch)
                            restoreCachedProgress(playlistItem.uri);
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        // Only clears the reference. The flags that allow a new bind are reset in onStop.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Stores the service and settles which playlist both sides use. A null service returns
        // before serviceConnected is set.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null)
                return;
            serviceConnected = true;
            updateSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean activate = false;
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // For the same playlist, the screen takes the service's object, so both sides
                    // share one instance and its current index.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    }
                    else if (servicePlaylist.state == AudioService.PlaybackState.Preparing ||
                            servicePlaylist.state == AudioService.PlaybackState.Playing ||
                            servicePlaylist.state == AudioService.PlaybackState.Paused) {
                    }
                    else {
                        // The service holds another playlist but is not preparing, playing or
                        // paused in it, so this screen's playlist takes over.
                        activate = true;
                    }
                }
                else {
                    // An empty or missing service playlist is replaced by this one.
                    activate = true;
                }
                if (activate) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the service is paused on this same item, the time stays shown steadily
                    // instead of blinking.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem()))
                            stopBlink();
                    }
                }
            }
            else {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without a playlist of its own, the screen adopts the service's playlist. This
                // happens only when the player type is 2 and that playlist names this activity's
                // class, fully or by fragment. It then shows that playlist's current track.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className2 = Podcast15749_Episode.this.getClass().getName();
                    if (className2.equals(servicePlaylist.activityClassName) || className2.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            serviceConnected = false;
            audioService = null;
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast15749_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1)
                showTrack(trackIndex);
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1)
                        showTrack(intentTrackIndex);
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, not started; startAudioService starts it when
        // playback begins.
        if (!serviceConnected && !audioBindPending) {
            audioBindPending = true;
            Intent audioIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // The cache service is started as well as bound, and BIND_IMPORTANT marks the binding
            // as important to this client.
            bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast15749_cache.dat");
        }
        // Receivers are registered once per onStart. onStop unregisters them and clears the
        // fields, so this runs again on the next start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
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
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Shows the position from whatever is bound at this point. The connection callbacks update
        // it again once binding finishes.
        updateSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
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
    public void onStop() {
        super.onStop();

        // Called before the reference is cleared, so it gets whatever service is bound, possibly
        // null.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (serviceConnected) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cleared so the views are looked up again after the screen restarts.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so it no longer toggles the time view once the screen is gone.
        super.onDestroy();
        stopBlink();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same layout that onCreate uses.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Applies broadcasts from the audio service to this screen, matching them against the shown
     * track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
                // Reacts only to type 2 players whose current item is the shown track. Any other
                // state change resets the screen to the idle look.
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must be the name of a PlaybackState constant; valueOf throws
                    // for any other string.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                    CacheItem.CacheState cacheState = null;
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();

                        cacheState = CacheItem.CacheState.PLAYING;
                        // As in syncWithService, a known cache state wins over PLAYING.
                        cacheState = resolveCacheState(getCurrentFile(), cacheState);
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlink();

                        cacheState = CacheItem.CacheState.PAUSED;
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();

                        cacheState = CacheItem.CacheState.STOPPED;
                        cacheState = resolveCacheState(getCurrentFile(), cacheState);
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlink();

                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null &&
                                    playlistItem.isRemote() &&
                                    (audioCacheService == null || !audioCacheService.isStored(playlistItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    if (cacheState != null)
                        showCacheState(cacheState);

                    playbackState = AudioService.PlaybackState.valueOf(state);
                    // A new play may be on another index, so the go-to item is refreshed.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts carry the file under FILE. Only the shown file moves the
                // bar, and its progress is saved to the cache each time.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                if (isCurrentItem(fromUri)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fromUri, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when it plays this playlist and the
                // index differs from the shown one.
                if (index != trackIndex && isPlaylistActive()) {
                    showTrack(index);
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // Errors are shown only while the service is bound.
                    showCacheState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Applies cache service broadcasts that concern the shown file, refreshing status text, the
     * download bar and the menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                // Both cache file names are accepted because onServiceConnected and onStart load
                // both.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast15749_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    // Downloaded and already-cached both count as DOWNLOADED.
                    CacheItem.CacheState state = CacheItem.CacheState.DOWNLOADED;
                    showCacheState(state);

                    if (audioCacheService != null && playlist != null) {
                        int position = -1;
                        // When the service plays this track, its live position is saved along with
                        // the status; otherwise only the status changes. For example, at position
                        // 5000 the cache receives 5000 and DOWNLOADED in one call.
                        if (isPlayingCurrentTrack())
                            position = audioService.getPosition();
                        if (position != -1)
                            audioCacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                        else
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // The deleted message stays until the delayed task below replaces it 4500
                        // ms later, unless another update writes the status first.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null)
                        {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Picks PLAYING or PAUSED from the audio service first, then
                                    // the cache's own state. With neither service bound, only the
                                    // menu items are refreshed.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                                            showCacheState(cacheState);
                                        }
                                        else if (audioService.isPaused()) {
                                            CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
                                            showCacheState(cacheState);
                                        }
                                        else if (audioCacheService != null) {
                                            CacheItem.CacheState state = audioCacheService.getStatus(getCurrentFile());
                                            showCacheState(state);
                                        }
                                    }
                                    else if (audioCacheService != null) {
                                        CacheItem.CacheState state = audioCacheService.getStatus(getCurrentFile());
                                        showCacheState(state);
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast15749_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        CacheItem.CacheState state = CacheItem.CacheState.CANCELLED;
                        showCacheState(state);
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            CacheItem.CacheState state = CacheItem.CacheState.ERROR;
                            showCacheState(state);
                        }

                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes name the file under FILE, not FROM_URI.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String stateValue = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
                        if (stateValue != null) {
                            // STATUS must name a CacheState constant; valueOf throws for any other
                            // value.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateValue);
                            showCacheState(state);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes the bar once a second from the service. It runs while the service is playing or
     * paused but reposts only while playing, so a pause ends the loop after one update. Tracks
     * other than the shown one leave the bar alone.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean playListsMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean tracksMatch = playListsMatch && audioService.trackIndex == trackIndex;
                if (tracksMatch) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Makes index the shown episode and repaints the title, the position in the list, the date,
     * the description, the cache status, the duration and the saved progress. It then syncs the
     * menus and controls with the services. An index with no item in the playlist leaves
     * everything unchanged.
     */
    private void showTrack(int index) {
        if (playlist == null)
            return;
        AudioItem playlistItem = playlist.getItem(index);
        if (playlistItem == null)
            return;

        trackIndex = index;
        String trackTitle = playlistItem.title;
        String trackDescription = playlistItem.description;
        String dateString = "";
        if (playlistItem.date != null && playlistItem.date.length() > 0) {
            Date pubDate = DateParser.parse(playlistItem.date);
            Date now = new Date();
            if (pubDate != null) {
                // A publish date becomes a relative span with minute resolution and abbreviated
                // months. A date DateParser can't read is shown as the raw string.
                CharSequence relativeTimeSpanString = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
                dateString = relativeTimeSpanString.toString();
            }
            else {
                dateString = playlistItem.date;
            }
        }

        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(trackTitle);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Positions are shown 1-based: index 0 in a list of 12 passes 1 and 12 to x_of_y.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (trackTextView != null)
                trackTextView.setVisibility(View.GONE);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateString != null && dateString.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(dateString);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (dateTextView != null)
                dateTextView.setVisibility(View.GONE);
        }
        TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        if (descriptionTextView != null)
            descriptionTextView.setText(trackDescription != null ? trackDescription : getString(R.string.no_description));

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        String artistText = "";
        if (artistText != null && artistText.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
                artistTextView.setText(artistText);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistTextView != null)
                artistTextView.setVisibility(View.GONE);
        }

        updateCacheStatus(playlistItem.uri);
        // The download bar stays visible only while the file is downloading.
        if (getCacheState(playlistItem.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        // The item's duration is multiplied by 1000 for the bar's maximum, so 90 gives a max of
        // 90000. A duration of 0 keeps the previous maximum and total.
        if (playlistItem.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(playlistItem.duration));
            if (getSeekBar() != null)
                seekBar.setMax(playlistItem.duration * 1000);
        }
        // The saved position is applied here. If the service is playing this track,
        // syncWithService then calls updateSeekBar, which takes the live position instead.
        restoreCachedProgress(playlistItem.uri);

        updateGotoTrackItem();
        updateDownloadMenuItems();

        syncWithService();

        getActivityTitleForAnalytics();
        // The analytics category includes the activity name looked up with themeResId.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, themeResId) + ")", "Show Track", trackTitle);
    }

    private void updateGotoTrackItem() {// Update gotoTrackItem menu item
        if (gotoTrackItem != null) {
            boolean isShown = gotoTrackItem.isVisible();
            boolean isShownNew = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    !isAtCurrentTrack();
            if (isShown != isShownNew) {
                gotoTrackItem.setVisible(isShownNew);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Without a bound cache service, the status line is left as it is.
     */
    private void updateCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(fromUri);
            showCacheState(state);
        }
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheState(String fromUri) {
        if (audioCacheService != null)
            return audioCacheService.getStatus(fromUri);
        return CacheItem.CacheState.NONE;
    }

    /**
     * A zero or missing cached position shows the start of the track.
     */
    private void restoreCachedProgress(String fromUri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(fromUri);
            if (getSeekBar() != null) {
                seekBar.setProgress(position > 0 ? position : 0);
                setCurrentTime(position > 0 ? TimeFormatter.format(position) : "0:00");
            }
        }
    }

    /**
     * Caches the progress bar view on first lookup and hides it.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Follows file downloader broadcasts for the shown file: byte progress, cancel and error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long progress = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
                        // With a known total, the status shows both sizes and the bar is scaled. A
                        // total of 0 shows only the bytes received so far.
                        if (max > 0) {
                            String status = TimeFormatter.formatProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(status);

                            // Both byte counts pass through TimeFormatter.toProgressUnits before
                            // reaching the int-based ProgressBar.
                            int scaledProgress = TimeFormatter.toProgressUnits(progress);
                            int scaledMax = TimeFormatter.toProgressUnits(max);

                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(scaledMax);
                                downloadProgress.setProgress(scaledProgress);
                                // The bar hides once the scaled progress reaches the scaled max.
                                downloadProgress.setVisibility(scaledProgress < scaledMax ? View.VISIBLE : View.GONE);
                            }
                        }
                        else {
                            String status = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(status);
                        }
                        // Each progress update also rechecks the menu items;
                        // updateDownloadMenuItems rebuilds the menu only when a visibility
                        // changed.
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        CacheItem.CacheState state = CacheItem.CacheState.CANCELLED;
                        showCacheState(state);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            CacheItem.CacheState state = CacheItem.CacheState.ERROR;
                            showCacheState(state);
                        }

                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Needs both the timer and the time view, so nothing blinks until setCurrentTime has cached
     * the view. The view is made visible when the blink starts.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    private boolean timeVisible;

    /**
     * Each tick flips the time view: the first tick after construction hides it, the next shows
     * it, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            // Toggle visibility
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15749_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A single instance shared by all screens of this class.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is allowed when themeHelper reports the parent reachable for "material".
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
