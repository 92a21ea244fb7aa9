/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, rewind,
 * stream, download, cancel, delete or share it. In onStart the activity binds to an audio playback
 * service and an audio cache service and registers three local broadcast receivers; onStop undoes
 * all of it. Those receivers push state, position, download and cache events back into the views.
 * The field trackIndex is the shared key: getCurrentFile maps it through the playlist to a URI,
 * and most status, menu and seek-bar decisions compare that URI or index with what the two
 * services report. Options menu visibility is recomputed from cache state, and the menu is
 * invalidated only when a visibility actually changes.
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

import com.mivorio.dev5592.app509392.AudioService.PlaybackState;
import com.mivorio.dev5592.app509392.CacheItem.CacheState;

import java.util.Date;

public class Podcast15848_Episode extends MivorioActivity {

   /**
    * Static, so every instance of this activity shares it. While true it allows the download,
    * cancel and delete options items and the download context entries to appear.
    */
   private static boolean downloadsEnabled = true;

   /**
    * Set from Podcast15848_PlaylistManager, from a new intent, or from the audio service's own
    * playlist when the service connects. Most methods return early or hide controls while it is
    * null.
    */
   private Playlist playlist;
   /**
    * -1 means no episode is shown. Otherwise this is the shown item's position in the playlist.
    * showTrack sets it only after the playlist returns an item for the index. onCreate also reads
    * it back from the saved state bundle.
    */
   private int trackIndex = -1;
   private boolean shareMenuEnabled = true;
   /**
    * Re-read from PodcastPreferences on every onStart. For a remote episode that is not cached, it
    * decides whether Play streams the episode or starts a download instead.
    */
   private PlayerType playMode = PlayerType.STREAM;
   /**
    * Stays -1 until onCreate looks it up. showTrack then uses it to name the activity in the Show
    * Track analytics event.
    */
   int activityIndex = -1;
   /**
    * Handles registering and unregistering the three receivers, which only see broadcasts sent
    * inside this app's process.
    */
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Bound to the thread that builds the activity. The DELETED handler uses it to restore the
    * status text 4500 ms after the deleted message appears.
    */
   private final Handler mainHandler = new Handler();

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast15848_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast Episode";
   }

   /**
    * A single instance shared by all instances of this activity. isParentReachable asks it about
    * the "material" parent.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

   /**
    * These four menu items stay null until onCreateOptionsMenu runs, so every method that toggles
    * them checks for null first.
    */
   private MenuItem goToTrackItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;
   /**
    * The view fields are looked up lazily. onStop clears seekBar and statusTextView, so they are
    * found again after the next start.
    */
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private TextView statusTextView;
   private ProgressBar downloadProgress;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private View buttonsView;

   /**
    * The control stub is inflated first, so the play and pause buttons exist before they are
    * looked up below. The track shown comes from saved state or, later, from onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast15848_activity_title);

      final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.episode_controls);
         // -1 is View.NO_ID, so the inflated root keeps whatever id its own layout declares
         // instead of taking a new one.
         controlsStub.setInflatedId(-1);
         View inflated = controlsStub.inflate();
         if (inflated == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      // Each button gets its click listener and is registered for a context menu, so a long press
      // opens onCreateContextMenu with the same actions.
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(playClickListener);
         registerForContextMenu(playButton);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(pauseClickListener);
         registerForContextMenu(pauseButton);
      }

      // The buttons container also gets a long-press menu. setPlayPauseVisibility later points its
      // click at either play or pause.
      if (buttonsView == null) {
         buttonsView = findViewById(R.id.buttons);
      }
      if (buttonsView != null) {
         registerForContextMenu(buttonsView);
      }

      // Looked up only once. The class name passed in identifies this podcast to AppUtils.
      if (activityIndex == -1) {
         activityIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast15848");
      }
      // After a recreation, the index saved by onSaveInstanceState comes back here. It is shown
      // now only if a playlist is already held; otherwise onStart shows it once the playlist is
      // loaded.
      if (savedInstanceState != null) {
         trackIndex = savedInstanceState.getInt("Track");
         if (playlist != null && trackIndex != -1) {
            showTrack(trackIndex);
         }
      }

      // Reached only when a playlist is already held and no index was restored. The index then
      // comes from the launching intent's TRACK_INDEX extra, and the playlist is refreshed from
      // the manager before the episode is shown.
      if (playlist != null && trackIndex == -1) {
         Intent intent = getIntent();
         if (intent != null) {
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            playlist = Podcast15848_PlaylistManager.getCurrentPlaylist();
            showTrack(trackIndex);
         }
      }

      // The banner goes into contentAdLayout. onDelayedAdLoad repeats this same call.
      LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdLoader.loadBanner(this, layout);

      // While this activity is in front, the hardware volume keys change the music stream rather
      // than the ringer.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // -1 asks applyThemeColor to derive the colour from the toolbar theme instead of using a
      // given colour.
      applyThemeColor(-1);
   }

   /**
    * Nothing is restored here beyond the view hierarchy, because onCreate already reads the
    * "Track" key from the same bundle.
    */
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      // Always call the superclass so it can restore the view hierarchy
      super.onRestoreInstanceState(savedInstanceState);

   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // Saves -1 when no episode is shown, and onCreate then treats the restore as empty.
      outState.putInt("Track", trackIndex);

   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Tells MivorioActivity this is a detail screen. The swatch callback below recolours the header
    * and controls to match.
    */
   @Override
   protected boolean isDetailActivity() {
      return true;
   }

   @Override
   protected void onToolbarSwatchReady(int swatchRgb, int toolbarForegroundColor) {
      // -1 means no swatch was found. The backgrounds are then left alone, but the foreground
      // colour is still applied.
      if (swatchRgb != -1) {
         layoutColor = swatchRgb;
         final LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (musicLayout != null) {
            musicLayout.setBackgroundColor(layoutColor);
         }
         final LinearLayout pictureLayout = (LinearLayout)findViewById(R.id.episode_header);
         if (pictureLayout != null) {
            pictureLayout.setBackgroundColor(layoutColor);
         }
      }
      // The toolbar's foreground colour is passed on directly, so the icons and texts contrast
      // with the recoloured background.
      applyThemeColor(toolbarForegroundColor);
   }

   /**
    * A late ad load refills the same layout that onCreate filled.
    */
   @Override
   public void onDelayedAdLoad() {

      super.onDelayedAdLoad();

      LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdLoader.loadBanner(this, layout);
   }

   /**
    * With -1, the colour is the contrast colour of the toolbar theme. If the theme attribute
    * resolves to 0, the stored themeColor is kept unchanged. Any other value is stored as given.
    * The stored value, not the parameter, then tints the play and pause icons and colours the
    * time, status, track and date texts.
    */
   private void applyThemeColor(int themeColor) {
      if (themeColor == -1) {
         int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
         if (toolbarThemeId != 0) {
            themeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
            this.themeColor = themeColor;
         }
      } else {
         this.themeColor = themeColor;
      }
      // SRC_IN keeps each icon's alpha shape and replaces its pixels with the theme colour, so the
      // glyphs recolour without a square background.
      ImageView playImageView = (ImageView)findViewById(R.id.play);
      if (playImageView != null) {
         playImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
      if (pauseImageView != null) {
         pauseImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView currentTextView = (TextView)findViewById(R.id.time_current);
      if (currentTextView != null) {
         currentTextView.setTextColor(this.themeColor);
      }
      TextView statusTextView = (TextView)findViewById(R.id.status_text);
      if (statusTextView != null) {
         statusTextView.setTextColor(this.themeColor);
      }
      TextView totalTextView = (TextView)findViewById(R.id.time_total);
      if (totalTextView != null) {
         totalTextView.setTextColor(this.themeColor);
      }
      TextView trackTextView = (TextView)findViewById(R.id.track_text);
      if (trackTextView != null) {
         trackTextView.setTextColor(this.themeColor);
      }
      TextView dateTextView = (TextView)findViewById(R.id.date_text);
      if (dateTextView != null) {
         dateTextView.setTextColor(this.themeColor);
      }
   }

   /**
    * Called by MivorioActivity to set this layout, so the ViewStub and the views looked up in
    * onCreate come from audio_episode_main.
    */
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_episode_main);
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   /**
    * The activities that may act as this screen's parent come from a string array resource.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * The order matters. First the playlist and the shown episode are loaded, then the play mode is
    * read. Both services are then bound, and the receivers are registered. Last, the seek bar is
    * synced with whatever is already known.
    */
   @Override
   public void onStart() {
      super.onStart();

      // The playlist already held is kept; otherwise the manager's current one is used. A kept
      // trackIndex wins over the intent's TRACK_INDEX extra.
      if (playlist == null) {
         playlist = Podcast15848_PlaylistManager.getCurrentPlaylist();
      }
      if (playlist != null) {
         int trackIndex = this.trackIndex;
         if (trackIndex != -1) {
            showTrack(trackIndex);
         } else {
            Intent intent = getIntent();
            if (intent != null) {
               trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
               if (trackIndex != -1) {
                  showTrack(trackIndex);
               }
            }
         }
      }

      // Read on every start, so a change made in PodcastPreferences applies once the user returns
      // here.
      playMode = PodcastPreferences.getPlayMode(this);

      // audioServiceBindRequested stops a second bindService between this call and
      // onServiceConnected, where audioServiceBound becomes true. onStop clears both flags. Player
      // type 2 is the value this activity sets everywhere, and the state receiver only accepts
      // broadcasts that carry it.
      if (!audioServiceBound) {
         if (!audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
      }

      // If the cache service is still bound, its two cache files are selected and loaded again.
      // Otherwise the service is started, so it keeps running after unbind, and then bound with
      // BIND_ADJUST_WITH_ACTIVITY so its priority follows this activity.
      if (cacheServiceBound) {
         if (audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast15848_cache.dat");
         }
      } else {
         if (!cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
         }
      }
      // Each receiver is created and registered only while its field is null. onStop unregisters
      // it and nulls the field, so each start registers exactly once.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      // Download progress, completion, cancellation and errors. The handlers ignore every URI
      // except the shown episode's.
      if (fileDownloaderReceiver == null) {
         IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
         receiverFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
         receiverFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
         receiverFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
         receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         fileDownloaderReceiver = new FileDownloaderReceiver();
         if (fileDownloaderReceiver != null) {
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, receiverFilter);
         }
      }
      // Cache load, download, status, delete, cancel and error events. The LOADED handler reacts
      // only to the two cache file names used in onStart.
      if (audioCacheServiceReceiver == null) {
         IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
         cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
         cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
         cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
         cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
         cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
         cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
         cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
         cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         if (audioCacheServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
         }
      }
      // Does nothing until audioService is set, so on a first start the seek bar is filled later,
      // from onServiceConnected.
      updateSeekBar();
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onPause() {
      super.onPause();

   }

   @Override
   public void onStop() {
      super.onStop();
      // Stops the pause blink so its timer does not keep running while the activity is hidden.
      if (blinkTimer != null) {
         blinkTimer.stop();
      }

      // Asks the cache service to save its state while this activity still holds the bound
      // instance. The reference is dropped just below.
      AudioCacheService.requestSaveCache(this, audioCacheService);

      // Clearing both flags and the reference makes the next onStart bind again. Every method that
      // checks audioService for null treats the service as gone meanwhile.
      if (audioServiceBound) {
         unbindService(audioServiceConnection);
         audioServiceBound = false;
         audioServiceBindRequested = false;
         audioService = null;
      }
      if (cacheServiceBound) {
         unbindService(cacheServiceConnection);
         cacheServiceBound = false;
         cacheServiceBindRequested = false;
         audioCacheService = null;
      }
      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (fileDownloaderReceiver != null) {
         localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
         fileDownloaderReceiver = null;
      }
      if (audioCacheServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
         audioCacheServiceReceiver = null;
      }
      // Drops the cached views. getSeekBar, updateSeekBar and setStatusMessage look them up again
      // on next use.
      statusTextView = null;
      seekBar = null;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public void onBackPressed() {
      finish();

      super.onBackPressed();
   }

   /**
    * setIntent makes later getIntent calls return this intent. The playlist is replaced only when
    * the manager has one, and the view changes only when TRACK_INDEX is present.
    */
   @Override
   public void onNewIntent(Intent intent) {
      if (intent != null) {
         setIntent(intent);

         final Playlist playlist = Podcast15848_PlaylistManager.getCurrentPlaylist();
         if (playlist != null) {
            this.playlist = playlist;
         }
         int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
         if (trackIndex != -1) {
            showTrack(trackIndex);
         }
      }
   }

   /**
    * The item references are kept so onPrepareOptionsMenu, updateGoToTrackItem and
    * updateCacheMenuItems can toggle them without searching the menu again.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);

      goToTrackItem = menu.findItem(R.id.goto_current_track);

      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem = menu.findItem(R.id.delete);
      // When sharing is enabled, the share action always sits on the toolbar with its share icon;
      // otherwise it is removed from the menu.
      if (shareMenuEnabled) {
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

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Each cache action goes directly to the bound cache service. For delete and download, when the
    * service is not bound, the same request is sent as an intent through startService. Cancel has
    * no such fallback.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection
      switch (item.getItemId()) {
      case R.id.delete:
         {
            // The service is copied to a local first, so the null check and the call use the same
            // reference. getCurrentFile returns "" when no episode is shown.
            AudioCacheService cache = audioCacheService;
            if (cache != null) {
               cache.deleteFile(getCurrentFile());
            } else {
               Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
               startService(intent);
            }
         }
         return true;
      case R.id.download:
         {
            AudioCacheService cache = audioCacheService;
            if (cache != null) {
               cache.startDownload(getCurrentFile(), false);
            } else {
               Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
               // AUTOPLAY false asks the cache service only to download the file, not to play it
               // afterwards.
               intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
               startService(intent);
            }
         }
         return true;
      case R.id.cancel_download:
         {
            AudioCacheService cache = audioCacheService;
            if (cache != null) {
               cache.cancelDownload(getCurrentFile());
            }
         }
         return true;
      // Jumps the view to the playlist's current episode. A toast explains why when the playlist
      // is missing or has no current index.
      case R.id.goto_current_track:
         {
            int messageStringId = 0;
            if (playlist != null) {
               int trackIndex = playlist.getCurrentIndex();
               if (trackIndex == -1) {
                  messageStringId = R.string.no_current_track;
               } else {
                  showTrack(trackIndex);
                  return true;
               }
            } else {
               messageStringId = R.string.error_no_playlist;
            }
            Toast.makeText(this, messageStringId, Toast.LENGTH_LONG).show();
         }
         return true;
      // Builds "Title (Artist, Album, Date) uri", leaving out any empty part. Example: artist
      // "Ann", no album and a parsable date give "Ep 5 (Ann, <short date>) <uri>". With only an
      // album and a date you get "Ep 5 (Album, <short date>)"; with only a date, "Ep 5 (<short
      // date>)".
      case R.id.share:
         {
            String shareSummary = "";
            // The window title is shared only when there is no playlist. If the playlist has no
            // item at trackIndex, shareText becomes the empty summary.
            String shareText = getTitle().toString();
            if (playlist != null) {
               AudioItem track = playlist.getItem(trackIndex);
               if (track != null) {
                  String trackTitle = track.title;
                  String trackArtist = track.artist;
                  String trackAlbum = track.album;
                  String trackReleaseDate = track.date;
                  Date gmtDate;
                  boolean go = false;
                  if (trackArtist != null && trackArtist.length() > 0) {
                     go = true;
                  }
                  boolean ad = false;
                  if (trackAlbum != null && trackAlbum.length() > 0) {
                     ad = true;
                  }
                  boolean rd = false;
                  if (trackReleaseDate != null && trackReleaseDate.length() > 0) {
                     rd = true;
                  }
                  if (go || ad || rd) {
                     trackTitle += " (";
                     if (go) {
                        trackTitle += trackArtist;
                        if (ad) {
                           trackTitle += ", " + trackAlbum;
                        }
                        if (rd) {
                           gmtDate = DateParser.parse(trackReleaseDate);
                           if (gmtDate != null) {
                              trackTitle += ", " + DateUtils.formatDateTime(this, gmtDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                           }
                        }
                     } else {
                        if (ad) {
                           trackTitle += trackAlbum;
                           if (rd) {
                              gmtDate = DateParser.parse(trackReleaseDate);
                              if (gmtDate != null) {
                                 trackTitle += ", " + DateUtils.formatDateTime(this, gmtDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                              }
                           }
                        }
                     }
                     // Date alone, when there is no artist or album before it
                     if (rd && !go && !ad) {
                        // This branch handles a date with no artist and no album, so no ", " comes
                        // before it.
                        gmtDate = DateParser.parse(trackReleaseDate);
                        if (gmtDate != null) {
                           trackTitle += DateUtils.formatDateTime(this, gmtDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                     }
                     trackTitle += ")";
                  }
                  shareSummary = trackTitle + " " + track.uri;
               }
               shareText = shareSummary;
            }
            // A plain-text ACTION_SEND lets the system chooser pick any app that shares text. The
            // listening_to string wraps the built text.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
            startActivity(intent);
         }
         return true;
      // Acts only when this playlist is the one loaded in the service. It seeks the service's
      // current item to 0 and clears that item's stored progress. The bar and time label are reset
      // only if the shown episode is the one playing.
      case R.id.rewind:
         if (isPlaylistActive()) {
            audioService.seekTo(0);
            if (audioCacheService != null && playlist != null) {
               AudioItem currentItem = playlist.getCurrentItem();
               if (currentItem != null) {
                  audioCacheService.setProgress(currentItem.uri, 0);
               }
            }
            if (getSeekBar() != null && isPlayingCurrentTrack()) {
               seekBar.setProgress(0);
               setCurrentTime("0:00");
            }
         }
         return true;
      // Stop goes to the service as a STOP intent and only while this playlist is loaded there.
      case R.id.stop:
         if (isPlaylistActive()) {
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
            startService(intent);
         }
         return true;
      case R.id.preferences:
         Intent intent = new Intent(this, PodcastPreferences.class);
         startActivity(intent);
         return true;
      default:
         return super.onOptionsItemSelected(item);
      }
   }

   /**
    * Go-to is shown when the service plays this playlist and its current index is set and differs
    * from the shown one. Example: shown 2, current 5 → visible; current 2 or -1 → hidden. Download
    * needs a remote, unstored episode that canDownload allows. Cancel needs a queued or
    * downloading one. Delete needs a stored remote one.
    */
   @Override public boolean onPrepareOptionsMenu(Menu menu) {
      if (goToTrackItem != null) {
         if (playlist != null && audioService != null) {
            boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
            int currentTrackIndex = playlist.getCurrentIndex();
            goToTrackItem.setVisible(playlistActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
         } else {
            goToTrackItem.setVisible(false);
         }
      }
      // Without downloadsEnabled, a bound cache service or a playlist, all three cache items are
      // hidden.
      if (downloadsEnabled && audioCacheService != null && playlist != null) {
         String file = getCurrentFile();
         AudioItem item = playlist.getItem(trackIndex);
         boolean downloadableAndNotDownloaded = item != null && item.isRemote() && !audioCacheService.isStored(file);
         if (downloadItem != null) {
            downloadItem.setVisible(downloadableAndNotDownloaded && canDownload(file));
         }
         if (cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(downloadableAndNotDownloaded && isQueuedOrDownloading(file));
         }
         if (deleteItem != null) {
            deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isStored(file));
         }
      } else {
         if (downloadItem != null) {
            downloadItem.setVisible(false);
         }
         if (cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(false);
         }
         if (deleteItem != null) {
            deleteItem.setVisible(false);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Entries use local ids 11 to 19, and onContextItemSelected handles the same ids. addMenuItem
    * skips an id already present, so the header and entries do not repeat.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, android.view.View v,
                                   ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);

      if (menu == null) {
         return;
      }

      menu.setHeaderTitle(R.string.audio_context_menu_title);

      // Without a cache service or playlist, the menu shows only its header.
      if (audioCacheService == null || playlist == null) {
         return;
      }
      AudioItem item = playlist.getItem(trackIndex);
      // A remote episode not yet in the cache gets download and stream choices. Anything else gets
      // the plain play, pause and stop choices.
      boolean downloadableAndNotDownloaded = item != null && item.isRemote() && !audioCacheService.isStored(getCurrentFile());

      // Pause and stop appear only when the service is on the shown episode. Pause needs it
      // playing; stop needs it playing or paused.
      if (downloadableAndNotDownloaded) {
         if (downloadsEnabled && canDownload(getCurrentFile())) {
            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
            addMenuItem(menu, 12, R.string.audio_context_menu_download);
         }
         if (isQueuedOrDownloading(getCurrentFile())) {
            addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
         }
         if (canStream(getCurrentFile())) {
            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
         }
         if (isPlayingCurrentTrack() && audioService.isPlaying()) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
         }
         if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
         }
      } else if (audioService == null) {
         if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
         }
      } else {
         if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
         }
         if (isPlayingCurrentTrack() && audioService.isPlaying()) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
         }
         if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
         }
      }

      // Rewind is offered only once the bar has moved past 0.
      if (seekBar != null && seekBar.getProgress() > 0) {
         addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      }

      // Delete is offered whenever the cache holds the file, whichever branch above ran.
      if (audioCacheService.isStored(getCurrentFile())) {
         addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
   }

   /**
    * findItem guards against adding the same id twice if this is called again for one menu.
    */
   private static void addMenuItem(ContextMenu menu, int id, int title) {
      if (menu.findItem(id) == null) {
         menu.add(Menu.NONE, id, Menu.NONE, title);
      }
   }

   /**
    * The ids are those added in onCreateContextMenu. 15 plays in the preferred mode, 14 forces
    * streaming, 11 downloads then plays, 12 only downloads, 13 cancels, 16 pauses, 17 stops, 18
    * rewinds and 19 deletes.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      // Play uses playMode, so a non-cached remote episode is either streamed or downloaded,
      // depending on the preference.
      case 15:
         {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast15848");
         }
         return true;
      case 16:
         {
            if (isPlayingCurrentTrack()) {
               pausePlayback();
            }
         }
         return true;
      case 17:
         {
            if (isPlaylistActive()) {
               Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(intent);
            }
         }
         return true;
      case 18:
         {
            if (isPlaylistActive()) {
               audioService.seekTo(0);
               if (audioCacheService != null && playlist != null) {
                  AudioItem audioItem = playlist.getCurrentItem();
                  if (audioItem != null) {
                     audioCacheService.setProgress(audioItem.uri, 0);
                  }
               }
               if (getSeekBar() != null && isPlayingCurrentTrack()) {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            }
         }
         return true;
      // Stream passes STREAM even when the preference says download. A non-cached remote episode
      // then plays straight from its URI.
      case 14:
         {
            PlayerType playerType = PlayerType.STREAM;
            startPlayback(playerType);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast15848");
         }
         return true;
      // Download and play builds a PendingIntent that plays this playlist at trackIndex. That
      // intent goes to the cache service, directly or as the AUTOPLAY_INTENT extra, and is fired
      // once the download ends.
      case 11:
         {
            if (playlist != null) {
               AudioItem track = playlist.getItem(trackIndex);
               if (track != null) {
                  // A new request code per call keeps this PendingIntent from matching an earlier
                  // one for another episode, so its extras are not replaced.
                  int requestCode = RequestCodes.next();
                  PendingIntent playIntent = Podcast15848.createPlayPendingIntent(this, playlist, trackIndex, track.title,
                     requestCode);
                  if (audioCacheService != null) {
                     audioCacheService.downloadFile(getCurrentFile(), false, true, playIntent);
                  } else {
                     Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                     intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                     intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", playIntent);
                     startService(intent);
                  }
                  getActivityTitleForAnalytics();
                  Analytics.logEvent("Podcast Episode", "Play", "Podcast15848");
               }
            }
         }
         return true;
      // Download only. This has the same direct-or-intent fallback as the options menu download
      // item, with AUTOPLAY false.
      case 12:
         {
            if (audioCacheService != null) {
               audioCacheService.startDownload(getCurrentFile(), false);
            } else {
               Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
               intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
               startService(intent);
            }
         }
         return true;
      // Cancel needs the bound service. With no service there is nothing to cancel through, and
      // the tap is ignored.
      case 13:
         {
            AudioCacheService cache = audioCacheService;
            if (cache != null) {
               cache.cancelDownload(getCurrentFile());
            }
         }
         return true;
      // Delete mirrors the options menu item and falls back to a DELETE intent when the service is
      // not bound.
      case 19:
         {
            AudioCacheService cache = audioCacheService;
            if (cache != null) {
               cache.deleteFile(getCurrentFile());
            } else {
               Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
               startService(intent);
            }
         }
         return true;
      default:
         return super.onContextItemSelected(item);
      }
   }

   /**
    * Returns false when the cache service is not bound, so the cancel entries stay hidden until it
    * connects.
    */
   private boolean isQueuedOrDownloading(String fromFile) {
      if (audioCacheService == null) {
         return false;
      }
      CacheState state = audioCacheService.getStatus(fromFile);
      return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
   }

   /**
    * Unlike isQueuedOrDownloading, a queued file returns false here.
    */
   private boolean isDownloading(String fromFile) {
      if (audioCacheService == null) {
         return false;
      }
      CacheState state = audioCacheService.getStatus(fromFile);
      return state == CacheState.DOWNLOADING;
   }

   /**
    * Allows any state outside QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, which includes NONE for
    * a file the cache has never seen. Returns false when the service is not bound.
    */
   private boolean canDownload(String fromFile) {
      if (audioCacheService == null) {
         return false;
      }
      CacheState state = audioCacheService.getStatus(fromFile);
      return state != CacheState.QUEUED
         && state != CacheState.DOWNLOADING
         && state != CacheState.DOWNLOADED
         && state != CacheState.PLAYING;
   }

   /**
    * Blocks streaming while the file is already streaming, downloading, downloaded, playing or
    * paused. Returns false when the service is not bound.
    */
   private boolean canStream(String fromFile) {
      if (audioCacheService == null) {
         return false;
      }
      CacheState state = audioCacheService.getStatus(fromFile);
      return state != CacheState.STREAMING
         && state != CacheState.DOWNLOADING
         && state != CacheState.DOWNLOADED
         && state != CacheState.PLAYING
         && state != CacheState.PAUSED;
   }

   /**
    * True when the service's playlist is this playlist, whichever episode it is on.
    */
   private boolean isPlaylistActive() {
      return audioService != null
         && playlist != null
         && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Adds to isPlaylistActive the check that the service is on the shown episode. It returns false
    * whenever audioService is null.
    */
   private boolean isPlayingCurrentTrack() {
      return audioService != null
         && playlist != null
         && playlist.isSamePlaylist(audioService.getPlaylist())
         && audioService.trackIndex == trackIndex;
   }

   /**
    * These setters find their view on first use and ignore a layout without it.
    */
   private void setTotalTime(String text) {
      if (timeTotalView == null) {
         timeTotalView = (TextView)findViewById(R.id.time_total);
      }
      if (timeTotalView != null) {
         timeTotalView.setText(text);
      }
   }

   private void setCurrentTime(String text) {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(text);
      }
   }

   private void setStatusMessage(String message) {
      if (statusTextView == null) {
         statusTextView = (TextView)findViewById(R.id.status_text);
      }
      if (statusTextView != null) {
         statusTextView.setText(message);
      }
   }

   /**
    * Plays only when trackIndex is valid for the playlist. Local, downloaded and live items go
    * straight to a PLAY intent. A remote item needs the cache service: a stored copy plays, STREAM
    * mode streams it, and any other mode starts a download that later plays. Without the cache
    * service, a toast reports the failure instead.
    */
   private void startPlayback(PlayerType playerType) {
      if (playlist != null
         && playlist.isValidIndex(trackIndex)) {

         // Hands this playlist to the service before the PLAY intent, so the TRACK_INDEX extra
         // refers to this playlist.
         if (audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
         }

         AudioItem item = playlist.getItem(trackIndex);
         if (item != null) {
            if (item.isLocalFile() || item.isDownloaded() || item.isLiveStream()) {
               Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
               intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
               // The bar's max is the duration in milliseconds (see showTrack), so the seek
               // position is in milliseconds. A 90-second item has max 90000, and a bar at the
               // midpoint sends 45000. The same value is stored in the cache as this file's
               // progress.
               final int seekPosition = getSeekPosition();
               intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
               if (audioCacheService != null) {
                  audioCacheService.setProgress(item.uri, seekPosition);
               }
               updateStatusText(CacheState.PLAYING);
               startAudioService(intent);
            } else {
               // For a remote item, a stored copy plays at once. Otherwise playerType picks
               // streaming or downloading.
               if (!item.isLiveStream() && item.isRemote()) {
                  if (audioCacheService != null) {
                     if (audioCacheService.isStored(item.uri)) {
                        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                        final int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);
                        // The status shows STREAMING when the service is already streaming this
                        // same file, and PLAYING otherwise.
                        updateStatusText(audioService != null
                            && isCurrentTrack(audioService.getCurrentItem().uri)
                            && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                        startAudioService(intent);
                     } else {
                        if (playerType == PlayerType.STREAM) {
                           Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                           intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                           intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                           final int seekPosition = getSeekPosition();
                           intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
                           audioCacheService.setProgress(item.uri, seekPosition);
                           // This is the reverse of the stored case. It shows PLAYING only when
                           // the service is already playing this file locally, and STREAMING
                           // otherwise.
                           updateStatusText(audioService != null
                               && isCurrentTrack(audioService.getCurrentItem().uri)
                               && audioService.isLocalPlayback() ? CacheState.PLAYING : CacheState.STREAMING);
                           startAudioService(intent);
                        } else {
                           // Downloading runs only when canDownload allows it and the URI is
                           // non-empty. The current bar position is saved first, so playback can
                           // begin there after the download.
                           if (canDownload(item.uri)) {
                              final String fromUri = item.uri;
                              if (fromUri != null && fromUri.length() > 0) {
                                 // The download needs external storage. Without it, a toast
                                 // reports that and nothing is queued.
                                 if (StorageUtils.isExternalStorageAvailable()) {
                                    final int seekPosition = getSeekPosition();
                                    audioCacheService.setProgress(item.uri, seekPosition);
                                    // A false return means the cache service refused to start the
                                    // download, and a toast reports it.
                                    if (!audioCacheService.startDownload(fromUri, true)) {
                                       Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                 } else {
                                    // External data storage is required to download file
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                 }
                              }
                           }
                        }
                     }
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                  }
               }
            }
         }
      }
   }

   /**
    * startService delivers the command. If already bound, the seek bar is refreshed now. Otherwise
    * binding is requested, and onServiceConnected refreshes the bar once the service is known.
    */
   private void startAudioService(Intent serviceIntent) {

      startService(serviceIntent);

      if (audioServiceBound) {
         updateSeekBar();
      } else {
         audioServiceBindRequested = true;
         bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
   }

   /**
    * NONE stands for "unknown" while the cache service is not bound. showTrack relies on this to
    * hide the download bar.
    */
   private CacheState getCacheState(String file) {

      if (audioCacheService != null) {
         return audioCacheService.getStatus(file);
      }

      return CacheState.NONE;
   }

   /**
    * Pauses only when the service is on the shown episode of this playlist. PAUSED is recorded in
    * the cache before the PAUSE intent, so the stored state already says paused when the
    * broadcasts arrive.
    */
   private void pausePlayback() {
      if (audioService != null
         && playlist != null
         && playlist.isSamePlaylist(audioService.getPlaylist())
         && audioService.trackIndex == trackIndex) {

         if (audioCacheService != null) {
            audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
         }

         Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
         startService(intent);
      }
   }

   /**
    * An empty or null file never matches. Since getCurrentFile returns "" when no episode is
    * shown, broadcasts are ignored until one is.
    */
   private boolean isCurrentTrack(String fromFile) {
      return fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFile());
   }

   /**
    * Compares the playlist's own current index, not the service's, with the shown index.
    */
   private boolean isCurrentTrackIndex() {
      return playlist != null && playlist.getCurrentIndex() == trackIndex;
   }

   /**
    * Cached after the first lookup. onStop clears the field, and updateSeekBar always looks it up
    * again.
    */
   private SeekBar getSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      return seekBar;
   }

   /**
    * Returns the bar's progress in milliseconds, or 0 when the layout has no bar.
    */
   private int getSeekPosition() {
      SeekBar bar = getSeekBar();
      if (bar != null) {
         return bar.getProgress();
      }
      return 0;
   }

   /**
    * Go-to is shown when the service plays this playlist and its current index is not the shown
    * one. The menu is invalidated only on an actual change, which avoids a rebuild for every track
    * or state broadcast.
    */
   private void updateGoToTrackItem() {
      if (goToTrackItem != null) {
         boolean visible = goToTrackItem.isVisible();
         boolean newVisible = audioService != null
            && trackIndex != -1
            && isPlaylistActive()
            && !isCurrentTrackIndex();
         if (visible != newVisible) {
            goToTrackItem.setVisible(newVisible);
            supportInvalidateOptionsMenu();
         }
      }
   }

   /**
    * Fills the whole screen for one episode: title, "x of y", date, description, status, duration
    * and stored position. It then refreshes the menus and the play controls from the services. An
    * index with no item leaves everything unchanged, including trackIndex.
    */
   private void showTrack(int trackIndex) {
      if (playlist == null) {
         return;
      }
      // This lookup is the only gate. Once an item is found, trackIndex is updated before any view
      // reads it.
      AudioItem item = playlist.getItem(trackIndex);
      if (item == null) {
         return;
      }

      this.trackIndex = trackIndex;

      String title = item.title;
      String summary = item.description;

      // Stays empty when the item has no date, and the date view is then hidden below.
      String trackDisplayText = "";
      if (item.date != null && item.date.length() > 0) {
         Date date = DateParser.parse(item.date);
         Date now = new Date();
         if (date != null) {
            // A parsable date is shown relative to now, at minute resolution and in abbreviated
            // form. An unparsable one is shown as stored.
            trackDisplayText = DateUtils.getRelativeTimeSpanString(date.getTime(),
               now.getTime(), DateUtils.MINUTE_IN_MILLIS,
               DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
         } else {
            trackDisplayText = item.date;
         }
      }

      TextView titleText = (TextView)findViewById(R.id.title_text);
      if (titleText != null) {
         titleText.setText(title);
      }

      TextView textView = (TextView)findViewById(R.id.track_text);
      if (trackIndex == -1
         || playlist == null) {
         if (textView != null) {
            textView.setVisibility(View.GONE);
         }
      } else {
         // The count is 1-based. Index 2 in a playlist of 10 gives x_of_y with 3 and 10.
         String trackCountText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
         if (textView != null) {
            textView.setText(trackCountText);
            textView.setVisibility(View.VISIBLE);
         }
      }

      textView = (TextView)findViewById(R.id.date_text);
      if (trackDisplayText == null
         || trackDisplayText.length() <= 0) {
         if (textView != null) {
            textView.setVisibility(View.GONE);
         }
      } else {
         if (textView != null) {
            textView.setText(trackDisplayText);
            textView.setVisibility(View.VISIBLE);
         }
      }

      // A null description is replaced with the no_description text, so the view never shows stale
      // text from the previous episode.
      textView = (TextView)findViewById(R.id.description_text);
      if (textView != null) {
         if (summary == null) {
            summary = getString(R.string.no_description);
         }
         textView.setText(summary);
      }

      TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
      View artistLine = findViewById(R.id.artist_line);
      TextView artistText = (TextView)findViewById(R.id.artist_text);
      if ("".length() > 0) {
         if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
         }
         if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
         }
         if (artistText != null) {
            artistText.setText("");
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

      // The status text starts from the cache state. refreshPlayerState may overwrite it below
      // with the playback state.
      updateStatus(item.uri);

      // The download bar stays up only while the cache reports this file as DOWNLOADING. For any
      // other state, or with no cache service (NONE), it is hidden.
      if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
         hideDownloadProgress();
      }

      // Duration is in seconds. The bar's max is set in milliseconds to match the service's
      // positions, so 90 s gives 90000. A duration of 0 leaves the previous max and total label as
      // they were.
      if (item.duration > 0) {
         setTotalTime(TimeFormatter.formatSeconds(item.duration));

         SeekBar seekBar = getSeekBar();
         if (seekBar != null) {
            seekBar.setMax(item.duration * 1000);
         }
      }

      // A zero or missing stored position shows the start of the track.
      restoreSeekProgress(item.uri);

      // Menu state and play controls are refreshed after trackIndex changes, because every check
      // they run reads it.
      updateGoToTrackItem();
      updateCacheMenuItems();

      refreshPlayerState();

      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, activityIndex) + ")", "Show Track", title);
   }

   /**
    * Applies only when the cache service is connected. A position of 0 or less shows the start of
    * the track.
    */
   private void restoreSeekProgress(String file) {
      // Progress is in milliseconds. Example: 65000 is shown as the bar at 65000 with the label
      // from TimeFormatter.format; 0 or less gives "0:00".
      if (audioCacheService != null) {
         int progress = audioCacheService.getProgress(file);
         SeekBar seekBar = getSeekBar();
         if (seekBar != null) {
            seekBar.setProgress(progress > 0 ? progress : 0);
            setCurrentTime(progress > 0 ? TimeFormatter.format(progress) : "0:00");
         }
      }
   }

   /**
    * Unlike onPlaybackStateChanged, this reads the state from the service. When the service is on
    * another episode or absent, the controls show Play and the blink stops.
    */
   private void refreshPlayerState() {
      if (!isPlayingCurrentTrack()) {
         setPlayPauseVisibility(false);
         stopBlink();
      } else {
         // Pause shows only while actually playing; a paused service shows Play and blinks the
         // time instead.
         setPlayPauseVisibility(audioService.isPlaying());
         PlaybackState state = audioService.getState();
         if (state == PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            updateStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
         } else if (state == PlaybackState.Paused) {
            startBlink();
            updateStatusText(CacheState.PAUSED);
         } else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            updateStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
         } else if (state == PlaybackState.Preparing) {
            // Preparing shows buffering only for a remote file not held in the cache. A local or
            // cached file keeps its current status text.
            stopBlink();
            if (playlist != null) {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null &&
                  item.isRemote() &&
                  (audioCacheService == null || !audioCacheService.isStored(item.uri))) {
                  setStatusMessage(getString(R.string.buffering));
               }
            }
         }
      }
   }

   /**
    * Prefers the cache's state for the file and falls back to defaultState. If the cache says
    * DOWNLOADED, that is shown instead of PLAYING. NONE, or an unbound cache, gives defaultState.
    */
   private CacheState resolveCacheState(String file, CacheState defaultState) {
      CacheState state = CacheState.NONE;
      if (audioCacheService != null) {
         state = audioCacheService.getStatus(file);
      }
      return state != CacheState.NONE ?
         state :
         defaultState;
   }

   /**
    * Called by the state receiver only after it has checked that the broadcast concerns the shown
    * episode.
    */
   private void onPlaybackStateChanged(PlaybackState state) {

      // Any state other than Playing shows the Play button.
      setPlayPauseVisibility(state == PlaybackState.Playing);

      if (state == PlaybackState.Playing) {
         updateSeekBar();
         stopBlink();
         updateStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
      } else if (state == PlaybackState.Paused) {
         startBlink();
         updateStatusText(CacheState.PAUSED);
      } else if (state == PlaybackState.Stopped) {
         resetSeekBar();
         stopBlink();
         updateStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
      } else if (state == PlaybackState.Preparing) {
         stopBlink();
         if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null &&
               item.isRemote() &&
               (audioCacheService == null || !audioCacheService.isStored(item.uri))) {
               setStatusMessage(getString(R.string.buffering));
            }
         }
      }
   }

   /**
    * Does nothing while the cache service is not bound, so the previous text stays.
    */
   private void updateStatus(String fromFile) {

      if (audioCacheService != null) {
         CacheState state = audioCacheService.getStatus(fromFile);
         updateStatusText(state);
      }
   }

   /**
    * STOPPED and READY clear the text. Every other state shows its own label.
    */
   private void updateStatusText(CacheState state) {
      if (statusTextView == null) {
         statusTextView = (TextView)findViewById(R.id.status_text);
      }
      if (statusTextView != null) {
         // An idle or ready file shows no status line at all.
         if (state == CacheState.STOPPED || state == CacheState.READY) {
            statusTextView.setText("");
         } else {
            statusTextView.setText(state.getLabel(this));
         }
      }
   }

   /**
    * Returns "" when there is no playlist or no item at trackIndex. The receivers treat "" as no
    * match.
    */
   private String getCurrentFile() {
      if (playlist != null) {
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null) {
            return item.uri;
         }
      }
      return "";
   }

   private void updateCacheMenuItems() {

      // Determine if new status is different from old status.
      // If so, Assign new status.
      // If assigned, invalidate options menu.

      boolean changed = false;

      AudioCacheService cacheService = audioCacheService;

      // With no cache service or playlist, every visible cache item is hidden, and only those
      // changes count.
      if (cacheService != null && playlist != null) {
         String file = getCurrentFile();
         AudioItem item = playlist.getItem(trackIndex);
         // The same condition as in onPrepareOptionsMenu. Here it is applied as soon as a
         // broadcast arrives, without waiting for the menu to be prepared.
         boolean downloadable = item != null && item.isRemote() && !audioCacheService.isStored(file);
         if (downloadItem != null) {
            boolean old = downloadItem.isVisible();
            boolean newVisible = downloadable && canDownload(file);
            if (old != newVisible) {
               changed = true;
               downloadItem.setVisible(newVisible);
            }
         }
         if (cancelDownloadItem != null) {
            boolean old = cancelDownloadItem.isVisible();
            // Cancel is kept only while the file is actually DOWNLOADING.
            boolean newVisible = downloadable && isDownloading(file);
            if (old != newVisible) {
               changed = true;
               cancelDownloadItem.setVisible(newVisible);
            }
         }
         if (deleteItem != null) {
            boolean old = deleteItem.isVisible();
            boolean newVisible = item != null && item.isRemote() && audioCacheService.isStored(file);
            if (old != newVisible) {
               changed = true;
               deleteItem.setVisible(newVisible);
            }
         }
      } else {
         if (downloadItem != null && downloadItem.isVisible()) {
            changed = true;
            downloadItem.setVisible(false);
         }
         if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
            changed = true;
            cancelDownloadItem.setVisible(false);
         }
         if (deleteItem != null && deleteItem.isVisible()) {
            changed = true;
            deleteItem.setVisible(false);
         }
      }

      // One invalidation covers any number of changed items.
      if (changed) {
         supportInvalidateOptionsMenu();
      }
   }

   /**
    * Values arrive already converted to the bar's units. The bar hides once progress reaches
    * total: 50 of 100 is visible, 100 of 100 is gone.
    */
   private void updateDownloadProgress(int progress, int total) {

      if (downloadProgress == null) {
         downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
      }
      if (downloadProgress != null) {
         downloadProgress.setMax(total);
         downloadProgress.setProgress(progress);
         downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
      }
   }

   private void hideDownloadProgress() {
      if (downloadProgress == null) {
         downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
      }
      if (downloadProgress != null) {
         downloadProgress.setVisibility(View.GONE);
      }
   }

   /**
    * A position of -1 means the audio service is not on this track. Only the state is recorded
    * then, and any stored position is left untouched.
    */
   private void updateCacheState(String file, CacheState state) {

      // A null file is ignored. An empty one still reaches the cache service.
      if (file == null) {
         return;
      }

      // Nothing is recorded unless both the cache service and a playlist are present.
      if (audioCacheService != null && playlist != null) {
         int currentPosition = -1;
         // The position is taken only when the service is on the shown episode; otherwise
         // currentPosition stays -1.
         if (isPlayingCurrentTrack()) {
            currentPosition = audioService.getPosition();
         }
         if (currentPosition != -1) {
            audioCacheService.setProgressWithStatus(file, currentPosition, state);
         } else {
            audioCacheService.setStatus(file, state);
         }
      }
   }

   /**
    * Swaps which button is visible. The container click is pointed at the matching action, so a
    * tap anywhere on it pauses while playing and plays otherwise.
    */
   private void setPlayPauseVisibility(boolean isPlaying) {
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (buttonsView == null) {
         buttonsView = findViewById(R.id.buttons);
      }
      // The container's listener changes on every call, so it always follows the visible button.
      if (buttonsView != null) {
         buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
      }
      if (playButton != null) {
         playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
      }
      if (pauseButton != null) {
         pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Syncs the bar with the service if the service is prepared on the shown episode. Otherwise it
    * uses the position stored in the cache. It also installs the drag listener and sets the
    * play/pause buttons. It does nothing until both the bar and the service are present.
    */
   private void updateSeekBar() {
      // The bar is looked up fresh every time, because onStop clears the field.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null && audioService != null) {
         boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
         boolean currentTrack = audioService.trackIndex == trackIndex;
         // The service's own duration replaces the item's declared one once the player is prepared
         // on this episode.
         if (audioService.isPrepared()
            && playlistActive
            && currentTrack) {
            seekBar.setMax(audioService.getDuration());
            int currentPosition = audioService.getPosition();
            if (currentPosition > 0) {
               seekBar.setProgress(currentPosition);
               setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
               seekBar.setProgress(0);
               setCurrentTime("0:00");
            }
            int totalDuration = audioService.getDuration();
            if (totalDuration > 0) {
               setTotalTime(TimeFormatter.format(totalDuration));
            } else {
               setTotalTime("0:00");
            }
            // Starts the one-second loop in progressUpdater. That loop reposts itself only while
            // playback continues.
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         } else {
            // When the service is on another episode or not prepared, the bar shows the cache's
            // stored position, or 0 when none is stored.
            AudioItem currentItem = null;
            if (playlist != null) {
               currentItem = playlist.getItem(trackIndex);
            }
            // Without the cache service or the item, the bar drops to 0 but the time label keeps
            // its text.
            if (audioCacheService != null &&
               currentItem != null) {
               int currentPosition = audioCacheService.getProgress(currentItem.uri);
               if (currentPosition > 0) {
                  seekBar.setProgress(currentPosition);
                  setCurrentTime(TimeFormatter.format(currentPosition));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            } else {
               seekBar.setProgress(0);
            }
         }
         // The listener is replaced on every call, so only one is active on the bar.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

               // Only user drags count, so the progress set in code by this class does not echo
               // back as a seek. The service seeks only when it is on the shown episode. The new
               // position is always stored as this file's progress, so a later Play starts there.
               if (fromUser && audioService != null) {
                  boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                  boolean currentTrack = audioService.trackIndex == trackIndex;
                  if (playlistActive && currentTrack) {
                     audioService.seekTo(progress);
                  }
                  // The label follows the drag even when nothing is playing.
                  setCurrentTime(TimeFormatter.format(progress));
                  if (audioCacheService != null) {
                     audioCacheService.setProgress(getCurrentFile(), progress);
                  }
               }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
         });
         // Pause shows only when the service is playing the shown episode of this playlist.
         boolean visible = audioService.isPlaying()
            && playlistActive
            && currentTrack;
         setPlayPauseVisibility(visible);
      }
   }

   /** Refreshes the seek bar and current time every second while playing. */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run() {
         // Runs only while the service is playing or paused. The position is applied only when the
         // service is on the shown episode.
         if (seekBar != null && audioService != null
            && (audioService.isPlaying() || audioService.isPaused())) {
            if (playlist != null
               && playlist.isSamePlaylist(audioService.getPlaylist())
               && audioService.trackIndex == trackIndex) {
               int currentPosition = audioService.getPosition();
               if (currentPosition > 0) {
                  seekBar.setProgress(currentPosition);
                  setCurrentTime(TimeFormatter.format(currentPosition));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            }
            // Reposts only while playing, so a pause gives one final update and then the loop
            // ends.
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * Brings both the bar and the label to the start; a missing bar still gets its label reset.
    */
   private void resetSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   /**
    * Each tick flips the current-time label between visible and invisible; the flip is used to
    * mark a paused episode. The label is left alone until timeCurrentView has been looked up.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public void run() {
         // blinkOn is read before it flips, so the first tick after start uses its initial false
         // and hides the label.
         if (timeCurrentView != null) {
            timeCurrentView.setVisibility(blinkOn ?
               View.VISIBLE :
               View.INVISIBLE);
            blinkOn = !blinkOn;
         }
      }
   });

   /**
    * Holds the visibility the next blink tick will apply.
    */
   private boolean blinkOn;

   /**
    * Stops the timer and forces the label visible, so it is never left hidden mid-blink. Nothing
    * happens if the label was never looked up.
    */
   private void stopBlink() {
      if (blinkTimer != null) {
         if (timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Runs the timer. stopBlink, onStop and the playing or stopped states end it.
    */
   private void startBlink() {
      if (blinkTimer != null) {
         blinkTimer.start();
      }
   }

   /**
    * Shared by the play button and, while not playing, the buttons container.
    */
   final class PlayClickListener implements View.OnClickListener
   {
      @Override
      public void onClick(View v) {
         // Reads playMode at click time, so a preference change after onStart applies to the next
         // tap.
         PlayerType playerType = playMode;
         startPlayback(playerType);
         getActivityTitleForAnalytics();
         Analytics.logEvent("Podcast Episode", "Play", "Podcast15848");
      }
   }

   /**
    * Pauses only when the service is on the shown episode, as checked in pausePlayback.
    */
   final class PauseClickListener implements View.OnClickListener
   {
      @Override
      public void onClick(View v) {
         pausePlayback();
      }
   }

   /**
    * The background colour taken from the toolbar swatch.
    */
   private int layoutColor;
   /**
    * The tint colour in use until applyThemeColor replaces it.
    */
   private int themeColor = -536870913;
   /**
    * Created once, so setPlayPauseVisibility can swap the container between the same two listener
    * instances.
    */
   private PlayClickListener playClickListener = new PlayClickListener();
   private PauseClickListener pauseClickListener = new PauseClickListener();

   /*
    * AudioService broadcast receiver
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      /**
       * Each action is matched by exact string, and anything else is ignored.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // The state extra must be the exact name of a PlaybackState constant, because
         // Enum.valueOf throws on any other string, including null.
         if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
            int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
            // The broadcast is accepted only when it comes from player type 2, the playlist's
            // current index is the shown one, and the broadcast item matches the playlist's
            // current item. Any other state broadcast resets the controls to idle, so another
            // episode's playback never shows here.
            if (playerType != 2
               || playlist == null
               || currentItem == null
               || playlist.getCurrentIndex() != trackIndex
               || !currentItem.isSameAs(playlist.getCurrentItem())) {
               resetSeekBar();
               setPlayPauseVisibility(false);
               stopBlink();
               return;
            }
            // Go-to is recomputed only when playback starts. That is when the service's current
            // episode may differ from the shown one.
            onPlaybackStateChanged(PlaybackState.valueOf(state));
            if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
               updateGoToTrackItem();
            }
         } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
            // Matched by URI, not index. Each position update moves the bar and label and stores
            // the position in the cache as this file's progress.
            String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
            if (isCurrentTrack(file)) {
               int currentPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
               SeekBar seekBar = getSeekBar();
               if (seekBar != null) {
                  seekBar.setProgress(currentPosition);
                  setCurrentTime(TimeFormatter.format(currentPosition));
               }
               if (audioCacheService != null) {
                  audioCacheService.setProgress(file, currentPosition);
               }
            }
         } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
            // The view follows the service to its new episode only when the service plays this
            // playlist and the index really changed.
            int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
            if (newTrackIndex != trackIndex && isPlaylistActive()) {
               showTrack(newTrackIndex);
            }
         } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
            // Errors are shown only while bound, so an error after onStop has nothing to update.
            if (audioService != null) {
               updateStatusText(CacheState.ERROR);
            }
         }
      }

   }

   /**
    * Both fields are null whenever their receivers are not registered.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;

   /*
    * FileDownloader broadcast receiver
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      /**
       * Only events for the shown episode's URI are used; anything else is dropped at the start of
       * each branch.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
            if (fromUri == null
               || fromUri.length() <= 0
               || !fromUri.equals(getCurrentFile())) {
               return;
            }
            // Both counts default to 0 when absent.
            long progress = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
            // With a known total, the status shows "x of y" and the bar moves. With a total of 0,
            // only the byte count is shown and the bar is left as it is.
            if (total > 0) {
               setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
               updateDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(total));
            } else {
               setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
            }
            updateCacheMenuItems();
         } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
            // A cancelled download hides the bar and resets the menu items.
            String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
            if (fromUri != null
               && fromUri.length() > 0
               && fromUri.equals(getCurrentFile())) {
               updateStatusText(CacheState.CANCELLED);
               hideDownloadProgress();
               updateCacheMenuItems();
            }
         } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
            // The service's own message is shown when present; otherwise the generic ERROR label
            // is used.
            String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
            if (fromUri != null
               && fromUri.length() > 0
               && fromUri.equals(getCurrentFile())) {
               String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
               // A missing or empty message falls back to the ERROR state label.
               if (errorMessage == null || errorMessage.length() <= 0) {
                  updateStatusText(CacheState.ERROR);
               } else {
                  setStatusMessage(context.getString(R.string.error_message, errorMessage));
               }
               hideDownloadProgress();
               updateCacheMenuItems();
            }
         }
      }
   }

   /**
    * Null whenever the receiver is not registered; onStop clears it.
    */
   private FileDownloaderReceiver fileDownloaderReceiver;

   /*
    * AudioCacheService broadcast receiver
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      /**
       * Each branch works only on the shown episode's URI, except LOADED, which checks the cache
       * file name.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Only the two cache files opened by this activity trigger a menu refresh. Loads of other
         // files are ignored.
         if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
            if (fileName != null
               && (fileName.equals("audio_cache.dat") ||
                  fileName.equals("Podcast15848_cache.dat"))) {
               updateCacheMenuItems();
            }
         } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            // A download starting refreshes the menu, so download hides and cancel shows.
            String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
            if (fromUri == null
               || fromUri.length() <= 0
               || !fromUri.equals(getCurrentFile())) {
               return;
            }
            updateCacheMenuItems();
         } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // Finished and already-cached files are handled alike. The bar is hidden, the menu
            // switches to delete, and DOWNLOADED is recorded, with the playback position when the
            // service is on this episode.
            String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
            if (fromUri == null
               || fromUri.length() <= 0
               || !fromUri.equals(getCurrentFile())) {
               return;
            }
            hideDownloadProgress();
            updateCacheMenuItems();
            updateStatusText(CacheState.DOWNLOADED);
            updateCacheState(fromUri, CacheState.DOWNLOADED);
         } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
            // After a delete, the deleted message is shown for 4500 ms. The status then returns to
            // PLAYING or PAUSED when the service is in that state, and to the cache's state
            // otherwise.
            String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
            if (fromUri == null
               || fromUri.length() <= 0
               || !fromUri.equals(getCurrentFile())) {
               return;
            }
            setStatusMessage(context.getString(R.string.status_deleted));
            if (mainHandler != null) {
               mainHandler.postDelayed(new Runnable()
               {
                  @Override
                  public void run() {
                     // The delayed task reads the fields when it runs, so a service that unbinds
                     // in those 4500 ms is handled by the null checks.
                     if (audioService != null) {
                        if (audioService.isPlaying()) {
                           updateStatusText(CacheState.PLAYING);
                        } else if (audioService.isPaused()) {
                           updateStatusText(CacheState.PAUSED);
                        } else if (audioCacheService != null) {
                           updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                        }
                     } else if (audioCacheService != null) {
                        updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                     }
                     updateCacheMenuItems();
                  }
               }, 4500);
            }
            // The toast is shown at once, alongside the temporary status text.
            Toast.makeText(Podcast15848_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
         } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
            // A cancellation from the cache side resets the status and menu but leaves the
            // download bar as it is.
            String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
            if (fromUri != null
               && fromUri.length() > 0
               && fromUri.equals(getCurrentFile())) {
               updateStatusText(CacheState.CANCELLED);
               updateCacheMenuItems();
            }
         } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
            // The same handling as the downloader's ERROR, without touching the download bar.
            String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
            if (fromUri != null
               && fromUri.length() > 0
               && fromUri.equals(getCurrentFile())) {
               String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
               if (errorMessage == null || errorMessage.length() <= 0) {
                  updateStatusText(CacheState.ERROR);
               } else {
                  setStatusMessage(context.getString(R.string.error_message, errorMessage));
               }
               updateCacheMenuItems();
            }
         } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // This action names the file in FILE, not FROM_URI. STATUS must be the exact name of a
            // CacheState constant for valueOf to succeed.
            String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
            if (fileName == null
               || fileName.length() <= 0
               || !fileName.equals(getCurrentFile())) {
               return;
            }
            String statusName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
            if (statusName != null) {
               CacheState status = CacheState.valueOf(statusName);
               updateStatusText(status);
               updateCacheMenuItems();
            }
         }
      }
   }

   /**
    * Set only by audioServiceConnection and cleared by it or by onStop.
    */
   private AudioService audioService;
   /** Whether the audio service is connected. */
   private boolean audioServiceBound;
   /**
    * Set before bindService is called and cleared in onStop, so a bind in flight is not requested
    * twice.
    */
   private boolean audioServiceBindRequested;
   /**
    * Aligns this activity's playlist with the service's once the binder arrives.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      // If there is no local playlist, it adopts the service's when that belongs to this activity.
      // Otherwise the local playlist is kept in step with the service's.
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // We've bound to AudioService, cast the IBinder and get AudioService instance
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         // If the binder's reference has no service, the connection is left unmarked, and the bind
         // flags keep a second request from being made.
         if (audioService == null) {
            return;
         }
         audioServiceBound = true;
         updateSeekBar();

         // With no local playlist, the service's playlist is adopted only if it is non-empty, uses
         // player type 2 and names this class exactly or by fragment. The service's current
         // episode is then shown.
         if (playlist == null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null
               && serviceList.size() > 0
               && audioService.getPlayerType() == 2) {
               String className = Podcast15848_Episode.this.getClass().getName();
               if (className.equals(serviceList.activityClassName) ||
                  className.contains(serviceList.classNameFragment)) {
                  playlist = serviceList;
                  showTrack(playlist.getCurrentIndex());
               }
            }
            return;
         }

         // The local playlist is kept as is and pushed to the service, unless the two are the same
         // playlist. In that case the service's instance is taken, so the current index and state
         // are shared.
         Playlist serviceList = audioService.getPlaylist();
         if (serviceList == null ||
            serviceList.size() == 0) {
            // The service has no playlist, so give it the local one
            audioService.setPlaylist(playlist);
            // Player type 2 marks the service's playlist as this activity's, which the state
            // receiver checks.
            audioService.playerType = 2;
         } else if (playlist.isSamePlaylist(serviceList)) {
            // Another playlist that is preparing, playing or paused is left alone, so opening this
            // screen does not interrupt it.
            playlist = serviceList;
         } else if (serviceList.state != PlaybackState.Preparing &&
            serviceList.state != PlaybackState.Playing &&
            serviceList.state != PlaybackState.Paused) {
            // Another playlist is loaded but idle, so assign the local one
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
         }

         // Rebuilds the menu now that the service is known, so go-to is shown or hidden correctly.
         supportInvalidateOptionsMenu();

         // If the service is paused on the shown episode, the time label blinks as it would after
         // a pause broadcast.
         if (audioService != null) {
            if (playlist.getCurrentIndex() == trackIndex
               && audioService.state == PlaybackState.Paused) {
               AudioItem track = playlist.getCurrentItem();
               if (track != null) {
                  if (track.isSameAs(audioService.getCurrentItem())) {
                     startBlink();
                  }
               }
            }
         }
      }

      // Called when the service's process is lost. Clearing the reference makes every null check
      // treat the service as gone.
      @Override
      public void onServiceDisconnected(ComponentName name) {
         audioServiceBound = false;
         audioService = null;
      }
   };

   /**
    * Set only by cacheServiceConnection. Every cache query in this class checks it for null first.
    */
   private AudioCacheService audioCacheService;
   /** Whether the cache service is connected. */
   private boolean cacheServiceBound;
   /**
    * Prevents a second bind while the first is pending; onStop clears it.
    */
   private boolean cacheServiceBindRequested;
   /**
    * Loads the cache files and refreshes the status, position and menu for the shown episode.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      // The two files selected and loaded here are the ones the LOADED branch of
      // AudioCacheServiceReceiver accepts.
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheServiceBound = true;
         // The file selection and cache load run only when the binder yields a service instance.
         if (audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast15848_cache.dat");
            if (playlist != null) {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null) {
                  updateStatus(item.uri);
                  // The stored position is restored only when the audio service is not on the
                  // shown episode. Otherwise updateSeekBar and progressUpdater already drive the
                  // bar from live playback.
                  if (audioService == null
                     || !playlist.isSamePlaylist(audioService.getPlaylist())
                     || audioService.trackIndex != trackIndex) {
                     restoreSeekProgress(item.uri);
                  }
               }
               // Refreshes the menu even when the playlist has no item at trackIndex, which hides
               // the cache items in that case.
               updateCacheMenuItems();
            }
         }
      }

      // Clearing the reference makes every cache query fall back to its unbound result, such as
      // NONE or false.
      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         audioCacheService = null;
      }
   };
}
