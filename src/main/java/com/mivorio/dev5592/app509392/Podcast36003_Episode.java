/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: AudioService plays audio and AudioCacheService holds downloads,
 * stored files and saved positions. onStart binds both services and registers three local
 * broadcast receivers, and onStop saves the cache, unbinds and unregisters them, so code that uses
 * a service must allow it to be null outside that window. showTrack does the central refresh:
 * header texts, saved position, play/pause buttons, status text and menu visibility. Buttons,
 * menus and the seek bar either call a bound service directly or, when it is unbound, send it a
 * start intent. Broadcasts from the services then update the screen, filtered to the shown track's
 * URI or to a matching playlist and index.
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

public class Podcast36003_Episode extends MivorioActivity {
    /**
     * Static and never changed in this class. When false, onPrepareOptionsMenu hides download,
     * cancel and delete, and the context menu leaves out both download entries.
     */
    private static boolean cacheEnabled = true;
    /**
     * One instance shared by all episode screens. isParentReachable asks it with the key
     * "material".
     */
    private static ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set from the binder in onServiceConnected and cleared on disconnect and in onStop. Every use
     * checks it for null first, because it is null before the bind completes and after onStop.
     */
    private AudioService audioService;
    /**
     * audioConnected becomes true only after a non-null service arrives. audioBindPending keeps
     * onStart and startAudioIntent from issuing a second bindService while one is in flight.
     * onStop clears both.
     */
    private boolean audioConnected;
    private boolean audioBindPending;

    /**
     * Same lifecycle as audioService. cacheBound is set as soon as the connection callback runs,
     * even if the reference turns out null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindPending;

    /**
     * Obtained in onCreate. It delivers the services' broadcasts to the receivers registered in
     * onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A non-null receiver field means that receiver is registered. onStart creates and registers
     * only the null ones, and onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Stays -1 until onCreate looks up this screen's index. showTrack uses it to name the section
     * in its analytics event.
     */
    int sectionId = -1;

    /**
     * The view references are looked up lazily by their helpers. onStop clears statusText and
     * seekBar, so the next helper call finds them again.
     */
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    /**
     * May be swapped for the service's own Playlist object when both describe the same playlist.
     * After that swap the activity and the service read the same current index and state.
     */
    private Playlist playlist;
    /**
     * -1 means no track is shown. Only showTrack sets it, and only to an index that has an item.
     * onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * True keeps the share item in the action bar with its icon. False removes the item from the
     * menu.
     */
    private boolean shareEnabled = true;

    /**
     * Reread from PodcastPreferences in every onStart. The play button and the context Play entry
     * pass it to playTrack, while Stream always passes STREAM.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Posts the delayed status refresh that runs after the shown file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * These stay null until onCreateOptionsMenu inflates the menu, so every visibility update
     * checks them first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // toggles the current time text on and off while blinking
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The tick is skipped until the time view has been found by setCurrentTime.
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied. Starting from false, the first tick
                // hides the text, the second shows it, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;

    /**
     * applyColors replaces this with the theme's contrast color or with the title color passed to
     * onToolbarSwatchReady. The initial value stays only when the theme lookup returns 0.
     */
    private int iconColor = -536870913;
    /**
     * Background color from the toolbar swatch. It is painted on the controls bar and the episode
     * header.
     */
    private int toolbarColorValue;

