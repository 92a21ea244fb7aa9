/*
 * Shows one episode of a podcast playlist and controls its playback and download through two bound
 * services, an audio player and an audio cache. onStart binds both services and registers three
 * local broadcast receivers; onStop requests a cache save, then unbinds and unregisters them. The
 * playlist and trackIndex fields name the shown episode, and showTrack fills the screen for it.
 * isCurrentPlaying and several inline checks compare the service's playlist and track index with
 * these fields. Actions go to a bound service directly, or as started service intents when it is
 * not bound, and service broadcasts then update the buttons, seek bar, status text and menus.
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
 * Podcast episode player screen.
 */
public class Podcast36005_Episode extends MivorioActivity {

    /**
     * Static, so it is shared by every instance of this screen. While it is false, the context
     * menu offers no Download or Download-and-play entry, and onPrepareOptionsMenu hides the
     * download, cancel and delete items.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static checker shared by all instances; isParentReachable asks it with this activity and a
     * fixed key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 marks the section index as not yet looked up. onCreate resolves it once from a fixed
     * class name, and showTrack turns it back into a section name for the analytics event.
     */
    int sectionId = -1;
    /**
     * Index in playlist of the episode on screen, or -1 before any is shown. It is saved under
     * "Track" and read back in onCreate. getCurrentSource, both menus and all three receivers find
     * the shown item through it, so it must change together with the screen contents.
     */
    private int trackIndex = -1;
    /**
     * Last toolbar swatch color other than -1 from onToolbarSwatchReady; it becomes the background
     * of the controls and header.
     */
    private int toolbarColor;
    /**
     * When false, onCreateOptionsMenu removes the Share item instead of pinning it to the action
     * bar.
     */
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and the context Play entry; onStart reloads it from
     * PodcastPreferences. In playWithMode it matters only for remote episodes the cache has not
     * stored: STREAM streams them, and any other mode downloads them.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * audioConnected is true from onServiceConnected until onServiceDisconnected or onStop.
     * audioBinding is true from a bind request until onStop. onStart binds only when both are
     * false, so a bind that is still pending is not requested twice.
     */
    private boolean audioConnected;
    private boolean audioBinding;
    /**
     * The same pair for the cache service: cacheBinding marks a requested bind and cacheBound a
     * delivered connection, and onStop clears both after unbinding.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    /**
     * Flipped on every run of blinker; the run shows the current time when it is true and hides it
     * otherwise.
     */
    private boolean blinkOn;

    /**
     * Set by the two service connections and set back to null on disconnection and in onStop, so
     * callers check them before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * May be replaced by the service's own instance when the service holds an equal playlist, so
     * both then read the same current index and state.
     */
    private Playlist playlist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * only when it is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Views are looked up lazily by the helpers below whenever a field is still null. onStop
     * clears statusText and seekBar, so these two are looked up again after the next start.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private View buttonsView;

    /**
     * Created with the looper of the thread that constructs the activity; it posts the delayed
     * status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Captured in onCreateOptionsMenu and null until the options menu is first created, which is
     * why every menu updater checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * applyColorTheme overwrites it with a swatch or theme contrast color. It keeps this value
     * only when applyColorTheme gets -1 and the theme has no toolbar_theme attribute.
     */
    private int iconColor = 0xdfffffff;  // White with some translucency

