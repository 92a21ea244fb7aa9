/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel a download, delete the stored copy and share it. In onStart it binds to
 * two services: a playback service, driven by start intents that carry a track index, the player
 * type value 2 and a seek position, and a cache service that keeps a download state and a saved
 * position for each URI. Broadcasts from the playback service, the file downloader and the cache
 * service arrive through three local receivers. Most handlers first check that the broadcast is
 * about the shown track's URI, then update the status text, seek bar, download bar or menu items.
 * trackIndex is the shared key: showTrack sets it, and nearly every check compares it with the
 * service's track index or uses it to fetch the shown item. onStop unbinds both services,
 * unregisters the receivers and drops the cached seek bar and status views, and the next onStart
 * sets all of them up again.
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
 * One screen per shown episode. Its state lives in the fields below and is rebuilt across onStart
 * and onStop rather than kept in the services.
 */
public class Podcast40157_Episode extends MivorioActivity
{
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Each receiver is non-null only between onStart and onStop. onStart creates and registers a
     * receiver only while its field is null, and onStop unregisters it and nulls the field, so
     * registration and unregistration stay paired.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Taken from the binder in audioCacheConnection and set back to null on disconnect or in
     * onStop. Many actions test it and fall back to sending an intent to the cache service when it
     * is null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from the binder in audioConnection. It is null until that callback runs, so every use
     * checks it directly or goes through a helper that checks it.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Comes from Podcast40157_PlaylistManager in onStart or onNewIntent. audioConnection swaps it
     * for the service's own instance when isSamePlaylist matches.
     */
    private Playlist playlist;
    /**
     * These references are filled in onCreateOptionsMenu and stay null until the options menu has
     * been built. For that reason updateMenuItems, updateGotoItem and onPrepareOptionsMenu check
     * each one.
     */
    private MenuItem gotoCurrentTrackItem, downloadItem, cancelDownloadItem, deleteItem;

    /**
     * The view fields from here down are looked up with findViewById on first use and then cached.
     * onStop clears seekBar and statusText, so they are looked up again after a restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private View buttonsContainer;
    private ImageButton playButton, pauseButton;
    /**
     * -1 means not resolved yet. onCreate fills it from AppUtils.getActivityIndex, and showTrack
     * passes it to AppUtils.getActivityName to build the analytics category.
     */
    int sourceId = -1;
    /**
     * audioBindRequested blocks a second bindService while a bind is still pending.
     * audioServiceConnected becomes true only once the binder has produced a service.
     */
    private boolean audioServiceConnected, audioBindRequested;
    /**
     * These play the same roles for the cache service: one flag marks a requested bind, the other
     * a bind that has produced a service.
     */
    private boolean cacheBindRequested, cacheServiceBound;
    /**
     * -1 means no track is shown. onSaveInstanceState saves the value under "Track" and onCreate
     * reads it back.
     */
    private int trackIndex = -1;
    /**
     * Static, so every instance sees the same value. It gates the download entries in the context
     * menu and in onPrepareOptionsMenu.
     */
    private static boolean canDownload = true;
    /**
     * The blinkTimer runnable flips this on each tick to hide and show the current-time text in
     * turn.
     */
    private boolean blinkVisible;
    /**
     * When true, the share item is pinned to the action bar with an icon. When false, it is
     * removed from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * Refreshed from PodcastPreferences.getPlayMode in each onStart. In playTrack it decides
     * whether a remote item that is not stored is streamed or downloaded first.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * This is the default tint for icons and texts. applyToolbarColor replaces it with either the
     * colour passed in or the contrast colour of the toolbar theme.
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * Created when the activity is constructed. It runs the delayed status restore that follows a
     * DELETED broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Single shared instances, so updatePlayPauseButtons can point the buttons container at the
     * same listener objects the buttons use.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Overrides the base class hook by supplying parent class names from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart registers, and onStop unregisters, all three receivers
        // through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast40157_activity_title);

        // The stub is replaced by the episode_controls layout. Setting NO_ID as the inflated id
        // leaves the inflated root with the id declared in its own layout.
        ViewStub audioControlStub = (ViewStub)findViewById(R.id.music_controls);

        if (audioControlStub != null)
        {
            audioControlStub.setLayoutResource(R.layout.episode_controls);
            audioControlStub.setInflatedId(View.NO_ID);

            // inflate returns the new view. If it returns null, the stub is hidden so that no
            // empty space is left.
            if (audioControlStub.inflate() == null)
            {
                audioControlStub.setVisibility(View.GONE);
            }
        }

        // The null checks let the buttons be reused if they were already found. Each button is
        // registered for the context menu, so a long press opens the menu built in
        // onCreateContextMenu.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsContainer == null)
        {
            buttonsContainer = findViewById(R.id.buttons);
        }

        // The whole buttons area also opens the context menu. updatePlayPauseButtons later gives
        // it a click listener that matches the visible button.
        if (buttonsContainer != null)
        {
            registerForContextMenu(buttonsContainer);
        }

        // Resolved once per instance; sourceId keeps the value for the analytics label in
        // showTrack.
        if (sourceId == -1)
        {
            sourceId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast40157");
        }

        if (savedInstanceState != null)
        {
            // onSaveInstanceState writes "Track" every time, so after a restore this is either a
            // real index or -1. The track is shown here only if a playlist is already present;
            // otherwise onStart shows it after loading the playlist.
            trackIndex = savedInstanceState.getInt("Track");

            if ((playlist != null) && (trackIndex != -1))
            {
                showTrack(trackIndex);
            }
        }

        if ((playlist != null) && (trackIndex == -1))
        {
            Intent intent = getIntent();

            if (intent != null)
            {
                // TRACK_INDEX defaults to -1. showTrack ignores an index that has no item, so a
                // missing extra leaves the screen unchanged.
                int darthVader = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast40157_PlaylistManager.getCurrentPlaylist();
                showTrack(darthVader);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the banner into the content ad layout. onDelayedAdLoad loads into the same layout
        // again.
        AdLoader.loadBanner(this, contentAdLayout);

        // While this screen is in front, the hardware volume keys change the music stream that the
        // playback uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to derive the tint from the toolbar theme.
        // onToolbarSwatchReady may recolour everything later.
        applyToolbarColor(-1);
    }

    /**
     * Applies the given color to the controls; -1 resolves the color from the toolbar theme.
     */
    private void applyToolbarColor(int toolbarColor)
    {
        TextView tv;

        // With -1, the colour is the contrast colour of the theme's toolbar colour. If the theme
        // attribute resolves to 0, iconColor keeps its previous value. The parameter shadows the
        // field, so this assignment changes only the local value.
        if (toolbarColor == -1)
        {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (resId != 0)
            {
                int color = ThemeUtils.getThemeColor(this, resId);

                toolbarColor = ThemeUtils.getContrastColor(color);
                iconColor = toolbarColor;
            }
        }
        else
        {
            iconColor = toolbarColor;
        }

        // SRC_IN keeps each icon's shape from its alpha channel and replaces its colour with
        // iconColor.
        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // The time, status, track and date texts get the same colour as the icons, so everything
        // on the control strip matches.
        tv = (TextView)findViewById(R.id.time_current);

        if (tv != null)
        {
            tv.setTextColor(iconColor);
        }

        tv = (TextView)findViewById(R.id.status_text);

        if (tv != null)
        {
            tv.setTextColor(iconColor);
        }

        tv = (TextView)findViewById(R.id.time_total);

        if (tv != null)
        {
            tv.setTextColor(iconColor);
        }

        tv = (TextView)findViewById(R.id.track_text);

        if (tv != null)
        {
            tv.setTextColor(iconColor);
        }

        tv = (TextView)findViewById(R.id.date_text);

        if (tv != null)
        {
            tv.setTextColor(iconColor);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        // A null menu gets nothing. Once the header is set, a missing cache service or playlist
        // leaves the menu with only its title.
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService == null) || (playlist == null)) return;

