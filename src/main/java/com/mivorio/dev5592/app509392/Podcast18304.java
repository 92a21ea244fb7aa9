/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and downloads through two bound
 * services: AudioService plays tracks, and AudioCacheService tracks downloads and saved progress.
 * onCreate either builds the playlist directly from four resource arrays or asks
 * Podcast18304_PlaylistManager to load or expand it; an expanded or loaded playlist arrives later
 * through PlaylistManagerReceiver, which installs it, reconciles it with the service's playlist
 * and builds the adapter. onStart binds both services and registers four local broadcast
 * receivers, and onStop undoes each of these steps. Context menu entries carry their action in the
 * group id and the list position in the item id, and onContextItemSelected dispatches on them.
 * Setting a ringtone, notification or alarm sound passes through the write-settings screen and
 * then the storage permission request, with the request kept in pendingRequestType and
 * pendingPosition between those steps.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the transport and indicator buttons in its layout, and as the
 * item click and context menu listener that it passes to its PlaylistAdapter in setupAdapter.
 */
public class Podcast18304 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so it is shared by every instance of this screen. While false,
     * onCreateItemContextMenu adds neither download entry (groups 11 and 12).
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * Static helper consulted by isParentReachable; the same instance serves every instance of
     * this screen.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Last text written by setStatusText. It is saved under "StatusText" and shown again in
     * onCreate, so the title line survives recreation.
     */
    private String statusText;
    /**
     * -1 means not yet set. onCreate replaces it with AppUtils.getAppNameResId, and the share
     * paths pass it back to AppUtils.getAppName when they build their fallback text.
     */
    int accentColor = -1;

    /**
     * pendingRequestType and pendingPosition hold a sound request (type 1, 2 or 3 and the list
     * position) while a permission dialog or the settings screen is open. -1 in either field means
     * nothing is pending. The type also serves as the runtime permission request code.
     */
    private int pendingRequestType = -1;
    private int pendingPosition = -1;

    /**
     * Reloaded from PodcastPreferences in every onStart. The int 2 written to the service as
     * playerType is set separately and does not come from this field.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Service for playing song
     **/
    private AudioService audioService;
    /**
     * Created and registered in onStart and set back to null in onStop. Because onStart registers
     * only while the field is null, each start/stop cycle registers the receiver exactly once.
     */
    private AudioServiceReceiver audioReceiver;


    /**
     * Non-null only between onServiceConnected of audioCacheConnection and onStop. Call sites fall
     * back to intents sent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Every receiver in this class is registered on this manager, so it hears only broadcasts sent
     * within the app's own process.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Created on first use and then reused by setRepeatMode, so quick repeated taps on the repeat
     * indicator replace the text instead of queueing a new toast each time.
     */
    private Toast toast = null;

    /**
     * Playlist of music files
     **/
    private Playlist playlist;

    private int unusedFlagsA = -536870913;


    private int unusedFlagsB = -536870913;


    /**
     * True between onServiceConnected and onStop. playTrack checks it to decide whether it still
     * needs to bind.
     */
    private boolean serviceBound = false;

    /**
     * Set before bindService is called, so a second onStart that runs before the connection
     * callback does not bind again. onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;

    /**
     * audioCacheStarted marks that the start-and-bind request was issued, and audioCacheBound
     * marks that the connection arrived. onStart reloads the cache files only in the bound state.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;

    /**
     * onContextItemSelected acts on groups 1, 2 and 3 only while the matching flag is true.
     */
    private boolean ringtonePermissionPending = false;
    private boolean notificationPermissionPending = false;
    private boolean alarmPermissionPending = false;

    /**
     * shareEnabled decides whether the context menu offers Share and whether group 4 acts.
     * shareMenuEnabled decides whether the toolbar share item is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;


    /**
     * Read by the blink runnable below, which flips it after each use. The time view is therefore
     * shown on one tick and hidden on the next.
     */
    private boolean blinkVisible = false;
    // Toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the current-time view has been found by one of the progress
            // paths.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Created with the Activity, so it posts to the main thread. The track-info callbacks use it
     * to remove and show dialogs on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Receives the AudioService binder. It pairs this screen's playlist with the service and then
     * runs any autoplay request that was waiting for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The service instance comes from the binder's reference. The block below runs only
            // when both this reference and the playlist are non-null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds no playlist or an empty one, it takes ours. If it already
                // holds an equivalent playlist, this screen adopts the service's instance, so the
                // rows show the service's current index and state. A different non-empty playlist
                // in the service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Replacing the field means later reads of playlist.getCurrentIndex() follow
                    // the service. The adapter must be repointed too, or it keeps showing the old
                    // object.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The sync snapshots audioService when it starts, so a run that began before the
                // connection is cancelled and restarted with the service present.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An autoplay index from the launch intent starts only when the service is
                // stopped, or paused on some other playlist. Example: AutoPlayTrack 3 while the
                // service plays or is paused on this playlist leaves playback alone. The request
                // is consumed either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Plays from the first track without checking the service's state, unlike the
                    // same branch in setupAdapter.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The goto-current-track item depends on audioService, so the menu is rebuilt now that
            // the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Makes the cache service available to the adapter and the context menu, loads this
            // screen's cache files, and restarts the cache sync.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            audioCacheBound = true;
            // These two file names are the same ones the LOADED broadcast handler accepts before
            // it restarts the sync.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast18304_cache.dat");
            // Marks the player active again when the service is already playing this screen's
            // playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter can read download state and progress only once it has a cache source.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            // Cancels any sync still running and starts a new one, since the earlier run saw no
            // cache service and returned without doing anything.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the cache references and detaches the adapter from the lost service, so rows
            // stop querying it.
            audioCacheBound = false;
            trackInfoFilter = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };


    /**
     * Copies the service's playback position into the seek bar and the time label. It reposts
     * itself every 1000 ms while the service reports playing, and stops rescheduling as soon as
     * playback is not running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With no service or no seek bar there is nothing to update, and the runnable does not
            // reschedule.
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // -1 is the "no position" value. Any other value is shown as progress and formatted by
            // TimeFormatter, and the label is looked up lazily if it is not cached.
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(position));
                }
            } else {
                // With no position, the label reads "0:00" and the same -1 is passed to the seek
                // bar.
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }

            // Rescheduling goes through the seek bar's own queue, so pending runs are tied to that
            // view.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Wraps createPlayIntent in a service PendingIntent. Intents that differ only in extras count
     * as the same PendingIntent unless their request codes differ, which is why group 11 passes a
     * fresh code from RequestCodes.next().
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, index, title);
        PendingIntent playIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return playIntent;
    }

    /**
     * Builds the PLAY intent for AudioService: track index, player type 2, the playlist id when
     * there is a playlist, the playlist manager's action prefix, a title when it is non-empty, and
     * a nested PendingIntent.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
        // With a null playlist the id extra is left out; the other extras are still added.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", Podcast18304_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", title);
        }

        // The nested PendingIntent, when sent, starts the playlist manager's load of
        // "Podcast18304_playlist.json". It gets its own request code so it does not collide with
        // other PendingIntents.
        Intent playlistIntent = Podcast18304_PlaylistManager.buildLoadIntent(context, "Podcast18304_playlist.json");
        PendingIntent playlistPendingIntent = PendingIntent.getService(context, RequestCodes.next(), playlistIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

        return intent;
    }

    /**
     * Builds share text for one item. When the item has a title, it adds a parenthesised part from
     * artist, album and date, followed by the uri. Example: title "Ep 1", artist "Ann", album
     * "Live" becomes "Ep 1 (Ann, Live) " followed by the uri. The result is always passed through
     * the listening_to format string.
     */
    private String buildListeningToText(AudioItem audioItem) {
        String listeningTo = "";
        // A null item leaves listeningTo empty, and the format string is still applied to it.
        if (audioItem != null) {

            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only if at least one of artist, album or date is
                // non-empty. Artist comes first, then album, then the date, each after a comma.
                // The first present part has no leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // localized date, for example a short month name with its day.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }

                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }

                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // A single space separates the decorated title from the uri.
                listeningTo = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                // An item with no title contributes its uri alone, or nothing when the uri is
                // empty too.
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    listeningTo = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Runs a sound request once WRITE_EXTERNAL_STORAGE is granted. If the permission is missing,
     * it asks for it, using the request type as the request code, and onRequestPermissionsResult
     * finishes the work later. If the permission is already held, it calls setSound immediately.
     */
    private void setSoundWithPermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingPosition = position;

        // Records the request before any dialog is shown, because both the rationale dialog and
        // the permission result read the pending fields later.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the app's own OK/Cancel dialog
            // comes first, and the system request is made only if the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog uses one listener for both buttons, so this switch tells
                // them apart by the button constant.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored pendingRequestType as the request code, so
                            // onRequestPermissionsResult can map it back to 1, 2 or 3.
                            ActivityCompat.requestPermissions(Podcast18304.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel, or any other button, drops the pending request so that a
                            // later settings result cannot act on it.
                            pendingRequestType = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                };

                // Dismissing with back or by tapping outside also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingPosition = -1;
                    }
                };

                showPermissionRationale(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // With no rationale to show, the system dialog is requested directly. The result
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {

            // Maps the request type to the ringtone type sent to SetRingtoneService: 1 stays 1, 2
            // stays 2, and 3 becomes 4. soundTypeName accepts only 1, 2 and 4.
            switch (requestType) {
            case 1:
                setSound(position, 1);
                break;

            case 2:
                setSound(position, 2);
                break;

            case 3:
                setSound(position, 4);
                break;
            }

            // The request is finished, so the pending fields go back to -1.
            pendingRequestType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * When true, the first track plays once both the service and the playlist are ready. onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Starts the playlist manager's LOAD action on "Podcast18304_playlist.json" with the given
     * max-age value. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second
     * makes the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast18304.PlaylistManager.action.LOAD", null, this, Podcast18304_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast18304_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. setupAdapter or
     * the service connection consumes it, whichever finds both playlist and service first, and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Sets up the list, restores any saved dialog and status state, then obtains the playlist:
     * directly from resources, through the playlist manager, or from a load that is already
     * running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast18304_activity_title);

        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter reports
        // changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // The field starts at -1, so this runs on every creation.
        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }

        // Set when a track-info fetch was in progress before recreation. This forces a fresh
        // playlist load further down.
        boolean playlistFileLoaded = false;

        // Restores the track-info dialog fields, the refresh-spinner flags and the status text.
        // The keys must match those written in onSaveInstanceState exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackItem means the progress dialog (id 3) was up when the state was saved.
            if (trackItem != null) {
                playlistFileLoaded = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shows the restored text again through setStatusText, which also stores it back into
            // statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // Restoring these three flags lets onCreateOptionsMenu rebuild the refresh item and
            // its spinner when the manager branch below is skipped.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reads the autoplay index sent by whoever started this screen.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already loading, this screen starts the work. Otherwise it waits
        // for the load that is running to announce its result by broadcast.
        if (!Podcast18304_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18304_track_types, R.array.Podcast18304_track_files);
            // An expandable playlist gets the refresh action and is read through the playlist
            // manager, so it arrives later in PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000). A restored dialog or a pending
                // info fetch passes 0 instead.
                loadPlaylist(showingTrackInfo || playlistFileLoaded ? 0L : 86400000L);
            } else {
                // A fixed playlist is built right away from the files, titles, descriptions and
                // types arrays. It uses the same id, MANUAL type and episode class name that
                // expandPlaylist uses, with repeat OFF and the current shuffle mode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast18304/podcast_playlist_31";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast18304_track_files,
                                R.array.Podcast18304_track_titles,
                                R.array.Podcast18304_track_descriptions, R.array.Podcast18304_track_types);
                trackBuilder.type = Playlist.PlaylistType.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast18304_Episode";
                playlist = trackBuilder.build();
                setupAdapter();
            }
        } else {
            // Recompute expandability only on a cold start. After recreation the saved flags
            // already hold these values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18304_track_types, R.array.Podcast18304_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If an expansion is already running, show the spinner. If the menu is not built yet,
            // the spinner starts when it is.
            if (Podcast18304_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation, or leaves -1 when no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the playback service, starts and binds the cache service, and registers the four local
     * receivers. onStop reverses each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Refreshes the play mode from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayMode(this);

        // BIND_AUTO_CREATE creates AudioService if it is not running. The START action and player
        // type 2 travel with the bind intent.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. BIND_IMPORTANT raises its priority while this screen is bound.
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null,
                            getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (audioCacheBound && audioCacheService != null) {
            // When already bound, the two cache files are selected and loaded again, which later
            // sends a LOADED broadcast.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast18304_cache.dat");
        }


        // Cache broadcasts: downloads finished or already cached, status changes, deletions,
        // loads, cancellations and errors. AudioCacheServiceReceiver handles them.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcast.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // Playback broadcasts: state, position, track and now-playing text changes, plus errors.
        // AudioServiceReceiver handles them.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Results from SetRingtoneService, which setSound starts.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Results of the playlist manager's load, save and expand actions, plus its errors.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast18304.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast18304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast18304.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast18304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast18304.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }

    }

    /**
     * Inflates the list menu and then keeps or removes the share and refresh items according to
     * the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When sharing is enabled, the toolbar share item is always shown as an action with the
        // share icon. Otherwise it is removed from the menu.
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

        // The refresh item exists only for expandable playlists. Its reference is kept so
        // showRefreshProgress and hideRefreshProgress can expand or collapse its action view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner asked for before the menu existed starts here. showRefreshProgress clears
            // the flag once the item is present.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            // Clearing the reference makes the show and hide calls do nothing for a non-expandable
            // playlist.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Called whenever the menu is invalidated. It shows goto-current-track only when the service
     * holds this playlist and the playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean enabled = false;
            // Without both a playlist and a service the item stays hidden.
            if (playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (currentPlaylist && currentIndex != -1) {
                    enabled = true;
                }
            }
            gotoItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items. The shuffle cases set handled to false, as does any repeat case with
     * no playlist, so the base class also receives the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        // Saves the list position first so it can be restored when the refreshed playlist arrives,
        // then asks the manager to rebuild the playlist from resources.
        case R.id.refresh: {
            savePlaybackState();
            expandPlaylist();

            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Refresh", "Podcast18304");
            break;
        }

        // Share text comes from the service when it has a track. Otherwise it comes from the
        // playlist's current item. If both give nothing, it falls back to the app name.
        case R.id.share: {
            String listeningTo = "";
            // The now-playing text is used unless it is empty or equals the no_track string, and
            // the current item's uri is always appended when there is one.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    listeningTo += (listeningTo.length() > 0 ? " " : "") + currentItem.uri;
                }
            } else {
                // With no track in the service, buildListeningToText formats the playlist's
                // current item. A current index of -1 gives no text.
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        listeningTo = buildListeningToText(audioItem);
                    }
                }
            }

            // Fallback when nothing else produced text, for example a fresh playlist with no
            // current track.
            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(sendIntent);

            break;
        }

        // Opens the episode screen for the current index, but only when the service plays this
        // playlist. Otherwise it shows the no_current_track toast.
        case R.id.goto_current_track: {
            Intent playIntent = null;
            if (playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (currentPlaylist && currentIndex != -1) {
                    playIntent = new Intent(this, Podcast18304_Episode.class);
                    playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    playIntent.putExtra("TRACK_INDEX", currentIndex);
                    // Hands the playlist to the manager's static holder before the episode screen
                    // starts.
                    Podcast18304_PlaylistManager.setCurrentPlaylist(playlist);
                }
            }
            if (playIntent != null) {
                startActivity(playIntent);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
        }

        // Both shuffle cases change only the local playlist. Returning false passes the item on to
        // super.onOptionsItemSelected as well.
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) playlist.shuffleMode = shuffleMode;
            handled = false;
            break;
        }

        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) playlist.shuffleMode = shuffleMode;
            handled = false;
            break;
        }

        // The menu repeat items pass a null message, so setRepeatMode saves the mode without
        // showing a toast.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                String message = null;
                setRepeatMode(repeatMode, message);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                String message = null;
                setRepeatMode(repeatMode, message);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                String message = null;
                setRepeatMode(repeatMode, message);
            } else {
                handled = false;
            }
            break;

        // Sends the service's own stop action. Nothing is sent when no service is bound.
        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }

        case R.id.preferences: {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
        }

        default:
            handled = false;
            break;
        }

        // super is called only for items left unhandled above.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Toolbar color taken from a palette swatch. onToolbarSwatchReady ignores the value -1.
     */
    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int color, int swatchIndex) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18304_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * True when the service's current playlist is equivalent to this screen's. The receiver and
     * the prev/next buttons use it to decide between driving the service and moving the local
     * cursor.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Content and scroll offset of the track-info dialog. They are saved in onSaveInstanceState so
     * the dialog shows the same text after recreation.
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
     * Item whose details are being fetched for progress dialog 3. Group 6 sets it before
     * showDialog(3), and the fetch code clears it when the fetch ends or fails.
     */
    AudioItem trackItem;

    /**
     * Task that is fetching details. Cancelling the progress dialog or destroying the screen
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSource trackInfoFilter;
    private View trackInfoView;
    /**
     * Value compared against an item's uri before a stream-info fetch. The fetch is skipped when
     * they are equal. It is volatile because task callbacks write it.
     */
    volatile String lastBadHtml;

    /**
     * Builds the managed dialogs: 2 is the track-info dialog and 3 is the indeterminate progress
     * dialog. Each is created once until removeDialog discards it, and onPrepareDialog refreshes
     * it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
        case 2: {
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK and cancel both clear the flag, so saved state no longer reports the
                    // dialog as open.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        }

        // Progress dialog shown while details load. Cancelling it aborts the fetch.
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancels the task, clears the item and removes the dialog, so the next
                    // showDialog(3) builds a fresh one. Nothing happens if no task is set.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        }

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Runs every time showDialog is called. Dialog 2 gets its text filled in, and dialog 3 starts
     * the fetch for trackItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // trackItem is captured before anything else, because the fetch paths clear the field
        // while the callbacks still need the item.
        final AudioItem currentItem = trackItem;

        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2: {
            // Fills the dialog only when the flag says it should be open and the view exists.
            if (showingTrackInfo && trackInfoView != null) {

                // An empty title shows the track_has_no_title string instead.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                // Each of the artist, album, year, server-info and description sections shows its
                // heading, divider and text only when its field is non-empty. Otherwise all three
                // views are GONE. After a fresh fetch, showTrackInfo sets artist, album and year
                // to "", so those sections stay hidden.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the saved scroll position of the info dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            // Scrolling before layout would have no content height to scroll into.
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

        // Starts the right kind of detail fetch for trackItem. With no item, it closes the dialog
        // and shows the activity title as status.
        case 3: {
            if (currentItem != null) {

                // Live streams query the server for stream info. They skip the query when the uri
                // equals lastBadHtml and show the dialog straight away with empty info.
                if (currentItem.type.isLiveStream()) {
                    if (isNewBadHtml(currentItem.uri)) {
                        this.trackItem = currentItem;
                        StreamInfoTask.DownloadCallback callback = new StreamInfoTask.DownloadCallback() {
                            @Override
                            public void onDownloaded(ShoutcastInfo info) {
                                // The comparison is by reference to ShoutcastInfo.empty(). Any
                                // other result clears lastBadHtml before the dialog is shown.
                                if (info != ShoutcastInfo.empty()) {
                                    lastBadHtml = null;
                                }
                                showTrackInfo(currentItem, info);
                            }

                            @Override
                            public void onError(String html, int error) {
                                // An error stores the returned html and closes no dialog.
                                lastBadHtml = html;
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(currentItem.uri);
                    } else {
                        // Goes directly to the dialog with empty server info, so only the title
                        // and description appear.
                        showTrackInfo(currentItem, ShoutcastInfo.empty());
                    }
                } else {
                    // Non-stream items read their tags, either from a bundled asset or from a
                    // remote uri.
                    this.trackItem = currentItem;
                    // Details that are found are passed to a helper built with this activity and
                    // the item. If no details are available, the dialog opens with null info.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            new Podcast18304$16(Podcast18304.this, currentItem).onTrackInfo(trackInfo);
                        }

                        public void onDescriptionNotAvailable() {

                            showTrackInfo(currentItem, null);
                        }
                    };
                    // Assets are opened by path, with the playlist folder as a prefix when it is
                    // non-empty. Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3",
                    // while an empty or null folder uses "ep1.mp3" as is.
                    if (currentItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetFilename = currentItem.uri;
                            String cacheFolder = playlist != null ? playlist.folder : null;
                            String assetPath = cacheFolder != null && !"".equals(cacheFolder)
                                    ? cacheFolder + "/" + assetFilename : assetFilename;
                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            assetInfoTask.execute(descriptor);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared, and on
                            // the main thread the progress dialog is removed and the uri is shown
                            // as status.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setStatusText(currentItem.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote files have their tags read from the uri by RemoteInfoTask.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(currentItem.uri);
                    }
                }
            } else {

                // No item to describe: close the progress dialog and show the screen title as
                // status.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            setStatusText(getTitle().toString());
                        }
                    });
                }
            }
            break;
        }
        }
    }

    /**
     * Finishes a fetch. It clears the task state at once, then on the main thread replaces
     * progress dialog 3 with info dialog 2, filled from the item and any stream info. A null or
     * empty info leaves the server section blank.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        // Cleared before posting, so a cancel arriving in between finds no task to cancel.
        trackInfoTask = null;
        trackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String showInfo;
                    // Without stream info the dialog title is just the item title.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        showInfo = "";
                        trackInfoTitle = audioItem.title;
                    } else {
                        // With stream info, a non-empty song title goes under the item title after
                        // two line separators. The server section then lists online or offline
                        // status (any non-zero status counts as online), current and unique
                        // listeners, peak and maximum listeners, and bitrate, one per line.
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                             ? audioItem.title + separator + separator + info.getSongTitle() : audioItem.title;
                        showInfo = getString(info.status != 0 ?
                                                 R.string.metadata_status_online : R.string.metadata_status_offline) +
                                                       separator +
                                       getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                                       separator +
                                       getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                                       separator +
                                       getString(R.string.metadata_max_listeners, info.maxListeners) +
                                                       separator +
                                       getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = showInfo;
                    // Artist, album and year come neither from the item nor from the stream info,
                    // so those sections are hidden. The description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // The new dialog opens scrolled to the top, and showingTrackInfo lets
                    // onPrepareDialog fill it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shows an OK/Cancel dialog with the given message. Both buttons share one click listener,
     * which must switch on the button constant.
     */
    private void showPermissionRationale(String rationale,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(rationale).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for a non-null string that differs from lastBadHtml. A null input gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }


    @Override
    protected void onUserLeaveHint() {

    }


    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainedForConfig;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and playback state whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();


        savePlaybackState();
        retainedForConfig = false;

    }

    /**
     * Writes the dialog, fetch and spinner state read back in onCreate. The key strings on both
     * sides must stay identical.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only during a fetch. In onCreate its presence forces a playlist load with max age
        // 0.
        if (trackItem != null) {
            outState.putParcelable("GettingTrackInfo", trackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open. Otherwise
        // the last stored value is written with the other strings.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's saved status. EXPANDED expands again, SAVED loads the file with a one-day max age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast18304_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Applies a repeat mode to the service, to the playlist and to the "REPEAT_MODE" preference,
     * which stores the enum name. A non-empty message is then shown in the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences audioPrefs = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity",
                                           Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, taken from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        int layoutId = R.layout.audio_main;
        setContentView(layoutId);
    }

    /**
     * Handles the layout's transport and indicator buttons, matched by view id. Buttons whose
     * action needs the service do nothing while it is unbound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent = null;
            // Play hands this playlist to the service and starts playback at the playlist's
            // current index, or 0 when there is no playlist. It also logs a Play event.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(), null, Podcast18304.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast18304");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Podcast18304.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Podcast18304.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next drive the service when it plays this playlist. Otherwise they move
                // the local playlist cursor and redraw every row. With no playlist they show an
                // error toast.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, Podcast18304.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast18304.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, Podcast18304.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast18304.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles shuffle from the current mode and shows a toast. Unlike repeat, the new
                // mode is not written to the service or to preferences.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    if (playlist != null) playlist.shuffleMode = shuffleMode;
                    Toast.makeText(Podcast18304.this, message, Toast.LENGTH_SHORT).show();
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    if (playlist != null) playlist.shuffleMode = shuffleMode;
                    Toast.makeText(Podcast18304.this, message, Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                // Without a playlist the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;
                }
            }
        }
    }


    /**
     * Undoes onStart in order: save the playlist, stop the sync, unbind both services, unregister
     * the receivers, and drop cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saves only expandable playlists, and only when a save is not already running.
        if (playlistExpandable && !Podcast18304_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // The sync reads service fields in the background, so it is cancelled before they are
        // cleared.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter is detached from the cache service before the unbind, so rows stop querying
        // it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }

        // Asks for the cache to be saved while this screen still holds its reference. The
        // reference is null when the service never connected.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }


        // Unregistering and nulling each receiver lets onStart register a fresh one next time.
        if (audioCacheReceiver != null) {
            localBroadcast.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again after restart. The progress updater stops once seekBar is
        // null.
        titleView = null;

        seekBar = null;

        // Collapses the spinner. The saved flag is cleared too, so a restart does not bring it
        // back.
        hideRefreshProgress();
    }

    /**
     * Stores the text for saved state and shows it in the track_title view, which is looked up
     * lazily and cached.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Cancels any detail fetch and drops references before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Cleared so a late callback cannot reuse a stale item.
        trackItem = null;
        audioService = null;

        super.onDestroy();
    }


    /**
     * Makes index the playlist's current track and asks the service to play it, resuming at any
     * progress the cache service saved. Nothing is sent if the adapter has no item there or the
     * service is unbound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem currentSong = null;
        // The item is fetched through the adapter, so an index the adapter cannot resolve leaves
        // currentSong null and nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentSong = (AudioItem) adapter.getItem(index);
        }
        // Hands this playlist to the service and marks it active before sending PLAY with the
        // chosen index.
        if (currentSong != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast18304.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", index);
            // A saved progress of 0 or more is sent as SEEK_TO. A negative value adds no extra.
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(currentSong.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Cleared so the title view is looked up again on the next status change.
            titleView = null;

            // If playback was started before the binding existed, the same intent is used to bind.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, external storage, playlist, valid index and non-live item, plus telephony
     * for ringtones. It then passes the item, folder and type to SetRingtoneService; each failed
     * check shows its own toast.
     */
    private void setSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream cannot be set as a sound. The toast names the sound type
                    // through soundTypeName.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
                        Toast.makeText(Podcast18304.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type (1) needs telephony. Notification and alarm
                        // sounds are allowed on devices without a phone radio.
                        if (hasTelephony() || ringtoneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(Podcast18304.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Podcast18304.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast18304.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
            Toast.makeText(Podcast18304.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the ringtone type to a display name: 1 ringtone, 2 notification, 4 alarm.
     */
    private String soundTypeName(int typeAsInt) {
        int id;
        switch (typeAsInt) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;

            case 4:
                id = R.string.alarm_sound;
                break;

            // Any other value throws. For example, 3 would throw, which is why request type 3 is
            // changed to 4 before setSound is called.
            default:
                throw new IllegalArgumentException("Invalid type: " + typeAsInt);
        }
        return getString(id);
    }

    /**
     * Returns "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }


    /**
     * Assigned in onCreate, so every method that reaches recyclerView runs after onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Opens the episode screen for the tapped row. An interstitial ad may be shown first, and
     * ActivityLauncher starts the screen afterwards.
     */
    @Override
    public void onItemClick(int position) {

        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        Intent playIntent = null;

        playIntent = new Intent(this, Podcast18304_Episode.class);
        playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        playIntent.putExtra("TRACK_INDEX", position);
        Podcast18304_PlaylistManager.setCurrentPlaylist(playlist);

        // The playlist has already been published through setCurrentPlaylist by the time the
        // launcher runs.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, playIntent));
    }

    /**
     * Builds a row's context menu. The group id names the action (11 download and play, 12
     * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share, 6
     * info) and the item id is the row position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service, only the share and track info entries can be added.
            if (audioCacheService != null) {
                // Remote, non-local items that are not yet stored get download and stream entries.
                // Local or stored items fall through to the play controls below.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !audioCacheService.isStored(audioItem.uri)) {
                    // Downloading is offered unless the item is queued, downloading, downloaded or
                    // playing. Example: a STREAMING item gets plain Download but not Download and
                    // play.
                    if (downloadMenuEnabled) {
                        CacheItem.CacheState downloadState = audioCacheService.getStatus(audioItem.uri);
                        boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0,
                                R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only during an active download.
                    if (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0,
                            R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.CacheState streamState = audioCacheService.getStatus(audioItem.uri);
                    if (streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING) {
                        menu.add(14, position, 0,
                            R.string.audio_context_menu_stream);
                    }

                    // The row is the current track only when the service holds this playlist and
                    // the row is its current index.
                    boolean isCurrentTrack = audioService != null &&
                                                 playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                                     playlist.isCurrentIndex(position);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0,
                            R.string.audio_context_menu_pause);
                    }
                    // Stop, and rewind when the position is past 0, appear while the current track
                    // is playing or paused. For other rows, rewind appears when the cache service
                    // holds progress above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0,
                            R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0,
                            R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local or stored items, the row state comes from playlist.state instead
                    // of the service's own queries.
                    boolean isCurrentTrack = audioService != null &&
                                                 playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                                     playlist.isCurrentIndex(position);
                    AudioService.PlaybackState playbackState = playlist.state;
                    // Play is offered unless this row is already playing. Pause is offered while
                    // it is playing or preparing, and stop whenever it is not stopped.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0,
                            R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0,
                                R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Rows that are not current can still be rewound if they have saved
                        // progress.
                        if (audioCacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for files the cache service reports as stored.
                    if (audioItem != null && audioCacheService.isStored(audioItem.uri)) {
                        menu.add(19, position, 0,
                            R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share and info are added whenever the position is valid, even without a cache
            // service.
            if (shareEnabled) {
                menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Dispatches a context action. The position comes from the item id and the action from the
     * group id. Items with id -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set a sound. They must first pass the write-settings check, then the
        // storage permission in setSoundWithPermission.
        int groupId = item.getGroupId();
        switch (groupId) {
        case 1:
            if (ringtonePermissionPending) {

                // On Android M and later without write-settings access, the rationale dialog and
                // settings screen come first, and onActivityResult continues the request.
                if (canWriteSettings()) {
                    setSoundWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;

        case 2:
            if (notificationPermissionPending) {

                if (canWriteSettings()) {
                    setSoundWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;

        case 3:
            if (alarmPermissionPending) {

                if (canWriteSettings()) {
                    setSoundWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;

        // Shares the item's formatted text, or the app-name fallback. A missing item or playlist
        // shows an error toast instead.
        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String listeningTo = buildListeningToText(audioItem);
                        if (listeningTo.length() == 0) {
                            listeningTo = getString(R.string.listening_to, AppUtils.getAppName(Podcast18304.this, accentColor));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    } else {
                        Toast.makeText(Podcast18304.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast18304.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        // Stream and play both start the track through playTrack and log a Play event.
        case 14:
        case 15:
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast18304");
            break;

        // Download and play: only remote, non-live items. A PendingIntent for playing the track is
        // built first, and the download is started with it.
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    // Each download gets a new request code, so the PendingIntent's extras are not
                    // merged with an earlier download's.
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = createPlayPendingIntent(this,
                                                   playlist, position, audioItem.title, requestCode);
                    if (playIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                        } else {
                            // Without a bound cache service the request is sent as an intent. The
                            // FROM_URI, AUTOPLAY and AUTOPLAY_INTENT extras carry the same data as
                            // the direct call.
                            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast18304");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Plain download, again limited to remote non-live items. A bound service is called
        // directly, and an intent with AUTOPLAY false is used otherwise.
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    Intent intent = null;
                    if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                                     getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    } else {
                        audioCacheService.startDownload(audioItem.uri, false);
                    }

                    if (intent != null) {
                        startService(intent);
                    }
                }
            }
            break;

        // Cancel needs a bound cache service; nothing happens without one.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        // Pause and stop act only on the current track of the playlist the service holds. They
        // mark the player active before sending the action.
        case 16:
            if (audioService != null && playlist != null) {
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(position);
                if (isCurrentTrack) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Podcast18304.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case 17:
            if (audioService != null && playlist != null) {
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(position);
                if (isCurrentTrack) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast18304.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        // Rewind moves the current track to 0 and clears its saved progress. Other rows clear
        // saved progress only when the cache service is bound. Rows are redrawn only after a
        // change.
        case 18: {
            boolean changed = false;
            if (audioService != null && playlist != null) {
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(position);
                if (isCurrentTrack) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }
                    changed = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }

        // trackItem must be set before showDialog(3), because onPrepareDialog reads it to start
        // the fetch.
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    trackItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        // Delete goes directly to a bound cache service, or as a DELETE intent when none is bound.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    Intent intent = null;
                    if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
                                     getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                    } else {
                        audioCacheService.deleteFile(audioItem.uri);
                    }
                    if (intent != null) {
                        startService(intent);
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
     * Handles playlist manager results. LOADED and EXPANDED install the new playlist and reconcile
     * it with the service, NOT_LOADED expands from resources, and ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.Podcast18304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist. It is true when the service has no playlist or an equivalent one.
                boolean currentPlaylist = audioService != null &&
                                              (audioService.getPlaylist() == null ||
                                                  audioService.getPlaylist().isSamePlaylist(playlist));
                // Shuffle is read from the old playlist before the swap, so the user's modes carry
                // over to the new object.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast18304_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean inSync = true;
                        if (servicePlaylist != null) {
                            Playlist.isDebugEnabled();
                            // Nothing is needed when the service playlist matches. For an
                            // equivalent playlist with different contents, the service's current
                            // item is located in the new list. A different playlist leaves the
                            // service untouched.
                            if (!servicePlaylist.matches(playlist)) {
                                if (servicePlaylist.isSamePlaylist(playlist)) {

                                    int currentTrack = servicePlaylist.getCurrentIndex();
                                    // The service's index is kept if it still points at the
                                    // playing item. Otherwise the item is looked up by identity,
                                    // then by uri. Example: a refresh inserts an episode, so the
                                    // playing item moves from 5 to 6 and index 6 is used.
                                    if (currentTrack == -1 ||
                                        !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                            audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            currentTrack = playlist.indexOf(currentItem);
                                            if (currentTrack == -1) {
                                                currentTrack = playlist.indexOfUri(currentItem.uri);
                                            }
                                        } else {
                                            currentTrack = -1;
                                        }
                                    }

                                    // An item that cannot be found gives -1, which is not valid,
                                    // so the new playlist keeps its own index.
                                    if (playlist.isValidIndex(currentTrack)) {
                                        playlist.setCurrentIndex(currentTrack);
                                    }
                                } else {
                                    inSync = false;
                                }
                            }
                            if (inSync) {
                                // The new playlist takes over the service's playback state so the
                                // rows show it.
                                playlist.state = audioService.getState();
                            }
                        }
                        if (inSync) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }

                    // The adapter is rebuilt or repointed, which also restores scroll and runs any
                    // pending autoplay.
                    setupAdapter();
                    // A loaded playlist is saved again here. After EXPANDED no save is made here,
                    // because the expand request carried SAVE_AFTER_EXPANDING.
                    savePlaylistFile();
                    // A service with no playlist, or with the old equivalent one, is switched to
                    // the new instance even when it was not in sync.
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app509392.Podcast18304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved file usable, the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app509392.Podcast18304.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylist = audioService != null &&
                                              (audioService.getPlaylist() == null ||
                                                  audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast18304_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean inSync = true;
                        if (servicePlaylist != null) {
                            Playlist.isDebugEnabled();
                            if (!servicePlaylist.matches(playlist)) {
                                if (servicePlaylist.isSamePlaylist(playlist)) {

                                    int currentTrack = servicePlaylist.getCurrentIndex();
                                    if (currentTrack == -1 ||
                                        !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                            audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            currentTrack = playlist.indexOf(currentItem);
                                            if (currentTrack == -1) {
                                                currentTrack = playlist.indexOfUri(currentItem.uri);
                                            }
                                        } else {
                                            currentTrack = -1;
                                        }
                                    }

                                    if (playlist.isValidIndex(currentTrack)) {
                                        playlist.setCurrentIndex(currentTrack);
                                    }
                                } else {
                                    inSync = false;
                                }
                            }
                            if (inSync) {
                                playlist.state = audioService.getState();
                            }
                        }
                        if (inSync) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }

                    setupAdapter();
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // Hidden even when no new playlist was available, so the spinner cannot stay up.
                hideRefreshProgress();
            } else if ("com.mivorio.dev5592.app509392.Podcast18304.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned back into the enum with valueOf, which throws for
                // names that are not constants of PlaylistStatus.
                String statusString = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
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


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }


    /**
     * Keeps rows in step with the cache service. Status changes and cache loads redraw every row,
     * a deletion of a track in this playlist shows a toast, and an error message is shown as a
     * toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                           "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                // Only deletions of uris found in the current playlist show the toast.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int track = playlist.indexOfUri(fromUri);
                        if (track != -1) {
                            String deletedMessage = getString(R.string.downloaded_file_deleted);
                            Toast.makeText(Podcast18304.this, deletedMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }

            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                // Only this screen's two cache files restart the sync and redraw. Loads of other
                // files are ignored.
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") || filename.equals("Podcast18304_cache.dat"))) {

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
                // Empty or missing messages are not shown.
                String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast18304.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Reconciles cache records with files on storage and with the service's playback in the
     * background. It returns whether any record changed, so onPostExecute redraws the rows only
     * when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean modified = false;
            // Fields are copied once at the start. Later changes to the activity do not affect a
            // run in progress.
            final Playlist playlist = Podcast18304.this.playlist;
            final AudioCacheService audioCacheService = Podcast18304.this.audioCacheService;
            final AudioService audioService = Podcast18304.this.audioService;
            // Without a playlist or cache service the run reports no change.
            if (playlist == null || audioCacheService == null) {
                return modified;
            }

            // Storage state and the auto-download setting are read once per run.
            boolean externalStorageMounted = StorageUtils.isStorageAvailable();
            final boolean canStartDownloads = StorageUtils.isAutoDownloadEnabled();
            // With a service, each cached item also has stale PLAYING or STREAMING states reset.
            // The current item's state is then set from the service.
            if (audioService != null) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // When the service plays another playlist, AudioItem.empty() stands in for the
                // current item, so no row counts as current.
                AudioItem currentItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                int size = playlist.size();
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        String songUri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        // Only items with a cache record are checked against storage.
                        if (audioCacheService.isCached(songUri)) {
                            CacheItem localCacheItem = audioCacheService.getCacheItem(songUri);
                            // A persistent record whose file is gone, or whose storage is
                            // unmounted, loses its persistence. A non-persistent DOWNLOADED record
                            // becomes persistent if its file exists and is reset to NONE if not.
                            if (localCacheItem.persistent) {
                                boolean validLocation = false;
                                if (externalStorageMounted &&
                                        audioCacheService != null &&
                                            localCacheItem.fileName != null &&
                                                localCacheItem.fileName.length() > 0) {
                                    String absoulutePath = audioCacheService.getFilePath(localCacheItem.fileName);
                                    File file = new File(absoulutePath);
                                    validLocation = file.exists();
                                }
                                if (!validLocation) {
                                    audioCacheService.setPersistent(songUri, false);
                                    modified = true;
                                }
                            } else {
                                if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validLocation = false;
                                    if (externalStorageMounted &&
                                            audioCacheService != null &&
                                                localCacheItem.fileName != null &&
                                                    localCacheItem.fileName.length() > 0) {
                                        String absoulutePath = audioCacheService.getFilePath(localCacheItem.fileName);
                                        File file = new File(absoulutePath);
                                        validLocation = file.exists();
                                    }
                                    if (!validLocation) {
                                        audioCacheService.setStatus(songUri, CacheItem.CacheState.NONE);
                                    } else {
                                        audioCacheService.setPersistent(songUri, true);
                                    }
                                    modified = true;
                                }
                            }
                            // Queued remote non-live items start downloading when auto-download is
                            // enabled. PLAYING or STREAMING on a row that is not current becomes
                            // STOPPED.
                            CacheItem.CacheState cacheItemStatus = localCacheItem.state;
                            if (canStartDownloads && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.startDownload(audioItem.uri, false);
                                }
                            } else if (cacheItemStatus == CacheItem.CacheState.PLAYING ||
                                           cacheItemStatus == CacheItem.CacheState.STREAMING) {
                                if (!currentPlaylist || !isCurrent) {
                                    audioCacheService.setStatus(songUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The current item mirrors the service: STREAMING or PLAYING while it
                        // plays, PAUSED while paused. Other service states leave the record alone.
                        if (currentPlaylist && isCurrent) {
                            if (audioService.isPlaying()) {
                                CacheItem.CacheState state;
                                if (audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                                audioCacheService.setStatus(songUri, state);
                                modified = true;
                            } else if (audioService.isPaused()) {
                                CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                audioCacheService.setStatus(songUri, state);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the storage checks run, and the continue statements skip
                // rows that needed no change.
                int size = playlist.size();
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        String songUri = audioItem.uri;
                        if (audioCacheService.isCached(songUri)) {
                            CacheItem localCacheItem = audioCacheService.getCacheItem(songUri);
                            if (localCacheItem.persistent) {
                                boolean validLocation = false;
                                if (externalStorageMounted &&
                                        audioCacheService != null &&
                                            localCacheItem.fileName != null &&
                                                localCacheItem.fileName.length() > 0) {
                                    String absoulutePath = audioCacheService.getFilePath(localCacheItem.fileName);
                                    File file = new File(absoulutePath);
                                    validLocation = file.exists();
                                }
                                if (!validLocation) {
                                    audioCacheService.setPersistent(songUri, false);
                                } else {
                                    continue;
                                }
                            } else {
                                if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validLocation = false;
                                    if (externalStorageMounted &&
                                            audioCacheService != null &&
                                                localCacheItem.fileName != null &&
                                                    localCacheItem.fileName.length() > 0) {
                                        String absoulutePath = audioCacheService.getFilePath(localCacheItem.fileName);
                                        File file = new File(absoulutePath);
                                        validLocation = file.exists();
                                    }
                                    if (!validLocation) {
                                        audioCacheService.setStatus(songUri, CacheItem.CacheState.NONE);
                                    } else {
                                        audioCacheService.setPersistent(songUri, true);
                                    }
                                } else {
                                    continue;
                                }
                            }
                            modified = true;
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // Redraws only for an uncancelled run that changed something, and only while the list
            // exists.
            if (!isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        public CacheSyncTask() {
        }
    }

    /**
     * The running sync. It is cancelled and replaced whenever a service connects or a cache file
     * loads, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * Reacts to playback broadcasts only while the service plays this playlist. Broadcasts for
     * other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Checked first, so no branch below touches the views for another playlist.
            if (!isPlayingPlaylist()) {

                return;
            }

            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {

                // On a position change, the seek bar is looked up lazily, its maximum is set to
                // the service's duration, and it and the time label take the broadcast position.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {

                // Errors from the service replace the status text.
                String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Stores the request and shows the write_settings rationale. OK opens the system
     * write-settings screen for this package, and the result returns to onActivityResult under
     * code 50.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingPosition = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The data URI names this app's package so the settings screen opens on its
                    // entry.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestType = -1;
                    pendingPosition = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingPosition = -1;
            }
        };

        showPermissionRationale(getString(R.string.write_settings_permission_request),
            clickListener, cancelListener);
    }

    /**
     * Completes a storage-permission request: codes 1, 2 and 3 map to setSound types 1, 2 and 4
     * when the first result is granted. The pending fields are cleared for every code, including
     * those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
        case 1: {
            // An empty result array, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingPosition, 1);
            }
            break;
        }

        case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingPosition, 2);
            }
            break;
        }

        case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingPosition, 4);
            }
            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingPosition = -1;
    }

    /**
     * Records that the spinner was asked for before refreshMenuItem existed. It is saved across
     * recreation so onCreateOptionsMenu can start it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Null when the menu is not built or has no refresh item. The spinner helpers then only set
     * flags.
     */
    private MenuItem refreshMenuItem;

    /**
     * Expands the refresh item's action view as a spinner. Without the item, the flag stays set
     * and the spinner starts when the menu is built.
     */
    private void showRefreshProgress() {
        startProgressWhenReady = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the spinner if there is one and clears the pending flag in every case.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True when Playlist.isExpandable accepts the track arrays. It selects the playlist-manager
     * path and the refresh action.
     */
    private boolean playlistExpandable;

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays, save it to
     * "Podcast18304_playlist.json", and report PLAYLIST_EXPANDED or ERROR. The spinner shows
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast18304.PlaylistManager.action.EXPAND", null,
                            getApplicationContext(), Podcast18304_PlaylistManager.class);
        // A playlist with this screen's id, type and modes, but no tracks added here, is published
        // as the manager's current playlist before the request is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast18304/podcast_playlist_31";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast18304_Episode";
        Podcast18304_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast18304_track_files);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast18304_track_titles);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18304_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast18304_track_types);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast18304_playlist.json");
        // Tells the manager to save after expanding, which is why the EXPANDED branch of the
        // receiver does not save again.
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist. It
     * then restores scroll and starts any waiting autoplay.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The activity is passed three times; together with the playlist, the cache service and
        // the row layout it makes up the adapter's arguments.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast18304));
        } else {
            // The cache source is replaced only when the service is bound, so a null here does not
            // detach the current source.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        // Scrolls to the index saved by savePlaybackState.
        restoreScrollPosition();

        // Autoplay waits until both playlist and service exist. Whichever of this method and the
        // service connection comes second runs it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts only when the service is stopped, or paused on another playlist. Example:
                // the service is paused on this playlist with autoplay 2, so nothing plays and the
                // request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Returns the playlist's shuffle mode, else the service's, else Playlist.ShuffleMode.SEQUENTIAL.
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
     * Reads "listIndex" from this activity's private preferences, 0 by default, and scrolls the
     * list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences uiPrefs = getPreferences(MODE_PRIVATE);
        if (uiPrefs != null) {
            int listIndex = uiPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row as "listIndex". With a playlist, it also saves the
     * playlist's state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, for example an empty list or a row taller than the screen, is saved as
            // 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences uiPrefs = getPreferences(MODE_PRIVATE);
            if (uiPrefs != null) {
                SharedPreferences.Editor uiEditor = uiPrefs.edit();
                if (uiEditor != null) {
                    uiEditor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        uiEditor.putString("playerState", playlist.state.name());
                        uiEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    uiEditor.commit();
                }
            }
        }
    }

    /**
     * Before Android M no special permission is needed, so the check always passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Publishes this playlist to the manager's static holder, then starts its SAVE action for
     * "Podcast18304_playlist.json". The holder must be set first because the intent carries only
     * the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast18304.PlaylistManager.action.SAVE", null,
            this, Podcast18304_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast18304_playlist.json");
        Podcast18304_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Counts the device as a phone unless it reports PHONE_TYPE_NONE. A missing TelephonyManager
     * also counts as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only in the MEDIA_MOUNTED state. Read-only and unmounted storage both give false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    /**
     * Resumes a sound request after the write-settings screen returns with code 50. If access was
     * granted and a request is pending, the request continues to the storage check. Otherwise it
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                // Both pending fields must be set. A request cleared by Cancel is not resumed.
                if (pendingRequestType != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingRequestType, pendingPosition);
                }
            } else {
                // Access still denied, so the request is discarded.
                pendingRequestType = -1;
                pendingPosition = -1;
            }
            break;
        }

        // Every result, including code 50, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
