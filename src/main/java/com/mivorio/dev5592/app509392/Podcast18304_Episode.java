/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline download.
 * In onStart it binds an audio playback service and an audio cache service, and it registers local
 * receivers for their broadcasts and for the file downloader's broadcasts. In onStop it releases
 * all of them. Choosing a track goes through loadTrack, which fills the header views and then
 * refreshes status, seek bar, menu items and play/pause buttons from whichever services are
 * connected at that moment. Play, pause, download, cancel, delete, stop and rewind requests come
 * from the buttons, the options menu and a context menu. Each is sent either as a direct call on a
 * bound service or as a start intent when that service is not bound. Seek positions are stored in
 * the cache by URI, so a track reopens where it was left.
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

public class Podcast18304_Episode extends MivorioActivity
{
    /**
     * Static, so every instance of this screen shares one checker. isParentReachable asks it about
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Options item for jumping to the playlist's current track. It stays null until
     * onCreateOptionsMenu runs, so each user checks it before touching it.
     */
    private MenuItem goToTrackItem;
    /**
     * Each receiver is created and registered in onStart, then unregistered and set back to null
     * in onStop. The null check in onStart keeps a repeated start from registering the same kind
     * of receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Bound cache service. It is null before cacheConnection connects and after onStop or a
     * disconnect. Most callers then fall back to a start intent or treat the status as NONE.
     */
    private AudioCacheService audioCache;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Bound playback service. It is set only in audioConnection.onServiceConnected and cleared in
     * onStop and onServiceDisconnected, so every use is guarded by a null check or by a helper
     * that includes one.
     */
    private AudioService audioService;
    /**
     * True only while the playback connection is live. Together with bindRequested it tells
     * startAndBind whether it only needs to refresh the seek bar.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * Set when bindService has been called and reset only in onStop. onStart checks it so a
     * pending bind is not requested again before the connection arrives.
     */
    private boolean bindRequested;
    private boolean cacheBindRequested;

    /**
     * Colour for the play and pause icons and the header texts. applyTintColor replaces it with
     * the theme's contrast colour or with the toolbar swatch's foreground colour.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Background taken from the toolbar swatch and copied onto the controls and header layouts.
     */
    private int toolbarColor;
    private View buttonsView;
    /**
     * Playlist being shown. It comes from Podcast18304_PlaylistManager in onStart or onNewIntent.
     * When the service already holds the same list, it is replaced by the service's own instance.
     */
    private Playlist playlist;
    /**
     * Index of the episode shown, or -1 when none is loaded. It is saved under "Track" across
     * recreation and compared with the service's trackIndex to tell whether the service is on this
     * episode.
     */
    private int currentTrack = -1;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with an icon; when
     * false, it removes the share item.
     */
    private boolean shareEnabled = true;
    private ProgressBar downloadProgress;
    /**
     * Flipped on each blink tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean timeBlinkVisible;
    /**
     * Static, so it applies to every instance. It gates the download items in onPrepareOptionsMenu
     * and the two download entries of the context menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Cached view lookups, filled on first use. onStop clears statusText and seekBar so they are
     * looked up again after a restart.
     */
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Play mode taken from the podcast preferences.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Position of this podcast among the app's activities. It is looked up once in onCreate and
     * used to name the analytics event in loadTrack.
     */
    int podcastId = -1;


