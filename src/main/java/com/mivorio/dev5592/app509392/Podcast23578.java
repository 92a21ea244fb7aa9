/*
 * Shows one podcast's episode list in a RecyclerView and drives its playback, downloads,
 * track-info dialogs and ringtone setting through background services. The list is built straight
 * from four parallel resource arrays, or, when those hold expandable entries, by
 * Podcast23578_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver while the list
 * itself travels through the manager's static loaded-playlist slot. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers; onStop saves the list, cancels
 * the cache check, unbinds and unregisters, so service calls check audioService and cacheService
 * for null. The playlist, audioService and cacheService fields are shared by the UI callbacks, the
 * receivers and the background CacheRefreshTask. Each context-menu command carries the command in
 * the item's group id and the row position in its item id.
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
import android.support.v4.view.MenuItemCompat;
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

public class Podcast23578 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Request codes for the storage-permission prompt. Each one also selects the ringtone type in
     * applyRingtoneWithPermission and onRequestPermissionsResult, so the values 1, 2 and 3 must
     * stay in step with both switches.
     */
    private static final int WRITE_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int WRITE_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int WRITE_ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; its answer comes back through
     * onActivityResult, not onRequestPermissionsResult.
     */
    private static final int WRITE_PERMISSION_REQUEST = 50;

    /**
     * Wraps buildPlayIntent in a service PendingIntent. The platform treats intents that differ
     * only in extras as equal, and with flags 0 it returns an existing matching PendingIntent, so
     * the caller's fresh request code keeps each track's play request separate.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist pendingPlaylist, int index, String title, int requestCode)
    {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, pendingPlaylist, index, title), 0);
    }

    /**
     * Builds the play request for AudioService: the track index, player type 2, the playlist id
     * when a playlist is given, the manager's action prefix, and a title only when non-empty. A
     * second PendingIntent is embedded that starts the manager's load of
     * Podcast23578_playlist.json, so the play intent also carries a way to reload this list's
     * saved file.
     */
    private static Intent buildPlayIntent(Context context, Playlist pendingPlaylist, int index, String title)
    {
        Intent playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
        if ( pendingPlaylist != null )
            playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", pendingPlaylist.id);
        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", Podcast23578_PlaylistManager.getActionPrefix());
        if ( (title != null) && !title.isEmpty() )
            playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", title);
        Intent loadPlaylistIntent = Podcast23578_PlaylistManager.createLoadIntent(context, "Podcast23578_playlist.json");
        // A fresh request code, for the same reason as in buildPlayPendingIntent: the load intents
        // would otherwise match each other.
        int playlistReqCode = RequestCodes.next();
        PendingIntent pi = PendingIntent.getService(context, playlistReqCode, loadPlaylistIntent, 0);
        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", pi);
        return playIntent;
    }

    /**
     * Builds the share text for one track. With a title it becomes "title (artist, album, date)
     * uri", with only the non-empty parts inside the parentheses. For example, title "Ep 1",
     * artist "Ann", album "Show" and no date give "Ep 1 (Ann, Show) " followed by the uri. Without
     * a title the text is just the uri, or empty. Either way it becomes the argument of the
     * listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if ( item != null )
        {
            String title = item.title;
            if ( (title != null) && (title.length() > 0) )
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ( hasArtist || hasAlbum || hasYear )
                {
                    title += " (";
                    if ( hasArtist )
                    {
                        title += artist;
                        if ( hasAlbum )
                            title += ", " + album;
                        if ( hasYear )
                        {
                            // The stored date is parsed and reformatted as an abbreviated date in
                            // the device's locale, so the raw stored form never reaches the share
                            // text.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if ( hasAlbum )
                    {
                        title += album;
                        if ( hasYear )
                        {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if ( hasYear )
                    {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if ( title.length() > 0 )
                    title += " ";
                title += item.uri;
                text = title;
            }
            else
            {
                String location = item.uri;
                if ( (location != null) && (location.length() > 0) )
                    text = item.uri;
            }
        }
        // The listening_to string is produced even when text is empty.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Second step of setting a track as ringtone, notification or alarm sound, once write-settings
     * access is known. The code and position go into pendingRequestCode and pendingPosition first,
     * because the dialog and the system prompt answer later in callbacks that see only these
     * fields. If storage write access is missing, it asks and returns, and the work finishes in
     * onRequestPermissionsResult.
     */
    private void applyRingtoneWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if ( ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED )
        {
            // When the platform says a rationale is due, the app's own dialog explains first. Only
            // its OK button goes on to the system prompt; the cancel button or a dismissal resets
            // both pending values to -1.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") )
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if ( which == DialogInterface.BUTTON_POSITIVE )
                        {
                            ActivityCompat.requestPermissions(Podcast23578.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                        }
                        else
                        {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the app asks directly. The ringtone-type code serves as
            // the request code, so the result handler knows which type to set.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // The permission is already held, so the work runs now. Any other code does nothing here
        // but still clears the pending values.
        switch ( requestCode )
        {
            case WRITE_RINGTONE_PERMISSION_REQUEST:
                setTrackAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case WRITE_NOTIFICATION_PERMISSION_REQUEST:
                setTrackAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case WRITE_ALARM_PERMISSION_REQUEST:
                setTrackAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved list file; maxAge is passed in
     * milliseconds. PlaylistManagerReceiver listens for the manager's PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.action.LOAD", null, this, Podcast23578_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast23578_playlist.json");
        loadIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Final step of each track-info fetch, called from the info tasks' callbacks. Clearing
     * trackInfoTaskRef and trackInfoItem first marks the fetch as finished, so onSaveInstanceState
     * stops storing the item. The dialog work is posted to mainHandler, which was created with the
     * activity, so it runs on the UI thread whichever thread the callback came from.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTaskRef = null;
        trackInfoItem = null;
        if ( mainHandler != null )
        {
            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The order matters. The progress dialog goes first, then the text fields are
                    // filled and the scroll offset is reset to the top, and only then is
                    // INFO_DIALOG shown, because onPrepareDialog reads all of them when it shows.
                    removeDialog(GETTING_INFO_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Applies a repeat mode in three places: the bound service, the activity's playlist, and the
     * REPEAT_MODE entry (the enum's name) in the shared preferences file. Either of the first two
     * is skipped when null. The toast appears only for a non-empty message, so the options-menu
     * callers pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if ( audioService != null )
            audioService.setRepeatMode(mode);
        if ( playlist != null )
            playlist.repeatMode = mode;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);
        if ( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null )
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the choice is on disk before the method returns.
                editor.commit();
            }
        }
        if ( (message != null) && (message.length() > 0) )
        {
            // One Toast is created once and reused, so repeated taps replace the visible text
            // instead of queueing new toasts.
            if ( toast == null )
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if ( toast != null )
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills the text fields that INFO_DIALOG shows. With stream info, the title gains the stream's
     * current song after a blank line: "Show" and song "Live Set" give "Show", two line
     * separators, then "Live Set". The Shoutcast text then lists status, current and unique
     * listeners, peak, maximum and bitrate, one per line. Without stream info that text is empty
     * and onPrepareDialog hides the section.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;
        // info is compared by reference with ShoutcastInfo.empty(); the callers here pass empty()
        // itself to mean no stream info.
        if ( (info != null) && (info != ShoutcastInfo.empty()) )
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // A status of 0 reads as offline; any other value reads as online.
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Cleared so that values from an earlier track can't linger in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener covers dismissal by back or by touching outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reads cacheService into a local once, because CacheRefreshTask calls this from its
     * background thread while onStop may null the field. Returns false for a null or empty path or
     * when no cache service is bound; otherwise it checks the file at the path the service gives
     * for that name.
     */
    private boolean cachedFileExists(String path)
    {
        AudioCacheService service = cacheService;
        return (service != null) && (path != null) && (path.length() > 0) && new File(service.getFilePath(path)).exists();
    }

    /**
     * First step of the ringtone commands when the app can't yet write system settings. It stores
     * the pending code and position, explains why, and on OK opens the platform's write-settings
     * screen for this package. The return lands in onActivityResult under
     * WRITE_PERMISSION_REQUEST, which resumes through applyRingtoneWithPermission.
     */
    private void requestWriteSettings(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if ( which == DialogInterface.BUTTON_POSITIVE )
                {
                    Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    settingsIntent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                    // startActivityForResult is used so that leaving the settings screen triggers
                    // onActivityResult. That screen's result code is ignored there, and
                    // canWriteSettings is asked again instead.
                    startActivityForResult(settingsIntent, WRITE_PERMISSION_REQUEST);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    // Carries the current track and playback state of the service's playlist over to the new one, then hands it to the service.
    private void syncAdaptersOnPlaylistChange(Playlist newPlaylist)
    {
        // Does nothing until the audio service is bound and a new list exists.
        if ( (audioService != null) && (newPlaylist != null) )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.isDebugEnabled();
                // If the service still plays the activity's current list, only the playback state
                // is copied below. Otherwise the new list is handed over only when isSamePlaylist
                // matches it with the service's list; a different list playing elsewhere is left
                // alone.
                if ( !servicePlaylist.matches(playlist) )
                {
                    if ( !servicePlaylist.isSamePlaylist(newPlaylist) )
                        return;
                    // The service's own index is trusted only when it points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first with indexOf and then by its uri; if it is found only by uri at 4, the
                    // new list's current index becomes 4. If nothing is found, index stays -1,
                    // isValidIndex rejects it, and the new list keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( (index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if ( index == -1 )
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if ( newPlaylist.isValidIndex(index) )
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state, so it reports the same state
                // the service is in.
                newPlaylist.state = audioService.getState();
            }
            // Also reached when the service has no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Also stores the text in statusText, which onSaveInstanceState keeps so that onCreate can
     * show it again after recreation. The title view is looked up once and cached; playTrack and
     * onStop null that cache, so the view is found afresh afterwards.
     */
    private void showStatusText(String text)
    {
        statusText = text;
        if ( trackTitleView == null )
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if ( trackTitleView != null )
            trackTitleView.setText(text);
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid item at
     * position, not a live stream, and for the ringtone type a phone radio. Each failure shows its
     * own toast and stops. On success, SetRingtoneService gets the item, the playlist's folder and
     * the type, and SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setTrackAsRingtone(int position, int ringtoneType)
    {
        if ( isExternalStorageMounted() )
        {
            if ( playlist != null )
            {
                AudioItem item;
                if ( playlist.isValidIndex(position) )
                    item = playlist.getItem(position);
                else
                    item = null;
                if ( item != null )
                {
                    if ( item.type.isLiveStream() )
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without telephony only the ringtone type is refused; notification and alarm
                    // sounds still go ahead.
                    if ( !hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE) )
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their label strings for the toasts. Any other value
     * throws IllegalArgumentException; the callers here pass only those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int labelId;
        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Lower-cases the literal, giving "podcast_event".
     */
    private static String getEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from the four resource arrays through the manager service. A track-less
     * Playlist is placed in the manager's static loaded-playlist slot; it carries this list's id,
     * MANUAL type, the current shuffle mode, repeat OFF and the detail screen. The intent carries
     * the resource ids of the files, titles, descriptions and types arrays plus the
     * save-after-expanding flag. PlaylistManagerReceiver stops the spinner started here on
     * PLAYLIST_EXPANDED, or on an ERROR whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast23578_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id string as the list that onCreate builds directly from the arrays.
        builder.id = "Podcast23578/podcast_playlist_37";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast23578_Episode";
        Podcast23578_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23578_track_files);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23578_track_titles);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23578_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23578_track_types);
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast23578_playlist.json");
        expandIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Pushes the current playlist into the RecyclerView and starts any pending autoplay. The
     * adapter is created on the first call, with this activity passed for its three leading
     * parameters; later calls only swap the playlist and, when bound, the cache source. Afterwards
     * the saved scroll row is restored.
     */
    private void refreshAdapter()
    {
        if ( recyclerView == null )
            return;
        if ( recyclerView.getAdapter() == null )
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast23578));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setPlaylist(playlist);
                if ( cacheService != null )
                    adapter.setCacheSource(cacheService);
            }
        }
        restoreScrollPosition();
        if ( (playlist != null) && (audioService != null) )
        {
            // Autoplay from the launching intent takes priority and fires only once, since
            // autoPlayTrack is reset to -1. It starts playback only when the service is stopped,
            // or paused on some other list, so it never interrupts a list that is actually
            // playing.
            if ( autoPlayTrack >= 0 )
            {
                boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() || (audioService.isPaused() && !currentlyPlaying) )
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // startOnLoad plays track 0 under the same condition. Both flags are cleared only
                // once the playlist and the service both exist; before the service binds they stay
                // set for onServiceConnected.
                if ( !startOnLoad )
                    return;
                boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() || (audioService.isPaused() && !currentlyPlaying) )
                    playTrack(0);
            }
            startOnLoad = false;
        }
    }

    /**
     * Shuffle mode for a new list: the current playlist's mode, else the bound service's, else
     * SEQUENTIAL. PlaylistManagerReceiver calls it before replacing playlist, so the old list's
     * mode carries over; SHUFFLE on the old list stays SHUFFLE on the reloaded one.
     */
    private Playlist.ShuffleMode resolveShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        if ( mode == null )
        {
            if ( playlist != null )
                mode = playlist.shuffleMode;
            else if ( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Scrolls to the row that recordCurrentScrollPosition saved in the activity's own preferences,
     * or to 0 when nothing was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if ( preferences != null )
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if ( layoutManager != null )
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void showCurrentTime(String text)
    {
        if ( currentTimeView == null )
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if ( currentTimeView != null )
            currentTimeView.setText(text);
    }

    /**
     * Saves the first fully visible row as listIndex; when no row is fully visible the result is
     * -1, which is stored as 0. With a playlist it also stores the playback state's name and the
     * current index. onPause and the refresh command call it, so restoreScrollPosition can come
     * back to that row.
     */
    private void recordCurrentScrollPosition()
    {
        if ( layoutManager != null )
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstVisible == -1 )
                firstVisible = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if ( preferences != null )
            {
                SharedPreferences.Editor editor = preferences.edit();
                if ( editor != null )
                {
                    editor.putInt("listIndex", firstVisible);
                    if ( playlist != null )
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
     * False while the audio service is unbound or before a list exists; otherwise isSamePlaylist
     * decides.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Write-settings access is a runtime grant only from API 23 (M). Older releases grant it at
     * install, so the answer there is true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Any running check is cancelled first, so two tasks never reconcile the cache at once. A new
     * task is built each time because an AsyncTask can be executed only once.
     */
    private void startCacheRefresh()
    {
        if ( cacheTask != null )
            cacheTask.cancel(true);
        cacheTask = new CacheRefreshTask();
        if ( cacheTask != null )
            cacheTask.execute();
    }

    /**
     * A null TelephonyManager counts as having telephony, so the ringtone check refuses only when
     * the phone type is reported as NONE.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and is refused.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Without a menu item yet, the spinner is started once the options menu is created.
    private void startRefreshSpinner()
    {
        // The pending flag lives in setRefreshingOnReady. onCreateOptionsMenu consumes it, and
        // onSaveInstanceState keeps it across recreation.
        boolean pending;
        if ( refreshItem != null )
        {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
            pending = true;
        setRefreshingOnReady = pending;
    }

    /**
     * Collapses the refresh item's action view and clears the pending flag, so a menu rebuilt
     * later won't restart the spinner.
     */
    private void stopRefreshSpinner()
    {
        if ( refreshItem != null )
            MenuItemCompat.collapseActionView(refreshItem);
        setRefreshingOnReady = false;
    }

    /**
     * Writes the current list back to Podcast23578_playlist.json: the list goes into the manager's
     * static slot, then the SAVE action starts with the file name. Called from onStop and after a
     * loaded list is installed.
     */
    private void savePlaylistToFile()
    {
        Intent saveIntent = new Intent("com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.action.SAVE", null, this, Podcast23578_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast23578_playlist.json");
        Podcast23578_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Set in onCreate before any list update runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * needRefresh decides whether the options menu keeps the refresh item, and is true for
     * expandable lists. setRefreshingOnReady records a spinner start requested before the menu
     * existed.
     */
    private boolean needRefresh;
    private boolean setRefreshingOnReady;

    /**
     * True while INFO_DIALOG is meant to be on screen. It is saved in instance state, and while it
     * is set onCreate loads the saved list with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list on screen. It is replaced whole when the manager delivers a list, and swapped for
     * the service's own object when the service already plays the same list.
     */
    private Playlist playlist;
    private CacheSource cacheSource;
    /**
     * Read from PodcastPreferences.getPlayMode on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * startOnLoad asks for track 0 once the list and the service are ready. autoPlayTrack holds an
     * index to play once they are ready, -1 for none, and comes from the AutoPlayTrack intent
     * extra.
     */
    private boolean startOnLoad;
    private int autoPlayTrack = -1;

    /**
     * The ringtone command in flight across the permission dialogs and screens; -1 in both means
     * none.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Whether the manager service builds the list rather than the resources directly. It is
     * restored from state, so onRestart and onStop know whether to reload or to save.
     */
    private boolean playlistExpandable;

    /**
     * The refresh menu item, or null when the menu hasn't been built yet or has no refresh item.
     */
    private MenuItem refreshItem;

    private int toolbarColor;

    /**
     * -1 until onCreate fills it from AppUtils.getAppNameResId; it is also passed to getAppName
     * for the fallback share text.
     */
    int themeColor = -1;

    /**
     * audioBindRequested stops onStart and playTrack from binding a second time before
     * onServiceConnected sets audioBound. onStop clears both when it unbinds.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Gates for the ringtone, notification and alarm commands in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * The current phase of the blinking time display.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so what is posted to it runs on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder holds a reference to the service; get() yields the service object, which
            // is cast here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            // With no playlist yet, only the options menu is refreshed. The list arrives later
            // through PlaylistManagerReceiver, which hands it to the service.
            if ( (playlist != null) && (audioService != null) )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( (servicePlaylist != null) && (servicePlaylist.size() != 0) )
                {
                    // The service already plays this list. Its Playlist object is adopted, so the
                    // activity and the service hold one object with one current index and state,
                    // and the adapter is pointed at it.
                    if ( playlist.isSamePlaylist(servicePlaylist) )
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service has no list or an empty one, so it gets this one. A different
                    // non-empty list is left playing untouched.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Cache statuses depend on what the service plays, so they are reconciled again
                // now that the service is known.
                startCacheRefresh();
                // The same autoplay rule as in refreshAdapter. The startOnLoad branch below plays
                // track 0 without that check.
                if ( autoPlayTrack >= 0 )
                {
                    if ( audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) )
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startOnLoad = false;
                }
                else if ( startOnLoad )
                {
                    playTrack(0);
                    startOnLoad = false;
                }
            }
            // Lets onPrepareOptionsMenu recompute the go-to-current-track item now that the
            // service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Selects the shared audio_cache.dat and loads this list's Podcast23578_cache.dat. A
            // LOADED broadcast naming either file makes AudioCacheServiceReceiver run another
            // cache check.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadCache("Podcast23578_cache.dat");
            // The audio service is marked active only when it plays this list.
            if ( (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) )
                audioService.setActive(true);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setCacheSource(cacheService);
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The adapter loses its cache source, so rows stop querying a service that is gone.
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setCacheSource(null);
        }
    };

    // Toggles the visibility of the current time display.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick applies the current phase and then flips it, so the time text shows and
            // hides on alternate ticks.
            if ( currentTimeView != null )
            {
                if ( blinkVisible )
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time display once a second while playing.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    // A position of -1 means none is known; the bar is set to that value and the
                    // time reads "0:00".
                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    // It reschedules itself only while playing, so the loop ends by itself after a
                    // pause or stop and must be posted again to resume.
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed(Podcast23578.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if ( position < 0 )
            return;

        // Opens the episode screen for this index; CLEAR_TOP reuses an episode screen already in
        // the back stack. The list goes over through the manager's static slot, and the launch is
        // routed through AdLoader.showInterstitial with an ActivityLauncher that holds the intent.
        Intent trackIntent = new Intent(this, Podcast23578_Episode.class);
        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        trackIntent.putExtra("TRACK_INDEX", position);
        Podcast23578_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, trackIntent));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each item's group id names the command that onContextItemSelected handles, and its item
        // id is the row position. Without a bound cache service, only share and track info are
        // offered.
        if ( (playlist != null) && playlist.isValidIndex(position) )
        {
            AudioItem item = playlist.getItem(position);
            if ( item != null )
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if ( cacheService != null )
            {
                // Remote tracks not yet stored get download and stream commands. Local or stored
                // tracks get play, and delete when stored.
                if ( (item != null) && item.isRemote() && !item.isLocalFile() && !cacheService.isStored(item.uri) )
                {
                    // Download commands appear only when the status is none of QUEUED,
                    // DOWNLOADING, DOWNLOADED or PLAYING. Download-and-play is also dropped while
                    // the track is streaming.
                    if ( downloadEnabled )
                    {
                        // First check to see whether the download is already queued or in progress
                        CacheItem.CacheState state;
                        String uri = item.uri;
                        boolean queued = true;
                        if ( (cacheService != null) && ((state = cacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED) &&
                                (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) &&
                                (state != CacheItem.CacheState.PLAYING) )
                        {
                            queued = false;
                        }
                        if ( !queued )
                        {
                            if ( cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING )
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    boolean downloading = false;
                    if ( (cacheService != null) && (cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING) )
                        downloading = true;
                    if ( downloading )
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                    // Stream is offered when the status is none of STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING. For example, a QUEUED track gets no download commands
                    // from the check above but does get stream here.
                    CacheItem.CacheState state;
                    String uri2 = item.uri;
                    boolean queued = true;
                    if ( (cacheService != null) && ((state = cacheService.getStatus(uri2)) != CacheItem.CacheState.STREAMING) &&
                            (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) &&
                            (state != CacheItem.CacheState.PLAYING) )
                    {
                        queued = false;
                    }
                    if ( !queued )
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);

                    // Pause needs this row to be the service's current track on this list, and
                    // playing; stop needs it playing or paused. Rewind is offered when the
                    // service's position is past 0, or, for any other row, when the cache holds
                    // saved progress above 0.
                    boolean currentlyPlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if ( currentlyPlaying && audioService.isPlaying() )
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    if ( currentlyPlaying && (audioService.isPlaying() || audioService.isPaused()) )
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        int audioPosition = audioService != null ? audioService.getPosition() : -1;
                        if ( audioPosition > 0 )
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else
                    {
                        if ( cacheService.getProgress(item.uri) > 0 )
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // This branch follows the list's own state: play unless this row is current
                    // and Playing, pause while Playing or Preparing, stop unless Stopped.
                    boolean currentlyPlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = playlist.state;
                    if ( !currentlyPlaying || (state != AudioService.PlaybackState.Playing) )
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    if ( currentlyPlaying )
                    {
                        if ( (state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing) )
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        if ( state != AudioService.PlaybackState.Stopped )
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        int audioPosition = audioService != null ? audioService.getPosition() : -1;
                        if ( audioPosition > 0 )
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else
                    {
                        if ( cacheService.getProgress(item.uri) > 0 )
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if ( (item != null) && cacheService.isStored(item.uri) )
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
            // Share depends on shareEnabled; track info is offered for every valid row.
            if ( shareEnabled )
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Title and type that the base activity reports to analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast23578_activity_title);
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

    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared static checker whether the "material" parent can be reached from this
     * activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the return from the write-settings screen is handled; the result code is ignored
        // and canWriteSettings is asked again. If access was granted and a ringtone command is
        // pending, it moves on to the storage check; otherwise the pending command is dropped.
        // Every request code still reaches super.
        switch ( requestCode )
        {
            case WRITE_PERMISSION_REQUEST:
                if ( canWriteSettings() )
                {
                    // This request was triggered by a ringtone type menu command. If we have any pending command,
                    // trigger execution.
                    if ( pendingRequestCode != -1 && pendingPosition != -1 )
                        applyRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches on the clicked view's id; a null view is ignored.
        if ( view == null )
            return;
        int id = view.getId();
        // Play hands this list to the service first, so the index sent refers to it. That index is
        // the list's current one, or 0 when there is no list.
        if ( id == R.id.play )
        {
            if ( audioService != null )
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", playlistIndex);
                playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast23578");
            }
        }
        else if ( id == R.id.pause )
        {
            if ( audioService != null )
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if ( id == R.id.stop )
        {
            if ( audioService != null )
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if ( id == R.id.prev )
        {
            // While the service isn't playing this list, prev and next only move the list's own
            // current index and redraw, with no playback. Otherwise the service is asked to change
            // track.
            if ( !isPlayingThisPlaylist() )
            {
                if ( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
        }
        else if ( id == R.id.next )
        {
            if ( !isPlayingThisPlaylist() )
            {
                if ( playlist != null )
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
        }
        else if ( id == R.id.indicator_shuffle )
        {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from resolveShuffleMode. Only the
            // playlist's own mode changes, and the service and preferences are not told. With no
            // list, the toast still appears but nothing is stored.
            Playlist.ShuffleMode mode = resolveShuffleMode();
            String message;
            if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            if ( playlist != null )
                playlist.shuffleMode = mode;
            if ( toast == null )
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if ( toast != null )
            {
                toast.setText(message);
                toast.show();
            }
        }
        else if ( id == R.id.indicator_repeat )
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing list or repeat mode
            // counts as OFF, so the first tap turns on single-track repeat.
            switch ( ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF )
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu, and the group id is the
        // command. An item id of -1 goes straight to super.
        int pos = item.getItemId();
        if ( pos != -1 )
        {
            int groupId = item.getGroupId();
            switch ( groupId )
            {
                case 1:
                    // Ringtone, notification and alarm follow one flow: write-settings access
                    // first, through requestWriteSettings when it is missing, then the storage
                    // permission in applyRingtoneWithPermission.
                    if ( canSetRingtone )
                    {
                        if ( canWriteSettings() )
                            applyRingtoneWithPermission(WRITE_RINGTONE_PERMISSION_REQUEST, pos);
                        else
                            requestWriteSettings(WRITE_RINGTONE_PERMISSION_REQUEST, pos);
                    }
                    break;
                case 2:
                    if ( canSetNotification )
                    {
                        if ( canWriteSettings() )
                            applyRingtoneWithPermission(WRITE_NOTIFICATION_PERMISSION_REQUEST, pos);
                        else
                            requestWriteSettings(WRITE_NOTIFICATION_PERMISSION_REQUEST, pos);
                    }
                    break;
                case 3:
                    if ( canSetAlarm )
                    {
                        if ( canWriteSettings() )
                            applyRingtoneWithPermission(WRITE_ALARM_PERMISSION_REQUEST, pos);
                        else
                            requestWriteSettings(WRITE_ALARM_PERMISSION_REQUEST, pos);
                    }
                    break;
                case 4:
                    if ( shareEnabled )
                    {
                        Intent shareIntent = null;
                        if ( playlist != null )
                        {
                            AudioItem audioItem = playlist.getItem(pos);
                            if ( audioItem != null )
                            {
                                // describeTrack wraps its text in listening_to; the app-name
                                // message is used only when that result is empty.
                                String message = describeTrack(audioItem);
                                if ( message.length() == 0 )
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
                        if ( shareIntent != null )
                            startActivity(shareIntent);
                    }
                    break;
                case 6:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if ( audioItem != null )
                        {
                            // Storing the item and showing the progress dialog is all that happens
                            // here; onPrepareDialog starts the fetch.
                            trackInfoItem = audioItem;
                            showDialog(GETTING_INFO_DIALOG);
                        }
                    }
                    break;
                case 11:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if ( (audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream() )
                        {
                            // Download and play: a play PendingIntent with a fresh request code is
                            // built for this row and passed to the cache service with the
                            // download. Without a bound service, the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY true and the PendingIntent as
                            // AUTOPLAY_INTENT. Live streams are skipped.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, pos, audioItem.title, requestCode);
                            if ( pendingIntent != null )
                            {
                                if ( cacheService != null )
                                    cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast23578");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if ( (audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream() )
                        {
                            // Plain download, taking the same two routes but with AUTOPLAY false
                            // and no play intent.
                            if ( cacheService != null )
                                cacheService.startDownload(audioItem.uri, false);
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if ( (playlist != null) && (cacheService != null) )
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if ( audioItem != null )
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case 14:
                case 15:
                    // Stream and play share one path: playTrack starts the service at this row,
                    // resuming from saved progress when the cache has any.
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast23578");
                    break;
                case 16:
                    if ( audioService != null )
                    {
                        // Pause and stop act only on the row that is the service's current track
                        // on this list; other rows do nothing. playerType and setActive are set
                        // before the intent is sent.
                        boolean currentlyPlaying = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if ( currentlyPlaying )
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if ( audioService != null )
                    {
                        boolean currentlyPlaying = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if ( currentlyPlaying )
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if ( (audioService != null) && (playlist != null) )
                    {
                        // Rewind on the current track seeks the player to 0 and clears the saved
                        // progress. For any other row only the saved progress is reset, which
                        // needs the cache service. The list redraws only when something was reset.
                        boolean rewound = false;
                        boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if ( currentlyPlaying )
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if ( cacheService != null )
                                cacheService.setProgress(playlist.getUri(pos), 0);
                            rewound = true;
                        }
                        else if ( cacheService != null )
                        {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            rewound = true;
                        }
                        if ( rewound )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if ( audioItem != null )
                        {
                            // Delete goes to the bound service or, when unbound, out as a DELETE
                            // intent. AudioCacheServiceReceiver shows a toast when a DELETED
                            // broadcast names a uri in this list.
                            if ( cacheService != null )
                                cacheService.deleteFile(audioItem.uri);
                            else
                            {
                                Intent deleteIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Known groups report the event as handled even when their guard skipped the work.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Ids of the managed dialogs, passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int INFO_DIALOG = 2;
    private static final int GETTING_INFO_DIALOG = 3;
    /**
     * The content view of INFO_DIALOG, kept by onCreateDialog for onPrepareDialog and
     * onSaveInstanceState. The text and scroll fields below feed that dialog, and all of them are
     * saved in instance state.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * trackInfoItem is the track whose info is wanted, non-null from the menu pick until the fetch
     * ends. trackInfoTaskRef is the running fetch, cancelled from the progress dialog and from
     * onDestroy.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTaskRef;
    /**
     * A uri for which live-stream info is skipped through isDifferentFromLastHtml; it is kept in
     * instance state under LastBad7Html. volatile makes a write from another thread visible to the
     * UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean wasRetained;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast23578_activity_title);

        // The RecyclerView and its layout manager are set up before any branch below can call
        // refreshAdapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means themeColor is not yet set.
        if ( -1 == themeColor )
            themeColor = AppUtils.getAppNameResId(this);

        // 24 × 3600 × 1000 = 86,400,000 ms, one day, the same as DEFAULT_CACHE_INTERVAL; it is
        // passed as the maximum age of the saved list file.
        long checkInterval = 24 * 3600 * 1000;

        if ( savedInstanceState != null )
        {
            // Dialog text, the pending fetch item, the status line and the menu flags come back
            // from saved state. A restored trackInfoItem lets onPrepareDialog resume the fetch.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null )
                showStatusText(statusText);

            setRefreshingOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if ( intent != null )
        {
            // AutoPlayTrack defaults to -1, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startOnLoad = intent.getBooleanExtra("fromNotification", false);
        }
        startOnLoad = false;

        // With the manager idle, the list is requested now. Expandable lists come from the
        // manager's saved file and need the refresh item; the others are built at once from the
        // four resource arrays and shown.
        if ( !Podcast23578_PlaylistManager.isLoading(this) )
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23578_track_types, R.array.Podcast23578_track_files);
            if ( playlistExpandable )
            {
                needRefresh = true;
                // While track info is being shown or fetched, load the saved playlist regardless of its age.
                loadPlaylist(!showingTrackInfo && (trackInfoItem == null) ? checkInterval : 0L);
            }
            else
            {
                // Built with the same id, type, modes and detail screen that expandPlaylist uses,
                // but with the tracks added directly.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast23578/podcast_playlist_37";
                builder = builder.addTracks(this, R.array.Podcast23578_track_files, R.array.Podcast23578_track_titles, R.array.Podcast23578_track_descriptions, R.array.Podcast23578_track_types);
                builder.type = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast23578_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else
        {
            // The PlaylistManager is already busy; its broadcast delivers the playlist.
            if ( savedInstanceState == null )
            {
                // On a fresh start the expandable flag is worked out again; after recreation the
                // restored flags stand.
                boolean fromResources = Playlist.isExpandable(this, R.array.Podcast23578_track_types, R.array.Podcast23578_track_files);
                playlistExpandable = fromResources;
                needRefresh = fromResources;
            }
            // An expansion already running shows the spinner.
            if ( Podcast23578_PlaylistManager.isExpanding(this) )
                startRefreshSpinner();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, container);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if ( display != null )
            displayRotation = display.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch ( id )
        {
            case INFO_DIALOG:
            {
                // The view is kept so onPrepareDialog can fill it each time the dialog shows. OK
                // and cancel both clear showingTrackInfo, so state saved afterwards marks the
                // dialog as closed.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case GETTING_INFO_DIALOG:
            {
                // An indeterminate spinner shown while a fetch runs. Cancelling it, when a task
                // exists, stops the task, forgets the item and removes the dialog so it is built
                // fresh next time.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if ( trackInfoTaskRef != null )
                        {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // With showShareItem set, share is shown as an always-visible action with the share icon;
        // otherwise it is removed.
        if ( shareActionVisible() )
        {
            MenuItem item = menu.findItem(R.id.share);
            if ( item != null )
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( item != null )
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item exists only for expandable lists, and a spinner start requested before
        // the menu existed runs now. Otherwise refreshItem is null and both spinner methods skip
        // the view.
        if ( needRefresh )
        {
            refreshItem = menu.findItem(R.id.refresh);
            if ( setRefreshingOnReady )
                startRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the banner into the same container that onCreate used.
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, container);
    }

    @Override
    public void onDestroy()
    {
        // Cancels any track-info fetch, then forgets the item and the service reference.
        if ( trackInfoTaskRef != null )
        {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // result tells whether the item was handled; followupIntent is an activity to start after
        // the switch.
        boolean result = true;

        int itemId = item.getItemId();

        Intent followupIntent = null;

        switch ( itemId )
        {
            case R.id.share:
            {
                String message = "";
                // Share text: when the service has a track, its now-playing text in listening_to
                // (unless empty or equal to the no_track string) followed by the track's uri; else
                // the list's current track through describeTrack; failing both, the app name. For
                // example, now playing "Ep 1" gives listening_to of "Ep 1", a space, then the uri.
                if ( audioService != null && audioService.hasTrack() )
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)) )
                        message = getString(R.string.listening_to, trackTitle);
                    AudioItem item2 = audioService.getCurrentItem();
                    if ( item2 != null )
                    {
                        if ( message.length() > 0 )
                            message += " ";
                        message += item2.uri;
                    }
                }
                else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
                {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if ( message.length() == 0 )
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            }
            case R.id.goto_current_track:
            {
                // Opens the episode screen for the current index only when the service plays this
                // list and an index is set; otherwise it shows a toast.
                boolean handled = false;
                if ( playlist != null && audioService != null )
                {
                    boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if ( currentlyPlaying && (currentIndex != -1) )
                    {
                        handled = true;
                        followupIntent = new Intent(this, Podcast23578_Episode.class);
                        followupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        followupIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast23578_PlaylistManager.setLoadedPlaylist(playlist);
                    }
                }
                if ( !handled )
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    followupIntent = null;
                }
                break;
            }
            case R.id.stop:
            {
                if ( audioService != null )
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.refresh:
            {
                // The scroll row is saved first, so refreshAdapter can return to it once the
                // expanded list arrives.
                recordCurrentScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast23578");
                break;
            }
            case R.id.preferences:
            {
                followupIntent = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
            {
                // The shuffle items return false, so the base class also sees them.
                if ( playlist != null ) playlist.shuffleMode = (itemId == R.id.shuffle_mode_on) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                // The repeat items report not handled when there is no list, which leaves them to
                // the base class.
                if ( playlist != null )
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if ( playlist != null )
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if ( playlist != null )
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;
            }
            default:
                result = false;
                break;
        }

        // When a screen is opened, the base class isn't consulted; otherwise an unhandled item
        // falls through to it.
        if ( followupIntent != null )
        {
            startActivity(followupIntent);
        }
        else
            result = result || super.onOptionsItemSelected(item);

        return result;
    }

    private boolean shareActionVisible()
    {
        return showShareItem;
    }

    /**
     * True when html is non-null and differs from lastBadHtml; with lastBadHtml null, any non-null
     * uri passes.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll row and playback state are saved each time the screen goes to the background.
        recordCurrentScrollPosition();
        wasRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every show. INFO_DIALOG fills the kept view from the trackInfo fields, and
        // GETTING_INFO_DIALOG starts the fetch for trackInfoItem.
        super.onPrepareDialog(id, dialog);
        switch ( id )
        {
            case INFO_DIALOG:
            {
                // Each section shows only when its text is non-empty. setTrackInfo always leaves
                // artist, album and year empty; only a file's tags fill them.
                if ( showingTrackInfo && (trackInfoView != null) )
                {
                    // An empty title falls back to the track_has_no_title string.
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if ( titleView != null )
                        titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    // Each section has a heading, a line view and a text view, and all three are
                    // shown or hidden together.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) )
                    {
                        if ( artistHeading != null )
                            artistHeading.setVisibility(View.VISIBLE);
                        if ( artistLine != null )
                            artistLine.setVisibility(View.VISIBLE);
                        if ( artistView != null )
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( artistHeading != null )
                            artistHeading.setVisibility(View.GONE);
                        if ( artistLine != null )
                            artistLine.setVisibility(View.GONE);
                        if ( artistView != null )
                            artistView.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) )
                    {
                        if ( albumHeading != null )
                            albumHeading.setVisibility(View.VISIBLE);
                        if ( albumLine != null )
                            albumLine.setVisibility(View.VISIBLE);
                        if ( albumView != null )
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( albumHeading != null )
                            albumHeading.setVisibility(View.GONE);
                        if ( albumLine != null )
                            albumLine.setVisibility(View.GONE);
                        if ( albumView != null )
                            albumView.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) )
                    {
                        if ( yearHeading != null )
                            yearHeading.setVisibility(View.VISIBLE);
                        if ( yearLine != null )
                            yearLine.setVisibility(View.VISIBLE);
                        if ( yearView != null )
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( yearHeading != null )
                            yearHeading.setVisibility(View.GONE);
                        if ( yearLine != null )
                            yearLine.setVisibility(View.GONE);
                        if ( yearView != null )
                            yearView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) )
                    {
                        if ( shoutcastHeading != null )
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if ( shoutcastLine != null )
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if ( shoutcastView != null )
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( shoutcastHeading != null )
                            shoutcastHeading.setVisibility(View.GONE);
                        if ( shoutcastLine != null )
                            shoutcastLine.setVisibility(View.GONE);
                        if ( shoutcastView != null )
                            shoutcastView.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) )
                    {
                        if ( descriptionHeading != null )
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if ( descriptionLine != null )
                            descriptionLine.setVisibility(View.VISIBLE);
                        if ( descriptionView != null )
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll offset is posted to the scroll view rather than applied
                            // at once, so it takes effect after the dialog's content is laid out.
                            // trackInfoScrollY comes from onSaveInstanceState and is reset to 0 by
                            // showTrackInfo.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if ( scrollView != null )
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if ( descriptionHeading != null )
                            descriptionHeading.setVisibility(View.GONE);
                        if ( descriptionLine != null )
                            descriptionLine.setVisibility(View.GONE);
                        if ( descriptionView != null )
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case GETTING_INFO_DIALOG:
            {
                // A live stream fetches Shoutcast info by its uri. A uri equal to lastBadHtml
                // skips the fetch and shows the info dialog without stream details.
                if ( trackInfoItem != null )
                {
                    final AudioItem item = trackInfoItem;

                    if ( item.type.isLiveStream() )
                    {
                        if ( isDifferentFromLastHtml(item.uri) )
                        {
                            trackInfoItem = item;
                            // All four callbacks end in showTrackInfo, with empty() standing for
                            // no stream info on the error and not-found paths.
                            StreamInfoTask.DownloadCallback listener = new StreamInfoTask.DownloadCallback() {
                                @Override
                                public void onDownloaded(ShoutcastInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                public void onInfoError(String details)
                                {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }

                                public void onInfoFound(ShoutcastInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                public void onInfoNotFound(String details)
                                {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTaskRef = task;
                            task.execute(item.uri);
                        }
                        else
                            showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    else
                    {
                        trackInfoItem = item;
                        // On an error or not-found result, the task and item are cleared before a
                        // dialog with just the title and description appears. A full TrackInfo
                        // result goes to Podcast23578_TrackInfoLoaded with this activity and the
                        // item.
                        TrackInfoListener listener = new TrackInfoListener() {
                            public void onInfoError(final String details)
                            {
                                trackInfoTaskRef = null;
                                trackInfoItem = null;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }

                            @Override
                            public void onTrackInfo(final TrackInfo info)
                            {
                                new Podcast23578_TrackInfoLoaded(Podcast23578.this, item).onTrackInfo(info);
                            }

                            public void onInfoFound(ShoutcastInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            public void onInfoNotFound(final String details)
                            {
                                trackInfoTaskRef = null;
                                trackInfoItem = null;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };

                        // Bundled assets are opened by file descriptor, under the list's folder
                        // when it has one: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                        // Other tracks are fetched by uri through RemoteInfoTask.
                        if ( item.isAsset() )
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTaskRef = task;
                            try
                            {
                                String filepathOrUrl = item.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if ( (audioFolder != null) && !"".equals(audioFolder) )
                                    filepathOrUrl = audioFolder + "/" + filepathOrUrl;
                                task.execute(getAssets().openFd(filepathOrUrl));
                            }
                            catch (IOException e)
                            {
                                // When the asset can't be opened, the progress dialog gives way to
                                // the info dialog with just the title and description, by the same
                                // steps as showTrackInfo.
                                e.printStackTrace();
                                trackInfoTaskRef = null;
                                trackInfoItem = null;
                                if ( mainHandler != null )
                                {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_INFO_DIALOG);
                                            setTrackInfo(item, ShoutcastInfo.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTaskRef = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // No item is left to fetch, so the progress dialog is removed through the
                    // handler, and the removal runs after the current show call returns.
                    if ( mainHandler != null )
                    {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // If we aren't currently playing this playlist, "Go to current track" should be hidden.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if ( item != null )
        {
            boolean visible = false;
            // The item also stays hidden while the service is unbound or no list exists.
            if ( playlist != null && audioService != null )
            {
                boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if ( !currentlyPlaying || (currentIndex == -1) )
                    visible = false;
                else
                    visible = true;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch ( requestCode )
        {
            // The request code picks the type, and the row comes from pendingPosition, saved by
            // applyRingtoneWithPermission. A denied or cancelled request does nothing.
            case WRITE_RINGTONE_PERMISSION_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                    setTrackAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case WRITE_NOTIFICATION_PERMISSION_REQUEST:
            {
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                    setTrackAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case WRITE_ALARM_PERMISSION_REQUEST:
            {
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                    setTrackAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending command is dropped after any result, granted or not.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart()
    {
       super.onRestart();
        // Only expandable lists reload on return. An EXPANDED status from the manager runs the
        // expansion again; SAVED reloads the file with DEFAULT_CACHE_INTERVAL, 86,400,000 ms, as
        // its maximum age.
        if ( playlistExpandable )
        {
            AdLoader.reset();
            PlaylistStatus status = Podcast23578_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED )
                loadPlaylist(DEFAULT_CACHE_INTERVAL);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The last text given to showStatusText; saved in instance state.
     */
    private String statusText;

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item is stored only while a fetch is unfinished; otherwise onCreate restores it as
        // null.
        if ( trackInfoItem != null )
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's live scroll offset is read only while it is showing; otherwise no offset is
        // written and onCreate reads 0.
        if ( showingTrackInfo && (trackInfoView != null) )
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null )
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
        outState.putBoolean("StartProgressWhenActionReady", setRefreshingOnReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The play-mode preference is read again on every start.
        playerType = PodcastPreferences.getPlayMode(this);
        // The audio service is bound with BIND_AUTO_CREATE, which creates it if needed.
        // audioBindRequested keeps a second bind from going out before onServiceConnected.
        if ( !audioBound && !audioBindRequested )
        {
            audioBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if ( !cacheBound && !cacheBindRequested )
        {
            // The cache service is both started and bound. As a started service it keeps running
            // after onStop unbinds, and BIND_IMPORTANT raises its priority while bound.
            cacheBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(bindIntent);
            bindService(bindIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if ( cacheBound && (cacheService != null) )
        {
            // Already bound: the cache files are selected and loaded again.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadCache("Podcast23578_cache.dat");
        }
        // Each receiver is registered once per start and is unregistered and nulled in onStop, so
        // the null checks keep a repeated onStart from registering twice. All go through
        // LocalBroadcastManager, so only broadcasts sent inside this app arrive.
        if ( cacheReceiver == null )
        {
            // Cache service events: downloads, status changes, already-cached files, deletions,
            // cache loads, cancellations and errors.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if ( cacheReceiver != null )
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if ( audioServiceReceiver == null )
        {
            // Playback events, which AudioServiceReceiver acts on only while the service plays
            // this list.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if ( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if ( playlistReceiver == null )
        {
            // Playlist manager results: loaded, not loaded, saved, expanded, and errors.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * shareEnabled gates the per-row share command; showShareItem gates the toolbar share action.
     */
    private boolean shareEnabled = true;
    private boolean showShareItem = true;

    /**
     * The index becomes the list's current one even when nothing plays. The item comes from the
     * adapter, so nothing starts before refreshAdapter has created one, or without a service.
     */
    private void playTrack(int index)
    {
        if ( playlist != null )
            playlist.setCurrentIndex(index);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if ( adapter != null )
            audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        if ( (audioItem != null) && (audioService != null) )
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", index);
            // Saved progress from the cache is sent as SEEK_TO when it is 0 or more, so playback
            // resumes where it stopped; a stored 90000 is sent unchanged as SEEK_TO 90000.
            if ( cacheService != null )
            {
                int seekTo = cacheService.getProgress(audioItem.uri);
                if ( seekTo >= 0 )
                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
            }
            startService(playIntent);
            // The cached title view is dropped, so showStatusText looks it up again.
            trackTitleView = null;
            // If the service isn't bound yet, the play intent is also used to bind it, and
            // onServiceConnected finishes the setup.
            if ( !audioBound )
            {
                audioBindRequested = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;
    private CacheRefreshTask cacheTask;
    /**
     * 86,400,000 ms, one day; the maximum age that onRestart passes to loadPlaylist.
     */
    private final static long DEFAULT_CACHE_INTERVAL = 86400000;
    /**
     * Static, so shared by all instances; it gates the download commands in the context menu.
     */
    private static boolean downloadEnabled = true;

    private Toast toast = null;

    private int resumePosition = -536870913;
    private int lastPosition = -536870913;

    /**
     * The same pattern as audioBound and audioBindRequested, for the cache service.
     */
    private boolean cacheBindRequested = false;
    private boolean cacheBound;

    @Override
    public void onStop()
    {
        super.onStop();
        // Expandable lists are written back unless the manager is already saving.
        if ( playlistExpandable )
            if ( !Podcast23578_PlaylistManager.isSaving(this) )
                savePlaylistToFile();
        // The cache check is cancelled first because it reads cacheService and audioService, which
        // are unbound below.
        if ( cacheTask != null )
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if ( audioBound )
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // Rows stop querying the cache service before it is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ( adapter != null )
            adapter.setCacheSource(null);
        // The save request receives the service reference before the unbind below nulls
        // cacheService.
        AudioCacheService.requestSaveCache(this, cacheService);
        if ( cacheBound )
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if ( cacheReceiver != null )
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if ( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views cached by showStatusText and the position handler are dropped and looked up
        // again on next use.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchIndex)
    {
        // -1 means no colour was found, and the previous toolbarColor is kept.
        if ( color != -1 )
            toolbarColor = color;
    }

    /**
     * Empty and without a super call, so nothing runs here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView()
    {
        // Uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Background check that brings each track's cache entry in line with the files on storage and
     * with what the audio service is playing. It returns whether anything changed, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheRefreshTask extends AsyncTask<Object,Object,Object>
    {
        public CacheRefreshTask()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean modified = false;
            // The three fields are copied once, so the whole pass works on one snapshot even if
            // onStop nulls them meanwhile.
            Playlist playlistToUse = playlist;
            AudioCacheService cacheServiceToUse = cacheService;
            AudioService audioService = Podcast23578.this.audioService;
            if ( (playlistToUse != null) && (cacheServiceToUse != null) )
            {
                // With keepFiles false, every file counts as missing.
                boolean keepFiles = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
                if ( audioService != null )
                {
                    boolean currentlyPlaying = playlistToUse.isSamePlaylist(audioService.getPlaylist());
                    // When this list isn't the one playing, an empty item stands in, so no row
                    // counts as the playing track.
                    AudioItem audioItem = currentlyPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlistToUse.size();
                    for ( int i = 0; i < count; i++ )
                    {
                        // Checked on every row, so cancel(true) from startCacheRefresh or onStop
                        // ends the pass early.
                        if ( isCancelled() )
                            break;
                        AudioItem item = playlistToUse.getItem(i);
                        if ( item != null )
                        {
                            String uri = item.uri;
                            boolean trackIsPlaying = item.isSameAs(audioItem);
                            if ( cacheServiceToUse.isCached(uri) )
                            {
                                CacheItem cacheItem = cacheServiceToUse.getCacheItem(uri);
                                // A persistent entry whose file is gone loses its persistent mark.
                                if ( cacheItem.persistent )
                                {
                                    boolean fileExists = keepFiles && cachedFileExists(cacheItem.fileName);
                                    if ( !fileExists )
                                    {
                                        cacheServiceToUse.setPersistent(uri, false);
                                        modified = true;
                                    }
                                }
                                else
                                {
                                    // A non-persistent DOWNLOADED entry becomes persistent when
                                    // its file exists and is reset to NONE when it doesn't. For
                                    // example, a finished download whose file is present gets
                                    // marked persistent, modified turns true, and the list
                                    // redraws.
                                    if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                    {
                                        boolean fileExists = keepFiles && cachedFileExists(cacheItem.fileName);
                                        if ( fileExists )
                                            cacheServiceToUse.setPersistent(uri, true);
                                        else
                                            cacheServiceToUse.setStatus(uri, CacheItem.CacheState.NONE);
                                        modified = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued remote tracks that aren't live
                                // streams start downloading.
                                if ( autoDownload && (state == CacheItem.CacheState.QUEUED) )
                                {
                                    if ( item.isRemote() )
                                    {
                                        if ( !item.type.isLiveStream() )
                                            cacheServiceToUse.startDownload(item.uri, false);
                                    }
                                }
                                else if ( (state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING) )
                                {
                                    // A PLAYING or STREAMING mark on a row that isn't the track
                                    // actually playing becomes STOPPED.
                                    if ( !currentlyPlaying || !trackIsPlaying )
                                    {
                                        cacheServiceToUse.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The playing track gets STREAMING or PLAYING by how the service plays
                            // it, or PAUSED. In any other service state its status is left
                            // unchanged.
                            if ( currentlyPlaying && trackIsPlaying )
                            {
                                boolean changed = false;
                                if ( audioService.isPlaying() )
                                {
                                    if ( audioService.isStreaming() )
                                        cacheServiceToUse.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheServiceToUse.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if ( audioService.isPaused() )
                                {
                                    cacheServiceToUse.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                                modified = modified || changed;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the file checks run, and playing marks
                    // are left as they are.
                    int count = playlistToUse.size();
                    for ( int i = 0; i < count; i++ )
                    {
                        if ( isCancelled() )
                            break;
                        AudioItem item = playlistToUse.getItem(i);
                        if ( item != null )
                        {
                            String uri = item.uri;
                            if ( cacheServiceToUse.isCached(uri) )
                            {
                                CacheItem cacheItem = cacheServiceToUse.getCacheItem(uri);
                                if ( cacheItem.persistent )
                                {
                                    boolean fileExists = keepFiles && cachedFileExists(cacheItem.fileName);
                                    if ( !fileExists )
                                    {
                                        cacheServiceToUse.setPersistent(uri, false);
                                        modified = true;
                                    }
                                }
                                else
                                {
                                    if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                    {
                                        boolean fileExists = keepFiles && cachedFileExists(cacheItem.fileName);
                                        if ( fileExists )
                                            cacheServiceToUse.setPersistent(uri, true);
                                        else
                                            cacheServiceToUse.setStatus(uri, CacheItem.CacheState.NONE);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected void onCancelled()
        {
            // Nothing to do
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Nothing is redrawn after a cancel or when no entry changed.
            boolean modified = (Boolean) result;
            boolean cancelled = isCancelled();
            if ( cancelled || !modified )
                return;
            if ( recyclerView != null )
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            RecyclerView.Adapter adapter = null;
            String action = intent.getAction();
            // Any status change redraws every row.
            if ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action) )
            {
                adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) )
            {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if ( (uri != null) && (uri.length() > 0) && (playlist != null) )
                    playlist.indexOfUri(uri);
            }
            else if ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action) )
            {
                // The deletion toast shows only for tracks in this list.
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if ( (uri != null) && (uri.length() > 0) && (playlist != null) && (playlist.indexOfUri(uri) != -1) )
                    Toast.makeText(Podcast23578.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
            else if ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action) )
            {
                // A load of either cache file starts a new cache check and a redraw.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                if ( (fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast23578_cache.dat")) )
                {
                    startCacheRefresh();
                    adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action) )
            {
            }
            else if ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action) )
            {
                // Error text from the cache service is shown as given; an empty message shows
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if ( (errorMessage != null) && (errorMessage.length() > 0) )
                    Toast.makeText(Podcast23578.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Receiver for audio service broadcasts; they are only handled while this playlist is the one being played.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            recognizeState:
            {
                // The labelled block is left at once while another list is playing, so no branch
                // below runs.
                if ( !isPlayingThisPlaylist() )
                    break recognizeState;

                // A state change redraws every row.
                if ( "com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action) )
                {
                    String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else if ( "com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action) )
                {
                    // The seek bar is looked up lazily, and its maximum is reset to the current
                    // duration on every update, so it follows track changes.
                    if ( seekBar == null ) seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if ( seekBar != null && audioService != null ) seekBar.setMax(audioService.getDuration());
                    if ( seekBar != null )
                    {
                        int newPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        showCurrentTime(TimeFormatter.format(newPosition));
                    }
                }
                else if ( "com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
                {
                }
                else if ( "com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action) )
                {
                }
                else if ( "com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action) )
                {
                    // A playback error replaces the status line through showStatusText, which also
                    // keeps it for instance state.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                    if ( errorMessage != null )
                        showStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
            }
            else if ( "com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(action) )
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // Worked out before playlist is replaced. It is true when the service has no list
                // or is playing the old one, which means the new list should go to the service.
                boolean wasSessionPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                // The list itself comes through the manager's static slot, not through the intent.
                Playlist loadedPlaylist = Podcast23578_PlaylistManager.getLoadedPlaylist();
                if ( loadedPlaylist != null )
                {
                    // A loaded list takes the saved repeat mode and the resolved shuffle mode,
                    // whatever the file held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncAdaptersOnPlaylistChange carries over the playing track's index and
                    // state first; then the adapter shows the list, and the result is saved back
                    // to the file.
                    syncAdaptersOnPlaylistChange(playlist);
                    refreshAdapter();
                    savePlaylistToFile();
                    // The list is handed to the service again when it had none or had the old one,
                    // even if syncAdaptersOnPlaylistChange returned early.
                    if ( wasSessionPlaylist )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ( "com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // No saved list could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ( "com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                boolean wasSessionPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Podcast23578_PlaylistManager.getLoadedPlaylist();
                if ( loadedPlaylist != null )
                {
                    // The same install steps as for a loaded list, but without saving here, since
                    // expandPlaylist asked for SAVE_AFTER_EXPANDING. The spinner stops whether or
                    // not a list arrived.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAdaptersOnPlaylistChange(playlist);
                    refreshAdapter();
                    if ( wasSessionPlaylist )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshSpinner();
            }
            else if ( "com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
            {
            }
            else if ( "com.mivorio.dev5592.app509392.Podcast23578.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                // The status travels as an enum name. valueOf throws IllegalArgumentException for
                // a name PlaylistStatus doesn't have, and only ERROR_EXPANDING stops the spinner.
                String stateString = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                if ( stateString != null )
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateString);
                    if ( playlistStatus == PlaylistStatus.ERROR_EXPANDING )
                        stopRefreshSpinner();
                }
            }
        }
    }

    /**
     * Null while unbound. The service connections set them, and most handlers and CacheRefreshTask
     * read them.
     */
    private AudioCacheService cacheService;
    private AudioService audioService;

}
