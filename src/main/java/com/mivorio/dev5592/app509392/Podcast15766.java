/*
 * Shows a podcast episode list and drives its playback, downloads and ringtone setting by sending
 * Intents to AudioService, AudioCacheService, SetRingtoneService and Podcast15766_PlaylistManager.
 * The Playlist either comes straight from resource arrays or, when Playlist.isExpandable says so,
 * from the playlist manager, which answers with LOADED, NOT_LOADED or EXPANDED broadcasts that
 * swap in the manager's current playlist. onStart binds the audio and cache services and registers
 * four local broadcast receivers, and onStop saves state, unbinds and unregisters them, so service
 * references may be null between those calls and most methods check for that. When a service
 * connects, the activity and service reconcile their playlists, a CacheSyncTask reconciles cache
 * records, and any pending auto-play runs. Track details are fetched by background tasks started
 * from onPrepareDialog and shown in a managed dialog whose content is kept across recreation
 * through the saved instance state.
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

/**
 * One instance acts as click, item-click and context-menu listener for its own buttons and for the
 * PlaylistAdapter rows, so all list and button events arrive here.
 */
public class Podcast15766
        extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Callers pass a fresh requestCode (onContextItemSelected uses RequestCodes.next()) because
     * with flags 0 PendingIntent returns an existing instance when request code and intent match,
     * keeping that instance's older extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
    {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds the PLAY command for AudioService: the track index, player type 2, the playlist id
     * when there is a playlist, the manager prefix, an optional title, and a PendingIntent that
     * asks the playlist manager to load Podcast15766_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
    {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", Podcast15766_PlaylistManager.getPrefix());

        // A null or empty title adds no TITLE extra at all.
        if (trackTitle != null && !trackTitle.isEmpty())
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", trackTitle);

        Intent loadIntent = Podcast15766_PlaylistManager.createLoadIntent(context, "Podcast15766_playlist.json");
        // The nested load PendingIntent also takes its own request code from RequestCodes.next()
        // so it stays distinct from the outer one.
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text "title (album, artist, date) uri" inside the listening_to string; each
     * part is added only when non-empty, and a track with no title falls back to its uri alone.
     * Example: title "Ep 1", no album, artist "Show", a parsable date and uri "u" give "Ep 1
     * (Show, <abbreviated date>) u".
     */
    private String describeTrack(AudioItem track)
    {
        String d = "";
        // A null track still yields the listening_to string, filled with an empty argument.
        if (track == null) return getString(R.string.listening_to, d);

        d = track.title;
        if (d != null && d.length() > 0)
        {
            String album = track.album;
            String artist = track.artist;
            String date = track.date;
            boolean album_ok = album != null && album.length() > 0;
            boolean artist_ok = artist != null && artist.length() > 0;
            boolean date_ok = date != null && date.length() > 0;

            // The parenthesis opens only if at least one of album, artist or date is present, so a
            // title without metadata stays bare before the uri.
            if (album_ok || artist_ok || date_ok)
            {
                d = d + " (";
                // Album leads when present; artist and date follow it, each after a comma.
                if (album_ok)
                {
                    d = d + album;
                    if (artist_ok)
                        d = d + ", " + artist;
                    if (date_ok)
                    {
                        // The stored date string is parsed by DateParser and reformatted with
                        // abbreviated names, showing the date only.
                        Date d2 = DateParser.parse(date);
                        d = d + ", " + DateUtils.formatDateTime(this, d2.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL
                                    | DateUtils.FORMAT_SHOW_DATE);
                    }
                }
                else if (artist_ok)
                {
                    d = d + artist;
                    if (date_ok)
                    {
                        Date d2 = DateParser.parse(date);
                        d = d + ", " + DateUtils.formatDateTime(this, d2.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL
                                | DateUtils.FORMAT_SHOW_DATE);
                    }
                }
                else if (date_ok)
                {
                    Date d2 = DateParser.parse(date);
                    d = d + DateUtils.formatDateTime(this, d2.getTime(),
                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
                d = d + ")";
            }
            if (d.length() > 0) d = d + " ";
            d = d + track.uri;
        }
        else
        {
            // With no title the result is just the uri, or an empty argument when the uri is also
            // missing.
            d = "";
            String url = track.uri;
            if (url != null && url.length() > 0)
                d = track.uri;
        }
        return getString(R.string.listening_to, d);
    }

    /**
     * Background pass over the playlist that brings each track's cache record in line with the
     * files on storage and with what AudioService is doing now. It returns true when any record
     * was rewritten so onPostExecute can redraw the list. A new instance is started after each
     * service connection and after a LOADED cache broadcast, each time cancelling the previous one
     * first.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Service references are copied into locals once, because onStop can set
            // audioCacheService to null while this runs on a worker thread.
            final AudioCacheService audioCacheService = Podcast15766.this.audioCacheService;
            final AudioService audioService = Podcast15766.this.audioService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null)
            {
                // external_ok decides whether a persistent flag can be kept; storage_writable
                // decides whether queued downloads may be started.
                boolean external_ok = StorageUtils.isStorageAvailable();
                boolean storage_writable = StorageUtils.isAutoDownloadEnabled();
                AudioItem current_track;
                if (audioService != null)
                {
                    // Play states apply only when the service holds this same playlist; otherwise
                    // an empty item is used as current so no track matches it.
                    boolean this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                    current_track = this_playlist ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    // isCancelled() is checked per track, so a cancel from onStop or from a newer
                    // sync stops the loop between items.
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem track = playlist.getItem(i);
                        if (track != null)
                        {
                            String url = track.uri;
                            boolean this_track = track.isSameAs(current_track);

                            if (audioCacheService.isCached(url))
                            {
                                CacheItem item = audioCacheService.getCacheItem(url);
                                // A persistent record loses its flag when storage is unavailable
                                // or its file no longer exists.
                                if (item.persistent)
                                {
                                    if (!external_ok || !cachedFileExists(item.fileName)) // downloaded file is gone, clear the flag
                                    {
                                        changed = true;
                                        audioCacheService.setPersistent(url, false);
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    changed = true;
                                    if (external_ok && cachedFileExists(item.fileName))
                                        audioCacheService.setPersistent(url, true);
                                    else
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued remote, non-live tracks start downloading when auto
                                // download is enabled; a record left in PLAYING or STREAMING for a
                                // track the service is not on is set to STOPPED.
                                if (storage_writable && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isRemote() && !track.type.isLiveStream())
                                        audioCacheService.startDownload(track.uri, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!this_playlist || !this_track))
                                {
                                    changed = true;
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped service leaves that record as it is.
                            if (this_playlist && this_track)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the persistent and downloaded flags are
                    // reconciled; play states are left alone.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem track = playlist.getItem(i);
                        if (track != null)
                        {
                            String url = track.uri;
                            if (audioCacheService.isCached(url))
                            {
                                CacheItem item = audioCacheService.getCacheItem(url);
                                if (item.persistent)
                                {
                                    // A persistent record whose file is present needs no change,
                                    // so the loop moves on without marking changed.
                                    if (external_ok && cachedFileExists(item.fileName))
                                        continue;
                                    changed = true;
                                    audioCacheService.setPersistent(url, false);
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    changed = true;
                                    if (external_ok && cachedFileExists(item.fileName))
                                        audioCacheService.setPersistent(url, true);
                                    else
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService cache = audioCacheService;
            }
            // True when any record was rewritten in either branch, including promotions and
            // play-state writes.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Boolean data)
        {
            if (isCancelled()) return;
            // Only a changed result refreshes, and then the whole list, since no per-row change
            // set is kept.
            if (data && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Last status or error text, saved with the instance state so onCreate can put it back into
     * the track_title view.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The Bound flags are set in the connection callbacks; the Binding flags are set when
     * bindService is called so onStart does not bind again while a connection is pending.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Only one cache sync is meant to run: each start cancels the previous task first.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View of the track info dialog, kept from onCreateDialog so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info dialog content; written when a fetch completes and saved and restored with the
     * instance state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before the progress dialog opens and saved as
     * GettingTrackInfo.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch returned null; isNewBadHtml compares against
     * it. It is written from the StreamInfoTask callback and read on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes through the playlist manager instead of straight from resource
     * arrays; it decides load, save, refresh and onRestart behaviour.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 once both playlist and audio service are ready; onCreate resets it
     * to false.
     */
    private boolean autoPlayPending;
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item; null when the menu is not created yet or the refresh action was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Defers showing the refresh spinner until onCreateOptionsMenu has the menu item.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSource currentEntry;

    /**
     * Seek bar and time views are looked up lazily and dropped in onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private int toolbarColor;
    /**
     * -1 means not yet set; onCreate fills it from AppUtils.getAppNameResId.
     */
    int themeColor = -1;

    /**
     * Pending ringtone request, -1 when none. As written by setRingtoneWithPermission and
     * requestWriteSettingsPermission, pendingTrackIndex holds the ringtone kind code 1, 2 or 3 and
     * pendingRingtoneType holds the row position.
     */
    private int pendingTrackIndex = -1;
    private int pendingRingtoneType = -1;

    /**
     * The play mode read from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A Toast instance used to show messages.
     */
    private Toast toast = null;
    private int initialFlagsA = -536870913;
    private int initialFlagsB = -536870913;
    /**
     * True if we are bound to the audio service, false otherwise.
     */
    private boolean audioServiceBound = false;
    /**
     * Set when bindService is called for the audio service and cleared in onStop after unbinding.
     */
    private boolean audioServiceBinding = false;

    /**
     * Each must be true for the matching ringtone context action (group 1, 2 or 3) to do anything.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled adds and handles the share row action; shareMenuVisible keeps the share item in
     * the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped on each blink so the time view alternates between visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so Runnables posted to it from task callbacks
     * touch views there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 when none; reset to -1 once
     * auto-play has been tried.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, so it is shared by every instance; when false the download context actions are not
     * offered.
     */
    static private boolean cacheMenuEnabled = true;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        /**
         * Called when we have been connected to the audio service.
         * @param className a ComponentName object which holds the class name of the
         * service we connected to.
         * @param rawBinder the IBinder object which represents our connection to the service.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The binder carries a reference to the service object itself, so later calls go
            // straight to it in this process.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;

            /*
             * Only continue with the playlist if we are holding onto a playlist and
             * a reference to the audio service.
             */
            if (playlist != null && audioService != null)
            {
                /*
                 * See if there is an existing playlist in the service
                 */
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist wins when it is the same playlist, so the service's
                // live index and state are kept; a different non-empty one is left untouched and
                // the activity keeps its own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    /*
                     * If the playlist in the service is the same as the one we got from
                     * the playlist manager, then we use the one in the service.
                     */
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // From here the activity and the service share one Playlist object, so
                        // index changes made by either are seen by both.
                        playlist = servicePlaylist;
                        // Each setPlaylist or playlist hand-over in this class is followed by
                        // setting playerType to 2.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        /*
                         * set the adapter's playlist
                         */
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    /*
                     * Tell the service about our playlist
                     */
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // A fresh cache sync runs now that play states can be read from the service; a
                // running one is cancelled first.
                if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) cacheSyncTask.execute();

                // Auto-play only starts if the service is stopped, or paused on another playlist,
                // so nothing already playing is interrupted. Example: autoPlayTrack 4 with the
                // service paused on this same playlist plays nothing and just clears the request.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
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
            // The options menu is rebuilt so goto_current_track visibility reflects the connected
            // service.
            supportInvalidateOptionsMenu();
        }

       /**
        * This method is called when we get disconnected unexpectedly.
        * @param classname  a ComponentName object which holds the service's class name.
        */
        @Override
        public final void onServiceDisconnected(ComponentName classname)
        {
            // Only the bound flag is cleared; audioService keeps its last value.
            audioServiceBound = false;
        }

    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            // As with the audio connection, the binder hands over the service object directly.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // The same selectFile and loadCache pair runs in onStart when the cache service is
            // already bound; a LOADED broadcast naming either file later restarts the cache sync.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast15766_cache.dat");

            // The audio service is marked active only when it already holds this same playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setActive(true);

            /*
             * set the adapter's cache
             */
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // From now on the adapter reads per-row cache state from the service.
            if (adapter != null) adapter.setCacheSource(audioCacheService);

            // Sync is restarted because cache records are only reachable once this connection
            // exists.
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname)
        {
            // Disconnect detaches the adapter from the cache so rows stop reading from a service
            // that is gone.
            cacheServiceBound = false;
            currentEntry = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheSource(null);
        }
    };

    /**
     * The BlinkTimer instance used to blink the "time_current" TextView.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Ticks before the time view has been found do nothing, not even flip the flag.
            if (currentTimeView != null)
            {
                if (timeBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time label, then reposts itself every 1000
     * ms only while the service is playing, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null) return;
            if (seekBar == null) return;
            int position = audioService.getPosition();
            // -1 means the service reports no position; the label then shows 0:00 and the bar,
            // which clamps progress to its range, sits at its minimum.
            if (position != -1)
            {
                seekBar.setProgress(position);
                if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
                if (currentTimeView != null)
                    currentTimeView.setText(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
                if (currentTimeView != null)
                    currentTimeView.setText("0:00");
            }
            // Rescheduling goes through the seek bar's own message queue.
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Returns a human-readable string describing the given ringtone type.  This resolves to "ringtone" for
     * RingtoneManager.TYPE_RINGTONE, "notification sound" for RingtoneManager.TYPE_NOTIFICATION, and
     * "alarm sound" for RingtoneManager.TYPE_ALARM.
     *
     * @param type The ringtone type.
     *
     * @return A human-readable string describing the given ringtone type.  This resolves to "ringtone" for
     * RingtoneManager.TYPE_RINGTONE, "notification sound" for RingtoneManager.TYPE_NOTIFICATION, and
     * "alarm sound" for RingtoneManager.TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Any value other than the three RingtoneManager types throws
                // IllegalArgumentException instead of returning a name.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private static String getEventName()
    {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save the result to Podcast15766_playlist.json; the new list comes back later as a
     * PLAYLIST_EXPANDED broadcast. A bare playlist holding only id, type, modes and detail
     * activity is placed in the manager's current slot before the service is started.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15766.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast15766_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Podcast15766/podcast_playlist_16";
        builder.type = Playlist.PlaylistType.MANUAL;
        // Shuffle carries over from the current playlist or service while repeat starts OFF; the
        // receiver overrides both when the expanded list arrives.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15766_Episode";

        Playlist current = builder.build();
        Podcast15766_PlaylistManager.setCurrentPlaylist(current);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15766_track_files);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15766_track_titles);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15766_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15766_track_types);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15766_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshProgress();
    }


    /**
     * Creates the list adapter on first use or points the existing one at the current playlist and
     * cache, restores the saved scroll position, then runs any pending auto-play. It is called
     * from onCreate for a resource playlist and after each LOADED or EXPANDED broadcast.
     */
    private void setupAdapter()
    {
        // Without the list view nothing is set up, auto-play included.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast15766));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                // A null cache is not pushed, so the adapter keeps its source until a disconnect
                // or onStop clears it.
                if (audioCacheService != null) adapter.setCacheSource(audioCacheService);
            }
        }
        // The scroll position is restored on every call, so a reload returns to the row saved by
        // savePlayerState.
        restoreListPosition();
        // Auto-play waits for both a playlist and a connected service; if either is missing the
        // request stays for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as in onServiceConnected: play only if the service is stopped or
                // paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !this_playlist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !this_playlist))
                    playTrack(0);
            }
            else return;
            autoPlayPending = false;
        }
    }

    /**
     * Returns the activity playlist's shuffle mode, else the service's, else SEQUENTIAL; callers
     * use it both to toggle shuffle and to seed new playlists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
		/*
		 * determine the shuffle mode depending on the playlist
		 */
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Scrolls to the listIndex saved by savePlayerState, or to the top when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) return;
        int index = preferences.getInt("listIndex", 0);
        if (layoutManager != null)
        {
            layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row as listIndex, and with a playlist also its state name and
     * current index, in the activity's private preferences.
     */
    private void savePlayerState()
    {
        if (layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, returned when no row is fully visible such as for an empty list, is stored
        // as 0.
        if (index == RecyclerView.NO_POSITION) index = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;

        editor.putInt("listIndex", index);
        if (playlist != null)
        {
            /*
             * save the current state of the player too
             */
            editor.putString("playerState", playlist.state.name());
            /*
             * save the current track index
             */
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are on disk before onPause or the refresh
        // continues.
        editor.commit();
    }

    /**
     * True only when the service holds the same playlist as this screen; the audio receiver and
     * prev/next buttons rely on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Counts the device as a phone when it reports any phone type, and also when no
     * TelephonyManager is available; setRingtone refuses plain ringtones only when this is false.
     */
    private boolean isCellularPhone()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ringtones need mounted external storage; setRingtone checks this first.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a spinner or, if the menu does not exist yet,
     * records the request in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and drops any deferred request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Asks the manager to write the current playlist to Podcast15766_playlist.json; the playlist
     * travels through the manager's static current slot rather than the intent.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15766.PlaylistManager.action.SAVE",
                null, this, Podcast15766_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15766_playlist.json");
        Podcast15766_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts playback of the selected track index.  This method sets the current playlist
     * in the audio service and tells the service to start playback.  If the service is
     * not yet bound to us we request binding.
     *
     * @param track The track index to start playback with.
     */
    private void playTrack(int track)
    {
        // The playlist index moves even when playback cannot start, so the list marks the row as
        // current.
        if (playlist != null)
            playlist.setCurrentIndex(track);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track is looked up through the adapter, so a missing adapter means nothing plays.
        AudioItem track_data = adapter != null ? (AudioItem) adapter.getItem(track) : null;

        // Nothing is sent before the service has connected once.
        if (track_data != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", track);
            if (audioCacheService != null)
            {
                // A stored progress of 0 or more resumes there through SEEK_TO; a negative value
                // starts from the beginning.
                int position = audioCacheService.getProgress(track_data.uri);
                if (position >= 0)
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", position);
            }
            startService(intent);
            // Dropping the cached title view makes setStatusText look it up again.
            trackTitleView = null;

            // When the connection was lost but the service object is still known, the same play
            // intent is used to bind again.
            if (!audioServiceBound)
            {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Sets the given track as the default ringtone, notification sound or alarm sound.
     *
     * @param track The track to set as ringtone.
     * @param type The ringtone type (RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION
     *             or RingtoneManager.TYPE_ALARM).
     */
    private void setRingtone(int track, int type)
    {
        // Checks run in this order and the first failure shows a long toast and stops: no external
        // storage, no playlist, bad index, live stream, and a plain ringtone on a device without
        // phone service; notification and alarm sounds still pass that last check.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        else if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selected_track = null;
        if (playlist.isValidIndex(track))
            selected_track = playlist.getItem(track);
        if (selected_track == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (selected_track.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService does the actual work with the item, the playlist folder and the type;
        // its outcome arrives as a RINGTONE_SET or ERROR broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", selected_track);
        intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions such as NO_POSITION are ignored.
        if (position < 0)
            return;
        Intent intent = new Intent(this,
                Podcast15766_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The playlist is published through the manager's static current slot before the launch.
        Podcast15766_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            if (track != null)
                menu.setHeaderTitle(track.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Playback and cache actions need the cache service; without it only share and info
            // are offered.
            if (audioCacheService != null)
            {
                // this_track is true only when the service holds this playlist and the row is its
                // current index.
                boolean this_playlist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean this_track = this_playlist && playlist.isCurrentIndex(position);
                // Remote tracks not yet stored locally get download and stream actions; local
                // files and stored downloads take the play and delete branch below.
                if (track != null && track.isRemote() && !track.isLocalFile() && !audioCacheService.isStored(track.uri))
                {
                    if (cacheMenuEnabled)
                    {
                        /*
                         * The "stream and download" menu item should not be available
                         * if the file is streaming.
                         */
                        String url = track.uri;
                        boolean download_ok = false;

                        if (audioCacheService != null)
                        {
                            CacheItem.CacheState currentState = audioCacheService.getStatus(url);
                            // Downloading is offered unless the track is queued, downloading,
                            // downloaded or playing. Example: status STREAMING allows download,
                            // but the next check drops "download and play", so only "download" is
                            // added.
                            download_ok =
                                    currentState != CacheItem.CacheState.QUEUED &&
                                            currentState != CacheItem.CacheState.DOWNLOADING &&
                                            currentState != CacheItem.CacheState.DOWNLOADED &&
                                            currentState != CacheItem.CacheState.PLAYING;
                        }

                        if (download_ok)
                        {
                            if (audioCacheService.getStatus(track.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String url = track.uri;
                    // Cancel is offered only while a download is in progress.
                    boolean cancel_download_ok = audioCacheService != null
                            && audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;

                    if (cancel_download_ok)
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                    /*
                     * The "just stream" menu item should not be available for items
                     * that are streaming, downloading, downloaded or playing.
                     */
                    String url2 = track.uri;
                    boolean stream_ok = false;

                    if (audioCacheService != null)
                    {
                        CacheItem.CacheState currentState = audioCacheService.getStatus(url2);
                        // Streaming is offered unless the track is streaming, downloading,
                        // downloaded or playing; a queued track can still be streamed.
                        stream_ok = (currentState != CacheItem.CacheState.STREAMING)
                                && (currentState != CacheItem.CacheState.DOWNLOADING)
                                && (currentState != CacheItem.CacheState.DOWNLOADED)
                                && (currentState != CacheItem.CacheState.PLAYING);
                    }

                    if (stream_ok)
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);

                    // For remote tracks, pause, stop and rewind follow the live service; the local
                    // branch below uses the playlist's recorded state instead.
                    if (this_track && audioService.isPlaying())
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);

                    if (this_track && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else
                    {
                        // A row that is not current can still be rewound when it has saved
                        // progress above 0.
                        if (audioCacheService.getProgress(track.uri) > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // For local and stored tracks the playlist's PlaybackState decides: play
                    // unless this row is current and Playing, pause while Playing or Preparing,
                    // stop unless Stopped.
                    AudioService.PlaybackState state = playlist.state;
                    if (!this_track || state != AudioService.PlaybackState.Playing)
                        menu.add(15, position, 0, R.string.audio_context_menu_play);

                    if (this_track)
                    {
                        /*
                         * If the track is playing or preparing, menu item "pause" is available.
                         */
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);

                        /*
                         * The menu item "stop" is available for all states other than stopped.
                         */
                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        /*
                         * The "rewind" menu item is shown if the current playback offset is
                         * greater than zero.
                         */
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else
                    {
                        if (audioCacheService.getProgress(track.uri) > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    /*
                     * The "delete from cache" menu option is enabled only if the file has been
                     * cached.
                     */
                    if (track != null && audioCacheService.isStored(track.uri))
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
            // Share and info are added for any valid row, with or without services.
            if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast15766_activity_title);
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
        // Parent screens for up navigation are listed in the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shared by all instances; isParentReachable queries it with the "material" key.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen, which
     * requestWriteSettingsPermission opens with request code 50.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                // If access was granted, the stored request resumes through
                // setRingtoneWithPermission with kind code and position in that order; otherwise
                // the request is dropped.
                if (canWriteSettings())
                {
                    if (pendingTrackIndex != -1 && pendingRingtoneType != -1)
                        setRingtoneWithPermission(pendingTrackIndex, pendingRingtoneType);
                }
                else
                {
                    pendingTrackIndex = -1;
                    pendingRingtoneType = -1;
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

    @Override
    public void onClick(View v)
    {
        // Handles the player buttons and the shuffle and repeat indicators; buttons that need the
        // service do nothing before it connects.
        if (v == null) return;
        switch (v.getId())
        {
            case R.id.play:
                // Play hands the service this playlist and starts it at the playlist's current
                // index, or 0 without a playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playlist_index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", playlist_index);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    String event = getEventName();
                    String title = getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast15766");
                }
                break;
            case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            case R.id.prev:
                // prev and next go to the service only when it is playing this playlist; otherwise
                // only the local cursor moves and the list redraws.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) a.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) a.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE on the activity's playlist only;
                // the service is not told here.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    if (playlist != null) playlist.shuffleMode = mode;
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    if (playlist != null) playlist.shuffleMode = mode;
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a missing playlist or mode counts
                // as OFF, so the first tap turns on ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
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
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu and the group id is the
        // action; id -1 belongs to other menus and goes to super.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        int id = item.getGroupId();

        switch (id)
        {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Settings-write
            // access is checked first, then setRingtoneWithPermission checks storage access; both
            // take the kind code first and the position second.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                // Share sends the describeTrack text with ACTION_SEND; the app name is the
                // fallback for an empty subject.
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            String subject = describeTrack(track);
                            if (subject.length() == 0)
                                subject = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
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
                    if (intent != null) startActivity(intent);
                }
                break;
            case 6:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        // Track info: the selected track is recorded and the progress dialog is
                        // shown, and onPrepareDialog for id 3 then starts the fetch.
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download and play: the cache service downloads the track, then fires a
                // PendingIntent that plays this position of this playlist. When the cache service
                // is not bound, the same request goes to it as a DOWNLOAD intent.
                if (playlist != null)
                {
                    AudioItem selected_track = playlist.getItem(position);
                    if (selected_track != null && selected_track.isRemote() && !selected_track.type.isLiveStream())
                    {
                        // A new request code per use keeps each play PendingIntent distinct.
                        int request_code = RequestCodes.next();
                        PendingIntent intent = createPlayPendingIntent(this, playlist, position, selected_track.title, request_code);
                        if (intent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(selected_track.uri, false, true, intent);
                            }
                            else
                            {
                                Intent service_intent = new Intent(
                                        "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                service_intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", selected_track.uri);
                                service_intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                                service_intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", intent);
                                startService(service_intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast15766");
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                // Download only: the same routes as above, with autoplay off and no play intent.
                if (playlist != null)
                {
                    AudioItem selected_track = playlist.getItem(position);
                    if (selected_track != null && selected_track.isRemote() && !selected_track.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(selected_track.uri, false);
                        }
                        else
                        {
                            Intent service_intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service_intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", selected_track.uri);
                            service_intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                            startService(service_intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel works only through a bound cache service.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selected_track = playlist.getItem(position);
                    if (selected_track != null)
                    {
                        audioCacheService.cancelDownload(selected_track.uri);
                    }
                }
                break;
            case 14:
            // Stream and play both go through playTrack; the group id is not passed on.
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast15766");
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                }
                break;
            case 18:
                // Rewind on the current track seeks the service to 0 and clears its saved
                // progress; on any other row it only clears the saved progress, which needs the
                // cache service. The list redraws whenever something was reset.
                if (audioService != null && playlist != null)
                {
                    boolean restart = false;
                    boolean this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (this_playlist && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        restart = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            restart = true;
                        }
                    }
                    if (restart)
                    {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) a.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Delete goes through the bound cache service, or as a DELETE intent when not
                // bound; the later DELETED broadcast shows a toast if the track is in this
                // playlist.
                if (playlist != null)
                {
                    AudioItem selected_track = playlist.getItem(position);
                    if (selected_track != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(selected_track.uri);
                        }
                        else
                        {
                            Intent service_intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            service_intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", selected_track.uri);
                            startService(service_intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every matched group reports the item as handled, even when its conditions skipped the
        // action.
        return true;
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads the auto-play request, then
     * obtains the playlist by one of three routes depending on the playlist manager's activity and
     * whether the playlist is expandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15766_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full layout pass on them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor keeps the AppUtils.getAppNameResId value and is passed back to
        // AppUtils.getAppName for the share fallback text.
        if (themeColor == -1)
            themeColor = AppUtils.getAppNameResId(this);

        boolean getting_track_info = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys written by onSaveInstanceState; a saved GettingTrackInfo item means an info
            // fetch was under way.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            getting_track_info = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status or error message is put back into the title view.
            if (statusText != null) setStatusText(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // An AutoPlayTrack extra names a row to start once the service connects.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean from_notification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is still loading or expanding, no playlist is built here; the result
        // arrives by broadcast.
        if (Podcast15766_PlaylistManager.isLoadingOrExpanding(this))
        {
            /*
             * The playlist manager is either loading or expanding, so set
             * the refresh action as needed and show the refresh progress
             * if the manager is expanding.
             */
            if (savedInstanceState == null)
            {
                // Only a first launch works out expandability; after recreation the saved flags
                // are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15766_track_types, R.array.Podcast15766_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a load finishes without it.
            if (Podcast15766_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15766_track_types, R.array.Podcast15766_track_files);
            // A playlist that cannot be expanded is built right away from the four resource
            // arrays, with no file or broadcast involved.
            if (!playlistExpandable)
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = "Podcast15766/podcast_playlist_16";
                Playlist.PlaylistBuilder loaded = builder
                        .addTracks(this, R.array.Podcast15766_track_files, R.array.Podcast15766_track_titles, R.array.Podcast15766_track_descriptions, R.array.Podcast15766_track_types);
                loaded.type = Playlist.PlaylistType.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.detailActivityClassName = "com.mivorio.dev5592.app509392.Podcast15766_Episode";
                playlist = loaded.build();

                setupAdapter();
            }
            else
            {
                needRefreshAction = true;
                // An expandable playlist is loaded from its file with a 24-hour age limit, or with
                // 0 when the track info dialog was showing or loading; if the file is not loaded,
                // PLAYLIST_NOT_LOADED triggers an expansion.
                loadPlaylist(showingTrackInfo || getting_track_info ? 0 : 86400000 /* 24 hours */);
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout content_ad_layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, content_ad_layout);

        WindowManager m = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = m.getDefaultDisplay();
        // The rotation is recorded only when a default display is available.
        if (d != null) displayRotation = d.getRotation();
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while the info
     * loads. Both are managed dialogs, created once and refilled in onPrepareDialog on each
     * showDialog call.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                View v = factory.inflate(R.layout.audio_track_info, null);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = v;
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(v);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int id)
                    {
                        // Closing either way clears showingTrackInfo, so the dialog is not marked
                        // to reopen after recreation.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progress_dialog = new ProgressDialog(this);
                dialog = progress_dialog;
                progress_dialog.setMessage(getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);
                progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress stops the fetch and removes the dialog, so the
                        // next showDialog(3) builds a new one and runs onPrepareDialog again.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items by their flags, and
     * shows a deferred refresh spinner now that its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set only when the refresh action is wanted, which is what
        // showRefreshProgress checks.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument call is the base activity's own menu setup.
        result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same layout when the base activity reports a delayed
        // ad load.
        LinearLayout content_ad_layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, content_ad_layout);
    }

    @Override
    public void onDestroy()
    {
        // A running info task is cancelled before the activity goes away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not marked handled, including the two shuffle items and unknown ids, go on to
        // super.
        boolean handled = false;
        int id = item.getItemId();
        switch (id)
        {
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
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = mode;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = mode;
                break;
            }
            case R.id.share:
            {
                // Share text: with a service track, its now-playing text (unless it equals
                // no_track) plus the item's uri; otherwise describeTrack of the playlist's current
                // item; an empty result falls back to the app name.
                String subject = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        subject = getString(R.string.listening_to, title);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null)
                    {
                        if (subject.length() > 0) subject = subject + " ";
                        subject = subject + item2.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        subject = describeTrack(playlist.getCurrentItem());
                }
                if (subject.length() == 0)
                    subject = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));

                Intent actionIntent = new Intent(Intent.ACTION_SEND);
                actionIntent.setType("text/plain");
                actionIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(actionIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved first so setupAdapter can restore it when the
                // expanded list arrives.
                savePlayerState();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast15766");
                break;
            case R.id.goto_current_track:
                // The episode screen opens only when the service holds this playlist and it has a
                // current index; otherwise a toast says there is no current track.
                if (playlist != null && audioService != null)
                {
                    boolean this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int current_track = playlist.getCurrentIndex();
                    if (!this_playlist || current_track == -1)
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, Podcast15766_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", current_track);
                        Podcast15766_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.preferences:
                Intent intent = new Intent(
                        this,
                        PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            // Stop from the menu counts as handled even when no service is connected.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                break;
        }

        if (handled) return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving on every pause keeps listIndex current for restoreListPosition.
        savePlayerState();
        // Set in onRetainCustomNonConfigurationInstance and cleared here.
        configurationChanging = false;
    }

    /**
     * For dialog 2 fills the view from the trackInfo fields; for dialog 3 starts the background
     * fetch that ends by closing it and showing dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Dialog 2 is refilled only while showingTrackInfo is set; otherwise it shows as last
            // built.
            if (showingTrackInfo && trackInfoView != null)
            {
                final View v = trackInfoView;

                TextView text_view = (TextView) v.findViewById(R.id.title_text);
                if (text_view != null)
                {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        text_view.setText(trackInfoTitle);
                    }
                    else
                    {
                        text_view.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading_view = v.findViewById(R.id.artist_heading);
                View line_view = v.findViewById(R.id.artist_line);
                text_view = (TextView) v.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream data, description) has a
                // heading, a divider and a text view that are shown together for a non-empty value
                // and set to GONE otherwise, so no blank gap remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading_view != null) heading_view.setVisibility(View.VISIBLE);
                    if (line_view != null) line_view.setVisibility(View.VISIBLE);
                    if (text_view != null)
                    {
                        text_view.setText(trackInfoArtist);
                        text_view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading_view != null) heading_view.setVisibility(View.GONE);
                    if (line_view != null) line_view.setVisibility(View.GONE);
                    if (text_view != null) text_view.setVisibility(View.GONE);
                }

                heading_view = v.findViewById(R.id.album_heading);
                line_view = v.findViewById(R.id.album_line);
                text_view = (TextView) v.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading_view != null) heading_view.setVisibility(View.VISIBLE);
                    if (line_view != null) line_view.setVisibility(View.VISIBLE);
                    if (text_view != null)
                    {
                        text_view.setText(trackInfoAlbum);
                        text_view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading_view != null) heading_view.setVisibility(View.GONE);
                    if (line_view != null) line_view.setVisibility(View.GONE);
                    if (text_view != null) text_view.setVisibility(View.GONE);
                }

                heading_view = v.findViewById(R.id.year_heading);
                line_view = v.findViewById(R.id.year_line);
                text_view = (TextView) v.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading_view != null) heading_view.setVisibility(View.VISIBLE);
                    if (line_view != null) line_view.setVisibility(View.VISIBLE);
                    if (text_view != null)
                    {
                        text_view.setText(trackInfoYear);
                        text_view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading_view != null) heading_view.setVisibility(View.GONE);
                    if (line_view != null) line_view.setVisibility(View.GONE);
                    if (text_view != null) text_view.setVisibility(View.GONE);
                }

                heading_view = v.findViewById(R.id.shoutcast_heading);
                line_view = v.findViewById(R.id.shoutcast_line);
                text_view = (TextView) v.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading_view != null) heading_view.setVisibility(View.VISIBLE);
                    if (line_view != null) line_view.setVisibility(View.VISIBLE);
                    if (text_view != null)
                    {
                        text_view.setText(trackInfoShoutcast);
                        text_view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading_view != null) heading_view.setVisibility(View.GONE);
                    if (line_view != null) line_view.setVisibility(View.GONE);
                    if (text_view != null) text_view.setVisibility(View.GONE);
                }

                heading_view = v.findViewById(R.id.description_heading);
                line_view = v.findViewById(R.id.description_line);
                text_view = (TextView) v.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading_view != null) heading_view.setVisibility(View.VISIBLE);
                    if (line_view != null) line_view.setVisibility(View.VISIBLE);
                    if (text_view != null)
                    {
                        text_view.setText(trackInfoDescription);
                        text_view.setVisibility(View.VISIBLE);

                        final ScrollView scrollview = (ScrollView) v.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; it restores the offset saved before recreation, or 0 after a
                            // new fetch.
                            scrollview.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading_view != null) heading_view.setVisibility(View.GONE);
                    if (line_view != null) line_view.setVisibility(View.GONE);
                    if (text_view != null) text_view.setVisibility(View.GONE);
                }
                return;
            }
        }
        else if (id == 3)
        {
            AudioItem selected_track = trackInfoItem;

            if (selected_track != null)
            {
                // Live streams use StreamInfoTask for stream metadata unless this uri already
                // failed, in which case an empty result is shown at once.
                if (selected_track.type.isLiveStream())
                {
                    if (isNewBadHtml(selected_track.uri))
                    {
                        trackInfoItem = selected_track;

                        StreamInfoTask.DownloadCallback callback = new StreamInfoTask.DownloadCallback()
                        {
                            final AudioItem track = selected_track;

                            @Override
                            public void onDownloaded(ShoutcastInfo data)
                            {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // A null result shows title and description only and records the
                                // uri, so the next request for it skips the network.
                                if (data == null)
                                {
                                    showTrackInfo(track, ShoutcastInfo.empty());
                                    lastBadHtml = track.uri;
                                }
                                else if (data != ShoutcastInfo.empty())
                                {
                                    showTrackInfo(track, data);
                                }
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;

                        task.execute(new String[]{selected_track.uri});
                    }
                    else
                    {
                        showTrackInfo(selected_track, ShoutcastInfo.empty());
                    }
                    return;
                }

                // Other tracks use a TrackInfoListener for album, artist and year; its success and
                // failure paths post to handler so the dialog work runs on the main thread.
                trackInfoItem = selected_track;

                TrackInfoListener callback = new TrackInfoListener()
                {
                    final AudioItem track = selected_track;

                    @Override
                    public void onTrackInfo(TrackInfo data)
                    {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (data == null)
                        {
                            // Failure removes the progress dialog and shows error_unknown.
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        String message = getString(R.string.error_unknown);
                                        Toast.makeText(Podcast15766.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                        else if (data instanceof TrackInfo)
                        {
                            final TrackInfo audio_info = (TrackInfo) data;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        // Title and description come from the playlist item,
                                        // album, artist and year from the fetched info; stream
                                        // data stays blank for these tracks.
                                        trackInfoTitle = track.title;
                                        trackInfoAlbum = audio_info.album;
                                        trackInfoArtist = audio_info.artist;
                                        trackInfoYear = audio_info.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                        }
                    }
                };

                // Assets are opened as an AssetFileDescriptor, prefixed with the playlist folder
                // when it is set and not empty. Example: folder "podcast" and uri "a.mp3" open
                // "podcast/a.mp3".
                if (selected_track.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try
                    {
                        String url = selected_track.uri;
                        String identifier = url;

                        String path = playlist != null ? playlist.folder : null;
                        if (path != null && !("".equals(path)))
                            identifier = path + "/" + url;

                        AssetFileDescriptor afd = getAssets().openFd(identifier);
                        task.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException e)
                    {
                        // An asset that cannot be opened ends the fetch with
                        // error_could_not_get_info.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    String message = getString(R.string.error_could_not_get_info);
                                    Toast.makeText(Podcast15766.this, message, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
                else
                {
                    // Any other track is read from its uri by RemoteInfoTask.
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{selected_track.uri});
                }
            }
            else
            {
                // With no selected track the progress dialog is closed and
                // error_could_not_get_selected_item is shown.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(Podcast15766.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
            }
        }
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and it has a current
     * index; the supportInvalidateOptionsMenu calls elsewhere make this run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean enabled = false;

            if (playlist != null && audioService != null)
            {
                boolean this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                int current_track = playlist.getCurrentIndex();
                if (this_playlist && current_track != -1)
                    enabled = true;
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 are the ringtone kind that setRingtoneWithPermission used as
        // request code, and pendingRingtoneType holds the row position. A denied grant does
        // nothing, and the pending request is cleared in every case.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingTrackIndex = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Back from the background, an expandable playlist follows the manager's last status:
        // EXPANDED triggers a new expansion, SAVED a reload with a 24-hour age limit, and other
        // statuses do nothing.
        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Podcast15766_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000 /* 24 hours */);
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
        // Marks that the activity is being recreated for a configuration change.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves the dialog content and flags read back in onCreate; the scroll offset is read from
        // the live view only while the info dialog is showing, otherwise none is saved and
        // onCreate falls back to 0.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    @Override
    public void onStart()
    {
        // Binds both services and registers the four local receivers; each step is skipped when
        // already done, so a repeated start without onStop adds nothing.
        super.onStart();

        // The play mode preference is read again on each start.
        playerType = PodcastPreferences.getPlayMode(this);

        // The audio service is bound here, not started, so this binding alone keeps it alive only
        // while bound.
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_ADJUST_WITH_ACTIVITY ties its process importance to this activity's
            // visibility.
            startService(intent);
            bindService(intent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        }
        else if (cacheServiceBound && audioCacheService != null)
        {
            // When already bound, the cache files are selected and loaded again on each start.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast15766_cache.dat");
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
        // reach them.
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
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter audio_filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            audio_filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audio_filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            audio_filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            audio_filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            audio_filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audio_filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.Podcast15766.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15766.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app509392.Podcast15766.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop()
    {
        // Undoes what onStart set up after saving: playlist file, cache sync, service bindings, a
        // cache save request, receivers and lazily found views.
        super.onStop();

        // The playlist is saved only if the manager is not already saving or expanding.
        if (playlistExpandable && !Podcast15766_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter drops its cache source before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.setCacheSource(null);

        // The save request comes before unbinding; audioCacheService may be null here if the cache
        // service never connected.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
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

        // Lazily found views are dropped and looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // The spinner collapses and any deferred request is dropped.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatches)
    {
        // -1 means no swatch colour was found, so the previous toolbarColor stays.
        if (color != -1)
        {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE
     * in the preferences file named after SoundBoardActivity. A non-empty message is shown through
     * one reused Toast, so quick taps replace its text instead of queuing toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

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

        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Runs a ringtone request once settings-write access is settled: type is the kind code 1, 2 or
     * 3 and track the row position, both stored first so a permission round trip can resume.
     * Without WRITE_EXTERNAL_STORAGE it asks for it with the kind code as request code, after a
     * rationale dialog when Android suggests one; with it, the matching RingtoneManager type is
     * applied and the request cleared.
     */
    private void setRingtoneWithPermission(final int type, final int track)
    {
        pendingTrackIndex = type;
        pendingRingtoneType = track;
		/*
		 * If we do not have write external storage permission, ask for it now.
		 * Otherwise, just call setRingtone().
		 */
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // OK asks for the permission; the answer arrives in
                                    // onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show permissions request
                                        ActivityCompat
                                                .requestPermissions(Podcast15766.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingTrackIndex);
                                        break;
                                    // Cancel, any other button or dismissing the dialog drops the
                                    // pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User cancelled
                                        pendingTrackIndex = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingTrackIndex = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingTrackIndex = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(Podcast15766.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            switch (type)
            {
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingTrackIndex = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the manager to load Podcast15766_playlist.json subject to age_limit milliseconds; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long age_limit)
    {
        final Intent intent = new Intent("com.mivorio.dev5592.app509392.Podcast15766.PlaylistManager.action.LOAD",
                null, this, Podcast15766_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", "Podcast15766_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", age_limit);
        startService(intent);
    }

    /**
     * Shows stream info for a live track: clears the fetch state, then on the handler's thread
     * closes the progress, fills the trackInfo fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo data)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    if (data != null && data != ShoutcastInfo.empty())
                    {
                        String sep = System.getProperty("line.separator");
                        // A non-empty song title goes under the track title after a blank line.
                        // Example: title "Radio" and song "Tune" give "Radio", an empty line, then
                        // "Tune".
                        trackInfoTitle = data.getSongTitle().length() > 0 ? track.title + sep + sep + data.getSongTitle() : track.title;
                        // Stream data lines: online when status is non-zero, else offline, then
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                                (data.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) + sep +
                                        getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + sep +
                                        getString(R.string.metadata_peak_listeners, data.peakListeners) + sep +
                                        getString(R.string.metadata_max_listeners, data.maxListeners) + sep +
                                        getString(R.string.metadata_bitrate, data.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Live streams carry no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(track.uri);
                }
            });
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by its which argument;
     * onCancel covers back presses and outside taps.
     */
    private void showConfirmDialog(String message,
                                           DialogInterface.OnClickListener onClick,
                                           DialogInterface.OnCancelListener onCancel)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Returns true if the cached file with the given name exists on the device.
     */
    private boolean cachedFileExists(String fileName)
    {
        // True only with a bound cache service and a non-empty file name whose resolved path
        // exists.
        AudioCacheService cache = audioCacheService;
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * True when data is non-null and differs from lastBadHtml. Example: after a null fetch for uri
     * "u", isNewBadHtml("u") is false and isNewBadHtml("v") is true.
     */
    private boolean isNewBadHtml(String data)
    {
        boolean result = false;
        if (data != null && !data.equals(lastBadHtml))
            result = true;
        return result;
    }

    /**
     * Replaces the service playlist with the given one and carries over the playback state
     * and current track.
     */
    private void updateServicePlaylist(Playlist servicePlaylist)
    {
        // Runs only with a service and a new list. When the service holds an old playlist that
        // does not match the activity's playlist, the new list must be the same playlist or
        // nothing changes, and the current track is carried across.
        if (audioService != null && servicePlaylist != null)
        {
            Playlist old_playlist = audioService.getPlaylist();
            if (old_playlist != null)
            {
                Playlist.isDebugEnabled();
                if (!old_playlist.matches(playlist))
                {
                    if (!old_playlist.isSamePlaylist(servicePlaylist))
                        return;
                    // The old index is kept only if its item is still what the service is playing;
                    // otherwise the service's current item is searched for in the new list, first
                    // as an item and then by uri. Example: old index 2, but the service is on
                    // another item found at 5 in the new list, so the new current index is 5.
                    int old_track = old_playlist.getCurrentIndex();
                    if (old_track == -1 ||
                         !AudioItem.areSame(old_playlist.getItem(old_track), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            old_track = servicePlaylist.indexOf(current);
                            if (old_track == -1)
                                old_track = servicePlaylist.indexOfUri(current.uri);
                        }
                        else
                        {
                            old_track = -1;
                        }
                    }
                    // An index the new list rejects, including -1, leaves its own current index
                    // unchanged.
                    if (servicePlaylist.isValidIndex(old_track))
                        servicePlaylist.setCurrentIndex(old_track);
                }
                // The service's playback state is copied to the new list whenever there was an old
                // list.
                servicePlaylist.state = audioService.getState();
            }
            // On every path past the early return the service ends up holding the new list.
            audioService.setPlaylist(servicePlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text so it is saved with the instance state, then shows it in the track_title
     * view if that view exists.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stores the ringtone request in the same order as setRingtoneWithPermission, explains why,
     * and on OK opens the system write-settings screen for this package; the answer returns in
     * onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int type, final int track)
    {
        pendingTrackIndex = type;
        pendingRingtoneType = track;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Show permissions request
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app509392"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User cancelled
                                pendingTrackIndex = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingTrackIndex = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingTrackIndex = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }


    @Override
    protected void setContentView()
    {
        // The base activity calls this hook to set the content layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts; registered in onStart
     * and removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Called when the BroadcastReceiver is receiving an Intent broadcast.
         * @param ctx The context in which the receiver is running.
         * @param in The Intent being received.
         */
        @Override
        public void onReceive(Context ctx, Intent in)
        {
            String ACTION = in.getAction();
            if ("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET".equals(ACTION))
            {
            }
            else if ("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR".equals(ACTION))
            {
            }
        }
    }   // END SetRingtoneReceiver

    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent in)
        {
            String ACTION = in.getAction();
            // All audio broadcasts are ignored unless the service is playing this playlist.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(ACTION))
            {
                String stateString = in.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int playerType = in.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                // A state change redraws every row so the play indicators match.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) a.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(ACTION))
            {
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(ACTION))
            {
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                // The maximum is reset to the service's duration on each position update, so it
                // follows track changes.
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null)
                {
                    int position = in.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                    {
                        String text = TimeFormatter.format(position);
                        currentTimeView.setText(text);
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(ACTION))
            {
                // nothing
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(ACTION))
            {
                String msg = in.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (msg != null) setStatusText(msg);
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent in)
        {
            String ACTION = in.getAction();
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(ACTION))
            {
                // Cache status changes redraw the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(ACTION)
                    || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(ACTION))
            {
                String uri = in.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (playlist != null)
                    {
                        playlist.indexOfUri(uri);
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(ACTION))
            {
                String uri = in.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    // A deletion toast is shown only when the uri belongs to this playlist.
                    boolean found = false;
                    if (playlist != null)
                    {
                        int track_index = playlist.indexOfUri(uri);
                        found = track_index != -1;
                    }
                    if (found)
                    {
                        Toast.makeText(Podcast15766.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(ACTION))
            {
                String filename = in.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                // Only loads of the two files this screen uses restart the cache sync and redraw
                // the list.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast15766_cache.dat")))
                {
                    if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) cacheSyncTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(ACTION))
            {
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(ACTION))
            {
                String msg = in.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                // Cache errors with text are shown as a long toast.
                if (msg != null && msg.length() > 0)
                    Toast.makeText(Podcast15766.this, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context ctx, Intent in)
        {
            String ACTION = in.getAction();
            if ("com.mivorio.dev5592.app509392.Podcast15766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(ACTION))
            {
                // LOADED and EXPANDED both adopt the manager's current playlist. is_playing is
                // worked out against the old playlist before it is replaced, and a service with no
                // playlist counts as playing.
                boolean is_playing;

                if (audioService == null)
                    is_playing = false;
                else if (audioService.getPlaylist() != null)
                    is_playing = audioService.getPlaylist().isSamePlaylist(playlist);
                else
                    is_playing = true;

                // Both modes are read before playlist is replaced, so getShuffleMode still returns
                // the old list's mode.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist current = Podcast15766_PlaylistManager.getCurrentPlaylist();
                if (current != null)
                {
                    playlist = current;

                    // Loaded playlists get the stored repeat mode and the activity's shuffle
                    // mode, whatever the file stored.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is updated first, then the adapter and auto-play, and the
                    // playlist is then written back to its file.
                    updateServicePlaylist(playlist);

                    setupAdapter();
                    savePlaylistToFile();
                    // When the service was on this playlist, or had none, it is handed the new
                    // list even if updateServicePlaylist returned early.
                    if (is_playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev5592.app509392.Podcast15766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(ACTION))
            {
                // A playlist file that could not be loaded makes the manager rebuild the list from
                // resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev5592.app509392.Podcast15766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(ACTION))
            {
                boolean is_playing;

                if (audioService == null)
                    is_playing = false;
                else if (audioService.getPlaylist() != null)
                    is_playing = audioService.getPlaylist().isSamePlaylist(playlist);
                else
                    is_playing = true;

                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist current = Podcast15766_PlaylistManager.getCurrentPlaylist();
                if (current != null)
                {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // No save here: expandPlaylist already asked the manager to save after
                    // expanding.
                    setupAdapter();
                    if (is_playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // The refresh spinner closes even when the manager has no current playlist.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev5592.app509392.Podcast15766.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(ACTION))
            {
            }
            else if ("com.mivorio.dev5592.app509392.Podcast15766.PlaylistManager.broadcast.ERROR".equals(ACTION))
            {
                String status_string = in.getStringExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.STATUS");
                if (status_string != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(status_string);
                    switch (status)
                    {
                        // Only an expansion error affects this screen, by closing the spinner.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }   // END onReceive

    }       // END PlaylistManagerReceiver
}
