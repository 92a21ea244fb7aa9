/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, an audio player service and an audio cache service. onStart loads
 * the playlist, draws the chosen track, binds both services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them, so the service fields are
 * usable only between those two calls. Taps, context menu and options menu choices become direct
 * calls on a bound service or intents started on it. Broadcasts about playback state, position,
 * track changes, download progress and cache status come back through one set of view updaters
 * that redraw the status text, seek bar, time labels, buttons and menu items for the episode on
 * screen.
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
 * The service fields are filled by the two ServiceConnection callbacks after onStart and cleared
 * in onStop, so most helpers below test them for null and fall back to a neutral result instead of
 * assuming a binding exists.
 */
public class Podcast15751_Episode extends MivorioActivity {
    /**
     * Static switch shared by every instance; when false the download-and-play and download
     * context entries are left out, and onPrepareOptionsMenu hides the download, cancel and delete
     * options.
     */
    private static boolean downloadEnabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set when a bind to the player is requested and cleared in onStop once that bind has
     * connected; with playerConnected it keeps onStart from binding a second time while a
     * connection is still on its way.
     */
    private boolean playerBindPending;
    /**
     * Bound player service, set from the binder in onServiceConnected and null outside a live
     * connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver exists only between onStart, which creates and registers it, and onStop, which
     * unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Turns true as soon as the cache connection callback runs, even when the service reference
     * yields null, so a later onStart skips binding and only reselects the cache files when
     * cacheService is non-null.
     */
    private boolean cacheServiceConnected;
    /**
     * Keeps onStart from issuing a second cache bind before the first one connects; onStop resets
     * it only for a binding that completed.
     */
    private boolean cacheBindPending;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Phase of the current-time blink; the blink runnable applies it and then flips it on every
     * tick.
     */
    private boolean blinkVisible;
    /**
     * Background colour from the toolbar swatch, copied onto the controls and episode header
     * layouts.
     */
    private int toolbarColor;
    /**
     * Obtained in onCreate; all three receivers register and unregister through it, so only
     * broadcasts sent inside the app reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Playlist behind this screen; onServiceConnected may swap it for the service's own instance
     * and onNewIntent for a newly loaded one, so other code must not keep a separate reference to
     * it.
     */
    private Playlist playlist;
    /**
     * Options items kept from onCreateOptionsMenu; they are null until the menu is first built,
     * and every updater skips them while null.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * View references below are looked up lazily on first use; statusText and seekBar are cleared
     * in onStop so the next start finds them again.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    /**
     * True from onServiceConnected with a live service until onStop or an unexpected disconnect.
     */
    private boolean playerConnected;
    /**
     * Index of this podcast among the app's activities, looked up in onCreate while still -1 and
     * used in the Show Track analytics label.
     */
    int podcastId = -1;
    /**
     * Playlist index of the episode on screen, -1 while none is shown; showTrack changes it only
     * after the playlist yields an item, and onSaveInstanceState keeps it under the key "Track".
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean showShareAction = true;
    /**
     * Mode used by the play button and the Play context entry; onStart replaces this default with
     * the stored preference.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Main-thread handler used for the delayed status refresh after a delete broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Colour for the play and pause icons and the time, status, track and date texts;
     * applyToolbarColor overwrites it, and this initial value remains only when no title colour is
     * given and the theme lookup fails.
     */
    private int tintColor = -536870913;

    /**
     * Both listeners are kept as fields so updatePlayPauseButtons can put the same instances on
     * the controls container as the play state changes.
     */
    private View.OnClickListener playClickListener = new Podcast15751_Episode.PlayClickListener();
    private View.OnClickListener pauseClickListener = new Podcast15751_Episode.PauseClickListener();

    /**
     * Finds the seek bar on first use and caches it; callers that get non-null back then use the
     * field directly.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * Lets the cache service's view of a file override the player-derived default. Example: while
     * playing, a cache status of STREAMING is shown instead of PLAYING, while a status of NONE, or
     * an unbound cache service, gives PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String fileUri, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state;
        if (this.cacheService != null) {
            state = this.cacheService.getStatus(fileUri);
        } else {
            state = CacheItem.CacheState.NONE;
        }

        return (state != CacheItem.CacheState.NONE) ? state : defaultState;
    }

    /**
     * A colour of -1 means no title colour was supplied: the method takes the contrast colour of
     * the toolbar theme's colour, and when the theme attribute resolves to 0 it keeps the previous
     * tintColor. Each control, time and label view that exists is then tinted, the icons with
     * SRC_IN so they take the flat colour.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeAttr));
                this.tintColor = color;
            }
        } else {
            this.tintColor = color;
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView) this.findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView) this.findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView) this.findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }

    }

    /**
     * startService runs first so the player keeps going on its own after this screen unbinds in
     * onStop. When already connected the seek bar is refreshed at once; otherwise
     * onServiceConnected calls setupSeekBar when the bind completes.
     */
    private void startAndBindPlayer(Intent intent) {
        startService(intent);
        if (!this.playerConnected) {
            this.playerBindPending = true;
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }

    }

    /**
     * The context menu is rebuilt on each long press and some entries are requested from more than
     * one branch, so the id lookup keeps each entry to a single copy.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem == null) {
            menu.add(0, id, 0, titleResId);
        }

    }

    /**
     * STOPPED and READY clear the text so an idle episode shows no status line; every other state
     * shows its own label from CacheState.
     */
    private void updateStatusText(CacheItem.CacheState status) {
        if (this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            switch (status) {
                case STOPPED:
                    this.statusText.setText("");
                    break;
                case READY:
                    this.statusText.setText("");
                    break;
                default:
                    this.statusText.setText(status.getLabel(this));
            }

        }
    }

