/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services, AudioService and AudioCacheService. onCreate either builds the playlist straight
 * from resource arrays or asks the Podcast15751_PlaylistManager service to load or expand it, and
 * PlaylistManagerReceiver takes the resulting playlist from local broadcasts. onStart binds both
 * services and registers four receivers, and onStop undoes each of these steps. CacheSyncTask
 * brings cache entries into line with files on storage and with the player's state. Context-menu
 * actions use the menu group id as the action and the item id as the track index.
 */
package com.mivorio.dev5592.app509392;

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
 * Acts as the click listener for the transport buttons and indicators, and as the adapter's
 * item-click and context-menu listener; updateList passes this activity to PlaylistAdapter in all
 * three of its leading argument positions.
 */
public class Podcast15751 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Starts at -1 and is filled once in onCreate from AppUtils.getAppNameResId; the share paths
     * hand it back to AppUtils.getAppName when they need the app name as fallback text.
     */
    int toolbarColor = -1;

    /**
     * Pending ringtone request code (1 ringtone, 2 notification, 3 alarm), kept while a dialog,
     * the system write-settings screen or the runtime permission prompt is open; -1 means nothing
     * is pending, and the paths that finish or decline the request reset it.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index that goes with permissionRequestCode, read back by onActivityResult and
     * onRequestPermissionsResult once the user has answered; -1 when nothing is pending.
     */
    private int permissionTrackIndex = -1;

    /**
     * Playlist being displayed; null until onCreate builds it or a PlaylistManager broadcast
     * delivers one, so most methods check it first. onServiceConnected may replace it with the
     * service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheSource trackSource;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the four
     * receivers, so those broadcasts only reach this activity while it is started.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * A single toast reused by setRepeatMode, so tapping the repeat indicator several times
     * replaces the text of one toast instead of queueing a new toast per tap.
     */
    private Toast toast = null;

    /**
     * This and the next two view fields are looked up lazily with findViewById where they are
     * used; onStop and playTrackAt set some of them back to null so the next use fetches them
     * again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    private int unusedFlags = -536870913;

    private int unusedFlagsAlt = -536870913;

    /**
     * Set by onToolbarSwatchReady whenever the light colour it receives is not -1.
     */
    private int themeSwatch;

    /**
     * Service instance taken from the binder in onServiceConnected and set to null in onDestroy;
     * callers test it for null because it stays null until the first bind completes.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; onStop only unbinds when
     * it is set.
     */
    private boolean audioBound = false;
    /**
     * Set once bindService has been called, so onStart and playTrackAt don't issue a second bind
     * while the first is still pending; onStop clears it together with audioBound.
     */
    private boolean audioBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    /**
     * True while connected to the cache service; onStop only unbinds when it is set.
     */
    private boolean cacheServiceBound;
    /**
     * Set when onStart has started and bound the cache service, so a second onStart before the
     * connection arrives doesn't start and bind again; onStop clears it.
     */
    private boolean cacheServiceStarted;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * At most one sync pass is referenced here; every restart cancels the previous task before
     * replacing it, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Gates the download entries in onCreateItemContextMenu; static, so its value is shared by
     * every instance of the activity.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * With ringtoneEnabled, notificationEnabled and alarmEnabled false, groups 1 to 3 in
     * onContextItemSelected skip the ringtone pipeline entirely.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates both the share entry in the context menu and the group 4 handler;
     * shareMenuVisible decides in onCreateOptionsMenu whether the toolbar share item is kept or
     * removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created on the thread that constructs the activity, so the posts from task callbacks run the
     * dialog and toast work on that thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Flips on each BlinkTimer tick so the current-time view alternates between shown and hidden.
     */
    private boolean blinkVisible=false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Rotation of the default display, captured at the end of onCreate; -1 until then.
     */
    private int displayRotation=-1;

    /**
     * Static, so one checker is shared by every instance; isParentReachable delegates to it with
     * the name material.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; updateList or
     * onServiceConnected plays it once the service and playlist are both present and then resets
     * it, so it is played at most once.
     */
    private int autoPlayTrack=-1;
    /**
     * When set and no explicit track is pending, the same two places start track 0 instead.
     */
    private boolean autoPlayPending;
    /**
     * Whether the resource arrays describe a playlist that has to be expanded through the
     * PlaylistManager service; saved in the instance state and used by onStop and onRestart to
     * decide whether to save or reload.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    /**
     * Whether the toolbar keeps the refresh item; set for expandable playlists and restored from
     * the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was asked for before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it once the menu is built.
     */
    private boolean refreshing;
    private MenuItem refreshMenuItem;

    /**
     * Last text passed to setStatusText, kept so onSaveInstanceState can store it and onCreate can
     * put it back into the title view.
     */
    private String statusText;


    /**
     * Each tick toggles the visibility of the current-time view; until that view has been looked
     * up the tick does nothing and blinkVisible keeps its value.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0. With flags 0 Android returns
     * an existing PendingIntent whose Intent is equal and whose request code matches, keeping its
     * old extras, and extras are not part of that equality; the request code is therefore the only
     * thing that separates two tracks' play requests, and the caller in onContextItemSelected
     * takes one from RequestCodes.next().
     */
    static PendingIntent getPlayPendingIntent(final Context context,
                                              final Playlist playlist,
                                              final int trackIndex,
                                              final String trackTitle,
                                              final int requestCode) {
        PendingIntent pendingIntent = null;
        Intent intent = null;
        intent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
        pendingIntent = PendingIntent.getService(context,
                requestCode,
                intent,
                0);
        return pendingIntent;
    }

    /**
     * Builds the explicit PLAY intent for AudioService: track index, player type 2, playlist id
     * when there is a playlist, the manager's action prefix, the title when it is non-empty, and a
     * nested PendingIntent that starts the PlaylistManager loading Podcast15751_playlist.json.
     * Whoever fires the outer intent, such as the cache service it is handed to in
     * onContextItemSelected, thus also holds a way to have the playlist file loaded.
     */
    private static Intent buildPlayIntent(final Context context,
                                          final Playlist playlist,
                                          final int trackIndex,
                                          final String trackTitle) {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
        // Without a playlist the id extra is left out rather than stored as null.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast15751_PlaylistManager.getActionPrefix());
        // A null or empty title is left out, so the receiver sees no TITLE extra at all in that
        // case.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", trackTitle);
        }
        String filename = "Podcast15751_playlist.json";
        Intent loadIntentBase = Podcast15751_PlaylistManager
                .createLoadIntent(context, filename);
        // The inner load PendingIntent gets its own request code from RequestCodes.next(),
        // separate from the code the caller chose for the outer play PendingIntent.
        final int requestCode = RequestCodes.next();
        PendingIntent loadIntent = PendingIntent.getService(context,
                requestCode,
                loadIntentBase,
                0); // context, requestCode, intent, flags
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", loadIntent);
        return intent;
    }

    // Builds the "listening to" text used when sharing a track
    private String describeTrack(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                description = title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String dateStr = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = dateStr != null && dateStr.length() > 0;
                // The parenthesis is added only when at least one of artist, album or date is
                // non-empty; the nested branches choose the separators so a comma appears only
                // between parts that are present, e.g. album plus date gives (Album, date) and
                // date alone gives (date).
                if (hasArtist || hasAlbum || hasDate) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasDate) {
                            // DateParser turns the stored text into a Date, and DateUtils formats
                            // it with abbreviated names, showing the date only.
                            final Date date = DateParser.parse(dateStr);
                            description += ", " + DateUtils.formatDateTime(
                                    this,
                                    date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasAlbum) {
                            description += album;
                            if (hasDate) {
                                final Date date = DateParser.parse(dateStr);
                                description += ", " + DateUtils.formatDateTime(
                                        this,
                                        date.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else {
                            if (hasDate) {
                                final Date date = DateParser.parse(dateStr);
                                description += DateUtils.formatDateTime(
                                        this,
                                        date.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    }
                    description += ")";
                }
                // At this point description starts with the non-empty title, so a single space
                // always separates the text from the uri that follows.
                if (description.length() > 0) {
                    description += " ";
                }
                description += audioItem.uri;
            } else {
                // Without a title only the uri is used, and only if it is non-empty; otherwise
                // description stays empty.
                final String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        // The description, possibly empty, is inserted into the localized listening_to string.
        return getString(R.string.listening_to, description);
    }

    /**
     * Second stage of the ringtone pipeline, reached once canWriteSettings has passed. It records
     * the pending request, then checks WRITE_EXTERNAL_STORAGE: if Android wants a rationale, a
     * confirm dialog asks first; if the permission is merely not granted, the system prompt is
     * shown and onRequestPermissionsResult finishes the job with the stored track index; if it is
     * granted, codes 1, 2 and 3 map to the ringtone, notification and alarm types and
     * setAsRingtone runs at once.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(Podcast15751.this, permission);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast15751.this, permission)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The listener runs later, so it reads the stored field
                                        // rather than the parameter; this request code is what
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Podcast15751.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                permissionRequestCode);
                                        break;
                                    // Cancel, and any other button value, clears the pending
                                    // request so a later permission or settings result can't act
                                    // on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                );
                // Both early returns leave the pending fields set, because the permission result
                // still needs the track index.
                return;
            }
            ActivityCompat.requestPermissions(Podcast15751.this,
                    new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    requestCode
            );
            return;
        }
        // Only codes 1, 2 and 3 are acted on; any other code falls through and the pending request
        // is cleared all the same.
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the PlaylistManager service to load the playlist JSON file, passing a maximum age in
     * milliseconds. Callers pass 86400000, one day, or 0 when track info is being fetched or
     * shown. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts, the latter by calling expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final String filename = "Podcast15751_playlist.json";
        final Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast15751_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Connection for AudioService, bound from onStart or playTrackAt. On connect it reconciles
     * playlists: if the service already holds a non-empty playlist that isSamePlaylist matches,
     * the activity adopts the service's instance so the index and state shown are the service's
     * own; if the service holds a different non-empty playlist it is left alone; if it has none,
     * it receives this activity's playlist. A pending auto-play is then started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Same playlist: switch to the service's object and point the adapter at it,
                    // instead of pushing the activity's copy into the service.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // An AsyncTask can only be executed once, so a fresh CacheSyncTask is created
                // after cancelling the one still running, and the new pass sees the service that
                // just connected.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // start playing automatically
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Re-runs onPrepareOptionsMenu so the go-to-current-track item reflects the service
            // that just connected, even when no playlist is loaded yet.
            supportInvalidateOptionsMenu(); // trigger onPrepareOptionsMenu
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last value until
            // onDestroy sets it to null.
            audioBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect the service is told to select audio_cache.dat
     * and load this activity's Podcast15751_cache.dat, the audio service is reactivated if it
     * holds this playlist, the adapter gets the cache as its source for per-row download state,
     * and a fresh CacheSyncTask reconciles the entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast15751_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            // recyclerView is set in onCreate, but the adapter only exists once updateList has
            // run, so the connection can arrive while there is no adapter to update.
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
        public void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            trackSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Produces podcast_event: the word Podcast plus _event, lowercased.
     */
    private static String analyticsEventName() {
        return ("Podcast" + "_event").toLowerCase();
    }

    /**
     * Reacts to AudioService broadcasts only while the service is playing this activity's
     * playlist, so updates for another playlist never touch this screen. STATE_CHANGED redraws
     * every row, POSITION_CHANGED moves the seek bar and the time label, and ERROR shows the
     * service's message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                    // seekBar is set to null in onStop, so it is looked up again on the first
                    // position update after a restart.
                    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                    // The maximum is refreshed from the service's duration on every update, so a
                    // change of track is reflected without a separate event.
                    if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                    if (seekBar != null) {
                        final int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            // The label shows the same position value the seek bar received,
                            // formatted by TimeFormatter.
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    }
                } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                    // A null message leaves the previous status text in place.
                    String sourceTrack = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                    if (sourceTrack != null) {
                        setStatusText(sourceTrack);
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioCacheService broadcasts; registered in onStart and removed in onStop, so
     * updates sent while the activity is stopped don't reach it, and the connection callback plus
     * a new CacheSyncTask bring the list back in step on the next start.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Any status change redraws the whole list, since the broadcast isn't matched to a
            // single row here.
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                // The toast appears only when the deleted uri belongs to this playlist (indexOfUri
                // is not -1), so deletions of other tracks stay silent.
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast15751.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG)
                                .show();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                // Only the two cache files this activity asks for count: the shared
                // audio_cache.dat and its own Podcast15751_cache.dat; a load of any other file is
                // ignored.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast15751_cache.dat"))) {
                    // Cache contents have just been replaced, so the running sync is cancelled and
                    // a new pass starts against the loaded entries before the list is redrawn.
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors from the cache service are shown as a long toast when they carry a
                // non-empty message.
                String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast15751.this,
                            message,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Applies a repeat mode in three places: the audio service if there is one, the displayed
     * playlist, and the SharedPreferences entry REPEAT_MODE, stored as the enum name, e.g.
     * ALL_TRACKS. A toast is shown only for a non-empty message; the options-menu items pass null
     * and stay silent, while the repeat indicator passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences =
                getSharedPreferences(
                        "com.mivorio.dev5592.app509392.SoundBoardActivity",
                        MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // The toast is created once with empty text; later calls only replace its text.
                if (toast == null) {
                    toast = Toast.makeText(Podcast15751.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Handles PlaylistManager broadcasts: a loaded or expanded playlist becomes the displayed one
     * and is passed on to the audio service, a playlist that couldn't be loaded is rebuilt by
     * expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Gives the service a newly loaded playlist without losing what it is playing. The caller
         * has already stored loadedPlaylist in the playlist field, so the matches check compares
         * the service's playlist with the new one. When they differ but isSamePlaylist says both
         * are this playlist, the current track is located in the new list; when the service holds
         * another playlist the method returns and leaves the service alone. Otherwise the
         * service's state is copied over and the new list handed to it.
         */
        private void setLoadedPlaylistInto(Playlist loadedPlaylist) {
            if (audioService != null && loadedPlaylist != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null) {
                    Playlist.isDebugEnabled();
                    if (!oldPlaylist.matches(playlist)) {
                        if (oldPlaylist.isSamePlaylist(loadedPlaylist)) {
                            // Keep the track the service is on selected in the loaded playlist
                            int oldPosition = oldPlaylist.getCurrentIndex();
                            // Three lookups in order: keep the old index if the item there is the
                            // one the service reports, else search the new list for that item,
                            // else match by uri. Example: the old list has no current index (-1)
                            // and the service reports item X, which sits at index 4 in the new
                            // list, so indexOf gives 4.
                            int newPosition = -1;
                            if (oldPosition != -1) {
                                AudioItem oldAudioItem = oldPlaylist.getItem(oldPosition);
                                AudioItem serviceAudioItem = audioService.getCurrentItem();
                                if (AudioItem.areSame(oldAudioItem, serviceAudioItem)) {
                                    newPosition = oldPosition;
                                }
                            }
                            if (newPosition == -1) {
                                AudioItem audioItem = audioService.getCurrentItem();
                                if (audioItem != null) {
                                    newPosition = loadedPlaylist.indexOf(audioItem);
                                    if (newPosition == -1) {
                                        final String path = audioItem.uri;
                                        newPosition = loadedPlaylist.indexOfUri(path);
                                    }
                                }
                            }
                            // An index still at -1, or out of range, leaves the loaded playlist's
                            // own current index untouched.
                            if (loadedPlaylist.isValidIndex(newPosition)) {
                                loadedPlaylist.setCurrentIndex(newPosition);
                            }
                        } else {
                            return;
                        }
                    }
                    // Copies the service's playback state so rows show the right playing or paused
                    // marker for the new list.
                    loadedPlaylist.state = audioService.getState();
                }
                audioService.setPlaylist(loadedPlaylist);
                audioService.playerType = 2;
            }
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Don't switch the main activity if the user is playing another
                // playlist even if that playlist has not finished loading
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // isPlaying was computed above while the field still held the old playlist, and
                // getShuffleMode also reads that old playlist, so the user's current shuffle
                // choice carries over to the new list; the repeat mode comes from the stored
                // preference instead.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast15751_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list replaces the displayed one before setLoadedPlaylistInto
                    // runs, because that method compares against the field.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setLoadedPlaylistInto(playlist);
                    updateList();
                    // A freshly loaded list is written back through savePlaylist; the expanded
                    // case below skips this because expandPlaylist already asks the manager to
                    // save after expanding.
                    savePlaylist();
                    // isPlaying is true when the service had no playlist or held the old version
                    // of this one; in both cases the service is handed the new list here.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu(); // trigger onPrepareOptionsMenu
                }
            } else if ("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist couldn't be loaded, so expandPlaylist rebuilds it from the resource
                // arrays and starts the refresh progress.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Don't switch the main activity if the user is playing another
                // playlist even if that playlist has not finished loading
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast15751_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setLoadedPlaylistInto(playlist);
                    updateList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu(); // trigger onPrepareOptionsMenu
                }
                // The refresh progress started by expandPlaylist ends here, whether or not a
                // playlist was available.
                hideRefreshProgress();
            } else if ("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is an enum name; valueOf throws IllegalArgumentException
                    // for a name that isn't a PlaylistStatus constant. Only ERROR_EXPANDING is
                    // acted on, by stopping the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * True only when external storage is in the MEDIA_MOUNTED state; a read-only mount reports a
     * different state and counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Background pass that brings cache entries into line with files on storage and with what the
     * player is doing, returning Boolean true if any entry changed so onPostExecute can redraw the
     * list. It copies the two service references into locals at the start, so a later change of
     * those fields doesn't switch services halfway through the loop; the playlist field is read
     * directly. Without an audio service only the file checks run.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
            super();
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            boolean changed=false;
            final AudioCacheService audioCacheService = Podcast15751.this.audioCacheService;
            final AudioService audioService = Podcast15751.this.audioService;
            // Nothing is done without both a playlist and the cache service, and the result is
            // then false.
            if (playlist != null && audioCacheService != null) {
                boolean hasExternalStorage = StorageUtils.isStorageAvailable();
                boolean downloadingAllowed = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service is playing some other playlist, isPlaying is false, and
                    // every later use of isCurrentTrack is combined with isPlaying, so the
                    // placeholder item never decides anything.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int index = 0; index < trackCount; ++index) {
                        // Checked before each item, so cancel(true) from onStop or from a restart
                        // stops the pass between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            if (audioCacheService.isCached(path)) {
                                CacheItem item = audioCacheService.getCacheItem(path);
                                // A persistent entry whose file is gone, or whose storage is
                                // unavailable, loses its persistent flag. Example: a file name is
                                // set but that file no longer exists, so setPersistent(path,
                                // false) runs and changed becomes true.
                                if (item.persistent) {
                                    if (!(hasExternalStorage && audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(audioCacheService.getFilePath(item.fileName)).exists())) {
                                        audioCacheService.setPersistent(path, false);
                                        changed = true;
                                    }
                                } else {
                                    // A non-persistent DOWNLOADED entry becomes persistent when
                                    // its file exists on available storage and is otherwise reset
                                    // to NONE; both outcomes count as a change.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (hasExternalStorage && audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(audioCacheService.getFilePath(item.fileName)).exists()) {
                                            audioCacheService.setPersistent(path, true);
                                        } else {
                                            audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Queued downloads are started only when auto-download is allowed,
                                // and only for remote items that aren't live streams.
                                if (downloadingAllowed
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaying || !isCurrentTrack)) {
                                    audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track being played gets STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused; any other service state leaves
                            // the entry as it is.
                            if (isPlaying && isCurrentTrack) {
                                CacheItem.CacheState newState = null;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (audioService.isPaused()) {
                                        newState = CacheItem.CacheState.PAUSED;
                                    }
                                }
                                if (newState != null) {
                                    audioCacheService.setStatus(path, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the persistence checks are repeated;
                    // play-state markers and queued downloads are left untouched.
                    int trackCount = playlist.size();
                    for (int index = 0; index < trackCount; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (audioCacheService.isCached(path)) {
                                CacheItem item = audioCacheService.getCacheItem(path);
                                if (item.persistent) {
                                    if (!(hasExternalStorage && audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(audioCacheService.getFilePath(item.fileName)).exists())) {
                                        audioCacheService.setPersistent(path, false);
                                        changed = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (hasExternalStorage && audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(audioCacheService.getFilePath(item.fileName)).exists()) {
                                            audioCacheService.setPersistent(path, true);
                                        } else {
                                            audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The result is the Boolean from doInBackground; the list is redrawn only when some
            // entry changed and the task wasn't cancelled.
            Boolean changedFlag = (Boolean) result;
            if (!isCancelled()) {
                boolean changed = changedFlag.booleanValue();
                if (changed) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows an OK/Cancel prompt. The same click listener serves both buttons and tells them apart
     * by its which argument, while the cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String promptText,
                                         DialogInterface.OnClickListener postiveListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder prompt2 = new android.support.v7.app.AlertDialog.Builder(this);
        prompt2.setMessage(promptText)
                .setPositiveButton(android.R.string.ok, postiveListener)
                .setNegativeButton(android.R.string.cancel, postiveListener)
                .setOnCancelListener(cancelListener);
        final android.app.AlertDialog dialog = prompt2.create();
        dialog.show();
    }

    /**
     * Treats a device without a TelephonyManager as having phone service and otherwise asks for
     * the phone type; a device reporting PHONE_TYPE_NONE gets false, which makes setAsRingtone
     * refuse the ringtone type while still allowing notification and alarm sounds.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = (telephonyManager == null) ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so the answer is true; from
     * M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * First stage of the ringtone pipeline when settings can't be written: stores the pending
     * request and asks the user. OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult checks canWriteSettings again before continuing with
     * setRingtoneWithPermission; Cancel or dismissal drops the request.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        final String promptText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                promptText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Remembers the text for onSaveInstanceState and shows it in the track title view, looking the
     * view up when needed; if the view isn't found only the field is updated.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts playback of one track of this playlist. It moves the playlist's current index, takes
     * the row's AudioItem from the adapter, gives the service the playlist, and sends the PLAY
     * action with the track index and, when the cache holds a saved position, a SEEK_TO extra.
     * Nothing is sent when there is no adapter, no item at that index or no service.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem newAudioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            newAudioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (newAudioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            final Intent startIntent = new Intent(audioService.getPlayAction(),
                    null,
                    Podcast15751.this,
                    audioService.getClass()
            );
            startIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
            // A progress of 0 or more is passed on as the seek position, e.g. 0 starts from the
            // top; a negative value leaves SEEK_TO out.
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(newAudioItem.uri);
                if (progress >= 0) {
                    startIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", progress);
                }
            }
            // The play request goes out through startService; the bind below reuses the same
            // intent and only happens when there is no connection yet.
            startService(startIntent);
            // Forces a fresh lookup of the title view the next time setStatusText runs.
            trackTitleView = null;
            if (!audioBound) {
                audioBindRequested = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks each precondition in turn and shows a long toast for the first that fails: no mounted
     * external storage, no playlist, no item at that index, a live stream, or a ringtone request
     * on a device without phone service. When all pass, SetRingtoneService is started with the
     * item, the playlist folder and the ringtone type.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex))
                        ? playlist.getItem(trackIndex)
                        : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its localized name; only TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM are accepted, and any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        final int titleId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(titleId);
    }

    /**
     * Updates the seek bar and time label from the service's position and reposts itself after
     * 1000 ms while the service is playing, so the updates stop by themselves once playback pauses
     * or stops. A position of -1 is passed to the seek bar as is, and the label then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the playlist from the resource arrays through the PlaylistManager service. It first
     * stores an empty playlist with this playlist's id, manual type, current shuffle mode and
     * repeat OFF in the manager's static slot, then sends EXPAND with the ids of the files,
     * titles, descriptions and track-types arrays, the JSON file name and a request to save
     * afterwards. PlaylistManagerReceiver stops the refresh progress started here.
     */
    private void expandPlaylist() {
        // The application context supplies the intent's component, as in the other cache and
        // manager service intents.
        Intent intentExpand = new Intent("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Podcast15751_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Podcast15751/podcast_playlist_28";
        playlistBuilder.type = Playlist.PlaylistType.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        // Repeat is OFF in this seed; the receiver replaces it with the stored repeat mode once
        // the expanded list arrives.
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15751_Episode";
        Podcast15751_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intentExpand.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast15751_track_files);
        intentExpand.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast15751_track_titles);
        intentExpand.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast15751_track_descriptions);
        intentExpand.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast15751_track_types);
        intentExpand.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15751_playlist.json");
        intentExpand.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intentExpand);
        showRefreshProgress();
    }

    /**
     * If the refresh item exists its action view is expanded at once; otherwise refreshing is set
     * so onCreateOptionsMenu starts it once the menu is built. The flag also survives recreation
     * under StartProgressWhenActionReady.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one and always clears refreshing, so a later
     * menu build doesn't restart it.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * Connects the playlist to the list. The first call creates the PlaylistAdapter; later calls
     * swap in the current playlist and, only when one is connected, the cache source, so an
     * existing source isn't cleared here. The saved scroll position is restored, then any pending
     * auto-play runs.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast15751
            );
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        // Auto-play only starts when the service is stopped, or paused on a different playlist, so
        // it never interrupts other playback; the request is cleared even when skipped so it isn't
        // retried later. Without a service the request waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayPending = false;
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Picks the shuffle mode from the displayed playlist, else from the audio service, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * Scrolls to the row index stored by savePlaybackState under listIndex in this activity's
     * preferences, or to row 0 if none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's playback state name and current index; runs from onPause and before a
     * refresh.
     */
    private void savePlaybackState() {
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
     * True only when a service is present and it holds this playlist according to isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * Places the playlist in the manager's static slot before sending SAVE with the JSON file
     * name; the static call has to come first, since the intent itself carries no playlist.
     */
    private void savePlaylist() {
        final String filename = "Podcast15751_playlist.json";
        final Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast15751_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
        Podcast15751_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called by the track info tasks with their result. It clears the task and pending track at
     * once, then posts to the main thread to close the progress dialog, fill the trackInfo fields
     * and show TRACK_INFO_DIALOG, whose onPrepareDialog reads those fields. Artist, album and year
     * are blanked here, so only title, stream details and description are shown.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrack = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String shoutcastText = "";
                    // With no stream details, null or the empty() instance compared by reference,
                    // only the item's title is used.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        // With details, the song title follows the item title after a blank line,
                        // and the status lines give online state, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        final String separator = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += separator + separator + shoutcastInfo.getSongTitle();
                        }
                        // Get localized text
                        shoutcastText =
                                getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners,
                                        shoutcastInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate,
                                        shoutcastInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null path that differs from lastBadHtml; null gives false, so a track
     * without a uri is never looked up.
     */
    private boolean isNewHtml(String checkedPath) {
        return checkedPath != null ? !checkedPath.equals(lastBadHtml) : false;
    }

    /**
     * Set by the stream info task's onError and saved as LastBad7Html; volatile, so a write made
     * on another thread is visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Cleared by either way of closing the info dialog; saved in the instance state, and while
     * true onSaveInstanceState also records the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the dialog's contents; showTrackInfo writes them and they are
     * saved and restored with the instance state, so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running info task, cancelled from the progress dialog's cancel listener and from onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched; saved as GettingTrackInfo, and its presence on restore
     * makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingTrack;
    /**
     * Ids used with showDialog and removeDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private final static int PROGRESS_DIALOG=3;
    private final static int TRACK_INFO_DIALOG=2;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the options menu. The share item is forced into the toolbar with its share icon, or
     * removed when shareMenuVisible is false; the refresh item is kept only when needRefreshAction
     * is set, and if a refresh was already underway its progress starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = (MenuItem) menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shows go-to-current-track only when the service is playing this playlist and the playlist
     * has a current index; supportInvalidateOptionsMenu after a connection or load re-runs this
     * check.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (this.playlist != null &&
                audioService != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.getCurrentIndex() != -1)
            {
                visible = true;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items. Any item that leaves an intent behind has it started at the end and
     * counts as handled; items left unhandled, such as the shuffle items that only change the
     * playlist's mode, fall back to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        int itemID = item.getItemId();
        switch (itemID)
        {
            // Opens the episode screen at the playing track with CLEAR_TOP, passing the playlist
            // through the manager's static slot; a toast explains when nothing from this playlist
            // is playing.
            case R.id.goto_current_track:
            {
                boolean success=false;
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isPlaying && trackIndex != -1) {
                        Intent showPlaylistIntent = new Intent(Podcast15751.this,
                                Podcast15751_Episode.class);
                        showPlaylistIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        showPlaylistIntent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast15751_PlaylistManager.setLoadedPlaylist(playlist);
                        intent = showPlaylistIntent;
                        success = true;
                    }
                }
                if (!success) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
            }
            break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Repeat changes from the menu pass no message, so setRepeatMode shows no toast.
            case R.id.repeat_mode_off:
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
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            Podcast15751.this,
                            audioService.getClass()
                    );
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Shuffle from the menu only changes the displayed playlist; unlike repeat it isn't
            // sent to the service or stored.
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
            }
            break;
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
            }
            break;
            case R.id.refresh:
                // The scroll position is saved first so restoreScrollPosition can return to it
                // once the expanded list is shown.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast15751");
                handled = true;
                break;
            case R.id.share:
            {
                // Use the ACTION_SEND intent.
                String track = "";
                // Share text comes from the service first: its now-playing text, unless empty or
                // equal to the no_track string, followed by the current item's uri. Example: now
                // playing Episode 5 with uri e5.mp3 gives the listening_to text for Episode 5, a
                // space, then e5.mp3. Without a service track the playlist's current item goes
                // through describeTrack, and with neither the app name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String streamTitle = audioService.getNowPlayingText();
                    if (streamTitle != null
                            && streamTitle.length() > 0
                            && !streamTitle.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, streamTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += audioItem.uri;
                    }
                } else if (this.playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    track = describeTrack(audioItem);
                }
                if (track.length() == 0) {
                    String title = AppUtils.getAppName(this, toolbarColor);
                    track = getString(R.string.listening_to, title);
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(shareIntent);
            }
            handled = true;
            break;
        }
        if (intent!= null) {
            startActivity(intent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15751_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void onToolbarSwatchReady(int lightColor, int darkColor) {
        if (lightColor != -1) {
            themeSwatch = lightColor;
        }
    }

    /**
     * Sets up the list, restores track info and refresh state from a saved bundle, and reads
     * AutoPlayTrack from the launching intent on first creation only. It then obtains the
     * playlist: if the manager isn't loading, an expandable playlist is requested with
     * loadPlaylist and a fixed one is built from the resource arrays and shown at once; if the
     * manager is already loading, the activity waits for its broadcast and only shows refresh
     * progress while it is expanding.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15751_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled while it still holds the -1 it was declared with.
        if (toolbarColor == -1) {
            toolbarColor = AppUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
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
            // A refresh that was in progress before recreation is restarted by onCreateOptionsMenu
            // once the refresh item exists.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startingIntent = getIntent();
        // Extras are read only when there is no saved state, so a recreated activity doesn't
        // auto-play the same track again.
        if (startingIntent != null && savedInstanceState == null) {

            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);

            startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending=false;
        if (!Podcast15751_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast15751_track_types,
                    R.array.Podcast15751_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes 0 instead of one day when track info was being fetched or shown before
                // recreation.
                loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0 : 86400000L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Podcast15751/podcast_playlist_28";
                playlistBuilder = playlistBuilder.addTracks(this,
                        R.array.Podcast15751_track_files,
                        R.array.Podcast15751_track_titles,
                        R.array.Podcast15751_track_descriptions,
                        R.array.Podcast15751_track_types);
                playlistBuilder.type = Playlist.PlaylistType.MANUAL;
                // For a new instance both playlist and audioService are still null here, so this
                // yields SEQUENTIAL.
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15751_Episode";
                playlist = playlistBuilder.build();
                updateList();
            }
        } else {
            // A fresh activity recomputes expandability; a recreated one keeps the values restored
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast15751_track_types,
                        R.array.Podcast15751_track_files);
                needRefreshAction = (playlistExpandable);
            }
            if (Podcast15751_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys then adjust the music stream even when nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the banner into contentAdLayout; onDelayedAdLoad repeats this.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay = manager.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * onCreate looks up the recycler view, which this layout has to provide.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconnects what onStop released: reads the play mode, binds AudioService with the START
     * action unless bound or already binding, starts and binds AudioCacheService unless bound or
     * started, and registers the four receivers on the local broadcast manager. Each receiver
     * field doubles as a registered flag, so a second onStart doesn't register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START",
                    null,
                    Podcast15751.this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Starting the cache service before binding keeps it running after onStop unbinds, since a
        // started service lives until it is stopped; BIND_IMPORTANT raises its priority while
        // bound.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START",
                    null,
                    this.getApplicationContext(),
                    AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast15751_cache.dat");
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15751.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Delegates to the shared static checker with the name material.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    /**
     * Saves the scroll position and playback state on every pause and clears configChanging.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging=false;
    }

    /**
     * Releases what onStart acquired, in order: saves an expandable playlist unless a save is
     * already running, cancels the sync task, unbinds the audio service, detaches the cache source
     * from the adapter, asks for the cache to be saved, unbinds the cache service, unregisters all
     * four receivers, forgets cached views and stops refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Podcast15751_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // Detached before the cache service is unbound, so rows stop querying it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }
        // Called before audioCacheService is set to null below, so the live instance is passed.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Creates the two dialogs used for track info. Cancelling the indeterminate progress dialog
     * cancels the running info task and clears the pending track; the info dialog's view is kept
     * in trackInfoView so onPrepareDialog can fill it, and closing it with OK or cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id)
        {
            case PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a task exists; once a task has reported, showTrackInfo
                        // has already cleared it and removed this dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
            }
            break;

            case TRACK_INFO_DIALOG:
            {
                final LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info,
                        null);
                final android.support.v7.app.AlertDialog.Builder prompt = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = prompt.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int whichButton) {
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
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs before each showing. For TRACK_INFO_DIALOG it fills the view from the trackInfo fields,
     * hiding the heading, divider and text of every empty section. For PROGRESS_DIALOG it starts
     * the lookup for pendingTrack, so every showDialog(PROGRESS_DIALOG) starts one fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        titleView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0)
                                ? getString(R.string.track_has_no_title)
                                : trackInfoTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                        if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                        if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                        if (artistView != null) { artistView.setVisibility(View.GONE); }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                        if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                        if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                        if (albumView != null) { albumView.setVisibility(View.GONE); }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                        if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                        if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                        if (yearView != null) { yearView.setVisibility(View.GONE); }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                        if (shoutcastView != null) { shoutcastView.setVisibility(View.GONE); }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description has been
                                // laid out, restoring the offset saved in onSaveInstanceState.
                                scrollView.post(new Runnable() {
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case PROGRESS_DIALOG:
            {
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    // Live streams fetch stream details with StreamInfoTask unless isNewHtml
                    // reports that the uri matches the last failure.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrack = audioItem;
                            final StreamInfoTask.DownloadCallback shoutcastListener = new StreamInfoTask.DownloadCallback() {
                                @Override
                                public void onDownloaded(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(audioItem, shoutcastInfo);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // The failing page is remembered before the dialog is shown
                                    // with empty details.
                                    lastBadHtml = html;
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            };
                            StreamInfoTask shoutcastInfoTask = new StreamInfoTask(shoutcastListener);
                            trackInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            // This stream already returned an unusable page, so skip the lookup
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Other tracks read their tags: AssetInfoTask for bundled assets and
                        // RemoteInfoTask for anything else, both reporting to infoListener.
                        pendingTrack = audioItem;
                        final TrackInfoListener infoListener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo trackInfo) {
                                                                String title = trackInfo != null ? trackInfo.title : null, album = trackInfo != null ? trackInfo.album : null,
                                                                artist = trackInfo != null ? trackInfo.artist : null;
                                    // Missing title, album or artist fall back to the item's title
                                    // or an empty string, so the item never holds null.
                                    if (title == null) {
                                        title = audioItem.title;
                                    }
                                    if (album == null) {
                                        album = "";
                                    }
                                    if (artist == null) {
                                        artist = "";
                                    }
                                    audioItem.title = title;
                                    audioItem.album = album;
                                    audioItem.artist = artist;
                                    new Podcast15751$16(Podcast15751.this, audioItem).onTrackInfo(trackInfo);
                                }
                            };
                        if (audioItem.isAsset()) {
                            // read the track info from the bundled asset
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetFileName = audioItem.uri;
                                String assetFolderPath = playlist != null ? playlist.folder : null;
                                String assetFilePath=null;
                                // The asset path is the playlist folder plus the uri, e.g. folder
                                // podcast and uri ep1.mp3 give podcast/ep1.mp3; with a null or
                                // empty folder the uri is used on its own.
                                if (assetFolderPath != null && !"".equals(assetFolderPath)) {
                                    assetFilePath = assetFolderPath + "/" + assetFileName;
                                } else {
                                    assetFilePath = assetFileName;
                                }
                                final AssetFileDescriptor descriptor = getAssets().openFd(assetFilePath);
                                assetInfoTask.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                            Toast.makeText(Podcast15751.this,
                                                    R.string.error_could_not_get_this_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                            trackInfoTask = remoteInfoTask;
                            final String path = audioItem.uri;
                            remoteInfoTask.execute(new String[]{path});
                        }
                    }
                } else {
                    // Without a pending track no lookup starts, and the error toast is posted
                    // instead.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(Podcast15751.this,
                                        R.string.error_could_not_get_this_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Cancels an info lookup that is still running so it doesn't report to a destroyed activity,
     * and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Stores the info dialog's state, the refresh flags, expandability and the status text under
     * the keys onCreate reads back. The scroll offset is read from the live view only while the
     * dialog is showing; otherwise TrackInfoScrollY isn't stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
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
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging=true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For expandable playlists, reads the manager's last status on return: EXPANDED triggers
     * another expansion and SAVED reloads the file with a one-day maximum age; any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus loadStatus = Podcast15751_PlaylistManager.readStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();
            // Play hands this playlist to the service and starts its current index, or 0 when
            // there is no playlist.
            if (viewID== R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null,
                            Podcast15751.this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast15751");
                }
            } else if (viewID == R.id.pause)
            {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null,
                            Podcast15751.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewID == R.id.stop)
            {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            Podcast15751.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewID == R.id.prev)
            {
                // Previous and next go through the service only while it plays this playlist;
                // otherwise they just move the playlist's current index and redraw, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            Podcast15751.this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewID == R.id.next)
            {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null,
                            Podcast15751.this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewID == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a short toast; the new mode is
                // stored on the playlist only.
                Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getShuffleMode();
                String message = "";
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                        break;
                    case SHUFFLE:
                    default:
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        message = getString(R.string.audio_shuffle_is_off);
                        break;
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(Podcast15751.this, message, Toast.LENGTH_SHORT).show();
            } else if (viewID == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step passed to
                // setRepeatMode with its toast text.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                Podcast15751.this.
                                        getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * A row tap opens the episode screen for that track, sharing the playlist through the
     * manager's static slot; AdLoader.showInterstitial receives an ActivityLauncher for the intent
     * rather than the activity starting it directly. Negative indexes are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent showPlaylistIntent = new Intent(Podcast15751.this,
                Podcast15751_Episode.class);
        showPlaylistIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        showPlaylistIntent.putExtra("TRACK_INDEX", trackIndex);
        Podcast15751_PlaylistManager.setLoadedPlaylist(playlist);
        final ActivityLauncher launcher = new ActivityLauncher(this, showPlaylistIntent);
        AdLoader.showInterstitial(this, launcher);
    }

    /**
     * Builds a row's context menu with the action as group id and the track index as item id,
     * which onContextItemSelected decodes. Remote tracks not yet stored get download, cancel and
     * stream entries based on their cache status; other tracks get play, pause and stop from the
     * playlist's state and a delete entry when stored. Without a cache service only share and
     * track info are added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isCurrentTrack = true;
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !audioCacheService.isStored(audioItem.uri)) {
                    // Remote track that has not been downloaded yet
                    if (downloadMenuEnabled) {
                        CacheItem.CacheState state;
                        // Download entries need a status other than QUEUED, DOWNLOADING,
                        // DOWNLOADED and PLAYING. Example: NONE gives both download-and-play and
                        // download, STREAMING gives download only, DOWNLOADING gives neither.
                        boolean canDownload = audioCacheService != null
                                && (state = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel download appears only while the download is running.
                    if (audioCacheService != null
                            && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Stream needs a status other than STREAMING, DOWNLOADING, DOWNLOADED and
                    // PLAYING.
                    boolean canStream = audioCacheService != null
                            && (streamState = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrack stays true only when the service holds this playlist and the
                    // row is its current index, so the audioService calls below only run with a
                    // service present.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(trackIndex)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(trackIndex)) {
                        isCurrentTrack = false;
                    }
                    // Uses the state stored on the playlist, copied from the service when a
                    // playlist is loaded, rather than asking the service.
                    AudioService.PlaybackState playbackState = playlist.state;
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete only appears for tracks whose file is stored in the cache.
                    if (audioItem != null && audioCacheService.isStored(audioItem.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share and track info are added for every valid row.
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Dispatches context actions by group id, with the item id as the track index; an item id of
     * -1 goes straight to the base class. Ringtone groups check the write-settings grant first and
     * the storage permission second.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        final int trackIndex = item.getItemId();
        final int groupId = item.getGroupId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled=true;
        // the group id is the menu action, the item id is the track index
        switch (groupId) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    // With settings writable the storage permission stage runs now; otherwise the
                    // settings grant is requested first and onActivityResult resumes from there.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }

                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String description = describeTrack(audioItem);
                            // If the description is empty, the app name fills the listening_to
                            // text instead.
                            if (description.length() == 0) {
                                String title = AppUtils.getAppName(this, toolbarColor);
                                description = getString(R.string.listening_to, title);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(Podcast15751.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast15751.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A new request code keeps this PendingIntent from being matched to one
                        // created earlier for another track.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = getPlayPendingIntent(Podcast15751.this,
                                playlist,
                                trackIndex,
                                audioItem.title,
                                requestCode);
                        if (playIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent carrying AUTOPLAY and the play PendingIntent asks
                            // the service to do the same.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                                        null,
                                        Podcast15751.this.getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", playIntent);
                                startService(serviceIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast15751");
                        } else {
                            Toast.makeText(Podcast15751.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A plain download without auto-play, by direct call when the cache
                        // service is bound or by a DOWNLOAD intent when it isn't.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                                    null,
                                    Podcast15751.this.getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 19: // delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletes the stored file, directly or by a DELETE intent when the cache
                        // service isn't bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE",
                                    null,
                                    Podcast15751.this.getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 14: // stream
            case 15: // play
                // Stream and play both just start the track through playTrackAt.
                playTrackAt(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast15751");
                break;
            case 16: // pause
            {
                // Pause and stop only act on the row that is the current track of this playlist in
                // the service.
                if (audioService != null &&
                        playlist != null) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null,
                                Podcast15751.this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
            }
            break;
            case 17: // stop
            {
                if (audioService != null &&
                        playlist != null) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null,
                                Podcast15751.this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
            }
            break;
            case 18: // rewind
            {
                // Rewind seeks the service to 0 and resets the stored progress when the row is
                // playing; for other rows only the stored progress is reset, which needs the cache
                // service. The list is redrawn when anything changed.
                boolean updated=false;
                if (audioService != null &&
                        playlist != null) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            updated=true;
                        }
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 6: // track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // pendingTrack has to be set before showDialog, because onPrepareDialog
                        // reads it to start the lookup.
                        pendingTrack = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen opened by
        // requestWriteSettings. If the grant is now present and a request is pending, the storage
        // stage runs with the saved code and track; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a ringtone request after the storage prompt, applying the saved track index to the
     * type matching the request code. The pending request is cleared whether or not the permission
     * was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array means the request was interrupted, so nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into contentAdLayout again after the base class has handled the delayed
        // load.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

}
