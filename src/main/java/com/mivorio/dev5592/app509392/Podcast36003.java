/*
 * Drives a podcast episode list screen. It shows a playlist in a RecyclerView, binds a playback
 * service and a download-cache service, and turns clicks, option items and per-row context menu
 * entries into intents or direct calls on those services. The playlist is either built at once
 * from resource arrays or, when those arrays mark it as expandable, loaded from or expanded into a
 * JSON file by a playlist manager service; that service hands the finished list back through a
 * static shared slot and a local broadcast. onStart binds both services and registers four local
 * receivers, and onStop saves, unbinds and unregisters them, so service references and receivers
 * live only between those two calls. A background task reconciles each item's cache state with the
 * files on storage and with current playback, and ringtone actions pass through a write-settings
 * screen and a storage permission request, carrying the pending type and track in two fields
 * across the callbacks.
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

public class Podcast36003 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance of this screen because it is static; isParentReachable asks it,
     * with the key "material", whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * True when the track type and file arrays say the list must be built by the playlist manager
     * service instead of directly from resources. It is kept across recreation in the saved state,
     * and it decides whether onRestart reloads and whether onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the list is expandable, and
     * it is saved in the instance state so a recreated screen shows the same menu.
     */
    private boolean needRefreshAction;
    /**
     * The list on screen. It is replaced by the service's own instance when the bound service
     * already holds the same list, and by the shared slot's list when the manager reports LOADED
     * or EXPANDED. It stays null for an expandable list until the manager answers.
     */
    private Playlist playlist;
    /**
     * Set just before the framework asks for a retained object across a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers that refresh progress was asked for while the refresh menu item did not exist yet.
     * onCreateOptionsMenu checks it and starts the progress then, and it is saved in the instance
     * state.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Overwritten from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int lastPositionMillis = -536870913;
    private int lastDurationMillis = -536870913;
    private CacheSource activeFilter;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * The started and bound flags for each service work as a pair. "started" is set as soon as
     * binding is requested, so a second onStart before the connection callback does not bind
     * again. "bound" is set only once the callback runs, and onStop clears both.
     */
    private boolean audioServiceStarted = false;
    private boolean audioServiceBound = false;
    private boolean cacheServiceStarted;
    private boolean cacheServiceBound;
    /**
     * Ringtone, notification and alarm actions in onContextItemSelected do nothing while their
     * flag is false; share is checked the same way for its menu entry and its action.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Both service references come from the binder in the connection callbacks. audioService is
     * cleared in onDestroy and audioCacheService in onStop, so every use below checks them for
     * null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken from the default display in onCreate; -1 means no display was available.
     */
    private int displayRotation = -1;
    /**
     * At most one reconciliation task runs. Each place that starts a new one cancels the previous
     * one first, and onStop cancels it and clears the field.
     */
    private CacheStatusTask cacheSyncTask;
    /**
     * Created once by setRepeatMode and then reused, so quick repeated taps replace the shown text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so its runnables run on the thread that built the
     * activity. Task callbacks use it to post dialog changes.
     */
    private final Handler mainHandler = new Handler();
    /**
     * String resource id of the app name, looked up once in onCreate; share messages fall back to
     * "listening to <app name>" using it. -1 means not yet looked up.
     */
    int shareFallbackId = -1;
    /**
     * The pending ringtone type (1 ringtone, 2 notification, 3 alarm) and the track index are kept
     * across the settings screen and the permission dialogs. -1 in either field means nothing is
     * pending, and every path that ends the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Receives the playback service once bindService connects. It reconciles the activity's
     * playlist with the one the service already holds and then performs any autoplay requested by
     * the launching intent.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder wraps a reference to the service object; the null check below covers the
            // case where it yields nothing.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list that is the same playlist, the
                // activity adopts the service's instance so that both share one current index and
                // state. If the service holds a different non-empty list, neither side is changed.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // The player type is set to 2 everywhere this class hands a list to the
                        // service or starts playback.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Cache states depend on what the service is playing, so the reconciliation pass
                // is restarted now that the service is known.
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheStatusTask();
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute();
                }

                // The track index from the launching intent wins over a start-from-the-top
                // request. Both are cleared after use, so a later reconnect does not start
                // playback again.
                if (autoPlayTrack >= 0)
                {
                    startPlaybackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayFromStart = false;
                }
                else if (pendingPlayFromStart)
                {
                    startPlaybackAt(0);
                    pendingPlayFromStart = false;
                }
            }

            // Lets onPrepareOptionsMenu recompute the visibility of "go to current track" now that
            // the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference is left as it was.
            audioServiceBound = false;
        }
    };

    @Override
    public void onClick(View v)
    {
        // Dispatches the transport and mode controls by view id. Views with other ids are ignored.
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands the current list to the service first, then sends the play
                    // action with the list's current index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    // Analytics
                    buildEventName();
                    // The title lookup's result is not used; the event is logged with fixed
                    // strings.
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast36003");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go through the service only when it is playing this very list.
                // Otherwise they only move the list's own cursor and redraw the rows, so nothing
                // starts playing.
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL,
                // including null, becomes SEQUENTIAL. Only the list's mode changes, not the
                // service's, and the toast is shown even when there is no list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.ShuffleMode newShuffleMode;
                String msg;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) playlist.shuffleMode = newShuffleMode;
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
            else if (id == R.id.indicator_repeat)
            {
                // A missing list or repeat mode counts as OFF. Each tap moves one step through
                // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and setRepeatMode shows the matching
                // toast.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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
    }

    /**
     * True only when the playback service is bound and holds a list that isSamePlaylist reports as
     * this one. The service receiver and the previous/next buttons use it to decide whether to act
     * through the service.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean result = (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast36003_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Always returns "podcast_event": the fixed type lowercased plus a suffix.
     */
    private static String buildEventName()
    {
        String result = "Podcast".toLowerCase() + "_event";
        return result;
    }

    /**
     * Builds "title (album, artist, date) uri" and leaves out the parts that are empty. For
     * example, title "Ep 1", album "A", no artist and a date string gives "Ep 1 (A, <formatted
     * date>) <uri>", and a title with no album, artist or date gives "Ep 1 <uri>". An item without
     * a title yields just its uri. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            // The raw date string is parsed and reformatted as an abbreviated date
                            // in the device locale. The same formatting repeats in each branch,
                            // and only the leading comma differs.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            Date date = DateParser.parse(year);
                            title += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    title += ")";
                }

                if (title.length() > 0)
                {
                    title += " ";
                }
                title += audioItem.uri;
                nowPlaying = title;
            }
            else
            {
                // With no title the uri alone is used. With no uri either, an empty string goes
                // into the listening_to format.
                String location = audioItem.uri;
                if (location != null && location.length() > 0)
                {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    private void setRingtoneWithPermission(int ringtoneType, int itemIndex)
    {
        // The type and index are stored before any check, because the permission dialog and the
        // system permission callback finish the job later and only have these fields to go on.
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

        // Without storage write permission the method only starts the request and returns; the
        // sound is then set from onRequestPermissionsResult. The ringtone type (1 to 3) doubles as
        // the request code, which is how that callback tells the three kinds apart.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only the positive button keeps the pending type and index, because only
                        // that path leads on to the permission request. Negative, any other button
                        // and cancel all drop them.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast36003.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    ringtoneType);
                return;
            }
        }

        // Reached only with the permission held: maps 1, 2 and 3 to the RingtoneManager types,
        // ignores any other value, and then clears the pending state.
        switch (ringtoneType)
        {
            case 1:
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void requestWriteSettings(int ringtoneType, int itemIndex)
    {
        // Keeps the type and track index so that onActivityResult can resume the flow when the
        // user comes back from the system settings screen.
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system "modify system settings" screen for this package.
                        // Request code 50 is the value onActivityResult checks for.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons, so callers tell OK from Cancel by the "which"
        // value. A cancel through back or an outside tap goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The order matters here: the views are found first, then the saved state is restored, and
        // only then is the playlist chosen, because updateListAdapter needs recyclerView and
        // layoutManager to exist.
        super.onCreate(savedInstanceState);

        // Needed by onStart, which registers all four receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36003_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareFallbackId == -1)
        {
            shareFallbackId = AppUtils.getAppNameResId(this);
        }

        // Becomes true when a track info lookup was still running when the state was saved; the
        // saved list is then requested with a maximum age of 0 instead of one day.
        boolean stateRestored = false;

        if (savedInstanceState != null)
        {
            // Restores the track info dialog content and the last status line. Keys and types
            // mirror onSaveInstanceState, and a saved status text is put back on the title view
            // right away.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                stateRestored = true;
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
            {
                showStatus(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so a rotation does not start the same
        // track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlayFromStart = false;

        // If the manager is already loading or expanding, no second request is sent; the result
        // still comes through PlaylistManagerReceiver. The flags are recomputed only without saved
        // state, because otherwise they were just restored, and progress is shown only while
        // expanding.
        if (Podcast36003_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                int playlistTypesResId = R.array.Podcast36003_track_types;
                int playlistFilesResId = R.array.Podcast36003_track_files;
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, playlistTypesResId, playlistFilesResId);
            }

            if (Podcast36003_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }
        else
        {
            int playlistTypesResId = R.array.Podcast36003_track_types;
            int playlistFilesResId = R.array.Podcast36003_track_files;

            // An expandable list is loaded from its JSON file with a maximum age of 24 * 60 * 60 *
            // 1000 = 86,400,000 ms. A PLAYLIST_NOT_LOADED reply makes the receiver expand it
            // instead.
            playlistExpandable = Playlist.isExpandable(this, playlistTypesResId, playlistFilesResId);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                long maxPlaylistAgeMillis = 24 * 60 * 60 * 1000L;

                // Set to 0 when a track info dialog is showing or a lookup is being restored.
                if (showingTrackInfo || stateRestored)
                {
                    maxPlaylistAgeMillis = 0L;
                }

                loadPlaylist(maxPlaylistAgeMillis);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // a fixed id and repeat OFF, and is shown right away.
                int playlistTitlesResId = R.array.Podcast36003_track_titles;
                int playlistDescriptionsResId = R.array.Podcast36003_track_descriptions;

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast36003/podcast_playlist_5";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, playlistFilesResId,
                        playlistTitlesResId, playlistDescriptionsResId, playlistTypesResId);
                tracksBuilder.type = Playlist.PlaylistType.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast36003_Episode";
                playlist = tracksBuilder.build();

                updateListAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Stops any running track info lookup so that it does not report back into this instance
        // after it is gone.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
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

        // Stores the scroll position, player state and current track before the screen leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code of the write-settings screen. If the permission is now granted
        // and a request is pending, the flow resumes at the storage permission step; otherwise the
        // pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static checker, with the fixed key "material".
        boolean reachable = parentReachability.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists react to the manager's saved status: EXPANDED expands again and
        // SAVED reloads with a one-day maximum age. Any other status does nothing.
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast36003_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Reads the play mode preference each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayMode(this);

        // The playback service is only bound, with auto-create, and gets its list in
        // audioConnection.
        if (audioServiceBound == false && audioServiceStarted == false)
        {
            audioServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound. Under Android's rules a started service
        // keeps running after onStop unbinds it, so downloads can continue in the background.
        if (cacheServiceBound == false && cacheServiceStarted == false)
        {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START",
                null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound)
        {
            if (audioCacheService != null)
            {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadCache("Podcast36003_cache.dat");
            }
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field. This keeps each registration paired with exactly one unregistration.
        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // These actions carry this screen's own prefix, so only this list's manager results
            // arrive here.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is written back to its JSON file unless the manager is still saving
        // or expanding it.
        if (playlistExpandable)
        {
            boolean isExpanding = Podcast36003_PlaylistManager.isSavingOrExpanding(this);
            if (!isExpanding)
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing both flags lets the next onStart bind again.
        if (audioServiceBound)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        // The adapter stops reading cache state before the cache service reference is dropped
        // below.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheSource((CacheSource)null);
        }

        // The cache is asked to save while the reference is still set; audioCacheService is
        // cleared only afterwards.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;

            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so that they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor)
    {
        // -1 means no colour was extracted and the previous toolbar colour is kept.
        if (color != -1)
        {
            toolbarColor = color;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        // The in-flight info item is saved only when present; onCreate treats its return as a
        // lookup to resume.
        if (pendingInfoItem != null)
        {
            savedState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When visible, share is forced into the action bar with its icon; otherwise it is removed
        // from the menu.
        if (shareActionVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item reference is kept so that startRefreshProgress can expand it. If
        // progress was asked for before the menu existed, it starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean retVal = true;
        return super.onCreateOptionsMenu(inflater, menu, retVal);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // "Go to current track" is shown only when the bound service is playing this list and the
        // list has a current index other than -1.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null)
        {
            boolean visible = false;

            if (playlist != null && audioService != null)
            {
                boolean isCurrentCollectionPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                if (isCurrentCollectionPlaying && currentTrackIndex != -1)
                {
                    visible = true;
                }
            }

            menuItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        Intent intent = null;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId())
        {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            // The episode screen gets only the index. The list itself goes through the manager's
            // static shared slot, and CLEAR_TOP reuses an existing episode screen instead of
            // stacking a new one.
            case R.id.goto_current_track:
                intent = null;

                if (playlist != null && audioService != null)
                {
                    boolean isCurrentCollectionPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if (isCurrentCollectionPlaying && currentTrackIndex != -1)
                    {
                        intent = new Intent(this, Podcast36003_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast36003_PlaylistManager.setSharedPlaylist(playlist);
                    }
                }

                if (intent != null)
                {
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;

            // The menu repeat items pass no toast message, so unlike the repeat button they change
            // the mode silently.
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The scroll position is saved before expansion so that the rebuilt list can reopen at
            // the same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                // Analytics
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast36003");

                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                break;

            case R.id.share:
                String message = "";
                // Share prefers the service's now-playing text, unless it is the "no track" text,
                // followed by the item's uri. Otherwise it builds the text from this list's
                // current item. If the message is still empty, it names the app.
                if (audioService != null && audioService.hasTrack())
                {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 &&
                            !audioTitle.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, shareFallbackId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;

            default:
                break;
        }

        // Items handled here are not passed on to the superclass.
        boolean retVal = handled || super.onOptionsItemSelected(item);
        return retVal;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Row menu entries carry the playlist position as item id and the action as group id: 1 to
        // 3 sound types, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel, 14
        // and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. An item id of -1 goes to the
        // superclass.
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only records the item and opens the progress dialog; onPrepareDialog then
        // starts the actual lookup.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    pendingInfoItem = audioItem;
                    showDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            return true;
        }

        boolean reportPlay = false;

        switch (groupId)
        {
            // Each sound type first needs the system write-settings permission on API 23 and
            // above. If it is missing, the settings screen is opened and the storage permission
            // step is reached later from onActivityResult.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, shareFallbackId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 11: // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Each download-and-play gets a fresh request code from RequestCodes, so
                        // its PendingIntent is not matched to an earlier one with the same intent.
                        // The PendingIntent starts playback of this track once the download
                        // finishes. It goes to the bound cache service directly, or in a DOWNLOAD
                        // intent when the service is not bound.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                        if (playIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            reportPlay = true;
                        }
                        else
                        {
                            // A null PendingIntent is reported as a failure to start the audio
                            // service, and the play is not logged.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Without a bound cache service, a DOWNLOAD intent with autoplay false
                        // starts it instead.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                // Cancel works only through a bound cache service; otherwise the action is
                // silently skipped.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Stream (14) and play (15) both start playback at the row's position, with resume
            // from stored progress.
            case 14:
            case 15:
                startPlaybackAt(itemId);
                reportPlay = true;
                break;

            case 16: // Pause
                // Pause and stop apply only when the service is playing this list and the row is
                // its current track. The service is reactivated before the action is sent.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18: // Rewind
                if (audioService != null && playlist != null)
                {
                    // On the current track, rewind seeks the service to 0 and clears the stored
                    // progress. On any other track it only clears the stored progress, which needs
                    // the cache service. The rows redraw only when one of these happened.
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    }

                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // Without a bound cache service, the delete goes out as a DELETE intent
                        // that starts the service.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Only download-and-play and the two play actions set reportPlay, so one play event is
        // logged for them.
        if (reportPlay)
        {
            // Analytics
            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast36003");
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 are the ringtone types used in setRingtoneWithPermission. The track
        // comes from pendingItemIndex, because the system callback carries only the code. A denial
        // sets nothing.
        switch (requestCode)
        {
            case 1: // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Notification Sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Alarm Sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending state is cleared after every result, including codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Static, so all instances share it; it gates the download entries in the row menu.
     */
    private static boolean downloadMenuEnabled = true;

    static PendingIntent buildPlayPendingIntent(Context context,
            Playlist playlist, int trackIndex, String title, int requestCode)
    {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);
        // Wraps the play intent for the cache service to fire later. Flags are 0, and the caller
        // supplies a unique request code.
        PendingIntent playPendingIntent = PendingIntent.getService(context, requestCode, playIntent, 0);
        return playPendingIntent;
    }

    private static Intent buildPlayIntent(Context context,
            Playlist playlist, int trackIndex, String title)
    {
        // The play intent is built so that it can be fired with no activity around. It names the
        // track, player type, playlist id and manager action prefix, plus the title when
        // non-empty.
        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
        }
        String actionPrefix = Podcast36003_PlaylistManager.getActionPrefix();
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
        if (title != null && !title.isEmpty())
        {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", title);
        }

        String playlistFilename = "Podcast36003_playlist.json";
        // Attaches a second PendingIntent, with its own fresh request code, that asks the playlist
        // manager to load this list's JSON file.
        Intent loadIntent = Podcast36003_PlaylistManager.createLoadIntent(context, playlistFilename);
        int loadRequestCode = RequestCodes.next();
        PendingIntent loadPendingIntent = PendingIntent.getService(context, loadRequestCode, loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    @Override
    public void onItemClick(int playlistIndex)
    {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (playlistIndex < 0)
        {
            return;
        }

        Intent intent = new Intent(this, Podcast36003_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", playlistIndex);
        // The list is put into the static shared slot because the intent carries only the index.
        // The episode screen is launched through the ad loader, which may show an interstitial
        // first.
        Podcast36003_PlaylistManager.setSharedPlaylist(playlist);
        ActivityLauncher launcher = new ActivityLauncher(this, intent);

        AdLoader.showInterstitial(this, launcher);
    }

    /**
     * Precedence is the list's own mode first (returned as is, even when null), then the service's
     * mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                // Use current playlist mode
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                // Use current audio service mode
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                // Use default
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast36003_PlaylistManager.class);
        // Before starting, the shared slot receives an empty list with this list's id and modes;
        // the manager reads it from there, and the intent carries only the resource ids and file
        // name.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast36003/podcast_playlist_5";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast36003_Episode";
        Podcast36003_PlaylistManager.setSharedPlaylist(builder.build());

        int fileResId = R.array.Podcast36003_track_files;
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", fileResId);

        int titlesResId = R.array.Podcast36003_track_titles;
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", titlesResId);

        int descriptionsResId = R.array.Podcast36003_track_descriptions;
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);

        int typesResId = R.array.Podcast36003_track_types;
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);

        String playlistFilename = "Podcast36003_playlist.json";
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", playlistFilename);

        // Asks the manager to also write the expanded list to the JSON file, so the next load can
        // use it.
        boolean saveAfterExpanding = true;
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);

        startService(intent);

        // The result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and both of
        // those stop the progress.
        startRefreshProgress();
    }

    private void updateListAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once, with this activity as click and menu listener and with the
        // cache service (null if not yet bound); later calls only swap the list and attach the
        // cache source.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast36003));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        // The saved scroll row is applied after every adapter update, including each playlist
        // reload.
        restoreListPosition();

        // Pending autoplay runs only when the service is stopped, or paused on a different list,
        // so a track paused in this list is not restarted. The requests are cleared either way, so
        // they run at most once.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying))
                {
                    startPlaybackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingPlayFromStart = false;
            }
            else if (pendingPlayFromStart)
            {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying))
                {
                    startPlaybackAt(0);
                }
                pendingPlayFromStart = false;
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            // Defaults to row 0 when nothing was saved.
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored. When none is fully visible, NO_POSITION
            // becomes 0.
            int firstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
            {
                firstVisiblePosition = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);

                    // Also records the list's playback state name and current index next to the
                    // scroll row.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // is paused.
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshProgress()
    {
        boolean needRetry = false;
        // If the menu has not been created yet, the flag makes onCreateOptionsMenu start the
        // progress later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
        {
            needRetry = true;
        }
        startProgressWhenReady = needRetry;
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also cancels any deferred start, so a later menu creation does not show stale progress.
        startProgressWhenReady = false;
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.action.LOAD",
                null, this, Podcast36003_PlaylistManager.class);
        String filename = "Podcast36003_playlist.json";
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
        // The maximum age is passed on as given, in milliseconds; the reply comes back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.action.SAVE",
                null, this, Podcast36003_PlaylistManager.class);
        String filename = "Podcast36003_playlist.json";
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename);
        // The intent names only the file, so the list to save is handed over through the shared
        // slot.
        Podcast36003_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the per-item actions. An invalid position adds nothing, not even share. Without a
     * bound cache service only share and track info are offered. Remote items not yet stored get
     * download, cancel, stream and transport entries; other items get play, transport and delete
     * entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
                                            int position)
    {
        // A row outside the list adds no entries at all, so the menu stays empty.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null)
        {
            // This branch covers remote items that are neither local files nor stored in the
            // cache. Every other item, including stored downloads, takes the play/delete branch
            // below.
            if (audioItem != null && audioItem.isRemote() &&
                !audioItem.isLocalFile() && !audioCacheService.isStored(audioItem.uri))
            {
                if (downloadMenuEnabled)
                {
                    String filename = audioItem.uri;
                    boolean canDownload = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheState state = audioCacheService.getStatus(filename);
                        // Download is offered unless the item is already queued, downloading,
                        // downloaded or playing.
                        canDownload = state != CacheItem.CacheState.QUEUED &&
                                      state != CacheItem.CacheState.DOWNLOADING &&
                                      state != CacheItem.CacheState.DOWNLOADED &&
                                      state != CacheItem.CacheState.PLAYING;
                    }

                    if (canDownload)
                    {
                        // While the item streams, only plain download is offered, without
                        // download-and-play.
                        if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
                        {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                String filename = audioItem.uri;
                boolean enabled = false;

                // Cancel appears only while a download is actually running.
                if (audioCacheService != null &&
                    audioCacheService.getStatus(filename) == CacheItem.CacheState.DOWNLOADING)
                {
                    enabled = true;
                }

                if (enabled)
                {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                String filename2 = audioItem.uri;
                boolean enabled2 = false;
                if (audioCacheService != null)
                {
                    CacheItem.CacheState state = audioCacheService.getStatus(filename2);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    enabled2 = state != CacheItem.CacheState.STREAMING &&
                               state != CacheItem.CacheState.DOWNLOADING &&
                               state != CacheItem.CacheState.DOWNLOADED &&
                               state != CacheItem.CacheState.PLAYING;
                }

                if (enabled2)
                {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                boolean isCurrentCollectionPlaying = (audioService != null &&
                                                      playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isCurrentTrack = isCurrentCollectionPlaying && playlist.isCurrentIndex(position);

                // Pause, stop and rewind here follow the service's live state for the current
                // track. Other tracks get rewind only when stored progress is above 0.
                if (isCurrentTrack && audioService.isPlaying())
                {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0)
                {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                boolean isCurrentCollectionPlaying = (audioService != null &&
                                                      playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isCurrentTrack = isCurrentCollectionPlaying && playlist.isCurrentIndex(position);
                // This branch reads the state stored on the list rather than asking the service.
                AudioService.PlaybackState state = playlist.state;

                // Play is offered unless this row is the current track and the list's state is
                // Playing.
                if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
                {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                if (isCurrentTrack)
                {
                    // Pause appears while playing or preparing, and stop in any state other than
                    // Stopped.
                    if (state == AudioService.PlaybackState.Playing ||
                        state == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0)
                {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete appears only for items whose file is stored in the cache.
                if (audioItem != null && audioCacheService.isStored(audioItem.uri))
                {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share and track info are added even without a bound cache service.
        if (shareMenuEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    static String getSeekText(int positionMseconds)
    {
        // Formats a position in milliseconds for the time label.
        String text = TimeFormatter.format(positionMseconds);
        return text;
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The same binder type as the playback service; the reference is taken from it.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;

            // Both the shared cache file and this screen's own cache file are loaded.
            // AudioCacheServiceReceiver watches for LOADED on either name to run the
            // reconciliation again.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast36003_cache.dat");

            // If the playback service already holds this list, it is marked active again.
            if (audioService != null)
            {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setActive(true);
                }
            }

            // Row status indicators can only show cache state once the adapter has the cache
            // source.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource(audioCacheService);
            }

            if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheStatusTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the flag and the adapter's cache source. The audioCacheService reference is
            // cleared only in onStop.
            cacheServiceBound = false;
            activeFilter = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource((CacheSource)null);
            }
        }
    };

    private boolean isCachedFile(AudioCacheService audioCacheService, String filename)
    {
        // False for a missing service or an empty or null name; otherwise it checks that the
        // service's resolved path exists on the file system.
        return audioCacheService != null && filename != null && filename.length() > 0 &&
                new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Reconciles cache entries with the files on storage and with current playback, off the main
     * thread, and reports whether any entry changed so the rows can redraw. The loops stop early
     * once the task is cancelled.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object>
    {
        public CacheStatusTask()
        {
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            // Both service references are read once at the start, so fields cleared on the main
            // thread during the run do not affect this pass.
            final AudioCacheService audioCacheService = Podcast36003.this.audioCacheService;
            final AudioService audioService = Podcast36003.this.audioService;
            boolean dataSetChanged = false;

            if (playlist != null && audioCacheService != null)
            {
                boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    boolean isCurrentCollectionPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is playing another list, a fresh empty item is compared
                    // instead of the service's current item.
                    AudioItem currentAudioItem = isCurrentCollectionPlaying ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    int maxIndex = playlist.size();
                    for (int index = 0; (index < maxIndex) && !isCancelled(); index++)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String location = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);

                            if (audioCacheService.isCached(location))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(location);
                                // A persistent entry whose file is missing, or whose storage is
                                // unavailable, loses its persistent flag.
                                if (cacheItem.persistent)
                                {
                                    if (!externalStorageAvailable || !isCachedFile(audioCacheService, cacheItem.fileName))
                                    {
                                        audioCacheService.setPersistent(location, false);
                                        dataSetChanged = true;
                                    }
                                }
                                else
                                {
                                    // A downloaded entry that is not yet persistent becomes
                                    // persistent if its file exists; otherwise it is reset to
                                    // NONE. For example, a DOWNLOADED item whose file is present
                                    // is marked persistent and dataSetChanged becomes true.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean isCached = externalStorageAvailable && isCachedFile(audioCacheService, cacheItem.fileName);
                                        if (isCached)
                                        {
                                            audioCacheService.setPersistent(location, true);
                                        }
                                        else
                                        {
                                            audioCacheService.setStatus(location, CacheItem.CacheState.NONE);
                                        }
                                        dataSetChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued remote items that are not live streams start downloading
                                // here when auto-download is allowed.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                         state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark left on any item other than the
                                    // service's current track is changed to STOPPED.
                                    if (!isCurrentCollectionPlaying || !isCurrentTrack)
                                    {
                                        audioCacheService.setStatus(location,
                                                CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }

                            // The current track's status is taken from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // it unchanged.
                            if (isCurrentCollectionPlaying && isCurrentTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(location, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(location, CacheItem.CacheState.PLAYING);
                                    }
                                    dataSetChanged = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(location, CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the file checks run; playback marks are left
                    // alone.
                    int maxIndex = playlist.size();
                    for (int index = 0; (index < maxIndex) && !isCancelled(); index++)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String location = audioItem.uri;
                            if (audioCacheService.isCached(location))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(location);
                                if (cacheItem.persistent)
                                {
                                    if (externalStorageAvailable && isCachedFile(audioCacheService, cacheItem.fileName))
                                    {
                                    }
                                    else
                                    {
                                        audioCacheService.setPersistent(location, false);
                                        dataSetChanged = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean isCached = externalStorageAvailable && isCachedFile(audioCacheService, cacheItem.fileName);
                                        if (isCached)
                                        {
                                            audioCacheService.setPersistent(location, true);
                                        }
                                        else
                                        {
                                            audioCacheService.setStatus(location, CacheItem.CacheState.NONE);
                                        }
                                        dataSetChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService cacheService = audioCacheService;
            }

            // Only the changed flag is returned, as a Boolean for onPostExecute.
            return Boolean.valueOf(dataSetChanged);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean bResult = (Boolean)result;

            // A cancelled run never redraws, even when it had already changed entries.
            if (!isCancelled() && bResult && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this list, so updates from
            // another screen's list do not touch these views.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar and time label are looked up lazily, because onStop drops the seek
                // bar reference. The bar's maximum is refreshed from the service's duration on
                // each update.
                if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (timeCurrentView == null)
                    {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.setText(getSeekText(seekPosition));
                    }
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
                // Playback errors replace the title line with the message through showStatus.
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    showStatus(errorMessage);
                }
            }
        }
    }

    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the time label between visible and invisible; the label has to be
            // found first, as it is looked up lazily elsewhere.
            if (timeCurrentView != null)
            {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reads the position straight from the service. A position of -1 still goes to the
            // bar, but the label shows "0:00".
            if (audioService != null && seekBar != null)
            {
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null)
                        {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.setText(getSeekText(seekPosition));
                        }
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null)
                        {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.setText("0:00");
                        }
                    }
                }

                // Reposts itself every 1000 ms only while the service is playing, so the updates
                // stop by themselves when playback stops or pauses.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private void startPlaybackAt(int trackIndex)
    {
        if (playlist != null)
        {
            // The list's cursor moves even when the service is not available, which keeps the row
            // highlight in step with the request.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter, so without an adapter, or with an index it does not
        // cover, nothing is played.
        AudioItem audioItem =
                adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null)
            {
                // Resumes at the stored progress. Any value of 0 or more is sent as SEEK_TO, and a
                // negative value means none.
                int seekTo = audioCacheService.getProgress(audioItem.uri);
                if (seekTo >= 0)
                {
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);

            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind it, so
            // audioConnection runs when it connects.
            if (!audioServiceBound)
            {
                audioServiceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private String statusText;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Any cache status change redraws all rows.
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String location = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (location != null && location.length() > 0)
                {
                    if (playlist != null)
                    {
                        playlist.indexOfUri(location);
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action))
            {
                // The deletion toast appears only when the deleted uri belongs to this list.
                String location = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (location != null && location.length() > 0)
                {
                    if (playlist != null)
                    {
                        int index = playlist.indexOfUri(location);
                        if (index != -1)
                        {
                            Toast.makeText(Podcast36003.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                if (filename != null)
                {
                    // Only LOADED events for the two cache files this screen loads rerun the
                    // reconciliation and redraw.
                    if (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast36003_cache.dat"))
                    {
                        if (cacheSyncTask != null)
                        {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheStatusTask();
                        if (cacheSyncTask != null)
                        {
                            cacheSyncTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action))
            {
                // Cache errors with a non-empty message are shown as a long toast.
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast36003.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void showStatus(String message)
    {
        // The text is kept so that onSaveInstanceState stores it and onCreate shows it again after
        // recreation.
        statusText = message;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    private void setTrackAsSound(int trackIndex, int ringtoneType)
    {
        // The checks run in this order: storage mounted, list present, valid index with an item,
        // not a live stream, and for ringtones only, a device with telephony. Each failure shows
        // its own toast and returns.
        boolean ok = isExternalStorageMounted();
        if (ok)
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(Podcast36003.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Podcast36003.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the list's folder and the RingtoneManager
                    // type; it reports back with RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(Podcast36003.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(Podcast36003.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(Podcast36003.this,
                getString(R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int ringtoneType)
    {
        String name;
        // Accepts only the three RingtoneManager types this class passes in and throws for any
        // other value.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return name;
    }

    private boolean isPhoneCapable()
    {
        // Defaults to true when no telephony manager is available; otherwise any phone type except
        // NONE counts.
        boolean voice = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            voice = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return voice;
    }

    private boolean canWriteSettings()
    {
        // The system write-settings permission exists from API 23 (M) on; older versions always
        // count as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted()
    {
        // True only in the fully mounted state, not for read-only or other states.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Copies the audio service's playback position and state into a newly loaded playlist
    private void syncWithAudioService(Playlist newPlaylist)
    {
        // Without a bound service, or with no new list, nothing happens.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.isDebugEnabled();
                // The index carry-over runs only when the service's list does not match the one on
                // screen. If the service's list is a different playlist from the new one, the
                // method returns and the service keeps its list.
                if (!oldPlaylist.matches(playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's current item is located in the new list. The old index is kept
                    // if it still points at that item; otherwise the item is searched by equality,
                    // then by uri. For example, if a new episode was added at the top, the playing
                    // item moves from index 3 to 4, and the new list's cursor is set to 4.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (oldIndex == -1 ||
                        !AudioItem.areSame(oldPlaylist.getItem(oldIndex),
                                audioService.getCurrentItem()))
                    {
                        AudioItem oldAudioItem = audioService.getCurrentItem();
                        if (oldAudioItem != null)
                        {
                            oldIndex = newPlaylist.indexOf(oldAudioItem);
                            if (oldIndex == -1)
                            {
                                oldIndex = newPlaylist.indexOfUri(oldAudioItem.uri);
                            }
                        }
                        else
                        {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex))
                    {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The playback state is copied whenever the service has a list, and the service
                // then receives the new list.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * LOADED and EXPANDED both take the list from the shared slot, set the saved repeat mode and
     * the current shuffle mode, sync with the service and rebuild the adapter. LOADED also saves
     * the list back, and EXPANDED stops the refresh progress. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced. It is also true when the service holds no
                // list at all, so that such a service is then given the new one.
                boolean isPlaylistPlaying = false;
                if (audioService != null)
                {
                    isPlaylistPlaying = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                }

                // The stored repeat mode and the current shuffle mode are read before the swap, so
                // the new list keeps the user's modes.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Podcast36003_PlaylistManager.getSharedPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithAudioService(playlist);

                    updateListAdapter();

                    // A freshly loaded list is written back to its file at once.
                    savePlaylist();

                    if (isPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaylistPlaying = false;
                if (audioService != null)
                {
                    isPlaylistPlaying = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Podcast36003_PlaylistManager.getSharedPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithAudioService(playlist);

                    updateListAdapter();

                    if (isPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // Runs even when the shared slot is empty, so a failed expansion does not leave
                // the progress running.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev5592.app509392.Podcast36003.PlaylistManager.broadcast.ERROR".equals(action))
            {
                PlaylistStatus status;
                String statusName = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect here: it stops
                    // the refresh progress.
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Together with autoPlayTrack, this is the request to play once the list and the service are
     * both ready; it is cleared in audioConnection or updateListAdapter, whichever runs it first.
     */
    private boolean pendingPlayFromStart;
    /**
     * Track index from the launching intent; -1 means no autoplay.
     */
    private int autoPlayTrack = -1;

    /**
     * The track info fields are filled by the lookup callbacks, read by onPrepareDialog and kept
     * across recreation in the saved state. pendingInfoItem is set while a lookup is waiting or
     * running and cleared when it ends.
     */
    String trackInfoShoutcast;
    AudioItem pendingInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * Written from a lookup callback and read by isNotLastBadHtml, which compares an item's uri
     * against it to decide whether a stream lookup runs again.
     */
    volatile String lastBadHtml;
    private TextView trackTitleView;

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The mode goes to the service, to the list and to shared preferences, so a later load
        // restores it.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored by enum name under the REPEAT_MODE key in a fixed preferences file.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // A null or empty message means no toast. Otherwise the single reused toast gets the new
        // text.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            int duration = Toast.LENGTH_SHORT;
            if (toastMessage != null)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", duration);
                }

                if (toast != null)
                {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // The info dialog's fields are filled only while showingTrackInfo is set. Each section
            // hides its heading, separator line and text together when its value is empty.
            case ID_TRACK_INFO_DIALOG:
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null)
                        {
                            String txt = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title);
                            titleText.setText(txt);
                        }

                        View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLabelLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
                            if (artistLabelLine != null) artistLabelLine.setVisibility(View.VISIBLE);
                            if (artistText != null)
                            {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }

                        }
                        else
                        {
                            if (artistLabel != null) artistLabel.setVisibility(View.GONE);
                            if (artistLabelLine != null) artistLabelLine.setVisibility(View.GONE);
                            if (artistText != null) artistText.setVisibility(View.GONE);
                        }

                        View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                        View albumLabelLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
                            if (albumLabelLine != null) albumLabelLine.setVisibility(View.VISIBLE);
                            if (albumText != null)
                            {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }

                        }
                        else
                        {
                            if (albumLabel != null) albumLabel.setVisibility(View.GONE);
                            if (albumLabelLine != null) albumLabelLine.setVisibility(View.GONE);
                            if (albumText != null) albumText.setVisibility(View.GONE);
                        }

                        View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                        View yearLabelLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
                            if (yearLabelLine != null) yearLabelLine.setVisibility(View.VISIBLE);
                            if (yearText != null)
                            {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }

                        }
                        else
                        {
                            if (yearLabel != null) yearLabel.setVisibility(View.GONE);
                            if (yearLabelLine != null) yearLabelLine.setVisibility(View.GONE);
                            if (yearText != null) yearText.setVisibility(View.GONE);
                        }

                        View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLabelLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
                            if (shoutcastLabelLine != null) shoutcastLabelLine.setVisibility(View.VISIBLE);
                            if (shoutcastText != null)
                            {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }

                        }
                        else
                        {
                            if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
                            if (shoutcastLabelLine != null) shoutcastLabelLine.setVisibility(View.GONE);
                            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                        }

                        View descLabel = trackInfoView.findViewById(R.id.description_heading);
                        View descLabelLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (descLabel != null) descLabel.setVisibility(View.VISIBLE);
                            if (descLabelLine != null) descLabelLine.setVisibility(View.VISIBLE);
                            if (descText != null)
                            {
                                descText.setText(trackInfoDescription);
                                descText.setVisibility(View.VISIBLE);

                                // The saved scroll offset is applied in a posted runnable, after
                                // the dialog's layout has measured the text.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                            if (descLabel != null) descLabel.setVisibility(View.GONE);
                            if (descLabelLine != null) descLabelLine.setVisibility(View.GONE);
                            if (descText != null) descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Preparing the progress dialog is what starts the lookup. Live streams ask for stream
            // metadata, assets are read from the APK, and other items are fetched remotely.
            case ID_TRACK_INFO_PROGRESS_DIALOG:
                if (pendingInfoItem != null)
                {
                    final AudioItem audioItem = pendingInfoItem;
                    if (audioItem.type.isLiveStream())
                    {
                        // When a stream's uri equals the last bad reply, no new request is made
                        // and the info dialog opens with empty stream info.
                        boolean isHtmlNew = isNotLastBadHtml(audioItem.uri);
                        if (isHtmlNew)
                        {
                            pendingInfoItem = audioItem;

                            StreamInfoTask.DownloadCallback streamInfoListener = new StreamInfoTask.DownloadCallback()
                            {
                                // Keeps the error text from onError so that onDownloaded can store
                                // it as lastBadHtml after showing the result.
                                private String badHtml;

                                @Override
                                public void onError(String html, int code)
                                {
                                    badHtml = html;
                                }

                                @Override
                                public void onDownloaded(ShoutcastInfo metadataInfo)
                                {
                                    onStreamInfoReady(metadataInfo, badHtml);
                                }

                                public void onStreamInfoReady(ShoutcastInfo metadataInfo, String badHtml)
                                {
                                    prepareTrackInfo(audioItem, metadataInfo);
                                    lastBadHtml = badHtml;
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(streamInfoListener);
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                        else
                        {
                            prepareTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingInfoItem = audioItem;

                        TrackInfoListener trackInfoListener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                // A null result shows the title and description with empty artist,
                                // album and year.
                                onTrackInfoReady(audioItem.title, info != null ? info.artist : "", info != null ? info.album : "",
                                        info != null ? info.year : "", audioItem.description);
                            }

                            public void onTrackInfoReady(String title,
                                     String artist, String album, String year,
                                     String description)
                            {
                                // Clears the lookup state and swaps the progress dialog for the
                                // info dialog, resetting scroll and stream info.
                                trackInfoTask = null;
                                pendingInfoItem = null;

                                removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);

                                trackInfoShoutcast = null;

                                trackInfoTitle = title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoDescription = description;

                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(ID_TRACK_INFO_DIALOG);
                            }
                        };

                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = task;
                            try
                            {
                                String location = audioItem.uri;
                                // Items in a folder are opened as "folder/uri"; for example,
                                // folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3".
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder))
                                {
                                    location = audioFolder + "/" + location;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(location);
                                task.execute(new AssetFileDescriptor[] { assetFd });
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the lookup is abandoned and the
                                // progress dialog is removed in a posted runnable, after this
                                // prepare call returns.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingInfoItem = null;
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else
                {
                    // Nothing to look up, close the progress dialog
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Dialog ids for showDialog and removeDialog; they tie onCreateDialog, onPrepareDialog and the
     * callbacks together.
     */
    static final int ID_TRACK_INFO_DIALOG           = 2;
    static final int ID_TRACK_INFO_PROGRESS_DIALOG  = 3;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case ID_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear the flag, so a recreated screen does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case ID_TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running lookup and removes the
                        // dialog; with no task running it does nothing.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;

                            removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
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

    void prepareTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Clears the lookup state at once, because this may be called from a background callback;
        // all view work is posted to the main handler.
        pendingInfoItem = null;
        trackInfoTask = null;

        if (mainHandler != null)
        {
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
                    String shoutcastInfo = "";

                    // Stream details are added only for real metadata. The song title is appended
                    // to the item title after a blank line, and the online or offline status,
                    // listener counts, peak, maximum and bitrate are joined by the platform line
                    // separator.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle += newline + newline + info.getSongTitle();
                        }

                        // Any status other than 0 counts as online.
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;

                    // Stream items show no artist, album or year, only the item's description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO_DIALOG);

                    isNotLastBadHtml(item.uri);
                }
            };
            mainHandler.post(r);
        }
    }

    private boolean isNotLastBadHtml(String html)
    {
        // A null value is never new; otherwise it is new unless it equals the last stored bad
        // reply.
        boolean isHtmlNew = (html != null && !html.equals(lastBadHtml));
        return isHtmlNew;
    }
}