    /**
     * Shows the bar only while the download is incomplete. Example: 40 of 100 leaves it visible,
     * 100 of 100 hides it, and 0 of 0 also hides it because progress is not below max.
     */
    private void updateDownloadProgress(int progress, int max) {

        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }

        if (this.downloadProgress != null) {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies a playback state broadcast for the episode on screen. Playing refreshes the seek bar
     * and its polling and stops the blink, Paused starts the blink, Stopped rewinds the bar to
     * 0:00, and Preparing shows the buffering text only for a remote item the cache has not
     * stored.
     */
    private void setPlaybackState(AudioService.PlaybackState newState) {
        boolean playing = newState == AudioService.PlaybackState.Playing;
        boolean paused = newState == AudioService.PlaybackState.Paused;

        // The buttons depend only on whether the new state is Playing; any other state shows the
        // play button.
        this.updatePlayPauseButtons(playing);
        CacheItem.CacheState cacheStatus;
        if (newState == AudioService.PlaybackState.Playing) {
            this.setupSeekBar();
            this.stopBlink();
            cacheStatus = this.resolveCacheState(this.getCurrentFileUri(), CacheItem.CacheState.PLAYING);
            this.updateStatusText(cacheStatus);
        } else if (paused) {
            this.startBlink();
            this.updateStatusText(CacheItem.CacheState.PAUSED);
        } else if (newState == AudioService.PlaybackState.Stopped) {
            this.resetProgress();
            this.stopBlink();
            cacheStatus = this.resolveCacheState(this.getCurrentFileUri(), CacheItem.CacheState.STOPPED);
            this.updateStatusText(cacheStatus);
        } else if (newState == AudioService.PlaybackState.Preparing) {
            this.stopBlink();
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item != null && item.isRemote() && (this.cacheService == null || !this.cacheService.isStored(item.uri))) {
                    this.showStatusMessage(this.getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Fills every episode view for one playlist index and then brings status, progress, menus and
     * player state in line with whatever services are bound. An index for which the playlist
     * returns no item leaves both the screen and trackIndex unchanged.
     */
    private void showTrack(int trackIndex) {
        if (this.playlist != null) {
            AudioItem currentItem = this.playlist.getItem(trackIndex);
            if (currentItem != null) {
                this.trackIndex = trackIndex;
                String artist = "";
                String title = currentItem.title;
                String date = "";
                String description = currentItem.description;
                // A parsable date is shown relative to the current time with a minimum resolution
                // of 60000 ms, one minute; an unparsable date is shown exactly as stored.
                if (currentItem.date != null && currentItem.date.length() > 0) {
                    Date dt = DateParser.parse(currentItem.date);
                    Date now = new java.util.Date();
                    if (dt != null) {
                        date = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), 60000, 327680).toString();
                    } else {
                        date = currentItem.date;
                    }
                }

                TextView tv = (TextView) this.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(title);
                }

                tv = (TextView) this.findViewById(R.id.track_text);
                String trackNo;
                // Numbering is one-based: index 0 in a 12-item playlist is formatted with 1 and 12
                // through the x_of_y string; with no shown index the track line is hidden.
                if (this.trackIndex != -1 && this.playlist != null) {
                    trackNo = this.getString(R.string.x_of_y, (this.trackIndex + 1), this.playlist.size());
                    if (tv != null) {
                        tv.setText(trackNo);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else if (tv != null) {
                    tv.setVisibility(View.GONE);
                }

                tv = (TextView) this.findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (tv != null) {
                        tv.setText(date);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else if (tv != null) {
                    tv.setVisibility(View.GONE);
                }

                // A null description gets the placeholder text; an empty one is shown as it is.
                tv = (TextView) this.findViewById(R.id.description_text);
                if (tv != null) {
                    if (description == null) {
                        description = this.getString(R.string.no_description);
                    }

                    tv.setText(description);
                }

                TextView heading = (TextView) this.findViewById(R.id.artist_heading);
                View line = this.findViewById(R.id.artist_line);
                tv = (TextView) this.findViewById(R.id.artist_text);
                // With an empty artist string the heading, divider line and artist text are all
                // hidden.
                if (artist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText("");
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Status comes from the cache service when bound; the download bar stays only
                // while the cache reports DOWNLOADING, and an unbound cache yields NONE, which
                // hides it.
                this.updateStatusFor(currentItem.uri);
                CacheItem.CacheState cacheState = this.getCacheStatus(currentItem.uri);
                if (cacheState != CacheItem.CacheState.DOWNLOADING) {
                    this.hideDownloadProgress();
                }

                // The item duration is multiplied by 1000 for the seek bar, so 95 gives a max of
                // 95000; a duration of 0 or less leaves the previous total label and max in place.
                if (currentItem.duration > 0) {
                    trackNo = TimeFormatter.formatSeconds(currentItem.duration);
                    this.setTotalTime(trackNo);
                    if (this.getSeekBar() != null) {
                        this.seekBar.setMax(currentItem.duration * 1000);
                    }
                }
                // The saved resume position is drawn first; syncWithPlayer then lets a bound
                // player on this track replace it with its live position while playing, or reset
                // it to 0:00 when stopped.
                this.restoreProgress(currentItem.uri);

                this.updateGotoTrackItem();
                this.updateDownloadMenuItems();
                this.syncWithPlayer();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, this.podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True when the player service holds this screen's playlist, whatever track it is on; false
     * while unbound or with no playlist.
     */
    private boolean isPlaylistActive() {

            return audioService != null && this.playlist != null ? this.playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * Only DOWNLOADING counts here; a QUEUED file returns false, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading(String fileUri) {
        if (this.cacheService == null) {
            return false;
        } else {
            CacheItem.CacheState status = this.cacheService.getStatus(fileUri);
            return status == CacheItem.CacheState.DOWNLOADING;
        }
    }

    /**
     * Compares with the playlist's own current index rather than the service's track, so it needs
     * no binding.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    private boolean isQueuedOrDownloading(String fileUri) {
        if (this.cacheService == null) {
            return false;
        } else {
            CacheItem.CacheState status = this.cacheService.getStatus(fileUri);
            return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
        }
    }

    /**
     * Checks only that the bound service holds this playlist and sits on the shown index; callers
     * test isPlaying or isPaused separately when the player's actual state matters.
     */
    private boolean isCurrentTrackPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == this.trackIndex;
    }

    /**
     * Null or empty uris return false before any comparison is made.
     */
    private boolean isCurrentFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0 ? fileUri.equals(this.getCurrentFileUri()) : false;
    }

    /**
     * Unlike resolveCacheState, this returns NONE rather than a supplied fallback when the cache
     * service is unbound.
     */
    private CacheItem.CacheState getCacheStatus(String fileUri) {
        return this.cacheService != null ? this.cacheService.getStatus(fileUri) : CacheItem.CacheState.NONE;
    }

    /**
     * Acts only when the player holds this playlist and is on the shown track, so a pause from
     * this screen is not sent while another episode plays. The cache entry is marked PAUSED first,
     * then the PAUSE action reaches the service through startService.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null) {
            boolean inPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isPlayingTrack = inPlaylist && audioService.trackIndex == this.trackIndex;
            if (isPlayingTrack) {
                if (this.cacheService != null) {
                    String currentFileUri = this.getCurrentFileUri();
                    this.cacheService.setStatus(currentFileUri, CacheItem.CacheState.PAUSED);
                }

                Intent pauseIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
                this.startService(pauseIntent);
            }
        }

    }

    /**
     * Returns 0 when the seek bar view is missing, so 0 is then sent as the seek target and stored
     * as the resume point.
     */
    private int getSeekPosition() {
        return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    /**
     * Writes free text into the same view that updateStatusText fills from a state; used for
     * buffering, download progress, deletion and error messages.
     */
    private void showStatusMessage(String message) {
        if (this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            this.statusText.setText(message);
        }

    }

    /**
     * Does nothing unless the playlist has a valid item at the shown index. A bound player is
     * handed this playlist and marked active before any intent goes out, so the PLAY intent's
     * TRACK_INDEX refers to it. Each play path sends the bar's position as SEEK_TO and, when the
     * cache is bound, records it as that item's progress.
     */
    private void startPlayback(PlayerType playerType) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }

            AudioItem item = this.playlist.getItem(this.trackIndex);
            Intent playIntent;
            CacheItem.CacheState status;
            int currentPosition;
            if (item != null) {
                // Items that are local, flagged invalid or live streams go straight to the player with
                // no cache lookup. Progress is saved only if the cache service happens to be bound.
                if (!item.isLocalFile() && !item.isDownloaded() && !item.isLiveStream()) {
                    // Remote items depend on the cache service; while it is unbound the user gets
                    // an error toast and nothing plays.
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (this.cacheService != null) {
                            // A stored copy plays whatever mode was asked for; the status starts
                            // as PLAYING but becomes STREAMING when the service already has this
                            // file loaded and reports that it is streaming.
                            if (this.cacheService.isStored(item.uri)) {
                                playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", this.trackIndex);
                                playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                                currentPosition = this.getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", currentPosition);
                                this.cacheService.setProgress(item.uri, currentPosition);
                                status = CacheItem.CacheState.PLAYING;
                                if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri)) {
                                    if (this.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                }

                                this.updateStatusText(status);
                                this.startAndBindPlayer(playIntent);
                            } else if (playerType == PlayerType.STREAM) {
                                playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", this.trackIndex);
                                playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                                currentPosition = this.getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", currentPosition);
                                this.cacheService.setProgress(item.uri, currentPosition);
                                status = CacheItem.CacheState.STREAMING;
                                if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri)) {
                                    if (this.audioService.isLocalPlayback()) {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }

                                this.updateStatusText(status);
                                this.startAndBindPlayer(playIntent);
                            } else {
                                boolean downloadable = this.isDownloadable(item.uri);
                                if (downloadable) {
                                    String fromUri = item.uri;
                                    if (fromUri != null && fromUri.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            currentPosition = this.getSeekPosition();
                                            this.cacheService.setProgress(item.uri, currentPosition);
                                            if (!this.cacheService.startDownload(fromUri, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", this.trackIndex);
                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                    currentPosition = this.getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", currentPosition);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(item.uri, currentPosition);
                    }
                    status = CacheItem.CacheState.PLAYING;
                    this.updateStatusText(status);
                    this.startAndBindPlayer(playIntent);
                }
            }
        }

    }

    /**
     * Keeps exactly one of the play and pause buttons visible and points the surrounding controls
     * container at the matching action, so a tap anywhere on it pauses while playing and plays
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.controlsView == null) {
            this.controlsView = this.findViewById(R.id.buttons);
        }

        if (this.controlsView != null) {
            if (playing) {
                this.controlsView.setOnClickListener(this.pauseClickListener);
            } else {
                this.controlsView.setOnClickListener(this.playClickListener);
            }
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * A file may be downloaded unless the cache reports it QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING; STREAMING, PAUSED and NONE still allow it. With no cache service the answer is
     * false.
     */
    private boolean isDownloadable(String fileUri) {
        if (this.cacheService == null) {
            return false;
        } else {
            CacheItem.CacheState status = this.cacheService.getStatus(fileUri);
            return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
        }
    }

    /**
     * Returns an empty string rather than null when there is no playlist or no item at trackIndex,
     * so comparisons on the result need no null check.
     */
    private String getCurrentFileUri() {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Leaves the status text unchanged while the cache service is unbound.
     */
    private void updateStatusFor(String fileUri) {
        if (this.cacheService != null) {
            CacheItem.CacheState status = this.cacheService.getStatus(fileUri);
            this.updateStatusText(status);
        }

    }

    /**
     * Only hides the bar; its max and progress stay until the next updateDownloadProgress call.
     */
    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }

        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }

    }

    /**
     * A saved position of zero or less shows the start of the track.
     */
    private void restoreProgress(String fileUri) {
        if (this.cacheService != null) {
            int progress = this.cacheService.getProgress(fileUri);
            if (this.getSeekBar() != null) {
                this.seekBar.setProgress(progress > 0 ? progress : 0);
                String progressTime = progress > 0 ? TimeFormatter.format(progress) : "0:00";
                this.setCurrentTime(progressTime);
            }
        }

    }

    /**
     * The goto item appears only when the service holds this playlist and the playlist's current
     * track is not the one on screen. The menu is invalidated only on an actual change, after
     * which onPrepareOptionsMenu recomputes it.
     */
    private void updateGotoTrackItem() {
        if (this.gotoCurrentItem != null) {
            boolean itemVisible = this.gotoCurrentItem.isVisible();
            boolean itemShouldBeVisible = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !this.isCurrentTrack();
            if (itemVisible != itemShouldBeVisible) {
                this.gotoCurrentItem.setVisible(itemShouldBeVisible);
                this.supportInvalidateOptionsMenu();
            }
        }

    }

    private void setTotalTime(String time) {
        if (this.timeTotalText == null) {
            this.timeTotalText = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.timeTotalText != null) {
            this.timeTotalText.setText(time);
        }

    }

    /**
     * Keeps the options menu in step with the shown file's cache state: download needs a remote,
     * unstored, downloadable file, cancel a remote, unstored file that is DOWNLOADING, delete a
     * remote, stored file, and without a cache service or playlist all three hide. The menu is
     * invalidated once, only if some visibility changed, and onPrepareOptionsMenu then applies its
     * own rules, where QUEUED also allows cancel and downloadEnabled gates all three.
     */
    private void updateDownloadMenuItems() {
        boolean itemVisibilityChanged = false;
        if (this.cacheService != null && this.playlist != null) {
            String fileUri = this.getCurrentFileUri();
            boolean downloadable = false;
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null && item.isRemote()) {
                downloadable = !this.cacheService.isStored(fileUri);
            }

            boolean itemVisible;
            if (this.downloadItem != null) {
                itemVisible = this.downloadItem.isVisible();
                boolean shouldBeVisible = downloadable && this.isDownloadable(fileUri);
                if (itemVisible != shouldBeVisible) {
                    this.downloadItem.setVisible(shouldBeVisible);
                    itemVisibilityChanged = true;
                }
            }

            if (this.cancelDownloadItem != null) {
                itemVisible = this.cancelDownloadItem.isVisible();
                boolean shouldBeVisible = downloadable && this.isDownloading(fileUri);
                if (itemVisible != shouldBeVisible) {
                    this.cancelDownloadItem.setVisible(shouldBeVisible);
                    itemVisibilityChanged = true;
                }
            }

            if (this.deleteItem != null) {
                itemVisible = this.deleteItem.isVisible();
                boolean shouldBeVisible = item != null && item.isRemote() && this.cacheService.isStored(this.getCurrentFileUri());
                if (itemVisible != shouldBeVisible) {
                    this.deleteItem.setVisible(shouldBeVisible);
                    itemVisibilityChanged = true;
                }
            }
        } else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                itemVisibilityChanged = true;
            }

            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                itemVisibilityChanged = true;
            }

            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                itemVisibilityChanged = true;
            }
        }

        if (itemVisibilityChanged) {
            this.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Caches the current-time view on first use; stopBlink and the blink runnable act only once
     * this field is set.
     */
    private void setCurrentTime(String time) {
        if (this.timeCurrentText == null) {
            this.timeCurrentText = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentText != null) {
            this.timeCurrentText.setText(time);
        }

    }

    /**
     * Pulls the current state from the bound service. It does nothing while unbound; broadcasts
     * handled by setPlaybackState cover later changes. A service on another track gives the idle
     * look, as in the receiver.
     */
    private void syncWithPlayer() {
        if (this.audioService != null && !this.isCurrentTrackPlaying()) {
            this.updatePlayPauseButtons(false);
            this.stopBlink();
        } else if (this.audioService != null) {
            // The buttons follow the player's isPlaying while the status and blink below follow
            // getState, using the same mapping per state as setPlaybackState.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            AudioService.PlaybackState state = this.audioService.getState();
            AudioItem item;
            CacheItem.CacheState status;
            if (state == AudioService.PlaybackState.Playing) {
                this.setupSeekBar();
                this.stopBlink();
                status = this.resolveCacheState(this.getCurrentFileUri(), CacheItem.CacheState.PLAYING);
                this.updateStatusText(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                this.startBlink();
                this.updateStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                this.resetProgress();
                this.stopBlink();
                status = this.resolveCacheState(this.getCurrentFileUri(), CacheItem.CacheState.STOPPED);
                this.updateStatusText(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                this.stopBlink();
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                    if (item != null && item.isRemote() && (this.cacheService == null || !this.cacheService.isStored(item.uri))) {
                        this.showStatusMessage(this.getString(R.string.buffering));
                    }
                }
            }
        }

    }

    /**
     * Rewinds the display only; the player's position and the cached resume point are left as they
     * are.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Writes a cache status for a file and, when the bound player is on the shown track of this
     * playlist, stores its current position with it in one call; -1 marks that no position
     * applies. Nothing happens without a file, cache service or playlist.
     */
    private void updateCacheStatus(String file, CacheItem.CacheState status) {
        if (file != null && this.cacheService != null && this.playlist != null) {
            int progress = -1;
            if (this.isCurrentTrackPlaying()) {
                progress = this.audioService.getPosition();
            }

            if (progress != -1) {
                this.cacheService.setProgressWithStatus(file, progress, status);
            } else {
                this.cacheService.setStatus(file, status);
            }

        }
    }

    /**
     * Rebuilds the seek bar from the best source. When the player is prepared and on the shown
     * track, max and position come from the service and a poll is scheduled one second later if it
     * is playing; otherwise only the cached resume position is drawn and the max set by showTrack
     * stays. It returns at once while the player is unbound.
     */
    private void setupSeekBar() {
        // Re-finds the view on every call rather than trusting the cached field, which onStop
        // clears.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean isPlaylistActive = this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isPlaylistActive && audioService.trackIndex == this.trackIndex;
            if (audioService.isPrepared() && isCurrentTrack) {
                this.seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                // A position of 0 or less shows the start as 0:00; a positive one is formatted by
                // TimeFormatter.
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    String positionTime = TimeFormatter.format(position);
                    this.setCurrentTime(positionTime);
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                String totalTime;
                if (duration > 0) {
                    totalTime = TimeFormatter.format(duration);
                    this.setTotalTime(totalTime);
                } else {
                    this.setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the one-second polling loop in progressUpdater, which keeps
                    // rescheduling itself only while the player reports playing.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                AudioItem item = null;
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                }

                if (this.cacheService != null && item != null) {
                    int progress = this.cacheService.getProgress(item.uri);
                    String progressTime;
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        progressTime = TimeFormatter.format(progress);
                        this.setCurrentTime(progressTime);
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every call. Only user drags act: they seek the player
            // when it is on this track and in every case update the time label and store the
            // position as the cache's resume point, so a drag while another episode plays only
            // moves where this one will start.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlaylistActive && audioService.trackIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }

                        String time = TimeFormatter.format(progress);
                        setCurrentTime(time);
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileUri(), progress);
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
            // Pause shows only when the player is playing and on this track.
            this.updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }

    }

    /**
     * Does nothing while the blink timer is missing; the tick rate belongs to BlinkTimer.
     */
    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }

    }

    /**
     * Stops the timer only once the current-time view has been looked up, then forces that view
     * visible so a stop during an invisible phase does not leave it hidden.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.timeCurrentText != null) {
            this.blinkTimer.stop();
            this.timeCurrentText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Each tick applies the current phase and then flips it: starting from false, the first tick
     * hides the time, the next shows it, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }

        }
    });
    /**
     * Redraws the bar and time from the player once a second while it is on the shown track. It
     * reschedules only while playing, so after a pause one pending tick still draws the final
     * position and the loop ends; a stopped player or cleared seek bar ends it at once.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isPlaylistActive && audioService.trackIndex == trackIndex;
                if (isCurrentTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Takes the service from the binder and reconciles playlists. An empty service playlist is
     * replaced by this screen's; a different one is replaced only while it is not Preparing,
     * Playing or Paused, so active playback elsewhere is left running; the same playlist makes
     * this screen adopt the service's instance, so both share one current index and state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // A null reference leaves playerConnected false and changes nothing else.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }

            playerConnected = true;
            setupSeekBar();
            Playlist audioServicePlaylist;
            if (playlist != null) {
                audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (!playlist.isSamePlaylist(audioServicePlaylist)) {
                        if (audioServicePlaylist.state != AudioService.PlaybackState.Preparing
                                && audioServicePlaylist.state != AudioService.PlaybackState.Playing
                                && audioServicePlaylist.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        playlist = audioServicePlaylist;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();
                // When the shown track is the playlist's current one and the service is paused on
                // that same item, the time starts blinking again after the screen returns.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state != AudioService.PlaybackState.Paused) {
                        return;
                    }

                    AudioItem item = playlist.getCurrentItem();
                    if (item == null) {
                        return;
                    }

                    AudioItem audioServiceItem = audioService.getCurrentItem();
                    if (item.isSameAs(audioServiceItem)) {
                        startBlink();
                    }
                }
            } else {
                // With no playlist yet, the screen adopts the service's non-empty playlist when
                // the service uses player type 2 and the playlist names this activity class,
                // either in full or by a fragment the class name contains, and then shows that
                // playlist's current track.
                audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = Podcast15751_Episode.this.getClass().getName();
                    if (className.equals(audioServicePlaylist.activityClassName) || className.contains(audioServicePlaylist.classNameFragment)) {
                        playlist = audioServicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The system calls this when the connection is lost, not on unbind; onStop clears the
            // same fields itself after unbinding.
            playerConnected = false;
            audioService = null;
        }
    };
    /**
     * Each connection selects the shared cache file and loads this podcast's cache file, the same
     * pair onStart reselects and the LOADED broadcast is filtered on. It then shows the cache
     * status of the shown episode and its saved resume position, skipping the position when the
     * player is on this very track so its live position is kept, and refreshes the download items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceConnected = true;
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadCache("Podcast15751_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        boolean isSameItem = false;
                        if (audioService != null) {
                            boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                            isSameItem = isPlaylistActive && audioService.trackIndex == trackIndex;
                        }

                        if (!isSameItem) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateDownloadMenuItems();
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;
            cacheService = null;
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast15751_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is decided by the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background of -1 means no swatch, so the controls and header keep their colours; the title
     * colour is passed on unchanged, where -1 makes applyToolbarColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int titleColor) {
        if (background != -1) {
            this.toolbarColor = background;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }

            layout = (LinearLayout) this.findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(titleColor);
    }

    /**
     * Builds the long-press menu for the play, pause and controls views; ids 11 to 19 are matched
     * in onContextItemSelected. Nothing beyond the header is added while the cache service or
     * playlist is missing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.cacheService != null && this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                boolean streamable;
                // A remote episode not yet stored gets download, cancel, stream, pause and stop
                // entries; the Play entry is offered only in the branches below, for stored or
                // non-remote episodes.
                if (item != null && item.isRemote() && !this.cacheService.isStored(this.getCurrentFileUri())) {
                    if (downloadEnabled && this.isDownloadable(this.getCurrentFileUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (this.isQueuedOrDownloading(this.getCurrentFileUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String fileUri = this.getCurrentFileUri();
                    streamable = false;
                    if (this.cacheService != null) {
                        CacheItem.CacheState cacheStatus = this.cacheService.getStatus(fileUri);
                        // Streaming is offered only when the file is not already streaming,
                        // downloading, downloaded, playing or paused; a QUEUED or NONE file can
                        // still stream.
                        if (cacheStatus != CacheItem.CacheState.STREAMING && cacheStatus != CacheItem.CacheState.DOWNLOADING && cacheStatus != CacheItem.CacheState.DOWNLOADED && cacheStatus != CacheItem.CacheState.PLAYING && cacheStatus != CacheItem.CacheState.PAUSED) {
                            streamable = true;
                        } else {
                            streamable = false;
                        }
                    }

                    if (streamable) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (this.audioService == null) {
                    if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }

                // Rewind appears whenever the bar is past 0, including when it shows only a saved
                // resume position.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete needs a stored copy; the outer check guarantees the cache service is
                // bound here.
                if (this.cacheService.isStored(this.getCurrentFileUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Downloads and then plays: the pending intent from Podcast15751.getPlayPendingIntent
            // for this playlist and track goes to the cache service, directly when bound or inside
            // a DOWNLOAD intent with AUTOPLAY set when not.
            case 11:
                if (this.playlist != null) {
                    AudioItem contextItem = this.playlist.getItem(this.trackIndex);
                    if (contextItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast15751.getPlayPendingIntent(this, this.playlist, this.trackIndex, contextItem.title, requestCode);
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(this.getCurrentFileUri(), false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", this.getCurrentFileUri());
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(intent);
                        }

                        this.getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast15751");
                    }
                }

                return true;
            // Plain download; on the intent path AUTOPLAY is false and no pending intent is
            // attached.
            case 12:
                if (this.cacheService != null) {
                    this.cacheService.startDownload(this.getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", this.getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                return true;
            // Cancelling needs a bound cache service; otherwise the choice is ignored.
            case 13:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFileUri());
                }

                return true;
            // Streams regardless of the stored play mode.
            case 14:
                this.startPlayback(PlayerType.STREAM);
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast15751");
                return true;
            // Plays in the preferred mode read in onStart.
            case 15:
                this.startPlayback(this.playMode);
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast15751");
                return true;
            case 16:
                if (this.isCurrentTrackPlaying()) {
                    this.pausePlayback();
                }

                return true;
            // STOP is sent only while the service holds this playlist, which may be on another of
            // its tracks.
            case 17:
                if (this.isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }

                return true;
            // Rewinds the player and clears the stored progress of the playlist's current item,
            // which may differ from the shown one; the bar is zeroed only when the player sits on
            // the shown track, so a rewind from another track's screen leaves this bar as it is.
            case 18:
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                return true;
            case 19:
                if (this.cacheService != null) {
                    this.cacheService.deleteFile(this.getCurrentFileUri());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", this.getCurrentFileUri());
                    this.startService(intent);
                }

                return true;
            // Unknown ids go to the superclass handler.
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the episode controls into their stub, wires the play and pause buttons and the
     * controls container for taps and long presses, and restores the shown index; onStart draws
     * that track once the playlist is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast15751_activity_title);
        ViewStub controls = (ViewStub) this.findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id instead of taking the
            // stub's.
            controls.setInflatedId(-1);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            this.registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if (this.controlsView == null) {
            this.controlsView = this.findViewById(R.id.buttons);
        }

        if (this.controlsView != null) {
            this.registerForContextMenu(this.controlsView);
        }

        if (this.podcastId == -1) {
            this.podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast15751");
        }

        int trackId;
        if (savedInstanceState != null) {
            // onSaveInstanceState always writes this key, so a restored bundle carries the last
            // shown index, -1 included.
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }

        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                trackId = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast15751_PlaylistManager.getLoadedPlaylist();
                this.showTrack(trackId);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 selects the theme's contrast colour until a toolbar swatch supplies one.
        this.applyToolbarColor(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Order matters: the playlist and track are drawn before binding so the connection callbacks
     * find trackIndex set; then both services are bound, the receivers registered, and
     * setupSeekBar runs, which returns at once while the player is still unbound.
     */
    @Override
    public void onStart() {
        super.onStart();
        Intent intent;
        if (this.playlist == null) {
            this.playlist = Podcast15751_PlaylistManager.getLoadedPlaylist();
        }

        int trackId;
        if (this.playlist != null) {
            // A kept index wins over the launching intent's TRACK_INDEX, and an intent without one
            // shows nothing.
            if (this.trackIndex != -1) {
                trackId = this.trackIndex;
                this.showTrack(trackId);
            } else {
                intent = this.getIntent();
                if (intent != null) {
                    trackId = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackId != -1) {
                        this.showTrack(trackId);
                    }
                }
            }
        }

        // Read again on each start, so a change made on the preferences screen applies when the
        // user returns.
        this.playMode = PodcastPreferences.getPlayMode(this);
        if (!this.playerConnected && !this.playerBindPending) {
            this.playerBindPending = true;
            // The player is only bound here, not started; startAndBindPlayer starts it when
            // playback begins.
            intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceConnected && !this.cacheBindPending) {
            this.cacheBindPending = true;
            // The cache service is started as well as bound, with BIND_IMPORTANT, so it keeps
            // running after onStop unbinds; when already connected, only its two files are
            // selected and loaded again.
            intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (this.cacheServiceConnected && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadCache("Podcast15751_cache.dat");
        }

        IntentFilter intentFilter;
        // Receivers are created only when absent because onStop unregisters and nulls them; each
        // listens for its own service's actions in the DEFAULT category.
        if (this.audioReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Podcast15751_Episode.AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.downloadReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloadReceiver = new Podcast15751_Episode.FileDownloaderReceiver();
            if (this.downloadReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloadReceiver, intentFilter);
            }
        }

        if (this.cacheReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new Podcast15751_Episode.AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
            }
        }

        this.setupSeekBar();
    }

