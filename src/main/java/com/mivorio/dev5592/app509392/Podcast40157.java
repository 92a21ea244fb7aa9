/*
 * Lists podcast episodes in a RecyclerView and controls their playback through a bound
 * AudioService and their downloads through a bound AudioCacheService. Both services are bound in
 * onStart and released in onStop. When the episode list is expandable it comes from
 * Podcast40157_PlaylistManager, which loads, expands or saves it in the background and reports
 * back by local broadcast to PlaylistManagerReceiver; otherwise it is built directly from resource
 * arrays in onCreate. Receivers registered in onStart turn player, cache and playlist events into
 * adapter redraws, seek bar updates and toasts. CacheSyncTask reconciles cache entries with the
 * files on storage and with the player state. Long-pressing a row opens a menu for play, download,
 * rewind, delete, share, track info, and setting the track as a ringtone, notification or alarm
 * sound.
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
 * Receives row clicks and row context-menu requests from PlaylistAdapter through its two listener
 * interfaces, and transport and indicator button clicks through View.OnClickListener.
 */
public class Podcast40157 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Sentinel meaning defaultSourceId has not been resolved yet; onCreate replaces it with
     * AppUtils.getAppNameResId before any share text needs it.
     */
    private static final int DEFAULT_SOURCE = -1;
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before widening to long. It is passed
     * as the maximum playlist age in loadPlaylistIfStale from onCreate and onRestart.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending ringtone-type request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The three permission request codes double as the remembered action in pendingRequestCode.
     * Context-menu groups 1, 2 and 3 map to them, and requestStoragePermissionAndSet and
     * onRequestPermissionsResult map them back to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Sound types sent to SetRingtoneService as the RINGTONE_TYPE extra. typeLabel accepts only
     * these three values and throws for any other.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;
    /**
     * Written to AudioService.playerType and to every PLAYER_TYPE extra this screen sends, so the
     * service can tell that playback came from this screen.
     */
    private static final int PODCAST_PLAYER_TYPE = 2;
    /**
     * Keys in this activity's private preferences; saveScrollAndPlayerState writes all three list
     * and player keys, and setRepeatMode writes REPEAT_MODE_KEY into a separately named
     * preferences file.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these as its
     * group and the row position as its item id. onContextItemSelected switches on the group and
     * treats the item id as the track index.
     */
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_PROPERTIES = 6;
    private static final int CONTEXT_MENU_CACHED = 11;
    private static final int CONTEXT_MENU_UNCACHED = 12;
    private static final int CONTEXT_MENU_STOP_CACHING = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    /**
     * Static gate for the download entries in the row context menu; when false, a remote track
     * gets no download or download-and-play entries.
     */
    private static boolean cacheMenuEnabled = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
    /**
     * String resource id for the app name used in fallback share text; it starts at DEFAULT_SOURCE
     * until onCreate resolves it.
     */
    int defaultSourceId = DEFAULT_SOURCE;
    /**
     * Last error or status text shown in the title view; kept in the saved state so setStatusText
     * can show it again after recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * audioCacheBound becomes true only when the connection arrives. audioCacheStarted is set as
     * soon as onStart issues the bind, so a second onStart before the connection arrives does not
     * bind twice.
     */
    private boolean audioCacheBound;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private boolean audioCacheStarted;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only one sync runs at a time: every place that starts one first cancels the previous task.
     * onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog (id 2). They are filled in before showDialog(2), read by
     * onPrepareDialog, and saved and restored across recreation so the dialog can be rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Episode whose info is being fetched behind the progress dialog (id 3). It is saved as a
     * parcelable, so after recreation onPrepareDialog can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and each completion path sets it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose info fetch failed, so a later request for the same stream
     * skips the network call. It is volatile because the failure callback writes it from the task.
     */
    volatile String lastBadHtml;
    /**
     * Created during construction on the main thread; fetch callbacks post their dialog changes
     * through it so UI work runs there.
     */
    private final Handler mainHandler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track-info dialog should be visible. The OK button and the cancel listener
     * clear it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Together these remember which sound type and which track the user chose across the
     * permission dialog and the settings screen round trip; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private int toolbarSwatch;
    /**
     * Refreshed from PodcastPreferences.getPlayMode in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * enables save-on-stop, refresh-on-restart and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start once the service and playlist are both ready; it is cleared once
     * the request has been handled.
     */
    private boolean autoPlayRequested;
    private boolean resumingFromRetain;
    private CacheSource cacheSource;
    /**
     * One toast is reused for status messages, so a new message replaces the text of the visible
     * toast instead of stacking another.
     */
    private Toast toast = null;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private int savedSeekPosition = -536870913;
    private int savedDuration = -536870913;
    /**
     * serviceBound follows the connection callbacks. serviceStartPending is set when bindService
     * is issued, so onStart does not bind again before onServiceConnected arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStartPending = false;
    /**
     * These flags gate context-menu groups 1 to 3 in onContextItemSelected; while a flag is false,
     * its sound-type action does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    /**
     * shareEnabled controls the per-row share entry and its handler; showShareAction controls
     * whether the toolbar share item is shown as an action or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Refresh action state. refreshItem exists only when needsRefresh kept the item in the menu.
     * refreshInProgress remembers a refresh that started before the menu existed, so the progress
     * can be shown once the item appears.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    private boolean needsRefresh;
    /**
     * Phase of the blinking time label; the blinker runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Once the player service is bound, its playlist is reconciled with this screen's, the
        // cache sync is restarted, and any pending auto-play is honoured.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, and the reference can yield null, so
            // the code below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An idle service with no playlist or an empty one takes this screen's list. A
                // service already holding the same playlist is adopted instead, so the list shows
                // its live current index and state. A different playlist is left alone.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    audioService.setActive(true);
                } else {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                        audioService.setActive(true);
                        // And update the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // The sync is restarted so that it runs with the newly bound player and can mark
                // the current track as playing, streaming or paused.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An explicit track from the launch intent takes priority over the generic request
                // for track 0. Both are cleared, so the play happens only once per request.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayRequested = false;
                } else if (autoPlayRequested) {
                    playTrackAt(0);
                    autoPlayRequested = false;
                }
            }
            // The goto_current_track item is shown only when the service holds this playlist, so
            // the menu is rebuilt now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // On connect, the shared and per-screen cache files are selected and loaded. Their
            // LOADED broadcasts then trigger another sync in AudioCacheServiceReceiver.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast40157_cache.dat");
            // Reactivates the player when it is already playing this playlist, mirroring
            // onServiceConnected of the player connection.
            if (audioService != null && playlist != null) {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist.isSamePlaylist(playlist2)) {
                    audioService.setActive(true);
                }
            }
            // Rows show per-track cache state only after the adapter has a cache source.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            // The sync is restarted now that cache entries are reachable; it does nothing while
            // the cache service is absent.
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
            // Without the cache service, rows drop their cache indicators. Menu entries that need
            // the service disappear because audioCacheService is checked in
            // onCreateItemContextMenu.
            audioCacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };
    /**
     * Track index requested by the launch intent extra AutoPlayTrack, or -1 for none. It is
     * consumed by onServiceConnected or by refreshAdapter, whichever can play first.
     */
    int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Each tick toggles the current-time label. Because blinkVisible starts false, the first tick
     * hides the label, the second shows it, and so on.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int v = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(v);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the player position to the seek bar and the time label, then posts itself again one
     * second later while the player is still playing. Once playback stops the loop ends until
     * something posts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) return;
            int audioPos = audioService.getPosition();
            // -1 means the player has no position. The bar is set to -1, which ProgressBar clamps
            // to its minimum, and the label reads 0:00.
            if (audioPos == -1) {
                seekBar.setProgress(audioPos);
                String label = "0:00";
                if (currentTimeView == null) {
                    // The label view is looked up lazily and cached, because onStop drops views
                    // and the layout may not contain one.
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(label);
                }
            } else {
                seekBar.setProgress(audioPos);
                String label = TimeFormatter.format(audioPos);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(label);
                }
            }
            // This check is what ends the loop; without it the runnable would keep posting itself
            // every second indefinitely.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        }
    };

    /**
     * The notificationId is used as the PendingIntent request code. With flags 0, a second request
     * with the same code and an equal intent would return the existing PendingIntent with its old
     * extras, so each caller passes a fresh code from RequestCodes.next().
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String statusText, int notificationId) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, statusText);
        return PendingIntent.getService(context, notificationId, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index and player type, plus the
     * playlist id and a title when available. It also embeds a PendingIntent that starts the
     * playlist manager's load for the saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String statusText) {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", Podcast40157_PlaylistManager.getPrefix());
        // A null or empty title is left out, so no TITLE extra is present.
        if (statusText != null && !statusText.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", statusText);
        }
        Intent playlistManagerIntent = Podcast40157_PlaylistManager.buildLoadIntent(context, "Podcast40157_playlist.json");
        // Each embedded load PendingIntent gets its own request code, so loads for different
        // tracks do not collapse into one.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), playlistManagerIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Transport buttons send actions to the player service. Previous and next go through the
     * service only while it holds this playlist; otherwise they just move the local cursor. The
     * shuffle button toggles order, and the repeat button cycles through repeat modes.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if (v == null) return;
        int viewId = v.getId();
        if (viewId == R.id.play) {
            // Play, pause and stop do nothing until the service is bound.
            if (audioService == null) return;
            // The service gets this playlist before the PLAY intent, so the TRACK_INDEX extra
            // refers to this list. With no playlist, the index falls back to 0.
            audioService.setPlaylist(playlist);
            audioService.playerType = PODCAST_PLAYER_TYPE;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex;
            if (playlist != null) {
                trackIndex = playlist.getCurrentIndex();
            } else {
                trackIndex = 0;
            }
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
            startService(intent);
            analyticsEventName();
            getActivityTitleForAnalytics();
            // Records the play under the Podcast category; the same event is logged for
            // context-menu plays and download-and-play.
            Analytics.logEvent("Podcast", "Play", "Podcast40157");
        } else if (viewId == R.id.pause) {
            if (audioService == null) return;
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (viewId == R.id.stop) {
            if (audioService == null) return;
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (viewId == R.id.prev) {
            // While the service plays another playlist or none, stepping only moves this list's
            // cursor and redraws the rows, without starting playback.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL, including SHUFFLE, switches to SEQUENTIAL. With no
            // playlist, only the toast appears, because the mode is stored on the playlist alone.
            Playlist.ShuffleMode currentMode = resolvePlaybackOrder();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode nextMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = nextMode;
                Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
                return;
            }
            Playlist.ShuffleMode nextMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) playlist.shuffleMode = nextMode;
            Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
        } else if (viewId == R.id.indicator_repeat) {
            // A missing playlist or a null mode counts as OFF. The cycle is OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF, with a toast naming the new mode.
            Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The menu group picks the action and the item id is the row position set by
     * onCreateItemContextMenu. An id of -1 and unknown groups go to the superclass. Known groups
     * return true even when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 set a sound type. Example: group 2 while settings are not writable
            // calls requestWriteSettingsAndSet(2, id), which opens the settings screen.
            // onActivityResult then calls requestStoragePermissionAndSet(2, id), which ends in
            // setAsRingtoneOrAlarm(id, TYPE_NOTIFICATION).
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(RINGTONE_PERMISSION_REQUEST, id);
                    } else {
                        requestWriteSettingsAndSet(RINGTONE_PERMISSION_REQUEST, id);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(NOTIFICATION_PERMISSION_REQUEST, id);
                    } else {
                        requestWriteSettingsAndSet(NOTIFICATION_PERMISSION_REQUEST, id);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(ALARM_PERMISSION_REQUEST, id);
                    } else {
                        requestWriteSettingsAndSet(ALARM_PERMISSION_REQUEST, id);
                    }
                }
                break;

            // Shares a text line built by describeTrack, falling back to the app-name line; a
            // missing playlist or item produces a toast instead.
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String desc = describeTrack(audioItem);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, AppUtils.getAppName(this, defaultSourceId));
                            }
                            // Set up intent for share
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        // Launch activity to choose a sharing app
                        startActivity(sendIntent);
                    }
                }
                break;

            // Only the item is stored and the progress dialog is opened; onPrepareDialog(3) starts
            // the actual fetch.
            case CONTEXT_MENU_PROPERTIES:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download-and-play applies only to remote tracks that are not live streams. The cache
            // gets a play PendingIntent for this index, so playback can start once the download
            // finishes.
            case CONTEXT_MENU_CACHED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null &&
                            audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        // A fresh request code keeps this play PendingIntent distinct from those
                        // created for other rows.
                        int notificationId = RequestCodes.next();
                        PendingIntent intentOnPlay = buildPlayPendingIntent(this, playlist, id, audioItem.title, notificationId);
                        if (intentOnPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true,
                                        intentOnPlay);
                            } else {
                                // When the cache service is not bound, it is started with a
                                // DOWNLOAD intent carrying the same URI and autoplay data, so the
                                // request is not lost.
                                intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", intentOnPlay);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast40157");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: it uses the same eligibility test as download-and-play, but AUTOPLAY
            // is false and no play intent is attached.
            case CONTEXT_MENU_UNCACHED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null &&
                            audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; otherwise the selection is ignored.
            case CONTEXT_MENU_STOP_CACHING:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Streaming and playing share one path; whether the track streams or plays from cache
            // is decided by playTrackAt and the service.
            case CONTEXT_MENU_STREAM:
            case CONTEXT_MENU_PLAY:
                playTrackAt(id);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast40157");
                break;

            // Pause and stop act only when the service holds this playlist and this row is its
            // current track; otherwise the selection does nothing.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the current track on the service, it seeks to 0 and also zeroes the saved cache
            // progress. For any other track, only the saved progress is zeroed, which needs the
            // cache service. Rows are redrawn only when something was reset.
            case CONTEXT_MENU_REWIND:
                if (audioService != null && playlist != null) {
                    boolean onServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    boolean reset = false;
                    if (onServicePlaylist) {
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file for the track. Without a bound cache service, a DELETE
            // intent starts the service instead.
            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            // Start the service so we can subscribe to status change broadcasts...
                            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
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
     * The share item is forced to show as an action with its icon, or removed entirely. The
     * refresh item is kept only when needsRefresh is set. A refresh that started before the menu
     * existed gets its progress shown now that refreshItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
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
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Dialog 2 is the track-info sheet; its inflated view is kept in trackInfoView so
     * onPrepareDialog can fill it. Dialog 3 is the indeterminate spinner shown while info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // recording the sheet, so it is not reopened after recreation.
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop task
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Menu actions that open another screen store their intent, which is started after the switch.
     * handled stays false for the shuffle items and for unknown ids, so the superclass also sees
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent = null;
        boolean handled = false;
        switch (id) {
            // The episode screen opens only when the service holds this playlist and it has a
            // current track. The playlist is handed over through the manager's static
            // setCurrentPlaylist, not through the intent.
            case R.id.goto_current_track:
                boolean allowIntent = false;
                if (playlist != null && audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);
                    int currentTrack = playlist.getCurrentIndex();
                    if (isSamePlaylist && currentTrack != -1) {
                        intent = new Intent(this, Podcast40157_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast40157_PlaylistManager.setCurrentPlaylist(playlist);
                        allowIntent = true;
                    }
                }
                if (!allowIntent) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // Prefers the player's now-playing text plus the current item's URI. Without an active
            // service track, it describes this list's current track. If the result is still empty,
            // it falls back to the app-name line.
            case R.id.share:
                String shareBody = "";
                String appName = "";
                if (audioService != null && audioService.hasTrack()) {
                    appName = audioService.getNowPlayingText();
                    if (appName != null && appName.length() > 0 && !appName.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, appName);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += item2.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        shareBody = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to, AppUtils.getAppName(this, defaultSourceId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.shuffle_mode_off:
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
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

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // intent is reset to null after starting the service, so the startActivity step below
            // does not receive a service intent.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    intent = null;
                }
                handled = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;

            // Scroll position and player state are saved before the reload replaces the playlist,
            // so they can be restored when the new list arrives.
            case R.id.refresh:
                saveScrollAndPlayerState();
                reloadPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast40157");
                handled = true;
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Uses the same condition as the goto_current_track handler, so the item is visible exactly
     * when tapping it would open the episode screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);
                int currentTrack = playlist.getCurrentIndex();
                if (isSamePlaylist && currentTrack != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For id 2, fills the sheet from the trackInfo fields. For id 3, starts the info fetch for
     * pendingTrackItem. Every fetch path ends by removing dialog 3 on the main thread.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The sheet is filled only when it is meant to show and its view has been inflated by
            // onCreateDialog.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or missing title falls back to the track_has_no_title string.
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // Each optional section shows or hides its heading, divider and text together, so an
            // empty field leaves no orphan heading. The same pattern repeats for album, year,
            // stream info and description.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout. Scrolling earlier would be
                    // limited by the content's unmeasured height and lose the saved offset.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {

                // A live stream's info is fetched only if its URI differs from the last one that
                // failed. For a known-bad URI, the sheet opens at once with empty stream info.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        StreamInfoTask.DownloadCallback listener = new StreamInfoTask.DownloadCallback() {
                            @Override
                            public void onDownloaded(ShoutcastInfo info) {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String statusText, int code) {
                                // The failing URI is remembered, so asking again for the same
                                // stream skips the network fetch.
                                lastBadHtml = audioItem.uri;
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                pendingTrackItem = audioItem;
                // Listener callbacks may arrive off the main thread, so each clears the task state
                // and posts its dialog changes through mainHandler.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        infoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoShoutcast = "";
                                    // Missing info or fields become empty strings, which hides
                                    // those sections in onPrepareDialog(2).
                                    trackInfoArtist = info == null || info.artist == null ? "" : info.artist;
                                    trackInfoAlbum = info == null || info.album == null ? "" : info.album;
                                    trackInfoYear = info == null || info.year == null ? "" : info.year;
                                    trackInfoDescription = audioItem.description == null ? "" : audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }

                    // On a parse error, no info sheet is opened; the spinner is removed and any
                    // status text is shown in the reused toast.
                    public void onParseError(int code, final String statusText) {
                        infoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                    if (statusText != null && statusText.length() > 0) {
                                        if (toast == null) {
                                            toast = Toast.makeText(Podcast40157.this, "", Toast.LENGTH_LONG);
                                        }
                                        if (toast != null) {
                                            toast.setText(statusText);
                                            toast.show();
                                        }
                                    }
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder when one is set; for example,
                        // folder audio and URI ep1.mp3 open audio/ep1.mp3.
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        // openFd throws when the asset cannot be opened. The catch then clears the
                        // pending state and dismisses the spinner, so it does not stay up.
                        assetTask.execute(getAssets().openFd(fileName));
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    infoTask = remoteTask;
                    remoteTask.execute(audioItem.uri);
                }
            } else {
                // With no pending item there is nothing to fetch, so the spinner is just
                // dismissed.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Persists the list scroll and the player state each time the screen leaves the foreground,
     * and clears the retain flag set during a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollAndPlayerState();
        resumingFromRetain = false;
    }

    /**
     * Cancels any running info fetch and drops the player reference, so late callbacks find no
     * pending item.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only expandable playlists are checked on return. If the manager reports EXPANDED, the list
     * is expanded again. If it reports SAVED, it is reloaded only when older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast40157_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(MILLISECS_PER_DAY);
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumingFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate. The scroll offset is read live from the sheet's
     * ScrollView while the sheet is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service and starts and binds the cache service, then registers four local
     * receivers. Each step is skipped when already done, and onStop undoes each one.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        // Binding alone creates the player service without delivering the START intent to
        // onStartCommand. The pending flag blocks a second bind until the connection arrives.
        if (!serviceBound && !serviceStartPending) {
            serviceStartPending = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds, so
            // downloads can continue off-screen.
            startService(intent);
            bindService(intent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast40157_cache.dat");
        }
        // Each receiver field doubles as a registered marker: non-null means registered. onStop
        // unregisters the receiver and sets the field back to null.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction(
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction(
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction(
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            intentFilter.addAction(
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }

        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy with it, then tears down what
     * onStart set up. The cache source is detached from the adapter before the service is unbound,
     * so rows never hold a stale reference.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast40157_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartPending = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }
        // Runs before audioCacheService is set to null below; reversing these steps would pass
        // null.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }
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
        // These cached views are looked up again on next use.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On return from the write-settings screen, the remembered request continues to the storage
     * permission step only if writing is now allowed; otherwise it is forgotten.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Keeps the requested swatch unless it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int requestedSwatch, int returnedSwatch) {
        if (requestedSwatch != -1) {
            toolbarSwatch = requestedSwatch;
        }
    }

    /**
     * Delegates to the shared checker, passing the string material.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast40157_activity_title);
    }

    /**
     * Loads the banner into the content ad layout when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * broadcastManager must be set here, before onStart registers receivers with it. Saved dialog
     * and refresh state is restored next, then the playlist is either requested from the manager
     * or built from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast40157_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app-name resource is resolved once per instance, the first time through.
        if (defaultSourceId == DEFAULT_SOURCE) {
            defaultSourceId = AppUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // A restored pending item counts as a sheet to restore even if the sheet itself was not
        // showing, because the fetch behind the spinner will be restarted.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // The launch extras are read only on a fresh start; after recreation the auto-play request
        // has already been consumed.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayRequested = false;
        // While the manager is not already loading or expanding, an expandable list is requested
        // from it and a fixed list is built here. Otherwise the list will arrive by broadcast, and
        // only the flags and the spinner are set up.
        if (!Podcast40157_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast40157_track_types,
                    R.array.Podcast40157_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // A fresh launch passes 86,400,000 ms, so a saved list up to a day old is reused.
                // Restoring a track-info sheet or spinner passes 0 instead.
                long ageMillisecs = !showingTrackInfo && !restoringTrackInfo ? MILLISECS_PER_DAY : 0L;
                loadPlaylistIfStale(ageMillisecs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id and settings as the placeholder built in reloadPlaylist, so both paths
                // produce the same playlist identity.
                builder.id = "Podcast40157/podcast_playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Podcast40157_track_files,
                        R.array.Podcast40157_track_titles,
                        R.array.Podcast40157_track_descriptions,
                        R.array.Podcast40157_track_types);
                resourceBuilder.type = Playlist.PlaylistType.MANUAL;
                resourceBuilder.shuffleMode = resolvePlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast40157_Episode";
                this.playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // After recreation these flags were already restored from the bundle, so they are only
            // computed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast40157_track_types,
                        R.array.Podcast40157_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Podcast40157_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        /**
         * Set the hardware buttons to control the music
         */
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded at creation; onDelayedAdLoad can load it again later.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Negative positions are ignored. The episode screen gets the index in the intent and the
     * playlist through the manager's static holder, and it opens through
     * AdLoader.showInterstitial, which is given an ActivityLauncher for the intent.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast40157_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast40157_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the row menu with the track position as each item id. Entries depend on whether the
     * track is remote and not yet stored, on its cache state, and on whether the service is on
     * this track. Share and track info are appended after the other entries for every valid row.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Every entry except share and track info needs the cache service. Without it, only
            // those can appear.
            if (audioCacheService != null) {
                boolean isPlayingThis;
                // Remote tracks not stored locally get download, cancel, stream and transport
                // entries based on cache state. Local or stored tracks get play, pause, stop,
                // rewind and delete entries based on the playlist state.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isStored(audioItem.uri)) {
                    if (cacheMenuEnabled) {
                        String url = audioItem.uri;
                        CacheItem.CacheState state = audioCacheService == null ?
                                CacheItem.CacheState.NONE : audioCacheService.getStatus(url);
                        // True while the track is queued, downloading, downloaded or playing; in
                        // those states the download entries are left out.
                        boolean isDownloadable = state == CacheItem.CacheState.QUEUED
                                || state == CacheItem.CacheState.DOWNLOADING
                                || state == CacheItem.CacheState.DOWNLOADED
                                || state == CacheItem.CacheState.PLAYING;
                        if (!isDownloadable) {
                            // Download-and-play is also hidden while the track is streaming, but
                            // plain download is still offered.
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_MENU_CACHED, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_UNCACHED, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String url = audioItem.uri;
                    // isPlayingThis is reused below as a scratch flag for each entry's condition.
                    isPlayingThis = (audioCacheService == null ? CacheItem.CacheState.NONE : audioCacheService.getStatus(url)) == CacheItem.CacheState.DOWNLOADING;
                    if (isPlayingThis) {
                        menu.add(CONTEXT_MENU_STOP_CACHING, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String url2 = audioItem.uri;
                    CacheItem.CacheState state2 = audioCacheService == null ? CacheItem.CacheState.NONE : audioCacheService.getStatus(url2);
                    // Stream is offered only when the track is not already streaming, downloading,
                    // downloaded or playing.
                    isPlayingThis = audioCacheService != null
                            && state2 != CacheItem.CacheState.STREAMING
                            && state2 != CacheItem.CacheState.DOWNLOADING
                            && state2 != CacheItem.CacheState.DOWNLOADED
                            && state2 != CacheItem.CacheState.PLAYING;
                    if (isPlayingThis) {
                        menu.add(CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    isPlayingThis = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isPlayingThis && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears while playing or paused. Rewind appears when the player is past
                    // 0, or, for a track not on the player, when the cache has saved progress for
                    // it.
                    if (isPlayingThis && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isPlayingThis = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // These entries use the state stored on the playlist, not a live query of the
                    // service. Play is offered unless this track is the service's current one and
                    // the state is Playing.
                    AudioService.PlaybackState state = playlist.state;
                    if (!isPlayingThis || state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThis && (state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing)) {
                        menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThis && state != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (isPlayingThis) {
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        String url = audioItem.uri;
                        if (audioCacheService.getProgress(url) > 0) {
                            menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    if (audioItem != null &&
                            audioCacheService.isStored(audioItem.uri)) {
                        menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(CONTEXT_MENU_PROPERTIES, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * The mode is applied to the service and the playlist, then stored in preferences; commit
     * writes synchronously. A null or empty toastText shows no toast, which is how the
     * options-menu items call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Podcast40157.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds this playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The cursor moves even when nothing can play. Playback starts only when the adapter has an
     * item at that index and the service is bound. The saved cache progress, when 0 or more,
     * becomes the SEEK_TO extra so the episode resumes where it stopped.
     */
    private void playTrackAt(int trackId) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackId);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PODCAST_PLAYER_TYPE;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackId);
            if (audioCacheService != null) {
                int seekPos = audioCacheService.getProgress(item.uri);
                if (seekPos >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPos);
                }
            }
            startService(intent);
            titleView = null;
            // If the connection dropped, the screen binds again, and onServiceConnected reconciles
            // the playlist as it does on first bind.
            if (!serviceBound) {
                serviceStartPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, external storage, playlist, index, a live stream, and telephony for the
     * ringtone type, with a toast for each failure. Otherwise it asks SetRingtoneService to apply
     * the item with its folder and type.
     */
    private void setAsRingtoneOrAlarm(int trackId, int type) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackId)) {
                audioItem = playlist.getItem(trackId);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, typeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three sound types to their display strings; any other value throws
     * IllegalArgumentException.
     */
    private String typeLabel(int ringtoneId) {
        int resourceId;
        switch (ringtoneId) {
            case TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneId);
        }
        return getString(resourceId);
    }

    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Stores the text for saving and writes it to the title view, looking the view up first if
     * onStop dropped it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * True for a non-null URI other than the last failed one. For example, after stream a fails, a
     * gives false and b gives true, and null always gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the playlist manager to load the saved playlist file no older than ageMillisecs. The
     * outcome arrives in PlaylistManagerReceiver as a loaded or not-loaded broadcast, and
     * not-loaded triggers reloadPlaylist.
     */
    private void loadPlaylistIfStale(long ageMillisecs) {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.action.LOAD", null, this, Podcast40157_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast40157_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
        startService(intent);
    }

    /**
     * With a title, it produces title (album, artist, date) followed by the URI, skipping empty
     * parts. Example: title Ep 1, no album, artist Host and a date give Ep 1 (Host, date) URI.
     * Without a title it uses the URI alone, and the result is always wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            description = item.title;
            String album = item.album;
            String artist = item.artist;
            String dateText = item.date;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasDate = dateText != null && dateText.length() > 0;
            if (hasAlbum || hasArtist || hasDate) {
                description += " (";
                if (hasAlbum) {
                    description += album;
                    if (hasArtist) {
                        description += ", " + artist;
                    }
                    if (hasDate) {
                        Date date = DateParser.parse(dateText);
                        // The date string is parsed by DateParser and formatted as a locale date
                        // with abbreviated names.
                        description += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasArtist) {
                    description += artist;
                    if (hasDate) {
                        Date date = DateParser.parse(dateText);
                        description += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasDate) {
                    Date date = DateParser.parse(dateText);
                    description += DateUtils.formatDateTime(this, date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                description += ")";
            }
            if (description.length() > 0) {
                description += " ";
            }
            description += item.uri;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            description = item.uri;
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Completes a stream-info fetch. The task state is cleared, and on the main thread the spinner
     * is removed and the sheet's fields are filled from the item and the stream data before the
     * sheet opens.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String trackTitle;
                    String shoutcastInfo;
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        String songTitle = info.getSongTitle();
                        // A non-empty song title is appended below the episode title after a blank
                        // line made of two line separators.
                        if (songTitle.length() > 0) {
                            trackTitle = item.title + (separator + separator) + songTitle;
                        } else {
                            trackTitle = item.title;
                        }
                        // A non-zero status reads as online. Listener counts, peak, maximum and
                        // bitrate follow, one per line.
                        shoutcastInfo = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    String album = "", artist = "", year = "";
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album == null ? "" : album;
                    trackInfoYear = year == null ? "" : year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's id, order, repeat mode and
     * detail class, then asks it to expand the resource arrays and save the result to the playlist
     * file. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
     */
    void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
                Podcast40157_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast40157/podcast_playlist_3";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = resolvePlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast40157_Episode";
        Podcast40157_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast40157_track_files);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast40157_track_titles);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast40157_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast40157_track_types);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast40157_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist and cache source,
     * then restores the scroll. A pending auto-play starts only if the player is stopped, or
     * paused on another playlist, so a paused episode of this list is not restarted.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast40157));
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
        if (playlist != null && audioService != null) {
            boolean timeToPlay = autoPlayTrack >= 0;
            if (timeToPlay) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The explicit track request is cleared even when playback was skipped, so it
                // never fires later.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayRequested) return;
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayRequested = false;
        }
    }

    /**
     * Order comes from the playlist, then from the service, and is SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode resolvePlaybackOrder() {
        Playlist.ShuffleMode out = null;
        if (out == null) {
            if (playlist != null) {
                out = playlist.shuffleMode;
            } else if (audioService != null) {
                out = audioService.getShuffleMode();
            } else {
                out = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return out;
    }

    /**
     * Reads the saved first-visible row from this activity's private preferences, defaulting to
     * row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPref = this.getPreferences(MODE_PRIVATE);
        if (sharedPref != null) {
            int listIndex = sharedPref.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist state and current index. commit writes before the method returns.
     */
    void saveScrollAndPlayerState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        String state = playlist.state.name();
                        editor.putString(PLAYER_STATE_KEY, state);
                        int trackId = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK_KEY, trackId);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below Android M, writing system settings needs no runtime grant, so the check always passes
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the request and track, then needs WRITE_EXTERNAL_STORAGE. If it is granted, the
     * sound is set at once and the pending values are cleared. Otherwise the request goes through
     * a rationale dialog or straight to the system prompt, and the result arrives in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackId) {
        pendingRequestCode = requestCode;
        pendingItemIndex = trackId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The dialog callback reads pendingRequestCode rather than
                                        // the parameter, and the two are equal when the dialog
                                        // opens.
                                        ActivityCompat.requestPermissions(Podcast40157.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            if (requestCode == RINGTONE_PERMISSION_REQUEST) {
                setAsRingtoneOrAlarm(trackId, TYPE_RINGTONE);
            } else if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
                setAsRingtoneOrAlarm(trackId, TYPE_NOTIFICATION);
            } else if (requestCode == ALARM_PERMISSION_REQUEST) {
                setAsRingtoneOrAlarm(trackId, TYPE_ALARM);
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package.
     * onActivityResult picks up the remembered request when the user returns.
     */
    private void requestWriteSettingsAndSet(final int requestCode, int trackId) {
        pendingRequestCode = requestCode;
        pendingItemIndex = trackId;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Counts as telephony unless the manager reports PHONE_TYPE_NONE; a missing manager also
     * counts as telephony.
     */
    private boolean hasTelephony() {
        boolean connected = true;
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            connected = false;
        }
        return connected;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Acts only when the first result is granted, using the remembered track. The pending values
     * are cleared afterwards on every path, including unknown codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrAlarm(pendingItemIndex, TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrAlarm(pendingItemIndex, TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrAlarm(pendingItemIndex, TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * If the menu item does not exist yet, the flag is set so onCreateOptionsMenu can start the
     * progress later. Otherwise the action view is expanded now and the flag is cleared.
     */
    void startRefreshProgress() {
        refreshInProgress = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Collapses the action view if present and clears the flag, so a later menu rebuild does not
     * restart the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * The playlist is handed to the manager through its static holder before the SAVE intent
     * starts, so the save sees this list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.action.SAVE", null, this, Podcast40157_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast40157_playlist.json");
        Podcast40157_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Checks the cache entries of the playlist against the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs off the main thread and reports whether any cache entry changed. Both loops stop
         * early once the task is cancelled.
         */
        @Override
        protected Boolean doInBackground(Void... notUsed) {
            // The fields are copied to locals because onStop can set them to null while this runs.
            final AudioCacheService audioCacheService = Podcast40157.this.audioCacheService;
            final AudioService audioService = Podcast40157.this.audioService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                int count;

                boolean extStoragePresent = StorageUtils.isStorageAvailable();
                boolean enableQueueing = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // A track on another playlist compares against an empty item, so no row counts
                    // as the current track.
                    AudioItem currentItem = isPlayingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.uri;
                        boolean isPlayingThisTrack = item.isSameAs(currentItem);

                        if (audioCacheService.isCached(url)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(url);
                            // A persistent entry whose file is gone loses persistence. A
                            // downloaded entry becomes persistent if its file exists, or is reset
                            // to NONE if not.
                            if (cacheItem.persistent) {
                                boolean fileExists = extStoragePresent &&
                                        audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    audioCacheService.setPersistent(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = extStoragePresent &&
                                        audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    audioCacheService.setPersistent(url, true);
                                } else {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued downloads restart when auto-download is enabled, but only for
                            // remote tracks that are not live streams.
                            if (enableQueueing && status == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.startDownload(item.uri, false);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingThis || !isPlayingThisTrack) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's status mirrors the service: STREAMING or PLAYING
                        // while it plays, PAUSED when paused; other states leave the entry as it
                        // is.
                        if (isPlayingThis && isPlayingThisTrack) {
                            if (audioService.isPlaying()) {
                                boolean streaming = audioService.isStreaming();
                                audioCacheService.setStatus(url,
                                        streaming ? CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service, only the file checks run; playing marks are left
                    // untouched.
                    count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.uri;
                        if (audioCacheService.isCached(url)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(url);
                            if (cacheItem.persistent) {
                                boolean fileExists = extStoragePresent &&
                                        audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    audioCacheService.setPersistent(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = extStoragePresent &&
                                        audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                } else {
                                    audioCacheService.setPersistent(url, true);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Rows are redrawn only for a completed run that changed something.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Ignores every broadcast unless the bound service holds this playlist. State changes redraw
     * the rows, position changes move the seek bar and time label, and errors become status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                // The maximum is refreshed on each position update because the duration can change
                // when the track changes.
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String label = TimeFormatter.format(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(label);
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }

    }

    // Receives broadcasts from other services and activities working with the cache.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Status changes redraw the rows. A deletion of a track in this list shows a toast. A load
         * of either cache file used by this screen restarts the sync, and error messages are shown
         * as toasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null) {
                    playlist.indexOfUri(url);
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if ((playlist != null && playlist.indexOfUri(url) != -1)) {
                        Toast.makeText(Podcast40157.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                // Only the two cache files this screen loads trigger a resync; loads for other
                // screens are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast40157_cache.dat"))) {
                    // Resync the player and adapter again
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
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast40157.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * A loaded or expanded playlist replaces the current one and keeps the stored repeat mode
         * and the current shuffle order. It is synced into the player service and the adapter, and
         * a loaded playlist is also saved. A not-loaded result starts an expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: the service counts as ours when it has no playlist or
                // holds this one, and only then is it re-pointed at the new list.
                boolean wasPlaying = audioService != null && ((audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolvePlaybackOrder();
                Playlist loadedPlaylist = Podcast40157_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved repeat mode and the shuffle order shown until now are applied again
                    // to every loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateAudioServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                reloadPlaylist();
            } else if ("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && ((audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolvePlaybackOrder();
                Playlist loadedPlaylist = Podcast40157_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateAudioServicePlaylist(playlist);
                    refreshAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.Podcast40157.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Carries the player's position over to the new list. The service's own current index is
         * used when it still points at the playing item. Otherwise the playing item is searched
         * for in the new list, by item and then by URI. A service playing a different playlist is
         * left untouched.
         */
        private void updateAudioServicePlaylist(Playlist loadedPlaylist) {
            if (audioService != null && loadedPlaylist != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null) {
                    Playlist.isDebugEnabled();
                    if (!activePlaylist.matches(playlist)) {
                        if (!activePlaylist.isSamePlaylist(loadedPlaylist)) {
                            return;
                        }
                        int trackIndex = activePlaylist.getCurrentIndex();
                        if (trackIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(trackIndex),
                                audioService.getCurrentItem())) {
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                trackIndex = loadedPlaylist.indexOf(audioItem);
                                if (trackIndex == -1) {
                                    trackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        // An index of -1 or one out of range leaves the new list's cursor where it
                        // was.
                        if (loadedPlaylist.isValidIndex(trackIndex)) {
                            loadedPlaylist.setCurrentIndex(trackIndex);
                        }
                    }
                    // The player's state is copied so that rows and menus read the live state from
                    // the new list.
                    loadedPlaylist.state = audioService.getState();
                }
                audioService.setPlaylist(loadedPlaylist);
                audioService.playerType = PODCAST_PLAYER_TYPE;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(action);
            }

        }

    }
}
