/*
 * Shows a podcast episode list in a RecyclerView and drives playback, caching, track-info dialogs
 * and ringtone assignment through bound services. onStart binds AudioService and AudioCacheService
 * and registers four LocalBroadcastManager receivers; onStop asks for the cache to be saved,
 * unbinds the services and unregisters the receivers. The Playlist is built straight from resource
 * arrays or comes from Podcast23823_PlaylistManager, which loads or expands it in a service and
 * hands it back through a static holder plus a broadcast. Automatic playback from the
 * AutoPlayTrack extra needs both the audio service and the playlist, so the service connection
 * callback and refreshAdapter each check for the other. CacheSyncTask reconciles cache entries
 * with files on disk and the player state on a background thread.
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

public class Podcast23823
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Static, so it is shared by every instance of this activity; it gates the "download and play"
   * and "download" entries in the row context menu.
   */
  private static boolean downloadMenuEnabled = true;
  private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
  /**
   * Last text written to the track_title view. It is saved in instance state and reapplied in
   * onCreate, so an error message survives rotation.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * cacheBindRequested is set when bindService is called, and cacheServiceBound only when the
   * connection callback arrives. onStart checks both so it does not bind a second time while a
   * bind is still pending, and onStop clears both.
   */
  private boolean cacheServiceBound;
  private boolean cacheBindRequested;
  private AudioCacheService cacheService;
  private AudioCacheServiceReceiver cacheServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Stream uri compared by isNewHtml. When a live stream's uri equals this value, the Shoutcast
   * fetch is skipped and the info dialog opens with empty stats. It is saved and restored under
   * the key "LastBad7Html".
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  private boolean startPlaybackPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Remembers that the refresh spinner was requested before the options menu existed;
   * onCreateOptionsMenu replays the request once refreshMenuItem has been found.
   */
  private boolean startProgressWhenReady;
  /**
   * True only for an expandable playlist. When it is false, onCreateOptionsMenu removes the
   * refresh item from the menu.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheSource pendingMetadataItem;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  private int toolbarColor;
  int themeColor = -1;
  /**
   * pendingRequestCode and pendingTrackIndex carry a ringtone request (code 1, 2 or 3 plus the
   * track index) across permission dialogs, the settings screen and the permission callback. A
   * value of -1 means no request is pending, and every exit path resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int sentinelX = -536870913;
  private int sentinelY = -536870913;
  private boolean audioServiceBound = false;
  private boolean audioBindRequested = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean trackTextVisible = false;
  /**
   * Created with the no-argument constructor while the activity is being built, so it posts onto
   * the main thread. The track-info callbacks use it to touch dialogs from there.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
   * consumed once, either on service connect or in refreshAdapter, whichever finds both the
   * playlist and the service present.
   */
  private int autoPlayTrack = -1;

  /**
   * Each run flips currentTimeView between shown and hidden. trackTextVisible starts false, so the
   * first run hides the view, the second shows it, and so on. The timing comes from BlinkTimer.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Podcast23823.this.currentTimeView != null)
      {
        Podcast23823.this.currentTimeView.setVisibility(Podcast23823.this.trackTextVisible ? View.VISIBLE : View.INVISIBLE);
        Podcast23823.this.trackTextVisible = (!Podcast23823.this.trackTextVisible);
      }
    }
  });

  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      // The binder only carries a reference to the service, and the AudioService instance is read
      // out of it.
      ServiceBinder localServiceBinder = (ServiceBinder)paramAnonymousIBinder;
      Podcast23823.this.audioService = (AudioService)localServiceBinder.serviceReference.get();
      Podcast23823.this.audioServiceBound = true;
      Podcast23823.hasPlayerControls();

      // If the service already holds a non-empty playlist with the same identity, the activity
      // adopts the service's instance, so its current index and state show in the list. If the
      // service holds a different non-empty playlist, it is left alone. If the service holds
      // nothing, it is given this activity's playlist.
      if ((Podcast23823.this.playlist != null) && (Podcast23823.this.audioService != null))
      {
        Playlist localPlaylist = Podcast23823.this.audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (Podcast23823.this.playlist.isSamePlaylist(localPlaylist))
          {
            Podcast23823.this.playlist = localPlaylist;
            // The same value 2 is sent as the PLAYER_TYPE extra in this activity's intents, and it
            // is set on the service each time it is handed a playlist.
            Podcast23823.this.audioService.playerType = 2;
            Podcast23823.this.audioService.setActive(Podcast23823.isCachingEnabled());
            Podcast23823.isCachingEnabled();
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Podcast23823.this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null)
            {
              localPlaylistAdapter.setPlaylist(localPlaylist);
            }
          }
        }
        else
        {
          Podcast23823.this.audioService.setPlaylist(Podcast23823.this.playlist);
          Podcast23823.this.audioService.playerType = 2;
          Podcast23823.this.audioService.setActive(Podcast23823.isCachingEnabled());
        }
        Podcast23823.isCachingEnabled();
        Podcast23823.this.startCacheSync();
        // The auto-play track starts only when the service is stopped, or paused on another
        // playlist, so a track already playing from this list is not restarted. Either way the
        // request is consumed.
        if (Podcast23823.this.autoPlayTrack >= 0)
        {
          if ((Podcast23823.this.audioService.isStopped()) || ((Podcast23823.this.audioService.isPaused()) && (!Podcast23823.this.playlist.isSamePlaylist(Podcast23823.this.audioService.getPlaylist()))))
            Podcast23823.this.playTrack(Podcast23823.this.autoPlayTrack);
          Podcast23823.this.autoPlayTrack = -1;
          Podcast23823.this.startPlaybackPending = false;
        }
        else if (Podcast23823.this.startPlaybackPending)
        {
          Podcast23823.this.playTrack(0);
          Podcast23823.this.startPlaybackPending = false;
        }
      }
      // Rebuilds the options menu so that onPrepareOptionsMenu can show "go to current track" now
      // that the service is known.
      Podcast23823.this.supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      Podcast23823.this.audioServiceBound = false;
    }
  };

  /**
   * Connection to AudioCacheService. On connect it loads the shared and per-activity cache files,
   * attaches the service to the adapter so rows can show download state, and starts a cache sync.
   * On disconnect it detaches the service from the adapter again.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      ServiceBinder localServiceBinder = (ServiceBinder)paramAnonymousIBinder;
      Podcast23823.this.cacheService = (AudioCacheService)localServiceBinder.serviceReference.get();
      Podcast23823.this.cacheServiceBound = true;
      // These two file names are the ones AudioCacheServiceReceiver checks for in the LOADED
      // broadcast, and a match starts a new sync.
      Podcast23823.this.cacheService.selectFile("audio_cache.dat");
      Podcast23823.this.cacheService.loadCache("Podcast23823_cache.dat");
      Podcast23823.isCachingEnabled();
      // Activates the service only when it is already playing this activity's playlist.
      if ((Podcast23823.this.audioService != null) && (Podcast23823.this.playlist != null) && (Podcast23823.this.playlist.isSamePlaylist(Podcast23823.this.audioService.getPlaylist())))
      {
        Podcast23823.this.audioService.setActive(true);
      }
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Podcast23823.this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null)
      {
        localPlaylistAdapter.setCacheSource(Podcast23823.this.cacheService);
      }
      Podcast23823.this.startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      // Once disconnected, the adapter is handed null so rows stop reading from a service that is
      // no longer bound.
      Podcast23823.this.cacheServiceBound = false;
      Podcast23823.this.pendingMetadataItem = null;
      Podcast23823.isCachingEnabled();
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Podcast23823.this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null)
      {
        localPlaylistAdapter.setCacheSource(null);
      }
    }
  };

  /**
   * Updates the seek bar and time label from the service position, then reschedules itself 1000 ms
   * later on the seek bar as long as the service is playing. Once playback stops, the chain of
   * posts ends.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Podcast23823.this.audioService == null)
      {
        return;
      }
      if (Podcast23823.this.seekBar == null)
      {
        Podcast23823.hasPlayerControls();
        return;
      }
      // getPosition returns -1 when there is no position. That value is still passed to the seek
      // bar, but the time label is forced to "0:00" instead of being formatted.
      int i = Podcast23823.this.audioService.getPosition();
      if (i != -1)
      {
        Podcast23823.this.seekBar.setProgress(i);
        Podcast23823.this.setCurrentTimeText(Podcast23823.formatTime(i));
      }
      else
      {
        Podcast23823.this.seekBar.setProgress(i);
        Podcast23823.this.setCurrentTimeText("0:00");
      }
      if (Podcast23823.this.audioService.isPlaying())
      {
        Podcast23823.this.seekBar.postDelayed(Podcast23823.this.progressUpdater, 1000L);
      }
    }
  };

  /**
   * PendingIntent.getService with flags 0 returns an existing PendingIntent when the request code
   * and intent match one, so callers pass a fresh code from RequestCodes.next() to keep each
   * download-and-play request separate.
   */
  static PendingIntent createPlayPendingIntent(Context paramContext, Playlist paramPlaylist, int paramInt1, String paramString, int paramInt2)
  {
    return PendingIntent.getService(paramContext, paramInt2, createPlayIntent(paramContext, paramPlaylist, paramInt1, paramString), 0);
  }

  /**
   * Builds a PLAY intent for AudioService that carries the track index, player type 2, the
   * playlist id, the playlist manager's action prefix, an optional title, and a PendingIntent that
   * starts the manager's LOAD of "Podcast23823_playlist.json".
   */
  private static Intent createPlayIntent(Context paramContext, Playlist paramPlaylist, int paramInt, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, paramContext, AudioService.class);
    localIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", paramInt);
    localIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
    if (paramPlaylist != null)
    {
      localIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", paramPlaylist.id);
    }
    String str1 = Podcast23823_PlaylistManager.getActionPrefix();

    localIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", str1);
    if ((paramString != null) && (!paramString.isEmpty()))
    {
      localIntent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", paramString);
    }
    Intent localIntent1 = Podcast23823_PlaylistManager.createLoadIntent(paramContext, "Podcast23823_playlist.json");
    int i = RequestCodes.next();
    PendingIntent localPendingIntent = PendingIntent.getService(paramContext, i, localIntent1, 0);

    localIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", localPendingIntent);
    return localIntent;
  }

  /**
   * Builds share text such as "Title (Artist, Album, Date) uri" and puts it in the listening_to
   * string. Only the parts that are present go inside the parentheses. Example: title "Ep 1", no
   * artist, album "Show", no date gives "Ep 1 (Show) " plus the uri. With no title, only the uri
   * is used. With no title and no uri, the argument is "".
   */
  private String formatTrackLabel(AudioItem paramAudioItem)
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
        boolean bool1 = (str3 != null) && (str3.length() > 0);
        boolean bool2 = (str4 != null) && (str4.length() > 0);
        boolean bool3 = (str5 != null) && (str5.length() > 0);
        if ((bool1) || (bool2) || (bool3))
        {
          // Flag 524304 is DateUtils.FORMAT_SHOW_DATE (16) plus FORMAT_ABBREV_ALL (524288), so the
          // date is shown abbreviated and without a time.
          String str6 = str2 + " (";
          if (bool1)
          {
            str6 = str6 + str3;
            if (bool2) {
              str6 = str6 + ", " + str4;
            }
            if (bool3)
            {
              Date localDate2 = DateParser.parse(str5);
              str6 = str6 + ", " + DateUtils.formatDateTime(this, localDate2.getTime(), 524304);
            }
          }
          else if (bool2)
          {
            str6 = str6 + str4;
            if (bool3)
            {
              Date localDate1 = DateParser.parse(str5);
              str6 = str6 + ", " + DateUtils.formatDateTime(this, localDate1.getTime(), 524304);
            }
          }
          else if (bool3)
          {
            Date localDate3 = DateParser.parse(str5);
            str6 = str6 + DateUtils.formatDateTime(this, localDate3.getTime(), 524304);
          }
          str2 = str6 + ")";
        }
        // The title branch is entered only when the title is non-empty, so a space always
        // separates the label from the uri.
        str1 = (str2.length() > 0 ? str2 + " " : str2) + paramAudioItem.uri;
      }
      else
      {
        String str8 = paramAudioItem.uri;
        if ((str8 != null) && (str8.length() > 0))
        {
          str1 = paramAudioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, str1);
  }

  /**
   * Runs the ringtone action once storage write permission is known. The request code and track
   * index are stored first, because the permission result and the rationale dialog arrive later
   * and need them. Request codes 1, 2 and 3 map to the matching RingtoneManager types. Note that code 3
   * becomes TYPE_ALARM.
   */
  private void applyRingtoneAfterPermission(int paramInt1, int paramInt2)
  {
    this.pendingRequestCode = paramInt1;
    this.pendingTrackIndex = paramInt2;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        // The dialog buttons report DialogInterface.BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2).
        // Positive asks for the permission using the stored request code, which makes that code
        // come back to onRequestPermissionsResult. Anything else drops the pending request.
        DialogInterface.OnClickListener local14 = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            switch (paramAnonymousInt)
            {
            case -1:
              ActivityCompat.requestPermissions(Podcast23823.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast23823.this.pendingRequestCode);
              return;
            case -2:
            default:
              Podcast23823.this.pendingRequestCode = -1;
              Podcast23823.this.pendingTrackIndex = -1;
              return;
            }
          }
        };
        DialogInterface.OnCancelListener local15 = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            Podcast23823.this.pendingRequestCode = -1;
            Podcast23823.this.pendingTrackIndex = -1;
          }
        };
        String str = getString(R.string.file_save_permission_request);
        showPermissionDialog(str, local14, local15);
        return;
      }
      // When no rationale is needed, the system prompt is shown straight away, and its answer
      // arrives in onRequestPermissionsResult under the same code 1, 2 or 3.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      return;
    }

    switch (paramInt1)
    {
      case 1:
        setTrackAsRingtone(paramInt2, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setTrackAsRingtone(paramInt2, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setTrackAsRingtone(paramInt2, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }

    // This is reached only when the permission is already granted and the ringtone has been
    // handled synchronously, so the pending request is finished here.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist. The result arrives as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass 86,400,000 ms (24 × 60 × 60 ×
   * 1000, one day), or 0 from onCreate while a track-info dialog is involved.
   */
  private void loadPlaylist(long paramLong)
  {
    Intent localIntent = new Intent("com.mivorio.dev5592.app509392.Podcast23823.PlaylistManager.action.LOAD", null, this, Podcast23823_PlaylistManager.class);

    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast23823_playlist.json");
    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  /**
   * Called by the info-task callbacks when the metadata is ready. The fields are cleared at once
   * so the fetch no longer counts as in progress for onSaveInstanceState. The dialog swap is
   * posted to the main thread: the progress dialog (3) is removed, the texts are filled, and the
   * info dialog (2) is shown with its scroll reset to the top.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final ShoutcastInfo paramShoutcastInfo)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Podcast23823.this.removeDialog(3);
          Podcast23823.this.applyTrackInfoText(paramAudioItem, paramShoutcastInfo);
          Podcast23823.this.trackInfoScrollY = 0;
          Podcast23823.this.showingTrackInfo = true;
          Podcast23823.this.showDialog(2);
          Podcast23823.this.isNewHtml(paramAudioItem.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to the service and to the playlist, then stores its enum name under
   * "REPEAT_MODE" in the shared preferences file named here. The toast is shown only when a
   * message is given; menu selections pass null and stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null)
    {
      this.audioService.setRepeatMode(paramRepeatMode);
    }
    if (this.playlist != null)
    {
      this.playlist.repeatMode = paramRepeatMode;
    }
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
      // One Toast is created lazily and reused, and its text is replaced for each message.
      if (this.toast == null)
      {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  /**
   * Stream statistics are only shown when real Shoutcast data arrived. The current song is placed
   * under the title after a blank line, and a status of 0 counts as offline. Artist, album and
   * year are always cleared here; a file's tags fill them through Podcast23823$16.
   */
  private void applyTrackInfoText(AudioItem paramAudioItem, ShoutcastInfo paramShoutcastInfo)
  {
    String str1;
    if ((paramShoutcastInfo != null) && (paramShoutcastInfo != ShoutcastInfo.empty()))
    {
      String str2 = System.getProperty("line.separator");
      if (paramShoutcastInfo.getSongTitle().length() > 0)
        this.trackInfoTitle = (paramAudioItem.title + str2 + str2 + paramShoutcastInfo.getSongTitle());
      else
        this.trackInfoTitle = paramAudioItem.title;
      String str4;
      if (paramShoutcastInfo.status != 0)
        str4 = getString(R.string.metadata_status_online);
      else
        str4 = getString(R.string.metadata_status_offline);
      // The stats text puts the online or offline status, the current and unique listeners, the
      // peak, the maximum and the bitrate on separate lines, using the platform line separator.
      str1 = str4 + str2 + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramShoutcastInfo.currentListeners), Integer.valueOf(paramShoutcastInfo.uniqueListeners) }) + str2 + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramShoutcastInfo.peakListeners) }) + str2 + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramShoutcastInfo.maxListeners) }) + str2 + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramShoutcastInfo.bitrate) });
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      str1 = "";
    }
    this.trackInfoShoutcast = str1;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }

  /**
   * The same click listener serves both buttons and tells them apart by the button value it
   * receives. Dismissing without a button goes to the cancel listener.
   */
  private void showPermissionDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  private static boolean hasPlayerControls()
  {
    return false;
  }

  private boolean cachedFileExists(String paramString)
  {
    // False when the cache service is unbound or the key is empty; otherwise it checks whether the
    // cache service's path for the key exists on disk.
    return (this.cacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.cacheService.getFilePath(paramString)).exists());
  }

  /**
   * True when the uri differs from lastBadHtml; a null uri gives false, so no stream fetch is
   * started for it.
   */
  private boolean isNewHtml(String paramString)
  {
    if (paramString != null) {
      return !paramString.equals(this.lastBadHtml);
    }
    return false;
  }

  private static String formatTime(int paramInt)
  {
    return TimeFormatter.format(paramInt);
  }

  /**
   * From API 23, changing the ringtone needs the WRITE_SETTINGS special access, which can only be
   * granted on a system settings screen. The request is stored first, then the user is sent to
   * that screen for this package. The answer returns through onActivityResult with code 50.
   */
  private void requestWriteSettingsPermission(int paramInt1, int paramInt2)
  {
    this.pendingRequestCode = paramInt1;
    this.pendingTrackIndex = paramInt2;
    String str = getString(R.string.write_settings_permission_request);

    DialogInterface.OnClickListener local16 = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        switch (paramAnonymousInt)
        {
        case -1:
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          Uri localUri = Uri.parse("package:com.mivorio.dev5592.app509392");
          localIntent.setData(localUri);
          Podcast23823.this.startActivityForResult(localIntent, 50);
          return;
        case -2:
        default:
          Podcast23823.this.pendingRequestCode = -1;
          Podcast23823.this.pendingTrackIndex = -1;
          return;
        }
      }
    };
    DialogInterface.OnCancelListener local17 = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramAnonymousDialogInterface)
      {
        Podcast23823.this.pendingRequestCode = -1;
        Podcast23823.this.pendingTrackIndex = -1;
      }
    };
    showPermissionDialog(str, local16, local17);
  }

  /**
   * Hands a newly loaded playlist to the service while keeping the track that is currently
   * playing. If the service's playlist is identical (matches), only the playback state is copied.
   * If it is a different playlist, the method returns without handing anything over. Otherwise the
   * current index is carried across before the handover.
   */
  private void syncPlaylistWithService(Playlist paramPlaylist)
  {
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.isDebugEnabled();
        if (!localPlaylist.matches(this.playlist))
        {
          if (!localPlaylist.isSamePlaylist(paramPlaylist))
          {
            return;
          }
          // The service playlist's own index is trusted only when the item at that index is the
          // service's current item. Otherwise the current item is looked up in the new playlist,
          // first by item and then by uri. Example: a service index of -1 with current item "ep5"
          // leads to the position of "ep5" in the new list.
          int i = localPlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem3 = this.audioService.getCurrentItem();
            if (localAudioItem3 != null)
            {
              i = paramPlaylist.indexOf(localAudioItem3);
              if (i == -1)
              {
                i = paramPlaylist.indexOfUri(localAudioItem3.uri);
              }
            }
            else
            {
              i = -1;
            }
          }
          // An index of -1 or one out of range leaves the new playlist's own current index
          // unchanged.
          if (paramPlaylist.isValidIndex(i))
            paramPlaylist.setCurrentIndex(i);
        }
        paramPlaylist.state = this.audioService.getState();
      }

      // This is also reached when the service had no playlist at all, and then it simply receives
      // this one.
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.playerType = 2;
    }
  }

  /**
   * The status text is stored before the view is touched, so a message that arrives while the view
   * is missing is still saved and restored later. The view is looked up lazily and dropped in
   * onStop and playTrack.
   */
  private void setStatusText(String paramString)
  {
    this.statusText = paramString;
    if (this.titleView == null)
    {
      this.titleView = (TextView)findViewById(R.id.track_title);
    }
    if (this.titleView != null)
    {
      this.titleView.setText(paramString);
    }
  }

  private static boolean showsNowPlayingText()
  {
    return false;
  }

  /**
   * Moves the playlist cursor, then starts AudioService with its play action for that index. A
   * saved cache progress of 0 or more is added as SEEK_TO, so an episode resumes where it was
   * left. The item comes from the adapter, so nothing plays before the adapter exists or while the
   * service reference is null.
   */
  private void playTrack(int paramInt)
  {
    if (this.playlist != null)
    {
      this.playlist.setCurrentIndex(paramInt);
    }
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem localAudioItem = null;
    if (localPlaylistAdapter != null)
    {
      localAudioItem = (AudioItem)localPlaylistAdapter.getItem(paramInt);
    }
    if ((localAudioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setActive(true);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", paramInt);
      if (this.cacheService != null)
      {
        int j = this.cacheService.getProgress(localAudioItem.uri);
        if (j >= 0)
          localIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", j);
      }
      startService(localIntent);
      // Cleared so that setStatusText finds the title view again after playback starts.
      this.titleView = null;
      // Binding uses the same play intent. audioBindRequested keeps onStart from issuing a second
      // bind before the connection arrives.
      if (!this.audioServiceBound)
      {
        this.audioBindRequested = true;
        bindService(localIntent, this.audioConnection, 1);
      }
    }
  }

  /**
   * Checks in order: external storage is mounted, a playlist exists, the index is valid, and the
   * item is not a live stream, then checks telephony for the phone ringtone. Each failure shows
   * its own toast. On success the work goes to SetRingtoneService, whose result comes back as a
   * RINGTONE_SET or ERROR broadcast.
   */
  private void setTrackAsRingtone(int paramInt1, int paramInt2)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem1;
        if (this.playlist.isValidIndex(paramInt1))
        {
          localAudioItem1 = this.playlist.getItem(paramInt1);
        }
        else
        {
          localAudioItem1 = null;
        }
        if (localAudioItem1 != null)
        {
          if (localAudioItem1.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(paramInt2)), Toast.LENGTH_LONG).show();
            return;
          }
          // TYPE_RINGTONE, the phone ringtone, is refused on devices with no telephony.
          if ((!isCellularDevice()) && (paramInt2 == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", localAudioItem1);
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
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(paramInt2)), Toast.LENGTH_LONG).show();
  }

  private static boolean isCachingEnabled()
  {
    return true;
  }

  /**
   * Only the three RingtoneManager types have names. Any other value throws IllegalArgumentException, so callers
   * must map request codes to types first.
   */
  private String getRingtoneTypeName(int paramInt)
  {
    int i;
    switch (paramInt)
    {
      case RingtoneManager.TYPE_RINGTONE:
        i = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        i = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        i = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + paramInt);
    }
    return getString(i);
  }

  private static boolean autoPlaysOnLoad()
  {
    return false;
  }

  /**
   * Returns "podcast_event".
   */
  private static String getAnalyticsEventName()
  {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Registers a new, empty playlist shell with this activity's id and modes in the manager's
   * static holder. It then asks the manager to expand it from the track resource arrays and save
   * the result to the JSON file. The refresh spinner runs until a PLAYLIST_EXPANDED broadcast or
   * an ERROR_EXPANDING status stops it.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev5592.app509392.Podcast23823.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast23823_PlaylistManager.class);

    Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
    localPlaylistBuilder.id = "Podcast23823/podcast_playlist_40";
    localPlaylistBuilder.type = Playlist.PlaylistType.MANUAL;
    // The shuffle mode is read before the shell replaces anything, so the user's current choice
    // carries into the expanded playlist.
    localPlaylistBuilder.shuffleMode = resolveShuffleMode();
    localPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    localPlaylistBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast23823_Episode";
    Podcast23823_PlaylistManager.setLoadedPlaylist(localPlaylistBuilder.build());
    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23823_track_files);
    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23823_track_titles);
    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23823_track_descriptions);
    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23823_track_types);
    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast23823_playlist.json");
    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter the first time and updates it on later calls, then restores the saved
   * scroll position. It finishes with the same auto-play rule as the service connection callback,
   * so whichever of the two runs second starts playback.
   */
  private void refreshAdapter()
  {
    if (this.recyclerView == null)
    {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast23823));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter2 = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (localPlaylistAdapter2 != null)
      {
        localPlaylistAdapter2.setPlaylist(this.playlist);
        if (this.cacheService != null)
        {
          localPlaylistAdapter2.setCacheSource(this.cacheService);
        }
      }
    }
    restoreListPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean bool1 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool1)))
        {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        // With no auto-play index and no pending start, the method returns here and leaves
        // startPlaybackPending as it is.
        if (!this.startPlaybackPending)
        {
          return;
        }
        boolean bool2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool2)))
        {
          playTrack(0);
        }
      }
      this.startPlaybackPending = false;
    }
  }

  /**
   * Precedence: the current playlist's mode, then the service's mode, then SEQUENTIAL when neither
   * exists.
   */
  private Playlist.ShuffleMode resolveShuffleMode()
  {
    Playlist.ShuffleMode localShuffleMode = null;
    if (localShuffleMode == null)
    {
      if (this.playlist != null)
      {
        localShuffleMode = this.playlist.shuffleMode;
      }
      else if (this.audioService != null)
      {
        localShuffleMode = this.audioService.getShuffleMode();
      }
      else
      {
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return localShuffleMode;
  }

  private void restoreListPosition()
  {
    // getPreferences(0) is this activity's private preferences file. "listIndex" defaults to 0,
    // which scrolls to the top.
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      int k = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
      {
        this.layoutManager.scrollToPosition(k);
      }
    }
  }

  private void setCurrentTimeText(String paramString)
  {
    if (this.currentTimeView == null)
    {
      this.currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null)
    {
      this.currentTimeView.setText(paramString);
    }
  }

  /**
   * Stores the first fully visible row under "listIndex", using 0 when no row is fully visible
   * (-1). It also stores the playlist's state name and current index. commit writes synchronously,
   * so the values are on disk before onPause returns.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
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
          localEditor.commit();
        }
      }
    }
  }

  /**
   * True only when the service's playlist has the same identity as this one. The transport buttons
   * and AudioServiceReceiver use this to decide whether the service's state belongs to this list.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  private boolean canWriteSettings()
  {
    // Before API 23 (M), WRITE_SETTINGS is granted at install time, so the check passes.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Cancels any running sync before starting a new one, so only the latest task reports a change.
   * The cancelled task stops its loop at the next isCancelled check.
   */
  private void startCacheSync()
  {
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
    }
    this.cacheSyncTask = new CacheSyncTask();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.execute(new Void[0]);
    }
  }

  private boolean isCellularDevice()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // Only PHONE_TYPE_NONE (0) counts as having no telephony. A missing TelephonyManager is
    // treated as a cellular device, so the ringtone is not refused in that case.
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }

  private static boolean isExternalStorageMounted()
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * If the menu item is not there yet, the request is remembered in startProgressWhenReady and
   * replayed by onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    boolean bool = true;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      bool = false;
    }
    this.startProgressWhenReady = bool;
  }

  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * The playlist goes through the manager's static holder, not through the intent, and the SAVE
   * action writes it to the JSON file. The manager answers with PLAYLIST_SAVED.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev5592.app509392.Podcast23823.PlaylistManager.action.SAVE", null, this, Podcast23823_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast23823_playlist.json");
    Podcast23823_PlaylistManager.setLoadedPlaylist(this.playlist);
    startService(localIntent);
  }

  /**
   * Opens the episode detail screen for the row. The playlist is passed through the manager's
   * static holder, and only the index goes in the intent. The launch is handed to
   * AdLoader.showInterstitial wrapped in an ActivityLauncher.
   */
  @Override
  public final void onItemClick(int paramInt)
  {
    if (paramInt < 0)
    {
      return;
    }
    Intent localIntent1 = new Intent(this, Podcast23823_Episode.class);
    localIntent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    localIntent1.putExtra("TRACK_INDEX", paramInt);
    Podcast23823_PlaylistManager.setLoadedPlaylist(this.playlist);
    AdLoader.showInterstitial(this, new ActivityLauncher(this, localIntent1));
  }

  /**
   * Builds the row menu. Group ids select the action and the item id holds the track index, and
   * onContextItemSelected reads them back the same way. Remote items that are not stored locally
   * get download and stream controls driven by the live service state. Local or stored items get
   * play controls driven by the playlist's saved state.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(paramInt)))
    {
      return;
    }
    AudioItem localAudioItem = this.playlist.getItem(paramInt);
    if (localAudioItem != null)
    {
      paramContextMenu.setHeaderTitle(localAudioItem.title);
    }
    else
    {
      paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (this.cacheService != null)
    {
      boolean bool1 = true;
      // Example: a remote episode in state QUEUED gets no download entries (already queued) and no
      // cancel entry (not downloading), but it does get "stream", because QUEUED is not among the
      // excluded states.
      if ((localAudioItem != null) && (localAudioItem.isRemote()) && (!localAudioItem.isLocalFile()) && (!this.cacheService.isStored(localAudioItem.uri)))
      {
        if (downloadMenuEnabled)
        {
          CacheItem.CacheState localCacheState1;
          boolean bool2;
          if ((this.cacheService != null) && ((localCacheState1 = this.cacheService.getStatus(localAudioItem.uri)) != CacheItem.CacheState.QUEUED) && (localCacheState1 != CacheItem.CacheState.DOWNLOADING) && (localCacheState1 != CacheItem.CacheState.DOWNLOADED) && (localCacheState1 != CacheItem.CacheState.PLAYING))
            bool2 = true;
          else
            bool2 = false;
          if (bool2)
          {
            if (this.cacheService.getStatus(localAudioItem.uri) != CacheItem.CacheState.STREAMING)
              paramContextMenu.add(11, paramInt, 0, R.string.audio_context_menu_download_and_play);
            paramContextMenu.add(12, paramInt, 0, R.string.audio_context_menu_download);
          }
        }
        if ((this.cacheService != null) && (this.cacheService.getStatus(localAudioItem.uri) == CacheItem.CacheState.DOWNLOADING))
          paramContextMenu.add(13, paramInt, 0, R.string.audio_context_menu_cancel_download);
        CacheItem.CacheState localCacheState2;
        if ((this.cacheService != null) && ((localCacheState2 = this.cacheService.getStatus(localAudioItem.uri)) != CacheItem.CacheState.STREAMING) && (localCacheState2 != CacheItem.CacheState.DOWNLOADING) && (localCacheState2 != CacheItem.CacheState.DOWNLOADED) && (localCacheState2 != CacheItem.CacheState.PLAYING))
          paramContextMenu.add(14, paramInt, 0, R.string.audio_context_menu_stream);
        // bool1 ends up true only when the service is playing this playlist and the row is its
        // current track; the pause, stop and rewind entries depend on it.
        if (!((this.audioService != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))) || (!this.playlist.isCurrentIndex(paramInt)))
          bool1 = false;
        if ((bool1) && (this.audioService.isPlaying()))
          paramContextMenu.add(16, paramInt, 0, R.string.audio_context_menu_pause);
        // Rewind is offered when the service position is past 0 or, for a row that is not playing,
        // when the cache holds a saved progress above 0.
        if ((bool1) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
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
        if (!((this.audioService != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))) || (!this.playlist.isCurrentIndex(paramInt)))
          bool1 = false;
        AudioService.PlaybackState localPlaybackState = this.playlist.state;
        // Play is offered unless this row is the current track and is already playing.
        if ((!bool1) || (localPlaybackState != AudioService.PlaybackState.Playing))
          paramContextMenu.add(15, paramInt, 0, R.string.audio_context_menu_play);
        if (bool1)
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
        // Delete is offered only for items whose file the cache service reports as stored.
        if ((localAudioItem != null) && (this.cacheService.isStored(localAudioItem.uri)))
          paramContextMenu.add(19, paramInt, 0, R.string.audio_context_menu_delete);
      }
    }
    if (this.shareEnabled)
      paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
    // Track info (group 6) is added for every valid row, even when the cache service is unbound.
    paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast23823_activity_title);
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
    return helper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Code 50 is the return from the write-settings screen. If access is now granted and a request
   * is pending, the flow continues to the storage-permission step. If not, the request is dropped.
   */
  @Override
  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    if (paramInt1 == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
        {
          applyRingtoneAfterPermission(this.pendingRequestCode, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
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
   * Handles the transport and mode buttons. Play, pause and stop send intents to the bound
   * service. Previous and next go to the service when it is playing this playlist; otherwise they
   * only move this playlist's cursor and redraw the list.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView == null)
    {
      return;
    }
    int i = paramView.getId();
    if (i == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 2;
        Intent localIntent1 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // The current index is sent, or 0 when there is no playlist.
        localIntent1.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        localIntent1.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
        startService(localIntent1);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast", "Play", "Podcast23823");
      }
    }
    else if (i == R.id.pause)
    {
      if (this.audioService != null)
      {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (i == R.id.stop)
    {
      if (this.audioService != null)
      {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (i == R.id.prev)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter localAdapter1 = this.recyclerView.getAdapter();
        if (localAdapter1 != null)
        {
          localAdapter1.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (i == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter localAdapter1 = this.recyclerView.getAdapter();
        if (localAdapter1 != null)
        {
          localAdapter1.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (i == R.id.indicator_shuffle)
    {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE on the playlist only. The service is not
      // told here.
      if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        Playlist.ShuffleMode localShuffleMode1 = Playlist.ShuffleMode.SHUFFLE;
        if (this.playlist != null) this.playlist.shuffleMode = localShuffleMode1;
        Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
        return;
      }
      Playlist.ShuffleMode localShuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;
      if (this.playlist != null) this.playlist.shuffleMode = localShuffleMode2;
      Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
    }
    else if (i == R.id.indicator_repeat)
    {
      // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and a missing mode counts as OFF.
      Playlist.RepeatMode localRepeatMode = (this.playlist != null) && (this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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

  /**
   * The item id is the track index from onCreateItemContextMenu and the group id is the action. An
   * item id of -1 means the item did not come from a row menu, so it goes to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    if (i == -1)
    {
      return super.onContextItemSelected(paramMenuItem);
    }
    int j = paramMenuItem.getGroupId();
    // Track info sets trackInfoItem and shows the progress dialog. onPrepareDialog for dialog 3
    // then starts the fetch that matches the item type.
    if (j == 6)
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem2 = this.playlist.getItem(i);
        if (localAudioItem2 != null)
        {
          this.trackInfoItem = localAudioItem2;
          showDialog(3);
        }
      }
      return true;
    }
    // Groups 1 to 3 each pass through two gates: write-settings access first, then storage
    // permission inside applyRingtoneAfterPermission.
    switch (j)
    {
    case 1:
      if (this.ringtoneAllowed)
      {
        if (canWriteSettings())
          applyRingtoneAfterPermission(1, i);
        else
          requestWriteSettingsPermission(1, i);
      }
      break;
    case 2:
      if (this.notificationAllowed)
      {
        if (canWriteSettings())
          applyRingtoneAfterPermission(2, i);
        else
          requestWriteSettingsPermission(2, i);
      }
      break;
    case 3:
      if (this.alarmAllowed)
      {
        if (canWriteSettings())
          applyRingtoneAfterPermission(3, i);
        else
          requestWriteSettingsPermission(3, i);
      }
      break;
    case 4:
      if (this.shareEnabled)
      {
        Intent localShareIntent = null;
        if (this.playlist != null)
        {
          AudioItem localAudioItem3 = this.playlist.getItem(i);
          if (localAudioItem3 != null)
          {
            String localShareTitle = formatTrackLabel(localAudioItem3);
            // Falls back to the app name when the formatted label is empty.
            String str1 = localShareTitle.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor)) : localShareTitle;
            localShareIntent = new Intent("android.intent.action.SEND");
            localShareIntent.setType("text/plain");
            localShareIntent.putExtra("android.intent.extra.TEXT", str1);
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
        if (localShareIntent != null)
        {
          startActivity(localShareIntent);
        }
      }
      break;
    case 11:
      if (this.playlist != null)
      {
        AudioItem localAudioItem5 = this.playlist.getItem(i);
        if ((localAudioItem5 != null) && (localAudioItem5.isRemote()) && (!localAudioItem5.type.isLiveStream()))
        {
          // Download and play: the download is given a PendingIntent to the play intent under a
          // fresh request code, so playback can start once the file is cached. Without a bound
          // cache service, the same request is sent as a DOWNLOAD intent with the AUTOPLAY extras.
          int i37 = RequestCodes.next();
          PendingIntent localPendingIntent = createPlayPendingIntent(this, this.playlist, i, localAudioItem5.title, i37);
          if (localPendingIntent != null)
          {
            if (this.cacheService != null)
            {
              this.cacheService.downloadFile(localAudioItem5.uri, false, true, localPendingIntent);
            }
            else
            {
              Intent localIntent5 = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent5.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", localAudioItem5.uri);
              localIntent5.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
              localIntent5.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", localPendingIntent);
              startService(localIntent5);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast23823");
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    case 12:
      if (this.playlist != null)
      {
        AudioItem localAudioItem6 = this.playlist.getItem(i);
        if ((localAudioItem6 != null) && (localAudioItem6.isRemote()) && (!localAudioItem6.type.isLiveStream()))
        {
          if (this.cacheService == null)
          {
            // Without a bound service, the download is requested by intent with AUTOPLAY false;
            // with one, it is started directly.
            Intent localIntent6 = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent6.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", localAudioItem6.uri);
            localIntent6.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
            startService(localIntent6);
          }
          else
          {
            this.cacheService.startDownload(localAudioItem6.uri, false);
          }
        }
      }
      break;
    case 13:
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem localAudioItem4 = this.playlist.getItem(i);
        if (localAudioItem4 != null)
        {
          this.cacheService.cancelDownload(localAudioItem4.uri);
        }
      }
      break;
    // Stream and play share the same path, and playTrack resumes from any saved cache progress.
    case 14:
    case 15:
      playTrack(i);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast", "Play", "Podcast23823");
      break;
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
    case 18:
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean bool1 = false;
        // For the track currently playing, the service seeks to 0 and the saved progress is reset.
        // For any other row, only the saved progress is reset, which needs the cache service. The
        // list is redrawn only when something was reset.
        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
        {
          this.audioService.playerType = 2;
          this.audioService.setActive(true);
          this.audioService.seekTo(0);
          if (this.cacheService != null)
          {
            this.cacheService.setProgress(this.playlist.getUri(i), 0);
          }
          bool1 = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setProgress(this.playlist.getUri(i), 0);
          bool1 = true;
        }
        if (bool1)
        {
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
          {
            localAdapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case 19:
      if (this.playlist != null)
      {
        AudioItem localAudioItem7 = this.playlist.getItem(i);
        if (localAudioItem7 != null)
        {
          // Delete goes by intent when the cache service is unbound and by direct call otherwise.
          // The DELETED broadcast then shows a toast for uris in this playlist.
          if (this.cacheService == null)
          {
            Intent localIntent7 = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            localIntent7.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", localAudioItem7.uri);
            startService(localIntent7);
          }
          else
          {
            this.cacheService.deleteFile(localAudioItem7.uri);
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
   * Sets up the list, restores the track-info state, reads the auto-play extra, and then gets a
   * playlist by one of three routes: build it straight from resources, ask the manager to load it,
   * or, if the manager is already busy, wait for its broadcast. Ads and the display rotation are
   * set up last.
   */
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast23823_activity_title);
    this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeColor == -1)
    {
      this.themeColor = AppUtils.getAppNameResId(this);
    }
    boolean bool2;
    if (paramBundle != null)
    {
      bool2 = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = bool2;
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem)paramBundle.getParcelable("GettingTrackInfo");
      // bool2 is true when the info dialog was showing, or when a restored fetch item exists. In
      // that case the load below uses a max age of 0 instead of one day.
      if (this.trackInfoItem != null)
        bool2 = true;
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null)
      {
        setStatusText(this.statusText);
      }
      this.startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      bool2 = false;
    }
    Intent localIntent2 = getIntent();
    if (localIntent2 != null)
    {
      this.autoPlayTrack = localIntent2.getIntExtra("AutoPlayTrack", -1);
      // The getBooleanExtra call only reads the extra; its value is not stored.
      localIntent2.getBooleanExtra("fromNotification", false);
    }
    this.startPlaybackPending = false;
    // When the manager is not busy, an expandable playlist is loaded through the manager, and a
    // plain one is built synchronously from the resource arrays and shown at once.
    if (!Podcast23823_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23823_track_types, R.array.Podcast23823_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        loadPlaylist((!this.showingTrackInfo) && (!bool2) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistBuilder localPlaylistBuilder1 = new Playlist.PlaylistBuilder(this);
        localPlaylistBuilder1.id = "Podcast23823/podcast_playlist_40";
        Playlist.PlaylistBuilder localPlaylistBuilder2 = localPlaylistBuilder1.addTracks(this, R.array.Podcast23823_track_files, R.array.Podcast23823_track_titles, R.array.Podcast23823_track_descriptions, R.array.Podcast23823_track_types);
        localPlaylistBuilder2.type = Playlist.PlaylistType.MANUAL;
        localPlaylistBuilder2.shuffleMode = resolveShuffleMode();
        localPlaylistBuilder2.repeatMode = Playlist.RepeatMode.OFF;
        localPlaylistBuilder2.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast23823_Episode";
        this.playlist = localPlaylistBuilder2.build();
        refreshAdapter();
      }
    }
    else
    {
      // The manager is already loading or expanding, for example after rotation. A fresh start
      // recomputes expandability; a restore keeps the saved flags. The spinner is resumed only
      // while the manager is expanding.
      if (paramBundle == null)
      {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23823_track_types, R.array.Podcast23823_track_files);
      }
      if (Podcast23823_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (localDisplay != null)
    {
      this.displayRotation = localDisplay.getRotation();
    }
  }

  /**
   * Dialog 2 is the track-info view and dialog 3 is the indeterminate "getting track info"
   * progress. Managed dialogs are created once per id until removeDialog, so their contents are
   * filled in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    switch (paramInt)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      DialogInterface.OnClickListener local2 = new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          // Closing the info dialog by OK or by cancel clears showingTrackInfo, so it is not
          // reopened after a configuration change.
          Podcast23823.this.showingTrackInfo = false;
        }
      };
      DialogInterface.OnCancelListener local3 = new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          Podcast23823.this.showingTrackInfo = false;
        }
      };
      return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, local2).setOnCancelListener(local3).create();
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      DialogInterface.OnCancelListener local1 = new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
          // request builds a fresh one and no late callback opens the info dialog. When no task is
          // set, nothing happens here.
          if (Podcast23823.this.trackInfoTask != null)
          {
            Podcast23823.this.trackInfoTask.cancel(true);
            Podcast23823.this.trackInfoTask = null;
            Podcast23823.this.trackInfoItem = null;
            Podcast23823.this.removeDialog(3);
          }
        }
      };
      localProgressDialog.setOnCancelListener(local1);
      return localProgressDialog;
    default:
      return super.onCreateDialog(paramInt);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater1 = getMenuInflater();
    localMenuInflater1.inflate(R.menu.podcast_list_options_menu, paramMenu);
    if (this.shareMenuEnabled)
    {
      MenuItem localMenuItem1 = paramMenu.findItem(R.id.share);
      if (localMenuItem1 != null)
      {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always appears in the toolbar.
        localMenuItem1.setShowAsAction(2);
        if (localMenuItem1 != null)
        {
          localMenuItem1.setShowAsAction(2);
          localMenuItem1.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needRefreshAction is set. A spinner requested before this
    // point is started now.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        startRefreshAnimation();
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater1, paramMenu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any metadata fetch so its callback does not show dialogs on a destroyed activity, and
   * drops the service reference. Unbinding itself happens in onStop.
   */
  @Override
  public void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * bool records whether this method handled the item. Otherwise, as for the shuffle items and for
   * repeat items when there is no playlist, the result comes from super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean bool = false;

    switch (paramMenuItem.getItemId())
    {
    // The detail screen is opened only when the service plays this playlist and a current index
    // exists; any other case shows the no_current_track toast.
    case R.id.goto_current_track:
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean bool1 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int k = this.playlist.getCurrentIndex();
        if ((bool1) && (k != -1))
        {
          Intent localIntent6 = new Intent(this, Podcast23823_Episode.class);
          localIntent6.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          localIntent6.putExtra("TRACK_INDEX", k);
          Podcast23823_PlaylistManager.setLoadedPlaylist(this.playlist);
          startActivity(localIntent6);
          bool = true;
          break;
        }
      }
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      bool = true;
      break;
    case R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      bool = true;
      break;
    case R.id.refresh:
      saveListPosition();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast", "Refresh", "Podcast23823");
      bool = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        bool = true;
      }
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        bool = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        bool = true;
      }
      break;
    // Share text prefers the service's now-playing text plus the current uri, skipping the
    // no_track placeholder. Without a service track it uses the formatted current playlist item,
    // and it falls back to the app name when nothing is found.
    case R.id.share:
      String str3 = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String str4 = this.audioService.getNowPlayingText();
        if ((str4 != null) && (str4.length() > 0) && (!str4.equals(getString(R.string.no_track))))
        {
          str3 = getString(R.string.listening_to, str4);
        }
        AudioItem localAudioItem1 = this.audioService.getCurrentItem();
        if (localAudioItem1 != null)
        {
          if (str3.length() > 0)
          {
            str3 = str3 + " ";
          }
          str3 = str3 + localAudioItem1.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        str3 = formatTrackLabel(this.playlist.getCurrentItem());
      }
      String str9 = str3.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor)) : str3;
      Intent localIntent4 = new Intent("android.intent.action.SEND");
      localIntent4.setType("text/plain");
      localIntent4.putExtra("android.intent.extra.TEXT", str9);
      startActivity(localIntent4);
      bool = true;
      break;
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
      {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      bool = true;
      break;
    default:
      break;
    }
    return (bool) || (super.onOptionsItemSelected(paramMenuItem));
  }

  /**
   * Saves the scroll position and current track each time the activity leaves the foreground.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    this.retainingInstance = false;
  }

  /**
   * For dialog 2 it copies the stored track-info strings into the view. For dialog 3 it starts the
   * fetch for trackInfoItem. The fetch result comes back through showTrackInfo, which swaps dialog
   * 3 for dialog 2.
   */
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      // Nothing is filled when the dialog is not meant to be showing or its view has not been
      // inflated.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null))
        return;

      TextView localTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (localTextView != null)
      {
        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
          localTextView.setText(this.trackInfoTitle);
        else
          localTextView.setText(getString(R.string.track_has_no_title));
      }
      // Each optional section (artist, album, year, Shoutcast stats, description) has a heading, a
      // divider line and a text view. All three are shown for a non-empty value and set to GONE
      // otherwise, so empty sections take no space.
      View localView1 = this.trackInfoView.findViewById(R.id.artist_heading);
      View localView4 = this.trackInfoView.findViewById(R.id.artist_line);
      TextView localView3 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (localView1 != null)
          localView1.setVisibility(View.VISIBLE);
        if (localView4 != null)
          localView4.setVisibility(View.VISIBLE);
        if (localView3 != null)
        {
          localView3.setText(this.trackInfoArtist);
          localView3.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (localView1 != null)
          localView1.setVisibility(View.GONE);
        if (localView4 != null)
          localView4.setVisibility(View.GONE);
        if (localView3 != null)
          localView3.setVisibility(View.GONE);
      }
      View localView5 = this.trackInfoView.findViewById(R.id.album_heading);
      View localView6 = this.trackInfoView.findViewById(R.id.album_line);
      TextView localView7 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (localView5 != null)
          localView5.setVisibility(View.VISIBLE);
        if (localView6 != null)
          localView6.setVisibility(View.VISIBLE);
        if (localView7 != null)
        {
          localView7.setText(this.trackInfoAlbum);
          localView7.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (localView5 != null)
          localView5.setVisibility(View.GONE);
        if (localView6 != null)
          localView6.setVisibility(View.GONE);
        if (localView7 != null)
          localView7.setVisibility(View.GONE);
      }
      View localView8 = this.trackInfoView.findViewById(R.id.year_heading);
      View localView9 = this.trackInfoView.findViewById(R.id.year_line);
      TextView localView10 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (localView8 != null)
          localView8.setVisibility(View.VISIBLE);
        if (localView9 != null)
          localView9.setVisibility(View.VISIBLE);
        if (localView10 != null)
        {
          localView10.setText(this.trackInfoYear);
          localView10.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (localView8 != null)
          localView8.setVisibility(View.GONE);
        if (localView9 != null)
          localView9.setVisibility(View.GONE);
        if (localView10 != null)
          localView10.setVisibility(View.GONE);
      }
      View localView11 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View localView12 = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView localView13 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (localView11 != null)
          localView11.setVisibility(View.VISIBLE);
        if (localView12 != null)
          localView12.setVisibility(View.VISIBLE);
        if (localView13 != null)
        {
          localView13.setText(this.trackInfoShoutcast);
          localView13.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (localView11 != null)
          localView11.setVisibility(View.GONE);
        if (localView12 != null)
          localView12.setVisibility(View.GONE);
        if (localView13 != null)
          localView13.setVisibility(View.GONE);
      }
      View localView14 = this.trackInfoView.findViewById(R.id.description_heading);
      View localView15 = this.trackInfoView.findViewById(R.id.description_line);
      TextView localView16 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (localView14 != null)
          localView14.setVisibility(View.VISIBLE);
        if (localView15 != null)
          localView15.setVisibility(View.VISIBLE);
        if (localView16 != null)
        {
          localView16.setText(this.trackInfoDescription);
          localView16.setVisibility(View.VISIBLE);
          final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (localScrollView != null)
          {
            // Restore the scroll position once the layout has been applied.
            localScrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                localScrollView.scrollTo(0, Podcast23823.this.trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (localView14 != null)
          localView14.setVisibility(View.GONE);
        if (localView15 != null)
          localView15.setVisibility(View.GONE);
        if (localView16 != null)
          localView16.setVisibility(View.GONE);
      }
    }
    else if (paramInt == 3)
    {
      // Reads the item that was recorded when the dialog was requested or restored from instance
      // state.
      final AudioItem localAudioItem2 = this.trackInfoItem;
      if (localAudioItem2 != null)
      {
        if (localAudioItem2.type.isLiveStream())
        {
          // Live streams fetch Shoutcast stats unless their uri matches lastBadHtml; a match opens
          // the dialog at once with empty stats.
          if (isNewHtml(localAudioItem2.uri))
          {
            this.trackInfoItem = localAudioItem2;
            StreamInfoTask.DownloadCallback local16 = new StreamInfoTask.DownloadCallback()
            {
              @Override
              public final void onDownloaded(ShoutcastInfo paramAnonymousShoutcastInfo)
              {
                Podcast23823.this.showTrackInfo(localAudioItem2, paramAnonymousShoutcastInfo);
              }
            };
            StreamInfoTask localStreamInfoTask = new StreamInfoTask(local16);
            this.trackInfoTask = localStreamInfoTask;
            localStreamInfoTask.execute(new String[] { localAudioItem2.uri });
            return;
          }
          showTrackInfo(localAudioItem2, ShoutcastInfo.empty());
          return;
        }
        this.trackInfoItem = localAudioItem2;
        TrackInfoListener local17 = new TrackInfoListener()
        {
          @Override
          public final void onTrackInfo(TrackInfo paramAnonymousShoutcastInfo)
          {
            new Podcast23823$16(Podcast23823.this, localAudioItem2).onTrackInfo(paramAnonymousShoutcastInfo);
          }
        };
        // Assets are read through an AssetFileDescriptor. The path is folder + "/" + uri when the
        // playlist has a non-empty folder. Example: folder "shows" and uri "ep1.mp3" give
        // "shows/ep1.mp3"; without a folder, "ep1.mp3" is used.
        if (localAudioItem2.isAsset())
        {
          AssetInfoTask localAssetInfoTask1 = new AssetInfoTask(local17);
          this.trackInfoTask = localAssetInfoTask1;
          try
          {
            String str15 = localAudioItem2.uri;
            String str16 = this.playlist != null ? this.playlist.folder : null;
            String str17 = (str16 != null) && (!"".equals(str16)) ? str16 + "/" + str15 : str15;
            localAssetInfoTask1.execute(new AssetFileDescriptor[] { getAssets().openFd(str17) });
            return;
          }
          catch (IOException localIOException)
          {
            // If the asset cannot be opened, the fetch is abandoned and the dialog still opens,
            // with only the item's own title and description.
            localIOException.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null)
            {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Podcast23823.this.showTrackInfo(localAudioItem2, ShoutcastInfo.empty());
                }
              });
            }
            return;
          }
        }
        // Any other item is treated as remote and its metadata is read from the uri in the
        // background.
        RemoteInfoTask localRemoteInfoTask = new RemoteInfoTask(local17);
        this.trackInfoTask = localRemoteInfoTask;
        localRemoteInfoTask.execute(new String[] { localAudioItem2.uri });
        return;
      }
      // No item to fetch, for example after a restore without one, so the progress dialog is
      // removed. This is posted so it runs after the current showDialog call has returned.
      if (this.handler != null)
      {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Podcast23823.this.removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    // The "go to current track" item is visible under the same rule as its handler: the service
    // plays this playlist and a current index exists.
    MenuItem localMenuItem = paramMenu.findItem(R.id.goto_current_track);
    if (localMenuItem != null)
    {
      boolean bool1 = false;
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean bool2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int j = this.playlist.getCurrentIndex();
        if ((bool2) && (j != -1))
          bool1 = true;
      }
      localMenuItem.setVisible(bool1);
    }

    return super.onPrepareOptionsMenu(paramMenu);
  }

  /**
   * Grant result 0 is PackageManager.PERMISSION_GRANTED. Request codes 1, 2 and 3 map to ringtone
   * types ringtone, notification and alarm, just as in applyRingtoneAfterPermission. The pending request is cleared in
   * every case, whether it was granted, denied or unrelated.
   */
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    case 1:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED))
        setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED))
        setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED))
        setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }

    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * For expandable playlists, the manager's last status decides what happens on return: EXPANDED
   * expands again, and SAVED reloads the file with a one-day max age.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdLoader.reset();
      PlaylistStatus localPlaylistStatus = Podcast23823_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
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

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the keys that onCreate reads back. A fetch in progress is saved as its item, so the
   * restored activity can start it again.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.trackInfoItem != null)
    {
      paramBundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live view only while the info dialog is showing;
    // otherwise no scroll value is saved.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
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
    paramBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  /**
   * Binds both services and registers the four local receivers. Each step is guarded so that
   * repeated onStart calls do not bind or register twice; onStop undoes each step.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    // playerType is refreshed from the podcast preferences on every start.
    this.playerType = PodcastPreferences.getPlayMode(this);
    if ((!this.audioServiceBound) && (!this.audioBindRequested))
    {
      this.audioBindRequested = true;
      Intent localIntent1 = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);
      localIntent1.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
      bindService(localIntent1, this.audioConnection, 1);
    }
    if ((!this.cacheServiceBound) && (!this.cacheBindRequested))
    {
      this.cacheBindRequested = true;
      Intent localIntent2 = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(localIntent2);
      // The cache service is both started and bound, so it keeps running after onStop unbinds.
      // Flag 65 is Context.BIND_AUTO_CREATE (1) plus BIND_IMPORTANT (64).
      bindService(localIntent2, this.cacheConnection, 65);
    }
    else if ((this.cacheServiceBound) && (this.cacheService != null))
    {
      // When still bound, the cache files are reloaded instead of binding again.
      this.cacheService.selectFile("audio_cache.dat");
      this.cacheService.loadCache("Podcast23823_cache.dat");
    }
    // The receivers listen through LocalBroadcastManager only, so they get broadcasts sent inside
    // this app process.
    if (this.cacheServiceReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
      localIntentFilter1.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
      localIntentFilter1.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
      localIntentFilter1.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
      localIntentFilter1.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
      localIntentFilter1.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
      localIntentFilter1.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.cacheServiceReceiver = new AudioCacheServiceReceiver();
      if (this.cacheServiceReceiver != null)
      {
        this.broadcastManager.registerReceiver(this.cacheServiceReceiver, localIntentFilter1);
      }
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
      localIntentFilter2.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter2.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
      localIntentFilter2.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
      localIntentFilter2.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
      {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter2);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
      localIntentFilter3.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
      {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, localIntentFilter3);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter localIntentFilter4 = new IntentFilter("com.mivorio.dev5592.app509392.Podcast23823.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter4.addAction("com.mivorio.dev5592.app509392.Podcast23823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter4.addAction("com.mivorio.dev5592.app509392.Podcast23823.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter4.addAction("com.mivorio.dev5592.app509392.Podcast23823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter4.addAction("com.mivorio.dev5592.app509392.Podcast23823.PlaylistManager.broadcast.ERROR");
      localIntentFilter4.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
      {
        this.broadcastManager.registerReceiver(this.playlistReceiver, localIntentFilter4);
      }
    }
  }

  /**
   * Tears down in order: save an expandable playlist unless the manager is busy, stop the sync,
   * unbind audio, detach the cache from the adapter, request a cache save, unbind the cache,
   * unregister the receivers, and drop cached views.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Podcast23823_PlaylistManager.isSavingOrExpanding(this)))
    {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.audioServiceBound)
    {
      unbindService(this.audioConnection);
      this.audioServiceBound = false;
      this.audioBindRequested = false;
    }
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (localPlaylistAdapter != null)
      localPlaylistAdapter.setCacheSource(null);
    // This is called while cacheService still holds its reference; the reference is nulled only in
    // the unbind block below.
    AudioCacheService.requestSaveCache(this, this.cacheService);
    if (this.cacheServiceBound)
    {
      unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
      this.cacheBindRequested = false;
      this.cacheService = null;
    }
    if (this.cacheServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.cacheServiceReceiver);
      this.cacheServiceReceiver = null;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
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
    // The views are looked up again lazily after the next start.
    this.titleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // -1 means no swatch color, so the previous toolbar color is kept.
    if (paramInt1 != -1)
      this.toolbarColor = paramInt1;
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
      String str1 = paramIntent.getAction();
      if (!"com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(str1))
      {
        "com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(str1);
      }
    }
  }

  /**
   * Handles the playlist manager's results. LOADED and EXPANDED install the new playlist with the
   * stored repeat mode and the current shuffle mode, sync it with the service and redraw the list.
   * NOT_LOADED falls back to expanding, and an ERROR status of ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      boolean bool1 = true;
      if ("com.mivorio.dev5592.app509392.Podcast23823.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1))
      {
        // Decided before the playlist is replaced. The service is given the new playlist only when
        // it has none, or when it is playing the same playlist as this activity.
        if ((Podcast23823.this.audioService == null) || ((Podcast23823.this.audioService.getPlaylist() != null) && (!Podcast23823.this.audioService.getPlaylist().isSamePlaylist(Podcast23823.this.playlist))))
        {
          bool1 = false;
        }
        Playlist.RepeatMode localRepeatMode2 = Podcast23823.this.getStoredRepeatMode();
        // resolveShuffleMode still sees the old playlist here, so the user's shuffle choice
        // carries over to the loaded one.
        Playlist.ShuffleMode localShuffleMode2 = Podcast23823.this.resolveShuffleMode();
        Playlist localPlaylist5 = Podcast23823_PlaylistManager.getLoadedPlaylist();
        if (localPlaylist5 != null)
        {
          Podcast23823.this.playlist = localPlaylist5;
          Podcast23823.this.playlist.repeatMode = localRepeatMode2;
          Podcast23823.this.playlist.shuffleMode = localShuffleMode2;
          Podcast23823.this.syncPlaylistWithService(Podcast23823.this.playlist);
          Podcast23823.this.refreshAdapter();
          // The loaded playlist is written back to the JSON file right away.
          Podcast23823.this.savePlaylist();
          if (bool1)
          {
            Podcast23823.this.audioService.setPlaylist(Podcast23823.this.playlist);
            Podcast23823.this.audioService.playerType = 2;
          }
          Podcast23823.autoPlaysOnLoad();
          Podcast23823.hasPlayerControls();
          Podcast23823.isCachingEnabled();
          Podcast23823.this.supportInvalidateOptionsMenu();
        }
        return;
      }
      if ("com.mivorio.dev5592.app509392.Podcast23823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1))
      {
        // When the manager reports it could not load the saved playlist, it is rebuilt from the
        // resource arrays.
        Podcast23823.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev5592.app509392.Podcast23823.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1))
      {
        if ((Podcast23823.this.audioService == null) || ((Podcast23823.this.audioService.getPlaylist() != null) && (!Podcast23823.this.audioService.getPlaylist().isSamePlaylist(Podcast23823.this.playlist))))
        {
          bool1 = false;
        }
        Playlist.RepeatMode localRepeatMode1 = Podcast23823.this.getStoredRepeatMode();
        Playlist.ShuffleMode localShuffleMode1 = Podcast23823.this.resolveShuffleMode();
        Playlist localPlaylist = Podcast23823_PlaylistManager.getLoadedPlaylist();
        if (localPlaylist != null)
        {
          Podcast23823.this.playlist = localPlaylist;
          Podcast23823.this.playlist.repeatMode = localRepeatMode1;
          Podcast23823.this.playlist.shuffleMode = localShuffleMode1;
          Podcast23823.this.syncPlaylistWithService(Podcast23823.this.playlist);
          Podcast23823.this.refreshAdapter();
          if (bool1)
          {
            Podcast23823.this.audioService.setPlaylist(Podcast23823.this.playlist);
            Podcast23823.this.audioService.playerType = 2;
          }
          Podcast23823.isCachingEnabled();
          Podcast23823.this.supportInvalidateOptionsMenu();
        }
        // The spinner stops on EXPANDED even when no playlist was delivered.
        Podcast23823.this.stopRefreshAnimation();
        return;
      }
      if ((!"com.mivorio.dev5592.app509392.Podcast23823.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1)) && ("com.mivorio.dev5592.app509392.Podcast23823.PlaylistManager.broadcast.ERROR".equals(str1)))
      {
        String str2 = paramIntent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
        if (str2 != null)
        {
          // The status extra must be the name of a PlaylistStatus constant, because Enum.valueOf
          // throws IllegalArgumentException for any other string.
          PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str2);
          switch (localPlaylistStatus)
          {
          case ERROR_EXPANDING:
            Podcast23823.this.stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Reacts to cache broadcasts: status changes redraw the rows, a deletion of one of this
   * playlist's uris shows a toast, a LOADED for either of this activity's cache files starts a new
   * sync, and an ERROR with a message shows it.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      Podcast23823.isCachingEnabled();
      String str1 = paramIntent.getAction();
      if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(str1))
      {
        RecyclerView.Adapter localAdapter3 = Podcast23823.this.recyclerView.getAdapter();
        if (localAdapter3 != null)
        {
          localAdapter3.notifyDataSetChanged();
        }
        return;
      }
      if ((!"com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(str1)) && (!"com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(str1)))
      {
        if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(str1))
        {
          String str6 = paramIntent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
          if ((str6 != null) && (str6.length() > 0) && (Podcast23823.this.playlist != null) && (Podcast23823.this.playlist.indexOfUri(str6) != -1))
          {
            Toast.makeText(Podcast23823.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
          return;
        }
        if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(str1))
        {
          String str7 = paramIntent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
          // Only the two files this activity loads in onStart and in the cache connection callback
          // trigger a sync.
          if ((str7 != null) && ((str7.equals("audio_cache.dat")) || (str7.equals("Podcast23823_cache.dat"))))
          {
            Podcast23823.this.startCacheSync();
            RecyclerView.Adapter localAdapter2 = Podcast23823.this.recyclerView.getAdapter();
            if (localAdapter2 != null)
            {
              localAdapter2.notifyDataSetChanged();
            }
          }
          return;
        }
        if ((!"com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(str1)) && ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(str1)))
        {
          String str8 = paramIntent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
          if ((str8 != null) && (str8.length() > 0))
          {
            Toast.makeText(Podcast23823.this, str8, Toast.LENGTH_LONG).show();
          }
        }
        return;
      }
      String str9 = paramIntent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
      if ((str9 != null) && (str9.length() > 0) && (Podcast23823.this.playlist != null))
      {
        Podcast23823.this.playlist.indexOfUri(str9);
      }
    }
  }

  /**
   * Reacts to player broadcasts only while the service is playing this playlist. State changes
   * redraw the list, position changes move the seek bar and time label, and errors go to the title
   * view.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      if (!Podcast23823.this.isPlayingCurrentPlaylist())
      {
        return;
      }
      if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(str1))
      {
        paramIntent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
        paramIntent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter localAdapter1 = Podcast23823.this.recyclerView.getAdapter();
        if (localAdapter1 != null)
        {
          localAdapter1.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(str1))
      {
        if (Podcast23823.this.seekBar == null) Podcast23823.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The maximum is reset to the service's duration on each position broadcast, so the bar
        // stays correct after a track change.
        if (Podcast23823.this.seekBar != null && Podcast23823.this.audioService != null) Podcast23823.this.seekBar.setMax(Podcast23823.this.audioService.getDuration());
        if (Podcast23823.this.seekBar != null)
        {
          int i = paramIntent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
          Podcast23823.this.seekBar.setProgress(i);
          Podcast23823.this.setCurrentTimeText(Podcast23823.formatTime(i));
          return;
        }
        Podcast23823.hasPlayerControls();
        return;
      }
      if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1))
      {
        Podcast23823.showsNowPlayingText();
        return;
      }
      if ((!"com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(str1)) && ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(str1)))
      {
        String str3 = paramIntent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
        if (str3 != null)
        {
          Podcast23823.this.setStatusText(str3);
        }
      }
    }
  }

  /**
   * Background pass over the playlist that brings the cache entries in line with the files on disk
   * and with the player. It returns true when it changed anything, and only then does
   * onPostExecute redraw the list.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    public CacheSyncTask()
    {
    }

    private boolean fileExists(AudioCacheService paramAudioCacheService, String paramString)
    {
      return (paramString != null) && (paramString.length() > 0) && (new File(paramAudioCacheService.getFilePath(paramString)).exists());
    }

    @Override
    protected final Boolean doInBackground(Void[] paramArrayOfVoid)
    {
      // The fields are read once into locals. The pass does nothing when the playlist or the cache
      // service is missing.
      Playlist localPlaylist = Podcast23823.this.playlist;
      AudioCacheService localCacheService = Podcast23823.this.cacheService;
      AudioService localAudioService = Podcast23823.this.audioService;
      boolean bool1 = false;
      if ((localPlaylist != null) && (localCacheService != null))
      {
        boolean bool2 = StorageUtils.isStorageAvailable();
        boolean bool3 = StorageUtils.isAutoDownloadEnabled();
        if (localAudioService != null)
        {
          boolean bool4 = Podcast23823.this.playlist.isSamePlaylist(localAudioService.getPlaylist());
          // When the service is playing another playlist, the compared item is an empty AudioItem
          // instead of the service's track.
          AudioItem localAudioItem3 = bool4 ? localAudioService.getCurrentItem() : AudioItem.empty();
          int i = Podcast23823.this.playlist.size();
          bool1 = false;
          for (int j = 0; (j < i) && (!isCancelled()); j++)
          {
            AudioItem localAudioItem4 = Podcast23823.this.playlist.getItem(j);
            if (localAudioItem4 != null)
            {
              String str = localAudioItem4.uri;
              boolean bool5 = localAudioItem4.isSameAs(localAudioItem3);
              if (localCacheService.isCached(str))
              {
                CacheItem localCacheItem1 = localCacheService.getCacheItem(str);
                // Rules: a persistent entry whose file is gone, or whose storage is unavailable,
                // loses persistence. A non-persistent DOWNLOADED entry becomes persistent when its
                // file exists, or goes back to NONE when it does not. Example: a DOWNLOADED entry
                // with its file present becomes persistent and marks the pass as changed.
                if (localCacheItem1.persistent)
                {
                  if (!((bool2) && (fileExists(localCacheService, localCacheItem1.fileName))))
                  {
                    localCacheService.setPersistent(str, false);
                    bool1 = true;
                  }
                }
                else if (localCacheItem1.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((bool2) && (fileExists(localCacheService, localCacheItem1.fileName)))
                  {
                    localCacheService.setPersistent(str, true);
                  }
                  else
                  {
                    localCacheService.setStatus(str, CacheItem.CacheState.NONE);
                  }
                  bool1 = true;
                }
                CacheItem.CacheState localCacheState1 = localCacheItem1.state;
                // With auto-download enabled, QUEUED remote items that are not live streams start
                // downloading. Entries still marked PLAYING or STREAMING that are no longer the
                // service's current track are set to STOPPED.
                if ((bool3) && (localCacheState1 == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem4.isRemote()) && (!localAudioItem4.type.isLiveStream()))
                  {
                    localCacheService.startDownload(localAudioItem4.uri, false);
                  }
                }
                else if (((localCacheState1 == CacheItem.CacheState.PLAYING) || (localCacheState1 == CacheItem.CacheState.STREAMING)) && ((!bool4) || (!bool5)))
                {
                  localCacheService.setStatus(str, CacheItem.CacheState.STOPPED);
                  bool1 = true;
                }
              }
              // The service's current track mirrors the player: STREAMING or PLAYING while
              // playing, PAUSED when paused. When it is neither playing nor paused, the entry is
              // left unchanged.
              if ((bool4) && (bool5))
              {
                CacheItem.CacheState localCacheState2;
                if (localAudioService.isPlaying())
                {
                  if (localAudioService.isStreaming())
                  {
                    localCacheState2 = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    localCacheState2 = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!localAudioService.isPaused())
                  {
                    continue;
                  }
                  localCacheState2 = CacheItem.CacheState.PAUSED;
                }
                localCacheService.setStatus(str, localCacheState2);
                bool1 = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the file rules run. An entry counts as changed unless it is
          // persistent with its file present, or non-persistent and not DOWNLOADED.
          int m = Podcast23823.this.playlist.size();
          bool1 = false;
          for (int n = 0; (n < m) && (!isCancelled()); n++)
          {
            AudioItem localAudioItem5 = Podcast23823.this.playlist.getItem(n);
            if (localAudioItem5 != null)
            {
              String str = localAudioItem5.uri;
              if (localCacheService.isCached(str))
              {
                CacheItem localCacheItem2 = localCacheService.getCacheItem(str);
                if (localCacheItem2.persistent)
                {
                  if ((bool2) && (fileExists(localCacheService, localCacheItem2.fileName)))
                  {
                    continue;
                  }
                  localCacheService.setPersistent(str, false);
                }
                else
                {
                  if (localCacheItem2.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if ((bool2) && (fileExists(localCacheService, localCacheItem2.fileName)))
                  {
                    localCacheService.setPersistent(str, true);
                  }
                  else
                  {
                    localCacheService.setStatus(str, CacheItem.CacheState.NONE);
                  }
                }
                bool1 = true;
              }
            }
          }
        }
      }
      else if (Podcast23823.this.playlist != null)
      {
        AudioCacheService localAudioCacheService = Podcast23823.this.cacheService;
      }
      return Boolean.valueOf(bool1);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Boolean paramBoolean)
    {
      // A cancelled task never redraws, so only the latest sync updates the list.
      if ((!isCancelled()) && (paramBoolean.booleanValue()) && (Podcast23823.this.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter2 = Podcast23823.this.recyclerView.getAdapter();
        if (localAdapter2 != null)
        {
          localAdapter2.notifyDataSetChanged();
        }
      }
    }
  }
}
