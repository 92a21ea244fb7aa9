/*
 * Shows one podcast episode from a shared playlist and drives its playback and download through
 * two bound services: an audio service that plays tracks and a cache service that stores
 * downloaded files, their status and the saved position of each file. onStart takes the playlist,
 * shows the episode held in trackIndex, binds both services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds, unregisters and drops cached views. Both service
 * fields stay null until their connection callbacks run, so almost every helper guards against a
 * missing service. Many checks compare trackIndex and this playlist with the service's playlist
 * and track index to decide whether service events concern the episode on screen.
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
 * A Activity for playing episode
 */

public class Podcast15762_Episode extends MivorioActivity {
    /**
     * Static flag shared by all instances; onCreateContextMenu and onPrepareOptionsMenu read it,
     * and when it is false they offer no download actions.
     */
    private static boolean cacheEnabled = true;
    /**
     * Set before each bindService on the audio service so onStart does not ask again while a
     * connection is still pending; onStop clears it together with audioServiceBound.
     */
    private boolean audioBindRequested;
    /**
     * Null until audioServiceConnection receives a live service, and null again after a disconnect
     * or onStop.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * True from the cache connection callback until onStop unbinds or the service disconnects;
     * onStart reloads the cache files directly when this is already true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The playlist shown here, taken from Podcast15762_PlaylistManager or adopted from the audio
     * service when the service holds the same or a matching playlist.
     */
    private Playlist playlist;
    /**
     * Index returned by AppUtils.getActivityIndex, looked up once in onCreate and passed to
     * AppUtils.getActivityName to build the analytics page name in showEpisode.
     */
    int shareFallbackId = -1;
    /**
     * This and the next three items are captured in onCreateOptionsMenu and stay null until the
     * options menu is built; updateMenuItems and updateCacheMenu skip any that are null.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private TextView statusView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean shareMenuEnabled;
    /**
     * Drives the blinking of the current time view while playback is paused; its runnable, built
     * in the constructor, flips blinkVisible on each tick.
     */
    private BlinkTimer blinkTimer;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Play mode read from PodcastPreferences in onStart; startPlayback uses it to choose between
     * streaming a remote episode and downloading it.
     */
    private PlayerType playerType;
    private int textColor;
    /**
     * Used by the cache receiver to restore the status label a few seconds after a file is
     * deleted.
     */
    private final Handler mainHandler;
    /**
     * Self-reposting task that moves the seek bar once per second while the service plays the
     * shown track.
     */
    private Runnable seekBarUpdater;
    private ServiceConnection cacheServiceConnection;
    private boolean cacheBindRequested;
    /**
     * Index of the episode on screen in the playlist, or -1 when none has been shown yet; saved
     * under "Track" in onSaveInstanceState.
     */
    private int trackIndex = -1;
    private static ParentChecker parentChecker = new ParentChecker();
    private boolean audioServiceBound;
    private ServiceConnection audioServiceConnection;
    /**
     * Current blink phase: true means the next tick shows the time view, false means it hides it.
     */
    private boolean blinkVisible;
    private Podcast15762_Episode.PlayClickListener playClickListener;
    private Podcast15762_Episode.PauseClickListener pauseClickListener;
    
    /**
     * Looks the seek bar up lazily; onStop clears the field, so the next call after a restart
     * finds the view again.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Returns the cached state of the file, or the fallback state if there is no cache service
     * or the file has no cache state.
     */
    private CacheItem.CacheState resolveCacheState(String fileUrl, CacheItem.CacheState fallbackState) {
        // Without a cache service the state counts as NONE and the fallback wins. For example,
        // while playing a file the cache marks DOWNLOADED, the label becomes DOWNLOADED; for a
        // file the cache does not know, it becomes the fallback PLAYING.
        CacheItem.CacheState state = audioCacheService != null
                ? audioCacheService.getStatus(fileUrl)
                : CacheItem.CacheState.NONE;
        return state != CacheItem.CacheState.NONE ? state : fallbackState;
    }

    /**
     * A value of -1 means no swatch color was supplied, so the text color is taken as the contrast
     * color of the toolbar theme; if that theme attribute is missing (0) the previous textColor is
     * kept. The same color is then applied to the play and pause icons and to the five text views.
     */
    private void applyToolbarColor(int swatchTextColor) {
        if(swatchTextColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                int themeResourceId = ThemeUtils.getThemeColor(this, toolbarThemeId);
                textColor = ThemeUtils.getContrastColor(themeResourceId);
            }
        } else {
            textColor = swatchTextColor;
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.status_text);
        if(textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if(textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.date_text);
        if(textView != null) {
            textView.setTextColor(textColor);
        }

    }

    /**
     * Starts the service before binding so it keeps running after this activity unbinds. When the
     * service is already bound no new onServiceConnected callback will arrive, so the controls are
     * refreshed here instead.
     */
    private void startAndBind(Intent serviceIntent) {
        startService(serviceIntent);
        if(!audioServiceBound) {
            audioBindRequested = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            bindControls();
        }

    }

    /**
     * Adds the item only when the menu has no item with that id yet, so a repeated call for the
     * same id leaves a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int labelResId) {
        MenuItem menuItem = menu.findItem(id);
        if(menuItem == null) {
            menu.add(0, id, 0, labelResId);
        }
    }

    /**
     * STOPPED and READY clear the status text; any other state shows its own label. The status
     * view is looked up lazily because onStop drops it.
     */
    private void setStatusLabel(CacheItem.CacheState state) {
        if(statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }

        if(statusView != null) {
            if(state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                statusView.setText(state.getLabel(this));
            } else {
                statusView.setText("");
            }
        }
    }

