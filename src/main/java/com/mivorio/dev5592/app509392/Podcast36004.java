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

/**
 * Receives row clicks and row context-menu requests from PlaylistAdapter, and clicks from the
 * transport buttons and the shuffle and repeat indicators, which onClick tells apart by view id.
 */
public class Podcast36004 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker object is shared by every instance of this class; isParentReachable
     * asks it with the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Starts at -1 as a not-yet-set marker; onCreate fills it from AppUtils.getAppNameResId only
     * while it is still -1, and the value is later handed to AppUtils.getAppName when share text
     * has to fall back to the app name.
     */
    int themeColor = -1;
    /**
     * Written only by onToolbarSwatchReady, which ignores a color of -1 so an earlier real color
     * is kept.
     */
    private int toolbarColor;

    /**************************************************************************
     * Private static final values
     */
    private static final String TRACK_INDEX_EXTRA = "TRACK_INDEX";

    /**
     * Intent extra naming a track to start automatically; onCreate reads it only on a fresh
     * launch, defaulting to -1 for none, and whichever of onServiceConnected or refreshAdapter
     * first sees both playlist and service consumes it.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Values 1 to 3 play three roles at once: they are stored in pendingRequestType, passed as the
     * request code to ActivityCompat.requestPermissions, and used as the switch keys in
     * onRequestPermissionsResult, so the three must stay distinct.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it before resuming the stored ringtone request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Keys under which onSaveInstanceState stores the track-info dialog state and onCreate reads
     * it back; a key changed on one side only breaks restoring the dialog after recreation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_7HTML = "LastBad7Html";
    /**
     * Ids for the Activity managed-dialog calls: showDialog builds each dialog once through
     * onCreateDialog and runs onPrepareDialog on every show, while removeDialog discards it so the
     * next show builds it again.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle keys for the refresh-progress flag, the refresh-menu flag, the expandable flag and
     * the status line, all written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    // Action to set ringtone, notification, or alarm sound from context menu
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType, remembers which ringtone type (1 to 3) and which playlist
     * position wait on a permission dialog or the write-settings screen; -1 in both means nothing
     * is pending, and the permission result, the dialog buttons, a dialog cancel and a refused
     * settings screen all put both back to -1.
     */
    private int pendingRequestCode = -1;

    /**
     * Static switch for the download and download-and-play items in the row context menu; the
     * cancel, stream and rewind items are added whatever its value.
     */
    private static boolean showDownloadItems = true;

    /**************************************************************************
     * Private member values
     */
    private Playlist playlist;
    private CacheSource selectedItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Contents of the track-info dialog are kept as fields rather than only in the views, so they
     * survive activity recreation through the saved Bundle; setTrackInfo and the task callbacks
     * write them and onPrepareDialog copies them into the views.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's description; reset to 0 for each newly fetched track,
     * captured from the live ScrollView in onSaveInstanceState and reapplied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. Set by the track-info context item before the
     * progress dialog is shown, read by onPrepareDialog to pick the task, cleared when a result or
     * a cancel arrives, and parcelled into the Bundle so a recreated activity treats track info as
     * pending.
     */
    AudioItem pendingTrack;
    /**
     * Task fetching the pending track's details; kept so the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Restored from and saved to the Bundle; isNewBadHtml treats a uri as new only when it differs
     * from this value, and that decides whether a live stream's details are fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog for the track-info dialog; onPrepareDialog and
     * onSaveInstanceState look up its children, so it stays null until that dialog has been
     * created.
     */
    private View trackInfoView;
    /**
     * Last text put in the title view by setTrackTitle, saved across recreation so onCreate can
     * show it again.
     */
    private String statusText;

    /**
     * One Toast reused by setRepeatMode, so repeated taps on the repeat indicator update a single
     * toast's text instead of queuing a new toast for each tap.
     */
    private Toast toast = null;

    private CacheRefreshTask cacheTask;

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper; background task callbacks post to it so dialog and field updates run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * refer to the service after onStop has unbound it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds; serviceBinding marks that
     * bindService was already requested, so onStart does not ask for a second binding before the
     * connection arrives, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Connection for AudioService. On connect it either adopts the service's playlist, when both
     * describe the same playlist, or gives the service this activity's playlist, then reruns the
     * cache check and consumes any waiting auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder service ) {
            // The binder is only cast, so this works only when the service returns a ServiceBinder
            // in this process; the null check below covers a reference that yields null.
            audioService = (AudioService)( (ServiceBinder)service ).serviceReference.get();
            serviceBound = true;
            isLoggingEnabled();

            // Nothing is synced while no playlist exists yet; the PLAYLIST_LOADED and
            // PLAYLIST_EXPANDED handlers sync it later through syncWithServicePlaylist.
            if ( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist with the same identity replaces ours, so the
                // current index and playback state shown here match what is playing; a null or
                // empty one is replaced by ours below, and a non-empty different one is left
                // untouched.
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    if ( playlist.isSamePlaylist( servicePlaylist ) ) {
                        playlist = servicePlaylist;

                        audioService.playerType = 2;
                        // useAudioCache returns true, so this and every other
                        // setActive(useAudioCache()) call in this class activates the service.
                        audioService.setActive( useAudioCache() );
                        useAudioCache();

                        // The adapter is repointed at the adopted object, otherwise rows would
                        // keep reading the index and state of the replaced playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                }
                else {
                    // The service starts from this activity's playlist, with player type 2 as
                    // every service call in this class uses.
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;
                    audioService.setActive( useAudioCache() );
                }

                useAudioCache();
                refreshCacheStatus();

                // An explicit track from the launch intent wins over the generic pending flag, and
                // both are reset so auto-play fires at most once; unlike refreshAdapter, this path
                // plays without checking whether the service is already playing something.
                if ( autoPlayTrack >= 0 ) {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending ) {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected( ComponentName name ) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * audioCacheBound mirrors the cache connection; audioCacheStarted marks that onStart already
     * started and bound the cache service, and onStop clears both after unbinding so the next
     * onStart binds again.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Connection for AudioCacheService; on connect it selects the cache files, hands the service
     * to the adapter and reruns the cache check, and on disconnect it withdraws the service from
     * the adapter.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder service ) {
            audioCacheService = (AudioCacheService)( (ServiceBinder)service ).serviceReference.get();
            audioCacheBound = true;

            // Selects the shared cache file and loads this podcast's cache file; onStart repeats
            // the same pair when already bound, and a LOADED broadcast for either name reruns the
            // cache check.
            audioCacheService.selectFile( "audio_cache.dat" );
            audioCacheService.loadCache( "Podcast36004_cache.dat" );
            useAudioCache();

            // Reactivates the audio service only when it already holds this same playlist.
            if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) ) {
                audioService.setActive( true );
            }

            // The adapter reads cache state through this source to draw rows; onStop and the
            // disconnect callback set it back to null.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setCacheSource( audioCacheService );
            }

            refreshCacheStatus();
        }

        @Override
        public final void onServiceDisconnected( ComponentName name ) {
            audioCacheBound = false;
            selectedItem = null;
            useAudioCache();
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setCacheSource( null );
            }
        }
    };

    /**
     * Visibility the blink runnable applies next; each run shows or hides the current-time view
     * and flips this value, so two runs make one blink.
     */
    private boolean timeVisible = false;

    /**
     * Each run toggles timeCurrentView, starting hidden because timeVisible starts false; runs
     * change nothing until setCurrentTimeText has looked the view up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
        @Override
        public final void run() {
            if ( timeCurrentView != null ) {
                int visibility;
                if ( timeVisible ) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }

                timeCurrentView.setVisibility( visibility );
                timeVisible = !timeVisible;
            }
        }
    } );

    /**
     * Views are looked up lazily on first use and cached; onStop drops titleView and seekBar so
     * they are looked up again after a restart, while timeCurrentView stays cached.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView titleView;
    private int lastPositionMillis = -536870913;
    private int lastDurationMillis = -536870913;

    /**
     * Moves the seek bar and time label to the service's position, then reposts itself one second
     * later only while the service reports playing, so the loop ends by itself when playback
     * pauses or stops. A position of -1 is shown as 0:00, and if the seek bar has not been looked
     * up yet nothing is updated and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int position = audioService.getPosition();
                    if ( position != -1 ) {
                        seekBar.setProgress( position );
                        setCurrentTimeText( formatTime( position ) );
                    }
                    else {
                        seekBar.setProgress( position );
                        setCurrentTimeText( "0:00" );
                    }

                    // Repeat every second while playing audio
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    /**
     * Gate the set-ringtone, set-notification and set-alarm groups 1 to 3 in
     * onContextItemSelected; while a flag is false, selecting its group does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the share row item and its handler; shareMenuVisible decides in
     * onCreateOptionsMenu whether the toolbar share item is pinned or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * needsRefresh keeps the refresh menu item; refreshInProgress asks onCreateOptionsMenu to
     * expand its progress view once the item exists; both survive recreation in the Bundle.
     */
    private boolean needsRefresh;
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * True when Playlist.isExpandable accepts the track arrays; it selects loading or expanding
     * through the playlist manager over building from the arrays, and later makes onStop save and
     * onRestart reload or expand.
     */
    private boolean playlistExpandable;

    /**
     * Auto-play requests: autoPlayTrack is a track index from the launch intent, -1 for none, and
     * autoPlayPending asks for track 0; each is consumed once by onServiceConnected or
     * refreshAdapter.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Display rotation as recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Wraps buildPlayIntent in a service PendingIntent. PendingIntents that differ only in their
     * extras count as the same one, and with flags 0 the existing one comes back with its old
     * extras, so callers pass a fresh code from RequestCodes.next() to keep each track's index and
     * title.
     */
    static PendingIntent buildPlayPendingIntent( Context context,
            Playlist playlist,
            int trackIndex,
            String title,
            int requestCode ) {
        return PendingIntent.getService( context, requestCode, buildPlayIntent( context, playlist, trackIndex, title ), 0 );
    }

    /**
     * Builds the PLAY intent for AudioService carrying the track index, player type 2, the
     * playlist id when a playlist is given, the manager's action prefix, a non-empty title, and a
     * PendingIntent asking Podcast36004_PlaylistManager to load Podcast36004_playlist.json.
     */
    private static Intent buildPlayIntent( Context context, Playlist playlist, int trackIndex, String title ) {
        Intent intent = new Intent( "com.mivorio.dev5592.app509392.audio.action.PLAY", null,
                                    context,
                                    AudioService.class );
        intent.putExtra( "com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex );
        intent.putExtra( "com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2 );

        if ( playlist != null ) {
            intent.putExtra( "com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id );
        }
        intent.putExtra( "com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", Podcast36004_PlaylistManager.getActionPrefix() );

        if ( title != null && !title.isEmpty() ) {
            intent.putExtra( "com.mivorio.dev5592.app509392.extra.TITLE", title );
        }

        Intent loadIntent = Podcast36004_PlaylistManager.createLoadIntent( context, "Podcast36004_playlist.json" );
        intent.putExtra( "com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService( context, RequestCodes.next(), loadIntent, 0 ) );

        return intent;
    }

    /**
     * Builds the listening-to text: the title, then in parentheses whichever of album, artist and
     * formatted date exist, then the uri. For title "Ep 1", album "Show", no artist and a date
     * string, it gives "Ep 1 (Show, " plus the formatted date, ") " and the uri, wrapped by
     * R.string.listening_to. No title gives the uri alone; a null item or empty uri gives an empty
     * inner text.
     */
    private String buildShareText( AudioItem item ) {
        String text = "";
        if ( item != null ) {
            // Title, Album, Artist, Year
            String title = item.title;
            if ( title != null && title.length() > 0 ) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;

                boolean hasAlbum = ( album != null && album.length() > 0 );
                boolean hasArtist = ( artist != null && artist.length() > 0 );
                boolean hasYear = ( year != null && year.length() > 0 );

                // The parentheses appear only when at least one of the three parts exists, and a
                // comma goes only before a part that follows another one, so a date alone becomes
                // "(date)".
                if ( hasAlbum || hasArtist || hasYear ) {
                    title += " (";
                    if ( hasAlbum ) {
                        title += album;
                        if ( hasArtist ) {
                            title += ", " + artist;
                        }

                        if ( hasYear ) {
                            // The stored date string is parsed and reformatted for the device
                            // locale as an abbreviated date without time.
                            Date itemDate = DateParser.parse( year );
                            title += ", " + DateUtils.formatDateTime( this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                        }
                    }
                    else if ( hasArtist ) {
                        title += artist;
                        if ( hasYear ) {
                            Date itemDate = DateParser.parse( year );
                            title += ", " + DateUtils.formatDateTime( this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                        }
                    }
                    else if ( hasYear ) {
                        Date itemDate = DateParser.parse( year );
                        title += DateUtils.formatDateTime( this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                    }

                    title += ")";
                }

                // The title is non-empty in this branch, so a space always separates it from the
                // uri.
                if ( title.length() > 0 ) {
                    title += ' ';
                }
                text = title + item.uri;
            }
            else {
                // Without a title, the uri alone is shared if there is one.
                String fileName = item.uri;
                if ( fileName != null && fileName.length() > 0 ) {
                    text = item.uri;
                }
            }
        }

        return getString( R.string.listening_to, text );
    }

    /**
     * Runs the ringtone action once WRITE_EXTERNAL_STORAGE is held. Already held: it acts at once
     * and clears the pending values. Not held: it requests the permission, after a rationale
     * dialog when the platform asks for one, and onRequestPermissionsResult finishes the job with
     * the stored position.
     */
    private void requestFilePermission( final int requestType, final int requestCode ) {
        pendingRequestType = requestType;
        pendingRequestCode = requestCode;

        if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                showPermissionRationale(
                        getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick( DialogInterface dialog, int which ) {
                                switch ( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestType rather than the
                                        // parameter, so the request code is whatever is pending
                                        // when the user taps OK.
                                        ActivityCompat.requestPermissions(
                                                Podcast36004.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestType );
                                        break;

                                    // Cancel and any other button drop the pending values, so the
                                    // stored position is not reused by a later request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel( DialogInterface dialog ) {
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                            }
                        } );
                return;
            }
            // Direct request without rationale; the pending values stay set until
            // onRequestPermissionsResult reads and clears them.
            ActivityCompat.requestPermissions( this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType );
            return;
        }

        // Permission is already held: request type 1, 2 or 3 maps to the matching RingtoneManager
        // type and is applied now, and any other type does nothing.
        switch ( requestType ) {
            case RINGTONE_PERMISSION_REQUEST:
                setRingtoneFromItem( requestCode, RingtoneManager.TYPE_RINGTONE );
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                setRingtoneFromItem( requestCode, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case ALARM_PERMISSION_REQUEST:
                setRingtoneFromItem( requestCode, RingtoneManager.TYPE_ALARM );
                break;

            default:
                break;
        }

        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    /**
     * Asks Podcast36004_PlaylistManager to load the saved playlist file, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver expand the playlist from
     * resources. Callers pass 86400000 ms, which is 24 hours, or 0 while track info is shown or
     * pending.
     */
    private void loadPlaylist( long maxAgeMillis ) {
        Intent intent = new Intent( "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.action.LOAD",
                                    null,
                                    this,
                                    Podcast36004_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast36004_playlist.json" );
        intent.putExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );

        startService( intent );
    }

    /**
     * Callback target of StreamInfoTask. Clears the pending fields at once, then on the main
     * thread removes the progress dialog, fills the fields from the item and shoutcastInfo, resets
     * the scroll and shows the info dialog. onPrepareDialog also calls it directly with
     * ShoutcastInfo.empty() when a stream's details are not fetched again.
     */
    void showTrackInfo( final AudioItem item, final ShoutcastInfo shoutcastInfo ) {
        pendingTask = null;
        pendingTrack = null;
        if ( handler != null ) {
            handler.post( new Runnable() {
                @Override
                public final void run() {
                    removeDialog( GETTING_TRACK_INFO_DIALOG );
                    setTrackInfo( item, shoutcastInfo );
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog( TRACK_INFO_DIALOG );

                    isNewBadHtml( item.uri );
                }
            } );
        }
    }

    /**
     * Applies a repeat mode in three places: the service, the local playlist and the REPEAT_MODE
     * entry of the "...SoundBoardActivity" preferences, where commit writes synchronously on the
     * main thread. A null or empty toastText, as the options-menu items pass, shows no toast; the
     * repeat indicator passes text for each step.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode,
                                String toastText ) {
        // Update audio service
        if ( audioService != null ) {
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSharedPreferences( "com.mivorio.dev5592.app509392.SoundBoardActivity", Context.MODE_PRIVATE );
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( toastText != null && toastText.length() > 0 ) {
            // Created on first use and reused for every later toast from this method.
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null ) {
                toast.setText( toastText );
                toast.show();
            }
        }
    }

    /**
     * Fills the track info fields from the item and its shoutcast metadata, if any.
     */
    private void setTrackInfo( AudioItem item, ShoutcastInfo shoutcastInfo ) {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by identity, so only the instance it returns counts as
        // missing metadata; showTrackInfo receives exactly that instance for streams that are not
        // fetched again.
        if ( shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty() ) {
            String newline = System.getProperty( "line.separator" );
            // A non-empty current song title is appended after a blank line: item title "Radio"
            // and song "Song" give "Radio", two line separators, then "Song".
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + newline + newline + shoutcastInfo.getSongTitle() : item.title;
            // Five lines: online or offline by whether status is non-zero, current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = getString( shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline )
                    + newline
                    + getString( R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners )
                    + newline
                    + getString( R.string.metadata_peak_listeners, shoutcastInfo.peakListeners )
                    + newline
                    + getString( R.string.metadata_max_listeners, shoutcastInfo.maxListeners )
                    + newline
                    + getString( R.string.metadata_bitrate, shoutcastInfo.bitrate );
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Stream metadata carries no artist, album or year, so those fields are blanked and
        // onPrepareDialog hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share clickListener, which has to switch on the button id; dismissing with back
     * reaches cancelListener instead.
     */
    private void showPermissionRationale( final String message,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener ) {
        new android.support.v7.app.AlertDialog.Builder( this )
            .setMessage( message )
            .setPositiveButton(android.R.string.ok,  clickListener )
            .setNegativeButton(android.R.string.cancel,  clickListener )
            .setOnCancelListener( cancelListener )
            .create()
            .show();
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    /**
     * Instance shortcut that checks against the currently bound cache service.
     */
    private boolean isCachedFileAvailable( String fileName ) {
        return isCachedFileAvailable( audioCacheService, fileName );
    }

    /**
     * False for a null service or an empty name; otherwise true only if the path the service maps
     * the name to exists on disk. Static so CacheRefreshTask can pass the service it captured
     * instead of reading the field.
     */
    private static boolean isCachedFileAvailable( AudioCacheService cacheService, String fileName ) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File( cacheService.getFilePath( fileName ) ).exists();
    }

    /**
     * True for any non-null uri other than lastBadHtml, so while lastBadHtml is null every live
     * stream counts as new and its details are fetched.
     */
    private boolean isNewBadHtml( String badHtml ) {
        return badHtml != null && !badHtml.equals( lastBadHtml );
    }

    private static String formatTime( int millis ) {
        return TimeFormatter.format( millis );
    }

    /**
     * Explains the need, then on OK opens the system screen for granting WRITE_SETTINGS to this
     * package; its return reaches onActivityResult with code 50, which retries
     * requestFilePermission with the values stored here. Cancel paths clear them.
     */
    private void requestWriteSettings( final int requestType, final int requestCode ) {
        pendingRequestType = requestType;
        pendingRequestCode = requestCode;

        showPermissionRationale( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick( DialogInterface dialog, int which ) {
                switch ( which ) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse( "package:com.mivorio.dev5592.app509392" ) );
                        startActivityForResult( intent, WRITE_SETTINGS_PERMISSION_REQUEST );
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel( DialogInterface dialog ) {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        } );
    }

    /**
     * Hands the new playlist to the audio service, carrying over the current
     * track and playback state when the service is playing the same playlist.
     */
    private void syncWithServicePlaylist( Playlist newPlaylist ) {
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.isDebugEnabled();
                // When the service's playlist does not match ours and is a different playlist from
                // newPlaylist, the service keeps its playlist: the method returns before
                // setPlaylist.
                if ( !servicePlaylist.matches( playlist ) ) {
                    if ( !servicePlaylist.isSamePlaylist( newPlaylist ) ) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise that item is searched in newPlaylist by item and
                    // then by uri, and no current item gives -1.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ( currentIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( currentIndex ), audioService.getCurrentItem() ) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            currentIndex = newPlaylist.indexOf( currentItem );
                            if ( currentIndex == -1 ) {
                                currentIndex = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index
                    // unchanged.
                    if ( newPlaylist.isValidIndex( currentIndex ) ) {
                        newPlaylist.setCurrentIndex( currentIndex );
                    }
                }
                // Playback state is copied from the service whenever it holds a playlist, so rows
                // show the live state after the swap.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 2;
        }
    }

    /**
     * Caches the title view lookup; playTrack and onStop drop the cache so the next call looks the
     * view up again.
     */
    private void setTrackTitle( String text ) {
        statusText = text;
        if ( titleView == null ) {
            titleView = (TextView)findViewById( R.id.track_title );
        }
        if ( titleView != null ) {
            titleView.setText( text );
        }
    }

    private static boolean showNowPlayingText() {
        return false;
    }

    /**
     * Marks the track as current locally; then, if the adapter item and the service both exist,
     * hands the playlist to the service and starts it with a PLAY intent for that index. Saved
     * cache progress of 0 or more becomes the SEEK_TO extra so playback resumes where it stopped,
     * and the service is bound here if the connection is not up yet. Without service or adapter
     * only the local index changes.
     */
    private void playTrack( int trackIndex ) {
        if ( playlist != null ) {
            playlist.setCurrentIndex( trackIndex );
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem;
        if ( adapter != null ) {
            audioItem = (AudioItem)adapter.getItem( trackIndex );
        }
        else {
            audioItem = null;
        }

        if ( audioItem != null && audioService != null ) {
            audioService.setPlaylist( playlist );
            audioService.playerType = 2;
            audioService.setActive( true );

            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex );
            if ( audioCacheService != null ) {
                int progress = audioCacheService.getProgress( audioItem.uri );
                if ( progress >= 0 ) {
                    intent.putExtra( "com.mivorio.dev5592.app509392.extra.SEEK_TO", progress );
                }
            }
            startService( intent );

            // Dropped so setTrackTitle looks the view up again.
            titleView = null;
            if ( !serviceBound ) {
                serviceBinding = true;
                bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and telephony when the type is RINGTONE; the first failure shows a toast and stops.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the type, and reports
     * through broadcasts that SetRingtoneReceiver is registered for. A position of -1 ends at the
     * could-not-get-item toast.
     */
    private void setRingtoneFromItem( int position, int ringtoneType ) {
        if ( isExternalStorageMounted() ) {
            if ( playlist != null ) {
                AudioItem audioItem;
                if ( playlist.isValidIndex( position ) ) {
                    audioItem = playlist.getItem( position );
                }
                else {
                    audioItem = null;
                }

                if ( audioItem != null ) {
                    if ( audioItem.type.isLiveStream() ) {
                        Toast.makeText( this,
                                getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ),
                                Toast.LENGTH_LONG ).show();
                        return;
                    }
                    if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        return;
                    }

                    Intent intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", audioItem );
                    intent.putExtra( "com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    intent.putExtra( "com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                    startService( intent );
                    return;
                }
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                return;
            }
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }
        Toast.makeText( this,
                getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ),
                Toast.LENGTH_LONG ).show();
    }

    private static boolean useAudioCache() {
        return true;
    }

    /**
     * The mode setRepeatMode stored under REPEAT_MODE, or OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return getStoredRepeatMode();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, and the callers in this class pass only TYPE_ALARM, TYPE_RINGTONE
     * or TYPE_NOTIFICATION.
     */
    private String getRingtoneTypeName( int ringtoneType ) {
        int resId;
        switch ( ringtoneType ) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: ".concat( String.valueOf( ringtoneType ) ) );
        }
        return getString( resId );
    }

    private static boolean showLoadedMessage() {
        return false;
    }

    /**
     * Evaluates to "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources in the manager service. A playlist built with no tracks
     * added, carrying this podcast's id, MANUAL type, the current shuffle mode, repeat OFF and the
     * episode activity class, is published through setCurrentPlaylist before the EXPAND intent
     * starts. The result arrives as PLAYLIST_EXPANDED, or an ERROR broadcast with status
     * ERROR_EXPANDING, and both hide the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent( "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.action.EXPAND",
                                    null,
                                    getApplicationContext(),
                                    Podcast36004_PlaylistManager.class );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.id = "Podcast36004/podcast_playlist_41";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast36004_Episode";

        Podcast36004_PlaylistManager.setCurrentPlaylist( builder.build() );

        intent.putExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36004_track_files );
        intent.putExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36004_track_titles );
        intent.putExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36004_track_descriptions );
        intent.putExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36004_track_types );
        intent.putExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast36004_playlist.json" );
        intent.putExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and later swaps in the current playlist and cache
     * source, then restores the saved scroll position. It then consumes an auto-play request, but
     * starts playback only when the service is stopped, or paused on a different playlist. For
     * example, paused on this same playlist with autoPlayTrack 3: nothing plays and autoPlayTrack
     * becomes -1.
     */
    private void refreshAdapter() {
        // Nothing happens before onCreate has found the list view.
        if ( recyclerView == null ) {
            return;
        }

        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new PlaylistAdapter( this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast36004 ) );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
                // A null cache service is not pushed, so the adapter keeps its earlier source
                // until onStop or the disconnect callback clears it.
                if ( audioCacheService != null ) {
                    adapter.setCacheSource( audioCacheService );
                }
            }
        }

        restoreListPosition();

        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );

                if ( audioService.isStopped() ||
                     ( audioService.isPaused() && !samePlaylist ) ) {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            }
            else {
                // No explicit track and no pending request: return before touching
                // autoPlayPending.
                if ( !autoPlayPending ) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );

                if ( audioService.isStopped() ||
                     ( audioService.isPaused() && !samePlaylist ) ) {
                    playTrack( 0 );
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Precedence: the local playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null ) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Restore list scroll position from shared preferences.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPref = getPreferences( Context.MODE_PRIVATE );
        if ( sharedPref != null ) {
            // listIndex is written by savePlaybackState to these same activity-private
            // preferences; 0 when nothing was saved.
            int topIndex = sharedPref.getInt( "listIndex", 0 );
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( topIndex );
            }
        }
    }

    /**
     * Caches the time label lookup the same way setTrackTitle does; unlike titleView, onStop does
     * not drop it.
     */
    private void setCurrentTimeText( String text ) {
        if ( timeCurrentView == null ) {
            timeCurrentView = (TextView)findViewById( R.id.time_current );
        }
        if ( timeCurrentView != null ) {
            timeCurrentView.setText( text );
        }
    }

    /**
     * Save playback state in shared preferences to restore
     * later.
     */
    private void savePlaybackState() {
        if ( layoutManager != null ) {
            // NO_POSITION (-1), returned when no row is fully visible, is stored as 0 so
            // restoreListPosition gets an index it can scroll to.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( topIndex == RecyclerView.NO_POSITION ) {
                topIndex = 0;
            }

            SharedPreferences sharedPref = getPreferences( Context.MODE_PRIVATE );
            if ( sharedPref != null ) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if ( editor != null ) {
                    editor.putInt( "listIndex", topIndex );
                    if ( playlist != null ) {
                        // playlist.state must be non-null here, since name() is called on it.
                        editor.putString( "playerState", playlist.state.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    // commit writes synchronously; this runs in onPause and before each refresh.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when service and playlist both exist and the service holds the same playlist; it routes
     * prev and next and gates every AudioServiceReceiver broadcast.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so only newer releases need the
     * settings screen.
     */
    private boolean canWriteSettings() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite( this );
        }

        return true;
    }

    /**
     * Each call cancels the earlier task and starts a new one. cacheTask keeps only the latest one,
     * which onStop cancels.
     */
    private void refreshCacheStatus() {
        if ( cacheTask != null ) {
            cacheTask.cancel( true );
        }
        cacheTask = new CacheRefreshTask();
        if ( cacheTask != null ) {
            cacheTask.execute( new Void[0] );
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only devices reporting
     * PHONE_TYPE_NONE are refused a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    /**
     * Expands the refresh item's action view when the menu exists and clears the flag; before the
     * menu exists it sets refreshInProgress so onCreateOptionsMenu expands it later. The flag
     * therefore means waiting to show progress, not showing it.
     */
    private void showRefreshProgress() {
        boolean startWhenReady;
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            startWhenReady = false;
        }
        else {
            // Menu not created yet, so start progress once the action is ready
            startWhenReady = true;
        }
        refreshInProgress = startWhenReady;
    }

    /**
     * Collapses the progress view if present and drops any waiting request to show it.
     */
    private void hideRefreshProgress() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        refreshInProgress = false;
    }

    /**
     * Publishes the playlist through setCurrentPlaylist, then asks the manager to save
     * Podcast36004_playlist.json; the PLAYLIST_SAVED broadcast that follows needs no handling
     * here.
     */
    private void savePlaylist() {
        Intent intent = new Intent( "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.action.SAVE",
                                    null,
                                    this,
                                    Podcast36004_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast36004_playlist.json" );

        Podcast36004_PlaylistManager.setCurrentPlaylist( playlist );

        startService( intent );
    }

    /**
     * Opens the episode screen for a tapped row: negative positions are ignored, the playlist is
     * published through setCurrentPlaylist and the index travels as TRACK_INDEX. CLEAR_TOP closes
     * anything above an existing episode activity in the task instead of stacking a second one,
     * and the launch goes through AdLoader.showInterstitial with an ActivityLauncher for the
     * intent.
     */
    @Override
    public final void onItemClick( int position ) {
        if ( position < 0 ) {
            return;
        }

        // Launch selected item in detail activity
        Intent intent = new Intent( this, Podcast36004_Episode.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        intent.putExtra( TRACK_INDEX_EXTRA, position );
        Podcast36004_PlaylistManager.setCurrentPlaylist( playlist );

        AdLoader.showInterstitial( this, new ActivityLauncher( this, intent ) );
    }

    /**
     * Builds a row's context menu. Each item's group id names the action and its item id is the
     * row position, both decoded by onContextItemSelected: 11 download and play, 12 download, 13
     * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share, 6
     * track info.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int position ) {
        // Invalid or missing rows get no menu items at all.
        if ( playlist == null || !playlist.isValidIndex( position ) ) {
            return;
        }

        final AudioItem audioItem = playlist.getItem( position );
        if ( audioItem != null ) {
            menu.setHeaderTitle( audioItem.title );
        }
        else {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }

        // Without a bound cache service only share and track info are offered.
        if ( audioCacheService != null ) {
            // Remote items not yet stored get download and stream choices; stored or local items
            // get play, pause, stop and rewind choices and possibly delete.
            if ( audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isStored( audioItem.uri ) ) {
                if ( showDownloadItems ) {
                    // Add download items
                    String fileName = audioItem.uri;
                    CacheItem.CacheState status;
                    // Download is offered unless the item is queued, downloading, downloaded or
                    // playing; download-and-play also needs it not to be streaming. Example: a
                    // STREAMING item gets only the plain download item.
                    boolean downloadEnabled = audioCacheService != null
                            && ( status = audioCacheService.getStatus( fileName ) ) != CacheItem.CacheState.QUEUED
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING;

                    if ( downloadEnabled ) {
                        if ( audioCacheService.getStatus( audioItem.uri ) != CacheItem.CacheState.STREAMING ) {
                            menu.add( 11, position, 0, R.string.audio_context_menu_download_and_play );
                        }
                        menu.add( 12, position, 0, R.string.audio_context_menu_download );
                    }
                }

                // Add cancel download option
                String fileName = audioItem.uri;
                // Cancel appears only while the status is DOWNLOADING.
                boolean itemIsDownloading = audioCacheService != null
                        && audioCacheService.getStatus( fileName ) == CacheItem.CacheState.DOWNLOADING;
                if ( itemIsDownloading ) {
                    menu.add( 13, position, 0, R.string.audio_context_menu_cancel_download );
                }

                String fileName2 = audioItem.uri;
                CacheItem.CacheState status2;
                // Stream is offered unless the item is streaming, downloading, downloaded or
                // playing.
                boolean streamEnabled = audioCacheService != null
                        && ( status2 = audioCacheService.getStatus( fileName2 ) ) != CacheItem.CacheState.STREAMING
                        && status2 != CacheItem.CacheState.DOWNLOADING
                        && status2 != CacheItem.CacheState.DOWNLOADED
                        && status2 != CacheItem.CacheState.PLAYING;
                if ( streamEnabled ) {
                    menu.add( 14, position, 0, R.string.audio_context_menu_stream );
                }

                // True for the active playlist's current row even when paused or stopped, so the
                // service's own state is tested again below.
                boolean itemIsPlaying = audioService != null && playlist.isSamePlaylist( audioService.getPlaylist() )
                        && playlist.isCurrentIndex( position );

                if ( itemIsPlaying && audioService.isPlaying() ) {
                    menu.add( 16, position, 0, R.string.audio_context_menu_pause );
                }

                // Stop and rewind need the current row to be playing or paused, and rewind also
                // needs a position past 0; other rows can rewind when the cache service holds
                // saved progress above 0.
                if ( itemIsPlaying && ( audioService.isPlaying() || audioService.isPaused() ) ) {
                    menu.add( 17, position, 0, R.string.audio_context_menu_stop );
                    if ( audioService != null && audioService.getPosition() > 0 ) {
                        menu.add( 18, position, 0, R.string.audio_context_menu_rewind );
                    }
                }
                else if ( audioCacheService.getProgress( audioItem.uri ) > 0 ) {
                    // If not playing or paused,
                    // does file have progress to rewind from?
                    menu.add( 18, position, 0, R.string.audio_context_menu_rewind );
                }
            }
            else {
                boolean itemIsPlaying = audioService != null && playlist.isSamePlaylist( audioService.getPlaylist() )
                        && playlist.isCurrentIndex( position );

                // This branch reads the playlist's stored state instead of the service's. Play is
                // hidden only for the current row while Playing; pause shows for Playing or
                // Preparing, and stop for any state but Stopped.
                AudioService.PlaybackState state = playlist.state;
                if ( !itemIsPlaying || state != AudioService.PlaybackState.Playing ) {
                    menu.add( 15, position, 0, R.string.audio_context_menu_play );
                }
                if ( itemIsPlaying ) {
                    if ( state == AudioService.PlaybackState.Playing ||
                         state == AudioService.PlaybackState.Preparing ) {
                        menu.add( 16, position, 0, R.string.audio_context_menu_pause );
                    }

                    if ( state != AudioService.PlaybackState.Stopped ) {
                        menu.add( 17, position, 0, R.string.audio_context_menu_stop );
                    }

                    if ( audioService != null && audioService.getPosition() > 0 ) {
                        menu.add( 18, position, 0, R.string.audio_context_menu_rewind );
                    }
                }
                else if ( audioCacheService.getProgress( audioItem.uri ) > 0 ) {
                    // If not playing or paused,
                    // does file have progress to rewind from?
                    menu.add( 18, position, 0, R.string.audio_context_menu_rewind );
                }

                // Add delete option
                if ( audioItem != null && audioCacheService.isStored( audioItem.uri ) ) {
                    // Reached only when the cache service has this item stored.
                    menu.add( 19, position, 0, R.string.audio_context_menu_delete );
                }
            }
        }

        // Add sharing option
        if ( shareEnabled ) {
            menu.add( 4, position, 0, R.string.audio_context_menu_share );
        }
        // Track info, like share when enabled, is added for every valid row whether or not the
        // cache service is bound.
        menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Podcast36004_activity_title );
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen: if the permission is now held and a
     * ringtone request is pending, it continues with the storage permission step, otherwise the
     * pending request is dropped. Every result, this one included, is passed on to the superclass.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if ( requestCode == WRITE_SETTINGS_PERMISSION_REQUEST ) {
            if ( canWriteSettings() ) {
                if ( pendingRequestType != -1 && pendingRequestCode != -1 ) {
                    requestFilePermission( pendingRequestType, pendingRequestCode );
                }
            }
            else {
                // Release pending actions
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles transport and indicator views by id. Play restarts the service at the playlist's
     * current index, or 0 without a playlist; previous and next go through the service while this
     * playlist is active there, else they only move the local index and redraw rows. Shuffle
     * toggles SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, with a
     * toast at each step.
     */
    @Override
    public void onClick( View view ) {
        if ( view == null ) {
            return;
        }

        int id = view.getId();
        if ( id == R.id.play ) {
            if ( audioService != null ) {
                audioService.setPlaylist( playlist );
                audioService.playerType = 2;
                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                intent.putExtra( "com.mivorio.dev5592.app509392.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                intent.putExtra( "com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2 );
                startService( intent );

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent( "Podcast", "Play", "Podcast36004" );
            }
        }
        else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
            }
        }
        else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            }
        }
        else if ( id == R.id.prev ) {
            if ( isPlaylistActive() ) {
                startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
                return;
            }
            // Inactive playlist: the local current index moves without touching playback, and rows
            // are redrawn to show it.
            if ( playlist != null ) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
        else if ( id == R.id.next ) {
            if ( isPlaylistActive() ) {
                startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
                return;
            }
            if ( playlist != null ) {
                playlist.next( Playlist.AdvanceReason.MANUAL );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
        else if ( id == R.id.indicator_shuffle ) {
            if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                if ( playlist != null ) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                Toast.makeText( this, getString( R.string.audio_shuffle_is_on ), Toast.LENGTH_SHORT ).show();
                return;
            }
            if ( playlist != null ) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            Toast.makeText( this, getString( R.string.audio_shuffle_is_off ), Toast.LENGTH_SHORT ).show();
        }
        else if ( id == R.id.indicator_repeat ) {
            switch ( getRepeatMode() ) {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes an item built by onCreateItemContextMenu: item id is the row position and group id
     * the action. Item id -1 and unknown groups go to the superclass, and every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        int position = item.getItemId();

        if ( position == -1 ) {
            return super.onContextItemSelected( item );
        }

        int groupId = item.getGroupId();
        // Track info: remembers the item and shows the progress dialog, whose onPrepareDialog
        // starts the fetch; the selection counts as handled even without a playlist.
        if ( groupId == 6 ) {
            if ( playlist != null ) {
                AudioItem audioItem = playlist.getItem( position );
                if ( audioItem != null ) {
                    pendingTrack = audioItem;
                    showDialog( GETTING_TRACK_INFO_DIALOG );
                }
            }
            return true;
        }

        switch ( groupId ) {
            // Groups 1 to 3 go through the write-settings screen first when that permission is
            // missing, then the storage permission; each step stores type and position in the
            // pending fields.
            case 1: {
                if ( ringtoneAllowed ) {
                    if ( canWriteSettings() ) {
                        requestFilePermission( RINGTONE_PERMISSION_REQUEST, position );
                    }
                    else {
                        requestWriteSettings( RINGTONE_PERMISSION_REQUEST, position );
                    }
                }
                break;
            }

            case 2: {
                if ( notificationAllowed ) {
                    if ( canWriteSettings() ) {
                        requestFilePermission( NOTIFICATION_PERMISSION_REQUEST, position );
                    }
                    else {
                        requestWriteSettings( NOTIFICATION_PERMISSION_REQUEST, position );
                    }
                }
                break;
            }

            case 3: {
                if ( alarmAllowed ) {
                    if ( canWriteSettings() ) {
                        requestFilePermission( ALARM_PERMISSION_REQUEST, position );
                    }
                    else {
                        requestWriteSettings( ALARM_PERMISSION_REQUEST, position );
                    }
                }
                break;
            }

            // Shares the row's text through ACTION_SEND; an empty built text falls back to
            // listening_to with the app name, and a missing playlist or item shows an error toast
            // instead.
            case 4: {
                if ( shareEnabled ) {
                    Intent shareIntent = null;
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( position );
                        if ( audioItem != null ) {
                            String audioItemText = buildShareText( audioItem );
                            String shareText = audioItemText.length() == 0 ?
                                    getString( R.string.listening_to, AppUtils.getAppName( this, themeColor ) ) :
                                    audioItemText;
                            shareIntent = new Intent( Intent.ACTION_SEND );
                            shareIntent.setType( "text/plain" );
                            shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                        }
                        else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG ).show();
                        }
                    }
                    else {
                        Toast.makeText( this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG ).show();
                    }

                    if ( shareIntent != null ) {
                        startActivity( shareIntent );
                    }
                }
                break;
            }

            // Download and play: builds a PLAY PendingIntent for this row under a fresh request
            // code and hands it over with the download, either by direct call when the cache
            // service is bound or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent. Local and
            // live-stream items are skipped.
            case 11: {
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = buildPlayPendingIntent( this,
                                playlist,
                                position,
                                audioItem.title,
                                requestCode );
                        if ( pendingIntent != null ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.downloadFile( audioItem.uri, false, true, pendingIntent );
                            }
                            else {
                                Intent intent = new Intent( "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class );
                                intent.putExtra( "com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri );
                                intent.putExtra( "com.mivorio.dev5592.app509392.extra.AUTOPLAY", true );
                                intent.putExtra( "com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", pendingIntent );
                                startService( intent );
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent( "Podcast", "Play", "Podcast36004" );
                        }
                        else {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;
            }

            // Download only: the same two routes, with AUTOPLAY false and no play intent.
            case 12: {
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
                        if ( audioCacheService == null ) {
                            Intent intent = new Intent( "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class );
                            intent.putExtra( "com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri );
                            intent.putExtra( "com.mivorio.dev5592.app509392.extra.AUTOPLAY", false );
                            startService( intent );
                        }
                        else {
                            audioCacheService.startDownload( audioItem.uri, false );
                        }
                    }
                }
                break;
            }

            // Cancel needs the bound service; without it the selection is consumed with no effect.
            case 13: {
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null ) {
                        audioCacheService.cancelDownload( audioItem.uri );
                    }
                }
                break;
            }

            // Stream and play share playTrack, which resumes from any saved cache progress.
            case 14:
            case 15: {
                playTrack( position );

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent( "Podcast", "Play", "Podcast36004" );
                break;
            }

            // Pause and stop act only when this row is the current track of the playlist the
            // service holds, reactivating the service before sending the action.
            case 16: {
                if ( audioService != null && playlist != null
                        && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
                    audioService.playerType = 2;
                    audioService.setActive( true );

                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
                break;
            }

            case 17: {
                if ( audioService != null && playlist != null
                        && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
                    audioService.playerType = 2;
                    audioService.setActive( true );

                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                break;
            }

            // Rewind: the current track seeks to 0 and its saved progress is cleared, while any
            // other row only has its saved progress cleared; rows redraw only when something was
            // reset.
            case 18: {
                if ( audioService != null && playlist != null ) {
                    boolean rewound = false;
                    if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
                        audioService.playerType = 2;
                        audioService.setActive( true );

                        audioService.seekTo( 0 );

                        if ( audioCacheService != null ) {
                            audioCacheService.setProgress( playlist.getUri( position ), 0 );
                        }
                        rewound = true;
                    }
                    else if ( audioCacheService != null ) {
                        audioCacheService.setProgress( playlist.getUri( position ), 0 );
                        rewound = true;
                    }

                    if ( rewound ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete goes directly to the bound cache service or, when unbound, through a DELETE
            // intent that starts it.
            case 19: {
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null ) {
                        if ( audioCacheService == null ) {
                            Intent intent = new Intent( "com.mivorio.dev5592.app509392.AudioCache.action.DELETE",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class );
                            intent.putExtra( "com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri );
                            startService( intent );
                        }
                        else {
                            audioCacheService.deleteFile( audioItem.uri );
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected( item );
        }

        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh state, then obtains the playlist. With the
     * manager idle, an expandable playlist is loaded through the manager, and expanded if not
     * found; otherwise it is built synchronously from the four track arrays and shown. With the
     * manager already loading or expanding, this activity waits for its broadcast and shows
     * refresh progress while it expands.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Must be set before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Podcast36004_activity_title );

        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( themeColor == -1 ) {
            themeColor = AppUtils.getAppNameResId( this );
        }

        boolean trackInfoPending;
        if ( savedInstanceState != null ) {
            // Track info counts as pending when the dialog was open or a fetch was running, the
            // latter shown by a saved pendingTrack.
            trackInfoPending = savedInstanceState.getBoolean( KEY_SHOWING_TRACK_INFO );
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString( KEY_LAST_BAD_7HTML );
            pendingTrack = (AudioItem)savedInstanceState.getParcelable( KEY_GETTING_TRACK_INFO );
            if ( pendingTrack != null ) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString( KEY_TRACK_INFO_TITLE );
            trackInfoAlbum = savedInstanceState.getString( KEY_TRACK_INFO_ALBUM );
            trackInfoArtist = savedInstanceState.getString( KEY_TRACK_INFO_ARTIST );
            trackInfoYear = savedInstanceState.getString( KEY_TRACK_INFO_YEAR );
            trackInfoShoutcast = savedInstanceState.getString( KEY_TRACK_INFO_SHOUTCAST );
            trackInfoDescription = savedInstanceState.getString( KEY_TRACK_INFO_DESCRIPTION );
            trackInfoScrollY = savedInstanceState.getInt( KEY_TRACK_INFO_SCROLL_Y, 0 );

            statusText = savedInstanceState.getString( KEY_STATUS_TEXT );
            if ( statusText != null ) {
                setTrackTitle( statusText );
            }

            refreshInProgress = savedInstanceState.getBoolean( KEY_START_PROGRESS );
            needsRefresh = savedInstanceState.getBoolean( KEY_NEED_REFRESH_ACTION );
            playlistExpandable = savedInstanceState.getBoolean( KEY_PLAYLIST_EXPANDABLE );
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not replay
        // the auto-play request.
        if ( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra( EXTRA_AUTOPLAY_TRACK, -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }
        autoPlayPending = false;

        if ( !Podcast36004_PlaylistManager.isLoadingOrExpanding( this ) ) {
            // Decides between loading or expanding through the manager and building from the
            // resource arrays right here.
            playlistExpandable = Playlist.isExpandable( this, R.array.Podcast36004_track_types, R.array.Podcast36004_track_files );

            if ( playlistExpandable ) {
                // Load playlist from file and
                // expand playlist if file not found
                needsRefresh = true;

                // Ignore cache expiration time while track info is shown or pending
                loadPlaylist( !showingTrackInfo && !trackInfoPending ? 86400000L : 0L );
            }
            else {
                // Not expandable: the array playlist is complete, so it is built and shown at once
                // and no manager broadcast is expected.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                builder.id = "Podcast36004/podcast_playlist_41";
                Playlist.PlaylistBuilder arrayBuilder = builder.addTracks( this, R.array.Podcast36004_track_files, R.array.Podcast36004_track_titles, R.array.Podcast36004_track_descriptions, R.array.Podcast36004_track_types );

                arrayBuilder.type = Playlist.PlaylistType.MANUAL;
                arrayBuilder.shuffleMode = getShuffleMode();
                arrayBuilder.repeatMode = Playlist.RepeatMode.OFF;
                arrayBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast36004_Episode";

                playlist = arrayBuilder.build();

                refreshAdapter();
            }
        }
        else {
            if ( savedInstanceState == null ) {
                // Only a fresh start recomputes these; a recreated activity keeps the restored
                // values.
                needsRefresh = playlistExpandable = Playlist.isExpandable( this, R.array.Podcast36004_track_types, R.array.Podcast36004_track_files );
            }

            // Shows progress while a manager expansion is already running; the EXPANDED broadcast
            // hides it.
            if ( Podcast36004_PlaylistManager.isExpanding( this ) ) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdLoader.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

        Display display = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }
    }

    /* Dialogs */
    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog;

        // Builds each managed dialog once. The info dialog's OK and cancel both clear
        // showingTrackInfo so a later save does not restore it. The progress dialog's cancel stops
        // the running task, clears the pending fields and removes the dialog, so the next request
        // builds and prepares it afresh.
        switch ( id ) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                dialog = new android.support.v7.app.AlertDialog.Builder( this ).
                    setCancelable(true).
                    setView( trackInfoView ).
                    setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick( DialogInterface dialogInterface, int which ) {
                                showingTrackInfo = false;
                            }
                        } ).
                    setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel( DialogInterface dialogInterface ) {
                                showingTrackInfo = false;
                            }
                        } ).
                    create();
                break;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progress = new ProgressDialog( this );
                dialog = progress;

                progress.setMessage( getString( R.string.getting_track_info ) );
                progress.setIndeterminate( true );
                progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel( DialogInterface dialogInterface ) {
                            // A cancel before any task started leaves pendingTrack and the dialog
                            // as they are.
                            if ( pendingTask != null ) {
                                pendingTask.cancel( true );
                                pendingTask = null;
                                pendingTrack = null;
                                removeDialog( GETTING_TRACK_INFO_DIALOG );
                            }
                        }
                    } );
                break;
            }

            default: {
                dialog = super.onCreateDialog( id );
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the list menu; the share item is pinned to the toolbar with its icon or removed,
     * and the refresh item is kept and remembered only when needsRefresh. A progress request made
     * before the menu existed is honoured here.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate( R.menu.podcast_list_options_menu, menu );

        if ( shareMenuVisible ) {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null ) {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null ) {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else {
            menu.removeItem( R.id.share );
        }

        if ( needsRefresh ) {
            refreshMenuItem = menu.findItem( R.id.refresh );

            if ( refreshInProgress ) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, true );
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }

    /**
     * Cancels any fetch still running and forgets the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if ( pendingTask != null ) {
            pendingTask.cancel( true );
            pendingTask = null;
        }

        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Collects an optional activity intent in startIntent and launches it after the switch.
     * Go-to-current-track opens the episode screen for the current track or toasts. Refresh saves
     * the list position, then expands. Repeat items set the mode without a toast. Share builds
     * text from the service's now-playing text and uri, else the playlist's current item, else the
     * app name. Unhandled ids, the two shuffle items included, reach super.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = false;

        Intent startIntent = null;
        switch ( item.getItemId() ) {
            case R.id.goto_current_track: {
                boolean handledCurrentItem = false;
                if ( playlist != null && audioService != null ) {
                    boolean isCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
                    int trackIndex = playlist.getCurrentIndex();
                    if ( isCurrent && trackIndex != -1 ) {
                        startIntent = new Intent( this, Podcast36004_Episode.class );
                        startIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                        startIntent.putExtra( TRACK_INDEX_EXTRA, trackIndex );
                        Podcast36004_PlaylistManager.setCurrentPlaylist( playlist );
                        handledCurrentItem = true;
                    }
                }

                if ( !handledCurrentItem ) {
                    Toast.makeText( this, R.string.no_current_track,
                        Toast.LENGTH_LONG ).show();
                }
                handled = true;
                break;
            }

            case R.id.preferences: {
                startIntent = new Intent( this, PodcastPreferences.class );
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first, so refreshAdapter can restore it once the
                // expanded playlist arrives.
                savePlaybackState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent( "Podcast", "Refresh", "Podcast36004" );

                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                if ( playlist != null ) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                if ( playlist != null ) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.share: {
                String shareText = "";

                if ( audioService != null && audioService.hasTrack() ) {
                    String title = audioService.getNowPlayingText();
                    // Now-playing text equal to R.string.no_track counts as absent. Example: text
                    // "Ep 1" and uri u give listening_to with "Ep 1", then a space and u.
                    if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) ) {
                        shareText = getString( R.string.listening_to, title );
                    }

                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if ( currentAudioItem != null ) {
                        if ( shareText.length() > 0 ) {
                            shareText += " ";
                        }
                        shareText += currentAudioItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    shareText = buildShareText( playlist.getCurrentItem() );
                }

                if ( shareText.length() == 0 ) {
                    shareText = getString( R.string.listening_to, AppUtils.getAppName( this, themeColor ) );
                }

                startIntent = new Intent( Intent.ACTION_SEND );
                startIntent.setType( "text/plain" );
                startIntent.putExtra( Intent.EXTRA_TEXT, shareText );

                handled = true;
                break;
            }

            case R.id.stop:
                if ( audioService != null ) {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }

                handled = true;
                break;

            default:
                break;
        }

        if ( startIntent != null ) {
            startActivity( startIntent );
        }

        return handled || super.onOptionsItemSelected( item );
    }

    /**
     * Saves list position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Refreshes a managed dialog before each show. For the info dialog, every section with empty
     * text has heading, divider and text hidden, and the title falls back to track_has_no_title.
     * For the progress dialog it starts the fetch matching the pending track: shoutcast info for a
     * live stream seen as new, asset tag reading for a packaged file, remote tag reading
     * otherwise.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );

        switch ( id ) {
            case TRACK_INFO_DIALOG: {
                // Skipped while the dialog is not meant to be showing, or before onCreateDialog
                // has inflated its view.
                if ( showingTrackInfo && trackInfoView != null ) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById( R.id.title_text );
                    if ( titleTextView != null ) {
                        titleTextView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );
                    }

                    View headingView = trackInfoView.findViewById( R.id.artist_heading );
                    View lineView = trackInfoView.findViewById( R.id.artist_line );
                    TextView artistView = (TextView)trackInfoView.findViewById( R.id.artist_text );
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if ( headingView != null ) {
                            headingView.setVisibility( View.VISIBLE );
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility( View.VISIBLE );
                        }
                        if ( artistView != null ) {
                            artistView.setText( trackInfoArtist );
                            artistView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( headingView != null ) {
                            headingView.setVisibility( View.GONE );
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility( View.GONE );
                        }
                        if ( artistView != null ) {
                            artistView.setVisibility( View.GONE );
                        }
                    }

                    headingView = trackInfoView.findViewById( R.id.album_heading );
                    lineView = trackInfoView.findViewById( R.id.album_line );
                    TextView albumView = (TextView)trackInfoView.findViewById( R.id.album_text );
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if ( headingView != null ) {
                            headingView.setVisibility( View.VISIBLE );
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility( View.VISIBLE );
                        }
                        if ( albumView != null ) {
                            albumView.setText( trackInfoAlbum );
                            albumView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( headingView != null ) {
                            headingView.setVisibility( View.GONE );
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility( View.GONE );
                        }
                        if ( albumView != null ) {
                            albumView.setVisibility( View.GONE );
                        }
                    }

                    headingView = trackInfoView.findViewById( R.id.year_heading );
                    lineView = trackInfoView.findViewById( R.id.year_line );
                    TextView yearView = (TextView)trackInfoView.findViewById( R.id.year_text );
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if ( headingView != null ) {
                            headingView.setVisibility( View.VISIBLE );
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility( View.VISIBLE );
                        }

                        if ( yearView != null ) {
                            yearView.setText( trackInfoYear );
                            yearView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( headingView != null ) {
                            headingView.setVisibility( View.GONE );
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility( View.GONE );
                        }

                        if ( yearView != null ) {
                            yearView.setVisibility( View.GONE );
                        }
                    }

                    headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
                    lineView = trackInfoView.findViewById( R.id.shoutcast_line );
                    TextView shoutcastView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if ( headingView != null ) {
                            headingView.setVisibility( View.VISIBLE );
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility( View.VISIBLE );
                        }
                        if ( shoutcastView != null ) {
                            shoutcastView.setText( trackInfoShoutcast );
                            shoutcastView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( headingView != null ) {
                            headingView.setVisibility( View.GONE );
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility( View.GONE );
                        }
                        if ( shoutcastView != null ) {
                            shoutcastView.setVisibility( View.GONE );
                        }
                    }

                    headingView = trackInfoView.findViewById( R.id.description_heading );
                    lineView = trackInfoView.findViewById( R.id.description_line );
                    TextView descriptionView = (TextView)trackInfoView.findViewById( R.id.description_text );
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if ( headingView != null ) {
                            headingView.setVisibility( View.VISIBLE );
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility( View.VISIBLE );
                        }
                        if ( descriptionView != null ) {
                            descriptionView.setText( trackInfoDescription );
                            descriptionView.setVisibility( View.VISIBLE );

                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to the content height, so scrolling now
                            // could be cut short.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                            if ( scrollView != null ) {
                                scrollView.post( new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else {
                        if ( headingView != null ) {
                            headingView.setVisibility( View.GONE );
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility( View.GONE );
                        }
                        if ( descriptionView != null ) {
                            descriptionView.setVisibility( View.GONE );
                        }
                    }
                }
                break;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                // Kept in a final local so the callbacks still see this track after pendingTrack
                // is cleared.
                final AudioItem track = pendingTrack;
                if ( track != null ) {
                    if ( track.type.isLiveStream() ) {
                        // A stream whose uri isNewBadHtml accepts is queried again; otherwise the
                        // dialog opens at once with empty shoutcast info.
                        if ( isNewBadHtml( track.uri ) ) {
                            pendingTrack = track;
                            StreamInfoTask.DownloadCallback streamInfoListener = new StreamInfoTask.DownloadCallback() {
                                @Override
                                public void onDownloaded( ShoutcastInfo shoutcastInfo ) {
                                    showTrackInfo( track, shoutcastInfo );
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask( streamInfoListener );
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute( new String[] { track.uri } );
                        }
                        else {
                            showTrackInfo( track, ShoutcastInfo.empty() );
                        }
                        break;
                    }

                    pendingTrack = track;

                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo( TrackInfo info ) {
                            // Copies the track and adds artist, album and year from the tags when
                            // present; null info gives a copy without them, passed on with a
                            // duration of 0.
                            AudioItem tagged = new AudioItem( track.type, track.uri, track.title, track.description );
                            if ( info != null ) {
                                tagged.artist = info.artist;
                                tagged.album = info.album;
                                tagged.date = info.year;
                            }
                            onTrackInfo( tagged, 0 );
                        }

                        // Clears the pending fields at once, then on the main thread replaces the
                        // progress dialog with the info dialog filled from the item.
                        public void onTrackInfo( final AudioItem item, int trackDurationInMilliSecs ) {
                            pendingTask = null;
                            pendingTrack = null;
                            if ( handler != null ) {
                                handler.post( new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog( GETTING_TRACK_INFO_DIALOG );

                                        trackInfoTitle = item.title;
                                        trackInfoArtist = item.artist;
                                        trackInfoAlbum = item.album;
                                        trackInfoYear = item.date;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog( TRACK_INFO_DIALOG );
                                    }
                                } );
                            }
                        }
                    };

                    // Packaged assets are read through a file descriptor given to AssetInfoTask;
                    // every other track goes to RemoteInfoTask by uri.
                    if ( track.isAsset() ) {
                        AssetInfoTask infoTask = new AssetInfoTask( trackInfoListener );
                        pendingTask = infoTask;

                        try {
                            String fileName = track.uri;
                            String baseDir = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder: folder "podcast"
                            // and uri "ep1.mp3" give "podcast/ep1.mp3", and a null or empty folder
                            // uses the uri alone.
                            String path = baseDir != null && !"".equals( baseDir ) ? baseDir + "/" + fileName : fileName;
                            infoTask.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
                        }
                        catch ( IOException e ) {
                            // If the asset cannot be opened, the info dialog still opens, with the
                            // title and every other section empty.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if ( handler != null ) {
                                handler.post( new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog( GETTING_TRACK_INFO_DIALOG );

                                        trackInfoTitle = track.title;
                                        trackInfoDescription = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";

                                        trackInfoShoutcast = "";

                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog( TRACK_INFO_DIALOG );
                                    }
                                } );
                            }
                        }
                        break;
                    }

                    RemoteInfoTask infoTask = new RemoteInfoTask( trackInfoListener );
                    pendingTask = infoTask;
                    infoTask.execute( new String[] { track.uri } );
                }
                else {
                    // No track to query: the progress dialog is removed on the next main-loop
                    // pass, after showDialog has returned.
                    if ( handler != null ) {
                        handler.post( new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog( GETTING_TRACK_INFO_DIALOG );
                                }
                            } );
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Shows go-to-current-track only when the service holds this playlist and it has a current
     * index, the same test its handler applies.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // Enable/disable 'Go To Current Item' menu item
        MenuItem menuItem = menu.findItem( R.id.goto_current_track );
        if ( menuItem != null ) {
            boolean enableGotoCurrent = false;
            if ( playlist != null && audioService != null ) {
                boolean isCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
                int trackIndex = playlist.getCurrentIndex();
                if ( isCurrent && trackIndex != -1 ) {
                    enableGotoCurrent = true;
                }
            }

            menuItem.setVisible( enableGotoCurrent );
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Finishes a storage permission request made by requestFilePermission. An empty result array,
     * as when the request is interrupted, counts as denied. The pending values are cleared
     * whatever the outcome, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        switch ( requestCode ) {
            case RINGTONE_PERMISSION_REQUEST: {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneFromItem( pendingRequestCode, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }

            case NOTIFICATION_PERMISSION_REQUEST: {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneFromItem( pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }

            case ALARM_PERMISSION_REQUEST: {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneFromItem( pendingRequestCode, RingtoneManager.TYPE_ALARM );
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
            }
        }

        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    /**
     * Returning from the background: an expandable playlist is expanded again if the manager's
     * status says it was expanded, or reloaded with the 24-hour limit if it was saved; other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdLoader.reset();
            PlaylistStatus status = Podcast36004_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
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

    /**
     * pendingTrack is written only when set, so onCreate's null check tells whether a fetch was
     * running. The scroll is read from the live view only while the info dialog is shown;
     * otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState ) {
        super.onSaveInstanceState( savedInstanceState );

        if ( pendingTrack != null ) {
            savedInstanceState.putParcelable( KEY_GETTING_TRACK_INFO, pendingTrack );
        }

        savedInstanceState.putString( KEY_LAST_BAD_7HTML, lastBadHtml );

        savedInstanceState.putBoolean( KEY_SHOWING_TRACK_INFO, showingTrackInfo );

        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt( KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY );
            }
        }

        savedInstanceState.putString( KEY_TRACK_INFO_TITLE, trackInfoTitle );
        savedInstanceState.putString( KEY_TRACK_INFO_ALBUM, trackInfoAlbum );
        savedInstanceState.putString( KEY_TRACK_INFO_ARTIST, trackInfoArtist );
        savedInstanceState.putString( KEY_TRACK_INFO_YEAR, trackInfoYear );
        savedInstanceState.putString( KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
        savedInstanceState.putString( KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription );

        savedInstanceState.putBoolean( KEY_START_PROGRESS, refreshInProgress );
        savedInstanceState.putBoolean( KEY_NEED_REFRESH_ACTION, needsRefresh );
        savedInstanceState.putBoolean( KEY_PLAYLIST_EXPANDABLE, playlistExpandable );

        savedInstanceState.putString( KEY_STATUS_TEXT, statusText );
    }

    /**
     * Reads the play mode, binds AudioService with a START intent unless already bound or binding,
     * and starts and binds AudioCacheService, reselecting its files if still bound. Each receiver
     * is registered only when its field is null, and onStop unregisters and nulls them, so every
     * start registers each receiver once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode( this );

        if ( !serviceBound && !serviceBinding ) {
            serviceBinding = true;
            Intent intent = new Intent( "com.mivorio.dev5592.app509392.audio.action.START", null,
                                        this,
                                        AudioService.class );
            intent.putExtra( "com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2 );
            bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
        }

        if ( !audioCacheBound && !audioCacheStarted ) {
            audioCacheStarted = true;
            Intent intent = new Intent( "com.mivorio.dev5592.app509392.AudioCache.action.START", null,
                                        getApplicationContext(),
                                        AudioCacheService.class );
            startService( intent );
            // The cache service is also started, so unbinding in onStop does not by itself end it;
            // BIND_IMPORTANT raises its priority to this activity's foreground level.
            bindService( intent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE );
        }
        else if ( audioCacheBound && audioCacheService != null ) {
            audioCacheService.selectFile( "audio_cache.dat" );
            audioCacheService.loadCache( "Podcast36004_cache.dat" );
        }

        if ( audioCacheReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED" );
            filter.addAction( "com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE" );
            filter.addAction( "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE" );
            filter.addAction( "com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED" );
            filter.addAction( "com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED" );
            filter.addAction( "com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if ( audioCacheReceiver != null ) {
                broadcastManager.registerReceiver( audioCacheReceiver, filter );
            }
        }

        if ( audioReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev5592.app509392.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null ) {
                broadcastManager.registerReceiver( audioReceiver, filter );
            }
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.mivorio.dev5592.app509392.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }

        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                broadcastManager.registerReceiver( playlistReceiver, filter );
            }
        }
    }

    /**
     * Tears down in order: save the playlist unless the manager is already saving or expanding,
     * cancel the cache check, unbind the audio service, detach the cache source from the adapter,
     * request a cache save, unbind the cache service, then unregister all four receivers and drop
     * cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist if it's been expanded
        if ( playlistExpandable && !Podcast36004_PlaylistManager.isSavingOrExpanding( this ) ) {
            savePlaylist();
        }

        if ( cacheTask != null ) {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        if ( serviceBound ) {
            unbindService( serviceConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ( adapter != null ) {
            adapter.setCacheSource( null );
        }

        // Runs before audioCacheService is nulled below, so the bound instance is passed when
        // there is one.
        AudioCacheService.requestSaveCache( this, audioCacheService );

        if ( audioCacheBound ) {
            unbindService( cacheServiceConnection );
            audioCacheBound = false;
            audioCacheStarted = false;

            audioCacheService = null;
        }

        if ( audioCacheReceiver != null ) {
            broadcastManager.unregisterReceiver( audioCacheReceiver );
            audioCacheReceiver = null;
        }

        if ( audioReceiver != null ) {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady( int color, int textColor ) {
        if ( color != -1 ) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if ( "com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals( action ) ) {

            }
            else if ( "com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals( action ) ) {

            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist, keep the repeat and shuffle modes, sync with the service and refresh the list, and
     * LOADED also saves it again. NOT_LOADED falls back to expanding, and an ERROR with status
     * ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if ( "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Computed before the swap: true when the service exists and holds either no
                // playlist or the same one as before; no service, or a different playlist in it,
                // gives false.
                boolean playlistWasActive = !( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) );
                // The repeat mode is read from the preferences and the shuffle mode from the old
                // state before the loaded playlist replaces it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast36004_PlaylistManager.getCurrentPlaylist();
                // A null current playlist from the manager leaves everything unchanged.
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist( playlist );

                    refreshAdapter();

                    savePlaylist();

                    // If this playlist was the service's, the service gets the new object so it
                    // plays from the reloaded list.
                    if ( playlistWasActive ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 2;
                    }

                    showLoadedMessage();
                    isLoggingEnabled();
                    useAudioCache();

                    supportInvalidateOptionsMenu();
                }
            }
            else if ( "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                expandPlaylist();
            }
            else if ( "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                boolean playlistWasActive = !( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast36004_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist( playlist );

                    refreshAdapter();

                    if ( playlistWasActive ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 2;
                    }

                    useAudioCache();

                    supportInvalidateOptionsMenu();
                }

                // Progress is hidden even when no playlist was delivered.
                hideRefreshProgress();
            }
            else if ( "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {

            }
            else if ( "com.mivorio.dev5592.app509392.Podcast36004.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                String status = intent.getStringExtra( "com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS" );
                if ( status != null ) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
                    switch ( playlistStatus ) {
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
     * Updates the list from cache service broadcasts: status changes redraw rows, deleting one of
     * this playlist's uris is announced, a LOADED for either cache file reruns the cache check and
     * redraws, and an error message is toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            useAudioCache();
            String action = intent.getAction();

            if ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals( action ) ||
                      "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
                String fromUri = intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.FROM_URI" );
                if ( fromUri != null && fromUri.length() > 0 && playlist != null ) {
                    playlist.indexOfUri( fromUri );
                }
            }
            else if ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals( action ) ) {
                String fromUri = intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.FROM_URI" );
                if ( fromUri != null && fromUri.length() > 0 && playlist != null
                        && playlist.indexOfUri( fromUri ) != -1 ) {
                    Toast.makeText( Podcast36004.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG ).show();
                }
            }
            else if ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals( action ) ) {
                String filename = intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.FILENAME" );
                // Only the two cache files selected in onStart and onServiceConnected trigger a
                // refresh; other files the service loads are ignored.
                if ( filename != null && ( filename.equals( "audio_cache.dat" ) ||
                                           filename.equals( "Podcast36004_cache.dat" ) ) ) {
                    refreshCacheStatus();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals( action ) ) {

            }
            else if ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals( action ) ) {
                String errorMessage = intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE" );
                if ( errorMessage != null && errorMessage.length() > 0 ) {
                    Toast.makeText( Podcast36004.this,
                                    errorMessage,
                                    Toast.LENGTH_LONG ).show();
                }
            }
        }
    }

    /**
     * Updates the screen from AudioService broadcasts, but only while the service holds this
     * playlist: state changes redraw rows, position changes move the seek bar, and errors replace
     * the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if ( !isPlaylistActive() ) {
                return;
            }

            if ( "com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals( action ) ) {
                intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0 );

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals( action ) ) {
                if ( seekBar == null ) seekBar = (SeekBar) findViewById( R.id.seekbar );
                // The maximum is reset from the service duration on every position update, so a
                // new track's length is picked up without a separate event.
                if ( seekBar != null && audioService != null ) seekBar.setMax( audioService.getDuration() );
                if ( seekBar != null ) {
                    // A missing position extra shows as 0.
                    int position = intent.getIntExtra( "com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTimeText( formatTime( position ) );
                }
                else {
                    isLoggingEnabled();
                }
            }
            else if ( "com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                showNowPlayingText();
            }
            else if ( "com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals( action ) ) {

            }
            else if ( "com.mivorio.dev5592.app509392.broadcast.ERROR".equals( action ) ) {
                String errorMessage = intent.getStringExtra( "com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE" );
                if ( errorMessage != null ) {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    /**
     * Brings the cache state of every playlist item in line with the files
     * on storage and with the audio service's playback state.
     * Returns true if any cache item was changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() {
        }

        /**
         * Runs on a background thread and reads the playlist and both service fields once, into
         * locals. Returns Boolean.TRUE when at least one cache entry was rewritten, so
         * onPostExecute redraws the list only when something changed.
         */
        @Override
        protected final Object doInBackground( Object[] parameters ) {
            // The fields are read once. The walk uses only these locals, so a playlist swapped in
            // or a service released meanwhile does not affect it.
            Playlist currentPlaylist = playlist;
            AudioCacheService cacheService = audioCacheService;
            AudioService service = audioService;
            boolean changed = false;
            // Nothing is checked until both the playlist and the cache service exist; the result
            // is then false.
            if ( currentPlaylist != null && cacheService != null ) {
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean autoDownloadAllowed = StorageUtils.isAutoDownloadEnabled();
                // With the audio service known, playback status is reconciled too; without it only
                // file presence is checked.
                if ( service != null ) {
                    boolean playlistActive = currentPlaylist.isSamePlaylist( service.getPlaylist() );
                    // When this playlist is not the service's, isCurrentItem is never consulted,
                    // because both uses below also test playlistActive.
                    AudioItem currentItem = playlistActive ? service.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    // isCancelled is tested per item, so a newer refresh or onStop ends the walk
                    // promptly.
                    for ( int index = 0; index < trackCount && !isCancelled(); index++ ) {
                        AudioItem audioItem = currentPlaylist.getItem( index );
                        if ( audioItem == null ) {
                            continue;
                        }

                        String fileName = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs( currentItem );
                        if ( cacheService.isCached( fileName ) ) {
                            CacheItem cacheItem = cacheService.getCacheItem( fileName );
                            // Persistent entries are demoted when storage is unavailable or the
                            // file is gone. A non-persistent DOWNLOADED entry becomes persistent
                            // when its file exists, or is reset to NONE otherwise; both count as a
                            // change.
                            if ( cacheItem.persistent ) {
                                if ( !( storageAvailable && isCachedFileAvailable( cacheService, cacheItem.fileName ) ) ) {
                                    cacheService.setPersistent( fileName, false );
                                    changed = true;
                                }
                            }
                            else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                if ( storageAvailable && isCachedFileAvailable( cacheService, cacheItem.fileName ) ) {
                                    cacheService.setPersistent( fileName, true );
                                }
                                else {
                                    cacheService.setStatus( fileName, CacheItem.CacheState.NONE );
                                }
                                changed = true;
                            }

                            // Queued remote, non-live items start downloading when auto-download
                            // is allowed; a PLAYING or STREAMING mark on anything but the active
                            // current item becomes STOPPED.
                            CacheItem.CacheState status = cacheItem.state;
                            if ( autoDownloadAllowed && status == CacheItem.CacheState.QUEUED ) {
                                if ( audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
                                    cacheService.startDownload( audioItem.uri, false );
                                }
                            }
                            else if ( ( status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING )
                                    && ( !playlistActive || !isCurrentItem ) ) {
                                cacheService.setStatus( fileName, CacheItem.CacheState.STOPPED );
                                changed = true;
                            }
                        }

                        // The active current item takes STREAMING or PLAYING from the service
                        // while playing, or PAUSED while paused; each such pass counts as a
                        // change, so the list redraws on every refresh during playback.
                        if ( playlistActive && isCurrentItem ) {
                            if ( service.isPlaying() ) {
                                cacheService.setStatus( fileName, service.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING );
                                changed = true;
                            }
                            else if ( service.isPaused() ) {
                                cacheService.setStatus( fileName, CacheItem.CacheState.PAUSED );
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int trackCount = currentPlaylist.size();
                    for ( int index = 0; index < trackCount && !isCancelled(); index++ ) {
                        AudioItem audioItem = currentPlaylist.getItem( index );
                        if ( audioItem == null ) {
                            continue;
                        }

                        String fileName = audioItem.uri;
                        if ( cacheService.isCached( fileName ) ) {
                            CacheItem cacheItem = cacheService.getCacheItem( fileName );
                            if ( cacheItem.persistent ) {
                                // Same file checks as above without playback status; continue
                                // skips entries that need no change, so changed stays untouched
                                // for them.
                                if ( storageAvailable && isCachedFileAvailable( cacheService, cacheItem.fileName ) ) {
                                    continue;
                                }
                                cacheService.setPersistent( fileName, false );
                            }
                            else {
                                if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                    continue;
                                }
                                if ( storageAvailable && isCachedFileAvailable( cacheService, cacheItem.fileName ) ) {
                                    cacheService.setPersistent( fileName, true );
                                }
                                else {
                                    cacheService.setStatus( fileName, CacheItem.CacheState.NONE );
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // Autoboxed to Boolean as the raw AsyncTask result.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute( Object result ) {
            // Redraws only when the task was not cancelled and at least one entry changed.
            Boolean changed = (Boolean)result;
            if ( !isCancelled() && changed && recyclerView != null ) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
