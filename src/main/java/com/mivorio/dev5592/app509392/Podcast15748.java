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
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as the adapter's row-click and context-menu listener, so a tap on a row arrives
 * in onItemClick and a long press arrives in onCreateItemContextMenu with the row position.
 */
public class Podcast15748 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so the value is shared by every instance of this screen; while it is false the row
     * context menu leaves out the download-and-play and download entries (groups 11 and 12) but
     * still offers cancel, stream and playback entries.
     */
    private static boolean downloadMenuEnabled = true;
	/**
	 * Consulted only by isParentReachable, which asks it whether this activity can reach its
	 * parent under the "material" key.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet set; onCreate fills it once from AppUtils.getAppNameResId, and the share
     * paths later pass it to AppUtils.getAppName to build the fallback "listening to" text.
     */
    int accentColor = -1;
    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so it can still
     * hold a reference while playerBound is false; every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects and set back to null in onStop after unbinding;
     * CacheSyncTask copies it into a local before use because the task runs on a background
     * thread.
     */
    private AudioCacheService audioCacheService;
    private CacheSource audioCacheProvider;
    /**
     * Overwritten in onStart from the stored play mode preference, so the STREAM default only
     * holds until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once and reused by setRepeatMode, so quick taps on the repeat control replace the
	 * text of one toast instead of queueing a new toast per tap.
	 */
	private Toast toast = null;
    private int unsetMarkerA = 0xDFFFFFFF;
    private int unsetMarkerB = 0xDFFFFFFF;
	/**
	 * cacheBound and cacheStartRequested work as a pair: onStart starts and binds the cache
	 * service only when both are false, and cacheStartRequested stays true while the bind is
	 * pending so a second onStart does not bind again.
	 */
	private boolean cacheBound = false;
    private boolean cacheStartRequested = false;
    /**
     * playerBound becomes true in onServiceConnected; playerBinding marks a bind request in flight
     * and is cleared together with playerBound in onStop.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    /**
     * These three flags gate the ringtone, notification and alarm groups (1, 2, 3) in
     * onContextItemSelected; while a flag is false a selection in that group returns without doing
     * anything.
     */
    private boolean ringtoneAllowedRingtone = false;
    private boolean ringtoneAllowedNotification = false;
    private boolean ringtoneAllowedAlarm = false;
    /**
     * shareEnabled gates both the Share row menu entry (group 4) and its handler; showShareAction
     * decides whether the toolbar share item is pinned as an action or removed from the options
     * menu.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The last error text shown in the track title view; it is written to the saved state and
     * reapplied in onCreate, so the message survives a rotation.
     */
    private String statusText;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarColor;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * pendingPermissionGroup and pendingPermissionTrack remember which ringtone type (1 ringtone,
     * 2 notification, 3 alarm) and which track index are waiting on a permission; -1 in either
     * means nothing is pending. The group also serves as the request code for requestPermissions,
     * so onRequestPermissionsResult can tell the ringtone type from the code alone.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionTrack = -1;
    /**
     * At most one sync task is kept: each place that starts a new one cancels the previous one
     * first, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds the visibility that statusBlinker will apply on its next tick, then is flipped.
     */
    private boolean statusVisible = false;
    protected LinearLayoutManager layoutManager;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs it, which for an
     * activity field is the main thread; background callbacks post through it so dialogs and
     * toasts are shown on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * refreshShown is true when refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu replays it. needRefresh keeps or removes the refresh menu item, and
     * playlistExpandable records whether the playlist comes from the manager rather than fixed
     * resources.
     */
    private boolean refreshShown;
    private boolean needRefresh;
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then or when no display is
     * returned.
     */
    private int lastRotation = -1;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra (-1 means none) and
     * autoPlayPending asks to start at track 0; whichever of playerConnection or refreshAdapter
     * first sees both a playlist and the service consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean retainingInstance;
    /**
     * Replaced when the playlist manager broadcasts a loaded or expanded list, and replaced by the
     * service's own instance when the service already holds an equivalent playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    /**
     * The trackInfo* fields hold what the track info dialog (id 2) displays; they are written to
     * the saved state and read back in onCreate, so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The running info lookup (stream, asset or remote task); cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask trackTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched while the progress dialog (id 3) is up; it is saved as a
     * Parcelable so a lookup in progress during rotation marks track info as pending in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Compared against a track URI by hasNewBadHtml and carried across recreation under the
     * "LastBad7Html" key; being volatile, a write on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh item
     * is removed; show and hide progress check it before expanding or collapsing its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * These views are looked up lazily on first use and set back to null in onStop (the title view
     * also in playTrackAt), so the next access looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Bound in onStart and again in playTrackAt when not yet bound; this connection is where the
     * activity's playlist and the service's playlist are reconciled.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose weak-style serviceReference yields the
            // service; a different binder type makes the cast throw, and a null result is handled
            // by the check below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playerBound = true;

            // With both a playlist and a service: an empty service gets this playlist and is
            // activated; an equivalent playlist in the service replaces this activity's own
            // instance so the rows show the service's current index and state; a service busy with
            // some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    // The adapter is switched to the service's instance so rows read the same
                    // object the service updates.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioServicePlaylist);
                }

                // The sync task is restarted now because the service decides which row is marked
                // playing, streaming or paused.
                if (cacheSyncTask != null)
                    cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // An explicit track wins over a pending start at 0: launched with AutoPlayTrack 3,
                // this plays index 3, then resets autoPlayTrack to -1 and autoPlayPending to false
                // so refreshAdapter does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Rebuilds the options menu so the go-to-current-track item can become visible now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so code
            // that checks only audioService may still call into it.
            playerBound = false;
        }
    };

    /**
     * Bound in onStart together with an explicit start of the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file and loads this screen's own cache file; these are the
            // two file names that the LOADED broadcast handler accepts.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast15748_cache.dat");

            // Reactivates the audio service when it is already holding an equivalent playlist, so
            // playback state reaches this screen again.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Giving the adapter the cache source lets each row show its download state, and the
            // sync task is restarted to reconcile that state with the files on storage.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource(audioCacheService);
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clears the flag, the provider field and the adapter's cache source;
            // audioCacheService itself keeps its reference until onStop.
            audioCacheProvider = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource((CacheSource) null);
        }
    };

    /**
     * Each tick shows or hides the current time view according to statusVisible and then flips the
     * flag, so successive ticks alternate visible and invisible.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself after 1000
     * ms only while the service reports playing, so the loop stops by itself once playback pauses
     * or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 still goes to setProgress, which ProgressBar clamps into
                    // its range, and the label falls back to "0:00" instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Handles playback broadcasts from the audio service and drops any that arrive while the
     * service holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // The broadcast is not for this playlist
                return;
            }

            // Any state change redraws every row, because each row's play, pause and stop
            // appearance depends on the playback state.
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily and its maximum is reset from the service
                // duration on every position update, so the range follows the current track before
                // the new progress is applied.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                // Errors go through setStatusText, so the message also lands in statusText and is
                // restored after a rotation.
                String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (message != null)
                    setStatusText(message);
            }
        }
    }

    /**
     * Unlike the playback receiver, this one acts without checking whether the service holds this
     * screen's playlist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A status change on any cached item redraws the whole list.
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                // The "deleted" toast appears only when the deleted URI belongs to a track in this
                // playlist (indexOfUri not -1).
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast15748.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                // Reacts only to the two cache files this screen asked to load in cacheConnection
                // and onStart: it restarts the sync task and redraws the list.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast15748_cache.dat"))) {
                    if (cacheSyncTask != null)
                        cacheSyncTask.cancel(true);
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                // The toast is skipped for a null or empty message.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast15748.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered in onStart for both ringtone actions, but neither branch does anything with the
     * result.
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

    /**
     * Receives the outcome of load, expand, save and error requests sent to the playlist manager
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.Podcast15748.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before the playlist field is replaced below: it is true when
                // the service has no playlist or holds one equivalent to the list being replaced,
                // which decides whether the service is switched to the new list.
                boolean fromServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before the swap, and getShuffleMode reads them from the old
                // playlist, so the new list keeps the user's repeat and shuffle choices.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast15748_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconciles with the service, rebinds the adapter, then writes the list back
                    // to the JSON file through the manager.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    savePlaylistToFile();
                    if (fromServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app509392.Podcast15748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Falls back to rebuilding the list from the resource arrays when the saved file
                // could not be loaded.
                refreshPlaylistFromResources();
            } else if ("com.mivorio.dev5592.app509392.Podcast15748.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case without an explicit save, because the expand
                // request built in refreshPlaylistFromResources already asks the manager to save
                // after expanding.
                boolean fromServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Podcast15748_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();

                    if (fromServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Hides the refresh progress even when the manager returns no playlist, so the
                // spinner cannot stay up after an expand completes.
                hideRefreshProgress();
            } else if ("com.mivorio.dev5592.app509392.Podcast15748.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.Podcast15748.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String st = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                if (st != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus;
                    // only ERROR_EXPANDING acts here, by stopping the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(st);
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

    /**
     * Hands the new playlist to the audio service, carrying over the current track
     * and player state when the service is playing an equivalent playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over; when the service has no
        // playlist yet the new one is given to it directly.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.isDebugEnabled();
                // A service playlist that neither matches the current list nor is the same
                // playlist as the new one belongs to something else, and the method returns before
                // touching the service.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the current track in the new list: it first trusts the service
                    // playlist's current index, and when that is -1 or points at a different item
                    // than the service is playing, it looks up the playing item by identity and
                    // then by URI. Example: the service plays the item at index 4 and the
                    // refreshed list gained one episode at the top; indexOf finds it at 5 and the
                    // new list's cursor moves to 5.
                    int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentTrackItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list (such as -1) leaves the new
                    // list's own current index untouched.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copies the service's playback state into the new list, so rows and context menus
                // that read playlist.state show the live state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities this screen can navigate up to come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" key to the shared ParentChecker.
        return themeHelper.isReachable(this, "material");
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
	 * Builds "title (artist, album, date) uri" from whichever parts are present and wraps it in
	 * the listening_to string. Example: title "Ep 1", artist "Host", album "Show", no date, uri
	 * "ep1.mp3" gives "Ep 1 (Host, Show) ep1.mp3". An untitled item uses its uri alone, and a null
	 * item formats the string with an empty name.
	 */
	private String buildTrackShareText(AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    trackName = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackName = title;
                // The parenthesised part is added only when at least one of artist, album or date
                // is non-empty, with ", " between parts; a date alone gets no leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName += ", " + album;
                        }
                        if (hasYear) {
                            // The date text is parsed by DateParser and reformatted as an
                            // abbreviated date in the device locale.
                            Date date = DateParser.parse(year);
                            trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasAlbum) {
                            trackName += album;
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (hasYear) {
                            Date date = DateParser.parse(year);
                            trackName += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    trackName += ")";
                }

                // With a title present trackName is never empty here, so a space always separates
                // the descriptive text from the uri.
                trackName += (trackName.length() > 0 ? " " : "") + audioItem.uri;
            }
        }
        String msg = getString(R.string.listening_to, trackName);
        return msg;
	}

    /**
     * From API 23 writing system settings needs a runtime check through Settings.System.canWrite;
     * on older versions the permission is granted at install, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 50 matches the settings screen opened in requestWriteSettingsPermission. If
        // the user granted the right there, the pending ringtone flow continues, which may still
        // ask for storage permission; otherwise the pending pair is cleared.
        if (requestCode == 50) {
            boolean canAct = canWriteSettings();
            if (canAct) {
                if (pendingPermissionGroup != -1 && pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionTrack);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed() {
        // Defers to the base class with no extra handling.
        super.onBackPressed();
    }

    @Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands this playlist to the service before starting playback so the
                    // TRACK_INDEX extra is resolved against this list; the index is the list's
                    // current index, or 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast15748");
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent to whatever the service is playing, without checking
                // which playlist it holds.
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist the service is told to step back; otherwise
                // only the list's own cursor moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prev);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it holds this playlist,
                // otherwise the list cursor advances as a manual step.
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the current effective mode; the
                // new mode is stored only on the playlist, so with no playlist the toast shows but
                // nothing is kept.
                String toastText = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; setRepeatMode applies the
                // choice to the service and playlist, persists it and shows the toast.
                String toastText = null;
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    default:
                        break;
                }
            }
		}
	}

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                // The item title becomes the header; a missing item falls back to a generic header
                // string.
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service only the share and track info entries can be added,
            // because every playback and download entry depends on cache state.
            if (audioCacheService != null) {
                // Remote tracks that are not local files and not stored in the cache get download
                // and stream options; local or already stored tracks take the else branch with
                // play and delete options.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isStored(audioItem.uri)) {

                    if (downloadMenuEnabled) {

                        boolean canDownload = false;
                        String uri = audioItem.uri;
                        if (audioCacheService != null) {
                            CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
                            // Downloading is offered only when the track is not already queued,
                            // downloading, downloaded or playing.
                            canDownload = CacheItem.CacheState.QUEUED != cacheState
                                    && CacheItem.CacheState.DOWNLOADING != cacheState
                                    && CacheItem.CacheState.DOWNLOADED != cacheState
                                    && CacheItem.CacheState.PLAYING != cacheState;
                        }
                        if (canDownload) {
                            // Download-and-play is withheld while the track is streaming, but
                            // plain download is still offered.
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean download = false;
                    String uri = audioItem.uri;
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
                        // Cancel is offered only while a download is actually running.
                        download = CacheItem.CacheState.DOWNLOADING == cacheState;
                    }
                    if (download) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean play = false;
                    uri = audioItem.uri;
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
                        // Stream is offered unless the track is already streaming, downloading,
                        // downloaded or playing.
                        play = CacheItem.CacheState.STREAMING != cacheState
                                && CacheItem.CacheState.DOWNLOADING != cacheState
                                && CacheItem.CacheState.DOWNLOADED != cacheState
                                && CacheItem.CacheState.PLAYING != cacheState;
                    }
                    if (play) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // The row counts as the playing track only when the service holds an
                    // equivalent playlist and the row is that playlist's current index.
                    boolean playingTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playingTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears while playing or paused, and rewind only when the service
                    // position is past 0; for any other row, rewind appears when the cache holds a
                    // saved progress above 0.
                    if (playingTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean playingTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // This branch reads the playback state from playlist.state rather than asking
                    // the service; Play is offered unless this row is current and already Playing.
                    AudioService.PlaybackState playerState = playlist.state;
                    if (!playingTrack || playerState != AudioService.PlaybackState.Playing)
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    if (playingTrack) {
                        // Pause appears while playing or preparing, and Stop for any state except
                        // Stopped.
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing)
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (audioItem != null) {
                        // Delete appears only for tracks the cache reports as stored.
                        boolean deletable = audioCacheService.isStored(audioItem.uri);
                        if (deletable) {
                            menu.add(19, position, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }
            // Share and track info are added whether or not the cache service is bound.
            if (Podcast15748.this.shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Builds an explicit PLAY intent for the audio service carrying the track index, player type
     * 2, the playlist id, the playlist manager's action prefix and an optional title. It also
     * embeds a PendingIntent that starts the manager's load of the saved JSON playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", Podcast15748_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", title);
        }
        Intent playlistLoadIntent = Podcast15748_PlaylistManager.createLoadIntent(context, "Podcast15748_playlist.json");
        // PendingIntents that differ only in their extras are treated as the same, so the request
        // code is what keeps two of them apart; flags 0 returns any existing match unchanged.
        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0));
        return playIntent;
    }

    /**
     * Wraps the play intent in a service PendingIntent; case 11 of onContextItemSelected hands it
     * to the cache service so playback can start once the download finishes.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        PendingIntent pending = PendingIntent.getService(context, requestCode, playIntent, 0);
        return pending;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no position, are ignored.
        if (position < 0)
            return;
        Intent intent = new Intent(Podcast15748.this, Podcast15748_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // Only the index travels in the intent, so the playlist is published through the manager's
        // static setter before the episode screen starts.
        Podcast15748_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch goes through AdLoader.showInterstitial with an ActivityLauncher that carries
        // the intent.
        AdLoader.showInterstitial(Podcast15748.this, new ActivityLauncher(Podcast15748.this, intent));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every receiver in this screen is registered with this local broadcast manager, which
        // delivers only broadcasts sent inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15748_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still -1.
        if (accentColor == -1)
            accentColor = AppUtils.getAppNameResId(this);

        // Track info counts as pending when the dialog was showing or a lookup was in flight at
        // the time of saving; that choice selects the load age limit below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored message is pushed back into the title view at once.
            if (statusText != null)
                setStatusText(statusText);

            refreshShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent initIntent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay auto-play.
        if (initIntent != null && savedInstanceState == null) {
            autoPlayTrack = initIntent.getIntExtra("AutoPlayTrack", -1);
            initIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play at track 0 is never requested from onCreate; only an explicit AutoPlayTrack
        // extra triggers auto-play.
        autoPlayPending = false;

        // When the manager is idle: an expandable playlist is loaded from its saved file (result
        // by broadcast), and a fixed one is built at once from the resource arrays. When the
        // manager is busy no new request is sent; the pending result arrives through the receiver.
        if (!Podcast15748_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15748_track_types, R.array.Podcast15748_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The age limit is 0 while track info is showing or pending, and one day (86 400
                // 000 ms) otherwise.
                long maxStaleMillis = (showingTrackInfo || trackInfoPending) ? 0 : TimeUnit.DAYS.toMillis(1);
                loadPlaylist(maxStaleMillis);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Podcast15748/podcast_playlist_17";
                // The builder takes files, titles, descriptions and types from four parallel
                // string array resources.
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Podcast15748_track_files, R.array.Podcast15748_track_titles, R.array.Podcast15748_track_descriptions, R.array.Podcast15748_track_types);
                playlistBuilder.type = Playlist.PlaylistType.MANUAL;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15748_Episode";
                playlist = playlistBuilder.build();
                refreshAdapter();
            }
	    } else {
            // After recreation these flags were restored from the bundle, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15748_track_types, R.array.Podcast15748_track_files);
                needRefresh = playlistExpandable;
            }
            // The refresh spinner is shown again if an expand is still running, for example after
            // a rotation.
            if (Podcast15748_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the initial rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Records the rotation only when the window manager returns a display.
        if (display != null)
            lastRotation = display.getRotation();
    }

    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // Stores the request first so the dialog callbacks and onRequestPermissionsResult know
        // which type and track to continue with.
        pendingPermissionGroup = ringtoneType;
        pendingPermissionTrack = trackIndex;

        // Check whether the permission to write to external storage is available.
        boolean needPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        // Without storage permission, either a rationale dialog is shown first (when the system
        // says one is due) or the permission is requested at once, using the ringtone type as
        // request code; in both cases the actual work resumes in onRequestPermissionsResult.
        if (needPermission) {
            boolean showPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (showPermissionRationale) {
                DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingPermissionGroup as the request code at click time,
                                // which is the ringtone type stored above.
                                ActivityCompat.requestPermissions(Podcast15748.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User does not want to grant the permission.
                                pendingPermissionGroup = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, choiceListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }
        // Permission is already available
        switch (ringtoneType) {
            case 1:
                setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionTrack = -1;
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener choiceListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by the button constant; dismissing
        // the dialog goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, choiceListener)
                .setNegativeButton(android.R.string.cancel, choiceListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types used in setRingtoneWithPermission. An empty
        // grantResults array means the request was interrupted and is treated as not granted;
        // other codes go to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after any result, granted or not.
        pendingPermissionGroup = -1;
        pendingPermissionTrack = -1;
    }

    private void showRefreshProgress() {
        // Expands the refresh item's action view when the menu exists; otherwise refreshShown
        // stays true and onCreateOptionsMenu replays the progress once the item is found.
        boolean waitForMenu = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitForMenu = false;
        }
        refreshShown = waitForMenu;
    }

    private void hideRefreshProgress() {
        // Collapses the action view if present and always clears refreshShown so a later menu
        // rebuild does not show the spinner again.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshShown = false;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone radio when the type is ringtone. The first failure shows a toast naming the ringtone
     * type and returns; only when all pass is SetRingtoneService started with the item, the
     * playlist folder and the type.
     */
    private void setRingtoneForTrack(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(Podcast15748.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(Podcast15748.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Podcast15748.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneRadio() {
        // PHONE_TYPE_NONE means the device has no voice radio; a missing telephony service is
        // treated as having one, so the ringtone check does not block.
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            // If there is no telephony service then assume the device has a radio
            return true;
        } else {
            return false;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException. Every caller in this class passes one of the three.
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu and the group id is the
        // action; an item id of -1 goes straight to the base class.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6 (track info) is handled after the switch; every other group is decoded here.
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (!ringtoneAllowedRingtone)
                            break;
                        // When system settings can already be written, the flow goes straight to
                        // the storage-permission step; otherwise the user is first sent to the
                        // write-settings screen.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        if (!ringtoneAllowedNotification)
                            break;
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (!ringtoneAllowedAlarm)
                            break;
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    case 4: {
                        if (!shareEnabled)
                            break;
                        String trackInfo = "";
                        Intent share = null;
                        if (playlist != null) {
                            // Builds a plain text ACTION_SEND with the track description; missing
                            // playlist or item shows an error toast and no share is started.
                            AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null) {
                                trackInfo = buildTrackShareText(trackItem);
                                String extraText;
                                // The app-name fallback applies only when the formatted share text
                                // came out empty.
                                if (trackInfo.length() == 0) {
                                    extraText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                } else {
                                    extraText = trackInfo;
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, extraText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null)
                            startActivity(share);
                        break;
                    }
                    case 11: {
                        if (playlist != null) {
                            int trackIndex = itemId;
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            // Only remote, non-live tracks can be downloaded. A bound cache
                            // service is called directly with the autoplay PendingIntent;
                            // otherwise a DOWNLOAD intent with the same autoplay extras starts the
                            // cache service.
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent = createPlayPendingIntent(Podcast15748.this, playlist, trackIndex, audioItem.title, requestCode);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        // Built on the application context so the request does not
                                        // hold on to this activity.
                                        Intent downloadIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Podcast", "Play", "Podcast15748");
                                } else {
                                    Toast.makeText(Podcast15748.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    case 12: {
                        if (playlist != null) {
                            int trackIndex = itemId;
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            // Same eligibility as download-and-play, but without an autoplay
                            // intent.
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Cancelling needs a bound cache service; without one the selection does
                        // nothing.
                        if (playlist != null && audioCacheService != null) {
                            int trackIndex = itemId;
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    // Stream and play share one path: playTrack moves the list cursor and asks the
                    // service to play that index.
                    case 14:
                    case 15: {
                        int trackIndex = itemId;
                        playTrack(trackIndex);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast15748");
                        break;
                    }
                    case 16: {
                        // Pause and stop act only when the row is the current track of an
                        // equivalent playlist in the service; the service is reactivated first so
                        // it accepts the request for this screen.
                        if (audioService != null && playlist != null) {
                            boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                            if (playingTrack) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;
                    }
                    case 17: {
                        if (audioService != null && playlist != null) {
                            boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                            if (playingTrack) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;
                    }
                    case 18: {
                        // For the playing track the service seeks to 0 and the cached progress is
                        // reset; for other rows only the cached progress is reset, which needs a
                        // bound cache service. The list redraws only when something was reset.
                        boolean resetToBeginning = false;
                        if (audioService != null && playlist != null) {
                            boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                            if (playingTrack) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                resetToBeginning = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                    resetToBeginning = true;
                                }
                            }
                            if (resetToBeginning) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    case 19: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    // Deletes through the bound service, or through a DELETE
                                    // intent that starts the cache service when not bound.
                                    audioCacheService.deleteFile(audioItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            // Any decoded group, even one that did nothing, reports the selection as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        final Dialog dialog;
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog by OK or cancel clears showingTrackInfo,
                                // so it is not reopened after recreation.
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
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // managed dialog so the next showDialog(3) builds a fresh one; with no
                        // task running the cancel does nothing more.
                        if (trackTask != null) {
                            trackTask.cancel(true);
                            trackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    private boolean hasNewBadHtml(String url) {
        // True for a non-null URL that differs from lastBadHtml; while lastBadHtml is null every
        // non-null URL counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String fileName) {
        // Reads the field once into a local so the null check and getFilePath use the same
        // reference; this runs on the CacheSyncTask background thread while onStop may clear the
        // field on the main thread.
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Clears the lookup state at once, then posts the UI work to the main thread because the
        // stream task's callback may arrive off it.
        trackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String descriptionText;
                    // With stream info, the song title is appended after two line separators and
                    // the description lists online or offline status, current and unique
                    // listeners, peak and maximum listeners and bitrate, one per line; with none,
                    // only the item title is used.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        String title = item.title;
                        if (shoutcastInfo.getSongTitle().length() > 0)
                            title += eol + eol +  shoutcastInfo.getSongTitle();
                        trackInfoTitle = title;
                        descriptionText = getString(shoutcastInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + eol
                                + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        descriptionText = "";
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = descriptionText;
                    // Artist, album and year are blanked for streams, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is prepared from these fields in onPrepareDialog.
                    Podcast15748.this.showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set; an empty title falls back to the "no
                // title" string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together when the text is
                    // non-empty and set to GONE otherwise; the same rule repeats for album, year,
                    // stream and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, after the
                            // text has been laid out, since the view cannot scroll before layout.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Live streams fetch stream info only for a URL that hasNewBadHtml accepts,
                // otherwise they show empty info at once; other tracks read their tags from an
                // asset or from the remote URI.
                if (pendingTrackItem != null) {
                    final AudioItem audioItem = pendingTrackItem;
                    if (audioItem.type.isLiveStream()) {
                        if (hasNewBadHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            StreamInfoTask.DownloadCallback streamListener = new StreamInfoTask.DownloadCallback() {
                                @Override
                                public void onDownloaded(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(audioItem, shoutcastInfo);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            trackTask = streamTask;
                            streamTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        TrackInfoListener tagListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo tags) {
                                trackTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = audioItem.title;
                                            trackInfoAlbum = tags != null ? tags.album : "";
                                            trackInfoArtist = tags != null ? tags.artist : "";
                                            trackInfoYear = tags != null ? tags.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            hasNewBadHtml(audioItem.uri);
                                        }
                                    });
                                }
                            }
                        };
                        final boolean isLocal = audioItem.isAsset();
                        if (isLocal) {
                            AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                            trackTask = assetTask;
                            try {
                                AssetFileDescriptor assetFile;
                                String trackFilename = audioItem.uri;

                                // Asset paths are prefixed with the playlist folder when one is
                                // set. Example: folder "audio" and uri "ep1.mp3" open
                                // "audio/ep1.mp3".
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder))
                                    trackFilename = assetFolder + "/" + trackFilename;

                                // openFd throws an IOException when the asset is missing or cannot
                                // be opened as a file descriptor (for example a compressed asset),
                                // which lands in the catch below.
                                assetFile = getAssets().openFd(trackFilename);
                                assetTask.execute(assetFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String title = audioItem.title;
                                            if (title != null && title.length() > 0) {
                                                Toast.makeText(Podcast15748.this, getString(R.string.error_track_file_not_found, title), Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(Podcast15748.this, getString(R.string.error_track_file_not_found_no_title), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                            trackTask = remoteTask;
                            remoteTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Reaching dialog 3 with no pending item only shows a fixed error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Podcast15748.this, "Error: could not get track info", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tintColor) {
        // -1 means no colour was found, and the previous toolbar colour is kept.
        if (toolbarColor != -1)
            this.toolbarColor = toolbarColor;
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        // Go-to-current-track is visible only when the service holds an equivalent playlist that
        // has a current index.
        if (gotoCurrentTrack != null) {
            boolean back = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1;
            gotoCurrentTrack.setVisible(back);
        }
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // With sharing shown, the share item is pinned to the toolbar with its icon; otherwise it
        // is removed from the menu.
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
        // The refresh item is kept only for expandable playlists; any progress requested before
        // the menu existed is replayed now that the item is available.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshShown) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument overload with this inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A case that leaves result false lets the base class see the item too; the shuffle cases
		// always do so.
		boolean result = false;
		switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat choices from the menu need a playlist and show no toast, since no message
                // is passed.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                break;
            }
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    // Opens the episode screen for the current track only when the service holds
                    // an equivalent playlist with a current index; the break inside the if skips
                    // the toast, so every other case reaches "no current track".
                    boolean canGoBack = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (canGoBack && currentTrackIndex != -1) {
                        Intent intent = new Intent(this, Podcast15748_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast15748_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        result = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position and playback state are saved before the list is rebuilt from
                // resources.
                savePlaybackState();
                refreshPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            	Analytics.logEvent("Podcast", "Refresh", "Podcast15748");
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                result = true;
                break;
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                result = true;
                break;
            case R.id.share: {
                String extraText = "";
                // Prefers the service's now-playing text (unless it equals the "no track" string)
                // followed by the current item's uri, without checking which playlist the service
                // holds; otherwise the playlist's current item is described, and an app-name
                // message is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (extraText.length() > 0)
                            extraText += " ";
                        extraText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        extraText = buildTrackShareText(playlist.getCurrentItem());
                    }
                }
                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(intent);
                result = true;
                break;
            }
            default:
                break;
        }

		if (!result) {
            result = super.onOptionsItemSelected(item);
		}
		return result;
	}

    private void refreshPlaylistFromResources() {
        // Seeds the manager with an empty playlist that carries this list's id, modes and detail
        // screen, then asks it to expand the four resource arrays into that list and save the
        // result to the JSON file; the answer comes back as PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("com.mivorio.dev5592.app509392.Podcast15748.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast15748_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Podcast15748/podcast_playlist_17";
        playlistBuilder.type = Playlist.PlaylistType.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15748_Episode";
        Podcast15748_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15748_track_files);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15748_track_titles);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15748_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15748_track_types);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15748_playlist.json");
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stays up until the expanded or error broadcast hides it, or onStop does.
        showRefreshProgress();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the age limit in
        // milliseconds is passed through unchanged.
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15748.PlaylistManager.action.LOAD", null, this, Podcast15748_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15748_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15748.PlaylistManager.action.SAVE", null, this, Podcast15748_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15748_playlist.json");
        // The intent carries only the file name, so the playlist to write is published through the
        // manager's static setter before the request starts.
        Podcast15748_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	private void refreshAdapter() {
		// Creates the adapter on first call and otherwise swaps in the current playlist and, when
		// bound, the cache source; the saved scroll position is then restored.
		if (recyclerView == null) {
			return;
		}
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast15748));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (audioCacheService != null)
                    adapter.setCacheSource(audioCacheService);
            }
        }
        restoreListScroll();

        // Consumes any auto-play request once both a playlist and the service exist; otherwise the
        // request stays for playerConnection to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play happens only when the service is stopped, or paused on some other
                // playlist. Example: paused on this same playlist gives resume false and autoStart
                // false, so nothing starts, though autoPlayTrack is still reset to -1.
                boolean resume = audioService.isStopped();
                boolean autoStart = audioService.isPaused() && !playingTrack;
                boolean autoplay = resume || autoStart;
                if (autoplay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean resume = audioService.isStopped();
                boolean autoStart = audioService.isPaused() && !playingTrack;
                boolean autoplay = resume || autoStart;
                if (autoplay) {
                    playTrack(0);
                }
            } else {
                // With no request pending, the method returns before clearing autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
	}

    private static String getAnalyticsEventName() {
        // Evaluates to "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15748_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    private void setTimeText(String text) {
        // Looks the label up lazily and ignores the call when the layout has no such view.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Priority order: the playlist's mode, then the service's mode, then SEQUENTIAL when
        // neither exists.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void restoreListScroll() {
        // Reads the "listIndex" position saved by savePlaybackState from this activity's private
        // preferences, defaulting to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scroll = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scroll);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The shared test for whether playback broadcasts and transport commands concern this
        // screen's list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	@Override
	public void onPause() {
		super.onPause();
        // Saves scroll and playback state on every pause, so the next restoreListScroll has a
        // fresh position.
        savePlaybackState();
        retainingInstance = false;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int scroll = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scroll == -1)
                scroll = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scroll);
                    if (playlist != null) {
                        // Also records the playlist's state name and current index; commit writes
                        // synchronously before returning.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: an EXPANDED status triggers a new expand, and SAVED
        // reloads the file with a one-day age limit; any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast15748_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24h
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the banner into the same container that onCreate uses.
        AdLoader.loadBanner(Podcast15748.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate; the dialog's scroll position is read from the
        // live view first so the value saved is the current one.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshShown);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Connects to the services and registers the receivers each time the screen becomes visible,
     * mirroring the teardown in onStop.
     */
    @Override
	public void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);
        // The audio service is bound with a START intent and BIND_AUTO_CREATE, so it is created if
        // it is not running.
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is explicitly started as well as bound, so it keeps running after
        // onStop unbinds; BIND_IMPORTANT raises its priority while bound. If already bound, it is
        // told again which cache files to use.
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast15748_cache.dat");
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls all four, so every start registers a fresh set.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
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
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast15748.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev5592.app509392.Podcast15748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev5592.app509392.Podcast15748.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev5592.app509392.Podcast15748.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev5592.app509392.Podcast15748.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
	}

    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Stores the pending request, then explains why the system settings right is needed; OK
        // opens the write-settings screen for this package with request code 50, which
        // onActivityResult uses to resume.
        pendingPermissionGroup = ringtoneType;
        pendingPermissionTrack = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User does not want to grant the permission.
                        pendingPermissionGroup = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionRationale(msg, choiceListener, cancelListener);
    }

    private void setStatusText(String statusText) {
        // Stores the text so it is saved with the instance state, and writes it into the track
        // title view when the layout has one.
        this.statusText = statusText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

	private void playTrack(int trackIndex) {
		// Moves the playlist cursor to the track first, then starts playback at that index.
		if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
		}
		playTrackAt(trackIndex);
	}

	private void playTrackAt(int trackIndex) {
        // The item comes from the adapter, so nothing happens before the adapter exists or without
        // a service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackInfo = null;
        if (adapter != null)
            trackInfo = (AudioItem) adapter.getItem(trackIndex);
    	if (trackInfo != null && audioService != null) {
            // The service is given this playlist and activated before the PLAY intent, so the
            // index refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
            // A cached progress of 0 or more is passed as the start offset; a negative value is
            // not passed.
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(trackInfo.uri);
                if (progress >= 0)
                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", progress);
            }
    		startService(playIntent);
            // Forces a fresh lookup of the title view on next use.
            trackTitleView = null;
            // Binds again when not bound, for example after the connection was lost.
            if (!playerBound) {
                playerBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
	}

    private void setRepeatMode(Playlist.RepeatMode repeat, String feedbackMessage) {
        // Applies the mode to the service and the playlist, then persists its name under
        // REPEAT_MODE in a named preferences file; a null or empty message shows no toast.
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (feedbackMessage != null && feedbackMessage.length() > 0) {
            if (feedbackMessage != null && feedbackMessage.length() > 0) {
                if(toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if(toast != null) {
                    toast.setText(feedbackMessage);
                    toast.show();
                }
            }
        }
    }

    @Override
	public void onStop() {
        super.onStop();

        // Saves an expandable playlist only while the manager is not already saving or expanding
        // it.
        if (playlistExpandable && !Podcast15748_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // The sync task is cancelled before the services are unbound, so it stops calling into
        // them.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = playerBinding = false;
        }
        {
            // The adapter drops its cache source before the cache service is unbound, so rows do
            // not query an unbound service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource((CacheSource) null);
        }
        // Passes the current reference, which may be null, for the cache to be saved before
        // unbinding.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            // Clearing both flags lets the next onStart start and bind the cache service again.
            cacheBound = cacheStartRequested = false;
            audioCacheService = null;
        }

        // Receivers are unregistered and nulled so the next onStart registers new ones.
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
        // View references are dropped here and looked up again after the next start; hiding
        // refresh progress also clears refreshShown.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
	}

    @Override
    public void onDestroy() {
        // Cancels any info lookup still running and drops the pending item and the service
        // reference.
        if (trackTask != null) {
            trackTask.cancel(true);
            trackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reconciles each playlist track's cache entry with storage and with the service's playback
     * state on a background thread, then redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... items) {
            boolean cacheModified = false;
            // Both service fields are copied into locals at the start, so later changes to the
            // fields on the main thread do not affect this pass.
            final AudioCacheService audioCacheService = Podcast15748.this.audioCacheService;
            final AudioService audioService = Podcast15748.this.audioService;
            if (playlist != null && audioCacheService != null) {

                // Storage availability and the auto-download setting are read once per pass.
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean resumeQueued = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    // The current track is taken from the service only when the service holds this
                    // playlist; otherwise a placeholder item is used for the comparison.
                    boolean trackPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = trackPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on each item, so cancel(true) from a newer task
                    // ends this pass early.
                    for (int x = 0; x < count && !isCancelled(); ++x) {
                        AudioItem audioItem = playlist.getItem(x);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem ci = audioCacheService.getCacheItem(uri);
                                // A persistent entry loses persistence when storage is unavailable
                                // or its file is gone; a non-persistent DOWNLOADED entry becomes
                                // persistent if its file exists, and is reset to NONE otherwise.
                                // Example: a downloaded episode whose file was deleted is set to
                                // NONE and the list redraws.
                                if (ci.persistent) {
                                    if (!(storageAvailable && cacheFileExists(ci.fileName))) {
                                        audioCacheService.setPersistent(uri, false);
                                        cacheModified = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && cacheFileExists(ci.fileName)) {
                                        audioCacheService.setPersistent(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheModified = true;
                                }
                                CacheItem.CacheState cacheState = ci.state;
                                // With auto-download on, queued remote non-live tracks are started
                                // again; tracks marked playing or streaming that are not the
                                // service's current track are set to STOPPED.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!trackPlaylist || !currentTrack)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheModified = true;
                                }
                            }
                            // The service's current track is marked streaming, playing or paused
                            // from the service's live state.
                            if (trackPlaylist && currentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheModified = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the persistence checks run, and entries that are
                    // neither persistent nor downloaded are skipped.
                    int count = playlist.size();
                    for (int x = 0; x < count && !isCancelled(); ++x) {
                        AudioItem audioItem = playlist.getItem(x);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem ci = audioCacheService.getCacheItem(uri);
                                if (ci.persistent) {
                                    if (storageAvailable && cacheFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setPersistent(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cacheFileExists(ci.fileName)) {
                                        audioCacheService.setPersistent(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheModified = true;
                            }
                        }
                    }
                }

            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return cacheModified;
        }

        @Override
        protected void onPostExecute(Boolean cacheModified) {
            // Redraws only when the pass was not cancelled and reported a change.
            if (!isCancelled()) {
                if (cacheModified) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
