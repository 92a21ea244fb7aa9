/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stop, rewind, seek,
 * download, cancel, delete or share it. In onStart the activity binds AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves the cache, unbinds
 * and unregisters them. Because of this, every call on a service reference is guarded by a null
 * check, and several actions fall back to startService intents when the cache service is not
 * bound. trackIndex picks the shown item in playlist, and showTrack fills the views. The receivers
 * then update buttons, seek bar, status text and menu items only when a broadcast concerns the
 * shown file or track.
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

import com.mivorio.dev5592.app509392.CacheItem.CacheState;

import java.util.Date;

public class Podcast36004_Episode extends MivorioActivity {
    /**
     * Static, so one value is shared by every instance. When false, onCreateContextMenu adds no
     * download entries, and onPrepareOptionsMenu hides the download, cancel and delete options.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Static and shared by all instances; only isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * Set just before bindService and cleared in onStop, so a second onStart before
     * onServiceConnected arrives does not bind again. serviceConnected, by contrast, only becomes
     * true inside the connection callback.
     */
    private boolean audioBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Same pair of flags as for the audio service: cacheBindRequested guards against binding
     * twice, and cacheServiceBound is set when the connection callback runs.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private TextView statusView;
    /**
     * Flipped on every tick of timeBlinker, so the current time view alternates between visible
     * and invisible while blinking.
     */
    private boolean timeVisible;
    /**
     * Holds the swatch colour from onToolbarSwatchReady; it is only set when the swatch is not -1.
     */
    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;

    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ProgressBar downloadProgress;
    private boolean shareEnabled = true;
    /**
     * Defaults to STREAM and is overwritten from PodcastPreferences in every onStart. The play
     * button and context item 15 pass it to playTrack.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * -1 means not yet resolved; onCreate looks it up once, and showTrack uses it to build the
     * analytics category name.
     */
    int themeId = -1;

    /**
     * Index into playlist of the shown episode; -1 means none. It is saved under "Track" in
     * onSaveInstanceState and set only by showTrack or the restore in onCreate.
     */
    private int trackIndex = -1;

    private boolean serviceConnected;

    /**
     * Created with the constructing thread's looper; used only to delay the status refresh after a
     * file is deleted.
     */
    private final Handler handler = new Handler();
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Looks the view up lazily and keeps it. onStop sets seekBar to null, so after a restart it is
     * found again in the current layout.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36004_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

