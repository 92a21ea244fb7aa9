/*
 * Runs a podcast episode list screen: an activity that shows a playlist in a RecyclerView through
 * PlaylistAdapter and drives playback, downloads and track details through two bound services,
 * AudioService and AudioCacheService. onStart binds both services and registers four local
 * broadcast receivers; onStop saves the playlist, cancels the cache sync, unbinds, unregisters the
 * receivers and clears audioCacheService. The playlist field is the shared state: it is built from
 * resource arrays in onCreate or handed over by Podcast40159_PlaylistManager through its static
 * current-playlist slot after a LOAD or EXPAND request, then reconciled with whatever playlist the
 * audio service already holds. Context-menu group ids act as command codes, and ringtone requests
 * pass through write-settings and storage-permission steps before SetRingtoneService is started.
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

public class Podcast40159
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Static, so every instance of this activity shares it; onCreateItemContextMenu offers the
   * download entries (groups 11 and 12) only while it is true.
   */
  private static boolean cacheMenuEnabled = true;
  /**
   * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private Playlist playlist;
  /**
   * -1 means not yet set: onCreate fills it from AppUtils.getAppNameResId only while it is still
   * -1, and the share code passes it to AppUtils.getAppName for the fallback text.
   */
  int themeColor = -1;
  /**
   * Holds a sound request (group 1 ringtone, 2 notification, 3 alarm) across a permission dialog
   * or the system settings screen; -1 in both fields means nothing is pending. The group doubles
   * as the permission request code.
   */
  private int pendingGroup = -1;
  private int pendingItemId = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int textColor = -536870913;
  private int secondaryTextColor = -536870913;
  private MenuItem refreshMenuItem;
  /**
   * True when a refresh animation was asked for before refreshMenuItem existed;
   * onCreateOptionsMenu starts it once the item is found. Saved across recreation as
   * StartProgressWhenActionReady.
   */
  private boolean refreshAnimating;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Comes from Playlist.isExpandable on the resource arrays; when true, onStop saves the playlist
   * through the manager and onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to play once the service and list are ready; consumed by onServiceConnected
   * or setupAdapter, whichever gets there first.
   */
  private boolean autoPlayPending;
  private boolean retainedInstance;
  private BlinkTimer blinkRunner;
  private Runnable progressRunnable;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheSyncTask;
  /**
   * Each bind is tracked by two flags: the binding flag is set when bindService is called and the
   * bound flag when the connection arrives, so onStart does not bind twice while a connection is
   * pending. onStop clears both.
   */
  private boolean audioBound = false;
  private boolean audioBinding;
  private boolean cacheBound;
  private boolean cacheBinding;
  /**
   * onContextItemSelected acts on groups 1, 2 and 3 only when the matching flag is true.
   */
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  private boolean shareEnabled;
  private boolean shareVisible;
  /**
   * The item whose details are being fetched and the task fetching them, set while progress dialog
   * 3 is up. pendingItem is saved as GettingTrackInfo, so a fetch under way when the activity is
   * recreated starts again in onPrepareDialog.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  /**
   * Uri of the last live stream whose info fetch came back empty; isNewHtml compares against it so
   * the same stream is not fetched again. volatile makes a write on one thread visible to reads on
   * another.
   */
  volatile String lastBadHtml;
  private View trackInfoView;
  /**
   * Content and scroll offset of track-info dialog 2, saved and restored with the instance state
   * so the dialog can be refilled after recreation. The dialog's OK button and cancel clear
   * showingTrackInfo.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private boolean titleBlinkOn;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  private CacheSource pendingCacheItem;
  private LocalBroadcastManager localBroadcastManager;
  private String statusText;
  private int toolbarColor;
  /**
   * Stays -1 until onCreate reads the display rotation.
   */
  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none; read only on a fresh
   * start and played once by onServiceConnected or setupAdapter, which then reset it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run on
   * the main thread's looper.
   */
  private final Handler uiHandler = new Handler();
  
  /**
   * On connect, the service is taken out of ServiceBinder and the two playlists are reconciled:
   * when the service holds a non-empty playlist that isSamePlaylist with ours, ours is replaced by
   * the service's object so the list shows the service's index and state; when the service holds
   * none or an empty one, ours is handed over. A different non-empty service playlist is left
   * untouched. The cache sync then starts and any pending auto-play runs.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The null check below covers a reference that yields no service.
      audioService = ((AudioService)((ServiceBinder)binder).serviceReference.get());
      audioBound = true;
      isDebugEnabled();
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            // Sharing one object means index and state changes made by the service show up in the
            // adapter without a copy.
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setActive(isAudioCacheEnabled());
            isAudioCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(isAudioCacheEnabled());
        }
        isAudioCacheEnabled();
        startCacheSync();
        // An explicit track wins over autoPlayPending, and both are reset so the request runs
        // once. Unlike setupAdapter, this path plays without checking whether the service is
        // stopped or paused.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Rebuilds the options menu so onPrepareOptionsMenu can decide on goto_current_track now
      // that the service is known.
      supportInvalidateOptionsMenu();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is reset; audioService keeps its reference until onDestroy.
      audioBound = false;
    }
  };
  
  /**
   * On connect, the cache service selects the shared audio_cache.dat file and loads this screen's
   * own cache file, is marked active in the audio service when our playlist is the one it holds,
   * and is handed to the adapter before a cache sync starts. A LOADED broadcast for either file
   * name later triggers another sync.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceReference.get());
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadCache("Podcast40159_cache.dat");
      isAudioCacheEnabled();
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
        audioService.setActive(true);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheSource(audioCacheService);
      }
      startCacheSync();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // The audioCacheService field keeps its reference here; onStop is where it is cleared. The
      // adapter loses its cache source so rows stop querying it.
      cacheBound = false;
      pendingCacheItem = null;
      isAudioCacheEnabled();
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheSource((CacheSource)null);
      }
    }
  };
  
  /**
   * Sets the share flags and builds two runnables: a blink timer for the time text and a progress
   * updater for the seek bar.
   */
  public Podcast40159()
  {
    shareEnabled = true;
    shareVisible = true;
    titleBlinkOn = false;
    // Each tick applies the current flag and then flips it, so starting from false the first tick
    // hides the time text, the second shows it, and so on.
    blinkRunner = new BlinkTimer(new Runnable()
    {
      @Override
      public final void run()
      {
        if (currentTimeView != null)
        {
          if (titleBlinkOn) {
            currentTimeView.setVisibility(View.VISIBLE);
          } else {
            currentTimeView.setVisibility(View.INVISIBLE);
          }
          titleBlinkOn = (!titleBlinkOn);
        }
      }
    });
    // Copies the service position into the seek bar and time text, then reposts itself every 1000
    // ms only while the service reports playing, so the loop ends by itself once playback stops. A
    // position of -1 shows 0:00 in the time text.
    progressRunnable = new Runnable()
    {
      @Override
      public final void run()
      {
        if (audioService == null) {
          return;
        }
        if (seekBar == null)
        {
          isDebugEnabled();
          return;
        }
        int i = audioService.getPosition();
        if (i != -1)
        {
          seekBar.setProgress(i);
          // The view is looked up lazily and cached in the field for later ticks.
          if (currentTimeView == null) {
            currentTimeView = ((TextView)findViewById(R.id.time_current));
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.format(i));
          }
        }
        else
        {
          seekBar.setProgress(i);
          if (currentTimeView == null) {
            currentTimeView = ((TextView)findViewById(R.id.time_current));
          }
          if (currentTimeView != null) {
            currentTimeView.setText("0:00");
          }
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000L);
        }
      }
    };
    audioBinding = false;
    cacheBinding = false;
    ringtoneAllowed = false;
    notificationAllowed = false;
    alarmAllowed = false;
  }
  
  /**
   * Wraps playIntent in a service PendingIntent. PendingIntents that differ only in request code
   * are kept apart, so callers pass a fresh code from RequestCodes.next() to avoid replacing an
   * earlier one.
   */
  static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
  {
    return PendingIntent.getService(context, requestCode, playIntent(context, playlist, trackIndex, title), 0);
  }
  
  /**
   * Builds the PLAY command for AudioService: track index, player type 2, the playlist id when
   * there is a playlist, the manager prefix, and the title only when non-empty. It also carries a
   * PendingIntent, under its own fresh request code, for the playlist manager's play intent on
   * Podcast40159_playlist.json.
   */
  private static Intent playIntent(Context context, Playlist playlist, int trackIndex, String title)
  {
    Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", Podcast40159_PlaylistManager.getPrefix());
    if ((title != null) && (!title.isEmpty())) {
      intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", title);
    }
    Intent loadIntent = Podcast40159_PlaylistManager.buildPlayIntent(context, "Podcast40159_playlist.json");
    PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
    intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
    return intent;
  }
  
  /**
   * Builds the share text for one item: the title, then a parenthesised list of whichever of
   * album, artist and date are non-empty, then the uri, all wrapped in the listening_to string.
   * For title "Ep 1", no album, artist "Ann" and a date, the inner text is "Ep 1 (Ann, <formatted
   * date>) <uri>". An item without a title gives just its uri, and a null item gives an empty
   * inner text.
   */
  private String describeItem(AudioItem item)
  {
    String result = "";
    if (item != null)
    {
      result = item.title;
      if ((result != null) && (result.length() > 0))
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.date;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasAlbum) || (hasArtist) || (hasYear))
        {
          result = result + " (";
          if (hasAlbum)
          {
            result = result + album;
            if (hasArtist) {
              result = result + ", " + artist;
            }
            if (hasYear)
            {
              // DateParser turns the stored date text into a Date, which DateUtils.formatDateTime
              // renders with the flags given.
              Date date = DateParser.parse(year);
              result = result + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
            }
          }
          else if (hasArtist)
          {
            result = result + artist;
            if (hasYear)
            {
              Date date = DateParser.parse(year);
              result = result + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
            }
          }
          else if (hasYear)
          {
            Date date = DateParser.parse(year);
            result = result + DateUtils.formatDateTime(this, date.getTime(), 524304);
          }
          result = result + ")";
        }
        // The title is non-empty on this branch, so a space always separates it from the uri.
        if (result.length() > 0) {
          result = result + " ";
        }
        result = result + item.uri;
      }
      else
      {
        // Without a title the uri stands alone; a null or empty uri gives an empty inner text.
        result = item.uri;
        if ((result != null) && (result.length() > 0)) {
          result = item.uri;
        } else {
          result = "";
        }
      }
    }
    return getString(R.string.listening_to, new Object[] { result });
  }
  
  /**
   * Sets a ringtone (group 1), notification sound (group 2) or alarm (group 3) from track itemId
   * once storage write permission is held. The group is stored first and used as the permission
   * request code, so onRequestPermissionsResult can finish the job. Group 3 maps to TYPE_ALARM.
   */
  private void handleSoundRequest(int group, int itemId)
  {
    // Stored first, so both the rationale dialog's OK path and onRequestPermissionsResult can find
    // the request later.
    pendingGroup = group;
    pendingItemId = itemId;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // The rationale dialog's OK button requests the permission with pendingGroup as request
      // code; Cancel, any other button or dismissing the dialog clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String description = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int i)
          {
            switch (i)
            {
            case -2: 
              pendingGroup = -1;
              pendingItemId = -1;
              break;
            case -1: 
              // -1 is DialogInterface.BUTTON_POSITIVE, the OK button set in showPermissionDialog;
              // -2 is the negative button.
              ActivityCompat.requestPermissions(Podcast40159.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingGroup);
              break;
            default: 
              pendingGroup = -1;
              pendingItemId = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            pendingGroup = -1;
            pendingItemId = -1;
          }
        };
        showPermissionDialog(description, buttonListener, cancelListener);
      }
      else
      {
        // The request code is the group itself, which onRequestPermissionsResult maps back to a
        // ringtone type in cases 1 to 3.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, group);
      }
      // Returns with the request still pending; the permission result finishes it and clears both
      // fields.
      return;
    }
    // Groups 1, 2 and 3 become the ringtone, notification and alarm types. Other groups do nothing but still clear the pending
    // request.
    switch (group)
    {
    case 1: 
      setSound(itemId, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      setSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: 
      setSound(itemId, RingtoneManager.TYPE_ALARM);
      break;
    default: 
      break;
    }
    pendingGroup = -1;
    pendingItemId = -1;
  }
  
  /**
   * Sends a LOAD request for Podcast40159_playlist.json to the playlist manager service with the
   * given max age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
   * PlaylistManagerReceiver expands from resources on the latter.
   */
  private void loadPlaylist(long MAX_AGE_MILLISECS)
  {
    Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.action.LOAD", null, this, Podcast40159_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast40159_playlist.json");
    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_AGE_MILLISECS);
    startService(intent);
  }
  
  /**
   * Shows the info dialog for a live stream: the pending fetch is cleared, then on the main thread
   * the progress dialog is removed, the title and stream summary are filled in, the other fields
   * are emptied, and dialog 2 is shown.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    pendingTask = null;
    pendingItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          String shoutcast = "";
          // ShoutcastInfo.empty() is compared by reference, so only that exact object counts as no
          // info. With song title "Tune" and item title "Radio X", the title becomes "Radio X",
          // two line separators, then "Tune"; the summary lists status, current and unique
          // listeners, peak, maximum and bitrate, one per line.
          if ((info != null) && (info != ShoutcastInfo.empty()))
          {
            String sep = System.getProperty("line.separator");
            
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = (item.title + sep + sep + info.getSongTitle());
            } else {
              trackInfoTitle = item.title;
            }
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + sep + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + sep + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + sep + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
          }
          else
          {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          // Stream info has no artist, album or year, so onPrepareDialog hides those sections; the
          // description still comes from the item.
          trackInfoDescription = item.description;
          
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          Podcast40159.this.showDialog(2);
          Podcast40159.this.isNewHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * Applies the repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
   * the named preferences file, and shows the message, if any, in a reused toast. commit writes
   * synchronously before returning.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
    {
      // One toast is reused, so repeated taps replace its text instead of queuing new toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * Both buttons share one listener, which tells them apart by the which argument; dismissing the
   * dialog goes to cancelListener instead.
   */
  private void showPermissionDialog(String description, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(description).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
  }
  
  // Constant feature switches.
  private static boolean isDebugEnabled()
  {
    return false;
  }
  
  private static boolean isNowPlayingTextEnabled()
  {
    return false;
  }
  
  private static boolean isAudioCacheEnabled()
  {
    return true;
  }
  
  private static boolean isPlaylistDebugEnabled()
  {
    return false;
  }
  
  /**
   * True only for a non-null uri that differs from lastBadHtml; a null uri returns false.
   */
  private boolean isNewHtml(String html)
  {
    if ((html != null) && (!html.equals(lastBadHtml))) {
      return true;
    }
    return false;
  }
  
  /**
   * Explains the need and, on OK, opens the system screen that lets the user grant write-settings
   * access to this package, with request code 50. onActivityResult picks up that code and resumes
   * the stored request if access was granted; Cancel or dismissal clears it.
   */
  private void requestWriteSettings(int group, int itemId)
  {
    pendingGroup = group;
    pendingItemId = itemId;
    String description = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialogInterface, int i)
      {
        switch (i)
        {
        case -2: 
          pendingGroup = -1;
          pendingItemId = -1;
          break;
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
          startActivityForResult(intent, 50);
          break;
        default: 
          pendingGroup = -1;
          pendingItemId = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialogInterface)
      {
        pendingGroup = -1;
        pendingItemId = -1;
      }
    };
    showPermissionDialog(description, buttonListener, cancelListener);
  }
  
  // Hands the reloaded playlist to the audio service, keeping the service's current track.
  private void syncWithService(Playlist newPlaylist)
  {
    if ((audioService == null) || (newPlaylist == null)) {
      return;
    }
    Playlist svcPlaylist = audioService.getPlaylist();
    if (svcPlaylist != null)
    {
      Playlist.isDebugEnabled();
      // When matches() is false, only a new playlist that isSamePlaylist with the service's is
      // handed over; any other leaves the service untouched.
      if (!svcPlaylist.matches(playlist))
      {
        if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }
        // The service's index is kept if it still points at the service's current item; otherwise
        // that item is searched in the new list by item, then by uri. Example: an episode at index
        // 3 that the reload moved to index 5 is found at 5.
        int position = svcPlaylist.getCurrentIndex();
        if ((position == -1) || (!AudioItem.areSame(svcPlaylist.getItem(position), audioService.getCurrentItem())))
        {
          AudioItem item = audioService.getCurrentItem();
          if (item != null)
          {
            position = newPlaylist.indexOf(item);
            if (position == -1) {
              position = newPlaylist.indexOfUri(item.uri);
            }
          }
          else
          {
            position = -1;
          }
        }
        // Only a valid index is applied; -1 leaves the new playlist's own current index.
        if (newPlaylist.isValidIndex(position)) {
          newPlaylist.setCurrentIndex(position);
        }
      }
      // Playback state is copied whenever the service has a playlist, so the list shows the
      // service's play or pause state.
      newPlaylist.state = audioService.getState();
    }
    // A service with no playlist takes the new one directly.
    audioService.setPlaylist(newPlaylist);
    audioService.playerType = 2;
  }
  
  /**
   * statusText is kept so onSaveInstanceState can restore the title; the view is cached and
   * forgotten in onStop and playTrack, so the next call looks it up again.
   */
  private void setTitleText(String text)
  {
    statusText = text;
    if (titleView == null) {
      titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }
  
  /**
   * Starts one track: the playlist index is set, the item is taken from the adapter, and nothing
   * more happens unless both an item and the service exist. The service gets our playlist and a
   * play command; a saved cache position for the uri rides along as SEEK_TO. The same play intent
   * is used to bind when not yet bound.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(trackIndex);
    }
    if ((item == null) || (audioService == null)) {
      return;
    }
    audioService.setPlaylist(playlist);
    audioService.playerType = 2;
    audioService.setActive(true);
    
    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
    int seekPosition;
    if (audioCacheService != null)
    {
      // A negative progress adds no SEEK_TO extra. Example: progress 120000 for the uri puts
      // SEEK_TO 120000 on the intent.
      seekPosition = audioCacheService.getProgress(item.uri);
      if (seekPosition >= 0) {
        intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
      }
    }
    startService(intent);
    // Dropped so setTitleText looks the view up again.
    titleView = null;
    if (!audioBound)
    {
      audioBinding = true;
      bindService(intent, audioConnection, 1);
    }
  }
  
  /**
   * Hands the item to SetRingtoneService as a ringtone, notification or alarm (a RingtoneManager type).
   * The checks run in order: mounted storage, a playlist, a valid item, not a live stream, and a
   * phone radio for ringtones. Each failure shows a long toast and stops. An unknown type throws
   * in soundTypeName, but only on a path that needs its label.
   */
  private void setSound(int trackIndex, int type)
  {
    if (!isStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { soundTypeName(type) }), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    // An out-of-range index leaves item null and ends at the same toast as a missing item.
    if (playlist.isValidIndex(trackIndex)) {
      item = playlist.getItem(trackIndex);
    }
    if (item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { soundTypeName(type) }), Toast.LENGTH_LONG).show();
      return;
    }
    if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    // The receiver registered in onStart listens for SetRingtoneService's RINGTONE_SET and ERROR
    // broadcasts.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }
  
  /**
   * Only the three RingtoneManager types are valid. These are the type values setSound passes on.
   */
  private String soundTypeName(int type)
  {
    int labelResId;
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      labelResId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      labelResId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM: 
      labelResId = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return getString(labelResId);
  }
  
  /**
   * Returns "podcast_event".
   */
  private static String analyticsEvent()
  {
    return "Podcast".toLowerCase() + "_event";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  /**
   * Rebuilds the playlist from resource arrays through the manager: a template with the same id,
   * modes and detail activity as onCreate's is put in the manager's current-playlist slot, and an
   * EXPAND request names the four track arrays and the json file, with saving after expansion. The
   * result arrives as PLAYLIST_EXPANDED, and PlaylistManagerReceiver stops the refresh animation
   * started here on that broadcast or on ERROR_EXPANDING.
   */
  void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast40159_PlaylistManager.class);
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.id = ("Podcast40159/" + "podcast_playlist_29");
    playlistBuilder.type = Playlist.PlaylistType.MANUAL;
    playlistBuilder.shuffleMode = currentShuffleMode();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast40159_Episode";
    Podcast40159_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    
    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast40159_track_files);
    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast40159_track_titles);
    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast40159_track_descriptions);
    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast40159_track_types);
    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast40159_playlist.json");
    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  
  /**
   * Creates the adapter on first call and afterwards hands it the current playlist and cache
   * source, then restores the scroll position. A pending auto-play runs only when the service is
   * stopped, or paused on another playlist, so it does not interrupt playback or replace our own
   * paused track. Example: service paused on this playlist with autoPlayTrack 2: nothing plays,
   * but autoPlayTrack is still reset to -1.
   */
  private void setupAdapter()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast40159));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
        // A null cache source is not passed, so the adapter keeps the one it had.
        if (audioCacheService != null) {
          adapter.setCacheSource(audioCacheService);
        }
      }
    }
    restoreScrollPosition();
    // Without a playlist or service the auto-play request stays pending for onServiceConnected.
    if ((playlist == null) || (audioService == null)) {
      return;
    }
    if (autoPlayTrack >= 0)
    {
      boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playingSamePlaylist))) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    }
    else if (autoPlayPending)
    {
      boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playingSamePlaylist))) {
        playTrack(0);
      }
    }
    else
    {
      return;
    }
    // Reached from both auto-play branches, so the flag is cleared whether or not a track started.
    autoPlayPending = false;
  }
  
  /**
   * Picks the shuffle mode from the playlist, else from the service, else SEQUENTIAL.
   */
  private Playlist.ShuffleMode currentShuffleMode()
  {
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
   * Scrolls to the row index savePlaybackState stored under listIndex in this activity's own
   * preferences, 0 if none was stored.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences preferences = getPreferences(0);
    if (preferences == null) {
      return;
    }
    int listIndex = preferences.getInt("listIndex", 0);
    if (layoutManager != null) {
      layoutManager.scrollToPosition(listIndex);
    }
  }
  
  /**
   * Saves the first fully visible row (0 when none is fully visible), plus the playlist's state
   * name and current track when there is a playlist. Called on pause and before a refresh so
   * restoreScrollPosition can return to the same row.
   */
  void savePlaybackState()
  {
    if (layoutManager == null) {
      return;
    }
    int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstVisible == -1) {
      firstVisible = 0;
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences == null) {
      return;
    }
    SharedPreferences.Editor editor = preferences.edit();
    if (editor == null) {
      return;
    }
    editor.putInt("listIndex", firstVisible);
    if (playlist != null)
    {
      editor.putString("playerState", playlist.state.name());
      editor.putInt("currentTrack", playlist.getCurrentIndex());
    }
    editor.commit();
  }
  
  /**
   * True only when the service holds our playlist; gates prev and next routing and every
   * AudioServiceReceiver broadcast.
   */
  private boolean isPlayingPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  /**
   * Before Android 6.0 (M) write-settings access needs no runtime grant, so it counts as held.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * Starts a new sync on each call and cancels the one before. execute() runs AsyncTasks one at a
   * time on the default serial executor, so overlapping calls queue. Only the latest task is kept
   * for onStop to cancel.
   */
  private void startCacheSync()
  {
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null) {
      cacheSyncTask.execute(new Void[0]);
    }
  }
  
  /**
   * Returns false only when a TelephonyManager exists and reports phone type 0; a missing manager
   * counts as having telephony.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if ((telephonyManager != null) && (telephonyManager.getPhoneType() == 0)) {
      return false;
    }
    return true;
  }
  
  /**
   * Compares with the literal "mounted", the value of Environment.MEDIA_MOUNTED; any other state,
   * read-only included, fails.
   */
  private static boolean isStorageMounted()
  {
    String state = Environment.getExternalStorageState();
    
    return "mounted".equals(state);
  }
  
  /**
   * Expands the refresh item's action view at once if the menu exists; otherwise records the
   * request in refreshAnimating so onCreateOptionsMenu can start it.
   */
  void startRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshAnimating = false;
    }
    else
    {
      refreshAnimating = true;
    }
  }
  
  /**
   * Clears the flag even without a menu item, so a deferred start is dropped too.
   */
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }
  
  /**
   * The playlist reaches the manager through its static current-playlist slot rather than the
   * intent, so it is set before the SAVE request naming the json file is sent.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.action.SAVE", null, this, Podcast40159_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast40159_playlist.json");
    Podcast40159_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast40159_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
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
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Request code 50 comes from requestWriteSettings. If access is now held and a request is
   * pending, handleSoundRequest continues it, which can still ask for storage permission;
   * otherwise the pending request is cleared.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      if (canWriteSettings())
      {
        if ((pendingGroup != -1) && (pendingItemId != -1)) {
          handleSoundRequest(pendingGroup, pendingItemId);
        }
      }
      else
      {
        pendingGroup = -1;
        pendingItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Handles the player's buttons. Play, pause and stop go to the service as intents and need it
   * bound. Previous and next go to the service only when it plays our playlist; otherwise they
   * move the local playlist's index and redraw the list, or toast when there is no playlist.
   */
  @Override
  public void onClick(View v)
  {
    if (v == null) {
      return;
    }
    int id = v.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Without a playlist, track 0 is requested.
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
        startService(intent);
        analyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast", "Play", "Podcast40159");
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      if (isPlayingPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between SEQUENTIAL and SHUFFLE, read through currentShuffleMode; only the playlist
      // is updated, and without one only the toast appears.
      if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
      }
      else
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
      }
    }
    else
    {
      if (id != R.id.indicator_repeat) {
        return;
      }
      // A missing playlist or repeat mode counts as OFF, and each tap moves OFF to ONE_TRACK to
      // ALL_TRACKS and back to OFF, saving the choice through setRepeatMode.
      Playlist.RepeatMode repeatMode = (playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode)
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
   * Opens the episode screen for the tapped row with CLEAR_TOP, so activities above an existing
   * episode screen in the task are closed; the playlist goes through the manager's static slot.
   * AdLoader shows an interstitial and launches the intent through ActivityLauncher. Negative
   * positions are ignored.
   */
  @Override
  public void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }
    Intent detailIntent = new Intent(this, Podcast40159_Episode.class);
    detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    detailIntent.putExtra("TRACK_INDEX", position);
    
    Podcast40159_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(this, new ActivityLauncher(this, detailIntent));
  }
  
  /**
   * Builds the row menu. Group ids are command codes read by onContextItemSelected and the item id
   * is the row position. Remote rows not yet stored get download, cancel and stream entries; local
   * or stored rows get play, pause, stop and, when stored, delete. Share, when enabled, and track
   * info are added for every valid row.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((playlist == null) || (!playlist.isValidIndex(position))) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (audioCacheService != null)
    {
      // True when this row is the current track of the playlist the service holds.
      boolean enabled = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
      if ((item != null) && (item.isRemote()) && (!item.isLocalFile()) && (!audioCacheService.isStored(item.uri)))
      {
        if (cacheMenuEnabled)
        {
          CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
          // Download is offered only when the uri is not queued, downloading, downloaded or
          // playing; download-and-play is also hidden while it streams.
          boolean canDownload = (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
          if (canDownload)
          {
            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
              menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            }
            menu.add(12, position, 0, R.string.audio_context_menu_download);
          }
        }
        if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
        // Stream is offered unless the uri is already streaming, downloading, downloaded or
        // playing.
        boolean canStream = (streamState != CacheItem.CacheState.STREAMING) && (streamState != CacheItem.CacheState.DOWNLOADING) && (streamState != CacheItem.CacheState.DOWNLOADED) && (streamState != CacheItem.CacheState.PLAYING);
        if (canStream) {
          menu.add(14, position, 0, R.string.audio_context_menu_stream);
        }
        if ((enabled) && (audioService.isPlaying())) {
          menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        // Rewind uses the live player position for the active row and the cache's saved progress
        // for the others.
        if ((enabled) && ((audioService.isPlaying()) || (audioService.isPaused())))
        {
          menu.add(17, position, 0, R.string.audio_context_menu_stop);
          if ((audioService != null) && (audioService.getPosition() > 0)) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else if (audioCacheService.getProgress(item.uri) > 0)
        {
          menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
      }
      else
      {
        // This branch reads the playlist's state, not the service's. Play is offered unless this
        // row is active and playing; pause needs the active row playing or preparing, stop needs
        // it not stopped.
        AudioService.PlaybackState state = playlist.state;
        if ((!enabled) || (state != AudioService.PlaybackState.Playing)) {
          menu.add(15, position, 0, R.string.audio_context_menu_play);
        }
        if (enabled)
        {
          if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
          }
          if ((audioService != null) && (audioService.getPosition() > 0)) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else if (audioCacheService.getProgress(item.uri) > 0)
        {
          menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if ((item != null) && (audioCacheService.isStored(item.uri))) {
          menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
      }
    }
    if (shareEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
  }
  
  /**
   * The item id carries the row position and the group id the command; -1 or an unknown group goes
   * to the base class. Each known group returns true, even when its checks stop it from acting.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    Intent intent = null;
    switch (item.getGroupId())
    {
    // Sound groups run in order: write-settings access, requested through the settings screen when
    // missing, then storage permission in handleSoundRequest, then setSound.
    case 1: 
      if (ringtoneAllowed) {
        if (canWriteSettings()) {
          handleSoundRequest(1, trackIndex);
        } else {
          requestWriteSettings(1, trackIndex);
        }
      }
      break;
    case 2: 
      if (notificationAllowed) {
        if (canWriteSettings()) {
          handleSoundRequest(2, trackIndex);
        } else {
          requestWriteSettings(2, trackIndex);
        }
      }
      break;
    case 3: 
      if (alarmAllowed) {
        if (canWriteSettings()) {
          handleSoundRequest(3, trackIndex);
        } else {
          requestWriteSettings(3, trackIndex);
        }
      }
      break;
    case 4: 
      if (shareEnabled)
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            // The share text is built from the item and sent as a plain-text SEND intent.
            String text = describeItem(audioItem);
            if (text.length() == 0) {
              text = getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, themeColor) });
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", text);
            intent = shareIntent;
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
        if (intent != null) {
          startActivity(intent);
        }
      }
      break;
    case 6: 
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
          // The item is parked in pendingItem; showDialog(3) shows the progress dialog and
          // onPrepareDialog starts the fetch for it.
          pendingItem = audioItem;
          showDialog(3);
        }
      }
      break;
    // Download then play: a play PendingIntent for this row is handed to the cache service,
    // directly when bound or through a DOWNLOAD intent with the autoplay extras when not. Live
    // streams and non-remote items are skipped.
    case 11: 
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
        {
          int requestCode = RequestCodes.next();
          PendingIntent pendingIntent = pendingPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
          if (pendingIntent != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
            }
            else
            {
              Intent playIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              playIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
              playIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
              playIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(playIntent);
            }
            analyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast40159");
          }
          else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Download without playing, by the same two routes; AUTOPLAY is false on the intent route.
    case 12: 
      if (playlist != null)
      {
        Intent playlistIntent;
        AudioItem audioItem = playlist.getItem(trackIndex);
        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
        {
          if (audioCacheService != null)
          {
            audioCacheService.startDownload(audioItem.uri, false);
          }
          else
          {
            playlistIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            playlistIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
            playlistIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
            startService(playlistIntent);
          }
        }
      }
      break;
    case 13: 
      if ((playlist != null) && (audioCacheService != null))
      {
        AudioItem audioItem = playlist.getItem(trackIndex);
        
        if (audioItem != null) {
          audioCacheService.cancelDownload(audioItem.uri);
        }
      }
      break;
    // Stream and play both start playback through playTrack.
    case 14: 
    case 15: 
      playTrack(trackIndex);
      
      analyticsEvent();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast", "Play", "Podcast40159");
      break;
    // Pause and stop act only when this row is the current track of the playlist the service
    // holds; other rows are ignored.
    case 16: 
      if ((audioService != null) && (playlist != null))
      {
        boolean playing = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex));
        if (playing)
        {
          audioService.playerType = 2;
          audioService.setActive(true);
          
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      break;
    case 17: 
      if ((audioService != null) && (playlist != null))
      {
        boolean playing = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex));
        if (playing)
        {
          audioService.playerType = 2;
          audioService.setActive(true);
          
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      break;
    // Rewind: the active row is seeked to 0 in the player and its cached progress reset; any other
    // row only has its cached progress reset, which needs the cache service. The list is redrawn
    // when something changed.
    case 18: 
      if ((audioService != null) && (playlist != null))
      {
        boolean refresh = false;
        boolean playing = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex));
        if (playing)
        {
          audioService.playerType = 2;
          audioService.setActive(true);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
          }
          refresh = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
          refresh = true;
        }
        if (refresh)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Deletes the cached file through the bound service, or through a DELETE intent when the
    // service is not bound.
    case 19: 
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
          if (audioCacheService == null)
          {
            Intent deleteIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
          }
          else
          {
            audioCacheService.deleteFile(audioItem.uri);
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
   * Sets up the list, restores track-info and refresh state from a saved bundle, reads
   * AutoPlayTrack only on a fresh start so recreation does not play again, and then gets a
   * playlist. If the manager is idle, a non-expandable playlist is built straight from the
   * resource arrays and an expandable one is requested through loadPlaylist; if the manager is
   * busy, the result arrives later by broadcast.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast40159_activity_title);
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeColor == -1) {
      themeColor = AppUtils.getAppNameResId(this);
    }
    boolean showingTrackInfo = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      // A fetch that was under way counts as showing track info for the max-age choice below.
      if (pendingItem != null) {
        showingTrackInfo = true;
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
        setTitleText(statusText);
      }
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if ((intent != null) && (savedInstanceState == null))
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    if (!Podcast40159_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast40159_track_types, R.array.Podcast40159_track_files);
      if (!playlistExpandable)
      {
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = ("Podcast40159/" + "podcast_playlist_29");
        Playlist.PlaylistBuilder filledBuilder = playlistBuilder.addTracks(this, R.array.Podcast40159_track_files, R.array.Podcast40159_track_titles, R.array.Podcast40159_track_descriptions, R.array.Podcast40159_track_types);
        filledBuilder.type = Playlist.PlaylistType.MANUAL;
        filledBuilder.shuffleMode = currentShuffleMode();
        filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
        filledBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast40159_Episode";
        playlist = filledBuilder.build();
        setupAdapter();
      }
      else
      {
        needRefreshAction = true;
        // 86400000 ms is 24 hours; the age drops to 0 when the info dialog was showing or its
        // fetch was under way. Example: recreated with dialog 2 open, showingTrackInfo is true, so
        // MAX_AGE_MILLISECS is 0.
        long MAX_AGE_MILLISECS = (!this.showingTrackInfo) && (!showingTrackInfo) ? 86400000L : 0L;
        loadPlaylist(MAX_AGE_MILLISECS);
      }
    }
    else
    {
      // On a fresh start the expandable flag is worked out here too, since no saved value exists;
      // a running expansion restarts the refresh animation.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast40159_track_types, R.array.Podcast40159_track_files);
        
        needRefreshAction = playlistExpandable;
      }
      if (Podcast40159_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
  }
  
  /**
   * Dialog 2 is the track-info dialog, built around trackInfoView so onPrepareDialog can fill it;
   * OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
   * cancel stops the fetch and removes the dialog, so the next showDialog(3) builds it anew and
   * onPrepareDialog runs again.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null); dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int i)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog progressDlg = new ProgressDialog(this);
      dialog = progressDlg;
      progressDlg.setMessage(getString(R.string.getting_track_info));
      progressDlg.setIndeterminate(true);
      progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (pendingTask != null)
          {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingItem = null;
            
            removeDialog(3);
          }
        }
      });
      break;
    default: 
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    // The share action is put on the bar when shareVisible, otherwise removed from the menu.
    if (shareVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needRefreshAction, and a deferred animation starts once
    // the item is known.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Cancels a running info fetch and drops the service reference before the base class tears down.
   */
  @Override
  public void onDestroy()
  {
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    
    audioService = null;
    
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    Intent intent = null;
    
    Playlist.RepeatMode repeatMode;
    switch (item.getItemId())
    {
    // Saves the scroll row first, then re-expands the playlist from resources.
    case R.id.refresh: 
      savePlaybackState();
      
      expandPlaylist();
      
      analyticsEvent();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast", "Refresh", "Podcast40159");
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        repeatMode = Playlist.RepeatMode.OFF;
        
        setRepeatMode(repeatMode, null);
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        
        setRepeatMode(repeatMode, null);
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        
        setRepeatMode(repeatMode, null);
      }
      else
      {
        handled = false;
      }
      break;
    // The shuffle items set the mode on the playlist but report unhandled, so the base class also
    // sees them.
    case R.id.shuffle_mode_off: 
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      if (playlist != null) playlist.shuffleMode = shuffleMode;
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      if (playlist != null) playlist.shuffleMode = shuffleMode;
      handled = false;
      break;
    // Prefers the service's now-playing text plus the current item's uri, skipping the placeholder
    // no_track text. Without a track in the service, the playlist's current item is described
    // instead, and an empty result falls back to the app name.
    case R.id.share: 
      String text = "";
      String title;
      if ((audioService != null) && (audioService.hasTrack()))
      {
        title = audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, new Object[] { title });
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null)
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + audioItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        AudioItem audioItem = playlist.getCurrentItem();
        text = describeItem(audioItem);
      }
      if (text.length() == 0) {
        text = getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, themeColor) });
      }
      intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", text);
      
      startActivity(intent);
      break;
    case R.id.stop: 
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    // Opens the current track only when the service holds our playlist and it has a current index;
    // the break inside skips the toast.
    case R.id.goto_current_track: 
      if ((playlist != null) && (audioService != null))
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        
        int trackIndex = playlist.getCurrentIndex();
        if ((samePlaylist) && (trackIndex != -1))
        {
          Intent detailIntent = new Intent(this, Podcast40159_Episode.class);
          detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          detailIntent.putExtra("TRACK_INDEX", trackIndex);
          
          Podcast40159_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(detailIntent);
          break;
        }
      }
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      
      break;
    case R.id.preferences: 
      intent = new Intent(this, PodcastPreferences.class);
      startActivity(intent);
      break;
    default: 
      handled = false;
    }
    // Unhandled items fall through to the base class.
    return (handled) || (super.onOptionsItemSelected(item));
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // Saves the scroll row and playback state whenever the screen leaves the foreground.
    savePlaybackState();
    retainedInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Dialog 2: each section (artist, album, year, stream, description) shows its heading, divider
    // and text only when its text is non-empty and is set to GONE otherwise. Dialog 3: starts the
    // fetch for pendingItem.
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((!showingTrackInfo) || (trackInfoView == null)) {
        return;
      }
      TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (titleText != null)
      {
        // A missing or empty title shows track_has_no_title.
        String useTitle = trackInfoTitle != null ? trackInfoTitle : "";
        if (useTitle.length() <= 0) {
          useTitle = getString(R.string.track_has_no_title);
        }
        titleText.setText(useTitle);
      }
      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
      {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null)
        {
          artistText.setText(trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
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
      TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
      {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null)
        {
          albumText.setText(trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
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
      TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
      if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
      {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null)
        {
          yearText.setText(trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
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
      TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
      {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null)
        {
          shoutcastText.setText(trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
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
      TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
      {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null)
        {
          descriptionText.setText(trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Posting defers the scroll until the new text has been laid out; scrolling right
            // after setText would use the old content height.
            scrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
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
    else if (id == 3)
    {
      // With nothing to fetch, the progress dialog is removed on a later main-thread turn.
      if (pendingItem == null)
      {
        if (uiHandler != null) {
          uiHandler.post(new Runnable()
          {
            @Override
            public final void run()
            {
              removeDialog(3);
            }
          });
        }
        return;
      }
      final AudioItem item = pendingItem;
      // A live stream is fetched with StreamInfoTask unless its uri matches the last empty result,
      // in which case empty info is shown at once.
      if (item.type.isLiveStream())
      {
        if (isNewHtml(item.uri))
        {
          pendingItem = item;
          StreamInfoTask.DownloadCallback streamInfoCallback = new StreamInfoTask.DownloadCallback()
          {
            @Override
            public final void onDownloaded(ShoutcastInfo info)
            {
              // An empty result records the uri, so the next request that matches it is skipped.
              if (info == ShoutcastInfo.empty()) {
                lastBadHtml = item.uri;
              }
              showTrackInfo(item, info);
            }
          };
          StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
          pendingTask = streamInfoTask;
          streamInfoTask.execute(new String[] { item.uri });
        }
        else
        {
          showTrackInfo(item, ShoutcastInfo.empty());
        }
      }
      else
      {
        pendingItem = item;
        
        // Fills the dialog from the tags, falling back to the item title when the tag title is
        // missing or empty, and swaps the progress dialog for dialog 2.
        TrackInfoListener trackInfoCallback = new TrackInfoListener()
        {
          @Override
          public final void onTrackInfo(TrackInfo info)
          {
            String title = info != null ? info.title : null;
            String album = info != null ? info.album : null;
            String artist = info != null ? info.artist : null;
            String year = info != null ? info.year : null;
            pendingTask = null;
            pendingItem = null;
            removeDialog(3);
            trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
        };
        if (item.isAsset())
        {
          AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
          pendingTask = assetInfoTask;
          try
          {
            // Asset paths get the playlist folder as prefix when it is non-empty: folder "audio"
            // and uri "ep1.mp3" open "audio/ep1.mp3".
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            if ((folder != null) && (!"".equals(folder))) {
              uri = folder + "/" + uri;
            }
            AssetFileDescriptor afd = getAssets().openFd(uri);
            
            assetInfoTask.execute(new AssetFileDescriptor[] { afd });
          }
          catch (IOException e)
          {
            // An asset that cannot be opened clears the fetch and removes the progress dialog.
            e.printStackTrace();
            pendingTask = null;
            
            pendingItem = null;
            if (uiHandler != null) {
              uiHandler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                }
              });
            }
          }
        }
        else
        {
          // Other items go to RemoteInfoTask with their uri.
          RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
          pendingTask = remoteInfoTask;
          remoteInfoTask.execute(new String[] { item.uri });
        }
      }
    }
  }
  
  /**
   * goto_current_track is visible only when the service holds our playlist with a current index.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    boolean visible;
    if (gotoCurrentItem != null)
    {
      visible = false;
      if ((playlist != null) && (audioService != null))
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int trackIndex = playlist.getCurrentIndex();
        if ((samePlaylist) && (trackIndex != -1)) {
          visible = true;
        }
      }
      gotoCurrentItem.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * The request code is the sound group from handleSoundRequest. A grant goes on to setSound with
   * the stored row; a denial, or any other code, still clears the pending request.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setSound(pendingItemId, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingGroup = -1;
    pendingItemId = -1;
  }
  
  /**
   * For expandable playlists, rereads the manager's status after the screen was stopped: EXPANDED
   * expands again and SAVED loads the saved file with the 24-hour age.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdLoader.reset();
      
      PlaylistStatus status = Podcast40159_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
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
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set when the activity is being kept across a configuration change; onPause clears it.
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Scroll Y is read from the live dialog only while it shows; otherwise no TrackInfoScrollY is
   * saved and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  /**
   * Binds AudioService with a START intent, starts and binds AudioCacheService or reloads its
   * cache files when still bound, and registers four local receivers. Each receiver is registered
   * only while its field is null, and onStop unregisters and clears all four, so start and stop
   * stay paired.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    
    playerType = PodcastPreferences.getPlayMode(this);
    // Checking both flags keeps a second bind from being issued while one is pending.
    if ((!audioBound) && (!audioBinding))
    {
      audioBinding = true;
      
      Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, 1);
    }
    if ((!cacheBound) && (!cacheBinding))
    {
      cacheBinding = true;
      
      Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      
      bindService(intent, cacheConnection, 65);
    }
    else if ((cacheBound) && (audioCacheService != null))
    {
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadCache("Podcast40159_cache.dat");
    }
    if (cacheReceiver == null)
    {
      IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
      
      cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory("android.intent.category.DEFAULT");
      
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
      }
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
      
      audioFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
      
      ringtoneFilter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      playlistFilter.addAction("com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }
  }
  
  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds both services, detaches the cache from the adapter, unregisters the
   * receivers, drops cached views and stops the refresh animation.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((playlistExpandable) && (!Podcast40159_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (audioBound)
    {
      unbindService(audioConnection);
      
      audioBound = false;
      audioBinding = false;
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheSource((CacheSource)null);
    }
    // Runs before the cache service is unbound and its field cleared, so the save request still
    // gets the service reference.
    AudioCacheService.requestSaveCache(this, audioCacheService);
    if (cacheBound)
    {
      unbindService(cacheConnection);
      
      cacheBound = false;
      cacheBinding = false;
      audioCacheService = null;
    }
    if (cacheReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    
    stopRefreshAnimation();
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
  {
    // -1 means no swatch colour, leaving the previous toolbar colour in place.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
    }
  }
  
  // Brings the cache states of the playlist's items in line with the files on disk and the player.
  final class CacheSyncTask
    extends AsyncTask
  {
    public CacheSyncTask() {}
    
    @Override
    protected final Object doInBackground(Object[] args)
    {
      boolean result = false;
      // Read once, so the cache service reference stays the same for the whole run.
      AudioCacheService audioCacheService = Podcast40159.this.audioCacheService;
      AudioService audioService = Podcast40159.this.audioService;
      // Without a playlist or a bound cache service the task returns false and nothing is redrawn.
      if ((playlist != null) && (audioCacheService != null))
      {
        // When storage is unavailable every file check below fails, so persistent entries lose
        // persistence and downloaded ones reset to NONE.
        boolean allowSaving = StorageUtils.isStorageAvailable();
        boolean canAutodownload = StorageUtils.isAutoDownloadEnabled();
        if (audioService != null)
        {
          boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
          
          // When our playlist is not the service's, items are compared against AudioItem.empty()
          // instead of a real track.
          AudioItem item = playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          result = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              
              boolean isCurrentItem = audioItem.isSameAs(item);
              if (audioCacheService.isCached(uri))
              {
                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                // A persistent entry whose file is gone loses persistence.
                if (cacheItem.persistent)
                {
                  boolean cachedFileExists = false;
                  if ((allowSaving) && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                  {
                    String fileName = audioCacheService.getFilePath(cacheItem.fileName);
                    File cacheFile = new File(fileName);
                    
                    cachedFileExists = cacheFile.exists();
                  }
                  if (!cachedFileExists)
                  {
                    audioCacheService.setPersistent(uri, false);
                    result = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A downloaded entry becomes persistent if its file exists and otherwise resets
                  // to NONE; both count as a change.
                  boolean cachedFileExists = false;
                  if ((allowSaving) && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                  {
                    String fileName = audioCacheService.getFilePath(cacheItem.fileName);
                    File cacheFile = new File(fileName);
                    
                    cachedFileExists = cacheFile.exists();
                  }
                  if (cachedFileExists) {
                    audioCacheService.setPersistent(uri, true);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }
                // Queued remote non-live items start downloading when auto-download is on; a
                // PLAYING or STREAMING status on anything but the current track becomes STOPPED.
                CacheItem.CacheState cacheState = cacheItem.state;
                if ((canAutodownload) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
                    audioCacheService.startDownload(audioItem.uri, false);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!playlistIsCurrent) || (!isCurrentItem)))
                {
                  audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }
              // The current track's status follows the player: STREAMING or PLAYING while playing,
              // PAUSED while paused.
              if ((playlistIsCurrent) && (isCurrentItem)) {
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming()) {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  result = true;
                }
                else if (audioService.isPaused())
                {
                  audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the audio service only the file checks run.
          int count = playlist.size();
          result = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              if (audioCacheService.isCached(uri))
              {
                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                if (cacheItem.persistent)
                {
                  boolean cachedFileExists = false;
                  if ((allowSaving) && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                  {
                    String fileName = audioCacheService.getFilePath(cacheItem.fileName);
                    File cacheFile = new File(fileName);
                    
                    cachedFileExists = cacheFile.exists();
                  }
                  if (!cachedFileExists)
                  {
                    audioCacheService.setPersistent(uri, false);
                    result = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean cachedFileExists = false;
                  if ((allowSaving) && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                  {
                    String fileName = audioCacheService.getFilePath(cacheItem.fileName);
                    File cacheFile = new File(fileName);
                    
                    cachedFileExists = cacheFile.exists();
                  }
                  if (cachedFileExists) {
                    audioCacheService.setPersistent(uri, true);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }
              }
            }
          }
        }
      }
      else
      {
        if (playlist != null) {
          AudioCacheService service = audioCacheService;
        }
      }
      // true means at least one status changed.
      return Boolean.valueOf(result);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object o)
    {
      Boolean result = (Boolean)o;
      // The list is redrawn only after an uncancelled run that changed something.
      if ((!isCancelled()) && (result.booleanValue()) && (recyclerView != null))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Listens for SetRingtoneService's two broadcasts; neither action changes anything on screen
   * here.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }
      if ("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(action)) {}
    }
  }
  
  /**
   * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's playlist with
   * the stored repeat mode and current shuffle mode, reconcile it with the service and rebind the
   * adapter; LOADED also saves it back. NOT_LOADED starts an expansion, an ERROR whose status is
   * ERROR_EXPANDING stops the refresh animation, and SAVED changes nothing.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist field is replaced, so it compares against the old playlist;
        // a service with no playlist counts as current.
        boolean playlistIsCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
        
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        // Read while the old playlist is still in the field, so its shuffle choice carries over to
        // the loaded one.
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        
        Playlist loadedPlaylist = Podcast40159_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          // The loaded playlist takes the saved repeat mode and the current shuffle mode.
          playlist = loadedPlaylist;
          
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);
          // setupAdapter also runs any pending auto-play now that a playlist exists.
          setupAdapter();
          
          savePlaylist();
          if (playlistIsCurrent)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          isPlaylistDebugEnabled();
          isDebugEnabled();
          isAudioCacheEnabled();
          supportInvalidateOptionsMenu();
        }
        return;
      }
      if ("com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean playlistIsCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
        
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        
        Playlist loadedPlaylist = Podcast40159_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);
          setupAdapter();
          if (playlistIsCurrent)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          isAudioCacheEnabled();
          supportInvalidateOptionsMenu();
        }
        stopRefreshAnimation();
        return;
      }
      if ((!"com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev5592.app509392.Podcast40159.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Enum.valueOf throws IllegalArgumentException for a status name PlaylistStatus lacks.
          switch (PlaylistStatus.valueOf(status))
          {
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
   * Reacts to cache broadcasts: STATUS_CHANGE redraws the list, DELETED toasts when the uri
   * belongs to our playlist, LOADED for either of this screen's cache files starts a sync and
   * redraws, and ERROR toasts its message. DOWNLOADED, ALREADY_IN_CACHE and CANCELLED change
   * nothing on screen.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isAudioCacheEnabled();
      String action = intent.getAction();
      if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if (("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
          playlist.indexOfUri(fromUri);
        }
      }
      else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null) && (playlist.indexOfUri(fromUri) != -1)) {
          Toast.makeText(Podcast40159.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        }
      }
      else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
        if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast40159_cache.dat"))))
        {
          startCacheSync();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      else if (!"com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action))
      {
        if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action))
        {
          String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
          if ((message != null) && (message.length() > 0)) {
            Toast.makeText(Podcast40159.this, message, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }
  
  /**
   * Drops every broadcast unless the service holds our playlist. STATE_CHANGED redraws the list,
   * POSITION_CHANGED moves the seek bar and time text, and ERROR puts the message in the title
   * view.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
        intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar == null) seekBar = ((SeekBar)findViewById(R.id.seekbar));
        // The bar's range is reset from the service duration on each position update, so a new
        // track's length takes effect; the position extra defaults to 0.
        if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
        if (seekBar != null)
        {
          int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
          
          seekBar.setProgress(seekPosition);
          if (currentTimeView == null) {
            currentTimeView = ((TextView)findViewById(R.id.time_current));
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.format(seekPosition));
          }
          return;
        }
        isDebugEnabled();
        return;
      }
      if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        isNowPlayingTextEnabled();
        return;
      }
      if ((!"com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTitleText(errorMessage);
        }
      }
    }
  }
}
