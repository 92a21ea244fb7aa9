/*
 * Shows one podcast's episodes in a list and lets the user play, stream, download, delete, share
 * and inspect them through two bound services: an audio playback service and a download cache
 * service. The playlist comes from one of two places. It is either built directly from resource
 * arrays, or, when those arrays mark it expandable, loaded or expanded by a playlist manager
 * service whose broadcasts replace the playlist field and rebuild the adapter. onStart binds both
 * services and registers four local broadcast receivers; onStop saves, cancels the background
 * task, unbinds and unregisters them. The connection callbacks reconcile the activity's playlist
 * with the service's and then run CacheUpdateTask, which matches each track's cache entry to the
 * files on disk and the player's state. Context menus carry the track index as the item id and the
 * action as the group id, and ringtone requests carry the pending type and index across permission
 * screens.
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

public class Podcast15848
   extends MivorioActivity
   implements View.OnClickListener,
              PlaylistAdapter.ItemClickListener,
              PlaylistAdapter.ContextMenuListener
{
   /**
    * Name under which the playlist manager loads and saves this playlist. loadPlaylist,
    * expandPlaylist, savePlaylist and the load intent nested in createPlayIntent all pass it, so
    * they all read and write the same stored playlist.
    */
   static final String PLAYLIST_FILENAME = "Podcast" + "15848" + "_playlist.json";

   /**
    * Context menu actions are stored as menu group ids, while the item id carries the track index
    * (see menu.add in onCreateItemContextMenu). onContextItemSelected switches on the group. The
    * ringtone, notification and alarm values 1 to 3 match the type codes that
    * setRingtoneWithPermission uses as permission request codes.
    */
   private static final int AUDIO_CONTEXT_MENU_SET_RINGTONE_ITEM = 1;
   private static final int AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND_ITEM = 2;
   private static final int AUDIO_CONTEXT_MENU_SET_ALARM_SOUND_ITEM = 3;
   private static final int AUDIO_CONTEXT_MENU_SHARE_ITEM = 4;
   private static final int AUDIO_CONTEXT_MENU_TRACK_INFO_ITEM = 6;
   private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_ITEM = 11;
   private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_ITEM = 12;
   private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM = 13;
   private static final int AUDIO_CONTEXT_MENU_STREAM_ITEM = 14;
   private static final int AUDIO_CONTEXT_MENU_PLAY_ITEM = 15;
   private static final int AUDIO_CONTEXT_MENU_PAUSE_ITEM = 16;
   private static final int AUDIO_CONTEXT_MENU_STOP_ITEM = 17;
   private static final int AUDIO_CONTEXT_MENU_REWIND_ITEM = 18;
   private static final int AUDIO_CONTEXT_MENU_DELETE_ITEM = 19;

   /**
    * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism. The spinner is shown
    * while track information is fetched, and the popup then shows the fetched result.
    */
   private static final int TRACK_INFO_POPUP_DIALOG = 2;
   private static final int TRACK_INFO_SPINNER_DIALOG = 3;

   /**
    * When false, onCreateItemContextMenu offers no download entries for remote tracks; streaming
    * and playback entries are unaffected.
    */
   private static boolean downloadEnabled = true;

   /**
    * Shared by all instances and consulted only by isParentReachable.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheServiceBound;
   /**
    * Set as soon as bindService is called so that a second onStart before the connection arrives
    * does not bind twice; onStop clears it together with cacheServiceBound.
    */
   private boolean cacheServiceBindRequested;
   private AudioCacheService cacheService;
   private AudioCacheServiceReceiver cacheServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Holds the only reconciliation task this activity keeps a handle to; startCacheUpdateTask
    * cancels it before starting a new one, and onStop cancels and drops it.
    */
   private CacheUpdateTask cacheUpdateTask;

   private View trackInfoView;
   /**
    * The trackInfo fields hold the text the track info popup displays. onSaveInstanceState saves
    * them and onCreate restores them, so a recreated activity reshows the popup with the same
    * content and scroll offset.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose information is being fetched while the spinner is up. It is saved as a parcelable,
    * and when present on restore onCreate treats a progress indicator as having been showing.
    */
   AudioItem pendingTrackInfoItem;
   TrackInfoTask trackInfoTask;
   /**
    * Compared by isNewHtml with a live stream's uri; when they are equal, onPrepareDialog skips
    * the status page query and shows an empty stream section. The value is persisted across
    * recreation under the key LastBad7Html, and volatile makes writes from another thread visible
    * here.
    */
   volatile String lastBadHtml;
   /**
    * True when the resource arrays mark the playlist expandable. It selects between manager-driven
    * loading and direct building in onCreate, and it enables the save in onStop and the reload in
    * onRestart.
    */
   private boolean playlistExpandable;
   /**
    * Auto-play request from the launching intent. It is consumed by whichever of
    * onServiceConnected or setupAdapter first runs with both a playlist and a bound service.
    */
   private boolean pendingAutoPlay;
   private boolean retainingConfiguration;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Refresh action item whose expanded action view serves as the progress spinner; it stays null
    * when the menu has no refresh item or has not been created yet.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a spinner request made before the menu existed; onCreateOptionsMenu honours it once
    * refreshMenuItem is found. It is saved across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item. It is set in onCreate for
    * expandable playlists and restored from saved state.
    */
   private boolean needRefreshAction;
   boolean showingTrackInfo;

   // Creates the playlist before the service is bound
   private Playlist playlist;

   private CacheSource selectedCacheItem;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView titleView;
   private int toolbarColor;

   /**
    * -1 means unset; onCreate fills it once and it is later passed to AppUtils.getAppName for the
    * fallback share text.
    */
   int themeColor = -1;

   // Used for ringtone compat check (Marshmallow)
   private int pendingPermissionRequestCode = -1;
   /**
    * Together with pendingPermissionRequestCode, carries a ringtone request (track index and type
    * code) across the permission dialog or the system settings screen. -1 means nothing pending,
    * and every outcome path resets both.
    */
   private int pendingTrackIndex = -1;

   /**
    * Refreshed from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Reused by setRepeatMode so that repeated taps replace the text of one toast instead of
    * queuing several.
    */
   private Toast toast = null;
   private int defaultFlagsA = -536870913;
   private int defaultFlagsB = -536870913;

   /**
    * serviceBound reflects the audio connection; serviceBindRequested stops onStart and playTrack
    * from binding again while a bind is pending, and onStop clears both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;

   /**
    * Feature switches for the context and options menus; ringtone, notification and alarm entries
    * are acted on only when their flag is true.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   private boolean timeVisible = false;
   /**
    * Created with the activity, so posted runnables run on the thread that created it; track info
    * callbacks use it to move dialog changes there.
    */
   private final Handler uiHandler = new Handler();
   /**
    * Rotation of the default display, recorded at the end of onCreate.
    */
   private int displayRotation = -1;

   // Playlist updates
   private int pendingAutoPlayTrack = -1;

   /**
    * When the audio service binds, the activity adopts the service's playlist instance if the
    * service already holds the same non-empty playlist, so index and state are shared. If the
    * service's playlist is empty or missing, the activity hands its own playlist over. If the
    * service holds a different non-empty playlist, both keep their own. After that it reruns cache
    * reconciliation and serves any pending auto-play.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         // The binder exposes the service through serviceReference; the cast relies on the service
         // returning a ServiceBinder from onBind.
         audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
         serviceBound = true;
         isDebugEnabled();
         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               // Take over the service's playlist when it is the same one
               if (playlist.isSamePlaylist(servicePlaylist))
               {
                  // Replacing the field means later index changes made by the service are visible
                  // to the list without copying.
                  playlist = servicePlaylist;
                  audioService.playerType = 2;
                  audioService.setActive(isServiceActive());
                  isServiceActive();
                  // The adapter must be pointed at the adopted instance too, otherwise rows would
                  // keep reading the activity's old playlist object.
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               // The service had no playlist or an empty one, so it starts using this activity's
               // playlist.
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               audioService.setActive(isServiceActive());
            }
            isServiceActive();
            startCacheUpdateTask();
            // A requested track is started only if the player is stopped, or paused on a different
            // playlist, so something already playing or paused in this playlist is not restarted.
            // The request is cleared either way so it runs once.
            if (pendingAutoPlayTrack >= 0)
            {
               if (audioService.isStopped() ||
                  (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
               {
                  playTrack(pendingAutoPlayTrack);
               }
               pendingAutoPlayTrack = -1;
               pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {
               // With no specific track requested, auto-play starts from the first entry.
               playTrack(0);
               pendingAutoPlay = false;
            }
         }
         // Forces onPrepareOptionsMenu to run again, so the go-to-current-track item appears now
         // that the service's playlist is known.
         supportInvalidateOptionsMenu();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared; the audioService field keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * When the cache service binds, it selects the shared cache file and loads this podcast's cache
    * file. It marks the audio service active if that service is playing this playlist, gives the
    * adapter the cache so rows can show download states, and reruns reconciliation.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
         cacheServiceBound = true;
         cacheService.selectFile("audio_cache.dat");
         cacheService.loadCache("Podcast15848_cache.dat");
         isServiceActive();
         if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()))
         {
            audioService.setActive(true);
         }
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setCacheSource(cacheService);
         }
         startCacheUpdateTask();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Dropping the adapter's cache source stops rows from querying a service that is gone;
         // selectedCacheItem is reset with it.
         cacheServiceBound = false;
         selectedCacheItem = null;
         isServiceActive();
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setCacheSource((CacheSource) null);
         }
      }
   };

   /**
    * Each tick shows or hides the current-time text and then flips timeVisible. Starting from
    * false, the first tick hides the view, the second shows it, and so on. Nothing happens while
    * the view has not been looked up.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(
      new Runnable()
      {
         @Override
         public final void run()
         {
            if (currentTimeView != null)
            {
               currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
               timeVisible = !timeVisible;
            }
         }
      });

   /**
    * Copies the player position into the seek bar and time text, then reposts itself every 1000 ms
    * while the service reports playing. The loop ends when playback stops, the service is gone, or
    * onStop has nulled the seek bar. A position of -1 is shown as 0:00.
    */
   private Runnable updateProgressRunnable = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               // Keep refreshing once a second while playing
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(Podcast15848.this.updateProgressRunnable, 1000L);
               }
               return;
            }
            isDebugEnabled();
         }
      }
   };

   /**
    * Registered in onStart for the ringtone service's success and error broadcasts, and
    * unregistered in onStop.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Handles the playlist manager's broadcasts, which arrive on the main thread through
    * LocalBroadcastManager. LOADED and EXPANDED replace the playlist field with the manager's
    * current playlist and rebuild the adapter. NOT_LOADED triggers an expansion, and ERROR with
    * status ERROR_EXPANDING stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // If playing this playlist, keep playing
            boolean playingThisPlaylist = true;
            // This must be decided before the playlist field is replaced, because it compares
            // against the old playlist. A bound service whose playlist is null still counts as
            // playing this playlist; no service, or a service on another playlist, does not.
            if (audioService == null ||
               audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
            {
               playingThisPlaylist = false;
            }

            // Both modes are read while the field still holds the old playlist (getPlayMode reads
            // this.playlist first), so the loaded playlist keeps the user's repeat and shuffle
            // choices.
            Playlist.RepeatMode currentRepeatMode = getStoredRepeatMode();
            Playlist.ShuffleMode currentShuffleMode = getPlayMode();

            // Configure playlist
            Playlist loadedPlaylist = Podcast15848_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = currentRepeatMode;
               playlist.shuffleMode = currentShuffleMode;

               // Carries the service's current index and playback state into the new object before
               // the adapter sees it, so the highlighted row does not jump.
               setCurrentPlaylistFromService(playlist);
               // Setup adapter
               setupAdapter();

               // save playlist
               savePlaylist();

               // Set playlist for service
               if (playingThisPlaylist)
               {
                  // audioService is non-null here, because playingThisPlaylist is only true when a
                  // service is bound.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               isPlaylistDebugEnabled();
               isDebugEnabled();
               isServiceActive();
               supportInvalidateOptionsMenu();
            }
         }
         else if ("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable stored playlist was produced, so the playlist is rebuilt from resources;
            // expandPlaylist also shows the spinner.
            expandPlaylist();
         }
         else if ("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // If playing this playlist, keep playing
            boolean playingThisPlaylist = true;
            if (audioService == null ||
               audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
            {
               playingThisPlaylist = false;
            }

            Playlist.RepeatMode currentRepeatMode = getStoredRepeatMode();
            Playlist.ShuffleMode currentShuffleMode = getPlayMode();

            // Configure playlist
            Playlist expandedPlaylist = Podcast15848_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null)
            {
               // Same takeover as for LOADED, except there is no save here, because expandPlaylist
               // already asked the manager to save after expanding.
               playlist = expandedPlaylist;
               playlist.repeatMode = currentRepeatMode;
               playlist.shuffleMode = currentShuffleMode;

               setCurrentPlaylistFromService(playlist);
               // Setup adapter
               setupAdapter();

               // Set playlist for service
               if (playingThisPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               isServiceActive();
               supportInvalidateOptionsMenu();
            }

            // The spinner is hidden even when the manager returned no playlist.
            hideRefreshProgress();
         }
         else if ("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The status extra carries the name of a PlaylistStatus constant, and valueOf needs an
            // exact match. Only ERROR_EXPANDING ends the spinner; other statuses leave it alone.
            String expandStatus = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
            if (expandStatus != null)
            {
               PlaylistStatus status = PlaylistStatus.valueOf(expandStatus);
               switch (status)
               {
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
    * Reacts to cache service broadcasts. STATUS_CHANGE and LOADED redraw every row; DELETED shows
    * a toast only for a uri that belongs to this playlist; ERROR shows a toast with any non-empty
    * message.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         isServiceActive();
         String action = intent.getAction();
         if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action))
         {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
         {
            String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && playlist != null)
            {
               playlist.indexOfUri(uri);
            }
         }
         else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action))
         {
            String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
            if (uri != null && uri.length() > 0)
            {
               if (playlist != null)
               {
                  int index = playlist.indexOfUri(uri);
                  if (index != -1)
                  {
                     Toast.makeText(Podcast15848.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                  }
               }
            }
         }
         else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action))
         {
            String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
            if (filename != null)
            {
               // Only the two cache files this activity loads trigger a rerun of reconciliation,
               // so other screens loading their own cache files do not cause extra work here.
               if (filename.equals("audio_cache.dat") ||
                  filename.equals("Podcast15848_cache.dat"))
               {
                  startCacheUpdateTask();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
         else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action))
         {
         }
         else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action))
         {
            String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0)
            {
               Toast.makeText(Podcast15848.this, errorMessage, Toast.LENGTH_LONG).show();
            }
         }
      }
   }

   /**
    * Ignores every broadcast unless the bound service is playing this playlist, so another
    * podcast's progress never moves this seek bar or redraws these rows.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isPlayingThisPlaylist())
         {
            return;
         }

         if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action))
         {
            intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
            intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action))
         {
            // The seek bar is looked up lazily because onStop nulls it. Its maximum is refreshed
            // from the service's duration on each update, so the scale follows the current track.
            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
            if (seekBar != null)
            {
               int newPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
               seekBar.setProgress(newPosition);
               setCurrentTimeText(TimeFormatter.format(newPosition));
            }
            else
            {
               isDebugEnabled();
            }
         }
         else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            isTextDebugEnabled();
         }
         else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action))
         {
            // Player errors replace the track title text; showStatusText also stores the text so
            // it survives recreation.
            String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
            if (errorMessage != null)
            {
               showStatusText(errorMessage);
            }
         }
      }
   }

   // Synchronizes the cache states with the playlist and the player
   final class CacheUpdateTask
      extends AsyncTask<Void, Void, Boolean>
   {
      /**
       * Runs on a worker thread. It snapshots both service fields into locals so that onStop
       * nulling them mid-loop does not affect this run. For every track with a cache entry,
       * persistent entries whose file is missing lose persistence, and non-persistent DOWNLOADED
       * entries become persistent if the file exists or reset to NONE otherwise. Queued downloads
       * are started and stale playing marks are cleared. The player's current track is then marked
       * STREAMING, PLAYING or PAUSED. It returns whether anything changed.
       */
      @Override
      protected Boolean doInBackground(Void... voids)
      {
         boolean cacheUpdated = false;
         final AudioCacheService cacheService = Podcast15848.this.cacheService;
         final AudioService audioService = Podcast15848.this.audioService;

         if (playlist != null &&
            cacheService != null)
         {
            // With storage unavailable, bFileExists stays false. For example, a persistent entry
            // whose file does exist on an unmounted card still has its persistence removed.
            boolean allowCacheUse = StorageUtils.isStorageAvailable();
            boolean allowDownloadQueue = StorageUtils.isAutoDownloadEnabled();
            if (audioService != null)
            {
               // Playback marks are applied only when the service is playing this very playlist;
               // otherwise currentAudioItem stays a placeholder.
               boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

               // A placeholder from AudioItem.empty() is used instead of null, so isSameAs below
               // always receives an item.
               AudioItem currentAudioItem = AudioItem.empty();
               if (playingThisPlaylist)
               {
                  currentAudioItem = audioService.getCurrentItem();
               }

               int numItems = playlist.size();
               for (int idx = 0; idx < numItems; idx++)
               {
                  // Polled on every track, so a cancel from startCacheUpdateTask or onStop stops
                  // the loop at the next item.
                  if (isCancelled())
                  {
                     break;
                  }

                  AudioItem updateTrack = playlist.getItem(idx);

                  if (updateTrack != null)
                  {
                     String uri = updateTrack.uri;
                     boolean bIsCurrentTrack = updateTrack.isSameAs(currentAudioItem);

                     if (cacheService.isCached(uri))
                     {
                        CacheItem updateCacheItem = cacheService.getCacheItem(uri);
                        if (updateCacheItem.persistent)
                        {
                           boolean bFileExists = false;
                           if (allowCacheUse)
                           {
                              if (cacheService != null &&
                                 updateCacheItem.fileName != null &&
                                 updateCacheItem.fileName.length() > 0)
                              {
                                 String filePath = cacheService.getFilePath(updateCacheItem.fileName);
                                 File f = new File(filePath);
                                 bFileExists = f.exists();
                              }
                           }
                           if (!bFileExists)
                           {
                              cacheService.setPersistent(uri, false);
                              cacheUpdated = true;
                           }
                        }
                        else
                        {
                           if (updateCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                           {
                              boolean bFileExists = false;
                              if (allowCacheUse)
                              {
                                 if (cacheService != null &&
                                    updateCacheItem.fileName != null &&
                                    updateCacheItem.fileName.length() > 0)
                                 {
                                    String filePath = cacheService.getFilePath(updateCacheItem.fileName);
                                    File f = new File(filePath);
                                    bFileExists = f.exists();
                                 }
                              }
                              if (bFileExists)
                              {
                                 cacheService.setPersistent(uri, true);
                              }
                              else
                              {
                                 cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                              }
                              cacheUpdated = true;
                           }
                        }

                        CacheItem.CacheState state = updateCacheItem.state;
                        // Queued entries start downloading only when auto-download is enabled, and
                        // only for remote tracks that are not live streams, since a live stream
                        // has no end to download.
                        if (allowDownloadQueue && state == CacheItem.CacheState.QUEUED)
                        {
                           if (updateTrack.isRemote())
                           {
                              if (!updateTrack.type.isLiveStream())
                              {
                                 cacheService.startDownload(updateTrack.uri, false);
                              }
                           }
                        }
                        else if (state == CacheItem.CacheState.PLAYING ||
                           state == CacheItem.CacheState.STREAMING)
                        {
                           // A track marked playing or streaming that is not the player's current
                           // item in this playlist is a leftover mark, so it becomes STOPPED.
                           if (!playingThisPlaylist || !bIsCurrentTrack)
                           {
                              cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                              cacheUpdated = true;
                           }
                        }
                     }

                     if (playingThisPlaylist && bIsCurrentTrack)
                     {
                        if (audioService.isPlaying())
                        {
                           // If streaming, use the STREAMING state. Otherwise, use PLAYING
                           if (audioService.isStreaming())
                           {
                              cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                           }
                           else
                           {
                              cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                           }
                        }
                        else if (audioService.isPaused())
                        {
                           cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        }
                        else
                        {
                           // A current track that is neither playing nor paused gets no mark, and
                           // skipping ahead avoids setting cacheUpdated for it.
                           continue;
                        }
                        cacheUpdated = true;
                     }
                  }
               }
            }
            else
            {
               // Without a bound audio service only the file-existence checks run; no playback
               // states are written.
               int numItems = playlist.size();
               for (int idx = 0; idx < numItems; idx++)
               {
                  if (isCancelled())
                  {
                     break;
                  }

                  AudioItem updateTrack = playlist.getItem(idx);

                  if (updateTrack != null)
                  {
                     String uri = updateTrack.uri;

                     if (cacheService.isCached(uri))
                     {
                        CacheItem updateCacheItem = cacheService.getCacheItem(uri);

                        if (updateCacheItem.persistent)
                        {
                           boolean bFileExists = false;
                           if (allowCacheUse)
                           {
                              if (cacheService != null &&
                                 updateCacheItem.fileName != null &&
                                 updateCacheItem.fileName.length() > 0)
                              {
                                 String filePath = cacheService.getFilePath(updateCacheItem.fileName);
                                 File f = new File(filePath);
                                 bFileExists = f.exists();
                              }
                           }
                           if (!bFileExists)
                           {
                              cacheService.setPersistent(uri, false);
                              cacheUpdated = true;
                           }
                        }
                        else
                        {
                           if (updateCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                           {
                              boolean bFileExists = false;
                              if (allowCacheUse)
                              {
                                 if (cacheService != null &&
                                    updateCacheItem.fileName != null &&
                                    updateCacheItem.fileName.length() > 0)
                                 {
                                    String filePath = cacheService.getFilePath(updateCacheItem.fileName);
                                    File f = new File(filePath);
                                    bFileExists = f.exists();
                                 }
                              }

                              if (bFileExists)
                              {
                                 cacheService.setPersistent(uri, true);
                              }
                              else
                              {
                                 cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                              }
                              cacheUpdated = true;
                           }
                        }
                     }
                  }
               }
            }
         }

         return Boolean.valueOf(cacheUpdated);
      }

      @Override
      protected void onCancelled()
      {
      }

      /**
       * Runs on the main thread and only when the task was not cancelled; the list is redrawn only
       * if the background pass reported a change.
       */
      @Override
      protected void onPostExecute(Boolean cacheUpdated)
      {
         if (!isCancelled())
         {
            if (cacheUpdated.booleanValue() && recyclerView != null)
            {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   /**
    * Wraps the play intent for the audio service. The caller passes a fresh request code because
    * PendingIntents whose intents differ only in extras are treated as equal for a matching
    * request code, so a shared code would reuse another track's index and title.
    */
   static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode)
   {
      // Build play intent
      Intent intent = createPlayIntent(context, playlist, index, title);

      // Wrap in a PI
      PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);

      return pendingIntent;
   }

   /**
    * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
    * id when there is a playlist, the manager's action prefix and an optional title. It also nests
    * a PendingIntent for the manager's load intent on PLAYLIST_FILENAME.
    */
   private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title)
   {
      // Build play intent
      Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);
      intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", index);
      intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
      if (playlist != null)
      {
         intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
      }
      intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", Podcast15848_PlaylistManager.getActionPrefix());
      if (title != null && !title.isEmpty())
      {
         intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", title);
      }

      // Add an intent that loads the playlist
      Intent loadIntent = Podcast15848_PlaylistManager.buildLoadIntent(context, PLAYLIST_FILENAME);
      // RequestCodes.next() keeps this load PendingIntent distinct from earlier ones for the same
      // reason as in createPlayPendingIntent.
      PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
      intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

      return intent;
   }

   /**
    * Builds the share line for an item. With title "Ep 1", artist "A", album "B" and a date, the
    * message becomes "Ep 1 (A, B, <formatted date>) <uri>". With only a date it becomes "Ep 1
    * (<date>) <uri>". Without a title the message is just the uri. The result is then placed into
    * the listening_to string.
    */
   private String buildShareText(AudioItem shareItem)
   {
      String message = "";
      if (shareItem != null)
      {
         String title = shareItem.title;
         if (title != null && title.length() > 0)
         {
            String artist = shareItem.artist;
            String album = shareItem.album;
            String dateString = shareItem.date;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = dateString != null && dateString.length() > 0;
            if (hasArtist || hasAlbum || hasDate)
            {
               // Append the details in parentheses
               String details = title + " (";

               // Artist comes first when present, then album and date are appended with ", "
               // separators. Without an artist the album leads, and a lone date needs no
               // separator.
               if (hasArtist)
               {
                  details += artist;
                  if (hasAlbum)
                  {
                     details += ", " + album;
                  }

                  if (hasDate)
                  {
                     // The stored date string is parsed and re-rendered with an abbreviated,
                     // date-only format in the device locale.
                     Date date = DateParser.parse(dateString);
                     details += ", " + DateUtils.formatDateTime(this, date.getTime(),
                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
               }
               else if (hasAlbum)
               {
                  details += album;

                  if (hasDate)
                  {
                     Date date = DateParser.parse(dateString);
                     details += ", " + DateUtils.formatDateTime(this, date.getTime(),
                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
               }
               else
               {
                  if (hasDate)
                  {
                     Date date = DateParser.parse(dateString);
                     details += DateUtils.formatDateTime(this, date.getTime(),
                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
               }

               title = details + ")";
            }

            // The title is non-empty on this path, so a single space always separates it from the
            // uri.
            message = (title.length() > 0 ? title + " " : title) + shareItem.uri;
         }
         else
         {
            String uri = shareItem.uri;
            if (uri != null && uri.length() > 0)
            {
               message = shareItem.uri;
            }
         }
      }

      // The message is wrapped even when it is empty, so the returned text always contains the
      // listening_to wording.
      message = getString(R.string.listening_to, message);

      return message;
   }

   /**
    * Stores the type and index first so that the permission callbacks can resume the request. If
    * storage write permission is missing, it either shows a rationale and requests on OK, or
    * requests directly; the type code doubles as the request code, which
    * onRequestPermissionsResult maps back to a ringtone type. With permission already granted it
    * sets the sound at once and clears the pending values.
    */
   private void setRingtoneWithPermission(int ringtonetype, int position)
   {
      // Save the item being processed for permission handling
      this.pendingPermissionRequestCode = ringtonetype;
      this.pendingTrackIndex = position;

      // Request permissions if needed
      if (ContextCompat.checkSelfPermission(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED)
      {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showPermissionRationale(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        // The request code is read from the field rather than the parameter; both
                        // hold the same type code unless another request replaced it while the
                        // dialog was open.
                        case DialogInterface.BUTTON_POSITIVE:
                           //Yes button clicked
                           ActivityCompat.requestPermissions(
                              Podcast15848.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingPermissionRequestCode);
                           break;

                        case DialogInterface.BUTTON_NEGATIVE:
                           //No button clicked
                        default:
                           // Cancel, dismissal and any other button all abandon the pending
                           // request.
                           pendingPermissionRequestCode = -1;
                           pendingTrackIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     pendingPermissionRequestCode = -1;
                     pendingTrackIndex = -1;
                  }
               });
            return;
         }
         else
         {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               ringtonetype);
            // The result arrives asynchronously in onRequestPermissionsResult, so the pending
            // values must stay set until then.
            return;
         }
      }

      // We already have write to SD card permission
      switch (ringtonetype)
      {
         // Maps the internal codes 1, 2 and 3 to the RingtoneManager ringtone, notification and
         // alarm types; any other code is ignored.
         case 1:
            setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
            break;

         case 2:
            setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case 3:
            setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
            break;

         default:
            break;
      }

      // Reset variables needed for deferred call
      pendingPermissionRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Asks the playlist manager service to load PLAYLIST_FILENAME, passing the maximum accepted age
    * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      // Load playlist
      final Intent loadIntent =
         new Intent("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.action.LOAD",
            null, this, Podcast15848_PlaylistManager.class);
      loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }

   /**
    * Called when a track info fetch finishes. It clears the task and pending item at once, then
    * posts the dialog work through uiHandler. The title gets the stream's current song appended
    * after two line separators, the stream section lists status, listeners, peak, maximum and
    * bitrate, and artist, album and year are blanked. Finally it shows the popup scrolled to the
    * top.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
   {
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (uiHandler != null)
      {
         uiHandler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               removeDialog(TRACK_INFO_SPINNER_DIALOG);
               // ShoutcastInfo.empty() is compared by reference, so only that exact placeholder
               // object counts as having no stream data.
               if (info != null && info != ShoutcastInfo.empty())
               {
                  String divider = System.getProperty("line.separator");
                  if (info.getSongTitle().length() > 0)
                  {
                     trackInfoTitle = item.title + divider + divider + info.getSongTitle();
                  }
                  else
                  {
                     trackInfoTitle = item.title;
                  }
                  // A non-zero status selects the online text; each statistic goes on its own line
                  // separated by the platform line separator.
                  StringBuilder builder = new StringBuilder(getString(info.status != 0 ?
                     R.string.metadata_status_online :
                     R.string.metadata_status_offline)).append(divider)
                     .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(divider)
                     .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(divider)
                     .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(divider)
                     .append(getString(R.string.metadata_bitrate, info.bitrate));
                  trackInfoShoutcast = builder.toString();
               }
               else
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(TRACK_INFO_POPUP_DIALOG);

               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Applies the mode to the service and the playlist, and persists it as REPEAT_MODE in a named
    * preferences file using commit, which writes synchronously. The toast is only shown when a
    * message is given; menu selections pass null.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
      SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity",
         MODE_PRIVATE);
      if (sharedPreferences != null)
      {
         SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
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
    * The same click listener serves both buttons and tells them apart by the which argument; the
    * cancel listener covers dismissal by back or by tapping outside.
    */
   private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   private static boolean isDebugEnabled()
   {
      return false;
   }

   /**
    * A null uri counts as not new; otherwise any uri other than the last recorded one counts as
    * new.
    */
   private boolean isNewHtml(String uri)
   {
      return uri != null && !uri.equals(lastBadHtml);
   }

   /**
    * Stores the pending type and index, then offers to open the system write-settings screen for
    * this package with request code 50. onActivityResult case 50 resumes through
    * setRingtoneWithPermission when access was granted.
    */
   private void requestWriteSettingsPermission(int ringtonetype, int position)
   {
      // Save the item being processed for permission handling
      this.pendingPermissionRequestCode = ringtonetype;
      this.pendingTrackIndex = position;

      String message = getString(R.string.write_settings_permission_request);
      showPermissionRationale(message,
         new DialogInterface.OnClickListener()
         {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                     //Yes button clicked
                     Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     i.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                     startActivityForResult(i, 50);
                     break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     //No button clicked
                     pendingPermissionRequestCode = -1;
                     pendingTrackIndex = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
               pendingPermissionRequestCode = -1;
               pendingTrackIndex = -1;
            }
         });
   }

   /**
    * Makes a newly built or loaded playlist take over from the service's playlist. If the service
    * holds a different playlist it returns without handing anything over. If it holds the same
    * playlist in another form, the current position is carried across and the state copied. In
    * every other case the new playlist is handed to the service.
    */
   private void setCurrentPlaylistFromService(Playlist playlist)
   {
      if (audioService != null && playlist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.isDebugEnabled();
            if (!servicePlaylist.matches(this.playlist))
            {
               if (!servicePlaylist.isSamePlaylist(playlist))
               {
                  return;
               }

               // The service's own index is kept when its item is the player's current item.
               // Example: if that index is -1 and the player holds item X, which sits at position
               // 5 of the new playlist, the lookup by object or uri yields 5.
               int currentIndex = servicePlaylist.getCurrentIndex();
               if (currentIndex == -1 ||
                  !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     // Convert from service index to playlist index, by first searching by object in the destination playlist
                     currentIndex = playlist.indexOf(currentItem);
                     if (currentIndex == -1)
                     {
                        // If not found, search the track by uri
                        currentIndex = playlist.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     currentIndex = -1;
                  }
               }
               // An index that could not be found stays -1, fails isValidIndex, and leaves the new
               // playlist's own index untouched.
               if (playlist.isValidIndex(currentIndex))
               {
                  playlist.setCurrentIndex(currentIndex);
               }
            }
            playlist.state = audioService.getState();
         }

         // Set playlist for service
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
      }
   }

   /**
    * Stores the text for onSaveInstanceState and lazily finds the title view, which onStop and
    * playTrack reset so that the next call looks it up again.
    */
   private void showStatusText(String statusText)
   {
      this.statusText = statusText;
      if (titleView == null)
      {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null)
      {
         titleView.setText(statusText);
      }
   }

   private static boolean isTextDebugEnabled()
   {
      return false;
   }

   /**
    * Sets the playlist index first, so the row highlight moves even if playback cannot start.
    * Playback needs both an adapter item at that index and a bound service. The play intent
    * carries any stored resume position of 0 or more, and if the service is not bound it is also
    * bound with the same intent.
    */
   private void playTrack(int index)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      AudioItem item;
      if (adapter != null)
      {
         item = (AudioItem) adapter.getItem(index);
      }
      else
      {
         item = null;
      }
      if (item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setActive(true);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", index);
         if (cacheService != null)
         {
            // Resume from the stored position
            int progress = cacheService.getProgress(item.uri);
            if (progress >= 0)
            {
               intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", progress);
            }
         }
         startService(intent);
         // Clearing the cached title view makes the next showStatusText look it up again.
         titleView = null;
         if (!serviceBound)
         {
            serviceBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
         }
      }
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
    * item is not a live stream, and, for the ringtone type only, that the device has telephony.
    * The first failure shows a toast and stops. On success the item, playlist folder and type go
    * to SetRingtoneService, which reports back through the ringtone broadcasts.
    */
   private void setRingtoneFromItem(int position, int ringtoneType)
   {
      if (!isExternalStorageMounted())
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
         return;
      }
      if (playlist == null)
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      AudioItem item;
      if (playlist.isValidIndex(position))
      {
         item = playlist.getItem(position);
      }
      else
      {
         item = null;
      }
      if (item == null)
      {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }
      if (item.type.isLiveStream())
      {
         Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
         return;
      }
      if (!isPhoneCapable(this) && ringtoneType == RingtoneManager.TYPE_RINGTONE)
      {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
      }
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      startService(intent);
   }

   private static boolean isServiceActive()
   {
      return true;
   }

   /**
    * Turns a RingtoneManager type into a localised label for the toasts. Types other than alarm,
    * ringtone and notification throw IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType)
   {
      int resId;
      if (ringtoneType != RingtoneManager.TYPE_ALARM)
      {
         switch (ringtoneType)
         {
            case RingtoneManager.TYPE_RINGTONE:
               resId = R.string.ringtone;
               break;
            case RingtoneManager.TYPE_NOTIFICATION:
               resId = R.string.notification_sound;
               break;
            default:
               throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
         }
      }
      else
      {
         resId = R.string.alarm_sound;
      }
      return getString(resId);
   }

   private static boolean isPlaylistDebugEnabled()
   {
      return false;
   }

   private static String getAnalyticsEventName()
   {
      // Evaluates to "podcast_event".
      return "Podcast".toLowerCase() + "_event";
   }

   /**
    * Sends an EXPAND request to the manager with the four resource array ids, the file name and a
    * request to save afterwards. It seeds the manager with a new empty playlist carrying the fixed
    * id, then shows the spinner. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
    */
   private void expandPlaylist()
   {
      // Expand playlist
      final Intent loadIntent =
         new Intent("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Podcast15848_PlaylistManager.class);

      // pass original playlist so we always expand from the same playlist
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = "Podcast" + "15848" + "/podcast_playlist_19";
      builder.type = Playlist.PlaylistType.MANUAL;
      builder.shuffleMode = getPlayMode();
      // Repeat is OFF in the seed, but the EXPANDED handler reapplies the stored repeat mode to
      // the result.
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15848_Episode";
      Playlist expandablePlaylist = builder.build();

      Podcast15848_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
      loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15848_track_files);
      loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15848_track_titles);
      loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15848_track_descriptions);
      loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15848_track_types);
      loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(loadIntent);

      // show spinner
      showRefreshProgress();
   }

   /**
    * Creates the adapter on the first call, passing the cache service even if still null, and on
    * later calls only swaps its playlist and attaches the cache once bound. The scroll position is
    * restored every time. It then serves pending auto-play under the same rule as
    * onServiceConnected. If the service is not bound yet, the pending values are left for
    * onServiceConnected.
    */
   private void setupAdapter()
   {
      if (recyclerView == null)
      {
         return;
      }

      // Attach our adapter for handling the play queue.
      if (recyclerView.getAdapter() == null)
      {
         int rowViewResId = R.layout.podcast_list_row_podcast15848;
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, rowViewResId));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
            if (cacheService != null)
            {
               adapter.setCacheSource(cacheService);
            }
         }
      }

      restoreScrollPosition();

      if (playlist != null && audioService != null)
      {
         if (this.pendingAutoPlayTrack >= 0)
         {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
               (audioService.isPaused() && !playingThisPlaylist))
            {
               playTrack(this.pendingAutoPlayTrack);
            }
            this.pendingAutoPlayTrack = -1;
         }
         else
         {
            // Without any auto-play request there is nothing to consume, so the rest is skipped.
            if (!this.pendingAutoPlay)
            {
               return;
            }
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
               (audioService.isPaused() && !playingThisPlaylist))
            {
               playTrack(0);
            }
         }
         this.pendingAutoPlay = false;
      }
   }

   /**
    * In onCreate the playlist field is still null and a new activity has not bound the service
    * yet, so the builder there gets SEQUENTIAL.
    */
   private Playlist.ShuffleMode getPlayMode()
   {
      // Cascade - Check if we have a current play queue, current
      // audio service or default to sequential.
      Playlist.ShuffleMode shuffleMode = null;
      if (shuffleMode == null)
      {
         if (this.playlist != null)
         {
            shuffleMode = this.playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            shuffleMode = audioService.getShuffleMode();
         }
         else
         {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * Scrolls to the first-visible index saved by saveListState in this activity's private
    * preferences; it defaults to 0 when nothing was saved.
    */
   private void restoreScrollPosition()
   {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null)
         {
            this.layoutManager.scrollToPosition(firstVisibleItemIndex);
         }
      }
   }

   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }

   /**
    * Records the first completely visible row together with the playlist's state and current track
    * in activity-private preferences; restoreScrollPosition reads the row index back.
    */
   private void saveListState()
   {
      if (this.layoutManager != null)
      {
         // Save list state
         int firstCompletelyVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();

         // Make sure we get at least the first item.
         if (firstCompletelyVisible == -1)
         {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row fits entirely on
            // screen, for example when a single row is taller than the list, so 0 is saved
            // instead.
            firstCompletelyVisible = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", firstCompletelyVisible);
               if (this.playlist != null)
               {
                  editor.putString("playerState", playlist.state.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   private boolean isPlayingThisPlaylist()
   {
      // True only when a service is bound, a playlist exists, and both refer to the same playlist;
      // it gates the audio broadcasts and the prev/next routing.
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private boolean canWriteSettings()
   {
      // Before Android M no runtime grant to modify system settings exists, so the check passes.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * cancel(true) interrupts the previous run, and its isCancelled checks stop the loop. AsyncTask
    * skips onPostExecute for a cancelled task, so a stale result never redraws the list.
    */
   private void startCacheUpdateTask()
   {
      if (this.cacheUpdateTask != null)
      {
         this.cacheUpdateTask.cancel(true);
      }
      this.cacheUpdateTask = new CacheUpdateTask();
      if (this.cacheUpdateTask != null)
      {
         this.cacheUpdateTask.execute(new Void[0]);
      }
   }

   /**
    * A device without a TelephonyManager is treated as phone-capable; only a manager reporting
    * PHONE_TYPE_NONE blocks setting a ringtone.
    */
   private static boolean isPhoneCapable(Context context)
   {
      boolean phoneCapable = false;
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null)
      {
         if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
         {
            phoneCapable = true;
         }
      }
      else
      {
         phoneCapable = true;
      }
      return phoneCapable;
   }

   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Expanding the refresh item's action view shows the spinner.
    */
   private void showRefreshProgress()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else
      {
         // The menu is not ready yet; start the progress when it is
         startProgressWhenReady = true;
      }
   }

   private void hideRefreshProgress()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      // The deferred request is cleared even when no menu item exists, so a later menu creation
      // does not start a spinner.
      startProgressWhenReady = false;
   }

   /**
    * The save intent carries only the file name, so the playlist to save is published as the
    * manager's current playlist before the service is started.
    */
   private void savePlaylist()
   {
      // Save playlist
      final Intent saveIntent =
         new Intent("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.action.SAVE",
            null, this, Podcast15848_PlaylistManager.class);
      saveIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

      Podcast15848_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * Opens the episode screen for the tapped row; negative indices such as
    * RecyclerView.NO_POSITION are ignored. The playlist is shared through the manager's static
    * current playlist. CLEAR_TOP reuses an existing episode screen, and the launch goes through
    * the interstitial helper, which starts it via ActivityLauncher.
    */
   @Override
   public final void onItemClick(int index)
   {
      if (index < 0)
      {
         return;
      }

      Intent episodeIntent = new Intent(this, Podcast15848_Episode.class);
      episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      episodeIntent.putExtra("TRACK_INDEX", index);
      Podcast15848_PlaylistManager.setCurrentPlaylist(this.playlist);
      AdLoader.showInterstitial(this, new ActivityLauncher(this, episodeIntent));
   }

   /**
    * Builds the row menu with the track index as each entry's item id. Remote tracks not yet
    * stored get download, cancel, stream and transport entries based on the cache state. Other
    * tracks get play, pause, stop, rewind and delete based on the playlist's recorded state. Share
    * and track info are added for every valid index. Example: a remote track in QUEUED state
    * offers Stream but no download entries.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index)
   {
      if (playlist != null &&
         playlist.isValidIndex(index))
      {
         AudioItem item = playlist.getItem(index);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (cacheService != null)
         {
            // Remote items that are not stored yet can be downloaded or streamed
            if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isStored(item.uri))
            {
               // Download is offered unless the track is already queued, downloading, downloaded
               // or playing, and "download and play" is also withheld while it is streaming.
               if (downloadEnabled)
               {
                  String uri = item.uri;

                  // Download when not already downloading or downloaded.
                  boolean canDownload = false;
                  if (cacheService != null)
                  {
                     CacheItem.CacheState state = cacheService.getStatus(uri);
                     if (state != CacheItem.CacheState.QUEUED &&
                        state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED &&
                        state != CacheItem.CacheState.PLAYING)
                     {
                        canDownload = true;
                     }
                  }
                  if (canDownload)
                  {
                     if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                     {
                        menu.add(AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_ITEM, index, 0, R.string.audio_context_menu_download_and_play);
                     }
                     menu.add(AUDIO_CONTEXT_MENU_DOWNLOAD_ITEM, index, 0, R.string.audio_context_menu_download);
                  }
               }

               // Show cancel item if downloading
               boolean isDownloading = cacheService != null &&
                  cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
               if (isDownloading)
               {
                  menu.add(AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM, index, 0, R.string.audio_context_menu_cancel_download);
               }

               // Stream when not already streaming, downloading or downloaded.
               boolean canStream = false;
               if (cacheService != null)
               {
                  CacheItem.CacheState state = cacheService.getStatus(item.uri);
                  if (state != CacheItem.CacheState.STREAMING &&
                     state != CacheItem.CacheState.DOWNLOADING &&
                     state != CacheItem.CacheState.DOWNLOADED &&
                     state != CacheItem.CacheState.PLAYING)
                  {
                     canStream = true;
                  }
               }
               if (canStream)
               {
                  menu.add(AUDIO_CONTEXT_MENU_STREAM_ITEM, index, 0, R.string.audio_context_menu_stream);
               }

               // A row counts as selected only when the service is playing this playlist and this
               // index is its current one; pause and stop act only on that track.
               boolean itemSelected = audioService != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(index);
               if (itemSelected && audioService.isPlaying())
               {
                  menu.add(AUDIO_CONTEXT_MENU_PAUSE_ITEM, index, 0, R.string.audio_context_menu_pause);
               }
               if (itemSelected && (audioService.isPlaying() || audioService.isPaused()))
               {
                  menu.add(AUDIO_CONTEXT_MENU_STOP_ITEM, index, 0, R.string.audio_context_menu_stop);
                  if (audioService != null && audioService.getPosition() > 0)
                  {
                     menu.add(AUDIO_CONTEXT_MENU_REWIND_ITEM, index, 0, R.string.audio_context_menu_rewind);
                  }
               }
               else if (cacheService.getProgress(item.uri) > 0)
               {
                  menu.add(AUDIO_CONTEXT_MENU_REWIND_ITEM, index, 0, R.string.audio_context_menu_rewind);
               }
            }
            else
            {
               boolean itemSelected = audioService != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(index);
               // This branch reads the playlist's state field, which setCurrentPlaylistFromService
               // copies from the service, instead of querying the player.
               AudioService.PlaybackState playbackState = playlist.state;
               if (!itemSelected || playbackState != AudioService.PlaybackState.Playing)
               {
                  menu.add(AUDIO_CONTEXT_MENU_PLAY_ITEM, index, 0, R.string.audio_context_menu_play);
               }
               if (itemSelected)
               {
                  if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                  {
                     menu.add(AUDIO_CONTEXT_MENU_PAUSE_ITEM, index, 0, R.string.audio_context_menu_pause);
                  }
                  if (playbackState != AudioService.PlaybackState.Stopped)
                  {
                     menu.add(AUDIO_CONTEXT_MENU_STOP_ITEM, index, 0, R.string.audio_context_menu_stop);
                  }
                  if (audioService != null && audioService.getPosition() > 0)
                  {
                     menu.add(AUDIO_CONTEXT_MENU_REWIND_ITEM, index, 0, R.string.audio_context_menu_rewind);
                  }
               }
               else if (cacheService.getProgress(item.uri) > 0)
               {
                  menu.add(AUDIO_CONTEXT_MENU_REWIND_ITEM, index, 0, R.string.audio_context_menu_rewind);
               }

               // Show delete item if there is a local version
               if (item != null && cacheService.isStored(item.uri))
               {
                  menu.add(AUDIO_CONTEXT_MENU_DELETE_ITEM, index, 0, R.string.audio_context_menu_delete);
               }
            }
         }

         // Share and Track info follow the cache-dependent entries and do not depend on a bound
         // cache service.
         if (shareEnabled)
         {
            menu.add(AUDIO_CONTEXT_MENU_SHARE_ITEM, index, 0, R.string.audio_context_menu_share);
         }
         menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO_ITEM, index, 0, R.string.audio_context_menu_track_info);
      }
   }

   /**
    * Title and type strings identify this screen to analytics.
    */
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Podcast15848_activity_title);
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

   /**
    * Class names read from the activity_000_classes resource array.
    */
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
    * Delegates to the shared parentChecker with the key "material".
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
    * Request code 50 comes from requestWriteSettingsPermission. If access is now granted and a
    * request is pending, it is resumed through setRingtoneWithPermission, which may still ask for
    * storage permission; otherwise the pending values are cleared. Every code is also passed to
    * the superclass.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case 50:
            if (canWriteSettings())
            {
               if (pendingPermissionRequestCode != -1 && pendingTrackIndex != -1)
               {
                  setRingtoneWithPermission(pendingPermissionRequestCode, pendingTrackIndex);
               }
            }
            else
            {
               // Reset variables needed for deferred call
               pendingPermissionRequestCode = -1;
               pendingTrackIndex = -1;
            }
            break;

         default:
            break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Handles the transport and mode buttons. Play hands this playlist to the service and starts
    * its current index, or 0 without a playlist. Prev and next drive the service only when it is
    * playing this playlist; otherwise they move the playlist index locally and redraw. Shuffle
    * toggles the playlist's mode, and repeat cycles through its three modes.
    */
   @Override
   public void onClick(View view)
   {
      if (view == null)
      {
         return;
      }
      int id = view.getId();
      if (id == R.id.play)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            startService(intent);
            String eventName = getAnalyticsEventName();
            String screenOrActivityName = getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast15848");
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
         {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.prev)
      {
         if (isPlayingThisPlaylist())
         {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
         }
         else if (playlist != null)
         {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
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
         if (isPlayingThisPlaylist())
         {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
         }
         else if (playlist != null)
         {
            // MANUAL tells the playlist that the user asked for the next track, as opposed to the
            // current one finishing.
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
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
         if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL)
         {
            if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
         }
         else
         {
            if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
         }
      }
      else if (id == R.id.indicator_repeat)
      {
         // Without a playlist the stored mode decides the next step. The cycle is OFF to
         // ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, each persisted by
         // setRepeatMode with a toast.
         Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getStoredRepeatMode();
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
    * The item id is the track index set in onCreateItemContextMenu and the group id is the action.
    * NO_POSITION and unknown groups fall through to the superclass, and every handled group
    * returns true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int position = item.getItemId();
      if (position != RecyclerView.NO_POSITION)
      {
         switch (item.getGroupId())
         {
            case AUDIO_CONTEXT_MENU_TRACK_INFO_ITEM:
            {
               if (playlist != null)
               {
                  AudioItem trackInfoItem = playlist.getItem(position);
                  if (trackInfoItem != null)
                  {
                     pendingTrackInfoItem = trackInfoItem;
                     // Only the spinner is shown here; onPrepareDialog for the spinner starts the
                     // actual fetch using pendingTrackInfoItem.
                     showDialog(TRACK_INFO_SPINNER_DIALOG);
                  }
               }
               break;
            }

            case AUDIO_CONTEXT_MENU_SET_RINGTONE_ITEM:
            {
               if (ringtoneEnabled)
               {
                  // Write-settings access is checked before storage permission; without it the
                  // system settings screen comes first and the storage check follows after
                  // returning.
                  if (canWriteSettings())
                  {
                     setRingtoneWithPermission(1, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(1, position);
                  }
               }
               break;
            }

            case AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND_ITEM:
            {
               if (notificationEnabled)
               {
                  if (canWriteSettings())
                  {
                     setRingtoneWithPermission(2, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(2, position);
                  }
               }
               break;
            }

            case AUDIO_CONTEXT_MENU_SET_ALARM_SOUND_ITEM:
            {
               if (alarmEnabled)
               {
                  if (canWriteSettings())
                  {
                     setRingtoneWithPermission(3, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(3, position);
                  }
               }
               break;
            }

            case AUDIO_CONTEXT_MENU_SHARE_ITEM:
            {
               if (shareEnabled)
               {
                  Intent intent = null;
                  if (playlist != null)
                  {
                     AudioItem shareItem = playlist.getItem(position);
                     if (shareItem != null)
                     {
                        String message = buildShareText(shareItem);
                        // If buildShareText produced nothing, the app name is shared inside the
                        // listening_to text.
                        if (message.length() == 0)
                        {
                           message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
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

                  if (intent != null)
                  {
                     startActivity(intent);
                  }
               }
               break;
            }

            case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_ITEM:
            {
               if (playlist != null)
               {
                  AudioItem itemToDownload = playlist.getItem(position);
                  if (itemToDownload != null && itemToDownload.isRemote() && !itemToDownload.type.isLiveStream())
                  {
                     // The play PendingIntent is built first so that the cache service can start
                     // playback when the download finishes.
                     int playIntentRequestCode = RequestCodes.next();
                     PendingIntent playIntent = createPlayPendingIntent(this, playlist, position, itemToDownload.title, playIntentRequestCode);
                     if (playIntent != null)
                     {
                        if (cacheService != null)
                        {
                           cacheService.downloadFile(itemToDownload.uri, false, true, playIntent);
                        }
                        else
                        {
                           // Without a bound cache service the request goes as a DOWNLOAD intent
                           // with autoplay enabled, carrying the same PendingIntent.
                           final Intent intent =
                              new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                                 null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", itemToDownload.uri);
                           intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                           intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", playIntent);
                           startService(intent);
                        }
                        String eventName = getAnalyticsEventName();
                        String screenOrActivityName = getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast15848");
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            }

            case AUDIO_CONTEXT_MENU_DOWNLOAD_ITEM:
            {
               if (playlist != null)
               {
                  AudioItem itemToDownload = playlist.getItem(position);
                  if (itemToDownload != null && itemToDownload.isRemote() && !itemToDownload.type.isLiveStream())
                  {
                     if (cacheService != null)
                     {
                        cacheService.startDownload(itemToDownload.uri, false);
                     }
                     else
                     {
                        // Same fallback as download-and-play but with autoplay off and no play
                        // intent.
                        final Intent intent =
                           new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", itemToDownload.uri);
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;
            }

            case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM:
            {
               if (playlist != null && cacheService != null)
               {
                  AudioItem itemToCancel = playlist.getItem(position);
                  if (itemToCancel != null)
                  {
                     cacheService.cancelDownload(itemToCancel.uri);
                  }
               }
               break;
            }

            // Stream and Play both go through playTrack.
            case AUDIO_CONTEXT_MENU_STREAM_ITEM:
            case AUDIO_CONTEXT_MENU_PLAY_ITEM:
            {
               playTrack(position);
               String eventName = getAnalyticsEventName();
               String screenOrActivityName = getActivityTitleForAnalytics();
               Analytics.logEvent("Podcast", "Play", "Podcast15848");
               break;
            }

            case AUDIO_CONTEXT_MENU_PAUSE_ITEM:
            {
               // Acts only if this row is still the service's current track in this playlist, so a
               // menu left open across a track change does not pause another track.
               if (audioService != null && playlist != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.playerType = 2;
                  audioService.setActive(true);

                  final Intent intent =
                     new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            }

            case AUDIO_CONTEXT_MENU_STOP_ITEM:
            {
               if (audioService != null && playlist != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.playerType = 2;
                  audioService.setActive(true);

                  final Intent intent =
                     new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            }

            // For the current track it seeks the player to 0 and clears the stored position. For
            // any other track only the stored position is set to 0, so the next playTrack passes
            // SEEK_TO 0. The list is redrawn when either path ran.
            case AUDIO_CONTEXT_MENU_REWIND_ITEM:
            {
               if (audioService != null && playlist != null)
               {
                  boolean bValidItem = false;
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                  {
                     audioService.playerType = 2;
                     audioService.setActive(true);

                     audioService.seekTo(0);

                     if (cacheService != null)
                     {
                        cacheService.setProgress(playlist.getUri(position), 0);
                     }
                     bValidItem = true;
                  }
                  else if (cacheService != null)
                  {
                     cacheService.setProgress(playlist.getUri(position), 0);
                     bValidItem = true;
                  }
                  if (bValidItem)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }

            // Deletes the stored copy directly through the bound cache service, or sends a DELETE
            // intent to start it; a DELETED broadcast then produces the toast.
            case AUDIO_CONTEXT_MENU_DELETE_ITEM:
            {
               if (playlist != null)
               {
                  AudioItem deleteTrack = playlist.getItem(position);
                  if (deleteTrack != null)
                  {
                     if (cacheService != null)
                     {
                        cacheService.deleteFile(deleteTrack.uri);
                     }
                     else
                     {
                        final Intent intent =
                           new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE",
                              null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", deleteTrack.uri);
                        startService(intent);
                     }
                  }
               }
               break;
            }

            default:
            {
               return super.onContextItemSelected(item);
            }
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Sets up the list first, since the restore and playlist steps may create the adapter. It
    * restores track-info and spinner state from the bundle and reads auto-play extras. If the
    * manager is idle it starts a load or builds the playlist directly; if the manager is busy it
    * waits for the broadcast. It finishes with volume control, the banner and the display
    * rotation.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast15848_activity_title);

      this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);

      if (this.themeColor == -1)
      {
         this.themeColor = AppUtils.getAppNameResId(this);
      }

      boolean progressWasShowing = false;

      if (savedInstanceState != null)
      {
         // progressWasShowing becomes true when the popup was open or an info fetch was pending
         // before recreation.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         progressWasShowing = showingTrackInfo;
         // The key strings here must match those written in onSaveInstanceState.
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

         this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackInfoItem != null)
         {
            progressWasShowing = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            showStatusText(statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Look for the 'autoplay' intent extra
      Intent intent = getIntent();
      if (intent != null)
      {
         this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         this.pendingAutoPlay = intent.getBooleanExtra("fromNotification", false);
      }
      this.pendingAutoPlay = false;

      // If service is not loading/expanding then set up the playlist and adapter
      if (!Podcast15848_PlaylistManager.isLoadingOrExpanding(this))
      {
         // If playlist is expandable, schedule it to be loaded (if necessary) and expanded.
         // Otherwise, just set up the adapter
         playlistExpandable =
            Playlist.isExpandable(this,
               R.array.Podcast15848_track_types,
               R.array.Podcast15848_track_files);

         // Expandable playlists are not built here; loadPlaylist starts the manager, and the
         // PlaylistManagerReceiver registered in onStart installs the result.
         if (playlistExpandable)
         {
            this.needRefreshAction = true;

            long maxAgeMillis = 86400000; // One day. 24*60*60*1000
            // When restoring a shown track info or progress, don't reload the latest metadata
            if (showingTrackInfo ||
               progressWasShowing)
            {
               maxAgeMillis = 0;
            }
            loadPlaylist(maxAgeMillis);
         }
         else
         {
            // Non-expandable playlists are built synchronously from the four resource arrays with
            // the same fixed id expandPlaylist uses. setupAdapter runs before the service binds,
            // so auto-play waits for onServiceConnected.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Podcast" + "15848" + "/podcast_playlist_19";
            builder = builder.addTracks(this,
               R.array.Podcast15848_track_files,
               R.array.Podcast15848_track_titles,
               R.array.Podcast15848_track_descriptions,
               R.array.Podcast15848_track_types);
            builder.type = Playlist.PlaylistType.MANUAL;
            builder.shuffleMode = getPlayMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15848_Episode";
            this.playlist = builder.build();

            setupAdapter();
         }
      }
      else
      {
         // The manager is already loading or expanding, and its broadcast will bring the playlist.
         // Expandability is recomputed only on a fresh start; after recreation the restored values
         // stand.
         if (savedInstanceState == null)
         {
            // Determine whether we will need a refresh action item
            this.playlistExpandable =
               Playlist.isExpandable(this,
                  R.array.Podcast15848_track_types,
                  R.array.Podcast15848_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         // Shows the spinner again if an expansion is still running, for example after rotation.
         if (Podcast15848_PlaylistManager.isExpanding(this))
         {
            // In progress spinner
            showRefreshProgress();
         }
      }

      // Makes the volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         displayRotation = display.getRotation();
      }
   }

   /**
    * The legacy dialog API creates each dialog once and caches it until removeDialog. The popup
    * inflates trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads the scroll
    * position from. Both of its close paths clear showingTrackInfo.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id)
      {
         case TRACK_INFO_POPUP_DIALOG:
         {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog =
               new android.support.v7.app.AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, 
                     new DialogInterface.OnClickListener()
                     {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                           showingTrackInfo = false;
                        }
                     })
                  .setOnCancelListener(
                     new DialogInterface.OnCancelListener()
                     {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                           showingTrackInfo = false;
                        }
                     })
                  .create();
            break;
         }

         case TRACK_INFO_SPINNER_DIALOG:
         {
            ProgressDialog dialog2 = new ProgressDialog(this);
            dialog = dialog2;
            dialog2.setMessage(getString(R.string.getting_track_info));
            dialog2.setIndeterminate(true);
            dialog2.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog1)
               {
                  // Cancelling the spinner stops any running fetch and discards the dialog, so no
                  // popup follows; without a task the spinner simply closes.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;

                     removeDialog(TRACK_INFO_SPINNER_DIALOG);
                  }
               }
            });
            break;
         }

         default:
         {
            dialog = super.onCreateDialog(id);
            break;
         }
      }
      return dialog;
   }

   /**
    * Keeps or removes the share and refresh items according to the flags. When a spinner was
    * requested before the menu existed, it starts now that refreshMenuItem is known.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

      if (shareMenuEnabled)
      {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null)
         {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null)
            {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      if (this.needRefreshAction)
      {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.startProgressWhenReady)
         {
            showRefreshProgress();
         }
      }
      else
      {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels any running info fetch and drops the pending item. The audio service reference is
    * dropped as well, since onStop has already unbound it.
    */
   @Override
   public void onDestroy()
   {
      if (this.trackInfoTask != null)
      {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackInfoItem = null;

      audioService = null;

      super.onDestroy();
   }

   /**
    * Options menu dispatch; handled items return true and the rest go to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      switch (item.getItemId())
      {
         case R.id.goto_current_track:
         {
            boolean shown = false;
            if (this.playlist != null && audioService != null)
            {
               boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               int playingIndex = playlist.getCurrentIndex();

               // The episode screen opens only when the service is playing this playlist and it
               // has a current index; otherwise a toast says there is no current track.
               if (playingThisPlaylist && playingIndex != -1)
               {
                  Intent episodeIntent = new Intent(this, Podcast15848_Episode.class);
                  episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  episodeIntent.putExtra("TRACK_INDEX", playingIndex);
                  Podcast15848_PlaylistManager.setCurrentPlaylist(this.playlist);
                  startActivity(episodeIntent);
                  shown = true;
               }
            }
            if (!shown)
            {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

            handled = true;
            break;
         }

         case R.id.preferences:
         {
            startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;
            break;
         }

         case R.id.refresh:
         {
            // Saves the list position before expanding, so the rebuilt adapter restores the same
            // scroll position.
            saveListState();
            expandPlaylist();
            String eventName = getAnalyticsEventName();
            String screenOrActivityName = getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Refresh", "Podcast15848");
            handled = true;
            break;
         }

         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }

         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }

         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }

         // Prefers the service's now-playing text and current uri. For example, a now-playing
         // title "Ep 2" gives the listening_to text followed by a space and the uri; a title equal
         // to the no_track string is skipped. Without a track it falls back to buildShareText on
         // the playlist's current item, and then to the app name.
         case R.id.share:
         {
            String message = "";
            if (audioService != null && audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 &&
                  !title.equals(getString(R.string.no_track)))
               {
                  message = getString(R.string.listening_to, title);
               }
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null)
               {
                  if (message.length() > 0)
                  {
                     message += " ";
                  }
                  message += audioItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               message = buildShareText(playlist.getCurrentItem());
            }

            if (message.length() == 0)
            {
               message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);

            handled = true;
            break;
         }

         case R.id.shuffle_mode_off:
         case R.id.shuffle_mode_on:
         {
            if (playlist != null) playlist.shuffleMode = (item.getItemId() == R.id.shuffle_mode_on) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            break;
         }

         case R.id.stop:
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass()));
            }

            handled = true;
            break;
         }

         default:
         {
            break;
         }
      }

      return handled ||
         super.onOptionsItemSelected(item);
   }

   /**
    * Saves the list position whenever the screen leaves the foreground.
    */
   @Override
   public void onPause()
   {
      super.onPause();

      // Save list position
      saveListState();

      retainingConfiguration = false;
   }

   /**
    * For the popup, fills the title and shows or hides each heading, rule and text group depending
    * on whether its value is empty, then posts a scroll to the saved offset. For the spinner,
    * starts the right fetch for the pending item. Live streams get a status query unless the uri
    * last failed, assets are read from the packaged files, and anything else goes to a remote
    * fetch.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      switch (id)
      {
         case TRACK_INFO_POPUP_DIALOG:
         {
            if (showingTrackInfo && this.trackInfoView != null)
            {
               TextView textView = null;

               // Title
               textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null)
               {
                  // An empty title is replaced by the track_has_no_title text instead of hiding
                  // the row.
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  {
                     textView.setText(trackInfoTitle);
                  }
                  else
                  {
                     textView.setText(getString(R.string.track_has_no_title));
                  }
               }

               // Artist
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               // Album
               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               // Year
               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               // Shoutcast
               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               // Description
               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     // Scroll as early as possible after onRestoreInstanceState
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // Posted so the scroll runs after the text is laid out; scrolling before
                        // layout would be clamped to the old content height.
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
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }
            }
            break;
         }

         case TRACK_INFO_SPINNER_DIALOG:
         {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  // Live streams are queried for their status page, unless it failed before
                  if (isNewHtml(item.uri))
                  {
                     pendingTrackInfoItem = item;
                     StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.DownloadCallback()
                     {
                        @Override
                        public void onDownloaded(ShoutcastInfo info)
                        {
                           showTrackInfo(item, info);
                        }
                     });
                     trackInfoTask = streamInfoTask;
                     streamInfoTask.execute(new String[]{item.uri});
                  }
                  else
                  {
                     // A live stream whose status query failed before is shown with only its basic
                     // fields.
                     showTrackInfo(item, ShoutcastInfo.empty());
                  }
               }
               else
               {
                  pendingTrackInfoItem = item;
                  TrackInfoListener listener = new TrackInfoListener()
                  {
                     @Override
                     public void onTrackInfo(TrackInfo info)
                     {
                        // Results for non-stream items are handed to a PodcastInfoCallback bound
                        // to this activity and the item.
                        new PodcastInfoCallback(Podcast15848.this, item).onTrackInfo(info);
                     }
                  };
                  if (item.isAsset())
                  {
                     AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                     trackInfoTask = assetInfoTask;

                     try
                     {
                        // Assets live under the playlist folder when one is set. For example,
                        // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if ((folder != null) && !(("").equals(folder)))
                        {
                           filename = folder + "/" + filename;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                     }
                     catch (IOException e1)
                     {
                        // If the asset cannot be opened, the popup still appears with the item's
                        // own title and description.
                        e1.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null)
                        {
                           uiHandler.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 showTrackInfo(item, ShoutcastInfo.empty());
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                     trackInfoTask = remoteInfoTask;
                     remoteInfoTask.execute(new String[]{item.uri});
                  }
               }
            }
            else
            {
               // With no pending item the spinner has nothing to wait for, so its removal is
               // posted rather than done during preparation.
               if (uiHandler != null)
               {
                  uiHandler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        removeDialog(TRACK_INFO_SPINNER_DIALOG);
                     }
                  });
               }
            }
            break;
         }

         default:
         {
            break;
         }
      }
   }

   /**
    * Go to current track is visible only when the service is playing this playlist and the
    * playlist has a current index; onServiceConnected invalidates the menu so this is
    * re-evaluated.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Go to current track
      MenuItem item = menu.findItem(R.id.goto_current_track);
      if (item != null)
      {
         boolean foundCurrentTrack = false;
         if (this.playlist != null && audioService != null)
         {
            boolean playingThisPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
            int playingIndex = this.playlist.getCurrentIndex();
            if (playingThisPlaylist && playingIndex != -1)
            {
               foundCurrentTrack = true;
            }
         }
         item.setVisible(foundCurrentTrack);
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1, 2 and 3 come from setRingtoneWithPermission and map back to the ringtone,
    * notification and alarm types. A denial does nothing, and the pending values are cleared for
    * every code, including those passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(
      int requestCode,
      String permissions[],
      int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Reset variables needed for deferred call
      pendingPermissionRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Returning to a stopped screen refreshes an expandable playlist. A status of EXPANDED triggers
    * a new expansion, and SAVED triggers a load that accepts data up to one day (86400000 ms) old.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable)
      {
         AdLoader.reset();
         PlaylistStatus status = Podcast15848_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle)
   {
      super.onRestoreInstanceState(bundle);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   /**
    * Marks that the activity is being recreated for a configuration change; onPause clears the
    * flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingConfiguration = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the track-info text, flags and status text under keys that onCreate reads back. The
    * popup's scroll offset is taken from the live view, so a rotated popup reopens at the same
    * place.
    */
   @Override
   public void onSaveInstanceState(Bundle bundle)
   {
      super.onSaveInstanceState(bundle);

      if (pendingTrackInfoItem != null)
      {
         // This item must be parcelable
         bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }
      bundle.putString("LastBad7Html", lastBadHtml);
      bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && this.trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      bundle.putString("TrackInfoTitle", this.trackInfoTitle);
      bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
      bundle.putString("TrackInfoArtist", this.trackInfoArtist);
      bundle.putString("TrackInfoYear", this.trackInfoYear);
      bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", this.trackInfoDescription);

      bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
      bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

      bundle.putString("StatusText", this.statusText);
   }

   /**
    * Binds the audio service with a START intent, auto-create only. The cache service is started
    * and then bound with BIND_IMPORTANT; if it is already bound, the cache files are simply
    * reselected and reloaded. Each receiver is registered only when its field is null, matching
    * the unregistration in onStop.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayMode(this);

      if (!serviceBound && !serviceBindRequested)
      {
         serviceBindRequested = true;

         Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
         int flags = BIND_AUTO_CREATE;
         bindService(intent, audioConnection, flags);
      }

      if (!cacheServiceBound && !cacheServiceBindRequested)
      {
         cacheServiceBindRequested = true;

         Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

         // Start first so it stays in service even after unbinding
         startService(intent);

         // BIND_AUTO_CREATE creates the service if needed, and BIND_IMPORTANT asks the system to
         // treat the bound service with this client's importance.
         int flags = BIND_AUTO_CREATE | BIND_IMPORTANT;
         bindService(intent, cacheConnection, flags);
      }
      else
      {
         if (cacheServiceBound && cacheService != null)
         {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadCache("Podcast15848_cache.dat");
         }
      }

      if (cacheServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter();
         filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
         filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
         filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         this.cacheServiceReceiver = new AudioCacheServiceReceiver();
         if (cacheServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
         }
      }

      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter();
         filter.addAction("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         this.audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter();
         filter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter filter = new IntentFilter();
         filter.addAction("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev5592.app509392.Podcast15848.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
    * reconciliation. It unbinds both services and detaches the adapter from the cache, then
    * unregisters the four receivers. View references are dropped so lazy lookups find fresh views,
    * and the spinner is hidden.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      if (this.playlistExpandable)
      {
         if (!Podcast15848_PlaylistManager.isSavingOrExpanding(this))
         {
            this.savePlaylist();
         }
      }

      if (this.cacheUpdateTask != null)
      {
         this.cacheUpdateTask.cancel(true);
         this.cacheUpdateTask = null;
      }

      if (serviceBound)
      {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
         adapter.setCacheSource((CacheSource) null);
      }

      // Requested before cacheService is nulled below, so the save call receives the bound
      // instance when there is one.
      AudioCacheService.requestSaveCache(this, cacheService);
      if (cacheServiceBound)
      {
         unbindService(cacheConnection);
         cacheServiceBound = false;
         cacheServiceBindRequested = false;

         cacheService = null;
      }
      if (this.cacheServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
         this.cacheServiceReceiver = null;
      }
      if (this.audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         this.audioServiceReceiver = null;
      }
      if (this.setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }
      if (this.playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Controls
      titleView = null;
      seekBar = null;

      hideRefreshProgress();
   }

   @Override
   protected void onToolbarSwatchReady(int primaryTextColor, int swatchbgColor)
   {
      // -1 means no text colour was extracted, so the previous toolbar colour is kept.
      if (primaryTextColor != -1)
      {
         this.toolbarColor = primaryTextColor;
      }
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      // audio_main must provide the recycler, seekbar, time_current, track_title and
      // contentAdLayout views that this activity looks up.
      setContentView(R.layout.audio_main);
   }
}
