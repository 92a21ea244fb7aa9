/*
 * Shows one episode of a podcast playlist and controls its playback and offline copy through two
 * bound services. onStart gets the shared playlist, shows the chosen track, binds AudioService and
 * AudioCacheService and registers three local broadcast receivers. onStop saves the cache, unbinds
 * both services and unregisters the receivers, so the service fields are null while the screen is
 * stopped. Buttons, the long-press context menu and the options menu call the bound services
 * directly, or send intents to them when they are not bound. The receivers then redraw the status
 * line, seek bar, play/pause buttons and menu items from the broadcasts that come back, comparing
 * the service's playlist and track with the shared playlist and trackIndex fields to decide
 * whether a broadcast concerns the episode on screen.
 */
package com.mivorio.dev5592.app509392;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Episode detail screen built on MivorioActivity, whose hooks are overridden near the end of the
 * class (layout, toolbar colours, analytics labels, parent navigation). Many helpers look their
 * views up on first use and cache them in fields, because onStop nulls some of those fields and
 * the layout only exists once onCreate has run.
 */
public class Podcast15578_Episode extends MivorioActivity
{
  /**
   * Attached to the play button in onCreate and swapped onto the button container by
   * updatePlayPauseButtons while playback is not running on this episode.
   */
  final class PlayClickListener implements View.OnClickListener
  {
    @Override
    public final void onClick(View view)
    {
      // playbackSource is STREAM from the constructor until onStart replaces it with the play mode
      // stored in PodcastPreferences, so a tap made before the first onStart streams.
      playWithSource(playbackSource);
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast Episode", "Play", "Podcast15578");
    }
  }

  /**
   * Pausing only has an effect when the service is on this playlist and this track; the check is
   * in pausePlayback, so a tap while another episode plays does nothing.
   */
  final class PauseClickListener implements View.OnClickListener
  {
    @Override
    public final void onClick(View view)
    {
      pausePlayback();
    }
  }

