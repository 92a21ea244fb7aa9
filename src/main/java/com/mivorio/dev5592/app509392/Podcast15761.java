/*
 * Shows a podcast playlist in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. onCreate either builds the playlist straight from
 * resource arrays or, for expandable playlists, asks the Podcast15761_PlaylistManager service to
 * load a saved JSON copy, expanding it instead when that load fails. The manager's answer arrives
 * through PlaylistManagerReceiver, which adopts the manager's current playlist, syncs it with the
 * audio service and redraws the list. onStart binds both services and registers four local
 * broadcast receivers; onStop undoes each of these and saves the playlist. Buttons, the options
 * menu and the per-track context menu become service intents, and ringtone requests pass through a
 * write-settings step and a storage permission step that share pendingRequestCode and
 * pendingItemIndex. Track details are fetched by background tasks and shown through two managed
 * dialogs, a progress dialog and an info dialog.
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

public class Podcast15761 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /////////////////////////////////////////////////////////////////////////////
    //
    // STATIC FIELDS
    //
    /////////////////////////////////////////////////////////////////////////////

    // dialog ids
    private static final int TRACK_INFO = 2;
    /**
     * The progress dialog id. onPrepareDialog for this id is where the lookup for
     * pendingTrackInfoItem is started, so showing this dialog is what triggers a fetch, while
     * TRACK_INFO only displays the result.
     */
    private static final int GETTING_TRACK_INFO = 3;

    /**
     * Static, so one value is shared by every instance of this activity. When false,
     * onCreateItemContextMenu leaves out the download and download-and-play entries but still
     * offers cancel, stream and rewind.
     */
    private static boolean cacheMenuEnabled = true;

    /**
     * Shared static helper that isParentReachable consults with the "material" key; being static,
     * it outlives any single instance of the activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /////////////////////////////////////////////////////////////////////////////
    //
    // INSTANCE FIELDS
    //
    /////////////////////////////////////////////////////////////////////////////

    //
    // general
    //

    int shareFallbackId = -1;

    /**
     * Last text passed to setStatusText. It is saved under "StatusText" and reapplied in onCreate,
     * so a playback error shown in the title view survives recreation.
     */
    private String statusText;
    /**
     * Kind of ringtone request in flight: 1 for ringtone, 2 for notification, 3 for alarm, or -1
     * for none. The same value is the request code given to requestPermissions, which is how
     * onRequestPermissionsResult maps a grant back to a ringtone type.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that the pending ringtone request applies to. It is kept alongside
     * pendingRequestCode across the permission dialogs and the settings screen, and is reset to -1
     * together with it.
     */
    private int pendingItemIndex = -1;

    /**
     * Reloaded from PodcastPreferences.getPlayMode in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by setRepeatMode, so quick repeated taps on the repeat control update
     * the text of one toast instead of creating a new one per tap.
     */
    private Toast toast = null;

    private int lastPositionMillis = -536870913;
    private int lastDurationMillis = -536870913;

    //
    // services
    //

    private boolean audioServiceBound = false;
    /**
     * Set as soon as onStart asks to bind, before the connection callback arrives, so a second
     * onStart in that window does not bind again. It is cleared together with audioServiceBound in
     * onStop.
     */
    private boolean audioServiceStarted = false;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy. Every use here checks
     * it for null, because clicks and broadcasts can arrive before the connection exists or after
     * destruction.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. While it is true,
     * onStart skips binding and instead reselects and reloads the cache files.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * The bound cache service. While it is null, download, download-and-play and delete fall back
     * to sending intents to AudioCacheService, and the context menu offers only share and track
     * info.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate. onStart registers all four receivers with it and onStop unregisters
     * them, so both sides must use this same instance.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The latest cache-state scan, or null. loadCacheState cancels any earlier scan before
     * starting a new one, and onPostExecute ignores cancelled scans, so only the newest scan can
     * redraw the list.
     */
    private LoadCacheStateTask loadCacheStateTask;

    private CacheSource cacheSource;

    //
    // menu
    //

    private boolean ringtoneMenuEnabled = false;
    /**
     * Checked before acting on context menu groups 1, 2 and 3, which are the ringtone,
     * notification and alarm requests in onContextItemSelected.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Gates the share entry, group 4, both when the context menu is built and when its selection
     * is handled.
     */
    private boolean shareMenuEnabled = true;

    //
    // ui elements
    //

    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that was made while refreshMenuItem did not exist
     * yet; onCreateOptionsMenu replays it once the item has been inflated. Saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be on screen; the dialog's OK button and its cancel
     * both clear it. It is saved so the dialog content is rebuilt after recreation, and while it
     * is true onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Content view inflated in onCreateDialog. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. onPrepareDialog restores it with a posted
     * scrollTo, and it is reset to 0 whenever new info has been fetched.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the TRACK_INFO dialog displays. A null or empty value hides that
     * section's heading, divider and text, except the title, where an empty value shows the
     * track_has_no_title text instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set when a lookup is requested, cleared when the
     * task reports back or fails, and saved as a parcelable so a recreated activity knows a lookup
     * was pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Current background lookup. It is cancelled from the progress dialog's cancel listener and
     * from onDestroy, and cleared when its callback runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved under the LastBad7Html key. isNewBadHtml compares an item's uri against it; when they
     * match, the stream lookup is skipped and the info is shown with an empty ShoutcastInfo.
     */
    volatile String lastBadHtml;

    /**
     * When true, the share item is pinned to the action bar with its icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionVisible = true;

    /**
     * Next visibility that blinkRunnable applies to the current time view.
     */
    private boolean timeVisible = false;

    //
    // playlist support
    //

    private boolean playlistIsExpandable;

    // this is the entire playlist
    private Playlist playlist;

    //
    // UI
    //

    private final Handler handler = new Handler();

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Display rotation recorded at the end of onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, or -1. Whichever of refreshList
     * and the audio service connection first has both a playlist and the service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * A request to play track 0 once. onCreate sets it to false, and refreshList and the service
     * connection clear it after acting on it.
     */
    private boolean pendingPlayFromStart;

    /**
     * Toolbar body colour reported by onToolbarSwatchReady; it keeps its previous value when the
     * swatch reports -1.
     */
    private int toolbarColor;

    //
    // Views
    //

    private TextView trackTitleView;
    /**
     * The seek bar and the time view are looked up by id on first use. onStop clears the seek bar
     * reference, so the next POSITION_CHANGED broadcast finds it again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * The track list. Its adapter is created on the first refreshList call and is null before
     * then, which is why every caller checks getAdapter() for null.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    //
    // runnables
    //

    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time view between visible and invisible, so the current time
            // blinks while the runnable keeps being reposted.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the time text from the service position, then reposts itself on the
     * seek bar with a 1000 ms delay while the service reports playing. The ticks therefore stop on
     * their own once playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 from getPosition means there is no position. The seek bar still receives
                    // -1, and the time text is reset to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    hasSeekBar();
                }
            }
        }
    };

    /////////////////////////////////////////////////////////////////////////////
    //
    // STATIC HELPERS
    //
    /////////////////////////////////////////////////////////////////////////////

    static PendingIntent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
        // Wraps the play intent for AudioService in a PendingIntent. Callers pass a fresh
        // RequestCodes.next() value, so intents that differ only in their extras are kept as
        // separate pending intents instead of being matched with earlier ones.
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent with the track index and player type 2, the playlist id when there is
     * a playlist, the manager's key prefix, and the title when it is non-empty. It also carries a
     * pending intent, under its own fresh request code, that starts the playlist manager's load of
     * Podcast15761_playlist.json.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title) {
        Intent playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", Podcast15761_PlaylistManager.getKeyPrefix());

        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", title);
        }

        Intent loadPlaylistIntent = Podcast15761_PlaylistManager.createLoadIntent(context, "Podcast15761_playlist.json");
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);
        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

        return playIntent;
    }

    /**
     * Builds the "listening to" share text for one item. With a title, whichever of artist, album
     * and date are present are added in brackets: title "Ep 4", artist "Ann" and album "Live" give
     * "Ep 4 (Ann, Live) " followed by the item uri. Without a title only the uri is used. The
     * result is always passed through the listening_to format string.
     */
    private String buildShareText(final AudioItem item) {
        String shareText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // A comma goes only before parts after the first one present. With only album and
                // date the brackets read "(Live, " plus the date, and with only a date they hold
                // just the formatted date.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            // The date string is parsed by DateParser and shown in the locale's
                            // abbreviated date form through DateUtils.
                            Date publishDate = DateParser.parse(year);

                            title += ", " + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            Date publishDate = DateParser.parse(year);

                            title += ", " + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date publishDate = DateParser.parse(year);

                        title += DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                shareText = ((title.length() > 0) ? (title + " ") : title) + item.uri;
            } else {
                // Without a title, the share text is just the uri, and it stays empty when the uri
                // is empty too.
                String filename = item.uri;

                if (filename != null && filename.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    // MIVORIO ACTIVITY METHODS
    //
    /////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15761_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
        // -1 means no body colour was found, so the previous toolbarColor is kept.
        if (bodyColor != -1) {
            toolbarColor = bodyColor;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * After the base class step, loads the banner ad into contentAdLayout, the same container that
     * onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    // ACTIVITY METHODS
    //
    /////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player controls by view id. Play, pause and stop become intents to the bound
     * service and do nothing before it is bound.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int resId = v.getId();

            if (resId == R.id.play) {
                // The activity's playlist is handed to the service before PLAY is sent, so the
                // index in the intent refers to this list. Without a playlist, index 0 is sent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast15761");
                }
            } else if (resId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (resId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (resId == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service.
                // Otherwise only the local current index moves, and the list is redrawn to show
                // the change.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. The new mode reaches the service only if
                // it holds this playlist, and without a playlist only the toast appears.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;

                    if (isPlayingPlaylist()) {
                        audioService.setPlaylist(playlist);
                    }
                }

                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else if (resId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or a
                // null mode counts as OFF, so the first tap then sets ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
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

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);

        //
        // get LocalBroadcastManager
        //

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15761_activity_title);

        //
        // load the RecyclerView
        //

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows never change the RecyclerView's own size, which lets it skip resizing itself
        // when the adapter content changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //
        // Handle saved state and extras
        //

        if (shareFallbackId == -1) {
            // -1 means the id is not yet resolved; the app name resource id is then used for the
            // share fallback text.
            shareFallbackId = AppUtils.getAppNameResId(this);
        }

        // Set when the restored state shows or is fetching track info. It then forces a maximum
        // age of 0 for the playlist load below.
        boolean pendingTrackInfoRefresh = false;

        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            pendingTrackInfoRefresh = showingTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                pendingTrackInfoRefresh = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");

            // Reapplies the saved status text to the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistIsExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        //
        // check for a track to play automatically
        //

        Intent intent = getIntent();

        // Read only on a fresh launch. After recreation the state is non-null and the extra is
        // ignored, so a rotation does not start the track again.
        if (intent != null && state == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlayFromStart = false;

        //
        // load the playlist
        //

        if (Podcast15761_PlaylistManager.isLoading(this)) {
            if (state == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast15761_track_types, R.array.Podcast15761_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // show the progress indicator while the playlist is being expanded
            if (Podcast15761_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            long maxAge;

            // Expandable playlists are loaded from the saved JSON file through the manager
            // service; all other playlists are built right here from the resource arrays.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast15761_track_types, R.array.Podcast15761_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                // A one-day maximum age normally, and 0 when the track info dialog is showing or a
                // lookup is pending.
                if (!showingTrackInfo && !pendingTrackInfoRefresh) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                //
                // build the playlist from the resources
                //

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds its playlist with this same id, type, modes and detail
                // activity class name.
                builder.id = "Podcast15761/podcast_playlist_23";
                builder = builder.addTracks(this,
                        R.array.Podcast15761_track_files,
                        R.array.Podcast15761_track_titles,
                        R.array.Podcast15761_track_descriptions,
                        R.array.Podcast15761_track_types);

                // MANUAL type with the current shuffle mode and repeat OFF; tapping an item opens
                // Podcast15761_Episode.
                builder.type = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15761_Episode";
                playlist = builder.build();

                //
                // display the playlist
                //

                refreshList();
            }
        }

        //
        // set default volume to music volume
        //

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // create the ad
        //

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // A managed dialog is created here once per id and reused until removeDialog discards it;
        // onPrepareDialog fills it on every showDialog.
        Dialog dialog;

        switch (id) {
            case TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(Podcast15761.this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(Podcast15761.this);
                trackInfoBuilder = trackInfoBuilder.setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both ways of dismissing the dialog clear showingTrackInfo, so the
                            // dialog is not restored after a recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = trackInfoBuilder.create();
                break;

            case GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Podcast15761.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling stops the lookup and forgets the item, and removeDialog
                        // discards the managed dialog so the next request builds a new one. When
                        // no task is running, the listener does nothing further.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflates podcast_list_options_menu, then pins or removes the share item and keeps or
        // removes the refresh item.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionVisible) {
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

        // The refresh item is kept in refreshMenuItem so showRefreshAction can expand its action
        // view, and a progress request made before inflation is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and the menu to MivorioActivity's three-argument onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Items built in onCreateItemContextMenu carry the track index as item id and the action
        // as group id; for example group 12 with id 3 downloads track 3.
        int trackIndex = item.getItemId();

        // -1 is treated as no track and left to the base class.
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // From API 23 on, the write-settings grant is needed first. Without it the
                        // settings screen is opened, and onActivityResult then resumes with
                        // requestRingtonePermission.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }

                    break;

                // Shares the chosen track's text. A missing playlist or item shows a toast and
                // opens no share sheet.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(trackIndex);

                            if (item1 != null) {
                                String shareText = buildShareText(item1);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, shareFallbackId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; onPrepareDialog for
                // GETTING_TRACK_INFO starts the actual lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);

                        if (item1 != null) {
                            pendingTrackInfoItem = item1;
                            showDialog(GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        // Only remote tracks that are not live streams can be downloaded.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();

                            // The pending play intent for this track and playlist is handed to the
                            // cache service with the autoplay flag, either directly or inside a
                            // DOWNLOAD intent when the service is not bound.
                            PendingIntent autoplayIntent = buildPlayIntent(Podcast15761.this, playlist, trackIndex, audioItem.title, requestCode);

                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    Podcast15761.this.startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast15761");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Same checks as download-and-play, but with AUTOPLAY false and no play intent
                // attached.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false);
                            } else {
                                Intent playIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, Podcast15761.this.getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                                playIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                                startService(playIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Stream and play both go through playTrack, which resumes from saved progress
                // when the cache service has one.
                case 14:
                case 15:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast15761");
                    break;

                // Pause and stop act only when the service holds this playlist and the chosen
                // track is its current one; the service is activated before the intent is sent.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                            if (isPlaylistPlaying && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast15761.this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;

                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                            if (isPlaylistPlaying && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast15761.this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;

                // For the current track of the playlist in the service, the player seeks to 0 and
                // the saved progress is cleared. For other tracks only the saved progress is
                // cleared, which needs the bound cache service. The list is redrawn only when
                // something was reset.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean positionReset = false;

                            // rewinding the current track also rewinds the player
                            if (isPlaylistPlaying && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }

                                positionReset = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                    positionReset = true;
                                }
                            }

                            if (positionReset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Deletes the cached file, either directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent playIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                                startService(playIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups go to the base class, while every handled group returns true,
                // even when its action found nothing to do.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // The result code is not used; canWriteSettings is checked directly. If access was granted
        // and a request is pending, the flow continues to the storage permission; otherwise the
        // pending request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                        requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDestroy() {
        // Cancels the info lookup and drops references, so late callbacks find nothing pending.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        // Most items set handled. shuffle_mode_off and shuffle_mode_on leave it false, so the base
        // class also receives them.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    if (audioService != null) {
                        // Opens the episode screen for the current index only when the service
                        // holds this playlist and it has a current track; otherwise a toast says
                        // there is no current track.
                        boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        int currentTrack = playlist.getCurrentIndex();

                        if (playlistIsPlaying && currentTrack != -1) {
                            Intent intent = new Intent(Podcast15761.this, Podcast15761_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", currentTrack);
                            // The playlist is published through
                            // Podcast15761_PlaylistManager.setCurrentPlaylist before the episode
                            // activity starts.
                            Podcast15761_PlaylistManager.setCurrentPlaylist(playlist);
                            startActivity(intent);
                            handled = true;
                        }
                    }
                }

                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first, because the list is rebuilt when the
                // expanded playlist arrives.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast15761");

                handled = true;
                break;

            case R.id.share:
                String shareText = "";

                // With a track in the service, the text is its now-playing text, unless that
                // equals the no_track text, plus the current item's uri. Otherwise the playlist's
                // current item is described by buildShareText, and empty text falls back to the
                // app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(Podcast15761.this, shareFallbackId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast15761.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The repeat items call setRepeatMode without a message, so no toast appears, and they
            // do nothing without a playlist.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // The shuffle items change only the local playlist's mode; unlike the shuffle
            // indicator, they do not hand the playlist to the service.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                break;
            }

            // Opens PodcastPreferences; onStart reads the play mode again when the user comes
            // back.
            case R.id.preferences:
                Intent intent = new Intent(Podcast15761.this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Shows goto_current_track under the same condition its handler checks. The
        // supportInvalidateOptionsMenu calls in the service connection and the playlist receiver
        // make this run again when that condition can change.
        MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);

        if (gotoCurrentTrackMenuItem != null) {
            boolean visible = false;

            if (playlist != null && audioService != null) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                visible = (playlistIsPlaying && currentTrack != -1);
            }

            gotoCurrentTrackMenuItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and playlist state on every pause, so they survive leaving the
        // screen.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs on every showDialog, so each display rebuilds its content from the current fields.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO:
                // Nothing is filled unless showingTrackInfo is set and the view has already been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    // title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // artist
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    // Each section (artist, album, year, stream info, description) has a heading,
                    // a divider and a text view. All three are shown together when the value is
                    // non-empty and are all set to GONE otherwise.
                    View lineView = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // album
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // year
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // description
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // scroll to the last position description
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text just set has gone
                                // through layout, restoring the offset saved in trackInfoScrollY.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GETTING_TRACK_INFO:
                // The pending item is read once; a null item only removes the progress dialog.
                final AudioItem item = pendingTrackInfoItem;

                if (item != null) {
                    // For live streams, StreamInfoTask fetches the stream page unless the uri
                    // equals lastBadHtml, and its result goes through showTrackInfo. The break
                    // skips the file lookup below.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;

                            StreamInfoTask.DownloadCallback streamInfoListener = new StreamInfoTask.DownloadCallback() {
                                @Override
                                public void onDownloaded(final ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(item, shoutcastInfo);
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // the stream page is known to be bad, show the track info without stream details
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                        break;
                    }

                    pendingTrackInfoItem = item;

                    // Copies artist, album and year from the result, turning null values or a null
                    // result into empty strings. It then swaps the progress dialog for TRACK_INFO
                    // on the main thread, using the item's own title and description.
                    TrackInfoListener trackInfoTaskListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            final String artist = trackInfo != null ? trackInfo.artist : null;
                            final String album = trackInfo != null ? trackInfo.album : null;
                            final String year = trackInfo != null ? trackInfo.year : null;
                            pendingTrackInfoItem = null;
                            trackInfoTask = null;

                            // The Handler was created with the activity on the main thread, so
                            // posting to it runs the dialog work there, whichever thread delivers
                            // the callback.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO);

                                        trackInfoTitle = item.title;
                                        trackInfoArtist = (artist != null) ? artist : "";
                                        trackInfoAlbum = (album != null) ? album : "";
                                        trackInfoYear = (year != null) ? year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset items are read through an AssetFileDescriptor; all others are looked
                    // up by uri through RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The playlist folder prefixes the asset name: folder "audio" and uri
                            // "a.mp3" give "audio/a.mp3". An empty or missing folder uses the uri
                            // alone.
                            String assetName = (folder != null && !"".equals(folder)) ? (folder + "/" + uri) : uri;

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // info dialog shows whatever the trackInfo fields already hold.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO);
                                        showDialog(TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoTaskListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone kinds passed to requestPermissions, and a grant applies
        // that kind to pendingItemIndex. Denials, empty results and other codes set nothing here.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending state is cleared after every result, so a denied request cannot be resumed
        // later.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, coming back to the activity refreshes from the manager. An
        // EXPANDED status starts a new expansion, SAVED starts a load with a one-day maximum age,
        // and any other status does nothing.
        if (playlistIsExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast15761_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here are the ones onCreate reads back. The scroll offset is taken from
        // the live dialog only while it is showing; otherwise "TrackInfoScrollY" is absent and
        // onCreate falls back to 0.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving one.
        if (playlistIsExpandable && !Podcast15761_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The scan is cancelled before the services are released, since it reads both of them.
        if (loadCacheStateTask != null) {
            loadCacheStateTask.cancel(true);
            loadCacheStateTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        // detach the adapter from the cache service
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The adapter is detached from the cache service before that service is unbound, so it no
        // longer reads from it.
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }

        // Asks AudioCacheService to save its cache, passing the bound instance, which is null when
        // not bound, before the binding is released.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered and nulled, so that onStart registers a fresh one next
        // time.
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

        // View references are dropped; setStatusText and the POSITION_CHANGED handler look them up
        // again when needed.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears any deferred request to show it.
        hideRefreshAction();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound, with BIND_AUTO_CREATE, using the START action and
        // player type 2; it is not started here.
        if (!audioServiceBound) {
            if (!audioServiceStarted) {
                audioServiceStarted = true;
                Intent startServiceIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);
                startServiceIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheServiceBound) {
            if (!cacheServiceStarted) {
                cacheServiceStarted = true;
                // The cache service is started as well as bound, with BIND_IMPORTANT, so unbinding
                // in onStop does not by itself end it.
                Intent playIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                startService(playIntent);
                bindService(playIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        } else {
            // When the service is already bound, the cache files are selected and loaded again,
            // just as the connection callback does.
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadCache("Podcast15761_cache.dat");
            }
        }

        // Each receiver is registered only while its field is null, matching onStop's
        // unregistering, so one instance of each is registered per start.
        if (audioCacheServiceReceiver == null) {
            // The cache receiver listens for DOWNLOADED, STATUS_CHANGE, ALREADY_IN_CACHE, DELETED,
            // LOADED, CANCELLED and ERROR.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    // ADAPTER CALLBACKS
    //
    /////////////////////////////////////////////////////////////////////////////

    // called when the user clicks on a track

    @Override
    public void onItemClick(final int itemIndex) {
        // A negative index, such as RecyclerView's NO_POSITION value of -1, is ignored.
        if (itemIndex < 0) {
            return;
        }

        // Opens the episode screen with CLEAR_TOP and the index. The playlist is published through
        // setCurrentPlaylist, and the intent goes to AdLoader.showInterstitial wrapped in an
        // ActivityLauncher rather than being started directly.
        Intent intent = new Intent(Podcast15761.this, Podcast15761_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", itemIndex);
        Podcast15761_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex) {
        // An invalid index or a missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without the bound cache service, only the share and track info entries are offered.
            if (audioCacheService != null) {
                // Starts as true and is cleared below unless the service holds this playlist and
                // the track is its current one.
                boolean isCurrentItem = true;

                // Remote tracks that are not live streams and not yet stored get the download
                // entries. Local, live and stored tracks get the play entries in the else branch.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLiveStream() && !audioCacheService.isStored(audioItem.uri)) {
                    // only show the menu option for download if actually cacheable
                    if (cacheMenuEnabled) {
                        String uri = audioItem.uri;

                        // download is only possible if the track isn't queued, downloading, downloaded or playing
                        boolean canDownload = false;

                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getStatus(uri);

                            // Download is offered only when the track is not queued, downloading,
                            // downloaded or playing; download-and-play is also withheld while it
                            // is streaming.
                            canDownload = !((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING) || (state == CacheItem.CacheState.DOWNLOADED) || (state == CacheItem.CacheState.PLAYING));
                        }

                        if (canDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = audioItem.uri;
                    // Cancel is offered only while the track is downloading.
                    boolean cancellingAvailable = (audioCacheService != null) && (audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);

                    if (cancellingAvailable) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String uri2 = audioItem.uri;
                    boolean canStream = false;

                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(uri2);
                        // Stream is offered unless the track is streaming, downloading, downloaded
                        // or playing.
                        canStream = !((state == CacheItem.CacheState.STREAMING) || (state == CacheItem.CacheState.DOWNLOADING) || (state == CacheItem.CacheState.DOWNLOADED) || (state == CacheItem.CacheState.PLAYING));
                    }

                    if (canStream) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(trackIndex)) {
                        isCurrentItem = false;
                    }

                    if (isCurrentItem && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    // For the current track, stop is offered while playing or paused, and rewind
                    // when the service position is above 0. For other tracks, rewind depends on
                    // progress saved in the cache.
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(trackIndex)) {
                        isCurrentItem = false;
                    }

                    // In this branch play, pause and stop follow the playlist's state rather than
                    // the service. Play is shown unless this is the current track and it is
                    // playing, pause while playing or preparing, and stop unless it is stopped.
                    AudioService.PlaybackState playbackState = playlist.state;

                    if (!isCurrentItem || (playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentItem) {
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

                    // Delete is offered only for files the cache service has stored.
                    if (audioItem != null && audioCacheService.isStored(audioItem.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share, when enabled, and track info are added for every valid track, with or without
            // the cache service.
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    // PRIVATE METHODS
    //
    /////////////////////////////////////////////////////////////////////////////

    private void requestRingtonePermission(final int requestCode, final int itemIndex) {
        // The pending fields are set first, so every branch and callback below can read or clear
        // them.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission again
                String message = getString(R.string.file_save_permission_request);

                // When the system advises a rationale, a dialog explains the request first. OK
                // requests the permission with pendingRequestCode, while Cancel, Back or any other
                // button drops the request.
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast15761.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // The permission is already held, so the ringtone is set at once and the pending
            // request is cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        // The pending fields outlast the settings screen; onActivityResult picks them up when it
        // returns.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The system settings screen for this app's package is opened for a result
                        // with request code 50.
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Podcast15761.this);
        // One click listener serves both buttons and tells them apart by its which argument; the
        // cancel listener covers Back and taps outside the dialog.
        builder = builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    private void setStatusText(final String text) {
        // Stores the text for state saving and shows it in the track title view, which is looked
        // up on first use and again after onStop or playTrack clear the reference.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void loadPlaylist(final long maxAge) {
        // Asks the playlist manager service to load Podcast15761_playlist.json with the given
        // maximum age. PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, the latter by expanding the playlist.
        Intent playIntent = new Intent("com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.action.LOAD", null, Podcast15761.this, Podcast15761_PlaylistManager.class);
        playIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15761_playlist.json");
        playIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playIntent);
    }

    private void playTrack(final int trackIndex) {
        // The local current index moves even when playback cannot be started.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so nothing plays before refreshList has created it or
        // before the service is bound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast15761.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);

            // Progress saved in the cache becomes the SEEK_TO extra when it is 0 or more: saved
            // 90000 sends SEEK_TO 90000. A negative value leaves the extra out.
            if (audioCacheService != null) {
                int offset = audioCacheService.getProgress(audioItem.uri);

                if (offset >= 0) {
                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", offset);
                }
            }

            startService(playIntent);

            // force the title view to be looked up again
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind it.
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the four resource arrays and save it to
        // Podcast15761_playlist.json afterwards. A playlist with the list's id, type, modes and
        // detail activity, built without addTracks, is published as the current playlist before
        // the EXPAND intent starts.
        Intent expandIntent = new Intent("com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast15761_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast15761.this);
        builder.id = "Podcast15761/podcast_playlist_23";

        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15761_Episode";
        Podcast15761_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15761_track_files);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15761_track_titles);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15761_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15761_track_types);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15761_playlist.json");
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows progress on the refresh item; the PLAYLIST_EXPANDED and ERROR_EXPANDING broadcasts
        // and onStop hide it again.
        showRefreshAction();
    }

    private void showRefreshAction() {
        // Expands the refresh item's action view if it exists; otherwise records the request for
        // onCreateOptionsMenu to replay.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void refreshList() {
        // The first call that finds no adapter creates a PlaylistAdapter with the
        // podcast_list_row_podcast15761 layout; later calls swap in the current playlist and, if
        // bound, the cache service.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                R.layout.podcast_list_row_podcast15761));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        // The scroll position is restored after the adapter is set, so the saved index refers to
        // the new rows.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            //
            // AutoPlay the selected track
            //

            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                // An automatic start happens only when the service is stopped, or paused on
                // another playlist, so it never interrupts playback of this list.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }

                // autoPlayTrack is dropped even when playback was not started.
                autoPlayTrack = -1;
            } else if (pendingPlayFromStart) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
            }

            // Cleared only when both the playlist and the service exist; otherwise the service
            // connection can still act on it.
            pendingPlayFromStart = false;
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        // Applies the mode to the service and the playlist, stores it, and shows the message in
        // the shared toast only when it is non-empty.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // save the repeat setting
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", Context.MODE_PRIVATE);

        // The mode is stored as the enum constant name, for example "ONE_TRACK", under REPEAT_MODE
        // in the "com.mivorio.dev5592.app509392.SoundBoardActivity" preferences. commit writes
        // synchronously.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if ((toastMessage != null) && (toastMessage.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // The default of 0 scrolls to the top when nothing was saved.
            int selIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(selIndex);
            }
        }
    }

    private boolean isNewBadHtml(final String html) {
        // True only for a non-null value that differs from lastBadHtml. With lastBadHtml equal to
        // uri X, isNewBadHtml(X) is false, and isNewBadHtml(null) is false as well.
        return (html != null) && !html.equals(lastBadHtml);
    }

    private boolean fileExists(final String path) {
        // The field is copied into a local, so the null check and the use see the same instance.
        // The path is resolved through the cache service's getFilePath; the result is false when
        // it is not bound or the path is empty.
        final AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // Shows the track info for a live stream. The pending state is cleared at once, and the
        // dialog work is posted to the main thread.
        pendingTrackInfoItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO);

                    // With stream info, the current song is added to the title after a blank line,
                    // so "Radio" and song "Tune" become "Radio", an empty line, then "Tune". A
                    // non-zero status shows metadata_status_online and zero shows offline,
                    // followed by lines for listeners, peak, maximum and bitrate.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String LINE_SEP = System.getProperty("line.separator");

                        String title;

                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            title = audioItem.title + LINE_SEP + LINE_SEP + shoutcastInfo.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }

                        trackInfoTitle = title;
                        trackInfoShoutcast = getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += LINE_SEP + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        trackInfoShoutcast += LINE_SEP + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        trackInfoShoutcast += LINE_SEP + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        trackInfoShoutcast += LINE_SEP + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, which hides those sections in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    // adopts the service's playlist state for the given playlist and hands it to the service
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();

                // Callers have just set the playlist field to newPlaylist. When the service's list
                // does not match it and is a different playlist, this returns without handing
                // anything over; for the same playlist, the service's current track is carried
                // into the new list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it still points to the item the
                    // service is playing. Otherwise that item is searched for in the new list,
                    // first as an item and then by uri, giving -1 when it is absent.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An invalid index leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied whenever the service has a playlist, whether or not
                // it matched.
                newPlaylist.state = audioService.getState();
            }

            // Also reached when the service has no playlist yet, which hands over the new list
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void setAsRingtone(final int itemIndex, final int ringtoneType) {
        // Checks, in order, for mounted external storage, a playlist, a valid item, a non-live
        // item, and a phone when the type is a ringtone, with a toast for each failure. Only then
        // does it pass the item, the playlist folder and the type to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if ((!isPhoneAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        int resourceId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            // Only the three RingtoneManager types are accepted; any other value throws
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    private static String getEventName() {
        // Returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    private static boolean isAutoPlayOnLoad() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, returned when no row is fully visible, is
            // stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    // save the playlist state too

                    if (playlist != null) {
                        // The playlist state name and current index go into the same commit, under
                        // "playerState" and "currentTrack".
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.action.SAVE", null, Podcast15761.this, Podcast15761_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15761_playlist.json");
        // The playlist is published through setCurrentPlaylist before the SAVE intent with the
        // file name is started.
        Podcast15761_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingPlaylist() {
        // True when the bound service holds a playlist that isSamePlaylist matches, whether it is
        // playing, paused or stopped.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            // The mode comes from the activity's playlist, otherwise from the service, otherwise
            // SEQUENTIAL.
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

    static void loadCacheState(final Podcast15761 activity) {
        // Each call cancels the earlier scan, starts a new one and keeps only the latest one in
        // loadCacheStateTask, which onStop cancels.
        if (activity.loadCacheStateTask != null) {
            // Each call cancels any running scan before creating and executing a new one.
            activity.loadCacheStateTask.cancel(true);
        }
        activity.loadCacheStateTask = activity.new LoadCacheStateTask();

        if (activity.loadCacheStateTask != null) {
            activity.loadCacheStateTask.execute();
        }
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; PHONE_TYPE_NONE, as on a device without
        // telephony, does not.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only storage is rejected.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    // ServiceConnections
    //
    /////////////////////////////////////////////////////////////////////////////

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is unwrapped from the ServiceBinder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            hasSeekBar();

            //
            // use the Service version of the Playlist if it is available and set for
            // this activity too
            //

            if (playlist != null && (audioService != null)) {
                // If the service already holds a non-empty list for this playlist, the activity
                // adopts the service's instance and switches the adapter to it, so both share one
                // object. A service with no tracks receives the activity's playlist instead, and a
                // non-empty list for another playlist is left alone.
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 2;

                        audioService.setActive(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    audioService.setActive(isCacheEnabled());
                }

                isCacheEnabled();

                //
                // get the state of the cached items
                //

                loadCacheState(Podcast15761.this);

                //
                // play the requested track, or the first one if playback from the start is pending
                //

                if (autoPlayTrack >= 0) {
                    // autoPlayTrack takes priority over pendingPlayFromStart, and each is cleared
                    // once acted on.
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;

                    pendingPlayFromStart = false;
                } else {
                    if (pendingPlayFromStart) {
                        playTrack(0);
                        pendingPlayFromStart = false;
                    }
                }
            }

            // Makes onPrepareOptionsMenu run again, so goto_current_track reflects the newly bound
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // audio_cache.dat is selected and then Podcast15761_cache.dat is loaded; the LOADED
            // broadcast for either name triggers another scan.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast15761_cache.dat");
            isCacheEnabled();

            // The service is marked active when it holds this playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // The adapter gets the cache service as its cache source so rows can show cache state,
            // and a scan then brings that state up to date.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            //
            // get the state of the cached items
            //

            loadCacheState(Podcast15761.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter is detached from the lost service.
            cacheServiceBound = false;
            cacheSource = null;
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };

    /////////////////////////////////////////////////////////////////////////////
    //
    // RECEIVERS
    //
    /////////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * STATUS_CHANGE redraws the list, DELETED shows a toast only for a uri in this playlist,
         * LOADED for either cache file rescans and redraws, and ERROR shows any non-empty message.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int playlistIndex = playlist.indexOfUri(uri);

                        if (playlistIndex != -1) {
                            Toast.makeText(Podcast15761.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");

                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast15761_cache.dat"))) {
                    Podcast15761.loadCacheState(Podcast15761.this);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast15761.this, message,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles playback broadcasts only while the service holds this playlist; broadcasts for other
     * playlists return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            boolean targeted = isPlayingPlaylist();

            if (!targeted) {
                return;
            }

            // A state change only redraws the rows, which read the state themselves.
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                // The maximum is reset from the service duration on every position update, and the
                // position comes from SEEK_POSITION, 0 when absent.
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                } else {
                    hasSeekBar();
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
            } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                // Errors from the service are shown as status text, which also survives
                // recreation.
                String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");

                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: it counts as playing when the service has no playlist
                // or holds the same one as the old playlist.
                boolean playlistIsPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The repeat mode comes from the stored setting. The shuffle mode is read before
                // the playlist is replaced, so it comes from the old playlist when there is one.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's current playlist is the loaded result; when it is null, nothing
                // here changes.
                Playlist replacementPlaylist = Podcast15761_PlaylistManager.getCurrentPlaylist();

                if (replacementPlaylist != null) {
                    // The loaded list gets the repeat mode saved under REPEAT_MODE and the current
                    // shuffle mode, not the values stored with it.
                    playlist = replacementPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshList();
                    // Saved again, so the file carries the modes adopted above.
                    savePlaylist();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isAutoPlayOnLoad();
                    hasSeekBar();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved copy could be loaded, the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED without the extra save, since the expand
                // request already asked the manager to save. The progress is hidden even when no
                // playlist arrived.
                boolean playlistIsPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist replacementPlaylist = Podcast15761_PlaylistManager.getCurrentPlaylist();

                if (replacementPlaylist != null) {
                    playlist = replacementPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshList();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.Podcast15761.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    // Only ERROR_EXPANDING hides the progress; other error statuses leave the menu
                    // as it is.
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

    /////////////////////////////////////////////////////////////////////////////
    //
    // LoadCacheStateTask
    //
    /////////////////////////////////////////////////////////////////////////////

    final class LoadCacheStateTask extends AsyncTask {

        @Override
        protected Object doInBackground(final Object[] parameters) {
            // Scans the cache state of every playlist track on a background thread and returns
            // whether anything changed.
            boolean changed = false;
            // Both services are copied into locals once, so the scan keeps the same instances even
            // if the fields change on the main thread.
            final AudioCacheService audioCacheService = Podcast15761.this.audioCacheService;
            final AudioService audioService = Podcast15761.this.audioService;

            if ((playlist != null) && (audioCacheService != null)) {
                // When storage is unavailable, every file counts as missing. The value from
                // isAutoDownloadEnabled decides whether queued downloads are restarted.
                boolean mediaStoreAvailable = StorageUtils.isStorageAvailable();
                boolean externalStorageAvailable = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The service's current item is used only when this list is in the service;
                    // otherwise isSameAs compares items against AudioItem.empty().
                    AudioItem playingTrack = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    // isCancelled is checked for each item, so cancel(true) stops the scan early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingTrack = audioItem.isSameAs(playingTrack);

                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                // Persistent entries lose persistence when their file is missing.
                                // Non-persistent DOWNLOADED entries become persistent when the
                                // file exists, or fall back to NONE otherwise.
                                if (cacheItem.persistent) {
                                    // mark the file unavailable if it no longer exists
                                    boolean exists = mediaStoreAvailable && fileExists(cacheItem.fileName);

                                    if (!exists) {
                                        audioCacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // if the media doesn't exist, reset the cache state (only if the status is DOWNLOADED)
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = mediaStoreAvailable && fileExists(cacheItem.fileName);

                                        if (exists) {
                                            audioCacheService.setPersistent(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // Queued remote tracks that are not live restart their download
                                // when auto download is on. PLAYING or STREAMING marks on any
                                // track other than the playing one become STOPPED.
                                CacheItem.CacheState state = cacheItem.state;

                                if (externalStorageAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            audioCacheService.startDownload(audioItem.uri, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsPlaying || !isPlayingTrack) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The playing track's cache state is then set from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. For a
                            // three-track list whose second track is streaming, that track is
                            // marked STREAMING, changed becomes true and the list is redrawn.
                            if (playlistIsPlaying && isPlayingTrack) {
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
                    // Without the audio service, only the file checks run.
                    int count = playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                if (cacheItem.persistent) {
                                    // mark the file unavailable if it no longer exists
                                    boolean exists = mediaStoreAvailable && fileExists(cacheItem.fileName);

                                    if (!exists) {
                                        audioCacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // if the media doesn't exist, reset the cache state (only if the status is DOWNLOADED)
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = mediaStoreAvailable && fileExists(cacheItem.fileName);

                                        if (exists) {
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
                }
            }

            // Returned boxed as a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            // A cancelled scan's result is ignored, and the list is redrawn only when something
            // changed.
            if (!isCancelled()) {
                boolean changed = (Boolean) result;

                if (changed && recyclerView != null) {
                    // refresh the adapter so that the items show the current state of the cache
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
