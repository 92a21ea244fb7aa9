/*
 * Shows a podcast episode list in a RecyclerView and drives playback and offline caching of its
 * tracks by binding to AudioService and AudioCacheService. The playlist is either built straight
 * from resource arrays or requested from Podcast40160_PlaylistManager through intents, and the
 * manager's answers come back as local broadcasts that replace the `playlist` field. Both services
 * are bound and the four receivers registered in onStart, then undone in onStop; callbacks
 * null-check the service fields because the two connections and the broadcasts can arrive in any
 * order. Each row's context menu is built from the item's cache state and the player state, and
 * its choices are dispatched by group id. CacheSyncTask runs in the background after a connection
 * or cache load to bring stored cache states in line with the files on storage and with the
 * player.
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Podcast40160 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Resource id of the app name that share messages fall back to when there is no track text; -1
     * means it has not been looked up yet, and onCreate fills it.
     */
    int shareFallbackId = -1;
    /**
     * Used as the analytics category in every Analytics.logEvent call and as the base of
     * getEventPrefix.
     */
    private static final String ACTIVITY_TYPE = "Podcast";

    /**
     * File name given to the playlist manager for load, save and expand requests, and to
     * createLoadIntent in buildPlayIntent, so every request refers to the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Podcast40160_playlist.json";
    /**
     * Id given to every playlist this activity builds, both from resources in onCreate and as the
     * empty placeholder in requestPlaylistExpand.
     */
    private static final String PLAYLIST_KEY = "Podcast40160/podcast_playlist_34";
    /**
     * Stored as detailActivityClassName in the playlists built here; it names the same episode
     * activity that row taps and "go to current track" open.
     */
    private static final String PLAYLIST_CLASS_NAME = "com.mivorio.dev5592.app509392.Podcast40160_Episode";
    /**
     * The cache service selects this file and loads the legacy one on every connection; the
     * cache-loaded broadcast is acted on only for these two names.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String LEGACY_CACHE_FILENAME = "Podcast40160_cache.dat";

    /**
     * Shared prefix for the action, broadcast and extra names below; the receivers match actions
     * by exact string, so these values must stay equal to what the services send and read.
     */
    private static final String BASE = "com.mivorio.dev5592.app509392.";
    private static final String ACTION_AUDIO_START = BASE + "audio.action.START";
    private static final String ACTION_AUDIO_PLAY = BASE + "audio.action.PLAY";
    private static final String ACTION_CACHE_START = BASE + "AudioCache.action.START";
    private static final String ACTION_CACHE_DOWNLOAD = BASE + "AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = BASE + "AudioCache.action.DELETE";
    /**
     * Prefix for the playlist manager's actions and broadcasts, built from the manager's full
     * class name.
     */
    private static final String BASE_PLAYLIST_MANAGER = "com.mivorio.dev5592.app509392.Podcast40160.PlaylistManager";
    private static final String ACTION_PLAYLIST_LOAD = BASE_PLAYLIST_MANAGER + ".action.LOAD";
    private static final String ACTION_PLAYLIST_SAVE = BASE_PLAYLIST_MANAGER + ".action.SAVE";
    private static final String ACTION_PLAYLIST_EXPAND = BASE_PLAYLIST_MANAGER + ".action.EXPAND";

    /**
     * These five broadcasts are filtered in onStart and handled by PlaylistManagerReceiver.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BASE_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BASE_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BASE_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = BASE_PLAYLIST_MANAGER + ".broadcast.ERROR";

    /**
     * Cache broadcasts handled by AudioCacheServiceReceiver; ALREADY_IN_CACHE shares the
     * DOWNLOADED branch.
     */
    private static final String BROADCAST_CACHE_DOWNLOADED = BASE + "AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_CACHE_STATUS_CHANGE = BASE + "AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_CACHE_ALREADY_IN_CACHE = BASE + "AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_CACHE_DELETED = BASE + "AudioCache.broadcast.DELETED";
    private static final String BROADCAST_CACHE_LOADED = BASE + "AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CACHE_CANCELLED = BASE + "AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_CACHE_ERROR = BASE + "AudioCache.broadcast.ERROR";

    /**
     * Player broadcasts handled by AudioServiceReceiver, which drops all of them unless this
     * activity's playlist is the one the service holds.
     */
    private static final String BROADCAST_STATE_CHANGED = BASE + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BASE + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BASE + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BASE + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_AUDIO_ERROR = BASE + "broadcast.ERROR";

    /**
     * Extras put on play, download and delete intents and read from incoming broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX = BASE + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = BASE + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = BASE + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = BASE + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = BASE + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = BASE + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_SEEK_TO = BASE + "extra.SEEK_TO";
    private static final String EXTRA_FROM_URI = BASE + "extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = BASE + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = BASE + "extra.AUTOPLAY_INTENT";
    private static final String EXTRA_FILENAME = BASE + "extra.FILENAME";
    private static final String EXTRA_ERROR_MESSAGE = BASE + "extra.ERROR_MESSAGE";
    private static final String EXTRA_STATE = BASE + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = BASE + "extra.SEEK_POSITION";

    /**
     * Prefix for playlist-manager extras; requestPlaylistExpand appends further key names to it
     * directly instead of declaring constants.
     */
    private static final String PLAYLIST_MANAGER_EXTRA = BASE + "PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_FILENAME = PLAYLIST_MANAGER_EXTRA + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA + "STATUS";

    /**
     * Set true when the activity hands over a non-configuration instance and set back to false in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the inflated menu contains the refresh item; expandRefreshAction and
     * collapseRefreshAction do nothing to the menu when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the menu existed, so onCreateOptionsMenu
     * expands the action once the item is found; kept across rotation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * carried across rotation.
     */
    private boolean needRefreshAction;

    /**
     * One checker shared by every instance of this activity, since the field is static.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * Result of Playlist.isExpandable over the track type and file arrays; it decides whether the
     * playlist comes from the manager service, whether onStop persists it and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;

    /**
     * At most one sync task is kept here; startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    //region Track info implementation variables
    String trackInfoTitle;
    /**
     * These track-info fields hold the text of the info dialog; each is written to the saved state
     * and read back in onCreate, so an open dialog survives rotation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's description; captured only while the dialog is showing
     * and re-applied after the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null means a fetch is wanted or running, and the
     * progress dialog's prepare step reads it to start the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * URI of the last live stream whose info came back empty; isNewHtml compares against it so
     * that stream is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; cleared by its OK button or cancel, and passed through
     * the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Task fetching track info; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated once in onCreateDialog, filled in onPrepareDialog and read in onSaveInstanceState
     * for the scroll position.
     */
    private View trackInfoView;
    //endregion

    private Playlist playlist;         // The playlist to display
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSource activeFilter;

    /**
     * When true, the first track is played once both the service and the adapter are ready;
     * onCreate resets it to false and each consumer resets it after use.
     */
    private boolean pendingPlayFromStart;
    private int pendingRequestCode = -1;    // pending request code for set ringtone after user grants permission
    private int pendingItemIndex = -1;      // pending track index for set ringtone after user grants permission

    /**
     * Looked up lazily by setTrackTitle; cleared in onStop and after playTrackAt so the next call
     * finds the current view again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Last text put in the track title view, kept in the saved state so an error message shown
     * there survives rotation.
     */
    private String statusText;

    /**
     * Read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused so quick repeated taps replace its text instead of stacking several
     * toasts.
     */
    private Toast toast = null;
    private int lastPositionMillis = -536870913;
    private int lastDurationMillis = -536870913;
    /**
     * Found lazily when the first position broadcast arrives and cleared in onStop.
     */
    private SeekBar seekBar;
    private int toolbarSwatchColor;

    /**
     * Set when the audio connection arrives and nulled in onDestroy; onStop unbinds without
     * clearing it, so every use checks for null rather than relying on the bound flag.
     */
    private AudioService audioService;
    /**
     * Bound turns true only in onServiceConnected, while started turns true as soon as the bind is
     * issued; onStart checks both so a second bind is not issued while the first connection is
     * pending.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    /**
     * Same pattern as the audio service, but onStop also nulls audioCacheService so no later call
     * reaches an unbound cache service.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;

    /**
     * Flipped on each blinker tick to alternate the time text between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Screen rotation recorded in onCreate from the default display; stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * All four receivers register with this local manager, so they only receive broadcasts sent
     * inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Lowercases the activity type and appends "_event", giving "podcast_event".
     */
    private static String getEventPrefix() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    // Main content view
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the "material" key whether the parent activity can be
        // reached.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity classes come from a string-array resource rather than being
        // hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast40160_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    // Action Bar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are shown or removed below based on flags, then the menu is passed to the base
        // class's three-argument overload.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        //******* SHARE ************************************************************
        if (shareActionVisible) {
            // The share item is forced into the toolbar with its own icon when sharing is enabled;
            // otherwise it is removed from the menu.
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

        //******* REFRESH ************************************************************
        if (!needRefreshAction) {
            // Clearing the field makes a later expandRefreshAction record the request in
            // startProgressWhenReady instead of touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed is shown now that the item is
            // available.
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    /**
     * Runs each time the menu is shown, so the "go to current track" item follows the current
     * player state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //******* GO TO CURRENT TRACK **************************************************
        MenuItem gotoTrackItem = menu.findItem(R.id.goto_current_track);
        // The item is visible only when the service holds this same playlist and the playlist has
        // a current index other than -1; otherwise it is hidden.
        if (gotoTrackItem != null) {
            boolean actionVisible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isCurrent && currentIndex != -1) {
                    actionVisible = true;
                }
            }
            gotoTrackItem.setVisible(actionVisible);
        }
        //******************************************************************************
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Returns true for handled items; the shuffle cases leave handled false, so the base class
     * also receives those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so updateRecyclerAdapter can restore it when
                // the expanded playlist arrives.
                saveScrollPosition();
                requestPlaylistExpand();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ACTIVITY_TYPE, "Refresh", "Podcast40160");
                handled = true;
                break;
            // Shuffle choices only change the in-memory playlist; unlike repeat mode they are not
            // written to preferences.
            case R.id.shuffle_mode_off:
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices go through setRepeatMode, which also tells the service and stores
                // the choice; passing null text means no toast is shown.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Uses the same test as onPrepareOptionsMenu, so the episode activity opens only for a
            // current track in the service's playlist.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isCurrent && currentIndex != -1) {
                        intent = new Intent(this, Podcast40160_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        // The playlist is handed to the playlist manager before launch, the same
                        // handoff used when a row is tapped.
                        Podcast40160_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                // Any path that did not open the episode activity ends with this toast, so the
                // item always counts as handled.
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.share:
                handled = true;
                // The message is built from the service's now-playing text when it has a track,
                // e.g. title T and URI U give listening_to(T) followed by a space and U; otherwise
                // it comes from the playlist's current item through getListeningText.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (message.length() > 0) message += " ";
                        message += item2.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = getListeningText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    // When neither source gave any text, the app name is shared instead.
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, shareFallbackId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop intent uses the service's own stop action and class, so this
                    // activity does not hard-code them.
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        // Unhandled items fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Opens the episode activity for the tapped row after an interstitial ad; negative positions
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        // Disable onclick events if invalid index
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast40160_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast40160_PlaylistManager.setCurrentPlaylist(playlist);
        // The launcher wraps the intent so AdLoader can start the activity when it is done with
        // the ad.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for one row; every item carries the row index as its item id,
     * which onContextItemSelected reads back to find the track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Without a bound cache service, only share and track info can appear.
        if (audioCacheService != null) {
            // This branch covers remote items that are not stored yet; stored or local items take
            // the else branch below, which offers play and delete instead of download and stream.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isStored(item.uri)) {
                if (downloadMenuEnabled) {
                    CacheItem.CacheState state;
                    // Download is offered only when the item is not already queued, downloading,
                    // downloaded or playing.
                    boolean showDownload = audioCacheService != null
                            && (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (showDownload) {
                        // "Download and play" is left out while the item is streaming, leaving
                        // only the plain download.
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel appears only while the cache service reports the item as downloading.
                if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState streamState;
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean showStream = audioCacheService != null
                        && (streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING;
                if (showStream) {
                    menu.add(GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                }
                // Playback items apply only to the current row of the playlist the service is
                // playing.
                boolean showPlayback = false;
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) showPlayback = true;
                }
                // Pause needs active playback; stop needs playback or pause; rewind additionally
                // needs a position above zero.
                if (showPlayback && audioService.isPlaying()) {
                    menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                }
                if (showPlayback
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0) {
                    // For a row that is not the current one, rewind is offered when the cache has
                    // saved progress for it.
                    menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
            }
            else {
                // Stored or local items read the playback state from the playlist itself rather
                // than asking the service.
                boolean showPlayback = false;
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) showPlayback = true;
                }
                AudioService.PlaybackState playbackState = playlist.state;
                // Play is offered for every row except the current row while it is playing.
                if (!showPlayback || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                }
                if (showPlayback) {
                    // Pause is shown while playing or preparing, and stop for any state other than
                    // Stopped.
                    if (playbackState == AudioService.PlaybackState.Playing
                            || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only for items the cache reports as stored.
                if (item != null && audioCacheService.isStored(item.uri)) {
                    menu.add(GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share and track info are added even when the cache service is not bound.
        if (shareMenuEnabled) {
            menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
        menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
    }

    //GROUPS (Context Menu) **************************************************
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    /**
     * Group ids tell onContextItemSelected which action was picked while the item id holds the row
     * index; each group needs a distinct value.
     */
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;

    /**
     * Static, so its value is shared by every instance; the other flags are per instance.
     */
    private static boolean downloadMenuEnabled = true;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;


    /**
     * Dispatches a context-menu choice by group id, using the item id as the playlist index; items
     * with id -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Stream and play both start playback through playTrackAt; the cache status
                // decides how playback obtains the file.
                case GROUP_STREAM:
                case GROUP_PLAY: {
                    playTrackAt(index);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ACTIVITY_TYPE, "Play", "Podcast40160");
                    break;
                }
                // Live streams and non-remote items are skipped here because they cannot be
                // downloaded.
                case GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A fresh request code per call keeps each pending intent distinct, so
                            // a new one does not replace an earlier one that is still queued.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                            if (pendingIntent != null) {
                                // With a bound cache service the download is started directly;
                                // otherwise the service is started with a download intent carrying
                                // the autoplay flag and the pending play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent queueItemIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                            getApplicationContext(), AudioCacheService.class);
                                    queueItemIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                    queueItemIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    queueItemIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                                    startService(queueItemIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent(ACTIVITY_TYPE, "Play", "Podcast40160");
                            }
                            else {
                                // A null pending intent means playback cannot be scheduled, so
                                // only an error toast is shown.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Without a bound service the download is queued through a start
                            // intent with autoplay off; with one it is started directly.
                            if (audioCacheService == null) {
                                Intent queueItemIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                queueItemIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                queueItemIntent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(queueItemIntent);
                            }
                            else {
                                audioCacheService.startDownload(audioItem.uri, false);
                            }
                        }
                    }
                    break;
                }
                // Cancel needs a bound cache service; without one the choice does nothing.
                case GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Share text comes from getListeningText for the chosen row, falling back to the
                // app name if it is empty.
                case GROUP_SHARE: {
                    String message;
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                message = getListeningText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, shareFallbackId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Setting trackInfoItem before showDialog matters: the progress dialog's prepare
                // step reads it to start the fetch.
                case GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }
                // Ringtone, notification and alarm setting first need the system write-settings
                // permission; once granted, setRingtoneWithPermission handles the storage
                // permission.
                case GROUP_SET_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_STORAGE_PERMISSION_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsThenSet(REQUEST_STORAGE_PERMISSION_RINGTONE, index);
                        }
                    }
                    break;
                }
                case GROUP_SET_NOTIFICATION_SOUND: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettingsThenSet(REQUEST_STORAGE_PERMISSION_NOTIFICATION, index);
                        }
                    }
                    break;
                }
                case GROUP_SET_ALARM_SOUND: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_STORAGE_PERMISSION_ALARM, index);
                        }
                        else {
                            requestWriteSettingsThenSet(REQUEST_STORAGE_PERMISSION_ALARM, index);
                        }
                    }
                    break;
                }
                // Pause is sent only when the service plays this playlist and the row is its
                // current track.
                case GROUP_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaylistPlaying && playlist.isCurrentIndex(index)) {
                            // The service gets player type 2 and is made active before the intent
                            // is sent, as in the other playback paths.
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case GROUP_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaylistPlaying && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // For the current track, the service seeks to 0 and the cached progress is reset;
                // for other rows only the cached progress is reset, which needs a bound cache
                // service.
                case GROUP_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sendPlayer = false;
                        if (isPlaylistPlaying && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            sendPlayer = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                sendPlayer = true;
                            }
                        }
                        // Rows are redrawn only when something was reset, so saved-progress
                        // indicators update.
                        if (sendPlayer) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete goes through a start intent when the cache service is unbound, otherwise
                // it is called directly.
                case GROUP_DELETE: {
                    if (playlist != null)  {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)  {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(deleteIntent);
                            }
                            else {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Wraps the play intent in a service PendingIntent with flags 0 so the cache service can start
     * playback once the download finishes.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    //******* INTENT BUILDERS ************************************************************
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // Builds the play intent: track index, player type 2, playlist id when there is a
        // playlist, the manager prefix, an optional title and a pending intent that starts a
        // manager load of PLAYLIST_FILENAME.
        Intent intent = new Intent(ACTION_AUDIO_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, 2);
        if (playlist != null) {  // pass id for audio service to use to determine it's handling the right playlist
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast40160_PlaylistManager.getPrefix());    // pass exact PlaylistManager type to use
        if (title != null && !title.isEmpty()) {
            intent.putExtra(EXTRA_TITLE, title);
        }
        Intent loadIntent = Podcast40160_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // The load pending intent gets its own request code so it does not collide with the outer
        // play pending intent.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, pendingIntent);
        return intent;
    }

    /**
     * Builds the share text: a title with "(artist, album, date)" details when any are present,
     * followed by the URI, all wrapped in the listening_to string. For title "Ep 3", artist "Ann",
     * album "Show" and no date this gives "Ep 3 (Ann, Show) " plus the URI.
     */
    private String getListeningText(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = trackTitle + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            // Dates are parsed with DateParser and shown in the short localized
                            // date form.
                            Date d = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else {
                        if (hasAlbum) {
                            details += album;
                            if (hasYear) {
                                Date d = DateParser.parse(year);
                                details += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else {
                            if (hasYear) {
                                Date d = DateParser.parse(year);
                                details += DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    trackTitle = details + ")";
                }
                message = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
            }
            else {
                // With no title only the URI is used; with neither, the string is formatted with
                // empty text.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    // Set ringtone
    private static final String BROADCAST_RINGTONE_SET = BASE + "SetRingtoneService.RINGTONE_SET";
    /**
     * Ringtone types 1, 2 and 4 select what to set; request codes 1 to 3 double as permission
     * request codes, which onRequestPermissionsResult maps back to those types.
     */
    private static final String BROADCAST_RINGTONE_ERROR = BASE + "SetRingtoneService.ERROR";
    private static final String EXTRA_RINGTONE_AUDIO_ITEM = BASE + "SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_RINGTONE_AUDIO_FOLDER = BASE + "SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = BASE + "SetRingtoneService.RINGTONE_TYPE";
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    //region Set ringtone methods
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // The pending code and index are stored first because the permission answer arrives later
        // in a separate callback; if the permission is already granted the sound is set at once
        // and the pending values are cleared.
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the request is made only after the
            // user confirms the dialog; declining or cancelling clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okayListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored pending code is passed here and matches the
                                // requestCode argument, since both were set together just above.
                                ActivityCompat.requestPermissions(Podcast40160.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, okayListener, cancelListener);
            }
            else {
                // No rationale needed: the system prompt is shown directly.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Already granted: the request code is mapped to its ringtone type and applied.
            switch (requestCode) {
                case REQUEST_STORAGE_PERMISSION_RINGTONE: {
                    setRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                }
                case REQUEST_STORAGE_PERMISSION_NOTIFICATION: {
                    setRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_STORAGE_PERMISSION_ALARM: {
                    setRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
    //endregion

    private void requestPlaylistLoad(long maxAgeMillis) {
        // Asks the manager service to load the saved playlist; maxAgeMillis limits how old the
        // saved file may be. The answer arrives as a LOADED or NOT_LOADED broadcast.
        Intent intent =
                new Intent(ACTION_PLAYLIST_LOAD, null, this, Podcast40160_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    //region Get Track Info methods
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Called from task callbacks; the dialog work is posted to the main handler. Task and item are
     * cleared first, so a late cancel of the progress dialog no longer acts on a finished fetch.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // Text is filled before the dialog is shown, and scrolling is reset so a new
                    // result opens at the top.
                    fillTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. With stream info, the song title is added under the item title
     * after two line breaks, e.g. "Station", a blank line, then "Live set", and the status,
     * listener counts and bitrate form the stream section.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // The empty placeholder is compared by reference, so it is treated the same as null.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + eol + eol + shoutcastInfo.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }
            // A status of 0 reads as offline and any other value as online.
            int statusId = shoutcastInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline;
            shoutcastText = getString(statusId)
                    + eol + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                    + eol + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                    + eol + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                    + eol + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are reset to empty strings, which makes onPrepareDialog hide
        // those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // True unless the stream was already found to have no readable info
    private boolean isNewHtml(String uri) {
        // A null URI counts as not new, so no fetch is started for it.
        return uri != null && !uri.equals(lastBadHtml);
    }
    //endregion

    private boolean hasPhoneRadio() {
        // A missing telephony service is treated as having a phone radio, so only a reported
        // PHONE_TYPE_NONE blocks setting the ringtone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // phoneType == PHONE_TYPE_NONE ==> no phone radio
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // True only in the fully mounted state; read-only or unmounted storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android M there is no write-settings permission to check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The same listener serves both buttons and switches on which one was pressed; the cancel
     * listener handles back or an outside tap.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a phone radio when setting the ringtone. Only then is SetRingtoneService started
     * with the item, the playlist folder and the type.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Podcast40160.this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(Podcast40160.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Podcast40160.this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_RINGTONE_AUDIO_ITEM, audioItem);
                        intent.putExtra(EXTRA_RINGTONE_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Podcast40160.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Podcast40160.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringResId;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE: {
                stringResId = R.string.ringtone;
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION: {
                stringResId = R.string.notification_sound;
                break;
            }
            case RINGTONE_TYPE_ALARM: {
                stringResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(stringResId);
    }

    /**
     * Registered for the ringtone-set and error broadcasts; both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action)) {
            }
            else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
            }
        }
    }
    private SetRingtoneReceiver ringtoneReceiver;

    // Misc
    //##########################################################################
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles manager results. LOADED and EXPANDED adopt the manager's current playlist,
         * LOADED also saves it, NOT_LOADED starts an expand from resources, and an ERROR with
         * status ERROR_EXPANDING stops the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Evaluated before `playlist` is replaced, so it compares the service's playlist
                // with the old one; a service with no playlist also counts as active.
                boolean isActive = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                // Every load takes the repeat mode the user chose before.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                // Read before the field is replaced, because getShuffleMode looks at the current
                // playlist first, so the old playlist's shuffle mode carries over to the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast40160_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing with the service copies its current index and state into the new
                    // playlist before the adapter redraws it.
                    syncWithServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    // Saving right away writes the loaded playlist back through the manager.
                    savePlaylistState();

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the menu so the "go to current track" item reflects the new
                    // playlist.
                    supportInvalidateOptionsMenu();
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Nothing was loaded, so the playlist is rebuilt from resources through an expand
                // request.
                requestPlaylistExpand();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean isActive = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast40160_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateRecyclerAdapter();

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // Progress stops whether or not the manager produced a playlist.
                collapseRefreshAction();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            }
            else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // The status name is turned back into its enum with valueOf, which throws for
                // names that are not PlaylistStatus constants.
                String status = intent.getStringExtra(EXTRA_STATUS);
                if (status != null) {
                    PlaylistStatus st = PlaylistStatus.valueOf(status);
                    switch (st) {
                        case ERROR_EXPANDING: {
                            collapseRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reacts to cache service events: status changes and cache loads redraw the rows, deletions of
     * tracks in this playlist show a toast, and error messages are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_CACHE_STATUS_CHANGE.equals(action)) {
                // Any status change redraws every row, since the notification does not say which
                // row changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (BROADCAST_CACHE_DOWNLOADED.equals(action) ||
                    BROADCAST_CACHE_ALREADY_IN_CACHE.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            }
            else if (BROADCAST_CACHE_DELETED.equals(action)) {
                // The toast appears only when the deleted URI belongs to this playlist.
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int trackIndex = playlist.indexOfUri(uri);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast40160.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (BROADCAST_CACHE_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only loads of this activity's cache files trigger a sync and redraw.
                if (filename != null && (filename.equals(CACHE_FILENAME) || filename.equals(LEGACY_CACHE_FILENAME))) {
                    startCacheSync();
                    // Have the adapter refresh the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (BROADCAST_CACHE_CANCELLED.equals(action)) {
            }
            else if (BROADCAST_CACHE_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast40160.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Updates the list, seek bar and title from player events; every broadcast is ignored unless
     * this activity's playlist is the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylistPlaying = isPlaylistPlaying();
            if (!isPlaylistPlaying) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // A state change redraws every row so play and pause indicators update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // The seek bar is looked up on first use; its maximum follows the service's
                // duration and its progress the broadcast position, which defaults to 0 when
                // missing.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null) {
                    int progress = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(progress);
                    setTimeText(formatTime(progress));
                }
            }

            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {

            }

            else if (BROADCAST_TRACK_CHANGED.equals(action)) {

            }

            else if (BROADCAST_AUDIO_ERROR.equals(action)) {
                // Player errors replace the track title and are kept in statusText through
                // setTrackTitle.
                String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores the saved dialog and refresh state, reads the autoplay extra,
        // then starts loading or building the playlist; services are bound later in onStart.
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast40160_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, allowing layout shortcuts.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareFallbackId == -1) {
            shareFallbackId = AppUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // A restored pending item also counts as a fetch in progress, which affects the load
            // age chosen below.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown again at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        // See if the player needs to play a track on startup
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a rotation does not replay the
        // track; -1 means none.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every create, so a play-from-start request never carries over from an earlier
        // instance.
        pendingPlayFromStart = false;
        // When the manager is not already loading, an expandable playlist is requested from it;
        // otherwise the playlist is built here from resource arrays.
        if (!Podcast40160_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast40160_track_types, R.array.Podcast40160_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // On a normal start the saved playlist may be up to one day old (86,400,000 ms);
                // while the info dialog is showing or being fetched a max age of 0 is passed
                // instead.
                long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                requestPlaylistLoad(maxAgeMillis);
            }
            else {
                // Load from resources directly
                Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
                // Built from the file, title, description and type arrays, which are expected to
                // line up index by index.
                plb.id = PLAYLIST_KEY;
                Playlist.PlaylistBuilder resourceBuilder = plb.addTracks(this, R.array.Podcast40160_track_files,
                        R.array.Podcast40160_track_titles, R.array.Podcast40160_track_descriptions,
                        R.array.Podcast40160_track_types);
                resourceBuilder.type = Playlist.PlaylistType.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                // Resource-built playlists start with repeat off rather than the stored repeat
                // mode.
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = PLAYLIST_CLASS_NAME;
                playlist = resourceBuilder.build();
                // The cache service is usually unbound this early, so the adapter may start
                // without a cache source until the connection supplies one.
                updateRecyclerAdapter();
            }
        }
        else {
            // Attaching to a load already in progress recomputes expandability only on a fresh
            // start; after rotation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast40160_track_types, R.array.Podcast40160_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If we're just attaching to the expand in progress, show the refresh progress
            if (Podcast40160_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner ad loaded into the content layout; onDelayedAdLoad loads it again later.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The scroll position is saved each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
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
     * Marks that a configuration change is keeping an instance, then defers to the base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info text, refresh flags and status text under the same keys onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save any getting track info values or it's lost by the time the dialog creation is invoked
        if (trackInfoItem != null) {
            // The pending item is saved so a fetch that was under way can restart after rotation.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Save track info values
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read and saved only while the dialog is showing; otherwise onCreate
        // falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers; each step is guarded so repeated
     * starts do not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind the audio service
        if (!audioServiceBound && !audioServiceStarted) {
            // The audio service is only bound with auto-create, not started, so its lifetime
            // follows this binding unless something else starts it.
            audioServiceStarted = true;
            Intent startIntent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind the cache service
        if (!cacheServiceBound && !cacheServiceStarted) {
            // The cache service is started as well as bound, so it keeps running when onStop
            // unbinds it.
            cacheServiceStarted = true;
            Intent startIntent = new Intent(ACTION_CACHE_START, null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            // Already connected: the cache files are selected and loaded again.
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.loadCache(LEGACY_CACHE_FILENAME);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field so the next start registers again.
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter(BROADCAST_CACHE_DOWNLOADED);
            audioCacheFilter.addAction(BROADCAST_CACHE_STATUS_CHANGE);
            audioCacheFilter.addAction(BROADCAST_CACHE_ALREADY_IN_CACHE);
            audioCacheFilter.addAction(BROADCAST_CACHE_DELETED);
            audioCacheFilter.addAction(BROADCAST_CACHE_LOADED);
            audioCacheFilter.addAction(BROADCAST_CACHE_CANCELLED);
            audioCacheFilter.addAction(BROADCAST_CACHE_ERROR);
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            audioFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            audioFilter.addAction(BROADCAST_POSITION_CHANGED);
            audioFilter.addAction(BROADCAST_TRACK_CHANGED);
            audioFilter.addAction(BROADCAST_AUDIO_ERROR);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            ringtoneFilter.addAction(BROADCAST_RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        //--> Persist the playlist to disk -------
        if (playlistExpandable) {
            // If the playlist is in the process of saving, let it finish so it doesn't overwrite current saved state
            boolean isSaving = Podcast40160_PlaylistManager.isSaving(this);
            // No save is requested while the manager is still saving, so the earlier save is not
            // overwritten.
            if (!isSaving) {
                savePlaylistState();
            }
        }
        //<-- Persist the playlist to disk -------

        // Stop the sync task
        if (cacheSyncTask != null) {
            // Cancellation interrupts the background work and its result is discarded in
            // onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the audio service
        if (audioServiceBound) {
            // Both flags are reset so the next onStart binds again; the audioService field is kept
            // until onDestroy.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        // The adapter drops its cache source before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }

        // Save the cache but don't stop the service
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // After the save request the cache service is unbound and its field nulled.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        // Unregister broadcast receivers
        if (audioCacheReceiver != null) {
            // Receivers are unregistered here, matching their registration in onStart.
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear view references
        trackTitleView = null;
        // View references are dropped so the next use looks them up again.
        seekBar = null;

        // Also clears startProgressWhenReady, so a stopped activity does not restart the refresh
        // spinner.
        collapseRefreshAction();
    }

    /**
     * Stops any running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A color of -1 means no swatch was found, so the previous color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            toolbarSwatchColor = color;
        }
    }

    /**
     * Handles the return from the system write-settings screen: the result code is ignored and
     * canWriteSettings is checked again; if allowed the pending request moves on to the storage
     * step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a granted storage permission back to its ringtone type and sets it for the pending
     * index; a denial does nothing. The pending values are cleared afterwards for every request
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Creates the managed dialogs: the info dialog inflates its view once and clears
     * showingTrackInfo on OK or cancel; the progress dialog cancels the running fetch when
     * dismissed with back.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the task and removes the progress dialog so it is created
                // fresh, with a new fetch, next time.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown. For the info dialog it fills each section from
     * the fields; for the progress dialog it starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Sections are filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View section;
                    View line;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title is replaced by the "no title" string.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each section shows its heading, divider and text when the matching field is
                    // non-empty and hides all three otherwise; the same pattern repeats for album,
                    // year, stream info and description.
                    section = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (section != null) {
                            section.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    section = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (section != null) {
                            section.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    section = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (section != null) {
                            section.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    section = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (section != null) {
                            section.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    section = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (section != null) {
                            section.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the description's
                            // height is known and the saved offset can be reached.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                // A null item means no fetch is wanted, and the progress dialog is removed in a
                // posted runnable.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // Live streams query stream info; other items read track metadata from an
                    // asset or a remote URI.
                    if (audioItem.type.isLiveStream()) {
                        // A stream already known to return nothing skips the network and shows the
                        // dialog with empty stream info.
                        if (isNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            StreamInfoTask.DownloadCallback listener = new StreamInfoTask.DownloadCallback() {
                                @Override
                                public void onDownloaded(ShoutcastInfo shoutcastInfo) {
                                    // An empty result marks this stream so a later request for it
                                    // skips the query.
                                    if (shoutcastInfo == ShoutcastInfo.empty()) {
                                        // Remember the stream so its info isn't requested again
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, shoutcastInfo);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = audioItem;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                new Podcast40160$16(Podcast40160.this, audioItem).onTrackInfo(trackInfo);
                            }
                        };
                        // Asset paths are prefixed with the playlist folder when it is set, e.g.
                        // folder "audio" and file "ep1.mp3" give "audio/ep1.mp3"; with a null or
                        // empty folder the file name is used as is.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filename = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                task.execute(getAssets().openFd(path));
                            }
                            catch (IOException ex) {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // dialog shows only the item's own title and description.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else  {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                }
                else {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }


    /**
     * Marks the row as current, takes its item from the adapter, hands this playlist to the
     * service and sends a play intent with the index and any saved cache progress; nothing is sent
     * when the item or the service is missing.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            if (audioCacheService != null) {
                // The cached progress becomes the start position only when it is 0 or more.
                int seekTo = audioCacheService.getProgress(audioItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra(EXTRA_SEEK_TO, seekTo);
                }
            }
            startService(intent);
            trackTitleView = null;
            // If the service is not bound yet, the play intent itself is used to bind it.
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds this same
     * playlist.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Handles the player controls; previous and next go to the service when it plays this playlist
     * and otherwise only move the playlist's current index.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
                    startService(playIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ACTIVITY_TYPE, "Play", "Podcast40160");
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // When the service is not playing this playlist, only the highlighted row moves and
            // the list is redrawn.
            case R.id.prev: {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Toggles between sequential and shuffle and confirms it with the shared toast; the
            // choice is not stored in preferences.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode newMode;
                String newStatus;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    newStatus = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    newStatus = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = newMode;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(newStatus);
                toast.show();
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode newMode;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // mode counts as OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Takes the shuffle mode from the playlist first, then from the service, and defaults to
     * SEQUENTIAL when neither exists; a playlist whose mode is null gives null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE
     * with a synchronous commit, and shows the status text as a toast when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeat.name());
                prefEditor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            if (statusText != null && statusText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(statusText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Remembers the text in statusText for the saved state before showing it.
     */
    private void setTrackTitle(String msg) {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Formatting is delegated entirely to TimeFormatter.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    // Checks that the cached copy of a track still exists on storage
    private boolean isCachedFilePresent(String path) {
        // False when the cache service is unbound or the path is null or empty; otherwise checks
        // the resolved file on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Called when either service connects and when a cache file finishes loading.
     */
    private void startCacheSync() {
        // Kept in the field so onStop can cancel it; an earlier task is cancelled first.
        if (cacheSyncTask != null) {
            // A running sync is cancelled first, so only the newest snapshot of the playlist and
            // services is synced.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Scrolls to the saved first-visible row, or row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when none is fully visible, plus the
     * playlist's state name and current index in the activity's preferences.
     */
    void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows refresh progress now if the menu item exists; otherwise sets startProgressWhenReady so
     * onCreateOptionsMenu shows it once the menu is built.
     */
    void expandRefreshAction() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else {
            // Menu not created yet, start the progress once it is
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Also clears the pending flag, so progress that never started is not shown later.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands the playlist to the manager, then sends a save request for PLAYLIST_FILENAME.
     */
    private void savePlaylistState() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Podcast40160_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Podcast40160_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Keeps the current track and playback state when the service already plays this playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Keeps playback continuity when a new playlist replaces the old one: if the service
        // already holds a playlist that is the same as the new one, the service's current track
        // and state are copied over before the new playlist is handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // At both call sites `playlist` already refers to newPlaylist. When the service's
                // playlist matches it, only the state is copied; a different playlist returns
                // early and the service keeps its own.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is the service's current
                    // item; otherwise the current item is looked up in the new playlist, first as
                    // an item and then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not found in the new playlist (-1) leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            // Reached also when the service had no playlist, so the new one always becomes the
            // service's here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    //--> ServiceConnections -------
    private int autoPlayTrack = -1;
    /**
     * On connect, the service's playlist replaces this activity's when it is the same and
     * non-empty; otherwise this playlist is given to the service. A cache sync and any pending
     * autoplay follow, and nothing is done when the activity has no playlist yet.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist rootPlaylist = audioService.getPlaylist();
                // An empty service playlist is treated like none, so this activity's playlist is
                // handed over.
                if (rootPlaylist != null && rootPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(rootPlaylist)) {
                        playlist = rootPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(rootPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                startCacheSync();

                // See if playback should start
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayFromStart = false;
                }
                else if (pendingPlayFromStart) {
                    playTrackAt(0);
                    pendingPlayFromStart = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service field keeps the old reference.
            audioServiceBound = false;
        }
    };

    /**
     * On connect the cache file is selected and the legacy file loaded, the adapter gets the
     * service as its cache source and a sync starts; on disconnect the adapter loses its cache
     * source.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.loadCache(LEGACY_CACHE_FILENAME);
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            activeFilter = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };
    //<-- ServiceConnections ----

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick alternates the time text between visible and invisible; nothing happens
            // while the view has not been looked up.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service and posts itself again after one second
     * while playback continues; a position of -1 shows "0:00".
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast40160.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Places an empty playlist with the fixed id and modes in the manager, then asks it to fill
     * the playlist from the resource arrays and save afterwards; the result arrives as an EXPANDED
     * or ERROR broadcast, and refresh progress starts at once.
     */
    void requestPlaylistExpand() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Podcast40160_PlaylistManager.class);
        Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
        plb.id = PLAYLIST_KEY;
        plb.type = Playlist.PlaylistType.MANUAL;
        plb.shuffleMode = getShuffleMode();
        plb.repeatMode = Playlist.RepeatMode.OFF;
        plb.detailActivityClassName = PLAYLIST_CLASS_NAME;
        Podcast40160_PlaylistManager.setCurrentPlaylist(plb.build());
        intent.putExtra(PLAYLIST_MANAGER_EXTRA + "FILES_RES_ID", R.array.Podcast40160_track_files);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA + "TITLES_RES_ID", R.array.Podcast40160_track_titles);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast40160_track_descriptions);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast40160_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist and cache
     * source, restores the scroll position, and then plays a pending autoplay or first track once
     * both playlist and service are present.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(Podcast40160.this,
                    Podcast40160.this, Podcast40160.this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast40160);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            // Pending playback starts only when the service is stopped, or paused on another
            // playlist, so it never interrupts current playback; the request is cleared either
            // way.
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isPlaylistPlaying)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            pendingPlayFromStart = false;
        }
        else if (pendingPlayFromStart) {
            boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isPlaylistPlaying)) {
                playTrackAt(0);
            }
            pendingPlayFromStart = false;
        }
    }

    /**
     * These two helpers set and clear the pair that the permission callbacks read.
     */
    private void setRequestAndItemIndex(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
    }
    private void clearPendingRequestAndItemIndex() {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    /**
     * Stores the pending request and asks the user to allow changing system settings; OK opens the
     * system write-settings screen for this package, and its result returns to onActivityResult.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        setRequestAndItemIndex(requestCode, trackIndex);
        DialogInterface.OnClickListener okayListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        clearPendingRequestAndItemIndex();
                        break;
                    }
                    default: {
                        clearPendingRequestAndItemIndex();
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearPendingRequestAndItemIndex();
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, okayListener, cancelListener);
    }

    /**
     * On return to the foreground an expandable playlist is refreshed according to the manager's
     * last status: EXPANDED triggers a new expand and SAVED a load of a file up to a day old;
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status =
                    Podcast40160_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The playlist and both services are captured on the main thread when the task is created,
         * so the background pass works on fixed references even if the activity's fields change.
         */
        private final Playlist playlist;
        private final AudioService audioService;
        private final AudioCacheService audioCacheService;

        public CacheSyncTask() {
            playlist = Podcast40160.this.playlist;
            audioService = Podcast40160.this.audioService;
            audioCacheService = Podcast40160.this.audioCacheService;
        }

        private boolean isCachedFilePresent(String path) {
            return audioCacheService != null && path != null && path.length() > 0
                    && new File(audioCacheService.getFilePath(path)).exists();
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Runs on a background thread and reads the playlist and services captured when the
            // task was created. The result only says whether the rows need redrawing.
            boolean changed = false;
            // With the audio service present, file checks are combined with the player's current
            // item; without it only the file checks run.
            if (playlist != null && audioCacheService != null) {
                // Storage availability and the auto-download setting are read once for the whole
                // pass.
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean networkAvailable = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, an empty item stands in for the
                    // current item, so no row matches it.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A persistent entry whose file is gone loses persistence; a
                                // DOWNLOADED entry that is not yet persistent becomes persistent
                                // if its file exists and is reset to NONE if not.
                                if (cacheItem.persistent) {
                                    if (!(storageAvailable && isCachedFilePresent(cacheItem.fileName))) {
                                        audioCacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setPersistent(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is
                                // enabled and they are remote and not live streams.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when stopped it is left
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // The same file rules as above, with no player state; entries that
                                // need no change are skipped so changed is set only on a real
                                // update.
                                if (cacheItem.persistent) {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setPersistent(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setPersistent(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only when the pass changed something and the task was not
            // cancelled.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
