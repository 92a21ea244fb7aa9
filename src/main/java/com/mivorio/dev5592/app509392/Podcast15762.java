/*
 * Shows a podcast episode list and connects it to a bound playback service and a bound
 * download-cache service. User actions go to those services as intents, and the list is updated
 * from their local broadcasts. The playlist is either built directly from resource arrays or, when
 * expandable, loaded and expanded by a playlist-manager service whose results arrive through
 * PlaylistManagerReceiver. onStart binds both services and registers four local receivers; onStop
 * saves, unbinds and unregisters them, so every field that mirrors a service can be null between
 * those calls. CacheSyncTask reconciles cache states for each episode in the background, and a
 * chain of two dialogs fetches and shows track details.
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

/**
 * Acts as its own click, item-click and context-menu listener; the adapter calls back into
 * onItemClick and onCreateItemContextMenu with a row position.
 */
public class Podcast15762 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so it is shared by every instance; when false, both download options are left out of
     * the item context menu.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * One checker shared by all instances and consulted by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Wraps the play intent as a service PendingIntent. The caller must pass a fresh requestCode.
     * With flags 0, Android returns an existing PendingIntent when the intent and request code are
     * equal, and extras do not count toward equality. A reused code would therefore deliver an
     * older track index or title.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track, String title,
                                                 int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, track, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the explicit PLAY intent for AudioService. It carries the track index, player type 2,
     * the playlist id when there is a playlist, and the manager prefix. It also carries a title
     * only when one is non-empty, and a nested PendingIntent that starts the manager's load of the
     * saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int track, String title) {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", track);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

        if (playlist != null)
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);

        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast15762_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty())
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", title);

        // The load request takes its own code from RequestCodes.next(), so it never matches an
        // earlier load PendingIntent whose extras would otherwise be reused.
        Intent loadIntent = Podcast15762_PlaylistManager.createLoadIntent(context, "Podcast15762_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    /**
     * Builds share text for one item. With a title, it gives the title, an optional parenthesised
     * part, a space and the uri. Without a title but with a uri, it gives the uri alone. Otherwise
     * it gives an empty string. Whatever is built is always passed through the listening_to format
     * string before being returned.
     */
    private String describeItem(AudioItem item) {
        String str = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            str = item.title;
            String artist = item.artist;
            String album = item.album;
            String releaseDate = item.date;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveDate = releaseDate != null && releaseDate.length() > 0;
            // The parenthesised part lists only the present fields, in the order artist, album,
            // date, joined by ", ". For example, title T, artist A, no album and a date give "T
            // (A, <short date>) <uri>". Only an album B gives "T (B) <uri>".
            if (haveArtist || haveAlbum || haveDate) {
                str += " (";
                if (haveArtist) {
                    str += artist;
                    if (haveAlbum)
                        str += ", " + album;
                    if (haveDate) {
                        // The release date string is parsed by DateParser and formatted for this
                        // context as an abbreviated date without a time of day.
                        Date date = DateParser.parse(releaseDate);
                        str += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (haveAlbum) {
                    str += album;
                    if (haveDate) {
                        Date date = DateParser.parse(releaseDate);
                        str += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (haveDate) {
                    Date date = DateParser.parse(releaseDate);
                    str += DateUtils.formatDateTime(this, date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }

                str += ")";
            }

            if (str.length() > 0)
                str += " ";

            // The uri is appended even when no metadata was present, so an item with only a title
            // and uri gives "T <uri>".
            str += item.uri;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            str = item.uri;
        }

        return getString(R.string.listening_to, str);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. The first argument is a kind code 1, 2 or 3, kept in pendingPermissionTrack; the
     * second is the track index, kept in pendingRingtoneType. The kind code is also the permission
     * request code, so onRequestPermissionsResult can map it back to a RingtoneManager type and
     * take the track from pendingRingtoneType.
     */
    private void setRingtoneWithPermission(int ringtoneType, int track) {
        pendingPermissionTrack = ringtoneType;
        pendingRingtoneType = track;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the permission request is made only after the
            // user confirms the dialog. The other button or cancelling clears both pending values,
            // so a later result cannot act on them.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored kind code as the request code, matching
                                        // the direct request in the else branch.
                                        ActivityCompat.requestPermissions(Podcast15762.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionTrack);
                                        break;
                                    default:
                                        pendingPermissionTrack = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionTrack = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission is already held, so the ringtone is set at once and the pending pair is
            // cleared. A kind code outside 1 to 3 sets nothing but still clears the pair.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionTrack = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Handles cache-service broadcasts; it is registered with LocalBroadcastManager in onStart and
     * unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change can affect any row, so the whole list is redrawn rather than a
            // single item.
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && playlist != null)
                    playlist.indexOfUri(fromURI);
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the deleted uri belongs to this screen's
                // playlist; indexOfUri returns -1 for any other uri.
                String fromURI = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && playlist != null) {
                    int track = playlist.indexOfUri(fromURI);
                    if (track != -1) {
                        Toast.makeText(Podcast15762.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                // The cache service reports each loaded file. Either of the two files selected by
                // this screen starts a fresh reconciliation. Any earlier run is cancelled first,
                // so it stops at its next loop check instead of finishing with stale data.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast15762_cache.dat"))) {
                    if (cacheSyncTask != null)
                        cacheSyncTask.cancel(true);
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();

                    //
                    // Refresh the list so the items show the freshly loaded cache state.
                    //
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                // An error with a null or empty message shows no toast.
                String errorMsg = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (errorMsg != null && errorMsg.length() > 0) {
                    Toast.makeText(Podcast15762.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles playback-service broadcasts. Every action is dropped unless the service is playing
     * this screen's playlist, so events for another list never move this seek bar or status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is set to null in onStop, so it is looked up again here and its max
                // follows the track's duration.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null) {
                    // A POSITION_CHANGED broadcast without the SEEK_POSITION extra is read as
                    // position 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);

                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                // A null message leaves the status text as it was; an empty one clears the title
                // view.
                if (errorMsg == null)
                    return;

                setStatusText(errorMsg);
            }
        }
    }

    /**
     * Receives playlist-manager results. LOADED and EXPANDED replace the playlist with the
     * manager's current one. NOT_LOADED falls back to expanding from resources. An expand error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist. A service holding no list also counts as playing it, so the
                // new list gets handed over below.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Both modes are read before the swap. getPlaybackOrder reads the current
                // playlist's shuffle mode, so reading it after the swap would return the new
                // list's mode instead of the one in use.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                // This local shadows the field. The field is written only when the manager
                // actually has a list; otherwise the old playlist stays in place and nothing else
                // happens.
                Playlist playlist = Podcast15762_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast15762.this.playlist = playlist;
                    Podcast15762.this.playlist.repeatMode = repeatMode;
                    Podcast15762.this.playlist.shuffleMode = shuffleMode;

                    // Syncing runs before the adapter update, so the rows are drawn with the
                    // current index and playback state the service already holds.
                    syncWithServicePlaylist(Podcast15762.this.playlist);

                    setupAdapter();
                    // The loaded list is written back at once, so the restored repeat and shuffle
                    // modes are saved with it.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        Podcast15762.this.audioService.setPlaylist(Podcast15762.this.playlist);
                        Podcast15762.this.audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so the visibility of goto_current_track follows
                    // the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list, so the tracks are expanded again from the resource arrays
                // and the spinner starts.
                refreshPlaylist();
            } else if ("com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                // Same steps as the loaded case, except that no save is sent here, because
                // refreshPlaylist already asked the manager to save after expanding.
                Playlist playlist = Podcast15762_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast15762.this.playlist = playlist;
                    Podcast15762.this.playlist.repeatMode = repeatMode;
                    Podcast15762.this.playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(Podcast15762.this.playlist);

                    setupAdapter();
                    if (playingThisPlaylist) {
                        Podcast15762.this.audioService.setPlaylist(Podcast15762.this.playlist);
                        Podcast15762.this.audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // Stopped even when the manager had no list, so a finished expand never leaves the
                // spinner running.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * Registered for the ringtone service's result and error actions; neither action changes any
     * state here.
     */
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
     * Runs when the playback service binds. If the service already holds a non-empty list with the
     * same identity, the activity adopts the service's instance, so both sides share one current
     * index and state. Otherwise the activity's list is pushed to the service. In both cases a
     * cache sync follows and any pending auto-play starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Podcast15762.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Podcast15762.this.serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 2;

                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // A sync after connecting lets rows pick up the PLAYING, STREAMING or PAUSED state
                // of the service's current track.
                if (cacheSyncTask != null)
                    cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // An explicit track from the launching intent wins over the generic pending flag,
                // which starts track 0. Both are cleared so the later setupAdapter call does not
                // start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs even without a playlist, so the menu reflects the newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            Podcast15762.this.serviceBound = false;
        }
    };
    /**
     * Runs when the cache service binds. It selects and loads this screen's cache files and marks
     * the playback service active when it plays this list. It then gives the adapter the cache as
     * its status source and starts a sync. A LOADED broadcast for either file later starts another
     * sync through AudioCacheServiceReceiver.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Podcast15762.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast15762.this.cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast15762_cache.dat");
            if (audioService != null && playlist != null)
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    audioService.setActive(true);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource(audioCacheService);

            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast15762.this.cacheBound = false;
            cacheStatusSource = null;

            // Detaches the adapter from the cache, so rows stop reading status from a service that
            // has gone away.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource((CacheSource) null);
        }
    };

    /**
     * Toggles the elapsed-time view's visibility on each run; built in the instance initializer.
     */
    private BlinkTimer blinkRunner;

    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Updates the seek bar and time text from the service and reposts itself every second while
     * the service is playing.
     */
    private Runnable progressUpdater;

    /**
     * Contents of the track-info dialog. They are written by showTrackInfo, read by
     * onPrepareDialog, and saved and restored with the instance state, so the dialog can be
     * refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch came back null or empty; hasNewBadHtml skips
     * fetching that same uri again. Declared volatile, so a write on one thread is visible on
     * others.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources can be expanded by the playlist manager. It chooses between
     * managed loading and a direct build, and decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    private int noPlaybackPositionX, noPlaybackPositionY;

    /**
     * Bundle keys used by onSaveInstanceState and read back under the same names in onCreate.
     */
    private static final String TRACK_INFO_ENABLED_KEY = "ShowingTrackInfo";

    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";

    private static final String PENDING_TRACK_INFO_KEY = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String STATUS_TEXT_KEY = "StatusText";

    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";

    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static final String PLAYLIST_EXPAND_PROGRESS_KEY = "StartProgressWhenActionReady";

    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppNameResId. It is later passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int accentColor = -1;

    /**
     * -1 means nothing is pending. While a permission flow runs, pendingPermissionTrack holds the
     * kind code 1 to 3 and pendingRingtoneType holds the track index, as set by
     * setRingtoneWithPermission and requestWriteSettingsPermission.
     */
    private int pendingPermissionTrack = -1;
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * serviceBindRequested keeps onStart from binding twice while a bind is still pending; both
     * flags are reset when onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These gate the three ringtone actions in onContextItemSelected and start out false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    /**
     * needRefreshAction keeps the refresh menu item. refreshAnimating records a spinner request
     * made before that item existed, and is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean refreshAnimating;

    private boolean shareEnabled = true;

    private boolean shareMenuVisible = true;

    /**
     * The list that is shown and handed to the service. It may be replaced by manager broadcasts
     * or by the service's own instance on connect, and it is null until built or loaded.
     */
    private Playlist playlist;

    private CacheSource cacheStatusSource;
    /**
     * Plays the same role for the cache service that serviceBound and serviceBindRequested play
     * for the playback service.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Ids of the managed dialogs used with showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Kind codes 1 to 3. Each one serves as a context-menu group, as the runtime-permission
     * request code and as the value kept in pendingPermissionTrack.
     */
    private static final int SET_RINGTONE_PERMISSION = 1;
    private static final int SET_NOTIFICATION_PERMISSION = 2;
    private static final int SET_ALARM_PERMISSION = 3;
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int SHOW_SETTINGS_MANAGER = 50;

    /**
     * Group ids act as action codes. onCreateItemContextMenu adds each option with its group set
     * to one of these and its item id set to the row position. onContextItemSelected switches on
     * the group and uses the item id as the track index.
     */
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;

    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;

    private static final int CONTEXT_MENU_DOWNLOAD = 12;

    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;

    private static final int CONTEXT_MENU_PLAY = 15;

    private static final int CONTEXT_MENU_PAUSE = 16;

    private static final int CONTEXT_MENU_STOP = 17;

    private static final int CONTEXT_MENU_REWIND = 18;

    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Playlist id given both to the directly built list and to the empty list handed to the
     * manager before an expand, so both paths produce a list with the same id.
     */
    private static final String CURRENT_PLAYLIST_NAME = "Podcast15762/podcast_playlist_8";

    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Lower-cased to "podcast"; getAnalyticsPrefix appends "_event".
     */
    private static final String SHARE_TEXT_PREFIX =
            "Podcast".toLowerCase();

    private static final String ACTIVITY_TYPE_STRING = "Podcast";
    private static final String ACTIVITY_TITLE_STRING = "Podcast15762";

    /**
     * Preference keys written by saveListState for the playback state name and the current index.
     */
    private static final String CURRENT_TRACK_INDEX = "currentTrack";
    private static final String AUDIO_PLAY_MODE = "playerState";
    /**
     * Track to start once a list and a service are both ready; -1 means none. It is set from the
     * launching intent's AutoPlayTrack extra on a fresh start only.
     */
    private int autoPlayTrack;
    private boolean autoPlayPending;

    private int displayRotation;

    /**
     * Created in the initializer, so it posts to the thread that constructs the activity;
     * showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler;

    private MenuItem refreshMenuItem;

    /**
     * Content view of the track-info dialog. It is inflated in onCreateDialog, filled by
     * onPrepareDialog and read for its scroll offset by onSaveInstanceState.
     */
    private View trackInfoView;

    private boolean blinkVisible;

    /**
     * Last status line set through setStatusText, kept so it survives recreation.
     */
    private String statusText;

    private TextView trackTitleView;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configurationChanging;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one reconciliation is referenced; every start cancels the previous instance before
     * replacing it.
     */
    private CacheSyncTask cacheSyncTask;

    {
        // The instance initializer runs before the constructor body, so the handler, blink
        // runnable and progress runnable exist before onCreate.
        handler = new Handler();
        blinkVisible = false;
        // Each run shows or hides currentTimeView and then flips blinkVisible; nothing happens
        // until the view has been looked up.
        blinkRunner = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        noPlaybackPositionX = -536870913;
        noPlaybackPositionY = -536870913;

        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // With no bound service, it returns without reposting, which ends the update loop.
                if (audioService == null)
                    return;

                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 is still written to the seek bar, but the time text is set
                    // to "0:00" instead of being formatted.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);

                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);

                        if (currentTimeView != null)
                            currentTimeView.setText("0:00");
                    }

                    // Reposts itself only while playing, so pausing or stopping ends the loop
                    // until something posts it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };

        autoPlayTrack = -1;
    }

    public Podcast15762() {
    }

    /**
     * Opens the episode screen for the tapped row. The playlist reaches that screen through
     * Podcast15762_PlaylistManager.setCurrentPlaylist rather than through the intent. The launch
     * is handed to AdLoader.showInterstitial with an ActivityLauncher for the intent. CLEAR_TOP
     * brings an existing episode screen forward and clears those above it.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast15762_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast15762_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the menu for one row. Remote, non-live items not yet stored get download, cancel,
     * stream and transport options based on their cache state. Any other item gets play, pause,
     * stop, rewind and delete options based on the playlist's playback state. Without a bound
     * cache service, none of these are added, but share and track info still are.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        int location = position;
        AudioItem item = playlist.getItem(location);

        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null) {
            if (item != null && item.isRemote() && !item.isLiveStream() &&
                    !audioCacheService.isStored(item.uri)) {
                if (downloadMenuEnabled)
                {
                    String uri = item.uri;
                    boolean allowedToDownload = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState queryState = audioCacheService.getStatus(uri);
                        // Download is offered only when the uri is not queued, downloading,
                        // downloaded or playing. For example NONE, STOPPED, PAUSED or STREAMING
                        // qualify, but download-and-play is then left out for STREAMING.
                        allowedToDownload = queryState != CacheItem.CacheState.QUEUED &&
                                queryState != CacheItem.CacheState.DOWNLOADING &&
                                queryState != CacheItem.CacheState.DOWNLOADED &&
                                queryState != CacheItem.CacheState.PLAYING;
                    }
                    if ((allowedToDownload))
                    {
                        //
                        // Download-and-play is not offered while the item is streaming.
                        //
                        if (audioCacheService
                                .getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, location,
                                    0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_MENU_DOWNLOAD, location, 0,
                                R.string.audio_context_menu_download);
                    }
                }

                {
                    String uri = item.uri;
                    boolean found = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state2 = audioCacheService
                                .getStatus(uri);
                        // Cancel appears only while a download is actually running.
                        found = state2 == CacheItem.CacheState.DOWNLOADING;
                    }

                    if (found) {
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, location, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                }
                {
                    String uri = item.uri;
                    boolean allowedToStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState queryState = audioCacheService
                                .getStatus(uri);
                        // Streaming is offered unless the uri is already streaming, downloading,
                        // downloaded or playing, so a QUEUED item can still be streamed.
                        allowedToStream = queryState != CacheItem.CacheState.STREAMING &&
                                queryState != CacheItem.CacheState.DOWNLOADING &&
                                queryState != CacheItem.CacheState.DOWNLOADED &&
                                queryState != CacheItem.CacheState.PLAYING;
                    }
                    if ((allowedToStream))
                        menu.add(CONTEXT_MENU_STREAM, location, 0,
                                R.string.audio_context_menu_stream);
                }
                {
                    boolean found = false;
                    // found means this row is the current track of the list the service is
                    // playing.
                    if (audioService != null)
                        found = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(location);

                    // found can be true only with a bound service, so these dereferences never run
                    // with audioService null.
                    if (found && audioService.isPlaying())
                        menu.add(CONTEXT_MENU_PAUSE, location, 0,
                                R.string.audio_context_menu_pause);

                    // For the current track, stop and, when the position is above zero, rewind
                    // appear while playing or paused. Any other row gets rewind when the cache
                    // remembers a saved position above zero for its uri.
                    if (found &&
                            (audioService.isPlaying() ||
                                    audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP, location, 0,
                                R.string.audio_context_menu_stop);
                        if ((audioService != null) &&
                                audioService.getPosition() > 0)
                            menu.add(CONTEXT_MENU_REWIND, location, 0,
                                    R.string.audio_context_menu_rewind);
                    } else if (audioCacheService
                            .getProgress(item.uri) > 0)
                        menu.add(CONTEXT_MENU_REWIND, location, 0,
                                R.string.audio_context_menu_rewind);
                }
            } else {
                boolean found = false;
                if (audioService != null)
                    found = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(location);

                // Here the options follow the playlist's own state. For example, a current row in
                // Paused gets play and stop, plus rewind when the position is above zero, but not
                // pause.
                AudioService.PlaybackState mode = playlist.state;

                if (!found ||
                        mode != AudioService.PlaybackState.Playing)
                {
                    menu.add(CONTEXT_MENU_PLAY, location, 0,
                            R.string.audio_context_menu_play);
                }
                if (found) {
                    if (mode == AudioService.PlaybackState.Playing ||
                            mode == AudioService.PlaybackState.Preparing) {
                        menu.add(CONTEXT_MENU_PAUSE, location, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (mode != AudioService.PlaybackState.Stopped)
                        menu.add(CONTEXT_MENU_STOP, location, 0,
                                R.string.audio_context_menu_stop);
                    if ((audioService != null) &&
                            audioService.getPosition() > 0)
                        menu.add(CONTEXT_MENU_REWIND, location, 0,
                                R.string.audio_context_menu_rewind);
                } else if (audioCacheService
                        .getProgress(item.uri) > 0)
                    menu.add(CONTEXT_MENU_REWIND, location, 0,
                            R.string.audio_context_menu_rewind);

                // Delete is offered only for items the cache reports as stored.
                if (item != null && audioCacheService.isStored(item.uri))
                    menu.add(CONTEXT_MENU_DELETE_FROM_CACHE, location, 0,
                            R.string.audio_context_menu_delete);
            }
        }

        // Share and track info are added for every valid row, even when the cache service is not
        // bound.
        if (shareEnabled)
            menu.add(CONTEXT_MENU_GROUP_SHARE, location, 0,
                    R.string.audio_context_menu_share);
        menu.add(CONTEXT_MENU_TRACK_INFO, location, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15762_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE_STRING;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Resumes a ringtone request after the write-settings screen returns. If writing settings is
     * now allowed and both pending values are set, the request continues with the kind code and
     * track index. If not, the pending pair is cleared. The superclass always sees the result
     * afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SHOW_SETTINGS_MANAGER) {
            if (canWriteSettings()) {
                if (pendingPermissionTrack != -1 &&
                        pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingPermissionTrack,
                            pendingRingtoneType);
                }
            } else {
                pendingPermissionTrack = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play pushes this playlist to the service and sends
     * PLAY for its current index; pause and stop just send their action. Previous and next drive
     * the service when it plays this list; otherwise they only move this list's current index and
     * redraw. Play, pause and stop do nothing without a service.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        AudioService service = audioService;
        int id = v.getId();
        if (id == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.playerType = 2;

                Intent intent = new Intent(
                        service.getPlayAction(), null, this,
                        service.getClass());

                // Without a playlist, the service is told to start at track 0.
                int track = playlist != null ?
                        playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", track);

                intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                startService(intent);

                getAnalyticsPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ACTIVITY_TYPE_STRING, "Play", ACTIVITY_TITLE_STRING);
            }
        } else if (id == R.id.pause) {
            if (service != null) {
                Intent intent = new Intent(
                        service.getPauseAction(), null, this,
                        service.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (service != null) {
                Intent intent = new Intent(
                        service.getStopAction(), null, this,
                        service.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist is true only with a bound service, so service is non-null on
            // this path.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        service.getPreviousAction(), null, this,
                        service.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        service.getNextAction(),
                        null, this,
                        service.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Flips between SEQUENTIAL and SHUFFLE. The new mode is stored only on the playlist,
            // and without a playlist nothing happens, not even the toast.
            Playlist.ShuffleMode newOrder = getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL ?
                    Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            String message = newOrder == Playlist.ShuffleMode.SHUFFLE ?
                    getString(R.string.audio_shuffle_is_on) :
                    getString(R.string.audio_shuffle_is_off);
            if (playlist != null) {
                playlist.shuffleMode = newOrder;
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, so two taps starting from
            // OFF end at ALL_TRACKS. A missing playlist is treated as OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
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

    /**
     * Dispatches on the group id set in onCreateItemContextMenu and treats the item id as the row
     * index. Items with id -1 and unknown groups go to the superclass. Every handled group returns
     * true, even when it changed nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        AudioService service = audioService;

        switch (groupId) {
            // Each ringtone kind runs only when its canSet flag allows. Without write-settings
            // permission, the request goes through the settings screen first and resumes in
            // onActivityResult.
            case SET_RINGTONE_PERMISSION:
                if (canSetRingtone) {
                    if ((canWriteSettings())) {
                        setRingtoneWithPermission(SET_RINGTONE_PERMISSION, id);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_PERMISSION,
                                id);
                    }
                }
                break;
            case SET_NOTIFICATION_PERMISSION:
                if (canSetNotification) {
                    if ((canWriteSettings())) {
                        setRingtoneWithPermission(SET_NOTIFICATION_PERMISSION, id);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION,
                                id);
                    }
                }
                break;
            case SET_ALARM_PERMISSION:
                if (canSetAlarm) {
                    if ((canWriteSettings())) {
                        setRingtoneWithPermission(SET_ALARM_PERMISSION, id);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_PERMISSION, id);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE: { // "Share"
                if (!shareEnabled)
                    break;

                Intent intent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        String text = describeItem(selectedItem);
                        // The app-name fallback is used only if the formatted description comes
                        // out empty.
                        if (text.length() == 0)
                            text = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, accentColor));

                        String message = text;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                    startActivity(intent);

                break;
            }
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem curItem = playlist.getItem(id);
                    // Only remote, non-live items are downloaded; any other selection does
                    // nothing.
                    if (curItem != null && curItem.isRemote() &&
                            !curItem.type.isLiveStream()) {
                        // A fresh request code keeps this play PendingIntent distinct from earlier
                        // ones made for other tracks.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this,
                                playlist, id, curItem.title, requestCode);
                        if (pendingIntent != null) {
                            // With the cache bound, the download and the play PendingIntent go
                            // straight to the service. Otherwise a DOWNLOAD intent carries the
                            // uri, AUTOPLAY true and the PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(curItem.uri,
                                        false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI",
                                        curItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsPrefix();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(ACTIVITY_TYPE_STRING, "Play", ACTIVITY_TITLE_STRING);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem currItem = playlist.getItem(id);
                    if (currItem != null && currItem.isRemote() &&
                            !currItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // A plain download: no play PendingIntent is attached, and the
                            // fallback intent sets AUTOPLAY to false.
                            audioCacheService.startDownload(currItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI",
                                    currItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem curItem = playlist.getItem(id);
                    if (curItem != null)
                        audioCacheService.cancelDownload(curItem.uri);
                }
                break;
            }
            case CONTEXT_MENU_STREAM:
            case CONTEXT_MENU_PLAY:
                // Stream and play share one path: playTrack makes the row current and starts the
                // service on it, seeking to any saved cache position.
                playTrack(id);

                getAnalyticsPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ACTIVITY_TYPE_STRING, "Play", ACTIVITY_TITLE_STRING);
                break;
            case CONTEXT_MENU_PAUSE: {
                // Pause and stop act only on the row that is the service's current track in this
                // list; other rows are ignored.
                boolean found = false;
                if (service != null)
                    found = playlist != null &&
                            playlist.isSamePlaylist(service.getPlaylist()) &&
                            playlist.isCurrentIndex(id);

                if (found) {
                    service.playerType = 2;
                    service.setActive(true);

                    Intent actIntent = new Intent(
                            service.getPauseAction(),
                            null, this,
                            service.getClass());
                    startService(actIntent);
                }
                break;
            }
            case CONTEXT_MENU_STOP: {
                boolean found = false;
                if (service != null)
                    found = playlist != null &&
                            playlist.isSamePlaylist(service
                                    .getPlaylist()) &&
                            playlist.isCurrentIndex(id);

                if (found) {
                    service.playerType = 2;
                    service.setActive(true);

                    Intent stopIntent = new Intent(
                            service.getStopAction(),
                            null, this,
                            service.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case CONTEXT_MENU_REWIND: {
                // Rewind needs a bound service and a playlist. For the current track it seeks to 0
                // and clears the saved cache position; for other rows it only clears the saved
                // position. The list is redrawn only when something was reset.
                if (service != null && playlist != null) {
                    boolean resetSynchronously = false;
                    if (playlist.isSamePlaylist(service
                            .getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        service.playerType = 2;
                        service.setActive(true);

                        service.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        resetSynchronously = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        resetSynchronously = true;
                    }

                    if (resetSynchronously) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case CONTEXT_MENU_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem currItem = playlist.getItem(id);
                    if (currItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(currItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev5592.app509392.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI",
                                    currItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        // Starts the two-step track-info flow: onPrepareDialog for the progress
                        // dialog picks up pendingTrackInfoItem and starts the fetch.
                        pendingTrackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list and restores track-info and refresh state, then provides a playlist. When
     * the manager is idle, an expandable list is loaded through the manager and any other list is
     * built straight from resources. When the manager is already busy, only flags are set and the
     * list arrives by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15762_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView its own size does not depend on adapter contents, so row changes do
        // not re-measure it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppUtils.getAppNameResId(this);

        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_ENABLED_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(PENDING_TRACK_INFO_KEY);
            // A saved pending item means a track-info fetch was still running when the activity
            // was torn down.
            gettingInfo = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Restored status text is written back to the title view at once.
            if (statusText != null)
                setStatusText(statusText);

            refreshAnimating = savedInstanceState.getBoolean(PLAYLIST_EXPAND_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent autoIntent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation does not replay it.
        if (autoIntent != null && savedInstanceState == null) {
            autoPlayTrack = autoIntent.getIntExtra("AutoPlayTrack", -1);
            autoIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Podcast15762_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15762_track_types,
                    R.array.Podcast15762_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum file age passed to the manager is one day normally, and zero when a
                // track-info dialog was open or pending.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingInfo)
                    maxAge = 0;

                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from four parallel resource arrays,
                // with the fixed id and repeat OFF. getPlaybackOrder gives SEQUENTIAL here, since
                // neither a list nor a service exists yet.
                Playlist.PlaylistBuilder plBuild = new Playlist.PlaylistBuilder(this);
                plBuild.id = CURRENT_PLAYLIST_NAME;
                Playlist.PlaylistBuilder resBuild = plBuild.addTracks(this, R.array.Podcast15762_track_files,
                        R.array.Podcast15762_track_titles,
                        R.array.Podcast15762_track_descriptions,
                        R.array.Podcast15762_track_types);
                resBuild.type = Playlist.PlaylistType.MANUAL;
                resBuild.shuffleMode = getPlaybackOrder();
                resBuild.repeatMode = Playlist.RepeatMode.OFF;
                resBuild.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15762_Episode";
                playlist = resBuild.build();
                setupAdapter();
            }
        } else {
            // Manager busy: on a fresh start the expandable flag is recomputed; after recreation
            // the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15762_track_types,
                        R.array.Podcast15762_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Restarts the spinner if an expand is still running; before the menu exists this only
            // records the request.
            if (Podcast15762_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Creates each managed dialog once per id; later showDialog calls reuse it, and
     * onPrepareDialog fills it every time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills these views and
                // onSaveInstanceState reads the scroll offset from them.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog either way clears showingTrackInfo, so
                                // onPrepareDialog and the saved state stop treating it as open.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dlg = new ProgressDialog(this);
                result = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog builds a fresh one. When no task is running, nothing is
                        // cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Inflates the list menu. Share stays as an always-visible action, and the refresh item is
     * kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner requested before the item existed; startRefreshAnimation then
            // clears refreshAnimating.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference, so late
     * callbacks find nothing to act on.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Share text prefers the service's now-playing text plus the current uri. Failing that, it
     * describes this list's current item. As a last resort it uses the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    // A title equal to the no_track string counts as no title, so only the uri is
                    // shared.
                    if (songTitle != null && songTitle.length() > 0 &&
                            !songTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, songTitle);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (message.length() > 0)
                            message += " ";

                        message += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    message = describeItem(audioItem);
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                processed = true;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            // Shuffle choices change only the playlist and leave processed false, so the
            // superclass also sees the item.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = order;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = order;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            // Opens the episode screen for the current track only when the service plays this list
            // and an index is set; otherwise a toast explains why not.
            case R.id.goto_current_track: {
                boolean canGoToTrack = false;
                int track = -1;
                if (playlist != null && audioService != null) {
                    canGoToTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    track = playlist.getCurrentIndex();
                }

                if (canGoToTrack && track != -1) {
                    Intent intent = new Intent(this, Podcast15762_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", track);

                    Podcast15762_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    processed = true;
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    processed = true;
                }
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                processed = true;
                break;
            }
            // Saves the scroll position and playback state before the list is re-expanded.
            case R.id.refresh: {
                saveListState();

                refreshPlaylist();

                getAnalyticsPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ACTIVITY_TYPE_STRING, "Refresh", ACTIVITY_TITLE_STRING);

                processed = true;
                break;
            }
            default:
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the scroll position, playback state and current index on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configurationChanging = false;
    }

    /**
     * For the info dialog, fills the views from the trackInfo fields each time it is shown. For
     * the progress dialog, starts the fetch that matches the item: stream info for live streams,
     * asset info for bundled files, and remote info otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional row (artist, album, year, stream, description) is shown with its
                // heading and divider only when its text is non-empty. showTrackInfo sets artist,
                // album and year to empty, so those rows are hidden after it runs.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView2 != null) {
                        textView2.setText(trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView2 != null)
                        textView2.setVisibility(View.GONE);
                }

                View heading2 = trackInfoView.findViewById(R.id.album_heading);
                View line2 = trackInfoView.findViewById(R.id.album_line);
                TextView textView3 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading2 != null)
                        heading2.setVisibility(View.VISIBLE);
                    if (line2 != null)
                        line2.setVisibility(View.VISIBLE);
                    if (textView3 != null) {
                        textView3.setText(trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading2 != null)
                        heading2.setVisibility(View.GONE);
                    if (line2 != null)
                        line2.setVisibility(View.GONE);
                    if (textView3 != null)
                        textView3.setVisibility(View.GONE);
                }

                View heading3 = trackInfoView.findViewById(R.id.year_heading);
                View line3 = trackInfoView.findViewById(R.id.year_line);
                TextView textView4 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading3 != null)
                        heading3.setVisibility(View.VISIBLE);
                    if (line3 != null)
                        line3.setVisibility(View.VISIBLE);
                    if (textView4 != null) {
                        textView4.setText(trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading3 != null)
                        heading3.setVisibility(View.GONE);
                    if (line3 != null)
                        line3.setVisibility(View.GONE);
                    if (textView4 != null)
                        textView4.setVisibility(View.GONE);
                }

                View heading4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View line4 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView5 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading4 != null)
                        heading4.setVisibility(View.VISIBLE);
                    if (line4 != null)
                        line4.setVisibility(View.VISIBLE);
                    if (textView5 != null) {
                        textView5.setText(trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading4 != null)
                        heading4.setVisibility(View.GONE);
                    if (line4 != null)
                        line4.setVisibility(View.GONE);
                    if (textView5 != null)
                        textView5.setVisibility(View.GONE);
                }

                View heading6 = trackInfoView.findViewById(R.id.description_heading);
                View line6 = trackInfoView.findViewById(R.id.description_line);
                TextView textView7 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading6 != null)
                        heading6.setVisibility(View.VISIBLE);
                    if (line6 != null)
                        line6.setVisibility(View.VISIBLE);
                    if (textView7 != null) {
                        textView7.setText(trackInfoDescription);
                        textView7.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the dialog has
                            // laid out its text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading6 != null)
                        heading6.setVisibility(View.GONE);
                    if (line6 != null)
                        line6.setVisibility(View.GONE);
                    if (textView7 != null)
                        textView7.setVisibility(View.GONE);
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched only when its uri differs from lastBadHtml; the
                    // last uri that returned nothing gets empty info immediately.
                    if (hasNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        StreamInfoTask.DownloadCallback listener = new StreamInfoTask.DownloadCallback() {
                            @Override
                            public final void onDownloaded(ShoutcastInfo result) {
                                // A null or empty result marks this uri as bad, so the next
                                // request for it skips the fetch.
                                if (result == null || result == ShoutcastInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else if (item.isAsset()) {
                    pendingTrackInfoItem = item;

                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo result) {
                            new Podcast15762$16(Podcast15762.this, item).onTrackInfo(result);
                        }
                    };
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    try {
                        // Asset paths are resolved inside the playlist's folder when it has one;
                        // for example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            path = folder + "/" + path;

                        task.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        // If the asset cannot be opened, the info dialog is still shown with only
                        // the item's own title and description. It is posted so it runs after this
                        // prepare call returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    pendingTrackInfoItem = item;

                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo result) {
                            new Podcast15762$16(Podcast15762.this, item).onTrackInfo(result);
                        }
                    };
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            } else {
                // With no pending item, nothing is fetched and only the options menu is rebuilt.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            supportInvalidateOptionsMenu();
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows goto_current_track only when the service plays this list and a current index is set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean canGoToTrack = false;
            int track = -1;
            if (playlist != null && audioService != null) {
                canGoToTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                track = playlist.getCurrentIndex();
            }

            item.setVisible(canGoToTrack && track != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request code back to a ringtone type and, if granted, sets the track kept in
     * pendingRingtoneType. The pending pair is cleared afterwards whatever the outcome, including
     * for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionTrack = -1;
        pendingRingtoneType = -1;
    }

    /**
     * When the list is expandable, ads are reset and the list is updated from the manager's
     * status. EXPANDED triggers a fresh expand, and SAVED a load with a one-day maximum age. Other
     * statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast15762_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track-info contents, refresh flags and the status text so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // The pending item is saved only while a fetch is running; onCreate takes its presence to
        // mean the fetch was in progress.
        if (pendingTrackInfoItem != null)
            out.putParcelable(PENDING_TRACK_INFO_KEY, pendingTrackInfoItem);
        out.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        out.putBoolean(TRACK_INFO_ENABLED_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view and saved only while the dialog is
        // showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        out.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        out.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        out.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        out.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        out.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        out.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        out.putBoolean(PLAYLIST_EXPAND_PROGRESS_KEY, refreshAnimating);
        out.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        out.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        out.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds both services and registers the four receivers. Each step is skipped when already
     * done, so repeated starts neither double-bind nor double-register.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 2; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent(
                    "com.mivorio.dev5592.app509392.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev5592.app509392.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it is not destroyed merely because
            // this activity unbinds. BIND_IMPORTANT raises its priority while bound.
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Already bound, so the cache files are selected and loaded again.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast15762_cache.dat");
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter;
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
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                    "com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.mivorio.dev5592.app509392.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                    "com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Tears down what onStart set up. It saves an expandable list unless a save is already
     * running, stops the sync and unbinds the player. It detaches the adapter from the cache
     * before the cache is asked to save and unbound. Finally it unregisters the receivers and
     * drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast15762_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheSource((CacheSource) null);

        // Called before audioCacheService is set to null below; the reference is null if the cache
        // never bound.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;

            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        // The seek bar and title view are looked up again on demand by the receivers and
        // setStatusText.
        trackTitleView = null;

        seekBar = null;

        // Collapses the spinner and drops any deferred request while the screen is stopped.
        stopRefreshAnimation();
    }

    /**
     * A titleColor of -1 leaves toolbarColor as it was.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1)
            toolbarColor = titleColor;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before Android 6.0 there is no runtime write-settings grant, so the check always passes
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none,
     * which blocks setting a ringtone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when both a service and a playlist exist and the service's list has the same
     * identity as this one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * True only for a bound cache, a non-empty file name, and a file that exists at the path the
     * cache gives for it.
     */
    private static boolean isCachedFileOnDisk(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Prepares newList and installs it in the service. If the service's list differs from the
     * current playlist but has the same identity as newList, the service's current item is found
     * in newList and made current. It is looked up by index, then by identity, then by uri. The
     * service's playback state is copied over. A service list with another identity makes the
     * method return without changes.
     */
    private void syncWithServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist fromList = audioService.getPlaylist();
            if (fromList != null) {
                Playlist.isDebugEnabled();
                if (!fromList.matches(playlist)) {
                    if (!fromList.isSamePlaylist(newList))
                        return;

                    // For example, if index 3 of the service's list no longer holds its playing
                    // item and that item sits at 5 in newList, index 5 becomes current. With
                    // nothing playing, track is -1.
                    int track = fromList.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(fromList.getItem(track), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            track = newList.indexOf(audioItem);
                            if (track == -1) {
                                track = newList.indexOfUri(audioItem.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }

                    // An index that is not valid in newList, including -1, leaves its current
                    // index untouched.
                    if (newList.isValidIndex(track)) {
                        newList.setCurrentIndex(track);
                    }
                }

                newList.state = audioService.getState();
            }

            // Also reached when the service had no list, so newList is installed without a state
            // copy.
            audioService.setPlaylist(newList);
            audioService.playerType = 2;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; the
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.action.LOAD",
                null, this, Podcast15762_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME",
                "Podcast15762_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Makes the track current and starts it on the service, seeking to the position the cache
     * remembers for its uri when that is 0 or more. The item comes from the adapter, so nothing
     * plays without an adapter or a bound service, though the current index still moves.
     */
    private void playTrack(int track) {
        if (playlist != null)
            playlist.setCurrentIndex(track);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", track);

            if (audioCacheService != null) {
                int seekPos = audioCacheService.getProgress(item.uri);
                if (seekPos >= 0)
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPos);
            }

            startService(intent);

            // Dropping the cached view makes setStatusText look it up again.
            trackTitleView = null;

            // If the connection has dropped, the service is bound again using the same play
            // intent.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Re-expands the list from resources. An empty list with this screen's id and modes is given
     * to the manager as its current list. Then an EXPAND intent names the four resource arrays and
     * the file and asks for a save afterwards. PLAYLIST_EXPANDED or an expand error stops the
     * spinner started here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Podcast15762_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = CURRENT_PLAYLIST_NAME;
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15762_Episode";
        Podcast15762_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast15762_track_files);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast15762_track_titles);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast15762_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast15762_track_types);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME",
                "Podcast15762_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Records the kind code and track, then asks the user to open the write-settings screen for
     * this package. The result returns through onActivityResult with SHOW_SETTINGS_MANAGER.
     * Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionTrack = type;
        pendingRingtoneType = track;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                        startActivityForResult(intent, SHOW_SETTINGS_MANAGER);
                        break;
                    default:
                        pendingPermissionTrack = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionTrack = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                dialogListener, cancelListener);
    }

    /**
     * Scrolls to the row index stored by saveListState, or to row 0 when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible. With a playlist,
     * it also stores the state name and current index, in this activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        String playerMode = playlist.state.name();
                        editor.putString(AUDIO_PLAY_MODE, playerMode);
                        editor.putInt(CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gives this playlist to the manager as its current list before asking it to save. The order
     * matters because the save intent names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev5592.app509392.Podcast15762.PlaylistManager.action.SAVE",
                null, this, Podcast15762_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME",
                "Podcast15762_playlist.json");

        Podcast15762_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * True for any non-null uri that differs from lastBadHtml, so a null uri never triggers a
     * fetch.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage does not.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean result = Environment.MEDIA_MOUNTED.equals(state);
        return result;
    }

    /**
     * Creates the adapter on first use, or gives the existing one the new list and cache. It then
     * restores the scroll position and handles a pending auto-play once both a list and a service
     * exist.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast15762));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null)
                    adapter.setCacheSource(audioCacheService);
            }
        }

        restoreScrollPosition();

        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0) {
            boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so this reads stopped OR (paused AND another list). A
            // stopped service always starts the track, a paused one only if it was paused on a
            // different list, and a playing one never.
            boolean playingTrack = audioService.isStopped() ||
                    audioService.isPaused() &&
                            !playingSamePlaylist;
            if (playingTrack) {
                playTrack(autoPlayTrack);
            }
            // Cleared even when nothing started, so the request is used only once.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean playingTrack = audioService.isStopped() ||
                    audioService.isPaused() &&
                            !playingSamePlaylist;
            if (playingTrack) {
                playTrack(0);
            }
        } else {
            return;
        }

        autoPlayPending = false;
    }


    /**
     * Applies the mode to the service and the playlist, and stores its name under REPEAT_MODE in a
     * separate preferences file. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // One Toast object is reused, so rapid changes update the same toast instead of
            // queueing new ones.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks, in order, external storage, a playlist, a valid item, a non-live item and, for the
     * ringtone type only, a phone. The first failure shows a toast and stops. On success,
     * SetRingtoneService receives the item, the playlist folder and the type. getRingtoneTypeName
     * throws for any type other than the three RingtoneManager ones.
     */
    private void setAsRingtone(int track, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        Playlist list = playlist;
        if (list.isValidIndex(track))
            item = list.getItem(track);

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", list.folder);
        setRingtoneIntent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    /**
     * statusText is kept even when the view cannot be found, so it can still be saved and
     * restored.
     */
    private void setStatusText(String status) {
        statusText = status;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Finishes a fetch. It clears the task and pending item at once, then posts the dialog work to
     * the handler. That work removes the progress dialog, fills the trackInfo fields and shows the
     * info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String trackInfoShoutcastString;
                    // Non-empty stream info puts the song title under the item title after a blank
                    // line. It also builds a stream summary with one line each for status, current
                    // and unique listeners, peak listeners, max listeners and bitrate. A non-zero
                    // status reads as online.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        // An empty song title keeps just the item title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + newline + newline + info.getSongTitle() : item.title;

                        trackInfoShoutcastString = getString(
                                info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        trackInfoShoutcastString += newline;
                        trackInfoShoutcastString +=
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcastString += newline;
                        trackInfoShoutcastString +=
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners);
                        trackInfoShoutcastString += newline;
                        trackInfoShoutcastString +=
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners);
                        trackInfoShoutcastString += newline;
                        trackInfoShoutcastString +=
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        // Without stream info, the title is the item's own and the stream text is
                        // empty, so that row is hidden.
                        trackInfoTitle = item.title;
                        trackInfoShoutcastString = "";
                    }

                    trackInfoShoutcast = trackInfoShoutcastString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts scrolled to the top; only recreation restores a saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the button constant; back or an
     * outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).create().show();
    }

    /**
     * With the item present, the action view is expanded as the spinner and the deferred flag is
     * cleared.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // The menu item isn't there yet; start once the options menu is created.
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view when the item exists and always drops a deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {

        Playlist.ShuffleMode p = null;
        if (p == null) {
            if (playlist != null) {

                p = playlist.shuffleMode;
            } else if (audioService != null)
                p = audioService.getShuffleMode();
            else {

                p = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return p;
    }

    /**
     * Returns "podcast_event".
     */
    private static String getAnalyticsPrefix() {
        return SHARE_TEXT_PREFIX + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resID = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resID);
    }

    /**
     * Reconciles cache records with the files on disk and with playback, off the main thread, and
     * redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;

            Playlist plist = playlist;
            // These locals shadow the fields, so the whole pass works on one list and one set of
            // services even if the fields change on the UI thread meanwhile.
            Playlist playlist = plist;
            AudioCacheService audioCacheService = Podcast15762.this.audioCacheService;
            AudioService audioService = Podcast15762.this.audioService;
            if (plist != null && audioCacheService != null) {
                // result says whether storage is available at all; allowedToDownload says whether
                // queued items may start on their own.
                boolean result = StorageUtils.isStorageAvailable();
                boolean allowedToDownload = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, an empty item is compared instead, so
                    // no row counts as current.
                    AudioItem curItem = playingThisPlaylist ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isTrack = item.isSameAs(curItem);
                        if (audioCacheService.isCached(uri)) {
                            CacheItem info = audioCacheService.getCacheItem(uri);

                            // A persistent record whose file is gone, or whose storage is
                            // unavailable, loses persistence. A non-persistent DOWNLOADED record
                            // becomes persistent if its file exists, or returns to NONE otherwise.
                            if (info.persistent) {
                                if (!(result && isCachedFileOnDisk(audioCacheService, info.fileName))) {
                                    audioCacheService.setPersistent(uri,
                                            false);

                                    changed = true;
                                }
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                if (result && isCachedFileOnDisk(audioCacheService, info.fileName)) {
                                    audioCacheService.setPersistent(uri,
                                            true);
                                } else {
                                    audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState queryState = info.state;

                            // Queued uris start downloading only when auto-download is allowed and
                            // the item is remote and not live.
                            if (allowedToDownload &&
                                    queryState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() &&
                                        !item.type.isLiveStream()) {
                                    audioCacheService.startDownload(item.uri, false);
                                }
                            } else if ((queryState == CacheItem.CacheState.PLAYING ||
                                    queryState == CacheItem.CacheState.STREAMING) &&
                                    (!playingThisPlaylist || !isTrack)) {
                                // A row left in PLAYING or STREAMING that is not the service's
                                // current track of this list is set to STOPPED.
                                audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.STOPPED);

                                changed = true;
                            }
                        }

                        // Only the current track of this list continues. It is marked STREAMING or
                        // PLAYING while playing and PAUSED while paused. Any other service state
                        // leaves it alone and does not count as a change.
                        if (!playingThisPlaylist || !isTrack) continue;

                        if (audioService.isPlaying()) {
                            if (audioService
                                    .isStreaming())
                                audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.STREAMING);
                            else
                                audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.PLAYING);
                        } else if (audioService.isPaused()) {
                            audioCacheService.setStatus(uri,
                                    CacheItem.CacheState.PAUSED);
                        } else
                            continue;

                        changed = true;
                    }
                } else {
                    // Without the playback service, only the disk checks run; playback states are
                    // left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (!audioCacheService.isCached(uri))
                            continue;

                        CacheItem info = audioCacheService.getCacheItem(uri);

                        if (info.persistent) {
                            if (result && isCachedFileOnDisk(audioCacheService, info.fileName))
                                continue;

                            audioCacheService.setPersistent(uri,
                                    false);
                        } else {
                            if (info.state != CacheItem.CacheState.DOWNLOADED)
                                continue;

                            if (result && isCachedFileOnDisk(audioCacheService, info.fileName)) {
                                audioCacheService.setPersistent(uri,
                                        true);
                            } else {
                                audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.NONE);
                            }
                        }

                        changed = true;
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cache = audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled run, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
