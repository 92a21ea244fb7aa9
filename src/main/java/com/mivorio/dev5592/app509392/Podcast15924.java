/*
 * Shows a podcast's episode list and drives playback through two bound services, AudioService for
 * playing and AudioCacheService for downloads, while a playlist manager service loads, expands and
 * saves the playlist file. onCreate either builds the playlist from resource arrays or asks the
 * manager for a stored copy, which PlaylistManagerReceiver then installs, syncs with the audio
 * service and shows. onStart binds both services and registers four local broadcast receivers, and
 * onStop undoes this and asks for the playlist and cache to be saved. Context menu entries carry
 * an action in their group id and a track index in their item id.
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
import android.media.MediaMetadataRetriever;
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

public class Podcast15924 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Gates the download and download-and-play entries that onCreateItemContextMenu offers for
   * remote, unstored tracks. Being static, one value is shared by every instance of this screen.
   */
  private static boolean downloadActionsEnabled = true;
  /**
   * Shared by all instances; isParentReachable hands it this activity and the string "material"
   * and returns its answer.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Last text passed to setStatusText, such as an error message from the audio service. It is
   * saved under StatusText and pushed back into the title view when onCreate restores a bundle.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * cacheStarted is set as soon as onStart asks to start and bind the cache service, before the
   * connection arrives, so a second onStart in between does not start or bind again. onStop clears
   * both flags together, but only once cacheBound is true.
   */
  private boolean cacheBound;
  private boolean cacheStarted;
  private AudioCacheService cacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Only the newest reconciliation pass is kept here, so onStop can cancel it.
   */
  private CacheStatusTask cacheStatusTask;
  private View trackInfoView;
  /**
   * Scroll offset of the description in the track info dialog. onSaveInstanceState reads it from
   * the view only while the dialog is showing, onPrepareDialog scrolls back to it, and every fresh
   * info display resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * These strings back the sections of track info dialog 2. fillTrackInfo and the metadata
   * callback write them, and onPrepareDialog hides any section whose string is null or empty. All
   * are saved and restored across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while progress dialog 3 is up; it is cleared as soon as a
   * result or failure is handled. It is saved as GettingTrackInfo, and when onCreate restores it
   * the stored playlist is requested with a max age of 0.
   */
  AudioItem trackInfoItem;
  /**
   * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
   * it with interruption.
   */
  TrackInfoTask infoTask;
  /**
   * Holds the string the stream info error callback reported. volatile makes a write from another
   * thread visible to the main thread. A live stream whose uri equals it is not fetched again; the
   * dialog opens with empty stream info instead.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a playlist the manager must expand. It decides whether
   * onCreate builds the list inline or loads it through the manager, whether onRestart reloads or
   * re-expands, and whether onStop saves the playlist.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played as soon as both the playlist and the audio service are present.
   * onCreate sets it false; the service connection and setupList clear it after acting.
   */
  private boolean autoPlayPending;
  private boolean configRetained;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records that refresh progress was asked for while no refresh menu item existed yet.
   * onCreateOptionsMenu replays it once the item is found, and it is saved so a recreated screen
   * keeps showing progress.
   */
  private boolean refreshing;
  private boolean refreshAvailable;
  /**
   * True while track info dialog 2 should be shown; its OK button and cancel listener clear it,
   * and onPrepareDialog fills the dialog only while it is set.
   */
  boolean trackInfoShowing;
  /**
   * The playlist on screen. It is replaced wholesale by playlist manager broadcasts, and by the
   * audio service's own instance when the service connects already holding the same playlist.
   */
  private Playlist playlist;
  private CacheSource selectedItem;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  private int toolbarSwatchColor;
  /**
   * -1 means not yet set; onCreate fills it from AppUtils.getAppNameResId, and share actions pass
   * it to AppUtils.getAppName for their fallback text.
   */
  int toolbarColor = -1;
  /**
   * Together with pendingTrackIndex this holds a ringtone request (type 1, 2 or 3 and a track
   * index) while a permission dialog, the system write-settings screen or a runtime permission
   * result is outstanding. -1 means nothing is pending, and every path that finishes or drops the
   * request sets both back to -1.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * Created on first use by setRepeatMode and reused, so each new repeat message is shown through
   * the same toast.
   */
  private Toast toast = null;
  private int sentinelA = -536870913;
  private int sentinelB = -536870913;
  /**
   * audioBound is set by the connection callback; audioBinding marks a bind request still in
   * flight so onStart does not bind twice. onStop clears both after unbinding.
   */
  private boolean audioBound = false;
  private boolean audioBinding = false;
  /**
   * Context menu groups 1, 2 and 3 in onContextItemSelected act only when the matching one of
   * these three flags is true.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  /**
   * shareEnabled controls the share entry of the item context menu and its handler;
   * showShareAction decides whether the toolbar share item is kept or removed.
   */
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so it posts to the thread that built it; showTrackInfo and the info
   * fetch paths use it to move dialog work onto that thread.
   */
  private final Handler uiHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the AutoPlayTrack intent extra, -1 when absent. Whichever of setupList and
   * the audio connection first sees both playlist and service consumes it once and resets it to
   * -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Runs when AudioService binds. It reconciles the service's playlist with this screen's, starts
   * the cache reconciliation pass, and handles a pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      // The binder exposes the service through serviceReference; the null check below covers a
      // reference that yields null.
      Podcast15924.this.audioService = (AudioService)((ServiceBinder)paramIBinder).serviceReference.get();
      Podcast15924.this.audioBound = true;
      isDebugEnabled();
      // With no playlist loaded yet nothing is synced here; PlaylistManagerReceiver does it later
      // through syncWithServicePlaylist.
      if ((Podcast15924.this.playlist != null) && (Podcast15924.this.audioService != null))
      {
        Playlist localPlaylist = Podcast15924.this.audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          // Same playlist: the screen adopts the service's instance, so both share one object and
          // its current index and state. A different non-empty playlist is left playing untouched.
          if (Podcast15924.this.playlist.isSamePlaylist(localPlaylist))
          {
            Podcast15924.this.playlist = localPlaylist;
            Podcast15924.this.audioService.playerType = 2;
            Podcast15924.this.audioService.setActive(isCacheEnabled());
            isCacheEnabled();
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Podcast15924.this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null)
              localPlaylistAdapter.setPlaylist(localPlaylist);
          }
        }
        else
        {
          // The service holds no playlist or an empty one, so it is given this screen's playlist.
          Podcast15924.this.audioService.setPlaylist(Podcast15924.this.playlist);
          Podcast15924.this.audioService.playerType = 2;
          Podcast15924.this.audioService.setActive(isCacheEnabled());
        }
        isCacheEnabled();
        Podcast15924.this.startCacheStatusTask();
        // The requested track plays only if the service is stopped, or paused on a different
        // playlist; a track already playing, or paused on this playlist, is not interrupted.
        // Example: AutoPlayTrack is 3 and the service is paused on this playlist, so nothing plays
        // and autoPlayTrack becomes -1.
        if (Podcast15924.this.autoPlayTrack >= 0)
        {
          if ((Podcast15924.this.audioService.isStopped()) || ((Podcast15924.this.audioService.isPaused()) && (!Podcast15924.this.playlist.isSamePlaylist(Podcast15924.this.audioService.getPlaylist()))))
            Podcast15924.this.playTrack(Podcast15924.this.autoPlayTrack);
          Podcast15924.this.autoPlayTrack = -1;
          Podcast15924.this.autoPlayPending = false;
        }
        else if (Podcast15924.this.autoPlayPending)
        {
          Podcast15924.this.playTrack(0);
          Podcast15924.this.autoPlayPending = false;
        }
      }
      // onPrepareOptionsMenu shows goto_current_track only when the service is known, so the menu
      // is rebuilt now that it is.
      Podcast15924.this.supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      // Only the flag changes; audioService keeps its last reference.
      Podcast15924.this.audioBound = false;
    }
  };

  /**
   * Runs when AudioCacheService binds: it selects and loads the cache files, activates the audio
   * service if it plays this playlist, and gives the adapter the cache source.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      Podcast15924.this.cacheService = (AudioCacheService)((ServiceBinder)paramIBinder).serviceReference.get();
      Podcast15924.this.cacheBound = true;
      // onStart issues the same two calls when the service is already bound. The LOADED broadcast
      // for either file name restarts the reconciliation pass.
      Podcast15924.this.cacheService.selectFile("audio_cache.dat");
      Podcast15924.this.cacheService.loadCache("Podcast15924_cache.dat");
      isCacheEnabled();
      // Activates the audio service only when it is playing this screen's playlist.
      if ((Podcast15924.this.audioService != null) && (Podcast15924.this.playlist != null) && (Podcast15924.this.playlist.isSamePlaylist(Podcast15924.this.audioService.getPlaylist())))
        Podcast15924.this.audioService.setActive(true);
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Podcast15924.this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null)
        localPlaylistAdapter.setCacheSource(Podcast15924.this.cacheService);
      // Reconciliation needs the cache service, so it is restarted now that one is bound.
      Podcast15924.this.startCacheStatusTask();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      // Without a cache service the adapter loses its cache source, so rows stop querying it.
      Podcast15924.this.cacheBound = false;
      Podcast15924.this.selectedItem = null;
      isCacheEnabled();
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Podcast15924.this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null)
        localPlaylistAdapter.setCacheSource((CacheSource)null);
    }
  };

  /**
   * Each run flips the current-time view: if blinkVisible is true it shows the view, otherwise it
   * hides it, then inverts the flag. Runs at a fixed rate therefore alternate shown and hidden; a
   * null view leaves the flag as it is.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Podcast15924.this.currentTimeView != null)
      {
        if (Podcast15924.this.blinkVisible)
          Podcast15924.this.currentTimeView.setVisibility(View.VISIBLE);
        else
          Podcast15924.this.currentTimeView.setVisibility(View.INVISIBLE);
        Podcast15924.this.blinkVisible = !Podcast15924.this.blinkVisible;
      }
    }
  });

  /**
   * Moves the seek bar and time text to the service's position. A position of -1 means no position
   * and shows "0:00". It re-posts itself 1000 ms later only while the service is playing, so a
   * pause or stop ends the loop; without a seek bar it does nothing and is not re-posted.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Podcast15924.this.audioService != null)
      {
        if (Podcast15924.this.seekBar != null)
        {
          int i = Podcast15924.this.audioService.getPosition();
          if (i != -1)
          {
            Podcast15924.this.seekBar.setProgress(i);
            Podcast15924.this.setCurrentTimeText(formatTime(i));
          }
          else
          {
            Podcast15924.this.seekBar.setProgress(i);
            Podcast15924.this.setCurrentTimeText("0:00");
          }
          if (Podcast15924.this.audioService.isPlaying())
            Podcast15924.this.seekBar.postDelayed(Podcast15924.this.progressUpdater, 1000L);
          return;
        }
        isDebugEnabled();
      }
    }
  };

  /**
   * The caller passes a fresh request code, so pending intents for different tracks, which differ
   * only in extras, stay separate instead of matching one another.
   */
  static PendingIntent createPlayPendingIntent(Context paramContext, Playlist paramPlaylist, int paramInt1, String paramString, int paramInt2)
  {
    return PendingIntent.getService(paramContext, paramInt2, createPlayIntent(paramContext, paramPlaylist, paramInt1, paramString), 0);
  }

  /**
   * Builds the PLAY intent for AudioService: track index, player type 2, the playlist id when a
   * playlist is given, the manager's action prefix, and the title only when non-empty. It also
   * carries a pending intent for the manager's LOAD of Podcast15924_playlist.json under its own
   * request code.
   */
  private static Intent createPlayIntent(Context paramContext, Playlist paramPlaylist, int paramInt, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, paramContext, AudioService.class);
    localIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", paramInt);
    localIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
    if (paramPlaylist != null)
      localIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", paramPlaylist.id);
    localIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", Podcast15924_PlaylistManager.getActionPrefix());
    if ((paramString != null) && (!paramString.isEmpty()))
      localIntent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", paramString);
    Intent localIntent1 = Podcast15924_PlaylistManager.createLoadIntent(paramContext, "Podcast15924_playlist.json");
    localIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(paramContext, RequestCodes.next(), localIntent1, 0));
    return localIntent;
  }

  /**
   * Builds share text as the title, then in parentheses whichever of artist, album and date are
   * present, then the uri. Example: title "Ep 1", artist "Ann", no album, a date gives "Ep 1 (Ann,
   * <date>) <uri>". With an empty title only the uri is used, or "" when there is none.
   */
  private String buildShareText(AudioItem paramAudioItem)
  {
    String str1 = "";
    if (paramAudioItem != null)
    {
      String str2 = paramAudioItem.title;
      if ((str2 != null) && (str2.length() > 0))
      {
        String str3 = paramAudioItem.artist;
        String str4 = paramAudioItem.album;
        String str5 = paramAudioItem.date;
        boolean hasAuthor = (str3 != null) && (str3.length() > 0);
        boolean hasAlbum = (str4 != null) && (str4.length() > 0);
        boolean hasDate = (str5 != null) && (str5.length() > 0);
        if (hasAuthor || hasAlbum || hasDate)
        {
          String str9 = str2 + " (";
          Date localDate;
          if (hasAuthor)
          {
            str9 = str9 + str3;
            if (hasAlbum)
              str9 = str9 + ", " + str4;
            if (hasDate)
            {
              localDate = DateParser.parse(str5);
              str9 = str9 + ", " + DateUtils.formatDateTime(this, localDate.getTime(), 524304);
            }
          }
          else if (!hasAlbum)
          {
            // Date only: it follows the opening parenthesis directly, with no comma, as in "Ep 1
            // (<date>)".
            if (hasDate)
            {
              localDate = DateParser.parse(str5);
              str9 = str9 + DateUtils.formatDateTime(this, localDate.getTime(), 524304);
            }
          }
          else
          {
            str9 = str9 + str4;
            if (hasDate)
            {
              localDate = DateParser.parse(str5);
              str9 = str9 + ", " + DateUtils.formatDateTime(this, localDate.getTime(), 524304);
            }
          }
          str2 = str9 + ")";
        }
        // The uri is appended after a space even when it is null, since string concatenation turns
        // null into text.
        str1 = (str2.length() > 0 ? str2 + " " : str2) + paramAudioItem.uri;
      }
      else
      {
        String str6 = paramAudioItem.uri;
        if ((str6 != null) && (str6.length() > 0))
          str1 = paramAudioItem.uri;
      }
    }
    return getString(R.string.listening_to, str1);
  }

  /**
   * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If already granted, the ringtone is
   * set at once and the request is cleared. Otherwise the permission is requested, after a
   * rationale dialog when the platform advises one, and onRequestPermissionsResult finishes the
   * job, because the request code used is the request type itself.
   */
  private void saveWithPermission(int paramInt1, int paramInt2)
  {
    this.pendingRequestType = paramInt1;
    this.pendingTrackIndex = paramInt2;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            switch (paramInt)
            {
            // -1 is the positive (OK) button. The request code is the stored type, so
            // onRequestPermissionsResult's cases 1 to 3 match it.
            case -1:
              ActivityCompat.requestPermissions(Podcast15924.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast15924.this.pendingRequestType);
              return;
            // -2 is the negative button; it and any other value drop the request.
            case -2:
            default:
              Podcast15924.this.pendingRequestType = -1;
              Podcast15924.this.pendingTrackIndex = -1;
              return;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            Podcast15924.this.pendingRequestType = -1;
            Podcast15924.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The pending fields stay set here; onRequestPermissionsResult reads the track index and
      // then clears both.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      return;
    }
    // Request types 1, 2 and 3 become the matching RingtoneManager types, the same codes getSoundTypeName
    // accepts.
    switch (paramInt1)
    {
    case 1:
      setAsRingtone(paramInt2, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setAsRingtone(paramInt2, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setAsRingtone(paramInt2, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    // Reached only when the permission was already granted; the request is complete.
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the manager to load Podcast15924_playlist.json, passing a max age in milliseconds.
   * Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0. The replies PLAYLIST_LOADED and
   * PLAYLIST_NOT_LOADED reach PlaylistManagerReceiver; NOT_LOADED leads to expandPlaylist.
   */
  private void loadPlaylistFromStorage(long paramLong)
  {
    Intent localIntent = new Intent("com.mivorio.dev5592.app509392.Podcast15924.PlaylistManager.action.LOAD", null, this, Podcast15924_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15924_playlist.json");
    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  /**
   * Called with the result of a live-stream info fetch. The fetch bookkeeping is cleared at once,
   * and the dialog swap is posted through uiHandler so it runs on that handler's thread.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final ShoutcastInfo paramShoutcastInfo)
  {
    this.infoTask = null;
    this.trackInfoItem = null;
    if (this.uiHandler != null)
      this.uiHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Removing progress dialog 3 rather than dismissing it makes the next showDialog(3)
          // build it again and run onPrepareDialog.
          Podcast15924.this.removeDialog(3);
          Podcast15924.this.fillTrackInfo(paramAudioItem, paramShoutcastInfo);
          Podcast15924.this.trackInfoScrollY = 0;
          Podcast15924.this.trackInfoShowing = true;
          Podcast15924.this.showDialog(2);
          Podcast15924.this.isNewBadHtml(paramAudioItem.uri);
        }
      });
  }

  /**
   * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE.
   * commit writes synchronously. The menu items pass a null message and stay silent; the repeat
   * button passes text, which is shown.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(paramRepeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = paramRepeatMode;
    // The preferences file is shared under the name used here, so the stored mode survives this
    // screen and is read back when a playlist is loaded.
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0) && (paramString != null) && (paramString.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  // Fills the track info dialog fields, adding the stream details when shoutcast info is available.
  private void fillTrackInfo(AudioItem paramAudioItem, ShoutcastInfo paramShoutcastInfo)
  {
    String str1;
    // != compares identity, so this branch is skipped for null and for the very object
    // ShoutcastInfo.empty() returns.
    if ((paramShoutcastInfo != null) && (paramShoutcastInfo != ShoutcastInfo.empty()))
    {
      String str2 = System.getProperty("line.separator");
      // A non-empty song title is added after a blank line. Example: title "Radio" and song "Tune"
      // give "Radio", two line separators, then "Tune".
      this.trackInfoTitle = (paramShoutcastInfo.getSongTitle().length() > 0 ? paramAudioItem.title + str2 + str2 + paramShoutcastInfo.getSongTitle() : paramAudioItem.title);
      // Five lines: online or offline (status 0 counts as offline), current and unique listeners,
      // peak, maximum and bitrate.
      str1 = new StringBuilder()
          .append(getString(paramShoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(str2)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(paramShoutcastInfo.currentListeners), Integer.valueOf(paramShoutcastInfo.uniqueListeners))).append(str2)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(paramShoutcastInfo.peakListeners))).append(str2)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(paramShoutcastInfo.maxListeners))).append(str2)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(paramShoutcastInfo.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      str1 = "";
    }
    this.trackInfoShoutcast = str1;
    // Only the metadata callback fills artist, album and year, so a stream's dialog never shows
    // those sections.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the button argument; the
   * cancel listener covers back and touches outside the dialog.
   */
  private void showPermissionDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  private static boolean isDebugEnabled()
  {
    return false;
  }

  /**
   * False without a bound cache service or with a null or empty name; otherwise the service maps
   * the name to a path and the file's existence on disk decides. The background reconciliation
   * pass calls it.
   */
  private boolean isCachedFilePresent(String paramString)
  {
    AudioCacheService localAudioCacheService = this.cacheService;
    return (localAudioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(localAudioCacheService.getFilePath(paramString)).exists());
  }

  /**
   * A null uri never counts as new; any other uri counts as new unless it equals the last failing
   * string.
   */
  private boolean isNewBadHtml(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }

  private static String formatTime(int paramInt)
  {
    return TimeFormatter.format(paramInt);
  }

  /**
   * Stores the request, then explains why the system write-settings permission is needed. OK opens
   * the system screen for this package with request code 50, and onActivityResult resumes the
   * request from the stored fields; Cancel or dismissal drops it.
   */
  private void requestWriteSettings(int paramInt1, int paramInt2)
  {
    this.pendingRequestType = paramInt1;
    this.pendingTrackIndex = paramInt2;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        switch (paramInt)
        {
        case -1:
          // MANAGE_WRITE_SETTINGS opens the settings screen scoped by the package: data uri.
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
          Podcast15924.this.startActivityForResult(localIntent, 50);
          return;
        case -2:
        default:
          Podcast15924.this.pendingRequestType = -1;
          Podcast15924.this.pendingTrackIndex = -1;
          return;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramDialogInterface)
      {
        Podcast15924.this.pendingRequestType = -1;
        Podcast15924.this.pendingTrackIndex = -1;
      }
    });
  }

  // Hands the loaded playlist to the audio service, keeping the track it is currently playing selected.
  private void syncWithServicePlaylist(Playlist paramPlaylist)
  {
    // Without a service or a playlist nothing happens.
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.isDebugEnabled();
        // When the service's playlist matches this one, the index step is skipped but its state is
        // still copied.
        if (!localPlaylist.matches(this.playlist))
        {
          // The service is on some other playlist; return without handing this one over so that
          // playback is left alone.
          if (!localPlaylist.isSamePlaylist(paramPlaylist))
            return;
          // The service's index is kept only if it still points at the item being played;
          // otherwise the played item is looked up in the new playlist, first as an item and then
          // by uri, giving -1 when absent or when nothing is playing.
          int i = localPlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1)
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
            }
            else
            {
              i = -1;
            }
          }
          // Only a valid index moves the selection; -1 leaves the new playlist's own index.
          if (paramPlaylist.isValidIndex(i))
            paramPlaylist.setCurrentIndex(i);
        }
        // The new playlist takes the service's playback state, so rows and menus read the real
        // state.
        paramPlaylist.state = this.audioService.getState();
      }
      // Also reached when the service had no playlist at all, in which case no state is copied.
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.playerType = 2;
    }
  }

  /**
   * The view lookup is cached; playTrack and onStop null the cache so the next call finds the view
   * again.
   */
  private void setStatusText(String paramString)
  {
    this.statusText = paramString;
    if (this.titleView == null)
      this.titleView = (TextView)findViewById(R.id.track_title);
    if (this.titleView != null)
      this.titleView.setText(paramString);
  }

  private static boolean isNowPlayingShown()
  {
    return false;
  }

  /**
   * Selects the track and, when the adapter yields an item and the service exists, hands the
   * playlist over and sends a PLAY intent. Without a service only the playlist's current index
   * changes.
   */
  private void playTrack(int paramInt)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(paramInt);
    // The adapter must already be installed; setupList installs it once a playlist exists.
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem localAudioItem;
    if (localPlaylistAdapter != null)
      localAudioItem = (AudioItem)localPlaylistAdapter.getItem(paramInt);
    else
      localAudioItem = null;
    if ((localAudioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setActive(true);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", paramInt);
      // A stored progress of 0 or more becomes SEEK_TO, so a partly heard episode resumes where it
      // stopped; -1 or less is left out.
      if (this.cacheService != null)
      {
        int i = this.cacheService.getProgress(localAudioItem.uri);
        if (i >= 0)
          localIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", i);
      }
      // Starting the service, not only binding it, keeps playback going after onStop unbinds.
      startService(localIntent);
      this.titleView = null;
      // The PLAY intent itself is used to bind when no connection exists yet.
      if (!this.audioBound)
      {
        this.audioBinding = true;
        bindService(localIntent, this.audioConnection, 1);
      }
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * track is not a live stream and, for a ringtone, that the device has a phone. Each failure
   * shows a long toast. On success SetRingtoneService does the work, and its RINGTONE_SET and
   * ERROR broadcasts reach SetRingtoneReceiver.
   */
  private void setAsRingtone(int paramInt1, int paramInt2)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem;
        if (this.playlist.isValidIndex(paramInt1))
          localAudioItem = this.playlist.getItem(paramInt1);
        else
          localAudioItem = null;
        if (localAudioItem != null)
        {
          if (localAudioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(paramInt2)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only the ringtone (TYPE_RINGTONE) needs a phone; notification and alarm sounds are allowed on
          // devices without one.
          if ((!hasTelephony()) && (paramInt2 == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The item, the playlist's folder and the ringtone type are all the service is given.
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          localIntent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          localIntent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", paramInt2);
          startService(localIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(paramInt2)), Toast.LENGTH_LONG).show();
  }

  private static boolean isCacheEnabled()
  {
    return true;
  }

  private Playlist.RepeatMode getRepeatModeFallback()
  {
    // The mode setRepeatMode stored by name under REPEAT_MODE, or OFF when none is stored.
    return getStoredRepeatMode();
  }

  private String getSoundTypeName(int paramInt)
  {
    int i;
    if (paramInt != RingtoneManager.TYPE_ALARM)
    {
      switch (paramInt)
      {
      case RingtoneManager.TYPE_RINGTONE:
        i = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        i = R.string.notification_sound;
        break;
      default:
        // Only the three types are accepted; any other type throws instead of picking a default name.
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(paramInt)));
      }
    }
    else
    {
      i = R.string.alarm_sound;
    }
    return getString(i);
  }

  private static boolean isPlaylistTitleShown()
  {
    return false;
  }

  /**
   * Yields "podcast_event": the lower-cased type plus a suffix.
   */
  private static String buildAnalyticsEvent()
  {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays and save it after expanding.
   * The reply PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, ends the refresh progress shown
   * here.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev5592.app509392.Podcast15924.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast15924_PlaylistManager.class);
    // A trackless playlist with the same id onCreate gives its inline playlist is handed over as
    // the manager's current playlist, with current shuffle and repeat OFF. The receiver later
    // overrides repeat and shuffle on the expanded result.
    Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
    localPlaylistBuilder.id = "Podcast15924/podcast_playlist_12";
    localPlaylistBuilder.type = Playlist.PlaylistType.MANUAL;
    localPlaylistBuilder.shuffleMode = getShuffleMode();
    localPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    localPlaylistBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15924_Episode";
    Podcast15924_PlaylistManager.setCurrentPlaylist(localPlaylistBuilder.build());
    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15924_track_files);
    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15924_track_titles);
    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15924_track_descriptions);
    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15924_track_types);
    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15924_playlist.json");
    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    // Shows progress in the refresh item, or records it for the menu when the item does not exist
    // yet.
    showRefreshProgress();
  }

  /**
   * Installs the adapter the first time, or hands it the new playlist and cache source, then
   * restores the saved scroll. It also handles auto-play, because the playlist and the audio
   * service can arrive in either order and whichever arrives last must start it.
   */
  private void setupList()
  {
    if (this.recyclerView == null)
      return;
    // setAdapter happens once; later calls update the same adapter so its view holders are kept.
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast15924));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null)
      {
        localPlaylistAdapter.setPlaylist(this.playlist);
        if (this.cacheService != null)
          localPlaylistAdapter.setCacheSource(this.cacheService);
      }
    }
    restoreListScroll();
    // Auto-play follows the same rule as the service connection: play only if the service is
    // stopped, or paused on another playlist.
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean bool = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool)))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        // Nothing pending: return, so autoPlayPending is not touched.
        if (!this.autoPlayPending)
          return;
        boolean bool = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool)))
          playTrack(0);
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * Precedence: the playlist's mode, then the service's, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode localShuffleMode = null;
    if (localShuffleMode == null)
    {
      if (this.playlist != null)
        localShuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        localShuffleMode = this.audioService.getShuffleMode();
      else
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }

  /**
   * Scrolls to the listIndex savePlaybackState stored, or to the top when none was stored.
   */
  private void restoreListScroll()
  {
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(i);
    }
  }

  private void setCurrentTimeText(String paramString)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = (TextView)findViewById(R.id.time_current);
    if (this.currentTimeView != null)
      this.currentTimeView.setText(paramString);
  }

  /**
   * Saves the first fully visible row, the playback state name and the current track in this
   * activity's own preferences. Nothing is saved before a layout manager exists, and the playlist
   * fields are skipped without a playlist.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1)
        i = 0;
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.state.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before the method returns.
          localEditor.commit();
        }
      }
    }
  }

  /**
   * True only when the service is known and is on the same playlist as this screen.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Below API 23 (M) there is no runtime grant for system settings, so writing counts as allowed.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private void startCacheStatusTask()
  {
    // Every call cancels the task before it and starts a new one; the field holds only the
    // latest one, and that is the one onStop cancels.
    if (this.cacheStatusTask != null)
      this.cacheStatusTask.cancel(true);
    this.cacheStatusTask = new CacheStatusTask();
    if (this.cacheStatusTask != null)
      this.cacheStatusTask.execute(new Void[0]);
  }

  /**
   * A missing telephony manager counts as having a phone; only phone type 0 (PHONE_TYPE_NONE)
   * counts as none.
   */
  private boolean hasTelephony()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }

  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * refreshing ends up true only when the item is missing, so onCreateOptionsMenu shows the
   * progress once the item exists.
   */
  private void showRefreshProgress()
  {
    boolean bool;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      bool = false;
    }
    else
    {
      bool = true;
    }
    this.refreshing = bool;
  }

  private void hideRefreshProgress()
  {
    if (this.refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    this.refreshing = false;
  }

  /**
   * The playlist goes to the manager through Podcast15924_PlaylistManager.setCurrentPlaylist; the
   * SAVE intent carries only the file name.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev5592.app509392.Podcast15924.PlaylistManager.action.SAVE", null, this, Podcast15924_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15924_playlist.json");
    Podcast15924_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  private void logPlayEvent()
  {
    buildAnalyticsEvent();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Podcast", "Play", "Podcast15924");
  }

  /**
   * Opens the episode screen for a row; a negative index is ignored.
   */
  @Override
  public final void onItemClick(int paramInt)
  {
    if (paramInt < 0)
      return;
    Intent localIntent = new Intent(this, Podcast15924_Episode.class);
    // FLAG_ACTIVITY_CLEAR_TOP: an existing episode screen above this one is reused
    // rather than stacked.
    localIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    localIntent.putExtra("TRACK_INDEX", paramInt);
    Podcast15924_PlaylistManager.setCurrentPlaylist(this.playlist);
    // The playlist is handed over statically, and the launch is passed to
    // AdLoader.showInterstitial inside an ActivityLauncher wrapping the intent.
    AdLoader.showInterstitial(this, new ActivityLauncher(this, localIntent));
  }

  /**
   * Builds a row's menu. The group id is the action (11 download and play, 12 download, 13 cancel,
   * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share, 6 track info) and the
   * item id is the track index. Cache-dependent entries appear only while the cache service is
   * bound.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
        paramContextMenu.setHeaderTitle(localAudioItem.title);
      else
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      if (this.cacheService != null)
      {
        boolean isCurrent = true;
        // Remote tracks that are neither local files nor stored get the download and streaming
        // entries; everything else takes the local branch below.
        if ((localAudioItem != null) && (localAudioItem.isRemote()) && (!localAudioItem.isLocalFile()) && (!this.cacheService.isStored(localAudioItem.uri)))
        {
          if (downloadActionsEnabled)
          {
            boolean canDownload = false;
            if (this.cacheService != null)
            {
              CacheItem.CacheState localCacheState = this.cacheService.getStatus(localAudioItem.uri);
              // Downloading is offered unless the track is queued, downloading, downloaded or
              // playing.
              canDownload = (localCacheState != CacheItem.CacheState.QUEUED) && (localCacheState != CacheItem.CacheState.DOWNLOADING) && (localCacheState != CacheItem.CacheState.DOWNLOADED) && (localCacheState != CacheItem.CacheState.PLAYING);
            }
            if (canDownload)
            {
              // Download and play is also withheld while the track is streaming; plain download
              // stays available.
              if (this.cacheService.getStatus(localAudioItem.uri) != CacheItem.CacheState.STREAMING)
                paramContextMenu.add(11, paramInt, 0, R.string.audio_context_menu_download_and_play);
              paramContextMenu.add(12, paramInt, 0, R.string.audio_context_menu_download);
            }
          }
          if ((this.cacheService != null) && (this.cacheService.getStatus(localAudioItem.uri) == CacheItem.CacheState.DOWNLOADING))
            paramContextMenu.add(13, paramInt, 0, R.string.audio_context_menu_cancel_download);
          boolean canStream = false;
          if (this.cacheService != null)
          {
            CacheItem.CacheState localCacheState = this.cacheService.getStatus(localAudioItem.uri);
            // Streaming is offered unless the track is already streaming, downloading, downloaded
            // or playing.
            canStream = (localCacheState != CacheItem.CacheState.STREAMING) && (localCacheState != CacheItem.CacheState.DOWNLOADING) && (localCacheState != CacheItem.CacheState.DOWNLOADED) && (localCacheState != CacheItem.CacheState.PLAYING);
          }
          if (canStream)
            paramContextMenu.add(14, paramInt, 0, R.string.audio_context_menu_stream);
          // isCurrent holds only when the service is on this playlist and this row is its current
          // index.
          if ((!((this.audioService != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())))) || (!this.playlist.isCurrentIndex(paramInt)))
            isCurrent = false;
          // For remote tracks the service's live state decides: pause while playing; stop while
          // playing or paused; rewind when the position is past 0. Other rows offer rewind when
          // the cache holds progress above 0.
          if ((isCurrent) && (this.audioService.isPlaying()))
            paramContextMenu.add(16, paramInt, 0, R.string.audio_context_menu_pause);
          if ((isCurrent) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
          {
            paramContextMenu.add(17, paramInt, 0, R.string.audio_context_menu_stop);
            if ((this.audioService != null) && (this.audioService.getPosition() > 0))
              paramContextMenu.add(18, paramInt, 0, R.string.audio_context_menu_rewind);
          }
          else if (this.cacheService.getProgress(localAudioItem.uri) > 0)
          {
            paramContextMenu.add(18, paramInt, 0, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          // Local tracks are judged from the playlist's stored state, which
          // syncWithServicePlaylist copies from the service.
          if ((!((this.audioService != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())))) || (!this.playlist.isCurrentIndex(paramInt)))
            isCurrent = false;
          AudioService.PlaybackState localPlaybackState = this.playlist.state;
          // Play is offered unless this row is current and Playing.
          if ((!isCurrent) || (localPlaybackState != AudioService.PlaybackState.Playing))
            paramContextMenu.add(15, paramInt, 0, R.string.audio_context_menu_play);
          if (isCurrent)
          {
            if ((localPlaybackState == AudioService.PlaybackState.Playing) || (localPlaybackState == AudioService.PlaybackState.Preparing))
              paramContextMenu.add(16, paramInt, 0, R.string.audio_context_menu_pause);
            if (localPlaybackState != AudioService.PlaybackState.Stopped)
              paramContextMenu.add(17, paramInt, 0, R.string.audio_context_menu_stop);
            if ((this.audioService != null) && (this.audioService.getPosition() > 0))
              paramContextMenu.add(18, paramInt, 0, R.string.audio_context_menu_rewind);
          }
          else if (this.cacheService.getProgress(localAudioItem.uri) > 0)
          {
            paramContextMenu.add(18, paramInt, 0, R.string.audio_context_menu_rewind);
          }
          // Delete is offered only for tracks the cache has stored.
          if ((localAudioItem != null) && (this.cacheService.isStored(localAudioItem.uri)))
            paramContextMenu.add(19, paramInt, 0, R.string.audio_context_menu_delete);
        }
      }
      // Share and track info are added regardless of cache state, share only while enabled.
      if (this.shareEnabled)
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
      paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast15924_activity_title);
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

  /**
   * The answer comes from the shared static checker.
   */
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request 50 is the write-settings screen opened by requestWriteSettings. With the permission
   * now granted and both pending values set, the ringtone request resumes, which may still ask for
   * storage permission; without it the request is dropped.
   */
  @Override
  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    if (paramInt1 == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestType != -1) && (this.pendingTrackIndex != -1))
          saveWithPermission(this.pendingRequestType, this.pendingTrackIndex);
      }
      else
      {
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the player buttons. Play hands the playlist to the service and starts its current
   * index. Previous and next go through the service only when it is playing this playlist;
   * otherwise they move this playlist's index and refresh the rows. Shuffle toggles only the
   * playlist's mode.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView != null)
    {
      int i = paramView.getId();
      if (i == R.id.play)
      {
        // Every player button needs the service except previous, next and the two mode toggles,
        // which are silently ignored otherwise.
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 2;
          Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // Index 0 is sent when no playlist exists.
          localIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          localIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
          startService(localIntent);
          logPlayEvent();
        }
      }
      else if (i == R.id.pause)
      {
        if (this.audioService != null)
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      else if (i == R.id.stop)
      {
        if (this.audioService != null)
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      else if (i == R.id.prev)
      {
        // Without the service on this playlist, the local selection moves instead, so the next
        // Play starts there.
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (i == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (i == R.id.indicator_shuffle)
      {
        // getShuffleMode may report the service's mode when no playlist exists; then only the
        // toast changes.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          Playlist.ShuffleMode localShuffleMode1 = Playlist.ShuffleMode.SHUFFLE;
          if (this.playlist != null)
            this.playlist.shuffleMode = localShuffleMode1;
          Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
        }
        else
        {
          Playlist.ShuffleMode localShuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;
          if (this.playlist != null)
            this.playlist.shuffleMode = localShuffleMode2;
          Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
        }
      }
      else if (i == R.id.indicator_repeat)
      {
        Playlist.RepeatMode localRepeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        // The repeat button steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
        // playlist's current mode.
        switch (localRepeatMode)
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
   * Dispatches a context menu choice. The item id is the track index from onCreateItemContextMenu,
   * and -1 goes to super. Group 6 (track info) is handled first; the rest is switched on the group
   * id.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    if (i == -1)
      return super.onContextItemSelected(paramMenuItem);
    int j = paramMenuItem.getGroupId();
    // Storing trackInfoItem before showDialog(3) lets onPrepareDialog pick the fetch for this
    // item.
    if (j == 6)
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if (localAudioItem != null)
        {
          this.trackInfoItem = localAudioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (j)
    {
    // Ringtone, notification and alarm run only when allowed: first the write-settings check, then
    // saveWithPermission handles storage permission.
    case 1:
      if (this.ringtoneAllowed)
      {
        if (canWriteSettings())
          saveWithPermission(1, i);
        else
          requestWriteSettings(1, i);
      }
      break;
    case 2:
      if (this.notificationAllowed)
      {
        if (canWriteSettings())
          saveWithPermission(2, i);
        else
          requestWriteSettings(2, i);
      }
      break;
    case 3:
      if (this.alarmAllowed)
      {
        if (canWriteSettings())
          saveWithPermission(3, i);
        else
          requestWriteSettings(3, i);
      }
      break;
    // Shares the track as plain text through ACTION_SEND; a missing playlist or item shows an
    // error toast instead.
    case 4:
      if (this.shareEnabled)
      {
        Intent localIntent = null;
        if (this.playlist != null)
        {
          AudioItem localAudioItem = this.playlist.getItem(i);
          if (localAudioItem != null)
          {
            String str1 = buildShareText(localAudioItem);
            String str2 = str1.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.toolbarColor)) : str1;
            localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", str2);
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
        if (localIntent != null)
          startActivity(localIntent);
      }
      break;
    // Download and play, for remote tracks that are not live streams. A pending intent that plays
    // the track is built with a fresh request code and attached to the download.
    case 11:
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if ((localAudioItem != null) && (localAudioItem.isRemote()) && (!localAudioItem.type.isLiveStream()))
        {
          int k = RequestCodes.next();
          PendingIntent localPendingIntent = createPlayPendingIntent(this, this.playlist, i, localAudioItem.title, k);
          if (localPendingIntent != null)
          {
            // With the cache service bound it is called directly; otherwise a DOWNLOAD intent
            // starts it, carrying the same pending intent as AUTOPLAY_INTENT.
            if (this.cacheService != null)
            {
              this.cacheService.downloadFile(localAudioItem.uri, false, true, localPendingIntent);
            }
            else
            {
              Intent localIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", localAudioItem.uri);
              localIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
              localIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", localPendingIntent);
              startService(localIntent);
            }
            logPlayEvent();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Same as group 11 but with no auto-play: a direct startDownload when bound, or a DOWNLOAD
    // intent with AUTOPLAY false.
    case 12:
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if ((localAudioItem != null) && (localAudioItem.isRemote()) && (!localAudioItem.type.isLiveStream()))
        {
          if (this.cacheService == null)
          {
            Intent localIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", localAudioItem.uri);
            localIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
            startService(localIntent);
          }
          else
          {
            this.cacheService.startDownload(localAudioItem.uri, false);
          }
        }
      }
      break;
    // Cancelling needs the bound cache service; unbound, the choice does nothing.
    case 13:
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if (localAudioItem != null)
          this.cacheService.cancelDownload(localAudioItem.uri);
      }
      break;
    // Stream and play share one path: playTrack resumes from cached progress if any.
    case 14:
    case 15:
      playTrack(i);
      logPlayEvent();
      break;
    // Pause and stop act only when the service is on this playlist and this row is its current
    // track.
    case 16:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
      {
        this.audioService.playerType = 2;
        this.audioService.setActive(true);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
      {
        this.audioService.playerType = 2;
        this.audioService.setActive(true);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // Rewind: on the current track it seeks to 0 and also clears cached progress; on any other
    // track it only clears cached progress. Rows refresh only when something changed.
    case 18:
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean bool = false;
        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
        {
          this.audioService.playerType = 2;
          this.audioService.setActive(true);
          this.audioService.seekTo(0);
          if (this.cacheService != null)
            this.cacheService.setProgress(this.playlist.getUri(i), 0);
          bool = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setProgress(this.playlist.getUri(i), 0);
          bool = true;
        }
        if (bool)
        {
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        }
      }
      break;
    // Delete goes to the bound cache service, or through a DELETE intent when unbound.
    case 19:
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if (localAudioItem != null)
        {
          if (this.cacheService == null)
          {
            Intent localIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            localIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", localAudioItem.uri);
            startService(localIntent);
          }
          else
          {
            this.cacheService.deleteFile(localAudioItem.uri);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(paramMenuItem);
    }
    return true;
  }

  /**
   * Sets up the list, restores saved dialog and refresh state, reads auto-play from the intent,
   * then obtains a playlist. If the manager is idle, an expandable playlist is requested from
   * storage and a plain one is built inline and shown at once. If the manager is busy, the
   * playlist arrives later through PlaylistManagerReceiver, registered in onStart.
   */
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast15924_activity_title);
    this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // -1 marks the color as not yet chosen.
    if (this.toolbarColor == -1)
      this.toolbarColor = AppUtils.getAppNameResId(this);
    boolean bool;
    // bool ends true when the info dialog was showing or an info fetch was pending when state was
    // saved; it decides the max age passed below.
    if (paramBundle != null)
    {
      bool = paramBundle.getBoolean("ShowingTrackInfo");
      this.trackInfoShowing = bool;
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem)paramBundle.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null)
        bool = true;
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null)
        setStatusText(this.statusText);
      this.refreshing = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.refreshAvailable = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      bool = false;
    }
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      // -1 when no AutoPlayTrack extra is present.
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // While the manager is loading or expanding, a second request is not sent.
    if (!Podcast15924_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15924_track_types, R.array.Podcast15924_track_files);
      if (this.playlistExpandable)
      {
        this.refreshAvailable = true;
        // Example: on a fresh start the stored playlist may be up to 86400000 ms (one day) old;
        // when restoring with the info dialog open or pending, the max age is 0.
        loadPlaylistFromStorage((!this.trackInfoShowing) && (!bool) ? 86400000L : 0L);
      }
      else
      {
        // A non-expandable playlist is built directly from the four resource arrays and shown
        // right away.
        Playlist.PlaylistBuilder localPlaylistBuilder1 = new Playlist.PlaylistBuilder(this);
        localPlaylistBuilder1.id = "Podcast15924/podcast_playlist_12";
        Playlist.PlaylistBuilder localPlaylistBuilder2 = localPlaylistBuilder1.addTracks(this, R.array.Podcast15924_track_files, R.array.Podcast15924_track_titles, R.array.Podcast15924_track_descriptions, R.array.Podcast15924_track_types);
        localPlaylistBuilder2.type = Playlist.PlaylistType.MANUAL;
        localPlaylistBuilder2.shuffleMode = getShuffleMode();
        localPlaylistBuilder2.repeatMode = Playlist.RepeatMode.OFF;
        localPlaylistBuilder2.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15924_Episode";
        this.playlist = localPlaylistBuilder2.build();
        setupList();
      }
    }
    else
    {
      // With a bundle these flags were already restored, so they are recomputed only on a fresh
      // start.
      if (paramBundle == null)
        this.refreshAvailable = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15924_track_types, R.array.Podcast15924_track_files));
      // Refresh progress is shown only while expanding; a load in progress shows none.
      if (Podcast15924_PlaylistManager.isExpanding(this))
        showRefreshProgress();
    }
    // With STREAM_MUSIC the volume keys change media volume on this
    // screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // The rotation is recorded only when a default display is returned.
    Display localDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (localDisplay != null)
      this.displayRotation = localDisplay.getRotation();
  }

  /**
   * Builds managed dialog 2, track info, whose inflated view is kept in trackInfoView for
   * onPrepareDialog and onSaveInstanceState, and dialog 3, an indeterminate progress dialog shown
   * while info is fetched. Other ids go to super.
   */
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog localDialog;
    switch (paramInt)
    {
    // Both OK and cancel clear trackInfoShowing, so the dialog is not brought back after
    // recreation.
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localDialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramDialogInterface, int paramInt)
        {
          Podcast15924.this.trackInfoShowing = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          Podcast15924.this.trackInfoShowing = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localDialog = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      // Cancelling stops the fetch and removes the dialog so the next showDialog(3) creates it
      // anew; with no fetch running it only closes.
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          if (Podcast15924.this.infoTask != null)
          {
            Podcast15924.this.infoTask.cancel(true);
            Podcast15924.this.infoTask = null;
            Podcast15924.this.trackInfoItem = null;
            Podcast15924.this.removeDialog(3);
          }
        }
      });
      break;
    default:
      localDialog = super.onCreateDialog(paramInt);
      break;
    }
    return localDialog;
  }

  /**
   * Keeps the share action only when showShareAction is set; the refresh item is kept only when a
   * refresh is available, and any progress recorded before the item existed is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.podcast_list_options_menu, paramMenu);
    // The share item is pinned to the toolbar with its share icon.
    if (this.showShareAction)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // refreshMenuItem is nulled with the item removed, so showRefreshProgress falls back to
    // recording the request.
    if (this.refreshAvailable)
    {
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (this.refreshing)
        showRefreshProgress();
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any info fetch and drops the item and the service reference before the activity goes
   * away.
   */
  @Override
  public void onDestroy()
  {
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Handles toolbar items; an item that returns true here is not passed on to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    switch (paramMenuItem.getItemId())
    {
    // Opens the episode screen only when the service is on this playlist and a current index
    // exists; otherwise a toast says there is no current track.
    case R.id.goto_current_track:
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean bool = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int i = this.playlist.getCurrentIndex();
        if ((bool) && (i != -1))
        {
          Intent localIntent = new Intent(this, Podcast15924_Episode.class);
          localIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          localIntent.putExtra("TRACK_INDEX", i);
          Podcast15924_PlaylistManager.setCurrentPlaylist(this.playlist);
          startActivity(localIntent);
          return true;
        }
      }
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      return true;
    case R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      return true;
    // Scroll and playback state are saved before the playlist is rebuilt, so restoreListScroll can
    // return to the same row.
    case R.id.refresh:
      savePlaybackState();
      expandPlaylist();
      buildAnalyticsEvent();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast", "Refresh", "Podcast15924");
      return true;
    // Menu-driven repeat changes pass no message, so no toast appears; they need a playlist, else
    // super handles the item.
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        return true;
      }
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        return true;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        return true;
      }
      break;
    // Shares the service's now-playing text plus the current uri, then the current playlist item,
    // then a line naming the app.
    case R.id.share:
      String str1 = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String str2 = this.audioService.getNowPlayingText();
        // The no_track placeholder is not shared as now-playing text.
        if ((str2 != null) && (str2.length() > 0) && (!str2.equals(getString(R.string.no_track))))
          str1 = getString(R.string.listening_to, str2);
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if (localAudioItem != null)
        {
          if (str1.length() > 0)
            str1 = str1 + " ";
          str1 = str1 + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        str1 = buildShareText(this.playlist.getCurrentItem());
      }
      // Empty text falls back to a listening-to line with the app's name.
      String str3 = str1.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.toolbarColor)) : str1;
      Intent localIntent1 = new Intent("android.intent.action.SEND");
      localIntent1.setType("text/plain");
      localIntent1.putExtra("android.intent.extra.TEXT", str3);
      startActivity(localIntent1);
      return true;
    // Both shuffle items change only the playlist and then fall through to super's result.
    case R.id.shuffle_mode_off:
      Playlist.ShuffleMode localShuffleMode1 = Playlist.ShuffleMode.SEQUENTIAL;
      if (this.playlist != null) this.playlist.shuffleMode = localShuffleMode1;
      break;
    case R.id.shuffle_mode_on:
      Playlist.ShuffleMode localShuffleMode2 = Playlist.ShuffleMode.SHUFFLE;
      if (this.playlist != null) this.playlist.shuffleMode = localShuffleMode2;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      return true;
    default:
      break;
    }
    return super.onOptionsItemSelected(paramMenuItem);
  }

  /**
   * Persists scroll and playback state every time the screen leaves the foreground.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    savePlaybackState();
    this.configRetained = false;
  }

  /**
   * Fills managed dialogs each time they are shown. Dialog 2 shows each text section only when its
   * string is non-empty; dialog 3 starts the matching info fetch, since onPrepareDialog runs on
   * every showDialog(3).
   */
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    // Runs only while trackInfoShowing is set and the view has been inflated.
    if (paramInt == 2)
    {
      if ((this.trackInfoShowing) && (this.trackInfoView != null))
      {
        TextView localTextView1 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (localTextView1 != null)
          localTextView1.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        View localView1 = this.trackInfoView.findViewById(R.id.artist_heading);
        View localView2 = this.trackInfoView.findViewById(R.id.artist_line);
        TextView localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        // Each section's heading, divider line and text share one visibility, GONE when empty, so
        // empty sections take no room.
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (localView1 != null)
            localView1.setVisibility(View.VISIBLE);
          if (localView2 != null)
            localView2.setVisibility(View.VISIBLE);
          if (localTextView2 != null)
          {
            localTextView2.setText(this.trackInfoArtist);
            localTextView2.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView1 != null)
            localView1.setVisibility(View.GONE);
          if (localView2 != null)
            localView2.setVisibility(View.GONE);
          if (localTextView2 != null)
            localTextView2.setVisibility(View.GONE);
        }
        View localView3 = this.trackInfoView.findViewById(R.id.album_heading);
        View localView4 = this.trackInfoView.findViewById(R.id.album_line);
        TextView localTextView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (localView3 != null)
            localView3.setVisibility(View.VISIBLE);
          if (localView4 != null)
            localView4.setVisibility(View.VISIBLE);
          if (localTextView3 != null)
          {
            localTextView3.setText(this.trackInfoAlbum);
            localTextView3.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView3 != null)
            localView3.setVisibility(View.GONE);
          if (localView4 != null)
            localView4.setVisibility(View.GONE);
          if (localTextView3 != null)
            localTextView3.setVisibility(View.GONE);
        }
        View localView5 = this.trackInfoView.findViewById(R.id.year_heading);
        View localView6 = this.trackInfoView.findViewById(R.id.year_line);
        TextView localTextView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (localView5 != null)
            localView5.setVisibility(View.VISIBLE);
          if (localView6 != null)
            localView6.setVisibility(View.VISIBLE);
          if (localTextView4 != null)
          {
            localTextView4.setText(this.trackInfoYear);
            localTextView4.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView5 != null)
            localView5.setVisibility(View.GONE);
          if (localView6 != null)
            localView6.setVisibility(View.GONE);
          if (localTextView4 != null)
            localTextView4.setVisibility(View.GONE);
        }
        View localView7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View localView8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView localTextView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (localView7 != null)
            localView7.setVisibility(View.VISIBLE);
          if (localView8 != null)
            localView8.setVisibility(View.VISIBLE);
          if (localTextView5 != null)
          {
            localTextView5.setText(this.trackInfoShoutcast);
            localTextView5.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView7 != null)
            localView7.setVisibility(View.GONE);
          if (localView8 != null)
            localView8.setVisibility(View.GONE);
          if (localTextView5 != null)
            localTextView5.setVisibility(View.GONE);
        }
        View localView9 = this.trackInfoView.findViewById(R.id.description_heading);
        View localView10 = this.trackInfoView.findViewById(R.id.description_line);
        TextView localTextView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (localView9 != null)
            localView9.setVisibility(View.VISIBLE);
          if (localView10 != null)
            localView10.setVisibility(View.VISIBLE);
          if (localTextView6 != null)
          {
            localTextView6.setText(this.trackInfoDescription);
            localTextView6.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the dialog has laid out its content.
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null)
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, Podcast15924.this.trackInfoScrollY);
                }
              });
          }
        }
        else
        {
          if (localView9 != null)
            localView9.setVisibility(View.GONE);
          if (localView10 != null)
            localView10.setVisibility(View.GONE);
          if (localTextView6 != null)
            localTextView6.setVisibility(View.GONE);
        }
      }
    }
    else if (paramInt == 3)
    {
      // Without an item the progress dialog is removed through uiHandler.
      final AudioItem localAudioItem = this.trackInfoItem;
      if (localAudioItem != null)
      {
        // Live streams fetch stream info; others read track metadata from an asset or a remote
        // uri.
        if (localAudioItem.type.isLiveStream())
        {
          // A uri that last failed is not fetched again; the dialog opens with empty stream info.
          if (isNewBadHtml(localAudioItem.uri))
          {
            this.trackInfoItem = localAudioItem;
            StreamInfoTask.DownloadCallback localStreamInfoListener = new StreamInfoTask.DownloadCallback()
            {
              @Override
              public final void onDownloaded(ShoutcastInfo paramShoutcastInfo)
              {
                Podcast15924.this.showTrackInfo(localAudioItem, paramShoutcastInfo);
              }

              @Override
              public final void onError(String paramString, int paramInt)
              {
                Podcast15924.this.lastBadHtml = paramString;
              }
            };
            StreamInfoTask localStreamInfoTask = new StreamInfoTask(localStreamInfoListener);
            this.infoTask = localStreamInfoTask;
            localStreamInfoTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, ShoutcastInfo.empty());
          return;
        }
        this.trackInfoItem = localAudioItem;
        // Runs when metadata arrives: it removes progress dialog 3, fills the base fields,
        // overrides the title only with a non-empty one, copies album, artist and year as given
        // (null or empty hides the section), then shows dialog 2.
        TrackInfoListener localTrackInfoListener = new TrackInfoListener()
        {
          @Override
          public final void onTrackInfo(TrackInfo paramMediaMetadataRetriever)
          {
            Podcast15924.this.infoTask = null;
            Podcast15924.this.trackInfoItem = null;
            Podcast15924.this.removeDialog(3);
            Podcast15924.this.fillTrackInfo(localAudioItem, null);
            if (paramMediaMetadataRetriever != null)
            {
              String str = paramMediaMetadataRetriever.title;
              if ((str != null) && (str.length() > 0))
                Podcast15924.this.trackInfoTitle = str;
              Podcast15924.this.trackInfoAlbum = paramMediaMetadataRetriever.album;
              Podcast15924.this.trackInfoArtist = paramMediaMetadataRetriever.artist;
              Podcast15924.this.trackInfoYear = paramMediaMetadataRetriever.year;
            }
            Podcast15924.this.trackInfoScrollY = 0;
            Podcast15924.this.trackInfoShowing = true;
            Podcast15924.this.showDialog(2);
          }
        };
        // Assets are opened by path: the playlist folder, a slash, then the uri.
        if (localAudioItem.isAsset())
        {
          AssetInfoTask localAssetInfoTask = new AssetInfoTask(localTrackInfoListener);
          this.infoTask = localAssetInfoTask;
          try
          {
            String str1 = localAudioItem.uri;
            String str2 = (this.playlist != null) ? this.playlist.folder : null;
            // Example: folder "podcast" and uri "ep1.mp3" give "podcast/ep1.mp3"; a null or empty
            // folder gives "ep1.mp3".
            String str3 = (str2 != null) && (!"".equals(str2)) ? str2 + "/" + str1 : str1;
            localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(str3) });
            return;
          }
          catch (IOException localIOException)
          {
            // An unreadable asset still opens the dialog with the title and description alone.
            localIOException.printStackTrace();
            this.infoTask = null;
            this.trackInfoItem = null;
            if (this.uiHandler != null)
              this.uiHandler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Podcast15924.this.removeDialog(3);
                  Podcast15924.this.fillTrackInfo(localAudioItem, null);
                  Podcast15924.this.trackInfoScrollY = 0;
                  Podcast15924.this.trackInfoShowing = true;
                  Podcast15924.this.showDialog(2);
                }
              });
            return;
          }
        }
        // Any item that is neither a live stream nor an asset is fetched by its uri.
        RemoteInfoTask localRemoteInfoTask = new RemoteInfoTask(localTrackInfoListener);
        this.infoTask = localRemoteInfoTask;
        localRemoteInfoTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      if (this.uiHandler != null)
        this.uiHandler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Podcast15924.this.removeDialog(3);
          }
        });
    }
  }

  /**
   * goto_current_track is visible only when the service is on this playlist and a current index
   * exists.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem = paramMenu.findItem(R.id.goto_current_track);
    if (localMenuItem != null)
    {
      Playlist localPlaylist = this.playlist;
      boolean bool1 = false;
      if ((localPlaylist != null) && (this.audioService != null))
      {
        boolean bool2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int i = this.playlist.getCurrentIndex();
        if ((bool2) && (i != -1))
          bool1 = true;
      }
      localMenuItem.setVisible(bool1);
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }

  /**
   * The request code is the ringtone request type given to requestPermissions. An empty result
   * array, seen when the request is interrupted, counts as denied.
   */
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    case 1:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED))
        setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED))
        setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED))
        setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    // The pending request is cleared after every result, including unknown request codes.
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * On return to an expandable playlist the manager's saved status decides: EXPANDED re-expands,
   * SAVED reloads with a one-day max age, and any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdLoader.reset();
      PlaylistStatus localPlaylistStatus = Podcast15924_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED)
        loadPlaylistFromStorage(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Flags that the activity is being recreated for a configuration change; onPause clears it
   * again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves dialog, refresh and playlist state; the keys must match the ones onCreate reads.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.trackInfoItem != null)
      paramBundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
    // The scroll offset is read from the view only while the dialog shows; otherwise the stored
    // field is not written.
    if ((this.trackInfoShowing) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.refreshing);
    paramBundle.putBoolean("NeedRefreshAction", this.refreshAvailable);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  /**
   * Binds AudioService, starts and binds AudioCacheService, and registers the four local
   * receivers, each only when not already done. The playback mode preference is read again on
   * every start.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerMode = PodcastPreferences.getPlayMode(this);
    // The START action is only bound here, not started, so the service is not kept alive by this
    // screen once unbound.
    if ((!this.audioBound) && (!this.audioBinding))
    {
      this.audioBinding = true;
      Intent localIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
      bindService(localIntent, this.audioConnection, 1);
    }
    // The cache service is both started and bound, so it keeps running after onStop unbinds.
    if ((!this.cacheBound) && (!this.cacheStarted))
    {
      this.cacheStarted = true;
      Intent localIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(localIntent);
      bindService(localIntent, this.cacheConnection, 65);
    }
    else if ((this.cacheBound) && (this.cacheService != null))
    {
      // Already bound: the cache files are reloaded, which leads to a LOADED broadcast and a new
      // reconciliation pass.
      this.cacheService.selectFile("audio_cache.dat");
      this.cacheService.loadCache("Podcast15924_cache.dat");
    }
    // Each receiver is registered once; the null checks keep a repeat onStart from registering
    // twice, and onStop nulls them so the next onStart registers again.
    if (this.cacheReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
      localIntentFilter1.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
      localIntentFilter1.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
      localIntentFilter1.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
      localIntentFilter1.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
      localIntentFilter1.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
      localIntentFilter1.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.cacheReceiver = new AudioCacheServiceReceiver();
      if (this.cacheReceiver != null)
        this.broadcastManager.registerReceiver(this.cacheReceiver, localIntentFilter1);
    }
    if (this.audioReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
      localIntentFilter2.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter2.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
      localIntentFilter2.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
      localIntentFilter2.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null)
        this.broadcastManager.registerReceiver(this.audioReceiver, localIntentFilter2);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
      localIntentFilter3.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, localIntentFilter3);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter localIntentFilter4 = new IntentFilter("com.mivorio.dev5592.app509392.Podcast15924.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter4.addAction("com.mivorio.dev5592.app509392.Podcast15924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter4.addAction("com.mivorio.dev5592.app509392.Podcast15924.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter4.addAction("com.mivorio.dev5592.app509392.Podcast15924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter4.addAction("com.mivorio.dev5592.app509392.Podcast15924.PlaylistManager.broadcast.ERROR");
      localIntentFilter4.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistReceiver, localIntentFilter4);
    }
  }

  /**
   * Releases in order: saves the expandable playlist when the manager is idle, cancels
   * reconciliation, unbinds audio, detaches the adapter's cache source, asks for the cache to be
   * saved, unbinds the cache, then unregisters all receivers and drops cached views.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    // The playlist is not saved while the manager is saving or expanding, so two writes do not
    // overlap.
    if ((this.playlistExpandable) && (!Podcast15924_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    // The pass is cancelled before the services are dropped, since it reads them.
    if (this.cacheStatusTask != null)
    {
      this.cacheStatusTask.cancel(true);
      this.cacheStatusTask = null;
    }
    if (this.audioBound)
    {
      unbindService(this.audioConnection);
      this.audioBound = false;
      this.audioBinding = false;
    }
    // The adapter loses the cache source before the cache service is unbound.
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (localPlaylistAdapter != null)
      localPlaylistAdapter.setCacheSource((CacheSource)null);
    // This runs while cacheService still holds the bound reference; the field is nulled only
    // afterwards.
    AudioCacheService.requestSaveCache(this, this.cacheService);
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheStarted = false;
      this.cacheService = null;
    }
    if (this.cacheReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Cached views are dropped so the next lookup searches the current layout again.
    this.titleView = null;
    this.seekBar = null;
    hideRefreshProgress();
  }

  /**
   * -1 leaves the earlier swatch color in place.
   */
  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    if (paramInt1 != -1)
      this.toolbarSwatchColor = paramInt1;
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

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!"com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(str))
        "com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(str);
    }
  }

  /**
   * Applies the manager's broadcasts: LOADED and EXPANDED install the manager's current playlist,
   * NOT_LOADED starts an expansion, and an ERROR whose status is ERROR_EXPANDING ends refresh
   * progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      boolean bool1 = "com.mivorio.dev5592.app509392.Podcast15924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str);
      boolean bool2 = true;
      if (bool1)
      {
        // bool2 stays true only when the service exists and holds no playlist or the same one as
        // the playlist on screen before the swap; then the new playlist is handed to it after
        // syncing.
        if ((Podcast15924.this.audioService == null) || ((Podcast15924.this.audioService.getPlaylist() != null) && (!Podcast15924.this.audioService.getPlaylist().isSamePlaylist(Podcast15924.this.playlist))))
          bool2 = false;
        // The repeat mode comes from the stored REPEAT_MODE, falling back to OFF, and shuffle
        // comes from getShuffleMode, overriding whatever the stored playlist held.
        Playlist.RepeatMode localRepeatMode = getRepeatModeFallback();
        Playlist.ShuffleMode localShuffleMode = Podcast15924.this.getShuffleMode();
        // A null current playlist leaves the screen unchanged.
        Playlist localPlaylist = Podcast15924_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          Podcast15924.this.playlist = localPlaylist;
          Podcast15924.this.playlist.repeatMode = localRepeatMode;
          Podcast15924.this.playlist.shuffleMode = localShuffleMode;
          // Syncing runs before the list is built, so rows show the played track and state.
          Podcast15924.this.syncWithServicePlaylist(Podcast15924.this.playlist);
          Podcast15924.this.setupList();
          // Only a load saves back; the manager already saved after expanding.
          Podcast15924.this.savePlaylist();
          if (bool2)
          {
            Podcast15924.this.audioService.setPlaylist(Podcast15924.this.playlist);
            Podcast15924.this.audioService.playerType = 2;
          }
          isPlaylistTitleShown();
          isDebugEnabled();
          isCacheEnabled();
          Podcast15924.this.supportInvalidateOptionsMenu();
        }
        return;
      }
      if ("com.mivorio.dev5592.app509392.Podcast15924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str))
      {
        Podcast15924.this.expandPlaylist();
        return;
      }
      // Same steps as LOADED, without saving, and the refresh progress ends even when no playlist
      // came back.
      if ("com.mivorio.dev5592.app509392.Podcast15924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str))
      {
        if ((Podcast15924.this.audioService == null) || ((Podcast15924.this.audioService.getPlaylist() != null) && (!Podcast15924.this.audioService.getPlaylist().isSamePlaylist(Podcast15924.this.playlist))))
          bool2 = false;
        Playlist.RepeatMode localRepeatMode = getRepeatModeFallback();
        Playlist.ShuffleMode localShuffleMode = Podcast15924.this.getShuffleMode();
        Playlist localPlaylist = Podcast15924_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          Podcast15924.this.playlist = localPlaylist;
          Podcast15924.this.playlist.repeatMode = localRepeatMode;
          Podcast15924.this.playlist.shuffleMode = localShuffleMode;
          Podcast15924.this.syncWithServicePlaylist(Podcast15924.this.playlist);
          Podcast15924.this.setupList();
          if (bool2)
          {
            Podcast15924.this.audioService.setPlaylist(Podcast15924.this.playlist);
            Podcast15924.this.audioService.playerType = 2;
          }
          isCacheEnabled();
          Podcast15924.this.supportInvalidateOptionsMenu();
        }
        Podcast15924.this.hideRefreshProgress();
        return;
      }
      // Only ERROR is handled further; PLAYLIST_SAVED is ignored.
      if ((!"com.mivorio.dev5592.app509392.Podcast15924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str)) && ("com.mivorio.dev5592.app509392.Podcast15924.PlaylistManager.broadcast.ERROR".equals(str)))
      {
        String str2 = paramIntent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
        if (str2 != null)
        {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str2);
          switch (localPlaylistStatus)
          {
          case ERROR_EXPANDING:
            Podcast15924.this.hideRefreshProgress();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Updates the list on cache broadcasts: STATUS_CHANGE refreshes the rows; DELETED toasts only
   * for uris in this playlist; LOADED for either cache file restarts reconciliation and refreshes;
   * ERROR shows its message when non-empty.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      isCacheEnabled();
      String str = paramIntent.getAction();
      if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(str))
      {
        RecyclerView.Adapter localAdapter = Podcast15924.this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        return;
      }
      if ((!"com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(str)) && (!"com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(str)))
      {
        // The DELETED toast is limited to uris this playlist contains, so deletions from other
        // playlists stay silent.
        if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(str))
        {
          String str1 = paramIntent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
          if ((str1 != null) && (str1.length() > 0) && (Podcast15924.this.playlist != null) && (Podcast15924.this.playlist.indexOfUri(str1) != -1))
            Toast.makeText(Podcast15924.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          return;
        }
        if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(str))
        {
          String str2 = paramIntent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
          if ((str2 != null) && ((str2.equals("audio_cache.dat")) || (str2.equals("Podcast15924_cache.dat"))))
          {
            Podcast15924.this.startCacheStatusTask();
            RecyclerView.Adapter localAdapter = Podcast15924.this.recyclerView.getAdapter();
            if (localAdapter != null)
              localAdapter.notifyDataSetChanged();
          }
          return;
        }
        // CANCELLED falls through with nothing to do.
        if ((!"com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(str)) && ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(str)))
        {
          String str3 = paramIntent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
          if ((str3 != null) && (str3.length() > 0))
            Toast.makeText(Podcast15924.this, str3, Toast.LENGTH_LONG).show();
        }
        return;
      }
      String str4 = paramIntent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
      if ((str4 != null) && (str4.length() > 0) && (Podcast15924.this.playlist != null))
        Podcast15924.this.playlist.indexOfUri(str4);
    }
  }

  /**
   * Reacts to AudioService broadcasts, but only while the service plays this playlist; others are
   * dropped.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!Podcast15924.this.isPlayingThisPlaylist())
        return;
      if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(str))
      {
        paramIntent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
        paramIntent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter localAdapter = Podcast15924.this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        return;
      }
      if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(str))
      {
        // The seek bar is found lazily, and its maximum is reset to the service's duration on
        // every position update, so a track change gets the right scale.
        if (Podcast15924.this.seekBar == null) Podcast15924.this.seekBar = (SeekBar)Podcast15924.this.findViewById(R.id.seekbar);
        if (Podcast15924.this.seekBar != null && Podcast15924.this.audioService != null) Podcast15924.this.seekBar.setMax(Podcast15924.this.audioService.getDuration());
        if (Podcast15924.this.seekBar != null)
        {
          int i = paramIntent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
          Podcast15924.this.seekBar.setProgress(i);
          Podcast15924.this.setCurrentTimeText(formatTime(i));
          return;
        }
        isDebugEnabled();
        return;
      }
      if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str))
      {
        isNowPlayingShown();
        return;
      }
      // Only ERROR is handled further; TRACK_CHANGED is ignored. A non-null message becomes the
      // status text.
      if ((!"com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(str)) && ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(str)))
      {
        String str2 = paramIntent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
        if (str2 != null)
          Podcast15924.this.setStatusText(str2);
      }
    }
  }

  // Brings the cache states of the playlist items in line with the files on disk and the player state.
  final class CacheStatusTask extends AsyncTask<Void, Void, Boolean>
  {
    public CacheStatusTask()
    {
    }

    @Override
    protected final Boolean doInBackground(Void... paramVarArgs)
    {
      // Runs off the main thread and reads the activity's fields as they are at that moment;
      // onStop nulls cacheService and onDestroy audioService, which is why the pass works on its
      // own copies of them.
      Playlist localPlaylist = Podcast15924.this.playlist;
      final AudioCacheService cacheService = Podcast15924.this.cacheService;
      final AudioService audioService = Podcast15924.this.audioService;
      boolean bool = false;
      // With no playlist or no cache service, nothing changes and false is returned.
      if ((localPlaylist != null) && (cacheService != null))
      {
        // With storage unavailable, every persistent item loses persistence and every DOWNLOADED
        // item drops to NONE, because the file check is never reached.
        boolean storageReady = StorageUtils.isStorageAvailable();
        boolean online = StorageUtils.isAutoDownloadEnabled();
        if (audioService != null)
        {
          // The current item is used only when the service plays this playlist; otherwise
          // AudioItem.empty() stands in.
          boolean isCurrentPlaylist = Podcast15924.this.playlist.isSamePlaylist(audioService.getPlaylist());
          AudioItem localCurrentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int j = Podcast15924.this.playlist.size();
          bool = false;
          // Cancellation is checked before each item, so a cancelled pass stops early.
          for (int i = 0; (i < j) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = Podcast15924.this.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String str = localAudioItem.uri;
              boolean isCurrentItem = localAudioItem.isSameAs(localCurrentItem);
              if (cacheService.isCached(str))
              {
                CacheItem localCacheItem = cacheService.getCacheItem(str);
                // A persistent item whose file is gone loses persistence.
                if (localCacheItem.persistent)
                {
                  if (!(storageReady && Podcast15924.this.isCachedFilePresent(localCacheItem.fileName)))
                  {
                    cacheService.setPersistent(str, false);
                    bool = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // Example: a non-persistent DOWNLOADED item whose file exists becomes
                  // persistent; if the file is missing it resets to NONE. Either way the rows need
                  // a refresh.
                  if (storageReady && Podcast15924.this.isCachedFilePresent(localCacheItem.fileName))
                    cacheService.setPersistent(str, true);
                  else
                    cacheService.setStatus(str, CacheItem.CacheState.NONE);
                  bool = true;
                }
                CacheItem.CacheState localCacheState = localCacheItem.state;
                // When isAutoDownloadEnabled is true, queued remote tracks that are not live
                // streams start downloading.
                if ((online) && (localCacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem.isRemote()) && (!localAudioItem.type.isLiveStream()))
                    cacheService.startDownload(localAudioItem.uri, false);
                }
                else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentItem)))
                {
                  // Items marked playing or streaming that are not the service's current track are
                  // set to STOPPED.
                  cacheService.setStatus(str, CacheItem.CacheState.STOPPED);
                  bool = true;
                }
              }
              // The current item's state follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused.
              if ((isCurrentPlaylist) && (isCurrentItem))
              {
                AudioCacheService localAudioCacheService;
                CacheItem.CacheState localNewState;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    localAudioCacheService = cacheService;
                    localNewState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    localAudioCacheService = cacheService;
                    localNewState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  // Neither playing nor paused: the item's state is left as is.
                  if (!audioService.isPaused())
                    continue;
                  localAudioCacheService = cacheService;
                  localNewState = CacheItem.CacheState.PAUSED;
                }
                localAudioCacheService.setStatus(str, localNewState);
                bool = true;
              }
            }
          }
        }
        else
        {
          // Without an audio service only the file checks run; queue and play states are not
          // touched.
          int j = Podcast15924.this.playlist.size();
          bool = false;
          for (int i = 0; (i < j) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = Podcast15924.this.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String str = localAudioItem.uri;
              if (cacheService.isCached(str))
              {
                CacheItem localCacheItem = cacheService.getCacheItem(str);
                // Persistent items with their file present are left alone; only the rest lose
                // persistence.
                if (localCacheItem.persistent)
                {
                  if (storageReady && Podcast15924.this.isCachedFilePresent(localCacheItem.fileName))
                    continue;
                  cacheService.setPersistent(str, false);
                }
                else
                {
                  // Only DOWNLOADED items are promoted or reset here.
                  if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (storageReady && Podcast15924.this.isCachedFilePresent(localCacheItem.fileName))
                    cacheService.setPersistent(str, true);
                  else
                    cacheService.setStatus(str, CacheItem.CacheState.NONE);
                }
                bool = true;
              }
            }
          }
        }
      }
      else if (Podcast15924.this.playlist != null)
      {
        AudioCacheService localAudioCacheService = Podcast15924.this.cacheService;
      }
      // true means at least one item changed, which onPostExecute uses to decide on a refresh.
      return bool;
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Rows refresh only for an uncancelled pass that changed something, and only while the list
     * exists.
     */
    @Override
    protected final void onPostExecute(Boolean paramBoolean)
    {
      if ((!isCancelled()) && (paramBoolean.booleanValue()) && (Podcast15924.this.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = Podcast15924.this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }
}
