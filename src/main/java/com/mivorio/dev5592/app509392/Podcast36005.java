/*
 * Shows a podcast episode list in a RecyclerView and lets the user play, download, share, inspect
 * or set tracks as ringtones, handing the real work to services through intents and bindings. The
 * activity binds to AudioService for playback and to AudioCacheService for downloads and per-track
 * progress. It asks Podcast36005_PlaylistManager to load, expand or save the playlist JSON,
 * passing playlists back and forth through that manager's static setLoadedPlaylist and
 * getLoadedPlaylist. Service results return as local broadcasts to four inner receivers that
 * onStart registers and onStop unregisters, and a CacheSyncTask reconciles cache entries whenever
 * the cache service connects or reloads. Ringtone actions keep a pending type and track index in
 * fields across the write-settings screen and the storage permission prompt, and track details are
 * fetched by background tasks into fields that survive recreation through the saved instance
 * state.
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
 * Implements the view click listener for its transport buttons and the adapter's item-click and
 * context-menu callbacks, so PlaylistAdapter calls straight back into onItemClick and
 * onCreateItemContextMenu with a row index.
 */
public class Podcast36005 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Extra keys shared with AudioService intents: createPlayIntent, onClick, onStart and
     * playTrackAt write them, and AudioServiceReceiver reads the player type back from state
     * broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev5592.app509392.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev5592.app509392.extra.PLAYER_TYPE";
    private static final String EXTRA_TITLE = "com.mivorio.dev5592.app509392.extra.TITLE";
    private static final String EXTRA_SEEK_TO = "com.mivorio.dev5592.app509392.extra.SEEK_TO";

    /**
     * Ids for the managed dialogs. showDialog with DIALOG_GET_TRACK_INFO shows a spinner while
     * onPrepareDialog starts a metadata task, and DIALOG_TRACK_INFO then shows the collected
     * fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Each value serves as both the kind of sound stored in permissionRequestType and the request
     * code given to ActivityCompat.requestPermissions, so onRequestPermissionsResult can map the
     * code straight back to a RingtoneManager type.
     */
    private static final int RINGTONE_PERMISSION = 1;
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it so it can
     * resume the ringtone assignment that was waiting on that permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry under one of these groups
     * with the track index as the item id, and onContextItemSelected switches on the group and
     * reads the index back from getItemId.
     */
    private static final int ID_GROUP_AUDIO_FILE_SET_AS_RINGTONE   = 1;
    private static final int ID_GROUP_AUDIO_FILE_SET_AS_NOTIFICATION   = 2;
    private static final int ID_GROUP_AUDIO_FILE_SET_AS_ALARM   = 3;
    private static final int ID_GROUP_AUDIO_FILE_SHARE   = 4;
    private static final int ID_GROUP_AUDIO_FILE_PROPERTIES   = 6;

    /**
     * Download and playback groups share the same id space as the groups above, so their values
     * must stay distinct from them for the switch in onContextItemSelected to pick the right
     * branch.
     */
    private static final int ID_GROUP_AUDIO_FILE_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_GROUP_AUDIO_FILE_DOWNLOAD = 12;
    private static final int ID_GROUP_AUDIO_FILE_CANCEL_DOWNLOAD = 13;
    private static final int ID_GROUP_AUDIO_FILE_STREAM = 14;
    private static final int ID_GROUP_AUDIO_FILE_PLAY = 15;
    private static final int ID_GROUP_AUDIO_FILE_PAUSE = 16;
    private static final int ID_GROUP_AUDIO_FILE_STOP = 17;
    private static final int ID_GROUP_AUDIO_FILE_REWIND = 18;
    private static final int ID_GROUP_AUDIO_FILE_DELETE = 19;

    /**
     * Static, so every instance of this activity shares it; when false, onCreateItemContextMenu
     * leaves out the download and download-and-play entries for remote tracks.
     */
    private static boolean downloadOptionsEnabled = true;

    /**
     * Shared by all instances and used only by isParentReachable, which asks it about this
     * activity with the string "material".
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Last text passed to setStatusText; it is saved under "StatusText" and, when present,
     * reapplied in onCreate so an error message survives rotation.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track info dialog is open. Both dialog exits clear it, it is saved and
     * restored with the instance state, and in onCreate it makes the playlist load use a maximum
     * age of zero.
     */
    boolean showingTrackInfo;

    /**
     * Item whose details are being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO)
     * because onPrepareDialog reads it there, and it is parcelled into the bundle so a recreated
     * activity restarts the fetch; showTrackInfo, the progress dialog's cancel and onDestroy clear
     * it.
     */
    AudioItem pendingTrackItem;
    /**
     * The trackInfo strings hold what the info dialog shows. applyTrackInfo fills them,
     * onPrepareDialog hides any section whose string is null or empty, and onSaveInstanceState and
     * onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view. It is read in onSaveInstanceState only while
     * the dialog is showing, posted back in onPrepareDialog after layout, and reset to 0 whenever
     * fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The running metadata task; holding it lets the progress dialog's cancel and onDestroy call
     * cancel(true) on it.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URI compared by isNewHtml: when a live stream's URI equals this value,
     * onPrepareDialog skips the network fetch and shows empty stream info. Being volatile, a write
     * is visible across threads; it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * Pending ringtone request, with -1 meaning none. Both request helpers set these before any
     * prompt so the choice survives the trip to the settings screen or the permission dialog, and
     * every result, denial or cancel path resets them to -1.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * refreshInProgress records a progress request made before that item existed, so the menu can
     * expand it once it is built.
     */
    private boolean needRefreshAction;
    private boolean refreshInProgress;
    /**
     * True when the playlist comes from the manager service through load, expand and save; false
     * when onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When set and no specific track is requested, refreshList or the audio service connection
     * plays track 0 and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * At most one sync runs: startCacheSync cancels any previous task before creating a new one,
     * and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The playlist on screen. It is replaced by the manager's loaded list on PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED, and by the service's own instance when AudioConnection finds the service
     * holding the same playlist.
     */
    private Playlist playlist;
    private CacheSource currentItem;
    /**
     * Non-null only when the refresh item is in the menu; otherwise showRefreshProgress and
     * hideRefreshProgress fall back to the refreshInProgress flag.
     */
    private MenuItem refreshMenuItem;

    /**
     * -1 until onCreate resolves it with AppUtils.getAppNameResId; share paths pass it to
     * AppUtils.getAppName to build fallback text when nothing better is available.
     */
    int defaultIconRes = -1;
    /**
     * Taken from the toolbar swatch; a swatch colour of -1 leaves the previous value in place.
     */
    private int accentColor;

    /**
     * Refreshed from PodcastPreferences on every onStart; the intents this activity sends carry
     * the player type 2 regardless of it.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * All four receivers are registered on this manager in onStart and unregistered in onStop;
     * each receiver field is null-checked so it is registered at most once per start.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Views found lazily on first use. onStop drops titleView and seekBar, and playTrackAt drops
     * titleView, so the next use looks them up again.
     */
    private TextView titleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * One Toast reused by setRepeatMode, so repeated taps replace its text instead of queueing a
     * new toast each time.
     */
    private Toast toast = null;

    private int lastSeekPosition = -536870913;
    private int lastDisplayedPosition = -536870913;
    /**
     * serviceStartRequested stops onStart and playTrackAt from issuing a second bindService before
     * the connection callback sets serviceBound; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Same guard for the cache service: audioCacheStarted is set when onStart starts and binds it
     * and is reset in onStop alongside audioCacheBound.
     */
    private boolean audioCacheStarted;
    /**
     * Feature switches read by the context menu. With these initial values the ringtone,
     * notification and alarm groups do nothing when chosen, while share entries are added and
     * handled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flipped by blinkTask on each run so the time view alternates between visible and invisible.
     */
    private boolean titleVisible = false;
    /**
     * Obtained from the binder in AudioConnection and nulled in onDestroy, so nearly every action
     * checks it first and does nothing when the service is not connected.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and nulled in onStop after unbinding; actions that find
     * it null fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;

    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; task callbacks use it to change dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation;
     * -1 means none. Whichever of refreshList and AudioConnection first has both a playlist and
     * the service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Wraps the play intent in a service PendingIntent. Callers pass a fresh RequestCodes.next()
     * value so each download-and-play request gets its own PendingIntent, since intents differing
     * only in extras would otherwise resolve to the same one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent addressed to AudioService carrying the track index, player type 2, the
     * playlist id when a playlist is given, the manager's key prefix and a non-empty title. It
     * also nests a PendingIntent for the manager's load action on the same JSON file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, 2);
        if (playlist != null)
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", Podcast36005_PlaylistManager.getKeyPrefix());
        if (title != null && !title.isEmpty())
            intent.putExtra(EXTRA_TITLE, title);
        Intent loadIntent = Podcast36005_PlaylistManager.createLoadIntent(context, "Podcast36005_playlist.json");
        // The nested load intent gets its own request code so it is not confused with any other
        // PendingIntent this activity creates for the manager.
        PendingIntent pi = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", pi);
        return intent;
    }

    /**
     * Produces "podcast_event" by lowercasing "Podcast" and appending "_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * The mode setRepeatMode stored under REPEAT_MODE, or OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatModeDefault() {
        return getStoredRepeatMode();
    }

    /**
     * Builds share text from an item's title, album, artist and date. For title "Ep 1", album
     * "Show", artist "Ann" and a date, details become "Ep 1 (Show, Ann, <formatted date>) <uri>";
     * with only a title, "Ep 1 <uri>"; with no title but a URI, just the URI. The result is the
     * listening_to string formatted with those details.
     */
    private String buildShareText(AudioItem item) {
        String details = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.date;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            // The parenthesis is added only when at least one of album, artist or date is
            // non-empty, and the parts inside are joined with ", " in album, artist, date order,
            // with no leading comma for whichever comes first.
            if (haveAlbum || haveArtist || haveYear) {
                details += title + " (";
                if (haveAlbum) {
                    details += album;
                    if (haveArtist)
                        details += ", " + artist;
                    if (haveYear) {
                        // The date string goes through DateParser.parse and is rendered with
                        // DateUtils using an abbreviated month and the date only.
                        Date pubDate = DateParser.parse(year);
                        details += ", " + DateUtils
                                .formatDateTime(this, pubDate.getTime(),
                                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                } else {
                    if (haveArtist) {
                        details += artist;
                        if (haveYear) {
                            Date pubDate = DateParser.parse(year);
                            details += ", " + DateUtils
                                    .formatDateTime(this, pubDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (haveYear) {
                            Date pubDate = DateParser.parse(year);
                            details += DateUtils
                                    .formatDateTime(this, pubDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                }
                details += ")";
            } else {
                details = title;
            }
            // Every path into this block that has a title leaves details non-empty, so the URI is
            // always separated from the text by one space.
            if (details.length() > 0) {
                details = details + " ";
            }
            details += item.uri;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            details = item.uri;
        }
        return getString(R.string.listening_to, details);
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; setAsRingtone checks it before doing
     * anything else.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if the permission is now held and a request is
        // still pending, the flow continues to the storage permission step; otherwise the pending
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionTrackIndex != -1)
                    requestStorageAndSetRingtone(permissionRequestType, permissionTrackIndex);
            } else {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }
        // The superclass still receives every result, including this one, so base-class request
        // codes keep working.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the service this playlist before sending PLAY, so the index in the intent
            // refers to this list; it uses the playlist's current index, or 0 with no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, index);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast36005");
                }
            } else if (id == R.id.pause) {
                // Pause and stop go through startService with the service's own action strings, so
                // they act on whatever the service is playing, even if it is another playlist.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it moves the track itself; otherwise only
                // the local playlist cursor moves and the list is redrawn to show the new current
                // row.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode comes from getShuffleMode, which prefers the playlist, then the
                // service, then SEQUENTIAL. The toggled mode is written only to the playlist, not
                // to the service or to preferences.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
                } else {
                    if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
                // the starting mode comes from the value stored in preferences, and setRepeatMode
                // shows the matching toast.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatModeDefault();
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
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36005_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; -1 marks an item that did not come from this
        // activity's per-track menu, so it goes straight to the superclass.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            // The ringtone, notification and alarm groups act only when their switch is on. Where
            // Settings.System.canWrite is false, the user is first sent to the system settings
            // screen, and onActivityResult resumes the request from there.
            case ID_GROUP_AUDIO_FILE_SET_AS_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(RINGTONE_PERMISSION, index);
                    } else {
                        requestWriteSettingsAndSet(RINGTONE_PERMISSION, index);
                    }
                }
                break;
            case ID_GROUP_AUDIO_FILE_SET_AS_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(NOTIFICATION_PERMISSION, index);
                    } else {
                        requestWriteSettingsAndSet(NOTIFICATION_PERMISSION, index);
                    }
                }
                break;
            case ID_GROUP_AUDIO_FILE_SET_AS_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(ALARM_PERMISSION, index);
                    } else {
                        requestWriteSettingsAndSet(ALARM_PERMISSION, index);
                    }
                }
                break;
            case ID_GROUP_AUDIO_FILE_SHARE:
                // Sharing needs both a playlist and a valid item, and a toast explains which one
                // is missing. An empty message would be replaced by listening_to formatted with
                // the app name.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String message = buildShareText(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, defaultIconRes));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Only the item is remembered here; onPrepareDialog for DIALOG_GET_TRACK_INFO reads
            // pendingTrackItem and starts the task that fetches its details.
            case ID_GROUP_AUDIO_FILE_PROPERTIES: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            // Download-and-play applies only to remote, non-live items, and do/while(false) gives
            // the checks a block to break out of. The PendingIntent plays this index once the
            // download completes; it goes to the bound cache service directly, or to a started
            // service through the DOWNLOAD intent with AUTOPLAY set to true.
            case ID_GROUP_AUDIO_FILE_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    do {
                        if (selectedItem == null || !selectedItem.isRemote() || selectedItem.type.isLiveStream())
                            break;
                        int startId = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index,
                                selectedItem.title, startId);
                        if (pendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        if (audioCacheService != null) {
                            audioCacheService
                                    .downloadFile(selectedItem.uri, false, true,
                                            pendingIntent);
                        } else {
                            Intent intent2 = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", selectedItem.uri);
                            intent2.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                            intent2.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent2);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast36005");
                    } while (false);
                }
                break;
            }
            // Same eligibility as download-and-play, but no play intent is attached: the
            // started-service path sets AUTOPLAY to false and the bound path calls startDownload.
            case ID_GROUP_AUDIO_FILE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    do {
                        if (selectedItem == null || !selectedItem.isRemote() || selectedItem.type.isLiveStream())
                            break;
                        if (audioCacheService == null) {
                            Intent intent2 = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", selectedItem.uri);
                            intent2.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                            startService(intent2);
                        } else {
                            audioCacheService.startDownload(selectedItem.uri, false);
                        }
                    } while (false);
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback for this
            // action.
            case ID_GROUP_AUDIO_FILE_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // If the chosen row is the service's current track in this same playlist, the service
            // seeks to 0 and the cached progress is cleared. Otherwise only the cached progress is
            // reset, which needs the cache service. The list is redrawn only when one of these
            // happened.
            case ID_GROUP_AUDIO_FILE_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deleting goes through the bound service when connected, otherwise through a DELETE
            // intent that starts AudioCacheService with the item's URI.
            case ID_GROUP_AUDIO_FILE_DELETE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent intent2 = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", selectedItem.uri);
                            startService(intent2);
                        } else {
                            audioCacheService.deleteFile(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            // Pause and stop from the menu act only when the chosen row is the service's current
            // track in the same playlist; the service is marked active before the intent is sent.
            case ID_GROUP_AUDIO_FILE_PAUSE:
                if (audioService != null) {
                    boolean isPlayingSelected = false;
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        isPlayingSelected = true;
                    if (isPlayingSelected) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent2 = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent2);
                    }
                }
                break;
            case ID_GROUP_AUDIO_FILE_STOP:
                if (audioService != null) {
                    boolean isPlayingSelected = false;
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        isPlayingSelected = true;
                    if (isPlayingSelected) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent2 = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent2);
                    }
                }
                break;
            // Stream and play both start playback through playTrackAt, which also passes any saved
            // resume position.
            case ID_GROUP_AUDIO_FILE_STREAM:
            case ID_GROUP_AUDIO_FILE_PLAY:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast36005");
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true so the menu event is consumed here.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the list view and layout manager exist before state is restored and
        // before the playlist is built, because refreshList and restoreListPosition use them.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast36005_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultIconRes == -1)
            defaultIconRes = AppUtils.getAppNameResId(this);
        // State from a previous instance is restored first; a non-null pendingTrackItem means a
        // metadata fetch was under way, and that affects the playlist load age below.
        boolean haveSavedState = savedInstanceState != null;
        boolean showPendingTrack = false;
        if (haveSavedState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showPendingTrack = true;
            }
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
            refreshInProgress =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play request is read only on first creation, so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        boolean loaderActive = false;
        // If the manager is already loading, no second load is started. On a fresh start
        // expandability is still computed, and the refresh spinner is shown when the manager is
        // expanding.
        if (Podcast36005_PlaylistManager.isLoading(this)) {
            loaderActive = true;
        }
        if (loaderActive) {
            if (!haveSavedState) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast36005_track_types,
                                R.array.Podcast36005_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast36005_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        } else {
            // Expandable playlists are loaded through the manager with a maximum age of 86400000
            // ms, which is 24 hours, or 0 while the track info dialog is showing or being fetched.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Podcast36005_track_types,
                            R.array.Podcast36005_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean skipUi = showingTrackInfo || showPendingTrack;
                loadPlaylist(skipUi ? 0L : 86400000L);
            } else {
                // A fixed playlist is built straight from the four resource arrays, with the same
                // id, type and detail activity that expandPlaylist gives its builder, and shown at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast36005/podcast_playlist_21";
                builder = builder.addTracks(this,
                        R.array.Podcast36005_track_files,
                        R.array.Podcast36005_track_titles,
                        R.array.Podcast36005_track_descriptions,
                        R.array.Podcast36005_track_types);
                builder.type = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast36005_Episode";
                playlist = builder.build();
                refreshList();
            }
        }

        // since we are playing audio, ensure appropriate stream instead of ringtone
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display's rotation is stored in displayRotation when the display is
        // available.
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its child views. Both the OK button and cancel clear
            // showingTrackInfo, so a later restore does not reopen the dialog.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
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
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the spinner stops the task and clears the pending item, then removes
                // the dialog so the next showDialog builds a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share entry is removed when showShareAction is false; otherwise it is forced into
        // the action bar with the share icon.
        boolean shareVisible = false;
        if (showShareAction) {
            shareVisible = true;
        } else {
            menu.removeItem(R.id.share);
        }

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }


        // The refresh item is kept only when needRefreshAction is set. If progress was requested
        // before the menu existed, refreshInProgress makes it expand now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the superclass's three-argument variant, which builds the
        // rest of the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the task and dropping the item and service here keeps a late callback from
        // reaching a destroyed activity's fields.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Share prefers the service's now-playing text plus its current URI, then the
            // playlist's current item through buildShareText, and finally listening_to with the
            // app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (message.length() > 0)
                            message += " ";
                        message += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    message = buildShareText(current);
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, defaultIconRes));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The list position is saved before expanding so refreshList can scroll back to it
            // when PLAYLIST_EXPANDED delivers the new list.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast36005");
                handled = true;
                break;
            // Menu repeat choices go through setRepeatMode with no message, so no toast appears.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle menu items leave handled false, so onOptionsItemSelected also passes them to
            // the superclass.
            case R.id.shuffle_mode_off:
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Opens the episode screen only when the service holds this same playlist and the
            // playlist has a current index; the playlist is handed over through the manager's
            // static setLoadedPlaylist.
            case R.id.goto_current_track: {
                boolean okToGo = false;
                int trackIndex = -1;
                if (playlist != null && audioService != null) {
                    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                    if (isPlaylist && trackIndex != -1) {
                        okToGo = true;
                    }
                }
                if (okToGo) {
                    Intent intent = new Intent(this, Podcast36005_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast36005_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent);
                    handled = true;
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is written to preferences on every pause, so restoreListPosition can
        // scroll back to it after the list is rebuilt.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog call, so the info dialog is refilled from the current fields
        // each time it appears, including after recreation.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing or empty title shows track_has_no_title; the other sections
                        // are hidden entirely when their string is null or empty.
                        String value = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        tv.setText(value);
                    }

                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description text is laid
                            // out; scrolling before layout would have no content height to scroll.
                            ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                final ScrollView scrollView = sv;
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem audioItem = pendingTrackItem;
                // With no item to fetch, for example when the activity was recreated after the
                // fetch finished, the spinner is removed in a posted runnable, so removal happens
                // after this prepare call returns.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }
                // Live streams get a StreamInfoTask only when their URI is new by isNewHtml; a URI
                // equal to lastBadHtml shows empty stream info straight away.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        StreamInfoTask.DownloadCallback callback = new StreamInfoTask.DownloadCallback() {
                            @Override
                            public void onDownloaded(ShoutcastInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingTask = streamTask;
                        streamTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    // The listener forwards each TrackInfo to a new Podcast36005$16 built with
                    // this activity and the item.
                    final TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            new Podcast36005$16(Podcast36005.this, audioItem).onTrackInfo(info);
                        }
                    };
                    // Asset names are prefixed with the playlist folder when it is non-empty, so
                    // folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3" from the assets.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try {
                            String assetName = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetName = assetFolder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        pendingTask = remoteTask;
                        remoteTask.execute(audioItem.uri);
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean haveCurrentTrack = false;
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            // Mirrors the check in the goto_current_track handler, so the item is visible exactly
            // when selecting it would open the episode screen.
            if (playlist != null && audioService != null) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isPlaylist && trackIndex != -1)
                    haveCurrentTrack = true;
            }
            item.setVisible(haveCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type that requestStorageAndSetRingtone passed in; the
        // track comes from permissionTrackIndex, because the permission callback carries no index.
        switch (requestCode) {
            case RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed to the superclass.
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's stored status decides what happens: EXPANDED
        // expands again, SAVED reloads with a 24-hour maximum age, and other states do nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus state = Podcast36005_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only when a fetch is pending, so onCreate reads null otherwise and
        // does not restart a fetch.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise no offset
        // is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The play mode preference is re-read on every start, so a change made in
        // PodcastPreferences takes effect on return.
        playerType = PodcastPreferences.getPlayMode(this);

        // Binding is skipped while a bind is already requested or established, so onStart after
        // playTrackAt does not bind twice.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheConnection, BIND_AUTO_CREATE
                    | BIND_IMPORTANT);
        } else {
            // When the cache service is still bound from before, the same two cache files are
            // selected and loaded again, in the same order AudioCacheConnection uses.
            if (audioCacheBound && audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadCache("Podcast36005_cache.dat");
            }
        }

        // Cache broadcasts cover downloads, status changes, deletions, cache loads, cancels and
        // errors; AudioCacheServiceReceiver sorts them by action.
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

        // AudioService sends intents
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

        // Ringtone service results arrive as RINGTONE_SET or ERROR on this filter.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The manager reports load, save and expand results and errors through these actions;
        // PlaylistManagerReceiver acts on loaded, not-loaded, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on every stop unless the manager is already saving one.
        if (playlistExpandable && !Podcast36005_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // The adapter is detached from the cache service before unbinding, so the list does not
        // query a service this activity no longer holds.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((PlaylistAdapter) adapter).setCacheSource((CacheSource) null);
        }

        // The cache save request is made before unbinding, while audioCacheService still holds the
        // bound instance.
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

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so the lazy lookups find them again after the next start.
        titleView = null;
        seekBar = null;

        // Collapses the refresh item and clears refreshInProgress, so a later onCreateOptionsMenu
        // does not re-expand a stale spinner.
        hideRefreshProgress();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored. The episode screen opens after any interstitial through
        // ActivityLauncher, with the playlist passed through the manager's static
        // setLoadedPlaylist.
        if (index < 0)
            return;
        Intent intent = new Intent(this, Podcast36005_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast36005_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Entries are built only for a valid index. Play, download and delete entries need the
        // cache service; share, if enabled, and track info are always added.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isPlaying = false;
                // Remote items not stored locally take the download branch; local files and stored
                // downloads take the play branch below.
                boolean haveDownload = item != null && item.isRemote() && !item.isLocalFile()
                    && !audioCacheService.isStored(item.uri);
                if (haveDownload) {
                    if (downloadOptionsEnabled) {
                        String uri = item.uri;
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState status = audioCacheService.getStatus(uri);
                            // Downloading is offered unless the item is already queued,
                            // downloading, downloaded or playing, and download-and-play is also
                            // hidden while it streams.
                            canDownload = status != CacheItem.CacheState.QUEUED &&
                                    status != CacheItem.CacheState.DOWNLOADING &&
                                    status != CacheItem.CacheState.DOWNLOADED &&
                                    status != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload) {
                            boolean alreadyStreaming = audioCacheService.getStatus(item.uri) == CacheItem.CacheState.STREAMING;
                            if (!alreadyStreaming)
                                menu.add(ID_GROUP_AUDIO_FILE_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(ID_GROUP_AUDIO_FILE_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean isDownloading = false;
                    String uri = item.uri;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(uri);
                        isDownloading = status == CacheItem.CacheState.DOWNLOADING;
                    }
                    if (isDownloading) {
                        menu.add(ID_GROUP_AUDIO_FILE_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String uri2 = item.uri;
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(uri2);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = status != CacheItem.CacheState.STREAMING &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(ID_GROUP_AUDIO_FILE_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and rewind apply only to the service's current track in this
                    // same playlist. Other rows get rewind only when the cache holds a saved
                    // position above 0.
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        isPlaying = true;
                    if (isPlaying && audioService.isPlaying())
                        menu.add(ID_GROUP_AUDIO_FILE_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(ID_GROUP_AUDIO_FILE_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(ID_GROUP_AUDIO_FILE_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(ID_GROUP_AUDIO_FILE_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For playable local items, playback state comes from playlist.state rather
                    // than asking the service: play is hidden only while this row plays, pause
                    // shows while playing or preparing, and stop shows unless stopped.
                    boolean showPlay = false;
                    boolean isPlaying2 = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        isPlaying2 = true;
                    AudioService.PlaybackState playbackState = playlist.state;
                    showPlay = true;
                    if (isPlaying2 && playbackState == AudioService.PlaybackState.Playing)
                        showPlay = false;
                    if (showPlay)
                        menu.add(ID_GROUP_AUDIO_FILE_PLAY, index, 0, R.string.audio_context_menu_play);
                    if (isPlaying2) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                            menu.add(ID_GROUP_AUDIO_FILE_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        if (playbackState != AudioService.PlaybackState.Stopped)
                            menu.add(ID_GROUP_AUDIO_FILE_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(ID_GROUP_AUDIO_FILE_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(ID_GROUP_AUDIO_FILE_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for items whose file the cache service reports as
                    // stored.
                    if (item != null && audioCacheService.isStored(item.uri))
                        menu.add(ID_GROUP_AUDIO_FILE_DELETE, index, 0, R.string.audio_context_menu_delete);
                }
            }
            if (shareEnabled)
                menu.add(ID_GROUP_AUDIO_FILE_SHARE, index, 0, R.string.audio_context_menu_share);
            menu.add(ID_GROUP_AUDIO_FILE_PROPERTIES, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared themeHelper with "material".
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchIndex) {
        if (swatchColor != -1) {
            this.accentColor = swatchColor;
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
     * Can be called from task callbacks, so it clears the pending state at once and posts the UI
     * work: the spinner is removed before the info dialog is filled and shown, so the two are
     * never stacked.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service, the playlist and the preferences file under REPEAT_MODE as
     * the enum name, which getRepeatModeDefault reads back. A toast appears only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Stream info replaces the title and fills the stream block. For item "Live" and song "Song
     * A", the title becomes "Live", two line separators, then "Song A", followed by five lines of
     * status, listeners, peak, max and bitrate. Artist, album and year are always cleared, and any
     * info equal by identity to ShoutcastInfo.empty() counts as absent.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title +
                    newLine + newLine + info.getSongTitle() : item.title;
            String status = getString(info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            String current = getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners,
                    info.peakListeners);
            String max = getString(R.string.metadata_max_listeners,
                    info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate,
                    info.bitrate);
            trackInfoShoutcast = status + newLine + current + newLine + peak + newLine + max + newLine + bitrate;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back-press and outside taps.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener okListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * False when no cache service is given or the name is null or empty. Otherwise it checks
     * the file at the service's path for that name.
     */
    private boolean isCacheFileExists(AudioCacheService audioCacheService, String entry) {
        boolean isCached = audioCacheService != null &&
                entry != null && entry.length() > 0;
        if (isCached) {
            String path = audioCacheService.getFilePath(entry);
            File file = new File(path);
            isCached = file.exists();
        }
        return isCached;
    }

    /**
     * Returns true only for a non-null string that differs from lastBadHtml; null always yields
     * false.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            if (!html.equals(lastBadHtml))
                isNew = true;
        }
        return isNew;
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Stores the pending request before asking, opens the system write-settings screen for this
     * package on OK, and clears the request on cancel or any other button. The result arrives in
     * onActivityResult.
     */
    private void requestWriteSettingsAndSet(int type, int index) {
        permissionRequestType = type;
        permissionTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showChoiceDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // fall through
                    default:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    private void requestStorageAndSetRingtone(int type, int index) {
        permissionRequestType = type;
        permissionTrackIndex = index;
        // Three paths: without the storage permission, either a rationale dialog leads to the
        // system request or the request is made directly, with the type as request code; with it,
        // the sound is set immediately.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showChoiceDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast36005.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // fall through
                                    default:
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat
                        .requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type);
            }
        } else {
            // The permission is already granted, so the request is finished here and the pending
            // fields are cleared without waiting for any callback.
            switch (type) {
                case RINGTONE_PERMISSION:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Order of preference: the playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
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
     * Asks the manager to load the JSON playlist if it is no older than the given age in
     * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long agePreference) {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.action.LOAD", null,
                this, Podcast36005_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME",
                "Podcast36005_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS",
                agePreference);
        startService(intent);
    }

    /**
     * Aligns a newly loaded playlist with what the service is playing. If the service's list
     * matches this.playlist, only the state is copied; if it is a different playlist, the service
     * is left alone and the method returns. Otherwise the current index is recomputed: for
     * example, if the service plays URI X that sat at index 3 and the new list has X at 5, the
     * current index becomes 5.
     */
    private void restorePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.isDebugEnabled();
                if (!oldPlaylist.matches(this.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int oldTrackIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept only if it still points at the service's current item;
                    // otherwise the item is looked up in the new list, first as an item and then
                    // by URI.
                    if (oldTrackIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            oldTrackIndex = playlist.indexOf(item);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(oldTrackIndex)) {
                        playlist.setCurrentIndex(oldTrackIndex);
                    }
                }
                playlist.state = audioService.getState();
            }
            // The service always ends up holding the new list unless the early return above was
            // taken.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The current index is set before the item lookup, and the item is read from the
            // adapter rather than the playlist, so playback needs an adapter and a connected
            // service.
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(index);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            if (audioCacheService != null) {
                // Any saved progress of 0 or more is sent as the seek target, so a track resumes
                // where the cache last recorded it.
                int lastPosition = audioCacheService.getProgress(audioItem.uri);
                if (lastPosition >= 0)
                    intent.putExtra(EXTRA_SEEK_TO, lastPosition);
            }
            startService(intent);
            titleView = null;
            // If the service is not bound yet, the same PLAY intent is used to bind it, and
            // serviceStartRequested keeps onStart from binding again.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Refuses when storage is not mounted, there is no playlist, the index has no item, the item
     * is a live stream, or a ringtone is requested on a device without a phone radio. Otherwise
     * SetRingtoneService receives the item, folder and type.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            boolean okToFinish = false;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        okToFinish = true;
                    }
                    if (okToFinish) {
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
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value; the callers here pass only the three types.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Seeds the manager with a playlist built with no tracks added but the same id and settings,
     * then sends EXPAND with the four resource array ids and a request to save afterwards. The
     * spinner shows until PLAYLIST_EXPANDED, an ERROR_EXPANDING error or onStop hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast36005_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast36005/podcast_playlist_21";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast36005_Episode";
        Podcast36005_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast36005_track_files);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast36005_track_titles);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast36005_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast36005_track_types);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME",
                "Podcast36005_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    private void refreshList() {
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls swap its playlist, and its cache source when
        // the cache service is connected, so the view keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast36005));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
                if (audioCacheService != null)
                    ((PlaylistAdapter) adapter).setCacheSource(audioCacheService);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist. The request is consumed either way, so a busy service is not interrupted
            // later.
            if (autoPlayTrack >= 0) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }

    }

    /**
     * Scrolls to the position saved by saveListState under "listIndex", defaulting to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // When no row is fully visible the position is -1 and is stored as 0. The playlist's
            // state name and current index are saved alongside it.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True whenever the service holds the same playlist; it does not look at playback state.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlaying;
    }

    /**
     * Before Android M the write-settings check does not exist, so the method reports true.
     */
    private boolean canWriteSettings() {
        boolean isAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isAllowed = Settings.System.canWrite(this);
        }
        return isAllowed;
    }

    private void startCacheSync() {
        if (cacheSyncTask != null) {
            // An earlier sync is cancelled first, so only the newest task's results reach the
            // list.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available; otherwise PHONE_TYPE_NONE means
        // no telephony.
        boolean hasTelephony = true;
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            int type = mgr.getPhoneType();
            hasTelephony = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * With no menu item yet, the request is remembered in refreshInProgress so onCreateOptionsMenu
     * can expand the item once it exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The current playlist is handed over through the manager's static setLoadedPlaylist, then
     * SAVE is sent with the same JSON file name used for loading.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.action.SAVE", null,
                this, Podcast36005_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME",
                "Podcast36005_playlist.json");
        Podcast36005_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // status change
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // download complete
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null)
                        playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                // file delete
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(uri);
                        if (index != -1) {
                            String message = getString(R.string.downloaded_file_deleted);
                            Toast.makeText(Podcast36005.this, message,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast36005_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
                // cancelled
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast36005.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                // state changed
                intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                // position changed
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
                String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean okToPlay = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    okToPlay = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newlist = Podcast36005_PlaylistManager.getLoadedPlaylist();
                if (newlist != null) {
                    playlist = newlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // restorePlaylist realigns the current index with the service before
                    // refreshList draws the list and handles any pending auto-play.
                    restorePlaylist(playlist);
                    refreshList();
                    // A freshly loaded list is saved right away; the expanded case skips this
                    // because expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (okToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing usable is stored, the playlist is rebuilt from resources by
                // expanding it.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean okToPlay = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    okToPlay = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newlist = Podcast36005_PlaylistManager.getLoadedPlaylist();
                if (newlist != null) {
                    playlist = newlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylist(playlist);
                    refreshList();
                    if (okToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.Podcast36005.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name it does
                    // not know; only ERROR_EXPANDING is acted on, by hiding the spinner.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            // unhandled
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on a worker thread and reads the activity's playlist directly and its service fields
     * once, at the start. It reconciles cache entries with files on disk and with what the service
     * is playing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void[] voids) {
            // The service fields are copied once into locals so the loop keeps working with the
            // same instances even if the activity changes its fields, as onStop does, while the
            // task runs.
            final AudioCacheService audioCacheService = Podcast36005.this.audioCacheService;
            final AudioService audioService = Podcast36005.this.audioService;
            if (playlist == null || audioCacheService == null)
                return false;
            boolean changed = false;
            boolean allowStorage = StorageUtils.isStorageAvailable();
            boolean allowDownload = StorageUtils.isAutoDownloadEnabled();
            if (audioService != null) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // do not sync current audioitem with file cache if not current playlist
                AudioItem playingItem = isPlaylist ?
                        audioService.getCurrentItem() :
                        AudioItem.empty();
                int size = playlist.size();
                // Each iteration checks isCancelled, so startCacheSync or onStop can stop the loop
                // between items.
                for (int index = 0; index < size && !isCancelled(); ++index) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(playingItem);
                        // if not cached in service, ignore
                        boolean isCached = audioCacheService.isCached(uri);
                        if (isCached) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A persistent entry whose file is missing, or whose storage is
                            // unavailable, loses its persistent flag. A non-persistent DOWNLOADED
                            // entry becomes persistent when its file exists and resets to NONE
                            // when it does not.
                            if (cacheItem.persistent) {
                                boolean isExists =
                                        allowStorage && isCacheFileExists(audioCacheService, cacheItem.fileName);
                                if (!isExists) {
                                    audioCacheService.setPersistent(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                boolean isExists =
                                        allowStorage && isCacheFileExists(audioCacheService, cacheItem.fileName);
                                if (isExists) {
                                    audioCacheService.setPersistent(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items start downloading only when auto-download is enabled
                            // and the item is remote and not a live stream.
                            if (allowDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.startDownload(item.uri, false);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING)) {
                                if (isPlaylist && isCurrentItem) {
                                    // ok to ignore
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's status is then set from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused.
                        if (isPlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service only the file-based checks run; queued downloads and
                // play states are left untouched.
                int size = playlist.size();
                for (int index = 0; index < size && !isCancelled(); ++index) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String uri = item.uri;
                        // if not cached in service, ignore
                        boolean isCached = audioCacheService.isCached(uri);
                        if (isCached) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.persistent) {
                                boolean isExists =
                                        allowStorage && isCacheFileExists(audioCacheService, cacheItem.fileName);
                                if (!isExists) {
                                    audioCacheService.setPersistent(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                boolean isExists =
                                        allowStorage && isCacheFileExists(audioCacheService, cacheItem.fileName);
                                if (isExists) {
                                    audioCacheService.setPersistent(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when the sync changed something and was not cancelled.
            if (!isCancelled()) {
                if (result && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

    }

    private class AudioCacheConnection implements
            ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Once connected, the cache files are selected and loaded, the audio service is marked
            // active if it holds this playlist, the adapter gets the cache source, and a sync
            // starts.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast36005_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    audioService.setActive(true);
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                ((PlaylistAdapter) adapter).setCacheSource(audioCacheService);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // On an unexpected disconnect the adapter loses its cache source, and audioCacheBound
            // is cleared so the next onStart may bind again.
            audioCacheBound = false;
            currentItem = null;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setCacheSource((CacheSource) null);
            }
        }
    }

    private ServiceConnection audioCacheConnection =
            new AudioCacheConnection();

    private class AudioConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // If the service already holds a non-empty list that is the same playlist, the
            // activity adopts the service's instance so both share one current index and state. A
            // different non-empty list is left alone, and an empty or missing one is replaced with
            // this playlist.
            if (audioService != null && playlist != null) {
                Playlist service2 = audioService.getPlaylist();
                if (service2 != null && service2.size() != 0) {
                    if (playlist.isSamePlaylist(service2)) {
                        playlist = service2;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            ((PlaylistAdapter) adapter).setPlaylist(service2);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                startCacheSync();
                // Auto-play here runs as soon as the service connects, without the stopped or
                // paused check that refreshList applies.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    }

    private ServiceConnection audioServiceConnection = new AudioConnection();

    /**
     * Each run flips the time view between visible and invisible using titleVisible, and does
     * nothing while that view has not been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // While the service is playing, it reposts itself on the seek bar every 1000 ms. A
            // position of -1 sets the seek bar to -1 and shows "0:00"; stopping or pausing ends
            // the loop after one more update.
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                if (progress == -1) {
                    seekBar.setProgress(progress);
                    setTimeText("0:00");
                } else {
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

}
