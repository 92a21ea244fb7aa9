/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, rewind, share or delete it. onStart binds the activity to an audio playback service
 * and an audio cache service, and onStop unbinds them. In between, three local broadcast receivers
 * are registered, and their handlers refresh the seek bar, play/pause buttons, status text,
 * download bar and menu items. The shown episode is trackIndex within the playlist field, and
 * getCurrentFile derives the file URI from both, so showTrack must set them before the receivers
 * and menus agree with the screen. When the cache service is not bound yet, download and delete
 * requests fall back to startService intents, and play requests carry player type 2, which the
 * state receiver checks before applying updates.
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
 * Suppresses lint warnings for the whole class and has no effect at run time.
 */
@SuppressWarnings({"WeakerAccess", "UnusedAssignment"})
public class Podcast34914_Episode
    extends MivorioActivity
{
    // Static switch shared by all instances. When false, the context menu omits the two download
    // entries, and onPrepareOptionsMenu hides the download, cancel and delete items.
    private static boolean downloadsEnabled = true;

    // One checker shared by all instances of this activity, used only by isParentReachable.
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Obtained in onCreate and used by onStart and onStop to register and unregister the three
    // receivers, so onCreate must have run before onStart touches it.
    private LocalBroadcastManager broadcastManager;
    // Activity index, resolved in onCreate only while it is still -1. showTrack passes it to
    // AppUtils.getActivityName to build the analytics category.
    int contentId = -1;
    // Playlist from Podcast34914_PlaylistManager or from the audio service. On connect it can be
    // replaced by the service's own instance, so that current index and state match playback.
    private Playlist playlist;
    // Index of the shown episode, -1 when none. It is written by showTrack and by the saved-state
    // restore in onCreate, and saved under "Track" in onSaveInstanceState.
    private int trackIndex = -1;
    // Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with a share
    // icon or removed from the menu.
    private boolean showShare = true;
    private int swatchColor;
    // Default until onStart reads the play mode from PodcastPreferences. The play button and the
    // context menu's play entry pass it to playTrack, where only STREAM streams an uncached remote
    // file instead of downloading it.
    private PlayerType playMode = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    // Options items kept by onCreateOptionsMenu so that updateMenuItems and updateGotoItem can
    // change visibility outside onPrepareOptionsMenu. They stay null until the menu exists, and
    // each user checks for that.
    private MenuItem gotoItem, downloadItem, cancelDownloadItem, deleteItem;
    private ProgressBar downloadProgress;
    // Created on the constructing thread's looper and used only to delay restoring the status
    // label after a delete broadcast.
    private final Handler uiHandler = new Handler();

    // Colour applied to the control icons and text views by applyTintColor. It keeps its current
    // value when no toolbar theme resource is found.
    private int tintColor = 0xdfffffff;

    // Single listener instances, so setPlayPauseVisibility can swap the buttons view between play
    // and pause handling without creating new objects.
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34914_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Builds the long-press menu for the play, pause and buttons views with fixed ids 11 to 19,
    // which onContextItemSelected switches on. The header is set first, but no items are added
    // until both the cache service and the playlist exist. Remote files not yet stored get
    // download, cancel, stream, pause and stop entries as their state allows, other files get
    // play, pause and stop, and then rewind and delete are added for either kind when progress and
    // storage allow.
    @SuppressWarnings("all")
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null)
            return;

        // When getItem gives null, the remote test fails and the else branch offers play instead.
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isRemote() && !cacheService.isStored(getCurrentFile())) {
            // Download entries need downloads enabled and a state that canDownload accepts, so a
            // file already queued, downloading, downloaded or playing gets none.
            if (downloadsEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            // Cancel appears for the QUEUED or DOWNLOADING states whatever downloadsEnabled says.
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Display a menu item for streaming only if the file does not exist in the cache, and only
            // if the file is not currently downloading or being streamed.
            String filename = getCurrentFile();
            // A state of NONE, QUEUED, CANCELLED or ERROR passes the test below. cacheService was
            // already checked at the top of the method.
            boolean displayStreamItem = false;
            if (cacheService != null) {
                CacheItem.CacheState curState = cacheService.getStatus(filename);
                if (curState != CacheItem.CacheState.STREAMING && curState != CacheItem.CacheState.DOWNLOADING
                    && curState != CacheItem.CacheState.DOWNLOADED && curState != CacheItem.CacheState.PLAYING
                    && curState != CacheItem.CacheState.PAUSED) {
                    displayStreamItem = true;
                }
            }
            if (displayStreamItem)
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            // isCurrentPlaying is true only with a bound service, so audioService is non-null
            // whenever the second operand is evaluated.
            if (isCurrentPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // With no service, isCurrentPlaying returns false, so the condition short-circuits
            // before audioService is dereferenced and play is added.
            if (audioService == null) {
                // If there's no audio service, the playlist could still be valid, so allow them to play in case
                // it is.
                if (!isCurrentPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            } else {
                // Play is offered unless this exact track is playing. A paused current track
                // therefore gets play and stop but not pause.
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        // Rewind is offered once the bar is past 0, whether or not the service holds this track.
        if (seekBar != null) {
            int progress = seekBar.getProgress();
            if (progress > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is offered whenever the cache reports the current file as stored. This applies in
        // both branches above.
        if (cacheService.isStored(getCurrentFile()))
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }

    // Adds the entry only when no item with that id exists yet, so one menu build never holds the
    // same id twice.
    private static void addMenuItem(ContextMenu menu, int menuId, int textId) {
        if (menu.findItem(menuId) == null)
            menu.add(android.view.Menu.NONE, menuId, 0, textId);
    }

    // Handles ids 11 to 19 from onCreateContextMenu. Download-and-play, stream and play break out
    // of the switch so that the play event is logged, while every other id returns directly. With
    // the cache service unbound, download and delete fall back to starting AudioCacheService with
    // an action intent that carries the file URI.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem = null;
        Intent intent;
        switch (item.getItemId()) {
            case 11: // download and play
                if (playlist == null)
                    return true;
                audioItem = playlist.getItem(trackIndex);
                if (audioItem == null)
                    return true;
                // A fresh request code keeps this PendingIntent distinct from ones built for
                // earlier tracks, since Android matches PendingIntents on request code as well as
                // on the intent.
                int reqCode = RequestCodes.next();
                // The fallback path below sends the same request through the AUTOPLAY and
                // AUTOPLAY_INTENT extras.
                PendingIntent playIntent = Podcast34914.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, reqCode);
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFile(), false, true, playIntent);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", playIntent);
                    startService(intent);
                }
                break;
            case 12: // download
                if (cacheService != null) {
                    // Passed false here, while playTrack passes true when it downloads a file in
                    // order to play it.
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // cancel download
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                return true;
            case 14: // stream
                // Streams whatever the preferred play mode is. playTrack still plays from the
                // cache when the file is already stored.
                playTrack(PlayerType.STREAM);
                break;
            case 15: // play
                playTrack(playMode);
                break;
            case 16: // pause
                // Acts only when the service is on this playlist and this track. pausePlayback
                // checks the same condition again.
                if (isCurrentPlaying())
                    pausePlayback();
                return true;
            case 17: // stop
                // Stop needs the service to hold this playlist but not to be on the shown track.
                if (!hasActivePlaylist())
                    return true;
                intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
                return true;
            case 18: // rewind
                if (!hasActivePlaylist())
                    return true;
                // hasActivePlaylist guarantees that audioService is non-null here. The cleared
                // progress belongs to the playlist's current item, which may differ from the
                // episode on screen.
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                    audioItem = playlist.getCurrentItem();
                    if (audioItem != null)
                        cacheService.setProgress(audioItem.uri, 0);
                }
                // The bar and time text are reset only when the shown track is the one the service
                // holds, so rewinding from another track leaves this screen unchanged.
                if (getSeekBar() != null && isCurrentPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                return true;
            case 19: // delete file
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // We only get here if the user selected to download/stream or play the file, so we can track it.
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast34914");
        return true;
    }

    // Inflates the episode controls, wires the play, pause and buttons views to the click
    // listeners and the context menu, resolves contentId, and tries to show a track from saved
    // state or from the launch intent. Binding and receiver registration happen later in onStart,
    // which also shows the track when no playlist was available here.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34914_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID leaves the inflated root with the id it has in the episode_controls layout
            // instead of replacing that id.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The null guards let setPlayPauseVisibility repeat these lookups later without discarding
        // views already found.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // -1 marks an unresolved index, and once resolved the value is kept.
        if (contentId == -1)
            contentId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast34914");

        // Reads the "Track" key written by onSaveInstanceState. getInt yields 0 when the key is
        // absent.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // Shows a track from the launch intent only when a playlist already exists and no index
        // was restored. TRACK_INDEX defaults to -1, and showTrack ignores an index the playlist
        // does not resolve.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast34914_PlaylistManager.getLoadedPlaylist();
                showTrack(index);
            }
        }
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Makes the hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyTintColor derive the colour from the toolbar theme.
        applyTintColor(-1);
    }

    @SuppressWarnings({"ConstantConditions", "ToArrayCallWithZeroLengthArrayArgument"})
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        String[] parents = getResources().getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Reuses this instance for a new launch. The stored intent is replaced so that later getIntent
    // calls see it, the playlist is refreshed when the manager has one loaded, and a track is
    // shown only when the intent carries TRACK_INDEX.
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist p = Podcast34914_PlaylistManager.getLoadedPlaylist();
            if (p != null)
                playlist = p;
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                showTrack(index);
        }
    }

    // Starts the shown episode by the most direct route available. Local or downloaded items, and
    // remote files already in the cache, are played at once. An uncached remote file streams when
    // playerType is STREAM, and otherwise it is downloaded if canDownload allows, after its seek
    // position is stored. Live streams and other non-remote items return without action.
    private void playTrack(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        // The playlist may be valid even if the service hasn't been bound.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null)
            return;
        // Local and bundled files never go through the cache. They are sent straight to the
        // audio service, starting at the seek bar's position.
        if (audioItem.isLocalFile() || audioItem.isDownloaded()) {
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            // Playback starts where the seek bar stands. For example, a bar at 30000 sends SEEK_TO
            // 30000 and saves 30000 as the cached progress.
            int startFrom = getSeekPosition();
            intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", startFrom);
            if (cacheService != null)
                cacheService.setProgress(audioItem.uri, startFrom);
            showCacheState(CacheItem.CacheState.PLAYING);
            startAudioIntent(intent);
            return;
        }
        if (audioItem.isLiveStream()) {
            return;
        }

        if (!audioItem.isRemote()) {
            return;
        }

        if (cacheService != null) {
            // Check if the file is already in the cache.
            if (cacheService.isStored(audioItem.uri)) {
                Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                int startFrom = getSeekPosition();
                intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", startFrom);
                cacheService.setProgress(audioItem.uri, startFrom);
                CacheItem.CacheState resultStatus = CacheItem.CacheState.PLAYING;
                // The label reads STREAMING instead of PLAYING when the service is already
                // streaming this same file.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                    resultStatus = CacheItem.CacheState.STREAMING;
                showCacheState(resultStatus);
                startAudioIntent(intent);
                return;   // Only download if we need to, not if the file's already there
            } else if (playerType == PlayerType.STREAM) {
                Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                int startFrom = getSeekPosition();
                intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", startFrom);
                cacheService.setProgress(audioItem.uri, startFrom);
                CacheItem.CacheState resultStatus = CacheItem.CacheState.STREAMING;
                // The label reads PLAYING instead when the service is already playing this file
                // from local playback.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback())
                    resultStatus = CacheItem.CacheState.PLAYING;
                showCacheState(resultStatus);
                startAudioIntent(intent);
                return;
            } else if (!canDownload(audioItem.uri)) {
                return;
            }

            String sourceUri = audioItem.uri;
            // A null or empty URI is skipped silently. A download also needs external storage, and
            // the seek position is saved first so that the cache keeps it for this file.
            if (sourceUri != null && sourceUri.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    cacheService.setProgress(audioItem.uri, getSeekPosition());
                    // A false result from startDownload is reported in a long toast.
                    if (!cacheService.startDownload(sourceUri, true))
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else {
            // Without a bound cache service, a remote file that is not local or downloaded cannot
            // be played or downloaded from here, so only a toast is shown.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
    }

    // Takes tintColor from the argument, or from the contrast colour of the toolbar theme when the
    // argument is -1. It then applies the colour to the play and pause icons and to five text
    // views. With -1 and no toolbar theme attribute, the previous tintColor is reused.
    private void applyTintColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
                tintColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeRes));
        } else {
            tintColor = color;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(tintColor);

        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null)
            statusView.setTextColor(tintColor);

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null)
            timeView.setTextColor(tintColor);

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null)
            trackView.setTextColor(tintColor);

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null)
            dateView.setTextColor(tintColor);
    }

    // Inflates the episode options menu and keeps the goto, download, cancel and delete items in
    // fields for later visibility changes. The share item is pinned or removed according to
    // showShare. The result comes from the base activity's three-argument overload.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Sets item visibility each time the menu is prepared. Goto shows only when the service holds
    // this playlist and the playlist has a current index other than the shown track, for example 5
    // while track 2 is shown. Download, cancel and delete are all hidden when downloads are
    // disabled, the cache is unbound or there is no playlist.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoItem != null) {
            if (playlist != null && audioService != null) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int activeIndex = playlist.getCurrentIndex();
                gotoItem.setVisible(
                        isActive
                            && activeIndex != -1
                            && activeIndex != trackIndex
                );
            } else {
                gotoItem.setVisible(false);
            }
        }
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // show covers remote files missing from the cache. Download also needs canDownload and
            // cancel a queued or downloading state, while delete needs the opposite case, a stored
            // remote file.
            boolean show = (
                item != null && item.isRemote() && !cacheService.isStored(filename)
            );
            if (downloadItem != null)
                downloadItem.setVisible(show && canDownload(filename));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(show && isQueuedOrDownloading(filename));
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isStored(getCurrentFile()));
            }
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // True for every cache state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE,
    // STREAMING, PAUSED, CANCELLED and ERROR all permit a new download. It returns false while the
    // cache service is unbound.
    private boolean canDownload(String file) {
        if (cacheService == null)
            return false;
        CacheItem.CacheState curState = cacheService.getStatus(file);
        return (
                curState != CacheItem.CacheState.QUEUED
                    && curState != CacheItem.CacheState.DOWNLOADING
                    && curState != CacheItem.CacheState.DOWNLOADED
                    && curState != CacheItem.CacheState.PLAYING
        );
    }

    // Rejects null and empty names, so nothing matches while getCurrentFile returns an empty
    // string.
    private boolean isCurrentFile(String filename) {
        return (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
    }

    // Compares the playlist's own current index, not the service's, with the shown track.
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    // True only when the service is bound, holds this same playlist and sits on the shown
    // trackIndex. The controls use it to decide whether to act on, or redraw, this screen.
    private boolean isCurrentPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    // Like isCurrentPlaying but without the track check. Stop and rewind only need the service to
    // hold this playlist.
    private boolean hasActivePlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Returns NONE while the cache service is unbound.
    private CacheItem.CacheState getCacheState(String filename) {
        if (cacheService != null)
            return cacheService.getStatus(filename);
        return CacheItem.CacheState.NONE;
    }

    // Counts only DOWNLOADING. updateMenuItems uses it for the cancel item, whereas the options
    // and context menus also accept QUEUED.
    private boolean isDownloading(String filename) {
        if (cacheService == null)
            return false;
        return (cacheService.getStatus(filename) == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean isQueuedOrDownloading(String filename) {
        if (cacheService == null)
            return false;
        CacheItem.CacheState cacheState = cacheService.getStatus(filename);
        return (
                cacheState == CacheItem.CacheState.QUEUED
                        || cacheState == CacheItem.CacheState.DOWNLOADING
        );
    }

    // URI of the shown track, or an empty string when there is no playlist or trackIndex resolves
    // to no item. The receivers compare broadcast URIs against this value.
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    // The bar's progress is the start position for play requests, and it is 0 when the bar cannot
    // be found.
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    // Visibility that the next blink tick applies to the current time view. It is flipped after
    // each tick.
    private boolean timeBlinkOn;
    // Toggles the current time view between visible and invisible on each tick. startBlink and
    // stopBlink drive it while playback is paused, and onStop stops it.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }

    });

    // Shows exactly one of the play and pause buttons and points the whole buttons view at the
    // matching listener. A tap anywhere on it therefore pauses while playing and plays otherwise.
    private void setPlayPauseVisibility(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    // Recomputes goto visibility outside the options menu callbacks and invalidates the menu only
    // when the value changes, so repeated state broadcasts cause no extra redraws. It compares
    // against the playlist's own current index through isCurrentTrack.
    private void updateGotoItem() {
        if (gotoItem == null)
            return;
        boolean canShow = gotoItem.isVisible();
        boolean shouldShow = (
            audioService != null
                && trackIndex != -1
                && hasActivePlaylist()
                && !isCurrentTrack()
        );
        if (canShow != shouldShow) {
            gotoItem.setVisible(shouldShow);
            supportInvalidateOptionsMenu();
        }
    }

    // Applies download, cancel and delete rules like onPrepareOptionsMenu, but changes only items
    // whose visibility differs and invalidates the menu once at the end if any did. Cancel here
    // needs DOWNLOADING alone, and downloadsEnabled is not consulted. It is called before the menu
    // may exist, hence the null checks.
    private void updateMenuItems() {
        boolean invalidateMenu = false;
        if (cacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean show = (item != null && item.isRemote() && !cacheService.isStored(filename));
            if (downloadItem != null) {
                boolean canShow = downloadItem.isVisible();
                boolean shouldShow = show && canDownload(filename);
                if (canShow != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean canShow = cancelDownloadItem.isVisible();
                boolean shouldShow = show && isDownloading(filename);
                if (canShow != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean canShow = deleteItem.isVisible();
                boolean shouldShow = item != null && item.isRemote() && cacheService.isStored(getCurrentFile());
                if (canShow != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    invalidateMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }
        if (invalidateMenu)
            supportInvalidateOptionsMenu();
    }

    // Views found on first use. onStop clears statusView so that it is looked up again after a
    // restart.
    private TextView currentTimeView, totalTimeView, statusView;

    // Looks the view up only while the field is null, and later calls reuse it.
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    // Returns the bar and the current time text to the start without touching the cache's saved
    // progress.
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Refreshes the seek bar from the best source available. When the service is prepared and on
    // the shown track, the live duration and position are used and the ticker starts if the
    // service is playing. Otherwise the cache's saved progress for the item is shown. It then
    // installs the drag listener and updates the buttons, and it does nothing until the audio
    // service is bound.
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;
        boolean isPlaying = false;
        // isPlaying here only means that the service is positioned on this track; actual playback
        // is checked separately.
        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
            isPlaying = true;
        if (audioService.isPrepared() && isPlaying) {
            seekBar.setMax(audioService.getDuration());
            String currentTimei = "";
            int position = audioService.getPosition();
            // A non-positive position shows 0:00. Position 65000, for example, sets the bar to
            // 65000 and formats that same value for the time text.
            if (position > 0) {
                seekBar.setProgress(position);
                currentTimei = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                currentTimei = "0:00";
            }
            setCurrentTime(currentTimei);
            String totalTime = "0:00";
            int duration = audioService.getDuration();
            if (duration > 0)
                totalTime = TimeFormatter.format(duration);
            setTotalTime(totalTime);
            // Schedules the first ticker run after 1000 ms. The ticker then reschedules itself
            // while playback continues.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressTicker, 1000);
        } else {
            AudioItem audioItem = null;
            if (playlist != null)
                audioItem = playlist.getItem(trackIndex);

            // Update the progress bar for the current file from the cache (if there's valid info there).
            if (cacheService != null && audioItem != null) {
                int startPos = cacheService.getProgress(audioItem.uri);
                // A saved progress of 0 or less shows the start.
                if (startPos > 0) {
                    seekBar.setProgress(startPos);
                    setCurrentTime(TimeFormatter.format(startPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // Without a cache service or an item, only the bar is reset and the time text
                // keeps its previous value.
                seekBar.setProgress(0);
            }
        }

        // Installed again on every call, replacing the previous listener.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (audioService != null) {
                    // Only user drags act. The service seeks only when it is on this track, but
                    // the time text and cached progress follow the drag in either case, so a later
                    // play starts from the dragged point.
                    if (fromUser) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                        if (cacheService != null)
                            cacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}

        });

        // Pause is shown only when the service is actually playing this track.
        setPlayPauseVisibility(audioService.isPlaying() && isPlaying);
    }

    // Finds the bar lazily because onStop clears the field. Callers either use this method or
    // check for null.
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    private SeekBar seekBar;
    // Posted through the seek bar once per second. While the service is on this track, it copies
    // the service position to the bar and the time text. It stops rescheduling as soon as the
    // service is not playing, and does nothing once onStop has cleared seekBar or the service.
    private Runnable progressTicker = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaying = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
                    isPlaying = true;
                if (isPlaying) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressTicker, 1000);
            }
        }

    };

    // Looks the view up only while the field is null.
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setStatusText(String statusText) {
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null)
            statusView.setText(statusText);
    }

    // STOPPED and READY clear the status text, and every other state shows its label from
    // CacheState.getLabel.
    private void showCacheState(CacheItem.CacheState cacheState) {
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY)
                statusView.setText("");
            else
                statusView.setText(cacheState.getLabel(this));
        }
    }

    // Also forces the time view visible, so a blink that ended on its invisible phase does not
    // leave it hidden. Nothing happens until currentTimeView has been looked up.
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Prefers the cache's state and uses defaultState only when the cache reports NONE or is
    // unbound. A downloaded file that is playing therefore shows DOWNLOADED, and an unknown one
    // shows PLAYING.
    private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState defaultState) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (cacheService != null)
            cacheState = cacheService.getStatus(filename);
        if (cacheState == CacheItem.CacheState.NONE)
            cacheState = defaultState;
        return cacheState;
    }

    // Shows the cache's saved position for the URI. Any value of 0 or more is applied, so a stored
    // 0 resets the bar, while a negative value leaves the bar unchanged.
    private void restoreSavedProgress(String fromUri) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(fromUri);
            if (progress >= 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        }
    }

    // Nothing is shown while the cache service is unbound. The cache connection calls this again
    // once it is bound.
    private void updateCacheState(String fromUri) {
        if (cacheService != null) {
            showCacheState(cacheService.getStatus(fromUri));
        }
    }

    // The receivers exist only between onStart and onStop, and a null field means not registered.
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Set by audioConnection and cleared in onServiceDisconnected and onStop, so callers must
    // check it for null.
    private AudioService audioService;
    // On connect, stores the service, refreshes the seek bar and reconciles playlists. With its
    // own playlist, the activity gives it to a service that has none or is idle, adopts the
    // service's instance when both hold the same playlist, and leaves a busy service alone, then
    // blinks if the service is paused on the shown track. Without a playlist, it takes the
    // service's playlist only for player type 2 when that playlist names this activity class.
    private ServiceConnection audioConnection = new ServiceConnection() {

        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder svc) {
            ServiceBinder binder = (ServiceBinder) svc;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null)
                return;
            serviceBound = true;
            setupSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Using the service's instance keeps the current index and state in step with
                    // playback.
                    playlist = servicePlaylist;
                } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing
                        && servicePlaylist.state != AudioService.PlaybackState.Playing
                        && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                    // The service isn't busy with its own playlist, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                // Blinks only when the playlist's current index is the shown track, the service is
                // paused, and the playlist's current item is the same as the service's item.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem serviceItem = playlist.getCurrentItem();
                    if (serviceItem != null && serviceItem.isSameAs(audioService.getCurrentItem()))
                        startBlink();
                }
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String className2 = getClass().getName();
                        // Accepts either the exact class name or the stored class name fragment,
                        // then shows the service's current track.
                        if (className2.equals(servicePlaylist.activityClassName) || className2.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }
    };

    // serviceBindRequested stops onStart and startAudioIntent from binding twice while a bind is
    // pending. Both flags are reset in onStop once the service was bound.
    private boolean serviceBound, serviceBindRequested;
    private AudioCacheService cacheService;
    // The same pair of flags for the cache service.
    private boolean cacheBound, cacheBindRequested;

    // Stores the cache service, selects and loads the two cache files, then updates the status
    // label and menu for the shown item. Saved progress is restored only when the audio service is
    // not already on this track, because setupSeekBar shows the live position in that case.
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder svc) {

            ServiceBinder binder = (ServiceBinder) svc;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // selectFile comes before loadCache here and in onStart's path for an already
                // bound cache.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadCache("Podcast34914_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheState(item.uri);
                        // Only restore the saved progress if the service isn't already tracking this track
                        boolean restoreProgress = true;
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
                            restoreProgress = false;
                        if (restoreProgress)
                            restoreSavedProgress(item.uri);
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }

    };

    // Reacts to playback broadcasts. STATE_CHANGED applies only to player type 2 when the
    // playlist's current index is the shown track and the broadcast item matches; anything else
    // resets the controls to idle. POSITION_CHANGED updates the bar and saved progress for the
    // shown file, TRACK_CHANGED follows the service to a new track, and ERROR shows the error
    // state.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");

                int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
                // Any mismatch resets progress and shows play, for example the playlist's current
                // index at 4 while track 2 is shown.
                if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    setPlayPauseVisibility(false);
                    stopBlink();
                } else {
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                    setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);
                    CacheItem.CacheState cacheState = null;
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        String filename = getCurrentFile();
                        cacheState = resolveCacheState(filename, CacheItem.CacheState.PLAYING);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        cacheState = CacheItem.CacheState.PAUSED;
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        String filename = getCurrentFile();
                        cacheState = resolveCacheState(filename, CacheItem.CacheState.STOPPED);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            // Buffering is shown only for a remote item that is not stored, or
                            // when the cache is unbound.
                            if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.isStored(audioItem.uri)))
                                setStatusText(getString(R.string.buffering));
                        }
                    }
                    if (cacheState != null)
                        showCacheState(cacheState);
                    // The goto item is refreshed only on Playing.
                    if (AudioService.PlaybackState.valueOf(strState) == AudioService.PlaybackState.Playing)
                        updateGotoItem();
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                String strFile = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                // Broadcasts for other files are ignored. Matching ones also save the position, so
                // the cache keeps the latest value.
                if (isCurrentFile(strFile)) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    if (cacheService != null)
                        cacheService.setProgress(strFile, position);
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
                // The local trackIndex shadows the field. A track change is only shown when the
                // service holds this playlist and the index differs from the current one.
                if (hasActivePlaylist() && trackIndex != Podcast34914_Episode.this.trackIndex)
                    showTrack(trackIndex);
            } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                if (audioService != null)
                    showCacheState(CacheItem.CacheState.ERROR);
            }
        }

    }

    // Shows download progress for the shown file only. PROGRESS updates the status text and
    // download bar, while CANCELLED and ERROR hide the bar and show the outcome. Each handled
    // event ends with updateMenuItems.
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()))
                    return;
                long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
                // With a known total, the bar and the x-of-y text are shown. With a total of 0,
                // only the byte count so far is shown and the bar is left as it is.
                if (totalBytes > 0) {
                    setStatusText(
                            TimeFormatter.formatProgress(
                                context,
                                progressBytes,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)
                            )
                    );
                    int progressKb = TimeFormatter.toProgressUnits(progressBytes);
                    int totalKb = TimeFormatter.toProgressUnits(totalBytes);
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgress != null) {
                        downloadProgress.setMax(totalKb);
                        downloadProgress.setProgress(progressKb);
                        // The bar hides once progress reaches the total, for example 800 of 800
                        // units, and stays visible below that.
                        downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                    }
                } else {
                    setStatusText(
                            TimeFormatter.formatBytes(
                                context,
                                progressBytes,
                                context.getString(R.string.downloading_x_bytesize)
                            )
                    );
                }
                updateMenuItems();
            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()))
                    return;
                showCacheState(CacheItem.CacheState.CANCELLED);
                hideDownloadProgress();
                updateMenuItems();
            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()))
                    return;
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                // A non-empty error message is shown through the error_message string; otherwise
                // the ERROR state label appears.
                if (errorMessage != null && errorMessage.length() > 0)
                    setStatusText(context.getString(R.string.error_message, errorMessage));
                else
                    showCacheState(CacheItem.CacheState.ERROR);
                hideDownloadProgress();
                updateMenuItems();
            }
        }
    }

    // Handles cache events. LOADED refreshes the menu for either of the two cache files selected
    // in the connection, and the other events act only on the shown file. DOWNLOADED and
    // ALREADY_IN_CACHE also record the DOWNLOADED state, together with the current position when
    // this track is playing or paused.
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast34914_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()))
                    return;
                updateMenuItems();
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action)
                       || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()))
                    return;
                hideDownloadProgress();
                updateMenuItems();
                showCacheState(CacheItem.CacheState.DOWNLOADED);
                if (cacheService != null) {
                    if (playlist != null) {
                        int curPosition = -1;
                        if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            curPosition = audioService.getPosition();
                        }
                        // curPosition stays -1 unless the service is playing or paused on this
                        // track. In that case only the DOWNLOADED state is saved and the stored
                        // position is left alone.
                        if (curPosition != -1)
                            cacheService.setProgressWithStatus(fromUri, curPosition, CacheItem.CacheState.DOWNLOADED);
                        else
                            cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()))
                    return;
                setStatusText(context.getString(R.string.status_deleted));
                // The deleted text stays for 4500 ms before the runnable replaces it with the
                // current playback or cache state.
                if (uiHandler != null) {
                    uiHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Playing and paused states from the service take precedence over the
                            // cache state.
                            if (audioService != null) {
                                if (audioService.isPlaying())
                                    showCacheState(CacheItem.CacheState.PLAYING);
                                else if (audioService.isPaused())
                                    showCacheState(CacheItem.CacheState.PAUSED);
                                else if (cacheService != null)
                                    showCacheState(cacheService.getStatus(getCurrentFile()));
                            } else if (cacheService != null) {
                                showCacheState(cacheService.getStatus(getCurrentFile()));
                            }
                            updateMenuItems();
                        }

                    }, 4500);
                }
                Toast.makeText(
                        Podcast34914_Episode.this,
                        context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG
                ).show();
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()))
                    return;
                showCacheState(CacheItem.CacheState.CANCELLED);
                updateMenuItems();
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()))
                    return;
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    setStatusText(context.getString(R.string.error_message, errorMessage));
                else
                    showCacheState(CacheItem.CacheState.ERROR);
                updateMenuItems();
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                if (filename == null || filename.length() == 0 || !filename.equals(getCurrentFile()))
                    return;
                String status = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
                if (status != null) {
                    // valueOf throws when STATUS is not a CacheState name.
                    CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                    showCacheState(state);
                    updateMenuItems();
                }
            }
        }

    }

    // Plays with the preferred mode and logs a play event.
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v)
        {
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast34914");
        }

    }

    // Sends pause only if pausePlayback's playlist and track check passes.
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }

    }

    // Makes index the shown track and fills the header views: title, x-of-y position, relative
    // date, description and artist rows. It then refreshes the cache status, download bar,
    // duration, saved progress, goto and menu items, syncs the controls with the service and logs
    // a Show Track event. A missing playlist, or an index the playlist cannot resolve, leaves
    // everything unchanged.
    private void showTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        trackIndex = index;
        String title = item.title;
        String description = item.description;
        String date = "";
        // A date that parses becomes a relative span from now, at minute resolution with
        // abbreviated units. One that does not parse is shown raw, and an empty one hides the date
        // row.
        if (item.date != null && item.date.length() > 0) {
            Date dateTime = DateParser.parse(item.date);
            Date today = new Date();
            if (dateTime != null) {
                date = DateUtils.getRelativeTimeSpanString(dateTime.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null)
            titleText.setText(title);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        String trackString = "";
        if (trackIndex != -1 && playlist != null) {
            // Positions are shown starting at 1: index 0 in a 12-item playlist passes 1 and 12 to
            // the x_of_y string.
            trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackString);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null)
            descriptionText.setText(description != null ? description : getString(R.string.no_description));

        TextView artistTextHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);

        String artistText = "";

        TextView artistView = (TextView) findViewById(R.id.artist_text);
        if (artistText.length() > 0) {
            if (artistTextHeading != null)
                artistTextHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistView != null) {
                artistView.setText(artistText);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistTextHeading != null)
                artistTextHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistView != null)
                artistView.setVisibility(View.GONE);
        }

        updateCacheState(item.uri);
        // The download bar stays only while the item is downloading.
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
            hideDownloadProgress();
        // A duration of 0 or less leaves the total time and the bar range as they were. Otherwise
        // the bar's maximum is the duration times 1000, so 125 gives 125000.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }
        // Runs after the maximum is set, so a saved position within the new range is not clipped
        // against the previous maximum.
        restoreSavedProgress(item.uri);

        updateGotoItem();
        updateMenuItems();

        // Runs after the track's own state is drawn, so the controls end up reflecting the
        // service.
        syncWithService();

        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, contentId) + ")", "Show Track", title);
    }

    // Applies the service's current playback state to the controls, the same way the STATE_CHANGED
    // handler does. Until the service is bound and on this track, the controls are left idle.
    private void syncWithService() {
        if (!isCurrentPlaying()) {
            setPlayPauseVisibility(false);
            stopBlink();
            return;
        }
        setPlayPauseVisibility(audioService.isPlaying());
        AudioService.PlaybackState state = audioService.getState();
        CacheItem.CacheState cacheState = null;
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlink();
            String filename = getCurrentFile();
            cacheState = resolveCacheState(filename, CacheItem.CacheState.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            cacheState = CacheItem.CacheState.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            String filename = getCurrentFile();
            cacheState = resolveCacheState(filename, CacheItem.CacheState.STOPPED);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.isStored(audioItem.uri)))
                    setStatusText(getString(R.string.buffering));
            }
        }
        if (cacheState != null)
            showCacheState(cacheState);
    }

    // Acts only when the service is on this playlist and track. The cache entry is marked PAUSED
    // before the PAUSE intent is sent.
    private void pausePlayback() {
        if (audioService == null || playlist == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)) {
            return;
        }
        if (cacheService != null)
            cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);
        startService(intent);
    }

    // Starting the service with the intent keeps it running apart from the binding. If not bound
    // yet, the same intent is used to bind; if already bound, the seek bar is refreshed here
    // because no connection callback will do it.
    private void startAudioIntent(Intent intent)
    {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    // Share and preferences build an intent and break to the shared startActivity call, while
    // every other handled item returns directly.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Shows the playlist's current track, or toasts no_current_track or
                // error_no_playlist.
                int message = 0;
                if (playlist != null) {
                    int curIndex = playlist.getCurrentIndex();
                    if (curIndex != -1) {
                        showTrack(curIndex);
                        return true;
                    }
                    message = R.string.no_current_track;
                } else {
                    message = R.string.error_no_playlist;
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            case R.id.rewind:
                if (!hasActivePlaylist())
                    return true;
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null)
                        cacheService.setProgress(audioItem.uri, 0);
                }
                if (getSeekBar() != null && isCurrentPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                return true;
            case R.id.share:
                // Builds the share text from the track title, then in parentheses whichever of
                // artist, album and date are present, with the date included only when it parses,
                // then a space and the URI. For example, title T, artist A, no album and a date
                // that parses give "T (A, date) " followed by the URI. Without a playlist, the
                // activity title is shared.
                String title = getTitle().toString();
                String shareText = "";
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0),
                                hasAlbum = (album != null && album.length() > 0),
                                hasDate = (date != null && date.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum)
                                    trackTitle += ", " + album;
                                if (hasDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null)
                                        trackTitle += ", " + DateUtils.formatDateTime(
                                            this,
                                            dateObj.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                                        );
                                }
                            } else if (hasAlbum) {
                                trackTitle += album;
                                if (hasDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null)
                                        trackTitle += ", " + DateUtils.formatDateTime(
                                            this,
                                            dateObj.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                                        );
                                }
                            } else if (hasDate) {
                                Date dateObj = DateParser.parse(date);
                                if (dateObj != null)
                                    trackTitle += DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }

                            trackTitle += ")";
                        }
                        trackTitle += " ";
                        shareText = trackTitle + audioItem.uri;
                    }
                    title = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The chosen text is wrapped in the listening_to string resource.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            case R.id.download:
                if (cacheService != null)
                    cacheService.startDownload(getCurrentFile(), false);
                else {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                if (cacheService != null)
                    cacheService.deleteFile(getCurrentFile());
                else {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.stop:
                if (!hasActivePlaylist())
                    return true;
                intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    // Saves the shown track for onCreate to restore.
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("Track", trackIndex);
    }

    // Shows the track, reads the play mode, binds both services and registers the receivers, then
    // refreshes the seek bar. The track shown is the current trackIndex, or else the launch
    // intent's TRACK_INDEX. Each bind and registration is guarded, so a repeated onStart without
    // onStop does not double them, and a cache service that is still bound only reloads its files.
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast34914_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            int index = -1;
            if (trackIndex != -1) {
                index = trackIndex;
            } else {
                Intent intent = getIntent();
                if (intent != null)
                    index = intent.getIntExtra("TRACK_INDEX", -1);
            }
            if (index != -1) {
                showTrack(index);
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null,
                getApplicationContext(),AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after unbinding.
            // BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadCache("Podcast34914_cache.dat");
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            // The local broadcast manager matches these receivers on action and category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                broadcastManager.registerReceiver(downloadReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Does nothing until the audio service connects, and the connection calls it again then.
        setupSeekBar();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // Colours the controls and header with the swatch unless it is -1, then applies tintColor. A
    // tintColor of -1 makes applyTintColor fall back to the theme.
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(this.swatchColor);
            }
            view = (LinearLayout) findViewById(R.id.episode_header);
            if (view != null) {
                view.setBackgroundColor(this.swatchColor);
            }
        }
        applyTintColor(tintColor);
    }

    // Undoes onStart. It stops blinking, asks the cache to save, unbinds both services,
    // unregisters all receivers and clears the status view and seek bar so that later lookups find
    // them again. The save is requested before unbinding, so cacheService is still set when it is
    // passed.
    @Override
    public void onStop() {
        super.onStop();
        if (blinkTimer != null)
            blinkTimer.stop();

        AudioCacheService.requestSaveCache(this, cacheService);

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same ad layout that onCreate used.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

}
