/*
 * Presents a podcast's episode list in a RecyclerView and drives playback, downloading, sharing
 * and ringtone setting for its rows by talking to a bound audio player service and a bound audio
 * cache service. The playlist is either built straight from resource arrays in onCreate or
 * obtained from a playlist manager service that loads, expands and saves it as a JSON file and
 * replies through local broadcasts handled by PlaylistManagerReceiver. onStart binds both services
 * and registers four local receivers, and onStop saves, unbinds and unregisters them. The
 * playlist, playerService and cacheService fields are therefore shared by the service connections,
 * the receivers and CacheSyncTask. Track details take two steps: a progress dialog whose
 * preparation starts a fetch task, then showTrackInfo fills the fields that the info dialog
 * renders.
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

public class Podcast_1610655744_61a518e403 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {

  /**
   * -1 marks the value as not yet set; onCreate fills it from AppUtils.getAppNameResId, and the
   * share paths pass it to AppUtils.getAppName for their fallback message.
   */
  int accentColor = -1;

  /**
   * Static, so one helper is shared by every instance of this activity; isParentReachable asks it
   * about the "material" parent.
   */
  private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
  /**
   * Static switch that gates the two download entries in the row context menu.
   */
  private static boolean downloadMenuEnabled = true;

  private int toolbarColor;
  /**
   * Ringtone request kind (1 ringtone, 2 notification, 3 alarm) kept while a permission dialog or
   * the system settings screen is open; -1 means nothing is pending. Every outcome path resets it
   * to -1.
   */
  private int permissionRequestCode = -1;
  /**
   * Playlist index of the row whose sound is to be set, paired with permissionRequestCode; -1
   * means none.
   */
  private int pendingItemIndex = -1;
  /**
   * Refreshed from PodcastPreferences.getPlayMode each time onStart runs.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int pendingStatusFlags = -536870913;
  private int pendingStatusMask = -536870913;

  /**
   * Last message written to the title view; saved in onSaveInstanceState and shown again by
   * onCreate after recreation.
   */
  private String statusText;

  /**
   * Obtained from the binder in playerConnection and dropped in onDestroy; every use checks it for
   * null first.
   */
  private AudioService playerService;
  private boolean serviceBound = false;
  /**
   * Set before bindService and cleared in onStop, so onStart and playTrackAt do not issue a second
   * bind while one is already in flight.
   */
  private boolean serviceStarting = false;
  private AudioCacheService cacheService;
  /**
   * cacheBinding plays the same role for the cache service that serviceStarting plays for the
   * player: it blocks a repeated bind until onStop clears both flags.
   */
  private boolean cacheBound = false;
  private boolean cacheBinding = false;

  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private AudioServiceReceiver playerReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * These three flags gate context menu groups 1, 2 and 3 in onContextItemSelected; while a flag
   * is false its group does nothing.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotificationSound = false;
  private boolean canSetAlarmSound = false;
  /**
   * shareEnabled gates the per-row Share entry and its handler; shareMenuVisible decides whether
   * the toolbar share action is kept or removed in onCreateOptionsMenu.
   */
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * True when the options menu should keep the refresh item; set in onCreate for expandable
   * playlists and saved across recreation.
   */
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  /**
   * Records that refresh progress was requested before the refresh menu item existed;
   * onCreateOptionsMenu applies it once the item is found.
   */
  private boolean progressPending;
  private Playlist playlist;
  private SeekBar seekBar;
  private TextView currentTimeView;
  /**
   * Flipped by blinkTimer after each tick, so the current-time view alternates between visible and
   * invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that constructs the activity, the main thread, so runnables posted to it
   * touch views on that thread.
   */
  private final Handler mainHandler = new Handler();
  /**
   * One-shot request to start the first track once both the playlist and the player service are
   * ready; consumed by playerConnection or refreshAdapter.
   */
  private boolean autoPlayOnLoad;
  /**
   * Display rotation recorded at the end of onCreate; -1 until then.
   */
  private int displayRotation = -1;
  /**
   * Track index read from the launching intent's AutoPlayTrack extra on a fresh start; -1 means no
   * request. It is consumed once, taking precedence over autoPlayOnLoad.
   */
  private int autoPlayTrack = -1;

  /**
   * Wraps buildPlayIntent in a service PendingIntent. With flags 0 the platform hands back an
   * existing PendingIntent whenever request code and intent match, ignoring extras, so callers
   * pass a fresh code from RequestCodes.next() to keep each track's extras.
   */
  static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
    Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
    return PendingIntent.getService(context, requestCode, intent, 0);
  }

  /**
   * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist id
   * when there is one, the manager prefix and a non-empty title. It also embeds a PendingIntent
   * for the manager's load intent for the playlist JSON file.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
    Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);

    intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1610655744_61a518e403_PlaylistManager.getPrefix());
    if (title != null && !title.isEmpty()) {
      intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", title);
    }
    Intent loadIntent = Podcast_1610655744_61a518e403_PlaylistManager.createLoadIntent(context, "Podcast_1610655744_61a518e403_playlist.json");
    // The nested PendingIntent gets its own request code from RequestCodes.next(), so it does not
    // collide with the outer play PendingIntent.
    PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
    intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

    return intent;
  }

  /**
   * Builds the share text "title (album, artist, date) uri" from whichever parts are non-empty,
   * then wraps it in the listening_to string. For title "Ep 1" with no album, artist "Host" and a
   * date, the result is "Ep 1 (Host, <short date>) <uri>".
   */
  private String describeTrack(AudioItem item) {
    String description = "";

    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String date = item.date;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasDate = (date != null && date.length() > 0);

        // The bracket is opened only if at least one of album, artist or date is present, so a
        // bare title gets no empty "()".
        if (hasAlbum || hasArtist || hasDate) {
          title += " (";

          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasDate) {
              // Each date is parsed with DateParser and formatted with the abbreviated month, so
              // the displayed form follows the device locale rather than the stored string.
              Date d = DateParser.parse(date);
              title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            }
          } else if (hasArtist) {
            title += artist;
            if (hasDate) {
              Date d = DateParser.parse(date);
              title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            }
          } else if (hasDate) {
            Date d = DateParser.parse(date);
            title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
          }
          title += ")";
        }

        // A title is non-empty in this branch, so the uri always follows it after one space.
        description = (title.length() > 0 ? title + " " : title) + item.uri;
      } else {
        // Without a title the description is just the uri; if that is empty too, the formatted
        // string receives "".
        String url = item.uri;
        if (url != null && url.length() > 0) {
          description = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, description);
  }

  /**
   * Second step of the ringtone chain, after write-settings access. When storage permission is
   * missing it shows a rationale dialog or requests it directly, with requestType doubling as the
   * request code answered in onRequestPermissionsResult. When already granted it maps 1, 2 and 3
   * to the RingtoneManager types and clears the pending state.
   */
  private void checkStoragePermission(int requestType, int index) {
    permissionRequestCode = requestType;
    pendingItemIndex = index;

    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (shouldShow) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                      // Uses the stored permissionRequestCode, which equals requestType here, so
                      // onRequestPermissionsResult can tell which sound type was asked for.
                      ActivityCompat.requestPermissions(Podcast_1610655744_61a518e403.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                      break;
                    default:
                      // The Cancel button reaches this listener too, since showPermissionDialog
                      // wires both buttons to it; declining drops the pending request.
                      permissionRequestCode = -1;
                      pendingItemIndex = -1;
                      break;
                  }
                }
              },
          new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                  permissionRequestCode = -1;
                  pendingItemIndex = -1;
                }
              });
      } else {
        ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
      }
    } else {
      // Request types outside 1 to 3 fall through without action, but the pending state is still
      // cleared below.
      switch (requestType) {
        case 1:
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      permissionRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the playlist JSON file with the given maximum age.
   * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
   * leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.action.LOAD", null, this, Podcast_1610655744_61a518e403_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast_1610655744_61a518e403_playlist.json");
    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  /**
   * Final step of a track-info fetch. It clears the task and item first, so a later recreation
   * does not start the fetch again, then posts the dialog swap to the main thread whatever thread
   * it is called from.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed rather than dismissed, so the next showDialog for it
          // builds a fresh instance.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(item, info);
          // A new info dialog starts scrolled to the top; the scroll offset is only kept across a
          // recreation while the same dialog stays open.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the fields onPrepareDialog renders. Real stream info, anything other than the shared
   * empty instance, adds the current song below the title after a blank line, plus status,
   * listeners, peak, maximum and bitrate lines. Otherwise only the item title is shown and the
   * stream section is hidden because its text is empty.
   */
  private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
    String shoutcastText;
    if (info != null && info != ShoutcastInfo.empty()) {
      String newline = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
      shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
          + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
          + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
          + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
          + getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    // Artist, album and year are always blanked here, so those sections of the info dialog are
    // hidden for every track.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Reconciles this activity's playlist with the bound player. If the service holds no tracks it
   * takes ours; if it holds the same playlist, we adopt its instance, which carries its current
   * index and state, and hand it to the adapter. A different playlist in the service is left
   * untouched.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      playerService = (AudioService) binder.serviceReference.get();
      serviceBound = true;

      if (playlist != null && playerService != null) {
        Playlist servicePlaylist = playerService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          playerService.setPlaylist(playlist);
          // Player type 2 is the value every path in this activity gives the service and its
          // intents.
          playerService.playerType = 2;
          playerService.setActive(true);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          playerService.playerType = 2;
          playerService.setActive(true);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Any running sync is cancelled before a new one starts, so at most one task walks the
        // playlist at a time.
        if (cacheSyncTask != null) {
          cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
          cacheSyncTask.execute();
        }

        // A pending explicit track wins over autoPlayOnLoad; both are cleared so playback starts
        // only once per request.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnLoad = false;
        } else if (autoPlayOnLoad) {
          playTrackAt(0);
          autoPlayOnLoad = false;
        }
      }

      // The goto-current-track item's visibility depends on the service's playlist, so the options
      // menu is rebuilt once the service is known.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * On connect it selects the shared cache file, loads this activity's cache file, reactivates the
   * player if it holds this playlist, gives the adapter the cache as its source and restarts the
   * sync task. On disconnect the adapter loses its cache source, so rows stop querying the
   * service.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;

      cacheService.selectFile("audio_cache.dat");
      cacheService.loadCache("Podcast_1610655744_61a518e403_cache.dat");

      if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist())) {
        playerService.setActive(true);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheSource(cacheService);
      }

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
      cacheBound = false;
      pendingCacheFilter = null;

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheSource(null);
      }
    }
  };

  /**
   * Each tick applies the current blinkVisible and then flips it; since the flag starts false, the
   * first tick hides the time view.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Copies the player position into the seek bar and the time label, then reposts itself every
   * 1000 ms through the seek bar only while the service reports playing, so it stops once playback
   * pauses or stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (playerService != null && seekBar != null) {
        int pos = playerService.getPosition();
        // A position of -1 means the player has no position; the bar still receives the value and
        // the label shows "0:00".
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

        if (playerService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Maps a RingtoneManager type to its user-visible label for toasts. Any other value throws
   * IllegalArgumentException, so callers pass only the three RingtoneManager constants.
   */
  private String getRingtoneTypeName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(resId);
  }

  /**
   * OK and Cancel share one click listener, which switches on the button id; the cancel listener
   * covers back presses and outside touches.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * True only for a non-null string that differs from lastBadHtml; while lastBadHtml is null any
   * non-null uri counts as new. The live-stream branch of onPrepareDialog uses it to decide
   * whether to fetch stream info.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * First step of the ringtone chain on systems where write-settings access is missing. OK opens
   * the system write-settings screen for this package with request code 50, and onActivityResult
   * continues to checkStoragePermission if access was granted.
   */
  private void requestSettingsPermission(int requestType, int index) {
    permissionRequestCode = requestType;
    pendingItemIndex = index;

    final String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                    startActivityForResult(intent, 50);
                    break;
                  default:
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
              }
            },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            permissionRequestCode = -1;
            pendingItemIndex = -1;
          }
        });
  }

  /**
   * Looks up the title view lazily, since onStop and playTrackAt null it, and stores the message
   * so it survives recreation.
   */
  private void setStatusText(String msg) {
    statusText = msg;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(msg);
    }
  }

  /**
   * Applies the repeat mode to the service and the playlist and stores its enum name with a
   * synchronous commit. The toast is created once and reused, so rapid taps replace its text
   * instead of queueing toasts; a null or empty message, as the options menu passes, shows
   * nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
    if (playerService != null) {
      playerService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if (toastMsg != null && toastMsg.length() > 0) {
      if (toastMsg != null && toastMsg.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(toastMsg);
          toast.show();
        }
      }
    }
  }

  /**
   * Used as the repeat mode when none is stored.
   */
  private static Playlist.RepeatMode getNothingRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Lowercases the fixed word, giving "podcast_event".
   */
  private static String getAnalyticsEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Marks the index as current, then looks the item up through the adapter and returns early if
   * the adapter is missing or yields null. With a player it hands over this playlist and starts a
   * play intent for the index. A cached resume position of 0 or more is sent as SEEK_TO, so
   * playback continues where it stopped.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (item == null) {
      return;
    }

    if (playerService != null) {
      playerService.setPlaylist(playlist);
      playerService.playerType = 2;
      playerService.setActive(true);

      Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
      playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", index);

      if (cacheService != null) {
        int progress = cacheService.getProgress(item.uri);
        if (progress >= 0) {
          playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", progress);
        }
      }

      startService(playIntent);
      // Cleared so the next setStatusText looks the title view up again.
      titleView = null;

      // If the service is not bound yet, the same play intent is used to bind it, and
      // serviceStarting blocks a second bind from onStart.
      if (!serviceBound) {
        serviceStarting = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
   * for the ringtone type a phone-capable device. Each failed check shows a long toast. If all
   * pass, SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setAsRingtone(int index, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
          } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Shuffle mode comes first from the playlist, then from the player service, and falls back to
   * SEQUENTIAL when neither exists.
   */
  private Playlist.ShuffleMode getPlaybackOrder() {
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (playerService != null) {
        mode = playerService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Scrolls to the row index stored under "listIndex" in this activity's private preferences,
   * defaulting to the first row.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      int i = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(i);
      }
    }
  }

  /**
   * Stores the first completely visible row, with NO_POSITION (for example an empty list) saved as
   * 0. When a playlist exists it also stores its state name and current index.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int i = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == RecyclerView.NO_POSITION) {
        i = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", i);
          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the bound player holds the same playlist as this screen; the player receiver and the
   * prev/next buttons depend on it.
   */
  private boolean isPlayingThisPlaylist() {
    return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
  }

  /**
   * From API 23 (M) on, writing system settings needs a user-granted special permission; on older
   * systems it is assumed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * Only PHONE_TYPE_NONE counts as not phone-capable; a missing TelephonyManager is treated as
   * capable. setAsRingtone uses it to refuse a ringtone on devices without telephony.
   */
  private boolean isPhoneCapable() {
    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh item's action view as a busy indicator if the menu exists yet; otherwise
   * sets progressPending so onCreateOptionsMenu starts it later.
   */
  private void startRefreshProgress() {
    boolean needStart = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      needStart = false;
    }

    progressPending = needStart;
  }

  /**
   * Collapses the indicator and drops any pending start, so a later menu rebuild does not show it
   * again.
   */
  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressPending = false;
  }

  /**
   * The SAVE intent carries only the file name; the playlist itself is published through the
   * manager's setCurrentPlaylist before the service is started.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.action.SAVE", null, this, Podcast_1610655744_61a518e403_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast_1610655744_61a518e403_playlist.json");
    Podcast_1610655744_61a518e403_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  // Carries the service's current track and state over to a freshly loaded playlist.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // If the service holds a playlist that does not match the current field but is the same list
    // as newPlaylist, the current index is recovered. The service's own index is used if it still
    // points at the service's current item; otherwise newPlaylist is searched by item and then by
    // URI. A service playing an unrelated list returns early and keeps it.
    if (playerService != null && newPlaylist != null) {
      Playlist servicePlaylist = playerService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.isDebugEnabled();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), playerService.getCurrentItem())) {
            AudioItem item = playerService.getCurrentItem();
            currentIndex = item != null ? newPlaylist.indexOf(item) : -1;
            if (currentIndex == -1 && item != null) {
              currentIndex = newPlaylist.indexOfUri(item.uri);
            }
          }
          // An index not found (-1) or out of range leaves newPlaylist's current index unchanged.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The playback state is copied whenever the service had a playlist, and the service is
        // then switched to the new instance.
        newPlaylist.state = playerService.getState();
      }
      playerService.setPlaylist(newPlaylist);
      playerService.playerType = 2;
    }
  }

  @Override
  public void onItemClick(int index) {
    if (index < 0) return;

    Intent intent = new Intent(this, Podcast_1610655744_61a518e403_Episode.class);

    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    intent.putExtra("TRACK_INDEX", index);
    Podcast_1610655744_61a518e403_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (cacheService != null) {
        boolean currentTrack = false;

        if (item != null &&
            item.isRemote() &&
            !item.isLocalFile() &&
            !cacheService.isStored(item.uri)) {
          if (downloadMenuEnabled) {
            boolean canDownload = false;
            if (cacheService != null) {
              CacheItem.CacheState status = cacheService.getStatus(item.uri);
              // Downloading is offered unless the cache already has the file queued, in progress,
              // finished or playing; "Download and play" is also withheld while the item is
              // streaming.
              canDownload = status != CacheItem.CacheState.QUEUED
                  && status != CacheItem.CacheState.DOWNLOADING
                  && status != CacheItem.CacheState.DOWNLOADED
                  && status != CacheItem.CacheState.PLAYING;
            }
            if (canDownload) {
              if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                menu.add(GROUP_DOWNLOAD_AND_PLAY, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
              }
              menu.add(GROUP_DOWNLOAD,
                  index, Menu.NONE, R.string.audio_context_menu_download);
            }
          }
          if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
            menu.add(GROUP_CANCEL_DOWNLOAD,
                index, Menu.NONE, R.string.audio_context_menu_cancel_download);
          }
          boolean canStream = false;
          if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(item.uri);
            // Streaming is offered unless the item is already streaming, downloading, downloaded
            // or playing.
            canStream = status != CacheItem.CacheState.STREAMING
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING;
          }
          if (canStream) {
            menu.add(GROUP_STREAM,
                index, Menu.NONE, R.string.audio_context_menu_stream);
          }

          // A row counts as current only if the service holds this playlist and the row is the
          // playlist's current index.
          if (playerService != null && playlist.isSamePlaylist(playerService.getPlaylist())) {
            currentTrack = playlist.isCurrentIndex(index);
          }
          if (currentTrack && playerService.isPlaying()) {
            menu.add(GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
          }
          // Stop needs the current row to be playing or paused, and Rewind also needs a position
          // above zero; a non-current row offers Rewind only if the cache has a saved position
          // above zero.
          if (currentTrack && (playerService.isPlaying() || playerService.isPaused())) {
            menu.add(GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);

            if (playerService != null && playerService.getPosition() > 0) {
              menu.add(GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
            }
          } else if (cacheService.getProgress(item.uri) > 0) {
            menu.add(GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
          }
        } else {
          if (playerService != null && playlist.isSamePlaylist(playerService.getPlaylist())) {
            currentTrack = playlist.isCurrentIndex(index);
          }

          AudioService.PlaybackState playlistState = playlist.state;
          // Play is offered for every row except the current one while the playlist state is
          // Playing.
          if ((!currentTrack) || (playlistState != AudioService.PlaybackState.Playing)) {
            menu.add(GROUP_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
          }

          if (currentTrack) {
            // Pause covers both Playing and Preparing, so a track can be paused while it is still
            // loading.
            if ((playlistState == AudioService.PlaybackState.Playing) || (playlistState == AudioService.PlaybackState.Preparing)) {
              menu.add(GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
            }
            if (playlistState != AudioService.PlaybackState.Stopped ) {
              menu.add(GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
            }
            if (playerService != null && playerService.getPosition() > 0) {
              menu.add(GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
            }
          } else if (cacheService.getProgress(item.uri) > 0) {
            menu.add(GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
          }

          // Delete appears only for rows whose audio is already stored in the cache.
          if (item != null && cacheService.isStored(item.uri)) {
            menu.add(GROUP_DELETE,
                index, Menu.NONE, R.string.audio_context_menu_delete);
          }
        }
      }

      if (shareEnabled) {
        menu.add(GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
      }
      menu.add(GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
    }
  }

  /**
   * Starts with an empty playlist carrying the same id, MANUAL type, current shuffle mode and
   * repeat OFF. It publishes that playlist through the manager and asks it to expand from the four
   * resource arrays and save afterwards. The refresh indicator runs until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.action.EXPAND", null, getApplicationContext(),
        Podcast_1610655744_61a518e403_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Podcast_1610655744_61a518e403/podcast_playlist_13";
    builder.type = Playlist.PlaylistType.MANUAL;
    builder.shuffleMode = getPlaybackOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403_Episode";
    Playlist newPlaylist = builder.build();
    Podcast_1610655744_61a518e403_PlaylistManager.setCurrentPlaylist(newPlaylist);
    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1610655744_61a518e403_track_files);
    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1610655744_61a518e403_track_titles);
    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1610655744_61a518e403_track_descriptions);
    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1610655744_61a518e403_track_types);
    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast_1610655744_61a518e403_playlist.json");
    intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    startRefreshProgress();
  }

  /**
   * Creates the adapter on first use with the podcast row layout, or updates the existing one,
   * then restores the saved scroll position. Pending autoplay starts only if the player is
   * stopped, or paused on a different playlist, so playback already running here is not
   * interrupted.
   */
  private void refreshAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
            R.layout.podcast_list_row_podcast_1610655744_61a518e403));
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

      if (playlist != null && playerService != null) {
        if (autoPlayTrack >= 0) {
          boolean sameList = playlist.isSamePlaylist(playerService.getPlaylist());
          if (playerService.isStopped() || (playerService.isPaused() && !sameList)) {
            playTrackAt(autoPlayTrack);
          }
          // autoPlayTrack is consumed even when playback was not started; when neither request is
          // pending, the method returns before clearing autoPlayOnLoad.
          autoPlayTrack = -1;
        } else if (autoPlayOnLoad) {
          boolean sameList = playlist.isSamePlaylist(playerService.getPlaylist());
          if (playerService.isStopped() || (playerService.isPaused() && !sameList)) {
            playTrackAt(0);
          }
        } else {
          return;
        }
        autoPlayOnLoad = false;
      }
    }
  }

  /**
   * Runs off the main thread to reconcile the cache's entries for this playlist with the files on
   * storage and with what the player is doing. The result tells onPostExecute whether to redraw.
   * The loops check isCancelled on every item so a replaced or stopped task ends early.
   */
  final class CacheSyncTask extends AsyncTask {
    @Override
    protected Object doInBackground(Object[] params) {
      boolean changed = false;
      // The services are copied into locals at the start, so the walk keeps consistent references
      // even if onStop nulls the fields meanwhile.
      final AudioCacheService cacheService = Podcast_1610655744_61a518e403.this.cacheService;
      final AudioService playerService = Podcast_1610655744_61a518e403.this.playerService;

      if (playlist != null && cacheService != null) {
        boolean storageAvailable = StorageUtils.isStorageAvailable();
        boolean storageWritable = StorageUtils.isAutoDownloadEnabled();

        if (playerService != null) {
          boolean matchesPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
          // The player's current item is used only when it plays this playlist; otherwise an empty
          // item stands in, so the same-item test below does not match against another list.
          AudioItem item = matchesPlaylist ? playerService.getCurrentItem() : AudioItem.empty();

          int n = playlist.size();
          for (int i = 0; i < n && !isCancelled(); ++i) {
            AudioItem playlistItem = playlist.getItem(i);
            if (playlistItem == null) {
              continue;
            }
            String url = playlistItem.uri;
            boolean equalUrls = playlistItem.isSameAs(item);

            if (cacheService.isCached(url)) {
              CacheItem cacheItem = cacheService.getCacheItem(url);

              // A persistent entry loses persistence if storage is unavailable or its file name is
              // missing or empty or its file no longer exists.
              if (cacheItem.persistent) {
                if (!storageAvailable ||
                    cacheService == null ||
                    cacheItem.fileName == null ||
                    cacheItem.fileName.length() == 0 ||
                    !(new File(cacheService.getFilePath(cacheItem.fileName)).exists())) {
                  cacheService.setPersistent(url, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (storageAvailable &&
                    cacheService != null &&
                    cacheItem.fileName != null &&
                    cacheItem.fileName.length() > 0 &&
                    (new File(cacheService.getFilePath(cacheItem.fileName)).exists())) {
                  cacheService.setPersistent(url, true);
                } else {
                  cacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              CacheItem.CacheState state = cacheItem.state;
              // Queued entries resume downloading, without autoplay, when auto-download is enabled
              // and the item is remote and not a live stream.
              if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                  cacheService.startDownload(playlistItem.uri, false);
                }
              } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                if ((!matchesPlaylist) || (!equalUrls)) {
                  cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }

            // The current item's cache state then mirrors the player: STREAMING or PLAYING while
            // it plays, PAUSED while paused.
            if (matchesPlaylist && equalUrls) {
              if (playerService.isPlaying()) {
                cacheService.setStatus(url, playerService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                changed = true;
              } else if (playerService.isPaused()) {
                cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // Without a player only the file and persistence checks run; no play states are changed.
          int n = playlist.size();
          for (int i = 0; i < n && !isCancelled(); ++i) {
            AudioItem playlistItem = playlist.getItem(i);
            if (playlistItem == null) {
              continue;
            }

            String url = playlistItem.uri;
            if (cacheService.isCached(url)) {
              CacheItem cacheItem = cacheService.getCacheItem(url);

              if (cacheItem.persistent) {
                if (!(storageAvailable &&
                    cacheService != null &&
                    cacheItem.fileName != null &&
                    cacheItem.fileName.length() > 0 &&
                    (new File(cacheService.getFilePath(cacheItem.fileName)).exists()))) {
                  cacheService.setPersistent(url, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (storageAvailable &&
                    cacheService != null &&
                    cacheItem.fileName != null &&
                    cacheItem.fileName.length() > 0 &&
                    (new File(cacheService.getFilePath(cacheItem.fileName)).exists())) {
                  cacheService.setPersistent(url, true);
                } else {
                  cacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService acs = cacheService;
      }

      return changed;
    }

    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onPostExecute(Object o) {
      // The adapter redraws only if the task was not cancelled and something changed.
      boolean changed = (Boolean)o;
      if (!isCancelled() && changed && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Listens for the ringtone service's success and error broadcasts; both branches are empty, so
   * neither changes the screen.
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
   * Turns cache service broadcasts into UI updates: status changes redraw the list, and a deletion
   * toasts only when the URL belongs to this playlist. A load of either cache file this activity
   * selects restarts the sync and redraws, and errors with a non-empty message are toasted.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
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
        if (url != null && url.length() > 0 && playlist != null) {
          if (playlist.indexOfUri(url) != -1) {
            Toast.makeText(Podcast_1610655744_61a518e403.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
        // Only the two cache files selected in cacheConnection and onStart trigger a resync, so
        // loads of other files are ignored.
        if (fileName != null && (fileName.equals("audio_cache.dat") ||
            fileName.equals("Podcast_1610655744_61a518e403_cache.dat"))) {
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
          Toast.makeText(Podcast_1610655744_61a518e403.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Every player broadcast is ignored unless the service is playing this screen's playlist.
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
        intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek bar is looked up lazily, since onStop nulls it. Its maximum is set from the
        // service's duration before the broadcast position, defaulting to 0, is applied.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && playerService != null) seekBar.setMax(playerService.getDuration());
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);

          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.format(pos));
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

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Handles the manager's replies: load and expand results replace the playlist and push it to
      // the player, a missing saved playlist triggers an expansion, and expansion errors stop the
      // refresh indicator.
      String action = intent.getAction();
      if ("com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the field is replaced, so it tests the old playlist: true when the
        // player has no list or holds this one.
        boolean currentList = (playerService != null && (playerService.getPlaylist() == null ||
            playerService.getPlaylist().isSamePlaylist(playlist)));

        Playlist.RepeatMode mode = getStoredRepeatMode();
        // Read while the old playlist is still set, so the user's shuffle choice carries over to
        // the newly loaded list.
        Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

        Playlist newPlaylist = Podcast_1610655744_61a518e403_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          // Only the loaded path saves here; the expanded path relies on the SAVE_AFTER_EXPANDING
          // extra sent with the expand request.
          savePlaylist();
          if (currentList) {
            playerService.setPlaylist(playlist);
            playerService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      } else if ("com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be used, so it is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean currentList = (playerService != null && (playerService.getPlaylist() == null ||
            playerService.getPlaylist().isSamePlaylist(playlist)));

        Playlist.RepeatMode mode = getStoredRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

        Playlist newPlaylist = Podcast_1610655744_61a518e403_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          if (currentList) {
            playerService.setPlaylist(playlist);
            playerService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }

        stopRefreshProgress();
      } else if ("com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast_1610655744_61a518e403_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent screen class names come from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {
    // Nothing
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the write-settings screen opened by requestSettingsPermission. With
    // access granted and a request pending, the chain continues to the storage permission step;
    // otherwise the pending request is dropped.
    if (requestCode == 50) {
      // Coming back from settings sheet
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && pendingItemIndex != -1) {
          checkStoragePermission(permissionRequestCode, pendingItemIndex);
        }
      } else {
        permissionRequestCode = -1;
        pendingItemIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (playerService != null) {
          playerService.setPlaylist(playlist);
          playerService.playerType = 2;
          Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
          // Play resumes at the playlist's current index, or 0 when there is no playlist.
          intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Podcast", "Play", "Podcast_1610655744_61a518e403");
        }
      } else if (id == R.id.pause) {
        if (playerService != null) {
          Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (playerService != null) {
          Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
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
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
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
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode mode = getPlaybackOrder();
        String toastMsg;
        // Any mode other than SEQUENTIAL switches back to SEQUENTIAL; the new mode is set only on
        // the playlist, not on the service or in preferences.
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          mode = Playlist.ShuffleMode.SHUFFLE;
          toastMsg = getString(R.string.audio_shuffle_is_on);
        } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            toastMsg = getString(R.string.audio_shuffle_is_off);
        }
        if (playlist != null) {
          playlist.shuffleMode = mode;
        }
        Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : getNothingRepeatMode();
        String toastMsg;
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step persisted and
        // toasted through setRepeatMode.
        switch (mode) {
          case ALL_TRACKS:
            mode = Playlist.RepeatMode.OFF;
            toastMsg = getString(R.string.repeat_is_off);
            setRepeatMode(mode, toastMsg);
            break;

          case ONE_TRACK:
            mode = Playlist.RepeatMode.ALL_TRACKS;
            toastMsg = getString(R.string.repeating_all_songs);
            setRepeatMode(mode, toastMsg);
            break;

          case OFF:
            mode = Playlist.RepeatMode.ONE_TRACK;
            toastMsg = getString(R.string.repeating_current_song);
            setRepeatMode(mode, toastMsg);
            break;

          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;

    // The item id is the row index set in onCreateItemContextMenu, and the group id selects the
    // action; NO_POSITION goes to the superclass.
    int index = item.getItemId();
    if (index != RecyclerView.NO_POSITION) {
      switch (item.getGroupId()) {
        case 1:
          if (canSetRingtone) {
            // Ringtone groups first need write-settings access, then storage permission, then
            // setAsRingtone runs; each step records the type and index so an asynchronous answer
            // can resume the chain.
            if (canWriteSettings()) {
              checkStoragePermission(1, index);
            } else {
              requestSettingsPermission(1, index);
            }
          }
          break;

        case 2:
          if (canSetNotificationSound) {
            if (canWriteSettings()) {
              checkStoragePermission(2, index);
            } else {
              requestSettingsPermission(2, index);
            }
          }
          break;

        case 3:
          if (canSetAlarmSound) {
            if (canWriteSettings()) {
              checkStoragePermission(3, index);
            } else {
              requestSettingsPermission(3, index);
            }
          }
          break;

        // Stream and Play share the same path: playTrackAt on the row, then an analytics event.
        case GROUP_STREAM:
        case GROUP_PLAY:
          playTrackAt(index);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Podcast", "Play", "Podcast_1610655744_61a518e403");
          break;

        case GROUP_PAUSE:
          // Pause and Stop act only on the row that is current in the playlist the service holds;
          // otherwise the selection is ignored.
          if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            playerService.playerType = 2;
            playerService.setActive(true);
            Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
            startService(intent);
          }
          break;

        case GROUP_STOP:
          if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            playerService.playerType = 2;
            playerService.setActive(true);
            Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
            startService(intent);
          }
          break;

        case GROUP_REWIND:
          if (playerService != null && playlist != null) {
            // On the current row the player seeks to 0 and the cached resume position is reset. On
            // any other row only the cached position is reset, so its next play starts from the
            // beginning.
            boolean sameList = playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index);
            boolean changed = false;
            if (sameList) {
              playerService.playerType = 2;
              playerService.setActive(true);
              playerService.seekTo(0);
              if (cacheService != null) {
                String key = playlist.getUri(index);
                cacheService.setProgress(key, 0);
              }
              changed = true;
            } else if (cacheService != null) {
              String key = playlist.getUri(index);
              cacheService.setProgress(key, 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        case GROUP_DELETE: {
          if (playlist != null) {
            AudioItem entry = playlist.getItem(index);
            if (entry != null) {
              // Without a bound cache service a DELETE intent starts the service to handle the
              // URI; otherwise the bound service deletes the file directly.
              if (cacheService == null) {
                Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", entry.uri);
                startService(intent);
              } else {
                cacheService.deleteFile(entry.uri);
              }
            }
          }
          break;
        }

        case GROUP_SHARE: {
          Intent intent;
          String message;
          int resId;

          if (shareEnabled) {
            intent = null;
            if (playlist != null) {
              AudioItem entry = playlist.getItem(index);
              if (entry != null) {
                message = describeTrack(entry);
                // Falls back to a message naming the app when the track description is empty.
                if (message.length() == 0) {
                  message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
              } else {
                resId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
              }
            } else {
              resId = R.string.error_no_playlist;
              Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        }

        case GROUP_DOWNLOAD: {
          if (playlist != null) {
            AudioItem entry = playlist.getItem(index);
            // Only remote, non-live items are downloaded; AUTOPLAY false keeps playback from
            // starting when the download finishes.
            if (entry != null && entry.isRemote() && !entry.type.isLiveStream()) {
              if (cacheService == null) {
                Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", entry.uri);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                startService(intent);
              } else {
                cacheService.startDownload(entry.uri, false);
              }
            }
          }
          break;
        }

        case GROUP_DOWNLOAD_AND_PLAY: {
          if (playlist != null) {
            AudioItem entry = playlist.getItem(index);
            if (entry != null && entry.isRemote() && !entry.type.isLiveStream()) {
              // The play PendingIntent gets a fresh request code so it carries this row's index
              // and title, and it is passed to the cache service as the autoplay intent.
              int requestCode = RequestCodes.next();
              PendingIntent intent = buildPlayPendingIntent(this, playlist, index, entry.title, requestCode);
              if (intent != null) {
                if (cacheService == null) {
                  Intent intent2 = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent2.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", entry.uri);
                  intent2.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                  intent2.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", intent);
                  startService(intent2);
                } else {
                  cacheService.downloadFile(entry.uri, false, true, intent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast_1610655744_61a518e403");
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }

        case GROUP_CANCEL_DOWNLOAD: {
          if (playlist != null && cacheService != null) {
            AudioItem entry = playlist.getItem(index);
            if (entry != null) {
              cacheService.cancelDownload(entry.uri);
            }
          }
          break;
        }

        case GROUP_TRACK_INFO: {
          if (playlist != null) {
            AudioItem entry = playlist.getItem(index);
            if (entry != null) {
              // Remembers the item and shows the progress dialog; onPrepareDialog for that dialog
              // starts the fetch.
              trackInfoItem = entry;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        }

        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast_1610655744_61a518e403_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppUtils.getAppNameResId(this);
    }

    boolean trackInfoOpen = false;
    if (savedInstanceState != null) {
      // Track info counts as open if its dialog was showing or a fetch item was saved.
      showingTrackInfo = trackInfoOpen = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(BAD_HTML_7);
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      if (trackInfoItem != null) {
        trackInfoOpen = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        setStatusText(statusText);
      }
      progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }

    Intent intent = getIntent();
    // The autoplay track is read only on a fresh start, so a recreation does not start playback
    // again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra(AutoPlayTrack, -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayOnLoad = false;

    if (!Podcast_1610655744_61a518e403_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Podcast_1610655744_61a518e403_track_types, R.array.Podcast_1610655744_61a518e403_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // 86400000 ms is 24 hours; it drops to 0 when the track info was open before recreation.
        long maxAgeMilliseconds = 86400000;
        if (showingTrackInfo || trackInfoOpen) {
          maxAgeMilliseconds = 0;
        }
        loadPlaylist(maxAgeMilliseconds);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1610655744_61a518e403/podcast_playlist_13";
        builder = builder.addTracks(this,
            R.array.Podcast_1610655744_61a518e403_track_files,
            R.array.Podcast_1610655744_61a518e403_track_titles,
            R.array.Podcast_1610655744_61a518e403_track_descriptions,
            R.array.Podcast_1610655744_61a518e403_track_types);
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403_Episode";
        playlist = builder.build();
        refreshAdapter();
      }
    } else {
      // While the manager is busy no new request is made; its broadcast will deliver the playlist,
      // and a running expansion gets the refresh indicator.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Podcast_1610655744_61a518e403_track_types, R.array.Podcast_1610655744_61a518e403_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Podcast_1610655744_61a518e403_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, container);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = progressDialog;
      }
      break;

      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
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
      }
      break;

      default: {
        dialog = super.onCreateDialog(id);
      }
      break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO: {
        if (showingTrackInfo && trackInfoView != null) {
          TextView messageView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (messageView != null) {
            String title = trackInfoTitle;
            if (title == null || title.length() == 0) {
              title = getString(R.string.track_has_no_title);
            }
            messageView.setText(title);
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
              artistTextView.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
              albumTextView.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
              yearTextView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }

            if (descriptionTextView != null) {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll is applied after the description text is laid out;
                // scrolling earlier could be clamped to a shorter content height.
                scrollView.post(new Runnable() {
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setVisibility(View.GONE);
            }
          }
        }
      }
      break;

      case DIALOG_GETTING_TRACK_INFO: {
        AudioItem item = trackInfoItem;
        if (item != null) {
          // A live stream is queried only when its uri differs from lastBadHtml; otherwise the
          // dialog opens straight away with empty stream info.
          if (item.type.isLiveStream()) {
            if (isNewBadHtml(item.uri)) {
              trackInfoItem = item;
              Podcast_1610655744_61a518e403$15 callback = new Podcast_1610655744_61a518e403$15(this, item);
              StreamInfoTask streamTask = new StreamInfoTask(callback);
              trackInfoTask = streamTask;
              streamTask.execute(item.uri);
            } else {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          } else {
            trackInfoItem = item;
            Podcast_1610655744_61a518e403$16 callback = new Podcast_1610655744_61a518e403$16(this, item);

            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              trackInfoTask = assetTask;
              try {
                String path = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // Asset paths are resolved under the playlist folder when one is set, for example
                // folder "pod" and uri "a.mp3" give "pod/a.mp3".
                if (folder != null && !"".equals(folder)) {
                  path = folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                assetTask.execute(afd);
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new Podcast_1610655744_61a518e403$17(this, item));
                }
              }
            } else {
              RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
              trackInfoTask = remoteTask;
              remoteTask.execute(item.uri);
            }
          }
        } else {
          // With no item to describe, a runnable is posted to the main thread.
          if (mainHandler != null) {
            mainHandler.post(new Podcast_1610655744_61a518e403$18(this));
          }
        }
      }
      break;
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks the activity as retaining an instance across a configuration change; onPause sets it
    // back to false.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

    if (shareMenuVisible) {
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

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        startRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Goes through the superclass variant that takes the inflater and a true flag.
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // The banner is loaded again in the same container when the delayed ad callback fires.
    LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, container);
  }

  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    playerService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    int id = item.getItemId();
    if (id == R.id.preferences) {
      Intent intent = new Intent(this, PodcastPreferences.class);
      startActivity(intent);
    } else if (id == R.id.refresh) {
      saveScrollPosition();
      expandPlaylist();

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast", "Refresh", "Podcast_1610655744_61a518e403");
    } else if (id == R.id.goto_current_track) {
      if (playlist != null && playerService != null) {
        boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        if (samePlaylist && currentIndex != -1) {
          Intent intent = new Intent(this, Podcast_1610655744_61a518e403_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentIndex);
          Podcast_1610655744_61a518e403_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.stop) {
      if (playerService != null) {
        Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
        startService(intent);
      }
    } else if (id == R.id.shuffle_mode_on) {
      Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
      if (playlist != null) playlist.shuffleMode = mode;
      // Shuffle items update the playlist but report unhandled, so the superclass also receives
      // the selection.
      handled = false;
    } else if (id == R.id.shuffle_mode_off) {
      Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
      if (playlist != null) playlist.shuffleMode = mode;
      handled = false;
    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        handled = false;
      }
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        handled = false;
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        handled = false;
      }
    } else if (id == R.id.share) {
      String message = "";

      // With a track loaded, the message uses the player's now-playing text, skipped if it equals
      // the no_track placeholder, followed by the current item's uri. Otherwise the playlist's
      // current item is described.
      if (playerService != null && playerService.hasTrack()) {
        String trackTitle = playerService.getNowPlayingText();
        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
          message = getString(R.string.listening_to, trackTitle);
        }

        AudioItem currentItem = playerService.getCurrentItem();
        if (currentItem != null) {
          if (message.length() > 0) {
            message += " ";
          }
          message += currentItem.uri;
        }
      } else {
        if (playlist != null && playlist.getCurrentIndex() != -1) {
          message = describeTrack(playlist.getCurrentItem());
        }
      }

      if (message.length() == 0) {
        message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, message);
      startActivity(intent);
    } else {
      handled = false;
    }

    // Anything not handled here is passed on to the superclass.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The goto item is visible only when the player holds this playlist and it has a current
    // index.
    MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
    if (gotoItem != null) {
      boolean visible = false;
      if (playlist != null && playerService != null) {
        boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        if (samePlaylist && currentIndex != -1) {
          visible = true;
        }
      }
      gotoItem.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onPause() {
    super.onPause();
    saveScrollPosition();
    retainingInstance = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdLoader.reset();

      PlaylistStatus status = Podcast_1610655744_61a518e403_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAgeMills = 24 * 60 * 60  * 1000;
        loadPlaylist(maxAgeMills);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onToolbarSwatchReady(int coloredWhiteForeground, int coloredWhiteBackground) {
    // -1 means no swatch color was found, so the previous toolbar color is kept.
    if (coloredWhiteForeground != -1) {
      toolbarColor = coloredWhiteForeground;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
    }
    outState.putString(BAD_HTML_7, lastBadHtml);

    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayMode(this);
    if ((!serviceBound) && (!serviceStarting)) {
      serviceStarting = true;
      Intent bindIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);
      bindIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
      bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBinding) {
      cacheBinding = true;

      Intent startIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      // The cache service is started before binding, so, as a started service, it keeps running
      // after onStop unbinds it.
      startService(startIntent);

      Intent bindIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      // BIND_IMPORTANT is added so the platform treats the cache service as important to this
      // client.
      bindService(bindIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheBound && cacheService != null) {
      // Cache service is already bound; reselect this activity's cache files.
      cacheService.selectFile("audio_cache.dat");
      cacheService.loadCache("Podcast_1610655744_61a518e403_cache.dat");
    }

    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        broadcastManager.registerReceiver(cacheReceiver, filter);
      }
    }

    if (playerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playerReceiver = new AudioServiceReceiver();
      if (playerReceiver != null) {
        broadcastManager.registerReceiver(playerReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev5592.app509392.Podcast_1610655744_61a518e403.PlaylistManager.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Podcast_1610655744_61a518e403_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      // The adapter loses its cache source before the cache service is unbound, so rows do not
      // query it afterwards.
      adapter.setCacheSource(null);
    }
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

    titleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  @Override
  protected void setContentView() {
    // Every instance of this activity uses the shared audio_main layout.
    setContentView(R.layout.audio_main);
  }

  /**
   * Bundle keys shared by onSaveInstanceState and onCreate; a key changed in one place must be
   * changed in both.
   */
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String BAD_HTML_7 = "LastBad7Html";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATUS_TEXT = "StatusText";

  /**
   * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Context menu group ids, distinct from one another and from groups 1 to 3 used for the ringtone
   * actions.
   */
  private static final int GROUP_PLAY = 15;
  private static final int GROUP_SHARE = 4;
  private static final int GROUP_DOWNLOAD = 12;
  private static final int GROUP_CANCEL_DOWNLOAD = 13;
  private static final int GROUP_DELETE = 19;
  private static final int GROUP_TRACK_INFO = 6;

  private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int GROUP_STOP = 17;
  private static final int GROUP_STREAM = 14;
  private static final int GROUP_PAUSE = 16;
  private static final int GROUP_REWIND = 18;

  /**
   * Preferences file holding the repeat mode written by setRepeatMode under PREF_KEY_REPEAT_MODE.
   */
  private static final String PREFS_NAME = "com.mivorio.dev5592.app509392.SoundBoardActivity";
  private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

  /**
   * Content view of the track info dialog, created in onCreateDialog and read by onPrepareDialog
   * and onSaveInstanceState.
   */
  private View trackInfoView;
  private TextView titleView;

  /**
   * Text and scroll offset for the info dialog, filled by fillTrackInfo or restored in onCreate,
   * and saved in onSaveInstanceState.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; a non-null value after recreation means a fetch was in
   * progress.
   */
  AudioItem trackInfoItem;

  /**
   * The running fetch; cancelled by the progress dialog's cancel listener and by onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with the item uri by isNewBadHtml to skip repeated stream queries; volatile so a
   * value written on one thread is seen by the main thread.
   */
  volatile String lastBadHtml;
  /**
   * At most one sync task is referenced; each new start cancels the previous one.
   */
  private CacheSyncTask cacheSyncTask;
  private CacheSource pendingCacheFilter;
  /**
   * Chooses between loading through the playlist manager and building the playlist directly, and
   * decides whether onRestart reloads it.
   */
  private boolean playlistExpandable;

  private boolean retainingInstance;
  /**
   * Intent extra key naming the track to play once the playlist is ready.
   */
  private static final String AutoPlayTrack = "AutoPlayTrack";
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  boolean showingTrackInfo;
}