        AudioItem audioItem = playlist.getItem(trackIndex);

        // A remote item is a download candidate. Whether it is stored comes from the cache service
        // by URI, and that splits the menu into two sets of actions.
        boolean isDownloadable = (audioItem != null) && (audioItem.isRemote());
        boolean isStored = audioCacheService.isStored(getCurrentFile());

        // For a remote item that is not stored, the menu offers download, cancel and stream
        // together with pause and stop. For a local or stored item it offers play, pause and stop.
        if (isDownloadable && !isStored)
        {
            // Download entries need the static canDownload flag and a cache state other than
            // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
            if (canDownload && isDownloadable(getCurrentFile()))
            {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFile()))
            {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            CacheItem.CacheState cacheStatus = getCacheStatus(getCurrentFile());

            // Stream is offered only when the cache state is outside these five. For example,
            // CANCELLED or NONE shows it, while DOWNLOADING or PAUSED hides it.
            if ((cacheStatus != CacheItem.CacheState.STREAMING) &&
                    (cacheStatus != CacheItem.CacheState.DOWNLOADING) &&
                    (cacheStatus != CacheItem.CacheState.DOWNLOADED) &&
                    (cacheStatus != CacheItem.CacheState.PLAYING) &&
                    (cacheStatus != CacheItem.CacheState.PAUSED))
            {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // isCurrentTrackPlaying checks only that the service holds this playlist at the shown
            // index. Pause therefore also needs isPlaying, and stop accepts a paused track as
            // well.
            if ((audioService != null) && isCurrentTrackPlaying() && audioService.isPlaying())
            {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if ((audioService != null) && isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else
        {
            // Play is listed unless this track is actively playing. A paused track therefore shows
            // both play and stop.
            if ((audioService == null) || !isCurrentTrackPlaying() || !audioService.isPlaying())
            {
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }

            if ((audioService != null) && isCurrentTrackPlaying() && audioService.isPlaying())
            {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if ((audioService != null) && isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind appears only when the seek bar shows a position above zero. After onStop the
        // field is null, so rewind is not offered.
        if ((seekBar != null) && (seekBar.getProgress() > 0))
        {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete depends only on the stored flag, whichever branch was taken above.
        if (isStored)
        {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds an item only if its id is not already in the menu, so no id appears twice. The ids 11
     * to 19 are the cases handled in onContextItemSelected.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId)
    {
        if (menu.findItem(id) == null)
        {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Download and play. The pending intent gets a fresh request code from
            // RequestCodes.next, and PendingIntent matching takes the request code into account,
            // so separate episodes keep separate pending intents.
            case 11: // Download & play
                {
                    if (playlist == null) return true;
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem == null) return true;

                    int requestCode = RequestCodes.next();
                    PendingIntent pendingIntent = Podcast40157.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadFile(getCurrentFile(), false, true, pendingIntent);
                    }
                    else
                    {
                        Intent downloadService = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadService.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                        downloadService.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                        downloadService.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(downloadService);
                    }

                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast Episode", "Play", "Podcast40157");
                }
                return true;
            case 12: // Download
                {
                    // Plain download without autoplay. The fallback intent sends AUTOPLAY false
                    // and no pending intent.
                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(getCurrentFile(), false);
                    }
                    else
                    {
                        Intent downloadService = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadService.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                        downloadService.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                        startService(downloadService);
                    }
                }
                return true;
            case 13: // Cancel downloading
                {
                    // Cancelling needs the bound service. There is no intent fallback, so nothing
                    // happens while it is unbound.
                    if (audioCacheService != null)
                    {
                        audioCacheService.cancelDownload(getCurrentFile());
                    }
                }
                return true;
            case 14:
                {
                    // Stream forces PlayerType.STREAM whatever the saved play mode, whereas case
                    // 15 uses the preference loaded in onStart.
                    playTrack(PlayerType.STREAM);
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast Episode", "Play", "Podcast40157");
                }
                return true;
            case 15:
                {
                    playTrack(playerType);
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast Episode", "Play", "Podcast40157");
                }
                return true;
            case 16: // Pause
                {
                    // Pause only applies when the service is on the shown track, so a long press
                    // on one episode cannot pause another.
                    if (isCurrentTrackPlaying())
                    {
                        pausePlayback();
                    }
                }
                return true;
            case 17: // Stop
                {
                    // Stop is sent as an intent whenever the service holds this playlist, even if
                    // it is on another track of it.
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                        startService(intent);
                    }
                }
                return true;
            case 18: // Rewind
                {
                    // Rewind seeks the service to 0 and clears the saved position of the
                    // playlist's current item, which may not be the shown track. The seek bar is
                    // reset only when the shown track is the one loaded in the service.
                    if (isPlayingThisPlaylist())
                    {
                        audioService.seekTo(0);

                        if ((audioCacheService != null) && (playlist != null))
                        {
                            AudioItem currentItem = playlist.getCurrentItem();

                            if (currentItem != null)
                            {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }

                        if ((getSeekBar() != null) && isCurrentTrackPlaying())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19: // Delete
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteFile(getCurrentFile());
                    }
                    else
                    {
                        Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                        startService(intent);
                    }
                }
                return true;
        }

        // Ids not handled above go to the base class.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        // The item references are kept so that later visibility changes can be made without
        // searching the menu again.
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled the share item is pinned with a share icon; otherwise it is removed
        // from the menu.
        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Hands the inflater and menu to the base class's three-argument overload and returns its
        // result.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        // The options-menu stop, rewind, download, cancel and delete cases do the same work as the
        // context-menu cases 17, 18, 12, 13 and 19.
        case R.id.stop:
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
        case R.id.rewind:
            if (isPlayingThisPlaylist())
            {
                audioService.seekTo(0);

                if ((audioCacheService != null) && (playlist != null))
                {
                    AudioItem currentItem = playlist.getCurrentItem();

                    if (currentItem != null)
                    {
                        audioCacheService.setProgress(currentItem.uri, 0);
                    }
                }

                if ((getSeekBar() != null) && isCurrentTrackPlaying())
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
        case R.id.download:
            if (audioCacheService != null)
            {
                audioCacheService.startDownload(getCurrentFile(), false);
            }
            else
            {
                Intent downloadService = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadService.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                downloadService.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                startService(downloadService);
            }
            return true;
        case R.id.cancel_download:
            if (audioCacheService != null)
            {
                audioCacheService.cancelDownload(getCurrentFile());
            }
            return true;
        case R.id.delete:
            if (audioCacheService != null)
            {
                audioCacheService.deleteFile(getCurrentFile());
            }
            else
            {
                Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                startService(intent);
            }
            return true;
        case R.id.goto_current_track:
            // Jumps to the playlist's current index. If there is no current index or no playlist,
            // a toast explains why.
            if (playlist != null)
            {
                int darthVader = playlist.getCurrentIndex();

                if (darthVader != -1)
                {
                    showTrack(darthVader);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;
        case R.id.preferences:
            {
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
            }
            return true;
        case R.id.share:
            {
                String track, message;
                boolean hasArtist, hasAlbum, hasDate;

                // With no playlist the share text is the activity title. With a playlist but no
                // item at trackIndex it is empty, and the URI is not added.
                track = getTitle().toString();

                if (playlist != null)
                {
                    track = "";
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null)
                    {
                        track = currentItem.title;
                        hasArtist = (currentItem.artist != null) && (currentItem.artist.length() > 0);
                        hasAlbum = (currentItem.album != null) && (currentItem.album.length() > 0);
                        hasDate = (currentItem.date != null) && (currentItem.date.length() > 0);

                        // Builds "title (details) uri". For example, title "Ep 5" with artist
                        // "Ann" and a parseable date gives "Ep 5 (Ann, <date>) <uri>". Album and
                        // date only gives "Ep 5 (Show, <date>) <uri>", and a date alone gives "Ep
                        // 5 (<date>) <uri>".
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            track += " (";

                            if (hasArtist)
                            {
                                track += currentItem.artist;

                                if (hasAlbum)
                                {
                                    track += ", " + currentItem.album;
                                }

                                if (hasDate)
                                {
                                    // A date that DateParser cannot parse is left out. If it was
                                    // the only detail, the brackets stay empty, as in "Ep 5 ()
                                    // <uri>".
                                    Date date = DateParser.parse(currentItem.date);

                                    if (date != null)
                                    {
                                        track += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else
                            {
                                if (hasAlbum)
                                {
                                    track += currentItem.album;

                                    if (hasDate)
                                    {
                                        Date date = DateParser.parse(currentItem.date);

                                        if (date != null)
                                        {
                                            track += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                else if (hasDate)
                                {
                                    Date date = DateParser.parse(currentItem.date);

                                    if (date != null)
                                    {
                                        track += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }

                            track += ")";
                        }

                        track += " ";
                        track += currentItem.uri;
                    }
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                // The listening_to format string wraps the track text, and the result goes out as
                // plain-text ACTION_SEND.
                message = getString(R.string.listening_to, track);

                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Finishes the activity before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Repeats every 1000 ms by posting itself on the seek bar while the service is playing. It
     * stops once the service pauses or stops, or once onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar == null) return;

            boolean isPlayingThisPlaylist, isCurrentTrack;

            // The seek bar moves only when the service is on the shown track. Playback of another
            // track in the playlist keeps the loop going but leaves the bar alone.
            if ((audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
            {
                isPlayingThisPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                isCurrentTrack = isPlayingThisPlaylist && (audioService.trackIndex == trackIndex);

                if (isCurrentTrack)
                {
                    int position = audioService.getPosition();

                    // A position of zero or less shows the start, so a track still preparing reads
                    // 0:00.
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        String currentTime = TimeFormatter.format(position);
                        setCurrentTime(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onStop()
    {
        super.onStop();
        // The blink stops first so the runnable no longer toggles a view that is about to be
        // dropped.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        // Asks the cache service to save its state through a static helper, which receives the
        // service even if it is null.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinds only what actually connected and clears both flags, so the next onStart binds
        // again.
        if (audioServiceConnected)
        {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound)
        {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropping these makes progressUpdater end on its next tick. It also makes the getters
        // look the views up again after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // Replacing the intent makes later getIntent calls, such as the one in onStart, see
            // the new TRACK_INDEX.
            setIntent(intent);
            Playlist playlist = Podcast40157_PlaylistManager.getCurrentPlaylist();

            // The current playlist is taken only if one exists; otherwise the previous playlist
            // stays.
            if (playlist != null)
            {
                this.playlist = playlist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Reacts to the file downloader's PROGRESS, CANCELLED and ERROR broadcasts, each only when
     * FROM_URI equals the shown file. getCurrentFile returns "" without an item, and the non-empty
     * check means an empty URI never matches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Called when the BroadcastReceiver gets an Intent it's registered to receive. The Context in which
         * the receiver is running can only be used during the execution of this method.
         *
         * @param context <code>Context</code> in which the receiver is running
         * @param intent <code>Intent</code> being received
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()))
                {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
                    String statusMessage;

                    // With a known total, the text reads as "x of y" and the download bar gets
                    // both values in TimeFormatter progress units. With an unknown total (zero or
                    // less), only the received byte count is shown and the bar is left as it was.
                    if (totalBytes > 0)
                    {
                        statusMessage = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(statusMessage);
                        setDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                    }
                    else
                    {
                        statusMessage = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(statusMessage);
                    }

                    // Menu visibility is recomputed on each progress tick. updateMenuItems
                    // invalidates the menu only when a visibility actually flips.
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()))
                {
                    CacheItem.CacheState cacheStatus = CacheItem.CacheState.CANCELLED;
                    setStatusText(cacheStatus);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()))
                {
                    String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");

                    // The downloader's own message is shown when one is given; otherwise the
                    // generic ERROR label is used.
                    if ((message != null) && (message.length() > 0))
                    {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Brings the download, cancel and delete items in line with the cache state. It calls
     * supportInvalidateOptionsMenu only when some visibility changed, because this runs on every
     * progress broadcast.
     */
    private void updateMenuItems()
    {
        boolean invalidate = false;

        // Without the cache service or a playlist, nothing can be known about the file, so all
        // three items are hidden.
        if ((audioCacheService == null) || (playlist == null))
        {
            if ((downloadItem != null) && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidate = true;
            }

            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            if ((deleteItem != null) && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidate = true;
            }

            if (invalidate)
            {
                supportInvalidateOptionsMenu();
            }

            return;
        }

        String fromUri = getCurrentFile();

        AudioItem currentItem = playlist.getItem(trackIndex);
        boolean isDownloadable = (currentItem != null) && currentItem.isRemote();
        // Download is wanted for a remote item that is not stored, and only while its state still
        // allows a download.
        boolean shouldHaveDownload = isDownloadable && !audioCacheService.isStored(fromUri);

        if (downloadItem != null)
        {
            boolean currentlyVisible = downloadItem.isVisible();
            boolean shouldBeVisible = shouldHaveDownload && isDownloadable(fromUri);

            if (currentlyVisible != shouldBeVisible)
            {
                downloadItem.setVisible(shouldBeVisible);
                invalidate = true;
            }
        }

        if (cancelDownloadItem != null)
        {
            boolean currentlyVisible = cancelDownloadItem.isVisible();
            // Here cancel follows DOWNLOADING alone, whereas onPrepareOptionsMenu also shows it
            // for QUEUED.
            boolean shouldBeVisible = shouldHaveDownload && isDownloading(fromUri);

            if (currentlyVisible != shouldBeVisible)
            {
                cancelDownloadItem.setVisible(shouldBeVisible);
                invalidate = true;
            }
        }

        if (deleteItem != null)
        {
            boolean currentlyVisible = deleteItem.isVisible();
            boolean shouldBeVisible = isDownloadable && audioCacheService.isStored(getCurrentFile());

            if (currentlyVisible != shouldBeVisible)
            {
                deleteItem.setVisible(shouldBeVisible);
                invalidate = true;
            }
        }

        if (invalidate)
        {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        String fromUri;

        // Go-to-current is shown when the service holds this playlist, the playlist has a current
        // index, and that index differs from the shown track.
        if (gotoCurrentTrackItem != null)
        {
            if ((playlist == null) ||(audioService == null))
            {
                gotoCurrentTrackItem.setVisible(false);
            }
            else
            {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                gotoCurrentTrackItem.setVisible(isPlayingThisPlaylist && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
            }
        }

        // The static canDownload flag gates all three download-related items here. When they are
        // gated off, or the cache service or playlist is missing, all three are hidden.
        if (canDownload && (audioCacheService != null) && (playlist != null))
        {
            fromUri = getCurrentFile();

            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isDownloadable = (currentItem != null) && currentItem.isRemote();
            // isStored is computed only for remote items, so a local file never shows delete from
            // this menu.
            boolean isStored = isDownloadable && audioCacheService.isStored(fromUri);
            boolean shouldHaveDownload = isDownloadable && !isStored;

            if (downloadItem != null)
            {
                downloadItem.setVisible(shouldHaveDownload && isDownloadable(fromUri));
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(shouldHaveDownload && isQueuedOrDownloading(fromUri));
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(isStored);
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key, so the same episode comes back after
        // recreation.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The playlist may be null on first start. A set trackIndex means a restart or a restored
        // state; otherwise the intent's TRACK_INDEX picks the track.
        if (playlist == null)
        {
            playlist = Podcast40157_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();

                if (intent != null)
                {
                    int tempTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (tempTrackIndex != -1)
                    {
                        showTrack(tempTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences takes effect when the user
        // comes back.
        playerType = PodcastPreferences.getPlayMode(this);

        // audioBindRequested blocks a second bind while the first is pending. The START intent
        // carries player type 2, the same value used in every PLAY intent here.
        if (!audioServiceConnected && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds,
            // because a started service lives until it is stopped. BIND_IMPORTANT raises its
            // priority while bound.
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound)
        {
            // An existing binding reuses the service and reloads the same two cache files that
            // audioCacheConnection loads.
            if (audioCacheService != null)
            {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadCache("Podcast40157_cache.dat");
            }
        }

        if (audioServiceReceiver == null)
        {
            // The playback service's broadcasts for state, text, position, track and error are
            // registered with CATEGORY_DEFAULT.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null)
        {
            // The file downloader filter also lists DOWNLOADED, which FileDownloaderReceiver does
            // not act on.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null)
        {
            // The cache service broadcasts that this screen follows are registered here.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // If the playback service is not connected yet, this returns early. audioConnection calls
        // it again once the service arrives.
        updateSeekBar();
    }

    /**
     * Despite its name, this checks only that the service holds this playlist at the shown index.
     * It is true even when that track is paused or stopped.
     */
    private boolean isCurrentTrackPlaying()
    {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.trackIndex == trackIndex);
    }

    /**
     * True when the service holds this playlist, whichever track of it is loaded.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null)
                && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the shown track, without asking the service.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");

                // The state is applied only for player type 2, when the playlist's current index
                // is the shown track and the broadcast item matches the playlist's current item.
                // Otherwise the screen resets to a stopped look; for example, a state change for
                // track 3 while track 1 is shown clears the seek bar and shows play.
                if ((playerType == 2) && (playlist != null)
                        && (currentItem != null)
                        && (playlist.getCurrentIndex() == trackIndex)
                        && currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // Enum.valueOf throws for a null or unknown name, so STATE must hold a
                    // PlaybackState name.
                    onPlayerStateChanged(AudioService.PlaybackState.valueOf(stateString));

                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    if (state == AudioService.PlaybackState.Playing)
                    {
                        // When playback starts, the go-to-current item may need to appear or
                        // vanish.
                        updateGotoItem();
                    }
                }
                else
                {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");

                // Only the shown file moves the seek bar. The position is also saved in the cache,
                // so the episode resumes there later.
                if (isCurrentFile(fromUri))
                {
                    final int seekPos = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPos);

                        String currentTime = TimeFormatter.format(seekPos);
                        setCurrentTime(currentTime);
                    }

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(fromUri, seekPos);
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The now-playing text is not shown on this screen.
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action))
            {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);

                // The new index can be shown directly while the service holds this playlist,
                // because showTrack ignores indexes that have no item.
                if (newTrackIndex != trackIndex && isPlayingThisPlaylist())
                {
                    showTrack(newTrackIndex);
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action))
            {
                // A playback error is shown as the ERROR label only while the service is bound.
                if (audioService != null)
                {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    private void setStatusText(CacheItem.CacheState cacheStatus)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            // STOPPED and READY clear the text. Every other state shows the label it supplies for
            // this context.
            if ((cacheStatus == CacheItem.CacheState.STOPPED) || (cacheStatus == CacheItem.CacheState.READY))
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * Follows the cache service's broadcasts. Apart from LOADED, each handler first checks that
     * the URI equals the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");

                // Only the two cache files this screen loads, in onStart and audioCacheConnection,
                // trigger a menu refresh.
                if ((fileName != null)
                        && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast40157_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)
                        && fromUri.equals(getCurrentFile()))
                {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)
                        && fromUri.equals(getCurrentFile()))
                {
                    // For both DOWNLOADED and ALREADY_IN_CACHE, the download bar goes away and the
                    // status and menu flip to the stored state. updateCacheStatus also saves the
                    // current position when the service is on this track.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    updateCacheStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)
                        && fromUri.equals(getCurrentFile()))
                {
                    // The deleted message stays for 4500 ms. Then the status is rebuilt from the
                    // playback state when the service is bound, or from the cache state, and the
                    // menu is recomputed.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                else if (audioCacheService != null)
                                {
                                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast appears straight away, alongside the temporary status text.
                    Toast.makeText(Podcast40157_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)
                        && fromUri.equals(getCurrentFile()))
                {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)
                        && fromUri.equals(getCurrentFile()))
                {
                    String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");

                    if ((message != null) && (message.length() > 0))
                    {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String currentFile = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");

                if ((currentFile != null) && (currentFile.length() > 0)
                        && currentFile.equals(getCurrentFile()))
                {
                    String statusString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");

                    if (statusString != null)
                    {
                        // Enum.valueOf throws for a name that is not a CacheState, so STATUS must
                        // hold an exact constant name.
                        CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(statusString);

                        setStatusText(cacheStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Called for broadcasts that passed the shown-track check. The same branches run in
     * syncPlaybackState, which reads the bound service instead.
     */
    private void onPlayerStateChanged(AudioService.PlaybackState playerState)
    {
        boolean isPlaying = playerState == AudioService.PlaybackState.Playing;

        updatePlayPauseButtons(isPlaying);

        CacheItem.CacheState cacheStatus;

        if (playerState == AudioService.PlaybackState.Playing)
        {
            updateSeekBar();
            stopBlink();

            // resolveCacheStatus prefers the cache's own state and falls back to PLAYING only for
            // NONE. For example, a cache state of STREAMING shows STREAMING, and NONE shows
            // PLAYING.
            cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);

            setStatusText(cacheStatus);
        }
        else if (playerState == AudioService.PlaybackState.Paused)
        {
            startBlink();
            setStatusText(CacheItem.CacheState.PAUSED);
        }
        else if (playerState == AudioService.PlaybackState.Stopped)
        {
            resetProgress();
            stopBlink();

            cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);

            setStatusText(cacheStatus);
        }
        else if (playerState == AudioService.PlaybackState.Preparing)
        {
            stopBlink();

            if (playlist != null)
            {
                AudioItem currentItem = playlist.getItem(trackIndex);
                boolean isDownloadable = (currentItem != null) && currentItem.isRemote();
                // currentItem is non-null here because isDownloadable is false for a null item and
                // the && stops first. Buffering is shown only for remote items that are not
                // stored.
                boolean isStored = isDownloadable && ((audioCacheService != null) && audioCacheService.isStored(currentItem.uri));

                if (isDownloadable && !isStored)
                {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Unless the player is on this track the position is -1, so only the status is stored. A
     * stale position is not written.
     */
    private void updateCacheStatus(String currentFile, CacheItem.CacheState cacheStatus)
    {
        if ((currentFile == null) || (audioCacheService == null)
                || (playlist == null)) return;

        // isCurrentTrackPlaying being true implies audioService is non-null, so getPosition is
        // reached only when the service is bound.
        int currentPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;

        if (currentPosition != -1)
        {
            audioCacheService.setProgressWithStatus(currentFile, currentPosition, cacheStatus);
        }
        else
        {
            audioCacheService.setStatus(currentFile, cacheStatus);
        }
    }

    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Plays with the saved play mode and logs the same Play event as the menu actions.
            playTrack(playerType);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast40157");
        }
    }

    /**
     * Sets the shown status text.
     *
     * @param message Message to be set
     */
    private void setStatusMessage(String message)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            statusText.setText(message);
        }
    }

    /**
     * Shows go-to-current when the service holds this playlist and the playlist's current index
     * differs from the shown track. It invalidates the menu only on a change.
     */
    private void updateGotoItem()
    {
        if (gotoCurrentTrackItem == null) return;

        boolean currentlyVisible = gotoCurrentTrackItem.isVisible();
        boolean shouldBeVisible = (audioService != null)
                && (trackIndex != -1)
                && isPlayingThisPlaylist() && !isCurrentTrack();

        if (currentlyVisible != shouldBeVisible)
        {
            gotoCurrentTrackItem.setVisible(shouldBeVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Exactly one of play and pause is visible. The container's click listener matches the visible
     * button, so a tap anywhere in it does the same thing as the button.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsContainer == null)
        {
            buttonsContainer = findViewById(R.id.buttons);
        }

        if (buttonsContainer != null)
        {
            View.OnClickListener clickListener = showPause ? pauseListener : playListener;
            buttonsContainer.setOnClickListener(clickListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void pausePlayback()
    {
        // The pause goes out only when the service is on the shown track. PAUSED is written to the
        // cache first, so the status is already right when broadcasts come back.
        if ((audioService == null) || (playlist == null)) return;

        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentTrack = isPlayingThisPlaylist && (audioService.trackIndex == trackIndex);

        if (isCurrentTrack)
        {
            if (audioCacheService != null)
            {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * The time views are found lazily. stopBlink and the blink runnable depend on timeCurrentText
     * having been found through this method.
     */
    private void setCurrentTime(String currentTime)
    {
        if (timeCurrentText == null)
        {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentText != null)
        {
            timeCurrentText.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (timeTotalText == null)
        {
            timeTotalText = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalText != null)
        {
            timeTotalText.setText(totalTime);
        }
    }

    /**
     * The maximum is set before the progress so the new value is not clamped against an old
     * maximum. The bar hides once progress reaches the maximum; for example, 50 of 100 stays
     * visible and 100 of 100 is gone.
     */
    private void setDownloadProgress(int progress, int max)
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);

            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Finds the seek bar again after onStop has cleared the field.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private void showTrack(int trackIndex)
    {
        // Without a playlist, or with an index that has no item, nothing changes, trackIndex
        // included.
        if (playlist == null) return;

        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem == null) return;

        this.trackIndex = trackIndex;

        String title = audioItem.title;
        String description = audioItem.description;
        String artist = "";
        String dateStr = "";

        // A parseable date is shown relative to now, abbreviated and rounded to minutes. An
        // unparseable date is shown as written.
        if (audioItem.date != null) {
            if (audioItem.date.length() > 0) {
                Date date = DateParser.parse(audioItem.date);
                Date now = new Date();

                if (date != null) {
                    dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    dateStr = audioItem.date;
                }
            }
        }

        android.widget.TextView titleView = (TextView) findViewById(R.id.title_text);

        if (titleView != null)
        {
            titleView.setText(title);
        }

        android.widget.TextView trackTextView = (TextView) findViewById(R.id.track_text);
        String trackText = "";

        if ((this.trackIndex != -1) && (playlist != null))
        {
            // The counter is 1-based; for example, index 0 in a 12-item playlist reads as 1 of 12.
            trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

            if (trackTextView != null)
            {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (trackTextView != null)
            {
                trackTextView.setVisibility(View.GONE);
            }
        }

        android.widget.TextView dateView = (TextView) findViewById(R.id.date_text);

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
            {
                dateView.setVisibility(View.GONE);
            }
        }

        android.widget.TextView descriptionView = (TextView)findViewById(R.id.description_text);

        if (descriptionView != null)
        {
            // A null description shows the no_description string instead.
            descriptionView.setText((description == null) ? getString(R.string.no_description) : description);
        }

        TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);

        if (artist.length() > 0)
        {
            if (artistHeadingView != null)
            {
                artistHeadingView.setVisibility(View.VISIBLE);
            }

            if (artistLineView != null)
            {
                artistLineView.setVisibility(View.VISIBLE);
            }

            if (artistTextView != null)
            {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeadingView != null)
            {
                artistHeadingView.setVisibility(View.GONE);
            }

            if (artistLineView != null)
            {
                artistLineView.setVisibility(View.GONE);
            }

            if (artistTextView != null)
            {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // The status comes from the cache state, and the download bar is hidden unless this file
        // is downloading.
        refreshStatus(audioItem.uri);
        CacheItem.CacheState cacheStatus = getCacheStatus(audioItem.uri);

        if (cacheStatus != CacheItem.CacheState.DOWNLOADING)
        {
            hideDownloadProgress();
        }

        // The item's duration is in seconds and the seek bar works in milliseconds, so 90 becomes
        // a maximum of 90000. A duration of zero or less leaves the previous maximum and total
        // time.
        if (audioItem.duration > 0)
        {
            String durationStr = TimeFormatter.formatSeconds(audioItem.duration);
            setTotalTime(durationStr);

            if (getSeekBar() != null)
            {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        // The order matters: the saved position is set after the maximum, and then the menu and
        // playback controls are brought in line with the new trackIndex.
        restoreProgress(audioItem.uri);

        updateGotoItem();
        updateMenuItems();
        syncPlaybackState();

        getActivityTitleForAnalytics();
        // The category joins the name that AppUtils gives for sourceId, and the event label is the
        // episode title.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", title);
    }

    /**
     * This mirrors onPlayerStateChanged. It reads the state from the bound service instead of from
     * a broadcast, so the screen is correct after it is shown again. Like the broadcast handling,
     * it takes the state only when the service is on the shown track.
     */
    private void syncPlaybackState()
    {
        if (isCurrentTrackPlaying())
        {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState playerState = audioService.getState();
            CacheItem.CacheState cacheStatus;

            if (playerState == AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                stopBlink();

                cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);

                setStatusText(cacheStatus);
            }
            else if (playerState == AudioService.PlaybackState.Paused)
            {
                startBlink();
                setStatusText(CacheItem.CacheState.PAUSED);
            }
            else if (playerState == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                stopBlink();

                cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);

                setStatusText(cacheStatus);
            }
            else if (playerState == AudioService.PlaybackState.Preparing)
            {
                stopBlink();

                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    boolean isDownloadable = (currentItem != null) && currentItem.isRemote();
                    boolean isStored = isDownloadable && ((audioCacheService != null) && audioCacheService.isStored(currentItem.uri));

                    if (isDownloadable && !isStored)
                    {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
        else
        {
            // When the service is on another track or is unbound, the screen shows play with no
            // blink, whatever the service is doing elsewhere.
            updatePlayPauseButtons(false);
            stopBlink();
        }
    }

    private void updateSeekBar()
    {
        // This always looks the seek bar up again instead of using the cached field. It returns
        // before doing anything while the playback service is unbound.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ((seekBar == null) || (audioService == null)) return;

        boolean isPlayingThisPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentTrack = isPlayingThisPlaylist && (audioService.trackIndex == trackIndex);

        // While the service is prepared on this track, its duration and position drive the bar,
        // and the once-a-second updater starts if it is playing. Otherwise the bar shows the
        // position saved in the cache for the shown item.
        if (audioService.isPrepared() && isCurrentTrack)
        {
            seekBar.setMax(audioService.getDuration());
            int seekPosition = audioService.getPosition();

            if (seekPosition > 0)
            {
                seekBar.setProgress(seekPosition);

                String currentTime = TimeFormatter.format(seekPosition);
                setCurrentTime(currentTime);
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;

            if ((audioCacheService != null) && (currentItem != null))
            {
                int progress = audioCacheService.getProgress(currentItem.uri);

                if (progress > 0)
                {
                    seekBar.setProgress(progress);
                    String progressStr = TimeFormatter.format(progress);
                    setCurrentTime(progressStr);
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
        }

        // Only user drags are handled. A drag seeks the service if it is on this track, and it
        // always updates the time text and saves the position to the cache. playTrack later reads
        // this position back through getSeekProgress.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser)
            {
                if (fromUser && (audioService != null))
                {
                    boolean isPlayingThisPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isPlayingThisPlaylist && (audioService.trackIndex == trackIndex);

                    if (isCurrentTrack)
                    {
                        audioService.seekTo(i);
                    }

                    String time = TimeFormatter.format(i);
                    setCurrentTime(time);

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(getCurrentFile(), i);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // audioService is non-null here because of the early return above. Pause is shown only
        // while the service is playing the shown track.
        updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    }

    /**
     * Starts the shown track by one of four routes depending on the item and the cache. Every
     * route that starts playback sends TRACK_INDEX, player type 2 and the seek bar position as
     * SEEK_TO.
     */
    private void playTrack(PlayerType playerType)
    {
        // An index that the playlist rejects stops here, before the service is touched.
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) return;

        // The service gets this playlist before the PLAY intent goes out, so the TRACK_INDEX in
        // the intent refers to the same list.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem == null) return;

        // Local and already downloaded items and live streams play straight away, resuming from the
        // seek bar position. That position is saved to the cache first, so the cache and the
        // player agree.
        if (audioItem.isLocalFile() || audioItem.isDownloaded() || audioItem.isLiveStream())
        {
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            int seekPos = getSeekProgress();
            intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPos);

            if (audioCacheService != null)
            {
                audioCacheService.setProgress(audioItem.uri, seekPos);
            }

            setStatusText(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
        }
        else if (audioItem.isRemote())
        {
            // Remote items need the cache service to tell stored from not stored. Without it, a
            // toast is shown and nothing plays.
            if (audioCacheService == null)
            {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioCacheService.isStored(audioItem.uri))
            {
                Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                int seekPos = getSeekProgress();
                intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPos);
                audioCacheService.setProgress(audioItem.uri, seekPos);
                // A stored remote item plays from the cache. The status reads STREAMING only if
                // the service reports streaming for this same file; otherwise it reads PLAYING.
                setStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                startAudioService(intent);
            }
            else if (playerType == PlayerType.STREAM)
            {
                Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                int seekPos = getSeekProgress();
                intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPos);
                audioCacheService.setProgress(audioItem.uri, seekPos);
                setStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                startAudioService(intent);
            }
            else
            {
                String uri = audioItem.uri;

                // Any other play mode downloads first and plays afterwards, using the true flag to
                // startDownload. An item that is already queued, downloading, downloaded or
                // playing is left alone.
                if (!isDownloadable(uri)) return;

                if ((uri != null) && (uri.length() > 0))
                {
                    if (StorageUtils.isExternalStorageAvailable())
                    {
                        // The seek position is saved before the download starts, so playback after
                        // the download can resume from it.
                        audioCacheService.setProgress(audioItem.uri, getSeekProgress());
                        boolean isSuccess = audioCacheService.startDownload(uri, true);

                        if (!isSuccess)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when no seek bar is found, so playback then starts from the beginning.
     */
    private int getSeekProgress()
    {
        int currentTime = 0;

        if (getSeekBar() != null)
        {
            currentTime = seekBar.getProgress();
        }

        return currentTime;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchTextColor)
    {
        // -1 means there is no swatch colour, and the backgrounds keep their colour. The text
        // colour is still applied, and a swatchTextColor of -1 makes applyToolbarColor use the
        // theme.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }

            layout = (LinearLayout)findViewById(R.id.episode_header);

            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(swatchTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Returns false, telling the base class not to handle the custom window colour on this
        // screen.
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast40157_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // Supplies the audio episode layout, which holds the music_controls stub inflated in
        // onCreate.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private CacheItem.CacheState getCacheStatus(String fromUri)
    {
        // Reports NONE while the cache service is unbound, so callers can treat the unbound case
        // as "nothing known".
        if (audioCacheService != null)
        {
            return audioCacheService.getStatus(fromUri);
        }
        else
        {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Without the cache service, the current status text is left unchanged.
     */
    private void refreshStatus(String fromUri)
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheState cacheStatus = audioCacheService.getStatus(fromUri);
            setStatusText(cacheStatus);
        }
    }

    /**
     * The cache's state wins unless it is NONE, or the service is unbound. For example, (NONE,
     * STOPPED) gives STOPPED, and (DOWNLOADED, STOPPED) gives DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheStatus(String fromUri, CacheItem.CacheState defaultState)
    {
        CacheItem.CacheState cacheStatus;

        if (audioCacheService != null)
        {
            cacheStatus = audioCacheService.getStatus(fromUri);
        }
        else
        {
            cacheStatus = CacheItem.CacheState.NONE;
        }

        if (cacheStatus == CacheItem.CacheState.NONE)
        {
            cacheStatus = defaultState;
        }

        return cacheStatus;
    }

    /**
     * Returns "" when there is no playlist or item. Every URI comparison here requires a non-empty
     * URI first, so "" never matches.
     */
    private String getCurrentFile()
    {
        if (playlist != null)
        {
            AudioItem currentItem = playlist.getItem(trackIndex);

            if (currentItem != null)
            {
                return currentItem.uri;
            }
        }

        return "";
    }

    private boolean isCurrentFile(String fromUri)
    {
        // Null and empty URIs never count as the shown file.
        if ((fromUri == null) || (fromUri.length() <= 0)) return false;
        if (fromUri.equals(getCurrentFile())) return true;

        return false;
    }

    /**
     * Used for the options-menu cancel item; counts only an active download, not a queued one.
     */
    private boolean isDownloading(String fromUri)
    {
        if (audioCacheService == null) return false;

        CacheItem.CacheState cacheState = audioCacheService.getStatus(fromUri);

        return cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Used for the context menu's cancel entry and in onPrepareOptionsMenu, where a queued
     * download can also be cancelled.
     */
    private boolean isQueuedOrDownloading(String fromUri)
    {
        if (audioCacheService == null) return false;

        CacheItem.CacheState cacheState = audioCacheService.getStatus(fromUri);

        return (cacheState == CacheItem.CacheState.QUEUED)
                || (cacheState == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * False while the cache service is unbound. Otherwise any state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING allows a download; for example, PAUSED, CANCELLED or NONE gives true.
     */
    private boolean isDownloadable(String fromUri)
    {
        if (audioCacheService == null) return false;

        CacheItem.CacheState cacheState = audioCacheService.getStatus(fromUri);

        return (cacheState != CacheItem.CacheState.QUEUED)
                && (cacheState != CacheItem.CacheState.DOWNLOADING)
                && (cacheState != CacheItem.CacheState.DOWNLOADED)
                && (cacheState != CacheItem.CacheState.PLAYING);
    }

    /**
     * A saved position of zero or less, also given for a missing entry, shows the start of the
     * track.
     */
    private void restoreProgress(String fromUri)
    {
        if (audioCacheService != null)
        {
            // Does nothing while the cache service is unbound, so the seek bar keeps whatever
            // position it had.
            int seekPosition = audioCacheService.getProgress(fromUri);

            if (getSeekBar() != null)
            {
                seekBar.setProgress((seekPosition > 0) ? seekPosition : 0);
                String progressStr = (seekPosition > 0) ? TimeFormatter.format(seekPosition) : "0:00";
                setCurrentTime(progressStr);
            }
        }
    }

    /**
     * Starts the service with the intent and binds with the same intent if not yet connected. When
     * already connected it refreshes the seek bar at once, since no connect callback will do it.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);

        if (!audioServiceConnected)
        {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Starts the on screen time blinking display.
     */
    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Stops the on screen timer blinking display.
     */
    private void stopBlink()
    {
        // The timer is stopped only once the time text has been found. After stopping, the text is
        // forced visible so it does not stay hidden mid-blink.
        if ((blinkTimer != null) && (timeCurrentText != null))
        {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // Uses getSeekBar so the view can be found again after onStop, and sets the time text to
        // 0:00 either way.
        SeekBar seekBar = getSeekBar();

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Created as a field, so it exists before onStop or startBlink use it. Each tick toggles the
     * time text's visibility through blinkVisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentText != null)
            {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the banner again into the same layout that onCreate used.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service. A null result returns before
            // audioServiceConnected is set.
            audioService = (AudioService) binder.serviceReference.get();

            if (audioService == null) return;

            audioServiceConnected = true;

            // The seek bar can only follow the service once it is known, so it is refreshed here
            // first.
            updateSeekBar();

            if (playlist != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();

                // Reconciles playlists: an empty service takes this screen's playlist. The same
                // playlist makes the screen adopt the service's instance, so both share one
                // current index. A different playlist that is busy preparing, playing or paused is
                // left alone, and an idle one is replaced.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(audioPlaylist))
                {
                    playlist = audioPlaylist;
                }
                else
                {
                    if ((audioPlaylist.state == AudioService.PlaybackState.Preparing)
                            || (audioPlaylist.state == AudioService.PlaybackState.Playing)
                            || (audioPlaylist.state == AudioService.PlaybackState.Paused))
                    {
                        // Do nothing, player is in use
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The go-to-current item depends on the service's playlist, so the menu is
                // rebuilt.
                supportInvalidateOptionsMenu();

                // If the service is paused on the shown track, the time text starts blinking to
                // show the paused state.
                if ((audioService != null)
                        && (playlist.getCurrentIndex() == trackIndex)
                        && (audioService.state == AudioService.PlaybackState.Paused))
                {
                    AudioItem audioItem = playlist.getCurrentItem();

                    if ((audioItem != null)
                            && audioItem.isSameAs(audioService.getCurrentItem()))
                    {
                        startBlink();
                    }
                }
            }
            else
            {
                // With no playlist of its own, the screen adopts the service's non-empty playlist
                // if it has player type 2 and names this class. The class name must equal
                // activityClassName or contain classNameFragment. The screen then shows that
                // playlist's current track.
                Playlist audioPlaylist = audioService.getPlaylist();

                if ((audioPlaylist != null)
                        && (audioPlaylist.size() > 0)
                        && (audioService.getPlayerType() == 2))
                {
                    String className = getClass().getName();

                    if (className.equals(audioPlaylist.activityClassName)
                            || className.contains(audioPlaylist.classNameFragment))
                    {
                        playlist = audioPlaylist;
                        int currentIndex = playlist.getCurrentIndex();
                        showTrack(currentIndex);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the connected flag and the service reference are cleared. onStart then checks
            // audioBindRequested before binding again.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            // The bound flag is set before the reference is checked, so onStop unbinds even when
            // the service reference came back null.
            cacheServiceBound = true;

            if (audioCacheService != null)
            {
                // Selects and loads the same two cache files named in the LOADED filter, whose
                // broadcast later refreshes the menu.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadCache("Podcast40157_cache.dat");
            }
            else
            {
                return;
            }

            if (playlist != null)
            {
                AudioItem currentItem = playlist.getItem(trackIndex);

                if (currentItem != null)
                {
                    refreshStatus(currentItem.uri);

                    boolean isPlayingThisPlaylist = (audioService != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isPlayingThisPlaylist
                            && (audioService.trackIndex == trackIndex);

                    // The saved position is restored only when the playback service is not on this
                    // track. When it is, updateSeekBar and progressUpdater drive the bar from the
                    // live position.
                    if (!isCurrentTrack)
                    {
                        restoreProgress(currentItem.uri);
                    }
                }

                updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag and the reference makes methods that need the cache take their
            // unbound fallbacks until a new connection arrives.
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
}