    /**
     * Maps an audio service state to the controls. Playing rebinds the controls, which restarts
     * the per-second seek bar updater, and shows the cache state with PLAYING as the fallback.
     * Paused starts the blink, Stopped rewinds the seek bar to 0:00, and Preparing shows
     * "buffering" only for a remote track the cache has not stored. Any other state changes only
     * the play and pause buttons.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        if(state == AudioService.PlaybackState.Playing) {
            bindControls();
            stopBlink();
            setStatusLabel(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
        } else if(state == AudioService.PlaybackState.Paused) {
            startBlink();
            setStatusLabel(CacheItem.CacheState.PAUSED);
        } else if(state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            setStatusLabel(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
        } else if(state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if(playlist != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if(trackItem != null && trackItem.isRemote() && (audioCacheService == null || !audioCacheService.isStored(trackItem.uri))) {
                    showStatusText(this.getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * With a live service on the shown track the status is stored together with its current
     * position. Otherwise position -1 falls back to setStatus alone.
     */
    private void saveCacheState(String fileUrl, CacheItem.CacheState state) {
        // Needs a file, the cache service and a playlist; otherwise nothing is recorded.
        if(fileUrl != null && audioCacheService != null && playlist != null) {
            int position;
            // Only a service playing the shown track in this playlist has a meaningful position;
            // any other case uses -1 so the state is stored without a position.
            if(isPlayingCurrentTrack()) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }

            if(position != -1) {
                audioCacheService.setProgressWithStatus(fileUrl, position, state);
                return;
            }

            audioCacheService.setStatus(fileUrl, state);
        }
    }

    /**
     * Chooses how to play the shown track. Local, downloaded or live items are played at once; a
     * remote item that is already stored in the cache is played from there. A remote item that is
     * not stored is streamed when the given player type is STREAM; otherwise a download is started
     * if canDownload allows it. The parameter hides the field of the same name, so the context
     * menu can force streaming.
     */
    private void startPlayback(PlayerType playerType) {
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            if(audioService != null) {
                // The service receives this playlist before the PLAY intent so the TRACK_INDEX
                // extra refers to this playlist's items.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem trackItem = playlist.getItem(trackIndex);
            if(trackItem != null) {
                if(trackItem.isLocalFile() || trackItem.isDownloaded() || trackItem.isLiveStream()) {
                    Intent playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                    // The seek bar position is both the starting point for the service and the
                    // saved progress for the file, so a later visit resumes from the same place.
                    int seekTo = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
                    if(audioCacheService != null) {
                        audioCacheService.setProgress(trackItem.uri, seekTo);
                    }
                    CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                    setStatusLabel(status);
                    startAndBind(playIntent);
                    return;
                }

                if(!trackItem.isLiveStream() && trackItem.isRemote()) {
                    // Without the cache service it cannot tell whether the remote file is stored,
                    // so playback is refused with a toast.
                    if(audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(audioCacheService.isStored(trackItem.uri)) {
                        Intent playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(trackItem.uri, seekTo);
                        CacheItem.CacheState status;
                        // A stored file is labelled STREAMING only when the service already has
                        // this same file as its current item and reports it as streaming;
                        // otherwise it is labelled PLAYING.
                        if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                            status = CacheItem.CacheState.STREAMING;
                        } else {
                            status = CacheItem.CacheState.PLAYING;
                        }

                        setStatusLabel(status);
                        startAndBind(playIntent);
                        return;
                    }

                    if(playerType == PlayerType.STREAM) {
                        Intent playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(trackItem.uri, seekTo);
                        CacheItem.CacheState status;
                        // The reverse of the stored case: streaming is labelled PLAYING only if
                        // the service is already playing this file locally.
                        if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) {
                            status = CacheItem.CacheState.PLAYING;
                        } else {
                            status = CacheItem.CacheState.STREAMING;
                        }

                        setStatusLabel(status);
                        startAndBind(playIntent);
                    } else if(canDownload(trackItem.uri)) {
                        String fromUri = trackItem.uri;
                        if(fromUri != null && fromUri.length() > 0) {
                            if(StorageUtils.isExternalStorageAvailable()) {
                                // The current seek position is saved before the download starts so
                                // playback resumes from the same place once the file arrives.
                                int currentPosition = getSeekPosition();
                                audioCacheService.setProgress(trackItem.uri, currentPosition);
                                if(!audioCacheService.startDownload(fromUri, true)) {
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
    }

    /**
     * Shows exactly one of the play and pause buttons and retargets the click listener of the
     * surrounding buttons view, so a tap anywhere on it toggles between playing and pausing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if(playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if(pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Returns false without a cache service. Otherwise it blocks the states QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING and allows every other state; for example NONE, PAUSED or STREAMING
     * all return true.
     */
    private boolean canDownload(String fileUrl) {
        if(audioCacheService == null) {
            return false;
        } else {
            CacheItem.CacheState status = audioCacheService.getStatus(fileUrl);
            return status != CacheItem.CacheState.QUEUED
                    && status != CacheItem.CacheState.DOWNLOADING
                    && status != CacheItem.CacheState.DOWNLOADED
                    && status != CacheItem.CacheState.PLAYING;
        }
    }

    /**
     * Shows the episode at the given index and makes it the current one. If the playlist yields no
     * item for that index nothing changes, trackIndex included. trackIndex is updated first
     * because the helpers called further down, such as getCurrentFileUrl and
     * isPlayingCurrentTrack, all read it.
     */
    private void showEpisode(int newTrackIndex) {
        if(playlist != null) {
            AudioItem currentItem = playlist.getItem(newTrackIndex);
            if(currentItem != null) {
                trackIndex = newTrackIndex;
                String title = currentItem.title;
                String description = currentItem.description;
                TextView textView;
                String dateDisplayText = "";
                // A date that DateParser can read is shown relative to now; one it cannot read is
                // shown as given; an empty or missing date hides the date view.
                if(currentItem.date != null && currentItem.date.length() > 0) {
                    Date itemDate = DateParser.parse(currentItem.date);
                    Date currentDate = new Date();
                    if(itemDate != null) {
                        CharSequence relativeTimeSpanString = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), currentDate.getTime(), 60000L, 327680);
                        dateDisplayText = relativeTimeSpanString.toString();
                    } else {
                        dateDisplayText = currentItem.date;
                    }
                }

                textView = (TextView)findViewById(R.id.title_text);
                if(textView != null) {
                    textView.setText(title);
                }

                String trackText;
                textView = (TextView)findViewById(R.id.track_text);
                if(trackIndex != -1 && playlist != null) {
                    // The position is one-based: index 2 in a playlist of 10 items passes 3 and 10
                    // to the x_of_y string.
                    trackText = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if(textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.date_text);
                if(dateDisplayText != null && dateDisplayText.length() > 0) {
                    if(textView != null) {
                        textView.setText(dateDisplayText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.description_text);
                if(textView != null) {
                    // A missing description is replaced by the no_description text so the view
                    // does not keep the previous episode's text.
                    if(description == null) {
                        description = this.getString(R.string.no_description);
                    }

                    textView.setText(description);
                }

                String artist = "";
                TextView headingView = (TextView)findViewById(R.id.artist_heading);
                View dividerView = findViewById(R.id.artist_line);
                TextView artistView = (TextView)findViewById(R.id.artist_text);
                if(artist.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }

                    if(artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }

                    if(artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // The download progress bar is hidden unless this file is downloading, so a bar
                // left over from another episode does not stay on screen.
                updateCacheStatus(currentItem.uri);
                if(getCacheState(currentItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The seek bar maximum is the duration scaled by 1000, so an item duration of 125
                // gives a maximum of 125000; an item without a positive duration keeps the
                // previous total time and maximum.
                if(currentItem.duration > 0) {
                    String totalTime = TimeFormatter.formatSeconds(currentItem.duration);
                    setTotalTime(totalTime);
                    if(getSeekBar() != null) {
                        seekBar.setMax(currentItem.duration * 1000);
                    }
                }
                // Restored after setMax, because a progress bar clamps progress to its current
                // maximum and the saved position could otherwise be cut short.
                restoreProgress(currentItem.uri);

                updateMenuItems();
                updateCacheMenu();
                // Once the static fields are filled in, the menus and the play state are brought
                // in line with the services for the new episode.
                syncWithService();
                getActivityTitleForAnalytics();
                // The analytics page name combines the activity name for shareFallbackId with
                // "Podcast"; the episode title is logged as the event label.
                String pageType = "Podcast (" + AppUtils.getActivityName(this, shareFallbackId) + ")";
                String sectionTitle = "Show Track";
                Analytics.logEvent(pageType, sectionTitle, title);
            }
        }
    }

    /**
     * True when the service plays this playlist, on any track; compare isPlayingCurrentTrack,
     * which also requires the service's track index to match the shown one.
     */
    private boolean isServiceOnThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String fileUrl) {
        return audioCacheService == null ? false : audioCacheService.getStatus(fileUrl) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the shown track; the audio service is not
     * consulted.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Used for the cancel actions: a file waiting in the queue can be cancelled as well as one
     * that is downloading.
     */
    private boolean isQueuedOrDownloading(String fileUrl) {
        if(audioCacheService == null) {
            return false;
        } else {
            CacheItem.CacheState status = audioCacheService.getStatus(fileUrl);
            return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
        }
    }

    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * An empty or null URL never matches, so a missing item, for which getCurrentFileUrl gives "",
     * never counts as current.
     */
    private boolean isCurrentFile(String fileUrl) {
        String currentFileUrl = getCurrentFileUrl();
        return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(currentFileUrl);
    }

    private CacheItem.CacheState getCacheState(String fileUrl) {
        return audioCacheService != null ? audioCacheService.getStatus(fileUrl) : CacheItem.CacheState.NONE;
    }

    /**
     * Acts only when the service is on the shown track of this playlist; the cache status is set
     * to PAUSED before the PAUSE intent is sent, so the stored state reflects the pause even
     * before the service answers.
     */
    private void pausePlayback() {
        if(audioService != null && playlist != null) {
            boolean isSameItem = playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.trackIndex == trackIndex;
            if(isSameItem) {
                if(audioCacheService != null) {
                    String currentFileUrl = getCurrentFileUrl();
                    audioCacheService.setStatus(currentFileUrl, CacheItem.CacheState.PAUSED);
                }

                startService(new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * Gives 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void showStatusText(String format) {
        if(statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }

        if(statusView != null) {
            statusView.setText(format);
        }

    }

    /**
     * Returns "" rather than null when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileUrl() {
        String url = "";
        if(playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if(currentItem != null) {
                url = currentItem.uri;
            }
        }

        return url;
    }

    /**
     * Does nothing without the cache service, so the label keeps whatever it showed before.
     */
    private void updateCacheStatus(String fileUrl) {
        if(audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(fileUrl);
            setStatusLabel(status);
        }
    }

    private void hideDownloadProgress() {
        if(downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if(downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * A saved progress of 0 or less, or a missing one, shows the start of the track.
     */
    private void restoreProgress(String fileUrl) {
        // Without the cache service the seek bar and time text are left untouched.
        if(audioCacheService != null) {
            int savedProgress = audioCacheService.getProgress(fileUrl);
            if(getSeekBar() != null) {
                String currentTime = savedProgress > 0 ? TimeFormatter.format(savedProgress) : "0:00";
                seekBar.setProgress(savedProgress > 0 ? savedProgress : 0);
                setCurrentTime(currentTime);
            }
        }
    }

    /**
     * The item is shown when a service is bound, trackIndex is set, the service is on this
     * playlist and the playlist's current track differs from the one on screen. The menu is
     * invalidated only when the visibility actually changes, which avoids needless rebuilds.
     */
    private void updateMenuItems() {
        if(goToCurrentTrackItem != null) {
            boolean isVisible = goToCurrentTrackItem.isVisible();
            boolean visibleState = audioService != null && trackIndex != -1 && isServiceOnThisPlaylist() && !isCurrentTrack();
            if(isVisible != visibleState) {
                goToCurrentTrackItem.setVisible(visibleState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }

    }

    /**
     * With the cache service and a playlist: download is shown for a remote, unstored file that
     * canDownload allows; cancel for a remote, unstored file in the DOWNLOADING state only; delete
     * for a stored file. Without them all three items are hidden. In both cases the menu is
     * invalidated only if some item changed.
     */
    private void updateCacheMenu() {
        if(audioCacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();
            boolean downloadable = false;
            boolean needRefresh = false;
            AudioItem currentItem = playlist.getItem(trackIndex);
            if(currentItem != null && currentItem.isRemote() && !audioCacheService.isStored(fileUrl)) {
                downloadable = true;
            }

            boolean visibleState;
            if(downloadItem != null) {
                visibleState = downloadItem.isVisible();
                boolean newVisibleState = downloadable && canDownload(fileUrl);
                if(visibleState != newVisibleState) {
                    downloadItem.setVisible(newVisibleState);
                    needRefresh = true;
                }
            }

            if(cancelDownloadItem != null) {
                visibleState = cancelDownloadItem.isVisible();
                boolean newVisibleState = downloadable && isDownloading(fileUrl);
                if(visibleState != newVisibleState) {
                    cancelDownloadItem.setVisible(newVisibleState);
                    needRefresh = true;
                }
            }

            if(deleteItem != null) {
                visibleState = deleteItem.isVisible();
                boolean newVisibleState = audioCacheService.isStored(getCurrentFileUrl());
                if(visibleState != newVisibleState) {
                    deleteItem.setVisible(newVisibleState);
                    needRefresh = true;
                }
            }

            if(needRefresh) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean needRefresh = false;
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needRefresh = true;
            }

            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needRefresh = true;
            }

            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needRefresh = true;
            }

            if(needRefresh) {
                supportInvalidateOptionsMenu();
            }
        }

    }

    private void setCurrentTime(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }

    }

    /**
     * Applies the same state mapping as onPlaybackStateChanged, but reads the state straight from
     * the service instead of a broadcast; it runs whenever an episode is shown. When the service
     * is not on the shown track the controls are reset to idle.
     */
    private void syncWithService() {
        if(!isPlayingCurrentTrack()) {
            updatePlayPauseButtons(false);
            stopBlink();
        } else {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState currentState = audioService.getState();
            String currentFileUrl;
            CacheItem.CacheState ifNoCache;
            if(currentState == AudioService.PlaybackState.Playing) {
                bindControls();
                stopBlink();
                currentFileUrl = getCurrentFileUrl();
                ifNoCache = CacheItem.CacheState.PLAYING;
                CacheItem.CacheState cacheState = resolveCacheState(currentFileUrl, ifNoCache);
                setStatusLabel(cacheState);
            } else if(currentState == AudioService.PlaybackState.Paused) {
                startBlink();
                ifNoCache = CacheItem.CacheState.PAUSED;
                setStatusLabel(ifNoCache);
            } else if(currentState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                currentFileUrl = getCurrentFileUrl();
                ifNoCache = CacheItem.CacheState.STOPPED;
                setStatusLabel(resolveCacheState(currentFileUrl, ifNoCache));
            } else if(currentState == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if(playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if(trackItem != null) {
                        if(trackItem.isRemote() && (audioCacheService == null || !audioCacheService.isStored(trackItem.uri))) {
                            showStatusText(this.getString(R.string.buffering));
                        }
                    }
                }
            }
        }

    }

    /**
     * Rewinds the display only; the progress stored in the cache is left as it is.
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if(seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again, and does the rest only when the audio service is bound.
     * If the service is prepared on the shown track, the maximum, position and total come from the
     * service and, while it plays, the per-second updater is posted. Otherwise the position saved
     * in the cache is shown. Finally it installs the drag listener and syncs the play and pause
     * buttons.
     */
    private void bindControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        boolean hasTimer = false;
        if(seekBar != null) {
            if(audioService != null) {
                boolean isServiceForPlayer = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                if(isServiceForPlayer && audioService.trackIndex == trackIndex) {
                    isServiceForPlayer = true;
                } else {
                    isServiceForPlayer = false;
                }

                if(audioService.isPrepared() && isServiceForPlayer) {
                    seekBar.setMax(audioService.getDuration());
                    int currentPosition = audioService.getPosition();
                    String positionText;
                    if(currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        positionText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int totalDurationMs = audioService.getDuration();
                    String totalDurationText = totalDurationMs > 0 ? TimeFormatter.format(totalDurationMs) : "0:00";
                    setTotalTime(totalDurationText);
                    boolean isPlaying = audioService.isPlaying();
                    if(isPlaying) {
                        hasTimer = true;
                    }

                    if(hasTimer) {
                        // seekBarUpdater reposts itself each second only while the service is
                        // playing, so it ends by itself once playback pauses or stops.
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    AudioItem trackItem = null;
                    if(playlist != null) {
                        trackItem = playlist.getItem(trackIndex);
                    }

                    // Without the cache service or a current item the seek bar falls back to 0,
                    // but the time text keeps its previous value.
                    if(audioCacheService != null && trackItem != null) {
                        int savedProgress = audioCacheService.getProgress(trackItem.uri);
                        String positionText;
                        if(savedProgress > 0) {
                            seekBar.setProgress(savedProgress);
                            positionText = TimeFormatter.format(savedProgress);
                        } else {
                            seekBar.setProgress(0);
                            positionText = "0:00";
                        }

                        setCurrentTime(positionText);
                    } else {
                        seekBar.setProgress(0);
                    }
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only drags by the user are acted on: setProgress calls from the updater also
                    // reach this method, with fromUser false, and handling them would seek the
                    // service to its own position and rewrite the cache each second.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser) {
                            if(audioService != null) {
                                boolean isServiceForPlayer = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                                if(isServiceForPlayer && audioService.trackIndex == trackIndex) {
                                    isServiceForPlayer = true;
                                } else {
                                    isServiceForPlayer = false;
                                }

                                // The service is moved only when it plays this exact track;
                                // otherwise the drag changes only the saved progress, which
                                // becomes the starting point of the next play through
                                // getSeekPosition.
                                if(isServiceForPlayer) {
                                    audioService.seekTo(progress);
                                }

                                String timeText = TimeFormatter.format(progress);
                                setCurrentTime(timeText);
                                if(audioCacheService != null) {
                                    audioCacheService.setProgress(getCurrentFileUrl(), progress);
                                }
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying() && isServiceForPlayer);
            }

        }
    }

    // Starts blinking the current time display (used while paused).
    private void startBlink() {
        if(blinkTimer != null) {
            blinkTimer.start();
        }

    }

    // Stops blinking and leaves the current time display visible.
    private void stopBlink() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title used by the analytics base class; the page name logged in showEpisode is built
        // separately.
        return this.getString(R.string.Podcast15762_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Checked with the shared static ParentChecker against the "material" key, so every
        // instance uses the same checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * The numeric ids match those added in onCreateContextMenu: 11 download and play, 12 download,
     * 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Each action goes
     * through the bound cache service when it is available, and otherwise sends an intent that
     * starts AudioCacheService with the same request.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case 11:
                if(playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if(currentItem != null) {
                        // Each download-and-play request gets a fresh request code from
                        // RequestCodes, so its PendingIntent stays distinct from earlier ones.
                        int notificationId = RequestCodes.next();
                        PendingIntent playIntent = Podcast15762.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, notificationId);
                        if(audioCacheService != null) {
                            String fileUrl = getCurrentFileUrl();
                            audioCacheService.downloadFile(fileUrl, false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUrl());
                            downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast15762");
                    }
                }
                break;
            case 12:
                if(audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUrl());
                    downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            case 13:
                if(audioCacheService != null) {
                    String fileUrl = getCurrentFileUrl();
                    audioCacheService.cancelDownload(fileUrl);
                }
                break;
            // Streams regardless of the saved play mode, because startPlayback receives STREAM
            // instead of the field.
            case 14:
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast15762");
                break;
            case 15:
                startPlayback(playerType);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast15762");
                break;
            case 16:
                if(isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;
            case 17:
                if(isServiceOnThisPlaylist()) {
                    Intent stopIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            // Seeks the service to 0 and clears the saved progress of the playlist's current item,
            // which may not be the shown one; the seek bar is reset only when the service is on
            // the shown track.
            case 18:
                if(isServiceOnThisPlaylist()) {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if(getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case 19:
                if(audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUrl());
                    startService(deleteIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the control panel into its stub, wires the play and pause click listeners and
     * registers both buttons and the buttons view for a context menu on long press. A track index
     * saved in inState is kept for onStart to show; ads, the music volume stream and the theme
     * text color are set up last.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast15762_activity_title);
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated layout keeps its own id.
            controlsStub.setInflatedId(-1);
            View musicControls = controlsStub.inflate();
            if(musicControls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if(shareFallbackId == -1) {
            shareFallbackId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast15762");
        }

        if(inState != null) {
            // Reads the index stored by onSaveInstanceState under "Track"; a bundle without it
            // gives 0.
            trackIndex = inState.getInt("Track");
            if(playlist != null && trackIndex != -1) {
                showEpisode(trackIndex);
            }
        }

        if(playlist != null && trackIndex == -1) {
            Intent intent = this.getIntent();
            if(intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast15762_PlaylistManager.getCurrentPlaylist();
                showEpisode(newTrackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks for the theme's contrast color until onToolbarSwatchReady supplies a swatch
        // color.
        applyToolbarColor(-1);
    }

    /**
     * Entries are added only when both the cache service and a playlist are present; otherwise the
     * menu has just its header. A remote file not yet stored offers download, cancel, stream,
     * pause and stop as its state allows; a local or stored file offers play, pause and stop.
     * Rewind and delete are checked in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if(menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if(audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if(currentItem != null && currentItem.isRemote() && !audioCacheService.isStored(getCurrentFileUrl())) {
                if(cacheEnabled && canDownload(getCurrentFileUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if(isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream;
                String trackFileUrl = getCurrentFileUrl();
                CacheItem.CacheState state;
                if(audioCacheService != null) {
                    state = audioCacheService.getStatus(trackFileUrl);
                    // Streaming is offered only from states that are not already streaming,
                    // downloading, downloaded, playing or paused; for example NONE gives true and
                    // PAUSED gives false.
                    canStream = state != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING
                            && state != CacheItem.CacheState.PAUSED;
                } else {
                    canStream = false;
                }

                if(canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if(isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service isPlayingCurrentTrack is false, so the condition holds and play
                // is offered.
                if(audioService == null) {
                    if(!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if(!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if(isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered whenever the seek bar is past zero, even if the service is not on
            // this track.
            if(seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if(audioCacheService.isStored(getCurrentFileUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the four items whose visibility updateMenuItems and updateCacheMenu
     * change later. The share item gets an icon when sharing is enabled and is removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if(shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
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

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Replaces the stored intent so later getIntent calls see the new one, adopts the manager's
     * playlist when it has one, and shows the requested index only when the extra is present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            this.setIntent(intent);
            Playlist playlist = Podcast15762_PlaylistManager.getCurrentPlaylist();
            if(playlist != null) {
                this.playlist = playlist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if(newTrackIndex != -1) {
                showEpisode(newTrackIndex);
            }
        }
    }

    /**
     * Preferences and share leave the switch with an intent that is launched after it; every other
     * handled item returns directly. The variable named shareIntent also holds service intents for
     * stop, download and delete, which are sent with startService.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent shareIntent;
        switch(item.getItemId()) {
            case R.id.preferences:
                shareIntent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.goto_current_track:
                int messageId;
                if(playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if(currentTrackIndex != -1) {
                        showEpisode(currentTrackIndex);
                        return true;
                    }

                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }

                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.share:
                // Builds "title (author, album, date) uri", leaving out missing parts. For example
                // title "Ep", author "A", no album and a readable date gives "Ep (A, date) uri";
                // with no author, album or date it is "Ep uri". A date DateParser cannot read is
                // dropped. With a playlist but no item at trackIndex the shared text is empty;
                // with no playlist it is the activity title.
                String shareText = "";
                String trackInfo = this.getTitle().toString();
                if(playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if(currentItem != null) {
                        String articleTitle = currentItem.title;
                        String articleAuthor = currentItem.artist;
                        String articleAlbum = currentItem.album;
                        String articlePubDate = currentItem.date;
                        boolean hasAuthor = articleAuthor != null && articleAuthor.length() > 0;
                        boolean hasAlbum = articleAlbum != null && articleAlbum.length() > 0;
                        boolean hasPubDate = articlePubDate != null && articlePubDate.length() > 0;
                        if(hasAuthor || hasAlbum || hasPubDate) {
                            String details = articleTitle + " (";
                            Date articleDate;
                            StringBuilder articleDateBuilder;
                            if(hasAuthor) {
                                details = details + articleAuthor;
                                if(hasAlbum) {
                                    details = details + ", " + articleAlbum;
                                }

                                if(hasPubDate) {
                                    articleDate = DateParser.parse(articlePubDate);
                                    if(articleDate != null) {
                                        articleDateBuilder = new StringBuilder();
                                        articleDateBuilder.append(details);
                                        articleDateBuilder.append(", ");
                                        articleDateBuilder.append(DateUtils.formatDateTime(this, articleDate.getTime(), 524304));
                                        details = articleDateBuilder.toString();
                                    }
                                }
                            } else if(hasAlbum) {
                                details = details + articleAlbum;
                                if(hasPubDate) {
                                    articleDate = DateParser.parse(articlePubDate);
                                    if(articleDate != null) {
                                        articleDateBuilder = new StringBuilder();
                                        articleDateBuilder.append(details);
                                        articleDateBuilder.append(", ");
                                        articleDateBuilder.append(DateUtils.formatDateTime(this, articleDate.getTime(), 524304));
                                        details = articleDateBuilder.toString();
                                    }
                                }
                            } else if(hasPubDate) {
                                articleDate = DateParser.parse(articlePubDate);
                                if(articleDate != null) {
                                    details = details + DateUtils.formatDateTime(this, articleDate.getTime(), 524304);
                                }
                            }

                            // The opening bracket was added at the start of details, so it is
                            // closed here.
                            articleTitle = details + ")";
                        }

                        shareText = articleTitle + " ";
                        shareText = shareText + currentItem.uri;
                    }

                    trackInfo = shareText;
                }

                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                // The composed text is wrapped in the listening_to string and sent as plain text
                // through a system share intent.
                shareIntent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, trackInfo));
                break;
            case R.id.stop:
                if(isServiceOnThisPlaylist()) {
                    shareIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(shareIntent);
                }
                return true;
            case R.id.rewind:
                if(isServiceOnThisPlaylist()) {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if(getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.download:
                if(audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUrl(), false);
                } else {
                    shareIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    shareIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUrl());
                    shareIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(shareIntent);
                }
                return true;
            case R.id.cancel_download:
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.delete:
                if(audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    shareIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    shareIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUrl());
                    startService(shareIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(shareIntent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes every item from scratch, unlike updateCacheMenu, which changes only what differs.
     * The go-to item is shown when the service is on this playlist and the playlist has a current
     * track other than the shown one. Here cancel is shown for a queued file as well as a
     * downloading one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(goToCurrentTrackItem != null) {
            if(playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(isCurrentPlaylist && playingIndex != -1 && playingIndex != trackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        if(cacheEnabled && audioCacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();
            boolean downloadable = false;
            AudioItem currentItem = playlist.getItem(trackIndex);
            if(currentItem != null && currentItem.isRemote() && !audioCacheService.isStored(fileUrl)) {
                downloadable = true;
            }

            if(downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(fileUrl));
            }

            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUrl));
            }

            if(deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isStored(getCurrentFileUrl()));
            }
        } else {
            if(downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if(deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved after the base state so onCreate can read it back under "Track".
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist if needed and shows the kept index or the one from the start intent. It
     * reads the play mode and binds the audio service without starting it; the cache service is
     * started and bound, or, if it is already bound, its cache files are reloaded. It then
     * registers the three receivers and rebinds the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(playlist == null) {
            playlist = Podcast15762_PlaylistManager.getCurrentPlaylist();
        }

        if(playlist != null) {
            int newTrackIndex;
            if(trackIndex != -1) {
                newTrackIndex = trackIndex;
                showEpisode(newTrackIndex);
            } else {
                Intent startIntent = this.getIntent();
                if(startIntent != null) {
                    newTrackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
                    if(newTrackIndex != -1) {
                        showEpisode(newTrackIndex);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getPlayMode(this);
        Intent bindIntent;
        // Both flags are checked so a bind still in progress is not requested twice.
        if(!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            bindIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            bindIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds, so
            // downloads can go on in the background.
            this.startService(bindIntent);
            bindService(bindIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast15762_cache.dat");
        }

        IntentFilter filter;
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls them, so every start registers each one once.
        if(audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(fileDownloaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if(audioCacheReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if(audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // The services connect asynchronously, so audioService may still be null here; the
        // connection callbacks call bindControls again once it is available.
        bindControls();
    }

    /**
     * Undoes onStart: the cache is saved, both services are unbound, and their flags are reset so
     * the next onStart binds again. All receivers are unregistered, and the cached status and seek
     * bar views are dropped so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopBlink();
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if(audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if(cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if(audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        statusView = null;
        seekBar = null;
    }

    /**
     * A titleColor of -1 leaves the backgrounds unchanged; the text color is always passed on,
     * where -1 in turn falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int textColor) {
        if(titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout contentLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(contentLayout != null) {
                contentLayout.setBackgroundColor(toolbarColor);
            }

            contentLayout = (LinearLayout)findViewById(R.id.episode_header);
            if(contentLayout != null) {
                contentLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Creates every listener, connection and runnable up front, so these fields are set before
     * onCreate registers them.
     */
    public Podcast15762_Episode() {
        shareMenuEnabled = true;
        // Each tick applies the current phase and then flips it, so the time view alternates
        // between visible and invisible.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if(currentTimeView != null) {
                    if(blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }

            }
        });
        playerType = PlayerType.STREAM;
        mainHandler = new Handler();
        textColor = -536870913;
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
        audioServiceConnection = new ServiceConnection() {
            // The binder holds a reference to the service; if it yields null, the activity stays
            // unbound. Otherwise the controls are bound and the two playlists are reconciled. If
            // the service holds the same playlist, its instance is adopted so both share one
            // current index. If it holds a different one that is not preparing, playing or paused,
            // or holds none, this playlist is handed over. A service busy with another playlist is
            // left alone.
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ServiceBinder b = (ServiceBinder)binder;
                audioService = (AudioService)b.serviceReference.get();
                if(audioService == null) {
                    return;
                }

                audioServiceBound = true;
                bindControls();
                if(playlist != null) {
                    Playlist playList = audioService.getPlaylist();
                    if(playList != null && playList.size() != 0) {
                        if(playlist.isSamePlaylist(playList)) {
                            playlist = playList;
                        } else if(playList.state != AudioService.PlaybackState.Preparing
                                && playList.state != AudioService.PlaybackState.Playing
                                && playList.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                    // If the service is paused on the very item shown, the blink is started again
                    // so the paused state stays visible after reconnecting.
                    if(audioService != null && playlist.getCurrentIndex() == trackIndex
                            && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        if(trackItem != null && trackItem.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                } else {
                    // With no playlist of its own, the activity adopts the service's non-empty
                    // playlist only when the service's player type is 2 and the playlist belongs
                    // to this activity's class, matched by full name or by name fragment; it then
                    // shows the playlist's current track.
                    Playlist playList = audioService.getPlaylist();
                    if(playList != null && playList.size() > 0 && audioService.getPlayerType() == 2) {
                        String className = Podcast15762_Episode.this.getClass().getName();
                        if(className.equals(playList.activityClassName) || className.contains(playList.classNameFragment)) {
                            playlist = playList;
                            showEpisode(playlist.getCurrentIndex());
                        }
                    }
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                audioServiceBound = false;
                audioService = null;
            }
        };
        cacheServiceConnection = new ServiceConnection() {
            // Points the cache service at its two cache files and then refreshes the label and the
            // download menu. The saved progress is restored only when the audio service is not
            // playing the shown track, because a live position from the service takes precedence.
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ServiceBinder b = (ServiceBinder)binder;
                audioCacheService = (AudioCacheService)b.serviceReference.get();
                cacheServiceBound = true;
                if(audioCacheService != null) {
                    audioCacheService.selectFile("audio_cache.dat");
                    audioCacheService.loadCache("Podcast15762_cache.dat");
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if(currentItem != null) {
                            updateCacheStatus(currentItem.uri);
                            boolean isPlayingCurrentTrack = audioService != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.trackIndex == trackIndex;
                            if(!isPlayingCurrentTrack) {
                                restoreProgress(currentItem.uri);
                            }
                        }

                        updateCacheMenu();
                    }
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                audioCacheService = null;
            }
        };
        // While the service is playing or paused, the seek bar and time follow the service
        // position only when it is on the shown track. The task reposts itself only while playing,
        // so a pause ends the cycle after one last update.
        seekBarUpdater = new Runnable() {
            @Override
            public void run() {
                if(seekBar != null && audioService != null) {
                    boolean isPlaying = audioService.isPlaying();
                    boolean isPaused = audioService.isPaused();
                    if(isPlaying || isPaused) {
                        boolean isMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        if(isMatch && audioService.trackIndex == trackIndex) {
                            isMatch = true;
                        } else {
                            isMatch = false;
                        }

                        if(isMatch) {
                            int position = audioService.getPosition();
                            String timeText;
                            if(position > 0) {
                                seekBar.setProgress(position);
                                timeText = TimeFormatter.format(position);
                            } else {
                                seekBar.setProgress(0);
                                timeText = "0:00";
                            }

                            setCurrentTime(timeText);
                        }

                        if(audioService.isPlaying()) {
                            seekBar.postDelayed(seekBarUpdater, 1000L);
                        }
                    }
                }

            }
        };
    }

    /**
     * Handles broadcasts from the audio service: state changes, position updates, track changes
     * and errors. The now-playing text broadcast is received but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int extraPlayerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                AudioItem stateItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
                // The state is applied only when it comes from player type 2 and the service's
                // item is this playlist's current item, which is also the shown one. Any other
                // state change, for example another episode starting, puts this screen's controls
                // back to idle.
                if(extraPlayerType == 2 && playlist != null && stateItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && stateItem.isSameAs(playlist.getCurrentItem())) {
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    // Only entering Playing can make the go-to-current-track item change, so the
                    // menu is checked then.
                    if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateMenuItems();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }

            } else if("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                if(isCurrentFile(fileUrl)) {
                    // A position broadcast without the extra moves the display to 0:00; the
                    // position is also saved for the file, so a later visit resumes from it.
                    int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                    if(audioCacheService != null) {
                        audioCacheService.setProgress(fileUrl, position);
                    }
                }

            } else if(!"com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
                    int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
                    // A track change that reports the already shown index, or comes from another
                    // playlist, is ignored, which avoids reloading the views and sending analytics
                    // again.
                    if(newTrackIndex != trackIndex && isServiceOnThisPlaylist()) {
                        showEpisode(newTrackIndex);
                    }
                } else if("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action) && audioService != null) {
                    setStatusLabel(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Pauses through pausePlayback, which does nothing unless the service is on the shown track.
     */
    final class PauseClickListener implements View.OnClickListener {
        PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Plays using the saved play mode and logs a play event for analytics.
     */
    final class PlayClickListener implements View.OnClickListener {
        PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            startPlayback(playerType);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast15762");
        }
    }

    /**
     * Handles broadcasts from the cache service. A cache load refreshes the menu only for the two
     * cache files selected in onStart; every other action is applied only when its file is the
     * shown one. DOWNLOADED and ALREADY_IN_CACHE share the final branch.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast15762_cache.dat"))) {
                    updateCacheMenu();
                }

            } else if("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if(filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
                    updateCacheMenu();
                }

            } else if(!"com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                    filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                    if(filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
                        String message = context.getString(R.string.status_deleted);
                        showStatusText(message);
                        // After a delete, the status text first says the file was deleted; 4500 ms
                        // later the label goes back to the playback state, or failing that to the
                        // cache state, and the menu is refreshed.
                        if(mainHandler != null) {
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(audioService != null) {
                                        if(audioService.isPlaying()) {
                                            setStatusLabel(CacheItem.CacheState.PLAYING);
                                        } else if(audioService.isPaused()) {
                                            setStatusLabel(CacheItem.CacheState.PAUSED);
                                        } else if(audioCacheService != null) {
                                            CacheItem.CacheState status = audioCacheService.getStatus(getCurrentFileUrl());
                                            setStatusLabel(status);
                                        }
                                    } else if(audioCacheService != null) {
                                        CacheItem.CacheState status = audioCacheService.getStatus(getCurrentFileUrl());
                                        setStatusLabel(status);
                                    }

                                    updateCacheMenu();
                                }
                            }, 4500L);
                        }

                        Toast.makeText(Podcast15762_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }

                } else if("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
                    filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                    if(filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
                        setStatusLabel(CacheItem.CacheState.CANCELLED);
                        updateCacheMenu();
                    }

                } else if("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                    filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                    if(filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0) {
                            String message = context.getString(R.string.error_message, errorMessage);
                            showStatusText(message);
                        } else {
                            setStatusLabel(CacheItem.CacheState.ERROR);
                        }

                        updateCacheMenu();
                    }

                } else if("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                    // The status arrives as the name of a CacheItem.CacheState constant and is
                    // turned back into the enum with valueOf.
                    if(filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
                        String statusString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
                        if(statusString != null) {
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                            setStatusLabel(status);
                            updateCacheMenu();
                        }
                    }

                }
            } else {
                // Covers both DOWNLOADED and ALREADY_IN_CACHE: the progress bar is hidden, the
                // menu refreshed and the DOWNLOADED state stored, with the playback position when
                // the service is on this track.
                filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if(filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateCacheMenu();
                    setStatusLabel(CacheItem.CacheState.DOWNLOADED);
                    saveCacheState(filename, CacheItem.CacheState.DOWNLOADED);
                }

            }
        }
    }

    /**
     * Reports download progress, cancellation and errors for the shown file in the status text and
     * the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    long progress = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0L);
                    // With a known total the text shows "x of y" and the bar is updated; with a
                    // total of 0 only the bytes received so far are shown and the bar is left as
                    // it is.
                    if(total > 0L) {
                        String format = context.getString(R.string.downloading_x_of_y_bytesize);
                        String displayText = TimeFormatter.formatProgress(context, progress, total, format);
                        showStatusText(displayText);
                        // The byte counts are long values, so both are turned into int progress
                        // units before they go to the ProgressBar.
                        int progressInt = TimeFormatter.toProgressUnits(progress);
                        int totalInt = TimeFormatter.toProgressUnits(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalInt);
                            downloadProgress.setProgress(progressInt);
                            byte visibility;
                            // The bar stays visible while progress is below the total and hides
                            // once they are equal; for example 5 of 10 units keeps it shown and 10
                            // of 10 hides it.
                            if (progressInt < totalInt) {
                                visibility = View.VISIBLE;
                            } else {
                                visibility = View.GONE;
                            }

                            downloadProgress.setVisibility(visibility);
                        }
                    } else {
                        String format = context.getString(R.string.downloading_x_bytesize);
                        String displayText = TimeFormatter.formatBytes(context, progress, format);
                        showStatusText(displayText);
                    }

                    updateCacheMenu();
                }

            } else if("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    setStatusLabel(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenu();
                }

            } else if("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                    // A non-empty error message from the downloader is shown in the status text;
                    // without one the generic ERROR label is used.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        String status = context.getString(R.string.error_message, errorMessage);
                        showStatusText(status);
                    } else {
                        setStatusLabel(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateCacheMenu();
                }

            }
        }
    }
}