    /**
     * Main-thread handler that posts the delayed status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // A background of -1 means the swatch has no colour, so both layouts keep their colour.
        // The tint is still reapplied, and a foreground of -1 makes applyTintColor fall back to
        // the theme colour.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null)
            {
                v.setBackgroundColor(toolbarColor);
            }
            v = (LinearLayout) findViewById(R.id.episode_header);
            if (v != null)
            {
                v.setBackgroundColor(toolbarColor);
            }
        }

        applyTintColor(foregroundColor);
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

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Starts playback in the mode read from preferences in onStart. buttonsView also carries this
     * listener whenever the paused or stopped state is shown.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            startPlayback(playMode);

            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast18304");
        }
    }

    /**
     * One shared instance, so updatePlayPauseButtons can swap buttonsView between this listener
     * and the pause listener without creating new objects.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Pauses only when the service is on this playlist and track; pausePlayback checks that.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            pausePlayback();
        }
    }

    private final PauseClickListener pauseClickListener = new PauseClickListener();


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast18304_activity_title);

        // The music_controls stub is filled with episode_controls. setInflatedId(-1), which is
        // View.NO_ID, leaves the inflated root with its own id from the layout.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            // If inflation produced nothing, the stub is hidden so it takes no space.
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is registered for the context menu, so a long press opens the play and
        // download menu built in onCreateContextMenu.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // -1 means the index has not been looked up yet. It is read only once, even if onCreate
        // runs again on the same instance.
        if (podcastId == -1)
        {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast18304");
        }

        // Restores the episode index saved under "Track". Bundle.getInt returns 0 if the key is
        // absent. The track is loaded here only if a playlist already exists; otherwise onStart
        // loads it.
        if (savedInstanceState != null)
        {
            currentTrack = savedInstanceState.getInt("Track");

            if (playlist != null && currentTrack != -1)
            {
                loadTrack(currentTrack);
            }
        }

        // TRACK_INDEX defaults to -1 when the extra is missing. loadTrack returns without changes
        // for an index that has no item.
        if (playlist != null && currentTrack == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast18304_PlaylistManager.getCurrentPlaylist();

                loadTrack(index);
            }
        }

        // The banner goes into contentAdLayout; onDelayedAdLoad asks for it again later.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // While this screen has focus, the volume keys adjust the music stream rather than the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyTintColor to take the contrast colour of the toolbar theme.
        applyTintColor(-1);
    }

    private @SuppressWarnings("deprecation")
    void applyTintColor(int color)
    {
        // -1 is the sentinel for the theme colour. If the theme attribute resolves to 0, tintColor
        // keeps its previous value, which at first is the field's initial colour.
        if (color == -1)
        {
            // initialize with theme colour

            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                int colorRes = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, theme));

                color = colorRes;
                tintColor = colorRes;
            }
        }
        else
        {
            tintColor = color;
        }

        // SRC_IN keeps each icon's shape and alpha but paints it entirely in tintColor. The views
        // are looked up again on each call, not taken from the cached fields.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null)
        {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null)
        {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null)
        {
            tv.setTextColor(tintColor);
        }
    }

    /**
     * startService keeps the playback service running after this screen unbinds. When a connection
     * already exists, no onServiceConnected callback will arrive, so the seek bar is refreshed
     * here instead.
     */
    private void startAndBind(Intent intent)
    {
        startService(intent);
        if (!serviceBound)
        {
            bindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Resolve the cache state for a URI: if the cache is available and reports a definitive state,
     * use it, otherwise fall back to the provided default.
     *
     * @param uri             URI of the audio file
     * @param defaultStatus   default CacheState to use when the cache has no definitive status
     * @return                resolved CacheState
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultStatus)
    {
        // For example, a cache status of DOWNLOADED with a default of PLAYING yields DOWNLOADED,
        // while a cache status of NONE, or no bound cache, yields PLAYING.
        CacheItem.CacheState cacheState = (audioCache != null) ? audioCache.getStatus(uri) : CacheItem.CacheState.NONE;

        return cacheState != CacheItem.CacheState.NONE ? cacheState : defaultStatus;
    }

    private SeekBar seekBar;

    /**
     * Adds an entry only if its id is not present yet, so the base class or a repeated call cannot
     * create a duplicate entry.
     */
    @SuppressWarnings("SameParameterValue")
    private static void addMenuItem(ContextMenu menu, int id, int stringResourceId)
    {
        if (menu.findItem(id) == null)
        {
            menu.add(Menu.NONE, id, Menu.NONE, stringResourceId);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at currentTrack. Broadcast
     * handlers and isCurrentItem reject empty URIs before comparing, so an empty result never
     * matches a broadcast.
     */
    private String getCurrentUri()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null)
            {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Looks the bar up lazily because it may be needed before any download broadcast has found it.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void loadTrack(int currentIndex)
    {
        // Without a playlist or a matching item the method returns early, so currentTrack and
        // every view keep their previous values.
        if (playlist == null)
        {
            // no playlist to load.
            return;
        }

        AudioItem currentItem = playlist.getItem(currentIndex);
        if (currentItem == null)
        {
            // item not found.
            return;
        }

        currentTrack = currentIndex;

        String title = currentItem.title;
        String desc = currentItem.description;
        String date = "";

        // A date that DateParser can read is shown relative to now, with minute resolution and
        // abbreviated units and months. A date it cannot read is shown exactly as stored.
        if (currentItem.date != null && currentItem.date.length() > 0)
        {
            Date pubDate = DateParser.parse(currentItem.date);
            Date now = new Date();

            if (pubDate != null)
            {
                date += DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
            {
                date += currentItem.date;
            }

        }

        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null)
        {
            tv.setText(title);
        }

        tv = (TextView) findViewById(R.id.track_text);

        // The track line is 1-based. For example, index 2 in a list of 10 passes 3 and 10 to the
        // x_of_y string.
        if (currentIndex != -1 && playlist != null)
        {
            String track = getString(R.string.x_of_y, currentIndex+1, playlist.size());
            if (tv != null)
            {
                tv.setText(track);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (tv != null)
            {
                tv.setVisibility(View.GONE);
            }
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0)
        {
            if (tv != null)
            {
                tv.setText(date);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (tv != null)
            {
                tv.setVisibility(View.GONE);
            }
        }

        tv = (TextView) findViewById(R.id.description_text);
        if (tv != null)
        {
            // A null description is replaced with the no_description text; an empty description is
            // shown as it is.
            if (desc == null)
            {
                desc = getString(R.string.no_description);
            }

            tv.setText(desc);
        }

        // The three artist views are shown together only when the artist text is non-empty;
        // otherwise all three are hidden.
        String artist = "";

        tv = (TextView) findViewById(R.id.artist_heading);
        View av = findViewById(R.id.artist_line);
        TextView atv = (TextView) findViewById(R.id.artist_text);

        if (artist.length() > 0)
        {
            if (tv != null)
            {
                tv.setVisibility(View.VISIBLE);
            }
            if (av != null)
            {
                av.setVisibility(View.VISIBLE);
            }
            if (atv != null)
            {
                atv.setText(artist);
                atv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (tv != null)
            {
                tv.setVisibility(View.GONE);
            }
            if (av != null)
            {
                av.setVisibility(View.GONE);
            }
            if (atv != null)
            {
                atv.setVisibility(View.GONE);
            }
        }

        // After the status is shown, the download bar is hidden unless the cache reports
        // DOWNLOADING for this URI. This keeps a bar from an earlier episode from staying visible.
        updateStatusFor(currentItem.uri);
        if (getCacheState(currentItem.uri) != CacheItem.CacheState.DOWNLOADING)
        {
            hideDownloadProgress();
        }

        // The bar's maximum is the item duration times 1000; for example, 90 gives 90000. A
        // duration of 0 or less leaves the previous total text and maximum in place.
        if (currentItem.duration > 0)
        {
            setTotalTimeText(TimeFormatter.formatSeconds(currentItem.duration));
            if (getSeekBar() != null)
            {
                seekBar.setMax(currentItem.duration * 1000);
            }
        }

        // The cached position is applied first. syncPlaybackState then runs last, so when the
        // service is on this track its live position or its stopped reset replaces the cached
        // value.
        restoreSeekProgress(currentItem.uri);

        updateGoToTrackItem();
        updateMenuItems();
        syncPlaybackState();

        // tracking
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
    }

    private CacheItem.CacheState getCacheState(String uri)
    {
        return (audioCache != null) ? audioCache.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    private void pausePlayback()
    {
        // Pauses only when the service holds this playlist and is on currentTrack, so this screen
        // cannot pause a different episode. The cache is marked PAUSED before the PAUSE intent is
        // sent to the service.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == currentTrack)
        {

            if (audioCache != null)
            {
                audioCache.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }

            startService(new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null)
        {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Update the play/pause buttons. True=playing state; false=paused/stopped state.
     * @param isPlaying   True if in playing state, false for paused/stopped state.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if  (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        // Swaps the row's click listener as well, so tapping the row pauses while playing and
        // plays otherwise.
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void showStatusMessage(String text)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            statusText.setText(text);
        }
    }

    private void showStatus(CacheItem.CacheState status)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            // STOPPED and READY blank the status line; every other state shows its own label.
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void updateStatusFor(String currentUri)
    {
        // Without a bound cache this does nothing, and the status line keeps its previous text.
        if (audioCache != null)
        {
            CacheItem.CacheState status = audioCache.getStatus(currentUri);
            showStatus(status);
        }
    }

    private void updateSeekBar()
    {
        // Always looks the bar up again, unlike getSeekBar. It returns before attaching the
        // listener when the service is not bound, so dragging has no effect until the service
        // connects.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
        {
            return;
        }

        boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean isOnCurrentTrack = isPlaylistActive && audioService.trackIndex == currentTrack;

        // Only a prepared service on this playlist and track supplies the maximum and position. In
        // every other case the position comes from the cache entry for the shown item, or the bar
        // is set to 0.
        if (audioService.isPrepared() && isOnCurrentTrack)
        {
            // service is prepared and this the current track--
            // update current seek progress
            int max = audioService.getDuration();
            seekBar.setMax(max);

            int position = audioService.getPosition();

            String text;

            if (position > 0)
            {
                seekBar.setProgress(position);
                text = TimeFormatter.format(position);
            }
            else
            {
                seekBar.setProgress(0);
                text = "0:00";
            }

            setCurrentTimeText(text);

            int total = audioService.getDuration();
            text = total > 0 ? TimeFormatter.format(total) : "0:00";
            setTotalTimeText(text);

            // While playing, progressUpdater is scheduled 1000 ms ahead; it keeps rescheduling
            // itself for as long as the service reports playing.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            AudioItem item;
            if (playlist != null)
            {
                item = playlist.getItem(currentTrack);
            }
            else
            {
                item = null;
            }

            if (audioCache != null && item != null)
            {
                int position = audioCache.getProgress(item.uri);

                String text;

                if (position > 0)
                {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    text = "0:00";
                }

                setCurrentTimeText(text);
            }
            else
            {
                seekBar.setProgress(0);
            }
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Reacts only to user drags. The service is sought only when it is on this track,
                // but the time text and the cache progress are updated in either case, so a later
                // startPlayback begins at the dragged position. Nothing is written when the
                // service is not bound.
                if (fromUser)
                {
                    if (audioService != null)
                    {
                        boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean isOnCurrentTrack = isPlaylistActive && audioService.trackIndex == currentTrack;

                        if (isOnCurrentTrack)
                        {
                            audioService.seekTo(progress);
                        }

                        final String text = TimeFormatter.format(progress);
                        setCurrentTimeText(text);

                        if (audioCache != null)
                        {
                            String uri = getCurrentUri();
                            audioCache.setProgress(uri, progress);
                        }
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

        // The pause button is shown only when the service is playing this exact track; in every
        // other case the play button is shown.
        boolean ready = audioService.isPlaying() && isOnCurrentTrack;
        updatePlayPauseButtons(ready);
    }

    private boolean isCurrentItem(String uri)
    {
        // Null and empty URIs never match, even when getCurrentUri also returns an empty string.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Applies the service's current state when it is on the track shown, as STATE_CHANGED does;
     * otherwise only the play button is shown. The blink timer runs for playing, stopped and
     * preparing, and stops on pause.
     */
    private void syncPlaybackState()
    {
        CacheItem.CacheState status;

        // When the service is missing or on another track, only the play button is shown; status
        // and blinking stay as they were.
        if (!isPlayingThisTrack())
        {
            updatePlayPauseButtons(false);
            return;
        }

        updatePlayPauseButtons(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing)
        {
            updateSeekBar();
            startBlinking();

            status = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);

            showStatus(status);
        }
        else if (state == AudioService.PlaybackState.Stopped)
        {
            resetProgress();
            startBlinking();

            status = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);

            showStatus(status);
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            stopBlinking();

            status = CacheItem.CacheState.PAUSED;

            showStatus(status);
        }
        else if (state == AudioService.PlaybackState.Preparing)
        {
            // media is buffering
            startBlinking();

            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(currentTrack);
                if (audioItem != null)
                {
                    if (audioItem.isRemote() && (audioCache==null || !audioCache.isStored(audioItem.uri)))
                    {
                        String text = getString(R.string.buffering);
                        showStatusMessage(text);
                    }
                }

            }
        }
    }

    /**
     * Handles the playback service's local broadcasts: state changes, position updates, track
     * changes and errors. Each one is applied to the views only when it concerns the episode shown
     * here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action))
            {
                // only state changes of the stream player for the track shown here are applied
                String strState = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);

                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");

                // A broadcast is rejected unless it comes from player type 2, its item matches the
                // playlist's current item, and the playlist's current index equals currentTrack.
                // On rejection, progress is reset, the play button is shown and the time text
                // starts blinking.
                if (playerType != 2 ||
                        playlist == null ||
                        currentItem == null ||
                        playlist.getCurrentIndex() != currentTrack ||
                        !currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();

                    return;
                }

                // strState must be the exact name of a PlaybackState constant. Enum.valueOf throws
                // for any other text, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);

                updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                CacheItem.CacheState status;

                if (state == AudioService.PlaybackState.Playing)
                {
                    updateSeekBar();
                    startBlinking();

                    status = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);

                    showStatus(status);
                }
                else if (state == AudioService.PlaybackState.Paused)
                {
                    stopBlinking();

                    status = CacheItem.CacheState.PAUSED;

                    showStatus(status);
                }
                else if (state == AudioService.PlaybackState.Stopped)
                {
                    resetProgress();
                    startBlinking();

                    status = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);

                    showStatus(status);
                }
                else if (state == AudioService.PlaybackState.Preparing)
                {
                    // media is buffering
                    startBlinking();

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(currentTrack);
                        if (audioItem != null)
                        {
                            if (audioItem.isRemote() && (audioCache==null || !audioCache.isStored(audioItem.uri)))
                            {
                                String text = getString(R.string.buffering);
                                showStatusMessage(text);
                            }
                        }

                    }
                }

                // Only a Playing state refreshes the go-to-track item.
                if (AudioService.PlaybackState.valueOf(strState) == AudioService.PlaybackState.Playing)
                {
                    updateGoToTrackItem();
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action))
            {
                final String currentUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");

                // Positions for other episodes are ignored. For this one, both the seek bar and
                // the cache progress are updated, so the position survives leaving the screen.
                if (isCurrentItem(currentUri))
                {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);

                        final String text = TimeFormatter.format(position);
                        setCurrentTimeText(text);
                    }

                    if (audioCache != null)
                    {
                        audioCache.setProgress(currentUri, position);
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // nothing to update here
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action))
            {
                // A new index is loaded only when the service holds this playlist. The -1 default
                // matches no item, so loadTrack changes nothing for it.
                int index = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
                if (index != currentTrack && isPlaylistActive())
                {
                    loadTrack(index);
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action))
            {
                // Errors are shown only while the service is bound.
                if (audioService != null)
                {
                    showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles the cache service's local broadcasts. Each branch acts only on broadcasts about the
     * shown episode's URI, except LOADED, which is matched by cache file name.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action))
            {
                final String cacheFilename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                if (cacheFilename != null)
                {
                    // Both file names match the pair selected and loaded in onStart and
                    // cacheConnection, so either one finishing its load refreshes the download
                    // menu items.
                    if (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast18304_cache.dat"))
                    {
                        updateMenuItems();
                    }
                }

                return;
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                final String currentUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

                if (currentUri != null && currentUri.length() > 0)
                {
                    if (currentUri.equals(getCurrentUri()))
                    {
                        updateMenuItems();
                    }
                }

                return;
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the progress bar is
                // hidden, the menu is refreshed and the cache status is set to DOWNLOADED.
                final String sourceUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

                if (sourceUri != null && sourceUri.length() > 0)
                {
                    if (sourceUri.equals(getCurrentUri()))
                    {
                        hideDownloadProgress();

                        // update menu items
                        updateMenuItems();

                        showStatus(CacheItem.CacheState.DOWNLOADED);

                        if (audioCache != null && playlist != null)
                        {
                            int position;
                            // Unless the service is on this track the position is -1, and only the
                            // status is written, so the stored progress is kept.
                            if (isPlayingThisTrack())
                            {
                                // The live service position is saved with the status so that
                                // playing from the downloaded file resumes at the same point.
                                position = audioService.getPosition();
                            }
                            else
                            {
                                position = -1;
                            }

                            if (position != -1)
                            {
                                audioCache.setProgressWithStatus(sourceUri, position, CacheItem.CacheState.DOWNLOADED);
                            }
                            else
                            {
                                audioCache.setStatus(sourceUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
                return;
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action))
            {
                final String fileUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0)
                {
                    if (fileUri.equals(getCurrentUri()))
                    {
                        showStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null)
                        {
                            // After 4500 ms the deleted message is replaced. A playing or paused
                            // service sets the status; otherwise the cache status is used, and the
                            // menu is refreshed either way.
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            showStatus(CacheItem.CacheState.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            showStatus(CacheItem.CacheState.PAUSED);
                                        }
                                        else if (audioCache != null)
                                        {
                                            showStatus(audioCache.getStatus(getCurrentUri()));
                                        }
                                    }
                                    else if (audioCache != null)
                                    {
                                        showStatus(audioCache.getStatus(getCurrentUri()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast is shown at once, while the status line keeps the deleted
                        // message until the delayed refresh runs.
                        Toast.makeText(Podcast18304_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action))
            {
                final String sourceUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

                if (sourceUri != null && sourceUri.length() > 0)
                {
                    if (sourceUri.equals(getCurrentUri()))
                    {
                        showStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
                return;
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action))
            {
                final String sourceUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

                if (sourceUri != null && sourceUri.length() > 0)
                {
                    if (sourceUri.equals(getCurrentUri()))
                    {
                        // A non-empty error message is shown in the error_message format;
                        // otherwise the generic ERROR label is shown.
                        final String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            final String statusMessage = context.getString(R.string.error_message, message);
                            showStatusMessage(statusMessage);
                        }
                        else
                        {
                            showStatus(CacheItem.CacheState.ERROR);
                        }

                        updateMenuItems();
                    }
                }
                return;
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                final String streamUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");

                if (streamUri != null && streamUri.length() > 0)
                {
                    if (streamUri.equals(getCurrentUri()))
                    {
                        // The STATUS extra must name a CacheState constant, because valueOf throws
                        // for any other text. A missing extra leaves the status unchanged.
                        final String statusName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
                        if (statusName != null)
                        {
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                            showStatus(status);
                            updateMenuItems();
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles file downloader broadcasts for the shown episode: progress updates, cancellation and
     * errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String currentUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

                if (currentUri != null && currentUri.length() > 0)
                {
                    if (currentUri.equals(getCurrentUri()))
                    {
                        long progress = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);

                        // With a known total, the text shows progress out of total. Both values
                        // then go through toProgressUnits and are cast to int for the bar. For
                        // example, if they come out as 40 and 100, the bar shows 40 of 100; at 100
                        // of 100 it is hidden. A total of 0 shows only the byte count and leaves
                        // the bar as it is.
                        if (total > 0)
                        {
                            final String text = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));

                            showStatusMessage(text);

                            progress = TimeFormatter.toProgressUnits(progress);
                            total = TimeFormatter.toProgressUnits(total);
                            if (downloadProgress == null)
                            {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax((int) total);
                                downloadProgress.setProgress((int) progress);

                                // hide the progress bar once the download is complete.
                                boolean done = progress >= total;
                                downloadProgress.setVisibility(done ? View.GONE : View.VISIBLE);
                            }
                        }
                        else
                        {
                            final String format = context.getString(R.string.downloading_x_bytesize);
                            final String text = TimeFormatter.formatBytes(context, progress, format);

                            showStatusMessage(text);
                        }

                        // Progress can arrive often, but updateMenuItems invalidates the menu only
                        // when some item's visibility actually changes.
                        updateMenuItems();
                    }
                }

                return;
            }
            else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String sourceUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

                if (sourceUri != null && sourceUri.length() > 0)
                {
                    if (sourceUri.equals(getCurrentUri()))
                    {
                        showStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();

                        updateMenuItems();
                    }
                }
                return;
            }
            else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String sourceUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

                if (sourceUri != null && sourceUri.length() > 0)
                {
                    if (sourceUri.equals(getCurrentUri()))
                    {
                        final String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            final String statusMessage = context.getString(R.string.error_message, message);
                            showStatusMessage(statusMessage);
                        }
                        else
                        {
                            showStatus(CacheItem.CacheState.ERROR);
                        }

                        hideDownloadProgress();

                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Lazy lookup. onStop clears the field so the next call finds the view again.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Keeps references to the four items whose visibility updateMenuItems, updateGoToTrackItem
        // and onPrepareOptionsMenu toggle later.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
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

        // Finishes through the base class's three-argument overload rather than the standard one.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops the blink timer after the base class's teardown.
        stopBlinking();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Repeats the banner request into the same layout that onCreate used.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under "Track", which onCreate reads back.
        savedInstanceState.putInt("Track", currentTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void updateMenuItems()
    {
        // Without a cache or a playlist, every download item is hidden. The menu is invalidated
        // only if at least one of them was visible.
        if (audioCache == null || playlist == null)
        {
            boolean itemsChanged = false;

            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                itemsChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                itemsChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                itemsChanged = true;
            }
            if (itemsChanged)
            {
                supportInvalidateOptionsMenu();
            }
        }
        else
        {
            final String uri = getCurrentUri();

            AudioItem item = playlist.getItem(currentTrack);
            // The local flag means the item is remote and not stored in the cache. Download also
            // needs a status that isDownloadable accepts. Cancel needs DOWNLOADING exactly,
            // whereas onPrepareOptionsMenu also shows cancel for QUEUED.
            final boolean isDownloadable = item != null && item.isRemote() && !audioCache.isStored(uri);
            boolean itemsChanged = false;

            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean show = isDownloadable && isDownloadable(uri);
                if (visible != show)
                {
                    downloadItem.setVisible(show);
                    itemsChanged = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean show = isDownloadable && isDownloading(uri);
                if (visible != show)
                {
                    cancelDownloadItem.setVisible(show);
                    itemsChanged = true;
                }
            }

            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                // Delete is offered only for a remote item whose file the cache holds.
                boolean show = item != null && item.isRemote() && audioCache.isStored(getCurrentUri());

                if (visible != show)
                {
                    deleteItem.setVisible(show);
                    itemsChanged = true;
                }
            }
            // Invalidating only when something changed keeps frequent broadcasts from rebuilding
            // the menu each time.
            if (itemsChanged)
            {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True when the service is bound and holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index, not the service's trackIndex, with the episode
     * shown.
     */
    private boolean isOnCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == currentTrack;
    }

    private boolean isDownloading(String uri)
    {
        return audioCache != null && (audioCache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * For example, QUEUED and DOWNLOADING return true; NONE, which is also the result without a
     * cache, returns false.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        CacheItem.CacheState status = audioCache != null ? audioCache.getStatus(uri) : CacheItem.CacheState.NONE;
        return status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * False without a cache. Otherwise every status except QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING allows a download, for example NONE, CANCELLED, ERROR or PAUSED.
     */
    private boolean isDownloadable(String uri)
    {
        if (audioCache == null)
        {
            return false;
        }

        CacheItem.CacheState status = audioCache.getStatus(uri);
        return status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
    }

    /**
     * True whenever the service holds this playlist at currentTrack, whether it is playing,
     * paused, stopped or preparing.
     */
    private boolean isPlayingThisTrack()
    {
        return audioService != null && playlist != null &&
                (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (goToTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                // Go-to-track is visible only when the service holds this playlist and the
                // playlist's current index is set and differs from the episode shown.
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();

                goToTrackItem.setVisible(isPlayingThisPlaylist && playlistTrackIndex != -1 && playlistTrackIndex != currentTrack);
            }
            else
            {
                goToTrackItem.setVisible(false);
            }
        }

        // Unlike updateMenuItems, this sets visibility directly each time the menu is prepared,
        // and it shows cancel for QUEUED as well as DOWNLOADING.
        if (downloadEnabled && audioCache != null && playlist != null)
        {
            final String uri = getCurrentUri();

            AudioItem item = playlist.getItem(currentTrack);
            final boolean isDownloadable = item != null && item.isRemote() && !audioCache.isStored(uri);

            if (downloadItem != null)
            {
                downloadItem.setVisible(isDownloadable && isDownloadable(uri));
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(item != null && item.isRemote() && audioCache.isStored(getCurrentUri()));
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
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        Intent intent;

        // The ids 11 to 19 match the entries added in onCreateContextMenu.
        switch (menuItem.getItemId())
        {
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(currentTrack);
                    if (currentItem != null)
                    {
                        // Id 11, download and play. The pending intent gets a fresh request code
                        // from RequestCodes.next and starts this track after the download. It goes
                        // through the bound cache or, when the cache is not bound, as extras on a
                        // DOWNLOAD start intent.
                        final int autoPlayTag = RequestCodes.next();

                        PendingIntent autoPlayIntent = Podcast18304.createPlayPendingIntent(this, playlist, currentTrack, currentItem.title, autoPlayTag);

                        if (audioCache != null)
                        {
                            audioCache.downloadFile(getCurrentUri(), false, true, autoPlayIntent);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast18304");
                    }
                }
                return true;
            }

            case 12:
            {
                // Id 12, download without autoplay, sent through the bound cache or a DOWNLOAD
                // intent with AUTOPLAY false.
                if (audioCache != null)
                {
                    audioCache.startDownload(getCurrentUri(), false);
                }
                else
                {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            return true;

            case 13:
                // Id 13, cancel, which works only through a bound cache; without one the selection
                // is consumed and nothing happens.
                if (audioCache != null)
                {
                    audioCache.cancelDownload(getCurrentUri());
                }
                return true;

            case 19:
            {
                // Id 19, delete, sent through the bound cache or a DELETE start intent.
                if (audioCache != null)
                {
                    audioCache.deleteFile(getCurrentUri());
                }
                else
                {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
            }
            return true;

            case 14:
            {
                // Id 14 always streams, whatever the preferred mode; id 15 uses the mode from
                // preferences.
                startPlayback(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast18304");
            }
            return true;

            case 15:
            {
                startPlayback(playMode);

                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast18304");
            }
            return true;

            case 16:
            {
                // Id 16 pauses only when the service is on this track.
                if (isPlayingThisTrack())
                {
                    pausePlayback();
                }
            }
            return true;

            case 17:
            {
                // Id 17 sends STOP only when the service holds this playlist.
                if (isPlaylistActive())
                {
                    intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }
            return true;

            case 18:
            {
                // Id 18 seeks the service to 0 whenever it holds this playlist, even on another
                // track. Cache progress is cleared for the playlist's current item, and the seek
                // bar is reset only when the service is on the episode shown.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null)
                        {
                            audioCache.setProgress(item.uri, 0);
                        }
                    }

                    if (getSeekBar() != null)
                    {
                        if (isPlayingThisTrack())
                        {
                            seekBar.setProgress(0);

                            final String text = "0:00";
                            setCurrentTimeText(text);
                        }
                    }
                }
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // With no cache or playlist, the menu shows just its header.
        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCache == null || playlist == null)
        {
            // nothing to offer without cache or playlist
            return;
        }

        AudioItem item = playlist.getItem(currentTrack);

        // Download, cancel, stream, pause and stop entries are built only for a remote item that
        // is not stored. Stored or local items get play, pause and stop instead.
        final boolean isDownloadable = item != null && item.isRemote() && !audioCache.isStored(getCurrentUri());

        if (isDownloadable)
        {
            if (downloadEnabled && isDownloadable(getCurrentUri()))
            {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentUri()))
            {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            final String uri = getCurrentUri();
            CacheItem.CacheState itemStatus = audioCache != null ?
                    audioCache.getStatus(uri) :
                    CacheItem.CacheState.NONE;
            // Streaming is offered only when the cache is not already streaming, downloading,
            // playing or pausing this item and has not downloaded it. For example, NONE or
            // CANCELLED allows it.
            final boolean isStreamable = itemStatus != CacheItem.CacheState.STREAMING &&
                    itemStatus != CacheItem.CacheState.DOWNLOADING &&
                    itemStatus != CacheItem.CacheState.DOWNLOADED &&
                    itemStatus != CacheItem.CacheState.PLAYING &&
                    itemStatus != CacheItem.CacheState.PAUSED;

            if (isStreamable)
            {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isPlayingThisTrack() && audioService.isPlaying())
            {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else
        {
            // With no service, isPlayingThisTrack is false, so the condition holds, play is always
            // added and audioService.isPlaying is never reached.
            if (audioService == null)
            {
                if (!isPlayingThisTrack() || !audioService.isPlaying())
                {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else
            {
                if (!isPlayingThisTrack() || !audioService.isPlaying())
                {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }

        // Uses the field directly. After onStop it is null until something looks the bar up again,
        // and rewind is then left out.
        if (seekBar != null && seekBar.getProgress() > 0)
        {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete is offered for any stored file, whether or not the item is remote.
        if (audioCache.isStored(getCurrentUri()))
        {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    private void updateGoToTrackItem()
    {
        if (goToTrackItem != null)
        {
            final boolean currentlyVisible = goToTrackItem.isVisible();
            // Enabled when a track is shown, the service holds this playlist and the playlist's
            // current index differs from it. The menu is invalidated only when visibility flips.
            boolean goToTrackEnabled = (audioService != null) &&
                    (currentTrack != -1) &&
                    isPlaylistActive() &&
                    !isOnCurrentTrack();
            if (currentlyVisible != goToTrackEnabled)
            {
                goToTrackItem.setVisible(goToTrackEnabled);
                supportInvalidateOptionsMenu();
            }

        }
    }

    /**
     * A stored position of 0 or less shows the start of the track.
     */
    private void restoreSeekProgress(String uri)
    {
        if (audioCache != null)
        {
            int position = audioCache.getProgress(uri);
            if (getSeekBar() != null)
            {
                // Negative or zero stored positions both show 0 and "0:00".
                seekBar.setProgress(position > 0 ? position : 0);

                final String text = position > 0 ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(text);
            }
        }
    }

    /**
     * Lazy lookup. The blink timer starts only after this has found the view, because
     * startBlinking requires the field to be set.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        Intent intent;

        switch (menuItem.getItemId())
        {
            case R.id.download:
                if (audioCache != null)
                {
                    audioCache.startDownload(getCurrentUri(), false);
                }
                else
                {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCache != null)
                {
                    audioCache.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.delete:
                if (audioCache != null)
                {
                    audioCache.deleteFile(getCurrentUri());
                }
                else
                {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case R.id.goto_current_track:
            {
                String errorText = null;

                if (playlist == null)
                {
                    errorText = getString(R.string.error_no_playlist);
                }
                else
                {
                    int currentIndex = playlist.getCurrentIndex();

                    // Loads the playlist's current index; -1 shows a toast instead. With no
                    // playlist, the no-playlist error is toasted.
                    if (currentIndex != -1)
                    {
                        loadTrack(currentIndex);
                    }
                    else
                    {
                        errorText = getString(R.string.no_current_track);
                    }
                }

                if (errorText != null)
                {
                    Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                }
            }
            return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.share:
            {
                String postDetails = "";
                // Without a playlist, the shared text names only the screen title. With a playlist
                // but no item at currentTrack, the text becomes empty.
                String url = getTitle().toString();

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null)
                    {
                        String excerpt;

                        excerpt = item.title;

                        boolean hasAuthor = (item.artist != null && item.artist.length() > 0);
                        boolean hasSource = (item.album != null && item.album.length() > 0);
                        boolean hasDate = (item.date != null && item.date.length() > 0);

                        // Builds "title (artist, album, date) uri". For example, with artist A and
                        // no album, a parsable date gives "Ep (A, date) uri". A date that does not
                        // parse is left out, so with only such a date the result is "Ep () uri".
                        if (hasAuthor || hasSource || hasDate)
                        {
                            excerpt += " (";
                            if (hasAuthor)
                            {
                                excerpt += item.artist;
                                if (hasSource)
                                {
                                    excerpt += ", " + item.album;
                                }
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(item.date);
                                    if (date != null)
                                    {
                                        excerpt += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasSource)
                            {
                                excerpt += item.album;
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(item.date);
                                    if (date != null)
                                    {
                                        excerpt += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date date = DateParser.parse(item.date);
                                if (date != null)
                                {
                                    excerpt += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            excerpt += ")";
                        }

                        postDetails = excerpt + " " + item.uri;
                    }

                    url = postDetails;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, url));

                startActivity(intent);
            }
            return true;

            case R.id.stop:
                // Stop and rewind behave the same as context ids 17 and 18.
                if (isPlaylistActive())
                {
                    intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);

                }
            return true;

            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null)
                        {
                            audioCache.setProgress(item.uri, 0);
                        }
                    }

                    if (getSeekBar() != null)
                    {
                        if (isPlayingThisTrack())
                        {
                            seekBar.setProgress(0);

                            final String text = "0:00";
                            setCurrentTimeText(text);
                        }
                    }
                }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // Stores the new intent so later getIntent calls, such as onStart's, read its
            // TRACK_INDEX.
            setIntent(intent);

            // check to see if we're loading from the playlist
            Playlist currentList = Podcast18304_PlaylistManager.getCurrentPlaylist();
            // Takes the manager's current playlist when there is one; otherwise the previous
            // playlist stays.
            if (currentList != null)
            {
                playlist = currentList;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            // Without TRACK_INDEX the shown track is left unchanged.
            if (index != -1)
            {
                loadTrack(index);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // finish runs before the base handler, so the screen closes even if the base class would
        // otherwise navigate elsewhere.
        finish();

        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // On a first start, loadTrack usually runs before either service is bound and shows only
        // the playlist data. The connection callbacks refresh status and position later.
        if (playlist == null)
        {
            playlist = Podcast18304_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            if (currentTrack != -1)
            {
                loadTrack(currentTrack);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                    {
                        loadTrack(index);
                    }
                }
            }
        }

        // Read again on each start, so a mode changed in the preferences screen applies on return.
        playMode = PodcastPreferences.getPlayMode(this);

        // The playback service is only bound here, with START and player type 2, and is not
        // started; startAndBind starts it when playback begins.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache is started as well as bound, with BIND_IMPORTANT. If it is already bound, only
        // the two cache files are reselected and reloaded.
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && audioCache != null)
        {
            audioCache.selectFile("audio_cache.dat");
            audioCache.loadCache("Podcast18304_cache.dat");
        }

        // Create listener for audio service events
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Returns at once if the playback service has not connected yet; audioConnection calls it
        // again when it does.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Asks for the cache to be saved while audioCache may still reference the bound service,
        // because it is cleared just below.
        AudioCacheService.requestSaveCache(this, audioCache);

        // Resets both flags together so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
            audioService = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }

        // Broadcast manager
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing the cached views forces fresh lookups after a restart.
        statusText = null;

        seekBar = null;
    }

    private void resetProgress()
    {
        // Also sets the time text to "0:00", even when no seek bar is found.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        final String text = "0:00";
        setCurrentTimeText(text);
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            // If the service instance is gone, the callback returns without marking the connection
            // bound, so bindRequested stays set.
            audioService = (AudioService) serviceBinder.serviceReference.get();

            if (audioService == null)
            {
                return;
            }

            serviceBound = true;

            updateSeekBar();
            if (playlist != null)
            {
                // takes this list as a new playlist for the service to use.
                Playlist playlist = audioService.getPlaylist();
                // If the service holds the same list, this screen adopts the service's instance.
                // If it holds a different list, that list is replaced only when it is not
                // preparing, playing or paused. If it holds an empty list, this one is always
                // pushed.
                if (playlist != null && playlist.size() != 0)
                {
                    if (Podcast18304_Episode.this.playlist.isSamePlaylist(playlist))
                    {
                        // use the service's instance of the same playlist
                        Podcast18304_Episode.this.playlist = playlist;
                    }
                    else
                    {
                        // don't overwrite the service's playlist if its currently preparing,
                        // playing or paused
                        if (playlist.state != AudioService.PlaybackState.Preparing && playlist.state != AudioService.PlaybackState.Playing && playlist.state != AudioService.PlaybackState.Paused)
                        {
                            audioService.setPlaylist(Podcast18304_Episode.this.playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(Podcast18304_Episode.this.playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();

                // A service paused on this track stops the blink, so the time text stays still.
                if (audioService != null && Podcast18304_Episode.this.playlist.getCurrentIndex() == currentTrack && audioService.state == AudioService.PlaybackState.Paused)
                {
                    AudioItem currentItem = Podcast18304_Episode.this.playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                    {
                        stopBlinking();
                    }
                }
            }
            else
            {
                // no playlist, but check to see if the last playlist is playing
                // and the activity matches.

                Playlist playlist = audioService.getPlaylist();

                // Without a playlist here, a non-empty service playlist is adopted only for player
                // type 2 and when this class matches the playlist's recorded class name or
                // fragment. Its current track is then loaded.
                if (playlist != null && playlist.size() > 0)
                {
                    if (audioService.getPlayerType() == 2)
                    {
                        String name = Podcast18304_Episode.this.getClass().getName();
                        if (name.equals(playlist.activityClassName) || name.contains(playlist.classNameFragment))
                        {
                            Podcast18304_Episode.this.playlist = playlist;
                            loadTrack(Podcast18304_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // bindRequested stays true, so onStart will not bind again until onStop resets it.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            audioCache = (AudioCacheService) serviceBinder.serviceReference.get();
            // Marked bound even if the service instance is gone, so onStop still unbinds.
            cacheBound = true;

            if (audioCache != null)
            {
                // The file is selected before loading; the LOADED broadcast that follows refreshes
                // the menu items.
                audioCache.selectFile("audio_cache.dat");
                audioCache.loadCache("Podcast18304_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null)
                    {
                        updateStatusFor(item.uri);

                        // only restore from the cache if the service isn't on this track.
                        boolean statusRestored = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == currentTrack;

                        if (!statusRestored)
                        {
                            restoreSeekProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            audioCache = null;
        }
    };

    private void startPlayback(PlayerType playerType)
    {
        // Does nothing unless currentTrack is a valid index. A bound service receives this
        // playlist, player type 2 and active state before any intent is sent.
        if (playlist != null && playlist.isValidIndex(currentTrack))
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(currentTrack);
            if (item != null)
            {
                // Cached or downloaded items and live streams play at once from the current seek
                // position, which is also stored in the cache.
                if (item.isLocalFile() || item.isDownloaded() || item.isLiveStream())
                {
                    // set up the intent to start the audio service
                    Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

                    int position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", position);

                    if (audioCache != null)
                    {
                        audioCache.setProgress(item.uri, position);
                    }

                    CacheItem.CacheState status = CacheItem.CacheState.PLAYING;

                    showStatus(status);

                    startAndBind(intent);
                    return;
                }
                else if (!item.isLiveStream() && item.isRemote())
                {
                    if (audioCache != null)
                    {
                        if (audioCache.isStored(item.uri))
                        {
                            // set up the intent to start the audio service
                            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", currentTrack);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

                            int position = getSeekPosition();
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", position);

                            audioCache.setProgress(item.uri, position);

                            CacheItem.CacheState status = CacheItem.CacheState.PLAYING;

                            // For a stored file, the status shows STREAMING instead of PLAYING if
                            // the service is currently streaming this same item.
                            if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming())
                            {
                                status = CacheItem.CacheState.STREAMING;
                            }

                            showStatus(status);

                            startAndBind(intent);
                            return;
                        }
                        else
                        {
                            // If the file is not stored and the mode is STREAM, playback goes
                            // straight to the service. The status shows PLAYING instead of
                            // STREAMING if the service is already playing this item locally.
                            if (playerType == PlayerType.STREAM)
                            {
                                // set up the intent to start the audio service
                                Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", currentTrack);
                                intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

                                int position = getSeekPosition();
                                intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", position);

                                audioCache.setProgress(item.uri, position);

                                CacheItem.CacheState status = CacheItem.CacheState.STREAMING;

                                if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isLocalPlayback())
                                {
                                    status = CacheItem.CacheState.PLAYING;
                                }

                                showStatus(status);

                                startAndBind(intent);
                                return;
                            }
                            else if (isDownloadable(item.uri))
                            {
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0)
                                {

                                    if (StorageUtils.isExternalStorageAvailable())
                                    {
                                        audioCache.setProgress(item.uri, getSeekPosition());
                                        if (!audioCache.startDownload(uri, true))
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
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void startBlinking()
    {
        // Does nothing until currentTimeText has been looked up. When it runs, it makes the text
        // visible so the blinking starts from a shown state.
        if (blinker != null && currentTimeText != null)
        {
            blinker.start();
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopBlinking()
    {
        if (blinker != null)
        {
            blinker.stop();
        }
    }

    /**
     * Each tick sets the time text's visibility from timeBlinkVisible and then flips the flag, so
     * consecutive ticks alternate the text between shown and hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs only while the seek bar and service exist and the service is playing or paused,
            // and updates the bar only for this track. It reschedules itself 1000 ms ahead only
            // while playing, so after a pause it runs at most once more.
            if (seekBar != null && audioService != null)
            {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused()))
                {
                    boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isOnCurrentTrack = isPlaylistActive && audioService.trackIndex == currentTrack;

                    if (isOnCurrentTrack)
                    {
                        int position = audioService.getPosition();
                        if (position > 0)
                        {
                            seekBar.setProgress(position);

                            final String text = TimeFormatter.format(position);
                            setCurrentTimeText(text);
                        }
                        else
                        {
                            seekBar.setProgress(0);

                            final String text = "0:00";
                            setCurrentTimeText(text);
                        }
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast18304_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