  /**
   * Listens through LocalBroadcastManager for AudioService events; onStart registers it for
   * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR, and
   * NOW_PLAYING_TEXT_CHANGED has no branch below, so it is ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action))
      {
        final String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
        // A missing PLAYER_TYPE extra reads as 0, which fails the check below and gives the idle
        // look.
        int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
        AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
        // A state is applied only if the service plays with player type 2 (the value this activity
        // sets on it), a playlist is loaded, the playlist's current index is the shown track and
        // the broadcast item is the playlist's current item. If any check fails the seek bar goes
        // back to 0:00, the play button shows and the time blinks, so an event for another episode
        // cannot make this screen look as if it were playing.
        if ((playerType != 2) || (playlist == null) || (item == null) || (playlist.getCurrentIndex() != trackIndex) || (!item.isSameAs(playlist.getCurrentItem())))
        {
          resetProgress();
          updatePlayPauseButtons(false);
          startBlink();
        }
        else
        {
          // Enum.valueOf throws for a null or unknown name, so every STATE_CHANGED reaching this
          // branch needs a valid STATE extra.
          boolean state_playing = AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing;
          updatePlayPauseButtons(state_playing);
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
          if (playbackState == AudioService.PlaybackState.Playing)
          {
            // A cache status other than NONE, such as DOWNLOADED, is shown in place of PLAYING;
            // only NONE, or an unbound cache service, falls back to PLAYING.
            CacheItem.CacheState previous = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
            // updateSeekBar sets the max from the service's duration and, while playing, posts
            // progressUpdater, which moves the bar between POSITION_CHANGED broadcasts.
            updateSeekBar();
            startBlink();
            showCacheStatus(previous);
          }
          else if (playbackState == AudioService.PlaybackState.Paused)
          {
            // Paused is the only branch that stops the blink timer; Playing, Stopped and Preparing
            // all start it.
            stopBlink();
            showCacheStatus(CacheItem.CacheState.PAUSED);
          }
          else if (playbackState == AudioService.PlaybackState.Stopped)
          {
            resetProgress();
            // Stopped clears the bar to 0:00 before the status is chosen, with the same NONE
            // fallback as Playing but to STOPPED, which showCacheStatus shows as an empty line.
            CacheItem.CacheState previous = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
            startBlink();
            showCacheStatus(previous);
          }
          else if (playbackState == AudioService.PlaybackState.Preparing)
          {
            startBlink();
            if (playlist != null)
            {
              AudioItem pending = playlist.getItem(trackIndex);
              // "Buffering" is written only for a remote item that has no stored copy, or when the
              // cache service is unbound; a local or cached item keeps whatever status text was
              // there.
              if ((pending != null) && (pending.isRemote()) && ((audioCacheService == null) || (!audioCacheService.isStored(pending.uri))))
              {
                setStatusMessage(getString(R.string.buffering));
              }
            }
          }

          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
          {
            // The "go to current track" item is re-evaluated only once playback reaches Playing.
            updateGotoMenu();
          }
        }
      }
      else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
        // isCurrentFile rejects null, empty and non-matching URIs, so positions reported for other
        // episodes are dropped.
        if (isCurrentFile(uri))
        {
          // The position is in the seek bar's own units; the bar's max comes from
          // audioService.getDuration() or from audioItem.duration * 1000 in showTrack.
          int pos = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
          // getSeekBar looks the view up again when onStop has cleared the cached field.
          if (getSeekBar() != null)
          {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          }
          if (audioCacheService != null)
          {
            // Each reported position is stored in the cache, which is what restoreProgress and the
            // non-prepared path of updateSeekBar read later to bring the episode back to where it
            // stopped.
            audioCacheService.setProgress(uri, pos);
          }
        }
      }
      else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action))
      {
        // A missing TRACK_INDEX extra reads as -1.
        int index = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
        // The track is redrawn only when the service holds this playlist and reports a different
        // index from the one shown.
        if ((index != trackIndex) && (isPlaylistActive()))
        {
          showTrack(index);
        }
      }
      else if (("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) && (audioService != null))
      {
        // No file check is made on this path, so any playback error from the bound service marks
        // the shown episode as ERROR.
        showCacheStatus(CacheItem.CacheState.ERROR);
      }
    }
  }

  /**
   * Listens for AudioCacheService broadcasts registered in onStart. Apart from LOADED, each branch
   * acts only when the broadcast's URI equals the shown episode's URI, and most end in
   * updateMenuItems so the download, cancel and delete options follow the cache state.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
        // Only the two cache files this activity selects and loads (see the cache connection and
        // onStart) refresh the menu; loads of other files are ignored.
        if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast15578_cache.dat"))))
        {
          updateMenuItems();
        }
      }
      else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
        // getCurrentFileUri returns an empty string when no episode is shown, so the null and
        // length checks keep an empty URI from matching that case.
        if ((url != null) && (url.length() > 0))
        {
          if (url.equals(getCurrentFileUri()))
          {
            updateMenuItems();
          }
        }
      }
      else if (("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
        if ((url != null) && (url.length() > 0))
        {
          if (url.equals(getCurrentFileUri()))
          {
            // The download bar is hidden and the menu refreshed before the status is written, so
            // delete replaces download and cancel in the options menu.
            hideDownloadProgress();
            updateMenuItems();
            showCacheStatus(CacheItem.CacheState.DOWNLOADED);
            // Persist DOWNLOADED for this URI, with the live position when the service is on this
            // episode so the stored copy later resumes at the same spot.
            if ((url != null) && (audioCacheService != null) && (playlist != null))
            {
              // -1 marks "no position known". Unless the audio service plays this episode, only
              // the DOWNLOADED status is stored and any saved position is left as it was.
              int seekPos = -1;
              // isCurrentTrackPlaying is true whenever the service holds this playlist on the
              // shown track, so a paused episode also has its position recorded.
              if (isCurrentTrackPlaying())
              {
                seekPos = audioService.getPosition();
              }
              if (seekPos != -1)
              {
                audioCacheService.setProgressWithStatus(url, seekPos, CacheItem.CacheState.DOWNLOADED);
              }
              else
              {
                audioCacheService.setStatus(url, CacheItem.CacheState.DOWNLOADED);
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action))
      {
        String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
        if ((url != null) && (url.length() > 0))
        {
          if (url.equals(getCurrentFileUri()))
          {
            // The "deleted" text and a long toast are shown at once; the delayed runnable below
            // then puts the real status back.
            setStatusMessage(context.getString(R.string.status_deleted));
            if (handler != null)
            {
              // Replace the "deleted" message with the current status after a short delay.
              Runnable updater = new Runnable()
              {
                @Override
                public final void run()
                {
                  // The runnable runs 4.5 seconds later, possibly after onStop has nulled both
                  // service fields, hence the null checks. Live player state wins over the stored
                  // cache status: playing shows PLAYING, paused shows PAUSED, otherwise the
                  // cache's status for the shown file, and with neither service bound the old text
                  // stays apart from the menu refresh.
                  if (audioService != null)
                  {
                    if (audioService.isPlaying())
                    {
                      showCacheStatus(CacheItem.CacheState.PLAYING);
                    }
                    else if (audioService.isPaused())
                    {
                      showCacheStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (audioCacheService != null)
                    {
                      showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
                    }
                  }
                  else if (audioCacheService != null)
                  {
                    showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
                  }
                  updateMenuItems();
                }
              };
              // The delay is 4500 milliseconds on the activity's own Handler, which is created in
              // the constructor.
              handler.postDelayed(updater, 4500L);
            }
            Toast.makeText(Podcast15578_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)))
      {
        String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
        if ((url != null) && (url.length() > 0))
        {
          if (url.equals(getCurrentFileUri()))
          {
            // A cancelled download leaves the status as CANCELLED and the menu refresh brings the
            // download entry back, since canDownload accepts CANCELLED.
            showCacheStatus(CacheItem.CacheState.CANCELLED);
            updateMenuItems();
          }
        }
      }
      else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action))
      {
        String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
        if ((url != null) && (url.length() > 0))
        {
          if (url.equals(getCurrentFileUri()))
          {
            // A non-empty error message is wrapped in the error_message string; without one the
            // generic ERROR label of CacheState is shown.
            String errorMsg = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");

            if ((errorMsg != null) && (errorMsg.length() > 0))
            {
              setStatusMessage(context.getString(R.string.error_message, new Object[] { errorMsg }));
            }
            else
            {
              showCacheStatus(CacheItem.CacheState.ERROR);
            }
            updateMenuItems();
          }
        }
      }
      else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
        if ((uri != null) && (uri.length() > 0))
        {
          if (uri.equals(getCurrentFileUri()))
          {
            String status = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
            if (status != null)
            {
              // CacheState.valueOf throws for a name that is not a CacheState constant, so STATUS
              // must carry an exact constant name.
              CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
              showCacheStatus(cacheState);
              updateMenuItems();
            }
          }
        }
      }
    }
  }

  /**
   * Listens for FileDownloader broadcasts; onStart also registers DOWNLOADED, which has no branch
   * here, so a finished download is handled by AudioCacheServiceReceiver's DOWNLOADED and
   * ALREADY_IN_CACHE branch.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
        if ((url != null) && (url.length() > 0))
        {
          if (url.equals(getCurrentFileUri()))
          {
            // Missing byte extras read as 0.
            long progress = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0L);
            long total = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0L);
            // A total of 0, unknown or missing, gets only a byte-count message and leaves the
            // progress bar as it was.
            if (total > 0L)
            {
              String progressStr = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
              setStatusMessage(progressStr);
              // Both counts go through the same toProgressUnits conversion, so the bar's max and
              // progress share one scale.
              int kbDone = TimeFormatter.toProgressUnits(progress);
              int kbTotal = TimeFormatter.toProgressUnits(total);
              if (downloadProgress == null)
              {
                downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
              }
              if (downloadProgress != null)
              {
                downloadProgress.setMax(kbTotal);
                downloadProgress.setProgress(kbDone);
                // The bar is shown while done is below total and hidden once it reaches it, for
                // example visible at 5 of 10 units and gone at 10 of 10.
                int visibility = kbDone < kbTotal ? View.VISIBLE : View.GONE;
                downloadProgress.setVisibility(visibility);
              }
            }
            else
            {
              String progressStr = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
              setStatusMessage(progressStr);
            }
            // Refreshing the menu here lets cancel appear as soon as progress arrives.
            updateMenuItems();
          }
        }
      }
      else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
        if ((url != null) && (url.length() > 0))
        {
          if (url.equals(getCurrentFileUri()))
          {
            showCacheStatus(CacheItem.CacheState.CANCELLED);
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
      else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action))
      {
        String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
        if ((url != null) && (url.length() > 0))
        {
          if (url.equals(getCurrentFileUri()))
          {
            String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
            if ((errorMessage != null) && (errorMessage.length() > 0))
            {
              setStatusMessage(context.getString(R.string.error_message, new Object[] { errorMessage }));
            }
            else
            {
              showCacheStatus(CacheItem.CacheState.ERROR);
            }
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Shared by every instance of this screen; it gates the download entries in the context menu and
   * the download, cancel and delete items in onPrepareOptionsMenu.
   */
  private static boolean downEpisodeEnabled = true;
  /**
   * One checker for all instances, used by isParentReachable.
   */
  private static MivorioActivity.ParentChecker parentNavigation = new MivorioActivity.ParentChecker();
  private AudioCacheService audioCacheService;
  private AudioService audioService;
  /**
   * On connect, reconciles this screen's playlist with the one the service holds, then refreshes
   * the seek bar and menu.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder holds only a reference to the service; if it is already gone the connection is
      // left unmarked and nothing else happens.
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      if (audioService == null)
        return;
      serviceConnected = true;
      // Runs before the playlists are compared, so the seek bar first reflects the service's state
      // against the old playlist; updateControls or later broadcasts correct it.
      updateSeekBar();
      if (playlist != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // Same playlist: the service's instance replaces the local one, so getCurrentIndex and
          // state now come from the service.
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
          }
          else if ((servicePlaylist.state != AudioService.PlaybackState.Preparing) && (servicePlaylist.state != AudioService.PlaybackState.Playing) && (servicePlaylist.state != AudioService.PlaybackState.Paused))
          {
            // A different playlist is pushed to the service only when it is not preparing, playing
            // or paused, so opening this screen never interrupts another playlist's playback.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
        }
        else
        {
          // The service has no playlist or an empty one, so it takes this screen's playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        // The options menu is rebuilt so the "go to current track" item can take the now-known
        // service into account.
        supportInvalidateOptionsMenu();
        // A service paused on this very item gets a steady time display instead of a blinking one.
        if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused))
        {
          AudioItem currentItem = playlist.getCurrentItem();
          if ((currentItem != null) && (currentItem.isSameAs(audioService.getCurrentItem())))
            stopBlink();
        }
        return;
      }
      // No playlist yet: adopt the service's playlist if it belongs to this activity.
      Playlist servicePlaylist = audioService.getPlaylist();
      // No local playlist yet: the service's playlist is adopted only if it is non-empty, played
      // with player type 2 and recorded as belonging to this activity.
      if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2))
      {
        String className = Podcast15578_Episode.this.getClass().getName();
        // Example: the service's playlist matches when its activityClassName is this class's full
        // name, or when that name contains the stored classNameFragment.
        if ((className.equals(servicePlaylist.activityClassName)) || (className.contains(servicePlaylist.classNameFragment)))
        {
          playlist = servicePlaylist;
          showTrack(playlist.getCurrentIndex());
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Runs when the connection is lost without unbindService being called; onStop clears the
      // same fields itself when it unbinds.
      serviceConnected = false;
      audioService = null;
    }
  };
  private AudioCacheServiceReceiver audioCacheReceiver;
  /**
   * On connect, loads the cache files this screen uses and shows the stored status and position of
   * the shown episode.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      // cacheBound is set even when the service reference is gone, so onStop still unbinds the
      // connection.
      cacheBound = true;
      if (audioCacheService != null)
      {
        // The shared audio_cache.dat is selected and Podcast15578_cache.dat is loaded; LOADED
        // broadcasts for either name refresh the menu.
        audioCacheService.selectFile("audio_cache.dat");
        audioCacheService.loadCache("Podcast15578_cache.dat");
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            updateCacheStatus(audioItem.uri);
            // bool becomes true when the audio service already plays this playlist at the shown
            // track; then the seek bar shows the live position and the stored one must not
            // overwrite it.
            boolean bool = false;
            if (audioService != null)
            {
              if (playlist.isSamePlaylist(audioService.getPlaylist()))
              {
                if (audioService.trackIndex == trackIndex)
                  bool = true;
              }
            }
            if (!bool)
              restoreProgress(audioItem.uri);
          }
          // The menu is refreshed only when a playlist exists, since updateMenuItems would
          // otherwise just hide the items.
          updateMenuItems();
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      audioCacheService = null;
    }
  };
  /**
   * True from bindService until onStop, so onStart and startAndBind do not bind again while the
   * first callback is still pending.
   */
  private boolean bindPending;
  private TextView currentTimeText;
  private BlinkTimer blinkTask;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  private ProgressBar downloadProgress;
  private MenuItem gotoCurrentItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private TextView statusText;
  private SeekBar seekBar;
  /**
   * Visibility the blink runnable applies on its next tick; it flips after each tick.
   */
  private boolean timeBlinkOn;
  private TextView totalTimeText;
  private boolean cacheBindPending;
  private LocalBroadcastManager broadcastManager;
  /**
   * -1 until onCreate looks up this activity's index; showTrack passes it to
   * AppUtils.getActivityName for the analytics label.
   */
  int episodeId = -1;
  /**
   * Tint for the play and pause icons and the text views; applyToolbarColor replaces it with a
   * toolbar-derived colour.
   */
  private int accentColor;
  private final Handler handler;
  private boolean cacheBound;
  private boolean serviceConnected;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private Playlist playlist;
  private int toolbarColor;
  private PlayClickListener playClickListener;
  private PauseClickListener pauseClickListener;
  /**
   * Index of the shown item in playlist, -1 when none; onSaveInstanceState stores it under "Track"
   * and onCreate reads it back.
   */
  private int trackIndex;
  private PlayerType playbackSource;
  private boolean shareEnabled;

