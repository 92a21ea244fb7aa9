/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads, sharing and
 * per-track info from it. The list comes from one of two places. It is built directly from
 * resource arrays, or it is loaded or expanded by Podcast40158_PlaylistManager, which answers with
 * local broadcasts that PlaylistManagerReceiver turns into the shared playlist field. onStart
 * binds AudioService and AudioCacheService and registers four local receivers; onStop saves,
 * unbinds and unregisters them in turn. Row clicks open the episode screen, and context-menu
 * choices map a group id to one action. The track-info dialogs run an async lookup from
 * onPrepareDialog and fill their views from fields that survive rotation through the saved-state
 * bundle.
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

/**
 * Acts as the click listener for the transport buttons and as the row-click and row-context-menu
 * listener that PlaylistAdapter calls back into, so one instance handles every user gesture on the
 * screen.
 */
public class Podcast40158 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set only by playbackConnection once the bind completes and cleared in onDestroy; until then
     * every caller must treat it as null, which is why each use below is guarded.
     */
    private AudioService audioService;
    /**
     * The four receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks in onStart stop a second registration when onStart runs again
     * without an onStop in between.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the most recent cache sync task so startCacheSync can cancel it before starting
     * another, and onStop can cancel whichever one is still running.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to find
     * the dialog's text views and scroll view.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are the model for dialog 2: showTrackInfoDialog and the metadata
     * callback write them, onPrepareDialog copies them into views, and
     * onSaveInstanceState/onCreate carry them across recreation so a reopened dialog shows the
     * same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for dialog 3; it is saved under "GettingTrackInfo" so a
     * recreated activity knows a lookup was in progress.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it;
     * the callbacks clear it when they finish.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose lookup came back empty; isNewHtml compares against it so
     * the same stream is not looked up again. Marked volatile so a write from the lookup callback
     * is visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager; it chooses between
     * loading and building in onCreate, and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready; refreshAdapter
     * and onServiceConnected consume it.
     */
    private boolean autoPlayPending;

    /**
     * Static, so the setting is shared by every instance of this screen; when false the context
     * menu omits the two download entries.
     */
    private static boolean downloadMenuEnabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last error text shown in the title view, kept so onSaveInstanceState can restore it after
     * rotation.
     */
    private String statusText;

    /**
     * Wraps the play intent in a service PendingIntent. With flags 0, an existing PendingIntent
     * for the same request code and an equal intent is returned unchanged, so callers pass a fresh
     * code from RequestCodes.next() to get a new one.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist,
                                                 int trackIndex,
                                                 String trackTitle,
                                                 int requestCode)
    {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);

        return PendingIntent.getService(context,
                requestCode,
                intent,
                0);
    }

    /**
     * Builds the PLAY intent aimed at AudioService with the track index and player type 2, plus
     * optional playlist id and title. It also nests a PendingIntent that sends the manager's LOAD
     * for the saved playlist file, so whoever fires this intent can also have the playlist
     * reloaded.
     */
    private static Intent createPlayIntent(Context context,
                                           Playlist playlist,
                                           int trackIndex,
                                           String trackTitle)
    {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY",
                null,
                context,
                AudioService.class);

        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

        // A null playlist leaves the id extra out rather than storing a null value.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast40158_PlaylistManager.getActionPrefix());

        // An empty or null title leaves the TITLE extra absent, so the receiver sees no title
        // rather than an empty one.
        if ((trackTitle != null) && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", trackTitle);
        }

        Intent loadIntent = Podcast40158_PlaylistManager.createLoadIntent(context,
                "Podcast40158_playlist.json");

        // A fresh request code keeps this nested PendingIntent separate from any other built for
        // the same load intent.
        PendingIntent pi = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", pi);

        return intent;
    }

    /**
     * Builds the share text as "title (album, artist, date) uri" and keeps only the parts that are
     * present. For example, title "Ep 1", artist "Ann", no album or date and uri "ep1.mp3" give
     * "Ep 1 (Ann) ep1.mp3". The result is passed through the listening_to string resource.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlayingText = "";

        if (track != null) {
            String trackTitle = track.title;

            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                nowPlayingText = trackTitle;

                String album = track.album;
                String artist = track.artist;
                String year = track.date;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The parenthesised block appears only when at least one of album, artist or date
                // is non-empty, so a bare title is followed directly by the uri.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder();

                    sb.append(nowPlayingText).append(" (");

                    // The order is album, then artist, then date, with ", " placed only between
                    // parts that exist; each branch below repeats the date formatting for its own
                    // position.
                    if (hasAlbum) {
                        sb.append(album);

                        if (hasArtist) {
                            sb.append(", ").append(artist);
                        }

                        if (hasYear) {
                            // The stored date string is parsed and then formatted for the user's
                            // locale with abbreviated names, showing the date only and no time.
                            Date date = DateParser.parse(year);
                            sb.append(", ");
                            sb.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    } else if (hasArtist) {
                        sb.append(artist);

                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            sb.append(", ");
                            sb.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        sb.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                    }

                    sb.append(")");

                    nowPlayingText = sb.toString();
                }

                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }

                // In the titled case the uri is appended after the label, so shared text carries
                // both the readable name and the address.
                nowPlayingText += track.uri;
            } else {
                // An untitled item contributes only its uri, and only when that is non-empty;
                // otherwise the inner text stays empty.
                String url = track.uri;

                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = track.uri;
                }
            }
        }

        // The assembled text is the argument of the listening_to format string.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the request code and row index in the pending fields first, because the dialog
     * callbacks and onRequestPermissionsResult resume from them. Without storage permission it
     * either explains and then asks, or asks at once. With permission it maps code 1, 2 or 3 to
     * the ringtone, notification or alarm type and sets it now.
     */
    private void saveRingtoneWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(Podcast40158.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only when the platform reports that the user has
            // already declined once; the positive button then issues the same request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons share one listener, so which tells them apart;
                                // anything but OK resets the pending fields to -1, the marker
                                // onActivityResult checks for "nothing pending".
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast40158.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We have write access, so just do it.
            int ringtoneType;

            // Codes 1 to 3 match the context-menu groups and the cases in
            // onRequestPermissionsResult; any other code sets nothing, but the pending fields are
            // still cleared below.
            switch (requestCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(itemIndex, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(itemIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(itemIndex, ringtoneType);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist unless it is older than maxAgeMillis; the
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and
     * the latter falls back to expanding from resources.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.action.LOAD", null, this, Podcast40158_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast40158_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes a live-stream info lookup by clearing the pending task and item, then on the
     * handler's thread closing progress dialog 3 and opening dialog 2. The text is written into
     * the trackInfo fields because onPrepareDialog fills dialog 2 from them, not from the
     * arguments.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingAudioItem = null;

        // mainHandler is created during activity construction, so posting moves the dialog work
        // onto the main thread whatever thread the lookup callback ran on.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String title;
                    String shoutcastInfo;

                    // With no info or the empty marker, the dialog shows only the item title and
                    // hides the status rows, because an empty trackInfoShoutcast makes
                    // onPrepareDialog hide them.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        shoutcastInfo = "";
                        title = item.title;
                    } else {
                        String lineBreak = System.getProperty("line.separator");

                        // A non-empty song title is placed two line breaks below the item title,
                        // inside the same title text view.
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + lineBreak + lineBreak + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // The status block has five lines: online or offline (from a non-zero
                        // status), current and unique listeners, peak, maximum and bitrate, joined
                        // with the platform line separator.
                        shoutcastInfo = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                                lineBreak +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                                lineBreak +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                                lineBreak +
                                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so onPrepareDialog hides those rows; a
                    // stream only supplies the status block and the description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh dialog opens at the top; only a restored dialog reuses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the playlist, then persists its enum name under
     * REPEAT_MODE in a private preferences file. A null or empty message skips the toast, which is
     * what the options-menu items pass.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the stored mode is on disk before this method
                // returns.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            // One Toast is created lazily and reused, so repeated taps replace its text instead of
            // queueing a new toast each time.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons get the same listener, so callers branch on which; the cancel listener covers
     * dismissal by back or an outside touch, which calls neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    static String getTrackTimeText(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri yields false, so
     * onPrepareDialog shows the empty info at once instead of starting a lookup.
     */
    private boolean isNewHtml(String newHtml) {
        boolean result = ((newHtml != null) && !newHtml.equals(lastBadHtml));
        return result;
    }

    /**
     * On Android M and later, writing system ringtones needs the WRITE_SETTINGS grant, which only
     * the system settings screen can give. OK opens that screen for this package with request code
     * 50, and onActivityResult(50) resumes from the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Keeps the new playlist's current track and state in step with what the service is playing.
    private void syncWithService(Playlist newPlaylist) {
        // If the service has no playlist, the new one is simply handed over. If the service's
        // playlist matches the old one, the index is left alone. If it is a different playlist,
        // the method returns and the service keeps its own. Otherwise the current index is rebuilt
        // from what the service is playing.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();

                // Reaching the inner block means the service holds a playlist that no longer
                // matches the shown one; a playlist with a different identity is not ours to
                // replace, so the method returns early.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it still points at the item actually
                    // playing. For example, if index 3 now holds another episode and the playing
                    // one sits at 5 in the new list, the search below yields 5.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // Lookup is by item first and by uri second, so an entry whose other
                            // fields changed after a refresh is still found.
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the new list's row indicators reflect what the
                // service is doing.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text so it survives recreation, then shows it in the track-title view; the view
     * is looked up lazily because onStop and playTrack drop the cached reference.
     */
    private void showStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor and then, only when the adapter has the item and the service is
     * bound, hands the playlist to the service and sends a PLAY intent for that index. A saved
     * position from the cache resumes playback, for example a stored 120000 goes out as SEEK_TO
     * 120000.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter == null) ? null : (AudioItem) adapter.getItem(index);

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", index);

            if (audioCacheService != null) {
                int cachedPosition = audioCacheService.getProgress(item.uri);

                // A negative progress means no saved position, so no SEEK_TO is sent and playback
                // starts from the beginning.
                if (cachedPosition >= 0) {
                    playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", cachedPosition);
                }
            }

            startService(playIntent);

            // Clearing the cached view makes the next showStatusText look it up again.
            trackTitleView = null;

            // Binding here covers a play request made before onStart's bind completed;
            // serviceBindRequested stops onStart from issuing a second bind.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage is mounted, the index is valid, the item exists, it is not
     * a live stream, and a ringtone needs a phone radio. Each failure shows its own toast, and
     * only when all pass does SetRingtoneService get the item, playlist folder and type.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        } else {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs phone service; notification and alarm
                        // sounds are allowed on devices without a radio.
                        if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Turns a RingtoneManager type into its label for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException, so callers must pass one of those
     * three.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelId;

        switch (ringtoneType) {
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

    private static String buildEventName() {
        // Always yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from the resource arrays. An empty template carrying the id, MANUAL type,
     * current shuffle mode, repeat OFF and the detail screen is published to the manager, then
     * EXPAND is sent with the four array ids and the save flag. PLAYLIST_EXPANDED or ERROR later
     * stops the refresh animation.
     */
    void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast40158_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Podcast40158/podcast_playlist_4";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast40158_Episode";

        // The template is published as the manager's current playlist before the EXPAND intent is
        // sent, so it is in place when the service handles the intent.
        Podcast40158_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast40158_track_files);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast40158_track_titles);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast40158_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast40158_track_types);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast40158_playlist.json");
        // Because the manager saves after expanding, the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist itself, unlike the LOADED branch.
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as the click and context-menu listener;
     * later calls swap in the current playlist and cache source. It then restores the scroll
     * position and consumes any pending auto-play, but only once both the playlist and the service
     * exist; otherwise the request waits for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast40158));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        // The scroll position is restored after the adapter has its data, so scrollToPosition has
        // rows to reach.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistMatches = playlist.isSamePlaylist(servicePlaylist);

                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist. For example, a user paused on this same list keeps the paused track
                // rather than having it replaced.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }

                // The track request is cleared whether or not playback started, so it fires at
                // most once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistMatches = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            } else {
                // Without any auto-play request the method returns here, leaving autoPlayPending
                // as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Scrolls to the row index saved by saveListState in the activity's own preferences,
     * defaulting to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's state name and current index.
     * NO_POSITION, which occurs for example with an empty list or when no row fits fully on
     * screen, is stored as 0. Called on every onPause and before a refresh.
     */
    void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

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
     * True only when the service is bound and playing this screen's playlist; the service receiver
     * and the prev/next buttons use it to decide whether to talk to the service.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlayingThisPlaylist;
    }

    /**
     * Below Android M the WRITE_SETTINGS permission is granted at install time, so only M and
     * later need the runtime check.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * An AsyncTask instance can execute only once, so every sync gets a new task, and the one
     * before is cancelled. The field keeps the latest one, which is the one onStop cancels.
     */
    static void startCacheSync(Podcast40158 activity) {
        // Both service connections and the cache LOADED broadcast call this, so requests can
        // overlap; cancel(true) may interrupt the earlier task's background thread.
        if (activity.cacheSyncTask != null) {
            activity.cacheSyncTask.cancel(true);
        }

        // An inner-class instance is bound to this activity, so the task reads the playlist and
        // services from it.
        activity.cacheSyncTask = activity.new CacheSyncTask();

        if (activity.cacheSyncTask != null) {
            activity.cacheSyncTask.execute();
        }
    }

    private boolean hasPhoneService() {
        // A null TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
        // turns ringtone setting away.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasPhoneService = ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));

        return hasPhoneService;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so a read-only mount is reported as not mounted.
        boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return isExternalStorageMounted;
    }

    /**
     * Starts the refresh spinner by expanding the refresh item's action view; if the menu has not
     * been created yet it only sets progressWhenReady, and onCreateOptionsMenu starts the spinner
     * later.
     */
    void startRefreshAnimation() {
        boolean startWhenReady = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }

        progressWhenReady = startWhenReady;
    }

    /**
     * Clearing progressWhenReady stops a later onCreateOptionsMenu from restarting a spinner that
     * is meant to be finished.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Publishes the current playlist to the manager and asks it to write the JSON file; the
     * manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.action.SAVE", null, this, Podcast40158_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast40158_playlist.json");
        Podcast40158_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row; CLEAR_TOP reuses an episode activity already on
     * the stack. The playlist is published to the manager first, and the launch goes through
     * AdLoader.showInterstitial, which receives an ActivityLauncher wrapping the intent.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast40158_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        Podcast40158_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Menu group IDs encode the action: 11 download and play, 12 download, 13 cancel download, 14
     * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share, 6 track info. The item ID
     * carries the row index, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Nothing is added for an out-of-range row or a missing playlist; without a bound cache
        // service only the share and info entries below are added.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // Remote items not yet stored get the download and stream entries; local files,
                // assets and stored downloads take the else branch with plain play controls and
                // delete.
                if ((item != null) && item.isRemote() && !item.isLocalFile() && !audioCacheService.isStored(item.uri)) {
                    if (Podcast40158.downloadMenuEnabled) {
                        CacheItem.CacheState downloadState = audioCacheService.getStatus(item.uri);
                        // Download is offered only from idle-like states. For example DOWNLOADING
                        // hides both download entries but adds Cancel (13) below, while STREAMING
                        // still allows Download but not Download and play.
                        boolean canDownload = (downloadState != CacheItem.CacheState.QUEUED) &&
                                (downloadState != CacheItem.CacheState.DOWNLOADING) &&
                                (downloadState != CacheItem.CacheState.DOWNLOADED) &&
                                (downloadState != CacheItem.CacheState.PLAYING);

                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
                    // Stream is hidden while the item is streaming, downloading, downloaded or
                    // playing; a QUEUED item can still be streamed.
                    boolean canStream = (streamState != CacheItem.CacheState.STREAMING) &&
                            (streamState != CacheItem.CacheState.DOWNLOADING) &&
                            (streamState != CacheItem.CacheState.DOWNLOADED) &&
                            (streamState != CacheItem.CacheState.PLAYING);

                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is the current track only if the service is playing this playlist and
                    // the row is the playlist's current index.
                    boolean isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears for the current track when it is playing or paused, and Rewind
                    // only once the service position is past 0. A non-current row offers Rewind
                    // when the cache holds a saved position for it.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);

                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // This branch reads the playlist's stored state instead of asking the service,
                    // because the service object may be null here.
                    AudioService.PlaybackState playbackState = playlist.state;

                    // Play is offered unless this exact track is already playing, so a paused or
                    // preparing current track still shows Play.
                    if (!isCurrentTrack || (playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for items the cache reports as stored.
                    if ((item != null) && audioCacheService.isStored(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share and Track info are added to every valid row, whichever branch ran.
            if (shareEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast40158_activity_title);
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
        // Parent activity class names come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Podcast40158.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request 50 is the return from the write-settings screen. If the grant now exists and both
     * pending values are set, the ringtone flow resumes; otherwise they are reset to -1. Every
     * result is still forwarded to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                        saveRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons. Play, pause and stop go straight to the service.
     * Prev and next use the service only while it plays this playlist and otherwise move the local
     * cursor. Shuffle and repeat cycle the playlist's modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over before the PLAY intent so the index extra refers to
                // this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                // Without a playlist the play request asks for index 0.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                startIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

                startService(startIntent);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast40158");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(stopIntent);
            }
        } else {
            if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(prevIntent);
                } else if (playlist != null) {
                    // With no service playing this list, only the local cursor moves, and the rows
                    // are redrawn so the highlight follows it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle changes only the playlist object; it is not sent to the service or
                // stored in preferences, unlike repeat mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    if (playlist != null) playlist.shuffleMode = shuffleMode;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    if (playlist != null) playlist.shuffleMode = shuffleMode;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.indicator_repeat) {
                // A null repeat mode is treated as OFF, so taps cycle OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, each step persisted by setRepeatMode.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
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
     * Reads back what onCreateItemContextMenu encoded: the item id is the row index and the group
     * id is the action. Handled groups return true; unknown groups and an id of -1 fall through to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != -1) {
            int itemGroupId = item.getGroupId();

            switch (itemGroupId) {
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        // Only remote, non-live items can be downloaded; anything else makes the
                        // entry a silent no-op.
                        if ((audioItem != null) &&
                                audioItem.isRemote() &&
                                !audioItem.type.isLiveStream())
                        {
                            int requestCode = RequestCodes.next();
                            // The PendingIntent plays this row once the download completes, which
                            // is how Download and play starts playback after the download
                            // finishes.
                            PendingIntent intent = createPlayPendingIntent(this,
                                    playlist,
                                    index,
                                    audioItem.title,
                                    requestCode);

                            if (intent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent carrying the autoplay
                                // PendingIntent, using the application context.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri,
                                            false,
                                            true,
                                            intent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT",
                                            intent);

                                    startService(downloadIntent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast40158");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }

                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem2 = playlist.getItem(index);

                        if ((audioItem2 != null) &&
                                audioItem2.isRemote() &&
                                !audioItem2.type.isLiveStream())
                        {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem2.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem2.uri);
                                // AUTOPLAY false marks a plain download with no playback when it
                                // finishes.
                                downloadIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }

                    break;

                case 13:
                    // Cancel needs the bound service; there is no intent fallback as there is for
                    // download and delete.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem3 = playlist.getItem(index);

                        if (audioItem3 != null) {
                            audioCacheService.cancelDownload(audioItem3.uri);
                        }
                    }

                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem4 = playlist.getItem(index);

                        if (audioItem4 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem4.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);

                                deleteIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", audioItem4.uri);

                                startService(deleteIntent);
                            }
                        }
                    }

                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem5 = playlist.getItem(index);

                        if (audioItem5 != null) {
                            // The item is stored first because onPrepareDialog(3), which runs as
                            // part of showDialog, reads pendingAudioItem to start the lookup.
                            pendingAudioItem = audioItem5;
                            showDialog(3);
                        }
                    }

                    break;

                case 15:
                case 14:
                    // Stream (14) and Play (15) take the same path; playTrack picks up any saved
                    // cache position.
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast40158");
                    break;

                case 16:
                    if (audioService != null) {
                        // Pause and stop apply only to the row that is the service's current track
                        // in this playlist, so a stale menu for another row does nothing.
                        if ((playlist != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;

                case 17:
                    if (audioService != null) {
                        if ((playlist != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;

                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean handled = false;
                            // The current track is sought to 0 and its saved progress reset. Any
                            // other row only has its saved progress reset, which needs the cache
                            // service. The rows are redrawn only when one of these happened.
                            boolean shouldRewind = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index));

                            if (shouldRewind) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                }

                                handled = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                handled = true;
                            }

                            if (handled) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 4:
                    Intent shareIntent = null;

                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);

                            if (item2 != null) {
                                // The share text comes from the selected row, not from what the
                                // service is playing.
                                String subject = buildNowPlayingText(item2);

                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }

                    break;

                case 1:
                    // Groups 1 to 3 act only when their flag is set. They go straight to
                    // saveRingtoneWithPermission when settings are writable, else first through
                    // the write-settings screen.
                    if (ringtonePermissionPending) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }

                    break;

                case 2:
                    if (notificationPermissionPending) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }

                    break;

                case 3:
                    if (alarmPermissionPending) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores dialog and status state, and takes the auto-play extra on a fresh
     * start. It then either asks the manager to load an expandable playlist or builds a plain one
     * from resource arrays at once. If the manager is already busy, it only restores the refresh
     * flags and spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast40158_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor starts at -1, meaning unset; the value from AppUtils.getAppNameResId
        // replaces it on first creation, and share uses it as the app-name argument.
        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }

        boolean showingInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys mirror onSaveInstanceState exactly, including "LastBad7Html"; renaming
            // one side loses the value on rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means an info lookup was interrupted, which forces a fresh
            // playlist load below.
            if (pendingAudioItem != null) {
                showingInfo = true;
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
                showStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();

        // The extra is read only on a fresh start, so a rotation does not start the same track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 starts disabled; only autoPlayTrack can trigger playback from this
        // screen's launch.
        autoPlayPending = false;

        if (!Podcast40158_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast40158_track_types, R.array.Podcast40158_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The max age is 0 when a track-info dialog was open or being fetched, forcing a
                // fresh load; otherwise a saved file up to 86400000 ms, that is 24 hours, old is
                // accepted.
                long maxAgeMillis = showingTrackInfo || showingInfo ? 0L : 86400000L;
                loadPlaylistService(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown immediately, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = "Podcast40158/podcast_playlist_4";
                builder = builder.addTracks(this,
                        R.array.Podcast40158_track_files,
                        R.array.Podcast40158_track_titles,
                        R.array.Podcast40158_track_descriptions,
                        R.array.Podcast40158_track_types);
                builder.type = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast40158_Episode";

                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy with an earlier request, the flags are recomputed only on
            // a fresh start, since a restored bundle already carries them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast40158_track_types, R.array.Podcast40158_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast40158_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // The display rotation is recorded at creation time.
            rotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track-info sheet; its OK and cancel both clear showingTrackInfo so a later
     * save does not reopen it. Dialog 3 is the indeterminate fetch progress; its cancel stops the
     * pending lookup and removes the dialog so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState both need its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);

                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a lookup task exists; once a callback has cleared
                        // pendingTask, the callback itself removes the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = pDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is pinned to the toolbar with an icon, or removed when sharing is off. The
     * refresh item is kept and remembered only when needRefreshAction is set, and a spinner
     * requested before the menu existed starts now through progressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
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

        // refreshMenuItem is the handle that startRefreshAnimation and stopRefreshAnimation act
        // on; setting it to null makes them only adjust the flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    /**
     * Cancels any metadata lookup so its callback does not post to a destroyed activity, and drops
     * the service reference; unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the overflow actions. The intent collected in the switch is started after it, and
     * the method reports consumed, or whatever super returns otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent intent = null;
        boolean consumed = true;

        switch (itemId) {
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // the same row.
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast40158");
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Repeat items act only with a playlist; without one they report not consumed
                    // so super may handle them.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;

            // The shuffle items change the playlist but still report not consumed, so super also
            // receives them.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                consumed = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                consumed = false;
                break;
            }

            case R.id.goto_current_track:
                boolean validTrack = false;

                if ((playlist != null) && (audioService != null)) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();

                    // Goto opens the episode screen only when the service is playing this playlist
                    // and it has a current index; otherwise a toast says there is no current
                    // track.
                    if (isThisPlaylist && (trackIndex != -1)) {
                        validTrack = true;
                        intent = new Intent(this, Podcast40158_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast40158_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }

                if (!validTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.share:
                String subject = "";

                // With a track in the service, the text is the now-playing string plus the uri,
                // for example "Ep 2" and "ep2.mp3" give the listening_to text for "Ep 2" followed
                // by " ep2.mp3". The service's placeholder no_track text is left out.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();

                    if ((trackName != null) &&
                            (trackName.length() > 0) &&
                            !trackName.equals(getString(R.string.no_track)))
                    {
                        subject = getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }

                        subject += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described through
                    // buildNowPlayingText.
                    subject = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If nothing described a track, the share text names the app instead.
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(shareIntent);
                break;

            default:
                consumed = false;
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll row and current track up to date even if the
        // process is later killed.
        saveListState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Dialog 2 is filled from the trackInfo fields on every show; each heading, divider and
        // text trio becomes visible only when its value is non-empty. Dialog 3 starts the metadata
        // lookup for pendingAudioItem.
        switch (dialogId) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank heading.
                        String text = ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0))
                                ? getString(R.string.track_has_no_title)
                                : trackInfoTitle;

                        titleText.setText(text);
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posting defers the scroll until after layout with the new text,
                                // so a restored offset such as 400 pixels is not clamped against
                                // an empty view.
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

            case 3:
                // Copied to a final local so the callbacks below keep this item even if the field
                // changes meanwhile.
                final AudioItem audioItem = pendingAudioItem;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live streams use the stream-status lookup, skipped for the stream that
                        // last came back empty, which instead shows the dialog with no status rows
                        // at once.
                        if (isNewHtml(audioItem.uri)) {
                            pendingAudioItem = audioItem;
                            StreamInfoTask.DownloadCallback listener = new StreamInfoTask.DownloadCallback() {
                                @Override
                                public void onDownloaded(ShoutcastInfo info) {
                                    // A non-empty result shows its status block; an empty one is
                                    // recorded in lastBadHtml and the dialog opens without status
                                    // rows.
                                    if (info != ShoutcastInfo.empty()) {
                                        showTrackInfoDialog(audioItem, info);
                                    } else {
                                        // Remember the stream so the next request skips the lookup.
                                        lastBadHtml = audioItem.uri;
                                        showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                                    }
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingAudioItem = audioItem;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // A null result means failure; on success, missing album, artist
                                // or year fields become empty strings so their dialog rows are
                                // hidden.
                                final boolean success = info != null;
                                final String album = success ? info.album : null;
                                final String artist = success ? info.artist : null;
                                final String year = success ? info.year : null;
                                // The task reference is cleared as soon as the callback runs, so a
                                // cancel of the progress dialog after this point does nothing to
                                // the finished task.
                                pendingTask = null;

                                if (!success) {
                                    pendingAudioItem = null;
                                }

                                // The outcome is posted to the main thread because it removes
                                // dialog 3 and shows dialog 2 or a toast.
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            if (success) {
                                                Podcast40158.this.trackInfoTitle = audioItem.title;
                                                Podcast40158.this.trackInfoAlbum = (album != null) ? album : "";
                                                Podcast40158.this.trackInfoArtist = (artist != null) ? artist : "";
                                                Podcast40158.this.trackInfoYear = (year != null) ? year : "";
                                                Podcast40158.this.trackInfoShoutcast = "";
                                                Podcast40158.this.trackInfoDescription = audioItem.description;

                                                trackInfoScrollY = 0;
                                                pendingAudioItem = null;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            } else {
                                                String msg = getString(R.string.error_no_metadata, audioItem.uri);

                                                Toast.makeText(Podcast40158.this, msg, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        // Bundled assets are read through an AssetFileDescriptor; anything else
                        // goes to the remote lookup by uri.
                        boolean isAsset = audioItem.isAsset();

                        if (isAsset) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String filename = audioItem.uri;

                                String folder = playlist != null ? playlist.folder : null;

                                // A non-empty playlist folder prefixes the asset path, for example
                                // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                                if ((folder != null) && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(afd);
                            } catch (IOException ioex) {
                                ioex.printStackTrace();
                                pendingTask = null;
                                pendingAudioItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String msg = getString(R.string.error_no_metadata, audioItem.uri);

                                            Toast.makeText(Podcast40158.this, msg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Dialog 3 shown with no pending item closes itself and reports that an audio
                    // item was expected.
                    if (mainHandler != null) {
                        (mainHandler).post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Podcast40158.this, R.string.error_audio_item_expected, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enable/disable the go to current track menu item.
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        // Go to current track is visible only when the service is playing this playlist and it has
        // a current index. The service connection invalidates the menu so this is re-evaluated
        // once the service binds.
        if (gotoCurrentTrackItem != null) {
            boolean showGotoItem;

            if ((playlist != null) && (audioService != null)) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                int trackIndex = playlist.getCurrentIndex();

                showGotoItem = isThisPlaylist && (trackIndex != -1);
            } else {
                showGotoItem = false;
            }

            gotoCurrentTrackItem.setVisible(showGotoItem);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from saveRingtoneWithPermission. A grant in the first result sets the
     * matching type for the stored row; a denial or an empty result array, which an interrupted
     * request can produce, does nothing. The pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    final int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(pendingItemIndex, ringtoneType);
                }

                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    final int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(pendingItemIndex, ringtoneType);
                }

                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    final int ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(pendingItemIndex, ringtoneType);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, a restart refreshes the list according to the manager's last
     * status: EXPANDED expands again and SAVED reloads the file with a 24-hour max age. Any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast40158_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // Refresh the list.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The pending item is stored only when
     * present, and the dialog's scroll offset is read from the live view only while the info
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The play mode preference is read on every start, so a change made in the preferences
        // screen applies when the user returns.
        playerType = PodcastPreferences.getPlayMode(this);

        // Binds AudioService with a START action unless a bind is already connected or requested;
        // the connection callback later fills audioService.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. BIND_IMPORTANT marks the binding as important to this client. When already bound,
        // the cache files are just selected and loaded again.
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;

            Intent startIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START",
                    null,
                    this.getApplicationContext(),
                    AudioCacheService.class);

            startService(startIntent);

            bindService(startIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (audioCacheBound && (audioCacheService != null)) {
            // The shared cache file is selected before this podcast's cache is loaded, the same
            // order the cache connection uses.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast40158_cache.dat");
        }

        // All four receivers use LocalBroadcastManager, so they only hear broadcasts sent from
        // inside this app's process.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The playlist manager's load, expand, save and error results all reach
        // PlaylistManagerReceiver through this filter.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running and cancels the cache sync. It
     * unbinds playback, clearing both flags so onStart binds again, detaches the cache from the
     * adapter, asks the cache to save, unbinds it, and unregisters every receiver.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast40158_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }

        // The save request goes out before the cache service reference is cleared below, so it
        // still receives the bound service.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(cacheConnection);

            audioCacheBound = false;
            audioCacheStarted = false;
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

        // Cached views are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusBarColor) {
        // -1 means the swatch produced no color, in which case the previous toolbar color is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu reads it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and saved
     * with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is meant to be visible; onPrepareDialog fills it only then, and
     * onSaveInstanceState reads the scroll offset only then.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSource currentDownload;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate replaces it on first creation.
     */
    int accentColor = -1;
    /**
     * Both pending values use -1 for nothing pending; the ringtone flow needs both set before it
     * resumes after the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int unsetFlags = -536870913;
    private int unsetMask = -536870913;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives; onStop clears both so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtonePermissionPending = false;
    private boolean notificationPermissionPending = false;
    private boolean alarmPermissionPending = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean titleVisible = false;
    /**
     * Created during activity construction, so its runnables run on the main thread.
     */
    private final Handler mainHandler = new Handler();
    private int rotation = -1;
    /**
     * Row to start once both the playlist and the service are ready; -1 means none, and each
     * consumer resets it to -1 after use.
     */
    private int autoPlayTrack = -1;

    /**
     * Adopts the bound service. An empty service receives this playlist. A service already on the
     * same playlist lends its own playlist object, so index and state are shared. A service on
     * another playlist is left alone. Any pending auto-play runs afterwards, and the menu is
     * rebuilt so the goto item reflects the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            //noinspection unchecked
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Taking the service's object means that, for example, after rotating while
                    // track 4 plays, the list shows track 4 as current without another sync.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Cache states depend on what the service plays, so they are reconciled as soon as
                // playback is known.
                Podcast40158.startCacheSync(Podcast40158.this);

                // Auto-play runs here as well as in refreshAdapter, because whichever of the
                // playlist and the service becomes ready last has to start it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilding the menu lets onPrepareOptionsMenu show the goto item now that the
            // service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy, so later
            // calls still reach the old object.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private boolean audioCacheStarted;

    /**
     * On connect it selects the shared cache file and then loads this podcast's cache, marks the
     * service active if it plays this playlist, gives the adapter the cache as its source and
     * reconciles states. On disconnect the adapter loses its source, but the service field stays
     * set until onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            //noinspection unchecked
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            audioCacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast40158_cache.dat");

            if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            Podcast40158.startCacheSync(Podcast40158.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            currentDownload = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };

    /**
     * Each tick flips the time view between visible and invisible, so alternate ticks show and
     * hide it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the time text. A position of -1, meaning
     * none, shows "0:00"; for example 65000 is formatted by TimeFormatter. It re-posts itself
     * every 1000 ms, but only while the service reports playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                } else {
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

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
     * LOADED and EXPANDED install the manager's playlist with the saved repeat mode and the current
     * shuffle mode, sync it with the service and refresh the list. NOT_LOADED falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, against the old playlist: the new list is
                // handed to the service only if the service has none or was playing the list this
                // screen showed.
                boolean settingPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored repeat mode and the current shuffle mode are applied, because the
                // loaded file's own modes would otherwise override the user's choice.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast40158_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshAdapter();
                    // A loaded playlist is written back at once; the expanded branch skips this
                    // because the expand request already asked the manager to save.
                    savePlaylist();

                    if (settingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved file falls back to a full expansion from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean settingPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast40158_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshAdapter();

                    if (settingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even if the manager had no playlist to give, so it never keeps
                // spinning after an expand finishes.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev5592.app509392.Podcast40158.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING acts, by stopping the spinner.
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
     * Reacts to cache service broadcasts. A status change redraws the rows, a deletion of one of
     * this list's files shows a toast, a load of either cache file reconciles states and redraws,
     * and an error with a message shows it as a toast.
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
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

                if ((fromUri != null) &&
                        (fromUri.length() > 0) &&
                        (playlist != null))
                {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUri);

                        if (index != -1) {
                            Toast.makeText(Podcast40158.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");

                // Both the shared file and this podcast's file trigger a sync, since either can
                // change the rows' cache states.
                if ((filename != null) &&
                        (filename.equals("audio_cache.dat") || filename.equals("Podcast40158_cache.dat")))
                {
                    Podcast40158.startCacheSync(Podcast40158.this);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");

                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast40158.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this playlist, so updates from
     * another screen's playlist do not move this screen's seek bar or rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                // The maximum is refreshed on every position update, so the bar rescales when the
                // duration becomes known after preparation.
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null) {
                    // A missing position extra reads as 0, which puts the bar at its start.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");

                // Errors are shown in the track-title area through showStatusText, which also
                // keeps them for recreation.
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache with the files on disk and with what the service is playing, on a
     * background thread. The result tells onPostExecute whether to redraw the rows, and it does so
     * only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The service fields are read once into locals, so the loop uses the same objects even
            // if the connections change or null them meanwhile.
            final AudioCacheService audioCacheService = Podcast40158.this.audioCacheService;
            final AudioService audioService = Podcast40158.this.audioService;
            boolean anythingChanged = false;

            if ((playlist != null) && (audioCacheService != null)) {
                boolean autoCache = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, an empty item replaces the current one;
                    // isThisPlaylist also gates the current-item updates further down.
                    AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    // Cancellation is checked before each item, so onStop or a newer sync can stop
                    // a long loop between items.
                    for (int i = 0, size = playlist.size(); (i < size) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (audioCacheService.isCached(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);

                                // Reset cache entries whose files no longer exist.
                                if (cacheItem.persistent) {
                                    // With storage unavailable, autoCache is false and so is
                                    // fileExists, so every persistent entry is demoted to
                                    // non-persistent.
                                    boolean fileExists = autoCache &&
                                            (audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        audioCacheService.setPersistent(url, false);
                                        anythingChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = autoCache &&
                                            (audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    // A DOWNLOADED entry becomes persistent if its file exists, or
                                    // is reset to NONE if the file is gone; both count as a
                                    // change.
                                    if (fileExists) {
                                        audioCacheService.setPersistent(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    anythingChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, a queued remote non-live item starts
                                // downloading here.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() &&
                                            !item.type.isLiveStream())
                                    {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item in this playlist is marked STOPPED, which
                                    // clears stale indicators left by an earlier session.
                                    if (!isThisPlaylist || !isCurrentItem) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        anythingChanged = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays,
                            // depending on whether it streams, or PAUSED when paused; a stopped
                            // service leaves the entry as it is.
                            if (isThisPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;

                                    audioCacheService.setStatus(url, cacheState);
                                    anythingChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    anythingChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the file-existence checks run; playback-related
                    // states are left as they are.
                    for (int i = 0, size = playlist.size(); (i < size) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (audioCacheService.isCached(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);

                                if (cacheItem.persistent) {
                                    boolean fileExists = autoCache &&
                                            (audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        audioCacheService.setPersistent(url, false);
                                        anythingChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = autoCache &&
                                            (audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        audioCacheService.setPersistent(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    anythingChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return anythingChanged;
        }

        @Override
        protected void onPostExecute(Boolean anythingChanged) {
            if (!isCancelled() && anythingChanged && (recyclerView != null)) {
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
}
