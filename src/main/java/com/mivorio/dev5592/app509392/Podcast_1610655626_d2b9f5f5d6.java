/*
 * Shows a podcast's episodes in a RecyclerView and controls their playback through a bound
 * AudioService, with a second bound AudioCacheService that tracks downloads and per-episode resume
 * positions. onStart binds both services and registers four local broadcast receivers, and onStop
 * saves state, unbinds the services and unregisters the receivers. The episode list comes from one
 * of two places: it is built straight from resource arrays, or, when the arrays mark it
 * expandable, it is loaded or expanded by the playlist manager service, whose broadcasts then
 * replace currentPlaylist. After a service connects or a cache file loads, CacheSyncTask runs on a
 * worker thread and brings each episode's cache state in line with the files on disk and the
 * player. Context menu entries carry the row position as their item id and an action code as their
 * group id, and onContextItemSelected dispatches on that group id.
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

public class Podcast_1610655626_d2b9f5f5d6 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them to build and fill the matching dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * -1 means no value has been set yet; onCreate then fills it from AppUtils.getAppNameResId,
     * and the share paths pass it to AppUtils.getAppName when they have no other text to share.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * Last text shown in the track title view; it is saved and restored with the instance state so
     * a recreated screen shows the same message.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Flipped by the blinker on each tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean timeVisible = false;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false in the next
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true and no specific track is requested, the first track starts once the player service
     * and the playlist are both ready; each path that acts on it clears it.
     */
    private boolean autoPlayFirst;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Static, so one value is shared by every instance; the context menu offers download entries
     * only while it is true.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * The playlist this screen shows; it can be replaced by the service's own instance of the same
     * playlist or by one that the playlist manager loaded.
     */
    private Playlist currentPlaylist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSource cacheSource;

    /**
     * Taken from the binder's service reference when the connection opens; onDestroy sets it to
     * null, and every use first checks it for null.
     */
    private AudioService audioService;
    /**
     * A Handler built with no looper argument is tied to the thread that constructs the activity,
     * which is the main thread, so the runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private AudioCacheService cacheService;
    /**
     * Set when a cache bind is started and cleared in onStop, so repeated onStart calls do not
     * start a second bind while the first is still pending.
     */
    private boolean cacheBindRequested;
    private boolean cacheServiceConnected;
    /**
     * There is at most one sync task at a time: each place that starts one first cancels the one
     * before it, and onStop cancels it and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * A track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is used
     * once, when the service connects or the list refreshes, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * serviceBound is set when the player connection opens; serviceBindPending is set when a bind
     * is requested. Together they stop onStart and playTrackAt from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Whether the track arrays describe a playlist that the manager service must load or expand.
     * It is saved with the instance state because onCreate does not recompute it when it is
     * recreated while the manager is busy.
     */
    private boolean playlistExpandable;

    /**
     * Remembers a pending ringtone-type request and its row while a permission dialog or the
     * system settings screen is open; -1 in both means no request is pending.
     */
    private int permissionRequestType = -1;
    private int permissionItemPosition = -1;

    /**
     * Created once and reused, so repeated repeat-mode taps change the text of one message instead
     * of creating a new toast each time.
     */
    private Toast toast = null;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int defaultFlags = -536870913;
    private int defaultFlagsCopy = -536870913;

    private int displayRotation = -1;

    /**
     * Context menu groups 1, 2 and 3 start a ringtone, notification or alarm request only while
     * the matching flag is true.
     */
    private boolean needsRingtonePermission = false;
    private boolean needsNotificationPermission = false;
    private boolean needsAlarmPermission = false;

    /**
     * Static and shared by every instance; isParentReachable asks it whether the "material" parent
     * can be reached.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1610655626_d2b9f5f5d6_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Lower-cases the type string, giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the bind to the player service. Once connected it either hands this screen's
     * playlist to an idle service or adopts the service's instance of the same playlist, restarts
     * the cache sync, and then plays any pending auto-play track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service rather than the service itself; the cast
            // assumes the player service returns a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            if (currentPlaylist != null && audioService != null) {
                Playlist bound = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist and is
                // marked active.
                if (bound == null || bound.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    // When the service already holds the same playlist, the screen switches to the
                    // service's instance so that its current index and state drive the list rows;
                    // a different playlist is left running untouched.
                    if (currentPlaylist.isSamePlaylist(bound)) {
                        currentPlaylist = bound;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(bound);
                    }
                }
                // Cancelling the old task before starting a new one keeps at most one sync running
                // over the playlist.
                if (cacheSyncTask != null)
                    cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute(new Void[0]);
                // A specific track from the intent takes precedence over autoPlayFirst; both flags
                // are cleared so the track is not started again on a later reconnect.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // The goto-current-track menu item depends on audioService, so the menu is rebuilt now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the bind to the cache service, then lets the list adapter read cache states and
     * restarts the cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceConnected = true;
            // The shared cache file is selected first, and then this podcast's own cache file is
            // loaded; when a load finishes, the cache receiver's LOADED branch starts another
            // sync.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadCache("Podcast_1610655626_d2b9f5f5d6_cache.dat");

            // If the player is already on this playlist, it is marked active again now that the
            // cache is available.
            if (audioService != null && currentPlaylist != null) {
                if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
                    audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource(cacheService);

            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute(new Void[0]);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The adapter loses its cache source so that its rows stop querying a service that is
            // gone.
            cacheServiceConnected = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource((CacheSource) null);
        }
    };

    // Toggles the visibility of the current time text on each tick
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // timeCurrentView is null until setCurrentTimeText looks it up, so the early ticks do
            // nothing.
            if (timeCurrentView != null) {
                if (timeVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                // The flag is flipped after it is applied, so each tick shows the opposite state
                // from the tick before.
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and the time text, then posts itself again one
     * second later while the player is still playing. It stops when the player stops, when
     * audioService is null, or when onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the player has no position; the bar still gets the raw value, and
                    // the text falls back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Keep updating once a second while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1610655626_d2b9f5f5d6_activity_title);

        // The layout must contain the recycler, because every later adapter lookup calls
        // recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improve performance from knowing the size of recycler items won't vary.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only replaces the -1 marker, so a value that is already set is kept.
        if (themeColor == -1)
            themeColor = AppUtils.getAppNameResId(this);

        // Becomes true when the track info dialog was open, or when a track info fetch was in
        // progress, before recreation. In that case the playlist is loaded with a maximum age of
        // zero instead of one day.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored item means a fetch was interrupted; onPrepareDialog for the progress
            // dialog restarts the fetch from this item.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);

            // Restores the deferred refresh-progress flag and the refresh menu visibility, so the
            // menu built later shows the same state as before recreation.
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a recreated screen does not auto-play
        // the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager service is idle, this screen decides how to get its playlist; when the
        // manager is busy, its broadcasts will deliver the playlist later.
        if (!Podcast_1610655626_d2b9f5f5d6_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Podcast_1610655626_d2b9f5f5d6_track_types,
                    R.array.Podcast_1610655626_d2b9f5f5d6_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With 86400000 ms, a playlist saved less than one day ago is reused by the
                // manager. A value of 0 is passed when the dialog state was restored.
                long maxAgeMillis = 86400000L;  // 1 day
                if (showingTrackInfo || trackInfoPending)
                    maxAgeMillis = 0L;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays, so the list can be shown without a manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1610655626_d2b9f5f5d6/podcast_playlist_25";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Podcast_1610655626_d2b9f5f5d6_track_files,
                        R.array.Podcast_1610655626_d2b9f5f5d6_track_titles,
                        R.array.Podcast_1610655626_d2b9f5f5d6_track_descriptions,
                        R.array.Podcast_1610655626_d2b9f5f5d6_track_types);
                trackBuilder.type = Playlist.PlaylistType.MANUAL;
                // On a fresh create both currentPlaylist and audioService are still null, so
                // getPlayOrder falls through to SEQUENTIAL.
                trackBuilder.shuffleMode = getPlayOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName =
                        "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6_Episode";
                currentPlaylist = trackBuilder.build();
                refreshList();
            }
        } else {
            // Only on a fresh start is expandability computed here; on recreation the value saved
            // with the instance state is kept.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1610655626_d2b9f5f5d6_track_types,
                        R.array.Podcast_1610655626_d2b9f5f5d6_track_files);

            // A running expansion shows the refresh progress; if the menu does not exist yet, the
            // request is held in progressVisible.
            if (Podcast_1610655626_d2b9f5f5d6_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // With STREAM_MUSIC the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once at creation time; WindowManager.getDefaultDisplay is checked
        // for null before use.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the banner load once the base class reports that delayed ads may now load.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An item whose info is still being fetched is saved so that onCreate can restore it and
        // the fetch can restart.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the open dialog's view only while it is showing;
        // otherwise the last stored trackInfoScrollY is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The dialog texts are saved whether or not the dialog is showing; onCreate reads each key
        // back with the same name.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist needs this. If the manager reports EXPANDED, the list is
        // expanded again; if it reports SAVED, it is reloaded with a one-day maximum age. Any
        // other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status =
                    Podcast_1610655626_d2b9f5f5d6_PlaylistManager.getStatus(
                            this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                requestPlaylistLoad(86400000L);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the info task and dropping the item stops a late result from opening a dialog
        // on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag records that the activity is being recreated for a configuration change;
        // onPause then resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and the playlist state are stored each time the screen leaves the
        // foreground, so that refreshList can scroll back later.
        saveScrollState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // The play mode is read again on each start, so changes made in the preferences screen
        // take effect when the user returns.
        playerType = PodcastPreferences.getPlayMode(this);

        // Both flags are checked so that a bind which is still pending is not requested a second
        // time.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the same player type value, 2, that this screen writes to
            // audioService.playerType everywhere else.
            serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent,
                    playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound only when no bind is connected or pending; otherwise a
        // connected service is just told again which cache files to use.
        if (!cacheServiceConnected && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev5592.app509392.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the service before binding keeps it running after onStop unbinds, so
            // downloads can continue in the background.
            this.startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheServiceConnected && cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadCache("Podcast_1610655626_d2b9f5f5d6_cache.dat");
            }
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null, so start and stop stay paired.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Playback broadcasts are registered here; AudioServiceReceiver ignores them unless the
        // player is on this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // The manager's load, expand, save and error broadcasts are registered here, and they
        // drive the playlist replacement in PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(
                    "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Podcast_1610655626_d2b9f5f5d6_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        // The sync task reads the service fields that the lines below clear, so it is cancelled
        // first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        // The adapter is detached from the cache before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheSource((CacheSource) null);
        // The save request is made while cacheService still holds the bound service; a few lines
        // later it is set to null.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheServiceConnected) {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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
        // Dropping the view references makes setStatusText and the position receiver look the
        // views up again, and a null seekBar stops the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void requestPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file if it is no older than maxAgeMillis.
        // The reply arrives as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes
        // the receiver expand the playlist from resources instead.
        Intent serviceIntent = new Intent(
                "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.action.LOAD", null,
                this, Podcast_1610655626_d2b9f5f5d6_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME",
                "Podcast_1610655626_d2b9f5f5d6_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    static PendingIntent createPlayPendingIntent(
            Context context, Playlist playlist, int trackIndex,
            String description, int requestCode) {
        // Wraps the play intent so that the cache service can start playback after a download
        // finishes; flags 0 means the default PendingIntent behaviour.
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, description);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
                                          String description) {
        // Builds a PLAY request for a track index, with the playlist id and manager prefix that
        // the service uses to find the playlist again. A non-empty description becomes the TITLE
        // extra.
        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);

        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1610655626_d2b9f5f5d6_PlaylistManager.getKeyPrefix());
        if (description != null && !description.isEmpty())
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", description);
        // The nested load intent lets the service reload this playlist file itself.
        // RequestCodes.next gives it its own request code, so it is not merged with another
        // PendingIntent for the same service.
        Intent loadIntent = Podcast_1610655626_d2b9f5f5d6_PlaylistManager.newLoadIntent(context,
                "Podcast_1610655626_d2b9f5f5d6_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    private void requestRingtonePermissionThenSet(int ringtoneType,
                                                  final int itemPosition) {
        // The pending request is stored before any dialog opens, because the permission callbacks
        // only receive the ringtone type as a request code, not the row.
        permissionRequestType = ringtoneType;
        permissionItemPosition = itemPosition;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, the user is asked first (with a rationale dialog if the
        // platform suggests one) and the method returns. onRequestPermissionsResult then finishes
        // the request using the stored row.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The ringtone type is used as the permission request
                                        // code, so the result callback can tell which sound to
                                        // set.
                                        ActivityCompat.requestPermissions(
                                                Podcast_1610655626_d2b9f5f5d6.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;
                                    default:
                                        permissionRequestType = -1;
                                        permissionItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionItemPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            // Returns without clearing the pending fields, because the permission result callback
            // still needs them.
            return;
        }

        // Request type 1, 2, 3 sets a ringtone, notification or alarm sound
        switch (ringtoneType) {
            case 1:
                setDeviceSound(itemPosition, 1);
                break;
            case 2:
                setDeviceSound(itemPosition, 2);
                break;
            case 3:
                setDeviceSound(itemPosition, 4);
                break;
        }
        // Cleared after a direct set, so that a later onActivityResult does not repeat the
        // request.
        permissionRequestType = -1;
        permissionItemPosition = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissionsName[],
                                           int[] permissionsResults) {
        // If permissions were granted, allow
        switch (requestCode) {
            case 1:
                // The result array is checked for length because it can be empty when the
                // permission request is interrupted.
                if (permissionsResults.length > 0 &&
                        permissionsResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceSound(permissionItemPosition, 1);
                }
                break;
            case 2:
                if (permissionsResults.length > 0 &&
                        permissionsResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceSound(permissionItemPosition, 2);
                }
                break;
            case 3:
                if (permissionsResults.length > 0 &&
                        permissionsResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceSound(permissionItemPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissionsName, permissionsResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so a denied permission is not
        // retried automatically.
        permissionRequestType = -1;
        permissionItemPosition = -1;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okClick,
                                      DialogInterface.OnCancelListener cancelClick) {
        // The negative button is given the same click listener as the positive one; it reports
        // BUTTON_NEGATIVE, so the listener's default branch clears the pending request. The cancel
        // listener covers back presses and taps outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okClick).setNegativeButton(android.R.string.cancel, okClick).setOnCancelListener(cancelClick).create().show();
    }

    private void requestWriteSettingsThenSet(int ringtoneType, final int itemPosition) {
        // Used on API 23 and later when the app cannot yet write system settings. It stores the
        // request and offers to open the system settings screen, whose result comes back as
        // request code 50.
        permissionRequestType = ringtoneType;
        permissionItemPosition = itemPosition;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Retry setup after permission dialog is closed
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                                // Request code 50 is matched in onActivityResult, which checks the
                                // permission again and continues with the storage check.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestType = -1;
                                permissionItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionItemPosition = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // The settings screen does not return a grant result, so canWriteSettings is asked
                // again. If writing is now allowed, the stored request goes on to the storage
                // permission check; if not, it is dropped.
                if (canWriteSettings()) {
                    // If permissions were granted, allow setting sound
                    if (permissionRequestType != -1 && permissionItemPosition != -1)
                        requestRingtonePermissionThenSet(
                                permissionRequestType, permissionItemPosition);
                } else {
                    permissionRequestType = -1;
                    permissionItemPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passes a playlist to the player service while keeping the track the service is already
     * playing. If the service holds a different playlist, the call returns and does nothing. If it
     * holds the same playlist, the new instance gets the service's current index and playback
     * state before it is handed over.
     */
    private void setCurrentPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist bound = audioService.getPlaylist();
            if (bound != null) {
                Playlist.isDebugEnabled();
                // When the service's playlist already matches currentPlaylist, index matching is
                // skipped and only the state is copied.
                if (!bound.matches(currentPlaylist)) {
                    if (!bound.isSamePlaylist(playlist))
                        return;
                    // The index is taken from the service's playlist if its item there is still
                    // the one being played; otherwise the playing item is searched for in the new
                    // playlist, first as an item and then by its uri. For example, if the playing
                    // episode moved from row 3 to row 5 after a refresh, indexOf returns 5.
                    int trackIndex = bound.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(bound.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem boundItem = audioService.getCurrentItem();
                        if (boundItem != null) {
                            trackIndex = playlist.indexOf(boundItem);
                            if (trackIndex == -1)
                                trackIndex = playlist.indexOfUri(boundItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not valid, such as -1 when the item is no longer in the
                    // list, leaves the new playlist's index as it was.
                    if (playlist.isValidIndex(trackIndex))
                        playlist.setCurrentIndex(trackIndex);  // Doesn't advance
                }
                // The playlist takes the service's current state, so the context menu and list
                // rows reflect whether it is playing.
                playlist.state =
                        audioService.getState();
            }
            // Reached even when the service has no playlist, so an idle service always receives
            // the new one.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    private void setStatusText(String text) {
        statusText = text;
        // The title view is looked up lazily and cached; onStop clears the cache so the next call
        // finds it again.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Moves the playlist's current index to the tapped row, then asks the service to play it. The
     * row must exist in the adapter and the service must be connected; otherwise only the index
     * changes.
     */
    private void playTrackAt(int position) {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", position);
            // When the cache service has a saved position of zero or more for the episode, it is
            // sent as SEEK_TO, so playback resumes where it stopped; a negative value means no
            // saved position.
            if (cacheService != null) {
                int seekPosition = cacheService.getProgress(item.uri);
                if (seekPosition >= 0)
                    serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
            }
            startService(serviceIntent);
            // Cleared so that the next status update looks up the title view again.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and the
            // connection callback then sets audioService.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(serviceIntent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts registered in onStart; neither
     * branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private void setDeviceSound(int itemIndex, int ringtoneType) {
        // Checks run in this order: external storage, playlist, row index, live stream, and then
        // telephony for ringtones. Each failure shows a toast naming the sound type and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(itemIndex))
                item = currentPlaylist.getItem(itemIndex);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
            } else {
                // Don't save a ringtone in phoneless devices
                if (!hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The ringtone service receives the item, the playlist folder and the sound
                    // type, and reports back through the broadcasts handled by
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                }
            }
        } else {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        // Only 1, 2 and 4 are valid; every caller in this class passes one of them, and any other
        // value throws.
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 apps did not need to ask before writing system settings, so the check
        // passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a device with a phone, so the ringtone is not
        // blocked in that case.
        if (manager == null)
            return true;
        else
            return manager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only or removed storage fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the list, deletions of this
     * playlist's episodes show a toast, loads of this screen's two cache files restart the sync,
     * and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentPlaylist != null)
                        currentPlaylist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                // The toast appears only when the deleted uri belongs to an episode in this
                // playlist, since the cache service broadcasts for every playlist.
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentPlaylist != null) {
                        if (currentPlaylist.indexOfUri(fromUri) != -1)
                            Toast.makeText(Podcast_1610655626_d2b9f5f5d6.this,
                                    R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                // Only the shared cache file and this podcast's own cache file trigger a sync;
                // loads of other files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast_1610655626_d2b9f5f5d6_cache.dat"))) {
                    if (cacheSyncTask != null)
                        cacheSyncTask.cancel(true);
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute(new Void[0]);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                Intent errorIntent = intent;
                String message = errorIntent.getStringExtra(
                        "com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                // An error with no message, or an empty one, is not shown.
                if (message != null && message.length() > 0)
                    Toast.makeText(Podcast_1610655626_d2b9f5f5d6.this, message,
                            Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Mirrors player broadcasts into this screen, but only while the player is on this playlist;
     * broadcasts about any other playlist return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            // The extras are read, but only a full redraw of the list follows.
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                Intent stateIntent = intent;

                String stateName = stateIntent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int playerType = stateIntent.getIntExtra(
                        "com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily. Its maximum is set from the service's duration
                // before the new progress is applied, so the progress is measured against the
                // current track's length.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null) {
                    Intent positionIntent = intent;
                    int seekPosition = positionIntent.getIntExtra(
                            "com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                Intent errorIntent = intent;

                String message = errorIntent.getStringExtra(
                        "com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");

                // A player error replaces the status text, which is saved with the instance state,
                // so the message survives recreation.
                if (message != null)
                    setStatusText(message);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces
     * currentPlaylist, a missing saved file starts an expansion, and an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares the service's
                // playlist with the old list. It is true when the service is idle or already on
                // this playlist.
                boolean playPlaylist =
                        (audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                // The loaded playlist's stored repeat mode and order are overridden: repeat comes
                // from getStoredRepeatMode, and the order from getPlayOrder.
                Playlist.RepeatMode saveRepeatMode = getStoredRepeatMode();
                // getPlayOrder reads the old currentPlaylist's shuffle mode, so it has to run
                // before the loaded playlist is assigned.
                Playlist.ShuffleMode saveOrder = getPlayOrder();
                Playlist loadedPlaylist = Podcast_1610655626_d2b9f5f5d6_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;

                    currentPlaylist.repeatMode = saveRepeatMode;
                    currentPlaylist.shuffleMode = saveOrder;

                    // Keeps the player's current track and state on the new instance before the
                    // list is redrawn with it.
                    setCurrentPlaylist(currentPlaylist);
                    refreshList();

                    // The loaded playlist is saved again through the manager right away; the
                    // expanded branch below does not do this, because an expansion is requested
                    // with SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (playPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same replacement as the loaded case, except that it also hides the refresh
                // progress that expandPlaylist showed, even when no playlist came back.
                boolean playPlaylist =
                        (audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                Playlist.RepeatMode saveRepeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode saveOrder = getPlayOrder();
                Playlist loadedPlaylist = Podcast_1610655626_d2b9f5f5d6_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;

                    currentPlaylist.repeatMode = saveRepeatMode;
                    currentPlaylist.shuffleMode = saveOrder;

                    setCurrentPlaylist(currentPlaylist);
                    refreshList();

                    if (playPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                Intent errorIntent = intent;

                String statusString = errorIntent.getStringExtra(
                        "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that PlaylistStatus
                    // does not define. Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Dialog methods
    String trackInfoTitle;
    /**
     * The track info strings fill the sections of the info dialog; an empty string hides its
     * section. They are saved with the instance state so that the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * True while the info dialog is meant to be open; onPrepareDialog fills the view only when it
     * is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The description's scroll position; onPrepareDialog restores it, and it is reset to 0 for
     * each newly fetched track.
     */
    int trackInfoScrollY;

    /**
     * Compared with a live stream's uri; a stream whose uri equals this value is not queried
     * again, and empty stream info is shown instead. volatile makes a write from the info callback
     * visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * The item whose info is being fetched; the progress dialog reads it in onPrepareDialog. The
     * task callbacks, a cancel and onDestroy all clear it.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            case GETTING_TRACK_INFO_DIALOG:
                // An indeterminate progress dialog is shown while the info task runs; cancelling
                // it stops the task and removes the dialog so the next request builds a new one.
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private boolean isDifferentFromLastBad(String input) {
        // A null input counts as not different, so a null uri is never queried.
        return (input != null && !input.equals(lastBadHtml));
    }

    private boolean isCachedFileExisting(AudioCacheService cacheService, String fileName) {
        // Called from CacheSyncTask on a worker thread, with the cache service the task read when
        // it started. It returns false when the cache service is gone or the name is empty.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each of the five sections below has a heading, a divider line and a value. All three
            // are shown when the value is non-empty and hidden with GONE otherwise, so empty
            // fields take up no space.
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title is replaced by the no-title string, so the header
                        // is never blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new description text has
                            // been laid out; otherwise the ScrollView would not yet know its
                            // content height.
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
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem item = trackInfoItem;
                // With no item to fetch, the dialog removes itself. The removal is posted to the
                // handler so that it runs after the current prepare and show step returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                    break;
                }
                // Live streams are queried for stream metadata unless their uri equals
                // lastBadHtml. On an error, the returned html is stored in lastBadHtml and the
                // dialog shows empty stream info.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.DownloadCallback callback = new StreamInfoTask.DownloadCallback() {
                            @Override
                            public void onDownloaded(ShoutcastInfo info) {
                                loadTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                lastBadHtml = html;
                                loadTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        loadTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                                                // A null result from the info task gives empty
                                                // album, artist and year; the title and description
                                                // always come from the playlist item.
                                                String title = item.title, album = trackInfo != null ? trackInfo.album : "", artist = trackInfo != null ? trackInfo.artist : "", year = trackInfo != null ? trackInfo.year : "", description = item.description;
                            Podcast_1610655626_d2b9f5f5d6.this.trackInfoTask = null;
                            Podcast_1610655626_d2b9f5f5d6.this.trackInfoItem = null;
                            trackInfoTitle = title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // The progress dialog is removed before the info dialog is shown, so
                            // the two never appear together.
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };
                    // Asset files are opened from the APK. The playlist folder is put before the
                    // name, so folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileUri = item.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (folder != null && !"".equals(folder))
                                fileUri = folder + "/" + fileUri;
                            AssetFileDescriptor afd = getAssets().openFd(fileUri);
                            assetTask.execute(new AssetFileDescriptor[]{ afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        setStatusText(item.title);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are not assets are read from their uri by a remote info task,
                        // which reports through the same callback.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    /**
     * Finishes a live stream's info request. The task fields are cleared at once, and the dialog
     * update is posted to the handler so it runs on the UI thread even when the task reports from
     * elsewhere.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // When stream info is present, the song title follows the item title after a
                    // blank line. For example, title "Show" with song "Intro" gives "Show", an
                    // empty line, then "Intro".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title +
                                    crlf + crlf + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        StringBuilder builder = new StringBuilder();
                        // A non-zero status is shown as online. Each following line adds listener
                        // counts and the bitrate through its format string.
                        builder.append(getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(crlf);
                        builder.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        builder.append(crlf);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(crlf);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(crlf);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Live streams have no artist, album or year here, so those sections are
                    // hidden and only the description and stream sections appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    // Toolbar action menu methods

    /** The refresh item in the action menu, if present; used to start and stop its progress indicator. */
    private MenuItem refreshMenuItem;
    /** Whether to show the refresh progress once {@link #refreshMenuItem} is available. */
    private boolean progressVisible;
    /** Whether the refresh item is kept in the options menu. */
    private boolean needRefreshAction;

    /** Shows the refresh progress on the refresh item, or remembers to do so when it is created.
     * @see #hideRefreshProgress() */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // The deferred flag is cleared once the progress is actually shown.
            progressVisible = false;
        } else {
            progressVisible = true;
        }
    }

    /** Stops the refresh progress on the refresh item.
     * @see #showRefreshProgress() */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Cleared even when no menu item exists, so a later onCreateOptionsMenu does not show the
        // progress again.
        progressVisible = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // showShareAction starts true and keeps the share item pinned to the toolbar; when it is
        // false, the item is removed from the menu.
        if (showShareAction) {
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
        // refreshMenuItem is set again on each menu inflation. Any progress that was requested
        // before the menu existed is shown now through progressVisible.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressVisible)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only when the player is on this playlist and the playlist
        // has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enable = true;
            if (currentPlaylist == null || audioService == null)
                enable = false;
            else {
                boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = currentPlaylist.getCurrentIndex();
                if (!playingThisPlaylist || currentTrack == -1)
                    enable = false;
            }
            item.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll position and then asks the manager to rebuild the list from
            // resources; the expanded broadcast hides the progress that expandPlaylist shows.
            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast_1610655626_d2b9f5f5d6");
                handled = true;
                break;

            // The shuffle items set the playlist's shuffle mode
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (currentPlaylist != null) currentPlaylist.shuffleMode = shuffleMode;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (currentPlaylist != null) currentPlaylist.shuffleMode = shuffleMode;
                break;
            }

            // The repeat items take effect only with a playlist; setRepeatMode also updates the
            // service and the saved preference.
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // This always counts as handled. When the player is not on this playlist or there is
            // no current track, a toast explains why nothing opened.
            case R.id.goto_current_track:
                if (currentPlaylist != null && audioService != null) {
                    boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if (playingThisPlaylist && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast_1610655626_d2b9f5f5d6_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        // The episode screen receives the playlist through the manager's static
                        // setter and only the index through the intent.
                        Podcast_1610655626_d2b9f5f5d6_PlaylistManager.setCurrentPlaylist(currentPlaylist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled)
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                // Share text order: the player's now-playing text plus the current item's uri,
                // then a description of this playlist's current item, then the app name. For
                // example, "Talk" playing from uri U gives the listening-to text for "Talk", a
                // space, then U.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += item2.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareText = describeItem(currentPlaylist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            default:
                break;
        }
        // Items handled here stop; anything else, including the shuffle items, also goes to the
        // base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The shuffle mode is taken from the first of these that exists: the current playlist, then
     * the player service, and otherwise SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (currentPlaylist != null)
                shuffleMode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the repeat mode to the player service and the playlist, and saves its enum name
     * under "REPEAT_MODE" in a shared preferences file. A non-empty message is shown in the reused
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Click methods

    @Override
    public void onClick(View view) {
        // Dispatches the player control buttons by view id; views with other ids are ignored.
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the current playlist to the service and starts from its current
                // index. Without a playlist it starts from index 0.
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 2;
                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                startService(serviceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast_1610655626_d2b9f5f5d6");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // While the player is on this playlist, previous and next are sent to the service.
            // Otherwise only this playlist's index moves, and the list is redrawn to show the new
            // current row.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on getPlayOrder; with no playlist only
            // the toast appears, because there is nothing to change.
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (currentPlaylist != null) currentPlaylist.shuffleMode = shuffleMode;
                Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (currentPlaylist != null) currentPlaylist.shuffleMode = shuffleMode;
                Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.indicator_repeat) {
            // Show message of mode when clicked
            Playlist.RepeatMode repeatMode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    // Playlist list methods

    private void savePlaylist() {
        // The intent names only the file, so the playlist itself is passed through the manager's
        // static setter before the service starts; the manager answers with PLAYLIST_SAVED.
        Intent serviceIntent = new Intent(
                "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.action.SAVE", null,
                this, Podcast_1610655626_d2b9f5f5d6_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME",
                "Podcast_1610655626_d2b9f5f5d6_playlist.json");
        Podcast_1610655626_d2b9f5f5d6_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(serviceIntent);
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the four resource arrays into an empty
        // playlist with this screen's fixed id and settings, and to save it afterwards. The
        // PLAYLIST_EXPANDED broadcast then delivers the result.
        Intent serviceIntent = new Intent(
                "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1610655626_d2b9f5f5d6_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1610655626_d2b9f5f5d6/podcast_playlist_25";
        builder.type = Playlist.PlaylistType.MANUAL;
        // The shuffle mode is carried over from the current list; repeat starts at OFF until the
        // loaded-playlist receiver applies the stored mode.
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6_Episode";
        Podcast_1610655626_d2b9f5f5d6_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1610655626_d2b9f5f5d6_track_files);
        serviceIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1610655626_d2b9f5f5d6_track_titles);
        serviceIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1610655626_d2b9f5f5d6_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1610655626_d2b9f5f5d6_track_types);
        serviceIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME",
                "Podcast_1610655626_d2b9f5f5d6_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards hands it the new playlist. It then restores
     * the saved scroll position and runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter =
                    new PlaylistAdapter(this, this, this, currentPlaylist,
                            cacheService,
                            R.layout.podcast_list_row_podcast_1610655626_d2b9f5f5d6);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
                // A null cacheService is not passed on, so the adapter keeps its previous cache
                // source until onStop or a disconnect clears it.
                if (cacheService != null)
                    adapter.setCacheSource(cacheService);
            }
        }
        restoreScrollPosition();
        if (currentPlaylist != null && audioService != null) {
            // The requested track plays only when the player is stopped, or paused on a different
            // playlist, so playback the user already has going is not interrupted. The request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = (currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playingThisPlaylist = (currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist))
                    playTrackAt(0);
            }
            autoPlayFirst = false;
        }
    }

    private void saveScrollState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, for an empty list or one with no
            // fully visible row, is stored as 0.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION)
                currentIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (currentPlaylist != null) {
                        // The playback state and the current index are stored with the list
                        // position in this activity's private preferences.
                        editor.putString("playerState", currentPlaylist.state.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Row 0 is used when no position was saved; refreshList calls this after each adapter
            // update.
            int currentIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(currentIndex);
        }
    }

    // Playlist adapter methods

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0)
            return;
        Intent intent = new Intent(this, Podcast_1610655626_d2b9f5f5d6_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen reads the playlist through the manager's static setter; the launch
        // goes through the interstitial ad helper, which starts the intent.
        Podcast_1610655626_d2b9f5f5d6_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
                                        int position) {
        // Builds the long-press menu for one row. Each entry's item id is the row position and its
        // group id is the action code that onContextItemSelected switches on. Without the cache
        // service, only share and track info are added.
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(position)) {
                AudioItem item = currentPlaylist.getItem(position);
                if (item != null)
                    menu.setHeaderTitle(item.title);
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                if (cacheService != null) {
                    // The first branch covers remote episodes that are not stored locally and
                    // offers download, cancel and stream entries; the else branch covers local or
                    // stored episodes and offers play and delete.
                    if (item != null && item.isRemote() && !item.isLocalFile() &&
                            !cacheService.isStored(item.uri)) {
                        if (downloadMenuEnabled) {
                            boolean showDownload;
                            String uri = item.uri;
                            showDownload = false;
                            if (cacheService != null) {
                                CacheItem.CacheState state = cacheService.getStatus(uri);
                                // Download is offered unless the episode is queued, downloading,
                                // downloaded or playing. Download-and-play is left out while it is
                                // already streaming.
                                showDownload = (state != CacheItem.CacheState.QUEUED &&
                                        state != CacheItem.CacheState.DOWNLOADING &&
                                        state != CacheItem.CacheState.DOWNLOADED &&
                                        state != CacheItem.CacheState.PLAYING);
                            }
                            if (showDownload) {
                                if (cacheService.getStatus(item.uri) !=
                                        CacheItem.CacheState.STREAMING) {
                                    menu.add(11, position, 0,
                                            R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(12, position, 0,
                                        R.string.audio_context_menu_download);
                            }
                        }
                        String uri = item.uri;
                        boolean showCancel = false;
                        if (cacheService != null) {
                            CacheItem.CacheState state = cacheService.getStatus(uri);
                            // Cancel appears only during an active download.
                            if (state == CacheItem.CacheState.DOWNLOADING)
                                showCancel = true;
                        }
                        if (showCancel) {
                            menu.add(13, position, 0,
                                    R.string.audio_context_menu_cancel_download);
                        }
                        boolean showStream;
                        uri = item.uri;
                        showStream = false;
                        if (cacheService != null) {
                            CacheItem.CacheState state = cacheService.getStatus(uri);
                            // Stream is offered unless the episode is already streaming,
                            // downloading, downloaded or playing.
                            showStream = (state != CacheItem.CacheState.STREAMING &&
                                    state != CacheItem.CacheState.DOWNLOADING &&
                                    state != CacheItem.CacheState.DOWNLOADED &&
                                    state != CacheItem.CacheState.PLAYING);
                        }
                        if (showStream) {
                            menu.add(14, position, 0,
                                    R.string.audio_context_menu_stream);
                        }

                        boolean playable = false;
                        boolean playingThisPlaylist = (audioService != null &&
                                currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                        // Player controls apply only to the row that is current in the playlist
                        // the player is on.
                        playable = (playingThisPlaylist && currentPlaylist.isCurrentIndex(position));

                        if (playable && audioService.isPlaying()) {
                            menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                        }
                        if (playable && (audioService.isPlaying() ||
                                audioService.isPaused())) {
                            menu.add(17, position, 0,
                                R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(18, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        } else {
                            // For any other row, rewind appears when the cache holds a saved
                            // position greater than zero, so the user can reset it to the start.
                            if (cacheService.getProgress(item.uri) > 0) {
                                menu.add(18, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        boolean playable = false;
                        boolean playingThisPlaylist =
                                (audioService != null &&
                                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                        playable = (playingThisPlaylist && currentPlaylist.isCurrentIndex(position));
                        AudioService.PlaybackState playerState = currentPlaylist.state;
                        // Play is offered unless this row is the one currently playing; the state
                        // comes from the playlist, which setCurrentPlaylist copies from the
                        // service.
                        if (!playable || playerState != AudioService.PlaybackState.Playing) {
                            menu.add(15, position, 0,
                                    R.string.audio_context_menu_play);
                        }
                        if (playable) {
                            if (playerState == AudioService.PlaybackState.Playing ||
                                    playerState == AudioService.PlaybackState.Preparing) {
                                menu.add(16, position, 0,
                                        R.string.audio_context_menu_pause);
                            }
                            // Stop appears for the current row in any state except Stopped; pause
                            // appears only while it is playing or preparing.
                            if (playerState != AudioService.PlaybackState.Stopped) {
                                menu.add(17, position, 0,
                                        R.string.audio_context_menu_stop);
                            }
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(18, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        } else {
                            if (cacheService.getProgress(item.uri) > 0) {
                                menu.add(18, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                        if (item != null) {
                            // Delete appears only for episodes the cache holds as stored files.
                            if (cacheService.isStored(item.uri)) {
                                menu.add(19, position, 0,
                                        R.string.audio_context_menu_delete);
                            }
                        }
                    }
                }
                // Share and track info are added for every valid row, whether or not a cache
                // service is bound.
                if (shareEnabled)
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the player service is bound and holds a playlist that isSamePlaylist
        // accepts as this one.
        return (audioService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 is not a row, so such items go to the base
        // class.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Track info stores the item and opens the progress dialog; onPrepareDialog then starts
        // the fetch.
        if (groupId == 6) {
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(position);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1, 2 and 3 are the ringtone, notification and alarm requests. When system
            // settings can be written, they go to the storage permission check; otherwise they
            // first ask for write-settings access.
            case 1:
                if (needsRingtonePermission) {
                    if (canWriteSettings())
                        requestRingtonePermissionThenSet(1, position);
                    else
                        requestWriteSettingsThenSet(1, position);
                }
                break;
            case 2:
                if (needsNotificationPermission) {
                    if (canWriteSettings())
                        requestRingtonePermissionThenSet(2, position);
                    else
                        requestWriteSettingsThenSet(2, position);
                }
                break;
            case 3:
                if (needsAlarmPermission) {
                    if (canWriteSettings())
                        requestRingtonePermissionThenSet(3, position);
                    else
                        requestWriteSettingsThenSet(3, position);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent menuIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeColor));
                            }
                            menuIntent = new Intent(Intent.ACTION_SEND);
                            menuIntent.setType("text/plain");
                            menuIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (menuIntent != null)
                        startActivity(menuIntent);
                }
                break;
            // Download and play queues a download with a play PendingIntent that the cache service
            // fires when it finishes. Live streams and local items are skipped. A bound service is
            // called directly; otherwise a DOWNLOAD intent with AUTOPLAY carries the same
            // PendingIntent.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this,
                                currentPlaylist, position, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast_1610655626_d2b9f5f5d6");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download, with no auto-play; it goes through the bound service when there is
            // one, or otherwise as a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {
                        Intent downloadIntent = null;
                        if (cacheService == null) {
                            downloadIntent = new Intent(
                                    "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                        } else {
                            cacheService.startDownload(audioItem.uri, false);
                        }
                        if (downloadIntent != null)
                            startService(downloadIntent);
                    }
                }
                break;
            case 13:
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrackAt, which resumes from the cached position
            // when there is one.
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast_1610655626_d2b9f5f5d6");
                break;
            // Pause is sent only if the row is still the current one in the playlist the player is
            // on, since that may have changed after the menu opened.
            case 16:
                if (audioService != null && currentPlaylist != null) {
                    boolean playingThisPlaylist = (currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                    if (playingThisPlaylist && currentPlaylist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null) {
                    boolean playingThisPlaylist = (currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                    if (playingThisPlaylist && currentPlaylist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Rewind seeks the player to 0 when the row is the current track. The cached position
            // is always reset to 0 as well, so a later playTrackAt sends SEEK_TO 0 instead of the
            // old position.
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean playingThisPlaylist = (currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                    boolean update = false;
                    if (playingThisPlaylist && currentPlaylist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(
                                    currentPlaylist.getUri(position), 0);
                        update = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(
                                    currentPlaylist.getUri(position), 0);
                            update = true;
                        }
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Delete calls the bound cache service directly, or sends a DELETE intent when none is
            // bound; the DELETED broadcast later shows a toast for this playlist.
            case 19:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        Intent deleteIntent = null;
                        if (cacheService == null) {
                            deleteIntent = new Intent(
                                    "com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI",
                                    audioItem.uri);
                        } else {
                            cacheService.deleteFile(audioItem.uri);
                        }
                        if (deleteIntent != null)
                            startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the listening-to share text for one item: the title, then album, artist and formatted
     * date in parentheses, then the uri. For example, title "Ep 5", album "Show", artist "Host"
     * and no date give "Ep 5 (Show, Host) " followed by the uri.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null && (item.title != null && item.title.length() > 0)) {
            String title = item.title;
            String showTitle = item.album;
            String showCreator = item.artist;
            String showDate = item.date;
            boolean haveShow = false;
            if (showTitle != null && showTitle.length() > 0)
                haveShow = true;
            boolean haveCreator = false;
            if (showCreator != null && showCreator.length() > 0)
                haveCreator = true;
            boolean haveDate = false;
            if (showDate != null && showDate.length() > 0)
                haveDate = true;
            // The parenthesised part lists only the fields that are present, joined by ", ". With
            // only a date, it holds just the formatted date.
            if (haveShow || haveCreator || haveDate) {
                description = title + " (";
                if (haveShow) {
                    description += showTitle;
                    if (haveCreator)
                        description += ", " + showCreator;
                    if (haveDate) {
                        Date date = DateParser.parse(showDate);
                        description += ", " +
                                DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else {
                    if (haveCreator) {
                        description += showCreator;
                        if (haveDate) {
                            Date date = DateParser.parse(showDate);
                            description += ", " +
                                    DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveDate) {
                        Date date = DateParser.parse(showDate);
                        description += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                description += ")";
            } else {
                description = title;
            }
            if (description.length() > 0)
                description += " ";
            description += item.uri;
        } else if (item != null && (item.uri != null && item.uri.length() > 0)) {
            description = item.uri;
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    protected void onToolbarSwatchReady(int rgbColor, int alpha) {
        // -1 is treated as no colour, so the previous toolbar colour is kept.
        if (rgbColor != -1)
            toolbarColor = rgbColor;
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] arg0) {
            // Runs on a worker thread and reads copies of the activity's service fields. It brings
            // each cache entry in line with the file on disk and with what the player is doing. The
            // returned Boolean tells onPostExecute whether any entry changed.
            Playlist playlist = currentPlaylist;
            final AudioCacheService cacheService = Podcast_1610655626_d2b9f5f5d6.this.cacheService;
            final AudioService audioService = Podcast_1610655626_d2b9f5f5d6.this.audioService;
            // changed records whether any cache entry was updated; onPostExecute redraws the list
            // only when it is true.
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // File checks count only when storage can be read, and queued downloads restart
                // only when auto-download is enabled.
                boolean canRead = StorageUtils.isStorageAvailable();
                boolean online = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the player is on another playlist, the empty item stands in as the
                    // current track, so no row in this list counts as playing.
                    AudioItem currentTrackItem = playingThisPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playing = item.isSameAs(currentTrackItem);
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A persistent entry whose file cannot be read or no longer exists
                                // loses its persistent flag.
                                if (cacheItem.persistent) {
                                    if (!(canRead && isCachedFileExisting(cacheService, cacheItem.fileName))) {
                                        cacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canRead && isCachedFileExisting(cacheService, cacheItem.fileName)) {
                                        cacheService.setPersistent(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote episodes, but not live streams, have their
                                // download started again while auto-download is enabled.
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !playing)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row's state follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED when paused. In any other player state the
                            // row is skipped and left unchanged.
                            if (playingThisPlaylist && playing) {
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused())
                                        continue;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player connected, only the file checks run; they follow the same
                    // persistent and downloaded rules as the branch above.
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    if (canRead && isCachedFileExisting(cacheService, cacheItem.fileName))
                                        continue;
                                    cacheService.setPersistent(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (canRead && isCachedFileExisting(cacheService, cacheItem.fileName)) {
                                        cacheService.setPersistent(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or one that changed nothing does not
            // redraw the list.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
