/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads, sharing,
 * track info and ringtone setting for its rows. The activity binds to AudioService for playback
 * and AudioCacheService for downloaded files, and listens for their local broadcasts and those of
 * the playlist manager service. onCreate either builds the playlist from resource arrays or asks
 * the playlist manager to load or expand it; the manager's broadcasts then replace the playlist
 * field and pass it to the playback service. onStart binds both services and registers the
 * receivers, and onStop undoes all of it, so bindings and receivers live only between those two
 * calls. Each connection and each cache load starts a CacheSyncTask, which matches cache entries
 * against files on disk and the player's state before the rows are redrawn.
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
import java.util.Date;

/**
 * The activity is its own click, item-click and context-menu listener, and refreshAdapter passes
 * it three times to the PlaylistAdapter it builds.
 */
@SuppressWarnings("unused")
public class Podcast_1610655470_c6d8a567c0 extends MivorioActivity implements View.OnClickListener,
                                                               PlaylistAdapter.ItemClickListener,
                                                               PlaylistAdapter.ContextMenuListener {

    @Override
    public final void onItemClick(int position) {
        // A negative position opens nothing, so the episode screen never receives a negative
        // TRACK_INDEX from a row tap.
        if (position < 0) {
            return;
        }
        // CLEAR_TOP reuses an episode screen already in the back stack rather than stacking a
        // second one on top of it.
        Intent intent = new Intent(this, Podcast_1610655470_c6d8a567c0_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen gets only the index in its intent and reads the playlist from the
        // manager's static current playlist, so this call has to come before the launch.
        Podcast_1610655470_c6d8a567c0_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is wrapped in an ActivityLauncher and handed to AdLoader, so the episode
        // screen may open only after an interstitial has been shown.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for one row: each item's id is the row index and its group id
     * names the action, and onContextItemSelected reads both back. Remote tracks that are not yet
     * stored get download and stream choices, while local or stored tracks get play controls and
     * delete.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // With no playlist or an index out of range, nothing is added and the menu stays empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            // A null item still gets a generic header title plus the share and info entries
            // further down.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service only the share and track info items can appear.
            if (cacheService != null) {
                // This branch is for tracks fetched over the network that are neither a local file
                // nor already stored by the cache; the else branch covers everything that can be
                // played from a file.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isStored(audioItem.uri)) {
                    // cacheMenuEnabled is a static switch, so it gates the two download entries
                    // for every instance of this screen at once.
                    if (cacheMenuEnabled) {
                        CacheItem.CacheState state;
                        // Download is offered only when the cache status is none of QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING; for example a STOPPED or NONE entry
                        // qualifies. The assignment inside the condition reads the status once and
                        // then compares that one value.
                        boolean canDownload = cacheService != null
                                && (state = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // "Download and play" is hidden while the track is streaming, but a
                            // plain download is still offered in that state.
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_GROUP_PLAY_FROM_DOWNLOADED_FILE, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while the cache reports DOWNLOADING for this URI.
                    if (cacheService != null && cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Stream is offered unless the status is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING, so a QUEUED download still leaves streaming available.
                    boolean canStream = cacheService != null
                            && (streamState = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(MENU_GROUP_PLAY_FROM_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is current only when the playback service is bound, holds this same
                    // playlist, and this index is its current index.
                    boolean isCurrent = playbackService != null && playlist.isSamePlaylist(playbackService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isCurrent && playbackService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for a current track that is playing or paused, and rewind
                    // appears as well once the player position is past zero.
                    if (isCurrent && (playbackService.isPlaying() || playbackService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (playbackService != null && playbackService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        // For a row that is not current, rewind appears only when the cache keeps
                        // a saved progress above zero for its URI, which playTrack would otherwise
                        // seek to.
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For playable files, the state shown is the playlist's own state field, which
                    // attachPlaylistToService copies from the service.
                    boolean isCurrent = playbackService != null && playlist.isSamePlaylist(playbackService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    AudioService.PlaybackState playbackState = playlist.state;
                    // Play is offered unless this is the current track and the state is Playing,
                    // so a paused current track shows Play again.
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        // Pause is also offered while Preparing, so playback that is still
                        // starting can be paused.
                        if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered for the current track in any state other than Stopped.
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (playbackService != null && playbackService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache reports the file as stored for this URI.
                    if (audioItem != null && cacheService.isStored(audioItem.uri)) {
                        menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share and track info are added for every valid index, even when no cache service is
            // bound.
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            menu.add(MENU_GROUP_GET_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Group ids 1 to 3 also serve as the permission request codes in setRingtoneAfterPermission
     * and onRequestPermissionsResult. They must stay different from REQUEST_WRITE_SETTINGS and
     * from any request code handled by the parent class.
     */
    static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;
    static final int MENU_GROUP_SHARE = 4;

    /**
     * These group ids select cache and playback actions in onContextItemSelected; the row index
     * always comes from the item id, never from the group id.
     */
    static final int MENU_GROUP_PLAY_FROM_DOWNLOADED_FILE = 11;
    static final int MENU_GROUP_DOWNLOAD = 12;
    static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    static final int MENU_GROUP_PLAY_FROM_STREAM = 14;
    static final int MENU_GROUP_PLAY = 15;
    static final int MENU_GROUP_PAUSE = 16;
    static final int MENU_GROUP_STOP = 17;
    static final int MENU_GROUP_REWIND = 18;
    static final int MENU_GROUP_DELETE = 19;

    /**
     * The track-info group id sits apart from the other groups but must still not equal any of
     * them.
     */
    static final int MENU_GROUP_GET_INFO = 6;

    /**
     * These keys are stored through getPreferences: savePlaybackState writes them and
     * restoreScrollPosition reads LIST_INDEX_KEY back.
     */
    protected static final String PLAYBACK_STATE_KEY = "playerState";
    protected static final String TRACK_INDEX_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";

    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * The cache service is pointed at the default file with selectFile and loads the storage file
     * with loadCache. A LOADED broadcast naming either of these two files triggers a resync.
     */
    private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_STORAGE_FILENAME = "Podcast_1610655470_c6d8a567c0_cache.dat";
    /**
     * Static, so changing it affects the download entries of every instance of this screen.
     */
    private static boolean cacheMenuEnabled = true;

    /**
     * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog; the fetching dialog is
     * followed by the track info dialog once the data arrives.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCHING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it must not
     * collide with the ringtone group ids 1 to 3, which are used as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Bundle keys for the track info fields. onSaveInstanceState writes them and onCreate reads
     * them, so an open info dialog can be filled again after the activity is recreated.
     */
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    private static final String SAVED_STATUS_TEXT = "StatusText";
    /**
     * Bundle keys for the refresh spinner, the refresh action and the track info fetch, restored
     * in onCreate.
     */
    private static final String PROGRESS_IN_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFESH_ACTION_KEY = "NeedRefreshAction";
    private static final String SAVED_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD_METADATA_HTML_KEY = "LastBad7Html";
    private static final String SAVED_TRACK_INFO_KEY = "ShowingTrackInfo";

    /**
     * The playlist file the playlist manager service loads, expands into and saves;
     * buildPlayIntent also passes it on for the service's reload intent.
     */
    private static final String Podcast_1610655470_c6d8a567c0_PLAYLIST_FILENAME =
            "Podcast_1610655470_c6d8a567c0_playlist.json";

    /**
     * Filled by setTrackInfo and shown by onPrepareDialog. infoScrollY is the dialog's scroll
     * offset, saved on recreation and reset to 0 for each new track.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int infoScrollY;

    /**
     * -1 means not set yet; onCreate fills it from AppUtils.getAppNameResId, and the share
     * fallback passes it to AppUtils.getAppName.
     */
    int accentColor = -1;

    /**
     * The last status or error line shown in the track title view; it is saved across recreation
     * and shown again in onCreate.
     */
    private String statusText;
    /**
     * -1 means no ringtone request is waiting. Both values must survive the rationale dialog, the
     * system permission prompt and the settings screen, and every path that ends a request resets
     * them.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with
     * PARENT_SIGNAL_KEY.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    private CacheSource cacheManager;
    /**
     * The list shown in the rows. The playlist manager receiver replaces it with each loaded or
     * expanded list, and onServiceConnected replaces it with the service's own instance when both
     * are the same playlist.
     */
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private SeekBar seekBar;

    /**
     * One toast is reused by setRepeatMode, so quick repeated taps replace the message instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Non-null only while the refresh action is in the menu. While it is null, a refresh request
     * is remembered in refreshInProgress until onCreateOptionsMenu runs.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    /**
     * needRefreshAction keeps the refresh item in the menu; playlistExpandable means the list
     * comes from the playlist manager service rather than being built in onCreate. Both are saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    boolean showingTrackInfo;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 when there is none. It
     * is used once, by refreshAdapter or onServiceConnected, whichever first finds both a playlist
     * and a service.
     */
    private int autoPlayIndex = -1;
    /**
     * A request to start track 0, used only when autoPlayIndex is negative; it is cleared once
     * acted on.
     */
    private boolean autoPlayPending;
    private LocalBroadcastManager broadcastManager;

    private int rotation = -1;
    private int toolbarColor;

    /**
     * serviceBinding is set as soon as bindService is called, so a second onStart before the
     * connection arrives does not bind again; onStop clears both flags.
     */
    private AudioService playbackService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The cache service follows the same bound and binding pattern as the playback service, and
     * onStop clears this reference after unbinding.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Flags 0 means that an existing PendingIntent with the same request code and action is
     * returned unchanged, extras included. Callers therefore pass a fresh code from
     * RequestCodes.next, so each track gets its own intent.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestId) {
        return PendingIntent.getService(context, requestId, buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds the service intent that plays one track: index, player type 2, the playlist id when
     * there is a playlist, the playlist manager's action prefix, an optional title, and a nested
     * PendingIntent that the playlist manager builds for the playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1610655470_c6d8a567c0_PlaylistManager.getActionPrefix());
        // The title extra is left out for a null or empty title, so the service never receives an
        // empty title string.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", trackTitle);
        }

        Intent playlistLoadIntent = Podcast_1610655470_c6d8a567c0_PlaylistManager.buildPlayIntent(context, Podcast_1610655470_c6d8a567c0_PLAYLIST_FILENAME);
        // The nested PendingIntent also draws a fresh request code, so one built for another track
        // is not returned in its place.
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0));
        return intent;
    }

    /**
     * Builds share text in the form "title (artist, album, date) uri" inside the listening_to
     * string. For a title "Ep 1", artist "Ann", album "Show" and no date, the argument is "Ep 1
     * (Ann, Show) " followed by the URI. With no title only the URI is used, and with a null item
     * the argument is empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                trackDescription = audioItem.title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDate = date != null && date.length() > 0;

                // Parentheses are added only when at least one of artist, album and date is
                // non-empty, and the parts that are present are joined with ", " in that order.
                if (haveArtist || haveAlbum || haveDate) {
                    trackDescription += " (";
                    if (haveArtist) {
                        trackDescription += artist;
                        if (haveAlbum) {
                            trackDescription += ", " + album;
                        }
                        if (haveDate) {
                            // The date text is parsed by DateParser and shown as an abbreviated,
                            // locale-formatted date without time.
                            Date dateToDisplay = DateParser.parse(date);
                            trackDescription += ", " + DateUtils.formatDateTime(this, dateToDisplay.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveAlbum) {
                        trackDescription += album;
                        if (haveDate) {
                            Date dateToDisplay = DateParser.parse(date);
                            trackDescription += ", " + DateUtils.formatDateTime(this, dateToDisplay.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveDate) {
                        Date dateToDisplay = DateParser.parse(date);
                        trackDescription += DateUtils.formatDateTime(this, dateToDisplay.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    trackDescription += ")";
                }
                // The title is non-empty on this path, so a space always separates the description
                // from the URI.
                if (trackDescription.length() > 0) {
                    trackDescription += " ";
                }
                trackDescription += audioItem.uri;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackDescription = audioItem.uri;
            }
        }
        // The result is always the formatted listening_to string, so it is never empty, even when
        // the item is null.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Carries out a ringtone, notification or alarm request once external storage may be written.
     * Without the permission it asks for it, with the type as the request code, and
     * onRequestPermissionsResult finishes the job. With the permission it acts at once and clears
     * the pending values.
     */
    private void setRingtoneAfterPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes first
            // and the request is made only after the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code comes from the pending field set at the
                                        // start, which equals the type passed in.
                                        ActivityCompat.requestPermissions(Podcast_1610655470_c6d8a567c0.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    // The negative button and cancelling the dialog both clear the
                                    // pending request, so a later permission result or settings
                                    // return cannot act on it.
                                    default: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the menu group to the RingtoneManager type; any other value does nothing here
            // but still clears the pending request.
            switch (type) {
                case MENU_GROUP_SET_AS_RINGTONE: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MENU_GROUP_SET_AS_NOTIFICATION_SOUND: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_GROUP_SET_AS_ALARM_SOUND: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, sending the argument as
     * the max-age extra. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which leads to expandPlaylist. onCreate passes 0 when a dialog is being restored and one day
     * otherwise.
     */
    private void startPlaylistLoad(long minimumAge) {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast_1610655470_c6d8a567c0.PlaylistManager.action.LOAD", null, this,
                Podcast_1610655470_c6d8a567c0_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", Podcast_1610655470_c6d8a567c0_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumAge);
        startService(intent);
    }

    /**
     * Callbacks for the playback service binding; the connection adopts or hands over the playlist
     * and then carries out any auto play that is waiting.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over the service through serviceReference, and get can yield null,
            // which the check below handles.
            playbackService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && playbackService != null) {
                Playlist playbackPlaylist = playbackService.getPlaylist();
                // If the service already holds a non-empty list that is the same playlist, this
                // activity adopts the service's instance so that the current index and state come
                // from the player. If the service holds nothing, our list is handed to it. A
                // different non-empty list in the service is left alone.
                if (playbackPlaylist != null && playbackPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(playbackPlaylist)) {
                        playlist = playbackPlaylist;
                        playbackService.playerType = 2;
                        playbackService.setActive(true);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playbackPlaylist);
                        }
                    }
                } else {
                    playbackService.setPlaylist(playlist);
                    playbackService.playerType = 2;
                    playbackService.setActive(true);
                }
                // Cache statuses depend on what the player is doing, so a fresh sync starts as
                // soon as the service is known.
                startCacheSync();
                // An explicit auto-play index takes precedence over the pending request for track
                // 0, and each is cleared so it plays only once.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The go-to-current-track item depends on the service, so the options menu is rebuilt.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the playbackService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache file is selected before the stored cache is loaded. The load reports back
            // through a LOADED broadcast, which resyncs and redraws again.
            cacheService.selectFile(DEFAULT_CACHE_FILENAME);
            cacheService.loadCache(CACHE_STORAGE_FILENAME);
            // The player is marked active only when it holds this same playlist.
            if (playbackService != null && playlist != null && playlist.isSamePlaylist(playbackService.getPlaylist())) {
                playbackService.setActive(true);
            }
            // The adapter gets the bound service as its cache source, so rows can show download
            // states.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheSource(cacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Rows stop reading cache data once the adapter's source is set to null; the
            // cacheService field itself keeps its value.
            cacheManager = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheSource((CacheSource) null);
            }
        }

    };

    /**
     * Used when ringtones cannot be set without the system write-settings right. After the
     * explanation dialog, the positive button opens the settings screen for this app's package,
     * and onActivityResult with REQUEST_WRITE_SETTINGS continues with the storage permission step
     * using the pending values.
     */
    private void setRingtoneAfterWriteSettings(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * a tap outside the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Hands a newly loaded or expanded playlist to the playback service while keeping the track
     * the service is on. If the service's list does not match our playlist field and is a
     * different playlist from the new one, the service is left unchanged. If the service has no
     * list, the new one is passed over directly.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (playbackService != null && newPlaylist != null) {
            Playlist servicePlaylist = playbackService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // The current index is carried over only when the service's list does not match
                // our playlist field; otherwise only the state is copied below.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when it points at the item the service
                    // reports as current. Otherwise the item is searched for in the new list,
                    // first by identity and then by URI. For example, an item that ends up at
                    // position 6 after episodes were added gives index 6.
                    int newCurrentIndex = servicePlaylist.getCurrentIndex();
                    if (newCurrentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newCurrentIndex), playbackService.getCurrentItem())) {
                        AudioItem currentItem = playbackService.getCurrentItem();
                        if (currentItem != null) {
                            newCurrentIndex = newPlaylist.indexOf(currentItem);
                            if (newCurrentIndex == -1) {
                                newCurrentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newCurrentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newCurrentIndex)) {
                        newPlaylist.setCurrentIndex(newCurrentIndex);
                    }
                }
                // Copying the player state lets the context menu read playlist.state instead of
                // asking the service.
                newPlaylist.state = playbackService.getState();
            }
            playbackService.setPlaylist(newPlaylist);
            playbackService.playerType = 2;
        }
    }

    /**
     * Plays one row. It marks the index as current, takes the item through the adapter, and with
     * both an item and a service passes our playlist to the service and sends a play intent with
     * the index and any saved progress. Without a bound service nothing plays, because the bind
     * below also needs the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            // The item is read from the adapter, so the index must be a row position in the
            // adapter's list.
            audioItem = (AudioItem) adapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && playbackService != null) {
            playbackService.setPlaylist(playlist);
            playbackService.playerType = 2;
            playbackService.setActive(true);
            Intent intent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int offset = cacheService.getProgress(audioItem.uri);
                // Saved progress is sent as SEEK_TO when it is zero or more, so playback resumes
                // where the cache recorded it; a negative value sends no seek extra.
                if (offset >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", offset);
                }
            }
            startService(intent);
            // Dropping the cached view makes showStatusText look up the title view again on its
            // next call.
            trackTitleView = null;
            // The same play intent is used for binding when the connection is not up yet.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The text is stored before any view lookup, so it can be saved and shown again even when the
     * view is not found yet.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The time view is looked up once and kept; the blink timer uses the same field.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid, that the track is not a live stream, and, for ringtones only, that the device has
     * phone hardware. Each failure shows its own toast. On success the item, folder and type go to
     * SetRingtoneService.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Notification and alarm sounds can be set on devices without telephony;
                        // only the ringtone type requires a phone type other than NONE.
                        if (hasPhoneHardware() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(id);
    }

    /**
     * Gives "podcast_event", built from the lowercase activity type.
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Reacts to playback broadcasts, but only while the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this list's rows and seek bar
            // never show another list's progress.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Row looks depend on the player state, so every state change redraws all rows.
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int typeIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily, and its maximum is reset to the service's
                // duration on every position update before the progress is set.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null && playbackService != null) seekBar.setMax(playbackService.getDuration());
                if (seekBar != null) {
                    // A position broadcast without the extra moves the bar back to 0 and shows the
                    // time for 0.
                    int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                // A player error replaces the status line, and the text is saved across recreation
                // through statusText.
                String status = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (status != null) {
                    showStatusText(status);
                }
            }
        }

    }

    /**
     * Reacts to cache broadcasts whatever the player is doing; most of them redraw rows or start a
     * resync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws every row, since each row shows its own download state.
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action)
                 || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(url);
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // The deletion toast appears only when the deleted URL belongs to this
                    // playlist.
                    if (playlist != null && playlist.indexOfUri(url) != -1) {
                        Toast.makeText(Podcast_1610655470_c6d8a567c0.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                // Only loads of this screen's two cache files trigger a resync and redraw; loads
                // for other file names are ignored.
                if (filename != null &&
                    (filename.equals(DEFAULT_CACHE_FILENAME) ||
                     filename.equals(CACHE_STORAGE_FILENAME))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                // Cache errors appear as toasts only when the message is non-empty.
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast_1610655470_c6d8a567c0.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results and installs each new playlist here and in the
     * playback service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.Podcast_1610655470_c6d8a567c0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out against the old playlist before it is replaced. It is true
                // when the service has no list or holds the same playlist, and then the new list
                // is also pushed to the service below.
                boolean forThisPlaylist = playbackService != null && (playbackService.getPlaylist() == null || playbackService.getPlaylist().isSamePlaylist(playlist));
                // The repeat mode comes from stored preferences, while the shuffle mode comes from
                // the old playlist through getShuffleMode, so it must be read before the playlist
                // field changes.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is taken from the manager's static current playlist, not from
                // the intent.
                Playlist newPlaylist = Podcast_1610655470_c6d8a567c0_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Loaded and expanded lists start with the saved repeat mode and the current
                    // shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    // Loaded lists are written back to the file here, while expanded ones are not,
                    // because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (forThisPlaylist) {
                        playbackService.setPlaylist(playlist);
                        playbackService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app509392.Podcast_1610655470_c6d8a567c0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded from the file, the list is rebuilt from the
                // resource arrays through an expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app509392.Podcast_1610655470_c6d8a567c0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean forThisPlaylist = playbackService != null && (playbackService.getPlaylist() == null || playbackService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1610655470_c6d8a567c0_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    if (forThisPlaylist) {
                        playbackService.setPlaylist(playlist);
                        playbackService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // An expansion result always ends the refresh spinner, even when no new playlist
                // was available.
                hideRefreshProgress();
            } else if ("com.mivorio.dev5592.app509392.Podcast_1610655470_c6d8a567c0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.Podcast_1610655470_c6d8a567c0.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not in the
                    // enum. Only ERROR_EXPANDING stops the spinner; other errors change nothing
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    private AudioServiceReceiver playerReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL. onCreate calls it
     * before any playlist or service exists, so it gets SEQUENTIAL there.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playbackService != null) {
                shuffleMode = playbackService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * True only with a bound service and a playlist that is the same playlist as the one the
     * service holds.
     */
    private boolean isPlayingThisPlaylist() {
        return playbackService != null && playlist != null && playlist.isSamePlaylist(playbackService.getPlaylist());
    }

    /**
     * True when the cache service is bound, the name is non-empty, and a file exists at the
     * cache's path for it.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void startCacheSync() {
        // Every call cancels the task before and starts a new one. Only the latest one is kept in
        // cacheSyncTask, and that is the one onStop cancels.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // Only one sync runs at a time, because the previous task is cancelled before this one is
        // created.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        /**
         * Runs off the main thread and reads copies of playlist, cacheService and playbackService
         * taken when it starts.
         * Returns true when any cache entry changed, so onPostExecute knows whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            final Playlist playlist = Podcast_1610655470_c6d8a567c0.this.playlist;
            final AudioCacheService cacheService = Podcast_1610655470_c6d8a567c0.this.cacheService;
            final AudioService playbackService = Podcast_1610655470_c6d8a567c0.this.playbackService;
            if (playlist != null && cacheService != null) {
                // Storage availability decides whether a downloaded file can count as kept; the
                // auto-download setting decides whether queued items may start downloading now.
                boolean cacheAllowed = StorageUtils.isStorageAvailable();
                boolean networkAllowed = StorageUtils.isAutoDownloadEnabled();
                // With a bound player the sync also matches playing and streaming markers against
                // the player; without one it only reconciles downloaded and persistent entries.
                if (playbackService != null) {
                    boolean forThisPlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
                    // When the service plays another list, an empty item is used, so no row counts
                    // as the current track.
                    AudioItem currentItem = forThisPlaylist ? playbackService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // Cancellation is checked before each item, so a task replaced by
                    // startCacheSync or cancelled in onStop stops part-way through the list.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean currentTrack = audioItem.isSameAs(currentItem);
                        // A persistent entry whose file is gone, or whose storage is unavailable,
                        // loses persistence. A non-persistent DOWNLOADED entry becomes persistent
                        // if its file exists, and is reset to NONE otherwise; for example, a
                        // DOWNLOADED entry whose file was removed becomes NONE and marks the list
                        // for redraw.
                        if (cacheService.isCached(url)) {
                            CacheItem cacheItem = cacheService.getCacheItem(url);
                            if (cacheItem.persistent) {
                                if (!(cacheAllowed && isOnDisk(cacheService, cacheItem.fileName))) {
                                    cacheService.setPersistent(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAllowed && isOnDisk(cacheService, cacheItem.fileName)) {
                                    cacheService.setPersistent(url, true);
                                } else {
                                    cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only with auto download on, and only
                            // for remote tracks that are not live streams. PLAYING or STREAMING
                            // markers on rows that are not the current track become STOPPED.
                            if (networkAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    cacheService.startDownload(audioItem.uri, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!forThisPlaylist || !currentTrack)) {
                                cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current track's status is set from the player: STREAMING or PLAYING
                        // while it plays, PAUSED while paused. This happens even when isCached was
                        // false above, and each such pass counts as a change, so rows redraw on
                        // every sync during playback.
                        if (forThisPlaylist && currentTrack) {
                            if (playbackService.isPlaying()) {
                                if (playbackService.isStreaming()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (playbackService.isPaused()) {
                                cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a player only cached entries are looked at, and only persistent or
                    // DOWNLOADED ones can change.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        if (!cacheService.isCached(url)) {
                            continue;
                        }
                        CacheItem cacheItem = cacheService.getCacheItem(url);
                        // A persistent entry that is still on available storage is skipped without
                        // counting as a change.
                        if (cacheItem.persistent) {
                            if (cacheAllowed && isOnDisk(cacheService, cacheItem.fileName)) {
                                continue;
                            }
                            cacheService.setPersistent(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cacheAllowed && isOnDisk(cacheService, cacheItem.fileName)) {
                                cacheService.setPersistent(url, true);
                            } else {
                                cacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        updated = true;
                    }
                }
            }
            // The result is boxed as a Boolean and unboxed again in onPostExecute.
            return updated;
        }

        /**
         * Works like isCachedFileOnDisk but uses the service captured when the task started, which
         * may no longer be the activity's field.
         */
        private boolean isOnDisk(AudioCacheService service, String fileName) {
            return fileName != null && fileName.length() > 0
                    && new File(service.getFilePath(fileName)).exists();
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // AsyncTask calls onCancelled instead of this method after a cancel, so the
            // isCancelled test is a second guard; rows are redrawn only when something changed.
            if (!isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Holds only the latest sync task; startCacheSync replaces it and onStop cancels it and sets
     * it to null.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1610655470_c6d8a567c0_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    private static final String ANALYTICS_ACTIVITY_TYPE = "Podcast";

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the static checker whether the parent screen can be reached, using the key declared at
     * the end of the class.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, PARENT_SIGNAL_KEY);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen the right is checked again rather than trusting the
     * result code. If it is now granted, the pending request goes on to the storage permission
     * step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // Both pending values must be set; a request cleared earlier by a dialog
                    // cancel is not carried out.
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setRingtoneAfterPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        // The parent class also sees every result, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands our playlist to the service and plays its current index, or index 0
                // when there is no playlist.
                if (playbackService != null) {
                    playbackService.setPlaylist(playlist);
                    playbackService.playerType = 2;
                    Intent intent = new Intent(playbackService.getPlayAction(), null, this,
                            playbackService.getClass());
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    // Logs a Play event under the Podcast category with this screen's class name
                    // as the label.
                    Analytics.logEvent("Podcast", "Play", "Podcast_1610655470_c6d8a567c0");
                }
            } else if (id == R.id.pause) {
                if (playbackService != null) {
                    startService(new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (playbackService != null) {
                    startService(new Intent(playbackService.getStopAction(), null, this, playbackService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it moves to the previous track itself.
                // Otherwise only the playlist's current index moves and the rows redraw, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(playbackService.getPreviousAction(), null, this, playbackService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next follows the same rule as previous: the service advances when it plays this
                // list, otherwise the playlist advances with the MANUAL reason and the rows
                // redraw.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(playbackService.getNextAction(), null, this, playbackService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE on the playlist only. Without a playlist
                // the toast still appears, but nothing changes, so the next tap shows the same
                // message.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    if (playlist != null) playlist.shuffleMode = shuffleMode;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    if (playlist != null) playlist.shuffleMode = shuffleMode;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
                // mode is read as OFF, so a tap sets ONE_TRACK on the service and in preferences.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Carries out a row's context menu choice: the item id is the row index set in
     * onCreateItemContextMenu, and the group id picks the action. Handled groups return true, and
     * unknown ones go to the parent class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // An item id of -1 cannot be a row index, so such items go to the parent class.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // The chosen track is kept in pendingTrack before the fetching dialog is shown,
            // because onPrepareDialog starts the fetch from that field.
            case MENU_GROUP_GET_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                }
                break;
            }
            case MENU_GROUP_SET_AS_RINGTONE: {
                // Each ringtone action runs only when its matching pending flag is true. It then
                // goes straight to the storage permission step when settings may be written, or
                // first asks for the write-settings right.
                if (ringtonePermissionPending) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(MENU_GROUP_SET_AS_RINGTONE, id);
                    } else {
                        setRingtoneAfterWriteSettings(MENU_GROUP_SET_AS_RINGTONE, id);
                    }
                }
                break;
            }
            case MENU_GROUP_SET_AS_NOTIFICATION_SOUND: {
                if (notificationPermissionPending) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, id);
                    } else {
                        setRingtoneAfterWriteSettings(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            }
            case MENU_GROUP_SET_AS_ALARM_SOUND: {
                if (alarmPermissionPending) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(MENU_GROUP_SET_AS_ALARM_SOUND, id);
                    } else {
                        setRingtoneAfterWriteSettings(MENU_GROUP_SET_AS_ALARM_SOUND, id);
                    }
                }
                break;
            }
            // Row sharing uses describeTrack, which already wraps the text in the listening_to
            // string, and falls back to the app name only for empty text.
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String trackDescription = describeTrack(audioItem);
                            String shareText = trackDescription.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor))
                                    : trackDescription;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Download and play: a PendingIntent that plays this track is attached to the
            // download, so playback starts once the file is ready. Without a bound cache service
            // the same request goes out as a DOWNLOAD intent with AUTOPLAY extras.
            case MENU_GROUP_PLAY_FROM_DOWNLOADED_FILE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this track's PendingIntent from replacing one
                        // made for another track.
                        int requestId = RequestCodes.next();
                        PendingIntent intent = buildPlayPendingIntent(this, playlist,
                                id, audioItem.title, requestId);
                        if (intent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, intent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", intent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast_1610655470_c6d8a567c0");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download without auto play; it goes through a service intent when the cache
            // service is not bound.
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY_FROM_STREAM:
            case MENU_GROUP_PLAY: {
                // Stream and play share playTrack, which resumes from any saved cache progress.
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast_1610655470_c6d8a567c0");
                break;
            }
            case MENU_GROUP_PAUSE: {
                // Pause and stop act only when this row is the current track of the list the
                // service holds, and they mark the player active first.
                if (playbackService != null && playlist != null
                        && playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    playbackService.playerType = 2;
                    playbackService.setActive(true);
                    startService(new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass()));
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if (playbackService != null && playlist != null
                        && playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    playbackService.playerType = 2;
                    playbackService.setActive(true);
                    startService(new Intent(playbackService.getStopAction(), null, this, playbackService.getClass()));
                }
                break;
            }
            case MENU_GROUP_REWIND: {
                // For the current track the player seeks to 0 and the saved progress is cleared.
                // For any other row only the saved progress is reset, which needs the cache
                // service. Rows redraw only when one of these happened.
                if (playbackService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        playbackService.playerType = 2;
                        playbackService.setActive(true);
                        playbackService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DELETE: {
                // Deletes through the bound cache service, or through a DELETE intent when it is
                // not bound; the DELETED broadcast later shows the toast.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                // Unknown groups return the parent class's answer instead of true.
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up the list, restores saved state, and gets the playlist either directly from resource
     * arrays or through the playlist manager service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1610655470_c6d8a567c0_activity_title);

        boolean skipProgressWheelThisTime = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list view's size does not change with its content, so adapter changes do not trigger
        // a new layout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            // The spinner is skipped when the info dialog was open or a track info fetch was
            // running before recreation, and such a restore then asks for a load with age 0.
            skipProgressWheelThisTime = showingTrackInfo = savedInstanceState.getBoolean(SAVED_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_METADATA_HTML_KEY);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO_KEY);
            skipProgressWheelThisTime = skipProgressWheelThisTime || (pendingTrack != null);
            infoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                // A restored status line is shown at once, which also stores it again.
                showStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(PROGRESS_IN_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        // Auto play is read only on first creation, so rotating the screen does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When no load is running, the arrays decide whether the list must be expanded through the
        // manager or can be built here directly.
        if (!Podcast_1610655470_c6d8a567c0_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1610655470_c6d8a567c0_track_types, R.array.Podcast_1610655470_c6d8a567c0_track_files);

            if (playlistExpandable) {
                // An expandable list always offers the refresh action.
                needRefreshAction = true;
                // One day, unless a dialog is being restored.
                long age = showingTrackInfo || skipProgressWheelThisTime ? 0L : 86400000L;
                startPlaylistLoad(age);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id and the builder settings match those used in expandPlaylist.
                builder.id = "Podcast_1610655470_c6d8a567c0/podcast_playlist_10";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Podcast_1610655470_c6d8a567c0_track_files, R.array.Podcast_1610655470_c6d8a567c0_track_titles,
                        R.array.Podcast_1610655470_c6d8a567c0_track_descriptions, R.array.Podcast_1610655470_c6d8a567c0_track_types);
                resourceBuilder.type = Playlist.PlaylistType.MANUAL;
                // No playlist exists yet at this point, so the shuffle mode comes from the service
                // if one is bound, or is SEQUENTIAL.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast_1610655470_c6d8a567c0_Episode";
                this.playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // While a load runs, the flags are recomputed only on first creation; after recreation
            // they come from the bundle. The spinner shows only while the manager reports an
            // expansion.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1610655470_c6d8a567c0_track_types, R.array.Podcast_1610655470_c6d8a567c0_track_files);
            }
            if (Podcast_1610655470_c6d8a567c0_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded only when a default display is available, otherwise it
            // stays -1.
            rotation = display.getRotation();
        }
    }

    /**
     * Creates the two dialogs. The info dialog's view is kept in infoDialogView so onPrepareDialog
     * can fill it and onSaveInstanceState can read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(infoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, so a closed dialog is not
                            // reopened after recreation.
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
            }
            case DIALOG_FETCHING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the fetch stops the task and removes the dialog, so it is built again
                // next time; with no task running, the cancel only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Adds the options menu: share is shown as an action whenever it is visible, and refresh is
     * kept only when the list can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed is shown now that the refresh item is
            // available.
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running track info fetch and drops the pending track; unbinding already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        playbackService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Opens the episode screen for the service's current track, without an ad, and only
            // when the service plays this list and has a current index.
            case R.id.goto_current_track: {
                result = true;
                boolean isCurrentTrack = false;
                int trackIndex = -1;
                if (playlist != null && playbackService != null) {
                    isCurrentTrack = playlist.isSamePlaylist(playbackService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                }
                if (isCurrentTrack && trackIndex != -1) {
                    Intent intent = new Intent(this, Podcast_1610655470_c6d8a567c0_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast_1610655470_c6d8a567c0_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.preferences: {
                result = true;
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            // The scroll position is saved before expanding, so the list can return to it once the
            // new list arrives.
            case R.id.refresh: {
                result = true;
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast_1610655470_c6d8a567c0");
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            // Shares the service's now-playing text followed by its current item's URI. Text equal
            // to the no_track string is ignored, leaving only the URI. Without a track in the
            // service it falls back to the playlist's current item, and with nothing at all to the
            // app name.
            case R.id.share: {
                result = true;
                String trackDescription = "";
                if (playbackService != null && playbackService.hasTrack()) {
                    String title = playbackService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = playbackService.getCurrentItem();
                    if (audioItem != null) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }
                String shareText = trackDescription;
                if (trackDescription.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle menu items leave result false, so the parent class also receives
                // them.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                break;
            }
            case R.id.stop: {
                result = true;
                if (playbackService != null) {
                    startService(new Intent(playbackService.getStopAction(), null, this, playbackService.getClass()));
                }
                break;
            }
            default: {
                break;
            }
        }
        // The parent class sees every item that was not handled here.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the info fields. The title is always shown, with a fallback text,
     * while artist, album, year, stream details and description each show their heading, divider
     * and text only when non-empty and hide all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && infoDialogView != null) {
                TextView textView;
                View labelView;
                View lineView;
                textView = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }
                labelView = infoDialogView.findViewById(R.id.artist_heading);
                lineView = infoDialogView.findViewById(R.id.artist_line);
                textView = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = infoDialogView.findViewById(R.id.album_heading);
                lineView = infoDialogView.findViewById(R.id.album_line);
                textView = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = infoDialogView.findViewById(R.id.year_heading);
                lineView = infoDialogView.findViewById(R.id.year_line);
                textView = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = infoDialogView.findViewById(R.id.shoutcast_heading);
                lineView = infoDialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = infoDialogView.findViewById(R.id.description_heading);
                lineView = infoDialogView.findViewById(R.id.description_line);
                textView = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the dialog is laid out and
                        // the text's height is known.
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_FETCHING_TRACK_INFO) {
            // Starts the fetch for pendingTrack. Live streams are queried with StreamInfoTask only
            // when their URI differs from lastBadHtml; otherwise the dialog opens at once with
            // empty stream info.
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrack = audioItem;
                        StreamInfoTask.DownloadCallback shoutcastTaskListener = new StreamInfoTask.DownloadCallback() {
                            @Override
                            public void onDownloaded(ShoutcastInfo info) {
                                applyTrackInfo(audioItem, info);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(shoutcastTaskListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    applyTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                pendingTrack = audioItem;
                // Other tracks report their data through a listener object created per result;
                // assets are read through AssetInfoTask and everything else through RemoteInfoTask
                // with the URI.
                TrackInfoListener nativeTaskListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        new Podcast_1610655470_c6d8a567c0$16(Podcast_1610655470_c6d8a567c0.this, audioItem).onTrackInfo(info);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(nativeTaskListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String url = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are prefixed with the playlist folder when it is non-empty,
                        // for example folder "ep" and file "a.mp3" give "ep/a.mp3".
                        String file = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_FETCHING_TRACK_INFO);
                                    setTrackInfo(audioItem, ShoutcastInfo.empty());
                                    infoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                    isNewBadHtml(audioItem.uri);
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(nativeTaskListener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending track, for instance after recreation with nothing to fetch, the
            // fetching dialog is removed in a posted runnable that runs after this call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Go to current track is visible only while the service plays this list and the list has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (findTrackMenuItem != null) {
            boolean isCurrentTrack = false;
            int trackIndex = -1;
            if (playlist != null && playbackService != null) {
                isCurrentTrack = playlist.isSamePlaylist(playbackService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();
            }
            findTrackMenuItem.setVisible(isCurrentTrack && trackIndex != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a ringtone request after the permission prompt, using the stored pendingTrackIndex.
     * The pending values are cleared for every request code, including codes handed to the parent
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_SET_AS_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_SET_AS_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_SET_AS_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For lists from the manager, the saved status decides what happens on return: EXPANDED
     * expands again, SAVED loads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast_1610655470_c6d8a567c0_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
     * Marks that the activity is handing over a non-configuration instance; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch, dialog and refresh state. The scroll offset is read from the live dialog
     * only while it is open, while the other info fields are saved even when it is closed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO_KEY, pendingTrack);
        }
        outState.putString(SAVED_LAST_BAD_METADATA_HTML_KEY, lastBadHtml);
        outState.putBoolean(SAVED_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View view = infoDialogView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLLY, infoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, infoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, infoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(PROGRESS_IN_PROGRESS_KEY, refreshInProgress);
        outState.putBoolean(NEED_REFESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the four receivers. All of this is undone in onStop, so
     * every visible period starts from unbound and unregistered.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayMode(this);

        // The playback service is bound only when it is neither bound nor being bound, with a
        // START intent carrying player type 2.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after this screen
            // unbinds in onStop; BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile(DEFAULT_CACHE_FILENAME);
            cacheService.loadCache(CACHE_STORAGE_FILENAME);
        }

        // Each receiver field is null exactly while that receiver is unregistered, so every
        // onStart registers each one once.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            // The default category is added to each filter, so a broadcast matches only if it
            // carries no category or only this one.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (playerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                broadcastManager.registerReceiver(playerReceiver, intentFilter);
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast_1610655470_c6d8a567c0.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast_1610655470_c6d8a567c0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast_1610655470_c6d8a567c0.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast_1610655470_c6d8a567c0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.Podcast_1610655470_c6d8a567c0.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Tears down what onStart set up. The playlist is saved when needed, the sync is cancelled,
     * the playback service is unbound, the adapter is detached from the cache, and the cache is
     * asked to save before its binding is dropped. Then the receivers are unregistered and view
     * references are cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Only lists from the manager are saved, and only when the manager is not already writing
        // the file.
        if (playlistExpandable && !Podcast_1610655470_c6d8a567c0_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // Both flags are reset so the next onStart binds again.
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }
        // This runs before cacheService is set to null below, so the save request still gets the
        // bound service.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (playerReceiver != null) {
            broadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so they are looked up again after the screen returns.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int alpha) {
        // A color of -1 leaves the previous toolbar color in place.
        if (rgb != -1) {
            toolbarColor = rgb;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies a repeat mode to the player and the playlist, stores its name under REPEAT_MODE, and
     * shows the message when given. The playlist manager receiver reads the stored mode back
     * through getStoredRepeatMode and applies it to every loaded or expanded list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessage) {
        if (playbackService != null) {
            playbackService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
             playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is stored before the next playlist load
                // reads it.
                editor.commit();
            }
        }
        if (showMessage != null && showMessage.length() > 0) {
            if (showMessage != null && showMessage.length() > 0) {
                // The toast is created once with empty text and then only has its text replaced.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(showMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * The blinker toggles the time view between visible and invisible on each run, flipping
     * timeBlinkState each time; it does nothing until the view has been looked up.
     */
    private boolean timeBlinkState = false;
    private TextView timeCurrentView;
    private View infoDialogView;
    /**
     * The handler is created with the activity on the main thread, so runnables posted from fetch
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    private TextView trackTitleView;

    /**
     * Moves the seek bar and time text to the player position and posts itself again one second
     * later while the player is playing. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playbackService != null) {
                if (seekBar != null) {
                    int position = playbackService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (playbackService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * These flags gate the ringtone, notification and alarm menu groups in onContextItemSelected.
     */
    private boolean ringtonePermissionPending = false;
    private boolean notificationPermissionPending = false;
    private boolean alarmPermissionPending = false;

    /**
     * pendingTrack is the track whose info is being fetched and is saved in the bundle.
     * trackInfoTask is the running fetch, which onDestroy and the cancel listener stop.
     * lastBadHtml is volatile, so a value written on another thread is seen on the main thread.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;

    /**
     * Clears the fetch state immediately, then posts the UI work to the main thread. That work
     * removes the fetching dialog, fills the info fields, resets the scroll offset and shows the
     * info dialog.
     */
    void applyTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    setTrackInfo(audioItem, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields for one track. With stream info the title becomes the track title, a
     * blank line and the song title; for example "Radio" and "Tune" give "Radio", an empty line,
     * then "Tune". The stream text has five lines: status, current and unique listeners, peak,
     * maximum and bitrate.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        String shoutcastText;
        // The check against ShoutcastInfo.empty() compares references, not contents.
        if (info != null && info != ShoutcastInfo.empty()) {
            String nl = System.getProperty("line.separator");
            infoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + nl + nl + info.getSongTitle()
                    : audioItem.title;
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            infoTitle = audioItem.title;
            shoutcastText = "";
        }
        infoShoutcast = shoutcastText;
        // Artist, album and year are always set to empty, so onPrepareDialog hides those three
        // rows.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = audioItem.description;
    }

    /**
     * True for any non-null string that differs from lastBadHtml; null gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * With the refresh item present the spinner is shown by expanding its action view. Otherwise
     * the request is stored in refreshInProgress, which onCreateOptionsMenu reads once the menu
     * exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * The flag is cleared even when there is no menu item, so a refresh that is still waiting will
     * not start the spinner later.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Asks the playlist manager to build the list from the resource arrays and save it afterwards.
     * The manager's current playlist is first set to an empty list carrying this id and these
     * settings. The answer comes back as PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast_1610655470_c6d8a567c0.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1610655470_c6d8a567c0_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1610655470_c6d8a567c0/podcast_playlist_10";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast_1610655470_c6d8a567c0_Episode";
        Podcast_1610655470_c6d8a567c0_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1610655470_c6d8a567c0_track_files);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1610655470_c6d8a567c0_track_titles);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1610655470_c6d8a567c0_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1610655470_c6d8a567c0_track_types);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", Podcast_1610655470_c6d8a567c0_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner starts only after the request has been sent.
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time and afterwards swaps in the current playlist, then
     * restores the scroll position. With both a playlist and a service it carries out any waiting
     * auto play. Without either, the request stays for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, cacheService, R.layout.podcast_list_row_podcast_1610655470_c6d8a567c0));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (cacheService != null) {
                    playlistAdapter.setCacheSource(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && playbackService != null) {
            if (autoPlayIndex >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
                // The auto-play track starts only when the player is stopped, or paused on another
                // list. The index is cleared either way, so a busy player is not interrupted
                // later.
                if (playbackService.isStopped() || (playbackService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // With no explicit index and no pending request, the method returns here and
                // leaves autoPlayPending as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
                if (playbackService.isStopped() || (playbackService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the first fully visible row that savePlaybackState stored, or to row 0 if none
     * was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The playlist reaches the manager service through its static current playlist, so
     * setCurrentPlaylist must run before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast_1610655470_c6d8a567c0.PlaylistManager.action.SAVE",
                null, this, Podcast_1610655470_c6d8a567c0_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", Podcast_1610655470_c6d8a567c0_PLAYLIST_FILENAME);
        Podcast_1610655470_c6d8a567c0_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // With no row fully visible the position is -1, which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    // Playback state and current index are stored only when there is a playlist;
                    // the scroll position is always stored.
                    if (playlist != null) {
                        editor.putString(PLAYBACK_STATE_KEY, playlist.state.name());
                        editor.putInt(TRACK_INDEX_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 (Android M) there is no separate write-settings right, so the answer is always
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device without a telephony manager counts as having phone hardware; otherwise any phone
     * type other than NONE does.
     */
    private boolean hasPhoneHardware() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Only the fully mounted state counts, so read-only storage reports false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /*package*/ static final String PARENT_SIGNAL_KEY = "material";
}
