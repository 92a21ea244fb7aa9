/*
 * Shows one podcast episode from the shared playlist and controls its playback, download and cache
 * state. onStart takes the playlist and track, binds AudioService, starts and binds
 * AudioCacheService, and registers three local broadcast receivers; onStop saves the cache and
 * undoes the binds and registrations. Buttons, the options menu and the context menu call the
 * bound services directly, or send intents with action strings when a service is not bound.
 * Incoming broadcasts are matched to the shown episode by comparing their URI or item with
 * getCurrentUri or the playlist's current item. They then update the status text, seek bar,
 * play/pause buttons and menu visibility. trackIndex is the shared key: loadTrack sets it, and
 * almost every helper reads the playlist item at that index.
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
import com.mivorio.dev5592.app509392.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for one episode; it overrides MivorioActivity hooks such as setContentView() and
 * onToolbarSwatchReady() and keeps all playback and cache state in the fields below.
 */
public class Podcast15752_Episode extends MivorioActivity
{
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getActivityIndex, and loadTrack
     * passes it to AppUtils.getActivityName to build the analytics category.
     */
    int sourceId = -1;

    //Track index
    private int trackIndex = -1;

    //Player type
    private PlayerType playerType = PlayerType.STREAM;

    //Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * A non-null receiver field means that receiver is registered with broadcastManager. onStart
     * registers a receiver only while its field is null, and onStop unregisters it and nulls the
     * field, so a receiver is never registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    //Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    //Play list
    private Playlist playlist;

    //Menu items
    private MenuItem gotoCurrentItem, downloadItem, cancelDownloadItem, deleteItem;

    //Controls
    private ProgressBar downloadProgress;
    /**
     * The seek bar's range is in milliseconds: loadTrack sets the max to duration seconds × 1000,
     * and setupSeekBar replaces it with the service's duration. onStop nulls the field, and
     * getSeekBar or setupSeekBar find the view again.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily on first use by setCurrentTime, setTotalTime, showStatus and
     * setStatusMessage, so each may still be null before those run.
     */
    private TextView currentTimeText, totalTimeText, statusText;
    /**
     * updatePlayPauseButtons keeps only one of these visible: pause while playing, play otherwise.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Container around the buttons; its click listener is swapped between the play and pause
     * listeners so a tap anywhere on it matches the visible button.
     */
    private View buttonsView;

    //Audio service
    private AudioService audioService;
    /**
     * True only after audioConnection receives a non-null service; cleared by onStop and by
     * onServiceDisconnected. While it is false, audioService is not used for binding decisions.
     */
    private boolean serviceConnected;
    /**
     * Set just before each bindService call so that onStart does not issue a second bind while the
     * first has not connected yet; onStop clears it together with serviceConnected.
     */
    private boolean serviceBindPending;

    //Cache service
    private AudioCacheService cacheService;
    /**
     * cacheServiceStarted is set when onStart starts and binds the cache service,
     * cacheServiceBound when the connection arrives. onStop clears both after unbinding, so the
     * next onStart starts and binds again.
     */
    private boolean cacheServiceBound, cacheServiceStarted;

    /**
     * Toggled by blinkTask on every tick; it decides whether the current-time text is shown or
     * hidden on the next tick.
     */
    private boolean blinkVisible;

    /**
     * Main-thread handler used for the delayed status refresh after a DELETED cache broadcast.
     */
    private final Handler handler = new Handler();

    //Toolbar and menu item color
    private int swatchColor;
    /**
     * Tint for the play/pause icons and the time, status, track and date texts; applyColor
     * replaces it from the toolbar theme or from the swatch contrast colour.
     */
    private int toolbarColor = -536870913;

    /**
     * Static, so it is shared by every instance; it gates the download and cancel menu entries and
     * the download context entries. No code in this class changes it.
     */
    private static boolean downloadEnabled = true;

    // Parent class lookup
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Not reassigned in this class, so onCreateOptionsMenu keeps the share item and shows it as an
     * action with an icon.
     */
    private boolean showShareOption = true;

    //Blinks the playing position text
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        // One blink step: paused playback starts the timer, and stopBlinking stops it and forces
        // the text visible so it is not left hidden.
        @Override
        public void run()
        {
            // currentTimeText is found lazily by setCurrentTime, so a tick before that lookup does
            // nothing.
            if (currentTimeText != null)
            {
                // Applies the current flag before flipping it, so successive ticks alternate shown
                // and hidden.
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of possible parent activities, read from a string-array resource and used by the
        // base class for up navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isParentReachable()
    {
        // The static checker is shared by all instances; the "material" key is passed through
        // unchanged.
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isDetailActivity()
    {
        return true;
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
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15752_activity_title);

        // The playback controls are inflated from episode_controls into the music_controls stub
        // when the layout has one. NO_ID leaves the inflated root with the id from its own layout
        // instead of the stub's id.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            // inflate() returns the inflated root; if it is null, the stub is hidden so it takes
            // no space.
            if (musicControlsStub.inflate() == null)
                musicControlsStub.setVisibility(View.GONE);
        }


        // Each control is registered for a context menu, so a long press on the play button, pause
        // button or container opens the episode actions built in onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Resolved once per instance; the -1 check keeps an already known index.
        if (sourceId == -1)
            sourceId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast15752");


        //Get the cached playlist and make sure we have a valid track index
        if (savedInstanceState != null)
        {
            // Reads the index written by onSaveInstanceState under "Track"; Bundle.getInt yields 0
            // if the key is missing. onStart later reloads the track from this field.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        //Get the intent and playlist
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast15752_PlaylistManager.getCurrentPlaylist();

                loadTrack(newTrackIndex);
            }
        }


        // Loads a banner into the content ad container; onDelayedAdLoad repeats the same load when
        // the base class asks for it later.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        //Register for the hardware volume control buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyColor to derive the colour from the toolbar theme; onToolbarSwatchReady
        // calls it again with the swatch contrast colour.
        applyColor(-1);
    }


