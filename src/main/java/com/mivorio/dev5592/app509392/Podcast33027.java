/*
 * Shows a podcast's track list and lets the user play, stream, download and share its episodes.
 * Playback runs in a bound AudioService and download state in a bound AudioCacheService; onStart
 * binds both and registers local broadcast receivers, and onStop undoes all of it, so service
 * references are only usable between those two calls. The playlist is either built straight from
 * resource arrays or, when expandable, loaded and expanded by Podcast33027_PlaylistManager, which
 * reports back through broadcasts to PlaylistManagerReceiver. Context menu and toolbar actions
 * become intents or direct calls to the two services. CacheSyncTask reconciles per-track cache
 * state whenever a service connects or a cache file loads. The track info dialog fetches metadata
 * asynchronously and keeps its text across recreation through the saved instance state.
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
import android.content.res.Resources;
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
import android.view.ViewGroup;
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
 * Implements the two PlaylistAdapter listener interfaces, so the adapter created in refreshList
 * sends row clicks to onItemClick and context menu building to onCreateItemContextMenu on this
 * activity.
 */
public class Podcast33027 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for the managed showDialog/removeDialog calls; onCreateDialog and onPrepareDialog
     * switch on them, and DIALOG_GETTING_INFO is removed after every use so each request starts a
     * new fetch.
     */
    private static final int DIALOG_INFORMATION = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Request code for the system write-settings screen opened from
     * requestWriteSettingsPermission; onActivityResult matches it to resume the pending sound
     * request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000 = 86,400,000), passed to loadPlaylist as the
     * maximum age of the saved playlist file.
     */
    private static final long MS_DAY = 86400000L;

    // Request codes for the storage permission, one per sound type
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    // Context menu group ids
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_INFO = 6;
    /**
     * The download and playback groups are only added by onCreateItemContextMenu while a cache
     * service is bound; share and track info are added whenever the index is valid.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_FLUSH = 19;

    /**
     * Static, so it is shared by every instance of this activity; onCreateItemContextMenu offers
     * the download entries only while it is true.
     */
    private static boolean downloadAndPlayEnabled = true;
    /**
     * Static, shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text shown in the track title view; saved in onSaveInstanceState and put back through
     * setStatusText in onCreate.
     */
    private String statusText;

    /**
     * Set when the audio service connects and cleared in onDestroy; onServiceDisconnected only
     * resets the bound flag, so this reference can outlive the binding.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * The four receivers are non-null only while registered, from onStart to onStop; the null
     * checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one sync runs at a time: every place that starts one cancels the previous task
     * first, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track info dialog content view, inflated once in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings and scroll offset are the dialog's contents; they are written in
     * onTrackInfoLoaded, read in onPrepareDialog and carried across recreation through the
     * instance state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a fetch was requested and not finished,
     * and onCreate treats a restored non-null value as a pending info request.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is read from whichever thread calls isNewBadHtml; it is saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded by the
     * playlist manager rather than built directly.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the list and the audio service are ready;
     * refreshList and onServiceConnected consume and clear it.
     */
    private boolean pendingPlayFromStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item whose action view shows progress; it is null when the menu has not
     * been built yet or when needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers reset it, and
     * it is saved so the dialog is shown again after recreation.
     */
    boolean showingTrackInfo;

    /**
     * The list on screen; it can be null until the playlist manager broadcasts a loaded or
     * expanded list, so every user of it checks for null.
     */
    private Playlist playlist;
    private CacheSource activeFilter;

    /**
     * These views are looked up lazily on first use and forgotten in onStop or after playback
     * starts, so later lookups find the current layout.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private int toolbarColor;

    /**
     * Only the share entry starts enabled; onContextItemSelected acts on a sound group only while
     * its flag is true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    private boolean blinkVisible = false;
    /**
     * Created during construction, which runs on the main thread, so runnables posted to it run on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private BlinkTimer blinker = createBlinkTimer();
    private Runnable progressUpdater = createProgressUpdater();

    /**
     * Connection to AudioService: on connect it makes the service and this screen share one
     * playlist, restarts the cache sync and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the null check below covers a
            // reference that yields null, in which case only the bound flag and the menu are
            // updated.
            Podcast33027.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null) {
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // A service with no playlist or an empty one simply takes this screen's list
                    // and is switched to player type 2.
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    } else if (playlist.isSamePlaylist(svcPlaylist)) {
                        // Adopt the playlist the service is already playing
                        playlist = svcPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }

                    // The sync task depends on both services, so it is restarted here with the
                    // newly connected audio service.
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    // An autoplay track from the launch intent only starts when the service is
                    // stopped, or paused on a different playlist. For example, AutoPlayTrack = 3
                    // while another list is playing starts nothing, but the request is still
                    // cleared so it never fires later.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped()
                                || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            startTrackPlayback(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        pendingPlayFromStart = false;
                    } else if (pendingPlayFromStart) {
                        startTrackPlayback(0);
                        pendingPlayFromStart = false;
                    }
                }
            }

            // Rebuilds the options menu so the go-to-current-track item reflects the new service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast33027.this.audioServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it loads the cache files, gives the adapter the
     * cache source and restarts the sync; on disconnect it detaches the adapter from it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Selects the shared cache file and then loads this screen's own file; a LOADED
            // broadcast for either name makes AudioCacheServiceReceiver restart the sync.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast33027_cache.dat");

            if (audioService != null && playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(svcPlaylist)) {
                    audioService.setActive(true);
                }
            }

            // The adapter uses the cache source to show each row's download state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;

            // The filter and the adapter's cache source are both dropped, so rows no longer read
            // state from the disconnected service.
            activeFilter = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };

    /**
     * Resource id of the app name, resolved once in onCreate; used to build a generic "listening
     * to" share text when a track gives no text.
     */
    int shareFallbackId = -1;
    /**
     * Pending sound request: -1 in both fields means none. They are set before a permission prompt
     * so the result handlers know which track and sound type to apply, and every exit path resets
     * them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Set as soon as a bind is requested, so onStart does not bind again before the connection
     * callback arrives; onStop clears it with the bound flag.
     */
    private boolean audioServiceStarted = false;
    private boolean cacheServiceStarted;
    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode, so repeated taps replace the text of one toast instead of
     * stacking new ones.
     */
    private Toast toast = null;

    private int lastPositionMillis = -536870913;
    private int lastDurationMillis = -536870913;
    /**
     * Track index from the launch intent, or -1 for none; consumed once by whichever of
     * refreshList or onServiceConnected runs with both list and service ready.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * Each tick applies the current flag and then flips it, so the first tick (flag false) hides
     * the elapsed time text and the next one shows it again.
     */
    private final BlinkTimer createBlinkTimer() {
        Runnable onBlink = new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    int visibility = (Podcast33027.this.blinkVisible ? TextView.VISIBLE
                            : TextView.INVISIBLE);
                    Podcast33027.this.timeCurrentView
                            .setVisibility(visibility);
                    Podcast33027.this.blinkVisible = !Podcast33027.this.blinkVisible;
                }
            }
        };

        return new BlinkTimer(onBlink);
    }

    /**
     * Shows the service position on the seek bar and time text; a position of -1 sets the bar to
     * -1 and the text to 0:00. It reposts itself every 1000 ms only while the service is playing,
     * so the loop ends on its own once playback stops.
     */
    private Runnable createProgressUpdater() {
        return new Runnable() {
            @Override
            public void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        };
    }

    /**
     * Wraps buildPlayIntent for AudioService; callers pass a fresh request code because
     * PendingIntents whose intents differ only in extras are otherwise treated as the same one.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
            Playlist playlist2, int trackIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist2, trackIndex, title);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when there is a list, the manager prefix, and the title only when it is non-empty. It also
     * nests a PendingIntent for the manager's load action on the playlist file, with a fresh
     * request code, so the service can reload the list itself.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist2, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
        if (playlist2 != null) {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist2.id);
        }
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", Podcast33027_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", title);
        }

        Intent loadIntent = Podcast33027_PlaylistManager.createLoadIntent(context, "Podcast33027_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context,
                RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    /**
     * Builds the share text for a track: the title, an optional parenthesised note, then the URI,
     * all passed through the listening_to string. For title "Intro", artist "Host", no album or
     * date and URI "intro.mp3", the text inside is "Intro (Host) intro.mp3". With no title only
     * the URI is used, and a null item gives an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Album leads when present, followed by artist and date; without album the artist
                // leads; a date alone stands by itself. Each date string goes through DateParser
                // and is shown as an abbreviated date.
                if (hasAlbum || hasArtist || hasYear) {
                    String annotation = "" + title + " (";
                    if (hasAlbum) {
                        annotation += album;
                        if (hasArtist) {
                            annotation += ", " + artist;
                        }
                        if (hasYear) {
                            Date creationDate = DateParser.parse(year);
                            annotation += ", "
                                    + DateUtils.formatDateTime(this,
                                            creationDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        annotation += artist;
                        if (hasYear) {
                            Date creationDate = DateParser.parse(year);
                            annotation += ", "
                                    + DateUtils.formatDateTime(this,
                                            creationDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date creationDate = DateParser.parse(year);
                        annotation += DateUtils
                                .formatDateTime(this, creationDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    annotation += ")";
                    title = annotation;
                }

                // Separates the title from the URI that follows.
                if (title.length() > 0) {
                    title += " ";
                }

                result = title + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Applies a track as ringtone, notification or alarm sound once storage permission is granted.
     * Without it the method stores the request and shows a rationale dialog or asks directly, and
     * returns; the answer arrives in onRequestPermissionsResult under the same request code. With
     * permission it applies the sound at once and clears the pending request.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button requests the permission with the stored request
                        // code, so onRequestPermissionsResult sees which sound type was meant; any
                        // other button drops the request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast33027.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(explanation, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            return;
        }

        // Request codes map one-to-one to RingtoneManager types; any other code does nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND:
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is younger than
     * maxAgeMillis; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast33027.PlaylistManager.action.LOAD", null,
                this, Podcast33027_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast33027_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Callback from the info tasks. The task references are cleared first, and the dialog work is
     * posted to the main handler so it runs on the UI thread whatever thread delivered the result.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the information dialog is shown.
                    removeDialog(DIALOG_GETTING_INFO);
                    String shoutcastText = "";
                    // Only the shared ShoutcastInfo.empty() instance counts as no info, since the
                    // check compares references. With a song title the dialog title becomes the
                    // track title, two line breaks and the song title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                            ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                            : item.title;

                        // Any non-zero status reads as online; the five stream lines are joined
                        // with the platform line separator.
                        String currentStatus = getString(info.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcastText = currentStatus
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Stream info has no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh result always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_INFORMATION);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist and saves its name under REPEAT_MODE
     * with a synchronous commit. A toast appears only for a non-empty message; the toolbar menu
     * cases pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toastMsg != null && toastMsg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMsg);
                    toast.show();
                }
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id; cancelling the
     * dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String explanation, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(explanation)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; a null URI gives false.
     * onPrepareDialog uses it to choose between fetching stream info and showing the empty result
     * at once.
     */
    private boolean isNewBadHtml(String uri) {
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can save it even when the view is
     * missing.
     */
    private void setStatusText(String statusText2) {
        statusText = statusText2;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText2);
        }
    }

    /**
     * Starts a track through the service. The item is taken from the adapter, so nothing happens
     * before the adapter exists or while the service is null. A stored cache progress of 0 or more
     * is sent as SEEK_TO, so a track saved at 45000 resumes there, while a negative value sends no
     * seek.
     */
    private void startTrackPlayback(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem track = (adapter != null) ?
                (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(track.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Forgets the cached title view so the next setStatusText looks it up again.
            trackTitleView = null;
            // If the service is not bound yet the same play intent is used to bind, and
            // onServiceConnected then shares the playlist.
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony only when setting a ringtone. A device without a phone can still set a
     * notification or alarm sound, and each failure shows its own toast. When all checks pass, the
     * item, folder and type go to SetRingtoneService.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the localized name of a sound type for toasts; types other than the three
     * RingtoneManager ones throw IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Gives "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it
     * afterwards. The empty playlist built here lives in a local that shadows the field, so the
     * shown list does not change until PLAYLIST_EXPANDED arrives. The refresh animation runs until
     * that broadcast or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast33027.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast33027_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast33027/podcast_playlist_30";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast33027_Episode";
        Playlist playlist = builder.build();
        Podcast33027_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast33027_track_files);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast33027_track_titles);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast33027_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast33027_track_types);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast33027_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and otherwise points it at the current playlist and cache
     * source, then restores the saved scroll position. It also runs a pending autoplay with the
     * same stop-or-paused-elsewhere rule as onServiceConnected, so whichever of the two becomes
     * ready last starts the track.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast33027));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playingCurrentList)) {
                        startTrackPlayback(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingPlayFromStart = false;
                } else if (pendingPlayFromStart) {
                    boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playingCurrentList)) {
                        startTrackPlayback(0);
                    }
                    pendingPlayFromStart = false;
                }
            }
        }
    }

    /**
     * Precedence is the playlist's mode, then the service's, then SEQUENTIAL; the local starts as
     * null, so the first check always passes.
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
     * Scrolls to the index that saveListState stored, or 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = ((TextView) findViewById(R.id.time_current));
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0) plus the playlist's playback
     * state and current index, in the activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int shownIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (shownIndex == RecyclerView.NO_POSITION) {
                shownIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", shownIndex);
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
     * True only while the service holds this same playlist; the receivers and prev/next use it to
     * decide whether the service or the local list gets the action.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony manager counts as having telephony; only a reported PHONE_TYPE_NONE
     * blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Expands the action view of the refresh item to show progress, or defers that until
     * onCreateOptionsMenu finds the item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start it once the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a later menu build does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager reads the list to save from its static current playlist, so that is set before
     * the SAVE intent is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast33027.PlaylistManager.action.SAVE", null,
                this, Podcast33027_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast33027_playlist.json");
        Podcast33027_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Aligns a newly loaded or expanded list with what the service is playing, then hands it to
     * the service. When the service's list does not match the shown one but is the same playlist
     * as the new one, the current index is carried over. For example, if the service index is -1
     * and its current item has URI "ep7.mp3" at position 4 in the new list, the new list's index
     * becomes 4.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.isDebugEnabled();
                // If the service's list neither matches the shown one nor is the same playlist as
                // the new one, the method returns without giving the service the new list.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item there is its current
                    // item; otherwise the item is looked up in the new list, first as an object
                    // and then by URI, and -1 leaves the new list's index unchanged.
                    if (index == -1
                            || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so context menu entries that
                // read playlist.state match the player.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast33027_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent screen can be reached.
        return Podcast33027.reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen closes, a pending sound request is retried only if
     * permission is now granted; the retry still goes through the storage permission check in
     * setSoundWithPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player controls. Play hands the shown list to the service and plays its current index, or 0
     * without a list. Prev and next go to the service only when it plays this list; otherwise they
     * just move the local index and redraw. Shuffle and repeat step through their modes.
     */
    @Override
    public void onClick(View button) {
        if (button != null) {
            switch (button.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX",
                                (playlist != null)
                                        ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play",
                                "Podcast33027");
                        break;
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist.ShuffleMode newShuffle;
                    String message;
                    // Any mode other than SEQUENTIAL turns shuffle off. Only the playlist field
                    // changes, not the service, and the toast appears even without a list.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        newShuffle = Playlist.ShuffleMode.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                    } else {
                        newShuffle = Playlist.ShuffleMode.SEQUENTIAL;
                        message = getString(R.string.audio_shuffle_is_off);
                    }
                    if (playlist != null) {
                        playlist.shuffleMode = newShuffle;
                    }
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    break;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null list or
                    // mode counts as OFF, so the first tap always selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF: {
                            String toastMsg = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMsg);
                            break;
                        }
                        case ONE_TRACK: {
                            String toastMsg = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMsg);
                            break;
                        }
                        case ALL_TRACKS: {
                            String toastMsg = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, toastMsg);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action, as set in
     * onCreateItemContextMenu; an index of -1 or an unknown group goes to super, and every handled
     * group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_RINGTONE: {
                    // The sound groups need write-settings permission before the storage
                    // permission, so without it they go through the settings screen first and
                    // resume in onActivityResult.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                }
                case MENU_NOTIFICATION_SOUND: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                }
                case MENU_ALARM_SOUND: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, index);
                        }
                    }
                    break;
                }
                case MENU_SHARE: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                // The share text comes from getNowPlayingText, with the app name
                                // text as fallback when it is empty.
                                String annotation = getNowPlayingText(item2);
                                if (annotation.length() == 0) {
                                    String appTitle = AppUtils.getAppName(this, shareFallbackId);
                                    String general = getString(R.string.listening_to, appTitle);
                                    annotation = general;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, annotation);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case MENU_INFO: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // The fetch itself starts in onPrepareDialog for DIALOG_GETTING_INFO,
                            // which reads trackInfoItem.
                            trackInfoItem = track;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                }
                case MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem item3 = playlist.getItem(index);
                        // Only remote tracks that are not live streams can be downloaded.
                        if ((item3 != null) && (item3.isRemote() && !item3.type.isLiveStream())) {
                            // The PendingIntent plays this list at the chosen index and goes to
                            // the cache service along with the download. A bound service takes it
                            // directly; without one, the cache service is started with a DOWNLOAD
                            // intent that carries the same URI, autoplay flag and intent as
                            // extras.
                            int requestCode = RequestCodes.next();
                            PendingIntent autoPlayIntent = buildPlayPendingIntent(this,
                                    playlist, index, item3.title, requestCode);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(
                                            item3.uri, false, true,
                                            autoPlayIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev5592.app509392.extra.FROM_URI",
                                            item3.uri);
                                    intent.putExtra(
                                            "com.mivorio.dev5592.app509392.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast",
                                        "Play",
                                        "Podcast33027");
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
                case MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item4 = playlist.getItem(index);
                        if ((item4 != null) && (item4.isRemote() && !item4.type.isLiveStream())) {
                            // Same bound-versus-intent split as download and play, but with
                            // autoplay false and no play intent.
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev5592.app509392.extra.FROM_URI",
                                        item4.uri);
                                intent.putExtra(
                                        "com.mivorio.dev5592.app509392.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            } else {
                                audioCacheService.startDownload(item4.uri, false);
                            }
                        }
                    }
                    break;
                }
                case MENU_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item5 = playlist.getItem(index);
                        if (item5 != null) {
                            audioCacheService.cancelDownload(item5.uri);
                        }
                    }
                    break;
                }
                // Plain play and stream both go through startTrackPlayback for the chosen index.
                case MENU_PLAY:
                case MENU_PLAY_STREAM: {
                    startTrackPlayback(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast",
                            "Play",
                            "Podcast33027");
                    break;
                }
                case MENU_PAUSE: {
                    // Pause and stop act only on the track that is current in the list the service
                    // is playing; the service is switched to player type 2 and activated before
                    // the intent is sent.
                    if ((audioService != null)
                            && ((playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                            .isCurrentIndex(index)))) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case MENU_STOP: {
                    if ((audioService != null)
                            && ((playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                            .isCurrentIndex(index)))) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // For the service's current track, rewind seeks the player to 0 and resets its
                // stored progress; for any other track only the stored progress is reset, which
                // needs the cache service. The list is redrawn only when one of these changes
                // happened.
                case MENU_REWIND: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean flag = false;
                        boolean playingCurrentList = playlist
                                .isSamePlaylist(audioService.getPlaylist());
                        if (playingCurrentList && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            flag = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            flag = true;
                        }
                        if (flag) {
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MENU_FLUSH: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Deletion goes to the bound cache service directly, or else through a
                            // DELETE intent that starts the service.
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev5592.app509392.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev5592.app509392.extra.FROM_URI",
                                        track.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteFile(track.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the pending request and explains the need for write-settings permission. The positive
     * button opens the system screen for this package, and the result comes back in
     * onActivityResult under REQUEST_WRITE_SETTINGS; any other answer drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String explanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(explanation, onClickListener, onCancelListener);
    }

    /**
     * Sets up the list view, restores dialog and menu state from the bundle, reads the autoplay
     * index from the launch intent, then either starts a playlist load or builds the list from
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
        setToolbarTitle(R.string.Podcast33027_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareFallbackId == -1) {
            shareFallbackId = AppUtils.getAppNameResId(this);
        }

        // A restored in-progress info fetch (a non-null GettingTrackInfo item) counts as pending,
        // just like an open info dialog.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // Launching never asks for play-from-start; only an explicit AutoPlayTrack extra
        // autoplays.
        pendingPlayFromStart = false;

        // While the manager is not already loading, an expandable list is requested from the saved
        // file, with a one-day maximum age normally and 0 when track info is being restored. A
        // non-expandable list is built directly from the resource arrays and shown at once.
        if (!Podcast33027_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast33027_track_types, R.array.Podcast33027_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? MS_DAY : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast33027/podcast_playlist_30";
                builder = builder.addTracks(this,
                        R.array.Podcast33027_track_files, R.array.Podcast33027_track_titles, R.array.Podcast33027_track_descriptions,
                        R.array.Podcast33027_track_types);
                builder.type = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast33027_Episode";

                playlist = builder.build();

                refreshList();
            }
        } else {
            // A load is already running, so its broadcast will deliver the list; a fresh start
            // only recomputes the flags, and a running expansion gets its animation back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev5592.app509392.R.array.Podcast33027_track_types,
                        com.mivorio.dev5592.app509392.R.array.Podcast33027_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast33027_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ViewGroup adHolder = (ViewGroup) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, (LinearLayout) adHolder);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Stores the display rotation at creation time.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per id and kept until removeDialog; their contents are
     * filled in onPrepareDialog on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case DIALOG_INFORMATION: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder
                        = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Both closing paths clear the flag, so the dialog is not shown
                                // again after recreation.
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
            case DIALOG_GETTING_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops a running fetch and forgets
                                // the item, so onCreate will not treat it as pending.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_INFO);
                                }
                            }

                        });
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    /**
     * Shows share as an always-visible action when enabled and removes it otherwise. The refresh
     * item is kept only for expandable lists, and a deferred refresh animation is started once the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu
                    .findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ViewGroup adHolder = (ViewGroup) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, (LinearLayout) adHolder);
    }

    /**
     * Cancels a running info fetch so its callback does not reach this destroyed screen.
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

    /**
     * Toolbar actions. Refresh saves the scroll position and re-expands the list. The shuffle
     * cases leave handled false, so those items are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast",
                        "Refresh",
                        "Podcast33027");
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Opens the episode screen for the current track only when the service plays this
                // list and an index is set; the same test controls the item's visibility in
                // onPrepareOptionsMenu.
                boolean gotCurrent = false;
                if (playlist != null && audioService != null) {
                    boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (playingCurrentList && currentTrack != -1) {
                        gotCurrent = true;
                        Intent intent = new Intent(this, Podcast33027_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast33027_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                    }
                }
                if (!gotCurrent) {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String message = "";
                // Share text prefers the service's now-playing text plus the current item's URI,
                // skipping the text when it equals the no_track string. Without a service track it
                // uses the playlist's current item, and when all of these are empty it falls back
                // to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle
                            .equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    message = getNowPlayingText(item2);
                }
                if (message.length() == 0) {
                    String appTitle = AppUtils.getAppName(this, shareFallbackId);
                    message = getString(R.string.listening_to, appTitle);
                }
                Intent prepareIntent = new Intent(Intent.ACTION_SEND);
                prepareIntent.setType("text/plain");
                prepareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(prepareIntent);
                handled = true;
                break;
            }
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
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this,
                        PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Opens the episode screen for the tapped row after AdLoader's interstitial step. The playlist
     * goes through the manager's static current playlist and only the index goes in the intent.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast33027_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast33027_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this,
                    intent));
        }
    }

    /**
     * Builds the per-track menu from the item's cache state and the player state. Every entry uses
     * itemIndex as its item id for onContextItemSelected. Without a cache service, only the share
     * and track info entries are added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean isPlayingThisList;
                // Remote tracks not yet stored get download, stream, pause, stop and rewind
                // entries built from the cache state and the service state.
                if (item != null
                        && item.isRemote()
                        && !item.isLocalFile()
                        && !audioCacheService.isStored(item.uri)) {
                    if (downloadAndPlayEnabled) {
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService
                                    .getStatus(item.uri);
                            // Download is offered unless the track is queued, downloading,
                            // downloaded or playing; download-and-play is also left out while
                            // streaming. For example, a STREAMING track gets only plain download,
                            // and a NONE track gets both.
                            canDownload = (state != CacheItem.CacheState.QUEUED
                                    && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED
                                    && state != CacheItem.CacheState.PLAYING);
                        }
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_DOWNLOAD_AND_PLAY,
                                        itemIndex,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_DOWNLOAD,
                                    itemIndex,
                                    0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    boolean isDownloading = false;
                    if (audioCacheService != null) {
                        // Cancel is offered only while the cache reports DOWNLOADING.
                        isDownloading = (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);
                    }
                    if (isDownloading) {
                        menu.add(MENU_CANCEL_DOWNLOAD,
                                itemIndex,
                                0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                        // Stream is offered unless the track is streaming, downloading, downloaded
                        // or playing.
                        canStream = (state != CacheItem.CacheState.STREAMING
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING);
                    }
                    if (canStream) {
                        menu.add(MENU_PLAY_STREAM, itemIndex, 0,
                                R.string.audio_context_menu_stream);
                    }
                    isPlayingThisList = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex);
                    // Pause needs the service to be playing this exact row; stop also covers
                    // paused, and rewind then needs a position above 0.
                    if (isPlayingThisList && audioService.isPlaying()) {
                        menu.add(MENU_PAUSE,
                                itemIndex,
                                0,
                                R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisList && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_STOP,
                                itemIndex,
                                0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(MENU_REWIND,
                                    itemIndex,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_REWIND,
                                itemIndex,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    isPlayingThisList = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex);
                    AudioService.PlaybackState playbackState = playlist.state;
                    // Play is offered for any row that is not the current one, or when the current
                    // row is not in the Playing state.
                    if (!isPlayingThisList
                            || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_PLAY, itemIndex, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisList) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_PAUSE,
                                    itemIndex,
                                    0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_STOP,
                                    itemIndex,
                                    0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(MENU_REWIND,
                                    itemIndex,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_REWIND,
                                itemIndex,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for tracks the cache reports as stored.
                    if (item != null
                            && audioCacheService
                            .isStored(item.uri)) {
                        menu.add(MENU_FLUSH, itemIndex, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, itemIndex, 0,
                        R.string.audio_context_menu_share);
            }
            menu.add(MENU_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For the information dialog, each section hides its heading, divider and text when its value
     * is null or empty. For the progress dialog, it starts the info fetch that fits the track
     * type.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_INFORMATION: {
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        String title = (trackInfoTitle == null || trackInfoTitle.length() == 0)
                                ? getString(R.string.track_has_no_title)
                                : trackInfoTitle;
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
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

                    View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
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

                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling at once would use the old content height.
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
                break;
            }
            case DIALOG_GETTING_INFO: {
                if (trackInfoItem != null) {
                    // Live streams fetch stream info only when isNewBadHtml allows it; otherwise
                    // the empty info result is shown at once.
                    if (trackInfoItem.type.isLiveStream()) {
                        if (isNewBadHtml(trackInfoItem.uri)) {
                            // The item is copied into a final local because the field is cleared
                            // in onTrackInfoLoaded and may change before the callback runs.
                            final AudioItem trackInfoItemForCallback = trackInfoItem;
                            StreamInfoTask.DownloadCallback infoCallback = new StreamInfoTask.DownloadCallback() {
                                @Override
                                public void onDownloaded(ShoutcastInfo info) {
                                    onTrackInfoLoaded(trackInfoItemForCallback, info);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
                            trackInfoTask = streamInfoTask;
                            String url = trackInfoItem.uri;
                            streamInfoTask.execute(url);
                        } else {
                            onTrackInfoLoaded(trackInfoItem, ShoutcastInfo.empty());
                        }
                    } else {
                        final AudioItem trackInfoItemForCallback = trackInfoItem;
                        TrackInfoListener infoCallback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                new Podcast33027$16(Podcast33027.this, trackInfoItemForCallback).onTrackInfo(info);
                            }
                        };
                        // Asset tracks are opened from the app's assets, prefixed with the
                        // playlist folder when there is one. An IOException clears the fetch and
                        // posts removal of the progress dialog instead.
                        if (trackInfoItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                AssetFileDescriptor fd;
                                String file = trackInfoItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    file = folder + "/" + file;
                                }
                                fd = getAssets().openFd(file);
                                assetInfoTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other track is read from its URI by the remote info task.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoCallback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(trackInfoItem.uri);
                        }
                    }
                } else {
                    // With no item to fetch, removal is posted so it runs after showDialog has
                    // finished with this dialog.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
            }
            default: {
                break;
            }
        }
    }

    /**
     * Shows go-to-current-track only while the service plays this list and it has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (playingCurrentList && currentTrack != -1) {
                    visible = true;
                }
            }
            gotoCurrent.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the sound using the stored item index when the first result is granted; the pending
     * request is cleared whatever the result, and unknown codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Expandable lists are refreshed on return: an EXPANDED status re-runs the expansion, SAVED
     * reloads the file with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus
                = Podcast33027_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(MS_DAY);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is saved and onCreate reads 0.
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
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds the audio service, starts and binds the cache service and
     * registers the four receivers. The started and bound flags stop a second bind while one is
     * already requested.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;

            // The audio service is only bound here; it is started later when a play intent is sent
            // in startTrackPlayback.
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev5592.app509392.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

            bindService(serviceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;

            // The cache service is started as well as bound, so it keeps running past the unbind
            // in onStop. BIND_IMPORTANT raises its priority while this screen is bound.
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev5592.app509392.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);

            bindService(serviceIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast33027_cache.dat");
        }
        // All receivers use LocalBroadcastManager, so they only get broadcasts sent inside this
        // app's process.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev5592.app509392.Podcast33027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast33027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast33027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast33027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast33027.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart. An expandable list is saved first, unless the manager is already saving or
     * expanding.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast33027_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        // The adapter loses its cache source before the service reference is cleared, so rows stop
        // reading from it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }

        // The save request is made while audioCacheService still holds the bound service, before
        // the unbind below sets it to null.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on next use, and the refresh animation is stopped along
        // with its deferred start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int hexColor, int hexDarkColor) {
        // -1 means no color was extracted, so the previous color is kept.
        if (hexColor != -1) {
            toolbarColor = hexColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that makes cache entries agree with the files on disk and with the player.
     * It copies both service references into locals at the start, so onStop clearing the fields
     * does not affect a running pass. It checks isCancelled on every item and returns whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            final AudioCacheService audioCacheService = Podcast33027.this.audioCacheService;
            final AudioService audioService = Podcast33027.this.audioService;
            boolean modified = false;
            if (playlist != null && audioCacheService != null) {
                boolean havePersonalFolder = StorageUtils.isStorageAvailable();
                boolean canDownloadForPlayback = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = playingThisList ? audioService
                            .getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            // Compares each item with the service's current item, or with the
                            // empty item when the service plays another list, so no row counts as
                            // playing then.
                            boolean thisPlayingNow = (item.isSameAs(currentItem));
                            if (audioCacheService.isCached(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                // A persistent entry whose file is gone, or whose storage is
                                // unavailable, loses persistence. A non-persistent DOWNLOADED
                                // entry becomes persistent when its file exists, and is reset to
                                // NONE when it does not. For example, DOWNLOADED with an existing
                                // "a.mp3" becomes persistent.
                                if (cacheItem.persistent) {
                                    boolean fileExists = false;
                                    if (havePersonalFolder) {
                                        fileExists = (audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && (new File(audioCacheService
                                                        .getFilePath(cacheItem.fileName)).exists()));
                                    }
                                    if (!fileExists) {
                                        audioCacheService.setPersistent(fromUri, false);
                                        modified = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (havePersonalFolder) {
                                            fileExists = (audioCacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && (new File(audioCacheService
                                                    .getFilePath(cacheItem.fileName)).exists()));
                                        }
                                        if (fileExists) {
                                            audioCacheService.setPersistent(fromUri, true);
                                        } else {
                                            audioCacheService.setStatus(fromUri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote, non-live tracks start downloading when auto
                                // download is enabled. PLAYING or STREAMING marks on anything but
                                // the service's current item become STOPPED.
                                if (canDownloadForPlayback && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisList || !thisPlayingNow) {
                                        audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current item takes STREAMING or PLAYING while playing, PAUSED
                            // while paused, and keeps its state otherwise.
                            if (playingThisList && thisPlayingNow) {
                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (newState != CacheItem.CacheState.NONE) {
                                    audioCacheService.setStatus(fromUri, newState);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; play states are left as
                    // they are.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (audioCacheService.isCached(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.persistent) {
                                    boolean fileExists = false;
                                    if (havePersonalFolder) {
                                        fileExists = (audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && (new File(audioCacheService
                                                .getFilePath(cacheItem.fileName)).exists()));
                                    }
                                    if (!fileExists) {
                                        audioCacheService.setPersistent(fromUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (havePersonalFolder) {
                                        fileExists = (audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && (new File(audioCacheService
                                                .getFilePath(cacheItem.fileName)).exists()));
                                    }
                                    if (fileExists) {
                                        audioCacheService.setPersistent(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }

            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            boolean modified = (Boolean) result;
            if (!isCancelled() && modified && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts: status changes redraw the list, a deletion of a track in
     * this list shows a toast, and a reload of either cache file restarts the sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(action)) {
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED"
                    .equals(action)
                    || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED"
                    .equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null
                        && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast33027.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED"
                    .equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                if (filename != null) {
                    // Both the shared cache file and this screen's own file trigger a new sync and
                    // a redraw.
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast33027_cache.dat")) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED"
                    .equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR"
                    .equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                // Only non-empty error messages are shown.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast33027.this, errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives player broadcasts; every one of them is ignored unless the service is playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily, its maximum is set from the service duration,
                // and the position extra (default 0) sets both the bar and the time text.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Player errors replace the status line rather than showing a toast.
                    setStatusText(errorMessage);
                }
            }
        }
    }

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
     * Receives playlist manager broadcasts and installs each loaded or expanded list as the shown
     * playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.Podcast33027.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean playingCurrentList = true;
                // Evaluates as "no service, or the service has a different non-null list"; a
                // service whose playlist is null still counts as playing this list. For example,
                // with a bound service and no service playlist the flag stays true.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingCurrentList = false;
                }
                // A loaded list takes the saved repeat mode and the shuffle mode from
                // getShuffleMode, whatever was stored with it.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast33027_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The adopted list is aligned with the service, shown, and saved back to the
                    // file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    savePlaylistToFile();

                    // The service gets the new instance only when it was already playing this
                    // list, so a different list in the service is left alone.
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app509392.Podcast33027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager reports that no list was loaded, the list is rebuilt from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app509392.Podcast33027.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as for a loaded list, but without a save here, since
                // expandPlaylist asks the manager to save after expanding.
                boolean playingCurrentList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingCurrentList = false;
                }
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast33027_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshList();

                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The refresh animation stops even when the manager gives no list.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev5592.app509392.Podcast33027.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.Podcast33027.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The status extra is parsed as a PlaylistStatus name, so an unknown name
                    // makes valueOf throw IllegalArgumentException; only ERROR_EXPANDING has any
                    // effect.
                    switch (PlaylistStatus.valueOf(statusCode)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
