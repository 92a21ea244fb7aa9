/*
 * Shows a podcast track list in a RecyclerView and drives playback, downloads, ringtone
 * assignment, sharing and track-info dialogs for it through two bound services: AudioService plays
 * audio and AudioCacheService keeps downloaded files and saved positions. onCreate either builds
 * the playlist at once from four resource arrays or asks Podcast15752_PlaylistManager to load a
 * saved JSON copy, and that answer arrives later through PlaylistManagerReceiver, which hands the
 * playlist to setupAdapter and the service. onStart binds both services and registers four local
 * broadcast receivers; onStop undoes each step, saves the playlist and cancels CacheRefreshTask,
 * so any use of a service reference outside that window must check for null. The playlist field is
 * shared by the adapter, the service, the context menu and the background refresh task, and the
 * service connection may swap it for the service's own instance when both describe the same
 * playlist.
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
 * Receives row clicks and long presses from PlaylistAdapter: a click opens the episode screen, a
 * long press builds the track context menu, and the group id of the chosen menu item then selects
 * the action in onContextItemSelected.
 */
public class Podcast15752 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so it is shared by every instance; when false, onCreateItemContextMenu leaves out
     * the download and download-and-play items. No code in this class assigns it.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Single shared checker, read only by isParentReachable with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Permission request codes; each maps to a RingtoneManager type
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for startActivityForResult when the system write-settings screen is opened;
     * onActivityResult looks for this value to resume a stored ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    /**
     * Track info is the one group handled before the switch in onContextItemSelected, because it
     * opens a dialog instead of acting on the services.
     */
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * These group ids select the action in onContextItemSelected, while each menu item's id
     * carries the list position, so the same id space holds every track.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Resource id of the app name, looked up once in onCreate and passed to AppUtils.getAppName
     * for the fallback share text; -1 means it has not been looked up yet.
     */
    int listIcon = -1;
    /**
     * Last toolbar background colour reported by onToolbarSwatchReady; reports of -1 leave the
     * previous value in place.
     */
    private int toolbarColor;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;

    /**
     * Found lazily by setStatusText and set back to null by playTrack and onStop, so the next
     * status update looks the view up again.
     */
    private TextView titleView;
    /**
     * Last text given to setStatusText; saved under StatusText and shown again in onCreate after
     * recreation.
     */
    private String statusText;
    /**
     * Found lazily when the first POSITION_CHANGED broadcast arrives and cleared in onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * One toast reused by setRepeatMode, so repeated presses replace the text on screen instead of
     * queuing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Current list shown by the adapter; null while an expandable playlist is still loading, so
     * every user reads it behind a null check.
     */
    private Playlist playlist;
    private CacheSource cacheSource;
    /**
     * Play mode read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * shows the spinner once refreshMenuItem is known. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * Requests playback of the first track once both playlist and service are ready; onCreate sets
     * it to false and nothing in this class sets it to true.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; the service
     * connection or setupAdapter consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track arrays contain entries that the playlist manager must expand; this
     * decides between loading the saved playlist and building it directly.
     */
    private boolean playlistExpandable;

    private int lastPositionMillis = -536870913;
    private int lastDurationMillis = -536870913;

    /**
     * The binding flag blocks a second bindService call while one is still pending; onStart checks
     * both flags and onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Bound means the connection has delivered the cache service; started means onStart has
     * already started and bound it in this visible period. onStop resets both.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;

    /**
     * Set from the binder in each connection callback; audioService keeps its last value after
     * disconnection until onDestroy, while audioCacheService is nulled in onStop.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * At most one refresh runs at a time: startCacheRefresh cancels the previous task before
     * starting a new one.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * The fields from here to trackInfoDescription hold what the info dialog (id 2) shows;
     * showTrackInfo fills them and onSaveInstanceState keeps them so an open dialog survives
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info the progress dialog (id 3) is fetching; non-null after recreation means a
     * fetch was running, and onPrepareDialog starts it again.
     */
    AudioItem trackInfoItem;
    /**
     * Task fetching track info; kept so cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask loadingTask;
    /**
     * True while the info dialog is open; both its OK button and its cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * Inflated content of the info dialog; onPrepareDialog and onSaveInstanceState look up its
     * child views.
     */
    private View trackInfoView;
    /**
     * Compared with a stream URI by isNewBadHtml; in this class it is only ever set from saved
     * state.
     */
    volatile String lastBadHtml;

    /**
     * Refresh item of the options menu, or null before the menu is built or when needRefresh
     * removed it; showRefreshAction defers through progressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so a null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created in onCreate; saveListPosition and restoreListPosition use the layout manager to keep
     * the scroll row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Which ringtone request waits on a permission, and for which track; -1 in both means nothing
     * is pending. Despite its name the type field holds the track position, which setAsRingtone
     * receives as its index.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * These gate the ringtone, notification and alarm cases of onContextItemSelected;
     * onCreateItemContextMenu adds no items in those groups.
     */
    private boolean ringtoneOptionEnabled = false;
    private boolean notificationOptionEnabled = false;
    private boolean alarmOptionEnabled = false;
    /**
     * shareEnabled adds Share to each track's context menu; shareMenuVisible keeps the toolbar
     * share action instead of removing it.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Phase of the time-label blink, flipped on each tick of blinkTask.
     */
    private boolean statusBlinkOn = false;

    /**
     * Created with the thread that constructs the activity, the main thread, so task callbacks
     * post dialog and toast work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Runs when AudioService binds. It adopts the service's playlist when the service holds the
     * same one, so the list shows the player's index and state, or hands the service this playlist
     * when it has none or an empty one; then it refreshes cache states and performs a pending
     * auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's ServiceBinder, so this connection works only for
            // AudioService; get() may return null, which the check below tolerates.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist: use the service's instance so current index and playback
                    // state come from the player. A different non-empty playlist in the service is
                    // left alone, so another playlist's playback is not replaced.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks, so this screen's playlist becomes its playlist
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Cache states depend on which item the service plays, so they are reconciled
                // again now that the service is known.
                startCacheRefresh();
                // An explicit track from the launching intent wins over the generic pending flag;
                // both are reset so a later reconnect does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so goto_current_track can appear now that the service's
            // playlist is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared, so the next onStart binds again; audioService keeps its
            // old reference.
            audioServiceBound = false;
        }
    };

    /**
     * Runs when AudioCacheService binds: points it at its cache files, lets it mark this playlist
     * active in the player when the player holds it, gives the adapter the cache for per-row
     * download state, and refreshes cache states.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // The shared file and this screen's own file; the LOADED broadcast for either name
            // triggers another cache refresh in AudioCacheServiceReceiver.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast15752_cache.dat");
            // The player is marked active only when it already holds this playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter may have been built before the cache bound, with a null cache source, so
            // the cache is given to it here.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheSource(audioCacheService);
            }
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter loses its cache source so rows stop querying a service that is gone.
            audioCacheBound = false;
            cacheSource = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheSource(null);
            }
        }
    };

    // Toggles the visibility of the current time text
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (statusBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Starting from false, the first tick hides the time label, the second shows it,
                // and so on.
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and time label, then posts itself again after
     * 1000 ms while the player is playing; it stops by itself once playback stops or the seek bar
     * is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" on the label instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so the next tick runs on the main thread.
                        seekBar.postDelayed(Podcast15752.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps createPlayIntent in a service PendingIntent; the caller supplies RequestCodes.next(),
     * because PendingIntents whose intents differ only in extras are otherwise treated as the same
     * one.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist,
                                                 int trackIndex,
                                                 String title,
                                                 int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        PendingIntent pendingIntent =
                PendingIntent.getService(context, requestCode, playIntent, 0);
        return pendingIntent;
    }

    /**
     * Builds the AudioService PLAY intent with the track index, player type 2, playlist id,
     * manager prefix and optional title, plus a nested PendingIntent under PLAYLIST_LOAD_INTENT
     * that asks the playlist manager to load Podcast15752_playlist.json.
     */
    private static Intent createPlayIntent(Context context,
                                           Playlist playlist,
                                           int trackIndex,
                                           String title) {
        Intent intent = new Intent(
                "com.mivorio.dev5592.app509392.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
        // With no playlist the PLAYLIST_ID extra is left out.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
        }
        String prefix = Podcast15752_PlaylistManager.getPrefix();
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        // A null or empty title adds no TITLE extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", title);
        }
        Intent loadIntent = Podcast15752_PlaylistManager.createLoadIntent(
                context, "Podcast15752_playlist.json");
        // A fresh request code keeps this load PendingIntent from sharing an entry with other
        // PendingIntents built with the same intent.
        int loadRequestCode = RequestCodes.next();
        PendingIntent loadPendingIntent = PendingIntent.getService(context, loadRequestCode, loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Builds "title (album, artist, date) uri" from whichever fields are non-empty and wraps it in
     * the listening_to string. For title T, no album, artist A and date D the base is "T (A, D')
     * uri", where D' is D parsed by DateParser and formatted as an abbreviated date; with no title
     * the base is the bare URI, and with neither it stays empty.
     */
    private String buildShareText(AudioItem audioItem) {
        String base = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String title = audioItem.title;
                // Parentheses are added only when at least one of album, artist or date is
                // present, so a bare title gives "T uri".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    // Album leads, and artist and date follow it with comma separators; without
                    // album, artist leads; with only a date, it stands alone inside the
                    // parentheses.
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            Date datetime = DateParser.parse(year);
                            title += ", "
                                    + DateUtils.formatDateTime(this,
                                            datetime.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL
                                                    | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date datetime = DateParser.parse(year);
                            title += ", "
                                    + DateUtils.formatDateTime(this,
                                            datetime.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL
                                                    | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date datetime = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, datetime.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL
                                        | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                base = title + audioItem.uri;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                base = audioItem.uri;
            }
        }

        // The base text is inserted into the localized listening_to string even when it is empty.
        String text = getString(R.string.listening_to, base);
        return text;
    }

    /**
     * Stores the request and track position, then calls setAsRingtone at once when storage writing
     * is already granted; otherwise it asks for WRITE_EXTERNAL_STORAGE, first through a rationale
     * dialog when the system says one should be shown. The permission answer arrives in
     * onRequestPermissionsResult, which reads the stored position.
     */
    private void requestRingtonePermission(int requestCode, int type) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = type;
        int writePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            boolean showPermissionRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The dialog's Cancel button, back-press cancel and any other button clear the pending
            // request; only OK goes on to the system permission prompt.
            if (showPermissionRationale) {
                String rationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(rationale,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field because this
                                        // listener runs after requestRingtonePermission has
                                        // returned.
                                        ActivityCompat.requestPermissions(
                                                Podcast15752.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        return;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
                // The permission prompt follows only after the user presses OK, so nothing more
                // happens here.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }
        // Permission already granted: the request code picks the RingtoneManager type and the
        // position travels in type, for example REQUEST_SET_ALARM for row 4 calls setAsRingtone(4,
        // TYPE_ALARM).
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request was handled synchronously, so nothing is left pending.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing maxAgeMillis under
     * MAX_AGE_MILLISECS; the answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. onCreate passes 86,400,000 ms, or 0 while track info was being shown.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev5592.app509392.Podcast15752.PlaylistManager.action.LOAD",
                null, this, Podcast15752_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15752_playlist.json");
        loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the info dialog from a fetched item: the work is posted to handler so it runs on the
     * main thread whichever thread delivered the result; it closes the progress dialog (3), sets
     * the trackInfo fields and opens dialog 2, whose views onPrepareDialog then fills.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final ShoutcastInfo shoutcastInfo) {
        // Clearing these ends the fetch state, so onSaveInstanceState no longer saves the item and
        // a recreated activity will not fetch it again.
        loadingTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // removeDialog drops the progress dialog so the next showDialog(3) builds a
                    // fresh one through onCreateDialog.
                    removeDialog(3);

                    String shoutcast;
                    // Compared by reference, so only the exact instance returned by empty() counts
                    // as having no metadata.
                    if (shoutcastInfo != null
                            && shoutcastInfo != ShoutcastInfo.empty()) {
                        String line = System.getProperty("line.separator");
                        // A song title from the stream is shown below the item title after two
                        // line breaks; without one the item title stands alone.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title
                                    + line
                                    + line
                                    + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status selects the online text; each metadata line ends with
                        // the platform line separator except the bitrate, which is last.
                        shoutcast = getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + line;
                        shoutcast += getString(
                                R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                + line;
                        shoutcast += getString(
                                R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners)
                                + line;
                        shoutcast += getString(
                                R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners)
                                + line;
                        shoutcast += getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // three rows and shows only title, stream metadata and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A fresh info dialog starts at the top of its description.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }

            });
        }

    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE in
     * the shared preference file, and shows message in the reused toast when non-empty; the
     * options menu passes null so its repeat items change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                String name = repeatMode.name();
                editor.putString("REPEAT_MODE", name);
                // commit writes synchronously, so the stored mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button argument; the
     * cancel listener covers dismissal by back press or an outside touch.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URI counts as new, and a null URI never does.
     */
    private boolean isNewBadHtml(String responseBody) {
        return responseBody != null && !responseBody.equals(lastBadHtml);
    }

    /**
     * Reads the cache field once into a local because CacheRefreshTask calls this from its
     * background thread while onStop may null the field; a null or empty name gives false without
     * touching the file system.
     */
    private boolean cacheFileExists(String fileName) {
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the pending request, explains why the setting is needed, and on OK opens the system
     * write-settings screen for this package; onActivityResult with REQUEST_WRITE_SETTINGS then
     * resumes the request if the permission was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = type;

        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    // Brings the audio service in line with the given playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist does not match the current one but has the same identity as
        // newPlaylist, the service's current track is carried into newPlaylist, found first as an
        // item and then by URI. Once the service has a playlist, its playback state is copied
        // across, and newPlaylist then becomes the service's playlist with player type 2.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // Callers assign playlist before calling, so this compares the service's copy with
                // the incoming playlist itself.
                if (!servicePlaylist.matches(playlist)) {
                    // The service holds some other playlist, so it is left untouched and
                    // newPlaylist is not given to it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when the item at that index is the one
                    // playing; a -1 or stale index triggers a search in newPlaylist.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from newPlaylist leaves
                    // its current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Remembers the text for saved state even when the title view cannot be found, so it can be
     * shown after recreation.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Marks the index current, then, when the adapter yields an item and the service is present,
     * hands the playlist to the service and starts it with the play action and index. If the
     * service is absent only the index changes and nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                // Resumes from the position the cache stored for this URI; only values of 0 or
                // more add SEEK_TO, so a negative result starts from the default position.
                int seekPosition = audioCacheService.getProgress(audioItem.uri);
                if (seekPosition >= 0) {
                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
                }
            }

            startService(playIntent);

            // Cleared so the next setStatusText looks the view up again.
            titleView = null;
            // The service object is known but the connection is no longer bound, as after a
            // disconnection, so it is bound again with the same intent.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for TYPE_RINGTONE that the device has a phone radio; the
     * first failed check shows its toast. Otherwise SetRingtoneService does the work with the
     * item, the playlist's folder and the type.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Localized name of a RingtoneManager type for the toasts above; any other type throws
     * IllegalArgumentException, and callers in this class pass only the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist with this screen's id, MANUAL type and the current shuffle mode, built
     * without adding tracks, then asks the manager to expand the tracks from the four resource
     * arrays and save to Podcast15752_playlist.json. The answer arrives as PLAYLIST_EXPANDED, or
     * as ERROR with ERROR_EXPANDING, and either one hides the spinner started here.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev5592.app509392.Podcast15752.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast15752_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast15752/podcast_playlist_2";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        // Repeat starts OFF here, but PlaylistManagerReceiver replaces it with the stored mode
        // when the expanded playlist arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15752_Episode";

        Playlist currentPlaylist = builder.build();
        Podcast15752_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15752_track_files);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15752_track_titles);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15752_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15752_track_types);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15752_playlist.json");
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the playlist and cache,
     * keeping the RecyclerView's state; it then scrolls to the saved row and consumes any
     * auto-play request. Auto-play starts only when the service is stopped, or paused on a
     * different playlist, so it never replaces this playlist's paused track or any playing one.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast15752));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                // A null cache does not overwrite a source the adapter already has.
                if (audioCacheService != null) {
                    playlistAdapter.setCacheSource(audioCacheService);
                }
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed whether or not it started, so later calls do not
                // retry it.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // No pending request: return without touching the service.
                    return;
                }
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Mode of the current playlist, else the service's mode, else SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved under listIndex by saveListPosition, or to row 0 when nothing was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's state name and current index, in the activity's private preferences; onPause and
     * the refresh action call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when the service holds a playlist with this playlist's identity; prev, next and
     * AudioServiceReceiver depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) no runtime grant exists for system settings, so writing is taken as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Each call cancels the task held in the field, starts a new task and replaces the stored
     * reference. onStop cancels the task held in the field.
     */
    private void startCacheRefresh() {
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; the result is false only when the
     * device reports PHONE_TYPE_NONE, which blocks ringtone assignment in setAsRingtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a busy indicator; before the menu exists it sets
     * progressWhenReady so onCreateOptionsMenu can do it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem == null) {
            progressWhenReady = true;
        } else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
    }

    /**
     * Also clears progressWhenReady so a menu built later does not show a spinner again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Publishes the playlist through setCurrentPlaylist and then asks the manager to save it; the
     * PLAYLIST_SAVED answer needs no action in PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev5592.app509392.Podcast15752.PlaylistManager.action.SAVE",
                null, this, Podcast15752_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15752_playlist.json");
        Podcast15752_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Opens the episode screen for the row with CLEAR_TOP, after publishing the playlist through
     * setCurrentPlaylist; the launch is handed to AdLoader.showInterstitial wrapped in an
     * ActivityLauncher.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast15752_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast15752_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds a track's menu with the position as item id and the action as group id. With the
     * cache bound, remote tracks not stored in the cache get download, cancel, stream and
     * transport items chosen from their cache state, and other tracks get play, pause, stop,
     * rewind and delete chosen from playback state. Share and track info follow for any valid
     * position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isCurrentPlaylist;
                // Remote and not yet stored: the cache state decides which download and stream
                // items apply.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !audioCacheService.isStored(audioItem.uri)) {
                    if (downloadMenuEnabled) {
                        CacheItem.CacheState state;
                        // Download is offered only while the cache reports none of QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is also hidden
                        // while STREAMING.
                        boolean canDownload = audioCacheService != null
                                && (state = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_DOWNLOAD, position, Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only during an active download.
                    if (audioCacheService != null
                            && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(GROUP_CANCEL_DOWNLOAD, position, Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                            && (streamState = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(GROUP_STREAM, position, Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and rewind act on the player, so they are offered only for the
                    // service's current track of this playlist.
                    isCurrentPlaylist = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrentPlaylist && audioService.isPlaying()) {
                        menu.add(GROUP_PAUSE, position, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaylist &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GROUP_STOP, position, Menu.NONE,
                                R.string.audio_context_menu_stop);
                        // Rewind needs a player position above 0; for other tracks the cache's
                        // stored position decides at the next branch.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(GROUP_REWIND, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    isCurrentPlaylist = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // This branch reads playback state from the playlist's own state field instead
                    // of querying the service as the branch above does.
                    AudioService.PlaybackState playbackState = playlist.state;
                    // Play is offered unless this exact track is current and Playing; pause also
                    // covers Preparing, and stop any state except Stopped.
                    if (!isCurrentPlaylist
                            || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(GROUP_PLAY, position, Menu.NONE,
                                R.string.audio_context_menu_play);
                    }
                    if (isCurrentPlaylist) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(GROUP_PAUSE, position, Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(GROUP_STOP, position, Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(GROUP_REWIND, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items the cache holds as stored files.
                    if (audioItem != null && audioCacheService.isStored(audioItem.uri)) {
                        menu.add(GROUP_DELETE, position, Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share and track info are added for every valid position, even when the cache is not
            // bound.
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
            menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15752_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent activities come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if the setting is now allowed, the stored request runs
     * through requestRingtonePermission, which may still ask for storage permission; otherwise the
     * stored request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands the playlist to the service and starts at its current
     * index, or 0 with no playlist; prev and next go through the service only when it plays this
     * playlist, and otherwise just move the list's current index and redraw. Shuffle toggles
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over before the intent is sent, so the index in the
                // intent refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play",
                        "Podcast15752");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first press selects
            // ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the track position and the group id the action, both set in
     * onCreateItemContextMenu; after any handled group the method returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Items with id -1 did not come from a track row, so the base class handles them.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts the
        // fetch, and showTrackInfo swaps it for the info dialog.
        if (groupId == GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each ringtone-type group first needs system-settings write access and then storage
            // permission; the position travels as the request's type argument.
            case GROUP_RINGTONE:
                if (ringtoneOptionEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationOptionEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                    }
                }
                break;
            case GROUP_ALARM:
                if (alarmOptionEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                    }
                }
                break;
            // Shares plain text built by buildShareText; an empty result falls back to
            // listening_to with the app name.
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildShareText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, listIcon));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Builds a play PendingIntent for the track with a fresh request code and hands it to
            // the cache: directly when bound, otherwise by starting AudioCacheService with
            // DOWNLOAD, AUTOPLAY true and the intent as AUTOPLAY_INTENT.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only remote items that are not live streams can be downloaded; other items
                    // fall through silently.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent =
                                createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play",
                                    "Podcast15752");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same checks as above but without autoplay; an unbound cache is reached by starting
            // the service with AUTOPLAY false.
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache; without it nothing happens.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack, which also resumes from the cache's
            // stored position.
            case GROUP_STREAM:
            case GROUP_PLAY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play",
                        "Podcast15752");
                break;
            // Pause and stop act only when this row is the current track of the playlist the
            // service holds.
            case GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Current track: seek the player to 0 and clear the stored position; any other track:
            // only clear the stored position, which needs the cache. Either way the list is
            // redrawn so the row shows the reset.
            case GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound cache or by starting the service with the
            // DELETE action; a DELETED broadcast later shows a toast for this playlist's URIs.
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Restores dialog and refresh state from the bundle and reads the auto-play track only on a
     * fresh start. A static playlist is built at once from the four resource arrays; an expandable
     * one is loaded from the saved file unless the manager is already loading, in which case its
     * broadcast delivers the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15752_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content changes do not resize the RecyclerView itself, which lets it skip full
        // layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listIcon == -1) {
            listIcon = AppUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The key must stay identical to the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a track-info fetch was in progress, so the playlist is reloaded
            // with max age 0 below.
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
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only on a fresh start, so recreation after rotation does not play the track a second
        // time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is loading, a second load is not started; the pending broadcast fills
        // the playlist.
        if (!Podcast15752_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast15752_track_types,
                    R.array.Podcast15752_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in a long without
                // overflow.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                // While track info is shown or being fetched, a max age of 0 is passed instead of
                // one day.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast15752/podcast_playlist_2";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Podcast15752_track_files,
                        R.array.Podcast15752_track_titles,
                        R.array.Podcast15752_track_descriptions,
                        R.array.Podcast15752_track_types);

                trackBuilder.type = Playlist.PlaylistType.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15752_Episode";

                playlist = trackBuilder.build();

                // The static playlist is complete now, so the adapter is built at once instead of
                // waiting for a broadcast.
                setupAdapter();
            }
        } else {
            // After recreation these flags came from the bundle; on a fresh start they are worked
            // out from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast15752_track_types,
                        R.array.Podcast15752_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast15752_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen change the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adContainer);

        Display defaultDisplay =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Builds the managed dialogs: 2 is the track-info view, 3 an indeterminate progress dialog.
     * Dialog contents are set in onPrepareDialog, which runs on every showDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog2,
                                                int which) {
                                // OK and cancel both clear the flag, so a recreated activity will
                                // not reopen the info dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog2) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running fetch and removes the dialog;
                // only with no task running does it close without that cleanup.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog2) {
                        if (loadingTask != null) {
                            loadingTask.cancel(true);
                            loadingTask = null;
                            trackInfoItem = null;
                            // removeDialog discards the cached dialog, so the next showDialog(3)
                            // builds a new one and onPrepareDialog starts a fresh fetch.
                            removeDialog(3);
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

    /**
     * Inflates the options menu, keeps or removes share and refresh, and replays a deferred
     * spinner once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without needRefresh the refresh item is removed and refreshMenuItem nulled, so
        // showRefreshAction only records a deferred spinner.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the same container used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout adContainer =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adContainer);
    }

    @Override
    public void onDestroy() {
        // Cancels the track-info fetch so its callback cannot act on a destroyed activity.
        if (loadingTask != null) {
            loadingTask.cancel(true);
            loadingTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items that set result return true, and the shuffle items and
     * unhandled ids also reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Uses the same test as onPrepareOptionsMenu: the service must hold this playlist and
            // a current index must exist, otherwise a toast explains.
            case R.id.goto_current_track:
                boolean isThisPlaylist = false;
                int currentTrack = -1;
                if (playlist != null && audioService != null) {
                    isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                }
                if (isThisPlaylist && currentTrack != -1) {
                    Intent intent = new Intent(this, Podcast15752_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast15752_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                result = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first so setupAdapter can restore it when the expanded
                // playlist arrives.
                saveListPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh",
                        "Podcast15752");
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    // A null message changes the mode without a toast.
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.share:
                // Prefers the service's now-playing text (unless it is the no_track placeholder)
                // and its current URI, then buildShareText for the list's current item, and
                // finally the listening_to text with the app name when everything else is empty.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildShareText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, listIcon));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                result = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // The shuffle items leave result false, so super.onOptionsItemSelected also
                // receives them.
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row and player state each time the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For 2 it fills the info dialog, showing the heading, divider and
     * text of each row only when its field is non-empty. For 3 it starts the fetch for
     * trackInfoItem: StreamInfoTask for new live-stream URIs, AssetInfoTask for bundled files,
     * RemoteInfoTask otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // When the flag is false the dialog keeps whatever it showed before.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or null title shows the track_has_no_title string.
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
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
                } else {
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
                } else {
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
                } else {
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
                } else {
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
                        // Posted so the saved offset is applied after the new description has been
                        // laid out; scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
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
        } else if (id == 3) {
            // Captured in a final local so the task callbacks see this item even after the field
            // is cleared.
            final AudioItem info = trackInfoItem;
            if (info != null) {
                if (info.type.isLiveStream()) {
                    // A live stream with a new URI fetches stream metadata; otherwise the info is
                    // shown at once with empty metadata.
                    if (isNewBadHtml(info.uri)) {
                        trackInfoItem = info;
                        StreamInfoTask.DownloadCallback listener =
                                new StreamInfoTask.DownloadCallback() {

                                    @Override
                                    public void onDownloaded(
                                            ShoutcastInfo shoutcastInfo) {
                                        showTrackInfo(info, shoutcastInfo);
                                    }
                                };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        // Stored so cancelling the progress dialog or onDestroy can stop this
                        // task.
                        loadingTask = streamTask;
                        streamTask.execute(info.uri);
                        return;
                    }
                    showTrackInfo(info, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = info;
                TrackInfoListener listener =
                        new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(
                                    TrackInfo trackInfo) {
                                new Podcast15752$16(Podcast15752.this, info).onTrackInfo(trackInfo);
                            }
                        };
                // Bundled files are opened from assets under the playlist folder: folder "audio"
                // and uri "ep1.mp3" give "audio/ep1.mp3", while a null or empty folder uses the
                // URI alone.
                if (info.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    loadingTask = assetTask;
                    try {
                        String trackFile = info.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + trackFile : trackFile;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        loadingTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(
                                            Podcast15752.this,
                                            getString(R.string.audio_unable_to_read_file_format,
                                                    info.uri),
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is fetched by URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                loadingTask = remoteTask;
                remoteTask.execute(info.uri);
                return;
            }
            // No item to fetch, as when the dialog is shown again after a fetch ended: close it
            // and report that no connection could be made.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Podcast15752.this,
                                R.string.audio_unable_to_connect,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * goto_current_track is visible only while the service holds this playlist and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isThisPlaylist && currentTrack != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When the storage permission is granted, the stored track position is set with the type
     * matching the request code; an empty or denied result does nothing. The pending request is
     * cleared on every path, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Only expandable playlists are checked: an EXPANDED status expands again, SAVED reloads the
     * saved file within one day, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast15752_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state; trackInfoItem only while a fetch runs, and the scroll offset
     * only while the info dialog is showing, so otherwise onCreate restores an offset of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService unless bound or binding, starts and binds AudioCacheService or re-selects
     * its files when it is still bound, and registers the four local receivers. onStop reverses
     * each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a change made in PodcastPreferences applies when the user
        // returns.
        playerType = PodcastPreferences.getPlayMode(this);

        // The binding flag stays set until onStop, so repeated starts before the connection
        // arrives do not bind twice.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(bindIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Started as well as bound, so unbinding in onStop does not by itself stop the cache
        // service; BIND_IMPORTANT raises its priority while bound.
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent,
                    audioCacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast15752_cache.dat");
        }

        // Cache broadcasts go through the local broadcast manager, so they reach only this app's
        // receivers.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Player broadcasts; AudioServiceReceiver ignores them unless the service holds this
        // playlist.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager answers to load, expand and save requests; these drive the playlist
        // field and the spinner.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast15752.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15752.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15752.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless expansion is still running, cancels the cache refresh,
     * unbinds both services and unregisters every receiver registered in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A running expansion was started with SAVE_AFTER_EXPANDING, so the manager saves that
        // result itself.
        if (playlistExpandable
                && !Podcast15752_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter drops its cache source before the cache is unbound, so rows do not query a
        // service that is going away.
        PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheSource(null);
        }
        // Called while audioCacheService still holds its reference, before the field is nulled
        // below.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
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

        // Cached views are dropped and the spinner collapsed; the views are looked up again after
        // the next start.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background colour of -1 leaves the stored colour unchanged.
        if (bgColor != -1) {
            toolbarColor = bgColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout used by every findViewById in this class, including the recycler, title, time and
        // seek bar views.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Applies answers from the playlist manager: LOADED and EXPANDED replace the playlist, reapply
     * repeat and shuffle, sync the service and rebuild the adapter; NOT_LOADED starts a full
     * expansion; ERROR with ERROR_EXPANDING hides the spinner. SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev5592.app509392.Podcast15752.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The service is updated only when it has no playlist or holds this one, so a load
                // never replaces another playlist's playback; with no service at all nothing is
                // updated.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Repeat is taken from the stored REPEAT_MODE and shuffle from getShuffleMode on
                // every load. A loaded file does not carry its own modes into the UI.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                // Read before the playlist is replaced, so the shuffle mode comes from the old
                // playlist, then from the service, then SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast15752_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // A loaded playlist is saved again at once; an expanded one is not, because
                    // the manager already saves after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.mivorio.dev5592.app509392.Podcast15752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so it is built again from the resource arrays.
                refreshPlaylist();
                return;
            }
            if ("com.mivorio.dev5592.app509392.Podcast15752.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast15752_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Expansion is over, so the spinner started by refreshPlaylist is hidden even when
                // no playlist came back.
                hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev5592.app509392.Podcast15752.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev5592.app509392.Podcast15752.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Updates the list from cache broadcasts: STATUS_CHANGE redraws every row, DELETED shows a
     * toast for URIs in this playlist, LOADED of either cache file refreshes states and redraws,
     * and ERROR shows its message. CANCELLED needs no action.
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
                return;
            }
            if (!"com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                    // The toast appears only when the deleted URI belongs to this playlist; other
                    // screens' deletions pass silently.
                    if (uri != null && uri.length() > 0 && playlist != null
                            && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast15752.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                    // Same two file names selected and loaded when the cache binds or onStart
                    // runs.
                    if (filename != null
                            && (filename.equals("audio_cache.dat") || filename.equals("Podcast15752_cache.dat"))) {
                        startCacheRefresh();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                // Only ERROR with a non-empty message shows a toast.
                if (!"com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Toast.makeText(Podcast15752.this,
                                message, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && playlist != null) {
                playlist.indexOfUri(uri);
            }
        }

    }

    /**
     * Updates playback widgets from player broadcasts, but only while the service holds this
     * playlist: STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time
     * label, and ERROR shows its message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                // The maximum is reset from the service's duration on each update, so it follows a
                // track change before the new progress is applied.
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    // Reconciles the cache state of every playlist track with the files and the player
    final class CacheRefreshTask extends AsyncTask {

        public CacheRefreshTask() {
        }

        /**
         * Runs off the main thread and returns whether any cache entry changed. For each cached
         * track: a persistent entry whose file is missing or unreadable loses persistence; a
         * DOWNLOADED entry becomes persistent when its file exists and NONE otherwise; QUEUED
         * entries start downloading when auto-download is allowed; PLAYING or STREAMING entries
         * that are not the service's current item become STOPPED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Both services are copied to locals because onStop on the main thread may null the
            // fields while this loop runs.
            final AudioCacheService audioCacheService = Podcast15752.this.audioCacheService;
            final AudioService audioService = Podcast15752.this.audioService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean canRead = StorageUtils.isStorageAvailable();
                boolean canWrite = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem serviceItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is checked before each track, so the cancel in onStop or
                    // startCacheRefresh ends the loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isServiceFile = item.isSameAs(serviceItem);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    if (!(canRead && cacheFileExists(cacheItem.fileName))) {
                                        audioCacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canRead && cacheFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPersistent(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    // Counted as a change in both outcomes, since either one
                                    // alters what the row shows.
                                    changed = true;
                                }
                                CacheItem.CacheState trackState = cacheItem.state;
                                // A queued item starts downloading only when it is remote and not
                                // a live stream.
                                if (canWrite && trackState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((trackState == CacheItem.CacheState.PLAYING
                                        || trackState == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isServiceFile)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and keeps its state when stopped.
                            if (isThisPlaylist && isServiceFile) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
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
                } else {
                    // With no player bound only file presence is reconciled; no playback states
                    // are assigned.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    if (canRead && cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setPersistent(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canRead && cacheFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPersistent(uri, true);
                                    } else {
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

        /**
         * Redraws the list only when the task finished uncancelled and something changed, with the
         * RecyclerView still present.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
