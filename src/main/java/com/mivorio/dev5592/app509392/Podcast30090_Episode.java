/*
 * Shows one podcast episode from a playlist and drives its playback, download and cache state. The
 * activity binds to AudioService, which plays tracks, and to AudioCacheService, which downloads
 * files and keeps a status and a saved position for each file. Both bindings and three local
 * broadcast receivers live from onStart to onStop. User actions become PLAY, PAUSE, STOP, DOWNLOAD
 * and DELETE requests, sent as intents or as direct calls on a bound service, and the services'
 * broadcasts flow back through the receivers into the seek bar, play/pause buttons, status text
 * and menus. Most decisions hinge on whether the service holds the same playlist and the same
 * trackIndex as this screen.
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
 * The shown episode is item trackIndex of playlist, and most helpers read both fields, so
 * trackIndex must be set before the views are filled (see loadTrack). Service references and
 * receivers are non-null only between the binding and registering in onStart and the teardown in
 * onStop, so callers either check them for null or go through a helper that does.
 */
@SuppressWarnings({"PointlessBooleanExpression", "UnusedDeclaration", "ConstantConditions"})
public class Podcast30090_Episode extends MivorioActivity {
    // Static, so it is shared by every instance of this screen. When false, the context menu
    // offers no download-and-play or download entries, and onPrepareOptionsMenu hides download,
    // cancel and delete.
    private static boolean downloadEnabled = true;
    // Stays -1 until onCreate fills it from AppUtils.getActivityIndex; loadTrack passes it to
    // AppUtils.getActivityName to build the analytics category of the Show Track event.
    int shareFallbackId = -1;

    // Index of the shown episode in playlist, or -1 before any track is loaded. It survives
    // recreation through the "Track" entry written in onSaveInstanceState and read back in
    // onCreate.
    private int trackIndex = -1;
    // When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
    private boolean shareMenuEnabled = true;

    // Mode used by the play button and context item 15. onStart reloads it from PodcastPreferences
    // on every start, so this initial value only holds until then. In startPlayback, STREAM plays
    // an uncached remote item at once, while any other value queues a download first.
    private PlayerType playerType = PlayerType.STREAM;

    // Set from the binder in audioServiceConnection, and cleared in onServiceDisconnected and
    // onStop.
    private AudioService audioService;
    // audioServiceBinding is raised as soon as bindService is called, so onStart skips a second
    // bind while a connection is still pending. audioServiceBound is raised only once the service
    // object is actually in hand.
    private boolean audioServiceBound, audioServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    // cacheServiceStarted does for the cache service what audioServiceBinding does for playback:
    // it is set when the start and bind are issued and cleared in onStop.
    private boolean cacheServiceBound, cacheServiceStarted;
    // Main-thread handler, used to restore the normal status text 4500 ms after a delete
    // broadcast.
    private final Handler mainHandler = new Handler();
    // Static and shared by all instances; isParentReachable asks it whether the parent screen can
    // be reached.
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // tintColor starts at a fixed ARGB value and is replaced by applyTint. toolbarColor keeps the
    // last primary swatch color received in onToolbarSwatchReady.
    private int toolbarColor, tintColor = -536870913;
    private LocalBroadcastManager localBroadcastManager;
    // The view fields are filled lazily by findViewById in the helpers below. A null field means
    // the lookup has not run yet or the layout lacks that view, so each use checks again.
    private ImageButton playButton, pauseButton;
    private TextView currentTimeView, totalTimeView, statusText;
    // References into the options menu, captured in onCreateOptionsMenu. They stay null until the
    // menu is first built, and the visibility helpers skip any that are null.
    private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
    private SeekBar seekBar;

    // Container around the play and pause buttons; setPlayPauseVisible swaps its click listener
    // between the play and pause actions.
    private View buttonsView;
    private ProgressBar downloadProgress;

    // Can be the very object the AudioService holds, because onServiceConnected adopts the
    // service's instance when both describe the same playlist; getCurrentIndex then reflects the
    // service's position.
    private Playlist playlist;

