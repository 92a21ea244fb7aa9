/*
 * Runs the podcast episode list screen. The list is either built at once from resource arrays, or
 * loaded and expanded in the background by the Podcast15756_PlaylistManager service, whose local
 * broadcasts replace the playlist and pass it to AudioService. onStart binds AudioService and
 * AudioCacheService and registers four local receivers; onStop saves state, unbinds and
 * unregisters, so those two methods must stay paired. Row taps, toolbar buttons and the long-press
 * menu turn user actions into service intents or direct service calls. CacheStatusTask runs in the
 * background to bring each row's cache state in line with the files on disk and the current
 * playback.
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

/**
 * The single audio file list activity.
 */
public class Podcast15756 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// App name

	int appNameRes=-1;

	/**
     * The entity to which this activity belongs.
     */
    private static final String mEntity = "Podcast";

    // Dialog IDs.

    private static final int F_DIALOG_TRACK_INFO = 2;
    /**
     * Dialog IDs for the deprecated managed dialogs. F_DIALOG_GETTING_TRACK_INFO shows a spinner
     * while onPrepareDialog starts a metadata task, and the task's callback removes it and shows
     * F_DIALOG_TRACK_INFO.
     */
    private static final int F_DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code used for the system screen that grants the write settings permission.
     */
    private static final int PERMISSION_CHANGE_WRITE_SETTINGS = 50;

    /**
     * Determine whether to include the tracks that download on demand. Initially set to true.
     */
    private static boolean downloadOptionsEnabled = true;

    /**
     * Checks whether the parent activity can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Specify what action is enabled for setting individual songs as ringtones.
     */
    private boolean ringtoneActionEnabled = false;

    /**
     * Specify what action is enabled for setting a notification sound.
     */
    private boolean notificationActionEnabled = false;

    /**
     * Specify what action is enabled for setting an alarm sound.
     */
    private boolean alarmActionEnabled = false;

    /**
     * Determine if the share item appears in the row context menu. Initially set to true.
     */
    private boolean shareEnabled = true;

    /**
     * Determine if the share item is included in the options menu. Initially set to true.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Used to enable auto play feature.
     */
    private int autoPlayTrack = -1;

    /**
     * The player style to use for audio tracks in the list.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
	 * Set while the configuration is changing.
	 */
	private boolean configChanging = false;
	
	/**
	 * Used to track the current toast, if any.
	 */
    private Toast toast = null;
    
    private int noDurationMarker = -536870913;

    private int noPositionMarker = -536870913;
    
    /**
     * The seekbar showing the playback position.
     */
    private SeekBar seekBar;
    
    /**
     * Flag to toggle blinking on and off.
     */
    private boolean titleBlinkOn = false;
    
    /**
     * TextView showing the current playback time.
     */
    private TextView currentTimeView;
    
    /**
     * Status text for restoring the details.
     */
    private String statusText;
    
    /**
     * Title TextView for periodic update to details.
     */
    private TextView trackTitleView;
    
    /**
     * Handler used to post UI work.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The initial rotation type.
     */
    private int initialRotation = -1;

    // Audio file objects.

    /**
     * The playlist shown in the list.
     */
    private Playlist playlist;

    /**
     * Flag used to track a binding request for the audio service.
     */
    private boolean audioBindRequested = false;
    
    /**
     * Flag used to track the binding between the activity and the audio service.
     */
    private boolean audioBound = false;
    
    /**
     * The AudioService object that the audio is played with, after it is bound.
     */
    private AudioService audioService;

    /**
     * Flag used to track a binding request for the audio cache service.
     */
    private boolean audioCacheBindRequested;

    /**
     * Flag used to track the binding between the activity and the audio cache service.
     */
    private boolean audioCacheBound;
    
    /**
     * The AudioCacheService object to use with the playlist, after it is bound.
     */
    private AudioCacheService audioCacheService;
    
    /**
     * Receiver used to get broadcasts from the AudioCacheService about track download completion.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    
    /**
     * Receiver used to get broadcasts from the AudioService about playback state changes and new track starts.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Used only so it can be stopped in onStop().
     */
    private CacheStatusTask cacheTask;

    /**
     * Receiver used to get broadcasts from the SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receiver used to know when the playlist is restored or expanded.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Broadcast manager for the service broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Flag tracking whether to start playback after loading of the playlist.
     */
    private boolean startPlaybackPending;

    /**
     * The menu item for refreshing the view.
     */
	private MenuItem refreshMenuItem;
	
	/**
	 * Flag tracking whether the progress animation should start when the menu item is ready.
	 */
	private boolean progressActive;
	
	/**
	 * Flag tracking whether the Refresh menu item is visible.
	 */
	private boolean refreshNeeded;
	
	/**
	 * Flag tracking whether the current Playlist can be refreshed.
	 */
	private boolean playlistExpandable;

    // Track Info dialog fields and objects.

    /**
     * Flag used to track whether the Track Info dialog is visible.
     */
    boolean trackInfoShowing;
    
    /**
     * The layout used to display track properties.
     */
    private View trackInfoView;
    
    /**
     * The scroll position of the track info text.
     */
    int trackInfoScrollY;
    
    /**
     * The current title string.
     */
    String trackTitle;
    
    /**
     * The current album string.
     */
    String trackAlbum;
    
    /**
     * The current artist string.
     */
    String trackArtist;
    
    /**
     * The current year string.
     */
    String trackYear;
    
    /**
     * The current Shoutcast info text.
     */
    String trackShoutcast;
    
    /**
     * The current track description string.
     */
    String trackDescription;
	
    /**
     * The item to get track info for.
     */
    AudioItem trackInfoItem;
    
    /**
     * The task getting the track info.
     */
    TrackInfoTask trackInfoTask;
    
    /**
     * The most recent bad HTML response.
     */
    volatile String lastBadHtml;

    // In-list UI fields and objects.

    /**
     * The recycler view for the list.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager for the recycler view.
     */
    protected LinearLayoutManager layoutManager;
    
    /**
     * The cache source handed to the list adapter.
     */
    private CacheSource cacheStatusSource;

    /**
     * Available for toolbar color only.
     */
    private int toolbarColor;

    /**
     * The group number of the ringtone setting that is pending a permission request.
     */
    private int pendingGroup = -1;

    /**
     * The item number of the ringtone setting that is pending a permission request.
     */
    private int pendingItemId = -1;

	// Context menu items and methods.

    public static final int F_CONTEXT_MENU_SET_RINGTONE = 1;
    /**
     * The three ringtone group IDs (1, 2 and 3) are also passed as permission request codes by
     * handleRingtonePermission and matched again in onRequestPermissionsResult. They must stay
     * distinct from any other request code this activity passes to requestPermissions.
     */
    public static final int F_CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    public static final int F_CONTEXT_MENU_SET_ALARM_TONE = 3;

    /**
     * Share uses group 4, so the value 5 and the range 7 to 10 are free between the numbered
     * groups.
     */
    public static final int F_CONTEXT_MENU_SHARE = 4;

    /**
     * These are group IDs, not item IDs. onCreateItemContextMenu adds each entry with one of these
     * as the group and the track position as the item ID, and onContextItemSelected switches on
     * getGroupId and reads the position back from getItemId.
     */
    public static final int F_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    public static final int F_CONTEXT_MENU_DOWNLOAD = 12;
    public static final int F_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    public static final int F_CONTEXT_MENU_STREAM_PLAY = 14;
    public static final int F_CONTEXT_MENU_LOCAL_PLAY = 15;
    public static final int F_CONTEXT_MENU_LOCAL_PAUSE = 16;
    public static final int F_CONTEXT_MENU_LOCAL_STOP = 17;
    public static final int F_CONTEXT_MENU_LOCAL_REWIND = 18;
    public static final int F_CONTEXT_MENU_DELETE = 19;

    /**
     * View details is group 6. It is always added as the last entry of the row context menu, with
     * or without a bound cache service.
     */
    public static final int F_CONTEXT_MENU_VIEW_DETAILS = 6;

    /**
     * The connection to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread once binding succeeds. It decides whose playlist wins, restarts
        // the cache sync and starts any playback that was waiting for the service.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binderService) {
            // The service instance is taken from the binder's serviceReference. audioService can
            // still end up null, and the null check below then skips all playlist work.
            ServiceBinder binder = (ServiceBinder)binderService;
            audioService = (AudioService)binder.serviceReference.get();
            audioBound = true;
            // Update the audio service with any new playlist.
            if ((playlist != null) && (audioService != null)) {
                // If the service already holds a non-empty playlist that isSamePlaylist as ours,
                // the service's instance is adopted so that its current index and state drive the
                // rows. If the service holds a different non-empty playlist, nothing is pushed and
                // it keeps playing that one.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // Make sure the adapter has the loaded one.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist, or an empty one, so the activity's list becomes
                    // the service's list. playerType gets the same value 2 that every play intent
                    // in this class carries as PLAYER_TYPE.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Rerun the sync now that audioService is known. Only the branch with a service
                // sets the PLAYING, STREAMING or PAUSED state on the current row.
                startCacheStatusTask();

                // autoPlayTrack comes from the "AutoPlayTrack" extra read in onCreate and takes
                // priority over startPlaybackPending. Both are cleared so that a later refreshList
                // does not start the same track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Rebuild the options menu so onPrepareOptionsMenu can show goto_current_track now
            // that the service can be asked for its playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. The audioService field keeps its last reference
            // until onDestroy sets it to null.
            audioBound = false;
        }
    };

    /**
     * The connection to the audio cache service.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        // Runs when the cache service binding succeeds. It loads the cache files, reactivates
        // playback for this list and hands the cache to the adapter.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binderService) {
            ServiceBinder binder = (ServiceBinder)binderService;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            audioCacheBound = true;

            // Load the cache files.
            audioCacheService.selectFile("audio_cache.dat");
            // selectFile names the shared audio_cache.dat and loadCache reads this activity's own
            // cache file. AudioCacheServiceReceiver reacts to a LOADED broadcast for either name
            // by restarting the cache status task.
            audioCacheService.loadCache("Podcast15756_cache.dat");

            // Reactivate the audio service only if it is playing this same playlist; a service
            // busy with another list is left alone.
            if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Make sure the adapter has the cache.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            // The adapter exists only after refreshList has run, which happens once a playlist is
            // available. When it is created later, refreshList passes the cache source itself.
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clearing the adapter's cache source here means rows stop reading from a service that
            // is going away.
            audioCacheBound = false;
            cacheStatusSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };

    /**
     * The timer that blinks the current time view.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each run flips titleBlinkOn after applying it, so successive ticks alternate between
        // visible and invisible. Nothing happens until the current time view has been looked up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // INVISIBLE rather than GONE keeps the view's space in the layout, so the row does
                // not jump while blinking.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms only while the service reports playing. Once playback
        // pauses or stops the loop ends, and it must be posted again to resume.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is treated as no position: the bar is set to -1 and the
                    // time shows 0:00 instead of going through TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Create a pending intent to play an item in the playlist.
     * @param playlist The playlist that includes the track that will play.
     * @param index The zero-based index of the track in the playlist.
     * @param title The title of the track.
     * @param requestCode The request code unique to the generated intent.
     * @return The pending intent to play the item from the list.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        // PendingIntent.getService with flags 0 returns an existing pending intent when an equal
        // intent and the same requestCode are already registered. That is why callers pass a fresh
        // code from RequestCodes.next().
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        // The PLAY action targets AudioService directly. The track index and player type 2 travel
        // as extras, so no service binding is needed to start playback from a pending intent.
        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
        }
        // The prefs name of the playlist manager is passed along so the receiving service can
        // identify which manager's stored state belongs to this list.
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", Podcast15756_PlaylistManager.getPrefsName());
        if ((title != null) && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", title);
        }
        // A second pending intent that loads Podcast15756_playlist.json through the playlist
        // manager is embedded in the play intent. It gets its own request code from
        // RequestCodes.next().
        Intent loadIntent = Podcast15756_PlaylistManager.newLoadIntent(context, "Podcast15756_playlist.json");
        PendingIntent listenLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", listenLoadIntent);
        return intent;
    }

    /**
     * Calculate a string like "listening to" song, with available metadata.
     * @param item The specified AudioItem object.
     * @return The formatted string with "listening to" prefix.
     */
    private String describeTrack(AudioItem item) {
        // Builds "title (album, artist, date) uri" and leaves out the missing parts. For example,
        // title "Intro", artist "Crew", no album or date and uri "a.mp3" give "Intro (Crew) a.mp3"
        // inside the listening_to string.
        String songInfo = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String songTitle = item.title;
            String songAlbum = item.album;
            String songArtist = item.artist;
            String songYear = item.date;
            boolean haveAlbum = (songAlbum != null) && (songAlbum.length() > 0);
            boolean haveArtist = (songArtist != null) && (songArtist.length() > 0);
            boolean haveYear = (songYear != null) && (songYear.length() > 0);
            songInfo = songTitle;
            // The parentheses are added only when at least one of album, artist or year is
            // present. The first part found gets no comma before it.
            if (haveAlbum || haveArtist || haveYear) {
                songInfo += " (";
                if (haveAlbum) {
                    songInfo += songAlbum;
                    if (haveArtist) {
                        songInfo += ", " + songArtist;
                    }
                    if (haveYear) {
                        // The year field goes through DateParser and is shown as an abbreviated
                        // date. A value that DateParser cannot handle is not guarded here.
                        songInfo += ", " + DateUtils.formatDateTime(this, DateParser.parse(songYear).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                } else if (haveArtist) {
                    songInfo += songArtist;
                    if (haveYear) {
                        songInfo += ", " + DateUtils.formatDateTime(this, DateParser.parse(songYear).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                } else if (haveYear) {
                    songInfo += DateUtils.formatDateTime(this, DateParser.parse(songYear).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
                songInfo += ")";
            }
            // In this branch songInfo always starts with the non-empty title, so the separator
            // space is always added before the URI.
            if (songInfo.length() > 0) {
                songInfo += " ";
            }
            songInfo += item.uri;
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            songInfo = item.uri;
        }
        // With no title and no URI the placeholder gets an empty string, so the result is never
        // empty: it is at least the listening_to text itself.
        return getString(R.string.listening_to, songInfo);
    }

    /**
     * pendingGroup and pendingItemId are stored first, because the rationale dialog and
     * onRequestPermissionsResult run later and read them instead of these parameters.
     */
    private void handleRingtonePermission(int group, int itemId) {
        pendingGroup = group;
        pendingItemId = itemId;
        // WRITE_EXTERNAL_STORAGE is checked in addition to the write-settings check done by
        // callers. Ringtone setting therefore needs both grants before SetRingtoneService starts.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first; the permission is requested after the user accepts it.
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The positive button asks for the permission, using the stored
                                // group as the request code. Every other button clears the pending
                                // pair so a stale request cannot be replayed.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast15756.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingGroup = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingGroup = -1;
                                pendingItemId = -1;
                            }
                        }
                );
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            // The answer arrives in onRequestPermissionsResult, which clears the pending pair
            // whatever the outcome.
            return;
        }
        // Permission has already been granted, so proceed.
        switch (group) {
            // Each ringtone group maps to its RingtoneManager type; any other group does nothing.
            case F_CONTEXT_MENU_SET_RINGTONE:
                setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case F_CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case F_CONTEXT_MENU_SET_ALARM_TONE:
                setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pending pair is cleared after an immediate grant too, so onActivityResult cannot act
        // on it twice.
        pendingGroup = -1;
        pendingItemId = -1;
    }

    /**
     * Load the playlist from persistent storage.
     * @param maxAgeMillis The maximum age of the playlist, in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis)
	{
		// Starts the manager service with the file name and maximum age. The result comes back as
		// a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
		// PlaylistManagerReceiver call expandPlaylist.
		Intent loadPlaylistIntent = new Intent("com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.action.LOAD", null, this, Podcast15756_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15756_playlist.json");
		// Callers pass 86,400,000 ms (24 × 60 × 60 × 1000, one day) or 0, the latter when onCreate
		// is restoring the track info dialog.
		loadPlaylistIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	/**
	 * Shows the track info dialog for a live stream or after an asset failed to open. The status
	 * argument may be null or ShoutcastInfo.empty(), and both give a dialog with no station block.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo status)
	{
		// The pending request is cleared first so that onSaveInstanceState no longer stores
		// "GettingTrackInfo" for a finished request.
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			// Posting to uiHandler, which is created with the activity, keeps the dialog calls on
			// the main thread whichever thread calls this method.
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(F_DIALOG_GETTING_TRACK_INFO);
					
					// The comparison is by identity, so only the exact empty() instance counts as
					// having no station data.
					if ((status != null) && (status != ShoutcastInfo.empty())) {
						String newLine = System.getProperty("line.separator");
						String shoutcastInfo = "";
						String title = status.getSongTitle();
						if (title.length() > 0) {
							// The item title and the station's current song are joined with two
							// line breaks. With an empty song title only the item title is shown.
							trackTitle = item.title + newLine + newLine + status.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// Builds five lines: online or offline, current and unique listeners,
						// peak, maximum and bitrate. Only the last line has no trailing separator.
						shoutcastInfo += getString(status.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
						shoutcastInfo += getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + newLine;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, status.peakListeners) + newLine;
						shoutcastInfo += getString(R.string.metadata_max_listeners, status.maxListeners) + newLine;
						shoutcastInfo += getString(R.string.metadata_bitrate, status.bitrate);
						trackShoutcast = shoutcastInfo;
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					// Artist, album and year are emptied so onPrepareDialog hides their rows
					// instead of showing values from a previous track.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
	        		trackInfoScrollY = 0;
					trackInfoShowing = true;
			        showDialog(F_DIALOG_TRACK_INFO);
			        isNewHtml(item.uri);
				}
			});
		}
	}

    /**
     * Set the specified repeat mode.
     * @param mode The repeat mode to set.
     * @param message The message to show, or NULL (or empty) to keep it quiet.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode is written to the service, the local playlist and preferences, so it takes
        // effect now and survives a restart.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
			playlist.repeatMode = mode;
		}
    	// Stored as the enum name under REPEAT_MODE. commit() writes synchronously on the calling
    	// thread.
    	SharedPreferences sp = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);
    	if (sp != null) {
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
    	}
	    if (message != null && message.length() > 0) {
	    	if (message != null && message.length() > 0) {
	    		// One Toast is reused, so quick repeated taps replace the text of the message on
	    		// screen instead of queuing new toasts.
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
     * Display the rationale and dialog buttons for permission requests.
     * @param rationale The message to display.
     * @param dialogListener The listener for both dialog buttons.
     * @param cancelListener The listener called when the dialog is cancelled.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the `which` argument. The
        // cancel listener covers back presses and taps outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Return TRUE if the specified filename exists in the cache directory.
     * @param filename The filename (without a relative path).
     * @return TRUE if the specified filename exists in the cache directory; FALSE if it doesn't.
     */
	private boolean isCachedFile(String filename)
    {
    	// isCachedFile is called from CacheStatusTask on a background thread, so the field is read
    	// once into a local that onStop cannot set to null between the check and the use.
    	AudioCacheService audioCacheService = this.audioCacheService;
    	return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
    			&& (new File(audioCacheService.getFilePath(filename))).exists();
    }

    /**
     * Return TRUE if the specified HTML is non-NULL and differs from the last bad HTML.
     * @param html The current HTML.
     * @return TRUE if the HTML is non-NULL and doesn't match the last bad HTML value.
     */
    private boolean isNewHtml(String html)
    {
    	// When lastBadHtml is null, any non-null value counts as new.
    	return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Request WRITE_SETTINGS permission for the appropriate active group.
     * @param group The permission group to request permission for.
     * @param itemId The item ID to store for the specified group.
     */
    private void requestWriteSettings(final int group, final int itemId) {
        // The pending pair is stored so that onActivityResult can continue to the
        // storage-permission step after the system settings screen closes.
        pendingGroup = group;
        pendingItemId = itemId;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the
                                // per-app write-settings toggle. The result returns with request
                                // code 50.
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                                startActivityForResult(writeSettingsIntent, PERMISSION_CHANGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    /**
     * Hand the updated playlist to the audio service, keeping its current track.
     * @param updatedPlaylist The newly loaded or expanded playlist.
     */
    private void updateServicePlaylist(Playlist updatedPlaylist)
    {
        // Called after the receiver has already assigned updatedPlaylist to playlist. With no
        // service or a null list nothing happens; if the service has no playlist, the new one is
        // simply handed over.
        if ((audioService != null) && (updatedPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service list does not match ours, it must at least be the same playlist
                // by identity, or the service is left playing its other list and nothing is handed
                // over.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }
                    // The old index is kept when the item there is still the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by URI. For example, if old index 2 no longer agrees and the
                    // item is found at 4, the new list's current index becomes 4.
                    int oldCurrentIndex = oldPlaylist.getCurrentIndex();
                    if ((oldCurrentIndex == -1) || (!AudioItem.areSame(oldPlaylist.getItem(oldCurrentIndex), audioService.getCurrentItem()))) {
                        AudioItem oldCurrentItem = audioService.getCurrentItem();
                        if (oldCurrentItem != null) {
                            oldCurrentIndex = updatedPlaylist.indexOf(oldCurrentItem);
                            if (oldCurrentIndex == -1) {
                                oldCurrentIndex = updatedPlaylist.indexOfUri(oldCurrentItem.uri);
                            }
                        } else {
                            oldCurrentIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // current index untouched.
                    if (updatedPlaylist.isValidIndex(oldCurrentIndex)) {
                        updatedPlaylist.setCurrentIndex(oldCurrentIndex);
                    }
                }
                // The playback state is copied from the service so that the rows of the new list
                // show the right play or pause state.
                updatedPlaylist.state = audioService.getState();
            }
            // This handover is skipped only by the early return above.
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Set the specified status text to the Now Playing box.
     * @param text The status text to display.
     */
    private void setStatusText(String text)
    {
		// statusText is saved in onSaveInstanceState. The view is looked up lazily and cached, and
		// onStop and playTrack set the cache to null.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
    }

    /**
     * Start the playback of a new file.
     * @param index The zero-based index of the AudioItem object to become current and play.
     */
    private void playTrack(int index)
    {
		// The local current index is set before the adapter lookup, so the highlighted row moves
		// even when no service is bound yet.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

        // The item comes from the adapter, whose list refreshList keeps equal to this.playlist. A
        // missing adapter means nothing plays.
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

    	if ((item != null) && (audioService != null)) {
    		audioService.setPlaylist(playlist);
			audioService.playerType = 2;
            audioService.setActive(true);
            // The play action string is asked from the service instance. The saved seek position
            // is added only when the cache holds one of at least 0, so playback resumes where it
            // stopped.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int savedSeekPosition = audioCacheService.getProgress(item.uri);
                if (savedSeekPosition >= 0) {
                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", savedSeekPosition);
                }
            }
    		// startService and bindService take the same intent. Starting keeps playback going
    		// after onStop unbinds.
    		startService(playIntent);
            // The view is dropped here so the next setStatusText looks it up again.
            trackTitleView = null;
    		// Bind only when not yet bound; audioBindRequested lets onStart skip a second bind
    		// while the connection is pending.
    		if (!audioBound) {
    			audioBindRequested = true;
    			bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
    		}
		}
    }

    /**
     * Start setting the selected file as the system ringtone.
     * @param itemId The item index of the item to set.
     * @param ringtoneType The type of ringtone the user selected.
     */
    private void setAsRingtone(int itemId, int ringtoneType)
    {
		// Checks run in this order: external storage mounted, playlist present, index valid, item
		// not a live stream, and a phone radio present for the ringtone type only. Each failure
		// shows a long toast and stops.
		if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
        }
		
		// A null playlist returns with a toast, but an invalid index leaves item null and reaches
		// the could-not-get-item toast below.
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(itemId)) {
				item = playlist.getItem(itemId);
			}
		} else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (item != null) {
			// Only the ringtone type needs telephony. Notification and alarm sounds are still
			// allowed on devices without a phone radio.
			if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}

			if (!isTelephonyDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

			// Start the service, and it will do the work on a background thread.
			Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
			// The item, the playlist folder and the type are passed to SetRingtoneService, which
			// does the work. Its result comes back to SetRingtoneReceiver.
			setRingtoneIntent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", item);
			setRingtoneIntent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			setRingtoneIntent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			this.startService(setRingtoneIntent);
		} else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants.
     * Callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

	/**
	 * Gives "podcast_event" from mEntity.
	 */
	private static String buildEventName() {
        return mEntity.toLowerCase() + "_event";
    }

	/**
	 * Expand the playlist by downloading a new one.
	 */
	private void expandPlaylist()
	{
		// Expansion uses the application context, so the service keeps no reference to this
		// activity.
		Intent expandIntent = new Intent("com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast15756_PlaylistManager.class);
        
        // A list with no tracks but the fixed ID, MANUAL type, current shuffle order, repeat OFF
        // and the episode detail class is set as the manager's current playlist before the service
        // starts.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast15756/podcast_playlist_0";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15756_Episode";
        Podcast15756_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager gets resource array IDs rather than contents. The four arrays are the same
        // ones onCreate uses for the non-expandable list.
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15756_track_files);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15756_track_titles);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15756_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15756_track_types);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15756_playlist.json");
        // The manager is told to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
		
		// Stopped again by the PLAYLIST_EXPANDED broadcast, by an ERROR broadcast with
		// ERROR_EXPANDING status, or in onStop.
		startRefreshAnimation();
	}

    /**
     * Refresh the list after changes to audio objects or relationships.
     */
    private void refreshList()
	{
		// Before onCreate has found the recycler view this does nothing. Afterwards it creates the
		// adapter once and later only swaps its playlist and cache source.
		if (recyclerView == null) {
			return;
		}

        // The adapter may be created with a null cache source when the cache service is not bound
        // yet; onServiceConnected adds it later.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast15756));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        // The scroll position saved under "listIndex" in saveListState is reapplied after each
        // refresh.
        restoreScrollPosition();
		
    	// Playback that is pending is handled only when both playlist and service exist; otherwise
    	// onServiceConnected starts it after binding.
    	if ((playlist != null) && (audioService != null)) {
    		if (autoPlayTrack >= 0) {
    			boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
	      		// Plays when the service is stopped, or paused on a different playlist. A paused
	      		// track of this same playlist is left alone.
	      		if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
	      		}
				autoPlayTrack = -1;
			} else {
				// With no auto play track and no pending start, return early, which also leaves
				// startPlaybackPending untouched.
				if (!startPlaybackPending) {
					return;
				}
    			boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
	      		if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
	      		}
			}
			// Cleared once the check has run, whether or not playTrack was called.
			startPlaybackPending = false;
		}
	}
	
	/**
	 * Priority: the local playlist's mode, then the service's, then SEQUENTIAL. The first branch
	 * can return null when the playlist's shuffleMode is null.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode result = null;
        // result is always null at this point, so this block always runs.
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
	}

	/**
     * Restore the scroll position of the Playlist.
     */
    private void restoreScrollPosition()
    {
    	// getPreferences gives a preferences file private to this activity class. A missing
    	// "listIndex" scrolls to the top (0).
    	SharedPreferences appSharedPrefs = getPreferences(MODE_PRIVATE);
		if (appSharedPrefs != null) {
			int index = appSharedPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
    }

    /**
     * Show the text in the current time view.
     * @param text The time text to display.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = ((TextView)findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Save the scroll position of the Playlist.
     */
    private void saveListState()
    {
    	// Before onCreate creates the layout manager there is nothing to save.
    	if (layoutManager == null) {
    		return;
    	}
    	
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION happens when no row is completely visible, for example with an empty list,
        // and is stored as 0.
        if (position == RecyclerView.NO_POSITION) {
        	position = 0;
        }
		SharedPreferences appSharedPrefs = getPreferences(MODE_PRIVATE);
		if (appSharedPrefs != null) {
			SharedPreferences.Editor editor = appSharedPrefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
	    		if (playlist != null) {
	    			// The player state name and current index are stored next to the scroll
	    			// position in the same commit.
	    			editor.putString("playerState", playlist.state.name());
	    			editor.putInt("currentTrack", playlist.getCurrentIndex());
	    		}
	    		editor.commit();
			}
		}
    }

    /**
     * True only when both objects exist and the service's list is the same playlist as ours. It
     * gates the receiver, prev and next.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns whether settings can be altered.
     * @return true if can, false if not.
     */
    private boolean canWriteSettings() {
        // Below API 23 (M) the write-settings grant comes with installation. From M on, it is
        // asked of Settings.System.canWrite.
        boolean canWrite = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
        if (!canWrite) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Start a new task that syncs the cache states with the playlist.
     */
    private void startCacheStatusTask()
    {
        // An AsyncTask can run only once, so each call makes a new one. The earlier one is
        // cancelled; only the latest is kept and cancelled in onStop().
        if (cacheTask != null) {
            // cancel(true) may interrupt the running thread. The loops in doInBackground also
            // check isCancelled between items.
            cacheTask.cancel(true);
        }
        cacheTask = new CacheStatusTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * Determine whether the device has a phone radio (or the type can't be checked).
     * @return False only if the device reports no phone type.
     */
    private boolean isTelephonyDevice() {
        // A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE blocks
        // setting a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Determine whether the external storage is mounted for read and write.
     * @return True if read and write permission works, false if not.
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes. A read-only mount or any other state fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Start the rotating refresh animation, or flag it to start when the menu item is ready.
     */
    private void startRefreshAnimation()
	{
		// The options menu may not exist yet, for example during onCreate. In that case
		// progressActive makes onCreateOptionsMenu start the animation, and the flag is kept in
		// the saved state across recreation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}
	
    /**
     * Stop the rotating refresh animation.
     */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even when the menu item is missing, so a later menu build will not start the
		// animation.
		progressActive = false;
	}

    /**
     * Save the playlist to persistent storage for fast recovery.
     */
    private void savePlaylist()
	{
    	// The playlist is handed over through the manager's static setCurrentPlaylist before the
    	// SAVE intent starts. The file name matches the one loadPlaylist reads.
    	Intent savePlaylistIntent = new Intent("com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.action.SAVE", null, this, Podcast15756_PlaylistManager.class);
    	savePlaylistIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15756_playlist.json");
		Podcast15756_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(savePlaylistIntent);
	}

    /**
     * React to the user selecting a track row.
     * @param position The zero-based position of the track in the playlist.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        // Go to the detail activity with this item's details.
        Intent intent = new Intent(this, Podcast15756_Episode.class);
        // CLEAR_TOP reuses an existing episode activity in the task instead of stacking another
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The detail activity gets the list through the manager's static current playlist and only
        // the index through the intent.
        Podcast15756_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch goes through AdLoader.showInterstitial, which is given an ActivityLauncher
        // for the intent.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Specify how the long-press context menu appears.
     * @param menu The ContextMenu object that will be used to create the menu.
     * @param position The index of the item in the list that's getting the menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // No menu entries at all are added for an invalid position or a missing playlist.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service, only the share and track info entries can appear.
        if (audioCacheService != null) {
            // Remote items that are not local files and not stored in the cache get download and
            // stream entries; every other item gets local playback entries.
            boolean offerStartAndStreamOptions = (item != null) && item.isRemote() && !item.isLocalFile() && !audioCacheService.isStored(item.uri);
            if (offerStartAndStreamOptions) {
                if (downloadOptionsEnabled) {
                    // Offer downloading unless it is already queued, downloading, downloaded or playing.
                    boolean downloadPending = true;
                    // downloadPending stays true, which hides both download entries, while the
                    // state is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                        if ((state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING)) {
                            downloadPending = false;
                        }
                    }
                    if (!downloadPending) {
                        // Download-and-play is also hidden while the track is streaming, but plain
                        // download is still offered.
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(F_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(F_CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel is offered only while the cache reports DOWNLOADING.
                if ((audioCacheService != null) && (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(F_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered unless the state is STREAMING, DOWNLOADING, DOWNLOADED or
                // PLAYING.
                boolean startAndStreamTrackOptionsHidden = true;
                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                    if ((state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING)) {
                        startAndStreamTrackOptionsHidden = false;
                    }
                }
                if (!startAndStreamTrackOptionsHidden) {
                    menu.add(F_CONTEXT_MENU_STREAM_PLAY, position, 0, R.string.audio_context_menu_stream);
                }

                // The row is the current track only if the service is playing this playlist and
                // the row is its current index.
                boolean currentAndSelectedTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (currentAndSelectedTrack && audioService.isPlaying()) {
                    menu.add(F_CONTEXT_MENU_LOCAL_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop appears for the current track while playing or paused. Rewind also needs a
                // service position above 0.
                if (currentAndSelectedTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(F_CONTEXT_MENU_LOCAL_STOP, position, 0, R.string.audio_context_menu_stop);
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(F_CONTEXT_MENU_LOCAL_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(F_CONTEXT_MENU_LOCAL_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean currentAndSelectedTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                // This branch reads the playback state stored on the playlist rather than asking
                // the service.
                AudioService.PlaybackState playerState = playlist.state;
                // Play is offered for any row except the current one while its state is Playing.
                if (!currentAndSelectedTrack || (playerState != AudioService.PlaybackState.Playing)) {
                    menu.add(F_CONTEXT_MENU_LOCAL_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                if (currentAndSelectedTrack) {
                    if ((playerState == AudioService.PlaybackState.Playing) || (playerState == AudioService.PlaybackState.Preparing)) {
                        menu.add(F_CONTEXT_MENU_LOCAL_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for the current row in every state except Stopped, so Preparing
                    // and Paused included.
                    if (playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(F_CONTEXT_MENU_LOCAL_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(F_CONTEXT_MENU_LOCAL_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(F_CONTEXT_MENU_LOCAL_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only for items whose file the cache reports as stored.
                if ((item != null) && audioCacheService.isStored(item.uri)) {
                    menu.add(F_CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share and track info are added whether or not the cache service is bound.
        if (shareEnabled) {
            menu.add(F_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
        menu.add(F_CONTEXT_MENU_VIEW_DETAILS, position, 0, R.string.audio_context_menu_track_info);
    }

    /**
     * Get the activity title used for analytics.
     * @return The activity title as a String object.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string used for the toolbar in onCreate.
        return getString(R.string.Podcast15756_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Returns "Podcast" from mEntity.
        return mEntity;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Return the set of names of activities that can be used as the parent for this activity.
     * @return A String[] array with the full class names of the activities that can be used as the parent.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from a string array resource, so they can change
        // without code changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
    	return false;
    }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is static and shared by all instances of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen gives no useful result code, so the grant is read again through
        // canWriteSettings.
        switch (requestCode) {
            case PERMISSION_CHANGE_WRITE_SETTINGS:
                boolean granted = canWriteSettings();
                if (granted) {
                    // On grant, the storage-permission step continues with the stored pair. Both
                    // values must be set, since -1 means no request is pending.
                    if ((pendingGroup != -1) && (pendingItemId != -1)) {
                        handleRingtonePermission(pendingGroup, pendingItemId);
                    }
                } else {
                    pendingGroup = -1;
                    pendingItemId = -1;
                }
                break;
            default:
                break;
        }
        // super is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
	        // Toolbar button clicks. Each playback command is sent as a service intent built from
	        // the bound service's action strings, so nothing happens before binding.
	        switch(view.getId()) {
	        case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
	    			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes the list's current index, or 0 without a playlist.
                    int startPosition = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", startPosition);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
	    			startService(intent);
	    			buildEventName();
	    			getActivityTitleForAnalytics();
	    			// Analytics records the same category, action and label as the context menu
	    			// play entries.
	    			Analytics.logEvent("Podcast", "Play", "Podcast15756");
				}
	    		break;
	        case R.id.pause:
				if (audioService != null) {
    				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
				}
	    		break;
	        case R.id.stop:
				if (audioService != null) {
    				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
				}
	    		break;
	        case R.id.prev:
				// When the service plays this list, prev asks the service to step back; otherwise
				// only the local current index moves and the rows redraw.
				if (isPlayingThisPlaylist()) {
    				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
				} else if (playlist != null) {
					// Moving the index without the service changes only which row is highlighted;
					// no audio starts.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
		            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
	    		break;
	        case R.id.next:
				if (isPlayingThisPlaylist()) {
    				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
		            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
	    		break;
			case R.id.indicator_shuffle:
				// The shuffle mode is switched on the playlist and the message is shown.
				if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					// The toggle reads getPlaylistOrder, so when there is no playlist the
					// service's mode decides which message is shown.
					if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
				} else {
					if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.indicator_repeat:
				String message = "";
				// A null repeat mode counts as OFF. Each tap cycles OFF to ONE_TRACK to ALL_TRACKS
				// and back to OFF, with a toast for each step.
				Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
				case OFF:
					message = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;
				case ONE_TRACK:
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					break;
				case ALL_TRACKS:
					message = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
					break;
				default:
					break;
				}
				break;
			default:
				break;
	        }
        }
    }

    /**
     * Handle a user click on the specified context menu item.
     * @param menuItem The menu item.
     * @return TRUE to absorb the request, FALSE to let other menu handlers process it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item ID holds the track position.
        int itemIndex = menuItem.getItemId();
        // The item ID holds the row position written by onCreateItemContextMenu. -1 falls through
        // to the superclass.
        if (itemIndex != -1) {
        	// Dispatch is by group ID, as each entry's action is its group.
        	int id = menuItem.getGroupId();
        	switch (id) {
	        	case F_CONTEXT_MENU_VIEW_DETAILS:
	        		if (playlist != null) {
		        		AudioItem item = playlist.getItem(itemIndex);
		        		if (item != null) {
	        				// onPrepareDialog for the getting-info dialog reads trackInfoItem to
	        				// choose and start the fetch task.
	        				trackInfoItem = item; // Set the member used in onPrepareDialog.
	        				showDialog(F_DIALOG_GETTING_TRACK_INFO);
	        			}
	        		}
        			break;
                case F_CONTEXT_MENU_SET_RINGTONE:
                    if (ringtoneActionEnabled) {
                        // Two stages: the write-settings grant first, then
                        // handleRingtonePermission checks storage. Without write settings,
                        // requestWriteSettings continues the chain in onActivityResult.
                        if (canWriteSettings()) {
                            handleRingtonePermission(F_CONTEXT_MENU_SET_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettings(F_CONTEXT_MENU_SET_RINGTONE, itemIndex);
                        }
                    }
                    break;
                case F_CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    if (notificationActionEnabled) {
                        if (canWriteSettings()) {
                            handleRingtonePermission(F_CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemIndex);
                        } else {
                            requestWriteSettings(F_CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemIndex);
                        }
                    }
                    break;
                case F_CONTEXT_MENU_SET_ALARM_TONE:
                    if (alarmActionEnabled) {
                        if (canWriteSettings()) {
                            handleRingtonePermission(F_CONTEXT_MENU_SET_ALARM_TONE, itemIndex);
                        } else {
                            requestWriteSettings(F_CONTEXT_MENU_SET_ALARM_TONE, itemIndex);
                        }
                    }
                    break;
                case F_CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        // describeTrack never returns an empty string, so the app-name fallback
                        // below is not reached for a found item.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(itemIndex);
                            if (shareItem != null) {
                                String textToShare = describeTrack(shareItem);
                                if (textToShare.length() == 0) {
                                    textToShare = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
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
	            case F_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
	        		if (playlist != null) {
		            	AudioItem item = playlist.getItem(itemIndex);
		                if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
	                        // A fresh request code keeps this pending intent separate from earlier
	                        // ones for other tracks.
	                        int requestCode = RequestCodes.next();
	                        PendingIntent playPI = buildPlayPendingIntent(this, playlist, itemIndex, item.title, requestCode);
	                        if (playPI != null) {
	                        	// Download the file and then play the playlist.
		                		if (audioCacheService != null) {
                                    // With the cache bound the download starts directly and the
                                    // pending intent plays the track once it finishes.
                                    audioCacheService.downloadFile(item.uri, false, true, playPI);
		                		} else {
	                                // Without a bound cache service, a DOWNLOAD intent carries the
	                                // URI, the autoplay flag and the same play pending intent.
	                                Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                                cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", playPI);
	                                startService(cacheIntent);
		                		}
		                		buildEventName();
		                		getActivityTitleForAnalytics();
		                		Analytics.logEvent("Podcast", "Play", "Podcast15756");
	                        } else {
		                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                        }
		                }
	        		}
                	break;
	            case F_CONTEXT_MENU_DOWNLOAD:
	        		if (playlist != null) {
		            	AudioItem item = playlist.getItem(itemIndex);
		                if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
							// The same fallback: an intent starts the cache service when it is not
							// bound, with autoplay off.
							if (audioCacheService == null) {
		                		// Send an intent to start the cache service.
                                Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                                startService(cacheIntent);
							} else {
                                // Bound case: start the download without autoplay.
                                audioCacheService.startDownload(item.uri, false);
							}
		                }
	        		}
                    break;
                case F_CONTEXT_MENU_CANCEL_DOWNLOAD:
	        		// Cancelling needs a bound cache service; there is no intent fallback.
	        		if ((playlist != null) && (audioCacheService != null)) {
		            	AudioItem item = playlist.getItem(itemIndex);
			            if (item != null) {
			                audioCacheService.cancelDownload(item.uri);
			            }
	        		}
	                break;
	            case F_CONTEXT_MENU_STREAM_PLAY:
	            // Stream and local play both go through playTrack, which picks up any saved seek
	            // position from the cache.
	            case F_CONTEXT_MENU_LOCAL_PLAY:
	                playTrack(itemIndex);
	                buildEventName();
	                getActivityTitleForAnalytics();
	                Analytics.logEvent("Podcast", "Play", "Podcast15756");
        			break;
	            case F_CONTEXT_MENU_LOCAL_PAUSE:
	            	// Pause and stop act only when the selected row is still the current track of
	            	// the playing list, because the menu may be stale when an entry is chosen.
	            	if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
		                audioService.playerType = 2;
			      		audioService.setActive(true);
		                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                    startService(pauseIntent);
                    }
	            	break;
	            case F_CONTEXT_MENU_LOCAL_STOP:
	            	if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
		                audioService.playerType = 2;
			      		audioService.setActive(true);
		                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                    startService(stopIntent);
                    }
	            	break;
	            case F_CONTEXT_MENU_LOCAL_REWIND:
	            	// Rewinding the current track seeks the service to 0 and also resets the saved
	            	// progress. Any other track only has its saved progress reset, which needs the
	            	// cache service.
	            	if ((audioService != null) && (playlist != null)) {
	            		boolean rewound = false;
	            		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
			                audioService.playerType = 2;
				      		audioService.setActive(true);
	            			audioService.seekTo(0);
	            			if (audioCacheService != null) {
	            				audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
	            			}
	            			rewound = true;
	            		} else if (audioCacheService != null) {
	            			// With no cache service and a non-current row, rewound stays false and
	            			// the rows are not redrawn.
	            			audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
	            			rewound = true;
	            		}
	            		
	            		if (rewound) {
	    					RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    					if (adapter != null) {
	    						adapter.notifyDataSetChanged();
	    					}
	            		}
	            	}
	            	break;
	            case F_CONTEXT_MENU_DELETE:
	        		if (playlist != null) {
	        			AudioItem item = playlist.getItem(itemIndex);
	        			if (item != null) {
			                // Delete, like download, falls back to a service intent when the cache
			                // is not bound.
			                if (audioCacheService == null) {
				                Intent deleteIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				                deleteIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", item.uri);
						        startService(deleteIntent);
	                        } else {
	                            audioCacheService.deleteFile(item.uri);
						    }
	        			}
				    }
	        		break;
	            default:
	                // Let other menu item handlers process this menu item.
	                return super.onContextItemSelected(menuItem);
            }
            // Handled groups absorb the event.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Initialize the activity when created or recreated.
     * @param savedInstanceState The saved instance bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass sets the layout through the setContentView() override, so findViewById
        // below can find the recycler.
        super.onCreate(savedInstanceState);
        // The broadcast manager is needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        setToolbarTitle(R.string.Podcast15756_activity_title);

        // Get the recycler view for setup.
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        // Fixed size tells RecyclerView that row changes do not resize the list view itself.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance and later used by the share fallback texts.
        if (appNameRes == -1) {
            appNameRes = AppUtils.getAppNameResId(this);
        }

        boolean restoring = false;

        // Restores the track info dialog data. The dialog itself is recreated by the
        // managed-dialog machinery, which calls onPrepareDialog with these fields.
        if (savedInstanceState != null) {
            // Track info dialog.
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            // restoring is true when the dialog was open or a fetch was in progress. It makes the
            // playlist load below use a maximum age of 0 instead of one day.
            restoring = trackInfoShowing;
            // The key must equal the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoring = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is applied at once, so the Now Playing box keeps its error
            // message across rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
			// Restores the refresh menu state so that onCreateOptionsMenu shows the item and
			// restarts the spinner if needed.
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		// Handle incoming intent (if any).
		Intent startingIntent = getIntent();
		// Auto play is read only on a fresh start, so recreating the activity does not replay the
		// track.
		if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
		}
		// No start is pending after creation; only autoPlayTrack can trigger playback.
		startPlaybackPending = false;

        // When the manager is not already busy, an expandable list is loaded from file (and
        // expanded if loading fails); otherwise the list is built right away from resources.
        if (!Podcast15756_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15756_track_types, R.array.Podcast15756_track_files);
            if (playlistExpandable) {
				refreshNeeded = true;
				// 86,400,000 ms is one day. A restoring activity passes 0 instead.
				long maxAge = (!trackInfoShowing && !restoring) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
                // Non-expandable lists are built synchronously with the same ID, type, modes and
                // detail class that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast15756/podcast_playlist_0";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast15756_track_files, R.array.Podcast15756_track_titles, R.array.Podcast15756_track_descriptions, R.array.Podcast15756_track_types);
                tracksBuilder.type = Playlist.PlaylistType.MANUAL;
                tracksBuilder.shuffleMode = getPlaylistOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15756_Episode";
                playlist = tracksBuilder.build();
                // playlist is set just above, so the adapter is created with a real list.
                refreshList();
			}
		} else {
			// Manager busy: the result will arrive as a broadcast. Expandability is worked out
			// again only on a fresh start, as a restore already has it.
			if (savedInstanceState == null) {
				// Re-check whether the playlist resources are expandable.
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15756_track_types, R.array.Podcast15756_track_files);
				refreshNeeded = playlistExpandable;
			}
			// If the busy work is an expansion, the spinner is shown until PLAYLIST_EXPANDED or an
			// ERROR broadcast arrives.
			if (Podcast15756_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
    	
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad on the bottom of the activity, if ads are enabled.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation at creation is recorded in initialRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Create a Dialog with the specified ID.
     * @param id The integer with one of the valid dialog IDs.
     * @return A dialog object.
     */
    @SuppressWarnings("deprecation")
    @Override
	protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            // Track info.
            case F_DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it
                // each time and onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing the flag on OK or cancel means onSaveInstanceState no
                                // longer asks for the dialog to come back.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            }
            case F_DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner, shown while a fetch task runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Make sure cancelling the dialog cancels the task too.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner also cancels the task and clears the request, so
                        // a late callback from it cannot replace the cancelled request.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(F_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                // Unknown IDs are passed to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called to initialize the activity's options menu.
     * @param menu The menu to store the options items.
     * @return TRUE to allow the menu to be displayed, FALSE to stop it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When enabled, the share item is forced into the toolbar with its icon; otherwise it is
        // removed from the inflated menu.
        if (shareMenuEnabled) {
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

        // The refresh item exists only for expandable lists. Its reference is kept for the
        // spinner, and a spinner that was pending starts now.
        if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				startRefreshAnimation();
			}
		} else {
			// Dropping the reference makes start and stop of the animation fall back to the flag
			// only.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass's delayed ad step, the banner is loaded into the same layout as in
        // onCreate.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancel the track info task and release the service reference.
     */
    @Override
    public void onDestroy()
    {
        // A fetch still running is cancelled so its callback does not show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
        }
        // audioService is set to null here rather than in onStop. The binding itself is already
        // released in onStop.
        trackInfoItem = null;
		audioService = null;
		
    	super.onDestroy();
    }

    /**
     * Called when a menu item is selected.
     * @param item The menu item that was selected.
     * @return TRUE if the item was handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Unhandled items fall through to the superclass through the final OR.
    	boolean result = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                int currentItemIndex;
                // Goto current track needs the service to be playing this list with a valid
                // current index, the same condition onPrepareOptionsMenu uses to show the item.
                if ((playlist != null) && (audioService != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist()))
                        && ((currentItemIndex = playlist.getCurrentIndex()) != -1)) {
                    // Go to the current track detail screen.
                    intent = new Intent(this, Podcast15756_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentItemIndex);
                    // The list is handed over through the static manager field, as in onItemClick,
                    // but without the interstitial ad.
                    Podcast15756_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
			case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				result = true;
				break;
			case R.id.refresh:
        		// The scroll position is saved before expanding so that refreshList returns to the
        		// same row once PLAYLIST_EXPANDED arrives.
        		saveListState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast15756");
				result = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
                    // Menu repeat choices set the mode quietly, with a null message.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.share:
                String textToShare = "";
                // Sharing prefers the service's now-playing text plus the current item URI. The
                // no_track placeholder text is not treated as a title.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a playing track, the local current item is described instead.
                    textToShare = describeTrack(playlist.getCurrentItem());
                }

                // The final fallback names the app, so the shared text is never empty.
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(sendIntent);
                result = true;
				break;
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on:
				// The shuffle items set the playlist's shuffle mode.
				if (playlist != null) playlist.shuffleMode = item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			default:
				break;
        }
        // Items handled here return true without calling the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Save the list position when paused.
     */
    @Override
    public void onPause()
    {
        // The scroll position and player state are saved on every pause, including before a
        // rotation.
        super.onPause();
        saveListState();
        // configChanging is set in onRetainCustomNonConfigurationInstance and cleared here.
        configChanging = false;
    }

    /**
     * Prepare a dialog for updating.
     * @param id The dialog ID.
     * @param dialog The dialog object to be prepared.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	// Fills the track info view, or starts the metadata fetch for the spinner dialog, each
    	// time the matching dialog is shown.
    	super.onPrepareDialog(id, dialog);
    	// Each field block below shows heading, divider line and text when the value is non-empty
    	// and hides all three with GONE otherwise.
    	if (id == F_DIALOG_TRACK_INFO) {
    		if (trackInfoShowing && (trackInfoView != null)) {
    			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
    			if (textView != null) {
    				// An empty or null title is replaced by the track_has_no_title string.
    				textView.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
    			}
    			
    			View headingView = trackInfoView.findViewById(R.id.artist_heading);
    			View lineView = trackInfoView.findViewById(R.id.artist_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			if ((trackArtist != null) && (trackArtist.length() > 0)) {
	    			if (headingView != null) {
	    				headingView.setVisibility(View.VISIBLE);
	    			}
	    			if (lineView != null) {
	    				lineView.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null) {
	        			textView.setText(trackArtist);
	        			textView.setVisibility(View.VISIBLE);
	    			}
    			} else {
	    			if (headingView != null) {
	    				headingView.setVisibility(View.GONE);
	    			}
	    			if (lineView != null) {
	    				lineView.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
    			}
    			
    			headingView = trackInfoView.findViewById(R.id.album_heading);
    			lineView = trackInfoView.findViewById(R.id.album_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
    			if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
	    			if (headingView != null) {
	    				headingView.setVisibility(View.VISIBLE);
	    			}
	    			if (lineView != null) {
	    				lineView.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null) {
	        			textView.setText(trackAlbum);
	        			textView.setVisibility(View.VISIBLE);
	    			}
    			} else {
	    			if (headingView != null) {
	    				headingView.setVisibility(View.GONE);
	    			}
	    			if (lineView != null) {
	    				lineView.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
    			}

    			headingView = trackInfoView.findViewById(R.id.year_heading);
    			lineView = trackInfoView.findViewById(R.id.year_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
    			if ((trackYear != null) && (trackYear.length() > 0)) {
	    			if (headingView != null) {
	    				headingView.setVisibility(View.VISIBLE);
	    			}
	    			if (lineView != null) {
	    				lineView.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null) {
	        			textView.setText(trackYear);
	        			textView.setVisibility(View.VISIBLE);
	    			}
    			} else {
	    			if (headingView != null) {
	    				headingView.setVisibility(View.GONE);
	    			}
	    			if (lineView != null) {
	    				lineView.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
    			}

    			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
    			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
	    			if (headingView != null) {
	    				headingView.setVisibility(View.VISIBLE);
	    			}
	    			if (lineView != null) {
	    				lineView.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null) {
	        			textView.setText(trackShoutcast);
	        			textView.setVisibility(View.VISIBLE);
	    			}
    			} else {
	    			if (headingView != null) {
	    				headingView.setVisibility(View.GONE);
	    			}
	    			if (lineView != null) {
	    				lineView.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
    			}

    			headingView = trackInfoView.findViewById(R.id.description_heading);
    			lineView = trackInfoView.findViewById(R.id.description_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
    			if ((trackDescription != null) && (trackDescription.length() > 0)) {
	    			if (headingView != null) {
	    				headingView.setVisibility(View.VISIBLE);
	    			}
	    			if (lineView != null) {
	    				lineView.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null) {
	        			textView.setText(trackDescription);
	        			textView.setVisibility(View.VISIBLE);
	        			
	        			// Restore the saved scroll position.
	        			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	        			// The scroll is posted because the view has not been laid out yet;
	        			// scrolling at once would be lost.
	        			if (scrollView != null) {
	        				scrollView.post(new Runnable() {
	        				    @Override
	        				    public final void run() {
	        				        scrollView.scrollTo(0, trackInfoScrollY);
	        				    }
	        				});
	        			}
	    			}
    			} else {
	    			if (headingView != null) {
	    				headingView.setVisibility(View.GONE);
	    			}
	    			if (lineView != null) {
	    				lineView.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
    			}
    		}
    	} else if (id == F_DIALOG_GETTING_TRACK_INFO) {
    		// A null item after restore means there is nothing to fetch, so the spinner is removed
    		// instead.
    		final AudioItem item = trackInfoItem;
	    	if (item != null) {
	    		// Live streams use StreamInfoTask for station data; files use asset or remote tag
	    		// readers.
	    		if (item.type.isLiveStream()) {
		    		// A stream whose URI equals lastBadHtml skips the network and shows the dialog
		    		// at once with empty station info.
		    		if (!isNewHtml(item.uri)) {
		    			showTrackInfo(item, ShoutcastInfo.empty());
		    			return;
			    	}
		    		trackInfoItem = item;
                    // The callback goes through showTrackInfo, which removes the spinner on the UI
                    // thread.
                    StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.DownloadCallback() {
                        @Override
                        public void onDownloaded(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }
                    });
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
		    	} else {
		    		// Get and parse the track properties.
		    		trackInfoItem = item;
                    // The listener takes the title, album, artist and year from the result and
                    // falls back to the item title. A null TrackInfo leaves album, artist and year
                    // null, which hides their rows.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) { String title = trackInfo != null ? trackInfo.title : null, album = trackInfo != null ? trackInfo.album : null, artist = trackInfo != null ? trackInfo.artist : null, year = trackInfo != null ? trackInfo.year : null;
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(F_DIALOG_GETTING_TRACK_INFO);
                            // An empty tag title falls back to the playlist title.
                            trackTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                            trackAlbum = album;
                            trackArtist = artist;
                            trackYear = year;
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            trackInfoShowing = true;
                            showDialog(F_DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are read through a file descriptor. With playlist folder "pod" and
                    // URI "a.mp3" the opened path is "pod/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String subfolder = (playlist != null) ? playlist.folder : null;
                            if ((subfolder != null) && !"".equals(subfolder)) {
                                filename = subfolder + "/" + filename;
                            }
                            // openFd throws an IOException when the asset is missing or cannot be
                            // opened as a descriptor, and that is handled below.
                            AssetFileDescriptor assetFd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            // On failure the request is cleared and the dialog is shown with the
                            // playlist data only, as showTrackInfo treats a null status as having
                            // none.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote files pass the URI to RemoteInfoTask, which uses the same
                        // listener.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
		    	}
	    	} else {
	    		// Removal is posted, not done at once, because this runs while the dialog is still
	    		// being prepared.
	    		if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(F_DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
	    	}
    	}
    }

    /**
     * Called to set the visibility of options items before the menu is shown.
     * @param menu The menu to make visibility choices.
     * @return TRUE to allow the menu to be displayed, FALSE to stop it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows goto_current_track only while the service plays this list and a current index
        // exists.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enable = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentItemIndex = playlist.getCurrentIndex();
                if (isPlayingPlaylist && (currentItemIndex != -1)) {
                    enable = true;
                }
            }
            item.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the return from a permissions request.
     * @param requestCode The request code to determine which permission was requested.
     * @param permissions The list of requested permissions.
     * @param grantResults The list of grant results - if PERMISSION_GRANTED, then set the relevant ringtone setting.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone group chosen in handleRingtonePermission, and the item
        // comes from pendingItemId. A denial does nothing besides clearing the pair.
        switch (requestCode) {
            case F_CONTEXT_MENU_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case F_CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case F_CONTEXT_MENU_SET_ALARM_TONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pair is cleared for every request code, including ones passed to the superclass.
        pendingGroup = -1;
        pendingItemId = -1;
    }

    /**
     * Update the expandable playlist, if needed.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists are refreshed on return. EXPANDED status triggers a new expansion;
        // SAVED reloads the file with the one-day maximum age.
        if (playlistExpandable) {
			// AdLoader.reset runs before the status read, on every restart of an expandable list.
			AdLoader.reset();
            PlaylistStatus status = Podcast15756_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
            if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
     * Called to retrieve a non-configuration instance object to pass to the new activity instance.
     * @return An object instance with custom state to be retained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to store instance state before the activity is recreated.
     * @param outState The bundle to use for storing instance state values.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The superclass runs first; the keys below must match the ones read in onCreate.
        super.onSaveInstanceState(outState);
        // The item is stored only while a fetch is in progress, so onCreate can start it again and
        // restore the spinner.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog view only while it shows; otherwise no
        // value is written and onCreate falls back to 0.
        if (trackInfoShowing && (trackInfoView != null)) {
            View infoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (infoScrollView != null) {
                trackInfoScrollY = infoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // The refresh menu flags are saved so onCreateOptionsMenu rebuilds the same refresh item
        // and spinner after recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Bind to the services and register the broadcast receivers.
     */
    @Override
    public void onStart()
    {
    	super.onStart();

        // The play mode is read from preferences on each start into playerMode.
        playerMode = PodcastPreferences.getPlayMode(this);

		// Connect to the playback service.
		if (!audioBound && !audioBindRequested) {
			// Flagged before bindService so that a second onStart before the callback does not
			// bind twice.
			audioBindRequested = true;
			Intent audioIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Connect to the caching service.
		if (!audioCacheBound && !audioCacheBindRequested) {
			// The cache service is started as well as bound with the application context, so it
			// keeps running after onStop unbinds. BIND_IMPORTANT raises its priority while bound.
			audioCacheBindRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// startService comes before bindService, so the service is in the started state before
			// it is bound.
			startService(cacheIntent);
        	bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && (audioCacheService != null)) {
        	// Already bound, for example when the binding outlived an earlier stop: only the cache
        	// files are reloaded.
        	audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast15756_cache.dat");
		}

        // Register the receiver for broadcasts from the cache service.
        if (audioCacheReceiver == null) {
	        // Each receiver is registered only when its field is null. onStop unregisters it and
	        // sets the field to null, so registrations stay balanced.
	        IntentFilter audioCacheIntentFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
	        audioCacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
	        audioCacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
	        audioCacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
	        audioCacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
	        audioCacheIntentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
	        audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, audioCacheIntentFilter);
			}
        }

        // Register the receiver for broadcasts from the audio service.
        if (audioServiceReceiver == null) {
            // Audio service broadcasts are handled only while this list is playing; the receiver
            // checks that itself.
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        // Register the receiver for broadcasts from the set ringtone service.
        if (ringtoneReceiver == null) {
            // Results of SetRingtoneService.
            IntentFilter ringtoneServiceIntentFilter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceIntentFilter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            ringtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceIntentFilter);
            }
        }

        // Register the receiver for broadcasts from the playlist manager service.
        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error results of the playlist manager.
            IntentFilter playlistReceiverFilter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction("com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction("com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction("com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction("com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistReceiverFilter);
            }
        }
    }

    /**
     * Unbind the services and remove all the broadcast receivers when the activity stops.
     */
    @Override
    public void onStop()
    {
    	super.onStop();

        // The expandable list is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Podcast15756_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelled before unbinding, so the task's snapshot of services is not used against
		// unbound ones afterwards.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

    	// Unbinds only when bound. Both flags are reset so the next onStart binds again.
    	if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

        // The adapter drops the cache source before the service reference is set to null below.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((CacheSource)null);
		}
    	
    	// The cache save is requested while the service reference is still held, before unbinding
    	// sets it to null.
    	AudioCacheService.requestSaveCache(this, audioCacheService);
		
		// The started cache service keeps running after unbinding; only this activity's reference
		// is released.
		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}
    	// The four receivers are unregistered and set to null, matching the registration checks in
    	// onStart.
    	if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
    		audioCacheReceiver = null;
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
    	
    	// Cached views are dropped so the next start looks them up again.
    	trackTitleView = null;
		seekBar = null;
		
		// Collapses the spinner and clears progressActive, so a stop in the middle of an expansion
		// leaves no spinner pending.
		stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int vibrantColor)
    {
        // -1 means no color was found and keeps the previous value.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Set the activity layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver for the SetRingtoneService results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Broadcast receiver for the playlist manager's load, expand, save and error results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each result is matched by its full action string as registered in onStart.
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is worked out before the list is replaced, comparing the service's list
                // with the old local list. A service with no list also counts.
                boolean autoPlay = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored repeat mode and the current shuffle order override whatever the
                // loaded file held.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                // The manager hands its result through a static field, not through the intent.
                Playlist updatedPlaylist = Podcast15756_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    // The loaded playlist replaces the local one. It gets the stored repeat mode
                    // and the order from getPlaylistOrder(), whatever the file held.
                    playlist = updatedPlaylist;
                    // These modes are applied before updateServicePlaylist, so the service gets
                    // the list with them already set.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist keeps the playing track's index when the service is on
                    // this list, then refreshList redraws and may start pending playback.
                    updateServicePlaylist(playlist);
                    refreshList();
                    // A loaded list is written back to the same file.
                    savePlaylist();
                    // autoPlay only hands the list to the service again; it does not start
                    // playback.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed or the file was too old, so the list is rebuilt by expansion,
                // which also starts the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, without the save, as the expand request already asked
                // the manager to save.
                boolean autoPlay = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist updatedPlaylist = Podcast15756_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.Podcast15756.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, which throws IllegalArgumentException
                // for any string that is not a PlaylistStatus name.
                String status = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Of the error statuses, only an expansion error has a visible effect here:
                    // the spinner stops.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Broadcast receiver for the audio cache service's download and status updates.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	
        	// Any cache status change redraws every row.
        	if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
        	} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        		String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
        		if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
        			playlist.indexOfUri(fromUri);
        		}
        	} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
        		// Show the message saying it was deleted, if the track is in this playlist.
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				// The deletion toast appears only for URIs in this list, as the cache service is
				// shared with other screens.
				if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null) && (playlist.indexOfUri(fromUri) != -1)) {
					Toast.makeText(Podcast15756.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
        	} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
        		// Ignore all but the cache files used here.
        		String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
        		// Only the two cache files this activity loads trigger a new sync and a redraw.
        		if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast15756_cache.dat"))) {
            		startCacheStatusTask();
            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
            		if (adapter != null) {
            			adapter.notifyDataSetChanged();
            		}
        		}
        	} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
        	} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
        		// Cache errors are shown as toasts only when the message is non-empty.
        		String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
        		if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast15756.this, errorMessage, Toast.LENGTH_LONG).show();
        		}
        	}
    	}
    }

    /**
     * Broadcast receiver for the audio service's playback updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();

        	// Only handle broadcasts while this playlist is playing.
        	if (!isPlayingThisPlaylist()) {
        		// Broadcasts about another playlist are ignored, so this screen's seek bar and
        		// status never show another list's progress.
        		return;
        	}

			if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
				intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is looked up lazily. Its maximum is set from the service duration
				// on each position update, so a new track's length takes effect.
				if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
				if (seekBar != null) {
					// A missing SEEK_POSITION extra counts as 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    // Set the progress bar value and the current time view value.
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
        		// Playback errors go to the Now Playing status text, which is saved across
        		// recreation.
        		String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
        		if (errorMessage != null) {
            		setStatusText(errorMessage);
        		}
        	}
    	}
    }

    /**
     * Syncs the cache states of the playlist tracks with the cached files and the playback state.
     */
    final class CacheStatusTask extends AsyncTask
    {
        /**
         * Runs once per instance and returns a Boolean telling whether any cache entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // The services are read once into locals because onStop can set the fields to null on
            // the main thread while this loop runs.
            final AudioCacheService audioCacheService = Podcast15756.this.audioCacheService;
            final AudioService audioService = Podcast15756.this.audioService;
            // Nothing is synced without a playlist and a cache service. The result is then false,
            // so no redraw happens.
            if ((playlist != null) && (audioCacheService != null)) {
	        	// Storage availability and the auto-download setting are read once for the whole
	        	// loop.
	        	boolean storageAvailable = StorageUtils.isStorageAvailable();
	            boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
		        // With a service, the loop also updates play states; without one, only the
		        // persistence of downloaded files is checked.
		        if (audioService != null) {
		            boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		            // When another list is playing, AudioItem.empty() is used as currentTrack for
		            // the isSameAs checks below.
		            AudioItem currentTrack = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
	                int count = playlist.size();
	                // isCancelled is checked before each item so cancel(true) from onStop or a new
	                // task ends the loop early.
	                for (int i = 0; (i < count) && !isCancelled(); i++) {
	                	AudioItem item = playlist.getItem(i);
	                	if (item != null) {
	                		String trackPath = item.uri;
	                		boolean isCurrentTrack = item.isSameAs(currentTrack);
	            			// The cache entry is looked up by the item's URI.
	            			if (audioCacheService.isCached(trackPath)) {
	            				CacheItem cacheItem = audioCacheService.getCacheItem(trackPath);
	            				if (cacheItem.persistent) {
	            					// The cached file has to still exist.
	        						if (!(storageAvailable && isCachedFile(cacheItem.fileName))) {
	        	        				// A persistent entry whose file is gone, or whose storage
	        	        				// is unavailable, loses its persistent flag.
	        	        				audioCacheService.setPersistent(trackPath, false);
	        	        				changed = true;
	        	        			}
	        					} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	            					// A finished download with its file present becomes
	            					// persistent. Without the file it is reset to NONE. Either way
	            					// it counts as a change.
	            					if (storageAvailable && isCachedFile(cacheItem.fileName)) {
	    	        					audioCacheService.setPersistent(trackPath, true);
	            					} else {
	    	        					audioCacheService.setStatus(trackPath, CacheItem.CacheState.NONE);
	            					}
	            					changed = true;
	        					}
		            			// cacheItem.state is read after the updates above, so whether it
		            			// shows a NONE set just now depends on setStatus updating the same
		            			// CacheItem.
		            			CacheItem.CacheState state = cacheItem.state;
		            			// With auto download on, queued remote files that are not live
		            			// streams start downloading.
		            			if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
	            					if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
	            					}
	                			} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isPlayingPlaylist || !isCurrentTrack)) {
                                    // It isn't playing anymore.
    	        					audioCacheService.setStatus(trackPath, CacheItem.CacheState.STOPPED);
            						// A PLAYING or STREAMING entry that is no longer the current
            						// track of the playing list is set to STOPPED.
            						changed = true;
	                			}
	            			}
    	        			// The current track always gets its state from the service: STREAMING
    	        			// or PLAYING while playing, PAUSED when paused. Any other state is
    	        			// left unchanged.
    	        			if (isPlayingPlaylist && isCurrentTrack) {
    		        			if (audioService.isPlaying()) {
    		        				if (audioService.isStreaming()) {
	    		        				audioCacheService.setStatus(trackPath, CacheItem.CacheState.STREAMING);
    		        				} else {
	    		        				audioCacheService.setStatus(trackPath, CacheItem.CacheState.PLAYING);
    		        				}
	            					changed = true;
    		        			} else if (audioService.isPaused()) {
	    		        			// Each of these writes marks a change, even when the state was
	    		        			// already the same, so the rows redraw on every run while a
	    		        			// track plays or is paused.
	    		        			audioCacheService.setStatus(trackPath, CacheItem.CacheState.PAUSED);
	            					changed = true;
	    	        			}
	    	        		}
	                	}
	        		}
		        } else {
	                // With no audio service, only downloaded files are checked; play states are
	                // not touched.
	                int count = playlist.size();
	                for (int i = 0; (i < count) && !isCancelled(); i++) {
	                	AudioItem item = playlist.getItem(i);
	                	if (item != null) {
	                		String trackPath = item.uri;
	            			if (audioCacheService.isCached(trackPath)) {
	            				CacheItem cacheItem = audioCacheService.getCacheItem(trackPath);
	            				if (cacheItem.persistent) {
	        						if (storageAvailable && isCachedFile(cacheItem.fileName)) {
	        	        				// A persistent entry whose file is still present is
	        	        				// skipped without counting a change.
	        	        				continue;
	        	        			}
	        						audioCacheService.setPersistent(trackPath, false);
	        					} else {
		            				// Non-persistent entries that are not DOWNLOADED are skipped.
		            				if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
		            					continue;
		            				}
	            					if (storageAvailable && isCachedFile(cacheItem.fileName)) {
	    	        					audioCacheService.setPersistent(trackPath, true);
	            					} else {
	    	        					audioCacheService.setStatus(trackPath, CacheItem.CacheState.NONE);
	            					}
	        					}
	        					// Reached after any persistence or status update in this branch.
	        					changed = true;
	            			}
	                	}
	        		}
		        }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean result was boxed from doInBackground; a cancelled task does not redraw.
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed && (recyclerView != null)) {
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
            }
        }
    }
}