    @Override
	protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();

    }

    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds through addMenuItem. Each handled id
     * returns true to consume the selection; any other id goes to the superclass.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 14: // stream
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast36004");
                return true;
            case 15: // play with the preferred mode
                playTrack(playMode);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast36004");
                return true;
            case 12: // download
                // With the cache service bound, the download is started directly. Otherwise a
                // DOWNLOAD intent starts the service with the same uri and AUTOPLAY set to false,
                // so the result is the same either way.
                if (audioCacheService != null)
                    audioCacheService.startDownload(getCurrentFile(), false);
                else {
                    String uri = getCurrentFile();
                    Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 11: // download and play
                // Download-and-play builds a PendingIntent that plays this playlist at trackIndex.
                // It is handed to the cache service directly, or as the AUTOPLAY_INTENT extra with
                // AUTOPLAY true when the service is unbound. Nothing happens when the playlist has
                // no item at trackIndex.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        // A fresh request code keeps this PendingIntent from matching one built
                        // earlier with equal intent data, which would otherwise be reused.
                        int requestCode = RequestCodes.next();

                        PendingIntent intent = Podcast36004.buildPlayPendingIntent(this, playlist, trackIndex, item1.title, requestCode);
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(getCurrentFile(), false, true, intent);
                        else {
                            String uri = getCurrentFile();
                            Intent intent1 = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", uri);
                            intent1.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                            intent1.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", intent);
                            startService(intent1);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast36004");
                    }
                }
                return true;
            case 16: // pause
                // Pause only acts when the service is on this very track; pausePlayback repeats
                // the same check.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                // Stop is sent whenever the service holds this playlist, even if it is on another
                // track of it.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // rewind
                if (isPlaylistPlaying()) {
                    // Rewinding seeks the service to 0 and clears the stored progress of the
                    // playlist's current item, which may differ from the shown one. The seek bar
                    // and time label are reset only when the service is on the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null)
                            audioCacheService.setProgress(item1.uri, 0);
                    }
                    if ((getSeekBar() != null) && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case 13: // cancel download
                // Cancel has no intent fallback, so it does nothing while the cache service is
                // unbound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36004_activity_title);

        // The controls are inflated from episode_controls into the stub; when the stub is missing,
        // the activity carries on without them and the later lookups simply return null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id given in its own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering both buttons and the container means a long press on any of them opens
            // the menu built in onCreateContextMenu.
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

        // Resolved only once per instance; a value other than -1 is kept.
        if (themeId == -1)
            themeId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast36004");

        // The index restored here is shown by onStart, which calls showTrack for any trackIndex
        // other than -1 once the playlist is loaded.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // Runs only when a playlist is already set and no index was restored. The local trackIndex
        // shadows the field; showTrack assigns the field only if the playlist has an item at that
        // index.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36004_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor derive the icon colour from the toolbar theme until
        // onToolbarSwatchReady supplies a real one.
        applyToolbarColor(-1);
    }

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Returns without adding anything if there is no menu.
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without both a bound cache service and a playlist, the menu gets only its header title.
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers a remote episode that is not yet in the cache. Download choices
            // are offered only when canDownload allows them, which excludes QUEUED, DOWNLOADING,
            // DOWNLOADED and PLAYING.
            if (item != null && item.isRemote() && !audioCacheService.isStored(getCurrentFile())) {
                // We allow the user to initiate a download unless one is already in progress.
                if (downloadsEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                // Cancel is offered for both QUEUED and DOWNLOADING, so a queued download can be
                // dropped before it starts.
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only for other states. For example, NONE or CANCELLED add it,
                // while DOWNLOADING or PAUSED leave it out.
                CacheState status = getCacheStatus(getCurrentFile());
                if (status != CacheState.STREAMING
                        && status != CacheState.DOWNLOADING
                        && status != CacheState.DOWNLOADED
                        && status != CacheState.PLAYING
                        && status != CacheState.PAUSED)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);

                // Pause and stop menu items appear only if this track is playing
                if (isPlayingThisTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                // Stop is offered while this track is playing or paused, but not when it is
                // stopped or preparing.
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            } else {
                // Not downloadable or already in the cache
                if (audioService == null) {
                    // Audio service is not bound
                    if (!isPlayingThisTrack() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                } else {
                    // Play is offered when the service is on another track or this track is not
                    // playing; it uses the preferred play mode through id 15.
                    if (!isPlayingThisTrack() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    if (isPlayingThisTrack() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind depends on the seek bar showing a position above zero, whether that comes
            // from live playback or from stored progress.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete menu item appears if the file is in our local cache
            if (audioCacheService.isStored(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the items whose visibility depends on state; onPrepareOptionsMenu and
     * updateMenuItems toggle them later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get a reference to some of the menu items so we can set them visible conditionally
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled, the share item is pinned to the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareEnabled) {
            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null) {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (miShare != null) {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent for the running activity replaces the stored intent, takes the manager's
     * current playlist when there is one, and shows the requested track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist inPlaylist = Podcast36004_PlaylistManager.getCurrentPlaylist();
            if (inPlaylist != null)
                playlist = inPlaylist;

            // The local trackIndex shadows the field. -1 means the intent named no track, so the
            // episode already shown stays.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    /**
     * Options items mirror several context menu actions, and each handled id returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch(item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's own current index; -1 means nothing is current, and a
                // toast says so.
                if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if (current != -1)
                        showTrack(current);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            // Same delete path as context item 19: direct call when bound, DELETE intent
            // otherwise.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    Intent i = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Same as context item 12: AUTOPLAY false, so the file is only stored.
            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.startDownload(getCurrentFile(), false);
                else {
                    Intent i = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Same steps as context item 18: seek to 0, clear the current item's stored
                // progress, and reset the shown time only when on this track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null)
                            audioCacheService.setProgress(item1.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Builds "title (artist, album, date) uri". For example, title "Ep 4", artist "Ann"
            // and an empty album and date give "Ep 4 (Ann) " followed by the uri. Without any of
            // the three, the title is used bare.
            case R.id.share:
                String shareText = "";
                String shareTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        String title = item1.title;
                        String artist = item1.artist;
                        String album = item1.album;
                        String date = item1.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            Date dateValue;
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum)
                                    title += ", " + album;
                                if (hasDate) {
                                    // A date that DateParser cannot parse is left out silently,
                                    // while the artist and album stay in the parentheses.
                                    dateValue = DateParser.parse(date);
                                    if (dateValue != null)
                                        title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    dateValue = DateParser.parse(date);
                                    if (dateValue != null)
                                        title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasDate) {
                                dateValue = DateParser.parse(date);
                                if (dateValue != null)
                                    title += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            title += ")";
                        }

                        // The uri follows the built title after one space.
                        shareText = title + " " + item1.uri;
                    }
                    // With a playlist present, shareTitle is replaced by shareText, which stays
                    // empty if there is no item at trackIndex. Only a missing playlist keeps the
                    // activity title.
                    shareTitle = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is formatted into the listening_to string resource and sent as plain
                // text to whatever app the system offers for ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Goto-current is shown only when the service holds the same playlist, that playlist has a
     * current index, and that index differs from the shown track.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isCurrent && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // A download is possible for a remote item not yet stored. Download shows when canDownload
        // also allows it, cancel when the file is queued or downloading, and delete whenever the
        // file is stored. Without downloads, a bound cache service or a playlist, all three are
        // hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);

            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isStored(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isStored(getCurrentFile()));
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

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the shown index so onCreate can restore it after recreation.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Order matters here: the playlist and track are shown first, then the services are bound and
     * the receivers registered, and the seek bar is set up last.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Keeps an existing playlist and only falls back to the manager's current one when none is
        // set.
        if (playlist == null)
            playlist = Podcast36004_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            // A restored or previously shown index takes precedence over the TRACK_INDEX extra of
            // the launching intent.
            int trackIndex = this.trackIndex;
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences applies when the user comes
        // back.
        playMode = PodcastPreferences.getPlayMode(this);

        // Binds only if not connected and no bind is pending. BIND_AUTO_CREATE creates the service
        // if it is not running.
        if (!serviceConnected && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            // Player type 2 is the same value that onServiceConnected assigns and the
            // STATE_CHANGED handler requires before it updates this screen.
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so under standard Android rules it keeps
        // running after onStop unbinds. This lets downloads continue in the background.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast36004_cache.dat");
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field to null, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            filter2.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter2.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            filter2.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            filter2.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter2);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
            filter3.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
            filter3.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
            filter3.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter3);
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter4 = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            filter4.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            filter4.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
            filter4.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            filter4.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter4.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            filter4.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            filter4.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            filter4.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter4);
        }

        // While audioService is still null, this only looks up the seek bar; the audio connection
        // callback calls it again once the service is bound.
        setupSeekBar();
    }

    /**
     * The cache save is requested before audioCacheService is set to null below, so the bound
     * instance can still be passed in.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopTimeBlink();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceConnected) {
            this.unbindService(audioConnection);
            serviceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            this.unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropping these views forces fresh lookups after the activity restarts.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * -1 means no swatch colour, in which case the backgrounds of the controls and header are left
     * unchanged. The icon and text colours are refreshed in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, int bodyTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColor(bodyTextColor);
    }

    /**
     * With -1, the icon colour is the contrast colour of the toolbar theme. Any other value is
     * used as is. The result tints the play and pause images with SRC_IN and colours the five text
     * views.
     */
    private void applyToolbarColor(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // 0 means the theme has no toolbar_theme attribute; iconColor then keeps its current
            // value.
            if (toolbarTheme != 0) {
                this.iconColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            this.iconColor = bodyTextColor;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(this.iconColor);

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(this.iconColor);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(this.iconColor);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(this.iconColor);

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(this.iconColor);
    }

    private int iconColor = -536870913;

    /**
     * When the audio service connects, the playlists are reconciled: the activity adopts the
     * service's playlist if it is the same one, hands its own playlist to the service only if the
     * service is idle, or takes the service's playlist when it has none of its own.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // If the binder's reference yields no service, the callback returns early and
            // serviceConnected stays false.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // Cast the IBinder and get the AudioService instance
            audioService = (AudioService) serviceBinder.serviceReference.get();
            if (audioService == null)
                return;

            serviceConnected = true;

            setupSeekBar();

            if (playlist != null) {
                Playlist inPlaylist = audioService.getPlaylist();
                // An empty or missing playlist in the service is replaced by this one and tagged
                // with player type 2.
                if (inPlaylist != null && inPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(inPlaylist))
                        playlist = inPlaylist;
                    else {
                        // A different playlist is replaced only when the service is not preparing,
                        // playing or paused, so opening this screen does not interrupt other
                        // playback.
                        if (inPlaylist.state != AudioService.PlaybackState.Preparing
                                && inPlaylist.state != AudioService.PlaybackState.Playing
                                && inPlaylist.state != AudioService.PlaybackState.Paused
                            ) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The service state now decides whether goto-current shows, so the options menu is
                // rebuilt.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the service is paused on the same item the screen shows, the time stops
                    // blinking and stays visible as the paused position.
                    if (((playlist.getCurrentIndex() == trackIndex))) {
                        // We are on the same track
                        if ((audioService.state == AudioService.PlaybackState.Paused)) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                                stopTimeBlink();
                            }
                        }
                    }
                }
            } else {
                // Without its own playlist, the activity takes the service's playlist when it is
                // type 2 and was started from this activity class, matched by full name or by the
                // name fragment. It then shows the service's current track.
                Playlist inPlaylist = audioService.getPlaylist();
                if (inPlaylist != null && inPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String myActivityName = getClass().getName();
                    if (myActivityName.equals(inPlaylist.activityClassName) || myActivityName.contains(inPlaylist.classNameFragment)) {
                        playlist = inPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The service reference is dropped so every guarded call treats playback as
            // unavailable until the next bind.
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * When the cache service connects, the two cache files are loaded, and the shown episode's
     * status, stored seek position and menu items are refreshed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadCache("Podcast36004_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        boolean isCurrentTrack = audioService != null &&
                                (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                        // The stored position is restored only when the service is not on this
                        // track; otherwise setupSeekBar shows the live position instead.
                        if (audioService == null || !isCurrentTrack) {
                            restoreSeekPosition(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * True only when the service holds the same playlist and its track index equals the shown one.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Compares the playlist's own current index, not the service, so it can be true while nothing
     * is playing.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Checks only that the service holds this playlist, not its playback state, so it is also true
     * while stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Skips ids already present, so building the menu never produces duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textId) {
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, textId);
    }

    /**
     * startService comes before binding, so the service keeps running after onStop unbinds. When
     * already connected, only the seek bar is refreshed.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else
            setupSeekBar();
    }

    /**
     * Sets the seek bar and label back to the start, for example after a Stopped state.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Like the STATE_CHANGED handling, the service's state is taken only when the service is on
     * the shown track. Otherwise the controls get the not-playing look, keeping the progress.
     */
    private void syncPlaybackState() {
        if (!isPlayingThisTrack()) {
            updatePlayButtons(false);
            startTimeBlink();
            return;
        }

        // The buttons follow isPlaying, and the state decides the blinking and the status label;
        // Preparing also reports buffering for remote files that are not stored.
        updatePlayButtons(audioService.isPlaying());
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startTimeBlink();
            setStatusState(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused) {
            stopTimeBlink();
            setStatusState(CacheState.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startTimeBlink();
            setStatusState(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            startTimeBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isStored(item.uri)))
                    setStatusMessage(getString(R.string.buffering));
            }
        }
    }

    /**
     * Prefers the cache status and uses the fallback only for NONE. For example, a downloaded file
     * that starts playing shows DOWNLOADED, while an uncached stream shows PLAYING.
     */
    private CacheState resolveCacheStatus(String uri, CacheState fallbackStatus) {
        CacheState status = CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
        }
        if (status != CacheState.NONE)
            return status;
        else
            return fallbackStatus;
    }

    /**
     * getCurrentFile returns "" when nothing is shown, so rejecting empty uris keeps such
     * broadcasts from ever matching.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFile());
    }

    /**
     * NONE when the cache service is unbound, which leaves the stream entry in the context menu
     * available.
     */
    private CacheState getCacheStatus(String uri) {
        if (audioCacheService != null)
            return audioCacheService.getStatus(uri);
        else
            return CacheState.NONE;
    }

    /**
     * False while unbound. Otherwise false for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and
     * true for any other state, such as NONE or CANCELLED.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null)
            return false;
        CacheState status = audioCacheService.getStatus(uri);
        return status != CacheState.QUEUED
                && status != CacheState.DOWNLOADING
                && status != CacheState.DOWNLOADED
                && status != CacheState.PLAYING;
    }

    /**
     * Used by the context menu and onPrepareOptionsMenu to show cancel.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null)
            return false;
        CacheState status = audioCacheService.getStatus(uri);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    /**
     * Narrower than isQueuedOrDownloading; updateMenuItems uses it for the cancel item, so a
     * queued file does not show cancel there.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null)
            return false;
        CacheState status = audioCacheService.getStatus(uri);
        return status == CacheState.DOWNLOADING;
    }

    /**
     * Finds the progress bar lazily and hides it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Pauses only when the service is on the shown track. The cache status is set to PAUSED before
     * the PAUSE intent goes out, so the stored status already matches when the service reacts.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
                (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)) {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
            Intent pausePlaybackIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            startService(pausePlaybackIntent);
        }
    }

    /**
     * Returns without doing anything when there is no playlist or trackIndex is out of range. A
     * bound service first receives this playlist and is marked active before any PLAY intent is
     * sent.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // Local, downloaded and live items play at once from the seek bar position, which is
            // also stored as progress in the cache.
            if (item.isLocalFile() || item.isDownloaded() || item.isLiveStream()) {
                Intent i = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                i.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                i.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);

                if (audioCacheService != null)
                    audioCacheService.setProgress(item.uri, seekPosition);

                setStatusState(CacheState.PLAYING);
                startAudioService(i);
                return;
            } else if (!item.isLiveStream() && item.isRemote()) {
                if (audioCacheService != null) {
                    if (audioCacheService.isStored(item.uri)) {
                        Intent i = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        i.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                        i.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        i.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);

                        audioCacheService.setProgress(item.uri, seekPosition);

                        // Picks the label STREAMING when the service is already on this file with
                        // local playback, and PLAYING otherwise.
                        boolean playingCachedVersion = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback();
                        setStatusState(playingCachedVersion ? CacheState.STREAMING : CacheState.PLAYING);
                        startAudioService(i);
                    } else {
                        // In stream mode the item plays without caching, and the status shows
                        // STREAMING unless the service is already streaming this same file.
                        if (playerType == PlayerType.STREAM) {
                            Intent i = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            i.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                            i.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            i.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);

                            audioCacheService.setProgress(item.uri, seekPosition);

                            boolean playingCachedFile = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                            setStatusState(playingCachedFile ? CacheState.PLAYING : CacheState.STREAMING);
                            startAudioService(i);
                            return;
                        }

                        // Check if this download is allowed - we allow the user to initiate
                        // a download unless one is already in progress.
                        if (canDownload(item.uri)) {
                            String uri = item.uri;
                            if (uri != null && uri.length() > 0) {
                                // The download needs external storage; the current seek position
                                // is stored first, so playback can later resume from there.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // Now initiate the download in our cache service.
                                    audioCacheService.setProgress(item.uri, getSeekPosition());
                                    // Passes true as the second argument, where the download menu
                                    // items pass false. A false return means the service refused
                                    // to start, and the user gets a toast.
                                    if (!audioCacheService.startDownload(uri, true)) {
                                        // Something went wrong, so let the user know
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Attached to the pause button and, while playing, to the buttons container.
     */
    private class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Plays with the preferred mode and logs a Play event.
     */
    private class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast36004");
        }
    }

    /**
     * Milliseconds from the seek bar, or 0 when there is no seek bar.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * playing=true hides play, shows pause and makes a tap on the container pause; false does the
     * reverse.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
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
     * Returns "" when there is no playlist or no item at trackIndex; callers compare against this
     * value, so an empty uri never matches a real file.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * Does nothing while audioService is null. When the service is prepared on this track, the bar
     * takes the service's duration and position. Otherwise it shows the progress stored in the
     * cache for the shown item.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean isCurrentTrack = playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                if (audioService.isPrepared() && isCurrentTrack) {
                    seekBar.setMax(audioService.getDuration());
                    int position = audioService.getPosition();
                    String positionText = "";
                    if (position > 0) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);

                    int duration = audioService.getDuration();
                    String totalText = "";
                    if (duration > 0) {
                        totalText = TimeFormatter.format(duration);
                    } else {
                        totalText = "0:00";
                    }
                    setTotalTime(totalText);

                    // Starts the once-per-second progressUpdater loop only while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    }
                    if (audioCacheService != null && item != null) {
                        int seekPosition = audioCacheService.getProgress(item.uri);
                        String positionText = "";
                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            positionText = TimeFormatter.format(seekPosition);
                        } else {
                            seekBar.setProgress(0);
                            positionText = "0:00";
                        }
                        setCurrentTime(positionText);
                    } else {
                        seekBar.setProgress(0);
                    }
                }

                // Replaced on each call. A user drag seeks the service only when it is on this
                // track, but the label and the cached progress are updated in any case, so a later
                // play starts from the dragged position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean isCurrentTrack = playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                            if (isCurrentTrack)
                                audioService.seekTo(progress);
                            String positionText = TimeFormatter.format(progress);
                            setCurrentTime(positionText);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFile(), progress);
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

                // Shows pause only when the service is playing the shown track.
                updatePlayButtons(audioService.isPlaying() && isCurrentTrack);
            }
        }
    }

    /**
     * Finds and caches the label on first use; this field is not cleared in onStop.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup, for the total time label.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Positions of zero or less show the start of the track.
     */
    private void restoreSeekPosition(String uri) {
        // Reads progress saved in the cache service; does nothing while the service is unbound or
        // the seek bar is missing.
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(uri);
            if (getSeekBar() != null) {
                seekBar.setProgress(seekPosition > 0 ? seekPosition : 0);
                String positionText = seekPosition > 0 ? TimeFormatter.format(seekPosition) : "0:00";
                setCurrentTime(positionText);
            }
        }
    }

    /**
     * Shows the cache service's stored status for the uri; does nothing while unbound.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            setStatusState(audioCacheService.getStatus(uri));
        }
    }

    /**
     * An index without an item is ignored, and trackIndex is left unchanged. Otherwise the header,
     * date, description, status, duration and seek position are filled, and then the menus and
     * playback state are synced.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                // A parsable date is shown relative to now, with minute resolution; an unparsable
                // one is shown as its raw text.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(title);

                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Converted to one-based. For example, index 0 in a playlist of 12 formats
                    // x_of_y with 1 and 12.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                // A null description shows the no_description string instead.
                if (descriptionView != null)
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);

                // The artist section is only shown when an artist is configured
                String artist = "";
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                // The download progress bar stays visible only while the file is DOWNLOADING.
                updateCacheStatus(item.uri);
                if (getCacheStatus(item.uri) != CacheState.DOWNLOADING)
                    hideDownloadProgress();

                // Duration is in seconds, the seek bar works in milliseconds
                if (item.duration > 0) {
                    // For example, 95 seconds give a seek bar maximum of 95000. Items with a
                    // duration of 0 or less keep the previous maximum.
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }
                restoreSeekPosition(item.uri);

                // Menus are updated before syncPlaybackState, which then sets the buttons,
                // blinking and status from the service.
                updateGotoItem();
                updateMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                // The event category includes the activity name resolved from themeId.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, themeId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Toggles goto-current from the service state and rebuilds the options menu only when its
     * visibility actually changes.
     */
    private void updateGotoItem() {
        boolean visible = gotoCurrentItem != null && gotoCurrentItem.isVisible();

        // Shown when the service holds this playlist and the playlist's current index is not the
        // shown track.
        boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
        if (visible != shouldBeVisible && gotoCurrentItem != null) {
            gotoCurrentItem.setVisible(shouldBeVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Applies the same rules as onPrepareOptionsMenu to the stored items, but calls
     * supportInvalidateOptionsMenu only when some visibility changed, which spares a rebuild on
     * every progress broadcast.
     */
    private void updateMenuItems() {
        boolean showOptions = false;

        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);

            // Check whether we even need to show download-related menu items
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isStored(uri);
            if (downloadItem != null) {
                boolean downloadVisible = downloadItem.isVisible();
                boolean shouldBeVisible = downloadable && canDownload(uri);
                boolean visibilityChanged = downloadVisible != shouldBeVisible;
                if (visibilityChanged) {
                    showOptions = true;
                    downloadItem.setVisible(shouldBeVisible);
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = downloadable && isDownloading(uri);
                boolean visibilityChanged = visible != shouldBeVisible;
                if (visibilityChanged) {
                    showOptions = true;
                    cancelDownloadItem.setVisible(shouldBeVisible);
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = audioCacheService.isStored(getCurrentFile());
                boolean visibilityChanged = visible != shouldBeVisible;
                if (visibilityChanged) {
                    showOptions = true;
                    deleteItem.setVisible(shouldBeVisible);
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                showOptions = true;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                showOptions = true;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                showOptions = true;
                deleteItem.setVisible(false);
            }
        }
        if (showOptions)
            supportInvalidateOptionsMenu();
    }

    ////////////////////////////////////////////////////////////////////////////
    // MUSIC SERVICE RECEIVER
    ////////////////////////////////////////////////////////////////////////////
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the five actions registered in onStart; NOW_PLAYING_TEXT_CHANGED is accepted
            // and ignored.
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
                // Applies a state change only for player type 2, and only when the playlist's
                // current index is the shown track and the broadcast item matches that entry.
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // state must name a PlaybackState constant; Enum.valueOf throws for any other
                    // string, including null.
                    AudioService.PlaybackState st = AudioService.PlaybackState.valueOf(state);

                    updatePlayButtons(st == AudioService.PlaybackState.Playing);
                    if (st == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startTimeBlink();
                        setStatusState(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
                        updateGotoItem();
                    }
                    else if (st == AudioService.PlaybackState.Paused) {
                        stopTimeBlink();
                        setStatusState(CacheState.PAUSED);
                    }
                    else if (st == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startTimeBlink();
                        setStatusState(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
                    }
                    else if (st == AudioService.PlaybackState.Preparing) {
                        startTimeBlink();
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isStored(item.uri)))
                                setStatusMessage(getString(R.string.buffering));
                        }
                    }
                } else {
                    // For any other track or player, the shown track is treated as not playing:
                    // progress back to 0:00, the play button shown, and the time blinking.
                    resetProgress();
                    updatePlayButtons(false);
                    startTimeBlink();
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                // Position updates are matched by file uri. Each one is also stored as cache
                // progress, so the position survives leaving the screen.
                if (isCurrentFile(uri)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        String positionText = TimeFormatter.format(seekPosition);
                        setCurrentTime(positionText);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown on this screen
            } else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track while the service holds this
                // playlist. -1 and indexes without an item are ignored by showTrack.
                if (newTrackIndex != trackIndex && isPlaylistPlaying())
                    showTrack(newTrackIndex);
            } else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null)
                    setStatusState(CacheState.ERROR);
            }
        }
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its label.
     */
    private void setStatusState(CacheState state) {
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY)
                statusView.setText("");
            else
                statusView.setText(state.getLabel(this));
        }
    }

    /**
     * Free text, used for buffering, byte counts, errors and the deleted notice.
     */
    private void setStatusMessage(String message) {
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Stopping leaves the view in whatever visibility the last tick set.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null)
            timeBlinker.stop();
    }

    /**
     * Does nothing until the current time label has been looked up. Making the view visible right
     * away makes it appear at once, whatever the last blink left.
     */
    private void startTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // FILE DOWNLOADER RECEIVER
    ////////////////////////////////////////////////////////////////////////////
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // PROGRESS, CANCELLED and ERROR are acted on only for the shown file; DOWNLOADED is
            // registered in the filter but has no branch here.
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
                        // With a known total, the message shows progress against total, and the
                        // bar uses the scaled units. Without a total, only the downloaded byte
                        // count is shown.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progressKb = TimeFormatter.toProgressUnits(progressBytes);
                            int totalKb = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKb);
                                downloadProgress.setProgress(progressKb);
                                // The bar hides itself once the progress reaches the total.
                                downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                            }
                        } else
                            setStatusMessage(
                                    TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        // Progress can move the file from QUEUED to DOWNLOADING, which changes the
                        // cancel item.
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusState(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A non-empty error message is shown inside error_message; otherwise the
                        // generic ERROR label is used.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        else
                            setStatusState(CacheState.ERROR);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // AUDIO CACHE SERVICE RECEIVER
    ////////////////////////////////////////////////////////////////////////////
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the two cache files this screen loads refresh the menus.
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat")
                                || filename.equals("Podcast36004_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Refreshes the menus for the shown file only, since a started download hides
                // download and shows cancel.
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Finished or already present downloads hide the progress bar, show DOWNLOADED and
                // record that status in the cache.
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusState(CacheState.DOWNLOADED);
                        if (audioCacheService != null && uri != null && playlist != null) {
                            // -1 means the service is not on this track: only the status is stored.
                            // Otherwise the service's position is stored along with DOWNLOADED.
                            int progress = -1;
                            if (isPlayingThisTrack())
                                progress = audioService.getPosition();
                            if (progress != -1) {
                                audioCacheService.setProgressWithStatus(uri, progress, CacheState.DOWNLOADED);
                            } else
                                audioCacheService.setStatus(uri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows the deleted notice for 4500 ms. After that, the status comes from the
                // service if it is playing or paused, and from the cache otherwise.
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CacheState newState;
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            newState = CacheState.PLAYING;
                                            setStatusState(newState);
                                        }
                                        else if (audioService.isPaused()) {
                                            newState = CacheState.PAUSED;
                                            setStatusState(newState);
                                        }
                                        else if (audioCacheService != null) {
                                            newState = audioCacheService.getStatus(getCurrentFile());
                                            setStatusState(newState);
                                        }
                                    } else if (audioCacheService != null) {
                                        newState = audioCacheService.getStatus(getCurrentFile());
                                        setStatusState(newState);
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast appears at once, while the status text switches only after the
                        // delay.
                        Toast.makeText(Podcast36004_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Same handling as the downloader's CANCELLED broadcast, except that the progress
                // bar is not hidden here.
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        setStatusState(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        else
                            setStatusState(CacheState.ERROR);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the uri in the FILE extra, not FROM_URI. The status name is
                // parsed with CacheState.valueOf, which throws for a name that is not a constant.
                String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        String status = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
                        if (status != null) {
                            CacheState st = CacheState.valueOf(status);
                            setStatusState(st);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each tick shows or hides the current time label and flips timeVisible; ticks do nothing
     * until the label has been looked up.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Runs while the service is playing or paused, and shows the live position only when the
     * service is on the shown track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentTrack = playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                if (isCurrentTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String positionText = TimeFormatter.format(position);
                        setCurrentTime(positionText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Reschedules itself every 1000 ms only while playing, so pausing ends the loop
                // after one last update.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
}