    /**
     * Single instances are kept because setPlayPauseVisibility swaps the buttons area's click
     * handler between these two.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder. If its reference yields no service, the callback
            // returns early and audioConnected stays false.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null)
                return;
            audioConnected = true;
            // Needs audioService set, so it runs only after the null check above.
            setupSeekBar();

            // Reconciles playlists. If the service has none, it takes this one as player type 2.
            // If it holds the same playlist, the activity adopts the service's instance. Otherwise
            // the service's playlist is replaced only when it is not preparing, playing or paused,
            // so live playback of another playlist is left running.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else if ((servicePlaylist.state != AudioService.PlaybackState.Preparing) && (servicePlaylist.state != AudioService.PlaybackState.Playing) && (servicePlaylist.state != AudioService.PlaybackState.Paused)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The goto-current item depends on audioService, which has only now become
                // available.
                supportInvalidateOptionsMenu();
                // If the service is paused on the shown track, the current time starts blinking,
                // as it does after a Paused broadcast.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // Without a playlist, the service's playlist is adopted only if it is non-empty,
                // of player type 2 and tied to this screen: the class name equals its
                // activityClassName or contains its classNameFragment.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
                    String className = Podcast36003_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.activityClassName) || (className.contains(servicePlaylist.classNameFragment))) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The connected and service fields are cleared so later calls skip the service until
            // it binds again.
            audioConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // The two cache files are selected and loaded in this order at every connect.
                // onStart repeats this when the service is already bound.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadCache("Podcast36003_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // The saved position is restored only when the audio service is not on
                        // this track. Otherwise setupSeekBar has already shown the live position.
                        if ((audioService == null) || !playlist.isSamePlaylist(audioService.getPlaylist()) || (audioService.trackIndex != trackIndex)) {
                            restoreProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete visibility depend on the cache service, which is
                    // now known.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Polls the service once a second while it plays. Each run reschedules itself through the seek
     * bar and stops as soon as the service is paused or stopped, or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                // The bar moves only when the service plays the shown track of this playlist. For
                // another track the runnable still reschedules while playing, but leaves the bar
                // alone.
                boolean timeOK = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex));
                if (timeOK) {
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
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
    };

    /**
     * The cache's own status wins unless it is NONE or the cache is unbound. For example, a
     * DOWNLOADED file shows DOWNLOADED while playing, while a NONE status with fallback PLAYING
     * shows PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = (cacheService != null) ? cacheService.getStatus(fileName) : CacheItem.CacheState.NONE;
        if (status == CacheItem.CacheState.NONE) {
            status = fallback;
        }
        return status;
    }

    /**
     * Plays the shown track in the preferred player mode and logs a Play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playerMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast36003");
        }
    }

    /**
     * Pauses only if the service is on the shown track, as checked in pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * A value of -1 asks for a theme-derived color: the toolbar_theme attribute is resolved, and
     * if it exists its contrast color becomes iconColor. Any other value is used as the color
     * directly. The icons and five text views are then tinted with the result.
     */
    private void applyColors(int iconColor) {
        if (iconColor == -1) {
           // The parameter temporarily holds a resource id here, and 0 means the attribute is
           // absent, which keeps the previous iconColor.
           iconColor = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
           if (iconColor != 0) {
               iconColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, iconColor));
               this.iconColor = iconColor;
           }
        } else {
            this.iconColor = iconColor;
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            // SRC_IN keeps the icon's shape and alpha and replaces its color with iconColor.
            iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.iconColor);
        }
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(this.iconColor);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.iconColor);
        }
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(this.iconColor);
        }
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(this.iconColor);
        }

    }

    @Override
    protected void setContentView() {
        // The base activity calls this to set the screen's layout.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be navigated to is decided by the shared checker with the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36003_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens' class names come from a string array resource.
        return getResources().getStringArray(com.mivorio.dev5592.app509392.R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the banner into the content ad layout after the base class's delayed ad work.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isVisible;

        // Goto current is shown when the service holds this playlist and the playlist's current
        // index is set and differs from the shown one. For example, shown track 2 and current 5
        // shows it, while current 2 or -1 hides it.
        if (gotoCurrentItem != null) {
            boolean matchCurrentPlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            int curTrackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
            isVisible = matchCurrentPlaylist && (curTrackIndex != -1) && (curTrackIndex != trackIndex);
            gotoCurrentItem.setVisible(isVisible);
        }

        // Download, cancel and delete are offered only with caching enabled, a bound cache service
        // and a playlist. Download and cancel require a remote item that is not stored yet, and
        // delete requires a remote item that is stored.
        if (cacheEnabled && (cacheService != null) && (playlist != null)) {
            String currentFile = getCurrentFile();

            boolean isStoreable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                isStoreable = item.isRemote() && !cacheService.isStored(currentFile);
            }
            if (downloadItem != null) {
                isVisible = isStoreable;
                if (isStoreable) {
                    // Download also requires a status other than queued, downloading, downloaded
                    // or playing.
                    isVisible = isDownloadable(currentFile);
                }
                downloadItem.setVisible(isVisible);
            }
            if (cancelDownloadItem != null) {
                isVisible = isStoreable;
                if (isStoreable) {
                    // Cancel needs the file to be queued or downloading.
                    isVisible = isQueuedOrDownloading(currentFile);
                }
                cancelDownloadItem.setVisible(isVisible);
            }
            if (deleteItem != null) {
                isVisible = (item != null) && item.isRemote();
                if (isVisible) {
                    // The stored check is repeated here because delete does not depend on
                    // isStoreable.
                    isVisible = cacheService.isStored(getCurrentFile());
                }
                deleteItem.setVisible(isVisible);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // References to the items are kept for later visibility updates. Null results are
        // tolerated, because every update checks for them.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Share is forced into the action bar with its icon, or removed entirely when sharing is
        // off.
        if (shareEnabled) {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Goto current switches the screen to the playlist's current index, or shows a toast when
        // there is no playlist or no current track.
        if (i == R.id.goto_current_track) {
            int errorStringId = 0;
            if (playlist != null) {
                int currentTrack = playlist.getCurrentIndex();
                if (currentTrack != -1) {
                    showTrack(currentTrack);
                } else {
                    errorStringId = R.string.no_current_track;
                }
            } else {
                errorStringId = R.string.error_no_playlist;
            }
            if (errorStringId != 0) {
                Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.download) {
            // When the cache service is unbound, the same request goes as a DOWNLOAD start intent
            // carrying the file URI and AUTOPLAY false.
            if (cacheService != null) {
                cacheService.startDownload(getCurrentFile(), false);
            } else {
                Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                startService(cacheIntent);
            }
        } else if (i == R.id.cancel_download) {
            // Cancelling needs a bound cache service. Unbound, the choice does nothing.
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentFile());
            }
        } else if (i == R.id.delete) {
            if (cacheService != null) {
                cacheService.deleteFile(getCurrentFile());
            } else {
                Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                startService(cacheIntent);
            }
        } else if (i == R.id.rewind) {
            // Rewind works whenever the service holds this playlist. It seeks the service to 0 and
            // zeroes the saved progress of the playlist's current item. The bar and time reset
            // only when that item is the shown track.
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                    AudioItem item1 = playlist.getCurrentItem();
                    if (item1 != null) {
                        cacheService.setProgress(item1.uri, 0);
                    }
                }
                if (getSeekBar() != null) {
                    if (isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
        } else if (i == R.id.stop) {
            if (isPlaylistPlaying()) {
                // STOP is sent as a start intent, so it reaches the service whether bound or not.
                Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(cacheIntent);
            }
        } else if (i == R.id.preferences) {
            Intent settingsIntent = new Intent(this, PodcastPreferences.class);
            startActivity(settingsIntent);
        } else if (i == R.id.share) {
            // The share text defaults to the screen title. With a playlist it becomes the track
            // title, optional details in parentheses and the URI, or empty when the shown index
            // has no item.
            String current = getTitle().toString();

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    current = audioItem.title;
                    String artist = audioItem.artist;
                    String album = audioItem.album;
                    String dateText = audioItem.date;
                    boolean hasArtist = (artist != null) && (artist.length() > 0);
                    boolean hasAlbum = (album != null) && (album.length() > 0);
                    boolean hasDate = (dateText != null) && (dateText.length() > 0);
                    // Example: title T with artist A, album B and a parsable date gives "T (A, B,
                    // date) uri". Album only gives "T (B) uri", date only gives "T (date) uri",
                    // and no details give "T uri".
                    if (hasArtist || hasAlbum || hasDate) {
                        current = current + " (";
                        if (hasArtist) {
                            current = current + artist;
                            if (hasAlbum) {
                                current = current + ", " + album;
                            }
                            if (hasDate) {
                                Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    current = current + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else {
                            if (hasAlbum) {
                                current = current + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        current = current + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                        }
                        // The date-only case is handled here, without a leading comma, because
                        // both branches above require an artist or an album.
                        if (hasDate && !hasArtist && !hasAlbum) {
                            Date date = DateParser.parse(dateText);
                            if (date != null) {
                                current = current + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        current = current + ")";
                    }
                    current = current + " " + audioItem.uri;
                } else {
                    current = "";
                }
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The composed text is inserted into the listening_to string resource and sent as a
            // plain-text share.
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, current));
            startActivity(shareIntent);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int background, int titles) {
        // A background of -1 leaves the panels as they are, but the title color is still applied.
        if (background != -1) {
            toolbarColorValue = background;
            LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            
            if (llayout != null) {
                llayout.setBackgroundColor(toolbarColorValue);
            }
            
            llayout = (LinearLayout) findViewById(R.id.episode_header);
            
            if (llayout != null) {
                llayout.setBackgroundColor(toolbarColorValue);
            }
        }

        // A titles value of -1 makes applyColors fall back to the theme-derived color.
        applyColors(titles);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast36003_activity_title);
        
        // The stub is inflated with the episode controls layout. -1 is View.NO_ID, so the inflated
        // root keeps the id it has in its own layout.
        ViewStub vsBottomControls = (ViewStub) findViewById(R.id.music_controls);
        
        if (vsBottomControls != null) {
            vsBottomControls.setLayoutResource(R.layout.episode_controls);
            vsBottomControls.setInflatedId(-1);
            View viewBottomControls = vsBottomControls.inflate();
            
            // If inflation produced no view, the stub is hidden.
            if (viewBottomControls == null) {
                vsBottomControls.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        // Each control also gets a context menu, so a long press opens the menu built in
        // onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
        
        // The section index is looked up once and later used to name the section in analytics.
        if (sectionId == -1) {
            sectionId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast36003");
        }
        
        // The saved "Track" index is restored. It is shown right away only if a playlist already
        // exists; otherwise onStart shows it after loading the shared playlist.
        if (bundle != null) {
            trackIndex = bundle.getInt("Track");
            
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        
        // The launch intent's TRACK_INDEX is used only when a playlist is present and no index was
        // restored.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            
            if (intent != null) {
                int curTrack = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36003_PlaylistManager.getSharedPlaylist();
                showTrack(curTrack);
            }
        }
        
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks for the theme-derived icon color, since no toolbar swatch has arrived yet.
        applyColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shown index under "Track", which onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * An item is added only if its id is not already in the menu, so an entry requested by more
     * than one branch appears once. Every item uses order 0, so items keep the order they were
     * added in.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(Menu.NONE, id, 0, titleId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Only the header is set when the cache is unbound or there is no playlist.
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Remote files not yet stored get download, cancel and stream choices plus pause and stop
        // for live playback of this track. Local or stored items get play, pause and stop instead.
        if ((cacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            if ((item != null) && item.isRemote() && !cacheService.isStored(getCurrentFile())) {
                if (cacheEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, CTX_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CTX_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, CTX_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                String currentFile = getCurrentFile();
                CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(currentFile) : CacheItem.CacheState.NONE;
                // Stream is offered only when the file is not streaming, downloading, downloaded,
                // playing or paused. For example, a QUEUED file offers Stream, while a DOWNLOADING
                // one does not.
                boolean trytoStream = ((cacheService != null) && (status != CacheItem.CacheState.STREAMING) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING) && (status != CacheItem.CacheState.PAUSED));
                if (trytoStream) {
                    addMenuItem(menu, CTX_STREAM, R.string.audio_context_menu_stream);
                }
                if (isCurrentPlaying()) {
                    if (audioService.isPlaying()) {
                        addMenuItem(menu, CTX_PAUSE, R.string.audio_context_menu_pause);
                    }
                }
                if (isCurrentPlaying()) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addMenuItem(menu, CTX_STOP, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // With no service, isCurrentPlaying is false, so Play is always added and the
                // service is never dereferenced.
                if (audioService == null) {
                    if (!isCurrentPlaying() || !audioService.isPlaying())
                        addMenuItem(menu, CTX_PLAY, R.string.audio_context_menu_play);
                } else {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, CTX_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentPlaying()) {
                        if (audioService.isPlaying()) {
                            addMenuItem(menu, CTX_PAUSE, R.string.audio_context_menu_pause);
                        }
                    }
                    if (isCurrentPlaying()) {
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            addMenuItem(menu, CTX_STOP, R.string.audio_context_menu_stop);
                        }
                    }
                }
            }

            // Rewind appears once the bar is past 0 and delete once the file is stored. Both apply
            // to either branch above.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, CTX_REWIND, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isStored(getCurrentFile())) {
                addMenuItem(menu, CTX_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Item ids for the context menu entries. onContextItemSelected matches them, and any other id
     * goes to the superclass.
     */
    static final int CTX_PLAY = 15;
    static final int CTX_PLAY_AND_DOWNLOAD = 11;
    static final int CTX_DOWNLOAD = 12;
    static final int CTX_CANCEL_DOWNLOAD = 13;
    static final int CTX_STREAM = 14;
    static final int CTX_PAUSE = 16;
    static final int CTX_STOP = 17;
    static final int CTX_REWIND = 18;
    static final int CTX_DELETE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Downloads and plays when done. A fresh request code keeps the autoplay PendingIntent
            // from matching an earlier one with an equal Intent. The bound service gets it
            // directly; otherwise it travels in the DOWNLOAD start intent with AUTOPLAY true.
            case CTX_PLAY_AND_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast36003.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.downloadFile(getCurrentFile(), false, true, autoplayIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                            cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(cacheIntent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast36003");
                    }
                }
                break;

            case CTX_DOWNLOAD:
                // Same as the options menu download: a direct call when bound, a start intent with
                // AUTOPLAY false otherwise.
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                break;

            case CTX_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;

            case CTX_DELETE:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFile());
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    startService(cacheIntent);
                }
                break;

            case CTX_PLAY:
                playTrack(playerMode);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast36003");
                break;

            case CTX_STREAM:
                // Streams regardless of the preferred mode. Stored files still play from the
                // cache, because playTrack checks storage first.
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast36003");
                break;

            case CTX_PAUSE:
                // Pauses only while the service plays the shown track of this playlist.
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                break;

            case CTX_REWIND:
                // Same steps as the options menu rewind.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) {
                            cacheService.setProgress(item1.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;

            case CTX_STOP:
                if (isPlaylistPlaying()) {
                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(cacheIntent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Replacing the stored intent lets onStart's getIntent see the new TRACK_INDEX. The
            // shared playlist is adopted if one exists, and an index of -1 leaves the shown track
            // unchanged.
            setIntent(intent);
            Playlist sharedPlaylist = Podcast36003_PlaylistManager.getSharedPlaylist();
            if (sharedPlaylist != null) {
                playlist = sharedPlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The shared playlist is taken only when none is held. A shown index is redisplayed;
        // otherwise the intent's TRACK_INDEX is tried.
        if (playlist == null) {
            playlist = Podcast36003_PlaylistManager.getSharedPlaylist();
        }
        if (playlist != null) {
            int newTrackIndex = this.trackIndex != -1 ? this.trackIndex : -1;
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        // Reread on every start so a changed preference applies on return from the settings
        // screen.
        playerMode = PodcastPreferences.getPlayMode(this);

        // BIND_AUTO_CREATE creates the audio service for the bind alone. PLAYER_TYPE 2 matches the
        // type this screen assigns to playlists it hands to the service.
        if (!audioConnected && !audioBindPending) {
            audioBindPending = true;
            Intent audioIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // When already bound, the cache files are reloaded instead.
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (cacheService != null)) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadCache("Podcast36003_cache.dat");
        }
        // The audio receiver takes state, now-playing text, position, track-change and error
        // broadcasts.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        // The downloader receiver takes progress, cancelled and error broadcasts.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        // The cache receiver takes loaded, downloading, downloaded, already-cached, status,
        // deleted, cancelled and error broadcasts.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Runs last so the bar and buttons reflect a service that is already connected.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The blinker is stopped so it does not keep ticking while the screen is not visible.
        if (blinker != null) {
            blinker.stop();
        }
        
        // The cache is asked to save before it is unbound.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (audioConnected) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // These two views are looked up again after the next start.
        statusText = null;
        seekBar = null;
    }

    /**
     * Looks the bar up again after onStop has cleared it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Compares only the playlist's current index with the shown index. The service is not
     * consulted.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state.
     */
    private boolean isPlaylistPlaying() {
        boolean rc = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            rc = playlist.isSamePlaylist(serviceList);
        }
        return rc;
    }

    /**
     * Adds to isPlaylistPlaying the rule that the service's track index equals the shown one. For
     * example, a service paused on track 3 while track 3 is shown gives true.
     */
    private boolean isCurrentPlaying() {
        boolean rc = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            rc = playlist.isSamePlaylist(serviceList) && (audioService.trackIndex == trackIndex);
        }
        return rc;
    }

    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (playlist.isSamePlaylist(serviceList) && (audioService.trackIndex == trackIndex)) {
                // The cache entry is marked PAUSED before the PAUSE intent goes out.
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }
                Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(cacheIntent);
            }
        }
    }

    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean isVisible = gotoCurrentItem.isVisible();
            boolean showItem = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack();
            // The menu is invalidated only when the visibility actually changes.
            if (isVisible != showItem) {
                gotoCurrentItem.setVisible(showItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Exactly one of play and pause is shown. A click on the buttons area does the opposite of the
     * current state: pause while playing, play otherwise.
     */
    private void setPlayPauseVisibility(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns an empty string without a playlist or an item at the shown index, so comparisons
     * with non-empty URIs fail.
     */
    private String getCurrentFile() {
        String rc = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                rc = item.uri;
            }
        }
        return rc;
    }

    private void showStatusText(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void showStatus(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the text. Every other state shows its label.
            if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void stopBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            // Visibility is restored because the blinker may have stopped while the text was
            // hidden.
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setupSeekBar() {
        // The bar is looked up on every call rather than through getSeekBar, so a recreated view
        // is picked up.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if ((seekBar != null) && (audioService != null)) {
            boolean isCurrent = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex));
            // On a prepared service with the shown track, the bar takes the live duration and
            // position, and the once-a-second updater starts if playing.
            if (audioService.isPrepared() && isCurrent) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Otherwise the position saved in the cache is shown. Without a cache or an item
                // the bar just resets to 0, and the time text is left unchanged.
                int pos;
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if ((cacheService != null) && (item != null)) {
                    pos = cacheService.getProgress(item.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only when on the shown track, but the
                    // time text and saved progress always update. playTrack then sends the dragged
                    // position as SEEK_TO.
                    if (fromUser && (audioService != null)) {
                        boolean isCurrent = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
                        if (isCurrent) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
            });

            // The buttons show pause only when the service is playing the shown track.
            boolean playing = audioService.isPlaying() && (isCurrent);
            setPlayPauseVisibility(playing);
        }
    }

    /**
     * Saved progress of 0 or less shows the start of the track.
     */
    private void restoreProgress(String fileName) {
        if (cacheService != null) {
            int pos = cacheService.getProgress(fileName);
            // Without a seek bar the saved position is read but not shown.
            if (getSeekBar() != null) {
                seekBar.setProgress((pos > 0) ? pos : 0);
                setCurrentTime((pos > 0) ? TimeFormatter.format(pos) : "0:00");
            }
        }
    }

    private void updateCacheStatus(String fileName) {
        if (cacheService != null) {
            // When the cache is unbound, the status text is left as it is.
            CacheItem.CacheState status = cacheService.getStatus(fileName);
            showStatus(status);
        }
    }

    private void updateMenuItems() {
        boolean menuChanged = false;
        // Without a cache or a playlist, all three cache items are hidden.
        if ((cacheService == null) || (playlist == null)) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        } else {
            String currentFile = getCurrentFile();
            boolean isStoreable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                isStoreable = item.isRemote() && !cacheService.isStored(currentFile);
            }
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                // Download needs a remote, unstored file whose status allows it, as in
                // onPrepareOptionsMenu.
                boolean shouldShow = isStoreable && isDownloadable(currentFile);
                if (isVisible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Cancel here requires DOWNLOADING status.
                boolean shouldShow = isStoreable && isDownloading(currentFile);
                if (isVisible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldShow = (item != null) && item.isRemote() && cacheService.isStored(getCurrentFile());
                if (isVisible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }
        }
        // A single invalidation covers any number of changed items.
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    private boolean isQueuedOrDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(fileName);
        // True for QUEUED or DOWNLOADING, false when the cache is unbound.
        return (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean isDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(fileName);
        return (status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Empty or null names never match, so the empty result of getCurrentFile cannot match either.
     */
    private boolean isCurrentFile(String fileName) {
        return (fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile());
    }

    /**
     * Returns NONE while the cache is unbound.
     */
    private CacheItem.CacheState getCacheStatus(String fileName) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(fileName);
        }
        return status;
    }

    /**
     * False while unbound. Otherwise any status except queued, downloading, downloaded or playing
     * allows a download; for example, PAUSED and NONE give true.
     */
    private boolean isDownloadable(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(fileName);
        return (status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING);
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int progress = 0;
        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    /**
     * Hands the playlist to the service first, so the TRACK_INDEX in the PLAY intent refers to it.
     * Local and asset files and live streams play directly. Resources and other non-remote items
     * do nothing. Remote items play from the cache when stored, stream in STREAM mode, and
     * otherwise start a download. Each path saves the bar position first, so playback resumes
     * there.
     */
    private void playTrack(PlayerType playerType) {
        // Nothing happens unless the shown index is valid for the playlist.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                // The service is marked active before any PLAY intent is sent.
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isDownloaded() || item.isLiveStream()) {
                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                    cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                    int progress = getSeekProgress();
                    cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", progress);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, progress);
                    }
                    // PLAYING is shown right away, before the service broadcasts its own state.
                    showStatus(CacheItem.CacheState.PLAYING);
                    startAudioIntent(cacheIntent);
                } else if (item.isLiveStream() || !item.isRemote()) {
                    // only remote items are played through the cache
                } else if (cacheService == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                } else {
                    if (cacheService.isStored(item.uri)) {
                        Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                        cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                        int progress = getSeekProgress();
                        cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", progress);
                        cacheService.setProgress(item.uri, progress);
                        CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                        // If the service is already streaming this file, STREAMING is shown
                        // instead of PLAYING.
                        if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                            status = CacheItem.CacheState.STREAMING;
                        }
                        showStatus(status);
                        startAudioIntent(cacheIntent);
                    } else if (playerType == PlayerType.STREAM) {
                        Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                        cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                        int progress = getSeekProgress();
                        cacheIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", progress);
                        cacheService.setProgress(item.uri, progress);
                        CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                        // If the service already plays this file locally, PLAYING is shown instead
                        // of STREAMING.
                        if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) {
                            status = CacheItem.CacheState.PLAYING;
                        }
                        showStatus(status);
                        startAudioIntent(cacheIntent);
                    } else {
                        // A file that is queued, downloading, downloaded or playing starts no new
                        // download, and no message is shown.
                        if (isDownloadable(item.uri)) {
                            String fileName = item.uri;
                            if ((fileName != null) && (fileName.length() > 0)) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    int progress = getSeekProgress();
                                    cacheService.setProgress(item.uri, progress);
                                    // A failed start is reported by a toast. The saved position
                                    // was recorded first either way.
                                    if (!cacheService.startDownload(fileName, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void startAudioIntent(Intent audioIntent) {
        // The service is started first, so it outlives the binding. If unbound, a bind is
        // requested and onServiceConnected refreshes the bar; otherwise the bar is refreshed here.
        startService(audioIntent);
        if (!audioConnected) {
            audioBindPending = true;
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            // An index with no item changes nothing, including trackIndex.
            if (item != null) {
                trackIndex = index;

                String title = item.title;
                String desc = item.description;
                String modified = "";

                if ((item.date != null) && (item.date.length() > 0)) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    // A parsable date is shown relative to now at minute resolution. An unparsable
                    // one is shown as its raw text, and an empty one hides the date view.
                    if (date != null) {
                        modified = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        modified = item.date;
                    }
                }

                TextView tv = (TextView) findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The position is shown one-based. For example, index 0 in a playlist of 12
                    // gives x_of_y with 1 and 12.
                    String trackStr = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackStr);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (modified != null && modified.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(modified);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null)
                        dateText.setVisibility(View.GONE);
                }

                tv = (TextView) findViewById(R.id.description_text);
                if (tv != null) {
                    // A missing description shows the no_description text.
                    tv.setText(desc != null ? desc : getString(R.string.no_description));
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistSeparator = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.uri);
                // The download bar stays only while the file is downloading.
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // item.duration is in seconds. For example, 90 gives a total time from
                // formatSeconds(90) and a bar maximum of 90000.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // The order matters: the saved position comes first, then the menus, and finally
                // the live state, which can overwrite the bar and status.
                restoreProgress(item.uri);
                updateGotoItem();
                updateMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                // The event is named after the section found in onCreate and carries the track
                // title.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sectionId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Mirrors the STATE_CHANGED handling for a service found at bind or track change. Like it, the
     * service's state is taken only when the service is on the shown track.
     */
    private void syncPlaybackState() {
        if (isCurrentPlaying()) {
            boolean playing = audioService.isPlaying();
            setPlayPauseVisibility(playing);
            
            AudioService.PlaybackState state = audioService.getState();
            
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                showStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                showStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                // A stopped service resets the bar and time to 0:00.
                resetProgress();
                stopBlink();
                showStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        if (cacheService == null || !cacheService.isStored(item.uri)) {
                            // Buffering is shown only for remote items that are not stored in the
                            // cache.
                            showStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        } else {
            // When the service is on another track or playlist, the screen shows play and stops
            // blinking.
            setPlayPauseVisibility(false);
            stopBlink();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            // Only the progress resets. The maximum from showTrack or setupSeekBar is kept.
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch acts only when FROM_URI is non-empty and equals the shown file.
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && url.equals(getCurrentFile())) {
                    long bytesRead = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows bytes read of the total and the bar
                    // shows both in progress units. With an unknown total of 0, only the bytes
                    // read are shown.
                    if (totalBytes > 0) {
                        String msg = TimeFormatter.formatProgress(context, bytesRead, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusText(msg);
                        int min = TimeFormatter.toProgressUnits(bytesRead);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(min);
                            // The bar hides once progress reaches the maximum, for example when
                            // both convert to the same number of units.
                            downloadProgress.setVisibility(min < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String msg = TimeFormatter.formatBytes(context, bytesRead, context.getString(R.string.downloading_x_bytesize));
                        showStatusText(msg);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && url.equals(getCurrentFile())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && url.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown in the error_message text. Otherwise the
                    // ERROR status label is shown.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int playerTypeOrdinal = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
                // The state applies only for player type 2 when the broadcast's item is the
                // playlist's current item and that index is the shown one. Any other broadcast
                // resets the screen to idle.
                if ((playerTypeOrdinal == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // STATE must be an exact PlaybackState name, because valueOf accepts nothing
                    // else.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    boolean playing = (playbackState == AudioService.PlaybackState.Playing);
                    setPlayPauseVisibility(playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        showStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        showStatus(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        showStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (cacheService == null || !cacheService.isStored(item.uri)) {
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Goto current is rechecked only when playback starts.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    setPlayPauseVisibility(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                // FILE must match the shown URI. The bar, the time and the saved progress then
                // follow the service's position.
                if (isCurrentFile(currentFile)) {
                    int progress = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    if (null != getSeekBar()) {
                        seekBar.setProgress(progress);
                        String time = TimeFormatter.format(progress);
                        setCurrentTime(time);
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(currentFile, progress);
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the now playing text is not shown on this screen
            } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
                // A differing index, -1 included, is passed on while the service holds this
                // playlist. showTrack ignores an index with no item and keeps the shown track.
                int newIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newIndex);
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                // An audio error is shown only while the service is bound.
                if (audioService != null) {
                    showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String listFilename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                if (listFilename != null) {
                    // Menus are refreshed only when one of the two cache files loaded in onStart
                    // finishes loading.
                    if (listFilename.equals("audio_cache.dat") || listFilename.equals("Podcast36003_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                // The download has begun, so download and cancel visibility may change.
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile())) {
                    // A finished or already cached download hides the bar and shows DOWNLOADED.
                    hideDownloadProgress();
                    updateMenuItems();
                    showStatus(CacheItem.CacheState.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // A progress of -1 means the audio service is not on this track. In that
                        // case only the DOWNLOADED status is recorded, without a position.
                        int progress = -1;
                        if (isCurrentPlaying()) {
                            progress = audioService.getPosition();
                        }
                        if (progress != -1) {
                            cacheService.setProgressWithStatus(fileName, progress, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fileName, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile())) {
                    // The deleted text stays up for 4.5 seconds. The delayed task then shows the
                    // service's playing or paused state, or else the cache status, and refreshes
                    // the menus. If both services are unbound by then, only the menus are
                    // refreshed.
                    showStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showStatus(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        showStatus(cacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    showStatus(cacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast36003_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile())) {
                    // Cancellations reported by the cache get the same status as those from the
                    // downloader.
                    showStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown in the error_message text. Otherwise the
                    // ERROR status label is shown.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the file in FILE rather than FROM_URI. STATUS must be an
                // exact CacheState name for valueOf.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile())) {
                    String stateText = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
                    if (stateText != null) {
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(stateText);
                        showStatus(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
