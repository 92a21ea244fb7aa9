/*
 * Shows a podcast episode list in a RecyclerView and controls playback through a bound
 * AudioService, with downloads and saved positions handled by a bound AudioCacheService. The
 * playlist is either built directly from resource arrays or, when it is expandable, loaded or
 * expanded by the PlaylistManager service, which answers with local broadcasts;
 * PlaylistManagerReceiver installs the result, syncs it with the audio service and refreshes the
 * adapter. onStart binds both services and registers four local receivers, and onStop saves,
 * unbinds and unregisters them. Row context menus and toolbar items become service intents or
 * cache calls, and track info moves from a progress dialog (id 3) filled by async tasks to an info
 * dialog (id 2). CacheSyncTask reconciles cache entries with storage and with the playback state
 * off the UI thread.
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

public class Podcast15753 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so it is shared by every instance of the screen; when false, onCreateItemContextMenu
     * leaves out the "download and play" and "download" entries (groups 11 and 12).
     */
    private static boolean showDownloadOptions = true;

    /**
     * Shared helper that isParentReachable asks, with the key "material", whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayMode; the intents this
     * screen builds pass player type 2 directly rather than reading this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Bound becomes true in audioCacheConnection.onServiceConnected; Binding is set before
     * bindService so a second onStart does not bind again while the connection is still pending.
     * onStop resets both.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * Null until the cache connection delivers the service and again after onStop unbinds it;
     * several context menu actions fall back to starting AudioCacheService with an intent while it
     * is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and nulls the field, so registrations never pile up.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The playlist shown in the list. It is replaced by the playlist manager broadcasts, by
     * resource arrays in onCreate, or by the service's own instance when the service already holds
     * the same playlist.
     */
    private Playlist playlist;
    private CacheSource cacheSource;
    /**
     * Same pair of bound and binding flags as for the cache service, guarding the bind in onStart
     * and cleared in onStop.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean configChanging;
    private TextView currentTimeView;
    /**
     * True when the playlist is built by the playlist manager rather than directly from resource
     * arrays; it decides whether onStop saves and onRestart reloads, and it is kept in the saved
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * With these three flags false, context menu groups 1 to 3 (ringtone, notification sound and
     * alarm) do nothing; shareEnabled adds and allows the share entry, and shareVisible keeps the
     * toolbar share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * True while the track info dialog (id 2) is shown; its OK button and cancel listener clear
     * it, and it is saved so a recreated screen loads the playlist without the one-day cache and
     * shows the info again.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track info text; onSaveInstanceState reads it from the live dialog, and
     * onPrepareDialog scrolls back to it. A fresh lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts rendered by onPrepareDialog for dialog 2. They are filled by setShoutcastTrackInfo for
     * live streams or by the metadata listener for files, and are saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; non-null means a lookup is in progress. It is saved as
     * a parcelable so onCreate treats the lookup as still pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so that cancelling the progress dialog or destroying the screen can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Looked up lazily by setStatusText; playTrack and onStop null it so the next update finds the
     * view again.
     */
    private TextView trackTitleView;
    /**
     * Last status or error text, saved and shown again after recreation.
     */
    private String statusText;

    /**
     * Found lazily on the first POSITION_CHANGED broadcast and dropped in onStop.
     */
    private SeekBar seekBar;
    /**
     * Only set when refreshNeeded is true; start and stop of the refresh animation expand and
     * collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * One Toast is reused for repeat mode messages, so quick repeated taps replace its text
     * instead of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * When true and no explicit autoPlayTrack is set, track 0 is played once both the playlist and
     * the service are ready; onCreate clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Records that a refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu starts it once the item is created.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept; set for expandable playlists and saved in the
     * instance state.
     */
    private boolean refreshNeeded;
    private int toolbarSwatch;
    private int seekMask = -536870913;
    private int playMask = -536870913;
    /**
     * Flipped on each blinkTask tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Both are set in onCreate and stay non-null afterwards; the layout manager is used to save
     * and restore the first visible row.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Created with the instance on the UI thread, so Runnables posted to it run on the main
     * thread; async lookup callbacks use it to touch dialogs and fields.
     */
    private final Handler uiHandler = new Handler();

    /**
     * URI of the last live stream whose Shoutcast lookup returned nothing. It is written from the
     * lookup callback, hence volatile, and read by isNewHtml so that stream is not queried again.
     */
    volatile String lastBadHtml;

    /**
     * -1 means not looked up yet; onCreate resolves it once and the share fallback uses it.
     */
    int appNameId = -1;
    /**
     * Ringtone type code (1 to 3) and track index held across permission prompts and the
     * write-settings screen; -1 means nothing is pending, and every outcome resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track to start automatically, read from the "AutoPlayTrack" extra only on a fresh launch.
     * Whichever runs first with playlist and service ready, the audio connection or
     * refreshAdapter, consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Wraps createPlayIntent in a service PendingIntent. PendingIntent equality ignores extras, so
     * callers pass a new request code each time to keep one track's intent from reusing another's.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when there is a playlist, the playlist manager's preferences prefix and a non-empty
     * title. It also nests a PendingIntent for the playlist manager's load of the same JSON file,
     * so the intent carries what is needed to load that playlist again.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent result = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);
        result.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
        result.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            result.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
        }
        result.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", Podcast15753_PlaylistManager.getPrefsPrefix());

        if (trackTitle != null && !trackTitle.isEmpty()) {
            result.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", trackTitle);
        }

        Intent loadIntent = Podcast15753_PlaylistManager.createLoadIntent(context, "Podcast15753_playlist.json");
        // Each call takes a fresh request code so this load PendingIntent is not merged with one
        // made earlier.
        PendingIntent load = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        result.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", load);
        return result;
    }

    /**
     * Builds share text: the title followed by album, artist and date in parentheses where
     * present, then the URI, all wrapped in the listening_to string. For example title "Ep 1", no
     * album, artist "Ann" and a date gives "Ep 1 (Ann, <short date>) <uri>". Without a title only
     * the URI is used, and with neither an empty string is wrapped.
     */
    private String buildNowPlayingText(AudioItem foundItem) {
        String result = "";
        if (foundItem != null) {
            String trackTitle = foundItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String album = foundItem.album;
                String artist = foundItem.artist;
                String year = foundItem.date;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";

                    if (hasAlbum) {
                        trackTitle += album;

                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            // The date string goes through DateParser and the result is used
                            // without a null check before being formatted as an abbreviated date.
                            Date d = DateParser.parse(year);
                            trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;

                        if (hasYear) {
                            Date d = DateParser.parse(year);
                            trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date d = DateParser.parse(year);
                        trackTitle += DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackTitle += ")";
                }
                // The title is non-empty on this branch, so a space always separates it from the
                // URI.
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += foundItem.uri;
                result = trackTitle;
            } else {
                String trackUri = foundItem.uri;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    result = foundItem.uri;
                }
            }
        }
        // The result is always passed through the listening_to format, even when it is empty.
        result = getString(R.string.listening_to, result);
        return result;
    }

    // requestCode: 1 = ringtone, 2 = notification, 3 = alarm
    private void setRingtoneOrRequest(int requestCode, int trackIndex) {
        // The pending values are stored before the permission check so that the rationale dialog
        // and onRequestPermissionsResult know which sound type and track to apply. The request
        // code doubles as the permission request code, which is why onRequestPermissionsResult
        // switches on 1 to 3.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, OK requests the permission with the stored type as request
            // code, while Cancel or dismissing clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast15753.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale is needed, so the request goes out directly with the same code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already held: apply at once and clear the pending pair. Codes
            // outside 1 to 3 do nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, accepting it only if it is
     * younger than maxAgeMillis. The answer comes back as PLAYLIST_LOADED, which installs it, or
     * PLAYLIST_NOT_LOADED, which falls back to startPlaylistExpand. onCreate and onRestart pass
     * one day, and onCreate passes 0 when track info is being shown.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.action.LOAD", null, this, Podcast15753_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15753_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called by the stream lookup callback, and directly for streams already known to have no
     * info. It clears the in-progress markers at once and posts the dialog work to the UI thread:
     * close the progress dialog, fill the fields, reset the scroll and show the info dialog.
     */
    void showTrackInfo(final AudioItem forItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setShoutcastTrackInfo(forItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(forItem.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields for a live stream. The value from ShoutcastInfo.empty() is compared by
     * identity and treated like null. With info, the song title is appended after a blank line,
     * e.g. "Radio X" plus "Song" gives "Radio X\n\nSong", and a status block lists online state,
     * listeners, peak, maximum and bitrate. Artist, album and year are blanked so onPrepareDialog
     * hides those sections.
     */
    private void setShoutcastTrackInfo(AudioItem forItem, ShoutcastInfo info) {
        String shoutcastInfoText;
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String separator = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = forItem.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = forItem.title;
            }

            // A non-zero status counts as online.
            shoutcastInfoText = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            shoutcastInfoText += separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcastInfoText += separator + getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcastInfoText += separator + getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcastInfoText += separator + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = forItem.title;
            shoutcastInfoText = "";
        }
        trackInfoShoutcast = shoutcastInfoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = forItem.description;
    }

    /**
     * Applies the repeat mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE in a private preferences file with a synchronous commit. A toast appears only
     * for non-empty text: the options menu passes null and stays silent, while the repeat
     * indicator passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Analytics title comes from the localized activity title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        int resId = R.string.Podcast15753_activity_title;
        return getString(resId);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "podcast_event".
     */
    private static String buildAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * True for a non-null URI other than the one recorded in lastBadHtml. Only the most recent
     * stream without Shoutcast info is remembered: if stream A fails and then stream B fails, A is
     * queried again.
     */
    private boolean isNewHtml(String html) {
        boolean result = (html != null) && !html.equals(lastBadHtml);
        return result;
    }

    /**
     * The same click listener serves both buttons, so callers tell OK and Cancel apart by the
     * which argument; the cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Stores the text so onSaveInstanceState can keep it, then writes it to the title view,
     * looking the view up again if it was cleared.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Explains why the app needs to change system settings, and on OK opens the system
     * write-settings screen for this package with request code 50. onActivityResult then continues
     * with setRingtoneOrRequest if access was granted. Cancel or dismissing clears the pending
     * pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent redirectIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                redirectIntent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                                startActivityForResult(redirectIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Makes trackIndex current and, when the adapter has that row and the service is bound, hands
     * the service this playlist and sends PLAY for the index. The playlist index is updated even
     * when the service is missing. If the service was not bound, it is bound with the same intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem foundItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            foundItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if ((foundItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A saved position from the cache is sent as SEEK_TO so playback resumes; negative
                // values are not sent.
                int newPosition = audioCacheService.getProgress(foundItem.uri);
                if (newPosition >= 0) {
                    serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", newPosition);
                }
            }
            startService(serviceIntent);
            // Clearing the cached view makes the next status update look up the title view again.
            trackTitleView = null;

            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Negative positions are ignored. Otherwise it opens the episode screen for the row with
     * CLEAR_TOP, first storing this playlist as the manager's current playlist, and the launch
     * goes through the interstitial ad loader.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast15753_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast15753_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for a ringtone only, that the device has phone service. Each
     * failure shows a long toast. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type, and reports back with RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem foundItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    foundItem = playlist.getItem(trackIndex);
                }
                if (foundItem != null) {
                    if (foundItem.type.isLiveStream()) {
                        String errorText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed without phone service; only the
                    // ringtone type needs it.
                    if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        String errorText = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", foundItem);
                    intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    String errorText = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                }
            } else {
                String errorText = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Localized name for the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Publishes an empty manual playlist with the fixed id, the current shuffle mode and repeat
     * OFF as the manager's current playlist, then asks the manager to expand it from the four
     * track resource arrays and save it to the JSON file. PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING stops the animation started here.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast15753_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.id = "Podcast15753/podcast_playlist_26";
        playlistBuilder.type = Playlist.PlaylistType.MANUAL;
        playlistBuilder.shuffleMode = getPlayMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15753_Episode";
        Playlist currentPlaylist = playlistBuilder.build();
        Podcast15753_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15753_track_files);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15753_track_titles);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15753_track_descriptions);

        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15753_track_types);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15753_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, otherwise gives the existing one the new playlist
     * and, if bound, the cache service, then scrolls back to the saved row. Auto-play then starts
     * only when the service is stopped, or paused on a different playlist, so a track already
     * playing is not interrupted. Either way the request is consumed. For example, autoPlayTrack 3
     * with the service paused on this playlist plays nothing and resets autoPlayTrack to -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast15753));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Shuffle mode comes from the playlist, then from the service, then defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode result = null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Scrolls to the row saved under listIndex, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's state and current index. Called from onPause and before a manual refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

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
     * True only when the service is bound and holds the same playlist as this screen; it gates
     * previous and next and the audio broadcasts.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * From API 23 changing system sound settings needs the separate write-settings grant; earlier
     * versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean setProgressPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            setProgressPending = false;
        }
        progressPending = setProgressPending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Stores the playlist as the manager's current playlist before sending SAVE, so the manager
     * writes this instance to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.action.SAVE", null, this, Podcast15753_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15753_playlist.json");
        Podcast15753_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service, carrying over the service's position when the service
     * holds the same playlist in another instance. The index is the service playlist's current
     * index if that row is the service's current item, otherwise the new playlist is searched by
     * item and then by URI. For example, index -1 with the current URI at row 7 selects row 7.
     * When the service plays a different playlist, the method returns without handing it over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index counts only if the item at it is still the item the
                    // service reports as current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the rows show what the service is actually
                // doing.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The previous task is cancelled with interrupt; the loops in doInBackground also stop at the
     * next isCancelled check.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Looks the view up lazily and keeps it for later updates.
     */
    private void setCurrentTimeText(String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    /**
     * Fixed flags; the true value of isCacheEnabled is what the audio connection passes to
     * setActive.
     */
    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextShown() {
        return false;
    }

    private static boolean isPlaylistLoadLogged() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    /**
     * menuInfo is the row index, and every entry uses it as its item id, so onContextItemSelected
     * gets the track from getItemId and the action from the group id. A remote item that is not a
     * local file and not stored gets download and stream entries chosen by cache state; any other
     * item gets play, pause and stop chosen by the playlist state. Rewind appears when there is a
     * position to go back from. Share and track info come last.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int menuInfo) {
        if ((playlist != null) && playlist.isValidIndex(menuInfo)) {
            AudioItem selectedItem = playlist.getItem(menuInfo);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.isLocalFile() && !audioCacheService.isStored(selectedItem.uri)) {
                    if (showDownloadOptions) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(selectedItem.uri);
                        // Downloading is offered unless the file is queued, downloading,
                        // downloaded or playing; "download and play" is also hidden while the file
                        // is streaming.
                        boolean canDownload = (cacheState != CacheItem.CacheState.QUEUED) && (cacheState != CacheItem.CacheState.DOWNLOADING)
                                && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING);
                        if (canDownload) {
                            if (audioCacheService.getStatus(selectedItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, menuInfo, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, menuInfo, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(selectedItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, menuInfo, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = audioCacheService.getStatus(selectedItem.uri);
                    // Streaming is offered unless the file is streaming, downloading, downloaded
                    // or playing, so a queued item can still be streamed.
                    if ((streamState != CacheItem.CacheState.STREAMING) && (streamState != CacheItem.CacheState.DOWNLOADING)
                            && (streamState != CacheItem.CacheState.DOWNLOADED) && (streamState != CacheItem.CacheState.PLAYING)) {
                        menu.add(14, menuInfo, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // isPlaying means this row is the current row of the playlist the service
                    // holds, not that sound is playing; audioService is non-null whenever it is
                    // true.
                    boolean isSamePlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlaying = isSamePlaylist && playlist.isCurrentIndex(menuInfo);
                    if (isPlaying && audioService.isPlaying()) {
                        menu.add(16, menuInfo, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, menuInfo, Menu.NONE, R.string.audio_context_menu_stop);

                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, menuInfo, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(18, menuInfo, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isSamePlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlaying = isSamePlaylist && playlist.isCurrentIndex(menuInfo);
                    AudioService.PlaybackState playbackState = playlist.state;
                    // Play is offered unless this row is current and its state is Playing.
                    if (!isPlaying || (playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(15, menuInfo, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isPlaying) {
                        if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, menuInfo, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, menuInfo, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, menuInfo, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(18, menuInfo, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for files already stored in the cache.
                    if ((selectedItem != null) && audioCacheService.isStored(selectedItem.uri)) {
                        menu.add(19, menuInfo, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, menuInfo, Menu.NONE, R.string.audio_context_menu_share);
            }
            menu.add(6, menuInfo, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * A -1 item id goes straight to the base class. Every known group returns true even when its
     * action does nothing, and unknown groups are passed to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm need the write-settings grant first, and then
                // the storage permission through setRingtoneOrRequest; with their flags false
                // these groups do nothing.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequest(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequest(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequest(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                // Shares the row's now-playing text as plain text, falling back to a line naming
                // the app if the text is empty; missing playlists or items show an error toast
                // instead.
                case 4:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem foundItem = playlist.getItem(itemId);
                            if (foundItem != null) {
                                String shareText = buildNowPlayingText(foundItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                String errorText = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String errorText = getString(R.string.error_no_playlist);
                            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3
                // starts the lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem foundItem = playlist.getItem(itemId);
                        if (foundItem != null) {
                            trackInfoItem = foundItem;
                            showDialog(3);
                        }
                    }
                }
                break;

                // Only remote, non-live items. A fresh request code makes a play PendingIntent,
                // which the cache service receives as the autoplay callback. If the cache service
                // is not bound, an explicit DOWNLOAD intent with AUTOPLAY extras starts it;
                // otherwise the bound service downloads directly.
                case 11: {
                    if (playlist != null) {
                        AudioItem foundItem = playlist.getItem(itemId);
                        if ((foundItem != null) && foundItem.isRemote() && !foundItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId, foundItem.title, requestCode);
                            if (playIntent != null) {
                                if (audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", foundItem.uri);
                                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(foundItem.uri, false, true, playIntent);
                                }
                                buildAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast15753");
                            } else {
                                String errorText = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Same two paths as above but without autoplay; live streams are skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem foundItem = playlist.getItem(itemId);
                        if ((foundItem != null) && foundItem.isRemote()) {
                            if (!foundItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", foundItem.uri);
                                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.startDownload(foundItem.uri, false);
                                }
                            }
                        }
                    }
                }
                break;

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem foundItem = playlist.getItem(itemId);
                        if (foundItem != null) {
                            audioCacheService.cancelDownload(foundItem.uri);
                        }
                    }
                }
                break;

                // Stream and play share one path; playTrack resumes from any saved position.
                case 14:
                case 15: {
                    playTrack(itemId);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast15753");
                }
                break;

                // Sends PAUSE only if this row is the current row of the playlist the service
                // holds.
                case 16: {
                    boolean shouldPause = false;
                    if ((audioService != null) && (playlist != null)) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist) {
                            boolean isPlaying = playlist.isCurrentIndex(itemId);
                            if (isPlaying) {
                                shouldPause = true;
                            }
                        }
                    }

                    if (shouldPause) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                // Sends STOP under the same condition as pause.
                case 17: {
                    boolean shouldStop = false;
                    if ((audioService != null) && (playlist != null)) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist) {
                            boolean isPlaying = playlist.isCurrentIndex(itemId);
                            if (isPlaying) {
                                shouldStop = true;
                            }
                        }
                    }

                    if (shouldStop) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                // For the current row of the service's playlist, it seeks to 0 and clears the
                // saved position; for any other row only the saved position is cleared. Both need
                // a bound audio service, and the list is redrawn so progress markers update.
                case 18: {
                    boolean shouldRewind = false;

                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaying = false;
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist) {
                            isPlaying = playlist.isCurrentIndex(itemId);
                        }
                        if (isSamePlaylist && isPlaying) {
                            shouldRewind = true;
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String fromUri = playlist.getUri(itemId);
                                audioCacheService.setProgress(fromUri, 0);
                            }
                        } else if (audioCacheService != null) {
                            shouldRewind = true;
                            String fromUri = playlist.getUri(itemId);
                            audioCacheService.setProgress(fromUri, 0);
                        }

                        if (shouldRewind) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Removes the stored file, through the bound service or a DELETE intent when the
                // service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem foundItem = playlist.getItem(itemId);
                        if (foundItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", foundItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteFile(foundItem.uri);
                            }
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Runs on every showDialog call, including when the managed dialog is reused. For dialog 2 it
     * copies the trackInfo fields into the views; each optional section (artist, album, year,
     * Shoutcast, description) shows its heading, divider and text only when its text is non-empty,
     * and otherwise hides all three with GONE. For dialog 3 it starts the lookup for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows a placeholder string.
                        String newTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(newTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is 0 for a fresh lookup or the saved offset after
                            // recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // A local copy keeps the item stable inside the callbacks even after the field is
            // cleared.
            case 3: {
                final AudioItem getInfoItem = trackInfoItem;
                if (getInfoItem != null) {
                    // Live streams get a Shoutcast status lookup unless this URI last returned
                    // nothing; in that case the dialog shows at once with empty info.
                    if (getInfoItem.type.isLiveStream()) {
                        if (isNewHtml(getInfoItem.uri)) {
                            trackInfoItem = getInfoItem;
                            StreamInfoTask.DownloadCallback shoutcastListener = new StreamInfoTask.DownloadCallback() {
                                @Override
                                public void onDownloaded(ShoutcastInfo info) {
                                    // Remember streams without Shoutcast info so they are not queried again
                                    if (info == null) {
                                        lastBadHtml = getInfoItem.uri;
                                    } else {
                                        lastBadHtml = null;
                                    }
                                    showTrackInfo(getInfoItem, info);
                                }
                            };
                            StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{getInfoItem.uri});
                        } else {
                            showTrackInfo(getInfoItem, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = getInfoItem;
                        // The callback copies the four fields with null checks, clears the
                        // in-progress markers at once and posts the dialog work to the UI thread.
                        // A missing title falls back to the item's title, and the Shoutcast text
                        // is blanked so that section stays hidden.
                        TrackInfoListener metadataListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) { final String title = trackInfo != null ? trackInfo.title : null, artist = trackInfo != null ? trackInfo.artist : null, album = trackInfo != null ? trackInfo.album : null, year = trackInfo != null ? trackInfo.year : null;
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = (title != null) && (title.length() > 0) ? title : getInfoItem.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = getInfoItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened from the playlist folder when it is set, e.g. folder
                        // "audio" and URI "ep1.mp3" give "audio/ep1.mp3". If openFd throws, the
                        // markers are cleared and the progress dialog is closed.
                        if (getInfoItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = getInfoItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is read remotely by URI.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{getInfoItem.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * The item is saved only while a lookup runs, and the scroll offset is read from the live
     * dialog only while it is shown. These keys are read back in onCreate rather than
     * onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        if (trackInfoItem != null) {
            out.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", progressPending);
        out.putBoolean("NeedRefreshAction", refreshNeeded);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle in) {
        super.onRestoreInstanceState(in);
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, then obtains the playlist. If the
     * manager is idle, an expandable playlist is loaded from the JSON file, and otherwise one is
     * built directly from the resource arrays and shown. If the manager is busy, no new request is
     * made and only the expandable flag and animation are set. Services bind later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast15753_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup saved in progress counts as pending track info even when the dialog was not
            // showing.
            if (trackInfoItem != null) {
                trackInfoPending = true;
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
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreation after rotation does
        // not start it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        if (!Podcast15753_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15753_track_types, R.array.Podcast15753_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload immediately when track info is being shown, otherwise accept a day-old playlist
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Podcast15753/podcast_playlist_26";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Podcast15753_track_files,
                        R.array.Podcast15753_track_titles,
                        R.array.Podcast15753_track_descriptions,
                        R.array.Podcast15753_track_types);
                resourceBuilder.type = Playlist.PlaylistType.MANUAL;
                resourceBuilder.shuffleMode = getPlayMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15753_Episode";
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start: after recreation these flags were already restored from
                // the bundle.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15753_track_types, R.array.Podcast15753_track_files);
            }
            if (Podcast15753_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Dialog 2 inflates trackInfoView and keeps it in a field so onPrepareDialog and
     * onSaveInstanceState can reach its views; OK or cancel clears showingTrackInfo. Dialog 3 is
     * an indeterminate progress dialog whose cancel stops the running lookup and removes the
     * dialog, but only when a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case 3:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                result = trackInfoDialog;
                String message = getString(R.string.getting_track_info);
                trackInfoDialog.setMessage(message);
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Saves the list position on every pause so onCreate and refreshAdapter can scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configChanging = false;
    }

    /**
     * -1 means no colour was found and keeps the previous swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int index) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the screen is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService with a START intent, binding only, without startService. The cache
     * service is both started and bound with BIND_IMPORTANT, or, if it is still bound, told to
     * select and load its cache files again. Then the four local receivers are registered unless
     * they already exist.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && (audioCacheService != null)) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast15753_cache.dat");
        }
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheBroadcastFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            audioCacheBroadcastFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheBroadcastFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheBroadcastFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            audioCacheBroadcastFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            audioCacheBroadcastFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            audioCacheBroadcastFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            audioCacheBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheBroadcastFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioBroadcastFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            audioBroadcastFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioBroadcastFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            audioBroadcastFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            audioBroadcastFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            audioBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioBroadcastFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync and unbinds the audio service. The adapter's cache source is cleared before the cache
     * service is asked to save and is unbound, so the adapter keeps no reference to it. Receivers
     * are unregistered, cached views dropped and the refresh animation stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast15753_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }

        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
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
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only for expandable playlists: the ad loader is reset and the manager's last status decides
     * the next step. EXPANDED expands again, SAVED loads the file if it is under a day old, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast15753_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Loads the banner again when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * "Go to current track" is shown only when the service holds this playlist and a track is
     * current.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem goToCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (goToCurrentTrackMenuItem != null) {
            boolean shouldEnable = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isSamePlaylist && (currentIndex != -1)) {
                    shouldEnable = true;
                }
            }
            goToCurrentTrackMenuItem.setVisible(shouldEnable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is forced into the toolbar with an icon, or removed when shareVisible is false.
     * Refresh is kept only when refreshNeeded is true, and the item is captured so a refresh
     * animation requested earlier can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cases that build an intent launch it after the switch and report the item handled. Shuffle
     * items only change the playlist and leave result false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent = null;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                result = true;
                // Opens the episode screen for the service's current track, publishing this
                // playlist first; otherwise a toast says there is no current track.
                boolean isSamePlaylist = (playlist != null) && (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : -1;
                if (isSamePlaylist && (currentIndex != -1)) {
                    intent = new Intent(this, Podcast15753_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast15753_PlaylistManager.setCurrentPlaylist(playlist);
                } else {
                    int errorResId = R.string.no_current_track;
                    String errorText = getString(errorResId);
                    Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                break;

            // The list position is saved first so the screen can scroll back to it after the
            // playlist is replaced.
            case R.id.refresh: {
                result = true;
                saveListState();
                startPlaylistExpand();
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast15753");
            }
            break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            // Uses the service's now-playing text unless it equals the no_track string, followed
            // by the track URI. Without a service track it uses the playlist's current item, and
            // an empty result falls back to a line naming the app.
            case R.id.share: {
                result = true;
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String currentTrackText = audioService.getNowPlayingText();
                    if ((currentTrackText != null) && (currentTrackText.length() > 0)) {
                        String notPlayingText = getString(R.string.no_track);
                        if (!currentTrackText.equals(notPlayingText)) {
                            shareText = getString(R.string.listening_to, currentTrackText);
                        }
                    }
                    AudioItem nowPlayingTrack = audioService.getCurrentItem();
                    if (nowPlayingTrack != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowPlayingTrack.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    shareText = buildNowPlayingText(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            break;

            default:
                break;
        }

        if (intent != null) {
            startActivity(intent);
            result = true;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Routes the player buttons: play, pause and stop go to the service as intents. Previous and
     * next go to the service only when it is playing this playlist; otherwise they move the local
     * selection and redraw the list, and without a playlist they show an error toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play sends the playlist's current index, or 0 when there is no playlist.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast15753");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String errorText = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String errorText = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // When the current mode is SEQUENTIAL the new mode is SHUFFLE, otherwise
                // SEQUENTIAL; only the playlist is changed, not the service.
                boolean isShuffleOn = getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL;
                String message; Playlist.ShuffleMode newMode;
                if (isShuffleOn) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = newMode;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            else if (id == R.id.indicator_repeat) {
                // A missing repeat mode counts as OFF; each tap cycles OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode currentRepeatMode = (playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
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
     * Code 50 returns from the write-settings screen. If access is now allowed and a request is
     * pending, the flow continues to the storage permission step; otherwise the pending pair is
     * cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneOrRequest(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 match the ringtone type codes, so a grant applies the stored track as
     * that sound. A denial does nothing, and the pending pair is cleared after every result,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Cancels any running lookup and drops the service reference before the base class destroys
     * the screen.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's current playlist with the stored repeat mode
     * and this screen's shuffle mode, sync it into the service, refresh the list and redraw the
     * menu. LOADED also saves it. EXPANDED stops the refresh animation even when no playlist came
     * back. NOT_LOADED falls back to expanding, and ERROR stops the animation only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the previous playlist; a service with no playlist also gets the new one.
                boolean savePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                // Read before replacement, so shuffle is carried over from the previous playlist,
                // or from the service, or defaults to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                Playlist loadedPlaylist = Podcast15753_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat comes from the stored REPEAT_MODE and shuffle from this screen, not
                    // from the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (savePlaying) {
                        audioService.setPlaylist(Podcast15753.this.playlist);
                        audioService.playerType = 2;
                    }
                    isPlaylistLoadLogged();
                    isDebugEnabled();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean savePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                Playlist loadedPlaylist = Podcast15753_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (savePlaying) {
                        audioService.setPlaylist(Podcast15753.this.playlist);
                        audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev5592.app509392.Podcast15753.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is turned into an enum with valueOf, which throws for a name
                // that PlaylistStatus does not define.
                String status = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * State changes redraw the rows; position updates set the seek bar's maximum to the service
     * duration and its progress to the sent position, and update the time text; errors become the
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore updates from a service that is playing a different playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int serviceType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                // Looked up lazily on the first position update, since onStop clears it.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    isDebugEnabled();
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextShown();
            } else if (!"com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the rows. DELETED shows a toast only when the URI belongs to this
     * playlist. LOADED for either cache file starts a sync and redraws. ERROR toasts a non-empty
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((playlist != null) && (playlist.indexOfUri(fromUri) != -1)) {
                        Toast.makeText(Podcast15753.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast15753_cache.dat")) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (!"com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");

                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast15753.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Off the UI thread, it brings each track's cache entry in line with the files on storage and,
     * when the service is bound, with playback. It returns whether any entry changed so
     * onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean shouldRefresh = false;
            // The service references are copied once, because onStop may null the fields on the UI
            // thread while the loop runs.
            final AudioCacheService audioCacheService = Podcast15753.this.audioCacheService;
            final AudioService audioService = Podcast15753.this.audioService;

            if ((playlist != null) && (audioCacheService != null)) {
                // When storage is not available, exists stays false, so persistent entries lose
                // persistence and downloaded entries fall back to NONE.
                boolean shouldDelete = StorageUtils.isStorageAvailable();
                boolean shouldDownload = StorageUtils.isAutoDownloadEnabled();
                AudioItem currentItem;

                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead; isSameTrack only matters together with isSamePlaylist below.
                    currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = playlist.size();
                    for (int i = 0; ((i < numTracks) && !isCancelled()); ++i) {
                        AudioItem foundItem = playlist.getItem(i);
                        if (foundItem != null) {
                            String fromUri = foundItem.uri;
                            boolean isSameTrack = foundItem.isSameAs(currentItem);

                            // Bring cached entries in line with the files actually on storage
                            if (audioCacheService.isCached(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                // Persistent entries whose file is gone lose persistence;
                                // downloaded entries become persistent if the file exists and
                                // revert to NONE if not.
                                if (cacheItem.persistent) {
                                    boolean exists = false;
                                    if (shouldDelete && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File absoluteFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        exists = absoluteFile.exists();
                                    }
                                    if (!exists) {
                                        audioCacheService.setPersistent(fromUri, false);
                                        shouldRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (shouldDelete && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File absoluteFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        exists = absoluteFile.exists();
                                    }
                                    if (exists) {
                                        audioCacheService.setPersistent(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    shouldRefresh = true;
                                }
                                CacheItem.CacheState savedCacheState = cacheItem.state;
                                // Queued entries are downloaded again when auto-download is on,
                                // but only for remote, non-live items. A PLAYING or STREAMING mark
                                // on a row that is not the service's current track becomes
                                // STOPPED.
                                if (shouldDownload && (savedCacheState == CacheItem.CacheState.QUEUED)) {
                                    if (foundItem.isRemote() && !foundItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(foundItem.uri, false);
                                    }
                                } else if ((savedCacheState == CacheItem.CacheState.PLAYING) || (savedCacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isSamePlaylist || !isSameTrack) {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        shouldRefresh = true;
                                    }
                                }
                            }
                            // Reflect the service's state on the track it is playing
                            if (isSamePlaylist && isSameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    shouldRefresh = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    shouldRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the storage checks run, and continue skips entries
                    // that need no change so shouldRefresh is set only after a real update.
                    int numTracks = playlist.size();
                    for (int i = 0; ((i < numTracks) && !isCancelled()); ++i) {
                        AudioItem foundItem = playlist.getItem(i);
                        if (foundItem != null) {
                            String fromUri = foundItem.uri;

                            // Bring cached entries in line with the files actually on storage
                            if (audioCacheService.isCached(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.persistent) {
                                    boolean exists = false;
                                    if (shouldDelete && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File absoluteFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        exists = absoluteFile.exists();
                                    }
                                    if (!exists) {
                                        audioCacheService.setPersistent(fromUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (shouldDelete && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File absoluteFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        exists = absoluteFile.exists();
                                    }
                                    if (exists) {
                                        audioCacheService.setPersistent(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                shouldRefresh = true;
                            }
                        }
                    }
                }
            }
            return shouldRefresh;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled run or one that changed nothing does not redraw the list.
            if (!isCancelled() && result && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * On connect, if a playlist is loaded: a non-empty service playlist that is the same playlist
     * replaces this screen's instance, keeping the service's index and state; an empty or missing
     * one is replaced by this screen's playlist; a different one is left alone. Then the cache is
     * synced and any auto-play request is played without checking whether something is already
     * playing. If the playlist is not loaded yet, auto-play waits for refreshAdapter.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            isDebugEnabled();

            if ((playlist != null) && (audioService != null)) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if ((playerPlaylist != null) && (playerPlaylist.size() != 0)) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(playerPlaylist);
                    if (isSamePlaylist) {
                        playlist = playerPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                }
                isCacheEnabled();

                startCacheSync();
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference is kept until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * On connect, the cache service selects and loads its two cache files, and the LOADED
     * broadcast then triggers another sync. The audio service is activated if it holds this
     * playlist, the adapter gets the cache as its source, and a sync starts right away.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast15753_cache.dat");
            isCacheEnabled();

            if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter's cache source is cleared so rows stop querying the disconnected
            // service.
            audioCacheBound = false;
            cacheSource = null;
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };

    /**
     * Each tick sets the current-time view to the state held in blinkVisible, then flips that
     * state, so the view alternates between visible and invisible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            final TextView textView = currentTimeView;
            if (textView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                textView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time text; a position of -1 shows "0:00".
     * It posts itself again after one second only while the service is playing, so polling ends
     * when playback stops or when there is no seek bar.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(mProgressUpdater, 1000L);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };
}
