/*
 * Shows a podcast playlist in a RecyclerView, plays it through a bound AudioService and downloads
 * episodes through a bound AudioCacheService. The playlist is either built straight from resource
 * arrays or obtained from Podcast15576_PlaylistManager, a service that gets LOAD, EXPAND and SAVE
 * intents and answers with local broadcasts that PlaylistManagerReceiver handles. onStart binds
 * both services and registers four receivers, and onStop undoes each of those steps, so service
 * references and receivers are live only between the two. Row context menus dispatch by group id
 * to play, download, delete, rewind, share, track-info and sound-setting actions. Track info uses
 * two managed dialogs: showing the progress dialog starts a fetch task in onPrepareDialog, and the
 * task's callback fills shared fields and opens the info dialog.
 */
package com.mivorio.dev5592.app509392;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Podcast15576 extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
    /**
     * Broadcast receivers for the player, the cache, ringtone setting and the playlist manager.
     * onStart creates and registers each one only while it is null, and onStop unregisters and
     * nulls it, so each is registered at most once per start/stop cycle.
     */
    private AudioServiceReceiver stateReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local (in-process) broadcast manager obtained in onCreate; it must be the same instance for
     * register and unregister calls.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The one refresh task this activity keeps a handle on; startCacheRefresh and onStop cancel it
     * through this field.
     */
    private CacheRefreshTask cacheTask;
    /**
     * View inflated once when DIALOG_TRACK_INFO is first created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, saved across recreation and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in the track info dialog. Each empty or null one hides its section in
     * onPrepareDialog, and all are saved and restored through the KEY_TRACK_INFO_* bundle keys so
     * the dialog can be refilled after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String shoutcastInfo;
    String trackDescription;
    /**
     * Item whose info is being fetched; non-null only while a fetch is pending. It is saved under
     * KEY_GETTING_TRACK_INFO so a fetch in progress can restart after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewBadHtml: a live stream whose URI equals it skips the stream query and
     * shows empty stream info. Declared volatile so a write on one thread is seen by reads on
     * another, and kept across recreation under KEY_SAVED_BAD_HTML.
     */
    volatile String lastBadHtml;

    /**
     * Last text put in the title view through setStatusText, kept so it can be restored after
     * recreation.
     */
    private String statusText;

    /**
     * True when the playlist comes from the playlist manager rather than being built directly; it
     * decides whether onStop saves and onRestart reloads the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Set when a bind to AudioService has been requested, so onStart does not bind a second time
     * before the connection arrives; cleared after unbinding in onStop.
     */
    private boolean audioStarted;
    /**
     * When true, the first point where both the service and the playlist are ready plays track 0.
     * onCreate resets it to false.
     */
    private boolean startPlaybackPending;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu; null before the menu exists or when the menu has no
     * refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation request made while refreshItem was null, so onCreateOptionsMenu
     * can start it once the item exists.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item; true only for a playlist the manager can
     * expand.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment the info dialog is shown until it is dismissed with OK or cancelled;
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The playlist on screen. It may be replaced by the manager's playlist after a load or expand,
     * or by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private AudioService audioService;
    private boolean audioBound;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheStarted;

    private CacheSource pendingDialogItem;
    /**
     * Overwritten from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    private int savedSeekPosition = -536870913;
    private int savedSeekPositionAlt = -536870913;

    /**
     * Gates for context menu groups 1 to 3 (ringtone, notification, alarm); with a flag false the
     * matching menu choice does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility phase for the blinking time label: true means the next blink shows the label.
     */
    private boolean blinkOn = false;

    /**
     * Handler bound to the thread that creates the activity, used to post dialog and toast work
     * from task callbacks back onto it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 means it could not be read.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means no autoplay. Whichever
     * of onServiceConnected or setupAdapter first finds both the service and the playlist ready
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Each run flips the current-time label between visible and invisible, so successive timer
     * ticks make it blink; it does nothing until the label has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time label, then reposts itself after 1000
     * ms while the service reports playing, so the loop stops by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int progress = audioService.getPosition();
                // A position of -1 means the service has no position to report, so the label falls
                // back to 0:00.
                if (progress != -1)
                {
                    seekBar.setProgress(progress);

                    String timeText = TimeFormatter.format(progress);
                    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null) currentTimeView.setText(timeText);
                }
                else
                {
                    seekBar.setProgress(progress);

                    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null) currentTimeView.setText("0:00");
                }

                // Rescheduling through the seek bar's queue keeps the update on the UI thread.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Wraps buildPlayIntent in a service PendingIntent. Callers pass a fresh request code from
     * RequestCodes.next() so the result does not match an existing PendingIntent with an equal
     * intent and reuse its extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackNumber, String playSource, int requestCode)
    {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackNumber, playSource), 0);
    }

    /**
     * Builds the AudioService PLAY intent: the track index, player type 2, the playlist id when a
     * playlist is given, the manager's action prefix and an optional title. It also nests a
     * PendingIntent for the manager's load of Podcast15576_playlist.json under
     * PLAYLIST_LOAD_INTENT, giving that PendingIntent its own new request code.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackNumber, String playSource)
    {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackNumber);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", Podcast15576_PlaylistManager.getActionPrefix());

        // The title extra is left out for a null or empty source, so the receiver never sees an
        // empty title.
        if (playSource != null && !playSource.isEmpty())
        {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", playSource);
        }

        Intent loadIntent = Podcast15576_PlaylistManager.buildLoadIntent(context, "Podcast15576_playlist.json");

        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);

        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * Builds the share text: the title, then album, artist and formatted date in parentheses where
     * present, then the URI, all inside the listening_to string. For title Ep 1, artist Host and
     * uri ep1.mp3 the description is Ep 1 (Host) ep1.mp3. With no title it is the URI alone; for a
     * null item or one with neither title nor URI the resource is formatted with an empty
     * description.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        Date date;

        if (item != null)
        {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of album, artist or date is
                // present, so a bare title stays Ep 1 with no empty brackets.
                if (hasAlbum || hasArtist || hasYear)
                {
                    String str = trackName + " (";

                    // Album comes first, then artist and date each follow a comma; without an
                    // album the artist leads, and a date alone goes in with no comma.
                    if (hasAlbum)
                    {
                        str += album;

                        if (hasArtist) str += ", " + artist;
                        // The stored date string is parsed by DateParser and shown as an
                        // abbreviated locale date rather than as stored.
                        if (hasYear)
                        {
                            date = DateParser.parse(year);
                            str += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist)
                    {
                        str += artist;
                        if (hasYear)
                        {
                            date = DateParser.parse(year);
                            str += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear)
                    {
                        date = DateParser.parse(year);
                        str += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    str += ")";
                    trackName = str;
                }

                // trackName is non-empty on this branch, so the result is always the title text,
                // one space, then the URI.
                description = (trackName.length() > 0 ? trackName + " " : trackName) + item.uri;
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Records the sound type (1 ringtone, 2 notification, 3 alarm) and the track in the pending
     * fields, then makes sure WRITE_EXTERNAL_STORAGE is granted. Already granted: sets the sound
     * at once and clears the pending fields. Not granted: asks for it, either after a rationale
     * dialog or directly, using the sound type as request code so onRequestPermissionsResult can
     * map the code back to a sound type.
     */
    private void saveWithStoragePermission(int ringtoneType, int pendingPermissionItem)
    {
        this.pendingPermissionGroup = ringtoneType;
        this.pendingPermissionItem = pendingPermissionItem;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            final boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (rationale)
            {
                // OK asks for the permission; Cancel, any other button and a dismissed dialog all
                // clear the pending fields so a later result cannot act on a stale request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast15576.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Podcast15576.this.pendingPermissionGroup);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        Podcast15576.this.pendingPermissionGroup = -1;
                                        Podcast15576.this.pendingPermissionItem = -1;
                                        break;
                                    case Dialog.BUTTON_NEUTRAL:
                                    default:
                                        Podcast15576.this.pendingPermissionGroup = -1;
                                        Podcast15576.this.pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Podcast15576.this.pendingPermissionGroup = -1;
                                Podcast15576.this.pendingPermissionItem = -1;
                            }
                        });
            }
            else
            {
                // The request code is the sound type itself, which is why
                // onRequestPermissionsResult switches on 1, 2 and 3.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            // A value outside 1 to 3 sets nothing, but the pending fields are still cleared below.
            switch (ringtoneType)
            {
                case 1:
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionGroup = -1;
            this.pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the manager to load Podcast15576_playlist.json with the given maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes this screen expand the playlist from resources.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15576.PlaylistManager.action.LOAD", null, this,
                Podcast15576_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15576_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a stream-info fetch: the pending task and item are cleared at once, and the dialog work
     * is posted to the handler, which removes the progress dialog, builds the title and stream
     * texts and shows DIALOG_TRACK_INFO. Artist, album and year are emptied so their sections stay
     * hidden for streams.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String infoString = "";
                // ShoutcastInfo.empty() is compared by identity, so only that shared instance or
                // null means there is no stream data.
                if (shoutcast == null || shoutcast == ShoutcastInfo.empty())
                {
                    trackTitle = item.title;
                    shoutcastInfo = "";
                }
                else
                {
                    // With a current song title T the dialog title becomes the item title, two
                    // line separators, then T; an empty song title leaves just the item title.
                    String newLine = System.getProperty("line.separator");

                    infoString = shoutcast.getSongTitle();
                    if (infoString.length() > 0)
                        trackTitle = item.title + newLine + newLine + infoString;
                    else trackTitle = item.title;

                    // Any non-zero status counts as online.
                    String status = getString(shoutcast.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                    infoString = status + newLine
                            + getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + newLine
                            + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + newLine
                            + getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + newLine
                            + getString(R.string.metadata_bitrate, shoutcast.bitrate);

                    shoutcastInfo = infoString;
                }

                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;

                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Reads the cache service field once so the check uses a single reference. It returns false
     * when the cache service is unbound or the name is null or empty, and otherwise checks that
     * the file exists at the path the service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * True when the service is bound and holds the same playlist as this screen, whether or not
     * audio is actually playing.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so older systems report true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else return true;
    }

    private boolean hasTelephony()
    {
        // A device without a phone radio cannot take a ringtone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so only a reported
        // PHONE_TYPE_NONE blocks setting a ringtone.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns podcast_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh action view to show progress when the menu item exists; otherwise it
     * sets progressStartPending so onCreateOptionsMenu starts the animation once the item is
     * created.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        }
        else
        {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the refresh action if present and always clears the pending flag, so a later menu
     * rebuild does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * Publishes the current playlist through the manager's static setCurrentPlaylist, then sends
     * the SAVE action for Podcast15576_playlist.json; the static slot is set before the intent is
     * sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15576.PlaylistManager.action.SAVE", null, this,
                Podcast15576_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15576_playlist.json");
        Podcast15576_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Cancels any earlier refresh and starts a new one. onStop cancels only the task held last.
     */
    private void startCacheRefresh()
    {
        if (cacheTask != null) cacheTask.cancel(true);
        // Both service connections and the cache LOADED broadcast call this, so several refreshes
        // may be asked for in quick succession; only the newest one is held.
        cacheTask = new CacheRefreshTask();
        if (cacheTask != null) cacheTask.execute();
    }

    /**
     * Binding to AudioService hands back a ServiceBinder whose reference gives the service object.
     * On connect the screen reconciles playlists, refreshes cache states and runs any pending
     * autoplay, then rebuilds the options menu.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty copy of the same playlist, the screen
                // adopts the service's instance so the rows show its live state. An empty or
                // missing service playlist is replaced by this one. A different non-empty playlist
                // in the service is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                startCacheRefresh();

                // An autoplay index from the launch intent takes precedence over a pending start
                // at track 0, and both flags are reset after use so playback starts once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Rebuilding the menu recomputes whether goto_current_track is visible now that a
            // service is available.
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; audioService keeps its last reference, which is why
        // playTrack can see a service while audioBound is false and then binds again.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            audioBound = false;
        }
    };

    /**
     * On connect the cache service is told which cache files to use, activates the player when it
     * holds this screen's playlist, is handed to the adapter so rows can show download state, and
     * triggers a refresh of cached states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The same file pair is selected and loaded again in onStart when the cache is already
            // bound, and a LOADED broadcast for either name triggers another refresh.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast15576_cache.dat");

            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheSource(audioCacheService);

            startCacheRefresh();
        }

        // Clears the pending dialog item and removes the cache source from the adapter so rows
        // stop reading from the lost service.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            pendingDialogItem = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheSource(null);
        }
    };

    /**
     * Applies the repeat mode to the service and the playlist, stores its enum name under
     * REPEAT_MODE in the named preferences, and shows modeText in a reused toast. Options-menu
     * choices pass null and show nothing; the repeat indicator passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String modeText)
    {
        if (audioService != null) audioService.setRepeatMode(newMode);
        if (playlist != null) playlist.repeatMode = newMode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", newMode.name());
                ed.commit();
            }
        }

        if (modeText != null && modeText.length() > 0)
        {
            if (modeText != null && modeText.length() > 0)
            {
                // One toast is created lazily and reused, so quick repeated taps replace its text
                // instead of queuing several toasts.
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(modeText);
                    toast.show();
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant it receives;
     * a dismissal by back or touch outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns false for a null URL or one equal to lastBadHtml, and true otherwise. For example,
     * with lastBadHtml null and url a.pls the result is true.
     */
    private boolean isNewBadHtml(String url)
    {
        boolean sameAsLastBadHtml = url == null || url.equals(lastBadHtml);
        return !sameAsLastBadHtml;
    }

    /**
     * Records the pending sound type and track, then explains the write-settings need. OK opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * carries on to the storage step when permission was granted; any other outcome clears the
     * pending fields.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettingsPermission(int ringtoneType, int pendingPermissionItem)
    {
        this.pendingPermissionGroup = ringtoneType;
        this.pendingPermissionItem = pendingPermissionItem;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                Intent goToSettings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                goToSettings.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                                startActivityForResult(goToSettings, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                Podcast15576.this.pendingPermissionGroup = -1;
                                Podcast15576.this.pendingPermissionItem = -1;
                                break;
                            case Dialog.BUTTON_NEUTRAL:
                            default:
                                Podcast15576.this.pendingPermissionGroup = -1;
                                Podcast15576.this.pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Podcast15576.this.pendingPermissionGroup = -1;
                        Podcast15576.this.pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Stores the text for saving and puts it in the title view, which is looked up again whenever
     * the cached reference has been cleared.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /**
     * Makes trackNumber the playlist's current index, reads the row item from the adapter, hands
     * the playlist to the service and sends a PLAY intent with the track index. When the cache
     * holds a saved position of 0 or more for the item's URI it is sent as SEEK_TO, so playback
     * resumes where it stopped. Nothing is sent when the adapter has no item or no service
     * reference exists yet.
     */
    private void playTrack(int trackNumber)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackNumber);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(trackNumber);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackNumber);

            if (audioCacheService != null)
            {
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0)
                {
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", position);
                }
            }

            startService(intent);

            // Cleared so the next setStatusText looks the title view up again.
            titleView = null;

            // A service reference with audioBound false exists only after onServiceDisconnected,
            // so the play intent itself is used to bind again.
            if (audioBound == false)
            {
                audioStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for a ringtone, that the device has telephony. Only
     * then does it start SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type; each failed check shows its own toast.
     */
    private void setAsSound(int trackNumber, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(trackNumber))
                {
                    item = playlist.getItem(trackNumber);
                }

                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        if (!hasTelephony()
                                && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(Podcast15576.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Podcast15576.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Podcast15576.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Podcast15576.this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager sound type to its display name; any other value throws
     * IllegalArgumentException, so callers pass one of the three types.
     */
    private String soundTypeName(int ringtoneType)
    {
        int typeNameResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
        }

        return getString(typeNameResId);
    }

    /**
     * Handles player broadcasts, but only while the service holds this screen's playlist, so
     * events from another playlist do not touch these rows or the seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is looked up lazily because onStop clears the reference. Its
                // maximum is reset from the service duration on every position event before the
                // new progress is applied.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);

                    String timeText = TimeFormatter.format(progress);
                    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null) currentTimeView.setText(timeText);
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action))
            {
                // Player errors replace the title text and are saved with the other state.
                String error = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts: status changes and cache loads redraw the rows, deletions of a
     * track in this playlist show a toast, and errors with a non-empty message are shown as
     * toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (playlist != null) playlist.indexOfUri(url);
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (playlist == null || playlist.indexOfUri(url) == -1)
                    {
                        // Item is not in the current playlist, so ignore it
                    }
                    else
                    {
                        Toast.makeText(Podcast15576.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action))
            {
                // The cache loaded by onStart or the connection has one of these two names;
                // loading either triggers a state refresh and redraw.
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast15576_cache.dat")))
                {
                    startCacheRefresh();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast15576.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Hands newPlaylist to the service, first carrying over the service's playing position and
     * state when the service already holds a copy of the same playlist that does not match the
     * current one. A different playlist in the service stays in place and nothing is handed over.
     * With no service playlist the new one is handed over without copying state.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.isDebugEnabled();
                // The caller has already made playlist equal to newPlaylist, so this compares the
                // service copy with the incoming playlist.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is trusted only if it is set and still points at the
                    // service's current item; otherwise the current item is looked up in the new
                    // playlist, first as an item and then by URI. For example, a current item with
                    // URI U sitting at index 2 of the new list moves the cursor to 2.
                    int newPosition = servicePlaylist.getCurrentIndex();

                    if (newPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(newPosition), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            newPosition = newPlaylist.indexOf(serviceItem);
                            if (newPosition == -1) newPosition = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                        else newPosition = -1;
                    }

                    // An index of -1 or out of range leaves the new playlist's cursor as it was.
                    if (newPlaylist.isValidIndex(newPosition))
                    {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }

                // The playback state is copied so the context menu can read playlist.state without
                // asking the service.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED both adopt the manager's playlist with the
     * stored repeat mode and current shuffle mode, sync it with the service, rebind the adapter
     * and rebuild the menu; only LOADED saves it again, and only EXPANDED stops the refresh
     * animation. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.Podcast15576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // True only when a service is bound and holds either no playlist or the same
                // playlist as the one shown; a null service gives false, which also guards the
                // dereference below.
                boolean playWhenReady
                        = !(audioService == null
                            || audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                // Read before playlist is replaced, so the shuffle mode carries over from the old
                // playlist, else from the service, else SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast15576_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    // A freshly loaded playlist is written back through the manager;
                    // expandPlaylist instead sends SAVE_AFTER_EXPANDING with its request.
                    savePlaylist();

                    if (playWhenReady)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev5592.app509392.Podcast15576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was usable, so it is rebuilt from the resource arrays and the
                // refresh animation starts.
                expandPlaylist();
            }
            else if ("com.mivorio.dev5592.app509392.Podcast15576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playWhenReady
                        = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast15576_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    if (playWhenReady)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Runs even when the manager returned no playlist, so the animation cannot stay on
                // after an expand.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev5592.app509392.Podcast15576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev5592.app509392.Podcast15576.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a constant; only ERROR_EXPANDING changes anything, by stopping the
                    // refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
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
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    static final int DIALOG_TRACK_INFO              = 2;
    static final int DIALOG_GETTING_TRACK_INFO      = 3;

    /**
     * Creates the managed dialogs. The info dialog wraps trackInfoView, and OK or cancel clears
     * showingTrackInfo. The progress dialog is indeterminate, and cancelling it cancels the fetch
     * task, clears the pending item and removes the dialog so the next showDialog builds and
     * prepares it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = dialogBuilder
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a live task is cancelled; with no task the dialog is dismissed
                        // without removing it.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs every time a managed dialog is shown. For the info dialog it fills each section from
     * the shared fields; for the progress dialog it is where the fetch for trackInfoItem actually
     * starts, so showing that dialog after a restore starts the fetch again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Before showTrackInfo or an info callback has run, the fields may be stale, so
            // nothing is filled unless showingTrackInfo is set.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                View tv;
                View view;

                // Title
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty title falls back to the track_has_no_title string.
                if (tv != null)
                    ((TextView) tv).setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

                // Artist
                view = trackInfoView.findViewById(R.id.artist_heading);
                tv = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider line and text of a section are shown together when the text is
                // non-empty and hidden with GONE otherwise; the album, year, stream and
                // description sections below follow the same rule.
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (tv != null) tv.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null) view.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Album
                view = trackInfoView.findViewById(R.id.album_heading);
                tv = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (tv != null) tv.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null) view.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Year
                view = trackInfoView.findViewById(R.id.year_heading);
                tv = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (tv != null) tv.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null) view.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // ShoutCast info
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                tv = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (shoutcastInfo != null && shoutcastInfo.length() > 0)
                {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (tv != null) tv.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(shoutcastInfo);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null) view.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Description info
                view = trackInfoView.findViewById(R.id.description_heading);
                tv = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (tv != null) tv.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling before layout would be clamped to the old content height and
                        // lose the restored offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (view != null) view.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams get server stream data rather than file tags; a URI equal to
                // lastBadHtml skips the query and shows the info dialog without a stream section.
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        trackInfoItem = item;
                        StreamInfoTaskCallback callback = new StreamInfoTaskCallback(item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // The item is stored again so a state save during the fetch keeps it.
                    trackInfoItem = item;
                    InfoTaskCallback callback = new InfoTaskCallback(item);
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            // An asset path is the playlist folder joined to the item URI: folder
                            // podcast and uri ep1.mp3 give podcast/ep1.mp3. A null or empty folder
                            // leaves the URI alone.
                            String assetFilename = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder))
                            {
                                assetFilename = assetFolder + "/" + assetFilename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened the pending state is cleared and the
                            // dialog removal and toast are posted, so the progress dialog does not
                            // stay up with no task behind it.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String message = getString(R.string.unable_to_get_info_for_file, item.uri);
                                        Toast.makeText(Podcast15576.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // No pending item, for example after it was cleared, so the progress dialog is
                // removed and a no_track_file toast is shown.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String message = getString(R.string.no_track_file);
                            Toast.makeText(Podcast15576.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Sets up the list, restores saved dialog and status state, reads the autoplay request from a
     * fresh launch intent and picks the playlist source. An expandable playlist is loaded through
     * the manager, and a fixed one is built here from resource arrays; the playlist manager's
     * result, if any, arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15576_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once from the app's name resource and used for the fallback share text.
        if (defaultSoundType == -1) defaultSoundType = AppUtils.getAppNameResId(this);

        boolean showingTracksInfo = false;
        if (savedInstanceState != null)
        {
            showingTracksInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showingTracksInfo;
            lastBadHtml = savedInstanceState.getString(KEY_SAVED_BAD_HTML);

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // True when the info dialog was open or a fetch was pending before recreation; it
            // makes loadPlaylist ask for a maximum age of 0 instead of 86400000 ms (one day).
            showingTracksInfo = showingTracksInfo || trackInfoItem != null;
            trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            shoutcastInfo = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restored status text is written back to the title view straight away.
            if (statusText != null) setStatusText(statusText);
            progressStartPending = savedInstanceState.getBoolean(KEY_PROGRESS_ANIMATION_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(KEY_REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay extra, so a recreation does not start the same
        // track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so nothing new is requested; only the flags are recomputed on a fresh launch and the
        // animation resumes for an expand.
        if (Podcast15576_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast15576_track_types,
                    R.array.Podcast15576_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || showingTracksInfo ? 0 : 86400000L);
            }
            else
            {
                // Fixed playlists use the same id, type, repeat mode and detail class as
                // expandPlaylist, with the shuffle mode from getShuffleMode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast15576/podcast_playlist_7";
                Playlist.PlaylistBuilder trackBuilder = builder
                        .addTracks(this,
                                R.array.Podcast15576_track_files,
                                R.array.Podcast15576_track_titles,
                                R.array.Podcast15576_track_descriptions,
                                R.array.Podcast15576_track_types);
                trackBuilder.type = Playlist.PlaylistType.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15576_Episode";
                playlist = trackBuilder.build();

                setupAdapter();
            }
        }
        else
        {
            // With a saved bundle these flags were already restored above; otherwise they are
            // computed here.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15576_track_types, R.array.Podcast15576_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast15576_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, mainLayout);

        // Rotation is read from the default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Reloads the banner into the same container once the base activity signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, mainLayout);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; a key changed in only one
     * place loses that value on recreation.
     */
    static final String KEY_STATUS_TEXT                 = "StatusText";
    static final String KEY_PROGRESS_ANIMATION_PENDING  = "StartProgressWhenActionReady";
    static final String KEY_REFRESH_ACTION_NEEDED       = "NeedRefreshAction";
    static final String KEY_PLAYLIST_IS_EXPANDABLE      = "PlaylistIsExpandable";
    static final String KEY_GETTING_TRACK_INFO          = "GettingTrackInfo";
    static final String KEY_SAVED_BAD_HTML              = "LastBad7Html";
    static final String KEY_SHOWING_TRACK_INFO          = "ShowingTrackInfo";
    static final String KEY_TRACK_INFO_SCROLL_Y         = "TrackInfoScrollY";
    static final String KEY_TRACK_INFO_TITLE            = "TrackInfoTitle";
    static final String KEY_TRACK_INFO_ALBUM            = "TrackInfoAlbum";
    static final String KEY_TRACK_INFO_ARTIST           = "TrackInfoArtist";
    static final String KEY_TRACK_INFO_YEAR             = "TrackInfoYear";
    static final String KEY_TRACK_INFO_SHOUTCAST        = "TrackInfoShoutcast";
    static final String KEY_TRACK_INFO_DESCRIPTION      = "TrackInfoDescription";

    /**
     * Reused by setRepeatMode so each new message replaces the text of the toast on screen.
     */
    private Toast toast = null;

    private int toolbarColor;

    /**
     * Keeps the toolbar colour only when a colour was found; -1 leaves the previous value.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int titleTextColor)
    {
        if (vibrantColor != -1) toolbarColor = vibrantColor;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * permission is now granted and both pending fields are set, the flow continues to the storage
     * permission step; if not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1)
                {
                    saveWithStoragePermission(pendingPermissionGroup, pendingPermissionItem);
                }
            }
            else
            {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the sound types used as request codes by saveWithStoragePermission; a grant
     * sets the pending track as that sound. Other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending fields are cleared after every result, granted or not, so a later result cannot
        // reuse them.
        pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything onCreate needs to rebuild the info dialog, pending fetch, status text and
     * refresh state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending; an absent key restores as null, meaning no fetch.
        if (trackInfoItem != null) outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        outState.putString(KEY_SAVED_BAD_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live scroll view only while the dialog shows;
        // otherwise the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, shoutcastInfo);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(KEY_PROGRESS_ANIMATION_PENDING, progressStartPending);
        outState.putBoolean(KEY_REFRESH_ACTION_NEEDED, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared parent checker with the key material.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast15576_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is handing over state for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the play mode preference, binds the player if not already bound or binding, starts and
     * binds the cache service or reloads its files when already bound, and registers the four
     * local receivers. onStop reverses each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // audioStarted blocks a second bind while the first connection has not yet arrived.
        if (audioBound == false && audioStarted == false)
        {
            audioStarted = true;
            // The player is only bound here, not started, using the START action with player type
            // 2.
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after unbinding, and
        // BIND_IMPORTANT is passed with BIND_AUTO_CREATE.
        if (cacheBound == false && cacheStarted == false)
        {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, this.getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound)
        {
            if (audioCacheService != null)
            {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadCache("Podcast15576_cache.dat");
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            // Each filter also carries CATEGORY_DEFAULT, and only intents that carry every
            // category in the filter match, so broadcasts must carry no category or this one.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        if (stateReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();

            if (stateReceiver != null) broadcastManager.registerReceiver(stateReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast15576.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast15576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast15576.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast15576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast15576.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    /**
     * Opens the episode detail screen for the tapped row. The playlist is shared through the
     * manager's static slot, and the launch goes through an ActivityLauncher that AdLoader runs
     * around an interstitial. Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) return;

        Intent intent = new Intent(this, Podcast15576_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast15576_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds a row menu whose item ids are the row position, read back in onContextItemSelected.
     * Remote items not yet stored get download, cancel, stream and transport items based on their
     * cache state; others get play, pause, stop, rewind and delete. Share (when enabled) and track
     * info are added for every valid row; cache-dependent items need a bound cache service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null)
            {
                // True when the service holds this playlist; combined below with the row being the
                // current index to decide pause and stop.
                boolean currentPlaylistPlaying
                        = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                // Download-related items apply only to remote, non-local items whose file is not
                // already stored in the cache.
                boolean downloadButtons
                        = item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isStored(item.uri);

                if (downloadButtons)
                {
                    if (cacheMenuEnabled)
                    {
                        CacheItem.CacheState downloadState = audioCacheService.getStatus(item.uri);
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing.
                        boolean okToDownload = downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (okToDownload)
                        {
                            // Download-and-play is hidden while the item is streaming, leaving
                            // plain download.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while a download is in progress.
                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
                    {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered unless the item is streaming, downloading, downloaded or
                    // playing.
                    CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
                    boolean okToStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (okToStream)
                    {
                        menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause and stop need the service to hold this playlist with this row as its
                    // current track.
                    boolean okToPlay = currentPlaylistPlaying && playlist.isCurrentIndex(position);
                    if (okToPlay && audioService.isPlaying())
                    {
                        menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Rewind needs a live position above 0 for the current track, or a saved cache
                    // position above 0 for any other row.
                    if (okToPlay &&
                            (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        if (audioCacheService.getProgress(item.uri) > 0)
                        {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else
                {
                    // Play button
                    boolean okToPlay = currentPlaylistPlaying && playlist.isCurrentIndex(position);
                    // Reads the state copied from the service in syncServicePlaylist rather than
                    // asking the service.
                    AudioService.PlaybackState playerState = playlist.state;
                    // Play is offered unless this row is the current track and is already playing.
                    if (!okToPlay || playerState != AudioService.PlaybackState.Playing)
                    {
                        menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }

                    if (okToPlay)
                    {
                        if (playerState == AudioService.PlaybackState.Playing ||
                                playerState == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }

                        // Stop is offered in any state other than Stopped, including Preparing and
                        // Paused.
                        if (playerState != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        if (audioCacheService.getProgress(item.uri) > 0)
                        {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only when the item's file is stored in the cache.
                    if (item != null && audioCacheService.isStored(item.uri))
                    {
                        menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled)
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            // Group 6 is the track info item, handled before the switch in onContextItemSelected.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Context menu group ids; the switch in onContextItemSelected matches these same values as
     * literals, so a change here must be made there too.
     */
    private static int MENU_GROUP_SHARE                     = 4;
    private static int MENU_GROUP_PLAY                      = 15;
    private static int MENU_GROUP_STREAM                    = 14;
    private static int MENU_GROUP_DOWNLOAD_AND_PLAY         = 11;
    private static int MENU_GROUP_DOWNLOAD                  = 12;
    private static int MENU_GROUP_CANCEL_DOWNLOAD           = 13;
    private static int MENU_GROUP_PAUSE                     = 16;
    private static int MENU_GROUP_STOP                      = 17;
    private static int MENU_GROUP_REWIND                    = 18;
    private static int MENU_GROUP_DELETE                    = 19;

    /**
     * Dispatches a context menu choice: the item id is the row position and the group id names the
     * action. Unknown groups and an id of -1 go to the base class; every handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null)
                {
                    trackInfoItem = item2;
                    // Showing the progress dialog starts the fetch in onPrepareDialog, which reads
                    // trackInfoItem set just before.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Sound-setting groups run a permission chain when their flag is on: write settings
            // first (API 23 and above), then external storage, then setAsSound with the same group
            // number.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveWithStoragePermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveWithStoragePermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveWithStoragePermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // The share subject is built by describeItem and falls back to the app
                            // name when it comes back empty.
                            String subject = describeItem(audioItem);
                            if (subject.length() == 0)
                            {
                                subject = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, defaultSoundType));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and play: a play PendingIntent for this row goes to the cache as its
            // autoplay callback. With the cache service bound it is called directly; otherwise a
            // DOWNLOAD intent carries the same PendingIntent with AUTOPLAY true. Live streams and
            // local items are skipped.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        String playSource = audioItem.title;
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, playSource, requestCode);
                        if (pendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                final Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast15576");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: direct call when the cache is bound, else a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        final Intent intent;
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri, false);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack, which decides playback position from the
            // cache.
            case 14:
            case 15:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast15576");
                break;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track, so a stale menu for another row does nothing.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the current track, rewinding seeks the player to 0 and resets the saved cache
            // position. For another row only the saved position is reset, so playTrack later sends
            // SEEK_TO 0. Rows redraw only when something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file directly or through a DELETE intent when the cache is not
            // bound; the DELETED broadcast then reports it.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        final Intent cacheIntent;
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                        else
                        {
                            cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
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
     * On return from the background an expandable playlist is refreshed from the manager's last
     * status: EXPANDED expands again, SAVED reloads the file if at most 86400000 ms old, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Podcast15576_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the list scroll position, playlist state and current index before the screen goes
        // to the background.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Tears down what onStart set up: saves an expandable playlist unless the manager is busy
     * saving or expanding, cancels the refresh task, unbinds both services, unregisters all
     * receivers, drops cached views and stops the refresh animation.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && Podcast15576_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound)
        {
            unbindService(playerConnection);
            audioBound = false;
            audioStarted = false;
        }

        // The adapter loses its cache source before the cache is unbound, so rows do not read from
        // a service about to go away.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.setCacheSource(null);

        // Runs before audioCacheService is nulled, so the live instance, or null when unbound, is
        // passed for saving.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (stateReceiver != null)
        {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared views are looked up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A running info fetch is cancelled so its callback does not touch the destroyed
        // activity's dialogs.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Publishes an empty playlist with the fixed id, type, modes and detail class through the
     * manager's static slot, then sends EXPAND with the four resource array ids, the playlist file
     * name and SAVE_AFTER_EXPANDING. The answer is a PLAYLIST_EXPANDED or ERROR broadcast, and the
     * refresh animation runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15576.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast15576_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast15576/podcast_playlist_7";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15576_Episode";
        Podcast15576_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast15576_track_files);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast15576_track_titles);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast15576_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast15576_track_types);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15576_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or updates the existing one, restores the saved list
     * position, then handles pending autoplay. The autoplay index or a pending start at track 0 is
     * played only when the service is stopped, or paused on a different playlist, so a paused
     * episode of this playlist is not restarted.
     */
    private void setupAdapter()
    {
        if (recyclerView == null) return;

        // The adapter is created with whatever cache service is bound at that moment, possibly
        // none; the cache connection sets it later.
        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter
                    = new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast15576);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) adapter.setCacheSource(audioCacheService);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean currentPlaylistIsActive2 = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused while another
                // playlist is active. Paused on this same playlist therefore skips autoplay.
                if (audioService.isStopped() || audioService.isPaused() && !currentPlaylistIsActive2)
                {
                    playTrack(autoPlayTrack);
                }

                // The autoplay index is consumed even when playback was skipped.
                autoPlayTrack = -1;
            }
            else
            {
                // With nothing pending there is no playback to start, so the method ends here.
                if (!startPlaybackPending) return;

                boolean currentPlaylistIsActive2 = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !currentPlaylistIsActive2)
                {
                    playTrack(0);
                }
            }

            startPlaybackPending = false;
        }
    }

    /**
     * Name resource id for the share fallback text; -1 until onCreate resolves it.
     */
    private int defaultSoundType = -1;
    /**
     * Sound type (1 to 3) and track of a sound-setting request waiting on permission; -1 means no
     * request, and each outcome of the permission chain resets both.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Allows the download and download-and-play menu items.
     */
    private static boolean cacheMenuEnabled = true;

    /**
     * Parent activity class names for the base class's navigation, read from resources.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the list menu, shows share as an always-visible action with an icon or removes it,
     * and keeps the refresh item only when the playlist can be refreshed. A refresh animation
     * requested before the menu existed is started now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // progressStartPending was set by startRefreshAnimation while refreshItem was null.
            if (progressStartPending) startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem current = menu.findItem(R.id.goto_current_track);
        if (current != null)
        {
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                boolean currentPlaylistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int curTrack = playlist.getCurrentIndex();
                // Go to current track is visible only when the service holds this playlist and a
                // current index exists.
                visible = currentPlaylistIsActive && curTrack != -1;
            }
            current.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu choices. Each shuffle choice only changes the playlist mode and leaves handled
     * false, so it still reaches the base class. Go to current track falls back to a toast when
     * there is none.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                break;
            }

            // Stop is sent whichever playlist the service is playing.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.goto_current_track:
                if (playlist != null && audioService != null)
                {
                    boolean currentPlaylistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    int curTrack = playlist.getCurrentIndex();
                    if (currentPlaylistIsActive && curTrack != -1)
                    {
                        Intent intent2 = new Intent(this, Podcast15576_Episode.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent2.putExtra("TRACK_INDEX", curTrack);

                        Podcast15576_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent2);
                        handled = true;
                        // This break leaves the switch, skipping the no_current_track toast.
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first, so the rebuilt list can scroll back to it.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast15576");
                handled = true;
                break;

            // Shares the service's now-playing text and current URI when it has a track, otherwise
            // the description of the playlist's current item, and the app name as a last resort.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioItem2 = audioService.getCurrentItem();
                    if (audioItem2 != null)
                    {
                        if (message.length() > 0) message += " ";
                        message += audioItem2.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to,
                            AppUtils.getAppName(this, defaultSoundType));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the transport and indicator buttons. Play hands this playlist to the service and
     * plays its current index. Previous and next go to the service when it holds this playlist,
     * and otherwise only move the playlist cursor and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id2 = view.getId();
            if (id2 == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Without a playlist the play intent asks for track 0.
                    int position2 = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", position2);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast15576");
                }
            }
            else if (id2 == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id2 == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id2 == R.id.prev)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2 != null) adapter2.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id2 == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2 != null) adapter2.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id2 == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE on the playlist only; unlike repeat it is
                // not sent to the service or stored.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            else if (id2 == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
                // playlist or mode as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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
    }

    /**
     * Receives the stream query result for one item and hands it to showTrackInfo, which clears
     * the pending state and shows the dialog.
     */
    final class StreamInfoTaskCallback implements StreamInfoTask.DownloadCallback
    {
        AudioItem nextAudioItem;

        @Override
        public void onDownloaded(ShoutcastInfo result)
        {
            ShoutcastInfo shoutcastInfo;
            // The parameter type makes the instanceof test fail only for null, so a failed query
            // shows the item with no stream section.
            if (result instanceof ShoutcastInfo)
            {
                shoutcastInfo = (ShoutcastInfo) result;
            }
            else shoutcastInfo = ShoutcastInfo.empty();
            showTrackInfo(nextAudioItem, shoutcastInfo);
        }

        public StreamInfoTaskCallback(AudioItem audioItem)
        {
            nextAudioItem = audioItem;
        }
    }

    /**
     * Fills the info dialog with the file's tags, used for asset and remote file info. A file that
     * could not be read leaves artist, album and year empty.
     */
    final class InfoTaskCallback implements TrackInfoListener
    {
        AudioItem nextAudioItem;

        @Override
        public void onTrackInfo(TrackInfo result)
        {
            // Clearing the pending state before anything else means a later state save no longer
            // stores the item, so a recreation shows the filled dialog instead of fetching again.
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            trackTitle = nextAudioItem.title;
            // A null result leaves artist, album and year empty, which hides those sections.
            trackArtist = result != null ? result.artist : "";
            trackAlbum = result != null ? result.album : "";
            trackYear = result != null ? result.year : "";
            shoutcastInfo = "";
            trackDescription = nextAudioItem.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
        }

        public InfoTaskCallback(AudioItem audioItem)
        {
            nextAudioItem = audioItem;
        }
    }

    /**
     * Uses the playlist's mode, else the bound service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The row index written by savePlaybackState in this activity's private preferences; 0
            // when never saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved; -1, when no row is fully visible, is stored as
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // Stores the state name and current index alongside the list position;
                        // commit writes synchronously.
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    // Brings the cached download and playback states of the playlist items up to date.
    final class CacheRefreshTask extends AsyncTask
    {
        public CacheRefreshTask()
        {
        }

        /**
         * Reconciles each playlist item's cache entry with the files on disk and with the player,
         * returning whether any entry changed. The service fields are copied into locals first, so
         * the loop keeps the same references even if onStop nulls audioCacheService meanwhile. The
         * loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            final AudioCacheService audioCacheService = Podcast15576.this.audioCacheService;
            final AudioService audioService = Podcast15576.this.audioService;

            if (playlist != null && audioCacheService != null)
            {
                // Storage and auto-download checks are read once for the whole pass.
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean downloadAllowed = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, comparisons use an empty item, so
                    // no row counts as current.
                    AudioItem currentItem = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) continue;

                        String url = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);

                        if (audioCacheService.isCached(url))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(url);
                            // A persistent entry whose file is gone, or whose storage is
                            // unavailable, loses persistence. A downloaded, non-persistent entry
                            // becomes persistent if its file exists and drops to NONE otherwise.
                            if (cacheItem.persistent)
                            {
                                if (!(storageAvailable && isCachedFilePresent(cacheItem.fileName)))
                                {
                                    audioCacheService.setPersistent(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (storageAvailable && isCachedFilePresent(cacheItem.fileName))
                                {
                                    audioCacheService.setPersistent(url, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only when auto-download is allowed
                            // and the item is remote and not a live stream.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                {
                                    audioCacheService.startDownload(audioItem.uri, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistActive || !isCurrent))
                            {
                                // A PLAYING or STREAMING mark on any row that is not the service's
                                // current track is reset to STOPPED.
                                audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's entry follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if (playlistActive && isCurrent)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (audioService.isPaused())
                            {
                                audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only persistence is reconciled, using the same rules as
                    // above; entries already correct are skipped with continue and do not count as
                    // changes.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) continue;

                        String url = audioItem.uri;
                        if (audioCacheService.isCached(url))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(url);
                            if (cacheItem.persistent)
                            {
                                if (storageAvailable && isCachedFilePresent(cacheItem.fileName))
                                {
                                    continue;
                                }
                                audioCacheService.setPersistent(url, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (storageAvailable && isCachedFilePresent(cacheItem.fileName))
                                {
                                    audioCacheService.setPersistent(url, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; rows are redrawn only for an uncancelled pass that changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