    @Override
    public void onBackPressed()
    {
        finish();

        super.onBackPressed();
    }
    
    
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // Replacing the intent lets a later onStart read TRACK_INDEX from the new intent
            // instead of the one that created the activity.
            setIntent(intent);

            // The playlist is replaced only when the manager has a current one, so a null result
            // keeps the episode list already shown.
            Playlist newPlaylist = Podcast15752_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;

            // An absent extra yields -1, and then the shown track is left as it is.
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1)
                loadTrack(newTrackIndex);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Saved so onCreate can restore the shown episode after the activity is recreated.
        savedInstanceState.putInt("Track", trackIndex);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // Takes the manager's current playlist only when none is held, so a playlist adopted from
        // the service in audioConnection is kept across stop and start.
        if (playlist == null)
            playlist = Podcast15752_PlaylistManager.getCurrentPlaylist();

        if (playlist != null)
        {
            int newTrackIndex = -1;

            // The index already held wins over the intent extra, so returning to the activity
            // shows the episode last viewed, not the one first launched.
            if (this.trackIndex != -1)
                newTrackIndex = this.trackIndex;
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                    newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            }

            if (newTrackIndex != -1)
                loadTrack(newTrackIndex);
        }

        //Get the default player type
        playerType = PodcastPreferences.getPlayMode(this);

        //If we are not bound and don't have an outstanding bind pending, bind to the audio service
        if (!serviceConnected && !serviceBindPending)
        {
            // Marked pending before the bind so that a second onStart before the connection
            // arrives does not bind again.
            serviceBindPending = true;

            // BIND_AUTO_CREATE creates the audio service if it is not running; the result arrives
            // in audioConnection.onServiceConnected.
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        //If we are not bound and have not already started, start the cache service
        if (!cacheServiceBound && !cacheServiceStarted)
        {
            // startService runs before bindService, so the cache service stays started after this
            // activity unbinds in onStop; a started service keeps running until it is stopped,
            // regardless of bound clients.
            cacheServiceStarted = true;

            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null)
        {
            //Refresh the cache entries
            cacheService.selectFile("audio_cache.dat");
            // Loads the same two cache files as cacheConnection.onServiceConnected, so a
            // still-bound service gets the same refresh as a fresh connection.
            cacheService.loadCache("Podcast15752_cache.dat");
        }

        //Register broadcast receivers;
        if (audioReceiver == null)
        {
            // The filter also carries CATEGORY_DEFAULT, so broadcasts with that category match as
            // well as broadcasts with no category.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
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
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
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
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Runs last so the seek bar reflects whatever is known now; without a bound audio service
        // it only re-finds the view, and audioConnection calls it again once the service connects.
        setupSeekBar();
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }


    @Override
    public void onStop()
    {
        super.onStop();
        // Stops the blink timer and shows the time text, so no tick runs while the activity is
        // stopped.
        stopBlinking();

        //Save cache entries.
        AudioCacheService.requestSaveCache(this, cacheService);

        //Unbind audio service if it is bound.
        if (serviceConnected)
        {
            // After unbinding, all three audio fields are reset so the next onStart binds from
            // scratch.
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindPending = false;
            audioService = null;
        }

        //Unbind cache service if it is bound.
        if (cacheServiceBound)
        {
            // cacheServiceStarted is cleared with the bound flag, so the next onStart both starts
            // and binds the cache service again.
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }

        //Unbind receivers if they are bound
        if (audioReceiver != null)
        {
            // Unregistered receivers are nulled so onStart registers fresh ones.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        //Release held resources
        statusText = null;
        seekBar = null;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        //Get menu items
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption)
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
            //Remove the share option.
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.rewind:
                // Rewind acts only when this playlist is the one loaded in the service; it seeks
                // the service's current track to 0 and saves 0 as that track's progress.
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);

                    //Remember that the user wants to start from the beginning in the future
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null)
                            cacheService.setProgress(currentTrack.uri, 0);
                    }

                    // The seek bar is reset only when the shown episode is the one the service
                    // holds, so rewinding from another episode's screen leaves this bar alone.
                    if (getSeekBar() != null && isCurrentlyPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;

            case R.id.stop:
                if (isPlaylistPlaying())
                {
                    // Stop goes to the service as a STOP intent, not as a call on the bound
                    // instance.
                    intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null)
                {
                    // Jumps the view to the playlist's current item; -1 means the playlist has no
                    // current item, which is reported with a toast.
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                        loadTrack(index);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.download:
                if (cacheService != null)
                {
                    // With the cache service bound the download starts directly; otherwise a
                    // DOWNLOAD intent carries the URI with AUTOPLAY false. getCurrentUri returns
                    // "" when no episode is loaded.
                    cacheService.startDownload(getCurrentUri(), false);
                }
                else
                {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case R.id.cancel_download:
                if (cacheService != null)
                {
                    // Cancel works only through the bound service; there is no intent form here.
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;

            case R.id.delete:
                if (cacheService != null)
                {
                    // Same direct-call-or-intent choice as download, with the DELETE action.
                    cacheService.deleteFile(getCurrentUri());
                }
                else
                {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.share:
                // Builds "title (artist, album, date) uri", leaving out missing parts. Example:
                // artist "Band", album "Vol", a date DateParser cannot parse: "T (Band, Vol)" then
                // a space and the URI. Without a playlist the activity title is shared instead.
                String message = "";
                String activityTitle = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null)
                    {
                        //Get the date and validate it
                        String title = episode.title;
                        String artistText = episode.artist;
                        String albumText = episode.album;
                        String dateText = episode.date;

                        boolean haveArtist = artistText != null && artistText.length() > 0;
                        boolean haveAlbum = albumText != null && albumText.length() > 0;
                        boolean haveDate = dateText != null && dateText.length() > 0;

                        if (haveArtist || haveAlbum || haveDate)
                        {
                            message = title + " (";
                            Date date;

                            if (haveArtist)
                            {
                                message += artistText;

                                if (haveAlbum)
                                    message += ", " + albumText;

                                if (haveDate)
                                {
                                    // A date that DateParser cannot parse is left out; a parsed
                                    // one is formatted as an abbreviated date without time.
                                    date = DateParser.parse(dateText);
                                    if (date != null)
                                        message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (haveAlbum)
                            {
                                message += albumText;
                                if (haveDate)
                                {
                                    date = DateParser.parse(dateText);
                                    if (date != null)
                                        message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (haveDate)
                            {
                                date = DateParser.parse(dateText);
                                if (date != null)
                                    message += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }

                            message += ")";
                        }

                        //Add a space and the url
                        message = (message.length() > 0) ? (message + " " + episode.uri) : (title + " " + episode.uri);
                    }
                    activityTitle = message;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // listening_to is a format string that receives the built text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
                startActivity(intent);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentItem != null)
        {
            // The goto item is shown only when the service holds this playlist, that playlist has
            // a current item, and that item is not the one shown here.
            if (playlist != null && audioService != null)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isPlaying && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
            else
                gotoCurrentItem.setVisible(false);
        }


        // Download items need the static switch, a bound cache service and a playlist; otherwise
        // all three are hidden below.
        if (downloadEnabled && cacheService != null && playlist != null)
        {
            String fileUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable means a remote item not yet stored in the cache. Download shows when
            // the cache state allows it, cancel when the item is queued or downloading, and delete
            // when a remote item is stored.
            boolean downloadable = item != null && item.isRemote() && !cacheService.isStored(fileUri);

            if (downloadItem != null)
                downloadItem.setVisible(downloadable && canDownload(fileUri));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUri));

            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isStored(getCurrentUri()));
        }
        else
        {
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
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null)
        {
            // Without a bound cache service or a playlist the menu has only this header.
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null && playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                boolean downloadable = item != null && item.isRemote() && !cacheService.isStored(getCurrentUri());

                // For an uncached remote episode the menu offers download choices, cancel, stream,
                // pause and stop; a cached or non-remote episode takes the else branch with play,
                // pause and stop.
                if (downloadable)
                {
                    if (downloadEnabled && canDownload(getCurrentUri()))
                    {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUri()))
                    {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    //Streaming is offered only while the episode is not already being streamed, downloaded or played
                    boolean canStream = false;
                    if (cacheService != null)
                    {
                        CacheState state = cacheService.getStatus(getCurrentUri());
                        canStream = state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED
                                && state != CacheState.PLAYING && state != CacheState.PAUSED;
                    }
                    if (canStream)
                    {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // isCurrentlyPlaying() is true only with a bound service, so the audioService
                    // calls after it are reached only when audioService is non-null.
                    if (isCurrentlyPlaying() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
                else
                {
                    if (audioService != null)
                    {
                        // Play is offered when the shown episode is not the service's track, or
                        // when the service is not playing it.
                        if (!isCurrentlyPlaying() || !audioService.isPlaying())
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        if (isCurrentlyPlaying() && audioService.isPlaying())
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                    else
                    {
                        // isCurrentlyPlaying() is false without a service, so the short-circuit
                        // adds Play without calling audioService.
                        if (!isCurrentlyPlaying() || !audioService.isPlaying())
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }

                // Rewind is offered only when the seek bar shows a position past zero.
                if (seekBar != null && seekBar.getProgress() > 0)
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                // Delete is offered whenever the file is in the cache, whether or not it is
                // remote.
                if (cacheService.isStored(getCurrentUri()))
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }


    /**
     * Adds an entry unless its id is already in the menu, so an id added by two branches or by the
     * base class appears once. All entries use group 0 and order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResourceId)
    {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, titleResourceId);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            case 15: //Play
            case 14: //Stream
                // Id 15 plays with the preferred player type, id 14 forces streaming. These cases
                // break out of the switch to the analytics log at the end, while most other cases
                // return directly.
                playEpisode(item.getItemId() == 15 ? playerType : PlayerType.STREAM);
                break;

            case 16: //Pause
                // Pause is sent only when the shown episode is the service's track.
                if (isCurrentlyPlaying())
                    pausePlayback();
                return true;

            case 17: //Stop
                if (isPlaylistPlaying())
                {
                    intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 19: //Delete
                if (cacheService != null)
                    cacheService.deleteFile(getCurrentUri());
                else
                {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case 12: //Download
                if (cacheService != null)
                    cacheService.startDownload(getCurrentUri(), false);
                else
                {
                    intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 11: //Download and play
                if (playlist != null)
                {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null)
                    {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one built from an equal intent, which Android would otherwise reuse.
                        int requestCode = RequestCodes.next();

                        // The play intent targets this playlist and the shown track and is handed
                        // to the cache service with the download request.
                        PendingIntent playIntent = Podcast15752.createPlayPendingIntent(this, playlist, trackIndex, currentTrack.title, requestCode);

                        if (cacheService != null)
                        {
                            //Queue the download
                            cacheService.downloadFile(getCurrentUri(), false, true, playIntent);
                        }
                        else
                        {
                            //Queue the download
                            intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        // Breaking out leads to the analytics log; without a playlist or item the
                        // case returns at the next line without logging.
                        break;
                    }
                }
                return true;

            case 13: //Cancel download
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentUri());
                return true;

            case 18: //Rewind
                if (isPlaylistPlaying())
                {
                    // Same rewind logic as the options menu: seek to 0, store 0 as the progress of
                    // the playlist's current item, reset the bar only for the shown track.
                    audioService.seekTo(0);

                    //Remember that the user wants to start from the beginning in the future
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null)
                            cacheService.setProgress(currentTrack.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentlyPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        //Analytics
        getActivityTitleForAnalytics();
        // Reached only from Play, Stream, and Download and play with a valid track.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast15752");

        return true;
    }


    /**
     * True when the service holds this same playlist, whichever track it is on.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    private boolean isCurrentlyPlaying()
    {
        // Also requires the service's track index to equal the shown index. It does not check that
        // audio is actually playing, so it is also true when that track is paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }


    /**
     * true shows the pause button and routes container taps to pause; false shows play and routes
     * taps to play. Views are found lazily in case onCreate did not find them.
     */
    private void updatePlayPauseButtons(boolean showPauseButton)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(showPauseButton ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
    }


    private void playEpisode(PlayerType preferredType)
    {
        // An invalid index or a missing playlist makes the method do nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
          // When bound, the service gets this playlist and is marked active before any PLAY intent
          // is sent below.
          if (audioService != null)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
          }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // Local files, resources and live streams play directly. Other non-remote items
                // do nothing. A remote item plays from the cache if it is cached, streams if
                // streaming is the preferred type, and otherwise is queued for download with
                // autoplay. Without a cache service a remote item cannot be handled and a toast is
                // shown.
                if (item.isLocalFile() || item.isDownloaded() || item.isLiveStream())
                {
                    Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

                    // The seek bar position is in milliseconds. It is sent as SEEK_TO and saved as
                    // cache progress, so a later start resumes from the same point.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);

                    //Remember that the user wants to start from the current position in the future
                    if (cacheService != null)
                        cacheService.setProgress(item.uri, seekPosition);

                    // The status is shown at once instead of waiting for a STATE_CHANGED
                    // broadcast.
                    showStatus(CacheState.PLAYING);

                    startAudioService(intent);
                }
                else if (!item.isRemote())
                {
                    //Nothing to play
                }
                else if (cacheService != null)
                {
                    // A remote item already stored in the cache plays from the stored file.
                    if (cacheService.isStored(item.uri))
                    {
                        //Play the cached file
                        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);

                        //Remember that the user wants to start from the current position in the future
                        cacheService.setProgress(item.uri, seekPosition);

                        CacheState state = CacheState.PLAYING;
                        // If the service's current item is this file and the service is still
                        // streaming it, the status says streaming rather than playing.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
                        {
                            if (audioService.isStreaming())
                                state = CacheState.STREAMING;
                        }

                        showStatus(state);

                        startAudioService(intent);
                    }
                    else if (preferredType == PlayerType.STREAM)
                    {
                        //Start or resume streaming
                        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);

                        //Remember that the user wants to start from the current position in the future
                        cacheService.setProgress(item.uri, seekPosition);

                        CacheState state = CacheState.STREAMING;
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
                        {
                            // The reverse of the cached case: if the service already plays this
                            // file locally, the status says playing.
                            if (audioService.isLocalPlayback())
                                state = CacheState.PLAYING;
                        }

                        showStatus(state);
                        startAudioService(intent);
                    }
                    else if (canDownload(item.uri))
                    {
                        //Queue the download
                        String fromUri = item.uri;
                        // An empty URI is skipped silently with no toast.
                        if (fromUri != null && fromUri.length() > 0)
                        {
                            // Progress is saved before the download is queued so playback after
                            // the download starts from the current position.
                            if (StorageUtils.isExternalStorageAvailable())
                            {
                                //Remember that the user wants to start from the current position in the future
                                cacheService.setProgress(item.uri, getSeekPosition());

                                // startDownload returns false when the request could not be
                                // queued, which is reported with a toast.
                                boolean requestQueued = cacheService.startDownload(fromUri, true);
                                if (!requestQueued)
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(Podcast15752_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(Podcast15752_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    private void showStatus(CacheState state)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            String message;
            // STOPPED and READY clear the text; every other state shows its own label.
            if (state == CacheState.STOPPED || state == CacheState.READY)
                message = "";
            else
                message = state.getLabel(this);

            statusText.setText(message);
        }
    }


    /**
     * Used for free text such as byte progress, error messages, buffering and deleted notices.
     */
    private void setStatusMessage(String message)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }


    private boolean isCurrentFile(String uri)
    {
        // Null or empty never matches, so the "" that getCurrentUri returns without an episode
        // cannot match an empty broadcast value.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }


    private boolean isDownloading(String uri)
    {
        // Only DOWNLOADING counts here; QUEUED does not.
        return cacheService != null && cacheService.getStatus(uri) == CacheState.DOWNLOADING;
    }


    private boolean isQueuedOrDownloading(String uri)
    {
        if (cacheService != null)
        {
            CacheState state = cacheService.getStatus(uri);
            // False without a bound cache service.
            return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
        }

        return false;
    }


    private boolean canDownload(String uri)
    {
        if (cacheService != null)
        {
            CacheState state = cacheService.getStatus(uri);
            // Any state other than these four allows a download, for example NONE, CANCELLED or
            // ERROR. Without a bound cache service it returns false.
            return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
        }

        return false;
    }


    private boolean isCurrentTrack()
    {
        // Compares with the playlist's own current index, not with the service's track.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }


    private String getCurrentUri()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }

        // "" when no playlist or no item is at trackIndex; callers pass this to the services and
        // compare broadcast URIs with it.
        return "";
    }


    private CacheState getCacheStatus(String uri)
    {
        if (cacheService != null)
            return cacheService.getStatus(uri);

        // NONE without a bound cache service, the same value used for an unknown entry.
        return CacheState.NONE;
    }


    //Returns the cache state of the file, or the given default if the cache has no state for it
    private CacheState resolveStatus(String uri, CacheState defaultState)
    {
        CacheState state;
        if (cacheService != null)
            state = cacheService.getStatus(uri);
        else
            state = CacheState.NONE;

        // Example: while playing a file the cache marks DOWNLOADED, DOWNLOADED is shown instead of
        // PLAYING; with NONE, the caller's default, such as PLAYING, is shown.
        if (state != CacheState.NONE)
            return state;

        return defaultState;
    }


    private void loadTrack(int index)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(index);
            // An index without an item leaves trackIndex and the whole view unchanged.
            if (item != null)
            {
                TextView control;

                // Set before the UI updates because the helpers below read it through
                // getCurrentUri and the playlist.
                trackIndex = index;

                //Setup the UI elements
                String title = item.title;
                String descriptionText = item.description;

                String artistText = "";

                //Get the date and validate it
                String dateText = "";
                if (item.date != null && item.date.length() > 0)
                {
                    // A parsed date becomes an abbreviated relative span at minute resolution; an
                    // unparseable one is shown as the raw string.
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null)
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        dateText = item.date;
                }

                //Update title
                control = (TextView)findViewById(R.id.title_text);
                if (control != null)
                    control.setText(title);

                //Update track number
                control = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // One-based position: index 0 in a 12-item playlist is passed as 1 and 12 to
                    // the x_of_y format.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (control != null)
                    {
                        control.setText(trackText);
                        control.setVisibility(View.VISIBLE);
                    }
                }
                else if (control != null)
                    control.setVisibility(View.GONE);

                //Update date
                control = (TextView)findViewById(R.id.date_text);
                if (dateText == null || dateText.length() <= 0)
                {
                    if (control != null)
                        control.setVisibility(View.GONE);
                }
                else if (control != null)
                {
                    control.setText(dateText);
                    control.setVisibility(View.VISIBLE);
                }

                //Update description
                control = (TextView)findViewById(R.id.description_text);
                if (control != null)
                    control.setText(descriptionText == null ? getString(R.string.no_description) : descriptionText);

                //Update artist
                TextView headingControl = (TextView)findViewById(R.id.artist_heading);
                View artistLineControl = findViewById(R.id.artist_line);
                control = (TextView)findViewById(R.id.artist_text);
                if (artistText != null && artistText.length() > 0)
                {
                    if (headingControl != null)
                        headingControl.setVisibility(View.VISIBLE);
                    if (artistLineControl != null)
                        artistLineControl.setVisibility(View.VISIBLE);
                    if (control != null)
                    {
                        control.setText(artistText);
                        control.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingControl != null)
                        headingControl.setVisibility(View.GONE);
                    if (artistLineControl != null)
                        artistLineControl.setVisibility(View.GONE);
                    if (control != null)
                        control.setVisibility(View.GONE);
                }

                //Update the status
                updateStatus(item.uri);

                CacheState state = getCacheStatus(item.uri);
                // The download bar is hidden unless the cache says this file is downloading;
                // otherwise FileDownloaderReceiver keeps it updated.
                if (state != CacheState.DOWNLOADING)
                    hideDownloadProgress();

                //Update total duration
                int totalSeconds = item.duration;
                // Duration is in seconds; example: 1800 gives a seek bar max of 1,800,000 ms. A
                // duration of 0 or less leaves the total text and max unchanged.
                if (totalSeconds > 0)
                {
                    String s = TimeFormatter.formatSeconds(totalSeconds);
                    setTotalTime(s);

                    if (getSeekBar() != null)
                        seekBar.setMax(totalSeconds * 1000);
                }

                //Update the progress
                restoreProgress(item.uri);

                // These run after trackIndex changes because each reads it to decide menu
                // visibility and button state.
                updateGotoItem();
                updateMenuItems();
                syncPlaybackState();

                //Analytics
                getActivityTitleForAnalytics();
                // The analytics category includes the activity name resolved from sourceId, and
                // the label is the episode title.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", title);
            }
        }
    }

    private void updateGotoItem()
    {
        if (gotoCurrentItem != null)
        {
            boolean currentVisibility = gotoCurrentItem.isVisible();
            // Visible when the service holds this playlist and its current item is not the one
            // shown.
            boolean newVisibility = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            // The menu is invalidated only on a real change, to avoid rebuilding it on every call.
            if (currentVisibility != newVisibility)
            {
                gotoCurrentItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems()
    {
        // Collects changes so the menu is invalidated at most once per call.
        boolean menuChanged = false;

        if (cacheService != null && playlist != null)
        {
            String fileUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isRemote() && !cacheService.isStored(fileUri);

            //Update menu
            if (downloadItem != null)
            {
                if (downloadItem.isVisible() != (downloadable && canDownload(fileUri)))
                {
                    downloadItem.setVisible(downloadable && canDownload(fileUri));
                    menuChanged = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                // Cancel here follows DOWNLOADING only, using isDownloading.
                if (cancelDownloadItem.isVisible() != (downloadable && isDownloading(fileUri)))
                {
                    cancelDownloadItem.setVisible(downloadable && isDownloading(fileUri));
                    menuChanged = true;
                }
            }

            if (deleteItem != null)
            {
                if (deleteItem.isVisible() != (item != null && item.isRemote() && cacheService.isStored(getCurrentUri())))
                {
                    deleteItem.setVisible(item != null && item.isRemote() && cacheService.isStored(getCurrentUri()));
                    menuChanged = true;
                }
            }
        }
        else
        {
            // Without a cache service or playlist, only items that are visible are hidden, so an
            // unchanged menu is not invalidated.
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                menuChanged = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }

            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }

        if (menuChanged)
            supportInvalidateOptionsMenu();
    }


    private void startAudioService(Intent intent)
    {
        //Start the service if it isn't running.
        startService(intent);

        //If we are not bound, bind to the service.
        if (!serviceConnected)
        {
            //Start watching for a service bind
            serviceBindPending = true;
            // Binds with the same PLAY intent; the connection callback then calls setupSeekBar.
            // When already bound, the seek bar is refreshed directly.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            setupSeekBar();
    }


    private void syncPlaybackState()
    {
        // When another track or playlist is in the service, the controls show idle: play button
        // and no blinking.
        if (!isCurrentlyPlaying())
        {
            updatePlayPauseButtons(false);
            stopBlinking();
        }
        else
        {
            // Follows the same state mapping as the STATE_CHANGED broadcast, but reads the state
            // from the bound service, so the view is right after loadTrack even without a
            // broadcast.
            updatePlayPauseButtons(audioService.isPlaying());

            CacheState state;
            PlaybackState playbackState = audioService.getState();
            if (playbackState == PlaybackState.Playing)
            {
                setupSeekBar();
                stopBlinking();
                state = resolveStatus(getCurrentUri(), CacheState.PLAYING);
            }
            else if (playbackState == PlaybackState.Paused)
            {
                startBlinking();
                state = CacheState.PAUSED;
            }
            else if (playbackState == PlaybackState.Stopped)
            {
                resetProgress();
                stopBlinking();
                state = resolveStatus(getCurrentUri(), CacheState.STOPPED);
            }
            else
            {
                // Preparing shows buffering only for a remote item not stored in the cache.
                // Preparing and any other state return before showStatus, so the status text keeps
                // its last value.
                if (playbackState == PlaybackState.Preparing)
                {
                    stopBlinking();
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote() && (cacheService == null || !cacheService.isStored(item.uri)))
                            setStatusMessage(getString(R.string.buffering));
                    }
                }
                return;
            }

            showStatus(state);
        }
    }


    private void setupSeekBar()
    {
        boolean isCurrentTrack;
        int position;
        int duration;

        // Found again on every call because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
            // Live values are used only when the service has prepared this exact track; otherwise
            // the saved cache position is shown.
            if (audioService.isPrepared() && isCurrentTrack)
            {
                duration = audioService.getDuration();
                seekBar.setMax(duration);
                position = audioService.getPosition();
                if (position > 0)
                {
                    seekBar.setProgress(position);

                    String progressStr = TimeFormatter.format(position);
                    setCurrentTime(progressStr);
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                duration = audioService.getDuration();
                if (duration > 0)
                {
                    String totalTime = TimeFormatter.format(duration);
                    setTotalTime(totalTime);
                }
                else
                    setTotalTime("0:00");

                // While playing, progressUpdater is posted on the seek bar every second; it keeps
                // reposting itself while playback continues.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                AudioItem item = null;

                if (playlist != null)
                    item = playlist.getItem(trackIndex);

                if (cacheService != null && item != null)
                {
                    // Saved progress in milliseconds for this URI; 0 or less shows 0:00.
                    position = cacheService.getProgress(item.uri);
                    if (position > 0)
                    {
                        seekBar.setProgress(position);

                        String progressStr = TimeFormatter.format(position);
                        setCurrentTime(progressStr);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                    seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // fromUser excludes programmatic setProgress calls from the updater and
                    // broadcasts, so they do not seek the service. A user drag seeks only when
                    // this is the service's track, but is always saved as cache progress.
                    if (fromUser && audioService != null)
                    {
                        boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (isCurrentTrack)
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.format(progress));
                        if (cacheService != null)
                            cacheService.setProgress(getCurrentUri(), progress);
                    }
                }
            });

            // Shows pause only when the service is playing and holds this exact track.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }


    private void setCurrentTime(String currentTime)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(currentTime);
    }


    private void setTotalTime(String totalTime)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(totalTime);
    }


    private void startBlinking()
    {
        if (blinkTask != null)
            blinkTask.start();
    }


    private void stopBlinking()
    {
        // Stopping needs the time text known, so the text can be forced visible after the last
        // blink.
        if (blinkTask != null && currentTimeText != null)
        {
            blinkTask.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }


    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }


    /**
     * Without a bound cache service nothing changes; a stored position of 0 or less shows 0:00.
     */
    private void restoreProgress(String uri)
    {
        if (cacheService != null)
        {
            int position = cacheService.getProgress(uri);
            if (getSeekBar() != null)
            {
                seekBar.setProgress(position > 0 ? position : 0);
                String progressStr = position > 0 ? TimeFormatter.format(position) : "0:00";
                setCurrentTime(progressStr);
            }
        }
    }


    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }


    /**
     * The seek bar progress in milliseconds, or 0 when the bar is not found.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }


    /**
     * Does nothing without a bound cache service, so the status keeps its last text.
     */
    private void updateStatus(String fileUri)
    {
        if (cacheService != null)
        {
            CacheState state = cacheService.getStatus(fileUri);
            showStatus(state);
        }
    }


    private void pausePlayback()
    {
        if (audioService != null && playlist != null)
        {
            // Pausing applies only to the service's current track. The cache is marked PAUSED
            // before the PAUSE intent is sent.
            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
            if (isCurrentTrack)
            {
                if (cacheService != null)
                    cacheService.setStatus(getCurrentUri(), CacheState.PAUSED);

                Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }


    /**
     * Lazy lookup shared by the code that must not touch a missing seek bar.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }


    /**
     * Runs every second while playing. When paused it updates once and does not repost, and it
     * stops once onStop nulls seekBar or the service unbinds.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    // Ticks for another playlist or track leave this bar untouched but still
                    // reschedule while the service plays.
                    boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                    if (isCurrentTrack)
                    {
                        int position = audioService.getPosition();
                        if (position > 0)
                        {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    //Update every second if we are playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor)
    {
        // -1 means no swatch, so the existing backgrounds stay; otherwise the controls and header
        // take the swatch colour.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.swatchColor);
            LinearLayout headerContainer = (LinearLayout)findViewById(R.id.episode_header);
            if (headerContainer != null)
                headerContainer.setBackgroundColor(this.swatchColor);
        }

        // The contrast colour tints the controls; if it is also -1, applyColor falls back to the
        // toolbar theme.
        applyColor(contrastColor);
    }


    private void applyColor(int textColor)
    {
        // -1 is the sentinel for deriving the colour from the toolbar theme; a theme id of 0 keeps
        // the previous toolbarColor.
        if (textColor == -1)
        {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                toolbarColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, theme));
            }
        }
        else
            toolbarColor = textColor;

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
        {
            // SRC_IN replaces the icon's colour with the tint while keeping the icon's shape from
            // its alpha.
            image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageButton = (ImageView)findViewById(R.id.pause);
        if (imageButton != null)
        {
            imageButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(toolbarColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            statusText.setTextColor(toolbarColor);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(toolbarColor);
        }

        TextView headerLabel = (TextView)findViewById(R.id.track_text);
        if (headerLabel != null)
        {
            headerLabel.setTextColor(toolbarColor);
        }

        TextView footerLabel = (TextView)findViewById(R.id.date_text);
        if (footerLabel != null)
        {
            footerLabel.setTextColor(toolbarColor);
        }
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast15752_activity_title);
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }


    /**
     * Used by the play button and, while paused or idle, by the container; plays with the
     * preferred player type and logs the play.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            playEpisode(playerType);

            //Analytics
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast15752");
        }
    }
    private PlayClickListener playClickListener = new PlayClickListener();


    /**
     * Used by the pause button and, while playing, by the container.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            pausePlayback();
        }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();


    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference whose get() may return null; then the flag is still
            // set, but nothing is loaded.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;

            if (cacheService != null)
            {
                // Selects and loads the same cache files that onStart refreshes, then updates
                // status and menu for the shown episode.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadCache("Podcast15752_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateStatus(item.uri);

                        //Restore the stored position unless this track is the one loaded in the audio service
                        if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex)
                        {
                            restoreProgress(item.uri);
                        }
                    }

                    // Menu visibility depends on cache state, which is known only now.
                    updateMenuItems();
                }
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag and reference are cleared here.
            cacheServiceBound = false;
            cacheService = null;
        }
    };


    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            if (audioService != null)
            {
                serviceConnected = true;

                // Shows live progress at once if the service already holds this track.
                setupSeekBar();

                if (playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        //Sync the cached playlist with the service's playlist
                        if (playlist.isSamePlaylist(servicePlaylist))
                            playlist = servicePlaylist;
                        else
                        {
                            // A different playlist replaces the service's one only when the
                            // service is not preparing, playing or paused, so another playlist's
                            // active playback is not interrupted.
                            if (servicePlaylist.state != PlaybackState.Preparing && servicePlaylist.state != PlaybackState.Playing && servicePlaylist.state != PlaybackState.Paused)
                            {
                                //If the service is not playing or preparing playback, put the selected playlist in the service
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }
                    else
                    {
                        //If there's no play list in the service let's put the current selected one in there
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Lets onPrepareOptionsMenu re-check the goto item now that audioService is
                    // set.
                    supportInvalidateOptionsMenu();

                    if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                    {
                        // Blinks if the service is paused on the shown episode, matching the
                        // Paused branch of the state broadcast.
                        if (audioService.state == PlaybackState.Paused)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                                startBlinking();
                        }
                    }
                }
                else
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // With no playlist held, the service's playlist is adopted only if it has
                    // items, its player type is 2, and it was created by this activity class: same
                    // class name or a name containing its class-name fragment. The view then jumps
                    // to its current track.
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                    {
                        String thisClassName = Podcast15752_Episode.this.getClass().getName();
                        if (thisClassName.equals(servicePlaylist.activityClassName) || thisClassName.contains(servicePlaylist.classNameFragment))
                        {
                            playlist = servicePlaylist;
                            int newTrackIndex = playlist.getCurrentIndex();
                            loadTrack(newTrackIndex);
                        }
                    }
                }
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The flag and reference are cleared; the next onStart decides again whether to bind.
            serviceConnected = false;
            audioService = null;
        }
    };


    /**
     * Each branch acts only when the broadcast concerns the shown episode, by file name for LOADED
     * and by URI for the others.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action))
            {
                //Re-query status of the current item
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                // Only loads of the two files this activity selected refresh the menu.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast15752_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        // Finished or already cached: the download bar is hidden and the status
                        // shows DOWNLOADED.
                        hideDownloadProgress();

                        updateMenuItems();

                        showStatus(CacheState.DOWNLOADED);

                        //Store the current position together with the downloaded state
                        if (fromUri != null && cacheService != null && playlist != null)
                        {
                            int position;

                            // The live position is used only when the service holds this exact
                            // track.
                            if (isCurrentlyPlaying())
                                position = audioService.getPosition();
                            else
                                position = -1;

                            // Without a bound audio service on this episode the position is -1, and only the state
                            // is stored, so the saved position is kept.
                            if (position != -1)
                                cacheService.setProgressWithStatus(fromUri, position, CacheState.DOWNLOADED);
                            else
                                cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        // The deleted notice stays for 4.5 s; then the runnable shows the real
                        // playing, paused or cache state and refreshes the menu.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null)
                        {
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Update status
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                            showStatus(CacheState.PLAYING);
                                        else if (audioService.isPaused())
                                            showStatus(CacheState.PAUSED);
                                        else if (cacheService != null)
                                            showStatus(cacheService.getStatus(getCurrentUri()));
                                    }
                                    else if (cacheService != null)
                                        showStatus(cacheService.getStatus(getCurrentUri()));

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast15752_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        // A cancelled cache download shows CANCELLED and refreshes the menu so
                        // download is offered again.
                        showStatus(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                        // A non-empty error message is shown in the error_message format;
                        // otherwise the generic ERROR label.
                        if (message != null && message.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, message));
                        else
                            showStatus(CacheState.ERROR);

                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // This broadcast names the file in the FILE extra instead of FROM_URI.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                if (fromUri != null && fromUri.length() > 0)
                {
                    //Is this for the current file?
                    if (fromUri.equals(getCurrentUri()))
                    {
                        //Yes
                        String statusText = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
                        if (statusText != null)
                        {
                            // STATUS must be the exact name of a CacheState constant, or valueOf
                            // throws IllegalArgumentException.
                            CacheState state = CacheState.valueOf(statusText);
                            showStatus(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles progress, cancel and error from the file downloader, each only for the shown
     * episode's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    //Is this for the current file?
                    if (fromUri.equals(getCurrentUri()))
                    {
                        //Get the progress and total bytes
                        long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);

                        // With a known total, the text shows "x of y" and the bar gets values from
                        // toProgressUnits; with an unknown total, only the bytes so far are shown.
                        if (totalBytes > 0)
                        {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            //Update progress
                            int progressKB = TimeFormatter.toProgressUnits(progressBytes);
                            int totalKB = TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax(totalKB);
                                downloadProgress.setProgress(progressKB);
                                // The bar is visible while progress is below total, for example
                                // 500 of 1000, and hidden once they are equal.
                                downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                            setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));

                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        // Cancelling also hides the download bar, unlike the cache service's
                        // CANCELLED branch.
                        showStatus(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, message));
                        else
                            showStatus(CacheState.ERROR);

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts onto this screen, applying state only to the shown
     * episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackState = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int playerTypeId = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
                // Applies only when the player type is 2 and the broadcast item is this playlist's
                // current item at the shown index; any other state change resets the controls to
                // idle in the else branch.
                if (playerTypeId == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
                {
                    // The STATE extra must be the exact name of a PlaybackState constant, as
                    // valueOf requires.
                    PlaybackState state = PlaybackState.valueOf(playbackState);
                    boolean isPlaying = state == PlaybackState.Playing;

                    //Update buttons
                    updatePlayPauseButtons(isPlaying);

                    CacheState cacheState;
                    switch (state)
                    {
                        case Playing:
                            setupSeekBar();
                            stopBlinking();
                            // While playing, a cache state such as DOWNLOADED takes precedence
                            // over PLAYING.
                            cacheState = resolveStatus(getCurrentUri(), CacheState.PLAYING);
                            break;

                        case Paused:
                            startBlinking();
                            cacheState = CacheState.PAUSED;
                            break;

                        case Stopped:
                            resetProgress();
                            stopBlinking();
                            cacheState = resolveStatus(getCurrentUri(), CacheState.STOPPED);
                            break;

                        case Preparing:
                            stopBlinking();
                            if (playlist != null)
                            {
                                AudioItem currentTrack = playlist.getItem(trackIndex);
                                if (currentTrack != null && currentTrack.isRemote() && (cacheService == null || !cacheService.isStored(currentTrack.uri)))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                            // Preparing and unhandled states return here, so showStatus and the
                            // goto update below are skipped.
                            return;

                        default:
                            return;
                    }

                    showStatus(cacheState);

                    //Update menu items if playback is playing
                    if (PlaybackState.valueOf(playbackState) == PlaybackState.Playing)
                    {
                        updateGotoItem();
                    }
                }
                else
                {
                    //Update buttons
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                // FILE must match the shown episode's URI; then the bar and time move and the
                // position is saved in the cache for a later resume.
                if (isCurrentFile(fileName))
                {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);

                        String progressStr = TimeFormatter.format(position);
                        setCurrentTime(progressStr);
                    }

                    if (cacheService != null)
                        cacheService.setProgress(fileName, position);
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                //Nothing to update
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action))
            {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
                // A track change to the episode already shown, or of another playlist, does not
                // reload it.
                if (newTrackIndex != trackIndex && isPlaylistPlaying())
                    loadTrack(newTrackIndex);
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action))
            {
                // An audio error is shown only while the audio service is bound.
                if (audioService != null)
                    showStatus(CacheState.ERROR);
            }
        }
    }
}
