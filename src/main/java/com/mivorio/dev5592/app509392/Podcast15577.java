/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloads by binding to
 * AudioService and AudioCacheService and by sending them intents. The playlist comes from one of
 * two places: onCreate builds it from resource arrays, or Podcast15577_PlaylistManager loads or
 * expands it and reports back through PlaylistManagerReceiver, which adopts the list, syncs it
 * with the player and refreshes the adapter. onStart binds both services and registers four local
 * broadcast receivers, and onStop saves the list, cancels the cache-status task, unbinds and
 * unregisters. The fields playlist, audioService and audioCacheService are shared by the service
 * connections, the receivers, the menus and CacheStatusTask, so most paths check them for null
 * first. Each context-menu entry carries its action as the group id and the playlist position as
 * the item id.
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

public class Podcast15577
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Request code for the system write-settings screen; onActivityResult matches it. It must
     * differ from the permission request codes 1 to 3 that setRingtoneWithPermission passes to
     * requestPermissions.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Passed to AudioCacheService.selectFile on every bind and start. AudioCacheServiceReceiver
     * also accepts it as a LOADED file name.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * The one playlist file used by the load, save and expand requests and by the load intent
     * inside createPlayIntent, so all of them read and write the same saved list.
     */
    private static final String PLAYLIST_FILENAME = "Podcast15577_playlist.json";

    /**
     * Static switch that gates the download entries (groups 11 and 12) in onCreateItemContextMenu.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable queries it.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Replaced wholesale when the playlist manager reports a loaded or expanded list, or when the
     * bound service already holds the same list. It is null until one of those happens or onCreate
     * builds it, which is why most handlers check it.
     */
    private Playlist playlist;
    private CacheSource cacheDataSource;
    /**
     * All four receivers are registered through this manager in onStart, and onStop unregisters
     * them through the same instance.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcast;
    /**
     * Saved in onSaveInstanceState and shown again from onCreate, so an error message from the
     * player survives recreation.
     */
    private String statusText;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Handlers treat null as "no player yet"
     * and skip the action.
     */
    private AudioService audioService;
    /**
     * The info fetch in flight for the progress dialog (id 3). Cancelling that dialog, onDestroy,
     * and every callback that finishes the fetch reset it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it, and
     * onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below are the values shown in dialog 2. They are written by
     * applyTrackInfo or by the tag callback, and saved in the instance state so the dialog can be
     * rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable so that onCreate sees a fetch
     * was pending and onPrepareDialog(3) can start it again.
     */
    AudioItem pendingItem;
    /**
     * URI of the last live stream whose info came back empty. isNewHtml compares against it so the
     * same stream is not fetched again.
     */
    volatile String lastBadHtml;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Set when bindService is called for the cache service and cleared in onStop, so onStart does
     * not bind twice while a connection is pending.
     */
    private boolean cacheBindRequested;

    /**
     * Only one task is kept: startCacheStatusTask cancels the previous one before starting a new
     * one, and onStop cancels it.
     */
    private CacheStatusTask cacheTask;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Ringtone request remembered across the write-settings screen and the permission prompt:
     * group 1 ringtone, 2 notification, 3 alarm. -1 means nothing is pending.
     */
    private int pendingRequestGroup = -1;
    /**
     * Playlist position for the pending ringtone request; onRequestPermissionsResult reads it. -1
     * means none.
     */
    private int pendingItemIndex = -1;

    /**
     * Whichever of onServiceConnected and refreshAdapter sees a playlist and a bound service first
     * consumes the auto-play request and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start. -1
     * means no auto-play.
     */
    private int pendingAutoPlayIndex = -1;
    /**
     * Reused by setRepeatMode through setText, so quick taps on the repeat control replace the
     * message instead of queuing more toasts.
     */
    private Toast toast = null;

    private int savedSeekPosition = -536870913;
    private int savedSeekLimit = -536870913;

    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested covers the time
     * between bindService and that callback. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;

    /**
     * These flags gate the ringtone, notification and alarm groups (1 to 3) in
     * onContextItemSelected. A selection whose flag is false is consumed and does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the share entry in the context menu and its handling (group 4).
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flag that blinkTask flips on each run to alternate the visibility of the time view.
     */
    private boolean blinkOn = false;

    /**
     * Created with the no-argument constructor on the thread that builds the activity, so posted
     * runnables (dialog removal, showTrackInfo) run on that thread's looper.
     */
    private final Handler uiHandler = new Handler();
    /**
     * True while the info dialog is meant to be visible. onPrepareDialog(2) fills the dialog only
     * when it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet set; onCreate fills it from AppUtils.getAppNameResId, and it is later
     * passed to AppUtils.getAppName.
     */
    int themeColor = -1;
    private int toolbarSwatch;
    /**
     * Display rotation read at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * True when the track lists describe a playlist that the manager must expand. It enables
     * saving in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu; otherwise onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * Spinner request that waits until refreshMenuItem exists; it is also saved so the spinner
     * restarts after rotation.
     */
    private boolean refreshSpinning;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Connection to the playback service. On connect it reconciles the service's playlist with
     * this screen's list and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder hands the service out through serviceReference. The null check below
            // covers get() returning nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // Three cases. If the service has no list, it gets this one. If it holds the same
                // list, this screen adopts the service's instance so index and state match what is
                // playing. Otherwise another list is playing and is left alone.
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    // Fresh start: hand our playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(audioPlaylist))
                {
                    // The service's instance replaces the local one, and the adapter is pointed at
                    // it so its rows show the live state.
                    playlist = audioPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // Player state is now known, so the cache states are recomputed against it.
                startCacheStatusTask(Podcast15577.this);
                // An explicit index from the launch intent wins over autoPlayOnStart. Both are
                // cleared so refreshAdapter will not play a second time.
                if (pendingAutoPlayIndex >= 0)
                {
                    playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            // Menu rebuild so onPrepareOptionsMenu can show or hide "go to current track" now that
            // the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Called when the connection with the service has been unexpectedly lost.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the cache files, reactivates the
     * player if it plays this list, and lets the adapter and the status task use the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects CACHE_FILENAME, then loads the screen-specific cache file. The LOADED branch
            // of AudioCacheServiceReceiver accepts either name.
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.loadCache("Podcast15577_cache.dat");

            // The player is reactivated only when it is playing this screen's list.
            if (audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                // An adapter created before this bind was given a null cache source, so the
                // service is supplied now.
                adapter.setCacheSource(audioCacheService);
            }

            startCacheStatusTask(Podcast15577.this);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Called when the connection with the service has been unexpectedly lost.
            cacheBound = false;
            cacheDataSource = null;
            // The adapter stops using the lost service so its rows do not query it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource(null);
            }
        }
    };

    // Toggles the visibility of the current time view on each run.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // The flag is read before it flips. Because blinkOn starts false, the first run
                // hides the view, the second shows it, and so on.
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
     * Wraps the play intent as a service PendingIntent. With flags 0, a matching existing
     * PendingIntent is returned with its old extras, so callers pass a fresh request code
     * (RequestCodes.next) to keep each track's extras.
     */
    static PendingIntent createPlayPendingIntent(
        Context context, Playlist playlist, int index, String title, int requestCode)
    {
        Intent intent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService: track index, player type, playlist id when a list
     * exists, the manager's action prefix, a title when non-empty, and a pending intent that can
     * load the saved playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title)
    {
        Intent intent =
            new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast15577_PlaylistManager.getActionPrefix());

        // A null or empty title adds no TITLE extra.
        if (title != null && !title.isEmpty())
        {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", title);
        }

        // The load intent is wrapped in a pending intent so the service can load the playlist itself.
        Intent loadIntent =
            Podcast15577_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // A fresh request code keeps this load PendingIntent from merging with one created earlier
        // with different extras.
        intent.putExtra(
            "com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Builds "title (artist, album, date) uri" and omits missing parts. Example: title "Ep 1",
     * artist "Ann", no album, no date, uri "u" gives "Ep 1 (Ann) u". With no title but a uri, the
     * result is just "u"; with neither, or a null item, it is "". The result is then wrapped by
     * the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null &&
            item.title != null && item.title.length() > 0)
        {
            nowPlayingText = item.title;

            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasPubDate = item.date != null && item.date.length() > 0;
            // The parentheses appear only if at least one of artist, album or date is present, and
            // the first present part comes without a leading comma.
            if (hasArtist || hasAlbum || hasPubDate)
            {
                nowPlayingText += " (";
                if (hasArtist)
                {
                    nowPlayingText += item.artist;
                    if (hasAlbum)
                    {
                        nowPlayingText += ", " + item.album;
                    }
                    if (hasPubDate)
                    {
                        // The stored date string is parsed and formatted with an abbreviated month
                        // and the date, so the output follows the device locale.
                        Date temp = DateParser.parse(item.date);
                        nowPlayingText += ", " +
                            DateUtils.formatDateTime(this, temp.getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                }
                else if (hasAlbum)
                {
                    nowPlayingText += item.album;
                    if (hasPubDate)
                    {
                        Date temp = DateParser.parse(item.date);
                        nowPlayingText += ", " +
                            DateUtils.formatDateTime(this, temp.getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                }
                else if (hasPubDate)
                {
                    Date temp = DateParser.parse(item.date);
                    nowPlayingText += DateUtils.formatDateTime(this, temp.getTime(),
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                }

                nowPlayingText += ")";
            }

            if (nowPlayingText.length() > 0)
            {
                nowPlayingText += " ";
            }

            // The URI is always appended after the title part when a title exists.
            nowPlayingText += item.uri;
        }
        else if (item != null &&
            item.uri != null && item.uri.length() > 0)
        {
            nowPlayingText = item.uri;
        }

        // Every return goes through listening_to, including the empty case.
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast15577_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability comes from the static helper, checked with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Runs on return from the system write-settings screen. If writing is now allowed and a
     * ringtone request is pending, that request goes on; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings())
                {
                    // Both parts of the request must still be set; a cancel path in the dialogs
                    // may already have cleared them.
                    if (pendingRequestGroup != -1 &&
                        pendingItemIndex != -1)
                    {
                        setRingtoneWithPermission(pendingRequestGroup, pendingItemIndex);
                    }
                }
                else
                {
                    pendingRequestGroup = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        // super runs for every request code, so results this screen does not handle still reach
        // the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls. Play, pause and stop need a bound service. Previous and next
     * go to the service only when it plays this list; otherwise they just move the local current
     * index.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service is given this list before PLAY, so the button always plays from this
                // screen's playlist at its current index, or at index 0 if there is no list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast15577");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent =
                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent =
                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // If the player is on this list, the service steps the track. If not, only the local
            // index moves and the rows redraw to show the new selection.
            if (isPlayingThisList())
            {
                Intent intent =
                    new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            if (isPlayingThisList())
            {
                Intent intent =
                    new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // The MANUAL reason tells Playlist.next that the user asked for the step.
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
            // Toggles between SEQUENTIAL and SHUFFLE starting from getPlaybackOrder. Only the
            // playlist's field changes here; the service is not told directly.
            Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
            String toastMessage;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null)
            {
                playlist.shuffleMode = shuffleMode;
            }
            Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles the stored mode OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. setRepeatMode
            // saves the new value, so the next tap continues the cycle.
            switch (getRepeatModeFromAccess())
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

    /**
     * Handles the context-menu entries built in onCreateItemContextMenu: the group id picks the
     * action and the item id is the playlist position. Known groups return true even when a guard
     * skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();
        // An item without an id belongs to the base class.
        if (id == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId)
        {
            // Groups 1 to 3 continue straight to the permission check when system settings are
            // writable; otherwise the user is first asked to allow it.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, id);
                    }
                    else
                    {
                        promptWriteSettings(1, id);
                    }
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, id);
                    }
                    else
                    {
                        promptWriteSettings(2, id);
                    }
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, id);
                    }
                    else
                    {
                        promptWriteSettings(3, id);
                    }
                }
                break;

            // Shares a plain-text line describing the chosen item through ACTION_SEND. A missing
            // item or playlist shows an error toast and starts nothing.
            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null)
                        {
                            String message = buildNowPlayingText(item);
                            // Falls back to the app name when the built text is empty.
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Remembers the item and shows the progress dialog; onPrepareDialog(3) starts the
            // actual fetch.
            case 6:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null)
                    {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Download and play. A PendingIntent that plays this position is handed over, so
            // playback can start when the download finishes. Live streams and non-remote items are
            // ignored.
            case 11:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isRemote() &&
                        !item.type.isLiveStream())
                    {
                        // A fresh code per request keeps one track's play intent from replacing
                        // another's extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent downloadedIntent =
                            createPlayPendingIntent(this, playlist, id, item.title, requestCode);

                        if (downloadedIntent != null)
                        {
                            // When the cache service is bound, it is called directly. Otherwise a
                            // DOWNLOAD intent with the same data starts it.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(item.uri, false, true, downloadedIntent);
                            }
                            else
                            {
                                Intent intent =
                                    new Intent(
                                        "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", downloadedIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast15577");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: the same two paths as group 11, but with AUTOPLAY false and no play
            // intent.
            case 12:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isRemote() &&
                        !item.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(item.uri, false);
                        }
                        else
                        {
                            Intent intent =
                                new Intent(
                                    "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13:
                if (playlist != null &&
                    audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Stream (14) and play (15) both start the track through playTrack, which uses any
            // saved progress as the start position.
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast15577");
                break;

            // Pause acts only when the chosen row is the current track of the list the service is
            // playing.
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = playingList && playlist.isCurrentIndex(id);
                    if (currentTrack)
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Stop, with the same current-track rule as pause.
            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = playingList && playlist.isCurrentIndex(id);
                    if (currentTrack)
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Rewind. For the current track the player seeks to 0 and the saved progress is reset.
            // For any other track only the saved progress is reset, which needs the cache service.
            // The rows redraw only if something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean refresh = false;
                    boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = playingList && playlist.isCurrentIndex(id);
                    if (currentTrack)
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        refresh = true;
                    }

                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the stored file, either through the bound service or with a DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(item.uri);
                        }
                        else
                        {
                            Intent intent =
                                new Intent(
                                    "com.mivorio.dev5592.app509392.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds the screen. It restores the dialog and spinner state from the bundle, reads the
     * auto-play index on a fresh start, and either asks the playlist manager for the list or
     * builds it from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15577_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // This should produce performance improvements
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks that no value was set before this point.
        if (themeColor == -1)
        {
            themeColor = AppUtils.getAppNameResId(this);
        }

        // True when the info dialog was showing or an info fetch was pending before recreation.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                // A pending fetch counts as dialog activity, so the playlist load below uses a max
                // age of 0.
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
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            // The spinner request is kept in a field because the menu item it needs does not exist
            // yet; onCreateOptionsMenu acts on it.
            refreshSpinning =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so rotation does not trigger auto-play again.
        if (intent != null && savedInstanceState == null)
        {
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = false;
        // If no load or expand is already running, this instance starts one or builds the list
        // itself. Otherwise the earlier request's broadcast reaches the receiver that onStart
        // registers.
        if (!Podcast15577_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Podcast15577_track_types, R.array.Podcast15577_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // One day is the normal max age of the saved list. It drops to 0 when info-dialog
                // state is being restored.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo ||
                    trackInfoPending)
                {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // The built list uses the same id, type, modes and detail class that
                // expandPlaylist gives the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast15577/podcast_playlist_33";
                builder = builder.addTracks(
                    this, R.array.Podcast15577_track_files,
                    R.array.Podcast15577_track_titles,
                    R.array.Podcast15577_track_descriptions,
                    R.array.Podcast15577_track_types);
                builder.type = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15577_Episode";
                playlist = builder.build();
                // The adapter is created now. Auto-play waits until the service connects.
                refreshAdapter();
            }
        }
        else
        {
            // On recreation the restored expandable and refresh flags are kept; only a fresh start
            // recomputes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Podcast15577_track_types, R.array.Podcast15577_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expand restarts the spinner. The menu item may not exist yet, so the
            // request may be deferred.
            if (Podcast15577_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad layouts
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs: 2 shows the gathered track info and 3 is the indeterminate
     * progress shown while it is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // Don't call showDialog() in here; post it through a Handler instead, as showTrackInfo() does.

        switch (id)
        {
            case 2: // track info
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Closing by OK or by cancel clears the flag, so the dialog is not
                            // shown again after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3: // fetching track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and discards the managed dialog so it is not restored
                // later. The guard means nothing happens once the task has already finished.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is pinned to the toolbar or removed. Refresh stays only when needRefreshAction is set;
     * its item is kept in refreshMenuItem so a deferred spinner request can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            // refreshMenuItem is cleared so the spinner methods do not touch a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished info fetch before teardown and drops the references to the pending
     * item and the service.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled stays true for the cases dealt with here. A false value lets the base class also
     * process the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            // Prefers the service's now-playing text plus the current URI when it has a track.
            // Otherwise it uses the list's current item, and as a last resort the app name.
            case R.id.share:
            {
                String message = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(
                        getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null)
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to,
                        AppUtils.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }

            // Opens the episode screen on the playing track, but only when the service plays this
            // list and a current index is set. The list is handed over through the manager's
            // static current playlist.
            case R.id.goto_current_track:
            {
                if (playlist != null && audioService != null)
                {
                    boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (playingList && currentIndex != -1)
                    {
                        Intent intent = new Intent(this, Podcast15577_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast15577_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // The scroll position is saved first so it can be restored after the expanded list
            // replaces the adapter contents.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast15577");
                break;

            case R.id.shuffle_mode_on:
            {
                // Only the local field changes, and handled is set to false so the base class also
                // sees the choice.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    // A null message means no toast for the menu choice.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Keeps the list position, track index and state in preferences each time the screen
        // leaves the foreground.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Dialog 2 gets its texts: every section whose text is empty has its heading, rule and text
     * hidden. Dialog 3 starts the fetch that suits the pending item: stream info, asset tags or
     * remote tags.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView textView;

        switch (id)
        {
            case 2: // track info
            {
                // Returns early if the dialog is no longer wanted or was never inflated, leaving
                // it as it is.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or missing title shows the track_has_no_title string.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View headingLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, rule and text are shown or hidden together, and the same pattern
                // repeats for album, year, stream info and description.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout, when the restored
                        // trackInfoScrollY can reach its target. It happens only when a
                        // description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }

            case 3: // fetching track info
            {
                // A local copy is captured by the callbacks, because pendingItem can be cleared
                // before they run.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // For a live stream, stream info is fetched unless this URI last returned
                    // nothing. In that case the dialog opens at once with empty stream info.
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            StreamInfoTask.DownloadCallback handler = new StreamInfoTask.DownloadCallback()
                            {
                                @Override
                                public final void onDownloaded(
                                    ShoutcastInfo html)
                                {
                                    // The check compares against the ShoutcastInfo.empty()
                                    // instance by reference.
                                    if (html != ShoutcastInfo.empty())
                                    {
                                        lastBadHtml = null;
                                        showTrackInfo(item, html);
                                    }
                                    else
                                    {
                                        // Remembering the URI makes isNewHtml skip this stream on
                                        // the next request.
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                }

                                // Cancelling clears the task and the pending item, then removes
                                // the progress dialog through the handler.
                                public final void onCancel()
                                {
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    if (uiHandler != null)
                                    {
                                        uiHandler.post(new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(handler);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoListener handler = new TrackInfoListener()
                        {
                            @Override
                            public final void onTrackInfo(
                                TrackInfo html)
                            {
                                // For non-stream items a result shows the file's tags. A failed
                                // fetch only closes the progress dialog and shows no info dialog.
                                if (html != null)
                                {
                                    new Podcast15577$16(Podcast15577.this, item).onTrackInfo(html);
                                }
                                else
                                {
                                    trackInfoTask = null;
                                    pendingItem = null;

                                    if (uiHandler != null)
                                    {
                                        uiHandler.post(new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            }

                            public final void onCancel()
                            {
                                trackInfoTask = null;
                                pendingItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets go through AssetInfoTask with a file descriptor; anything else
                        // goes through RemoteInfoTask with the URI.
                        if (item.isAsset())
                        {
                            // Local asset
                            AssetInfoTask assetInfoTask = new AssetInfoTask(handler);
                            trackInfoTask = assetInfoTask;

                            try
                            {
                                // Assets live below the playlist's folder when it has one.
                                String fileName = item.uri;
                                // Example: folder "podcasts" and uri "ep1.mp3" give
                                // "podcasts/ep1.mp3". A null or empty folder leaves "ep1.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                String assetPath = folder != null && !"".equals(folder) ?
                                    folder + "/" + fileName : fileName;
                                AssetFileDescriptor fdLocal =
                                    getAssets().openFd(assetPath);
                                assetInfoTask.execute(fdLocal);
                            }
                            catch (IOException ex)
                            {
                                // If the asset cannot be opened, the fetch is dropped and the
                                // progress dialog is removed; no info dialog appears.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(handler);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With nothing pending, for example a restored dialog whose fetch already
                    // ended, the progress dialog is simply removed.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows "go to current track" only when the service plays this list and the list has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrentItem =
            menu.findItem(R.id.goto_current_track);

        if (gotoCurrentItem != null)
        {
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                visible = playingList && currentIndex != -1;
            }
            gotoCurrentItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are ringtone groups from setRingtoneWithPermission, and the position
     * comes from pendingItemIndex. The pending request is cleared after any result, including
     * codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An interrupted request delivers empty result arrays, so the length check comes
                // before reading index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestGroup = -1;
        pendingItemIndex = -1;
    }

    /**
     * For an expandable list, the manager's saved status decides what happens on return: EXPANDED
     * triggers a fresh expand, and SAVED reloads the file with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Podcast15577_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. The pending item is stored only when set, and the scroll
     * offset only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo &&
            trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                // The field is updated too, so it matches the value just saved.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the services and registers the receivers each time the screen becomes visible. The
     * flags and null fields set by onStop make every step run once per start.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Get playerMode from preferences
        playerMode = PodcastPreferences.getPlayMode(this);

        Intent intent;

        // Bind to required services.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            intent = new Intent(
                "com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            intent =
                new Intent(
                    "com.mivorio.dev5592.app509392.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.loadCache("Podcast15577_cache.dat");
        }

        // Bind to required receivers.
        IntentFilter filter;
        // Each receiver is created and registered only when its field is null. onStop nulls them,
        // so every start registers a fresh set.
        if (audioCacheReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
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
                localBroadcast.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast15577.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15577.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Teardown in order: save the playlist, cancel the cache-status task, unbind playback, detach
     * the cache source, request a cache save, unbind the cache, unregister the receivers, drop
     * cached views, stop the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The list is saved only if it is expandable and the manager is not already saving or
        // expanding.
        if (playlistExpandable &&
            !Podcast15577_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter stops using the cache service before it is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheSource(null);
        }

        // Called before the unbind below nulls audioCacheService, so the service reference is
        // still passed in.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are cleared so they are looked up again on the next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textColor)
    {
        // -1 is ignored, so the last real swatch is kept.
        if (toolbarSwatch != -1)
        {
            this.toolbarSwatch = toolbarSwatch;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * False for null and for the stream that last returned empty info. Example: with lastBadHtml
     * "s", "s" gives false and "t" gives true.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Remembers the ringtone request and asks the user to allow writing system settings. OK opens
     * the system screen with WRITE_SETTINGS_REQUEST_CODE, and the answer arrives in
     * onActivityResult. Cancel or back clears the request.
     */
    private void promptWriteSettings(int requestGroup, int dialogId)
    {
        pendingRequestGroup = requestGroup;
        pendingItemIndex = dialogId;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;

                        default:
                            pendingRequestGroup = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestGroup = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Needs external storage write permission before setting a sound. Without it, a rationale
     * dialog or a direct request follows, with the group (1 to 3) as the request code, continued
     * in onRequestPermissionsResult. With permission, the group maps to a RingtoneManager type
     * straight away.
     */
    private void setRingtoneWithPermission(int requestGroup, int itemPosition)
    {
        pendingRequestGroup = requestGroup;
        pendingItemIndex = itemPosition;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestGroup holds the same group set at the start of
                                    // this method, so the result maps back to the same sound type.
                                    ActivityCompat.requestPermissions(Podcast15577.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestGroup);
                                    break;

                                default:
                                    pendingRequestGroup = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestGroup = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestGroup);
            }
        }
        else
        {
            // Groups other than 1 to 3 start nothing; the pending request is still cleared.
            switch (requestGroup)
            {
                case 1:
                    setAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestGroup = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; back
     * or outside touches go to the cancel listener.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Resolves the path through the cache service and checks that the file exists. It returns
     * false when the service is unbound or the path is null or empty. CacheStatusTask calls it off
     * the main thread.
     */
    static boolean isCachedFile(Podcast15577 session, String filePath)
    {
        boolean isCached = false;
        AudioCacheService service = session.audioCacheService;
        if (service != null &&
            filePath != null && filePath.length() > 0)
        {
            isCached = new File(service.getFilePath(filePath)).exists();
        }

        return isCached;
    }

    /**
     * Each call cancels the task held in cacheTask and replaces it with a new one. onStop cancels
     * the one held there.
     */
    static void startCacheStatusTask(Podcast15577 session)
    {
        if (session.cacheTask != null) session.cacheTask.cancel(true);
        session.cacheTask = session.new CacheStatusTask();
        if (session.cacheTask != null)
        {
            session.cacheTask.execute();
        }
    }

    /**
     * Stores the text for saving and shows it in the track_title view. That view is looked up
     * lazily, so before it exists only the field changes.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Called from fetch callbacks. It clears the fetch at once, then posts the dialog work to
     * uiHandler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Order matters: the progress dialog goes, the fields are filled, then
                    // showingTrackInfo is set before showDialog(2), because onPrepareDialog(2)
                    // returns early while the flag is false.
                    removeDialog(3);
                    applyTrackInfo(Podcast15577.this, item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info, the title becomes the item title, a blank line and the song title,
     * and the stream text lists status, listeners, peak, maximum and bitrate, one per line.
     * Example: "Radio" and song "Tune" give "Radio", blank line, "Tune". Artist, album and year
     * are always cleared, so those sections hide.
     */
    static void applyTrackInfo(Podcast15577 session, AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            session.trackInfoTitle = info.getSongTitle().length() > 0 ?
                item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText =
                session.getString(info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                session.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator +
                session.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners)) + separator +
                session.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners)) + separator +
                session.getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate));
        }
        else
        {
            session.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        session.trackInfoShoutcast = shoutcastText;
        session.trackInfoArtist = "";
        session.trackInfoAlbum = "";
        session.trackInfoYear = "";
        session.trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the service and to the playlist, and stores its enum name under
     * REPEAT_MODE. A non-empty message is shown through the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the saved value is in place when the next tap
                // reads the stored mode.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Sets the current index, reads the item from the adapter, gives the service this list and
     * sends PLAY with the index. A missing adapter item or service means nothing plays.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent =
                new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", index);
            if (audioCacheService != null)
            {
                // A saved progress of 0 or more becomes SEEK_TO. Example: 0 starts at the
                // beginning; a negative value adds no extra and lets the service choose.
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0)
                {
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", progress);
                }
            }
            startService(intent);

            // trackTitleView is cleared so the next status update finds the view again.
            trackTitleView = null;
            // The play intent doubles as the bind intent when no connection exists yet.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Reconciles the service with a newly loaded copy of the list. If the service plays a
     * different list, nothing changes. If it plays this list, the copy gets its current index and
     * playback state, then the copy is handed to the service. A service without a list just
     * receives the copy.
     */
    static void syncPlaylistWithService(Podcast15577 session, Playlist cachedPlaylist)
    {
        if (session.audioService != null)
        {
            if (cachedPlaylist != null)
            {
                Playlist audioPlaylist = session.audioService.getPlaylist();
                if (audioPlaylist != null)
                {
                    Playlist.isDebugEnabled();
                    if (!audioPlaylist.matches(session.playlist))
                    {
                        if (!audioPlaylist.isSamePlaylist(cachedPlaylist))
                        {
                            // A different playlist is playing; leave it alone.
                            return;
                        }

                        // The service's own index is trusted only while its list still holds the
                        // playing item at that index. Otherwise the playing item is searched in
                        // the copy, first as a whole and then by URI.
                        int currentIndex = audioPlaylist.getCurrentIndex();
                        // Find the index of the item the service is playing in the new playlist.
                        if (currentIndex == -1 ||
                                !AudioItem.areSame(audioPlaylist.getItem(currentIndex), session.audioService.getCurrentItem()))
                        {
                            currentIndex = -1;
                            AudioItem currentItem = session.audioService.getCurrentItem();
                            if (currentItem != null)
                            {
                                currentIndex = cachedPlaylist.indexOf(currentItem);
                                if (currentIndex == -1)
                                {
                                    // Fall back to matching by url only.
                                    currentIndex = cachedPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                        }
                        // An index of -1 (not found) leaves the copy's current index unchanged.
                        if (cachedPlaylist.isValidIndex(currentIndex))
                        {
                            cachedPlaylist.setCurrentIndex(currentIndex);
                        }
                    }
                    cachedPlaylist.state = session.audioService.getState();
                }

                session.audioService.setPlaylist(cachedPlaylist);
                session.audioService.playerType = 2;
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position and item, not a
     * live stream, and a phone-capable device for ringtones. Only then does it start
     * SetRingtoneService with the item, folder and type. Each failed check shows its own toast.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Devices without telephony can still set notification and alarm sounds;
                        // only the ringtone type needs a phone.
                        if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                "com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view on first use; it does nothing if the layout has none.
     */
    static void showCurrentTime(Podcast15577 session, String text)
    {
        if (session.currentTimeView == null)
        {
            session.currentTimeView = (TextView) session.findViewById(R.id.time_current);
        }

        if (session.currentTimeView != null)
        {
            session.currentTimeView.setText(text);
        }
    }

    /**
     * True only with a bound service, a playlist, and the service playing this list.
     */
    private boolean isPlayingThisList()
    {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Updates the seek bar and time label, then reposts itself every second while the player is
     * playing. It stops once playback stops, the service is gone, or there is no seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    showCurrentTime(Podcast15577.this, TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    showCurrentTime(Podcast15577.this, "0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm. The
     * callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameResId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameResId);
    }

    /**
     * Before Android M, writing system settings is granted at install, so the check reports true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = android.provider.Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName()
    {
        return ("Podcast").toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with an empty list carrying the id, type, modes and detail class, then
     * asks it to expand the resource track lists and save the result to PLAYLIST_FILENAME. The
     * result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev5592.app509392.Podcast15577.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast15577_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast15577.this);
        builder.id = "Podcast15577/podcast_playlist_33";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15577_Episode";
        Podcast15577_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15577_track_files);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15577_track_titles);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15577_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15577_track_types);

        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * If the menu item does not exist yet, the flag stays true and onCreateOptionsMenu starts the
     * spinner later. Once started, the flag is cleared.
     */
    void startRefreshSpinner()
    {
        // Remember to start the spinner once the menu item exists.
        refreshSpinning = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Creates the adapter the first time, with this activity as click and context-menu listener;
     * later calls swap in the current list and cache source. The saved scroll position is
     * restored, and a pending auto-play runs only if the service is stopped, or paused on another
     * list, so current playback is not interrupted.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(this,
                    Podcast15577.this, Podcast15577.this,
                    playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast15577));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayIndex >= 0)
            {
                boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingList))
                {
                    playTrack(pendingAutoPlayIndex);
                }

                // The auto-play request is dropped even when playback was not started, so it fires
                // at most once.
                pendingAutoPlayIndex = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart)
            {
                boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingList))
                {
                    playTrack(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Uses the playlist's mode, or the service's when there is no list, or SEQUENTIAL when there
     * is neither.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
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
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Repeat mode comes from the base class's stored value, which setRepeatMode keeps up to date.
     */
    private Playlist.RepeatMode getRepeatModeFromAccess()
    {
        return getStoredRepeatMode();
    }

    /**
     * Asks the manager to load the saved list if it is younger than the given age. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers an expand.
     */
    private void loadPlaylist(long expirationInMillis)
    {
        Intent playlistIntent = new Intent(
            "com.mivorio.dev5592.app509392.Podcast15577.PlaylistManager.action.LOAD", null, this, Podcast15577_PlaylistManager.class);

        playlistIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInMillis);
        startService(playlistIntent);
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Falls back to row 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist state and current track when a list
     * exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible, and 0 is stored instead.
            if (itemIndex == RecyclerView.NO_POSITION)
            {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager's static current playlist is set before the SAVE request, so the save works on
     * this screen's list.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev5592.app509392.Podcast15577.PlaylistManager.action.SAVE", null, this, Podcast15577_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Podcast15577_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPhoneCapable()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules a device
        // out.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the long-press menu for one row. Remote items not yet stored get download, cancel,
     * stream and player controls; other items get play, player controls and delete. Share and info
     * follow in both cases. An invalid position adds nothing. Every entry uses group = action and
     * id = position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition)
    {
        if (playlist != null && playlist.isValidIndex(itemPosition))
        {
            AudioItem item = playlist.getItem(itemPosition);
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
                // The download, stream and player entries need the cache service; without it only
                // share and info appear.
                if (item != null && item.isRemote() &&
                    !item.isLocalFile() && !audioCacheService.isStored(item.uri))
                {
                    if (downloadMenuEnabled)
                    {
                        CacheItem.CacheState status;
                        // Downloading is offered unless the item is queued, downloading,
                        // downloaded or playing. Download-and-play is also hidden while streaming.
                        // Example: STREAMING shows only plain download (12).
                        boolean canDownload = audioCacheService != null &&
                            (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING;
                        if (canDownload)
                        {
                            if (audioCacheService.getStatus(item.uri) !=
                                CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11, itemPosition, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, itemPosition, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean downloading = audioCacheService != null &&
                        audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (downloading)
                    {
                        menu.add(13, itemPosition, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamStatus;
                    // Streaming is offered unless the item is streaming, downloading, downloaded
                    // or playing.
                    boolean canStream = audioCacheService != null &&
                        (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING &&
                        streamStatus != CacheItem.CacheState.DOWNLOADING &&
                        streamStatus != CacheItem.CacheState.DOWNLOADED &&
                        streamStatus != CacheItem.CacheState.PLAYING;
                    if (canStream)
                    {
                        menu.add(14, itemPosition, 0, R.string.audio_context_menu_stream);
                    }

                    boolean currentTrack = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemPosition);

                    if (currentTrack && audioService.isPlaying())
                    {
                        menu.add(16, itemPosition, 0, R.string.audio_context_menu_pause);
                    }

                    // Rewind appears for the current track when it is playing or paused and past
                    // position 0. For other tracks it appears when saved progress is above 0.
                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, itemPosition, 0, R.string.audio_context_menu_stop);
                        if (audioService != null &&
                            audioService.getPosition() > 0)
                        {
                            menu.add(18, itemPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, itemPosition, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean currentTrack = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemPosition);

                    // For stored or local items, the playlist's recorded state decides which
                    // controls appear, instead of queries to the service.
                    AudioService.PlaybackState state = playlist.state;
                    if (!currentTrack || state != AudioService.PlaybackState.Playing)
                    {
                        menu.add(15, itemPosition, 0, R.string.audio_context_menu_play);
                    }

                    if (currentTrack)
                    {
                        if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16, itemPosition, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, itemPosition, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null &&
                            audioService.getPosition() > 0)
                        {
                            menu.add(18, itemPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, itemPosition, 0, R.string.audio_context_menu_rewind);
                    }

                    if (item != null && audioCacheService.isStored(item.uri))
                    {
                        menu.add(19, itemPosition, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled)
            {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Negative indices are ignored. The episode screen is opened through an ActivityLauncher
     * handed to AdLoader.showInterstitial, after the list is set as the manager's current
     * playlist.
     */
    @Override
    public final void onItemClick(int itemIndex)
    {
        if (itemIndex < 0)
        {
            return;
        }
        Intent intent = new Intent(this, Podcast15577_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", itemIndex);
        Podcast15577_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String message = intent.getAction();
            if (!"com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(message))
            {
                "com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(message);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's list, keep the
     * current repeat and shuffle modes, sync it with the service and refresh the adapter.
     * NOT_LOADED starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.Podcast15577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced, so it compares against the previous list;
                // a service with no list counts as playing it.
                boolean playingList = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeFromAccess();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedList = Podcast15577_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(Podcast15577.this, playlist);

                    refreshAdapter();
                    // A loaded list is saved back at once; an expanded one is already saved by the
                    // manager because SAVE_AFTER_EXPANDING was set.
                    savePlaylist();

                    if (playingList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev5592.app509392.Podcast15577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Do a mandatory refresh here.
                expandPlaylist();
            }
            else if ("com.mivorio.dev5592.app509392.Podcast15577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingList = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeFromAccess();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedList = Podcast15577_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(Podcast15577.this, playlist);

                    refreshAdapter();

                    if (playingList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager had no list to hand over.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev5592.app509392.Podcast15577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev5592.app509392.Podcast15577.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName =
                    intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service is playing this list: state changes
     * redraw the rows, position changes move the seek bar and time label, and errors appear as
     * status text.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisList())
            {
                return;
            }
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is found lazily, and its maximum is reset to the track duration on
                // every position update.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null)
                {
                    int position =
                        intent.getIntExtra(
                            "com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    showCurrentTime(Podcast15577.this, TimeFormatter.format(position));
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
                String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts. Status changes redraw the rows, deletions of a listed item show
     * a toast, a load of either cache file reruns the status task, and errors are shown as toasts.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(
                    action))
            {
                String extra =
                    intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (extra != null &&
                    extra.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(extra);
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action))
            {
                String extra =
                    intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (extra != null &&
                    extra.length() > 0 && playlist != null)
                {
                    int itemIndex = playlist.indexOfUri(extra);
                    if (itemIndex != -1)
                    {
                        Toast.makeText(Podcast15577.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename =
                    intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                // Only this screen's two cache files trigger a new status pass and a redraw.
                if (filename != null &&
                    (filename.equals(CACHE_FILENAME) ||
                        filename.equals("Podcast15577_cache.dat")))
                {
                    startCacheStatusTask(Podcast15577.this);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage =
                    intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast15577.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheStatusTask
        extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Brings each playlist item's cache entry into line with the files on disk and the
         * player's state. doInBackground runs off the main thread; it reads audioService and
         * audioCacheService once at the start, but playlist can change while it runs. It returns
         * true when any entry changed, and only then does onPostExecute refresh the list.
         */
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            final AudioCacheService audioCacheService = Podcast15577.this.audioCacheService;
            final AudioService audioService = Podcast15577.this.audioService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null)
            {
                // Storage availability and the auto-download setting are read once per pass.
                final boolean useCache = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another list is playing, currentItem is an empty item and
                    // matchedCurrentItem only matters together with playingList, so no row is
                    // treated as current.
                    AudioItem currentItem = playingList ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String lookupKey = item.uri;
                            boolean matchedCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.isCached(lookupKey))
                            {
                                CacheItem trackSpec =
                                    audioCacheService.getCacheItem(lookupKey);
                                // A persistent entry loses that flag if its file is missing or
                                // storage is unavailable. A DOWNLOADED entry becomes persistent if
                                // its file exists, or is reset to NONE otherwise. Example:
                                // DOWNLOADED with no file becomes NONE.
                                if (trackSpec.persistent)
                                {
                                    if (!(useCache &&
                                        isCachedFile(Podcast15577.this, trackSpec.fileName)))
                                    {
                                        // The stored file is gone or the cache is disabled.
                                        audioCacheService.setPersistent(lookupKey, false);
                                        changed = true;
                                    }
                                }
                                else if (trackSpec.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (useCache &&
                                        isCachedFile(Podcast15577.this, trackSpec.fileName))
                                    {
                                        audioCacheService.setPersistent(lookupKey, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(lookupKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = trackSpec.state;
                                // With auto-download on, queued remote items that are not live
                                // streams start downloading.
                                if (autoDownload &&
                                    state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() &&
                                        !item.type.isLiveStream())
                                    {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playingList || !matchedCurrentItem))
                                {
                                    audioCacheService.setStatus(
                                        lookupKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When stopped, the loop continues
                            // and the entry is left unchanged.
                            if (playingList && matchedCurrentItem)
                            {
                                CacheItem.CacheState state;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }
                                audioCacheService.setStatus(lookupKey, state);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the stored-file states are checked.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String lookupKey = item.uri;
                            if (audioCacheService.isCached(lookupKey))
                            {
                                CacheItem trackSpec =
                                    audioCacheService.getCacheItem(lookupKey);
                                if (trackSpec.persistent)
                                {
                                    if (useCache &&
                                        isCachedFile(Podcast15577.this, trackSpec.fileName))
                                    {
                                        continue;
                                    }
                                    audioCacheService.setPersistent(lookupKey, false);
                                }
                                else
                                {
                                    if (trackSpec.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (useCache &&
                                        isCachedFile(Podcast15577.this, trackSpec.fileName))
                                    {
                                        audioCacheService.setPersistent(lookupKey, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(lookupKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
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

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // The rows are redrawn only when something changed, the task was not cancelled, and
            // the list view still exists.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