  /**
   * Views are not looked up here because the layout only exists after onCreate; the constructor
   * only builds the listeners, handler and blink timer.
   */
  public Podcast15578_Episode()
  {
    this.trackIndex = -1;
    this.shareEnabled = true;
    this.playbackSource = PlayerType.STREAM;
    this.handler = new Handler();
    // Starting accent used until applyToolbarColor finds a themed one.
    this.accentColor = -536870913;
    this.playClickListener = new PlayClickListener();
    this.pauseClickListener = new PauseClickListener();
    // Toggles the current time text on and off.
    this.blinkTask = new BlinkTimer(new Runnable()
    {
      @Override
      public final void run()
      {
        // The runnable does nothing until setCurrentTimeText or applyToolbarColor has made the
        // time view available through the field.
        if (currentTimeText != null)
        {
          currentTimeText.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
          timeBlinkOn = !timeBlinkOn;
        }
      }
    });
  }

  /**
   * Lazy lookup that also recovers after onStop has set the field to null.
   */
  private SeekBar getSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    return this.seekBar;
  }

  /**
   * Returns the cache's status unless it is NONE. Example: a file the cache reports as DOWNLOADED
   * gives DOWNLOADED; an unbound cache service gives NONE, so the default, such as PLAYING, is
   * returned.
   */
  private CacheItem.CacheState resolveCacheStatus(String fileName, CacheItem.CacheState defaultStatus)
  {
    CacheItem.CacheState cacheStatus;
    if (this.audioCacheService != null)
      cacheStatus = this.audioCacheService.getStatus(fileName);
    else
      cacheStatus = CacheItem.CacheState.NONE;
    if (cacheStatus != CacheItem.CacheState.NONE)
      return cacheStatus;
    return defaultStatus;
  }

  /**
   * primary -1 means no colour was supplied: a contrast colour is derived from the toolbar theme
   * style, and if the theme attribute is missing (resource id 0) accentColor keeps its previous
   * value. The chosen colour then tints both buttons and every text view in the controls and
   * header.
   */
  private void applyToolbarColor(int primary)
  {
    if (primary == -1)
    {
      int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (styleId != 0)
      {
        primary = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, styleId));
        this.accentColor = primary;
      }
    }
    else
    {
      this.accentColor = primary;
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setTextColor(this.accentColor);
    TextView statusView = (TextView)findViewById(R.id.status_text);
    if (statusView != null)
      statusView.setTextColor(this.accentColor);

    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setTextColor(this.accentColor);

    TextView trackTextView = (TextView)findViewById(R.id.track_text);
    if (trackTextView != null)
      trackTextView.setTextColor(this.accentColor);

    TextView dateTextView = (TextView)findViewById(R.id.date_text);
    if (dateTextView != null)
      dateTextView.setTextColor(this.accentColor);
  }

  /**
   * Adds the entry only if its id is not in the menu yet, so overlapping branches of
   * onCreateContextMenu cannot create duplicates; every entry uses group 0 and order 0.
   */
  private static void addMenuItem(ContextMenu menu, int menuItemId, int staticResourceId)
  {
    if (menu.findItem(menuItemId) == null)
      menu.add(0, menuItemId, 0, staticResourceId);
  }

  /**
   * startService delivers the PLAY intent whether or not the activity is bound. Binding only
   * happens when no connection exists; with one already in place the seek bar is refreshed at
   * once, otherwise onServiceConnected does it.
   */
  private void startAndBind(Intent serviceIntent)
  {
    startService(serviceIntent);
    if (!this.serviceConnected)
    {
      this.bindPending = true;
      bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      updateSeekBar();
    }
  }

  /**
   * STOPPED and READY clear the status line; every other state shows its own label.
   */
  private void showCacheStatus(CacheItem.CacheState cacheStatus)
  {
    if (this.statusText == null)
      this.statusText = ((TextView)findViewById(R.id.status_text));
    if (this.statusText != null)
      if ((cacheStatus == CacheItem.CacheState.STOPPED) || (cacheStatus == CacheItem.CacheState.READY))
        this.statusText.setText("");
      else
        this.statusText.setText(cacheStatus.getLabel(this));
  }

  /**
   * Does nothing without a playlist or with a track index the playlist rejects. When bound, the
   * service gets this playlist and player type 2 and is made active before the PLAY intent, so the
   * intent's TRACK_INDEX refers to this playlist.
   */
  private void playWithSource(PlayerType source)
  {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(this.trackIndex)))
      return;
    if (this.audioService != null)
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setActive(true);
    }
    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
    if (audioItem != null)
    {
      // Local files, bundled resources and live streams always play directly, from the seek bar's
      // position.
      if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.isLiveStream())
      {
        // Each PLAY intent carries the seek bar's position as SEEK_TO, and the same value is
        // stored in the cache so the episode resumes there even if playback is interrupted.
        Intent launchIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        launchIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", this.trackIndex);
        launchIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
        int requestPosition = getSeekPosition();
        launchIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", requestPosition);
        if (this.audioCacheService != null)
          this.audioCacheService.setProgress(audioItem.uri, requestPosition);
        CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
        showCacheStatus(cacheState);
        startAndBind(launchIntent);
      }
      else if ((!audioItem.isLiveStream()) && (audioItem.isRemote()))
      {
        // Remote, non-live items depend on the cache: a stored copy plays, otherwise the source
        // decides between streaming and downloading. Without the cache service nothing can be
        // checked, so playback is refused with a toast.
        if (this.audioCacheService == null)
        {
          Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          return;
        }
        if (audioCacheService.isStored(audioItem.uri))
        {
          Intent launchIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          launchIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
          launchIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
          int requestPosition = getSeekPosition();
          launchIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", requestPosition);
          this.audioCacheService.setProgress(audioItem.uri, requestPosition);
          CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
          // The label becomes STREAMING when the service is already on this file and streaming it,
          // even though a stored copy exists.
          if ((this.audioService != null) && (isCurrentFile(this.audioService.getCurrentItem().uri)) && (this.audioService.isStreaming()))
            cacheState = CacheItem.CacheState.STREAMING;
          showCacheStatus(cacheState);
          startAndBind(launchIntent);
        }
        else if (source == PlayerType.STREAM)
        {
          // Stream mode with no stored copy plays straight from the network; the label stays
          // PLAYING only when the service is already on this file and playing it locally.
          Intent launchIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          launchIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", this.trackIndex);
          launchIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
          int requestPosition = getSeekPosition();
          launchIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", requestPosition);
          this.audioCacheService.setProgress(audioItem.uri, requestPosition);
          CacheItem.CacheState cacheState;
          if ((this.audioService != null) && (isCurrentFile(this.audioService.getCurrentItem().uri)) && (this.audioService.isLocalPlayback()))
            cacheState = CacheItem.CacheState.PLAYING;
          else
            cacheState = CacheItem.CacheState.STREAMING;
          showCacheStatus(cacheState);
          startAndBind(launchIntent);
        }
        else
        {
          // Any other source downloads instead of playing. canDownload is false while the file is
          // queued, downloading, downloaded or playing, so a second tap does not start another
          // download; the position is stored first so playback after the download starts there.
          if (canDownload(audioItem.uri))
          {
            String audioUri = audioItem.uri;
            if ((audioUri != null) && (audioUri.length() > 0))
            {
              // The download needs external storage, so it is refused with a toast when that is
              // unavailable.
              if (!StorageUtils.isExternalStorageAvailable())
              {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                return;
              }
              this.audioCacheService.setProgress(audioItem.uri, getSeekPosition());

              if (!this.audioCacheService.startDownload(audioUri, true))
                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
    }
  }

  /**
   * With both buttons found exactly one is visible: pause while playing, play otherwise. The
   * surrounding container gets the matching listener, so a tap anywhere on it toggles the same
   * way.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.buttonsView == null)
      this.buttonsView = findViewById(R.id.buttons);
    if (this.buttonsView != null)
    {
      View.OnClickListener clickListener = null;
      if (isPlaying)
        clickListener = this.pauseClickListener;
      else
        clickListener = this.playClickListener;
      this.buttonsView.setOnClickListener(clickListener);
    }
    if (this.playButton != null)
    {
      int visibility = View.VISIBLE;
      if (isPlaying)
        visibility = View.GONE;
      this.playButton.setVisibility(visibility);
    }
    if (this.pauseButton != null)
    {
      int visibility = View.GONE;
      if (isPlaying)
        visibility = View.VISIBLE;
      this.pauseButton.setVisibility(visibility);
    }
  }

  /**
   * Example: NONE, CANCELLED or ERROR gives true; QUEUED, DOWNLOADING, DOWNLOADED or PLAYING gives
   * false; an unbound cache service gives false.
   */
  private boolean canDownload(String fileName)
  {
    if (this.audioCacheService == null)
      return false;
    CacheItem.CacheState cacheStatus = this.audioCacheService.getStatus(fileName);
    if ((cacheStatus != CacheItem.CacheState.QUEUED) && (cacheStatus != CacheItem.CacheState.DOWNLOADING) && (cacheStatus != CacheItem.CacheState.DOWNLOADED) && (cacheStatus != CacheItem.CacheState.PLAYING))
      return true;
    return false;
  }

  /**
   * Switches the screen to the playlist item at index. An index with no item leaves both the
   * screen and trackIndex unchanged; otherwise every text, the cache status, seek range and
   * position, menus and controls are redrawn for the new item.
   */
  private void showTrack(int index)
  {
    if (this.playlist == null)
      return;
    AudioItem audioItem = this.playlist.getItem(index);
    if (audioItem != null)
    {
      // trackIndex is set first because getCurrentFileUri and the helpers called below all read
      // it.
      this.trackIndex = index;
      String title = audioItem.title;
      String artist = "";
      String description = audioItem.description;
      String date = audioItem.date;
      String dateStr = "";
      if ((date != null) && (date.length() > 0))
      {
        Date parsedDate = DateParser.parse(date);
        Date curDate = new Date();
        if (parsedDate != null)
        {
          // A parsed date is shown relative to now with a minimum resolution of 60000 ms, one
          // minute; a date the parser rejects is shown as the raw string.
          dateStr = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), curDate.getTime(), 60000L, 327680).toString();
        }
        else
        {
          dateStr = date;
        }
      }
      TextView titleView = (TextView)findViewById(R.id.title_text);
      if (titleView != null)
        titleView.setText(title);
      TextView trackView = (TextView)findViewById(R.id.track_text);
      if ((this.trackIndex != -1) && (this.playlist != null))
      {
        // Example: index 2 in a five-item playlist is shown through x_of_y with 3 and 5.
        String trackNo = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
        if (trackView != null)
        {
          trackView.setText(trackNo);
          trackView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (trackView != null)
          trackView.setVisibility(View.GONE);
      }
      TextView dateView = (TextView)findViewById(R.id.date_text);
      if ((dateStr != null) && (dateStr.length() > 0))
      {
        if (dateView != null)
        {
          dateView.setText(dateStr);
          dateView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (dateView != null)
          dateView.setVisibility(View.GONE);
      }

      TextView descriptionView = (TextView)findViewById(R.id.description_text);

      if (descriptionView != null)
      {
        // Only a null description gets the placeholder; an empty one is shown as empty.
        if (description == null)
          description = getString(R.string.no_description);
        descriptionView.setText(description);
      }

      TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
      View artistLineView = findViewById(R.id.artist_line);
      TextView artistView = (TextView)findViewById(R.id.artist_text);

      if (artist.length() > 0)
      {
        if (artistHeadingView != null)
          artistHeadingView.setVisibility(View.VISIBLE);
        if (artistLineView != null)
          artistLineView.setVisibility(View.VISIBLE);
        if (artistView != null)
        {
          artistView.setText(artist);
          artistView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (artistHeadingView != null)
          artistHeadingView.setVisibility(View.GONE);
        if (artistLineView != null)
          artistLineView.setVisibility(View.GONE);
        if (artistView != null)
          artistView.setVisibility(View.GONE);
      }
      updateCacheStatus(audioItem.uri);
      // The download bar stays only while the file is downloading, because PROGRESS broadcasts
      // keep filling it.
      if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING)
        hideDownloadProgress();
      // A duration of 0 or less leaves the previous total text and seek range in place. Example:
      // 90 shows formatSeconds(90) and sets the max to 90000.
      if (audioItem.duration > 0)
      {
        setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
        if (getSeekBar() != null)
          seekBar.setMax(audioItem.duration * 1000);
      }
      // Runs after the max has been set, because a SeekBar clamps progress to its max and an
      // older, shorter range would cut the stored position.
      restoreProgress(audioItem.uri);
      updateGotoMenu();
      updateMenuItems();
      // updateControls overrides the idle look with the live state when the service is on this
      // track.
      updateControls();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, this.episodeId) + ")", "Show Track", title);
    }
  }

  /**
   * True when the service holds this playlist, whatever track it is on or whether it is playing.
   */
  private boolean isPlaylistActive()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  private boolean isDownloading(String fileName)
  {
    if (this.audioCacheService == null)
      return false;
    return this.audioCacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * Compares against the playlist's current index, which after onServiceConnected adopts the
   * service's playlist is the service's index.
   */
  private boolean isCurrentTrack()
  {
    return (this.playlist != null) && (this.playlist.getCurrentIndex() == this.trackIndex);
  }

  private boolean isQueuedOrDownloading(String fileName)
  {
    if (this.audioCacheService == null)
      return false;
    CacheItem.CacheState cacheStatus = this.audioCacheService.getStatus(fileName);
    return (cacheStatus == CacheItem.CacheState.QUEUED) || (cacheStatus == CacheItem.CacheState.DOWNLOADING);
  }

  /**
   * True whenever the service holds this playlist at the shown track, whether playing, paused or
   * stopped; callers that need the playback state also call isPlaying or isPaused.
   */
  private boolean isCurrentTrackPlaying()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.audioService.trackIndex == this.trackIndex);
  }

  private boolean isCurrentFile(String fileName)
  {
    return (fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri()));
  }

  private CacheItem.CacheState getCacheStatus(String fileName)
  {
    if (this.audioCacheService != null)
      return this.audioCacheService.getStatus(fileName);
    return CacheItem.CacheState.NONE;
  }

  /**
   * Acts only when the service is on this playlist and track. PAUSED is written to the cache
   * before the PAUSE intent is sent; the button swap waits for the STATE_CHANGED broadcast.
   */
  private void pausePlayback()
  {
    if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.audioService.trackIndex == this.trackIndex))
    {
      if (this.audioCacheService != null)
      {
        String fileName = getCurrentFileUri();
        CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
        this.audioCacheService.setStatus(fileName, cacheState);
      }
      Intent pauseIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(pauseIntent);
    }
  }

  /**
   * Without a seek bar the position is 0, so playback starts from the beginning.
   */
  private int getSeekPosition()
  {
    if (getSeekBar() != null)
      return seekBar.getProgress();
    return 0;
  }

  private void setStatusMessage(String message)
  {
    if (this.statusText == null)
      this.statusText = ((TextView)findViewById(R.id.status_text));
    if (this.statusText != null)
      this.statusText.setText(message);
  }

  /**
   * Returns an empty string when no playlist is loaded or trackIndex has no item; the receivers
   * skip empty URIs, so this value never matches a broadcast.
   */
  private String getCurrentFileUri()
  {
    if (this.playlist != null)
    {
      AudioItem audioItem = this.playlist.getItem(this.trackIndex);
      if (audioItem != null)
        return audioItem.uri;
    }
    return "";
  }

  /**
   * With the cache service unbound, the status line keeps its current text.
   */
  private void updateCacheStatus(String fileName)
  {
    if (this.audioCacheService != null)
    {
      CacheItem.CacheState cacheState = this.audioCacheService.getStatus(fileName);
      showCacheStatus(cacheState);
    }
  }

  private void hideDownloadProgress()
  {
    if (this.downloadProgress == null)
      this.downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
    if (this.downloadProgress != null)
      this.downloadProgress.setVisibility(View.GONE);
  }

  /**
   * A stored position of 0 or less shows the start of the track.
   */
  private void restoreProgress(String fileName)
  {
    // With the cache service unbound, the seek bar and time text are left as they are.
    if (this.audioCacheService != null)
    {
      int progress = this.audioCacheService.getProgress(fileName);
      if (getSeekBar() != null)
      {
        seekBar.setProgress((progress > 0) ? progress : 0);
        setCurrentTimeText((progress > 0) ? TimeFormatter.format(progress) : "0:00");
      }
    }
  }

  /**
   * The item shows when the service plays this playlist on a different track from the shown one.
   * The menu is rebuilt only when visibility actually changes, which keeps frequent broadcasts
   * from rebuilding it each time.
   */
  private void updateGotoMenu()
  {
    if (this.gotoCurrentItem != null)
    {
      boolean shouldShow = false;
      boolean isShowing = this.gotoCurrentItem.isVisible();
      if ((this.audioService != null) && (this.trackIndex != -1) && (isPlaylistActive()) && (!isCurrentTrack()))
        shouldShow = true;
      if (isShowing != shouldShow)
      {
        this.gotoCurrentItem.setVisible(shouldShow);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void setTotalTimeText(String totalTime)
  {
    if (this.totalTimeText == null)
      this.totalTimeText = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeText != null)
      this.totalTimeText.setText(totalTime);
  }

  /**
   * Sets the three download-related option items and rebuilds the menu only if at least one of
   * them changed. Download needs a remote, unstored file that canDownload accepts; cancel appears
   * only while the file is DOWNLOADING; delete needs a remote file with a stored copy.
   */
  private void updateMenuItems()
  {
    boolean menuChanged = false;
    if ((this.audioCacheService != null) && (this.playlist != null))
    {
      String fileName = getCurrentFileUri();

      boolean visibility = false;
      AudioItem audioItem = this.playlist.getItem(this.trackIndex);
      // Download and cancel apply only to remote items that are not cached yet, delete to
      // remote items that are.
      if ((audioItem == null) || (!audioItem.isRemote()) || (this.audioCacheService.isStored(fileName)))
        visibility = false;
      else
        visibility = true;
      // The downloadItem and other fields are null until onCreateOptionsMenu has run, so each item
      // is checked first.
      if (this.downloadItem != null)
      {
        boolean show = false;
        if (visibility)
          show = canDownload(fileName);
        if (this.downloadItem.isVisible() != show)
        {
          this.downloadItem.setVisible(show);
          menuChanged = true;
        }
      }
      if (this.cancelDownloadItem != null)
      {
        boolean show = false;
        if (visibility)
        {
          boolean isDownloading = isDownloading(fileName);
          show = isDownloading;
        }
        if (this.cancelDownloadItem.isVisible() != show)
        {
          this.cancelDownloadItem.setVisible(show);
          menuChanged = true;
        }
      }
      // Delete is evaluated separately from the download visibility, since it applies exactly when
      // that visibility is false for a remote item.
      if (this.deleteItem != null)
      {
        boolean show = false;
        if ((audioItem != null) && (audioItem.isRemote()))
          show = this.audioCacheService.isStored(getCurrentFileUri());
        if (this.deleteItem.isVisible() != show)
        {
          this.deleteItem.setVisible(show);
          menuChanged = true;
        }
      }
    }
    else
    {
      // Without the cache service or a playlist nothing can be checked, so every visible item is
      // hidden.
      if ((this.downloadItem != null) && (this.downloadItem.isVisible()))
      {
        this.downloadItem.setVisible(false);
        menuChanged = true;
      }
      if ((this.cancelDownloadItem != null) && (this.cancelDownloadItem.isVisible()))
      {
        this.cancelDownloadItem.setVisible(false);
        menuChanged = true;
      }
      if ((this.deleteItem != null) && (this.deleteItem.isVisible()))
      {
        boolean show = false;
        this.deleteItem.setVisible(show);
        menuChanged = true;
      }
    }
    if (menuChanged)
      supportInvalidateOptionsMenu();
  }

  private void setCurrentTimeText(String time)
  {
    if (this.currentTimeText == null)
      this.currentTimeText = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeText != null)
      this.currentTimeText.setText(time);
  }

  /**
   * Rebuilds the controls from the service's current state, using the same branches as the
   * STATE_CHANGED receiver. A service on another track gives the idle look, as there.
   */
  private void updateControls()
  {
    // Does nothing while the audio service is unbound; onServiceConnected and later broadcasts
    // fill the controls in then.
    if (this.audioService == null)
      return;
    if (!isCurrentTrackPlaying())
    {
      updatePlayPauseButtons(false);
      startBlink();
      return;
    }
    // The buttons follow isPlaying, so a paused, stopped or preparing service shows the play
    // button.
    updatePlayPauseButtons(this.audioService.isPlaying());
    AudioService.PlaybackState playbackState = this.audioService.getState();
    if (playbackState == AudioService.PlaybackState.Playing)
    {
      updateSeekBar();
      startBlink();
      CacheItem.CacheState currentState = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
      showCacheStatus(currentState);
    }
    else if (playbackState == AudioService.PlaybackState.Paused)
    {
      stopBlink();
      CacheItem.CacheState currentState = CacheItem.CacheState.PAUSED;
      showCacheStatus(currentState);
    }
    else if (playbackState == AudioService.PlaybackState.Stopped)
    {
      resetProgress();
      startBlink();
      CacheItem.CacheState currentState = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
      showCacheStatus(currentState);
    }
    else if (playbackState == AudioService.PlaybackState.Preparing)
    {
      startBlink();
      if (this.playlist != null)
      {
        AudioItem currentItem = this.playlist.getItem(this.trackIndex);
        if (currentItem != null)
        {
          // A local item or a stored copy returns without changing the status text, as in the
          // broadcast receiver.
          if (!currentItem.isRemote())
            return;
          if ((this.audioCacheService != null) && (this.audioCacheService.isStored(currentItem.uri)))
            return;

          setStatusMessage(this.getString(R.string.buffering));
        }
      }
    }
  }

  /**
   * Sets the bar to 0 and the time to 0:00 without touching the stored cache position.
   */
  private void resetProgress()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  private void updateSeekBar()
  {
    // Unlike getSeekBar, the view is always looked up again here.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if ((this.seekBar != null) && (this.audioService != null))
    {
      boolean playlistMatch = false;
      if ((this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.audioService.trackIndex == this.trackIndex))
        playlistMatch = true;
      // A prepared service on this playlist and track supplies the live duration and position;
      // otherwise the stored cache position for the shown item is used, and the bar goes to 0 when
      // nothing is stored or the cache is unbound.
      if ((this.audioService.isPrepared()) && (playlistMatch))
      {
        seekBar.setMax(this.audioService.getDuration());
        int pos = audioService.getPosition();
        if (pos > 0)
        {
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int duration = audioService.getDuration();
        String durationText = "0:00";
        if (duration > 0)
        {
          durationText = TimeFormatter.format(duration);
        }
        setTotalTimeText(durationText);
        // Starts the once-a-second refresh; each call made while playing posts one more runnable.
        if (audioService.isPlaying())
          seekBar.postDelayed(this.progressUpdater, 1000L);
      }
      else
      {
        AudioItem currentItem = null;
        if (this.playlist != null)
          currentItem = this.playlist.getItem(this.trackIndex);
        if ((this.audioCacheService != null) && (currentItem != null))
        {
          int savedPos = this.audioCacheService.getProgress(currentItem.uri);
          if (savedPos > 0)
          {
            seekBar.setProgress(savedPos);
            setCurrentTimeText(TimeFormatter.format(savedPos));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
      }
      // The listener is installed again on every call. Only drags by the user count: the service
      // seeks only when it is on this episode, but the position is stored in the cache in every
      // case, so dragging while another episode plays sets where this one will start.
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
          if (fromUser && (audioService != null))
          {
            if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex))
              audioService.seekTo(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
            if (audioCacheService != null)
              audioCacheService.setProgress(getCurrentFileUri(), progress);
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar bar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar bar)
        {
        }
      });
      // The pause button shows only when the service is playing this very track.
      updatePlayPauseButtons(audioService.isPlaying() && playlistMatch);
    }
  }

  private void stopBlink()
  {
    if (this.blinkTask != null)
      this.blinkTask.stop();
  }

  /**
   * Needs currentTimeText to have been looked up already; the view is made visible so each blink
   * starts from a shown state.
   */
  private void startBlink()
  {
    if ((this.blinkTask == null) || (this.currentTimeText == null))
      return;
    this.blinkTask.start();
    this.currentTimeText.setVisibility(View.VISIBLE);
  }

  // Refreshes the seek bar once a second while playing.
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // Runs only while the service is playing or paused; a paused service gets one last update
      // and the loop stops because it reposts only while playing.
      if ((seekBar != null) && (audioService != null) && ((audioService.isPlaying()) || (audioService.isPaused())))
      {
        // While another track plays, the bar is left alone but the loop keeps running.
        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex))
        {
          int position = audioService.getPosition();
          if (position > 0)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast15578_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * The allowed parent screens come from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }

  /**
   * Delegates to the shared ParentChecker with the "material" argument.
   */
  @Override
  protected boolean isParentReachable()
  {
    return parentNavigation.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onBackPressed()
  {
    finish();
    super.onBackPressed();
  }

  /**
   * Handles the entries added in onCreateContextMenu. Cases 11 (when an item exists), 14 and 15
   * leave the switch and log a play event at the end; every other case returns straight away.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    switch(item.getItemId())
    {
      // Download and play: a PendingIntent from Podcast15578 is built so the episode can be played
      // once the download completes. With the cache service bound the download starts directly;
      // otherwise a DOWNLOAD intent carrying the same auto-play data starts the service.
      case 11:
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            // A new request code for each call, since PendingIntents with the same request code
            // and equal intents are matched to an earlier one.
            int requestCode = RequestCodes.next();
            Playlist playlist = this.playlist;
            int trackIndex = this.trackIndex;
            String description = audioItem.title;
            PendingIntent autoPlayIntent = Podcast15578.createPlayPendingIntent(this, playlist, trackIndex, description, requestCode);
            if (audioCacheService != null)
            {
              String fromUri = getCurrentFileUri();
              boolean suppressNotification = false;
              this.audioCacheService.downloadFile(fromUri, suppressNotification, true, autoPlayIntent);
              break;
            }
            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            String fromUri = getCurrentFileUri();
            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", fromUri);
            boolean autoPlay = true;
            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", autoPlay);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", autoPlayIntent);
            startService(intent);
            break;
          }
        }
        // Reached only without a playlist or item, so nothing is downloaded and nothing is logged.
        return true;
      }
      // Download only, with no auto-play; an unbound cache service gets a DOWNLOAD intent with
      // AUTOPLAY false.
      case 12:
      {
        if (this.audioCacheService != null)
        {
          this.audioCacheService.startDownload(getCurrentFileUri(), false);
          return true;
        }
        Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUri());
        intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
        startService(intent);
        return true;
      }
      // Cancel works only while the cache service is bound; otherwise the selection is consumed
      // without effect.
      case 13:
      {
        if (this.audioCacheService != null)
        {
          String fromUri = getCurrentFileUri();
          this.audioCacheService.cancelDownload(fromUri);
        }
        return true;
      }
      // 14 streams whatever the stored play mode; 15 uses the mode from PodcastPreferences.
      case 14:
        playWithSource(PlayerType.STREAM);
        break;
      case 15:
        playWithSource(playbackSource);
        break;
      // Pause only while the service holds this playlist at the shown track.
      case 16:
        if (isCurrentTrackPlaying())
        {
          pausePlayback();
        }
        return true;
      // Stop is sent while the service holds this playlist, even if it is on another track.
      case 17:
      {
        if (isPlaylistActive())
        {
          Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      }
      // Rewind seeks the service to 0 and stores 0 for the playlist's current item, which can
      // differ from the shown one; the seek bar is reset only when the service is on the shown
      // track.
      case 18:
      {
        if (isPlaylistActive())
        {
          int seekPos = 0;
          audioService.seekTo(seekPos);
          if ((audioCacheService != null) && (playlist != null))
          {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              audioCacheService.setProgress(uri, seekPos);
            }
          }
          if (getSeekBar() != null)
          {
            if (isCurrentTrackPlaying())
            {
              seekBar.setProgress(seekPos);
              String timeStr = "0:00";
              setCurrentTimeText(timeStr);
            }
          }
        }
        return true;
      }
      // Delete goes through the bound cache service, or through a DELETE intent that starts it
      // when it is unbound.
      case 19:
      {
        if (this.audioCacheService != null)
        {
          String fromUri = getCurrentFileUri();
          this.audioCacheService.deleteFile(fromUri);
        }
        else
        {
          Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          String fromUri = getCurrentFileUri();
          intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", fromUri);
          startService(intent);
        }
        return true;
      }
      default:
        return super.onContextItemSelected(item);
    }
    // The returned title is not used; the event is logged with fixed labels.
    getActivityTitleForAnalytics();
    Analytics.logEvent("Podcast Episode", "Play", "Podcast15578");
    return true;
  }

  /**
   * Builds the screen: inflates the controls into the ViewStub, wires the buttons and registers
   * the play and pause buttons and their container for the context menu, so a long press opens the
   * audio menu. It then restores the track index and loads the ad banner.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast15578_activity_title);

    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null)
    {
      viewStub.setLayoutResource(R.layout.episode_controls);
      // View.NO_ID lets the inflated controls keep the id from their own layout.
      viewStub.setInflatedId(-1);
      View inflatedView = viewStub.inflate();
      if (inflatedView == null)
        viewStub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      this.playButton.setOnClickListener(this.playClickListener);
      registerForContextMenu(this.playButton);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      this.pauseButton.setOnClickListener(this.pauseClickListener);
      registerForContextMenu(this.pauseButton);
    }
    if (this.buttonsView == null)
      this.buttonsView = findViewById(R.id.buttons);
    if (this.buttonsView != null)
      registerForContextMenu(this.buttonsView);
    // The episode index is looked up only once per instance.
    if (this.episodeId == -1)
      this.episodeId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast15578");
    if (savedInstanceState != null)
    {
      // getInt returns 0 when "Track" is missing; the restored index is what onStart later shows.
      int newIndex = savedInstanceState.getInt("Track");
      trackIndex = newIndex;
      if ((this.playlist != null) && (trackIndex != -1))
        showTrack(trackIndex);
    }
    if ((playlist != null) && (trackIndex == -1))
    {
      Intent intent = this.getIntent();
      if (intent != null)
      {
        int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast15578_PlaylistManager.getCurrentPlaylist();
        showTrack(newIndex);
      }
    }

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

    AdLoader.loadBanner(this, adLayout);
    // Volume keys adjust the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 asks applyToolbarColor for the theme-derived accent; onToolbarSwatchReady may replace it
    // later.
    applyToolbarColor(-1);
  }

  /**
   * Builds the long-press menu from the cache and playback state; without the cache service or a
   * playlist only the header is set. A remote episode without a stored copy offers download,
   * cancel and stream entries; other items offer play, plus pause and stop when the service is on
   * this track.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null)
      return;
    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if ((this.audioCacheService != null) && (this.playlist != null))
    {
      AudioItem audioItem = this.playlist.getItem(this.trackIndex);

      if ((audioItem != null) && (audioItem.isRemote()) && (!this.audioCacheService.isStored(getCurrentFileUri())))
      {
        // Download entries appear only while downloads are enabled and canDownload accepts the
        // current cache status.
        if ((downEpisodeEnabled) && (canDownload(getCurrentFileUri())))
        {
          addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }

        if (isQueuedOrDownloading(getCurrentFileUri()))
          addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        // Stream is offered only when the file is not already streaming, downloading, downloaded,
        // playing or paused, for example when its status is NONE or CANCELLED.
        boolean showStream = false;
        if (audioCacheService != null)
        {
          CacheItem.CacheState status = audioCacheService.getStatus(getCurrentFileUri());
          showStream = (status != CacheItem.CacheState.STREAMING) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING) && (status != CacheItem.CacheState.PAUSED);
        }
        if (showStream){
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        }
        if ((isCurrentTrackPlaying()) && (audioService.isPlaying()))
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        if ((isCurrentTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);

      }
      else if (audioService == null)
      {
        if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying()))
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
      }
      else
      {
        // Play appears unless the service is actively playing this track; pause and stop follow
        // the same checks as in the remote branch.
        if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying()))
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
        if ((isCurrentTrackPlaying()) && (audioService.isPlaying()))
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        if ((isCurrentTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
      }
      // Rewind is offered only once the seek bar is past 0.
      if ((this.seekBar != null) && (this.seekBar.getProgress() > 0))
        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

      // Delete appears whenever a stored copy exists, whatever branch ran above.
      if (audioCacheService.isStored(getCurrentFileUri()))
      {
        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Inflates the options menu and keeps references to the goto, download, cancel and delete items
   * so updateGotoMenu, updateMenuItems and onPrepareOptionsMenu can toggle them. Share is pinned
   * to the toolbar when enabled and removed otherwise.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    this.downloadItem = menu.findItem(R.id.download);
    this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
    this.deleteItem = menu.findItem(R.id.delete);
    boolean alwaysHide = true;

    if (this.shareEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null){
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The base class finishes the menu with alwaysHide set to true; its result decides whether the
    // menu is shown.
    boolean menuCreated = super.onCreateOptionsMenu(inflater, menu, alwaysHide);

    if (!menuCreated)
      return false;

    return true;
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

    AdLoader.loadBanner(this, adLayout);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    stopBlink();
  }

  /**
   * Handles a new intent for the running screen. The playlist is refreshed from the manager when
   * it has one, and the track changes only when the intent carries a TRACK_INDEX other than -1.
   */
  @Override
  public void onNewIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    setIntent(paramIntent);
    Playlist currentPlaylist = Podcast15578_PlaylistManager.getCurrentPlaylist();
    if (currentPlaylist != null)
      playlist = currentPlaylist;
    int currentTrackIndex = paramIntent.getIntExtra("TRACK_INDEX", -1);
    if (currentTrackIndex != -1)
      showTrack(currentTrackIndex);
  }

  /**
   * Preferences and share leave the switch and launch their intent at the end; every other item
   * returns directly.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent launchIntent = null;
    switch(item.getItemId())
    {
      case R.id.cancel_download:
      {
        if (this.audioCacheService != null)
        {
          String fromUri = getCurrentFileUri();
          this.audioCacheService.cancelDownload(fromUri);
        }
        return true;
      }
      case R.id.delete:
      {
        if (this.audioCacheService != null)
        {
          String fromUri = getCurrentFileUri();
          this.audioCacheService.deleteFile(fromUri);
        }
        else
        {
          Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          String fromUri = getCurrentFileUri();
          intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", fromUri);
          startService(intent);
        }
        return true;
      }
      case R.id.download:
      {
        if (this.audioCacheService != null)
        {
          String fromUri = getCurrentFileUri();
          boolean suppressNotification = false;
          this.audioCacheService.startDownload(fromUri, suppressNotification);
        }
        else
        {
          Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          String fromUri = getCurrentFileUri();
          intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", fromUri);
          boolean autoPlay = false;
          intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", autoPlay);
          startService(intent);
        }
        return true;
      }
      // Jumps to the playlist's current index; without a current track or a playlist a long toast
      // explains why nothing changed.
      case R.id.goto_current_track:
      {
        int errorMessage;
        if (this.playlist != null)
        {
          int currentTrackIndex = this.playlist.getCurrentIndex();
          if (currentTrackIndex != -1)
          {
            showTrack(currentTrackIndex);
            return true;
          }
          errorMessage = R.string.no_current_track;
        }
        else
        {
          errorMessage = R.string.error_no_playlist;
        }
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        return true;
      }
      case R.id.preferences:
        launchIntent = new Intent(this, PodcastPreferences.class);
        break;
      case R.id.rewind:
      {
        // Same rewind as context entry 18: service to 0, stored position 0 for the playlist's
        // current item, seek bar reset only when the service is on the shown track.
        if (isPlaylistActive())
        {
          int seekPos = 0;
          audioService.seekTo(seekPos);
          if ((audioCacheService != null) && (playlist != null))
          {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              audioCacheService.setProgress(uri, seekPos);
            }
          }
          if (getSeekBar() != null)
          {
            if (isCurrentTrackPlaying())
            {
              seekBar.setProgress(seekPos);
              String timeStr = "0:00";
              setCurrentTimeText(timeStr);
            }
          }
        }
        return true;
      }
      case R.id.share:
      {
        // The share text starts from the activity title and is rebuilt from the shown item when
        // there is one.
        String text = "";
        String title = getTitle().toString();

        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String date = audioItem.date;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasDate = (date != null) && (date.length() > 0);
            // Example: title "Ep", artist "A", no album and a date that does not parse gives "Ep
            // (A) " followed by the item's URI; with artist and album the part in brackets reads
            // "A, B".
            if ((hasArtist) || (hasAlbum) || (hasDate))
            {
              title = title + " (";
              if (hasArtist)
              {
                title = title + artist;
                if (hasAlbum)
                  title = title + ", " + album;
                if (hasDate)
                {
                  Date pubDate = DateParser.parse(date);
                  if (pubDate != null)
                    title = title + ", " + DateUtils.formatDateTime(this, pubDate.getTime(), 524304);
                }
              }
              else if (hasAlbum)
              {
                title = title + album;
                if (hasDate)
                {
                  Date pubDate = DateParser.parse(date);
                  if (pubDate != null)
                    title = title + ", " + DateUtils.formatDateTime(this, pubDate.getTime(), 524304);
                }
              }
              else if (hasDate)
              {
                Date pubDate = DateParser.parse(date);
                if (pubDate != null)
                  title = title + DateUtils.formatDateTime(this, pubDate.getTime(), 524304);
              }
              title = title + ")";
            }
            title = title + " ";
            text = title + audioItem.uri;
          }
          title = text;
        }
        // A plain-text SEND intent started without a chooser, carrying the listening_to string
        // filled with the built text.
        launchIntent = new Intent("android.intent.action.SEND");
        launchIntent.setType("text/plain");
        launchIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[] { title }));
        break;
      }
      case R.id.stop:
      {
        if (isPlaylistActive())
        {
          Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      }
      default:
        return super.onOptionsItemSelected(item);
    }
    startActivity(launchIntent);
    return true;
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  /**
   * Runs each time the menu is shown. Goto shows when the service holds this playlist and its
   * current index is known and differs from the shown track. Download, cancel and delete follow
   * the same rules as updateMenuItems, except that cancel here covers QUEUED as well as
   * DOWNLOADING and all three are hidden while downloads are disabled.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    if (this.gotoCurrentItem != null)
    {
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean isActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int currentIndex = this.playlist.getCurrentIndex();
        this.gotoCurrentItem.setVisible(isActive && (currentIndex != -1) && (currentIndex != trackIndex));
      }
      else
      {
        this.gotoCurrentItem.setVisible(false);
      }
    }
    if ((downEpisodeEnabled) && (this.audioCacheService != null) && (this.playlist != null))
    {
      String fileName = getCurrentFileUri();
      AudioItem audioItem = this.playlist.getItem(this.trackIndex);

      boolean visibility = false;
      if ((audioItem == null) || (!audioItem.isRemote()) || (this.audioCacheService.isStored(fileName)))
        visibility = false;
      else
        visibility = true;

      if (this.downloadItem != null)
      {
        boolean show = visibility;
        if (show)
          show = canDownload(fileName);
        this.downloadItem.setVisible(show);
      }
      if (this.cancelDownloadItem != null)
      {
        boolean show = visibility;
        if (show)
          show = isQueuedOrDownloading(fileName);
        this.cancelDownloadItem.setVisible(show);
      }
      if (this.deleteItem != null)
      {
        boolean show = (audioItem != null) && (audioItem.isRemote());
        if (show)
          show = this.audioCacheService.isStored(getCurrentFileUri());
        this.deleteItem.setVisible(show);
      }
    }
    else
    {
      if (this.downloadItem != null)
        this.downloadItem.setVisible(false);
      if (this.cancelDownloadItem != null)
        this.cancelDownloadItem.setVisible(false);
      if (this.deleteItem != null)
        this.deleteItem.setVisible(false);
    }
    return super.onPrepareOptionsMenu(menu);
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
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    // trackIndex is stored under "Track" for onCreate to read after the activity is recreated.
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt("Track", this.trackIndex);
  }

  /**
   * Order matters: the playlist and track come first, so the service callbacks find trackIndex
   * set, then the play mode, the two bindings, the receivers, and finally the seek bar.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    if (this.playlist == null)
      this.playlist = Podcast15578_PlaylistManager.getCurrentPlaylist();
    if (this.playlist != null)
    {
      int index = -1;
      // A track kept from an earlier start or restored state wins over the launching intent's
      // TRACK_INDEX.
      if (this.trackIndex != -1)
      {
        index = this.trackIndex;
        showTrack(index);
      }
      else
      {
        Intent intent = this.getIntent();
        if (intent != null)
        {
          index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1)
            showTrack(index);
        }
      }
    }
    this.playbackSource = PodcastPreferences.getPlayMode(this);
    // The audio service is only bound here; bindService does not deliver the START action to the
    // service's start handling, and playback intents go through startService in startAndBind.
    if ((!this.serviceConnected) && (!this.bindPending))
    {
      this.bindPending = true;
      Intent serviceIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
      bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if ((!this.cacheBound) && (!this.cacheBindPending))
    {
      this.cacheBindPending = true;
      // The cache service is also started, so a download keeps running after onStop unbinds.
      Intent serviceIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(serviceIntent);
      bindService(serviceIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if ((this.cacheBound) && (this.audioCacheService != null))
    {
      // Already bound from an earlier start, so the cache files are simply reloaded.
      this.audioCacheService.selectFile("audio_cache.dat");
      this.audioCacheService.loadCache("Podcast15578_cache.dat");
    }
    // Each receiver is registered only if onStop has cleared it, which keeps repeated starts from
    // registering twice.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
    }
    if (this.fileDownloaderReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.fileDownloaderReceiver = new FileDownloaderReceiver();
      if (this.fileDownloaderReceiver != null)
        this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, intentFilter);
    }
    if (this.audioCacheReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
      intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
      intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
      intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioCacheReceiver = new AudioCacheServiceReceiver();
      if (this.audioCacheReceiver != null)
        this.broadcastManager.registerReceiver(this.audioCacheReceiver, intentFilter);
    }
    // Fills the seek bar right away when the service is still bound; otherwise onServiceConnected
    // does it.
    updateSeekBar();
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // The cache is saved before unbinding, and the call takes the service reference, which may
    // already be null.
    AudioCacheService.requestSaveCache(this, this.audioCacheService);
    // After unbinding, the service fields and pending flags are cleared, so late broadcasts,
    // delayed runnables and the next onStart see an unbound state.
    if (serviceConnected)
    {
      unbindService(this.audioServiceConnection);
      this.serviceConnected = false;
      this.bindPending = false;
      this.audioService = null;
    }
    if (cacheBound)
    {
      unbindService(this.cacheServiceConnection);
      this.cacheBound = false;
      this.cacheBindPending = false;
      this.audioCacheService = null;
    }

    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.fileDownloaderReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
      this.fileDownloaderReceiver = null;
    }
    if (this.audioCacheReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
      this.audioCacheReceiver = null;
    }
    // These two views are looked up again after the screen comes back.
    this.statusText = null;
    this.seekBar = null;
  }

  /**
   * A primary of -1 leaves the control and header backgrounds unchanged; the accent goes to
   * applyToolbarColor, where -1 again falls back to the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int primary, int accent)
  {
    if (primary != -1)
    {
      this.toolbarColor = primary;
      LinearLayout linear = (LinearLayout)findViewById(R.id.music_controls);

      if (linear != null)
        linear.setBackgroundColor(this.toolbarColor);

      LinearLayout row = (LinearLayout)findViewById(R.id.episode_header);

      if (row != null)
        row.setBackgroundColor(this.toolbarColor);
    }
    applyToolbarColor(accent);
  }

  /**
   * Supplies the main layout; the playback controls are inflated into its ViewStub in onCreate.
   */
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);
  }
}
