/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services. onStart binds an audio service and a cache service and registers
 * three local broadcast receivers; onStop saves the cache, unbinds and unregisters them, so the
 * service fields hold usable references only between those calls. showTrack fills the episode
 * views for trackIndex and restores saved progress. The receivers and a one-second progress poll
 * keep the seek bar, status line, play/pause buttons and download menu items in step with the
 * services. The play action plays a local, cached or streamed copy or starts a download first,
 * depending on the item and the play-mode preference, and seek progress is stored per episode URI
 * in the cache service so an episode resumes where its seek bar was left.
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

import java.util.Date;

public class Podcast_1619377221_29becebc7a_Episode extends MivorioActivity {
    /**
     * Name of the cache state file loaded into the cache service right after selectFile; the
     * LOADED broadcast is acted on for this name or for "audio_cache.dat".
     */
    private static final String CACHE_FILE_NAME = "Podcast_1619377221_29becebc7a_cache.dat";
    /**
     * Static, so a single checker is shared by every instance of this activity; isParentReachable
     * asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Static switch read by onPrepareOptionsMenu and onCreateContextMenu; when false the download,
     * cancel and delete options stay hidden and the two download context items are not added.
     */
    private static boolean downloadEnabled = true;
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * -1 means not looked up yet; onCreate fills it once from AppUtils and showTrack passes it to
     * AppUtils.getActivityName for the analytics event.
     */
    int themeIndex = -1;
    /**
     * Playlist taken from the playlist manager or adopted from the audio service when the service
     * already holds a matching one; it can stay null, so nearly every method checks it first.
     */
    private Playlist playlist;
    /**
     * Position of the shown episode in playlist, -1 until showTrack finds an item. It is saved
     * under "Track" and compared with the service's trackIndex to decide whether playback belongs
     * to this screen.
     */
    private int trackIndex = -1;
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView statusView;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped by the blink runnable on each tick so the current-time label alternates between
     * visible and invisible.
     */
    private boolean timeBlinkOn;
    private boolean shareEnabled = true;
    /**
     * Default until onStart reads the play-mode preference; playTrack streams a remote, uncached
     * episode only when this is STREAM, otherwise it downloads it first.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private final Handler handler = new Handler();
    /**
     * Starting tint for the play and pause icons and the text labels; applyToolbarColor overwrites
     * it when a text color is passed in or the toolbar theme yields one.
     */
    private int accentColor = -536870913;
    /**
     * One instance of each listener is kept so updateControls can switch the buttons container
     * between play and pause handling without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private View buttonsView;
    /**
     * Gets the audio service through its ServiceBinder's reference; when that reference is already
     * cleared, nothing is marked connected and the rest of the setup is skipped.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioConnected = true;
            updateSeekBar();
            // With a playlist already shown it is reconciled with the service's: an empty service
            // receives ours, an equal one replaces ours so both share one instance, and a
            // different one is overwritten only when it is idle.
            if (playlist != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    // The service has no playlist yet
                    audioService.setPlaylist(playlist);
                    // The same value 2 is sent as PLAYER_TYPE in the bind and play intents and is
                    // what the STATE_CHANGED receiver and the adoption branch below require.
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(p)) {
                        // Holding the service's instance means later getCurrentIndex and state
                        // reads on playlist see the service's live values.
                        playlist = p;
                    } else if (p.state != PlaybackState.Preparing &&
                            p.state != PlaybackState.Playing &&
                            p.state != PlaybackState.Paused) {
                        // Don't overwrite a different playlist if it is
                        // preparing, playing or paused
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The options menu is rebuilt so onPrepareOptionsMenu re-evaluates the
                // go-to-current item against the newly connected service.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // When the service is paused on the very episode shown here, any blink started
                    // earlier is stopped so the time label stays steady.
                    if (playlist.getCurrentIndex() == trackIndex &&
                    audioService.state == PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                }
            } else {
                // No playlist yet: take the service's one if it belongs to this podcast
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    // Adoption needs the service playlist to carry this activity's exact class
                    // name or a fragment contained in it, so a playlist started by another screen
                    // is left alone.
                    String className = Podcast_1619377221_29becebc7a_Episode.this.getClass().getName();
                    if (className.equals(serviceList.activityClassName) ||
                            className.contains(serviceList.classNameFragment)) {
                        playlist = serviceList;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is cleared; audioBindRequested stays true, so onStart does not
            // call bindService again while the binding itself is still registered.
            audioConnected = false;
            audioService = null;
        }
    };
    /**
     * audioConnected is set by the connection callback and audioBindRequested as soon as
     * bindService is called, so a second onStart before the callback does not bind twice; onStop
     * resets both.
     */
    private boolean audioConnected;
    private boolean audioBindRequested;
    private boolean cacheBound;
    private boolean cacheStartRequested;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cacheBound is set even when the binder's reference is empty, so onStop still
            // unbinds; only the setup below needs a live service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // The working file is selected before the state file named by CACHE_FILE_NAME is
                // loaded; onStart repeats the same two calls when the service is already bound.
                String file = "audio_cache.dat";
                cacheService.selectFile(file);
                cacheService.loadCache(CACHE_FILE_NAME);
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Now that cache state is readable, the status line, saved seek progress
                        // and download items for the shown episode can be filled in.
                        updateStatusFor(track.uri);
                        // Saved progress is restored only when the audio service is not on this
                        // episode; otherwise updateSeekBar already shows the live position.
                        boolean isForThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;
                        if (!isForThisTrack) {
                            restoreSeekProgress(track.uri);
                        }
                    }
                    updateDownloadMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1619377221_29becebc7a_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int textRgb) {
        // An rgb of -1 leaves the controls bar and header backgrounds untouched; any other value
        // paints both with the toolbar color. The text color is applied in every case.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
            view = (LinearLayout) findViewById(R.id.episode_header);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textRgb);
    }

    private void applyToolbarColor(int textRgb) {
        // With no text color given, the contrast of the toolbar theme's color is used; if the
        // attribute resolves to 0, accentColor keeps its previous value, which starts as the field
        // default.
        if (textRgb == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textRgb = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
                accentColor = textRgb;
            }
        } else {
            accentColor = textRgb;
        }

        // SRC_IN tints only the drawn pixels of the play and pause icons with the accent color;
        // each view is looked up by id and skipped if absent.
        ImageView icon = (ImageView) this.findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) this.findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(accentColor);
        }
        view = (TextView) findViewById(R.id.status_text);
        if (view != null) {
            view.setTextColor(accentColor);
        }
        view = (TextView) findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(accentColor);
        }
        view = (TextView) findViewById(R.id.track_text);
        if (view != null) {
            view.setTextColor(accentColor);
        }
        view = (TextView) findViewById(R.id.date_text);
        if (view != null) {
            view.setTextColor(accentColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for registering the three receivers in onStart and unregistering them in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1619377221_29becebc7a_activity_title);
        // The controls layout is inflated into the stub; with NO_ID the inflated root keeps the id
        // from its own layout instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only while still null; updateControls uses the same lazy pattern,
        // so either may be the first to find them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Both buttons and their container are registered so a long press opens the menu built
            // in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (themeIndex == -1) {
            themeIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast_1619377221_29becebc7a");
        }
        // Restores the index written by onSaveInstanceState; showTrack runs here only if a
        // playlist is already set, otherwise onStart shows the restored index once it has fetched
        // the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // Reached only when a playlist is already set and no index was restored; the intent's
        // TRACK_INDEX then chooses the episode from the manager's current playlist.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1619377221_29becebc7a_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        final LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, mLinearLayout);
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Applies the theme-derived accent color at once; onToolbarSwatchReady can repaint later
        // with swatch colors.
        applyToolbarColor(-1);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent replaces the stored one so later getIntent calls read its TRACK_INDEX;
        // the playlist is swapped only when the manager returns one, and an index of -1 keeps the
        // shown episode.
        if (intent != null) {
            setIntent(intent);
            Playlist newList = Podcast_1619377221_29becebc7a_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                playlist = newList;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playlist comes from the manager only while the field is null; afterwards it keeps
        // whatever onCreate, onNewIntent or the service connection put there.
        if (playlist == null) {
            playlist = Podcast_1619377221_29becebc7a_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A known index takes priority over the intent, so returning from the background keeps
            // the episode the user moved to instead of the one first opened.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        // Read on every start so a change made on the preferences screen applies when the user
        // comes back.
        playerType = PodcastPreferences.getPlayMode(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed and passes PLAYER_TYPE 2;
        // the two flags stop a second bind before the callback arrives.
        if (!audioConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, and being started keeps it running after
        // onStop unbinds. When it is already bound, only the file selection and cache load are
        // repeated.
        if(!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent start = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(start);
            bindService(start, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (cacheService != null) {
                String file = "audio_cache.dat";
                cacheService.selectFile(file);
                cacheService.loadCache(CACHE_FILE_NAME);
            }
        }

        // Each receiver is created and registered once per start; onStop unregisters it and nulls
        // the field so the next onStart registers a new one.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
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
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // Before the audio service is connected this only finds the seek bar; progress, controls
        // and the seek listener are set once a service exists.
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
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the key onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is requested while cacheService still refers to the bound service; the field is
        // cleared just below.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Resetting both connection flags lets the next onStart bind again.
        if (audioConnected) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }
        if(audioReceiver != null) {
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
        // Cached view lookups are dropped so setStatus and getSeekBar find the views again after a
        // restart.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the blink timer so it no longer toggles the time label after the activity is
        // destroyed.
        stopBlink();
    }

    @Override
    public boolean onCreateOptionsMenu (final Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Items are kept in fields so updateDownloadMenu and updateGotoItem can change their
        // visibility outside the menu callbacks.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is forced into the toolbar as an icon; with sharing off
        // it is removed from the menu.
        if(shareEnabled) {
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

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu){
        // Go-to-current is visible only when the service holds this playlist, the playlist has a
        // current index, and that index differs from the shown episode; a missing playlist or
        // service hides it.
        if (gotoCurrentItem != null) {
            boolean visible = true;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if(!samePlaylist || currentIndex == -1 || currentIndex == trackIndex) {
                    visible = false;
                }
            } else {
                visible = false;
            }
            gotoCurrentItem.setVisible(visible);
        }
        // Download is offered for a remote episode with no stored copy whose cache state allows
        // it, cancel for such an episode while queued or downloading, and delete whenever a stored
        // copy exists.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem currentTrack = playlist.getItem(trackIndex);
            boolean newItemVisible = currentTrack != null && currentTrack.isRemote() &&
                    !cacheService.isStored(currentFile);
            if(downloadItem != null) {
                downloadItem.setVisible(newItemVisible && canDownload(currentFile));
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(newItemVisible && isQueuedOrDownloading(currentFile));
            }
            if(deleteItem != null) {
                deleteItem.setVisible(cacheService.isStored(currentFile));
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current index, which follows the service once the
                // service's instance is shared; an index of -1 and a missing playlist each show a
                // toast instead.
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                return true;
            case R.id.download:
                // A bound cache service is called directly; otherwise an intent carrying the URI
                // and AUTOPLAY false starts the cache service to perform the download.
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.stop:
                // STOP is sent only when the service holds this playlist, so stopping from here
                // does not interrupt playback of another playlist.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Rewind resets the service position and the saved progress of the playlist's
                // current item, but the seek bar and time label are reset only when that item is
                // the one shown.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            cacheService.setProgress(item2.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.share:
                // Builds "title (artist, album, date) uri", leaving out absent parts; artist A
                // with a parsable date and no album gives "Ep (A, <date>) uri", while only an
                // unparseable date gives "Ep () uri".
                String shareText = "";
                String listeningTo = getTitle().toString();
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(trackIndex);
                    if (item3 != null) {
                        String title = item3.title;
                        boolean hasArtist = item3.artist != null && item3.artist.length() > 0;
                        boolean hasAlbum = item3.album != null && item3.album.length() > 0;
                        boolean hasDate = item3.date != null && item3.date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += item3.artist;
                                if (hasAlbum) {
                                    title += ", " + item3.album;
                                }
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(item3.date);
                                    if (pubDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this,
                                                pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += item3.album;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(item3.date);
                                    if (pubDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this,
                                                pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDate = DateParser.parse(item3.date);
                                if (pubDate != null) {
                                    title += DateUtils.formatDateTime(this, pubDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += item3.uri;
                        shareText = title;
                    }
                    // When the playlist exists but has no item at trackIndex, shareText is still
                    // empty and replaces the activity title; only a null playlist keeps the title.
                    listeningTo = shareText;
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // The text goes through the listening_to format string before the ACTION_SEND
                // intent is started.
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
                startActivity(share);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Beyond the header, nothing is added until both the cache service and a playlist exist;
        // ids 11 to 19 are handled in onContextItemSelected.
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // A remote episode without a stored copy gets download, cancel and stream items; every
            // other episode gets play, pause and stop items instead.
            if (item != null && item.isRemote() && !cacheService.isStored(getCurrentFile())) {

                if(downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState cacheStatus = getCacheStatus(getCurrentFile());
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean streamItemVisible = cacheStatus != CacheItem.CacheState.STREAMING &&
                        cacheStatus != CacheItem.CacheState.DOWNLOADING &&
                        cacheStatus != CacheItem.CacheState.DOWNLOADED && cacheStatus != CacheItem.CacheState.PLAYING &&
                        cacheStatus != CacheItem.CacheState.PAUSED;
                if (streamItemVisible) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // isPlayingCurrentTrack returns false without a service, so the first operand is
                // true and the play item is added without evaluating audioService.isPlaying().
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if(!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears only once the seek bar has moved past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isStored(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Play uses the preferred mode; item 14 below forces STREAM whatever the preference
            // says.
            case 15:
                playTrack(playerType);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play",
                        "Podcast_1619377221_29becebc7a");
                return true;
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Like the toolbar stop and rewind, these act only when the service holds this
                // playlist.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            cacheService.setProgress(item2.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case 12:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14:
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play",
                        "Podcast_1619377221_29becebc7a");
                return true;
            // Download-and-play builds a pending intent for this playlist and episode and hands it
            // to the cache service with autoplay true; without a bound service the same data
            // travels as intent extras.
            case 11:
                if(playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent resultPendingIntent = Podcast_1619377221_29becebc7a.createPlayPendingIntent(
                                this, playlist, trackIndex, item2.title, requestCode);
                        if (cacheService != null) {
                            cacheService.downloadFile(getCurrentFile(), false, true, resultPendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", resultPendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play",
                                "Podcast_1619377221_29becebc7a");
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and points the container's click at the
     * matching listener; playing true shows pause and makes a container click pause.
     */
    private void updateControls(boolean playing) {
        if (this.playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if(this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The play intent is always delivered through startService; binding follows only when not
     * connected, and when already connected the seek bar is refreshed at once.
     */
    private void startAndBindAudio(Intent play) {
        startService(play);
        if (!audioConnected) {
            audioBindRequested = true;
            bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * True when a cache service exists and the file is in any state other than queued,
     * downloading, downloaded or playing, so NONE, CANCELLED and ERROR all allow a new download.
     */
    private boolean canDownload(String file) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getStatus(file);
        if (state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING ||
                state == CacheItem.CacheState.DOWNLOADED ||
                state == CacheItem.CacheState.PLAYING) {
            return false;
        }
        return true;
    }

    /**
     * Narrower than isQueuedOrDownloading: a queued file returns false here.
     */
    private boolean isDownloading(String file) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getStatus(file);
        if (state != CacheItem.CacheState.DOWNLOADING) {
            return false;
        }
        return true;
    }

    /**
     * Null and empty names never match, so a broadcast cannot match when getCurrentFile returns
     * its empty result.
     */
    private boolean isCurrentFile(String file) {
        if (file == null || file.length() == 0) {
            return false;
        }
        return file.equals(getCurrentFile());
    }

    /**
     * True when the service holds an equal playlist and sits on the shown index; whether it is
     * playing, paused or stopped is not checked.
     */
    private boolean isPlayingCurrentTrack() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == trackIndex) {
                playing = true;
            }
        }
        return playing;
    }

    /**
     * The same playlist test as isPlayingCurrentTrack without the index check, so the service may
     * be on any episode of this playlist and in any state.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Does nothing when the playlist is missing or trackIndex is invalid; otherwise the connected
     * service receives this playlist before the PLAY intent reaches it.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item == null) {
                return;
            }

            // Each play intent carries the seek bar's progress as SEEK_TO and the same value is
            // stored as saved progress, so pressing play after dragging starts from the dragged
            // spot.
            int seekPos = 0;
            Intent playIntent;
            // Downloaded, local and live items are played directly without consulting the cache.
            if (item.isDownloaded() || item.isLocalFile() || item.isLiveStream()) {
                playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                seekPos = getSeekPosition();
                playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPos);
                if (cacheService != null) {
                    cacheService.setProgress(item.uri, seekPos);
                }
                setStatus(CacheItem.CacheState.PLAYING);
                startAndBindAudio(playIntent);
                return;
            }

            if(item.isRemote()) {
                String file = item.uri;
                if (cacheService != null) {
                    if (cacheService.isStored(file)) {
                        playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                        seekPos = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPos);
                        cacheService.setProgress(item.uri, seekPos);
                        // The status shows STREAMING if the service is already streaming this very
                        // file, otherwise PLAYING.
                        boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isStreaming();
                        setStatus(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        startAndBindAudio(playIntent);
                        return;
                    } else if (playerType == PlayerType.STREAM) {
                        playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                        seekPos = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPos);
                        cacheService.setProgress(item.uri, seekPos);
                        boolean playing = audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isLocalPlayback();
                        setStatus(playing ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                        startAndBindAudio(playIntent);
                        return;
                    } else if (canDownload(file)) {
                        if (file != null && file.length() > 0) {
                            // External storage must be available before a download starts; a false
                            // return from startDownload shows a toast.
                            if (StorageUtils.isExternalStorageAvailable()) {
                                int progress = getSeekPosition();
                                cacheService.setProgress(item.uri, progress);

                                if (!cacheService.startDownload(file, true)) {
                                    Toast toast = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                                return;
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    } else {
                        // Already queued, downloading, downloaded or playing
                        return;
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    private SeekBar seekBar;
    /**
     * Lazily finds the seek bar; onStop clears the field so it is found again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Each tick flips the time label's visibility, giving a blink for as long as the timer runs.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private void stopBlink() {
        if(blinkHelper != null) {
            blinkHelper.stop();
        }
    }

    /**
     * The label is made visible as blinking starts, and only when the label has already been
     * found.
     */
    private void startBlink() {
        if(blinkHelper != null && currentTimeView != null) {
            blinkHelper.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its own label.
     */
    private void setStatus(CacheItem.CacheState status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Nothing happens unless the playlist has an item at index; trackIndex is updated first
     * because every helper called below reads the shown episode through it.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                trackIndex = index;
                String title = track.title;
                String description = track.description;
                String artist = "";
                String dateString = "";
                // A parsable date becomes relative time at minute resolution with abbreviated
                // units; an unparseable one is shown as its raw text.
                if (track.date != null && track.date.length() > 0) {
                    Date pubDate = DateParser.parse(track.date);
                    Date now = new Date();
                    if (pubDate != null) {
                        CharSequence relative = DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateString = relative.toString();
                    } else {
                        dateString = track.date;
                    }
                }

                TextView view = (TextView) findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(title);
                }
                view = (TextView) findViewById(R.id.track_text);
                if (trackIndex == -1 || playlist == null) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    // x_of_y receives a one-based position, so index 0 in a playlist of 12 is
                    // shown with 1 and 12.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (view != null) {
                        view.setText(trackText);
                        view.setVisibility(View.VISIBLE);
                    }
                }

                view = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (view != null) {
                        view.setText(dateString);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                view = (TextView) findViewById(R.id.description_text);
                // A null description falls back to the no_description string.
                if (description == null) {
                    description = getString(R.string.no_description);
                }
                if(view != null) {
                    view.setText(description);
                }

                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                view = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(artist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                updateStatusFor(track.uri);
                // The download bar is hidden unless this episode is downloading, so a bar left
                // from another episode disappears.
                if (getCacheStatus(track.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The seek bar maximum is duration times 1000, so 90 gives 90000 while the label
                // formats the plain 90; a duration of 0 or less leaves both as they were.
                if (track.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(track.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(track.duration * 1000);
                    }
                }
                // Seek progress, the go-to item, download items and controls are synced
                // afterwards, each reading the updated trackIndex.
                restoreSeekProgress(track.uri);
                updateGotoItem();
                updateDownloadMenu();
                syncWithService();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast ("
                                + AppUtils.getActivityName(this, themeIndex)
                                + ")",
                        "Show Track", title);
            }
        }
    }

    /**
     * Returns the seek bar and time label to the start; used when playback stops or a state
     * broadcast concerns another episode.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        // Unlike getSeekBar, this always looks the seek bar up again.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            String time = "0:00";
            if (audioService != null) {
                boolean isForCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.trackIndex == trackIndex;

                // A prepared service on this episode supplies duration and position; otherwise the
                // cache's saved progress is shown and the maximum set by showTrack stays in place.
                if (audioService.isPrepared() && isForCurrentTrack) {
                    seekBar.setMax(audioService.getDuration());
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                    int total = audioService.getDuration();
                    String totalTime = "0:00";
                    if (total > 0) {
                        totalTime = TimeFormatter.format(total);
                    }
                    setTotalTime(totalTime);
                    // The one-second progress poll starts only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                    if (cacheService != null && item != null) {
                        int progress = cacheService.getProgress(item.uri);
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            time = TimeFormatter.format(progress);
                        } else {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(0);
                    }
                }
                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The seek reaches the service only when it is on
                        // this episode, but the label and saved progress are updated either way,
                        // so a later play starts there.
                        if (fromUser && audioService != null) {
                            boolean isForCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.trackIndex == trackIndex;
                            if(isForCurrentTrack) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            setCurrentTime(time);
                            if (cacheService != null) {
                                String currentFile = getCurrentFile();
                                cacheService.setProgress(currentFile, progress);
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
                // Pause is shown only when the service is playing this very episode.
                updateControls(audioService.isPlaying() && isForCurrentTrack);
            }
        }
    }

    /**
     * Reads the service position every 1000 ms while playing and reposts itself; once paused or
     * stopped the chain ends until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean sameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isForCurrentTrack = sameList && audioService.trackIndex == trackIndex;
                    if (isForCurrentTrack) {
                        int progress = audioService.getPosition();
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            String time = TimeFormatter.format(progress);
                            setCurrentTime(time);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Without a cache service the status line is left as it is.
     */
    private void updateStatusFor(String file) {
        if(cacheService != null) {
            CacheItem.CacheState state = cacheService.getStatus(file);
            setStatus(state);
        }
    }

    /**
     * Same handling as onPlaybackStateChanged, but the controls follow the service's playing flag
     * rather than a broadcast state. A service on another track only gets the play button shown.
     */
    private void syncWithService() {
        if (!isPlayingCurrentTrack()) {
            updateControls(false);
        } else {
            updateControls(audioService.isPlaying());
            PlaybackState state = audioService.getState();
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                CacheItem.CacheState status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
                setStatus(status);
            } else if (state == PlaybackState.Paused) {
                stopBlink();
                CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                setStatus(status);
            } else if (state == PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                CacheItem.CacheState status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
                setStatus(status);
            } else if (state == PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (cacheService == null || !cacheService.isStored(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Playing refreshes the seek bar and blinks, paused stops blinking, stopped resets to zero and
     * blinks, and preparing blinks with a buffering message; controls show pause only for Playing.
     */
    private void onPlaybackStateChanged(PlaybackState state) {
        updateControls(state == PlaybackState.Playing);
        if (state == PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            CacheItem.CacheState status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
            setStatus(status);
        } else if (state == PlaybackState.Paused) {
            stopBlink();
            CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
            setStatus(status);
        } else if (state == PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            CacheItem.CacheState status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
            setStatus(status);
        } else if (state == PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // Buffering is shown only for a remote item with no stored copy.
                if (item != null && item.isRemote() && (cacheService == null || !cacheService.isStored(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Prefers the cache's state for the file and falls back to defaultState only for NONE, so a
     * downloaded file reports DOWNLOADED even while playing.
     */
    private CacheItem.CacheState resolveCacheStatus(String file, CacheItem.CacheState defaultState) {
        CacheItem.CacheState fileStatus = cacheService != null ? cacheService.getStatus(file) : CacheItem.CacheState.NONE;
        CacheItem.CacheState status = fileStatus != CacheItem.CacheState.NONE ? fileStatus : defaultState;
        return status;
    }

    /**
     * Returns NONE when no cache service is bound.
     */
    private CacheItem.CacheState getCacheStatus(String file) {
        if (cacheService != null) {
            return cacheService.getStatus(file);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Zero or negative stored progress shows the start of the track.
     */
    private void restoreSeekProgress(String file) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(file);
            if (getSeekBar() != null) {
                seekBar.setProgress(progress > 0 ? progress : 0);
                String time = progress > 0 ? TimeFormatter.format(progress) : "0:00";
                setCurrentTime(time);
            }
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; the episode URI
     * is the key for every cache call.
     */
    private String getCurrentFile() {
        String file = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                file = item.uri;
            }
        }
        return file;
    }

    private boolean isQueuedOrDownloading(String file) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getStatus(file);
        if (state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING) {
            return true;
        }
        return false;
    }

    /**
     * Writes free text, unlike setStatus which maps a cache state to its label.
     */
    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Visibility changes, and the menu is rebuilt, only when the wanted state differs from the
     * current one.
     */
    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean isVisible = gotoCurrentItem.isVisible();
            // Wanted while the service holds this playlist and the playlist's current index
            // differs from the shown episode.
            boolean isPlaying = audioService != null && trackIndex != -1 && isPlaylistPlaying() &&
                    !isCurrentTrack();
            if (isVisible != isPlaying) {
                gotoCurrentItem.setVisible(isPlaying);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares with the playlist's current index, which follows the service when the instance is
     * shared.
     */
    private boolean isCurrentTrack() {
        boolean currentTrack = false;
        if (playlist != null) {
            currentTrack = playlist.getCurrentIndex() == trackIndex;
        }
        return currentTrack;
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Returns 0 when the seek bar is not in the layout.
     */
    private int getSeekPosition() {
        int seekPos = 0;
        if (getSeekBar() != null) {
            seekPos = seekBar.getProgress();
        }
        return seekPos;
    }

    /**
     * Applies the onPrepareOptionsMenu rules but touches only items whose visibility differs, and
     * rebuilds the menu once if any changed.
     */
    private void updateDownloadMenu() {
        boolean changed = false;
        if(cacheService == null || playlist == null) {
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        } else {
            String file = getCurrentFile();
            AudioItem track = playlist.getItem(trackIndex);
            boolean newItemVisible = track != null && track.isRemote() &&
                    !cacheService.isStored(file);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean wantVisible = newItemVisible && canDownload(file);
                if (visible != wantVisible) {
                    downloadItem.setVisible(wantVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel here needs DOWNLOADING, so a queued file does not show it until its
                // download begins.
                boolean wantVisible = newItemVisible && isDownloading(file);
                if (visible != wantVisible) {
                    cancelDownloadItem.setVisible(wantVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean wantVisible = cacheService.isStored(file);
                if (visible != wantVisible) {
                    deleteItem.setVisible(wantVisible);
                    changed = true;
                }
            }
        }
        if(changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * An id already in the menu is skipped so no entry appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

    /**
     * Pauses only when the service sits on this episode; the cache status becomes PAUSED before
     * the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if(audioService != null && playlist != null) {
            boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == trackIndex;
            if (playingCurrentList) {
                if(cacheService != null) {
                    cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }
                Intent stopIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(stopIntent);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the banner into the same container onCreate used.
        AdLoader.loadBanner(this, mLinearLayout);
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays with the preferred mode and logs a play event.
            playTrack(playerType);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play",
                    "Podcast_1619377221_29becebc7a");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Pause requests go through pausePlayback, which ignores them unless the service is on
            // this episode.
            pausePlayback();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch except LOADED acts only on the URI of the shown episode.
            String action  = intent.getAction();
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                if (file != null) {
                    // Loading either cache file can change stored states, so the download items
                    // are re-evaluated.
                    if (file.equals("audio_cache.dat") || file.equals(CACHE_FILE_NAME)) {
                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        // DOWNLOADED and ALREADY_IN_CACHE both hide the bar, refresh the menu and
                        // show DOWNLOADED.
                        hideDownloadProgress();
                        updateDownloadMenu();
                        setStatus(CacheItem.CacheState.DOWNLOADED);
                        if (uri != null) {
                            if (cacheService != null && playlist != null) {
                                // Unless the audio service is on this track there is no position to
                                // store, so only the DOWNLOADED status is written and the saved
                                // progress is kept.
                                int progress = -1;
                                if(isPlayingCurrentTrack()) {
                                    progress = audioService.getPosition();
                                }
                                if(progress != -1) {
                                    cacheService.setProgressWithStatus(uri, progress, CacheItem.CacheState.DOWNLOADED);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        // The deleted message stays for 4500 ms; then the status returns to the
                        // service's playing or paused state, or otherwise the file's cache state,
                        // and the menu is refreshed.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatus(CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            setStatus(cacheService.getStatus(getCurrentFile()));
                                        }
                                    } else if (cacheService != null) {
                                        setStatus(cacheService.getStatus(getCurrentFile()));
                                    }
                                    updateDownloadMenu();
                                }
                            }, 4500);
                        }
                        Toast toast = Toast.makeText(Podcast_1619377221_29becebc7a_Episode.this, context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        setStatus(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        // A non-empty message is shown through the error_message format; without
                        // one the ERROR label is used.
                        String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatus(CacheItem.CacheState.ERROR);
                        }
                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        String currentStatus = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
                        if (currentStatus != null) {
                            // STATUS must name a CacheState constant; Enum.valueOf throws for any
                            // other string.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(currentStatus);
                            setStatus(state);
                            updateDownloadMenu();
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
                // A broadcast from another player type, without an item, or for an episode other
                // than the shown one resets this screen to idle with the play button and a
                // blinking time.
                if (playerType != 2 || playlist == null || item == null ||
                        playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updateControls(false);
                    startBlink();
                } else {
                    // STATE must name a PlaybackState constant; Enum.valueOf throws for any other
                    // string or null.
                    onPlaybackStateChanged(PlaybackState.valueOf(state));
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGotoItem();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                // Applies whenever the broadcast file equals the shown episode's URI, whichever
                // playlist the service holds; the position is stored as saved progress as well.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, position);
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update on this screen
            } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track when the service holds this
                // playlist; a repeat of the shown index is ignored.
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is connected.
                if (audioService != null) {
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Progress, cancel and error broadcasts are applied only for the shown episode's URI.
            if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        long progress = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
                        // With a known total the message shows progress of total and the bar is
                        // visible until the units meet: 300 of 1000 shows it, 1000 of 1000 hides
                        // it. Without a total only the bytes so far are shown.
                        if (total > 0) {
                            String message = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(message);

                            int progressKb = TimeFormatter.toProgressUnits(progress);
                            int totalKb = TimeFormatter.toProgressUnits(total);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKb);
                                downloadProgress.setProgress(progressKb);
                                downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                            }

                        } else {
                            String message = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(message);
                        }

                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        // Cancel and error both hide the bar and refresh the download items.
                        setStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Lazily finds the download progress bar, then hides it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
}