    // Pause button handler. pausePlayback ignores the tap unless the service is on the shown
    // track.
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    // Play button handler: starts the shown track in the current playerType mode and logs a Play
    // analytics event.
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            startPlayback(playerType);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast30090");
        }
    }

    // One shared instance of each, so setPlayPauseVisible can hand the same objects to buttonsView
    // again on every state change.
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Looks the seek bar up only while the field is null and stores it, so after a non-null return
    // callers may use the seekBar field directly. Returns null if the layout has no seek bar.
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    // Prefers whatever the cache service has recorded for the file; only NONE, or a missing cache
    // service, falls back to defaultState. For example, a file marked DOWNLOADED still shows
    // DOWNLOADED while it plays, while an unknown file with default PLAYING shows PLAYING.
    private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState defaultState) {
        CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheItem.CacheState.NONE;
        if (status != CacheItem.CacheState.NONE) {
            return status;
        }
        return defaultState;
    }

    // Colors the play and pause icons and the current-time, status, total-time, track and date
    // labels with one tint. A tint of -1 asks for a theme-derived color, the contrast color of the
    // toolbar theme's color; any other value is used as given.
    private void applyTint(int tint) {
        // When the toolbar_theme attribute resolves to 0, no color is derived and tintColor keeps
        // its previous value, which is then applied again.
        if (tint == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tint = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                tintColor = tint;
            }
        } else {
            tintColor = tint;
        }

        // SRC_IN draws the tint through the icon's own alpha, so the shape stays and only its
        // color changes.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            // Assume to see on primary background
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    // startService delivers the command in the intent on every call, while bindService is only
    // needed the first time.
    private void startAudioService(Intent intent) {
        startService(intent);
        // When already bound, onServiceConnected will not fire again, so the seek bar is refreshed
        // here instead.
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    // Adds the item only when no item with that id is already present, so an id is never listed
    // twice in the menu.
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(Menu.NONE, id, Menu.NONE, title);
        }
    }

    // Connection to the playback service. On connect it reconciles this screen's playlist with the
    // one the service holds, then refreshes the seek bar, the menu and, when the service is paused
    // here, the blink timer.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // If the reference yields null the callback returns early and audioServiceBound stays
            // false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;

            updateSeekBar();

            // With a playlist of our own: hand it to an empty service, adopt the service's
            // instance if it is the same playlist, or replace the service's playlist only when
            // that one is not Preparing, Playing or Paused, so another screen's ongoing playback
            // is left alone.
            if (playlist != null) {
                Playlist p = audioService.getPlaylist();

                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // 2 is the player type this screen puts in every PLAY intent, tests in the
                    // STATE_CHANGED receiver, and requires below before adopting a service
                    // playlist.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                } else if (p.state != AudioService.PlaybackState.Preparing && p.state != AudioService.PlaybackState.Playing && p.state != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();

                // When the service is paused on the track shown here and the playlist's current
                // item matches the service's current item, the blink timer is stopped.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();

                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // Without a playlist of our own, the service's playlist is taken over and its
                // current track loaded, but only when the service holds a non-empty type-2
                // playlist that records this screen's class.
                Playlist p = audioService.getPlaylist();

                if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
                    // If either the remembered class name or partial class name are contained
                    // within us then we can assume that we match.
                    String ourClassName = Podcast30090_Episode.this.getClass().getName();

                    // Matches on the full class name, or on p.classNameFragment being contained in
                    // it.
                    if (ourClassName.equals(p.activityClassName) || ourClassName.contains(p.classNameFragment)) {
                        playlist = p;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    // Connection to the cache service. On connect it loads this screen's cache files, then shows
    // the shown track's cache status, saved position and menu items.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadCache("Podcast30090_cache.dat");

                // Nothing track-specific can be shown until a playlist exists; loadTrack refreshes
                // the same parts once one is loaded.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheState(item.uri);

                        // When the service is already on this track, the seek bar is left to the
                        // live position from updateSeekBar and progressUpdater rather than the
                        // stored one, which would move it back.
                        boolean thisTrackPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (!thisTrackPlaying) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // Toggled by each blink tick; decides whether the next tick shows or hides the current-time
    // label.
    private boolean blinkVisible;

    // Each tick of the timer flips the current-time label between visible and invisible, which
    // produces the blink.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }

            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });

    // Refreshes the seek bar and time label once a second while the service plays. It returns
    // early, and so stops rescheduling, when onStop has cleared the seekBar field, the service is
    // gone, or playback is neither playing nor paused.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused())) {
                return;
            }

            // Only the track shown here moves the bar; playback of another track keeps the loop
            // alive without touching the views.
            boolean thisTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

            if (thisTrackPlaying) {
                int position = audioService.getPosition();

                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            // Rescheduled only while playing, so pausing ends the loop; updateSeekBar starts it
            // again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    // Calls finish before the default back handling runs.
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    // STOPPED and READY clear the text; any other status shows its own label.
    private void setStatus(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    // Sizes the bar with total and hides it once progress reaches total. For example, progress 40
    // of 100 shows the bar at 40 percent, and 100 of 100 hides it.
    private void updateDownloadProgress(int progress, int total) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
        }
    }

    // Maps a broadcast playback state onto the controls. Pause shows only for Playing. Playing and
    // Stopped both run the blink timer and show the cache status or a default, Paused stops the
    // timer, and Preparing may show the buffering text.
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        setPlayPauseVisible(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();

            startBlink();

            // The cache state wins over PLAYING, so a downloading or downloaded file keeps that
            // label while it plays.
            CacheItem.CacheState status = resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING);
            setStatus(status);

        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();

            setStatus(CacheItem.CacheState.PAUSED);

        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();

            startBlink();

            CacheItem.CacheState status = resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED);

            setStatus(status);

        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();

            // Buffering text only for remote items not yet stored in the cache; a stored copy
            // keeps whatever status text was set before.
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        boolean downloaded = audioCacheService != null && audioCacheService.isStored(currentItem.uri);
                        if (!downloaded) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    // Writes a new status for a file into the cache. Does nothing unless a file name, the cache
    // service and a playlist are all present.
    private void updateCacheStatus(String fileName, CacheItem.CacheState status) {
        if (fileName != null && audioCacheService != null && playlist != null) {
            // -1 stands for a service not on this track. In that case only the status is stored,
            // not a position.
            int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
            if (position != -1) {
                audioCacheService.setProgressWithStatus(fileName, position, status);
            } else {
                audioCacheService.setStatus(fileName, status);
            }
        }
    }

    // Starts the shown track, choosing between local, cached, streamed or download-first playback.
    // Local or downloaded items and items stored in the cache play at once through a PLAY intent.
    // Other remote items stream in STREAM mode or are queued for download in any other mode. Live
    // streams and anything else that is not remote return without action.
    private void startPlayback(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // When bound, the service gets this screen's playlist even if it was playing another one,
        // so pressing play here takes over the player.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null) {
            return;
        }

        if (currentItem.isLocalFile() || currentItem.isDownloaded()) {
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            // The current seek bar position becomes the starting point, and the same value is
            // saved as the file's progress in the cache.
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(currentItem.uri, seekTo);
            }
            setStatus(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
            return;
        }

        // Live streams, and items that are neither local, downloaded nor remote, get no playback
        // here.
        if (currentItem.isLiveStream() || !currentItem.isRemote()) {
            return;
        }

        // Every remaining path needs the cache service, so without it the user sees an error
        // toast.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        boolean cached = audioCacheService.isStored(currentItem.uri);
        if (cached) {
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(currentItem.uri, seekTo);
            // STREAMING is shown when the service is already streaming this very file, otherwise
            // PLAYING.
            boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
            setStatus(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            startAudioService(intent);
        } else {
            if (playerType == PlayerType.STREAM) {
                Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(currentItem.uri, seekTo);
                // Here the choice is reversed: PLAYING when the service already plays this file
                // locally, otherwise STREAMING.
                boolean playingLocal = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback();
                setStatus(playingLocal ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                startAudioService(intent);
            } else {
                // Not STREAM mode, so the file is downloaded first. isDownloadAllowed blocks a
                // second request while the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
                boolean downloadAllowed = isDownloadAllowed(currentItem.uri);
                if (downloadAllowed) {
                    String fileName = currentItem.uri;
                    if (fileName != null && fileName.length() > 0) {
                        if (StorageUtils.isExternalStorageAvailable()) {
                            audioCacheService.setProgress(currentItem.uri, getSeekPosition());
                            // The saved position is written before the download starts. The second
                            // argument is true here, whereas the plain download actions in both
                            // menus pass false.
                            if (!audioCacheService.startDownload(fileName, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    // Shows exactly one of the play and pause buttons and points the surrounding container at the
    // matching action, so a tap on the container pauses while playing and plays otherwise.
    private void setPlayPauseVisible(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    // False without a cache service. Otherwise true for any status except QUEUED, DOWNLOADING,
    // DOWNLOADED and PLAYING, so NONE allows a download.
    private boolean isDownloadAllowed(String fileName) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(fileName);

        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    // Switches the screen to the playlist item at index and refreshes each part of it: title,
    // position in the list, date, description, cache status, duration, saved progress, menus and
    // controls. An index with no item leaves everything unchanged.
    private void loadTrack(int index) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        // Set before the views are filled, because getCurrentFileName and the other helpers read
        // trackIndex.
        trackIndex = index;

        String fullTitle = item.title;
        String description = item.description;

        // The date shows relative to now with one-minute resolution and abbreviated units and
        // months. A string DateParser cannot read is shown as given, and an empty one hides the
        // date view.
        String relativeDate = "";
        if (item.date != null && item.date.length() > 0) {
            Date formattedDate = DateParser.parse(item.date);
            Date currentDate = new Date();
            if (formattedDate != null) {
                relativeDate = DateUtils.getRelativeTimeSpanString(formattedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                relativeDate = item.date;
            }
        }

        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(fullTitle);
        }

        textView = (TextView) findViewById(R.id.track_text);

        String trackString = null;

        // Shows a 1-based position: index 0 in a 12-item playlist passes 1 and 12 to the x_of_y
        // string.
        if (trackIndex != -1 && playlist != null) {
            trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
        }

        if (trackString != null) {
            if (textView != null) {
                textView.setText(trackString);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (relativeDate != null && relativeDate.length() > 0) {
            if (textView != null) {
                textView.setText(relativeDate);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            textView.setText(description != null ? description : getString(R.string.no_description));
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistHeadingLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

        String artistNameString = "";

        if (artistNameString.length() <= 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistHeadingLine != null) {
                artistHeadingLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistHeadingLine != null) {
                artistHeadingLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artistNameString);
                artistText.setVisibility(View.VISIBLE);
            }
        }

        updateCacheState(item.uri);

        // The download bar stays only while this file is mid-download; its progress then comes
        // from PROGRESS broadcasts.
        if (getDownloadState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Item durations are in seconds and the bar works in milliseconds, so 1800 s gives a
        // maximum of 1,800,000. With no duration the previous maximum and total time stay.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Saved progress is applied first. updatePlaybackUi runs last, so when the service is
        // playing this track its live position and state override the saved value.
        restoreProgress(item.uri);

        updateGotoItem();
        updateMenuItems();
        updatePlaybackUi();

        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, shareFallbackId) + ")", "Show Track", fullTitle);
    }

    // True when the service holds this screen's playlist, whichever track it is on and whatever
    // its state.
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING;
    }

    // Compares the playlist's current index with the shown index; the service is not consulted.
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(fileName);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    // True when the service holds this playlist and its trackIndex is the shown one. The playback
    // state is not checked, so a paused or stopped service on this track also counts.
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    // Null or empty names never match; otherwise the name is compared with the shown item's uri.
    private boolean isCurrentFile(String fileName) {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName());
    }

    // NONE when the cache service is not bound.
    private CacheItem.CacheState getDownloadState(String fileName) {
        return audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheItem.CacheState.NONE;
    }

    // Acts only when the service is on the shown track. The cache is marked PAUSED first, then the
    // PAUSE command goes to the service as an intent.
    private void pausePlayback() {
        boolean thisTrackPlaying = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

        if (thisTrackPlaying) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    // Current seek bar position, or 0 when the layout has no seek bar; startPlayback uses it as
    // the starting point.
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    // Uri of the shown item, used as the key for each cache call and broadcast match. Empty when
    // there is no playlist or no item at trackIndex.
    private String getCurrentFileName() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    // Shows the cache's status for the file; the status text is left alone when the cache service
    // is not bound.
    private void updateCacheState(String fileName) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(fileName);
            setStatus(state);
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

    // A stored progress of 0, also given for no entry, puts the bar back at the start.
    private void restoreProgress(String fileName) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileName);
            if (progress >= 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            }
        }
    }

    // The goto item is visible only when the service is bound, a track is shown, and the service
    // plays this playlist on a different current track. The menu is invalidated only when the
    // visibility changes.
    private void updateGotoItem() {
        if (gotoTrackItem == null) {
            return;
        }

        boolean visible = gotoTrackItem.isVisible();

        boolean shouldHaveVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();

        if (visible != shouldHaveVisible) {
            gotoTrackItem.setVisible(shouldHaveVisible);
            supportInvalidateOptionsMenu();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // Download and cancel apply only to downloadable items not yet stored, delete only to stored
    // ones. Everything is hidden while the cache service or playlist is missing. The menu is
    // rebuilt only when some visibility actually changed.
    private void updateMenuItems() {
        boolean invalidateOptions = false;

        if (audioCacheService != null && playlist != null) {
            String currentFileName = getCurrentFileName();

            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isRemote();

            downloadable = downloadable && !audioCacheService.isStored(currentFileName);

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = downloadable && isDownloadAllowed(currentFileName);

                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidateOptions = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = downloadable && isDownloading(currentFileName);

                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidateOptions = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.isStored(getCurrentFileName());

                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    invalidateOptions = true;
                }
            }
        } else {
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
        }

        if (invalidateOptions) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // Syncs the controls with the service's current state. Until the service is bound and on the
    // shown track, the controls drop back to idle, as for another track's broadcast.
    private void updatePlaybackUi() {
        if (!isCurrentTrackPlaying()) {
            resetPlayButtons();
            startBlink();
            return;
        }

        // From here on the service is on this track; the pause button shows only while it is
        // actually playing.
        setPlayPauseVisible(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getState();

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();

            startBlink();

            String fileName = getCurrentFileName();
            CacheItem.CacheState status = resolveCacheState(fileName, CacheItem.CacheState.PLAYING);
            setStatus(status);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();

            setStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlink();

            CacheItem.CacheState status = resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED);
            setStatus(status);
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();

            if (playlist == null) {
                return;
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null && item.isRemote()) {
                boolean downloaded = audioCacheService != null && audioCacheService.isStored(item.uri);
                if (!downloaded) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    // Puts the bar and the time label back to zero; the bar's maximum is left as it was.
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Reads the seek bar from the service when it is prepared on this track, otherwise from the
    // file's saved cache progress. It also starts the one-second progressUpdater loop while
    // playing, installs a fresh change listener, and sets the play/pause buttons.
    private void updateSeekBar() {
        // Looked up on every call, not lazily, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean thisTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

        // Live case: the maximum and position both come from the service.
        if (audioService.isPrepared() && thisTrackPlaying) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // A duration of 0 or less shows as 0:00.
            int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");

            // Starts the update loop; progressUpdater keeps rescheduling itself while playback
            // continues.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        } else {
            // Not prepared or not on this track: the stored position is shown instead, or 0 when
            // there is none.
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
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
                seekBar.setProgress(0);
            }
        }

        // A new listener is installed on every call and replaces the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls arrive with fromUser false and are ignored, so
                // the refresh loop never seeks the player.
                if (!fromUser || audioService == null) {
                    return;
                }

                boolean thisTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

                if (thisTrackPlaying) {
                    audioService.seekTo(progress);
                }

                setCurrentTime(TimeFormatter.format(progress));

                // The dragged position is saved for the file even when the service is elsewhere,
                // so the next play of this track starts there through getSeekPosition.
                if (audioCacheService != null) {
                    audioCacheService.setProgress(getCurrentFileName(), progress);
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Pause shows only when the service is playing and on this track.
        setPlayPauseVisible(audioService.isPlaying() && thisTrackPlaying);
    }

    private void resetPlayButtons() {
        setPlayPauseVisible(false);
    }

    // Stopping the timer leaves the label in whatever visibility the last tick set.
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    // Needs setCurrentTime to have looked up the current-time label already; the label is made
    // visible at once, so each blink cycle starts from shown.
    private void startBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30090_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Parent screens are listed in the activity_000_classes array resource.
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Handles the context menu built in onCreateContextMenu, whose items use ids 11 to 19.
    // Download and delete call the bound cache service directly and otherwise fall back to an
    // intent to AudioCacheService; cancel does nothing while unbound.
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;

        switch (menuItem.getItemId()) {
            case 11:
                // Download and play from context menu
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // A fresh request code per use keeps each pending intent distinct, so the
                        // system does not hand back one created earlier with its old extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast30090.createPendingIntent(this, playlist, trackIndex, item.title, requestCode);

                        // The pending intent goes with the request either way: as an argument of
                        // the direct call, or as the AUTOPLAY_INTENT extra alongside AUTOPLAY
                        // true.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFileName(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileName());
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast30090");
                    }
                }
                return true;

            case 12:
                // Download from context menu
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileName(), false);
                    return true;
                }

                intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileName());
                intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                startService(intent);

                return true;

            case 13:
                // Cancel download from context menu
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;

            case 14:
                // Stream from context menu
                startPlayback(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast30090");
                return true;

            case 15:
                // Play from context menu
                startPlayback(playerType);

                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast30090");
                return true;

            // Pause needs the service on this very track, while stop below only needs it to hold
            // this playlist.
            case 16:
                // Pause from context menu
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17:
                // Stop from context menu
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Rewind seeks the service to 0 and clears the saved progress of the playlist's
            // current item, the one being played; the seek bar here resets only when that is also
            // the shown track.
            case 18:
                // Rewind from context menu
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            audioCacheService.setProgress(item.uri, 0);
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

            case 19:
                // Delete from context menu
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileName());
                    return true;
                }

                intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileName());
                startService(intent);
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    // Builds the controls and wires them up, then picks up a saved track index; the playlist
    // itself is loaded in onStart.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30090_activity_title);

        // The episode controls are inflated into the music_controls stub; if inflation yields
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the ids from the episode_controls layout, which the findViewById calls
            // for play, pause and buttons rely on.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and their container each open the context menu on long press.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // Resolved once per instance; the -1 check keeps any earlier value.
        if (shareFallbackId == -1) {
            shareFallbackId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast30090");
        }

        // Only the index is restored here; onStart later loads the track from trackIndex.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast30090_PlaylistManager.getCurrentPlaylist();

                loadTrack(track);
            }
        }

        // The banner is loaded again in onDelayedAdLoad.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Theme-derived tint until onToolbarSwatchReady supplies a foreground color.
        applyTint(-1);
    }

    // Builds the long-press menu for the shown track from its cache status and the service state.
    // Each entry needs the cache service and the playlist; without them only the header is set.
    // Remote items not yet stored get download, cancel, stream, pause and stop entries, other
    // items get play, pause and stop, and rewind and delete are checked last for both.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        // Remote and not yet stored: the download-related entries apply.
        if (item != null && item.isRemote() && !audioCacheService.isStored(getCurrentFileName())) {
            if (downloadEnabled && isDownloadAllowed(getCurrentFileName())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileName())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            String fileName = getCurrentFileName();
            boolean currentlyPlayingFile = false;
            if (audioCacheService != null) {
                CacheItem.CacheState status = audioCacheService.getStatus(fileName);
                // A file counts as in use while it is streaming, downloading, downloaded, playing
                // or paused; the stream entry is offered only otherwise.
                currentlyPlayingFile = status == CacheItem.CacheState.STREAMING || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.PAUSED;
            }

            if (!currentlyPlayingFile) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if (audioService != null) {
                if (isCurrentTrackPlaying()) {
                    if (audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                }
                if (isCurrentTrackPlaying()) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
        } else if (audioService != null) {
            // Play is offered unless the service is playing this very track.
            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackPlaying()) {
                if (audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
            }
            if (isCurrentTrackPlaying()) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Here audioService is null, so isCurrentTrackPlaying is false and play is always
            // added.
            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
        }

        // Rewind appears once the bar has moved from 0. It reads the seekBar field, which is null
        // after onStop until the next lookup.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete only for a file already stored in the cache.
        if (audioCacheService.isStored(getCurrentFileName())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    // Inflates the options menu and keeps references to the items whose visibility changes later.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled, the share item is pinned to the toolbar with its own icon.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) shareItem.setIcon(R.drawable.ic_share_black_24dp);
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Stops the blink timer once the screen is destroyed.
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopBlink();
    }

    // Called when the running screen receives a new intent. The manager's current playlist, if
    // any, replaces the one held here, and a TRACK_INDEX extra loads that track; without the extra
    // the shown track stays.
    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        setIntent(intent);
        Playlist p = Podcast30090_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
            playlist = p;
        }
        int track = intent.getIntExtra("TRACK_INDEX", -1);
        if (track != -1) {
            loadTrack(track);
        }
    }

    // Handles the options menu. Download and delete call the cache service when bound and fall
    // back to intents otherwise; stop and rewind need the service to hold this playlist.
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;

        switch (menuItem.getItemId()) {
            case R.id.cancel_download:
                // Cancel download from options menu
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;

            case R.id.delete:
                // Delete from options menu
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileName());
                    return true;
                }

                intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileName());
                startService(intent);
                return true;

            case R.id.download:
                // Download from options menu
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileName(), false);
                    return true;
                }

                intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileName());
                intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                startService(intent);
                return true;

            // Jumps to the playlist's current track; a toast explains when there is none (-1) or
            // when there is no playlist.
            case R.id.goto_current_track:
                // Goto current track from options menu
                if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        loadTrack(position);
                        return true;
                    }
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                // Preferences from options menu
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Same rewind as context item 18.
            case R.id.rewind:
                // Rewind from options menu
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            audioCacheService.setProgress(item.uri, 0);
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

            // Builds the shared text from title, artist, album and date plus the item uri, then
            // wraps it in the listening_to string.
            case R.id.share:
                // Share from options menu
                String shareText = "";

                // The activity title is the fallback name when there is no playlist.
                String episodeName = getTitle().toString();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String title = item.title;

                        String artist = item.artist;
                        String album = item.album;
                        String date = item.date;

                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean haveArtist = artist != null && artist.length() > 0;
                        boolean haveDate = date != null && date.length() > 0;

                        // Details go in parentheses, separated by commas: artist A, album B and a
                        // date give "Title (A, B, date)", album and date alone give "Title (B,
                        // date)", and a date alone gives "Title (date)". A date DateParser cannot
                        // read is left out.
                        if (haveArtist || haveAlbum || haveDate) {
                            title += " (";

                            if (haveArtist) {
                                title += artist;

                                if (haveAlbum) {
                                    title += ", " + album;
                                }

                                if (haveDate) {
                                    Date formattedDate = DateParser.parse(date);
                                    if (formattedDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, formattedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }

                            } else if (haveAlbum) {
                                title += album;

                                if (haveDate) {
                                    Date formattedDate = DateParser.parse(date);
                                    if (formattedDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, formattedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                Date formattedDate = DateParser.parse(date);
                                if (formattedDate != null) {
                                    title += DateUtils.formatDateTime(this, formattedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        // The item uri is appended after a space, so the shared text carries the
                        // episode's address.
                        title = title + " " + item.uri;

                        shareText = title;
                    }

                    episodeName = shareText;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeName));
                startActivity(shareIntent);
                return true;

            case R.id.stop:
                // Stop from options menu
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // Recomputes the goto, download, cancel and delete items each time the menu is prepared.
    // Unlike updateMenuItems, cancel here also covers QUEUED files, and the whole download group
    // hides when downloadEnabled is false.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                // Goto shows when the service holds this playlist and its current index is set and
                // differs from the shown track.
                gotoTrackItem.setVisible(playlistPlaying && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentFileName = getCurrentFileName();

            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isRemote();
            downloadable = downloadable && !audioCacheService.isStored(currentFileName);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadAllowed(currentFileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isStored(getCurrentFileName()));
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
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Saves the shown index under "Track"; onCreate reads it back.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    // Runs in this order: the playlist and track are loaded, both services are bound, the
    // receivers are registered, and the seek bar is refreshed last. The first loadTrack therefore
    // runs without services, and the connection callbacks fill in status, progress and menus when
    // they arrive.
    @Override
    public void onStart() {
        super.onStart();

        // The manager's current playlist is used only when the screen has none yet.
        if (playlist == null) {
            playlist = Podcast30090_PlaylistManager.getCurrentPlaylist();
        }

        // A restored or earlier index wins over the TRACK_INDEX extra of the launching intent.
        if (playlist != null) {
            int track;

            if (trackIndex != -1) {
                track = trackIndex;
                loadTrack(track);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }

        // Read on every start, so a mode changed in PodcastPreferences applies on return.
        playerType = PodcastPreferences.getPlayMode(this);

        // Bound only, with BIND_AUTO_CREATE; playback commands reach the service later through
        // startService.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it can keep running after this screen
        // unbinds.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;

            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);

            // BIND_IMPORTANT raises the cache service's priority while this screen is bound to it.
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast30090_cache.dat");
        }

        // Each receiver is registered on the local broadcast manager only when not already
        // registered, and removed again in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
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

        // Final refresh; if the playback service has not connected yet, updateSeekBar returns
        // early and onServiceConnected refreshes it later.
        updateSeekBar();
    }

    // Undoes onStart: asks the cache service to save, unbinds both services and clears their flags
    // so the next onStart binds again, unregisters the three receivers, and drops cached views.
    @Override
    public void onStop() {
        super.onStop();

        // Called before the unbind below, while the cache service reference may still be set.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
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

        // Forces fresh lookups of these views after the screen returns.
        statusText = null;
        seekBar = null;
    }

    // Applies the palette swatch: a primary color other than -1 backs the controls and the header,
    // and the foreground color becomes the tint, with -1 falling back to the theme as in
    // applyTint.
    @Override
    protected void onToolbarSwatchReady(int primaryDarkRgb, int foregroundRgb) {
        if (primaryDarkRgb != -1) {
            toolbarColor = primaryDarkRgb;

            LinearLayout layout;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTint(foregroundRgb);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    // Receives playback broadcasts from AudioService and applies the ones about the shown track.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");

                // A state change concerns this screen only when it carries player type 2, the
                // playlist's current index is the shown track, and the broadcast item is the same
                // as the playlist's current item.
                boolean thisTrack = playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem());
                if (thisTrack) {
                    // valueOf requires the STATE extra to name a PlaybackState constant exactly.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // Any other state change puts the controls back to idle.
                    resetSeekBar();
                    resetPlayButtons();
                    startBlink();
                }

            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the shown file move the bar and are also saved as the
                // file's progress.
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
                // Nothing to update for now-playing text here.

            } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to a new track only while it holds this screen's playlist.
                int track = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
                if (track != trackIndex && isPlaylistPlaying()) {
                    loadTrack(track);
                }

            } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                // Playback errors show the ERROR status only while the service is bound.
                if (audioService != null) {
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    // Receives download broadcasts and applies the ones whose FROM_URI is the shown file.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    long progress = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
                    // A known total shows a size text and the progress bar; an unknown total of 0
                    // shows only the downloaded size. Both byte counts pass through
                    // TimeFormatter.toProgressUnits before reaching the int-based bar.
                    if (total > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        updateDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(total));
                    } else {
                        setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    // Receives cache service broadcasts; file events apply only when their uri is the shown file.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                // A LOADED broadcast matters only for the two cache files this screen loads.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast30090_cache.dat"))) {
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Finished or already-cached downloads hide the progress bar and show DOWNLOADED.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatus(CacheItem.CacheState.DOWNLOADED);
                    // Also records DOWNLOADED in the cache, with the service position when the
                    // service is on this track.
                    updateCacheStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                }

            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    setStatusText(context.getString(R.string.status_deleted));

                    // After 4.5 seconds the deleted text gives way to the real status: PLAYING or
                    // PAUSED when the service is playing or paused, otherwise the cache status
                    // when the cache service is bound.
                    if (mainHandler != null) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatus(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatus(audioCacheService.getStatus(getCurrentFileName()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatus(audioCacheService.getStatus(getCurrentFileName()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The delete is also confirmed with a long toast.
                    Toast.makeText(Podcast30090_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }

            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the file in the FILE extra, not in FROM_URI.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
                    if (statusName != null) {
                        // valueOf requires the STATUS extra to name a CacheState constant exactly.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                        setStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