    /**
     * One instance of each listener exists, so showPlayingControls can hand the matching one to
     * the buttons area whenever the playing state changes.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Each tick alternates the visibility of the current time, so a paused track shows a flashing
     * position. Ticks before the time view has been looked up do nothing, and stopBlink makes the
     * view visible again after stopping.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * On connection, works out which playlist the screen and the service share. A screen with its
     * own playlist adopts the service's equal one or hands its own to an idle service. A screen
     * without one takes the service's playlist if this kind of screen installed it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        /**
         * When the connection is established
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // Save off the audio service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // get() on the binder's reference can return null. The screen then stays unconnected,
            // with audioConnected false and audioService null.
            if (audioService == null) {
                // Service is no longer available
                return;
            }
            audioConnected = true;

            // Update the seek bar and current position
            refreshSeekBar();

            // Use the same playlist as the audio player if it is playing, otherwise restore
            // the playlist from the audio player (if there is one) or reset the audio player
            // to the same playlist used by this activity.
            if (playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service playlist with no items counts as no playlist, so the screen's own
                // playlist is installed instead.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // Adopting the service's instance instead of keeping an equal copy means later
                    // reads of the current index and state see the values the service updates.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                    } else {
                        // A different playlist that is preparing, playing or paused is left in
                        // place, so its playback is not interrupted. In any other state, this
                        // screen's playlist replaces it.
                        if (audioPlaylist.state == AudioService.PlaybackState.Preparing ||
                                audioPlaylist.state == AudioService.PlaybackState.Playing ||
                                audioPlaylist.state == AudioService.PlaybackState.Paused) {
                            // Do not change playlist
                        } else {
                            // Set playlist
                            audioService.setPlaylist(playlist);
                            // Player type 2 is the value this screen sends in its play intents. It
                            // is also the value it requires in STATE_CHANGED broadcasts and before
                            // adopting the service's playlist below.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // Service has no playlist, use our new one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The Goto current item depends on audioService, which was null when the menu was
                // last prepared, so the menu is rebuilt now.
                supportInvalidateOptionsMenu();

                // If audio service is paused in current track, blink the current time
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    // Example: shown track 3, playlist current index 3, and the service paused on
                    // the same item. The current time starts blinking as it does after a pause on
                    // this screen.
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isSameAs(audioService.getCurrentItem()))
                            startBlink();
                    }
                }

                // Returning here keeps the adoption branch below for screens that started without
                // a playlist.
                return;
            }

            // Use the playlist from the audio player if it belongs to this activity
            Playlist audioPlaylist = audioService.getPlaylist();
            // With no playlist of its own, the screen takes the service's playlist only under
            // three conditions. The playlist must be non-empty, the service must report player
            // type 2, and the playlist must record either this exact class name or a fragment this
            // name contains. The service's current track is then shown.
            if (audioPlaylist != null && audioPlaylist.size() > 0) {
                if (audioService.getPlayerType() == 2) {
                    String activityName = Podcast36005_Episode.this.getClass().getName();
                    if (activityName.equals(audioPlaylist.activityClassName) ||
                            activityName.contains(audioPlaylist.classNameFragment)) {
                        playlist = audioPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        /**
         * When the connection is dropped.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioConnected = false;
            audioService = null;
        }
    };

    /**
     * On connection, selects and loads the two cache files, then shows the cached status of the
     * shown episode. Unless the service is on that track, it also restores the episode's saved
     * position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * When the connection is established
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // Save off the cache service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Set even when get() returns null, so onStop still unbinds this connection.
            cacheBound = true;

            // Initialise cached file library
            if (cacheService != null) {
                // The same two file names are reloaded in onStart when the service is already
                // bound. They are also the only names the LOADED broadcast handler reacts to.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadCache("Podcast36005_cache.dat");

                // Show cache status of selected audio item
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);

                        // Check if either we are playing this one, or a different one
                        boolean isPlaying = false;
                        if (audioService != null) {
                            // While the service plays this track, the seek bar shows the live
                            // position from refreshSeekBar, so the cached progress is restored
                            // only otherwise.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
                                isPlaying = true;
                        }
                        if (!isPlaying) {
                            // Audio was not playing, so refresh seek bar from cache progress
                            restoreProgress(item.uri);
                        }
                    }
                    // Menu visibility depends on the cache status, which was unknown before the
                    // service connected.
                    updateMenuItems();
                }
            }
        }

        /**
         * When the connection is dropped.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Sets up the controls, the section id and, when the activity is recreated, the saved track
     * index. The playlist itself is loaded and shown in onStart, which runs next.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36005_activity_title);

        // Add the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout replaces the stub before the play, pause and buttons views are
        // looked up below.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout instead of
            // taking a new one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Nothing was inflated, hide the stub
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            // A tap runs the shared play listener; registering for a context menu makes a long
            // press open the menu built in onCreateContextMenu.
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
            // The whole buttons area also opens the context menu on a long press.
            // showPlayingControls later gives it a click listener as well.
            registerForContextMenu(buttonsView);
        }

        // Look up the section id of this activity
        if (sectionId == -1)
            sectionId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast36005");

        // Restore the shown track when the activity is recreated
        if (savedInstanceState != null) {

            // Restore the track index
            trackIndex = savedInstanceState.getInt("Track");

            // Show the selected track
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Get the track index from the Intent extras, if present, and
        // use the playlist that is currently loaded into the PlaylistManager
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track_index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36005_PlaylistManager.getLoadedPlaylist();
                showTrack(track_index);
            }
        }

        // Initialise Ads
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Make media volume react to the volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyColorTheme for the theme's default colors until onToolbarSwatchReady
        // delivers a real swatch.
        applyColorTheme(-1);  // Reset to default
    }

    /**
     * Loads and shows the episode, binds both services, and registers the receivers. Binding is
     * asynchronous, so much of the screen is updated again from the connection callbacks.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Use the configured playlist, or get it from the Playlist Manager
        if (playlist == null) {
            // A playlist already held, such as one adopted from the service, is kept; the
            // manager's loaded playlist is used only when there is none.
            playlist = Podcast36005_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {

            // Use the saved track index, or get it from the Intent extras
            if (trackIndex != -1) {
                // A track index restored from saved state takes precedence over the TRACK_INDEX
                // extra of the launching intent.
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

        // Reload play mode preference in case it has changed
        playMode = PodcastPreferences.getPlayMode(this);

        // Connect to AudioService background service
        if (!audioConnected && !audioBinding) {
            // The bind carries the START action and player type 2. BIND_AUTO_CREATE creates the
            // service if needed, but without startService it is not kept running once unbound.
            audioBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it until it is stopped.
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // This runs when a bind is still pending or the service is bound. Only a bound service
            // with a live reference gets its cache files reselected and reloaded.
            if (cacheBound && cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadCache("Podcast36005_cache.dat");
            }
        }

        // Create/connect to audio player receiver
        if (audioReceiver == null) {
            // Registered through LocalBroadcastManager, so these receivers see only broadcasts
            // sent inside this app's process.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Create/connect to file downloader service receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Create/connect to audio cache service receiver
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

        // audioService is usually still null here, so this mostly re-finds the seek bar;
        // onServiceConnected refreshes it again once the service is known.
        refreshSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stops blinking, saves the cache index, unbinds, and unregisters, undoing onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (blinker != null)
            blinker.stop();

        // Save AudioCache index in background
        AudioCacheService.requestSaveCache(Podcast36005_Episode.this, cacheService);

        // Unbind from AudioService background service
        if (audioConnected) {
            // The cache save was requested above while cacheService was still set. Unbinding then
            // resets both flags, so the next onStart binds afresh.
            unbindService(audioConnection);
            audioConnected = false;
            audioBinding = false;
            audioService = null;
        }

        // Unbind from AudioCacheService background service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        // Disconnect from Audio Service
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Disconnect from FileDownloaderService receiver
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Disconnect from AudioCacheService receiver
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing these makes showCacheStatus, setStatusText, getSeekBar and refreshSeekBar look
        // the views up again after the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36005_activity_title);  // Refer to string defined for activity
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps the screen to the playlist's current index, which the service advances
                    // while playing. -1 or a missing playlist produces a toast instead.
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    // Rewinds only when the service holds this playlist.
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        // The saved progress is reset for the playlist's current item, which is
                        // the track the service plays and not necessarily the shown one.
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null)
                                cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // Refresh seekbar
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        // The seek bar and time move back only when the shown track is the one
                        // playing.
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    // Stopping goes through a STOP intent to the service instead of a method call
                    // on the bound instance.
                    intent = new Intent(
                            "com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.download:
                // A bound cache is called directly. Otherwise the same request is sent as a
                // DOWNLOAD intent that also starts the service, with AUTOPLAY false.
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentSource(), false);
                } else {
                    // Ask the cache service to download the file
                    intent = new Intent(
                            "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentSource());
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentSource());
                return true;

            case R.id.delete:
                if (cacheService != null)
                    cacheService.deleteFile(getCurrentSource());
                else {
                    // Delete file
                    intent = new Intent(
                            "com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentSource());
                    startService(intent);
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.share:
                // Without a playlist, the activity title is shared. With a playlist, the text is
                // the episode title with optional details in parentheses, followed by the episode
                // URI. With a playlist but no item at trackIndex, an empty text is shared.
                String shareText = "";
                String currentItemTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        String itemTitle = item2.title;
                        String artist = item2.artist;
                        String album = item2.album;
                        String date = item2.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        // Example: title "T", artist "A", album "B" and a parsable date give "T
                        // (A, B, date)", where the date is abbreviated by DateUtils. Only an album
                        // and a date give "T (B, date)". An unparsable date is simply left out.
                        if (hasArtist || hasAlbum || hasDate) {
                            itemTitle = itemTitle + " (";
                            if (hasArtist) {
                                itemTitle = itemTitle + artist;
                                if (hasAlbum)
                                    itemTitle = itemTitle + ", " + album;
                                if (hasDate) {
                                    Date itemDate = DateParser.parse(date);
                                    if (itemDate != null)
                                        itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else {
                                if (hasAlbum) {
                                    itemTitle = itemTitle + album;
                                    if (hasDate) {
                                        Date itemDate = DateParser.parse(date);
                                        if (itemDate != null)
                                            itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            // Date alone, without artist or album
                            if (hasDate && !hasArtist && !hasAlbum) {
                                // A date alone is appended without a comma: "T (date)". If it
                                // cannot be parsed, the result is "T ()".
                                Date itemDate = DateParser.parse(date);
                                if (itemDate != null)
                                    itemTitle = itemTitle + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            itemTitle = itemTitle + ")";
                        }
                        shareText = itemTitle + " ";
                        shareText = shareText + item2.uri;
                    }
                    // The URI follows the title after one space, and the listening_to string then
                    // wraps the whole text for the share intent.
                    currentItemTitle = shareText;
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, currentItemTitle));
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Apart from the header, nothing is added unless both the cache service and a playlist
        // exist. Ids 11 to 19 are handled in onContextItemSelected.
        if (cacheService != null && playlist != null) {

            // Find selected track
            AudioItem item = playlist.getItem(trackIndex);

            // A remote episode that the cache has not stored gets download, cancel, stream, pause
            // and stop choices. Other episodes get Play, Pause and Stop according to the service
            // state.
            if (item != null && item.isRemote() && !cacheService.isStored(getCurrentSource())) {

                // File is downloadable and not yet downloaded
                if (downloadEnabled && canStartDownload(getCurrentSource())) {
                    // Download-and-play and Download appear only when downloads are enabled and
                    // the cache state still allows a start. Cancel appears only while the download
                    // is queued or running.
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentSource()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                // Check if file is already being streamed, downloaded or played
                boolean isStreamable = false;
                if (cacheService != null) {
                    CacheItem.CacheState state = cacheService.getStatus(getCurrentSource());
                    // Stream is offered only when the cache reports none of streaming,
                    // downloading, downloaded, playing or paused for the source.
                    isStreamable = state != CacheItem.CacheState.STREAMING &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING &&
                            state != CacheItem.CacheState.PAUSED;
                }
                if (isStreamable) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // isCurrentPlaying is true only with a bound service, so the isPlaying and
                // isPaused calls that follow have a service to query.
                if (isCurrentPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);

            } else if (audioService == null) {

                // Playback hasn't started yet
                if (!isCurrentPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);

            } else {

                // Playback has started
                if (!isCurrentPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                if (isCurrentPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
            // Whichever branch ran, Rewind appears once the seek bar has moved past 0, and Delete
            // appears once the cache holds the file.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            if (cacheService.isStored(getCurrentSource()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Ids 14 and 15, and 11 when the episode exists, leave the switch with break and reach the
     * play analytics event at the end. All other ids return early without it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Playlist p;
        Intent intent;

        switch (item.getItemId()) {

            case 11: // Download and play
                p = playlist;
                if (p != null) {
                    AudioItem ai = p.getItem(trackIndex);
                    if (ai != null) {
                        // PendingIntent matching ignores extras but includes the request code,
                        // which comes from RequestCodes.next() here. The intent from
                        // createPlayPendingIntent is handed to the cache together with the
                        // download.
                        int requestCode = RequestCodes.next();
                        String title = ai.title;
                        PendingIntent pendingIntent = Podcast36005.createPlayPendingIntent(
                                this, p, trackIndex, title, requestCode);
                        // A bound cache is called directly. Otherwise a DOWNLOAD intent carries
                        // the URI, AUTOPLAY true and the pending intent.
                        if (cacheService != null) {
                            cacheService.downloadFile(getCurrentSource(), false, true, pendingIntent);
                        } else {
                            // Ask the cache service to download and then play the file
                            intent = new Intent(
                                    "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentSource());
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;

            case 12: // Download without playing
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentSource(), false);
                } else {
                    // Ask the cache service to download the file
                    intent = new Intent(
                            "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentSource());
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13: // Cancel download
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentSource());
                return true;

            case 14: // Stream
                // Streams whatever the preferred play mode is, because playWithMode is given
                // STREAM explicitly.
                playWithMode(PlayerType.STREAM);
                break;

            case 15: // Play
                // Uses the preferred mode, so an unstored remote episode may be downloaded instead
                // of streamed.
                playWithMode(playMode);
                break;

            case 16: // Pause
                // Pauses only when the service is on the shown track of this playlist.
                if (isCurrentPlaying())
                    pausePlayback();
                return true;

            case 17: // Stop
                if (isPlaylistActive()) {
                    intent = new Intent(
                            "com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // Rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null)
                                cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // Refresh seekbar
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19: // Delete downloaded file
                if (cacheService != null)
                    cacheService.deleteFile(getCurrentSource());
                else {
                    // Delete file
                    intent = new Intent(
                            "com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentSource());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Track playback requests
        getActivityTitleForAnalytics();
        // Logged for Stream, Play and Download-and-play alike.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast36005");
        return true;
    }

    /**
     * Add a menu to the Context Menu if not already present
     */
    private static void addMenuItem(ContextMenu menu, int item, int resource) {
        // Ids already present are skipped, so an entry never appears twice in one menu.
        MenuItem menuItem = menu.findItem(item);
        if (menuItem == null)
            menu.add(Menu.NONE, item, Menu.NONE, resource);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Get the menu items
        MenuInflater mi = getMenuInflater();
        // Captures the four items so updateMenuItems and onPrepareOptionsMenu can show or hide
        // them later without a menu reference.
        mi.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Set share in action bar if enabled, otherwise remove it
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {

                    // Put the Share action in the Action Bar
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (gotoTrackItem != null) {
            // Example: shown track 2, same playlist in the service, and current index 5 make Goto
            // visible. A current index of 2 or -1 hides it.
            if (playlist != null && audioService != null) {

                // Goto current is enabled if audio service playing the current playlist
                // at a different position
                boolean enableGoto = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(enableGoto && currentTrack != -1 && currentTrack != trackIndex);

            } else {

                // Goto current is disabled without a playlist or audio service
                gotoTrackItem.setVisible(false);
            }
        }

        // Set cache menu items depending on status of currently displayed track
        if (downloadEnabled && cacheService != null && playlist != null) {
            // source is the shown episode's URI, or an empty string when trackIndex has no item.
            String source = getCurrentSource();

            // Find selected track
            AudioItem item = playlist.getItem(trackIndex);

            // Track is downloadable if it is not a local file and has not been downloaded
            boolean isDownloadable = item != null && item.isRemote() && !cacheService.isStored(source);

            // Download menu is enabled for file, depending on cache status
            if (downloadItem != null) {
                // Download needs a remote, unstored item whose cache state still allows a start.
                // Cancel needs one that is queued or downloading. Delete needs a remote item the
                // cache already stores.
                downloadItem.setVisible(isDownloadable && canStartDownload(source));
            }

            // Cancel download menu is enabled if file is being downloaded
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(source));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isStored(getCurrentSource()));
            }
        } else {

            // Hide cache menu items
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back into trackIndex in onCreate; -1 is saved when no episode was shown.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Initialise Ads
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Handles an intent delivered to this running instance. setIntent makes later getIntent
        // calls return it. A playlist from the manager replaces the current one, and a TRACK_INDEX
        // extra other than -1 shows that track.
        if (intent != null) {

            // Set the intent to the new intent
            setIntent(intent);

            // Use the playlist from the loaded playlist manager
            Playlist p = Podcast36005_PlaylistManager.getLoadedPlaylist();
            if (p != null)
                playlist = p;

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                showTrack(index);
        }
    }

    /**
     * Re-finds the seek bar on each call and goes no further until the audio service is bound. If
     * the service is prepared and on the shown track, the bar shows its live position. Otherwise
     * it shows the progress saved in the cache.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {

                // Checked if the playlist is running and the selected track is being played
                boolean isThisPlaying = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (audioService.trackIndex == trackIndex)
                        isThisPlaying = true;
                }

                // Update duration and current position in the seek bar
                if (audioService.isPrepared() && isThisPlaying) {

                    // Max and progress both come from the service, so the bar counts in the units
                    // of getDuration and getPosition.
                    seekBar.setMax(audioService.getDuration());

                    int seekPosition = audioService.getPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    setTotalTime(total > 0 ? TimeFormatter.format(total) : "0:00");

                    // Starts the one-second position updates. progressUpdater keeps reposting
                    // itself only while the service plays.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);

                } else {

                    AudioItem item = null;
                    if (playlist != null)
                        item = playlist.getItem(trackIndex);

                    // Restore the position from our cache
                    if (cacheService != null && item != null) {

                        // A saved progress of 0 or less shows the start of the track.
                        int progress = cacheService.getProgress(item.uri);
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        // Without the cache service or a shown item, only the bar is reset and the
                        // time text keeps its value.
                        seekBar.setProgress(0);
                    }
                }

                // Replaces any earlier listener, and only user drags act. A drag seeks only when
                // the service is on the shown track, but it always updates the time and saved
                // progress, so a later play starts there through getSeekPosition.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Move to newly selected position
                        if (fromUser && audioService != null) {

                            // Checked if the playlist is running and the selected track is being played
                            boolean isThisPlaying = false;
                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (audioService.trackIndex == trackIndex)
                                    isThisPlaying = true;
                            }

                            // Only seek if the selected track is being played
                            if (isThisPlaying)
                                audioService.seekTo(progress);

                            // Update display of current position
                            setCurrentTime(TimeFormatter.format(progress));

                            // Save progress in cached file library
                            if (cacheService != null)
                                cacheService.setProgress(getCurrentSource(), progress);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });

                // Show the Pause button if we're currently playing this track,
                // otherwise show Play
                showPlayingControls(audioService.isPlaying() && isThisPlaying);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {

        // Runs one second after each post. Each run copies the service position to the bar when
        // the service is on the shown track, and reposts only while playing. A pause, a stop, or a
        // null seekBar as after onStop ends the chain until refreshSeekBar posts it again.
        @Override
        public final void run() {

            // Only execute if track is playing or paused
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {

                // Checked if the playlist is running and the selected track is being played
                boolean isThisPlaying = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (audioService.trackIndex == trackIndex)
                        isThisPlaying = true;
                }

                // Check if track is being played
                if (isThisPlaying) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Post update delayed by 1 second, providing track is still playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1 * 1000);
            }
        }
    };

    /**
     * Update info when current track changes
     */
    private void showTrack(int selectedIndex) {
        // An index with no item leaves trackIndex and the screen unchanged. Otherwise trackIndex
        // is set first, since getCurrentSource, the menu updaters and syncWithService read it.
        // Then come the texts, cache status, seek bar and saved position, and finally the buttons
        // are synced with the service.
        if (playlist != null) {
            AudioItem item = playlist.getItem(selectedIndex);
            if (item != null) {

                // Update screen with current item
                this.trackIndex = selectedIndex;

                String title = item.title;

                String description = item.description;

                // Get date
                String date = "";
                if (item.date != null && item.date.length() > 0) {
                    Date parsedDate = DateParser.parse(item.date);
                    Date now = new Date();

                    // A parsable date becomes an abbreviated phrase relative to now at minute
                    // resolution, for example a date two days back gives a "2 days ago" style
                    // text. An unparsable date is shown as written.
                    if (parsedDate != null)
                        date = DateUtils.getRelativeTimeSpanString(
                                parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        date = item.date;
                }

                TextView title_text = (TextView) findViewById(R.id.title_text);
                if (title_text != null) {
                    title_text.setText(title);
                }
                TextView track_text = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Example: trackIndex 0 in a 12-item playlist formats x_of_y with 1 and 12.
                    String pageCount = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (track_text != null) {
                        track_text.setText(pageCount);
                        track_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (track_text != null)
                        track_text.setVisibility(View.GONE);
                }
                TextView date_text = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (date_text != null) {
                        date_text.setText(date);
                        date_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (date_text != null)
                        date_text.setVisibility(View.GONE);
                }
                TextView description_text = (TextView) findViewById(R.id.description_text);
                // A null description shows the no_description string, while an empty one is shown
                // as it is.
                if (description_text != null)
                    description_text.setText(description == null ? getString(R.string.no_description) : description);

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artistLabel = "";
                if (artistLabel.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artistLabel);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Show cache status of selected audio item
                refreshCacheStatus(item.uri);

                // Hide download progress bar if the download is not running
                if (cacheStateOf(item.uri) != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();

                // Set up seek bar for current track
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));

                    if (getSeekBar() != null) {
                        // Example: item.duration 90 shows TimeFormatter.formatSeconds(90) as the
                        // total and sets the bar maximum to 90000. A duration of 0 or less leaves
                        // both unchanged.
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Restore position to seek bar/display
                restoreProgress(item.uri);

                // These run after restoreProgress, so syncWithService, which calls refreshSeekBar
                // when the service plays this track, replaces the cached position with the live
                // one.
                updateGotoMenuItem();
                updateMenuItems();

                // Resync the music buttons with the audio player
                syncWithService();

                // Track
                getActivityTitleForAnalytics();
                // The section name is resolved from sectionId on every shown track, for the
                // analytics category.
                String sectionName = AppUtils.getActivityName(this, sectionId);
                Analytics.logEvent("Podcast (" + sectionName + ")", "Show Track", title);
            }
        }
    }

    /**
     * Sync the player controls with the state of the AudioService.
     */
    private void syncWithService() {
        // Like AudioServiceReceiver, the service's state is taken only for the shown track
        if (isCurrentPlaying()) {

            // Ensure visibility of play/pause buttons are correct
            showPlayingControls(audioService.isPlaying());

            // Playing gives a live seek bar, a steady time, and the cache's status if it has one.
            // Paused gives a blinking time and PAUSED. Stopped resets the position and shows the
            // cache status or STOPPED. Preparing shows a buffering note for remote episodes the
            // cache has not stored.
            AudioService.PlaybackState state = audioService.getState();
            String source;
            CacheItem.CacheState cacheState;
            if (state == AudioService.PlaybackState.Playing) {
                refreshSeekBar();
                stopBlink();

                // Prefer the status stored in the cache over the default
                source = getCurrentSource();
                cacheState = cacheStateOrDefault(source, CacheItem.CacheState.PLAYING);
                showCacheStatus(cacheState);

            } else if (state == AudioService.PlaybackState.Paused) {
                // PAUSED is shown directly instead of asking the cache.
                startBlink();

                // Show paused status immediately instead of getting it from cache
                showCacheStatus(CacheItem.CacheState.PAUSED);

            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();

                // Prefer the status stored in the cache over the default
                cacheState = cacheStateOrDefault(getCurrentSource(), CacheItem.CacheState.STOPPED);
                showCacheStatus(cacheState);

            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            // Stored or local episodes play without buffering, so they get no
                            // buffering note.
                            if (cacheService == null || !cacheService.isStored(item.uri))
                                setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        } else {
            // When the service is elsewhere, the Play button shows and blinking stops; the seek
            // bar and status keep their values.
            showPlayingControls(false);
            stopBlink();
        }
    }

    /**
     * Start blinking the current time
     */
    private void startBlink() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stop blinking and leave the current time visible
     */
    private void stopBlink() {
        // Stops only once the time view has been looked up, and the time is left visible even if a
        // tick had just hidden it.
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar and time text back to the start; the progress saved in the cache is left
     * as it is.
     */
    private void resetProgress() {

        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    @Override
    public void onBackPressed() {

        // Close this activity
        finish();

        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int darkSwatchColor) {
        // -1 means no toolbar color was found. The backgrounds then keep their color, while the
        // dark swatch still goes to applyColorTheme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }
        applyColorTheme(darkSwatchColor);
    }

    /**
     * Setup overall color theme from current palette
     */
    private void applyColorTheme(int swatchColor) {

        // If swatch color isn't available, use default color
        if (swatchColor == -1) {
            // -1 means no swatch. The contrast color of the theme's toolbar_theme color is used
            // instead, and when that attribute resolves to 0 iconColor keeps its previous value.
            int swatchId = ThemeUtils.getAttributeResourceId(
                    this, R.attr.toolbar_theme);
            if (swatchId != 0) {
                swatchColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(
                        this, swatchId));
                iconColor = swatchColor;
            }
        } else {
            iconColor = swatchColor;
        }

        // Apply theme to controls

        ImageView play = (ImageView) findViewById(R.id.play);
        // SRC_IN paints iconColor wherever the icon is opaque, so only the icon's shape keeps its
        // outline.
        if (play != null)
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null)
            time_current.setTextColor(iconColor);
        TextView status_text = (TextView) findViewById(R.id.status_text);
        if (status_text != null)
            status_text.setTextColor(iconColor);
        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null)
            time_total.setTextColor(iconColor);

        TextView track_text = (TextView) findViewById(R.id.track_text);
        if (track_text != null)
            track_text.setTextColor(iconColor);
        TextView date_text = (TextView) findViewById(R.id.date_text);
        if (date_text != null)
            date_text.setTextColor(iconColor);
    }

    /**
     * Show the current playback time
     */
    private void setCurrentTime(String time) {
        // Looks the view up only on first use and ignores the call while the layout has no such
        // view.
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(time);
    }

    /**
     * Show the total track time
     */
    private void setTotalTime(String time) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(time);
    }

    /**
     * Show the PAUSE button while playing, otherwise the PLAY button.
     */
    private void showPlayingControls(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        // Tapping the buttons area pauses while playing and plays otherwise. Exactly one of the
        // Play and Pause buttons is visible, provided both views exist.
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(!isPlaying ? View.GONE : View.VISIBLE);
    }

    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    private void showCacheStatus(CacheItem.CacheState status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {

            // STOPPED and READY clear the status line; every other state shows its own label.
            if (status == CacheItem.CacheState.STOPPED ||
                    status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Show current cache status for a file from the cache
     */
    private void refreshCacheStatus(String uri) {
        // Does nothing without the cache service, so the previous status text remains.
        if (cacheService != null)
            showCacheStatus(cacheService.getStatus(uri));
    }

    /**
     * Update menu item in action bar
     */
    private void updateMenuItems() {
        // Changes only items whose visibility differs from the computed one, and invalidates the
        // menu only then. This keeps the repeated calls from download broadcasts from rebuilding
        // the menu each time.
        boolean optionsChanged = false;

        if (cacheService != null && playlist != null) {

            String source = getCurrentSource();

            // Track is downloadable if it is not a local file and has not been downloaded
            AudioItem ai = playlist.getItem(trackIndex);
            // Downloadable means remote and not yet stored. Download also needs a state that
            // allows a start, and Cancel needs a running download.
            boolean isDownloadable = ai != null && ai.isRemote() && !cacheService.isStored(source);
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    if (!(isDownloadable && canStartDownload(source))) {
                        downloadItem.setVisible(false);
                        optionsChanged = true;
                    }
                } else {
                    if (isDownloadable && canStartDownload(source)) {
                        downloadItem.setVisible(true);
                        optionsChanged = true;
                    }
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    if (!(isDownloadable && isDownloading(source))) {
                        cancelDownloadItem.setVisible(false);
                        optionsChanged = true;
                    }
                } else {
                    if (isDownloadable && isDownloading(source)) {
                        cancelDownloadItem.setVisible(true);
                        optionsChanged = true;
                    }
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    if (!(ai != null && ai.isRemote() && cacheService.isStored(getCurrentSource()))) {
                        deleteItem.setVisible(false);
                        optionsChanged = true;
                    }
                } else {
                    if (ai != null && ai.isRemote() && cacheService.isStored(getCurrentSource())) {
                        deleteItem.setVisible(true);
                        optionsChanged = true;
                    }
                }
            }
        } else {

            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                optionsChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                optionsChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                optionsChanged = true;
            }
        }

        if (optionsChanged)
            supportInvalidateOptionsMenu();
    }

    /**
     * Show/hide Goto Current menu option
     */
    private void updateGotoMenuItem() {
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();
            // Visible when the service is bound, a track is shown, the service holds this
            // playlist, and the playlist's current index differs from the shown one. The menu is
            // invalidated only on a change.
            boolean isEnable = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (isVisible != isEnable) {
                gotoTrackItem.setVisible(isEnable);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Either start or resume a track (stream or play local)
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            // Plays with the preferred mode and logs the same analytics event as the context Play
            // entry.
            playWithMode(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast36005");
        }
    }

    /**
     * Go to Pause state
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            // Has an effect only while the service is on the shown track.
            pausePlayback();
        }
    }

    /**
     * Start/continue playback using the given mode.
     */
    private void playWithMode(PlayerType mode) {
        // Does nothing when there is no playlist or trackIndex is not valid for it.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Make sure the Audio service is playing the selected playlist
                audioService.setPlaylist(playlist);
                // When bound, the service gets this playlist and player type 2 first, so the
                // TRACK_INDEX extra sent below indexes this playlist.
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem ai = playlist.getItem(trackIndex);
            if (ai != null) {
                // Local and downloaded items and live streams are played directly. Other items go
                // through the cache, which decides between a local copy, streaming and downloading.
                if (ai.isLocalFile() || ai.isDownloaded() || ai.isLiveStream()) {
                    // Play track
                    Intent intent = new Intent(
                            "com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(),
                            AudioService.class);
                    // Local files, downloaded items and live streams are sent straight to the
                    // service with the track index and a start position.
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                    // The start position is the seek bar's progress, which came from the cache,
                    // the service or a drag. It is also saved as this episode's progress.
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
                    if (cacheService != null)
                        cacheService.setProgress(ai.uri, seekTo);
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);

                } else if (!ai.isLiveStream() && ai.isRemote()) {
                    if (cacheService != null) {
                        // A remote episode already in the cache is played through the service like
                        // a local file.
                        if (cacheService.isStored(ai.uri)) {

                            // Play from local file
                            Intent intent = new Intent(
                                    "com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(),
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(ai.uri, seekTo);
                            // Shows STREAMING instead of PLAYING when the service is already
                            // streaming this very item.
                            boolean isStreaming = audioService != null &&
                                    isCurrentItem(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming();
                            showCacheStatus(isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAudioService(intent);

                        } else if (mode == PlayerType.STREAM) {

                            // Stream track
                            Intent intent = new Intent(
                                    "com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(),
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(ai.uri, seekTo);
                            // Shows PLAYING instead of STREAMING when the service is already
                            // playing this very item from local storage.
                            boolean isPlaying = audioService != null &&
                                    isCurrentItem(audioService.getCurrentItem().uri) &&
                                    audioService.isLocalPlayback();
                            showCacheStatus(isPlaying ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAudioService(intent);

                        } else if (canStartDownload(ai.uri)) {

                            // Download file
                            String source = ai.uri;
                            if (source != null && source.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    cacheService.setProgress(ai.uri, getSeekPosition());
                                    // The current position is saved before the download starts.
                                    // startDownload is passed true here, where the menu downloads
                                    // pass false, and a false result is reported with a toast.
                                    // When canStartDownload is false, for example while queued,
                                    // nothing happens.
                                    boolean started = cacheService.startDownload(source, true);
                                    if (!started)
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {

                        // Show error
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Start the audio service with the given intent and bind to it if not yet connected.
     */
    private void startAudioService(Intent intent) {
        // startService delivers the command even before any connection exists. A bind is requested
        // only when not yet connected, and the connection callback then refreshes the screen; when
        // already connected, the seek bar is refreshed at once.
        startService(intent);
        if (!audioConnected) {
            audioBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else
            refreshSeekBar();
    }

    /**
     * Get the current progress of the seek bar
     */
    private int getSeekPosition() {
        // 0 when the layout has no seek bar, so playback then starts from the beginning.
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Pause playback
     */
    private void pausePlayback() {
        // The same test as isCurrentPlaying. The cache status is set to PAUSED before the PAUSE
        // command, so later cacheStateOrDefault reads find PAUSED for this file.
        boolean isThisPlaying = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
        if (isThisPlaying) {
            if (cacheService != null)
                cacheService.setStatus(getCurrentSource(), CacheItem.CacheState.PAUSED);
            startService(new Intent(
                    "com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Get the state of a file from the cache.  If the cache has no state for it,
     * return the given state.
     */
    private CacheItem.CacheState cacheStateOrDefault(String source, CacheItem.CacheState state) {
        // Example: with no cache service the state is NONE, so the given default is returned. If
        // the cache reports DOWNLOADED while the track plays, DOWNLOADED is shown instead of
        // PLAYING.
        CacheItem.CacheState cacheState = cacheService != null ?
                cacheService.getStatus(source) : CacheItem.CacheState.NONE;
        if (cacheState != CacheItem.CacheState.NONE)
            state = cacheState;
        return state;
    }

    /**
     * Restore the seek position from the last play operation
     */
    private void restoreProgress(String source) {
        if (cacheService != null) {
            // Does nothing without the cache service or the seek bar; a saved value of 0 or less
            // shows the start.
            int progress = cacheService.getProgress(source);
            // A saved progress of 0 or less shows the start of the track, as refreshSeekBar does.
            if (getSeekBar() != null) {
                seekBar.setProgress(progress > 0 ? progress : 0);
                setCurrentTime(progress > 0 ? TimeFormatter.format(progress) : "0:00");
            }
        }
    }

    /**
     * True when the service holds this playlist, whichever track it is on. isCurrentPlaying also
     * requires the shown track, and isCurrentTrack reads only the playlist's own current index.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

    private boolean canStartDownload(String source) {
        if (cacheService == null)
            return false;
        // Example: NONE, STREAMING or PAUSED allow a start, while QUEUED, DOWNLOADING, DOWNLOADED
        // and PLAYING do not. Without the cache service no download can start.
        CacheItem.CacheState state = cacheService.getStatus(source);
        return state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING;
    }

    private boolean isQueuedOrDownloading(String source) {
        if (cacheService == null)
            return false;
        CacheItem.CacheState state = cacheService.getStatus(source);
        // Queued counts as well as running, so the Cancel entries cover downloads that have not
        // begun.
        return state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isDownloading(String source) {
        if (cacheService == null)
            return false;
        // Unlike isQueuedOrDownloading, a queued download does not count here.
        return cacheService.getStatus(source) == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isCurrentTrack() {
        // Compares with the playlist's current index, which need not be the service's track if the
        // service holds another playlist.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isCurrentItem(String source) {
        // An empty source never matches, so broadcasts without a file name cannot match the empty
        // source of a screen with no shown episode.
        return source != null && source.length() > 0 && source.equals(getCurrentSource());
    }

    /**
     * Returns an empty string instead of null when nothing is shown, so callers can pass the
     * result straight on.
     */
    private String getCurrentSource() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * NONE without the cache service, which makes showTrack hide the download progress bar.
     */
    private CacheItem.CacheState cacheStateOf(String source) {
        if (cacheService != null) {
            return cacheService.getStatus(source);
        }
        return CacheItem.CacheState.NONE;
    }

    private void setStatusText(String statusText) {
        if (this.statusText == null)
            this.statusText = (TextView) findViewById(R.id.status_text);
        if (this.statusText != null)
            this.statusText.setText(statusText);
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
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * State changes for the shown track drive the buttons, blinking and status. Position changes
     * move the seek bar and save progress. Track changes follow the service, and errors show the
     * ERROR status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant, because
                // Enum.valueOf throws for any other text and for null.
                AudioItem current_item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");

                // Update status if the current track of this playlist is being played
                if (playerType == 2 &&
                        playlist != null &&
                        current_item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        current_item.isSameAs(playlist.getCurrentItem())) {

                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    showPlayingControls(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();

                        stopBlink();

                        String source = getCurrentSource();

                        // Prefer the status stored in the cache over the default
                        CacheItem.CacheState cacheState = cacheStateOrDefault(source, CacheItem.CacheState.PLAYING);
                        showCacheStatus(cacheState);

                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        showCacheStatus(CacheItem.CacheState.PAUSED);

                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();

                        // Prefer the status stored in the cache over the default
                        CacheItem.CacheState cacheState = cacheStateOrDefault(getCurrentSource(), CacheItem.CacheState.STOPPED);
                        showCacheStatus(cacheState);

                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote()) {
                                    if (cacheService == null || !cacheService.isStored(item.uri))
                                        setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        // Only a Playing state can change the Goto visibility here, because that
                        // item depends on the playlist's current index.
                        updateGotoMenuItem();
                    }

                } else {
                    // A state change for another player type, another item, or a track other than
                    // the shown one resets this screen to the start with the Play button showing.
                    resetProgress();
                    showPlayingControls(false);
                    stopBlink();
                }

            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                String source = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                // Only positions for the shown episode are applied. Each one is also saved to the
                // cache, so leaving and coming back restores it.
                if (isCurrentItem(source)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }

                    // Save progress in cached file library
                    if (cacheService != null)
                        cacheService.setProgress(source, seekPosition);
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {

                int index = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);

                // Show the new track if it is different from the one we are showing and the
                // service holds this playlist
                if (index != trackIndex && isPlaylistActive()) {
                    // Follows the service to its new track only while it holds this playlist, so
                    // the screen shows what is playing.
                    showTrack(index);
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {

                if (audioService != null) {
                    // Shown for any player error while the service is bound, without checking
                    // which item failed.
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                // Every handled action here applies only to the shown episode's source, and an
                // empty or missing URI never matches.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
                    // A known total shows an "x of y" text and fills the progress bar. An unknown
                    // total of 0 shows only the bytes so far and leaves the bar as it was.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int kb = TimeFormatter.toProgressUnits(progressBytes);
                        int totalkb = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalkb);
                            downloadProgress.setProgress(kb);
                            // Both values are converted to progress units first. Example: 400 of
                            // 1000 units keeps the bar visible, and 1000 of 1000 hides it.
                            downloadProgress.setVisibility(kb < totalkb ? View.VISIBLE : View.GONE);
                        }
                    } else
                        setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));

                    // Update Download menu items
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                // A cancelled download shows CANCELLED, hides the bar, and lets the menu offer
                // Download again.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);

                    hideDownloadProgress();

                    // Update Download menu items
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource())) {
                    // A message in the broadcast is shown inside error_message; otherwise the
                    // generic ERROR label is shown.
                    String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();

                    // Update Download menu items
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts for the shown episode by updating the status line, the download
     * bar and the menu items. It also writes the stored status back to the cache when a download
     * completes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                // Only the two cache files this screen loads trigger a menu refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast36005_cache.dat"))) {

                    // Refresh cached status of selected track
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentSource())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentSource())) {
                        // Hide the download progress bar
                        hideDownloadProgress();

                        // Update Download menu items
                        updateMenuItems();
                        // DOWNLOADED is shown at once and then also stored in the cache, which
                        // makes later cacheStateOrDefault reads return it.
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                        // Update stored status of file
                        if (cacheService != null && playlist != null) {

                            // Get position of current playback, if playing this track
                            int seekTo = -1;
                            // The live position is read only when the service is on the shown
                            // track of this playlist.
                            if (isCurrentPlaying())
                                seekTo = audioService.getPosition();

                            // -1 means the audio service is not on this track, so only the
                            // DOWNLOADED status is stored and the saved progress is left as it was.
                            if (seekTo != -1)
                                cacheService.setProgressWithStatus(fromUri, seekTo, CacheItem.CacheState.DOWNLOADED);
                            else
                                cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentSource())) {
                        setStatusText(context.getString(R.string.status_deleted));
                        // After 4500 ms, the status line returns to PLAYING, PAUSED or the cache
                        // status. The runnable reads the service fields when it runs, and with
                        // neither service bound it only refreshes the menu items.
                        if (handler != null) {
                            // Restore the normal status after a short while
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying())
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        else if (audioService.isPaused())
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        else if (cacheService != null)
                                            showCacheStatus(cacheService.getStatus(getCurrentSource()));
                                    } else {
                                        if (cacheService != null)
                                            showCacheStatus(cacheService.getStatus(getCurrentSource()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast uses the activity as its context, and the deleted status stays
                        // in the status line until the delayed restore runs.
                        Toast.makeText(Podcast36005_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentSource())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentSource())) {
                        String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                // Update service status of current track if it has been updated
                String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentSource())) {
                    String status = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
                    if (status != null) {
                        // The status extra must name a CacheState constant exactly, because
                        // Enum.valueOf throws for any other text.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                        showCacheStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
