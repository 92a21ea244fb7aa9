/*
 * Shows one podcast playlist in a RecyclerView and drives playback through a bound AudioService,
 * download state through a bound AudioCacheService, and playlist loading through the
 * Podcast15749_PlaylistManager service. The playlist is built straight from resource arrays when
 * it is not expandable. Otherwise it is loaded or expanded by the manager, and the result arrives
 * as a local broadcast that swaps the new Playlist in. onStart binds both services and registers
 * four local receivers, and onStop undoes all of it. The connection callbacks then sync the
 * playlist with the service, start a CacheStatusTask and run any pending auto-play. Taps, the
 * options menu and the per-row long-press menu all send intents or direct calls to those services,
 * and the track-info dialogs and ringtone-permission flows keep their progress in fields so a
 * rotation can rebuild them.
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
 * Implements the adapter's item-click and context-menu listener interfaces and
 * View.OnClickListener, so row taps, row long-presses and the player buttons all call back into
 * this activity.
 */
public class Podcast15749 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Context-menu group ids. onContextItemSelected switches on the group id, while each entry's
   * item id carries the row position. The ringtone, notification and alarm ids are also reused as
   * permission request codes, so onRequestPermissionsResult picks its case from them.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_STREAM = 14;
  private static final int MENU_GROUP_PLAY = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_REWIND = 18;
  private static final int MENU_GROUP_DELETE = 19;
  private static final int MENU_GROUP_TRACKINFO = 6;
  /**
   * Ids passed to showDialog, onCreateDialog and onPrepareDialog. The progress dialog's
   * onPrepareDialog is what starts the actual track-info lookup.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches on it to continue
   * a pending ringtone request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * Static, so all instances of this activity share it; when false, the long-press menu leaves out
   * the download entries.
   */
  private static boolean cacheMenuEnabled = true;
  private static final String TRACK_INDEX_KEY = "TRACK_INDEX";
  private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev5592.app509392.extra.TRACK_INDEX";
  private static final String CURRENT_ID_KEY = "AutoPlayTrack";
  private static final String FROM_NOTIFICATION_KEY = "fromNotification";
  /**
   * The cache service is told to select this file, and STORAGE_PREFIX + "_cache.dat" is loaded.
   * AudioCacheServiceReceiver only reacts to a LOADED broadcast for one of these two names.
   */
  private static final String AUDIO_FILES_FILENAME = "audio_cache.dat";
  private static final String STORAGE_PREFIX = "Podcast15749";
  private static final String CATEGORY = "Podcast";
  /**
   * Shared-preferences file and key under which setRepeatMode stores the repeat mode's enum name.
   */
  private static final String PREFS_CATEGORY = "com.mivorio.dev5592.app509392.SoundBoardActivity";
  private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Static, so every instance of this activity uses one checker for isParentReachable.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  private CacheSource cacheFilter;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * At most one cache reconciliation runs at a time: each place that starts a new CacheStatusTask
   * first cancels the previous one, and onStop cancels it and sets it to null.
   */
  private CacheStatusTask cacheSyncTask;

  /**
   * Ringtone type (a MENU_GROUP id) and row position waiting for a permission. -1 means nothing is
   * pending, and every decline, cancel or completion path resets both to -1.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;
  TrackInfoTask trackInfoTask;
  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  /**
   * The trackInfo fields below hold what the track-info dialog shows. onSaveInstanceState writes
   * them and onCreate reads them back, so the dialog can be filled again after the activity is
   * recreated.
   */
  boolean showingTrackInfo;
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  String trackInfoTitle;
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  String trackInfoAlbum;
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  String trackInfoArtist;
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  String trackInfoYear;
  private static final String TRACK_INFO_SHOUTCAST_KEY  = "TrackInfoShoutcast";
  String trackInfoShoutcast;
  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  String trackInfoDescription;
  private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  /**
   * Non-null while a track-info lookup is in progress. It is saved as a Parcelable, so a recreated
   * activity knows a lookup was interrupted.
   */
  AudioItem trackInfoItem;
  private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  int trackInfoScrollY;
  private View trackInfoView;
  /**
   * Uri of the last live stream whose info lookup reported an error. isNewBadHtml compares against
   * it so the same failing uri is not fetched again, and it survives recreation through the saved
   * bundle.
   */
  volatile String lastBadHtml;
  private boolean retainingInstance;
  private boolean playlistExpandable;
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  /**
   * Request to play the first track once both the service and the playlist are ready; onCreate
   * clears it, and updateAdapter or the audio connection consume it.
   */
  private boolean autoPlayPending;
  /**
   * Starts at -1 and is filled once in onCreate from AppUtils.getAppNameResId; the share paths
   * pass it to AppUtils.getAppName when nothing else describes the track.
   */
  int defaultColor = -1;

  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private boolean audioBound = false;
  private boolean audioBindRequested = false;

  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuShown = true;

  /**
   * Display rotation captured in onCreate; -1 means it could not be read.
   */
  private int rotation = -1;

  private Playlist playlist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
  /**
   * Set when the refresh spinner should run but the refresh menu item does not exist yet.
   * onCreateOptionsMenu then calls updateRefreshAction, and the flag is saved across recreation.
   */
  private boolean startProgressWhenReady;
  private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
  /**
   * True only for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh
   * item.
   */
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  private AudioService audioService;

  /**
   * Track index taken from the launching intent's CURRENT_ID_KEY extra on a fresh start, or -1. It
   * is played and cleared once the service and playlist are both available.
   */
  private int autoPlayTrack = -1;
  private static final String PLAY_ACTION = "com.mivorio.dev5592.app509392.audio.action.PLAY";
  private static final String PLAYLIST_ID_KEY =
      "com.mivorio.dev5592.app509392.extra.PLAYLIST_ID";
  private static final String PLAYLIST_PREFIX_KEY =
      "com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX";

  private SeekBar seekBar;
  private TextView currentTimeView;
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  /**
   * Each run toggles the elapsed-time view between visible and invisible and flips blinkVisible,
   * so alternate runs show and hide it.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  private String statusText;
  private TextView titleView;
  private Toast toast = null;
  private int playerBarColor = -536870913;
  private int playerTextColor = -536870913;

  /**
   * Replaced in onStart by the value from PodcastPreferences.getPlayMode.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private static final String PLAYER_TYPE_KEY = "com.mivorio.dev5592.app509392.extra.PLAYER_TYPE";

  /**
   * Runs when AudioService binds. It reconciles the service's playlist with this one, starts a
   * cache reconciliation and performs any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries a reference to the service instance, which is read here and cast to
      // AudioService.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      audioBound = true;

      // If the service already holds a non-empty playlist that is the same as this one, the
      // service's instance is adopted so its current index and state carry over, and the adapter
      // is pointed at it. If the service holds nothing or an empty list, it is handed this
      // playlist. If it is playing a different playlist, it is left untouched.
      if (playlist != null && audioService != null) {
        final Playlist streamingList = audioService.getPlaylist();
        if (streamingList != null && streamingList.size() != 0) {
          if (playlist.isSamePlaylist(streamingList)) {
            playlist = streamingList;
            audioService.playerType = 2;
            audioService.setActive(true);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(streamingList);
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        }

        // Cache states depend on what the service is playing, so the reconciliation is redone now
        // that the service is known.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheStatusTask();
        if (cacheSyncTask != null) cacheSyncTask.execute();

        // An explicit track index takes priority over the generic pending request. Both are
        // cleared afterwards so a later reconnect does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      // The goto-current-track entry's visibility depends on audioService, so the menu is rebuilt
      // once it is set.
      supportInvalidateOptionsMenu();
    }

    // Only the bound flag is cleared here; audioService keeps its reference until onDestroy.
    public void onServiceDisconnected(ComponentName name) {
      audioBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    // Runs when AudioCacheService binds. It selects and loads the cache files, gives the adapter
    // the service as its cache source and restarts the reconciliation task.
    public void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;

      // The file must be selected before loadCache; the service answers with a LOADED broadcast
      // that AudioCacheServiceReceiver also handles.
      cacheService.selectFile(AUDIO_FILES_FILENAME);
      cacheService.loadCache(STORAGE_PREFIX + "_cache.dat");

      // Reactivates the audio service only when it is already playing this playlist, so another
      // playlist's session is not touched.
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setActive(true);
      }

      // With a cache source the rows can show download and progress state; onServiceDisconnected
      // and onStop set it back to null.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setCacheSource(cacheService);

      if (cacheSyncTask != null) cacheSyncTask.cancel(true);
      cacheSyncTask = new CacheStatusTask();
      if (cacheSyncTask != null) cacheSyncTask.execute();
    }

    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheFilter = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setCacheSource((CacheSource) null);
    }
  };

  /**
   * Shows the service's position on the seek bar and as elapsed time. It re-posts itself every
   * 1000 ms while the service is playing and stops once playback stops. A position of -1 means no
   * position: the bar is given -1 and the time reads 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService != null && seekBar != null) {
        int pos = audioService.getPosition();
        if (pos != -1) {
          seekBar.setProgress(pos);
          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.format(pos));
          }
        } else {
          seekBar.setProgress(pos);
          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText("0:00");
          }
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000);
        }
      }
    }
  };

  /**
   * Wraps buildPlayIntent in a service PendingIntent. PendingIntents that differ only in extras
   * are treated as the same one, so each caller passes a fresh request code to keep pending
   * intents for different tracks apart.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                               int trackNumber, String uri, int requestCode) {
    Intent intent = buildPlayIntent(context, playlist, trackNumber, uri);
    PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
    return pendingIntent;
  }

  /**
   * Builds the PLAY intent for AudioService: track index, a player type of 2, the playlist id when
   * there is one, and the manager's action prefix. It also carries a second PendingIntent that
   * starts the manager's load of Podcast15749_playlist.json.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int trackNumber,
                                        String uri) {
    Intent intent = new Intent(PLAY_ACTION, null, context, AudioService.class);
    intent.putExtra(EXTRA_TRACK_INDEX, trackNumber);
    intent.putExtra(PLAYER_TYPE_KEY, 2);
    if (playlist != null) intent.putExtra(PLAYLIST_ID_KEY, playlist.id);
    intent.putExtra(PLAYLIST_PREFIX_KEY, Podcast15749_PlaylistManager.getActionPrefix());
    // Despite its parameter name, the download-and-play caller passes the item's title here, and
    // it is stored under the TITLE extra.
    if (uri != null && !uri.isEmpty()) {
      intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", uri);
    }
    Intent playlistInfoIntent = Podcast15749_PlaylistManager.createLoadIntent(context, "Podcast15749_playlist.json");
    // RequestCodes.next gives each nested PendingIntent its own request code, so one built for an
    // earlier track is not reused.
    PendingIntent infoPendingIntent = PendingIntent.getService(context, RequestCodes.next(), playlistInfoIntent, 0);
    intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", infoPendingIntent);
    return intent;
  }

  /**
   * Builds share text in the form "title (album, artist, date) uri" inside the listening_to
   * string. Parts that are empty are skipped along with their comma. For example, title "Ep 1"
   * with only an artist "Host" and a date gives "Ep 1 (Host, <short date>) <uri>". Without a title
   * the text is just the uri, and with neither a title nor a uri it is the listening_to string
   * with an empty argument.
   */
  private String describeItem(AudioItem item) {
    String title = "";
    if (item != null) {
      String s = item.title;
      if (s != null && s.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String date = item.date;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasDate = date != null && date.length() > 0;
        if (hasAlbum || hasArtist || hasDate) {
          s += " (";
          if (hasAlbum) {
            s += album;
            if (hasArtist) s += ", " + artist;
            if (hasDate) {
              // The stored date string is parsed and then formatted with DateUtils as an
              // abbreviated, date-only value for the device locale.
              Date d = DateParser.parse(date);
              s += ", " + DateUtils.formatDateTime(this, d.getTime(),
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasArtist) {
            s += artist;
            if (hasDate) {
              Date d = DateParser.parse(date);
              s += ", " + DateUtils.formatDateTime(this, d.getTime(),
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasDate) {
            Date d = DateParser.parse(date);
            s += DateUtils.formatDateTime(this, d.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          s += ")";
        }
        if (s.length() > 0) s += " ";
        s += item.uri;
        title = s;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          title = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, title);
  }

  /**
   * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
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
   * Handles results from Podcast15749_PlaylistManager. On LOADED and EXPANDED the manager's
   * current playlist replaces this one, with the stored repeat mode. NOT_LOADED falls back to
   * expanding. An ERROR with status ERROR_EXPANDING stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev5592.app509392.Podcast15749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // True when the service exists and either holds no playlist or holds the same one as the
        // current field. It is computed before the field is replaced, because afterwards the
        // comparison would be made against the new playlist.
        boolean playlistWasPlaying = !(audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
        // The repeat mode comes from stored preferences and the shuffle mode from the playlist
        // being replaced. currentShuffleMode reads the playlist field, so it must run before the
        // assignment below.
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist temp = Podcast15749_PlaylistManager.getCurrentPlaylist();
        if (temp != null) {
          playlist = temp;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The service is synced first, then the adapter shows the new list, then the manager is
          // asked to save it.
          attachPlaylistToService(playlist);
          updateAdapter();
          savePlaylist();

          // Re-sends the new instance to the service so a playing session keeps running on the
          // refreshed list.
          if (playlistWasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      } else if ("com.mivorio.dev5592.app509392.Podcast15749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // The playlist could not be loaded, so expand it again.
        refreshPlaylist();
      } else if ("com.mivorio.dev5592.app509392.Podcast15749.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same swap as the LOADED case without saving, because refreshPlaylist asks the manager to
        // save after expanding. The spinner is hidden even when no playlist came back.
        boolean playlistWasPlaying = !(audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist temp = Podcast15749_PlaylistManager.getCurrentPlaylist();
        if (temp != null) {
          playlist = temp;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylistToService(playlist);
          updateAdapter();

          if (playlistWasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
        hideProgress();
      } else if ("com.mivorio.dev5592.app509392.Podcast15749.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.mivorio.dev5592.app509392.Podcast15749.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status travels as an enum name and is turned back with valueOf; a name
        // PlaylistStatus does not define would throw IllegalArgumentException.
        String statusString = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // A change to any cache entry may alter a row's download or progress display, so every row
        // is redrawn.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (playlist != null) playlist.indexOfUri(fromUri);
        }
      } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (playlist != null) {
            // The toast only appears when the deleted uri belongs to a track of this playlist;
            // deletions for other playlists pass silently.
            int index = playlist.indexOfUri(fromUri);
            if (index != -1) {
              Toast.makeText(Podcast15749.this,
                  R.string.downloaded_file_deleted,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
      } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
        // Loads of other cache files are ignored. For this activity's files the reconciliation is
        // restarted against the fresh data, and the rows are redrawn.
        if (filename != null && (filename.equals(AUDIO_FILES_FILENAME) ||
            filename.equals(STORAGE_PREFIX + "_cache.dat"))) {
          if (cacheSyncTask != null) cacheSyncTask.cancel(true);
          cacheSyncTask = new CacheStatusTask();
          if (cacheSyncTask != null) cacheSyncTask.execute();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
      } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
        // A null or empty error message shows nothing.
        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0) {
          Toast.makeText(Podcast15749.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every audio broadcast is dropped unless the service is playing this playlist, so progress
      // and errors from another playlist never reach this screen.
      if (!isPlayingThisPlaylist()) return;

      if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
        int pt = intent.getIntExtra(PLAYER_TYPE_KEY, 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
        // onStop sets seekBar to null, so it is looked up again here. The maximum is refreshed
        // from the service's duration on each update before the broadcast position is applied; a
        // missing position defaults to 0.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
        if (seekBar != null) {
          final int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);

          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.format(seekPosition));
          }
        }
      } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // Going through showStatusText keeps the message in statusText, so it is restored after
          // recreation.
          showStatusText(errorMessage);
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Every receiver in this class is registered with this local manager, so only broadcasts sent
    // inside the app reach them.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast15749_activity_title);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultColor == -1) {
      defaultColor = AppUtils.getAppNameResId(this);
    }
    // The local flag becomes true if a dialog was showing or a lookup was interrupted. Either case
    // makes the playlist load below accept only a fresh file.
    boolean showingTrackInfo = false;
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      showingTrackInfo = this.showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
      // A non-null item means a lookup was running when the state was saved.
      trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      if (trackInfoItem != null) showingTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      if (statusText != null) showStatusText(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }

    // Auto-play extras are read only on a fresh start; after recreation the saved state takes over
    // and no track is started again.
    Intent startingIntent = getIntent();
    if (startingIntent != null && savedInstanceState == null) {
      autoPlayTrack = startingIntent.getIntExtra(CURRENT_ID_KEY, -1);
      boolean fromNotification = startingIntent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
    }
    autoPlayPending = false;
    // When the manager is idle: an expandable playlist is loaded from its saved file with a
    // maximum age of 0 if track info is involved, or 24*60*60*1000 = 86,400,000 ms (one day)
    // otherwise. A non-expandable one is built at once from the resource arrays with a fixed id,
    // manual type, repeat OFF and the episode screen as its detail activity.
    if (!Podcast15749_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15749_track_types,
          R.array.Podcast15749_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(showingTrackInfo || this.showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
      } else {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.id = "Podcast15749/podcast_playlist_11";
        Playlist.PlaylistBuilder tracks = b.addTracks(this,
            R.array.Podcast15749_track_files,
            R.array.Podcast15749_track_titles,
            R.array.Podcast15749_track_descriptions,
            R.array.Podcast15749_track_types);
        tracks.type = Playlist.PlaylistType.MANUAL;
        tracks.shuffleMode = currentShuffleMode();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        tracks.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15749_Episode";
        playlist = tracks.build();
        updateAdapter();
      }
    } else {
      // While the manager is still working, the expandable flag is computed only on a fresh start,
      // since the bundle already restored it otherwise. The spinner starts if an expand is in
      // progress. The playlist itself arrives later through PlaylistManagerReceiver.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15749_track_types,
            R.array.Podcast15749_track_files);
      }
      if (Podcast15749_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, layout);
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
  }

  /**
   * Builds the two dialogs. The track-info view is kept in trackInfoView so onPrepareDialog can
   * fill it and onSaveInstanceState can read its scroll position.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog d = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        d = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen
              // the dialog.
              public void onClick(DialogInterface dialog, int whichButton) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog pd = new ProgressDialog(this);
        d = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling the progress dialog stops the running lookup and removes the dialog, so the
        // next showDialog creates a new one and onPrepareDialog starts a fresh lookup.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      default:
        d = super.onCreateDialog(id);
    }
    return d;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // onPrepareDialog runs on every showDialog. For the info dialog it refreshes the text; for the
    // progress dialog it starts the lookup.
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Each section (artist, album, year, stream stats, description) shows its heading, divider
        // and text only when its field is non-empty; otherwise all three are GONE. An empty title
        // is replaced by the track_has_no_title string.
        if (showingTrackInfo && trackInfoView != null) {
          TextView tv;
          View heading;
          View line;
          tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                trackInfoTitle : getString(R.string.track_has_no_title));
          }
          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the dialog's layout pass; scrolling before
                // layout would have no content height to scroll within.
                scrollView.post(new Runnable() {
                  public void run() {
                    scrollView.scrollTo(0, Podcast15749.this.trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }
        }
        break;
      case DIALOG_GETTING_TRACK_INFO:
        // A live stream asks the stream's server for status, an asset is read through its file
        // descriptor, and any other uri is fetched remotely. A missing item posts an error toast
        // and closes the progress dialog.
        final AudioItem item = trackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            String html = item.uri;
            // If this uri failed the last time, no new request is made and the dialog opens with
            // empty stream info straight away.
            if (isNewBadHtml(html)) {
              trackInfoItem = item;
              StreamInfoTask.DownloadCallback receiver =
                  new StreamInfoTask.DownloadCallback() {
                    public void onDownloaded(ShoutcastInfo info) {
                      // A null result is replaced by the empty info so setTrackInfo takes its
                      // no-stats branch.
                      if (info == null) info = ShoutcastInfo.empty();
                      showTrackInfo(item, info);
                    }

                    public void onError(String html, int code) {
                      // Remembering the failing uri makes the next lookup for the same stream skip
                      // the network.
                      lastBadHtml = html;
                      showTrackInfo(item, ShoutcastInfo.empty());
                    }
                  };
              StreamInfoTask streamTask = new StreamInfoTask(receiver);
              trackInfoTask = streamTask;
              streamTask.execute(html);
            } else {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          } else {
            trackInfoItem = item;
            TrackInfoListener receiver = new TrackInfoListener() {
              public void onTrackInfo(TrackInfo tags) {
                // The item as its file's tags tell it: album, artist and year from the tags, title
                // and description its own (as Podcast15749$16 takes them); null for a file that
                // could not be read.
                AudioItem original = item;
                AudioItem found = tags == null ? null : new AudioItem(original.type, original.uri, original.title, original.description);
                if (found != null) { found.album = tags.album; found.artist = tags.artist; found.date = tags.year; }
                final AudioItem info = found != null ? found : original;
                // Fields the tags left empty fall back to the item's own values. For example, if
                // the tags have no artist and the item's artist is "Host", the dialog shows
                // "Host".
                if (info.album == null || info.album.length() == 0) {
                  info.album = original.album;
                }
                if (info.artist == null || info.artist.length() == 0) {
                  info.artist = original.artist;
                }
                if (info.date == null || info.date.length() == 0) {
                  info.date = original.date;
                }
                // Cleared before posting, so a state save in between does not record a lookup that
                // has already finished.
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  // The dialog changes are posted through the activity's handler, which was
                  // created on the main thread, so they run there whatever thread delivered the
                  // callback.
                  handler.post(new Runnable() {
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      trackInfoTitle = info.title;
                      trackInfoAlbum = info.album;
                      trackInfoArtist = info.artist;
                      trackInfoYear = info.date;
                      // Files have no stream statistics, so that section is blanked and hidden.
                      trackInfoShoutcast = "";
                      trackInfoDescription = info.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
                }
              }

              public void noTrackInfo() {
                // With null info, setTrackInfo shows only the item's title and description.
                showTrackInfo(item, null);
              }

              public void errorGettingTrackInfo() {
                if (handler != null) {
                  handler.post(new Runnable() {
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      String msg = Podcast15749.this.getString(R.string.error_could_not_get_track_info);
                      Toast.makeText(Podcast15749.this, msg, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            };
            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(receiver);
              trackInfoTask = assetTask;
              try {
                String path = item.uri;
                // Asset paths are relative to the playlist folder when one is set; for example,
                // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                  path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                assetTask.execute(afd);
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      String msg = Podcast15749.this.getString(R.string.error_could_not_get_track_info);
                      Toast.makeText(Podcast15749.this, msg, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            } else {
              RemoteInfoTask remoteTask = new RemoteInfoTask(receiver);
              trackInfoTask = remoteTask;
              remoteTask.execute(item.uri);
            }
          }
        } else {
          if (handler != null) {
            handler.post(new Runnable() {
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String msg = Podcast15749.this.getString(R.string.error_could_not_find_current_track_info);
                Toast.makeText(Podcast15749.this, msg, Toast.LENGTH_LONG).show();
              }
            });
          }
        }
        break;
    }
  }

  /**
   * Returns false for null and for the uri that failed last, so those lookups are skipped.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Clears the lookup state at once, then on the main thread swaps the progress dialog for the
   * info dialog with its scroll reset to the top.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the dialog fields for a stream or a plain item. With stream info, the song title is
   * added below the item title after two line separators, and the stats text lists status,
   * current/unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
   * always blanked, so those sections hide.
   */
  private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
    String shoutcast;
    if (info != null && info != ShoutcastInfo.empty()) {
      final String NL = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0 ?
          item.title + NL + NL + info.getSongTitle() : item.title;
      StringBuilder builder = new StringBuilder();
      // A non-zero status reads as online and zero as offline.
      builder.append(getString(info.status != 0 ?
          R.string.metadata_status_online : R.string.metadata_status_offline));
      builder.append(NL);
      builder.append(getString(R.string.metadata_current_listeners,
          info.currentListeners, info.uniqueListeners));
      builder.append(NL);
      builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
      builder.append(NL);
      builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
      builder.append(NL);
      builder.append(getString(R.string.metadata_bitrate, info.bitrate));
      shoutcast = builder.toString();
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Stores the text first so onSaveInstanceState keeps it. The title view is looked up lazily
   * because onStop and playTrackAt set it to null.
   */
  private void showStatusText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the banner again into the same container used in onCreate.
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, layout);
  }

  @Override
  public void onDestroy() {
    // The lookup is cancelled so its callbacks do not post dialogs to a destroyed activity;
    // audioService is dropped for the same reason.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    // The share item is always forced into the toolbar with its icon when shown. The refresh item
    // is kept only for expandable playlists, and its reference is stored so updateRefreshAction
    // and hideProgress can expand and collapse it.
    if (shareMenuShown) {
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
      // If a refresh began before the menu existed, the spinner starts now that the item is
      // available.
      if (startProgressWhenReady) {
        updateRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The goto-current-track item is visible only when the service is playing this playlist and
    // the playlist has a current index.
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      boolean visible = false;
      if (playlist != null && audioService != null) {
        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        final int i = playlist.getCurrentIndex();
        visible = isPlaying && i != -1;
      }
      item.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    switch (itemId) {
      // Opens the episode screen at the current index, with CLEAR_TOP so an episode screen already
      // on the stack is reused. The playlist is placed in the manager's static slot first, for the
      // episode screen to pick up. If nothing is current, a toast is shown instead, and the
      // selection still counts as handled.
      case R.id.goto_current_track:
        handled = false;
        if (playlist != null && audioService != null) {
          final boolean spinning =
              playlist.isSamePlaylist(audioService.getPlaylist());
          int i = playlist.getCurrentIndex();
          if (spinning && i != -1) {
            Intent intent = new Intent(this, Podcast15749_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(TRACK_INDEX_KEY, i);
            Podcast15749_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(intent);
            handled = true;
          }
        }
        if (!handled) {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          handled = true;
        }
        break;
      // Each repeat choice goes through setRepeatMode with no toast, so it reaches the service and
      // preferences as well as the playlist.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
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
      case R.id.preferences:
        handled = true;
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        break;
      case R.id.stop:
        if (audioService != null) {
          // Stop is sent as a started-service intent to the service's own class rather than as a
          // direct call.
          Intent service =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(service);
        }
        handled = true;
        break;
      case R.id.refresh:
        // Saves the list position before the expand replaces the playlist, then starts the expand
        // and logs the refresh.
        handled = true;
        savePlaylistState();
        refreshPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast", "Refresh", "Podcast15749");
        break;
      case R.id.share:
        // The share text is chosen in priority order: the service's now-playing text (unless it is
        // the no_track string) plus the current item's uri; otherwise this playlist's current item
        // run through describeItem; otherwise the app name.
        handled = true;
        String s = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            s += getString(R.string.listening_to, title);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null) {
            if (s.length() > 0) s += " ";
            s += item2.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem item2 = playlist.getCurrentItem();
          s = describeItem(item2);
        }
        if (s.length() == 0) {
          s = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
        }
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, s);
        startActivity(sendIntent);
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onClick(View v) {
    int id;
    if (v == null) return;
    switch (id = v.getId()) {
      case R.id.play:
        // Hands this playlist to the service before sending PLAY with its current index, or 0 when
        // there is no playlist, so the service plays from this list.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent serviceIntent =
              new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          serviceIntent.putExtra(EXTRA_TRACK_INDEX,
              playlist == null ? 0 : playlist.getCurrentIndex());
          serviceIntent.putExtra(PLAYER_TYPE_KEY, 2);
          startService(serviceIntent);
          analyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Podcast", "Play", "Podcast15749");
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent service =
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(service);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent service =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(service);
        }
        break;
      case R.id.prev:
        // While the service plays this playlist, previous and next go to the service. Otherwise
        // only the playlist's own index moves and the rows are redrawn, without starting playback.
        if (isPlayingThisPlaylist()) {
          Intent service =
              new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(service);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
          }
        }
        break;
      case R.id.next:
        if (isPlayingThisPlaylist()) {
          Intent service =
              new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(service);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
          }
        }
        break;
      case R.id.indicator_shuffle:
        // Starts from the playlist's mode or, failing that, currentShuffleMode. SEQUENTIAL becomes
        // SHUFFLE and any other mode becomes SEQUENTIAL. The new mode is set only on the playlist.
        Playlist.ShuffleMode shuffleMode = playlist != null && playlist.shuffleMode != null
            ? playlist.shuffleMode : currentShuffleMode();
        String msg;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          msg = getString(R.string.audio_shuffle_is_on);
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          msg = getString(R.string.audio_shuffle_is_off);
        }
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        break;
      case R.id.indicator_repeat:
        // A missing repeat mode counts as OFF, and taps cycle OFF to ONE_TRACK to ALL_TRACKS and
        // back to OFF, each step with its own toast.
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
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
        break;
      default:
        break;
    }
  }

  /**
   * Applies the mode to the service and playlist when present and stores its enum name in
   * PREFS_CATEGORY, which is where the playlist receiver's stored repeat mode is read back from.
   * commit writes synchronously. One Toast instance is reused, so quick taps replace its text
   * rather than stacking toasts. A null or empty message shows nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getSharedPreferences(PREFS_CATEGORY, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(PREFS_REPEAT_MODE, repeatMode.name());
        prefsEditor.commit();
      }
    }
    if (toastMsg != null && toastMsg.length() > 0) {
      if (toastMsg != null && toastMsg.length() > 0) {
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
          toast.setText(toastMsg);
          toast.show();
        }
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The list position and playback state are written on every pause, so a restore after the
    // process is killed still finds them.
    savePlaylistState();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set while the activity is being kept across a configuration change; onPause clears it again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // On return to an expandable playlist the manager's stored status decides the next step:
    // EXPANDED starts another expand, SAVED reloads the file with a one-day maximum age, and any
    // other status does nothing.
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Podcast15749_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayMode(this);
    // audioBindRequested blocks a second bind while the first connection is still pending; onStop
    // clears both flags after unbinding.
    if (!audioBound && !audioBindRequested) {
      audioBindRequested = true;
      Intent startServiceIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this,
          AudioService.class);
      startServiceIntent.putExtra(PLAYER_TYPE_KEY, 2);
      bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      // The cache service is started as well as bound, so it keeps running after onStop unbinds;
      // BIND_IMPORTANT raises its priority while bound.
      Intent startServiceIntent =
          new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START",
              null, this.getApplicationContext(), AudioCacheService.class);
      startService(startServiceIntent);
      bindService(startServiceIntent, cacheConnection,
          Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else {
      // The cache service is already bound; reload its default cache files.
      if (cacheBound && cacheService != null) {
        cacheService.selectFile(AUDIO_FILES_FILENAME);
        cacheService.loadCache(STORAGE_PREFIX + "_cache.dat");
      }
    }

    // Each receiver is created and registered only when its field is null. onStop unregisters it
    // and sets the field back to null, so registrations stay paired one to one.
    if (cacheReceiver == null) {
      IntentFilter cacheFilter =
          new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
      }
    }

    if (audioReceiver == null) {
      IntentFilter audioFilter =
          new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter =
          new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter playlistFilter =
          new IntentFilter("com.mivorio.dev5592.app509392.Podcast15749.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev5592.app509392.Podcast15749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev5592.app509392.Podcast15749.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev5592.app509392.Podcast15749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev5592.app509392.Podcast15749.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist is saved on stop unless the manager is already saving.
    if (playlistExpandable && !Podcast15749_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (audioBound) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
    }

    // The adapter drops its cache source before the service reference is released, so rows never
    // read from an unbound service.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) adapter.setCacheSource((CacheSource) null);

    // The save request is made before unbinding, while cacheService still holds the bound
    // instance.
    AudioCacheService.requestSaveCache(this, cacheService);
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      cacheService = null;
    }

    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Views are set to null so the next update looks them up again in the current layout.
    titleView = null;
    seekBar = null;
    hideProgress();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // An interrupted lookup is saved as its item so a recreated activity can tell one was running.
    if (trackInfoItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
    }
    outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    // The description's scroll offset is read from the live dialog view, since the field only
    // changes here and in the dialog code.
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT_KEY, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return CATEGORY;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast15749_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // The static checker decides from this activity and the "material" argument whether the parent
    // screen can be reached.
    return parentChecker.isReachable(this, "material");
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  private int toolbarColor;
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
    // -1 means the swatch had no background colour, and the previous toolbarColor is kept.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored. The playlist goes into the manager's static slot before the
    // interstitial, and the episode screen starts once the ad's ActivityLauncher runs.
    if (position < 0) return;

    Intent intent = new Intent(this, Podcast15749_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra(TRACK_INDEX_KEY, position);
    Podcast15749_PlaylistManager.setCurrentPlaylist(playlist);

    AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
  }

  /**
   * Builds the long-press menu for one row. The row position is stored as each entry's item id,
   * and the group id selects the action. Only share and track info are offered when the cache
   * service is not bound.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (cacheService != null) {
        // Covers remote, non-local tracks not yet stored in the cache. Download entries appear
        // unless the track is queued, downloading, downloaded or playing, and "download and play"
        // is left out while the track is streaming.
        if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isStored(item.uri)) {
          if (cacheMenuEnabled) {
            CacheItem.CacheState state = cacheService.getStatus(item.uri);
            boolean mayDownload = state != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
            if (mayDownload) {
              if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
          }
          // Cancel appears only while the download is in progress.
          if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
            menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
          }
          CacheItem.CacheState streamState = cacheService.getStatus(item.uri);
          // Stream appears unless the track is already streaming, downloading, downloaded or
          // playing.
          boolean mayStream = streamState != CacheItem.CacheState.STREAMING
              && streamState != CacheItem.CacheState.DOWNLOADING
              && streamState != CacheItem.CacheState.DOWNLOADED
              && streamState != CacheItem.CacheState.PLAYING;
          if (mayStream) {
            menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
          }

          // A row counts as currently playing only when the service holds this playlist and the
          // row is its current index.
          boolean itemIsCurrentlyPlaying = audioService != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (itemIsCurrentlyPlaying && audioService.isPlaying()) {
            menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
          }
          if (itemIsCurrentlyPlaying && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(MENU_GROUP_REWIND, position, 0,
                  R.string.audio_context_menu_rewind);
            }
          } else if (cacheService.getProgress(item.uri) > 0) {
            menu.add(MENU_GROUP_REWIND, position, 0,
                R.string.audio_context_menu_rewind);
          }
        } else {
          // Local or stored tracks use the playlist's own state, which attachPlaylistToService
          // copies from the service. Play appears unless the row is already playing; pause appears
          // while playing or preparing; stop appears unless stopped.
          boolean itemIsCurrentlyPlaying = audioService != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          AudioService.PlaybackState s = playlist.state;

          if (!itemIsCurrentlyPlaying || s != AudioService.PlaybackState.Playing) {
            menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
          }
          if (itemIsCurrentlyPlaying) {
            if (s == AudioService.PlaybackState.Playing ||
                s == AudioService.PlaybackState.Preparing) {
              menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            if (s != AudioService.PlaybackState.Stopped) {
              menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(MENU_GROUP_REWIND, position, 0,
                  R.string.audio_context_menu_rewind);
            }
          } else if (cacheService.getProgress(item.uri) > 0) {
            menu.add(MENU_GROUP_REWIND, position, 0,
                R.string.audio_context_menu_rewind);
          }
          // Delete is offered only when the cache reports a stored file for the track.
          if (item != null && cacheService.isStored(item.uri)) {
            menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      if (shareEnabled) {
        menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
      // Track info is offered on every valid row, even when the cache service is not bound.
      menu.add(MENU_GROUP_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    boolean logPlay = false;
    final int position = menuItem.getItemId();
    // An item id of -1 does not come from these row menus, so it goes to the superclass.
    if (position == -1) return super.onContextItemSelected(menuItem);
    Intent intent = null;
    switch (menuItem.getGroupId()) {
      // Setting a sound needs two grants in order: write-settings first (via the system screen),
      // then storage permission. Each branch runs only when its feature flag is on.
      case MENU_GROUP_RINGTONE:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            handleStoragePermission(MENU_GROUP_RINGTONE, position);
          } else {
            requestWriteSettings(MENU_GROUP_RINGTONE, position);
          }
        }
        break;
      case MENU_GROUP_NOTIFICATION:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            handleStoragePermission(MENU_GROUP_NOTIFICATION, position);
          } else {
            requestWriteSettings(MENU_GROUP_NOTIFICATION, position);
          }
        }
        break;
      case MENU_GROUP_ALARM:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            handleStoragePermission(MENU_GROUP_ALARM, position);
          } else {
            requestWriteSettings(MENU_GROUP_ALARM, position);
          }
        }
        break;
      case MENU_GROUP_SHARE:
        if (shareEnabled) {
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              String s = describeItem(item);
              // describeItem always wraps its text in the listening_to string, so this fallback to
              // the app name applies only if that yields an empty result.
              if (s.length() == 0) {
                s = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, s);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case MENU_GROUP_TRACKINFO:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            trackInfoItem = item;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      case MENU_GROUP_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          // Live streams and local items cannot be downloaded. The pending play intent is handed
          // to the cache, which uses it when the download is finished. Without a bound cache
          // service the same request is sent as a DOWNLOAD intent with the autoplay extras.
          if (item != null && item.isRemote() && !item.type.isLiveStream()) {
            final int requestCode = RequestCodes.next();
            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist,
                position, item.title, requestCode);
            if (pendingIntent != null) {
              if (cacheService != null) {
                cacheService.downloadFile(item.uri, false, true, pendingIntent);
              } else {
                Intent downloadIntent =
                    new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT",
                    pendingIntent);
                startService(downloadIntent);
              }
              logPlay = true;
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case MENU_GROUP_DOWNLOAD:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null && item.isRemote() && !item.type.isLiveStream()) {
            // Without a bound cache service the download goes through a started-service intent
            // with autoplay off; with one, startDownload is called directly.
            if (cacheService == null) {
              Intent downloadIntent =
                  new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                      this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              cacheService.startDownload(item.uri, false);
            }
          }
        }
        break;
      case MENU_GROUP_CANCEL_DOWNLOAD:
        if (playlist != null && cacheService != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) cacheService.cancelDownload(item.uri);
        }
        break;
      case MENU_GROUP_STREAM:
      // Stream and play share one path; playTrackAt lets the service fetch the uri and resumes
      // from any stored progress.
      case MENU_GROUP_PLAY:
        playTrackAt(position);
        logPlay = true;
        break;
      case MENU_GROUP_PAUSE:
        // Pause and stop act only on the row the service is currently playing from this playlist;
        // other rows are ignored.
        if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 2;
          audioService.setActive(true);
          Intent newIntent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(newIntent);
        }
        break;
      case MENU_GROUP_STOP:
        if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 2;
          audioService.setActive(true);
          Intent newIntent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(newIntent);
        }
        break;
      case MENU_GROUP_REWIND:
        if (audioService != null && playlist != null) {
          boolean rewound = false;
          // For the track that is playing, the service seeks to 0 and the stored progress is
          // reset. For other rows only the stored progress is reset, which needs the cache
          // service. Rows are redrawn only when something was reset.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 2;
            audioService.setActive(true);
            audioService.seekTo(0);
            if (cacheService != null) cacheService.setProgress(playlist.getUri(position), 0);
            rewound = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(position), 0);
            rewound = true;
          }
          if (rewound) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        break;
      case MENU_GROUP_DELETE:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            // With a bound cache service the file is deleted directly; otherwise a DELETE intent
            // is sent. Either way the DELETED broadcast later shows the toast.
            if (cacheService == null) {
              Intent deleteIntent =
                  new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
                      this.getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", item.uri);
              startService(deleteIntent);
            } else {
              cacheService.deleteFile(item.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }

    // The analytics event is logged once, only for actions that start playback. Every group
    // handled in the switch returns true.
    if (logPlay) {
      analyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast", "Play", "Podcast15749");
    }
    return true;
  }

  private static String analyticsEventName() {
    return CATEGORY.toLowerCase() + "_event";
  }

  /**
   * Sets the playlist index before anything else so the service sees it. The item comes from the
   * adapter, so with no adapter or no bound service nothing plays. A remembered cache progress of
   * 0 or more is passed as the seek position. If the service is not bound, the play intent is also
   * used to bind it.
   */
  private void playTrackAt(int position) {
    if (playlist != null) playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) item = (AudioItem) adapter.getItem(position);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast15749.this, audioService.getClass());
      playIntent.putExtra(EXTRA_TRACK_INDEX, position);
      if (cacheService != null) {
        int seekTo = cacheService.getProgress(item.uri);
        if (seekTo >= 0) {
          playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
        }
      }
      startService(playIntent);
      // Set to null so the next status message looks the title view up again.
      titleView = null;
      if (!audioBound) {
        audioBindRequested = true;
        bindService(playIntent, audioConnection,
            Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Records the request, then checks storage permission. The ringtone type doubles as the request
   * code, so onRequestPermissionsResult knows which sound to set. If a rationale is needed, a
   * dialog asks first, and OK sends the request. Once permission is held, the menu group maps to
   * the RingtoneManager type and the sound is set.
   */
  private void handleStoragePermission(final int ringtoneType, final int forPosition) {
    pendingPermissionType = ringtoneType;
    pendingPermissionTrack = forPosition;
    if (ContextCompat.checkSelfPermission(
            Podcast15749.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          Podcast15749.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Podcast15749.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;
              default:
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        };
        showPermissionDialog(getString(R.string.file_save_permission_request),
            listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(Podcast15749.this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            ringtoneType);
      }
      return;
    }
    int type = RingtoneManager.TYPE_RINGTONE;
    switch (ringtoneType) {
      case MENU_GROUP_RINGTONE:
        type = RingtoneManager.TYPE_RINGTONE;
        setAsSound(forPosition, type);
        break;
      case MENU_GROUP_NOTIFICATION:
        type = RingtoneManager.TYPE_NOTIFICATION;
        setAsSound(forPosition, type);
        break;
      case MENU_GROUP_ALARM:
        type = RingtoneManager.TYPE_ALARM;
        setAsSound(forPosition, type);
        break;
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Records the request and offers to open the system write-settings screen for this package.
   * onActivityResult continues from there when the user comes back.
   */
  private void requestWriteSettings(final int type, int position) {
    pendingPermissionType = type;
    pendingPermissionTrack = position;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
            break;
          default:
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    };
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        listener, cancelListener);
  }

  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Uses the position stored before the request, because the permission result carries only the
   * request code. The pending values are reset whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    switch (requestCode) {
      case MENU_GROUP_RINGTONE: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case MENU_GROUP_NOTIFICATION: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case MENU_GROUP_ALARM: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  private boolean canWriteSettings() {
    // Before Android M, writing system settings needs no runtime grant, so it counts as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony manager is treated as a phone; only PHONE_TYPE_NONE counts as having no
    // telephony.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  @Override
  public void onActivityResult(int requestCode, final int resultCode,
      final Intent data) {
    // Back from the settings screen, the grant is checked again. The storage step runs only if
    // both pending values survived; if the grant is still missing, the request is dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
          handleStoragePermission(pendingPermissionType, pendingPermissionTrack);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Maps the three RingtoneManager types to display names; any other value throws
   * IllegalArgumentException, and every caller passes one of the three.
   */
  private String soundTypeName(int type) {
    int resourceId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return getString(resourceId);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Checks run in order: external storage mounted, playlist present, index valid, not a live
   * stream, and telephony available when setting a ringtone. Each failure shows its own toast. On
   * success SetRingtoneService gets the item, playlist folder and type.
   */
  private void setAsSound(int position, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                Toast.LENGTH_LONG).show();
          } else {
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            } else {
              Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
              ringtoneIntent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", item);
              ringtoneIntent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              ringtoneIntent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", type);
              startService(ringtoneIntent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  private void updateAdapter() {
    if (recyclerView == null) return;
    // The adapter is created once and reused afterwards with the new playlist; the cache source is
    // passed on only when bound, so a null does not replace an existing one.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast15749));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (cacheService != null) {
          adapter.setCacheSource(cacheService);
        }
      }
    }
    restoreScrollPosition();
    // Auto-play runs only when the service is stopped, or paused on a different playlist, so a
    // session already running here is not restarted. autoPlayTrack is cleared whether or not it
    // played. With neither request set the method returns early; otherwise autoPlayPending is
    // cleared.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playlistIsStreaming = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistIsStreaming)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean playlistIsStreaming = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistIsStreaming)) {
          playTrackAt(0);
        }
      } else {
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Moves the service onto the loaded playlist without losing its place. If the service holds a
   * list that neither matches the current field nor is the same as the loaded one, nothing
   * changes. Otherwise the service's current index is kept when it still points at the service's
   * current item, and if not, the item is found in the loaded list by identity or by uri. The
   * service state is then copied over before the handoff.
   */
  private void attachPlaylistToService(Playlist loaded) {
    if (audioService != null && loaded != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.isDebugEnabled();
        if (!current.matches(playlist)) {
          if (!current.isSamePlaylist(loaded)) {
            return;
          }
          int index = current.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = loaded.indexOf(item);
              // The uri match catches an item that is equal in content but is a different object
              // after reloading.
              if (index == -1) {
                index = loaded.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        loaded.state = audioService.getState();
      }
      // Without a playlist on the service the loaded one is handed over directly, with no index or
      // state copied.
      audioService.setPlaylist(loaded);
      audioService.playerType = 2;
    }
  }

  private boolean isPlayingThisPlaylist() {
    boolean playlistIsPlaying = false;
    if (audioService != null && playlist != null) {
      playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return playlistIsPlaying;
  }

  private boolean isCacheFilePresent(String fileName) {
    AudioCacheService service = cacheService;
    // No bound service, a null or an empty name all mean not present; otherwise the service's path
    // for the name is checked on disk.
    return service != null && fileName != null && fileName.length() > 0
        && new File(service.getFilePath(fileName)).exists();
  }

  /**
   * Asks the manager to expand the playlist from the resource arrays and save it to
   * Podcast15749_playlist.json afterwards. An empty playlist with the same id and modes is placed
   * in the manager's static slot first. The spinner starts now, and PLAYLIST_EXPANDED or an ERROR
   * broadcast stops it.
   */
  private void refreshPlaylist() {
    Intent action = new Intent("com.mivorio.dev5592.app509392.Podcast15749.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Podcast15749_PlaylistManager.class);
    Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
    b.id = "Podcast15749/podcast_playlist_11";
    b.type = Playlist.PlaylistType.MANUAL;
    b.shuffleMode = currentShuffleMode();
    b.repeatMode = Playlist.RepeatMode.OFF;
    b.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15749_Episode";
    Playlist values = b.build();
    Podcast15749_PlaylistManager.setCurrentPlaylist(values);
    action.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast15749_track_files);
    action.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast15749_track_titles);
    action.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast15749_track_descriptions);
    action.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast15749_track_types);
    action.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15749_playlist.json");
    action.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(action);
    updateRefreshAction();
  }


  private void savePlaylist() {
    Intent serviceIntent = new Intent("com.mivorio.dev5592.app509392.Podcast15749.PlaylistManager.action.SAVE", null,
        this, Podcast15749_PlaylistManager.class);
    serviceIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15749_playlist.json");
    // The manager saves whatever sits in its static slot, so the current playlist is placed there
    // before the SAVE intent is sent.
    Podcast15749_PlaylistManager.setCurrentPlaylist(playlist);
    startService(serviceIntent);
  }

  private static final String LIST_INDEX_KEY = "listIndex";
  private static final String STATUS_TEXT_KEY = "StatusText";
  private void savePlaylistState() {
    if (layoutManager != null) {
      // Stores the first fully visible row, using 0 when none is fully visible, together with the
      // playlist's state name and current index. getPreferences keeps them private to this
      // activity.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) index = 0;

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(LIST_INDEX_KEY, index);
          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // Scrolls to the stored row, or to the top when none was saved.
      int index = prefs.getInt(LIST_INDEX_KEY, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * The manager rejects a saved file older than this many milliseconds; callers pass 0 or
   * 86,400,000 (one day).
   */
  private void loadPlaylist(long maxDeadTimeAllowed) {
    Intent action = new Intent("com.mivorio.dev5592.app509392.Podcast15749.PlaylistManager.action.LOAD", null, this,
        Podcast15749_PlaylistManager.class);
    action.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15749_playlist.json");
    action.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDeadTimeAllowed);
    startService(action);
  }

  /**
   * Spins the refresh item when the menu exists; otherwise it records the request for
   * onCreateOptionsMenu.
   */
  private void updateRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * The flag is cleared even without a menu item, so a later menu creation does not restart the
   * spinner.
   */
  private void hideProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Reconciles cache entries with the files on disk and with what the service is playing, off the
   * main thread. It reports whether anything changed so the rows are redrawn only then.
   */
  final class CacheStatusTask extends AsyncTask<Void,Void,Boolean> {
    public CacheStatusTask() {
      super();
    }

    protected Boolean doInBackground(Void... voids) {
      boolean changedSomething = false;
      // The fields are copied into locals so onStop setting cacheService to null cannot change the
      // service in the middle of a run.
      final AudioCacheService cacheService = Podcast15749.this.cacheService;
      final AudioService audioService = Podcast15749.this.audioService;
      if (playlist != null && cacheService != null) {
        // When storage is unavailable, file checks are treated as failures. For example, a
        // persistent entry then loses its persistent flag even if the file still exists.
        boolean checkFiles = StorageUtils.isStorageAvailable();
        boolean doAutoDownloads = StorageUtils.isAutoDownloadEnabled();
        if (audioService != null) {
          boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          AudioItem playingItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          final int length = playlist.size();
          // The loop checks isCancelled on each item, so a cancel stops it between tracks.
          for (int i = 0; i < length && !isCancelled(); ++i) {
            final AudioItem item = playlist.getItem(i);
            if (item == null) continue;
            final String url = item.uri;
            boolean isPlayingThisTrack = item.isSameAs(playingItem);
            if (cacheService.isCached(url)) {
              final CacheItem cacheItem = cacheService.getCacheItem(url);
              // A persistent entry whose file is gone loses its persistent flag. A downloaded,
              // non-persistent entry becomes persistent if its file exists, and goes back to NONE
              // if not.
              if (cacheItem.persistent) {
                if (!(checkFiles && isCacheFilePresent(cacheItem.fileName))) {
                  cacheService.setPersistent(url, false);
                  changedSomething = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (checkFiles && isCacheFilePresent(cacheItem.fileName)) {
                  cacheService.setPersistent(url, true);
                } else {
                  cacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                changedSomething = true;
              }

              CacheItem.CacheState state = cacheItem.state;
              // Queued remote, non-live tracks start downloading only when auto-download is
              // enabled.
              if (doAutoDownloads && state == CacheItem.CacheState.QUEUED) {
                if (item.isRemote() && !item.type.isLiveStream()) {
                  cacheService.startDownload(item.uri, false);
                }
              } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  && (!isPlayingThisPlaylist || !isPlayingThisTrack)) {
                cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                changedSomething = true;
              }
            }
            // Mark the current track with the service's playback state.
            if (isPlayingThisPlaylist && isPlayingThisTrack) {
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                } else {
                  cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                }
                changedSomething = true;
              } else if (audioService.isPaused()) {
                cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                changedSomething = true;
              }
            }
          }
        } else {
          final int length = playlist.size();
          for (int i = 0; i < length && !isCancelled(); ++i) {
            final AudioItem item = playlist.getItem(i);
            if (item == null) continue;
            final String url = item.uri;
            if (cacheService.isCached(url)) {
              final CacheItem cacheItem = cacheService.getCacheItem(url);
              if (cacheItem.persistent) {
                if (checkFiles && isCacheFilePresent(cacheItem.fileName)) {
                  continue;
                }
                cacheService.setPersistent(url, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (checkFiles && isCacheFilePresent(cacheItem.fileName)) {
                  cacheService.setPersistent(url, true);
                } else {
                  cacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
              }
              changedSomething = true;
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService service = cacheService;
      }
      return changedSomething;
    }

    protected void onCancelled() {
    }

    protected void onPostExecute(Boolean changedSomething) {
      // Rows are redrawn only when the task finished uncancelled, changed something, and the list
      // still exists.
      if (!isCancelled() && changedSomething && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Prefers the playlist's mode, then the service's, and otherwise SEQUENTIAL; a playlist whose
   * mode is null yields null.
   */
  private Playlist.ShuffleMode currentShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) shuffleMode = playlist.shuffleMode;
      else if (audioService != null) shuffleMode = audioService.getShuffleMode();
      else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }
}
