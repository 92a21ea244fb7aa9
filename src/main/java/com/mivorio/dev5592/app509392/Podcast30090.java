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

/**
 * The activity is its own view click listener, row click listener and row context menu listener;
 * setupList passes this three times when it creates the PlaylistAdapter.
 */
public class Podcast30090 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static switch read by onCreateItemContextMenu: when false, the Download and
     * Download-and-play entries are never added for remote items.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Opens the episode screen for the tapped row, with the launch deferred through an
     * interstitial ad via ActivityLauncher.
     */
    @Override
    public void onItemClick(int index) {
        // A negative index means no valid row was tapped, so nothing is launched.
        if (index < 0)
            return;

        Intent intent = new Intent(this, Podcast30090_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the task and drops any activities above
        // it, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The playlist goes into the manager's static slot before the launch, the same hand-off
        // goto_current_track uses; the intent itself carries only the index.
        Podcast30090_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * "Podcast".toLowerCase() gives "podcast", so this always returns "podcast_event".
     */
    private static String analyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read the scroll position.
     */
    private View trackInfoView;

    /**
     * A ringtone request waiting on a permission or the write-settings screen: the group is the
     * action (1 ringtone, 2 notification, 3 alarm) and the position is the track index; -1 in both
     * means nothing is pending.
     */
    private int pendingGroup = -1;
    private int pendingPosition = -1;

    /**
     * Keeps the muted palette colour from the toolbar image; -1 means no muted colour was found,
     * so the previous value stays.
     */
    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
        }
    }

    /*
     * Customization methods
     */

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30090_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Text for the track info dialog, written by showTrackInfo or the onTrackInfo callback, saved
     * in onSaveInstanceState, restored in onCreate and shown by onPrepareDialog.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
        // Don't call the super implementation
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The request codes here are the whichButton values that setRingtoneWithPermission passes to
     * requestPermissions, so 1, 2 and 3 match the ringtone, notification and alarm context menu
     * groups; the track comes from pendingPosition.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, which Android gives when the request is
                // interrupted, is treated the same as a denial: nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared on every path, the default one included, so a later write-settings result in
        // onActivityResult finds no stale request to resume.
        pendingGroup = -1;
        pendingPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system write-settings screen;
        // the result code is ignored and the permission is checked again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingGroup != -1 &&
                        pendingPosition != -1) {
                    // Settings access is granted, so the flow moves on to the storage-permission
                    // step with the same action and track.
                    setRingtoneWithPermission(pendingGroup, pendingPosition);
                }
            } else {
                // Still no write-settings access, so the pending request is dropped.
                pendingGroup = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Locals
     */

    private Playlist playlist;
    /**
     * Only ever cleared, in cacheConnection.onServiceDisconnected.
     */
    private CacheSource selectedItem;

    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView trackTitleView;
    private String statusText;

    /**
     * Refreshed from PodcastPreferences in each onStart; the intents sent to the service still
     * carry player type 2.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /*
     * Settings
     */

    private Toast toast = null;

    /**
     * Feature switches for the context menu: the ringtone, notification and alarm groups in
     * onContextItemSelected act only when their flag is true, shareEnabled adds the Share row
     * entry, and shareOptionEnabled keeps the toolbar share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /*
     * Audio
     */

    private AudioService audioService;
    private int seekPositionCache = -536870913;
    private int unsetMarker = -536870913;
    /**
     * audioBinding is set when bindService is issued and audioBound when the connection arrives;
     * onStart binds only when both are false, so a second bind is never issued while one is
     * pending or live.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;

    private AudioCacheService audioCacheService;
    /**
     * Same pairing for the cache service; both are reset in onStop when it unbinds.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    /*
     * Broadcast receivers
     */

    private LocalBroadcastManager broadcastManager;
    /**
     * A null receiver means it is not registered: onStart creates and registers each one only when
     * null, and onStop unregisters it and sets it back to null, so registration follows the
     * started lifetime.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /*
     * Threading
     */

    private final Handler handler = new Handler();
    /**
     * At most one sync task is kept; each place that starts a new one first cancels the previous
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /*
     * UI updater
     */

    private boolean toggleVisible = false;

    /**
     * Each run flips the elapsed-time label between visible and invisible, giving a blink; it does
     * nothing until the label has been looked up.
     */
    private BlinkTimer toggleVisibility = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }

            currentTimeView.setVisibility(toggleVisible ? View.VISIBLE : View.INVISIBLE);
            toggleVisible = !toggleVisible;
        }
    });

    /**
     * Copies the service position into the seek bar and the elapsed-time label, and re-posts
     * itself every 1000 ms for as long as the service reports it is playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // Reads the service field once so every check below works on the same reference.
            AudioService svc = audioService;

            if (svc == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = svc.getPosition();

            // getPosition returns -1 when there is no position; in that case the bar still
            // receives -1, which SeekBar clamps to its minimum, and the label shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);

                if (currentTimeView == null) {
                    // The label is looked up lazily and cached; onStop does not clear it, only the
                    // title view and seek bar.
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }

                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(position));
                }
            } else {
                seekBar.setProgress(position);

                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }

                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }

            if (svc.isPlaying()) {
                // Posting on the seek bar ties the next tick to that view; once playback stops,
                // the updater no longer reschedules itself.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /*
     * Activity lifecycle events
     */

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first, before any view lookup below.
        super.onCreate(savedInstanceState);

        // Initialize the broadcast receivers
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Handle the app title based on the value of the corresponding resource
        // which allows it to be localized also
        setToolbarTitle(R.string.Podcast30090_activity_title);

        // Initialize the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list size does not change with item content, so RecyclerView can skip re-measuring
        // itself on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Prepare the default color
        if (defaultColor == -1) {
            // Computed once per instance, since the field starts at -1; the share fallbacks later
            // pass it to AppUtils.getAppName.
            defaultColor = AppUtils.getAppNameResId(this);
        }

        // Restore the activity state if we have a bundle, otherwise use default
        // settings
        boolean showingInfo = false;
        // The keys mirror onSaveInstanceState; showingInfo is true when a track info request was
        // in flight, because its item was saved as GettingTrackInfo.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingInfo = (trackInfoItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to the top when no scroll position was saved, which happens whenever the
            // dialog was not on screen.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts a saved status or error line back into the track title view.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track index to start automatically once the playlist and audio service are both
            // ready; -1 means none, and setupList or the audio connection clear it after one use.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Initialize the playlist view

        reloadPlaylist = false;

        // When the manager is idle, an expandable playlist is loaded from its saved JSON file;
        // otherwise the playlist is built at once from the track arrays.
        if (!Podcast30090_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30090_track_types,
                    R.array.Podcast30090_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 × 60 × 60 × 24 × 1 = 86,400,000 ms, which is sent as the MAX_AGE_MILLISECS
                // extra of the load request.
                long maxAgeMillis = 1000 * 60 * 60 * 24 * 1; // 1 days
                // If a track info dialog was showing or being fetched, the allowed age drops to 0
                // instead.
                if (showingTrackInfo || showingInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Uses the same id, type, modes and detail class as expandPlaylist, so both ways
                // of getting the playlist describe the same playlist.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Podcast30090/podcast_playlist_22";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this,
                        R.array.Podcast30090_track_files,
                        R.array.Podcast30090_track_titles,
                        R.array.Podcast30090_track_descriptions,
                        R.array.Podcast30090_track_types);
                trackBuilder.type = Playlist.PlaylistType.MANUAL;
                // In onCreate both playlist and audioService are still null, because the service
                // is bound later in onStart, so this resolves to SEQUENTIAL.
                trackBuilder.shuffleMode = getPlaybackOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast30090_Episode";
                playlist = trackBuilder.build();

                // audioService is still null here, so setupList only installs the adapter and
                // restores the scroll position; auto-play waits for the audio connection.
                setupList();
            }
        } else {
            // The manager is already busy, for example after a rotation; only a fresh start
            // recomputes these flags, otherwise the values restored from the bundle stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30090_track_types,
                        R.array.Podcast30090_track_files);
                needRefreshAction = playlistExpandable;
            }

            // refreshMenuItem does not exist yet this early, so updateRefreshState only sets
            // startProgressPending, and onCreateOptionsMenu starts the spinner later.
            if (Podcast30090_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        // The display rotation is recorded once at creation into displayRotation.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
    }

    /**
     * Loads the banner again into the same container when the base class triggers its delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Coming back from stopped: an EXPANDED playlist is expanded again from resources, and a SAVED
     * one is reloaded with the same one-day (86,400,000 ms) limit as onCreate; other statuses
     * leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus cachedPlaylistStatus = Podcast30090_PlaylistManager.getStatus(this);

            if (cachedPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (cachedPlaylistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24 * 1); // 1 days
            }
        }
    }

    /**
     * Binds both services and registers all four receivers; onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Fetch the player type preference
        playerType = PodcastPreferences.getPlayMode(this);

        // Binding is asynchronous: audioService stays null until
        // audioConnection.onServiceConnected runs.
        if (!audioBound && !audioBinding) {
            // Bind to Audio Player Service

            audioBinding = true;

            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this,
                    AudioService.class);
            // Player type 2 is the value every intent in this activity sends to AudioService.
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            // Bind to Audio Cache Service

            cacheBinding = true;

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT asks the system to rank its priority with the activity's.
            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // If the connection is already up, the same two cache files are selected and loaded as
            // in cacheConnection, since onServiceConnected will not run again.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast30090_cache.dat");
        }

        IntentFilter iFilter;

        // Actions from the cache service handled by AudioCacheServiceReceiver; each is listened
        // for through the local broadcast manager only, not system-wide.
        if (cacheReceiver == null) {
            iFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            iFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            iFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            iFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            iFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            iFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            iFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, iFilter);
            }
        }

        // Player actions handled by AudioServiceReceiver; that receiver ignores all of them unless
        // this playlist is the one the service is playing.
        if (audioServiceReceiver == null) {
            iFilter = new IntentFilter(
                    "com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            iFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        // Results from SetRingtoneService, received and ignored by SetRingtoneReceiver.
        if (ringtoneReceiver == null) {
            iFilter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            iFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and errors, handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            iFilter = new IntentFilter(
                    "com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }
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
     * Each key written here is read back in onCreate under the same name.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save UI state changes in the savedInstanceState.

        if (trackInfoItem != null) {
            // Only present while a track info request is in flight; onCreate treats its presence
            // as showingInfo.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is captured only while the info dialog is on screen; otherwise the
        // last value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            // Capture the scroll position of the scroll view
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Stores the list scroll position, playback state and current track in the activity's own
     * preferences each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Runs before the base onPause returns, so the scroll position restored in setupList is
        // the one from the last pause.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds both services, unregisters every receiver and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast30090_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound) // Unbind from the service
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // The adapter is detached from the cache service before the reference is dropped, so rows
        // stop reading cache state from an unbound service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }

        // Called while audioCacheService still holds its reference; the field is set to null only
        // after the cache unbind below.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound) // Unbind from the service
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Set to null so the next lookup finds the views again in the current layout.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears any pending start, so a later restart shows no
        // progress until a new expansion begins.
        clearRefreshState();
    }

    /**
     * Cancels an in-flight track info task so its callbacks do not open dialogs on a destroyed
     * activity.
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

    /*
     * UI helpers
     */

    static PendingIntent createPendingIntent(Context context, Playlist playlist, int trackIndex,
                                             String resultKey, int requestCode) {
        // Wraps the play intent as a service PendingIntent; callers pass RequestCodes.next() so
        // each one differs, since Android reuses a PendingIntent whose intent and request code are
        // equal.
        Intent intent = createPlayIntent(context, playlist, trackIndex, resultKey);

        int flags = 0;
        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    /**
     * Builds a PLAY command for AudioService with the track index, player type 2, the playlist id
     * when there is a playlist, the manager's action prefix, an optional title, and a nested
     * PendingIntent that loads the saved playlist JSON.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex,
                                           String resultKey) {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast30090_PlaylistManager.getActionPrefix());

        // The title extra is added only for a non-empty key; null or "" leaves it out.
        if (resultKey != null && (!resultKey.isEmpty())) {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", resultKey);
        }

        // Create a command intent to be executed by the service when the
        // download completes
        Intent loadIntent = Podcast30090_PlaylistManager.createLoadIntent(context,
                "Podcast30090_playlist.json");

        // Gets its own request code from RequestCodes.next(), separate from the outer
        // PendingIntent's.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context,
                RequestCodes.next(), loadIntent, 0);

        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

        return intent;
    }

    /**
     * startProgressPending remembers a spinner request made before the options menu existed;
     * needRefreshAction keeps the refresh item in the menu; refreshMenuItem is captured in
     * onCreateOptionsMenu.
     */
    private boolean startProgressPending;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * The refresh item's action view is expanded to act as a progress spinner; when the menu is
     * not built yet, the request is remembered so onCreateOptionsMenu can start it.
     */
    private void updateRefreshState() {
        boolean pending = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            pending = true;
        }

        startProgressPending = pending;
    }

    /**
     * Collapses the spinner when the menu exists, and always clears the pending flag.
     */
    private void clearRefreshState() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressPending = false;
    }

    /**
     * Selects the track in the playlist, then, if the row item exists and the service is
     * connected, hands the playlist to the service and sends a play command for that index; with
     * no service or no item nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedTrack = null;
        if (adapter != null) {
            // The item is read through the adapter, so it is the row as currently shown for that
            // index.
            selectedTrack = (AudioItem) adapter.getItem(trackIndex);
        }

        if (selectedTrack != null) {
            // Make sure the current track is up to date
            AudioService svc = audioService;
            if (svc != null) {
                svc.setPlaylist(playlist);
                svc.playerType = 2;
                svc.setActive(true);

                // set the current index from the UI
                Intent i = new Intent(svc.getPlayAction(), null, this,
                        svc.getClass());
                i.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);

                if (audioCacheService != null) {
                    // A stored progress of 0 or more is sent as SEEK_TO so playback resumes there;
                    // a negative value means no saved position and no extra is added.
                    int selectedPosition = audioCacheService.getProgress(selectedTrack.uri);

                    if (selectedPosition >= 0) {
                        i.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", selectedPosition);
                    }
                }
                startService(i);

                // Force a new trackTitleView object to be captured by the UI
                trackTitleView = null;

                if (!audioBound) {
                    // Bind to Audio Player Service

                    audioBinding = true;
                    // Flag 1 is Context.BIND_AUTO_CREATE; the bind uses the same play intent that
                    // was just sent.
                    bindService(i, audioConnection, 1);
                }
            }
        }
    }

    /**
     * True only when the service is connected and plays the same playlist as this screen; the prev
     * and next buttons and AudioServiceReceiver depend on it.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /*
     * Custom methods
     */

    private String buildShareText(AudioItem item) {
        // Builds "title (details) uri" wrapped in the listening_to string; for example title "Ep
        // 1", artist "Ann", album "Live" and a date give "Ep 1 (Ann, Live, <abbreviated date>)
        // <uri>", while album "Live" alone gives "Ep 1 (Live) <uri>".
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                // The parentheses appear only when there is at least one of artist, album or date;
                // a title alone gives "Ep 1 <uri>".
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and formatted as an
                            // abbreviated date in the device locale.
                            details = details + ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            details = details + DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            details = details + ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }

                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                // With no title, the share text is just the uri; with neither, text stays "" and
                // the string resource receives an empty argument.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /* Show track info dialog */

    boolean showingTrackInfo;
    /**
     * The scroll offset of the info dialog, restored by onPrepareDialog; it is reset to 0 each
     * time new info is shown.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched: set before showDialog(3), read in onPrepareDialog, and
     * cleared when the fetch ends or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so cancelling the progress dialog or onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last stream whose info query failed; volatile so a write made on any thread
     * is visible to the thread reading it.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null uri that differs from the last failing one; for example with lastBadHtml
     * equal to "x", "x" gives false and "y" gives true, and null always gives false.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && (!html.equals(lastBadHtml)));
    }

    /**
     * Fills the dialog fields from the item and optional Shoutcast data, then shows dialog 2; the
     * work is posted to the handler, so the dialog calls run on the main thread even when a task
     * callback calls this from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        // Clears the task and item first so a later cancel of the progress dialog finds no running
        // fetch.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog before showing the info dialog.
                    removeDialog(3);

                    String shoutcastText = "";

                    // The empty marker is compared by reference, so only the instance returned by
                    // ShoutcastInfo.empty(), which onError passes, counts as no data.
                    if (shoutcast == null || shoutcast == ShoutcastInfo.empty()) {
                        trackTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");

                        String songTitle = shoutcast.getSongTitle();
                        if (songTitle.length() > 0) {
                            // With item title "Radio" and song title "Hits", the dialog title
                            // becomes "Radio", a blank line, then "Hits".
                            trackTitle = item.title + newline + newline + songTitle;
                        } else {
                            trackTitle = item.title;
                        }

                        StringBuilder text = new StringBuilder();
                        // A non-zero status is shown as online, 0 as offline, followed by current
                        // and unique listeners, peak, max and bitrate on separate lines.
                        text.append(getString(shoutcast.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        text.append(newline);
                        text.append(getString(R.string.metadata_current_listeners, shoutcast.currentListeners,
                                shoutcast.uniqueListeners));
                        text.append(newline);
                        text.append(getString(R.string.metadata_peak_listeners, shoutcast.peakListeners));
                        text.append(newline);
                        text.append(getString(R.string.metadata_max_listeners, shoutcast.maxListeners));
                        text.append(newline);
                        text.append(getString(R.string.metadata_bitrate, shoutcast.bitrate));

                        shoutcastText = text.toString();
                    }

                    trackShoutcast = shoutcastText;
                    // Streams have no tags here, so artist, album and year are cleared and
                    // onPrepareDialog hides those rows.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Runs the ringtone action once external storage write access is granted; without it, the
     * request is recorded and the permission is asked for, with whichButton as the request code so
     * onRequestPermissionsResult can map the answer back.
     */
    private void setRingtoneWithPermission(int whichButton, int position) {
        pendingGroup = whichButton;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // pendingGroup still holds whichButton here, so the rationale path uses the
                    // same request code as the direct request.
                    int rationaleReqCode = pendingGroup;

                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Podcast30090.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, rationaleReqCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingGroup = -1;
                            pendingPosition = -1;
                            break;
                        default:
                            pendingGroup = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingGroup = -1;
                    pendingPosition = -1;
                }
            };

            // The rationale dialog is shown only when Android says the user has already denied the
            // request once; otherwise the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        dialogListener,
                        cancelListener
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, whichButton);
            }
            // The pending request is completed by the permission callbacks
            return;
        }

        // Permission is already held: each of the three groups maps to its RingtoneManager type
        // and the action runs at once.
        switch (whichButton) {
            case AUDIO_LIST_MAX_RINGTONE: {
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case AUDIO_LIST_MAX_NOTIFICATION: {
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case AUDIO_LIST_MAX_ALARM: {
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        // The request finished in this call, so nothing stays pending.
        pendingGroup = -1;
        pendingPosition = -1;
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its enum name under
     * REPEAT_MODE, and shows the info text in a single reused Toast, so quick taps replace the
     * message instead of queueing new toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String info) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor preferenceEditor = settings.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString("REPEAT_MODE",
                        mode.name());
                // commit writes synchronously, so the stored mode is on disk before the toast
                // shows.
                preferenceEditor.commit();
            }
        }

        if (info != null && info.length() > 0) {
            if (info != null && info.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast != null) {
                    toast.setText(info);
                    toast.show();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load Podcast30090_playlist.json, with the given age limit; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent(
                "com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.action.LOAD",
                null, this, Podcast30090_PlaylistManager.class);

        i.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast30090_playlist.json");
        i.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(i);
    }

    /**
     * The checks run in order: storage mounted, playlist present, index valid, item not a live
     * stream, then telephony for the ringtone type; each failure shows its own toast, and only
     * when all pass is SetRingtoneService started with the item, folder and type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedTrack = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedTrack = playlist.getItem(trackIndex);
                }

                if (selectedTrack != null) {
                    if (selectedTrack.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the phone ringtone type needs telephony; notification and alarm sounds
                    // go ahead on any device.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                        i.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringId);
    }

    /**
     * Writes the first fully visible row, plus the playlist's state name and current index when
     * there is a playlist, to this activity's own preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            SharedPreferences preferences = getPreferences(0);

            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences
                        .edit();

                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex",
                            firstVisibleIndex);

                    if (playlist != null) {
                        preferencesEditor.putString("playerState",
                                playlist.state.name());
                        preferencesEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the row stored by savePlaylistState, or to the top when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);

        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the scroll position, then handles a pending auto-play or reload once the audio
     * service is connected.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast30090));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                // The cache source is replaced only when the cache service is bound; otherwise the
                // adapter keeps its previous one.
                if (audioCacheService != null)
                    adapter.setCacheSource(audioCacheService);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            AudioService svc = audioService;
            // Without a connected service the auto-play index and reload flag are kept, so
            // audioConnection.onServiceConnected can act on them later.
            if (svc == null)
                return;

            if (autoPlayTrack >= 0) {
                boolean matchingPlaylist = playlist.isSamePlaylist(svc.getPlaylist());

                // && binds tighter than ||, so this reads stopped, or paused on another playlist;
                // a service paused on this same playlist is left as it is.
                if (svc.isStopped() || svc.isPaused() && !matchingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play index is used once and then cleared, whether or not a track was
                // started.
                autoPlayTrack = -1;
            } else if (reloadPlaylist) {
                boolean matchingPlaylist = playlist.isSamePlaylist(svc.getPlaylist());

                if (svc.isStopped() || svc.isPaused() && !matchingPlaylist) {
                    playTrack(0);
                }
            } else {
                // Nothing to do, and reloadPlaylist is already false on this path.
                return;
            }

            reloadPlaylist = false;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four track arrays and save it afterwards;
     * the playlist published here carries only the id, type, modes and detail class, and the
     * tracks travel as resource ids in the intent.
     */
    private void expandPlaylist() {
        Intent i = new Intent(
                "com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast30090_PlaylistManager.class);

        int tracksResId = R.array.Podcast30090_track_files;
        int titlesResId = R.array.Podcast30090_track_titles;
        int descriptionsResId = R.array.Podcast30090_track_descriptions;
        int trackTypesResId = R.array.Podcast30090_track_types;

        Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
        plBuilder.id = "Podcast30090/podcast_playlist_22";
        plBuilder.type = Playlist.PlaylistType.MANUAL;
        plBuilder.shuffleMode = getPlaybackOrder();
        plBuilder.repeatMode = Playlist.RepeatMode.OFF;
        plBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast30090_Episode";

        Podcast30090_PlaylistManager.setCurrentPlaylist(plBuilder.build());

        i.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", tracksResId);
        i.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        i.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        i.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        i.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast30090_playlist.json");
        // The manager is asked to save the expanded result to the same JSON file that loadPlaylist
        // reads.
        i.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        // The refresh spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status clears
        // it.
        updateRefreshState();
    }

    /**
     * The current playlist's shuffle mode, else the service's, else SEQUENTIAL. Playlists built
     * here and loaded playlists take this shuffle mode.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        // The first matching source wins: the screen's playlist, then the connected service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode playbackOrder = null;

        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackOrder = audioService.getShuffleMode();
            } else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    /**
     * Publishes the current playlist in the manager's static slot, then asks the manager to write
     * it to the JSON file; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent i = new Intent(
                "com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.action.SAVE",
                null, this, Podcast30090_PlaylistManager.class);

        i.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast30090_playlist.json");

        Podcast30090_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

    // Methods

    private void setStatusText(String text) {
        // Kept so onSaveInstanceState can restore the line after a restart.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Below Android 6.0 no special grant exists, so the answer is true; from 6.0 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = android.provider.Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Records the pending action, then asks the user to open the system write-settings screen; the
     * answer comes back in onActivityResult with request code 50.
     */
    private void requestWriteSettings(int whichButton, int position) {
        pendingGroup = whichButton;
        pendingPosition = position;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings page for this app's own package.
                        i.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                        startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingGroup = -1;
                        pendingPosition = -1;
                        break;
                    default:
                        pendingGroup = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingPosition = -1;
            }
        };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                dialogListener,
                cancelListener
        );
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no phone radio; a missing TelephonyManager is counted
     * as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * OK and Cancel share one listener that tells them apart by the which argument; dismissing by
     * back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /*
     * Listener methods. Methods called by callback routines from other threads
     * should be prefixed by handler.post
     */

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state is MEDIA_MOUNTED; read-only and unmounted
        // storage count as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks
     * whether the file exists at the path the service gives for it.
     */
    private boolean cachedFileExists(String filename) {
        AudioCacheService service = audioCacheService;
        return service != null && filename != null && filename.length() > 0
                && new File(service.getFilePath(filename)).exists();
    }

    /*
     * AUDIO METHODS + RECEIVER
     */

    private boolean reloadPlaylist;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the service from the binder, then reconciles playlists: an empty or missing
        // service playlist receives this one, the same playlist is adopted from the service so its
        // index and state carry over, and a different playlist is left playing.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // Switching to the service's instance makes the list and the player share one
                    // Playlist object, so the adapter is pointed at it too.
                    playlist = svcPlaylist;
                    audioService.playerType = 2;

                    audioService.setActive(true);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(svcPlaylist);
                    }
                }

                // Any running sync is cancelled and a new one started, so cache states match the
                // now-known player state.
                if (cacheTask != null) cacheTask.cancel(true);
                cacheTask = new CacheSyncTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // Same rule as setupList: start the auto-play track only if the service is
                // stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    reloadPlaylist = false;
                } else if (reloadPlaylist) {
                    // Here a pending reload starts the first track without checking the service
                    // state.
                    playTrack(0);
                    reloadPlaylist = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show or hide
            // goto_current_track for the new service state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Updates the list, seek bar and status line from player broadcasts; every broadcast is
     * dropped unless this screen's playlist is the one the service is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);

                // A state change redraws every row so play and pause markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily and its maximum is reset to the service
                // duration on every position update, so a track change also changes the range.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // no action needed
            } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
                // no action needed
            } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");

                // A null message leaves the status line unchanged.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes and cache loads redraw the list, a
     * deleted download of a track in this playlist shows a toast, and errors with text are shown
     * as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                // The toast appears only when the deleted uri belongs to a track in this playlist.
                if (uri != null && uri.length() > 0 && playlist != null
                        && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast30090.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                // Only the two cache files that onStart and cacheConnection load trigger a new
                // sync and redraw; loads of other files are ignored.
                if (filename != null
                        && (filename.equals("audio_cache.dat") || filename.equals("Podcast30090_cache.dat"))) {
                    if (cacheTask != null) cacheTask.cancel(true);
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
                // no action needed
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    // Empty error messages are not shown.
                    Toast.makeText(Podcast30090.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // no action needed
            } else if ("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR"
                    .equals(action)) {
                // no action needed
            }
        }
    }

    /**
     * Hands the loaded playlist to the audio service, carrying over the
     * service's current track and playback state when it plays the same playlist.
     */
    private void mergeWithServicePlaylist(Playlist loadedPlaylist) {
        // When the service's playlist does not match the one passed in but is the same playlist,
        // the service's current track is found in the loaded copy and made current; callers set
        // the playlist field to the loaded playlist first, so both comparisons look at it.
        AudioService svc = audioService;
        if (svc != null && loadedPlaylist != null) {
            Playlist oldPlaylist = svc.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.isDebugEnabled();

                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(loadedPlaylist)) {
                        // The service is playing some other playlist, so nothing is carried over
                        // and the service keeps its own playlist.
                        return;
                    }

                    // Look up the service's current track, by item first and then by URI
                    int currentIndex = oldPlaylist.getCurrentIndex();

                    // The stored index is used only if it still points at the item the service is
                    // actually playing; otherwise the lookup falls back to the service's current
                    // item.
                    if (currentIndex == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), svc.getCurrentItem())) {
                        AudioItem audioItem = svc.getCurrentItem();
                        if (audioItem != null) {
                            // Found by item first, then by uri; for example a track at index 3 in
                            // the old copy and index 5 in the loaded one becomes index 5.
                            currentIndex = loadedPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // A -1 or out-of-range result fails isValidIndex, so the loaded playlist keeps
                    // its own current index.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied whenever the service had any playlist, whether or
                // not it matched.
                loadedPlaylist.state = svc.getState();
            }

            // With a connected service and a non-null playlist, the service ends up holding the
            // loaded playlist after any of the checks above that do not return early.
            svc.setPlaylist(loadedPlaylist);
            svc.playerType = 2;
        }
    }

    /**
     * Called when playlist service broadcasts an event
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies results from the playlist manager to the screen: loaded and expanded playlists
         * replace the current one, a failed load starts an expansion, and an expansion error stops
         * the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Merge loaded playlist with currently playing playlist,
                // preserving currently playing track's playback position.

                boolean matchingPlaylist = false;
                AudioService svc = audioService;
                if (svc != null) {
                    if (svc.getPlaylist() == null) {
                        matchingPlaylist = true;
                    } else {
                        matchingPlaylist = svc.getPlaylist().isSamePlaylist(playlist);
                    }
                }

                // Repeat comes from the stored setting; shuffle is read while the old playlist is
                // still set, so its shuffle mode carries over to the loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast30090_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merges with the service first so the current index and state are in place
                    // before setupList draws the rows.
                    mergeWithServicePlaylist(playlist);

                    setupList();

                    // Writes the freshly loaded playlist back to the JSON file.
                    savePlaylist();

                    boolean resumePlayback = matchingPlaylist;
                    if (resumePlayback) {
                        AudioService svc3 = audioService;

                        // matchingPlaylist is true only when the service was non-null above, so
                        // this reference is set here.
                        svc3.setPlaylist(playlist);
                        svc3.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or unusable saved playlist falls back to rebuilding it from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean matchingPlaylist = false;
                AudioService svc = audioService;
                if (svc != null) {
                    if (svc.getPlaylist() == null) {
                        matchingPlaylist = true;
                    } else {
                        matchingPlaylist = svc.getPlaylist().isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast30090_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);

                    setupList();

                    boolean resumePlayback = matchingPlaylist;
                    if (resumePlayback) {
                        AudioService svc3 = audioService;

                        svc3.setPlaylist(playlist);
                        svc3.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Runs whether or not the manager returned a playlist, so the spinner never stays
                // on after an expansion finishes.
                clearRefreshState();
            } else if ("com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // no action needed
            } else if ("com.mivorio.dev5592.app509392.Podcast30090.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {

                String statusText = intent.getStringExtra(
                        "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // The STATUS extra holds a PlaylistStatus constant name; valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus playlistState = PlaylistStatus.valueOf(statusText);

                    switch (playlistState) {
                        case ERROR_EXPANDING: {
                            clearRefreshState();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the transport buttons: play, pause and stop go to the service, prev and next go to
     * the service when it plays this playlist and move the local index otherwise, and the two
     * indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonID = v.getId();

            if (buttonID == R.id.play) {
                Intent i;
                AudioService svc = audioService;
                if (svc != null) {
                    // The service is given this playlist first, so play starts from this screen's
                    // current track even if another playlist was loaded.
                    svc.setPlaylist(playlist);
                    svc.playerType = 2;

                    // set the current index from the UI

                    i = new Intent(svc.getPlayAction(), null, this, svc.getClass());
                    i.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

                    startService(i);

                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast30090");
                }
            } else if (buttonID == R.id.pause) {
                AudioService svc = audioService;
                if (svc != null) {
                    // Pause the current audio item
                    Intent i = new Intent(svc.getPauseAction(), null, this, svc.getClass());
                    startService(i);
                }
            } else if (buttonID == R.id.stop) {
                AudioService svc = audioService;
                if (svc != null) {
                    // Stop the current audio item
                    Intent i = new Intent(svc.getStopAction(), null, this, svc.getClass());
                    startService(i);
                }
            } else if (buttonID == R.id.prev) {
                // When the service plays another playlist, only the local selection moves and the
                // rows are redrawn; nothing starts playing.
                if (isPlaybackActive()) {
                    // Go to the previous audio track
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    // Directly move back in the playlist
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonID == R.id.next) {
                if (isPlaybackActive()) {
                    // Go to the next audio track
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    // Directly advance the playlist
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonID == R.id.indicator_shuffle) {
                // Toggles SEQUENTIAL to SHUFFLE and any other mode back to SEQUENTIAL; only the
                // playlist changes, not the service or the stored preferences.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                String shuffleInfo;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                    shuffleInfo = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                    shuffleInfo = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(shuffleInfo);
                    toast.show();
                }
            } else if (buttonID == R.id.indicator_repeat) {
                // The cycle starts from the playlist's mode, or the stored one when there is no
                // playlist or mode: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to
                // OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : getRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String resultKey = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, resultKey);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String repeatingAllText = getString(R.string.repeating_all_songs);

                        setRepeatMode(repeatMode, repeatingAllText);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        String repeatIsOff = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, repeatIsOff);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }

    }

    /**
     * Reconciles cache entries with the files on storage and with the player, off the main thread;
     * it returns true when any entry changed so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changes = false;

            String uri;
            AudioItem audioItem;
            CacheItem cacheItem;

            // Both services are read once into locals so the loop works on the same references
            // even if the fields change.
            final AudioCacheService cacheService = audioCacheService;
            final AudioService audioService = Podcast30090.this.audioService;

            if (playlist == null || cacheService == null) {
                if (playlist != null) {
                    AudioCacheService cacheSvc = audioCacheService;
                }
            } else {
                // Check the cache directory and array in case items were added
                // or deleted outside of the cache service
                boolean externalStorageMounted = StorageUtils.isStorageAvailable();
                // When true, queued downloads found during the scan are started again.
                boolean retainPendingDownloads = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The current song is taken from the service only when it plays this playlist;
                    // otherwise an empty item is compared.
                    AudioItem currentSong = matchingPlaylist ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int songCount = playlist.size();
                    // The loop checks isCancelled on each pass, so cancel(true) from a newer sync
                    // stops it between items.
                    for (int i = 0; i < songCount && !isCancelled(); i++) {
                        audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean isCurrentSong = audioItem.isSameAs(currentSong);

                            if (cacheService.isCached(uri)) {
                                cacheItem = cacheService.getCacheItem(uri);

                                // A persistent entry whose file is missing or whose storage is
                                // unmounted loses persistence; a non-persistent DOWNLOADED entry
                                // becomes persistent if its file exists, or is reset to NONE if it
                                // does not.
                                if (cacheItem.persistent) {
                                    boolean isItemDownloaded = externalStorageMounted &&
                                            cachedFileExists(cacheItem.fileName);
                                    if (!isItemDownloaded) {
                                        cacheService.setPersistent(uri, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isItemDownloaded = externalStorageMounted &&
                                            cachedFileExists(cacheItem.fileName);

                                    if (isItemDownloaded) {
                                        cacheService.setPersistent(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A queued entry is restarted only for remote items that are not
                                // live streams, with autoPlay false.
                                if (retainPendingDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        // start pending download
                                        boolean autoPlay = false;

                                        cacheService.startDownload(audioItem.uri, autoPlay);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // service's current song is changed to STOPPED.
                                    if (!matchingPlaylist || !isCurrentSong) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }

                            // The current song gets its live state: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped service skips it through
                            // continue and leaves its entry as it is.
                            if (matchingPlaylist && isCurrentSong) {
                                CacheItem.CacheState state;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                cacheService.setStatus(uri, state);
                                changes = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; playback states and
                    // queued downloads are not touched.
                    int songCount = playlist.size();
                    for (int i = 0; i < songCount && !isCancelled(); i++) {
                        audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            uri = audioItem.uri;

                            if (cacheService.isCached(uri)) {
                                cacheItem = cacheService.getCacheItem(uri);

                                if (cacheItem.persistent) {
                                    boolean isItemDownloaded = externalStorageMounted &&
                                            cachedFileExists(cacheItem.fileName);
                                    if (!isItemDownloaded) {
                                        cacheService.setPersistent(uri, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isItemDownloaded = externalStorageMounted &&
                                            cachedFileExists(cacheItem.fileName);

                                    if (isItemDownloaded) {
                                        cacheService.setPersistent(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }

            return changes;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only for a finished, uncancelled run that reported changes.
            if (isCancelled() == false && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    /**
     * On connect the cache files are selected and loaded, the player is marked active if it plays
     * this playlist, the adapter gets the cache source, and a new sync starts; on disconnect the
     * adapter loses the cache source.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The file is selected before loading the per-playlist cache; the LOADED broadcast for
            // either file starts another sync.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast30090_cache.dat");

            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            if (cacheTask != null) cacheTask.cancel(true);
            cacheTask = new CacheSyncTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; the service field is cleared in onStop.
            cacheBound = false;
            selectedItem = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };

    /**
     * Context menu group ids; 1 to 3 also serve as the permission request codes that
     * onRequestPermissionsResult switches on.
     */
    private static final int AUDIO_LIST_MAX_RINGTONE = 1;
    private static final int AUDIO_LIST_MAX_NOTIFICATION = 2;
    private static final int AUDIO_LIST_MAX_ALARM = 3;
    private static final int AUDIO_LIST_MAX_SHARE = 4;

    /**
     * Group ids for the podcast entries; onContextItemSelected dispatches on the group and reads
     * the track index from the item id.
     */
    private static final int PODCAST_LIST_MAX_TRACK_INFO = 6;
    private static final int PODCAST_LIST_MAX_DOWNLOAD_AND_PLAY = 11;
    private static final int PODCAST_LIST_MAX_DOWNLOAD = 12;
    private static final int PODCAST_LIST_MAX_CANCEL_DOWNLOAD = 13;
    private static final int PODCAST_LIST_MAX_STREAM = 14;
    private static final int PODCAST_LIST_MAX_PLAY = 15;
    private static final int PODCAST_LIST_MAX_PAUSE = 16;
    private static final int PODCAST_LIST_MAX_STOP = 17;
    private static final int PODCAST_LIST_MAX_REWIND = 18;
    private static final int PODCAST_LIST_MAX_DELETE_DOWNLOAD = 19;

    /**
     * The repeat mode given to loaded playlists and the starting point for the repeat button: the
     * one setRepeatMode stored under REPEAT_MODE, or OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return getStoredRepeatMode();
    }

    private boolean retainingInstance;
    /**
     * True when the track arrays mark the playlist as expandable; it selects the load/expand/save
     * path and is saved across restarts.
     */
    private boolean playlistExpandable;
    /**
     * -1 means no auto-play is pending.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate fills it.
     */
    int defaultColor = -1;

    // Context menu listener

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Everything except share and track info needs a bound cache service. Each entry uses the
        // list position as its item id, which onContextItemSelected reads back as the track index.
        if (playlist != null && playlist.isValidIndex(position)) {
            // A null item gets the generic menu title instead of a track title.
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            boolean canDownload;
            boolean canCancelDownload;
            boolean canPlayStream;
            boolean isNowPlaying;
            boolean isPlaying;
            boolean canPause;

            // Without a bound cache service only Share and Track info are offered.
            if (audioCacheService != null) {

                // Remote items that are not local files and not already stored get the download
                // and stream entries; everything else takes the stored-file branch below.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !audioCacheService.isStored(audioItem.uri)) {
                    boolean downloadable = downloadEnabled;

                    if (downloadable) {
                        String resultKey = audioItem.uri;

                        canDownload = false;
                        if (audioCacheService != null) {
                            final CacheItem.CacheState state = audioCacheService.getStatus(resultKey);

                            // Download is offered unless the uri is queued, downloading,
                            // downloaded or playing.
                            if (state != CacheItem.CacheState.QUEUED
                                    && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED
                                    && state != CacheItem.CacheState.PLAYING) {
                                canDownload = true;
                            }
                        }

                        if (canDownload) {
                            // Add a static context menu item for downloading and
                            // playing the current track

                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                // Download-and-play is left out while the item is streaming; plain
                                // Download is still added.
                                String downloadAndPlay = getString(R.string.audio_context_menu_download_and_play);
                                menu.add(PODCAST_LIST_MAX_DOWNLOAD_AND_PLAY,
                                        position, 0, downloadAndPlay);
                            }

                            String downloadItem = getString(R.string.audio_context_menu_download);
                            menu.add(PODCAST_LIST_MAX_DOWNLOAD, position,
                                    0, downloadItem);
                        }
                    }

                    String downloadTaskKey = audioItem.uri;

                    // Cancel is offered only while the cache reports DOWNLOADING.
                    canCancelDownload = audioCacheService != null
                            && audioCacheService.getStatus(downloadTaskKey) == CacheItem.CacheState.DOWNLOADING;

                    if (canCancelDownload) {
                        String resultKey5 = getString(R.string.audio_context_menu_cancel_download);
                        menu.add(PODCAST_LIST_MAX_CANCEL_DOWNLOAD,
                                position, 0, resultKey5);
                    }

                    String canPlayStreamKey = audioItem.uri;

                    canPlayStream = false;
                    if (audioCacheService != null) {
                        final CacheItem.CacheState state = audioCacheService
                                .getStatus(canPlayStreamKey);

                        // Stream is offered unless the uri is already streaming, downloading,
                        // downloaded or playing.
                        if (state != CacheItem.CacheState.STREAMING
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING) {
                            canPlayStream = true;
                        }
                    }

                    if (canPlayStream) {
                        String resultKey9 = getString(R.string.audio_context_menu_stream);
                        menu.add(PODCAST_LIST_MAX_STREAM, position, 0,
                                resultKey9);
                    }

                    AudioService svc4 = audioService;
                    // The row is now playing only if the service plays this same playlist and the
                    // row is its current index.
                    isNowPlaying = svc4 != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());

                    isNowPlaying = isNowPlaying && playlist.isCurrentIndex(position);

                    if (isNowPlaying && audioService.isPlaying()) {
                        String pause = getString(R.string.audio_context_menu_pause);
                        menu.add(PODCAST_LIST_MAX_PAUSE, position, 0,
                                pause);
                    }

                    // Stop is offered for a playing or paused current row, with Rewind when the
                    // service position is past 0; other rows get Rewind only when they have saved
                    // progress above 0.
                    if (isNowPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        String stop = getString(R.string.audio_context_menu_stop);
                        menu.add(PODCAST_LIST_MAX_STOP, position, 0,
                                stop);

                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            String rewind = getString(R.string.audio_context_menu_rewind);
                            menu.add(PODCAST_LIST_MAX_REWIND, position,
                                    0, rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(audioItem.uri) > 0) {
                            String rewind = getString(R.string.audio_context_menu_rewind);
                            menu.add(PODCAST_LIST_MAX_REWIND, position, 0, rewind);
                        }
                    }
                } else {
                    // Stored or non-remote items use the playlist's own state for Play, Pause and
                    // Stop instead of the service's flags.
                    AudioService svc5 = audioService;
                    isNowPlaying = svc5 != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());

                    isNowPlaying = isNowPlaying && playlist.isCurrentIndex(position);

                    AudioService.PlaybackState state = playlist.state;

                    // Play is offered unless this row is the current one and the playlist state is
                    // Playing.
                    isPlaying = isNowPlaying
                            && state == AudioService.PlaybackState.Playing;

                    if (!isPlaying) {
                        String play = getString(R.string.audio_context_menu_play);
                        menu.add(PODCAST_LIST_MAX_PLAY, position, 0, play);
                    }

                    if (isNowPlaying) {
                        // Pause is also offered while the track is still Preparing.
                        canPause = state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing;

                        if (canPause) {
                            String pause = getString(R.string.audio_context_menu_pause);
                            menu.add(PODCAST_LIST_MAX_PAUSE, position, 0,
                                    pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            String stop = getString(R.string.audio_context_menu_stop);
                            menu.add(PODCAST_LIST_MAX_STOP, position, 0,
                                    stop);
                        }

                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            String rewind = getString(R.string.audio_context_menu_rewind);
                            menu.add(PODCAST_LIST_MAX_REWIND, position,
                                    0, rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(audioItem.uri) > 0) {
                            String rewind = getString(R.string.audio_context_menu_rewind);
                            menu.add(PODCAST_LIST_MAX_REWIND, position, 0, rewind);
                        }
                    }

                    // Delete is offered only for items whose download is stored.
                    if (audioItem != null
                            && audioCacheService.isStored(audioItem.uri)) {
                        String deleteText = getString(R.string.audio_context_menu_delete);
                        menu.add(PODCAST_LIST_MAX_DELETE_DOWNLOAD, position, 0,
                                deleteText);
                    }
                }
            }

            String shareText;

            // Share depends on its flag; Track info is always added for a valid row.
            if (shareEnabled) {
                shareText = getString(R.string.audio_context_menu_share);
                menu.add(AUDIO_LIST_MAX_SHARE, position, 0, shareText);
            }
            menu.add(PODCAST_LIST_MAX_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } // Selected item exists
    }

    // Dialogs

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info from the track fields, and dialog 3 is the indeterminate
        // progress shown while the info is fetched; any other id goes to the base class.
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps onSaveInstanceState from reopening the
                                // dialog after a restart.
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
            case 3: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and clears its state; with no
                // task running the dialog stays until something else removes it.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            trackInfoItem = null;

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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Managed dialogs are reused, so every row is reset here each time the dialog is shown.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);

                if (titleView != null) {
                    // An empty or missing title is shown as track_has_no_title.
                    titleView
                            .setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle
                                    : getString(R.string.track_has_no_title));
                }

                final View artistHeadingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                final View lineFill1View = trackInfoView
                        .findViewById(R.id.artist_line);
                final TextView artistView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);

                // Each optional section shows or hides its heading, divider line and text
                // together, so an empty value leaves no blank row.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (lineFill1View != null) {
                        lineFill1View.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (lineFill1View != null) {
                        lineFill1View.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                final View albumHeadingView = trackInfoView
                        .findViewById(R.id.album_heading);
                final View lineFill2View = trackInfoView
                        .findViewById(R.id.album_line);
                final TextView albumView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (lineFill2View != null) {
                        lineFill2View.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (lineFill2View != null) {
                        lineFill2View.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                final View yearHeadingView = trackInfoView
                        .findViewById(R.id.year_heading);
                final View lineFill3View = trackInfoView
                        .findViewById(R.id.year_line);
                final TextView yearView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (lineFill3View != null) {
                        lineFill3View.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (lineFill3View != null) {
                        lineFill3View.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeadingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                final View lineFill4View = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                final TextView shoutcastView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (lineFill4View != null) {
                        lineFill4View.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (lineFill4View != null) {
                        lineFill4View.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeadingView = trackInfoView
                        .findViewById(R.id.description_heading);
                final View lineFill5View = trackInfoView
                        .findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (lineFill5View != null) {
                        lineFill5View.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its text;
                            // scrolling before that would have no content height to scroll into.
                            scrollView.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrollView
                                                            .scrollTo(
                                                                    0,
                                                                    trackInfoScrollY);
                                                }
                                            }
                            );
                        }
                    }

                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (lineFill5View != null) {
                        lineFill5View.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch: a live stream uses StreamInfoTask unless its uri last
            // failed, an asset uses AssetInfoTask on an opened file descriptor, and anything else
            // uses RemoteInfoTask.
            AudioItem ai = trackInfoItem;
            if (ai != null) {
                if (ai.type.isLiveStream()) {
                    if (isNewBadHtml(ai.uri)) {
                        // The item is recorded again and the task stored so the cancel listener
                        // and onDestroy can stop it.
                        trackInfoItem = ai;

                        final AudioItem ai2 = ai;
                        StreamInfoTask.DownloadCallback callbacks = new StreamInfoTask.DownloadCallback() {
                            public void onPreExecute() {
                            }

                            public void onProgressUpdate(int percent) {
                            }

                            public void onCancelled() {
                                trackInfoTask = null;
                                trackInfoItem = null;
                            }

                            @Override
                            public void onDownloaded(final ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(ai2, shoutcastInfo);
                            }

                            public void onError(final String response) {
                                // Remember the failing stream so it is not queried again
                                lastBadHtml = ai2.uri;

                                // Shows the item's own title and description without stream data.
                                showTrackInfo(ai2, ShoutcastInfo.empty());
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(callbacks);
                        trackInfoTask = streamTask;
                        streamTask.execute(ai.uri);
                    } else {
                        // A stream known to fail is not queried again; the item's basic info is
                        // shown at once.
                        showTrackInfo(ai, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = ai;

                    final AudioItem ai2 = ai;
                    TrackInfoListener callbacks = new TrackInfoListener() {
                        public void onPreExecute() {
                        }

                        public void onProgressUpdate(int percent) {
                        }

                        public void onCancelled() {
                            trackInfoTask = null;
                            trackInfoItem = null;
                        }

                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // Cleared before posting, so cancelling the progress dialog afterwards
                            // finds no task.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        // Title and description come from the item the request
                                        // was made for, artist, album and year from its tags.
                                        AudioItem source = ai2;
                                        trackTitle = source.title;
                                        trackArtist = trackInfo != null ? trackInfo.artist : "";
                                        trackAlbum = trackInfo != null ? trackInfo.album : "";
                                        trackYear = trackInfo != null ? trackInfo.year : "";
                                        trackShoutcast = "";
                                        trackDescription = source.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        public void onError(final String response) {
                            // Any fetch error still shows the dialog, with the item's title and
                            // description only.
                            showTrackInfo(ai2, ShoutcastInfo.empty());
                        }
                    };

                    if (ai.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                        trackInfoTask = assetTask;
                        try {
                            String queuePath = ai.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path; for example
                            // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                            if (folderName != null && !"".equals(folderName)) {
                                queuePath = folderName + "/" + queuePath;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(queuePath);

                            assetTask.execute(fd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // progress dialog is removed, so no info dialog appears.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }

                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callbacks);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(ai.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed at once.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    // Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the activity menu from XML

        MenuInflater inflater = getMenuInflater();
        // Share and refresh are adjusted after inflation according to the flags below.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                updateRefreshState();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {
            case R.id.preferences: {
                Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                break;
            }

            // Saves the scroll position first, then rebuilds the playlist from resources with the
            // spinner running.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();

                analyticsEvent();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Podcast", "Refresh", "Podcast30090");

                break;
            }
            // Shares the service's now-playing text and current uri when it has a track, otherwise
            // the screen's current item, and falls back to the app name in listening_to when
            // nothing else gives text.
            case R.id.share: {
                String sharedText = "";

                AudioService svc = audioService;
                if (svc != null && svc.hasTrack()) {
                    String playlistTitle = svc.getNowPlayingText();

                    if (playlistTitle != null && playlistTitle.length() > 0
                            && !playlistTitle.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, playlistTitle);
                    }

                    AudioItem nowPlaying = svc.getCurrentItem();

                    if (nowPlaying != null) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += nowPlaying.uri;
                    }
                } else {
                    Playlist pl = playlist;
                    if (pl != null && pl.getCurrentIndex() != -1) {
                        sharedText = buildShareText(pl.getCurrentItem());
                    }
                }

                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                startActivity(i);
                break;
            }
            // Opens the episode screen only when the service plays this playlist and a current
            // index is set; otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                Intent intent = null;
                Playlist audioPlaylist = playlist;
                AudioService svc = audioService;
                if (audioPlaylist != null && svc != null) {
                    boolean trackSelected = audioPlaylist.isSamePlaylist(svc.getPlaylist());
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (trackSelected && currentIndex != -1) {
                        intent = new Intent(this, Podcast30090_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast30090_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }

                if (intent != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.repeat_mode_single: {
                Playlist pl = playlist;
                if (pl != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    // Menu choices set the mode without a toast, by passing null info.
                    setRepeatMode(repeatMode, null);
                } else {
                    retVal = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                Playlist pl = playlist;
                if (pl != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    retVal = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                Playlist pl = playlist;
                if (pl != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    retVal = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                // The shuffle items change the playlist and then return false, so the base class
                // also receives them.
                retVal = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                retVal = false;
                break;
            }
            case R.id.stop: {
                AudioService svc = audioService;
                if (svc != null) {
                    startService(new Intent(svc.getStopAction(), null, this, svc.getClass()));
                }
                break;
            }

            default: {
                retVal = false;
            }
        }

        // The base class runs only for items not handled above and for the two shuffle items.
        return retVal || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows goto_current_track under the same test its handler uses: same playlist in the
        // service and a current index set.
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);

        if (currentTrackItem != null) {
            Playlist pl;
            boolean show = false;
            pl = playlist;
            if (pl != null && audioService != null) {
                boolean trackSelected = pl.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = pl.getCurrentIndex();
                if (trackSelected && currentIndex != -1) {
                    show = true;
                }
            }
            currentTrackItem.setVisible(show);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every entry added in onCreateItemContextMenu uses the row position as its item id, so
        // the id is the track index.
        int trackIndex = item.getItemId();

        boolean matchingPlaylist = false;
        // -1 is not a row position from this screen, so the item goes to the base class.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case PODCAST_LIST_MAX_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // Showing dialog 3 makes onPrepareDialog start the fetch for
                        // trackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            }
            case AUDIO_LIST_MAX_RINGTONE: {
                if (ringtoneEnabled) {
                    // Write-settings access comes first; the storage permission is handled inside
                    // setRingtoneWithPermission or after the settings screen returns.
                    boolean permitted = canWriteSettings();

                    if (permitted) {
                        setRingtoneWithPermission(AUDIO_LIST_MAX_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettings(AUDIO_LIST_MAX_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case AUDIO_LIST_MAX_NOTIFICATION: {
                if (notificationEnabled) {
                    boolean permitted = canWriteSettings();

                    if (permitted) {
                        setRingtoneWithPermission(AUDIO_LIST_MAX_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettings(AUDIO_LIST_MAX_NOTIFICATION, trackIndex);
                    }
                }
                break;
            }
            case AUDIO_LIST_MAX_ALARM: {
                if (alarmEnabled) {
                    boolean permitted = canWriteSettings();

                    if (permitted) {
                        setRingtoneWithPermission(AUDIO_LIST_MAX_ALARM, trackIndex);
                    } else {
                        requestWriteSettings(AUDIO_LIST_MAX_ALARM, trackIndex);
                    }
                }
                break;
            }
            case AUDIO_LIST_MAX_SHARE: {
                if (shareEnabled) {
                    String sharedText = "";
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist
                                .getItem(trackIndex);

                        if (item1 != null) {
                            // The same text builder as the toolbar share, applied to the
                            // long-pressed row.
                            sharedText = buildShareText(item1);

                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, defaultColor));
                            }

                            i = new Intent(android.content.Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            }

            case PODCAST_LIST_MAX_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem5 = playlist
                            .getItem(trackIndex);

                    // Only remote items that are not live streams can be downloaded; other rows do
                    // nothing.
                    if (audioItem5 != null && audioItem5.isRemote()
                            && !audioItem5.type.isLiveStream()) {
                        int pendingIntentRequestCode = RequestCodes
                                .next();

                        // The PendingIntent plays this track through AudioService when the
                        // download finishes.
                        PendingIntent pendingIntent = createPendingIntent(
                                this, playlist, trackIndex,
                                audioItem5.title,
                                pendingIntentRequestCode);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // The existing file is not replaced; the third argument, true,
                                // goes with the PendingIntent passed to the service.
                                boolean replaceExisting = false;
                                audioCacheService.downloadFile(
                                        audioItem5.uri,
                                        replaceExisting, true, pendingIntent);
                            } else {
                                Intent serviceIntent;

                                String uri = audioItem5.uri;

                                // With the cache service unbound, the same download is sent as a
                                // DOWNLOAD command with AUTOPLAY true and the play PendingIntent
                                // attached.
                                serviceIntent = new Intent(
                                        "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev5592.app509392.extra.FROM_URI",
                                        uri);
                                boolean autoPlay = true;
                                serviceIntent
                                        .putExtra(
                                                "com.mivorio.dev5592.app509392.extra.AUTOPLAY",
                                                autoPlay);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(serviceIntent);
                            }

                            analyticsEvent();
                            getActivityTitleForAnalytics();

                            Analytics.logEvent("Podcast", "Play", "Podcast30090");
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case PODCAST_LIST_MAX_DOWNLOAD:

                if (playlist != null) {
                    AudioItem audioItem5 = playlist
                            .getItem(trackIndex);

                    // Same remote, non-live test as download-and-play, but no playback is
                    // requested when the download ends.
                    if (audioItem5 != null && audioItem5.isRemote()
                            && !audioItem5.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            boolean replaceExisting = false;
                            audioCacheService.startDownload(audioItem5.uri, replaceExisting);
                        } else {
                            Intent serviceIntent;

                            String uri = audioItem5.uri;

                            serviceIntent = new Intent(
                                    "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev5592.app509392.extra.FROM_URI", uri);
                            boolean autoPlay = false;
                            serviceIntent.putExtra(
                                    "com.mivorio.dev5592.app509392.extra.AUTOPLAY", autoPlay);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case PODCAST_LIST_MAX_CANCEL_DOWNLOAD:

                // Cancelling needs the bound service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem6 = playlist
                            .getItem(trackIndex);
                    if (audioItem6 != null) {
                        audioCacheService.cancelDownload(audioItem6.uri);
                    }
                }
                break;

            case PODCAST_LIST_MAX_DELETE_DOWNLOAD:

                // Deletes through the bound service, or through a DELETE command when it is
                // unbound.
                if (playlist != null) {
                    AudioItem audioItem7 = playlist
                            .getItem(trackIndex);
                    if (audioItem7 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem7.uri);
                        } else {
                            Intent serviceIntent;

                            String uri = audioItem7.uri;

                            serviceIntent = new Intent(
                                    "com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev5592.app509392.extra.FROM_URI", uri);

                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case PODCAST_LIST_MAX_PLAY:
            case PODCAST_LIST_MAX_STREAM: {
                // Play and Stream both go through playTrack; whether the item streams or plays
                // from storage is left to the service.
                playTrack(trackIndex);

                analyticsEvent();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Podcast", "Play", "Podcast30090");

                break;
            }

            case PODCAST_LIST_MAX_PAUSE: {
                matchingPlaylist = false;
                AudioService svc8 = audioService;
                // Pause only acts when the row is the current track of the playlist the service is
                // playing.
                if (svc8 != null && playlist != null) {
                    matchingPlaylist = playlist.isSamePlaylist(svc8
                            .getPlaylist());

                    matchingPlaylist = matchingPlaylist
                            && playlist.isCurrentIndex(trackIndex);

                    if (matchingPlaylist) {
                        svc8.playerType = 2;

                        svc8.setActive(true);
                        Intent i = new Intent(svc8.getPauseAction(), null, this, svc8.getClass());

                        startService(i);
                    }
                }
                break;
            }

            case PODCAST_LIST_MAX_STOP: {
                matchingPlaylist = false;
                AudioService svc9 = audioService;
                if (svc9 != null && playlist != null) {
                    matchingPlaylist = playlist.isSamePlaylist(svc9.getPlaylist());

                    matchingPlaylist = matchingPlaylist
                            && playlist.isCurrentIndex(trackIndex);

                    if (matchingPlaylist) {
                        svc9.playerType = 2;
                        svc9.setActive(true);

                        Intent i = new Intent(svc9.getStopAction(), null, this,
                                svc9.getClass());

                        startService(i);
                    }
                }
                break;
            }

            // For the current track, the service seeks to 0 and the saved progress is reset; for
            // any other row only the saved progress is reset, and that needs the cache service.
            case PODCAST_LIST_MAX_REWIND: {
                matchingPlaylist = false;
                boolean success = false;
                AudioService svc9 = audioService;
                if (svc9 != null && playlist != null) {
                    matchingPlaylist = playlist.isSamePlaylist(svc9.getPlaylist());

                    matchingPlaylist = matchingPlaylist
                            && playlist.isCurrentIndex(trackIndex);

                    if (matchingPlaylist) {
                        svc9.playerType = 2;

                        svc9.setActive(true);
                        svc9.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex),
                                    0);
                        }

                        success = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex),
                                    0);
                            success = true;

                        }
                    }
                    if (success) {
                        // Rows are redrawn only when a reset took place.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Returning true marks the item as handled so it is not passed on.
        return true;
    }
}