    /**
     * Keeps references to the four state-dependent items so updateGotoTrackItem and
     * updateDownloadMenuItems can toggle them later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        MenuItem shareItem;
        if (this.showShareAction) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFileUri());
                }

                return true;
            case R.id.delete:
                if (this.cacheService != null) {
                    this.cacheService.deleteFile(this.getCurrentFileUri());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", this.getCurrentFileUri());
                    this.startService(intent);
                }

                return true;
            case R.id.download:
                if (this.cacheService != null) {
                    this.cacheService.startDownload(this.getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", this.getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                return true;
            // Jumps to the playlist's current track; a current index of -1 means nothing is
            // current and a toast says so.
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        this.showTrack(currentIndex);
                        return true;
                    }

                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                return true;
            // The same rewind as context entry 18.
            case R.id.rewind:
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                return true;
            // Shares text built through the listening_to string from the title, then author,
            // source and parsed date in parentheses joined by commas, then the uri. Example: title
            // T, author A, no source and a parsable date D give "T (A, D) uri"; with none of the
            // three it is "T uri". Without a playlist the activity title is shared instead.
            case R.id.share: {
                String shareText = "";
                String articleTitle = this.getTitle().toString();
                if (this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(this.trackIndex);
                    if (currentItem != null) {
                        String trackTitle = currentItem.title;
                        String authorName = currentItem.artist;
                        String trackSource = currentItem.album;
                        String pubDate = currentItem.date;
                        boolean hasAuthor = authorName != null && authorName.length() > 0;
                        boolean hasSource = trackSource != null && trackSource.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        if (hasAuthor || hasSource || hasDate) {
                            trackTitle = trackTitle + " (";
                            Date dt;
                            if (hasAuthor) {
                                trackTitle = trackTitle + authorName;
                                if (hasSource) {
                                    trackTitle = trackTitle + ", " + trackSource;
                                }

                                if (hasDate) {
                                    dt = DateParser.parse(pubDate);
                                    if (dt != null) {
                                        trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, dt.getTime(), 524304);
                                    }
                                }
                            } else if (hasSource) {
                                trackTitle = trackTitle + trackSource;
                                if (hasDate) {
                                    dt = DateParser.parse(pubDate);
                                    if (dt != null) {
                                        trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, dt.getTime(), 524304);
                                    }
                                }
                            } else if (hasDate) {
                                dt = DateParser.parse(pubDate);
                                if (dt != null) {
                                    trackTitle = trackTitle + DateUtils.formatDateTime(this, dt.getTime(), 524304);
                                }
                            }

                            trackTitle = trackTitle + ")";
                        }

                        trackTitle = trackTitle + " ";
                        shareText = trackTitle + currentItem.uri;
                    }

                    articleTitle = shareText;
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, articleTitle));
                this.startActivity(shareIntent);
                return true;
            }
            case R.id.stop:
                if (this.isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the shown index, which onCreate restores and onStart then draws.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes what onStart set up: the cache is asked to save, both services are unbound, the
     * receivers are unregistered, and the cached status and seek bar views are dropped so the next
     * start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // onServiceConnected starts the blink again when the screen returns to a paused episode.
        this.stopBlink();
        // Runs before unbinding, while the bound cache service is still held in the field.
        AudioCacheService.requestSaveCache(this, this.cacheService);
        if (this.playerConnected) {
            this.unbindService(this.playerConnection);
            this.playerConnected = false;
            this.playerBindPending = false;
            this.audioService = null;
        }

        if (this.cacheServiceConnected) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceConnected = false;
            this.cacheBindPending = false;
            this.cacheService = null;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.downloadReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloadReceiver);
            this.downloadReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * A reused instance switches to the currently loaded playlist when there is one and shows the
     * new TRACK_INDEX; a missing index keeps the current episode on screen.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist loadedPlaylist = Podcast15751_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                this.playlist = loadedPlaylist;
            }

            int trackId = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackId != -1) {
                this.showTrack(trackId);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Recomputes every state-dependent item each time the menu is prepared, including after
     * invalidations from updateGotoTrackItem and updateDownloadMenuItems. Here cancel also shows
     * for QUEUED files, and the static downloadEnabled switch hides all three download items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        AudioItem item = null;
        if (this.gotoCurrentItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean isPlaylistActive = this.playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = this.playlist.getCurrentIndex();
                // Goto shows when the service holds this playlist, its current index is set and it
                // differs from the shown one.
                this.gotoCurrentItem.setVisible(isPlaylistActive && currentTrackIndex != -1 && currentTrackIndex != this.trackIndex);
            } else {
                this.gotoCurrentItem.setVisible(false);
            }
        }

        if (downloadEnabled && this.cacheService != null && this.playlist != null) {
            String fileUri = this.getCurrentFileUri();
            boolean downloadable = false;
            if (this.playlist != null) {
                item = this.playlist.getItem(this.trackIndex);
            }

            if (item != null && item.isRemote()) {
                downloadable = !this.cacheService.isStored(fileUri);
            }

            if (this.downloadItem != null) {
                this.downloadItem.setVisible(downloadable && this.isDownloadable(fileUri));
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(downloadable && this.isQueuedOrDownloading(fileUri));
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(item != null && item.isRemote() && this.cacheService.isStored(this.getCurrentFileUri()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies cache service broadcasts; apart from LOADED, which checks the cache file name, each
     * branch acts only when the broadcast's file matches the episode on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                // Only the two files this screen loads trigger a menu refresh.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast15751_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateDownloadMenuItems();
                }
            } else {
                // DOWNLOADED and ALREADY_IN_CACHE skip these branches and share the final one.
                if (!"com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                        fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                            // The deleted message stays for 4.5 seconds; then the status is
                            // rebuilt from the player when it is playing or paused, otherwise from
                            // the cache, and the download items are refreshed.
                            showStatusMessage(context.getString(R.string.status_deleted));
                            if (handler != null) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (audioService != null) {
                                            if (audioService.isPlaying()) {
                                                updateStatusText(CacheItem.CacheState.PLAYING);
                                            } else if (audioService.isPaused()) {
                                                updateStatusText(CacheItem.CacheState.PAUSED);
                                            } else if (cacheService != null) {
                                                CacheItem.CacheState cacheState = cacheService.getStatus(getCurrentFileUri());
                                                updateStatusText(cacheState);
                                            }
                                        } else if (cacheService != null) {
                                            CacheItem.CacheState cacheState = cacheService.getStatus(getCurrentFileUri());
                                            updateStatusText(cacheState);
                                        }

                                        updateDownloadMenuItems();
                                    }
                                }, 4500L);
                            }

                            CharSequence txt = context.getString(R.string.downloaded_file_deleted);
                            int duration = Toast.LENGTH_LONG;
                            Toast toast = Toast.makeText(Podcast15751_Episode.this, txt, duration);
                            toast.show();
                        }
                    } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
                        fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                            updateStatusText(CacheItem.CacheState.CANCELLED);
                            updateDownloadMenuItems();
                        }
                    } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                        fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                            String error = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                            if (error != null && error.length() > 0) {
                                String statusMessage = context.getString(R.string.error_message, error);
                                showStatusMessage(statusMessage);
                            } else {
                                updateStatusText(CacheItem.CacheState.ERROR);
                            }

                            updateDownloadMenuItems();
                        }
                    } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                        // STATUS_CHANGE carries the file under FILE rather than FROM_URI and the
                        // state as an enum name; valueOf throws IllegalArgumentException for a
                        // name CacheState does not define.
                        fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                            String status = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
                            if (status != null) {
                                CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                                updateStatusText(cacheState);
                                updateDownloadMenuItems();
                            }
                        }
                    }
                } else {
                    // A finished or already cached download hides the bar, refreshes the download
                    // items and shows DOWNLOADED.
                    fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        updateStatusText(CacheItem.CacheState.DOWNLOADED);
                        // Records DOWNLOADED together with the player's current position when it
                        // plays this episode.
                        updateCacheStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }

        }
    }

    final class PauseClickListener implements View.OnClickListener {
        PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            // Pauses only when the player is on this episode; see pausePlayback.
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            // Plays in the preferred mode and logs the play.
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast15751");
        }
    }

    /**
     * Turns downloader broadcasts for the shown file into status text, progress bar changes and
     * menu refreshes.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long currentBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0L);
                    String format;
                    // With a known total, both the text and the bar update, the bar hiding itself
                    // once the converted current size reaches the converted total; with an unknown
                    // total of 0 only the byte count is shown and the bar is left as it was.
                    if (totalBytes > 0L) {
                        format = context.getString(R.string.downloading_x_of_y_bytesize);
                        format = TimeFormatter.formatProgress(context, currentBytes, totalBytes, format);
                        showStatusMessage(format);
                        int progressCurrent = TimeFormatter.toProgressUnits(currentBytes);
                        int progressMax = TimeFormatter.toProgressUnits(totalBytes);
                        updateDownloadProgress(progressCurrent, progressMax);
                    } else {
                        format = context.getString(R.string.downloading_x_bytesize);
                        format = TimeFormatter.formatBytes(context, currentBytes, format);
                        showStatusMessage(format);
                    }

                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String error = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        String statusMessage = context.getString(R.string.error_message, error);
                        showStatusMessage(statusMessage);
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }

        }
    }

    /**
     * Applies player broadcasts to this screen, each branch filtered to the episode on screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
                // A state change counts for this screen only from player type 2, when the
                // playlist's current index is the shown track and the broadcast's item matches
                // that playlist item; any other state change gives the idle look: bar at 0:00,
                // play button, no blink.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    setPlaybackState(AudioService.PlaybackState.valueOf(state));
                    // Here the current track is the shown one, so the recheck hides the goto item
                    // if it was visible.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else {
                String fromUri;
                if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                    fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                    // Position updates are matched by file rather than index and are also kept as
                    // the cache's resume point.
                    if (isCurrentFile(fromUri)) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                        if (getSeekBar() != null) {
                            seekBar.setProgress(seekPosition);
                            String time = TimeFormatter.format(seekPosition);
                            setCurrentTime(time);
                        }

                        if (cacheService != null) {
                            cacheService.setProgress(fromUri, seekPosition);
                        }
                    }
                } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // The now-playing text is not shown on this screen.
                } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
                    int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
                    // Follows the service to its new track when it holds this playlist.
                    if (newTrackIndex != trackIndex && isPlaylistActive()) {
                        showTrack(newTrackIndex);
                    }
                } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action) && Podcast15751_Episode.this.audioService != null) {
                    CacheItem.CacheState cacheState = CacheItem.CacheState.ERROR;
                    updateStatusText(cacheState);
                }
            }

        }
    }
}
