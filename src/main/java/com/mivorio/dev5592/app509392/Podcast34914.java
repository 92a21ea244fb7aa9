/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and per-row
 * actions through two bound services: AudioService plays tracks and AudioCacheService tracks
 * downloads and saved positions. The playlist is either built at once from resource arrays or,
 * when Playlist.isExpandable says so, loaded or expanded by Podcast34914_PlaylistManager, which
 * reports back through local broadcasts. onStart binds both services and registers four local
 * receivers, and onStop undoes all of it, so every service or receiver reference is valid only
 * between those two calls. Each service connection, and each cache LOADED broadcast, restarts a
 * CacheSyncTask that brings cache item states into line with the player and with the files on
 * storage.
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
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * The adapter calls back into this activity: a row tap goes to onItemClick and a long press goes
 * to onCreateItemContextMenu, whose menu entries are then handled by onContextItemSelected.
 */
public class Podcast34914 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so it is shared by every instance of this activity. When false,
     * onCreateItemContextMenu leaves out the download and download-and-play entries.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * These request codes are passed both to ActivityCompat.requestPermissions and to
     * setRingtone's dispatch. Context menu groups 1, 2 and 3 map to the ringtone, notification and
     * alarm codes in the same order.
     */
    private final int STORAGE_RINGTONE_PERMISSION_REQUEST = 1;
    private final int STORAGE_NOTIFICATION_PERMISSION_REQUEST = 2;
    private final int STORAGE_ALARM_PERMISSION_REQUEST = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen. It is kept apart
     * from 1 to 3 so onActivityResult can tell that screen's result from a storage permission
     * request.
     */
    private final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Pending permission flow. It holds the ringtone type code and the playlist row while an
     * asynchronous dialog or system prompt is open, and -1 in both means nothing is pending. Every
     * outcome path (grant, deny, cancel, result) resets both to -1.
     */
    private int permissionRequestType = -1;
    private int permissionRequestPosition = -1;

    /**
     * Obtained in onCreate. All four receivers are registered on it in onStart and unregistered in
     * onStop, so they only see in-process local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It stays non-null after unbinding in
     * onStop, which is why callers combine it with isSamePlaylist or the bound flags rather than
     * relying on null alone.
     */
    private AudioService audioService;

    /**
     * Refreshed from PodcastPreferences in onStart. The intents sent to AudioService carry the
     * literal player type 2, not this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One reused Toast, so quick repeat-mode taps replace the shown text instead of stacking up
     * several toasts.
     */
    private Toast toast = null;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * shareEnabled gates the per-row share entry (group 4). showShareAction decides whether the
     * toolbar share item is pinned as an action or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // True when we've launched the service but not yet bound to it.
    private boolean serviceStarting = false;
    /**
     * True from onServiceConnected until onStop unbinds or the system reports a disconnect. It is
     * checked together with serviceStarting so that onStart and playTrack never issue a second
     * bind while one is already in flight.
     */
    private boolean serviceBound = false;
    /**
     * Links the activity's playlist to the playback service once it binds. Depending on whether
     * the service already holds a list, it either receives ours or we adopt the service's list. It
     * then starts a cache sync pass and carries out any auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceReference holds the service instance. The
            // cast assumes that referent is an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Attach to the service's playlist if it matches ours, otherwise hand it our playlist.
            if (playlist != null && audioService != null)
            {
                Playlist playbackList = audioService.getPlaylist();
                // A service holding no list, or an empty one, simply takes ours and is marked
                // active.
                if (playbackList == null || playbackList.size() == 0)
                {
                    // Service hasn't loaded its playlist yet.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(playbackList))
                {
                    playlist = playbackList;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    // The adapter is null until updateList has run, so the swap is skipped in that
                    // case.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        ((PlaylistAdapter)adapter).setPlaylist(playbackList);
                }

                // Cancels any running pass before starting a new one, so only one task reconciles
                // cache states at a time. The new pass reads the audioService that was just bound.
                if (cacheSyncTask != null)
                    cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // A track index from the launching intent is played only if the service is
                // stopped, or is paused on a different playlist. Example: AutoPlayTrack=3 while
                // the service is paused on another list gives playTrack(3), but a service already
                // playing is left alone. The request is cleared either way, so it fires at most
                // once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can recompute whether "go to current
            // track" is visible now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. The audioService field keeps its last value until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * cacheStarted is set as soon as onStart issues start and bind, and cacheBound once the
     * connection arrives. Together they keep onStart from binding twice while a connection is
     * pending.
     */
    private AudioCacheService cacheService;
    private CacheSource pendingItem;
    private boolean cacheStarted;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file first and then loads this activity's own cache file.
            // The service later reports LOADED with a FILENAME extra, and
            // AudioCacheServiceReceiver accepts either of these two names.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadCache("Podcast34914_cache.dat");

            // The player is marked active only when it is already playing this activity's
            // playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setActive(true);

            // Provide the adapter with the cache source.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Gives the rows a cache source so they can show per-episode download and progress
            // state.
            if (adapter != null)
                ((PlaylistAdapter)adapter).setCacheSource(cacheService);

            // A new pass runs now that cacheService is set, because a pass started before the bind
            // found no cache service and did nothing.
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Drops the pending item and detaches the adapter's cache source, so rows stop
            // querying a service that is no longer bound.
            cacheBound = false;
            pendingItem = null;

            // Remove the cache source from the adapter.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                ((PlaylistAdapter)adapter).setCacheSource((CacheSource)null);
        }
    };

    /**
     * The list the activity shows and hands to the service. It is replaced by the manager's loaded
     * or expanded list, or by the service's own instance when both refer to the same playlist.
     */
    private Playlist playlist;
    // Gets set if we're handed an autoplay track index from an intent.
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    private TextView titleView;
    private TextView currentTimeView;
    /**
     * Each tick shows or hides the current-time label according to timeVisible and then flips the
     * flag, so successive ticks alternate the label's visibility.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    private boolean timeVisible = false;
    private int lastPosition = -536870913;
    private int lastDuration = -536870913;

    // Progress bar updater UI
    private SeekBar seekBar;
    private final Handler handler = new Handler();
    /**
     * Copies the service's playback position into the seek bar and the time label. When the
     * position is -1 the bar gets -1 and the label shows "0:00". The time label is looked up
     * lazily because onStop drops cached views.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) Podcast34914.this.findViewById(com.mivorio.dev5592.app509392.R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) Podcast34914.this.findViewById(com.mivorio.dev5592.app509392.R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText("0:00");
                }

                // Reschedules itself every 1000 ms only while the service reports playing, so the
                // loop ends by itself once playback pauses or stops.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Captured in onCreate from the default display; -1 means the display could not be read.
     */
    private int displayRotation = -1;

    /**
     * Wraps the play intent as a service PendingIntent that the cache service can fire once a
     * download finishes. Callers pass a fresh RequestCodes.next() value, because PendingIntents
     * with equal intents and the same request code would otherwise collapse into one.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
                                                int trackIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * The intent asks AudioService to play trackIndex with player type 2, names the playlist id
     * and the manager's key prefix, and adds the title only when it is non-empty. It also embeds a
     * PendingIntent for loading the saved playlist file, giving the service a way to start that
     * load itself.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
                                          String title) {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", Podcast34914_PlaylistManager.getKeyPrefix());
        if (title != null && !title.isEmpty())
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", title);
        Intent loadIntent = Podcast34914_PlaylistManager.createLoadIntent(context, "Podcast34914_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Set in onCreate from AppUtils.getAppNameResId and later passed to AppUtils.getAppName, which
     * builds the app name used as the fallback share text.
     */
    int defaultColor = -1;

    /**
     * Builds share text as the title, then an optional parenthetical of artist, album and
     * formatted date, then a space and the URI, all inserted into the listening_to string.
     * Example: title "Ep 1", artist "A", no album and a date gives "Ep 1 (A, <formatted date>)
     * <uri>". With no title only the URI is used, and a null item yields listening_to with an
     * empty argument.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthetical is added only if at least one part is present, and ", " is
                // placed only between parts that exist. The date is parsed by DateParser and shown
                // with FORMAT_SHOW_DATE | FORMAT_ABBREV_ALL.
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum)
                            itemTitle += ", " + album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            itemTitle += ", " + DateUtils.formatDateTime(Podcast34914.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            itemTitle += ", " + DateUtils.formatDateTime(Podcast34914.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        Date date = DateParser.parse(year);
                        itemTitle += DateUtils.formatDateTime(Podcast34914.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                    }
                    itemTitle += ")";
                }
                if (itemTitle.length() > 0)
                    itemTitle += " ";
                title = itemTitle + item.uri;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    title = item.uri;
            }
        }
        return getString(com.mivorio.dev5592.app509392.R.string.listening_to, title);
    }

    private int toolbarColor;

    private String statusText;

    /**
     * Shared by all instances. isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev5592.app509392.R.string.Podcast34914_activity_title);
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
        return getResources().getStringArray(com.mivorio.dev5592.app509392.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getAnalyticsEventName() {
        // Lowercases the literal, giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Both buttons share one click listener, which branches on the button constant. The cancel
     * listener covers Back and outside taps, which never reach the click listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Stores the type and row first, because the rationale dialog and the system prompt both
     * answer asynchronously. If the permission is missing it either explains first or asks
     * directly, using the type as the request code so onRequestPermissionsResult can map it back.
     * If already granted, it calls setRingtone at once and clears the pending state.
     */
    private void requestStoragePermission(int requestType, int requestPosition) {
        permissionRequestType = requestType;
        permissionRequestPosition = requestPosition;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Podcast34914.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(com.mivorio.dev5592.app509392.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast34914.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestType);
                                        break;
                                    // default falls through into BUTTON_NEGATIVE, so any button
                                    // other than OK abandons the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestType = -1;
                                        permissionRequestPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionRequestPosition = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(Podcast34914.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        }
        else {
            // Maps codes 1, 2 and 3 to the RingtoneManager types ringtone, notification and alarm.
            // Any other code only clears the pending state.
            switch (requestType) {
                case STORAGE_ALARM_PERMISSION_REQUEST:
                    setRingtone(requestPosition, RingtoneManager.TYPE_ALARM);
                    break;
                case STORAGE_NOTIFICATION_PERMISSION_REQUEST:
                    setRingtone(requestPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case STORAGE_RINGTONE_PERMISSION_REQUEST:
                    setRingtone(requestPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionRequestPosition = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing MAX_AGE_MILLISECS. Callers
     * pass 86,400,000 (one day) or 0. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long timeout) {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast34914.PlaylistManager.action.LOAD", null, this,
                Podcast34914_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast34914_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(intent);
    }

    /**
     * Compared in isNewHtml, where a live stream URI equal to it skips the network fetch and shows
     * empty stream info. It is saved and restored under "LastBad7Html". volatile because it is
     * read by code that may run on other threads.
     */
    volatile String lastBadHtml;
    /**
     * The view inflated for dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach
     * its child views.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog. It is filled by showTrackInfo, saved in
     * onSaveInstanceState and restored in onCreate, so the dialog shows the same text and scroll
     * offset after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * Parcelable so onCreate knows a fetch was in flight, and it is cleared on success, error or
     * cancel.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info task. It is cancelled when progress dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Called from the info task's callback, so all UI work is posted to the main-thread handler.
     * The task fields are cleared first, so a later cancel of dialog 3 finds nothing to cancel.
     * The progress dialog is removed, the title and stream-status text are built, artist, album
     * and year are reset to empty, and then dialog 2 is shown for onPrepareDialog to fill.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Podcast34914.this.removeDialog(3);

                    String shoutcastText = "";
                    // ShoutcastInfo.empty() is compared by reference, which is how the cached-URI
                    // path in onPrepareDialog signals that no stream info exists.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        // When a song title is present, the title becomes the item title, two line
                        // separators, then the song title.
                        if (shoutcastInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + crlf + crlf + shoutcastInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status selects the online text. Listener counts and bitrate
                        // follow, each on its own line.
                        shoutcastText = getString(shoutcastInfo.status != 0 ?
                                com.mivorio.dev5592.app509392.R.string.metadata_status_online :
                                com.mivorio.dev5592.app509392.R.string.metadata_status_offline) + crlf +
                                getString(com.mivorio.dev5592.app509392.R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + crlf +
                                getString(com.mivorio.dev5592.app509392.R.string.metadata_peak_listeners,
                                        shoutcastInfo.peakListeners) + crlf +
                                getString(com.mivorio.dev5592.app509392.R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners) + crlf +
                                getString(com.mivorio.dev5592.app509392.R.string.metadata_bitrate,
                                        shoutcastInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // New content always opens scrolled to the top. Only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Applies the mode to the service and to the playlist and persists its enum name under
     * REPEAT_MODE with commit, which writes synchronously. The toast is shown only for a non-empty
     * message, so menu callers that pass null change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. A null URI gives false.
     */
    private boolean isNewHtml(String htmlFileName) {
        return htmlFileName != null && !htmlFileName.equals(lastBadHtml);
    }

    /**
     * WRITE_SETTINGS cannot be requested through the runtime permission prompt, so OK opens the
     * system write-settings screen for this package instead. The flow continues in
     * onActivityResult under request code 50, using the type and row stored here.
     */
    private void requestWriteSettingsPermission(int requestType, int requestPosition) {
        permissionRequestType = requestType;
        permissionRequestPosition = requestPosition;

        showPermissionDialog(getString(com.mivorio.dev5592.app509392.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The screen is scoped to this app by its package name.
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionRequestPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestPosition = -1;
                    }
                }
        );
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can restore it. The view is looked up
     * again whenever playTrack or onStop has cleared titleView.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(com.mivorio.dev5592.app509392.R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Moves the playlist cursor, then looks the item up through the adapter, so nothing plays when
     * the adapter, the item or the service is missing. The service gets the playlist and a play
     * intent for the index. A saved position from the cache service is passed as SEEK_TO, so
     * playback resumes where it stopped. Example: getProgress returns 45000 and SEEK_TO is 45000;
     * a negative value means no extra is added.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            item = ((PlaylistAdapter)adapter).getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int position = cacheService.getProgress(item.uri);
                if (position >= 0)
                    serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", position);
            }
            startService(serviceIntent);
            // Cleared so the next setStatusText looks the title view up again.
            titleView = null;
            // Binds with the same play intent if the connection is not up yet. serviceStarting
            // keeps onStart from issuing a second bind.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Runs a chain of checks before starting SetRingtoneService: external storage mounted, a
     * playlist, a valid row, not a live stream, and phone capability when the type is a ringtone.
     * Each failed check shows its own toast and stops. The service receives the item, the playlist
     * folder and the ringtone type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String toastMessage = getString(com.mivorio.dev5592.app509392.R.string.unable_to_set_live_stream,
                                getRingtoneLabel(ringtoneType));
                        Toast.makeText(Podcast34914.this, toastMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without phone service can't set a ringtone.
                    if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(Podcast34914.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                    else {
                        Toast.makeText(Podcast34914.this, com.mivorio.dev5592.app509392.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else {
                    Toast.makeText(Podcast34914.this, com.mivorio.dev5592.app509392.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(Podcast34914.this, com.mivorio.dev5592.app509392.R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            String toastMessage = getString(com.mivorio.dev5592.app509392.R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(ringtoneType));
            Toast.makeText(Podcast34914.this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to label strings and throws IllegalArgumentException
     * for any other value. The callers here pass only those three constants.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.mivorio.dev5592.app509392.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.mivorio.dev5592.app509392.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = com.mivorio.dev5592.app509392.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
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

    /**
     * Applies manager results to the activity. LOADED and EXPANDED both adopt the manager's
     * playlist, with the stored repeat mode and the current shuffle mode, carry over the service
     * state and refresh the rows. NOT_LOADED triggers an expansion, and ERROR only stops the
     * refresh spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.Podcast34914.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the playlist we want to play matches the existing one in the service. We need to do this
                // before setting playlist.
                boolean setPlaylistToService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded or expanded playlist takes the saved REPEAT_MODE preference.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                // Read before playlist is replaced, so the user's current shuffle choice carries
                // over to the new list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps the list in a static holder. When nothing is held, the
                // broadcast is ignored.
                Playlist existingPlaylist = Podcast34914_PlaylistManager.getLoadedPlaylist();
                if (existingPlaylist != null) {
                    playlist = existingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Aligns the new list's current index and state with the service, and also
                    // hands the list to the service when one is bound.
                    restorePlaylistState(playlist);
                    updateList();

                    // Writes the list back through the manager, now carrying the modes applied
                    // above.
                    savePlaylist();

                    // Uses the flag computed before the swap, because after the swap the
                    // comparison would be made against the new list.
                    if (setPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev5592.app509392.Podcast34914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We couldn't find a saved playlist, so expand it.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev5592.app509392.Podcast34914.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if the playlist we want to play matches the existing one in the service. We need to do this
                // before setting playlist.
                boolean setPlaylistToService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Same steps as PLAYLIST_LOADED except for savePlaylist, since the expand request
                // already asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist existingPlaylist = Podcast34914_PlaylistManager.getLoadedPlaylist();
                if (existingPlaylist != null) {
                    playlist = existingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePlaylistState(playlist);
                    updateList();

                    if (setPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // Stops the spinner that refreshPlaylist started.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev5592.app509392.Podcast34914.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app509392.Podcast34914.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not an
                // enum constant. A missing extra gives null and is ignored.
                PlaylistStatus status = errorStatus != null ? PlaylistStatus.valueOf(errorStatus) : null;
                if (status != null) {
                    switch (status) {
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

    /**
     * True when the bound service is playing the same logical playlist as the one this activity
     * shows.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Keeps rows in step with the cache service. Status changes redraw the list, deletions of this
     * playlist's episodes raise a toast, and LOADED for either of the activity's two cache files
     * starts a new sync pass and redraws. Error messages are shown as toasts when non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted URI belongs to this playlist (indexOfUri
                // is not -1).
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int playlistIndex = playlist.indexOfUri(fromUri);
                    if (playlistIndex != -1)
                        Toast.makeText(Podcast34914.this, com.mivorio.dev5592.app509392.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                // The filename check ignores cache loads started by other screens that share the
                // service.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast34914_cache.dat"))) {
                    if (cacheSyncTask != null)
                        cacheSyncTask.cancel(true);
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast34914.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Ignores every player broadcast unless the service is playing this activity's playlist, so
     * another screen's playback does not move this seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                // Looked up lazily because onStop clears seekBar.
                if (seekBar == null) seekBar = (SeekBar) findViewById(com.mivorio.dev5592.app509392.R.id.seekbar);
                // The maximum is set before the progress, because SeekBar clamps progress to the
                // current maximum.
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(com.mivorio.dev5592.app509392.R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                // Player errors replace the title text, which setStatusText also keeps for
                // instance-state saving.
                String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * For the write-settings screen the decision rests on canWriteSettings rather than on
     * resultCode. When allowed and a request is pending, it moves on to the storage permission
     * step with the stored type and row; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionRequestPosition != -1)
                    requestStoragePermission(permissionRequestType, permissionRequestPosition);
            }
            else {
                permissionRequestType = -1;
                permissionRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands our list to the service and plays the
     * current index (0 without a playlist). Prev and next go through the service only when it is
     * playing this list; otherwise they just move the local cursor and redraw. Shuffle toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == com.mivorio.dev5592.app509392.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                startService(serviceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast34914");
            }
        }
        else if (id == com.mivorio.dev5592.app509392.R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == com.mivorio.dev5592.app509392.R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == com.mivorio.dev5592.app509392.R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, com.mivorio.dev5592.app509392.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == com.mivorio.dev5592.app509392.R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, com.mivorio.dev5592.app509392.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == com.mivorio.dev5592.app509392.R.id.indicator_shuffle) {
            // getShuffleMode reads the playlist, then the service, then falls back to SEQUENTIAL.
            // Without a playlist the toast still appears but no mode is stored.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                    playlist.shuffleMode = shuffleMode;
                Toast.makeText(this, getString(com.mivorio.dev5592.app509392.R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
            }
            else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                    playlist.shuffleMode = shuffleMode;
                Toast.makeText(this, getString(com.mivorio.dev5592.app509392.R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
            }
        }
        else if (id == com.mivorio.dev5592.app509392.R.id.indicator_repeat) {
            // A missing playlist or a null repeat mode counts as OFF, so the first tap selects
            // ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.mivorio.dev5592.app509392.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.mivorio.dev5592.app509392.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev5592.app509392.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets up the list and restores saved dialog, status and menu flags, then decides where the
     * playlist comes from. If the manager is already loading, the receiver attaches the result
     * later. If the arrays make the list expandable, the saved file is loaded through the manager.
     * Otherwise a fixed playlist is built from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev5592.app509392.R.string.Podcast34914_activity_title);

        recyclerView = (RecyclerView) findViewById(com.mivorio.dev5592.app509392.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
            defaultColor = AppUtils.getAppNameResId(this);

        // Set when a track-info fetch was in flight at recreation. It then forces a load with max
        // age 0 instead of the usual one-day limit.
        boolean tryingToGetTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
                tryingToGetTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the restored status text to the freshly inflated title view.
            if (statusText != null)
                setStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the intent requested no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the playlist is being loaded, we don't have to do anything. Just let the receiver attach to the playlist.
        if (!Podcast34914_PlaylistManager.isLoading(this)) {
            // Check to see if we need to expand the playlist.
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev5592.app509392.R.array.Podcast34914_track_types,
                    com.mivorio.dev5592.app509392.R.array.Podcast34914_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. A track-info dialog that was
                // showing, or a fetch in progress, passes 0 instead.
                loadPlaylist(showingTrackInfo || tryingToGetTrackInfo ? 0 : 24 * 60 * 60 * 1000); // Initial refresh is 1 day.
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is used in refreshPlaylist, so both routes build lists with
                // the same id.
                builder.id = "Podcast34914/podcast_playlist_39";
                Playlist.PlaylistBuilder trackBuilder = builder
                        .addTracks(this, com.mivorio.dev5592.app509392.R.array.Podcast34914_track_files,
                                com.mivorio.dev5592.app509392.R.array.Podcast34914_track_titles,
                                com.mivorio.dev5592.app509392.R.array.Podcast34914_track_descriptions,
                                com.mivorio.dev5592.app509392.R.array.Podcast34914_track_types);
                trackBuilder.type = Playlist.PlaylistType.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast34914_Episode";
                playlist = trackBuilder.build();
                updateList();
            }
        }
        else {
            // On a fresh start the flags are computed from the arrays. On recreation the values
            // restored from the bundle above are kept.
            if (savedInstanceState == null)
            {
                // Check to see if we need to expand the playlist.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev5592.app509392.R.array.Podcast34914_track_types,
                        com.mivorio.dev5592.app509392.R.array.Podcast34914_track_files);
            }
            // Restarts the spinner for an expansion that outlived the previous instance. It is
            // deferred if the menu does not exist yet.
            if (Podcast34914_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev5592.app509392.R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs. Id 2 is the track-info alert built around an inflated layout whose content
     * onPrepareDialog fills each time it is shown; OK and cancel clear showingTrackInfo so it is
     * not reopened after recreation. Id 3 is an indeterminate progress dialog whose prepare step
     * starts the info fetch and whose cancel aborts it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        Context context = this;
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.mivorio.dev5592.app509392.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int button) {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            });
                dialog = builder.create();
                break;
            case 3:
                {
                    ProgressDialog groupDialog = new ProgressDialog(this);
                    groupDialog.setMessage(getString(com.mivorio.dev5592.app509392.R.string.getting_track_info));
                    groupDialog.setIndeterminate(true);
                    groupDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling aborts the fetch and removes the managed dialog, so
                                // the next showDialog(3) creates and prepares a new one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                    dialog = groupDialog;
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned as an always-visible action with its icon, or removed when
     * showShareAction is false. The refresh item is kept only for expandable playlists, and a
     * spinner requested before the menu existed (startProgressWhenReady) is started now that the
     * item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev5592.app509392.R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(com.mivorio.dev5592.app509392.R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(com.mivorio.dev5592.app509392.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev5592.app509392.R.id.share);
        }

        if (needRefreshAction) {
            // refreshMenuItem is what startRefreshAnimation and stopRefreshAnimation act on.
            // Without it they only record the request.
            refreshMenuItem = menu.findItem(com.mivorio.dev5592.app509392.R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev5592.app509392.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev5592.app509392.R.id.contentAdLayout));
    }

    /**
     * Cancels an in-flight info task and clears the service reference, so late callbacks find no
     * task and no service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * handledMenu marks the cases dealt with here; other items, including the shuffle items, go on
     * to the base activity. Repeat items apply only with a playlist. Refresh saves the scroll and
     * player state and then starts an expansion. Share builds text from the service's now-playing
     * data, else from the playlist's current item, else from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledMenu = false;
        switch (item.getItemId()) {
            case com.mivorio.dev5592.app509392.R.id.preferences:
                handledMenu = true;
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case com.mivorio.dev5592.app509392.R.id.repeat_mode_all:
                if (playlist != null) {
                    handledMenu = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case com.mivorio.dev5592.app509392.R.id.repeat_mode_off:
                if (playlist != null) {
                    handledMenu = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case com.mivorio.dev5592.app509392.R.id.repeat_mode_single:
                if (playlist != null) {
                    handledMenu = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case com.mivorio.dev5592.app509392.R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    if (playlist != null) playlist.shuffleMode = shuffleMode;
                    break;
                }
            case com.mivorio.dev5592.app509392.R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    if (playlist != null) playlist.shuffleMode = shuffleMode;
                    break;
                }
            case com.mivorio.dev5592.app509392.R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handledMenu = true;
                break;
            case com.mivorio.dev5592.app509392.R.id.goto_current_track:
                {
                    handledMenu = true;
                    int currentIndex = -1;
                    // Shown only when the service is playing this list and has a current index.
                    // This matches the visibility rule in onPrepareOptionsMenu.
                    boolean sameList = playlist != null && audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList) {
                        currentIndex = playlist.getCurrentIndex();
                        sameList = currentIndex != -1;
                    }
                    if (sameList) {
                        Intent detailIntent = new Intent(Podcast34914.this, Podcast34914_Episode.class);
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        detailIntent.putExtra("TRACK_INDEX", currentIndex);
                        // Publishes this instance through the manager's static holder so the
                        // episode screen reads the same list.
                        Podcast34914_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(detailIntent);
                    } else {
                        Toast.makeText(Podcast34914.this,
                                com.mivorio.dev5592.app509392.R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            case com.mivorio.dev5592.app509392.R.id.refresh:
                handledMenu = true;
                savePlayerState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast34914");
                break;
            case com.mivorio.dev5592.app509392.R.id.share:
                {
                    handledMenu = true;
                    String toastMessage2 = "";
                    int resourceId = com.mivorio.dev5592.app509392.R.string.listening_to;

                    // The now-playing text is skipped when it is empty or equals the no_track
                    // string. The current item's URI is appended after a space.
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(com.mivorio.dev5592.app509392.R.string.no_track)))
                            toastMessage2 = getString(resourceId, title);
                        AudioItem item2 = audioService.getCurrentItem();
                        if (item2 != null) {
                            if (toastMessage2.length() > 0)
                                toastMessage2 += " ";
                            toastMessage2 += item2.uri;
                        }
                    } else if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1)
                            toastMessage2 = describeItem(playlist.getCurrentItem());
                    }
                    // Final fallback: listening_to filled with the app name.
                    if (toastMessage2.length() == 0)
                        toastMessage2 = getString(com.mivorio.dev5592.app509392.R.string.listening_to, AppUtils.getAppName(Podcast34914.this, defaultColor));

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, toastMessage2);
                    startActivity(shareIntent);
                    break;
                }
            default:
                break;
        }

        // Prevent base activity from processing handled cases above.
        return handledMenu || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position and player state on every pause, so onRestart and updateList
     * can restore them.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlayerState();

        // Cleared here and set again only by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills each section from the trackInfo fields, showing its heading, divider and
     * text only when the value is non-empty and hiding all three otherwise. For dialog 3, starts
     * the info fetch that suits the item: a stream task for live streams, an asset task for
     * bundled files, a remote task otherwise. Every failure removes the progress dialog and shows
     * a toast.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(com.mivorio.dev5592.app509392.R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.mivorio.dev5592.app509392.R.string.track_has_no_title));
                }

                // The same show-or-hide pattern repeats for album, year, stream status and
                // description.
                View artistHeading = trackInfoView.findViewById(com.mivorio.dev5592.app509392.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.mivorio.dev5592.app509392.R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(com.mivorio.dev5592.app509392.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artist != null)
                        artist.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(com.mivorio.dev5592.app509392.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.mivorio.dev5592.app509392.R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(com.mivorio.dev5592.app509392.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (album != null)
                        album.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(com.mivorio.dev5592.app509392.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.mivorio.dev5592.app509392.R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(com.mivorio.dev5592.app509392.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (year != null)
                        year.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev5592.app509392.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev5592.app509392.R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(com.mivorio.dev5592.app509392.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null)
                        shoutcast.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev5592.app509392.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.mivorio.dev5592.app509392.R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(com.mivorio.dev5592.app509392.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(com.mivorio.dev5592.app509392.R.id.scrollview);
                        if (scroll != null)
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (description != null)
                        description.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                // Live streams are queried through StreamInfoTask unless the URI equals
                // lastBadHtml, in which case the dialog opens with ShoutcastInfo.empty().
                if (item.type.isLiveStream()) {
                    // Parse the html file.
                    if (isNewHtml(item.uri)) {
                        gettingTrackItem = item;
                        final Context c = this;
                        // The callbacks may run off the main thread, so error handling posts its
                        // UI work to the handler, and showTrackInfo posts its own.
                        StreamInfoTask.DownloadCallback listener = new StreamInfoTask.DownloadCallback() {
                            @Override
                            public void onError(final String message, int code) {
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Podcast34914.this.removeDialog(3);
                                            Toast.makeText(c, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }

                            @Override
                            public void onDownloaded(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(item, shoutcastInfo);
                            }
                        };

                        StreamInfoTask infoTask = new StreamInfoTask(listener);
                        trackInfoTask = infoTask;
                        String htmlPath = item.uri;
                        infoTask.execute(new String[] { htmlPath });
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    final Context c = this;
                    gettingTrackItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        public void onError(final String message) {
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Podcast34914.this.removeDialog(3);
                                        Toast.makeText(c, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                        }

                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            new Podcast34914$16(Podcast34914.this, item).onTrackInfo(trackInfo);
                        }
                    };

                    // Bundled assets are opened with AssetManager.openFd. Any other non-stream
                    // item is fetched by URI through RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        trackInfoTask = infoTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Prefixes the playlist folder, e.g. folder "audio" and URI "ep1.mp3"
                            // open "audio/ep1.mp3". An empty or null folder leaves the URI
                            // unchanged.
                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            infoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            // An asset that cannot be opened clears the task state and, on the
                            // main thread, removes the progress dialog and names the URI in a
                            // toast.
                            ioe.printStackTrace();
                            final AudioItem failedItem = item;
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Podcast34914.this.removeDialog(3);
                                        Toast.makeText(Podcast34914.this, getString(com.mivorio.dev5592.app509392.R.string.unable_to_get_asset_file, failedItem.uri),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    }
                    else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                        trackInfoTask = infoTask;
                        String uri = item.uri;
                        infoTask.execute(new String[] { uri });
                    }
                }
            }
            else if (handler != null) {
                // Reached when the dialog is prepared without a target item, for example after the
                // item was cleared. The progress dialog is closed with a no_track toast.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Podcast34914.this.removeDialog(3);
                        Toast.makeText(Podcast34914.this, getString(com.mivorio.dev5592.app509392.R.string.no_track),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * "Go to current track" is visible only while the service plays this list and has a current
     * index, the same rule the menu handler applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(com.mivorio.dev5592.app509392.R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean sameList = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            int currentIndex = -1;
            if (sameList) {
                currentIndex = playlist.getCurrentIndex();
                sameList = currentIndex != -1;
            }
            currentTrackItem.setVisible(sameList);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps request codes 1, 2 and 3 back to their ringtone types for the stored row. An empty
     * grantResults array, which an interrupted request gives, does nothing. The pending state is
     * cleared after every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            case STORAGE_NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case STORAGE_RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionRequestPosition = -1;
    }

    /**
     * Only expandable playlists are refreshed here. An EXPANDED status starts a new expansion, and
     * SAVED reloads the saved file if it is more than a day (86,400,000 ms) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast34914_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than a day.
                loadPlaylist(24 * 60 * 60 * 1000);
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

    private boolean retainingInstance;

    /**
     * Marks that the instance is being retained across a configuration change. onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        final Object retainedInstance = super.onRetainCustomNonConfigurationInstance();
        return retainedInstance;
    }

    /**
     * Keys must match the ones onCreate reads, including "LastBad7Html". The dialog's scroll
     * offset is read from the live view so a recreated dialog reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(com.mivorio.dev5592.app509392.R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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
     * Binds the player and starts and binds the cache service unless a bind is already done or
     * pending, then registers the four local receivers. Each receiver is created only when its
     * field is null, and onStop nulls them, so every start registers each receiver exactly once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(Podcast34914.this);
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            // The player is only bound (BIND_AUTO_CREATE), not started, so the connection alone
            // keeps it alive until onStop unbinds.
            Intent serviceIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted){
            cacheStarted = true;
            Intent serviceIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            // Started before binding, so the cache service keeps running after onStop unbinds. The
            // application context is used for the intent.
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
            // Already bound, so there is no new connection callback. The cache files are reloaded
            // here, and the LOADED broadcast then triggers a sync.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadCache("Podcast34914_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets intents that carry the default category still match the
            // filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast34914.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast34914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast34914.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast34914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast34914.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * -1 means no color was found, so the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1)
            toolbarColor = color;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Mirrors onStart. It saves the playlist unless a save is already running, cancels the sync
     * task, unbinds the player, detaches the adapter's cache source, asks the cache service to
     * save, then unbinds it and unregisters every receiver. The bound and started flags are reset
     * so the next onStart binds again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast34914_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Detached before unbinding, so rows stop reading from the cache service once the
        // connection goes away.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((PlaylistAdapter)adapter).setCacheSource((CacheSource)null);
        }

        // Called while cacheService still holds the reference. It is set to null just below.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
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

        // Cached views are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev5592.app509392.R.layout.audio_main);
    }
    /**
     * At most one pass runs at a time. Every starter cancels the previous task before creating a
     * new one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    // This task keeps the cache service's item states in sync with the player and storage.
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
            super();
        }

        /**
         * Returns a Boolean telling onPostExecute whether any cache state changed. With a bound
         * player it also marks the current item as playing, streaming or paused and stops stale
         * rows; without one it only checks that stored files still exist. isCancelled is checked
         * before each row, so a cancel ends the loop early.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            // Read once, so the pass keeps the same service even if the field is cleared meanwhile.
            final AudioCacheService cacheService = Podcast34914.this.cacheService;
            final AudioService audioService = Podcast34914.this.audioService;
            boolean changed = false;
            // Nothing is done without both a playlist and a cache service. changed stays false and
            // the list is not redrawn.
            if (playlist != null && cacheService != null) {
                boolean storageReady = StorageUtils.isStorageAvailable();
                // Queued downloads start only when auto-download is enabled, and only for remote
                // items that are not live streams.
                boolean canDownload = StorageUtils.isAutoDownloadEnabled();
                // Change PLAYING and STREAMING to STOPPED if not active or playing a different track.
                // Change DOWNLOADED to NONE if the file doesn't exist.
                if (audioService != null) {
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used so isSameAs is
                    // false for every row.
                    AudioItem currentItem = isActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A persistent entry loses persistence when storage is unavailable
                                // or its file name is empty or points to no existing file.
                                if (cacheItem.persistent) {
                                    boolean hasFile = storageReady && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!hasFile) {
                                        cacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = storageReady && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (hasFile) {
                                        cacheService.setPersistent(uri , true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        cacheService.startDownload(item.uri, false);
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A row marked PLAYING or STREAMING that is not the service's
                                    // current item of this playlist is set to STOPPED.
                                    if (!isActive || !isCurrentItem) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row takes the service's live state: STREAMING or PLAYING
                            // while playing (depending on isStreaming), PAUSED while paused. Other
                            // states leave it unchanged.
                            if (isActive && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file-existence checks above run, with the same
                    // rules.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    boolean hasFile = storageReady && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!hasFile) {
                                        cacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = storageReady && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (hasFile) {
                                        cacheService.setPersistent(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the pass was not cancelled and actually changed
            // something.
            boolean changed = (Boolean)result ;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static holder before starting the SAVE action,
     * so the manager writes this instance to Podcast34914_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast34914.PlaylistManager.action.SAVE", null, this,
                Podcast34914_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast34914_playlist.json");
        Podcast34914_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use (cacheService may still be null; the cache connection
     * supplies it later) or swaps the playlist into the existing one. It then restores the saved
     * scroll row and applies a pending auto-play with the same rules as onServiceConnected, so
     * whichever of the two runs with both a playlist and a service handles it.
     */
    protected void updateList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(Podcast34914.this, this, Podcast34914.this,
                    playlist, cacheService, com.mivorio.dev5592.app509392.R.layout.podcast_list_row_podcast34914));
        else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
                if (cacheService != null)
                    ((PlaylistAdapter)adapter).setCacheSource(cacheService);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the "listIndex" row written by savePlayerState, or to row 0 if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    // Carries the service's current track and state over to the given playlist and hands it to the service.
    private void restorePlaylistState(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's list does not match the activity's current list but has the
                // same identity as the new one, the current index is recomputed. The service's own
                // index is trusted if it still points at the service's current item; otherwise the
                // item is looked up by equality, then by URI. Example: service index 5, but the
                // refreshed list holds that item at 2, so indexOf gives 2.
                if (!servicePlaylist.matches(this.playlist)) {
                    // A service list with a different identity is left untouched, and nothing is
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    if (playlist.isValidIndex(currentIndex))
                        playlist.setCurrentIndex(currentIndex);
                }
                // Copies the playback state so the context menu and rows reflect what the service
                // is doing.
                playlist.state = audioService.getState();
            }
            // Also reached when the service holds no list, in which case it simply receives this
            // one.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1). When a playlist
     * exists it also stores its state name and current index, and commit writes synchronously.
     * playlist.state must be non-null here because name() is called on it.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0; // Just in case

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
     * Priority order: the playlist's mode, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else {
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) this always returns true. From 23 on it asks Settings.System.canWrite.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(Podcast34914.this) :
                true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE means
        // the device has none.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * consumes it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction decides whether the refresh item stays in the menu. playlistExpandable
     * decides whether onRestart and onStop refresh or save through the manager.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Always clears the deferred request, even when there is no menu item to collapse.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Negative indexes are ignored. The episode screen is opened with CLEAR_TOP after an
     * interstitial via ActivityLauncher, and the list is published through the manager's static
     * holder so that screen reads the same instance.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0)
            return;

        Intent intent = new Intent(Podcast34914.this, Podcast34914_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast34914_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Publishes a track-less playlist template with the same id, type, modes and detail class as
     * onCreate's fixed list, and the manager expands it from the four resource arrays.
     * SAVE_AFTER_EXPANDING makes the manager write the result, which is reported as
     * PLAYLIST_EXPANDED or ERROR. The spinner starts right away.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast34914.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast34914_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast34914/podcast_playlist_39";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast34914_Episode";
        Podcast34914_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev5592.app509392.R.array.Podcast34914_track_files);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev5592.app509392.R.array.Podcast34914_track_titles);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev5592.app509392.R.array.Podcast34914_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev5592.app509392.R.array.Podcast34914_track_types);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast34914_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id.
     * onContextItemSelected relies on both. Groups: 4 share, 11 download and play, 12 download, 13
     * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 6 track info.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int selectedPosition) {
        // An invalid row, or no playlist at all, leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(selectedPosition))
            return;
        AudioItem item = playlist.getItem(selectedPosition);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
        }
        else
            contextMenu.setHeaderTitle(com.mivorio.dev5592.app509392.R.string.audio_context_menu_title);

        // Transport and download entries need a bound cache service. Without it only share and
        // track info are offered.
        if (cacheService != null) {
            if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isStored(item.uri)) {
                if (downloadMenuEnabled) {
                    if (canStartDownload(item.uri)) {
                        // "Download and play" is hidden while the item is streaming, but a plain
                        // download is still offered.
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            contextMenu.add(11, selectedPosition, 0, com.mivorio.dev5592.app509392.R.string.audio_context_menu_download_and_play);
                        }
                        contextMenu.add(12, selectedPosition, 0, com.mivorio.dev5592.app509392.R.string.audio_context_menu_download);
                    }
                }

                if (isDownloading(item.uri))
                    contextMenu.add(13, selectedPosition, 0, com.mivorio.dev5592.app509392.R.string.audio_context_menu_cancel_download);

                if (canStartStream(item.uri))
                    contextMenu.add(14, selectedPosition, 0, com.mivorio.dev5592.app509392.R.string.audio_context_menu_stream);

                // Pause, stop and rewind refer to the player only for the service's current row of
                // this playlist. For other rows, rewind depends on a saved cache progress above 0.
                boolean isActive = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrent = isActive && playlist.isCurrentIndex(selectedPosition);

                if (isCurrent && audioService.isPlaying()) {
                    contextMenu.add(16, selectedPosition, 0, com.mivorio.dev5592.app509392.R.string.audio_context_menu_pause);
                }

                // We have two different stopping states - this is one and the other is one below when we've stopped locally.
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    contextMenu.add(17, selectedPosition, 0, com.mivorio.dev5592.app509392.R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        contextMenu.add(18, selectedPosition, 0, com.mivorio.dev5592.app509392.R.string.audio_context_menu_rewind);

                } else {
                    if (cacheService.getProgress(item.uri) > 0)
                        contextMenu.add(18, selectedPosition, 0, com.mivorio.dev5592.app509392.R.string.audio_context_menu_rewind);
                }
            }
            else {
                // Local or already-stored items. Play is offered unless this row is current and
                // Playing, pause while Playing or Preparing, and stop unless Stopped. Delete
                // appears only when the file is stored.
                boolean isActive = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrent = isActive && playlist.isCurrentIndex(selectedPosition);
                AudioService.PlaybackState state = playlist.state;

                if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                    contextMenu.add(15, selectedPosition, 0, com.mivorio.dev5592.app509392.R.string.audio_context_menu_play);
                }

                if (isCurrent) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        contextMenu.add(16, selectedPosition, 0, com.mivorio.dev5592.app509392.R.string.audio_context_menu_pause);

                    // We have two different stopping states - this is one and the other is one above when we're playing.
                    if (state != AudioService.PlaybackState.Stopped)
                        contextMenu.add(17, selectedPosition, 0, com.mivorio.dev5592.app509392.R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getPosition() > 0)
                        contextMenu.add(18, selectedPosition, 0, com.mivorio.dev5592.app509392.R.string.audio_context_menu_rewind);

                } else {
                    if (cacheService.getProgress(item.uri) > 0)
                        contextMenu.add(18, selectedPosition, 0, com.mivorio.dev5592.app509392.R.string.audio_context_menu_rewind);
                }

                if (item != null && cacheService.isStored(item.uri)) {
                    contextMenu.add(19, selectedPosition, 0, com.mivorio.dev5592.app509392.R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled)
            contextMenu.add(4, selectedPosition, 0, com.mivorio.dev5592.app509392.R.string.audio_context_menu_share);
        contextMenu.add(6, selectedPosition, 0, com.mivorio.dev5592.app509392.R.string.audio_context_menu_track_info);

    }

    /**
     * Without a cache service every URI reports NONE.
     */
    private CacheItem.CacheState getCacheState(String uri) {
        return cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    private boolean isDownloading(String uri) {
        boolean result;
        if (cacheService != null)
            result = getCacheState(uri) == CacheItem.CacheState.DOWNLOADING;
        else
            result = false;
        return result;
    }

    /**
     * A download is allowed unless the item is already queued, downloading, downloaded or playing.
     * Any other state, STREAMING included, allows it.
     */
    private boolean canStartDownload(String uri) {
        boolean result;
        if (cacheService != null) {
            CacheItem.CacheState state = getCacheState(uri);
            result = (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
                    state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
        }
        else
            result = false;
        return result;
    }

    /**
     * Streaming is allowed unless the item is already streaming, downloading, downloaded or
     * playing. QUEUED does not block it.
     */
    private boolean canStartStream(String uri) {
        boolean result;
        if (cacheService != null) {
            CacheItem.CacheState state = getCacheState(uri);
            result = (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING &&
                    state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
        }
        else
            result = false;
        return result;
    }

    /**
     * The menu item id is the row index and the group id is the action. -1 and unknown groups go
     * to the base class. Some actions call the services directly; others build an intent that is
     * started once at the end. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent = null;
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 run only when their canSet flag allows them. They pass through the
            // write-settings screen first when needed, then the storage permission, and finally
            // setRingtone.
            case 1:     // Ringtone
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(STORAGE_RINGTONE_PERMISSION_REQUEST, index);
                    }
                    else {
                        requestWriteSettingsPermission(STORAGE_RINGTONE_PERMISSION_REQUEST, index);
                    }
                }
                break;
            case 2:     // Notification
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(STORAGE_NOTIFICATION_PERMISSION_REQUEST, index);
                    }
                    else {
                        requestWriteSettingsPermission(STORAGE_NOTIFICATION_PERMISSION_REQUEST, index);
                    }
                }
                break;
            case 3:     // Alarm
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(STORAGE_ALARM_PERMISSION_REQUEST, index);
                    }
                    else {
                        requestWriteSettingsPermission(STORAGE_ALARM_PERMISSION_REQUEST, index);
                    }
                }
                break;
            case 4:     // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String toastMessage2 = describeItem(item);
                            if (toastMessage2.length() == 0)
                                toastMessage2 = getString(com.mivorio.dev5592.app509392.R.string.listening_to, AppUtils.getAppName(Podcast34914.this, defaultColor));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, toastMessage2);
                        }
                        else {
                            Toast.makeText(this, com.mivorio.dev5592.app509392.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev5592.app509392.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            // Records the item and shows progress dialog 3, whose prepare step starts the info
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        gettingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            // The play PendingIntent is passed to the cache service so playback can begin after
            // the download. If the service is not bound, a DOWNLOAD intent with AUTOPLAY and the
            // same PendingIntent is sent to it instead.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, index, item.title,
                                requestCode);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast34914");
                        } else {
                            Toast.makeText(this, com.mivorio.dev5592.app509392.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // A plain download without auto-play, again sent by intent when the cache service is
            // not bound.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                }
                break;
            // Stream and play both go through playTrack, which also resumes from the saved
            // progress.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast34914");
                break;
            // Pause and stop apply only to the service's current row of this playlist. The intent
            // is sent at the end of the method.
            case 16:
                if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;
            // For the playing row it seeks the service to 0 and clears the saved progress; for any
            // other row it only clears the saved progress. The list is redrawn when either path
            // ran.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean result2;
                    if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String itemUri = playlist.getUri(index);
                            cacheService.setProgress(itemUri, 0);
                        }
                        result2 = true;
                    }
                    else if (cacheService != null) {
                        String itemUri = playlist.getUri(index);
                        cacheService.setProgress(itemUri, 0);
                        result2 = true;
                    }
                    else result2 = false;
                    if (result2) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes through the bound service, or queues a DELETE intent sent below when not
            // bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", item.uri);
                            intent = deleteIntent;
                        } else
                            cacheService.deleteFile(item.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Sent once here for the groups that built an intent, namely pause, stop and unbound
        // delete.
        if (intent != null) {
            startService(intent);
        }

        return true;
    }
}
