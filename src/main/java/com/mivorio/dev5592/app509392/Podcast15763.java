/*
 * Drives a podcast episode list screen: it shows a playlist in a RecyclerView, controls playback
 * through a bound AudioService and download state through a bound AudioCacheService. The playlist
 * comes from one of two places. onCreate builds it directly from resource arrays, or it asks
 * Podcast15763_PlaylistManager to load or expand it and adopts the result when a PLAYLIST_LOADED
 * or PLAYLIST_EXPANDED local broadcast arrives. onStart binds both services and registers four
 * local-broadcast receivers; onStop saves state, unbinds and unregisters them, so the fields
 * audioService, cacheService, playlist and cacheTask are shared by callbacks that may arrive in
 * any order. Context-menu group ids encode the action and item ids encode the track position, and
 * ringtone, track-info and permission flows carry their state across dialogs in pending fields.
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
import android.content.res.Resources;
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
 * Acts as its own button click handler and as the item-click and context-menu listener that
 * refreshAdapter hands to the PlaylistAdapter, so row taps and long presses come back to
 * onItemClick and onCreateItemContextMenu here.
 */
public class Podcast15763 extends MivorioActivity
        implements android.view.View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialog API: showDialog builds them once through onCreateDialog and
     * refills them through onPrepareDialog each time they are shown; removeDialog discards the
     * cached instance so the next showDialog rebuilds it.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone request that was waiting for that permission.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * These three values serve as the pending ringtone type, as the runtime permission request
     * code matched in onRequestPermissionsResult, and as the context-menu groups 1, 2 and 3
     * decoded in onContextItemSelected; they live in a different id space from the dialog ids
     * above.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Context-menu group ids: onCreateItemContextMenu adds each entry with one of these as its
     * group and the track position as its item id, and onContextItemSelected switches on the group
     * to pick the action.
     */
    private static final int SHARE_MENU = 4;
    private static final int DOWNLOAD_AND_PLAY_CACHE_MENU = 11;
    private static final int DOWNLOAD_CACHE_MENU = 12;
    private static final int CANCEL_DOWNLOAD_CACHE_MENU = 13;
    private static final int STREAM_CACHE_MENU = 14;
    private static final int PLAY_CACHE_MENU = 15;
    private static final int PAUSE_CACHE_MENU = 16;
    private static final int STOP_CACHE_MENU = 17;
    private static final int REWIND_CACHE_MENU = 18;
    private static final int DELETE_CACHE_MENU = 19;

    /**
     * Track whose info is being fetched for the progress dialog; onSaveInstanceState stores it
     * under "GettingTrackInfo" so a recreated activity can start the fetch again and force a fresh
     * playlist load.
     */
    AudioItem pendingItem;
    /**
     * Background info task currently running; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared when its result opens the info dialog.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against a live stream's uri by isNewBadHtml to decide whether to fetch stream info;
     * it is carried across recreation under "LastBad7Html" and is volatile because it may be read
     * off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion through the playlist manager; it selects
     * load-versus-build in onCreate, a reload in onRestart and a save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once both a playlist and the audio service are available;
     * refreshAdapter and the audio connection callback consume and clear it.
     */
    private boolean autoPlayPending;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when a spinner start was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later; it survives recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action belongs in the options menu; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean needsRefresh;
    private MenuItem refreshItem;

    /**
     * True while the track info dialog is open; it makes onPrepareDialog fill the view, makes
     * onSaveInstanceState record the scroll offset, and makes onCreate force a fresh playlist load
     * after recreation.
     */
    boolean showingInfo;

    /**
     * Text and scroll offset shown by the track info dialog; they are filled before showDialog,
     * read in onPrepareDialog and saved in onSaveInstanceState so a rotated dialog shows the same
     * content.
     */
    int infoScrollY;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Obtained from the binder in audioConnection; it is not cleared on disconnect, only in
     * onDestroy, so callers check audioBound or null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained in cacheConnection and set to null in onStop after unbinding; the adapter and
     * CacheSyncTask receive this instance as their cache source.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache entries with the playlist; each trigger cancels the
     * previous task before starting a new one so at most one runs from here.
     */
    private Podcast15763.CacheSyncTask cacheTask;
    /**
     * Current playlist; it may be replaced by the service's own instance in audioConnection so
     * both share playback state, or by a freshly loaded one from PlaylistManagerReceiver.
     */
    private Playlist playlist; // current playlist
    private CacheSource infoLoader;
    private String statusText;
    private View infoView;
    private boolean retainingConfig;
    private int toolbarColor;
    /**
     * -1 marks it as not yet set; onCreate fills it once and share actions pass it to
     * AppUtils.getAppName when building default share text.
     */
    private int accentColor = -1;

    /**
     * Read from PodcastPreferences in onStart; the intents built here send player type 2
     * regardless of this value.
     */
    private PlayerType playerType;
    private Toast toast;
    /**
     * Pending ringtone request: the type (1, 2 or 3) and the track position, with -1 meaning none.
     * They survive the rationale dialog, the system settings screen and the permission prompt, and
     * every cancel or completion path resets both to -1.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * View lookups cached lazily by the receivers and tickers; onStop and playTrack drop some of
     * them so later lookups run again against the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int defaultColor;
    private int defaultSecondaryColor;
    /**
     * Static collaborators set in the static initializer at the end of the class; cacheMenuEnabled
     * gates the download entries in the item context menu.
     */
    private static MivorioActivity.ParentChecker parentChecker;
    private static boolean cacheMenuEnabled;
    /**
     * "Started" means a bind has been requested and "bound" means the connection callback has run;
     * checking both in onStart keeps a second bind from being issued while the first is still
     * pending, and onStop resets both after unbinding.
     */
    private boolean audioBound;
    private boolean audioStarted;
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * Each gates its context-menu action in onContextItemSelected; the ringtone, notification and
     * alarm flags start false and shareEnabled starts true in the constructor.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar as an icon; otherwise the
     * share item is removed from the menu.
     */
    private boolean shareInMenu;
    private boolean blinkOn;
    /**
     * Created in the constructor, so runnables posted to it run on the thread that built the
     * activity; callbacks from background info tasks post through it before touching dialogs.
     */
    private final Handler handler;
    private int displayRotation;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Track position from the launch intent's "AutoPlayTrack" extra, -1 when absent; it takes
     * priority over autoPlayPending and is reset after one attempt.
     */
    private int autoPlayTrack;

    /**
     * Starts with -1 sentinels for the pending request, auto-play track and display rotation, and
     * share enabled with the other context actions disabled.
     */
    public Podcast15763() {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        defaultColor = -536870913;
        defaultSecondaryColor = -536870913;
        audioBound = false;
        audioStarted = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareInMenu = true;
        blinkOn = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Wraps the play intent in a service PendingIntent; requestCode keeps separate PendingIntents
     * for different tracks from being matched as the same one, since intents that differ only in
     * extras are otherwise treated as equal.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "podcast_event".
     */
    private final static String analyticsEventName()
    {
        String name = "Podcast".toLowerCase() + "_event";
        return name;
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when a playlist is given, the manager's action prefix and an optional non-empty title.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);

        // Carries the playlist manager's action prefix so the service can address this screen's
        // manager.
        String prefix = Podcast15763_PlaylistManager.getActionPrefix();
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", prefix);

        if ((title != null) && ! title.isEmpty())
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", title);

        // Attaches a PendingIntent that, when sent, starts the playlist manager's load of the same
        // JSON file used by loadPlaylist and savePlaylistState.
        Intent loadIntent = Podcast15763_PlaylistManager.buildLoadIntent(context, "Podcast15763_playlist.json");
        // A fresh request code per call keeps each nested load PendingIntent separate from earlier
        // ones.
        final int requestCode = RequestCodes.next();
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * Builds share text as "title (album, artist, date) uri" with each parenthesised part present
     * only when non-empty, then wraps it in the listening_to string. For title "Ep 1", album "A",
     * artist "B" and no date the inner text is "Ep 1 (A, B) " followed by the uri. Without a title
     * only the uri is used, and with a null item an empty string is formatted.
     */
    private String buildShareText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String uri = item.uri;
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String dateText = item.date;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasDate = ((dateText != null) && (dateText.length() > 0));

                String fancyTitle = title;
                // The separators depend on which part comes first: album leads when present,
                // otherwise artist, otherwise the date stands alone with no leading comma.
                if (hasAlbum || hasArtist || hasDate)
                {
                    fancyTitle += " (";

                    if (hasAlbum)
                    {
                        fancyTitle += album;
                        if (hasArtist)
                            fancyTitle += ", " + artist;
                        if (hasDate)
                        {
                            // The stored date text is parsed and reformatted as an abbreviated
                            // locale date before it is appended.
                            Date date = DateParser.parse(dateText);
                            String dateStr = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            fancyTitle += ", " + dateStr;
                        }
                    }
                    else if (hasArtist)
                    {
                        fancyTitle += artist;
                        if (hasDate)
                        {
                            Date date = DateParser.parse(dateText);
                            String dateStr = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            fancyTitle += ", " + dateStr;
                        }
                    }
                    else if (hasDate)
                    {
                        Date date = DateParser.parse(dateText);
                        String dateStr = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        fancyTitle += dateStr;
                    }
                    fancyTitle += ")";
                }

                // A space separates the title part from the uri that follows it.
                if (fancyTitle.length() > 0)
                    text = fancyTitle + " ";
                else
                    text = fancyTitle;

                text += item.uri;
            }
            else if ((uri != null) && (uri.length() > 0))
            {
                text = item.uri;
            }
        }

        // The result is always passed through the listening_to format, so callers check the
        // formatted string rather than the raw text.
        String shareString = getString(R.string.listening_to, text);
        return shareString;
    }

    /**
     * Stores the request first so the dialog listeners and onRequestPermissionsResult can find the
     * track later. With storage permission granted it maps the type to a RingtoneManager constant
     * and clears the pending state; otherwise it shows a rationale dialog when the platform asks
     * for one, or requests the permission directly using the type as request code.
     */
    private void setRingtoneWithPermission(final int type, int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (type)
            {
                case REQUEST_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type doubles as the permission request code, so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Podcast15763.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;

                            default:
                            // Declining or dismissing the rationale clears the pending request, so
                            // a later grant cannot apply an old track.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file, passing the max-age
     * extra; callers pass 0 or 1440 * 60 * 1000 = 86,400,000 ms (24 hours). The outcome arrives
     * later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.action.LOAD", null, this, Podcast15763_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15763_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Result callback for stream info. It clears the pending fetch, then on the handler thread
     * replaces the progress dialog with the info dialog. When info is non-empty the title becomes
     * "station, blank line, song" and the stream lines list status, listeners, peak, max and
     * bitrate separated by the platform line separator.
     */
    void openTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override public void run()
                {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String shoutcastStr = "";

                    // The comparison with ShoutcastInfo.empty() is by reference, so it only
                    // matches the shared empty instance passed from onPrepareDialog.
                    if ((info == null) || (info == ShoutcastInfo.empty()))
                        infoTitle = item.title;
                    else
                    {
                        final String sep = System.getProperty("line.separator");
                        infoTitle = (info.getSongTitle().length() > 0) ? (item.title + sep + sep + info.getSongTitle()) : item.title;
                        shoutcastStr = getString((info.status != 0)
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        shoutcastStr += sep;
                        shoutcastStr += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastStr += sep;
                        shoutcastStr += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastStr += sep;
                        shoutcastStr += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastStr += sep;
                        shoutcastStr += getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    infoShoutcast = shoutcastStr;
                    // Streams have no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    String html = item.uri;
                    isNewBadHtml(html);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to both the service and the local playlist, persists its name under
     * "REPEAT_MODE" with a synchronous commit, and shows a toast when a message is given. The
     * single Toast is reused so quick successive taps replace its text instead of queueing new
     * toasts; menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument;
     * cancelListener covers back-press or outside-touch dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean isNew = ((html != null) && ( ! html.equals(lastBadHtml)));
        return isNew;
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the track title view, looking the
     * view up again whenever the cached reference has been cleared.
     */
    private void setStatusText(String status)
    {
        statusText = status;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(status);
    }

    /**
     * Explains the need, and on OK opens the system write-settings screen for this package; the
     * result comes back through onActivityResult with WRITE_SETTINGS_REQUEST, which retries the
     * stored request.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri packageUri = Uri.parse("package:com.mivorio.dev5592.app509392");
                        intent.setData(packageUri);
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    // brings the audio service's playlist in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens until the service is bound and a new playlist exists; with no service
        // playlist it skips straight to handing the new one over.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.isDebugEnabled();
                // Index reconciliation only runs when the service holds a playlist that no longer
                // matches the activity's current one; when it still matches, only the playback
                // state is copied.
                if ( ! servicePlaylist.matches(playlist))
                {
                    // A different playlist in the service is left alone: the method returns
                    // without replacing it.
                    if ( ! servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the item the service
                    // is playing; otherwise the playing item is located in the new playlist by
                    // identity and then by uri, giving -1 when it cannot be found.
                    if ((index == -1) || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's playback state so rows show the same
                // playing or paused state as the service.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Plays a row: it moves the playlist cursor, looks the item up through the adapter, hands the
     * playlist to the service and sends a play intent for that position. A saved cache progress of
     * 0 or more is passed as the seek position, so an episode heard for 90000 ms resumes there,
     * while -1 adds no seek. When the service is not yet bound it is bound with the same intent.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;

        // Without a bound service or a valid row nothing is sent, although the playlist cursor has
        // already moved.
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", position);

            if (cacheService != null)
            {
                int seekPosition = cacheService.getProgress(item.uri);
                if (seekPosition >= 0)
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
            }

            startService(intent);
            // Dropping the cached title view forces setStatusText to look it up again.
            titleView = null;
            if ( ! audioBound)
            {
                audioStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
     * and not a ringtone request on a device whose telephony type is PHONE_TYPE_NONE. Each failure
     * shows a long toast; success starts SetRingtoneService with the item, the playlist folder and
     * the type, and its outcome is broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if ( ! isNonPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resourceId;

        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String typeName = getString(resourceId);
        return typeName;
    }

    /**
     * Publishes an empty playlist descriptor with this screen's id, play order and detail
     * activity, then asks the playlist manager to expand the track resource arrays and save the
     * result to the JSON file. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, both
     * of which stop the spinner started here.
     */
    private void refreshPlaylist()
    {
        // The application context is used so the request does not hold a reference to this
        // activity.
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast15763_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast15763/" + "podcast_playlist_1";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15763_Episode";
        Podcast15763_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15763_track_files);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15763_track_titles);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15763_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15763_track_types);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15763_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use with this activity as its listeners, otherwise gives the
     * existing adapter the new playlist and cache source, then restores the saved scroll row.
     * Auto-play runs only when a playlist and the service are both present, so if the service is
     * not bound yet the flags stay set for audioConnection.
     */
    private void refreshAdapter()
    {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null)
        {
            PlaylistAdapter.ItemClickListener clickListener = this;
            PlaylistAdapter.ContextMenuListener menuListener = this;
            recycler.setAdapter(new PlaylistAdapter(this, clickListener, menuListener, playlist, cacheService, R.layout.podcast_list_row_podcast15763));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCacheSource(cacheService);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null))
        {
            // An explicit track wins over autoPlayPending and is tried once: it plays only when
            // the service is stopped, or paused on another playlist, and is reset to -1 either
            // way.
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlayingThis = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingThis))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlayingThis = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingThis))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Falls back from the current playlist to the service's mode and then to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlayOrder()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Scrolls back to the first row stored by saveScrollPosition under "listIndex", defaulting to
     * row 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstItem);
        }
    }

    /**
     * Records the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's state name and current track, with a synchronous commit.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", i);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen; prev, next
     * and the audio receiver use it to decide whether the service or the local playlist should
     * act.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isThisPlaylist = ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
        return isThisPlaylist;
    }

    /**
     * Before API 23 (M) write-settings is granted at install time, so only newer systems are asked
     * through Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            canWrite = true;
        else
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * Returns true when no TelephonyManager is available or when the phone type is anything other
     * than PHONE_TYPE_NONE.
     */
    private boolean isNonPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean result = ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh menu item present it expands its action view and clears the flag; without
     * it, the flag records the request so onCreateOptionsMenu can start the spinner once the item
     * exists.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        refreshSpinning = (refreshItem == null);
    }

    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    /**
     * Publishes the current playlist to the manager and asks it to save to the JSON file; onStop
     * and PLAYLIST_LOADED call this.
     */
    private void savePlaylistState()
    {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.action.SAVE", null, this, Podcast15763_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15763_playlist.json");
        Podcast15763_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binding callbacks for AudioService; they run on the main thread after bindService in onStart
     * or playTrack.
     */
    private final ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioBound = true;

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service gets this screen's playlist; if the service already holds the
                // same playlist, the activity adopts the service's instance so both share one
                // cursor and state, and the adapter is pointed at it.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Playback may have changed which item is playing, so the cache sync is restarted.
                if (cacheTask != null)
                    cacheTask.cancel(true);
                cacheTask = new CacheSyncTask();
                if (cacheTask != null)
                    cacheTask.execute();

                // Unlike refreshAdapter, autoPlayPending here plays track 0 without checking
                // whether the service is already playing.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist())))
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

            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService; connecting selects the shared cache file and loads
     * this screen's cache file, and the LOADED broadcast for either name triggers another sync in
     * AudioCacheServiceReceiver.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadCache("Podcast15763_cache.dat");

            // Marks the audio service active only when it is already playing this screen's
            // playlist.
            if ((audioService != null) && (playlist != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist))
                    audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
                adapter.setCacheSource(cacheService);

            // sync the cache with the playlist
            if (cacheTask != null)
                cacheTask.cancel(true);
            cacheTask = new CacheSyncTask();
            if (cacheTask != null)
                cacheTask.execute();
        }

        // Detaches the cache from the adapter and clears the info loader; cacheService itself is
        // only cleared in onStop.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            infoLoader = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
                adapter.setCacheSource((CacheSource)null);
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, alternating on every
     * call through blinkOn.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){
        @Override public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = ! blinkOn;
            }
        } });

    /**
     * Copies the service position to the seek bar and time text; a position of -1 shows "0:00". It
     * reposts itself every 1000 ms only while the service is playing, so the loop ends on its own
     * once playback stops.
     */
    private Runnable progressTicker = new Runnable() {
        @Override public void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null)
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(TimeFormatter.format(seekPosition));
                        }
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null)
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTicker, 1000);
                }
            }
        } };

    /**
     * Opens the episode detail screen for the tapped row after an interstitial ad; the playlist is
     * published through the manager first, and negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast15763_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast15763_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for one row, using the row position as item id and the action as
     * group id. Remote items not stored in the cache get download and stream choices; local or
     * stored items get play, pause, stop, rewind and delete. Share and track info are added for
     * any valid row, and with no bound cache service they are the only entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
                menu.setHeaderTitle(audioItem.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null)
            {
                boolean isCurrent = true;
                // This branch is for remote items that are not local files and are not stored in
                // the cache.
                if ((audioItem != null) && audioItem.isRemote() && ! audioItem.isLocalFile() && ! cacheService.isStored(audioItem.uri))
                {
                    if (cacheMenuEnabled)
                    {
                        CacheItem.CacheState state = cacheService.getStatus(audioItem.uri);
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing; download-and-play is additionally hidden while it is
                        // streaming.
                        boolean canDownload = ((state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING)
                                && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING));
                        if (canDownload)
                        {
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(DOWNLOAD_AND_PLAY_CACHE_MENU, position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(DOWNLOAD_CACHE_MENU, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING)
                        menu.add(CANCEL_DOWNLOAD_CACHE_MENU, position, 0, R.string.audio_context_menu_cancel_download);

                    CacheItem.CacheState state = cacheService.getStatus(audioItem.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = ((state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING)
                            && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING));
                    if (canStream)
                        menu.add(STREAM_CACHE_MENU, position, 0, R.string.audio_context_menu_stream);

                    // isCurrent stays true only when the service holds this playlist and the row
                    // is its current item, which also guarantees audioService is non-null for the
                    // calls below.
                    if ( ! ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) || ! playlist.isCurrentIndex(position))
                        isCurrent = false;

                    if (isCurrent && audioService.isPlaying())
                        menu.add(PAUSE_CACHE_MENU, position, 0, R.string.audio_context_menu_pause);

                    // Rewind is offered for the current item once the service position is past 0,
                    // or for another item when the cache has saved progress for it.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(STOP_CACHE_MENU, position, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0))
                            menu.add(REWIND_CACHE_MENU, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getProgress(audioItem.uri) > 0)
                    {
                        menu.add(REWIND_CACHE_MENU, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    if ( ! ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) || ! playlist.isCurrentIndex(position))
                        isCurrent = false;

                    // For stored or local items the menu follows the playlist's recorded state;
                    // Play is shown unless this row is current and already playing.
                    AudioService.PlaybackState playbackState = playlist.state;
                    if ( ! isCurrent || (playbackState != AudioService.PlaybackState.Playing))
                        menu.add(PLAY_CACHE_MENU, position, 0, R.string.audio_context_menu_play);

                    if (isCurrent)
                    {
                        if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing))
                            menu.add(PAUSE_CACHE_MENU, position, 0, R.string.audio_context_menu_pause);
                        if (playbackState != AudioService.PlaybackState.Stopped)
                            menu.add(STOP_CACHE_MENU, position, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0))
                            menu.add(REWIND_CACHE_MENU, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getProgress(audioItem.uri) > 0)
                    {
                        menu.add(REWIND_CACHE_MENU, position, 0, R.string.audio_context_menu_rewind);
                    }

                    if ((audioItem != null) && cacheService.isStored(audioItem.uri))
                        menu.add(DELETE_CACHE_MENU, position, 0, R.string.audio_context_menu_delete);
                }
            }

            if (shareEnabled)
                menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
            // Group 6 is the track-info action, matched as infoRequestCode in
            // onContextItemSelected.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast15763_activity_title);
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
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        String[] parentClassNames = res.getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reachability is delegated to the static checker with the "material" key.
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
     * Returning from the write-settings screen retries the stored ringtone request when the
     * permission is now granted, which then goes on to the storage-permission check; if it is
     * still denied the pending request is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST:
                boolean canWrite = canWriteSettings();
                if (canWrite)
                {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist. Prev and next go through the service when it is playing this
     * playlist, otherwise they move the local cursor and redraw rows. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    String activityType = "Podcast";
                    String activityTitle = "Podcast15763";
                    Analytics.logEvent(activityType, "Play", activityTitle);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                boolean isThisPlaylist = isPlayingThisPlaylist();
                if (isThisPlaylist)
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                boolean isThisPlaylist = isPlayingThisPlaylist();
                if (isThisPlaylist)
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode newMode;
                String messageString;
                // Only SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
                // The change and its toast apply only when a playlist exists, and the mode is not
                // sent to the service here.
                if (((playlist != null) ? playlist.shuffleMode : getPlayOrder()) == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    messageString = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    messageString = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null)
                {
                    playlist.shuffleMode = newMode;
                    Toast.makeText(this, messageString, Toast.LENGTH_SHORT).show();
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode)
                {
                    case OFF:
                        // switch to single item repeat
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // switch to repeat all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // switch to repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes a context-menu choice: the item id is the track position and the group id is the
     * action. Recognised groups return true after acting; unknown groups, or an item id of -1,
     * fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        if (index != -1)
        {
            final int group = item.getGroupId();
            final int ringtoneRequestCode = 1;
            final int notificationRequestCode = 2;
            final int alarmRequestCode = 3;
            final int infoRequestCode = 6;
            final int shareRequestCode = 4;

            // The info fetch itself starts in onPrepareDialog for the progress dialog, which reads
            // pendingItem.
            if (group == infoRequestCode)
            {
                if (playlist != null)
                {
                    AudioItem audioItem = (AudioItem)playlist.getItem(index);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
            }
            else if (group == DOWNLOAD_AND_PLAY_CACHE_MENU)
            {
                if (playlist != null)
                {
                    AudioItem audioItem = (AudioItem)playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Only remote, non-live items can be downloaded. The PendingIntent built
                        // for this track lets the cache service start playback once the download
                        // finishes; without a bound cache service the same request is sent as a
                        // DOWNLOAD intent with AUTOPLAY true.
                        if (audioItem.isRemote() && (! audioItem.type.isLiveStream()))
                        {
                            // A new request code per download keeps each track's play
                            // PendingIntent distinct.
                            final int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);

                            if (pendingIntent != null)
                            {
                                String uri = audioItem.uri;
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", uri);
                                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast15763");
                            }
                            else
                            {
                                String message = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            else if (group == DOWNLOAD_CACHE_MENU)
            {
                if (playlist != null)
                {
                    AudioItem audioItem = (AudioItem)playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote() && (! audioItem.type.isLiveStream()))
                        {
                            String uri = audioItem.uri;
                            if (cacheService != null)
                            {
                                cacheService.startDownload(uri, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", uri);
                                intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
            }
            else if (group == CANCEL_DOWNLOAD_CACHE_MENU)
            {
                // Cancelling needs the bound service; there is no intent fallback for this action.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = (AudioItem)playlist.getItem(index);
                    if (audioItem != null)
                    {
                        String uri = audioItem.uri;
                        cacheService.cancelDownload(uri);
                    }
                }
            }
            else if (group == STREAM_CACHE_MENU)
            {
                // Stream and Play both go through playTrack, which resumes from any saved cache
                // progress.
                playTrack(index);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast15763");
            }
            else if (group == PLAY_CACHE_MENU)
            {
                playTrack(index);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast15763");
            }
            else if (group == PAUSE_CACHE_MENU)
            {
                if ((audioService != null) && (playlist != null))
                {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // Pause and stop act only on the service's current item of this playlist;
                    // other rows are ignored.
                    if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            else if (group == STOP_CACHE_MENU)
            {
                if ((audioService != null) && (playlist != null))
                {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            else if (group == REWIND_CACHE_MENU)
            {
                // Rewinding the current item seeks the service to 0 and also resets saved
                // progress; for other rows only the saved cache progress is reset, which needs the
                // cache service. Rows are redrawn when either change happened.
                if ((audioService != null) && (playlist != null))
                {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean isPlaying = playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(index);
                    boolean needsRefresh = false;

                    if (isPlaying)
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);
                        needsRefresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        needsRefresh = true;
                    }

                    if (needsRefresh)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (group == DELETE_CACHE_MENU)
            {
                if (playlist != null)
                {
                    AudioItem audioItem = (AudioItem)playlist.getItem(index);
                    if (audioItem != null)
                    {
                        String uri = audioItem.uri;
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteFile(uri);
                        }
                    }
                }
            }
            else if (group == ringtoneRequestCode)
            {
                if (ringtoneEnabled)
                {
                    // Write-settings is checked first; setRingtoneWithPermission then checks
                    // storage permission, so a request can pass through both prompts while the
                    // pending fields hold its type and track.
                    if (canWriteSettings())
                        setRingtoneWithPermission(ringtoneRequestCode, index);
                    else
                        requestWriteSettingsPermission(ringtoneRequestCode, index);
                }
            }
            else if (group == notificationRequestCode)
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(notificationRequestCode, index);
                    else
                        requestWriteSettingsPermission(notificationRequestCode, index);
                }
            }
            else if (group == alarmRequestCode)
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(alarmRequestCode, index);
                    else
                        requestWriteSettingsPermission(alarmRequestCode, index);
                }
            }
            else if (group == shareRequestCode)
            {
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = (AudioItem)playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String shareText = buildShareText(audioItem);

                            // if we have no text from the audio item, construct a default from
                            // the app name
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

                            // Hands the text to any app that accepts ACTION_SEND with plain text.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
            }
            else
            {
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores dialog, spinner and status state, reads the auto-play track, then
     * picks the playlist source. If the manager is already working it starts no new request; if
     * the tracks need expansion it asks for a load; otherwise it builds the playlist directly from
     * the resource arrays and fills the adapter at once.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15763_activity_title);

        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppUtils.getAppNameResId(this);

        boolean gettingInfo = false;
        if (savedState != null)
        {
            showingInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            // pendingItem is restored here and gettingInfo records whether a track-info fetch was
            // interrupted by recreation.
            gettingInfo = ((pendingItem = (AudioItem)savedState.getParcelable("GettingTrackInfo")) != null);
            infoTitle = savedState.getString("TrackInfoTitle");
            infoAlbum = savedState.getString("TrackInfoAlbum");
            infoArtist = savedState.getString("TrackInfoArtist");
            infoYear = savedState.getString("TrackInfoYear");
            infoShoutcast = savedState.getString("TrackInfoShoutcast");
            infoDescription = savedState.getString("TrackInfoDescription");
            infoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A load already in progress is not repeated; expandability is only computed on a fresh
        // start, because recreated state already carries it, and the spinner resumes if an
        // expansion is running.
        if (Podcast15763_PlaylistManager.isLoading(this))
        {
            if (savedState == null)
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15763_track_types, R.array.Podcast15763_track_files);
            if (Podcast15763_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15763_track_types, R.array.Podcast15763_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;
                // A max age of 0 is requested when the info dialog was open or being fetched;
                // otherwise 1440 * 60 * 1000 = 86,400,000 ms (one day).
                loadPlaylist((showingInfo || gettingInfo ? 0 : 1440 * 60 * 1000));
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast15763/" + "podcast_playlist_1";
                builder = builder.addTracks(this, R.array.Podcast15763_track_files, R.array.Podcast15763_track_titles, R.array.Podcast15763_track_descriptions, R.array.Podcast15763_track_types);
                builder.type = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15763_Episode";
                playlist = builder.build();
                // The service is not bound yet at this point, so any auto-play flags survive for
                // audioConnection.
                refreshAdapter();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();
    }

    /**
     * Builds the two managed dialogs. The progress dialog can be cancelled, which stops the
     * running info task and discards the dialog so it is rebuilt next time. The info dialog
     * inflates a layout stored in infoView for onPrepareDialog and onSaveInstanceState, and
     * closing it by OK or cancel clears showingInfo.
     */
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            default:
                return super.onCreateDialog(dialogId);

            case TRACK_INFO_PROGRESS_DIALOG:
                final ProgressDialog progress = new ProgressDialog(Podcast15763.this);
                String infoMsg = getString(R.string.getting_track_info);
                progress.setMessage(infoMsg);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling only clears state when a task is running; with no task the
                        // dialog closes but stays cached.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return progress;

            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(Podcast15763.this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                Dialog dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            showingInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog)
                        {
                            showingInfo = false;
                        }
                    })
                    .create();
                return dialog;
        }
    }

    /**
     * Inflates the list menu. The share item is pinned as an icon or removed depending on
     * shareInMenu, and the refresh item is kept only when needsRefresh is set; keeping it captures
     * refreshItem so a deferred spinner request can start now.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareInMenu)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any info fetch so its callback cannot touch dialogs after the activity is gone.
     */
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

    /**
     * Handles the options menu: go to the playing episode, refresh, stop, shuffle and repeat
     * choices, share and preferences. It returns true when handled here, otherwise the superclass
     * result.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;
        Intent intent;

        switch (id)
        {
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null))
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isPlayingThis = playlist.isSamePlaylist(servicePlaylist);
                    int trackIndex = playlist.getCurrentIndex();
                    // The detail screen opens only for the service's current track of this
                    // playlist; otherwise a "no current track" toast is shown.
                    if (isPlayingThis && (trackIndex != -1))
                    {
                        intent = new Intent(this, Podcast15763_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast15763_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if ( ! handled)
                {
                    String message = getString(R.string.no_current_track);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding so refreshAdapter can restore it when
                // the expanded playlist arrives.
                saveScrollPosition();
                refreshPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                String activityType = "Podcast";
                String activityTitle = "Podcast15763";
                Analytics.logEvent(activityType, "Refresh", activityTitle);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = playOrder;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = playOrder;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String shareText = "";
                // The service's now-playing text is used unless it equals the no-track
                // placeholder, and the playing item's uri is appended after a space; without a
                // playing service the playlist's current item is formatted by buildShareText.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0))
                    {
                        String notLoaded = getString(R.string.no_track);
                        if (!title.equals(notLoaded))
                        {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildShareText(audioItem);
                }
                // if we have no text from the audio item, construct a default from
                // the app name
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                handled = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row each time the screen leaves the foreground and clears retainingConfig,
     * which onRetainCustomNonConfigurationInstance sets during a configuration change.
     */
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Fills dialogs just before they show. For track info, the title falls back to a "no title"
     * string, and each of artist, album, year, stream and description is shown with its heading
     * and divider when non-empty or hidden with GONE. For the progress dialog it starts the
     * matching info fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        TextView v;
        View headerView;
        View lineView;
        ScrollView scrollView;

        switch (dialogId)
        {
            case TRACK_INFO_DIALOG:
                if (showingInfo && (infoView != null))
                {
                    if ((v = (TextView)infoView.findViewById(R.id.title_text)) != null)
                        v.setText(((infoTitle != null) && (infoTitle.length() > 0)) ? infoTitle : getString(R.string.track_has_no_title));

                    headerView = infoView.findViewById(R.id.artist_heading);
                    lineView = infoView.findViewById(R.id.artist_line);
                    v = (TextView)infoView.findViewById(R.id.artist_text);
                    if ((infoArtist != null) && (infoArtist.length() > 0))
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (v != null)
                        {
                            v.setText(infoArtist);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (v != null)
                            v.setVisibility(View.GONE);
                    }

                    headerView = infoView.findViewById(R.id.album_heading);
                    lineView = infoView.findViewById(R.id.album_line);
                    v = (TextView)infoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0))
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (v != null)
                        {
                            v.setText(infoAlbum);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (v != null)
                            v.setVisibility(View.GONE);
                    }

                    headerView = infoView.findViewById(R.id.year_heading);
                    lineView = infoView.findViewById(R.id.year_line);
                    v = (TextView)infoView.findViewById(R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0))
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (v != null)
                        {
                            v.setText(infoYear);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (v != null)
                            v.setVisibility(View.GONE);
                    }

                    headerView = infoView.findViewById(R.id.shoutcast_heading);
                    lineView = infoView.findViewById(R.id.shoutcast_line);
                    v = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0))
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (v != null)
                        {
                            v.setText(infoShoutcast);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (v != null)
                            v.setVisibility(View.GONE);
                    }

                    headerView = infoView.findViewById(R.id.description_heading);
                    lineView = infoView.findViewById(R.id.description_line);
                    v = (TextView)infoView.findViewById(R.id.description_text);
                    if ((infoDescription != null) && (infoDescription.length() > 0))
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (v != null)
                        {
                            v.setText(infoDescription);
                            v.setVisibility(View.VISIBLE);

                            scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The saved scroll offset is applied in a posted runnable so it
                                // runs after the new description text has had a chance to lay out.
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (v != null)
                            v.setVisibility(View.GONE);
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                final AudioItem audioItem = pendingItem;
                if (audioItem != null)
                {
                    // Live streams fetch stream info only when the uri differs from lastBadHtml;
                    // otherwise the dialog opens with the shared empty info, which openTrackInfo
                    // treats as no stream data.
                    if (audioItem.type.isLiveStream())
                    {
                        String html = audioItem.uri;

                        if (isNewBadHtml(html))
                        {
                            pendingItem = audioItem;
                            StreamInfoTask.DownloadCallback result = new StreamInfoTask.DownloadCallback() {
                                public void onDownloaded(ShoutcastInfo shoutcastInfo)
                                {
                                    openTrackInfo(audioItem, shoutcastInfo);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(result);
                            pendingTask = task;
                            task.execute(html);
                        }
                        else
                        {
                            openTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = audioItem;
                        TrackInfoListener result = new TrackInfoListener() {
                            @Override public void onTrackInfo(TrackInfo trackInfo)
                            {
                                // A non-null result replaces the fields and swaps the progress
                                // dialog for the info dialog on the handler thread; the pending
                                // fields are cleared either way.
                                if (trackInfo != null)
                                {
                                    infoTitle = ((trackInfo.title != null) && (trackInfo.title.length() > 0)) ? trackInfo.title : audioItem.title;
                                    infoAlbum = trackInfo.album;
                                    infoArtist = trackInfo.artist;
                                    infoYear = trackInfo.year;
                                    infoDescription = audioItem.description;
                                    infoScrollY = 0;
                                    showingInfo = true;

                                    if (handler != null)
                                        handler.post(new Runnable() {
                                            public void run()
                                            {
                                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                                showDialog(TRACK_INFO_DIALOG);
                                            }
                                        });
                                }

                                pendingItem = null;
                                pendingTask = null;
                            }
                        };

                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(result);
                            pendingTask = task;
                            try
                            {
                                String path = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;

                                // Asset paths are resolved inside the playlist folder when one is
                                // set, so uri "ep1.mp3" in folder "audio" opens "audio/ep1.mp3".
                                if ((folder != null) && ! "".equals(folder))
                                    path = folder + "/" + path;

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        public void run()
                                        {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(result);
                            pendingTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                }
                else if (handler != null)
                    handler.post(new Runnable() {
                        public void run()
                        {
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    });
                break;
        }
    }

    /**
     * Shows the go-to-current-track item only when the service is playing this playlist and a
     * current index is set; supportInvalidateOptionsMenu calls elsewhere re-run this check.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;

        if ((menuItem = menu.findItem(R.id.goto_current_track)) != null)
        {
            boolean mustShow = false;
            if ((playlist != null) && (audioService != null))
            {
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isPlayingThis && (trackIndex != -1))
                    mustShow = true;
            }
            menuItem.setVisible(mustShow);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type set in setRingtoneWithPermission; a grant applies it
     * to pendingTrackIndex. The pending fields are cleared afterwards whatever the outcome.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When returning to an expandable list, it resets ads and asks the manager for its last
     * status: EXPANDED triggers a fresh expansion, SAVED a load with a one-day max age, and any
     * other status does nothing.
     */
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Podcast15763_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1440 * 60 * 1000);
        }
    }

    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        Object userData = super.onRetainCustomNonConfigurationInstance();
        return userData;
    }

    /**
     * Saves dialog, spinner, status and playlist flags for recreation. The info scroll offset is
     * written only while the dialog is shown, so restore falls back to 0 otherwise.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingInfo);
        if (showingInfo && (infoView != null))
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and starts and binds the cache service unless a bind is already
     * pending or done; an already bound cache service re-selects its files instead. It then
     * registers the four local receivers, each guarded by a null check so repeated starts do not
     * register twice.
     */
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if ( ! audioBound && ! audioStarted)
        {
            audioStarted = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if ( ! cacheBound && ! cacheStarted)
        {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the cache service's priority while this activity is bound to
            // it.
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(intent, cacheConnection, flags);
        }
        else if (cacheBound && (cacheService != null))
        {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadCache("Podcast15763_cache.dat");
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Tears down in a fixed order: saves an expandable playlist unless the manager is already
     * saving, cancels the cache sync and unbinds audio. It detaches the cache from the adapter
     * before asking the cache service to save and unbinding it, then unregisters all receivers and
     * drops cached views. Receivers are null afterwards so onStart registers fresh ones.
     */
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Podcast15763_PlaylistManager.isSaving(this))
            savePlaylistState();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioStarted = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        if (adapter != null)
            adapter.setCacheSource((CacheSource)null);
        // The save request receives the cacheService reference before it is cleared below.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A value of -1 is ignored, so the previous toolbar color is kept.
     */
    protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor)
    {
        if (primaryColor != -1)
            toolbarColor = primaryColor;
    }

    protected void onUserLeaveHint()
    {
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService results; both the success and error actions are accepted and
     * take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to cache broadcasts: status changes redraw rows, a delete of an item in this playlist
     * shows a toast, a load of either cache file restarts the sync, and non-empty error messages
     * are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                final String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null))
                {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action))
            {
                final String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null) && (playlist.indexOfUri(uri) != -1))
                {
                    Toast.makeText(Podcast15763.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                // Only the two file names selected in cacheConnection and onStart trigger a
                // resync.
                if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast15763_cache.dat")))
                {
                    if (cacheTask != null)
                        cacheTask.cancel(true);
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null)
                        cacheTask.execute();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action))
            {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0))
                {
                    Toast.makeText(Podcast15763.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts, ignoring all of them unless the service is playing this
     * screen's playlist. State changes redraw rows, position changes update the seek bar and time
     * text, and errors become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            int seekPosition;

            // ignore events from other players
            if ( ! isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                // The maximum is refreshed from the service duration on every position update, so
                // a track change picks up the new length; the position extra defaults to 0 when
                // absent.
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null)
                {
                    seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action))
            {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    /**
     * Reacts to playlist manager results. Loaded and expanded playlists replace the current one,
     * keep the stored repeat mode and the previous shuffle mode, and are synced into the service
     * and the adapter. A failed load starts an expansion from resources, and the spinner stops
     * after an expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist; a bound service holding no playlist also counts as playing this
                // one.
                boolean isPlayingThis = ((audioService != null) && ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist)));

                Playlist.RepeatMode oldRepeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist loadedPlaylist = Podcast15763_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // A loaded or expanded playlist gets the stored repeat mode from
                    // getStoredRepeatMode and the shuffle mode from getPlayOrder, not the values
                    // stored with it.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Only a load saves the playlist again here; an expanded playlist was already
                    // saved by the manager because refreshPlaylist asked it to save after
                    // expanding.
                    savePlaylistState();

                    if (isPlayingThis)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                refreshPlaylist();
            }
            else if ("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
                boolean isPlayingThis = ((audioService != null) && ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist)));

                Playlist.RepeatMode oldRepeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist loadedPlaylist = Podcast15763_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (isPlayingThis)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev5592.app509392.Podcast15763.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException when the string names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the playlist and the player. The
     * audioConnection and cacheConnection callbacks, the cache LOADED broadcast and restarts of
     * this pass each cancel the previous task first. Its Boolean result says whether any entry
     * changed, and that only decides whether rows are redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        protected final void onCancelled()
        {
        }

        protected final Object doInBackground(Object as[])
        {
            // The services are copied into locals at the start, so the loop keeps working on them
            // even if onStop clears the fields while it runs.
            final AudioCacheService cacheService = Podcast15763.this.cacheService;
            final AudioService audioService = Podcast15763.this.audioService;
            boolean needsSave = false;

            // With no playlist or no cache service there is nothing to reconcile, and false is
            // returned.
            if ((playlist == null) || (cacheService == null))
            {
                if (playlist != null)
                {
                    AudioCacheService service = cacheService;
                }
                return Boolean.valueOf(needsSave);
            }

            final boolean cacheAllowed = StorageUtils.isStorageAvailable();
            final boolean downloadQueuedFiles = StorageUtils.isAutoDownloadEnabled();

            if (audioService != null)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                final AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                final int count = playlist.size();
                needsSave = false;
                // isCancelled is checked on each iteration so a cancel(true) from a newer trigger
                // ends the loop early.
                for (int i = 0; (i < count) && ! isCancelled(); i++)
                {
                    final AudioItem item = playlist.getItem(i);
                    if (item != null)
                    {
                        final String uri = item.uri;
                        final boolean isCurrent = item.isSameAs(currentItem);
                        if (cacheService.isCached(uri))
                        {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            // A persistent entry loses that flag when storage is unavailable or
                            // its file name is empty or the file is gone; a DOWNLOADED entry
                            // becomes persistent when its file exists, otherwise it falls back to
                            // NONE.
                            if (cacheItem.persistent)
                            {
                                if (!cacheAllowed || (cacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || !new File(cacheService.getFilePath(cacheItem.fileName)).exists())
                                {
                                    cacheService.setPersistent(uri, false);
                                    needsSave = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheAllowed && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(cacheService.getFilePath(cacheItem.fileName)).exists())
                                {
                                    cacheService.setPersistent(uri, true);
                                }
                                else
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needsSave = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download enabled, queued remote non-live items start
                            // downloading; PLAYING or STREAMING entries that are not the service's
                            // current item are reset to STOPPED.
                            if ((downloadQueuedFiles && (state == CacheItem.CacheState.QUEUED)))
                            {
                                if (item.isRemote() && ! item.type.isLiveStream())
                                    cacheService.startDownload(item.uri, false);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                if ( ! isPlaying || ! isCurrent)
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsSave = true;
                                }
                            }
                        }
                        if (isPlaying)
                        {
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state it is
                            // skipped without a status write.
                            if (isCurrent)
                            {
                                CacheItem.CacheState state;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                }
                                else if (audioService.isPaused())
                                    state = CacheItem.CacheState.PAUSED;
                                else
                                    continue;

                                cacheService.setStatus(uri, state);
                                needsSave = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Without a bound audio service only the persistence checks run, because there is
                // no playing item to compare against.
                final int count = playlist.size();
                needsSave = false;
                for (int i = 0; (i < count) && ! isCancelled(); i++)
                {
                    final AudioItem item = playlist.getItem(i);
                    if (item != null)
                    {
                        final String uri = item.uri;
                        if (cacheService.isCached(uri))
                        {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            if (cacheItem.persistent)
                            {
                                if (!cacheAllowed || (cacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || !new File(cacheService.getFilePath(cacheItem.fileName)).exists())
                                {
                                    cacheService.setPersistent(uri, false);
                                    needsSave = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheAllowed && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(cacheService.getFilePath(cacheItem.fileName)).exists())
                                {
                                    cacheService.setPersistent(uri, true);
                                }
                                else
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needsSave = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(needsSave);
        }

        /**
         * Redraws rows only when the pass finished uncancelled and changed at least one entry.
         */
        protected final void onPostExecute(Object result)
        {
            Boolean needsSave = (Boolean)result;
            if ( ! isCancelled() && needsSave.booleanValue() && (recycler != null))
            {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs once when the class loads, before any instance exists, so the static checker is ready
     * for isParentReachable.
     */
    static
    {
        parentChecker = new MivorioActivity.ParentChecker();
        cacheMenuEnabled = true;
    }
}
