/*
 * Shows one podcast's episode list and lets the user play, pause, stream, download, delete, share
 * and inspect episodes, keeping the list in step with a bound playback service and a bound
 * download cache service. onCreate either builds the playlist from resource arrays or asks the
 * playlist manager service to load or expand it; the manager's broadcasts later swap the result
 * in. onStart binds both services and registers four local broadcast receivers, and onStop unbinds
 * and unregisters all of them. When a service connects, the activity reconciles the playlists,
 * starts a background PodcastCacheRefreshTask that aligns cache states with the files and the
 * player, and may auto-play a track. User actions mostly become intents to one of the services,
 * and the fields playlist, audioService and cacheService are the shared state that nearly every
 * path checks for null first.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

/**
 * Serves as click listener for the player buttons and as item-click and context-menu listener for
 * the playlist rows; state lives in the fields below and is driven by service connections,
 * broadcasts and lifecycle callbacks.
 */
public class Podcast_1619377221_29becebc7a extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // AudioCache
    private AudioCacheService cacheService;
    /**
     * Bound becomes true only once the connection callback has run, while starting becomes true as
     * soon as bindService is called; onStart checks both so it does not bind again while a bind is
     * pending, and onStop clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarting;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Holds only the newest refresh task; startCacheRefresh cancels and replaces it, and onStop
     * cancels and clears it.
     */
    private PodcastCacheRefreshTask cacheRefreshTask;
    private CacheSource selectedDetails;
    // Audio
    private static boolean downloadMenuEnabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Ringtone type (1, 2 or 3) and track index carried across the write-settings and storage
     * permission round trips; -1 in both means nothing is pending, and every dialog exit path
     * resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Each of these three flags gates one of context menu groups 1, 2 and 3 in
     * onContextItemSelected; while a flag is false that group's action does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates both adding the share entry to the item context menu and acting on it in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * When true the options menu shows share as an always-visible action; when false the share
     * item is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayMode, so this initial value applies
     * only before the first start.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * Same pairing as the cache flags above: serviceStarting stops onStart and playTrack from
     * binding twice before the connection callback sets serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private int customTitleColor = -536870913;
    private int customBackgroundColor = -536870913;
    /**
     * Connection to the playback service; both onStart and playTrack bind with it, and its
     * callback decides whose playlist the service plays.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's reference; the check just below also
            // covers audioService being null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // Three cases: the service already holds this playlist (the activity adopts the
                // service's instance so both share selection and state), it holds none or an empty
                // one (it is given ours), or it holds another non-empty playlist (it is left alone
                // and that playback continues).
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Use the service's instance of the same playlist.
                        playlist = serviceList;
                        // playerType is set to 2 on every hand-over in this class, matching the
                        // PLAYER_TYPE extra of 2 sent with the play intents.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // No playlist is active, so take our own playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Runs after the branch above settled the playlist, so the refresh compares cache
                // states against the final playlist and player.
                startCacheRefresh();
                // autoPlayTrack comes from the AutoPlayTrack intent extra read in onCreate; the
                // track starts only when the player is stopped or paused on a different playlist,
                // so a paused episode of this podcast is not restarted, and the request is
                // consumed either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Called even when no playlist exists yet, so onPrepareOptionsMenu can re-evaluate the
            // go-to-current-track entry now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; onStart both starts and binds it with this connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected, then this podcast's own cache file is loaded;
            // onStart repeats the same pair when already bound, and the LOADED broadcast handler
            // reacts only to these two file names.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadCache("Podcast_1619377221_29becebc7a_cache.dat");
            // If the player is already playing this playlist it is marked active again now that
            // caching is available.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // Hands the cache to the adapter so the rows can show download and progress states.
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }
            // The refresh task does nothing without a cache service, so it is started from both
            // connection callbacks; whichever service connects last gets a full pass.
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // On an unexpected disconnect the adapter is detached from the cache, so rows stop
            // reading from a service that is gone.
            selectedDetails = null;
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    // Used to blink the current time label.
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * The blink runnable skips its work while currentTimeView is null, which setCurrentTimeText
     * fills lazily and onStop never clears.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 is not formatted; the bar is set to -1 and the label shows
                    // 0:00 instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself only while the service is playing, so the loop
                    // ends on its own once playback pauses or stops and has to be posted again to
                    // resume.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1619377221_29becebc7a.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Display rotation read at the end of onCreate; -1 until then or when no display is available.
     */
    private int rotation = -1;

    /**
     * Brings the cache states of the playlist's items in line with the files and the player.
     */
    final class PodcastCacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        public PodcastCacheRefreshTask() {
        }

        /**
         * Runs on the UI thread; the list redraws only when the background pass changed some cache
         * state and the task was not cancelled, for example by a newer startCacheRefresh.
         */
        @Override
        protected final void onPostExecute(Boolean modified) {
            if (!isCancelled() && modified) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean modified = false;
            // The two service references are copied into locals so the whole pass works with the
            // same objects even if the fields are reassigned on the UI thread while it runs.
            final AudioCacheService cacheService = Podcast_1619377221_29becebc7a.this.cacheService;
            final AudioService audioService = Podcast_1619377221_29becebc7a.this.audioService;
            if (playlist != null && cacheService != null) {
                // Storage availability decides whether downloaded files can be checked at all;
                // without it every persistent item loses its persistent flag below.
                boolean hasExternalStorage = StorageUtils.isStorageAvailable();
                // The value comes from StorageUtils.isAutoDownloadEnabled and decides whether
                // queued items get their download started in this pass.
                boolean networkAvailable = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    // Player states are only mirrored when the service plays this very playlist;
                    // otherwise every item is compared with AudioItem.empty() as the player's
                    // item.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    AudioItem playerItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // isCancelled is checked before each item, so a cancel from startCacheRefresh
                    // or onStop ends the pass early; AsyncTask then calls onCancelled instead of
                    // onPostExecute, so no redraw happens.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            // Cache entries are keyed by the item's uri, the same key used by
                            // every cache call in this class.
                            String itemId = item.uri;
                            boolean isPlaying = item.isSameAs(playerItem);
                            if (cacheService.isCached(itemId)) {
                                CacheItem cacheItem = cacheService.getCacheItem(itemId);
                                // Persistent entries are demoted when storage is missing, the file
                                // name is empty or the file no longer exists, e.g. after the user
                                // deleted it outside the app.
                                if (cacheItem.persistent) {
                                    // See if the public file still exists.
                                    if (!hasExternalStorage || cacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                            !new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        cacheService.setPersistent(itemId, false);
                                        modified = true;
                                    }
                                }
                                else {
                                    // A finished download that is not yet persistent is promoted
                                    // to persistent when its file exists, e.g. fileName "ep1.mp3"
                                    // resolving to an existing file, and falls back to NONE when
                                    // it does not; either way the row must redraw.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (hasExternalStorage && cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            cacheService.setPersistent(itemId, true);
                                        }
                                        else {
                                            cacheService.setStatus(itemId, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                // The status is read from the CacheItem fetched at the top of this
                                // iteration.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items get their download started only when the flag above
                                // allows it, and only for remote items that are not live streams.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isPlaying)) {
                                    cacheService.setStatus(itemId, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // For the item the player holds, the cache status mirrors the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // player leaves the status as it is. This runs whether or not the item
                            // was cached before.
                            if (isCurrentPlaylist && isPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(itemId, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setStatus(itemId, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(itemId, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file checks run; play states are left untouched
                    // because there is no player state to compare them with.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemId = item.uri;
                            if (cacheService.isCached(itemId)) {
                                CacheItem cacheItem = cacheService.getCacheItem(itemId);
                                if (cacheItem.persistent) {
                                    // See if the public file still exists.
                                    if (!hasExternalStorage || cacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                            !new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        cacheService.setPersistent(itemId, false);
                                        modified = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (hasExternalStorage && cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            cacheService.setPersistent(itemId, true);
                                        }
                                        else {
                                            cacheService.setStatus(itemId, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Returned to onPostExecute, which redraws only when this is true.
            return modified;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service plays this podcast's playlist, so another
            // screen's playback never moves this seek bar or redraws this list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                // A state change redraws every row so play and pause indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up again when needed because onStop clears it; its
                // maximum is reset from the service's duration on each position update, so a track
                // change also changes the range.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing, which resets the bar and
                    // shows the formatted zero time.
                    int progress = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                // Errors are shown through showStatus, which also keeps the text for
                // onSaveInstanceState.
                String error = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (error != null) {
                    showStatus(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Refresh UI.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String id = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (id != null && id.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(id);
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                // The user is told only when the deleted file belongs to a track of this playlist;
                // indexOfUri returns -1 otherwise.
                String id = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (id != null && id.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(id) != -1) {
                            Toast.makeText(Podcast_1619377221_29becebc7a.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files selected in cacheConnection and onStart trigger a
                // refresh; loads of other cache files are ignored.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1619377221_29becebc7a_cache.dat"))) {
                    startCacheRefresh();
                    // Refresh UI.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing error messages produce no toast.
                String error = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast_1619377221_29becebc7a.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Callers pass a fresh request code from RequestCodes.next as transactionId; PendingIntent
     * treats intents that differ only in extras as the same, so without distinct request codes a
     * later one would reuse an earlier one's extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int transactionId) {
        return PendingIntent.getService(context, transactionId, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Besides the track index and the player type, the intent carries the playlist id, the
     * playlist manager's package prefix, an optional title and a pending intent that asks the
     * manager to load this podcast's saved playlist JSON.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1619377221_29becebc7a_PlaylistManager.getPackagePrefix());
        // The title extra is left out for null or empty titles rather than sent empty.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1619377221_29becebc7a_PlaylistManager.createLoadIntent(context, "Podcast_1619377221_29becebc7a_playlist.json");
        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Builds the share text for one track from its metadata and uri, wrapped in the listening_to
     * format string.
     */
    private String describeTrack(AudioItem track) {
        String trackInfo = "";
        if (track != null) {
            String trackName = track.title;
            if (trackName != null && trackName.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Missing parts are left out of the parentheses; e.g. title "Ep 1", album "Show",
                // artist "Host" and no date gives "Ep 1 (Show, Host)", and title "Ep 1" with only
                // artist "Host" gives "Ep 1 (Host)".
                if (hasAlbum || hasArtist || hasYear) {
                    String result = trackName + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            // The stored date text is parsed by DateParser and re-formatted by
                            // DateUtils in the device locale with abbreviated names.
                            Date date = DateParser.parse(year);
                            result += ", " + DateUtils.formatDateTime(
                                    this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            result += ", " + DateUtils.formatDateTime(
                                    this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        Date date = DateParser.parse(year);
                        result += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    result += ")";
                    trackName = result;
                }
                // trackName is non-empty on this path, so the uri always follows after a space,
                // e.g. "Ep 1 (Host) ep1.mp3".
                if (trackName.length() > 0) {
                    trackName += " ";
                }
                trackInfo = trackName + track.uri;
            }
            else {
                // Without a title only the uri is used; with neither title nor uri the text inside
                // listening_to stays empty.
                String fileName = track.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackInfo = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Last status message; saved in onSaveInstanceState and shown again by onCreate after
     * recreation.
     */
    private String statusText;

    /**
     * The title view is looked up lazily because playTrack and onStop set titleView to null.
     */
    private void showStatus(String message) {
        statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * Looks up the current time view on first use and ignores the call when the layout has no such
     * view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * AsyncTask.execute may be called only once per instance, so each refresh needs a new task.
     * The task before it is cancelled; the field keeps only the newest task, and that is the one
     * onStop cancels.
     */
    private void startCacheRefresh() {
        // Cancelling with true also interrupts the older task's background thread; its loop stops
        // at the next isCancelled check.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new PodcastCacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED carries no playlist; the loaded playlist is read from the manager's
            // static current playlist.
            if ("com.mivorio.dev5592.app509392.Podcast_1619377221_29becebc7a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the one this screen showed until now.
                boolean currentPlaylistOp = false;
                if (audioService != null) {
                    // Update the service's playlist only when it is this one or none.
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        currentPlaylistOp = true;
                    }
                }
                // The modes are read before the swap because getShuffleMode reads the current
                // playlist; after the swap it would return the loaded file's mode instead of the
                // user's.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1619377221_29becebc7a_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current track and playback state into the
                    // loaded copy before the adapter shows it.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is written back through the manager here; the expanded
                    // branch below skips this because expandPlaylist already asks the manager to
                    // save after expanding.
                    savePlaylist();
                    if (currentPlaylistOp) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev5592.app509392.Podcast_1619377221_29becebc7a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the track resources are expanded from
                // scratch; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev5592.app509392.Podcast_1619377221_29becebc7a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylistOp = false;
                if (audioService != null) {
                    // Update the service's playlist only when it is this one or none.
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        currentPlaylistOp = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast_1619377221_29becebc7a_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    if (currentPlaylistOp) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Ends the refresh indicator that expandPlaylist started, even when no expanded
                // playlist was available.
                stopProgress();
            }
            else if ("com.mivorio.dev5592.app509392.Podcast_1619377221_29becebc7a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app509392.Podcast_1619377221_29becebc7a.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the name of a PlaylistStatus constant; Enum.valueOf
                // throws IllegalArgumentException for any other text.
                String status = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only an expansion error ends the progress indicator; other errors are
                        // ignored here.
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the selected track and playback state
    // of the service's copy of the same playlist.
    private void syncPlaylist(Playlist clone) {
        // Nothing happens without a service or a playlist; when the service holds no playlist yet,
        // the copy is handed over directly at the end.
        if (audioService != null && clone != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When matches is true the index work is skipped and only the state is copied
                // over.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that is a different playlist altogether stays in place
                    // and is not replaced.
                    if (!servicePlaylist.isSamePlaylist(clone)) {
                        return;
                    }
                    // Example: if the service's index 3 still holds the playing item, 3 is kept;
                    // if the item moved to index 5 in the new copy, indexOf finds 5, or indexOfUri
                    // finds it when the copy holds new item objects with the same uri.
                    int selectedTrack = servicePlaylist.getCurrentIndex();
                    if (selectedTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Look up the playing item in the new playlist, first by item, then by uri.
                            selectedTrack = clone.indexOf(item);
                            if (selectedTrack == -1) {
                                selectedTrack = clone.indexOfUri(item.uri);
                            }
                        }
                        else {
                            selectedTrack = -1;
                        }
                    }
                    // -1 or an index past the end of the copy leaves the copy's own current index
                    // unchanged.
                    if (clone.isValidIndex(selectedTrack)) {
                        clone.setCurrentIndex(selectedTrack);
                    }
                }
                // The copy takes over the service's playback state, which onCreateItemContextMenu
                // later reads from playlist.state.
                clone.state = audioService.getState();
            }
            audioService.setPlaylist(clone);
            audioService.playerType = 2;
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private int toolbarColor;
    /**
     * -1 marks the app name resource as not yet resolved; onCreate fills it once through AppUtils.
     */
    int appNameResId = -1;

    /**
     * Track info dialog contents; fillTrackInfo fills them, onSaveInstanceState saves them and
     * onCreate restores them, so dialog 2 can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; set by the track info menu entry, cleared when the
     * result is shown or the fetch is cancelled, and parceled across recreation.
     */
    AudioItem pendingInfoItem;

    /**
     * Running info fetch; kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a stream's uri by isNewHtml; volatile because it is read on more than one
     * thread, and it is saved and restored through the instance state bundle.
     */
    volatile String lastHtml;
    /**
     * True when the track resources need expanding through the playlist manager; decides whether
     * onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * Set when the activity hands over its non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until the menu exists, or when the menu has no
     * refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that progress should show once the refresh action exists, since expanding can
     * start before the menu is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * True while the track info dialog is meant to be on screen; cleared by its OK button and its
     * cancel listener.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * The playlist this screen shows; after onServiceConnected it may be the same instance the
     * service holds, so index and mode changes here are seen by the service too.
     */
    private Playlist playlist;

    private TextView titleView;
    /**
     * A single toast reused by setRepeatMode, so quick repeated taps replace the shown text
     * instead of queuing toasts.
     */
    private Toast toast = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1619377221_29becebc7a_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play first hands this screen's playlist to the service, so TRACK_INDEX refers to this
        // list; without a playlist the index sent is 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast_1619377221_29becebc7a");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go through the service so
            // playback moves along.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Podcast_1619377221_29becebc7a.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Podcast_1619377221_29becebc7a.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Flips between SEQUENTIAL and SHUFFLE; the new mode lives only on the playlist
            // object, unlike repeat mode, which setRepeatMode also stores.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                Toast.makeText(Podcast_1619377221_29becebc7a.this,
                        getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
            }
            else {
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                Toast.makeText(Podcast_1619377221_29becebc7a.this,
                        getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF; e.g.
            // starting at ONE_TRACK one tap gives ALL_TRACKS with the repeating_all_songs toast.
            switch (playlist != null ? playlist.repeatMode : getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions come from rows without a valid adapter position and are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1619377221_29becebc7a_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen receives the playlist through the manager's static current playlist,
        // while the intent carries only the track index.
        Podcast_1619377221_29becebc7a_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The group ids added here are the action codes that onContextItemSelected dispatches on: 11
     * download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop,
     * 18 rewind, 19 delete, 4 share, 6 track info. Invalid positions get no menu at all, and
     * without a cache service only share and track info are offered.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Menu group ids are the actions, item ids are the track positions.
            if (cacheService != null) {
                boolean isActiveAudioItem;
                // Remote items that are neither local files nor already stored get download,
                // cancel and stream entries; every other item gets play, pause, stop, rewind and
                // delete entries.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isStored(audioItem.uri)) {
                    if (downloadMenuEnabled) {
                        String mediaId = audioItem.uri;
                        CacheItem.CacheState status;
                        // Download entries show unless the item is queued, downloading, downloaded
                        // or playing.
                        boolean visible = cacheService != null &&
                                (status = cacheService.getStatus(mediaId)) != CacheItem.CacheState.QUEUED &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING;
                        if (visible) {
                            // Download-and-play is also hidden while the item is streaming,
                            // leaving plain download.
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String mediaId = audioItem.uri;
                    // Cancel appears only while a download is running.
                    boolean visible = cacheService != null &&
                            cacheService.getStatus(mediaId) == CacheItem.CacheState.DOWNLOADING;
                    if (visible) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    mediaId = audioItem.uri;
                    CacheItem.CacheState status;
                    // Stream shows unless the item is streaming, downloading, downloaded or
                    // playing.
                    visible = cacheService != null &&
                            (status = cacheService.getStatus(mediaId)) != CacheItem.CacheState.STREAMING &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING;
                    if (visible) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and rewind from the player apply only to the track the service
                    // is playing from this playlist.
                    boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    isActiveAudioItem = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    if (isActiveAudioItem && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isActiveAudioItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        // Rewind needs a player position past 0, since rewinding at the start
                        // changes nothing.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    isActiveAudioItem = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    // This branch reads the playback state kept on the playlist object, which
                    // syncPlaylist copies from the service.
                    AudioService.PlaybackState activeState = playlist.state;
                    // Play is offered unless this very track is playing right now.
                    if (!isActiveAudioItem || activeState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isActiveAudioItem) {
                        // Pause applies while playing or preparing, and stop in any state but
                        // Stopped.
                        if (activeState == AudioService.PlaybackState.Playing || activeState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (activeState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        boolean canRewind = audioService != null && audioService.getPosition() > 0;
                        if (canRewind) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache stores a file for the item.
                    boolean canDelete = audioItem != null && cacheService.isStored(audioItem.uri);
                    if (canDelete) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share and track info are added for every valid position, with or without a cache
            // service.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are track positions, as set in onCreateItemContextMenu; -1 is not a position,
        // so such items go to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Track info is handled before the switch; dialog 3 shows progress while
            // onPrepareDialog starts the fetch for pendingInfoItem.
            if (groupId == 6) {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (groupId) {
                // Ringtone, notification and alarm use the same path: write-settings permission
                // first through requestSettingsPermission, then storage permission in
                // handleStoragePermission.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, itemId);
                        }
                        else {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, itemId);
                        }
                        else {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, itemId);
                        }
                        else {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // The share text comes from describeTrack; a missing item or playlist produces
                    // an error toast instead of a share sheet.
                    if (shareEnabled) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String songName = describeTrack(audioItem);
                                if (songName.length() == 0) {
                                    songName = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }
                                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, songName);
                            }
                            else {
                                Toast.makeText(Podcast_1619377221_29becebc7a.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Podcast_1619377221_29becebc7a.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                // Download-and-play builds a play pending intent with a fresh request code and
                // passes it with the download; without a bound cache service the same request goes
                // out as a DOWNLOAD intent with AUTOPLAY set.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Live streams and non-remote items are skipped, since only remote files
                        // can be downloaded.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int request = RequestCodes.next();
                            PendingIntent intent = createPlayPendingIntent(this, playlist, itemId, audioItem.title, request);
                            if (intent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false, true, intent);
                                } else {
                                    Intent dIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    dIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                                    dIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                                    dIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", intent);
                                    startService(dIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast_1619377221_29becebc7a");
                            }
                            else {
                                Toast.makeText(Podcast_1619377221_29becebc7a.this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download; the fallback intent sends AUTOPLAY false and no play intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false);
                            }
                            else {
                                Intent dIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                dIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                                dIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                                startService(dIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Stream and play both go through playTrack; the two groups differ only in the
                // menu label.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast_1619377221_29becebc7a");
                    break;
                // Pause and stop act only when the chosen row is the service's current track of
                // this playlist, so a stale menu cannot pause another playlist.
                case 16: // Pause
                {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: // Stop
                {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // For the playing track the player seeks to 0 and the saved progress is reset; for
                // any other track only the saved progress is reset, so its next play starts from
                // the beginning.
                case 18: // Rewind
                {
                    boolean touched = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(itemId), 0);
                                }
                                touched = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                                touched = true;
                            }
                            if (touched) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Delete goes through the bound cache service or, failing that, a DELETE intent to
                // the cache service.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent dIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                dIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                                startService(dIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * True for a non-null value that differs from lastHtml; e.g. lastHtml null and uri "a" gives
     * true, while a null argument always gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Every caller in this class passes one of the three RingtoneManager type constants; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The pending type and index are stored before the dialog so onActivityResult can continue the
     * action after the settings screen returns.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page of this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                                // Request code 50 is the one onActivityResult waits for to resume
                                // the pending action.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the playlist before the service gets it, so service and list
            // agree on the current track.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            // The item is looked up by the same index in the adapter; without an adapter nothing
            // is played.
            item = (AudioItem) adapter.getItem(index);
        }
        else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // Resume from the position saved in the cache.
                int seekTo = cacheService.getProgress(item.uri);
                // A negative saved progress sends no SEEK_TO; 0 is sent and starts the track from
                // the beginning.
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
                }
            }
            // Started as well as bound, so playback continues after onStop unbinds.
            startService(intent);
            // Forces showStatus to look up the title view again on its next call.
            titleView = null;
            // Binding here covers a play request made before the connection from onStart was
            // established.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setAsRingtone(int index, int type) {
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // that could not be set.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // Live streams cannot become ringtones, notification or alarm sounds.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone can only be set on phones.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", audioItem);
                    // The playlist folder is passed along with the item so the ringtone service
                    // gets the folder the item's file belongs to.
                    intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(Podcast_1619377221_29becebc7a.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Podcast_1619377221_29becebc7a.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Always returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * The mode setRepeatMode saved as REPEAT_MODE, or OFF when none is saved.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return getStoredRepeatMode();
    }

    private static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev5592.app509392.Podcast_1619377221_29becebc7a.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1619377221_29becebc7a_PlaylistManager.class);
        // The manager is seeded with an empty playlist carrying the id, type, modes and detail
        // screen; the track content comes from the resource array ids added below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1619377221_29becebc7a/podcast_playlist_27";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        // Repeat starts as OFF here, but the PLAYLIST_EXPANDED handler replaces it with the stored
        // repeat mode.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast_1619377221_29becebc7a_Episode";
        Podcast_1619377221_29becebc7a_PlaylistManager.setCurrentPlaylist(builder.build());
        loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1619377221_29becebc7a_track_files);
        loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1619377221_29becebc7a_track_titles);
        loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1619377221_29becebc7a_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1619377221_29becebc7a_track_types);
        loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME",
                "Podcast_1619377221_29becebc7a_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED branch
        // does not call savePlaylist.
        loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        // The indicator stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startProgress();
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only updated; the cache source is passed on
        // only when a cache service is bound.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist, cacheService,
                    R.layout.podcast_list_row_podcast_1619377221_29becebc7a));
        }
        else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }
        // Scrolls back to the first row saved by saveState.
        restoreScrollPosition();
        // Same auto-play rule as onServiceConnected: a requested track wins over autoPlayFirst,
        // and playback starts only when the player is stopped or paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylistOp = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistOp)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // When no auto-play is requested the method returns early, leaving autoPlayFirst
                // as it is.
                if (!autoPlayFirst) {
                    return;
                }
                boolean currentPlaylistOp = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistOp)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Defaults to the top row when no position was saved.
            int topPosition = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topPosition);
            }
        }
    }

    /**
     * The playlist's mode comes first, then the service's mode, and SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The age limit travels as MAX_AGE_MILLISECS; onCreate passes one day or 0, and onRestart one
     * day.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev5592.app509392.Podcast_1619377221_29becebc7a.PlaylistManager.action.LOAD", null,
                this, Podcast_1619377221_29becebc7a_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME",
                "Podcast_1619377221_29becebc7a_playlist.json");
        loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    private void saveState() {
        // Save the scroll position for the next time this activity is created.
        if (layoutManager != null) {
            // -1 when no row is fully visible, e.g. a single row taller than the screen, so
            // position 0 is saved instead.
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == -1) {
                topPosition = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        // The player state is stored by enum name next to the current track index.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // may be killed after onPause.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All four receivers registered in onStart use this local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1619377221_29becebc7a_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // After recreation the track info fields, status text and progress flags come back from
        // the bundle saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An info fetch that was running also counts as restoring, so the load below passes 0
            // instead of one day.
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatus(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track should auto-play; refreshAdapter and onServiceConnected consume
            // other values.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // While the manager is already loading, no new load is started; the receivers registered
        // in onStart pick up its broadcast.
        if (!Podcast_1619377221_29becebc7a_PlaylistManager.isLoading(this)) {
            // Expandable playlists are loaded through the manager; others are built right away
            // from the four resource arrays.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast_1619377221_29becebc7a_track_types, R.array.Podcast_1619377221_29becebc7a_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a playlist up to one day old unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1619377221_29becebc7a/podcast_playlist_27";
                builder = builder.
                        addTracks(this, R.array.Podcast_1619377221_29becebc7a_track_files,
                            R.array.Podcast_1619377221_29becebc7a_track_titles,
                            R.array.Podcast_1619377221_29becebc7a_track_descriptions,
                            R.array.Podcast_1619377221_29becebc7a_track_types);
                builder.type = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast_1619377221_29becebc7a_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else {
            // Check only on first entry, not on a configuration change.
            if (savedInstanceState == null) {
                // needRefreshAction and playlistExpandable get the same value from one
                // isExpandable call.
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast_1619377221_29becebc7a_track_types, R.array.Podcast_1619377221_29becebc7a_track_files);
            }
            // An expansion still running from before keeps its progress indicator.
            if (Podcast_1619377221_29becebc7a_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    private void startProgress() {
        // Progress is shown by expanding the refresh action view; without that item the request is
        // deferred to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // The menu is not ready yet; start once it is.
            startProgressWhenReady = true;
        }
    }

    private void stopProgress() {
        // Also clears the deferred request, so a menu created later shows no progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev5592.app509392.Podcast_1619377221_29becebc7a.PlaylistManager.action.SAVE", null,
                this, Podcast_1619377221_29becebc7a_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast_1619377221_29becebc7a_playlist.json");
        // The playlist reaches the manager through its static current playlist, while the intent
        // carries only the file name.
        Podcast_1619377221_29becebc7a_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below Android M apps may write system settings without a runtime grant, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types passed by handleStoragePermission, each
        // mapped to its RingtoneManager type.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared whether or not the permission was granted.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes from requestSettingsPermission; if writing settings is now allowed, the
        // stored action continues with the storage check, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The type and index are stored first because the rationale dialog and the permission result
     * callback read them from the fields.
     */
    private void handleStoragePermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for an explanation, a confirm dialog comes first; OK then
            // requests the permission with pendingRequestCode as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast_1619377221_29becebc7a.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // The ringtone type doubles as the request code so onRequestPermissionsResult
                // knows which sound to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            // With storage permission already granted the sound is set immediately and the pending
            // values are cleared.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony, so the ringtone is not refused
        // in that case.
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause, not only when the
        // activity finishes.
        saveState();
        retainingConfig = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its result does not try to show a dialog on a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is forced to show as an always-visible action with its icon.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a progress request that came
        // before the menu starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // The episode screen opens only when the service plays this playlist and a current
            // track exists; otherwise a toast says there is none.
            case R.id.goto_current_track:
                boolean success = false;
                if (playlist != null && audioService != null) {
                    boolean currentPlaylistOp = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (currentPlaylistOp && trackIndex != -1) {
                        success = true;
                        intent = new Intent(this, Podcast_1619377221_29becebc7a_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast_1619377221_29becebc7a_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (!success) {
                    Toast.makeText(Podcast_1619377221_29becebc7a.this,
                            R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                if (playlist != null) playlist.shuffleMode = item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                // Returning false lets the superclass handle the shuffle items as well.
                result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.share:
                String songName = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder,
                // followed by the current item's uri; otherwise describes the playlist's current
                // track, and as a last resort names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        songName = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (songName.length() > 0) {
                            songName += " ";
                        }
                        songName += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    songName = describeTrack(playlist.getCurrentItem());
                }
                if (songName.length() == 0) {
                    songName = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, songName);
                startActivity(sharingIntent);
                break;
            case R.id.refresh: {
                // The scroll position is saved before the playlist is rebuilt, so refreshAdapter
                // can restore it.
                saveState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast_1619377221_29becebc7a");
                break;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                result = false;
                break;
        }
        // Items that set an intent, the preferences and go-to-current-track items, are launched
        // here and count as handled.
        if (intent != null) {
            startActivity(intent);
            result = true;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only while the service plays this playlist and a current
        // track exists.
        MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoMenuItem != null) {
            boolean visible = false;
            if (playlist != null) {
                if (audioService != null) {
                    boolean currentPlaylistOp = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (currentPlaylistOp && trackIndex != -1) {
                        visible = true;
                    }
                }
            }
            gotoMenuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When coming back, an expanded playlist is expanded again and a saved one is reloaded if
        // it is at most one day old.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast_1619377221_29becebc7a_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int backgroundColor) {
        // -1 leaves the previous toolbar colour in place.
        if (titleColor != -1) {
            toolbarColor = titleColor;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reread on every start so a change made in the preferences screen takes effect.
        streamMode = PodcastPreferences.getPlayMode(this);
        // Binds the playback service unless a bind is already done or pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceStarting) {
            cacheServiceStarting = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service outlives this activity.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadCache("Podcast_1619377221_29becebc7a_cache.dat");
        }
        // Each receiver is registered only when its field is null; onStop unregisters them and
        // sets the fields to null, so every start registers them exactly once.
        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast_1619377221_29becebc7a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev5592.app509392.Podcast_1619377221_29becebc7a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev5592.app509392.Podcast_1619377221_29becebc7a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev5592.app509392.Podcast_1619377221_29becebc7a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev5592.app509392.Podcast_1619377221_29becebc7a.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Podcast_1619377221_29becebc7a_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // The refresh task is cancelled before unbinding so it stops using the services.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The adapter is detached from the cache before the cache service is unbound.
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        // Saving is requested before the reference is dropped below; when the cache service never
        // bound, null is passed.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarting = false;
            cacheService = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped so the next lookups happen against the current layout.
        titleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows the track info; every section hides itself when its text is null or
        // empty.
        if (id == 2) {
            // Track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    if (title != null && title.length() > 0) {
                        titleText.setText(title);
                    }
                    else {
                        titleText.setText(R.string.track_has_no_title);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling earlier would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Progress dialog while the track info is fetched
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // For a live stream, stream info is fetched only when its uri differs from
                    // lastHtml; otherwise the dialog opens with ShoutcastInfo.empty().
                    if (isNewHtml(item.uri)) {
                        pendingInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.DownloadCallback() {
                            @Override
                            public void onDownloaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingInfoItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        new Podcast_1619377221_29becebc7a$16(Podcast_1619377221_29becebc7a.this, item).onTrackInfo(info);
                    }
                };
                // Asset paths are joined with the playlist folder; e.g. folder "audio" and uri
                // "ep1.mp3" open "audio/ep1.mp3", and a null or empty folder opens "ep1.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        showTrackInfo(item, null);
                        return;
                    }
                }
                // Any other item is fetched from its uri by a RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed; the
            // removal is posted because the dialog is still being prepared at this point.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog;
                dialog = progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets the item, so
                // onSaveInstanceState does not save it for a restart.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String shoutcast;
        // Stream info is used only when present and not the very object ShoutcastInfo.empty()
        // returns, compared by reference.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // A known song title is added under the item title after two line separators, e.g.
            // "Radio" plus song "Tune" gives "Radio", a blank line, then "Tune".
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? audioItem.title + newLine + newLine + shoutcastInfo.getSongTitle()
                    : audioItem.title;
            // A non-zero status is shown as online, 0 as offline, followed by listener counts and
            // bitrate, one per line.
            shoutcast = getString(shoutcastInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // The fetch is over, so the task and the pending item are cleared before the dialog
        // appears.
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            // Posted to the handler created on the activity's main thread, since the fetch
            // callbacks may arrive from a task.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode is set on the service, the playlist and the stored preferences, so all three
        // agree.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The mode is stored by enum name and written synchronously with commit.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One toast is created on first use and then only gets new text.
            if (toast == null) {
                toast = Toast.makeText(Podcast_1619377221_29becebc7a.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a fetch is in progress; onCreate then treats the
        // restart as restoring track info.
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from its scroll view only while the dialog is
        // showing.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; the next onPause
        // clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
