/*
 * Base activity for a podcast's episode list, shown in a RecyclerView through PlaylistAdapter. It
 * builds the playlist from array resources, or asks the subclass's playlist manager service to
 * load or expand it. onStart binds the player and cache services and registers three local
 * receivers, and onStop undoes all of it. The service connections and the manager receiver may
 * replace the playlist field with the service's or the manager's instance, and setupAdapter then
 * redraws the rows. Row clicks, the context menu, the options menu and the on-screen controls open
 * the episode screen or send actions to the player or the cache service. Track info runs as a
 * chain: a menu choice sets trackInfoItem and shows dialog 3, onPrepareDialog starts a fetch, the
 * subclass's callbacks fill the trackInfo fields, and dialog 2 shows them.
 */
package com.mivorio.dev5592.app509392;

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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The episode list screen of the podcasts whose list screen is written on this class (Podcast15764,
 * Podcast35604, Podcast_1604014282_c603a1a199), doing the jobs as Podcast15576 does them: it lists
 * the episodes of its arrays through its playlist manager, opens an episode's screen, drives the
 * player from its controls, context menu and options menu, shows the track info dialog and asks
 * the cache service for downloads and deletions. A podcast's screen gives its names: its
 * resources, its playlist manager's current playlist, and the helpers of its track info flow.
 * The screen's own class name (PodcastNNNN) names its episode screen (PodcastNNNN_Episode), its
 * playlist manager (PodcastNNNN_PlaylistManager, with actions under
 * "com.mivorio.dev5592.app509392.PodcastNNNN.PlaylistManager.") and its files
 * (PodcastNNNN_playlist.json, PodcastNNNN_cache.dat).
 */
abstract class PodcastListScreen extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
    /**
     * Managed dialog ids, as the podcasts' track info helpers name them.
     */
    static final int DIALOG_TRACK_INFO              = 2;
    /**
     * Shown while track info is fetched. Because removeDialog drops it each time, every showDialog
     * builds it again and runs onPrepareDialog, which starts the fetch.
     */
    static final int DIALOG_GETTING_TRACK_INFO      = 3;

    /**
     * Context menu groups; the item id is the row's position.
     */
    private static final int MENU_GROUP_SHARE                     = 4;
    /**
     * The group id picks the action in onContextItemSelected, so the same row position can stand
     * in every group without clashing.
     */
    private static final int MENU_GROUP_TRACK_INFO                = 6;
    /**
     * Offered only for a remote episode that is not stored, not queued, not downloading,
     * downloaded, playing or streaming.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY         = 11;
    private static final int MENU_GROUP_DOWNLOAD                  = 12;
    /**
     * Added only when the cache reports the episode as DOWNLOADING.
     */
    private static final int MENU_GROUP_CANCEL_DOWNLOAD           = 13;
    private static final int MENU_GROUP_STREAM                    = 14;
    private static final int MENU_GROUP_PLAY                      = 15;
    private static final int MENU_GROUP_PAUSE                     = 16;
    private static final int MENU_GROUP_STOP                      = 17;
    /**
     * Offered whenever the player's position (current track) or the saved cache progress (other
     * tracks) is above 0.
     */
    private static final int MENU_GROUP_REWIND                    = 18;
    private static final int MENU_GROUP_DELETE                    = 19;

    /**
     * The player type this screen drives the service with, in intents and on the service.
     */
    private static final int PLAYER_TYPE = 2;

    /**
     * Used for the toolbar title and as the analytics title.
     */
    private final int titleResId;
    /**
     * This id and the next three are array resource ids, used to build a local playlist or sent to
     * the manager with EXPAND.
     */
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int typesResId;
    /**
     * Row layout handed to each PlaylistAdapter this screen creates.
     */
    private final int rowLayoutResId;
    /**
     * Given as the id to every playlist that newPlaylistBuilder builds.
     */
    private final String playlistId;

    /** PodcastNNNN, the class's simple name. */
    final String podcastName = getClass().getSimpleName();

    /**
     * Obtained in onCreate. onStart and onStop use it, so they rely on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered. onStart registers only null ones, and onStop
     * sets all three back to null.
     */
    private BroadcastReceiver stateReceiver;
    private BroadcastReceiver cacheReceiver;
    private BroadcastReceiver playlistReceiver;

    /**
     * Found and given its layout manager in onCreate, before any adapter is set.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until built in onCreate or delivered by the manager. It can be replaced by the player's
     * own instance when that holds the same playlist.
     */
    Playlist playlist;
    /**
     * Set when the player connects and cleared in onDestroy; onStop only unbinds.
     */
    AudioService audioService;
    private boolean audioBound;
    /**
     * Set as soon as a bind is asked for, so a second onStart before the connection arrives does
     * not bind again. onStop clears it.
     */
    private boolean audioStarted;
    /**
     * Set on connection and set to null in onStop, so every use checks it for null.
     */
    AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Works with cacheBound just as audioStarted works with audioBound.
     */
    private boolean cacheStarted;

    /**
     * Created with the activity, so its runnables run on the thread that created the screen; the
     * track info flow posts its dialog work here.
     */
    final Handler handler = new Handler();

    // The track info dialog: what it shows, and the fetch that fills it.
    private View trackInfoView;
    /**
     * Read by configureTrackInfoLines. A null or empty value hides that section of the info
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when dialog 2 is shown, cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Volatile, so a write from another thread is seen when isNewBadHtml compares against it.
     */
    volatile String lastBadHtml;
    /**
     * The item the pending fetch is for. It is set before showDialog(3), read in onPrepareDialog,
     * and cleared by both cancel methods.
     */
    AudioItem trackInfoItem;
    /**
     * The running tags fetch, kept so cancelTrackInfoTask can end it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The running status page fetch for a live stream, kept so cancelShoutCastInfoTask can end it.
     */
    StreamInfoTask shoutCastInfoTask;

    /**
     * Each podcast subclass passes its own resources and playlist id. Nothing here checks them, so
     * a wrong id fails only when that resource is read.
     */
    PodcastListScreen(int titleResId, int filesResId, int titlesResId, int descriptionsResId, int typesResId,
                      int rowLayoutResId, String playlistId)
    {
        // All seven values are stored once and never change afterwards.
        this.titleResId = titleResId;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.typesResId = typesResId;
        this.rowLayoutResId = rowLayoutResId;
        this.playlistId = playlistId;
    }

    /** The playlist manager's current playlist: the one it loaded or expanded last. */
    abstract Playlist getManagerPlaylist();

    /**
     * Publishes a playlist to the manager, so the manager's actions and the episode screen read
     * this one.
     */
    abstract void setManagerPlaylist(Playlist playlist);

    /** True while the playlist manager loads or expands; its result then comes by broadcast. */
    abstract boolean isManagerBusy();

    /** The podcast's listener for an asset's or a remote file's tags, for the item. */
    abstract TrackInfoListener newTrackInfoListener(AudioItem item);

    /** The podcast's callback for a live stream's status page, for the item. */
    abstract StreamInfoTask.DownloadCallback newStreamInfoCallback(AudioItem item);

    /** The podcast's runnable that shows the item's own title and description only. */
    abstract Runnable newItemInfoRunnable(AudioItem item);

    /** The podcast's runnable that tells that no track info could be had. */
    abstract Runnable newTrackInfoErrorRunnable();

    /**
     * The service intent that plays the track of the playlist, wrapped for later delivery: the
     * cache service sends it when a download-and-play download completes. The load intent lets
     * the player load the saved playlist again.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackNumber, String playSource,
                                                 int requestCode, String managerPrefix, Intent loadIntent)
    {
        // Explicit intent for AudioService with the player's PLAY action; every extra below
        // travels with it.
        Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, context, AudioService.class);
        // The track index the player is asked to start on.
        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackNumber);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", PLAYER_TYPE);
        // With a null playlist no playlist id is put in, while the other extras still are.
        if (playlist != null) intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
        // The title goes in only when it is non-empty.
        if (playSource != null && !playSource.isEmpty())
        {
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TITLE", playSource);
        }
        // A separate request code keeps the load PendingIntent from matching the play one.
        intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        // PendingIntents differ by request code, not by extras, so the caller's code keeps play
        // intents for different tracks apart.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Scopes an action to this podcast. For podcastName "Podcast15764" and name
     * "broadcast.PLAYLIST_LOADED" it returns
     * "com.mivorio.dev5592.app509392.Podcast15764.PlaylistManager.broadcast.PLAYLIST_LOADED"; with
     * "" it returns the prefix ending in "PlaylistManager.".
     */
    private String managerAction(String name)
    {
        return "com.mivorio.dev5592.app509392." + podcastName + ".PlaylistManager." + name;
    }

    /**
     * Every manager request shares one shape: a podcast-scoped action, an explicit component and
     * the podcast's playlist file name.
     */
    private Intent managerIntent(String action)
    {
        Intent intent = new Intent(managerAction("action." + action));
        // The component is named by string, so each subclass needs a matching
        // PodcastNNNN_PlaylistManager service for these intents to reach anything.
        intent.setClassName(this, getClass().getName() + "_PlaylistManager");
        // For example, "Podcast15764_playlist.json" for Podcast15764.
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", podcastName + "_playlist.json");
        return intent;
    }

    /**
     * Every playlist built here starts manual, sequential and without repeat, and is tied to the
     * subclass's episode screen.
     */
    private Playlist.PlaylistBuilder newPlaylistBuilder()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = playlistId;
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Derived from the running class's name, the same way onItemClick builds its intent.
        builder.detailActivityClassName = getClass().getName() + "_Episode";
        return builder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleResId);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip measuring itself again when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // An expandable playlist (one with a feed) is loaded from its saved file, or expanded by
        // the manager when there is none; any other is built from the arrays here. While the
        // manager is busy its result comes by broadcast.
        if (!isManagerBusy())
        {
            // Both branches end with a playlist. The first one gets it later through
            // PlaylistManagerReceiver; the second one gets it here.
            if (Playlist.isExpandable(this, typesResId, filesResId))
            {
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, sent to the manager as
                // MAX_AGE_MILLISECS. The reply comes back as a LOADED or NOT_LOADED broadcast.
                loadPlaylist(86400000L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = newPlaylistBuilder();
                builder.addTracks(this, filesResId, titlesResId, descriptionsResId, typesResId);
                // Built at once, so the adapter is set here; the cache service usually connects
                // later and reaches the adapter through cacheConnection.
                playlist = builder.build();
                setupAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the banner into contentAdLayout. onDelayedAdLoad below loads it again into the
        // same layout.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver turns
     * NOT_LOADED into expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = managerIntent("LOAD");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** Publishes an empty playlist of this podcast and asks the manager to fill it from the arrays. */
    private void expandPlaylist()
    {
        // Gives the manager a fresh, empty playlist with this podcast's id and settings to expand
        // into.
        setManagerPlaylist(newPlaylistBuilder().build());
        Intent intent = managerIntent("EXPAND");
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILES_RES_ID", filesResId);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        // The manager saves after expanding, which is why the EXPANDED broadcast does not trigger
        // savePlaylist here.
        intent.putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * The order matters: the manager saves what it holds, so the playlist is handed over before
     * SAVE is sent.
     */
    private void savePlaylist()
    {
        // Hands the manager this screen's current playlist, which is the one the following SAVE
        // request writes.
        setManagerPlaylist(playlist);
        startService(managerIntent("SAVE"));
    }

    private void setupAdapter()
    {
        // The first call creates the adapter. Later calls keep it and only swap the playlist, so
        // scroll position and listeners stay.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null)
        {
            // Created with a possibly null cache service; cacheConnection supplies the service
            // once it binds.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, rowLayoutResId));
        }
        else
        {
            adapter.setPlaylist(playlist);
            // Passes the cache service to an existing adapter only when one is bound; while none
            // is bound the adapter's cache source is left as it was.
            if (audioCacheService != null) adapter.setCacheSource(audioCacheService);
        }
    }

    /**
     * Redraws every row; before any adapter exists it does nothing.
     */
    void refreshList()
    {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * True when the player holds a playlist that isSamePlaylist matches, whether or not it is
     * playing. It is false when either side is null, which lets callers then use playlist and
     * audioService without null checks.
     */
    boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Hands this screen's playlist to the player and starts it on the track. */
    void playTrack(int trackNumber)
    {
        // Does nothing without a playlist, a bound player or a valid index.
        if (playlist == null || audioService == null || !playlist.isValidIndex(trackNumber)) return;

        // The index is set before the playlist is handed over, so the player takes it with the
        // right current track.
        playlist.setCurrentIndex(trackNumber);
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE;
        audioService.setActive(true);

        // Uses the player's own play action and class rather than fixed ones.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackNumber);
        if (audioCacheService != null)
        {
            // A saved cache progress of 0 or more resumes from there.
            int position = audioCacheService.getProgress(playlist.getUri(trackNumber));
            if (position >= 0) intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", position);
        }
        startService(intent);
        // Logged only once the play intent is sent.
        Analytics.logEvent("Podcast", "Play", podcastName);
    }

    /** Sends the player one of its actions, when it plays this screen's playlist. */
    private void sendPlayerAction(String action)
    {
        audioService.playerType = PLAYER_TYPE;
        audioService.setActive(true);
        startService(new Intent(action, null, this, audioService.getClass()));
    }

    /**
     * "Listening to" the item: its title with album, artist and date when it has them, and its
     * address.
     */
    String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String details = "";
            if (item.album != null && item.album.length() > 0) details = item.album;
            // Details are joined with ", " only after a value already present, so there is never a
            // leading comma.
            if (item.artist != null && item.artist.length() > 0) details += (details.length() > 0 ? ", " : "") + item.artist;
            if (item.date != null && item.date.length() > 0)
            {
                // The date string goes through DateParser and is shown as an abbreviated date
                // without the time.
                details += (details.length() > 0 ? ", " : "") + DateUtils.formatDateTime(this,
                        DateParser.parse(item.date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
            if (item.title != null && item.title.length() > 0)
            {
                description = item.title + (details.length() > 0 ? " (" + details + ")" : "") + " " + item.uri;
            }
            else if (item.uri != null)
            {
                description = item.uri;
            }
        }
        // Always passed through listening_to, even when the description is empty.
        return getString(R.string.listening_to, description);
    }

    private void share(String message)
    {
        // Plain-text ACTION_SEND, started directly without a chooser.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(sendIntent);
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder's reference can give null, which the check below handles.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Marked bound even when the reference was null, so onStop still unbinds.
            audioBound = true;

            // Nothing is synchronised when the playlist has not been built yet; the manager
            // receiver does it when the playlist arrives.
            if (playlist != null && audioService != null)
            {
                // A service that holds this playlist keeps its instance, so index and state follow
                // the service; one that holds none takes this screen's.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as none, so this screen's playlist is
                // handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // The service's instance replaces this screen's, so both share one index
                        // and state; setupAdapter then redraws with it.
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setActive(true);
                        setupAdapter();
                    }
                }
                else
                {
                    // The player takes this screen's playlist when it had nothing to play.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                }
            }
            // Menu items such as goto_current_track depend on the player, so the menu is rebuilt.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Unlike the player, this reference is used without a null check.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared audio_cache.dat is selected before this podcast's own cache file is
            // loaded.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache(podcastName + "_cache.dat");

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // An adapter that already exists gets the cache source here; a later one gets it in
            // setupAdapter.
            if (adapter != null) adapter.setCacheSource(audioCacheService);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The rows stop reading cache state once the service is gone.
            if (adapter != null) adapter.setCacheSource(null);
        }
    };

    /** The player's broadcasts redraw the rows while it plays this screen's playlist. */
    private class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts about any other playlist are dropped without redrawing anything.
            if (!isCurrentPlaylistPlaying()) return;

            if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(intent.getAction()))
            {
                // An error text replaces the track title view, when both exist.
                String error = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                TextView titleView = (TextView) findViewById(R.id.track_title);
                if (error != null && titleView != null) titleView.setText(error);
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(intent.getAction()))
            {
                // A missing position reads as 0.
                int progress = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
                TextView timeView = (TextView) findViewById(R.id.time_current);
                // The bar's range is reset to the player's duration on every update, so it follows
                // track changes.
                if (seekBar != null && audioService != null) seekBar.setMax(audioService.getDuration());
                if (seekBar != null) seekBar.setProgress(progress);
                // The same progress value drives the bar and the time text.
                if (timeView != null) timeView.setText(TimeFormatter.format(progress));
            }
            // STATE_CHANGED, TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED only reach this redraw.
            refreshList();
        }
    }

    private class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action))
            {
                // Only deletions of this playlist's episodes are told.
                String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                // A deletion is reported only when the playlist holds that uri, so deletions for
                // other podcasts stay quiet.
                if (url != null && playlist != null && playlist.indexOfUri(url) != -1)
                {
                    Toast.makeText(PodcastListScreen.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                // Errors without text are not toasted, but they still refresh the list.
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(PodcastListScreen.this, message, Toast.LENGTH_LONG).show();
                }
            }
            // Every cache broadcast redraws the rows, including DOWNLOADED, STATUS_CHANGE and the
            // rest that have no branch here.
            refreshList();
        }
    }

    private class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // LOADED and EXPANDED are handled alike; they differ only in the save at the end.
            if (managerAction("broadcast.PLAYLIST_LOADED").equals(action)
                    || managerAction("broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                Playlist newPlaylist = getManagerPlaylist();
                // Without a manager playlist the broadcast is ignored and the current list stays.
                if (newPlaylist == null) return;

                // Shuffle carries over from the old playlist (sequential when there was none),
                // while repeat comes from the stored setting.
                Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
                playlist = newPlaylist;
                playlist.repeatMode = getStoredRepeatMode();
                playlist.shuffleMode = shuffleMode;

                // A service that plays this playlist keeps its place in the new one.
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A player with no playlist takes the new one. A player that holds a different
                    // playlist is left alone.
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        if (servicePlaylist != null)
                        {
                            AudioItem current = audioService.getCurrentItem();
                            // The playing uri is looked up in the new list. When it is absent this
                            // gives -1, isValidIndex rejects it, and the default index stays.
                            int position = current != null ? playlist.indexOfUri(current.uri) : -1;
                            if (playlist.isValidIndex(position)) playlist.setCurrentIndex(position);
                            // The player's state is copied so rows show the episode as playing or
                            // paused.
                            playlist.state = audioService.getState();
                        }
                        audioService.setPlaylist(playlist);
                        // The player is tagged with this screen's player type whenever it takes
                        // the new playlist.
                        audioService.playerType = PLAYER_TYPE;
                    }
                }

                // Redraws with the new playlist before the save and menu refresh.
                setupAdapter();
                // A loaded playlist is saved again at once; an expanded one the manager saves.
                if (managerAction("broadcast.PLAYLIST_LOADED").equals(action)) savePlaylist();
                // The menu is rebuilt, since goto_current_track depends on the new playlist.
                supportInvalidateOptionsMenu();
            }
            else if (managerAction("broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // No saved playlist could be loaded, so one is built by expanding the arrays.
                expandPlaylist();
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Guarded by both flags, so a connection that is still pending is not requested twice.
        if (!audioBound && !audioStarted)
        {
            audioStarted = true;
            // The START action and player type travel in the bind intent.
            Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound, so it keeps running after onStop unbinds.
        if (!cacheBound && !cacheStarted)
        {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the cache service's priority while this screen is bound.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }

        if (cacheReceiver == null)
        {
            // One receiver covers DOWNLOADED and the six actions added below.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            for (String action : new String[]{"STATUS_CHANGE", "ALREADY_IN_CACHE", "DELETED", "LOADED", "CANCELLED", "ERROR"})
            {
                filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast." + action);
            }
            // Intents that carry the default category match only a filter that lists it, so it is
            // added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            // Registered locally, so only broadcasts sent in this app through
            // LocalBroadcastManager reach it.
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (stateReceiver == null)
        {
            // STATE_CHANGED plus four player actions, all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
            for (String action : new String[]{"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            {
                filter.addAction("com.mivorio.dev5592.app509392.broadcast." + action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(stateReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // The three manager broadcasts, scoped to this podcast by managerAction, so other
            // podcasts' managers are not heard.
            IntentFilter filter = new IntentFilter(managerAction("broadcast.PLAYLIST_LOADED"));
            filter.addAction(managerAction("broadcast.PLAYLIST_NOT_LOADED"));
            filter.addAction(managerAction("broadcast.PLAYLIST_EXPANDED"));
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (audioBound)
        {
            // Clearing audioStarted as well lets the next onStart bind again.
            unbindService(playerConnection);
            audioBound = false;
            audioStarted = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter drops the cache source before the service reference is released below.
        if (adapter != null) adapter.setCacheSource(null);

        // The save is asked for while the cache service is still bound.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound)
        {
            // Unbinding leaves the service running because onStart also started it.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            // Cleared so nothing uses the service after unbinding.
            audioCacheService = null;
        }

        // Receivers registered in onStart are unregistered here; null entries are skipped.
        for (BroadcastReceiver receiver : new BroadcastReceiver[]{cacheReceiver, stateReceiver, playlistReceiver})
        {
            if (receiver != null) broadcastManager.unregisterReceiver(receiver);
        }
        // Reset so the next onStart registers fresh receivers.
        cacheReceiver = null;
        stateReceiver = null;
        playlistReceiver = null;
    }

    @Override
    public void onDestroy()
    {
        // The info fetch is cancelled so its callback cannot reach this destroyed screen.
        cancelTrackInfoTask();
        // Both fetches are cancelled, each clearing trackInfoItem.
        cancelShoutCastInfoTask();
        // The player reference is dropped only at destroy, not at onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView()
    {
        // Every podcast subclass shares the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // The screen uses a toolbar, which onCreate titles with titleResId.
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        // Reports this as a list screen rather than a detail screen.
        return false;
    }

    /**
     * Static, so all instances and subclasses share one checker.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is looked up by the simple class name, e.g. "Podcast15764".
        return navigationHelper.isReachable(this, podcastName);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Possible parent screens come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics uses the same title resource as the toolbar.
        return getString(titleResId);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Every subclass reports the same analytics type.
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // The window colour is left to the default handling.
        return false;
    }

    /**
     * Toolbar colours are ignored here.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
    {
    }

    @Override
    public void onItemClick(int position)
    {
        // A negative position, such as a row no longer in the adapter, opens nothing.
        if (position < 0) return;

        Intent intent = new Intent();
        // The episode screen is named from this class, e.g. Podcast15764_Episode.
        intent.setClassName(this, getClass().getName() + "_Episode");
        // CLEAR_TOP reuses an episode screen already in the back stack instead of stacking
        // another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This extra uses the bare key "TRACK_INDEX", unlike the prefixed keys sent to the
        // services.
        intent.putExtra("TRACK_INDEX", position);

        // The episode screen takes the playlist from the manager.
        setManagerPlaylist(playlist);
        // The launch intent is passed wrapped in an ActivityLauncher to AdLoader.showInterstitial.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Rows outside the playlist get no menu.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        // The row's item supplies the header title and the uri used for the cache checks below.
        AudioItem item = playlist.getItem(position);
        menu.setHeaderTitle(item.title);

        // Without a cache service only Share and Track info are offered.
        if (audioCacheService != null)
        {
            // True only when the player holds this playlist and this row is its current track.
            boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position);
            CacheItem.CacheState state = audioCacheService.getStatus(item.uri);

            // A remote episode that is not stored can be downloaded, streamed or cancelled.
            if (item.isRemote() && !item.isLocalFile() && !audioCacheService.isStored(item.uri))
            {
                if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING)
                {
                    if (state != CacheItem.CacheState.STREAMING)
                    {
                        menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    }
                    menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
                if (state == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING)
                {
                    menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                }
            }
            else if (!current || !audioService.isPlaying())
            {
                menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            }

            // Current being true implies a bound player, so these audioService calls have a
            // non-null reference.
            if (current && audioService.isPlaying())
            {
                menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            // Stop appears for the current track whether it is playing or paused.
            if (current && (audioService.isPlaying() || audioService.isPaused()))
            {
                menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            // The current track uses the player's position; other rows use the saved cache
            // progress.
            if (current ? audioService.getPosition() > 0 : audioCacheService.getProgress(item.uri) > 0)
            {
                menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
            // Delete appears for any stored episode, whatever its cache state.
            if (audioCacheService.isStored(item.uri))
            {
                menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
            }
        }

        // Share and Track info close every valid row's menu.
        menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the row position, as onCreateItemContextMenu set it.
        int position = menuItem.getItemId();
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        // A null playlist or no item at that position leaves the choice to the superclass.
        if (item == null) return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId())
        {
            case MENU_GROUP_TRACK_INFO:
                // onPrepareDialog starts the fetch for trackInfoItem.
                trackInfoItem = item;
                showDialog(DIALOG_GETTING_TRACK_INFO);
                break;
            case MENU_GROUP_SHARE:
                // Shares the describeItem text through the system send intent.
                share(describeItem(item));
                break;
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                // Live streams are never downloaded, even when the menu offered it.
                if (audioCacheService != null && item.isRemote() && !item.type.isLiveStream())
                {
                    // The cache service plays the track once it is downloaded.
                    audioCacheService.downloadFile(item.uri, false, true,
                            createPlayPendingIntent(this, playlist, position, item.title, RequestCodes.next(),
                                    managerAction(""), managerIntent("LOAD")));
                    // Logged as a play, though the track starts only when the cache service sends
                    // the play intent.
                    Analytics.logEvent("Podcast", "Play", podcastName);
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                if (audioCacheService != null && item.isRemote() && !item.type.isLiveStream())
                {
                    // A plain download with nothing to start afterwards.
                    audioCacheService.startDownload(item.uri, false);
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Only the cache service is told; the row redraws when its CANCELLED broadcast
                // arrives.
                if (audioCacheService != null) audioCacheService.cancelDownload(item.uri);
                break;
            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY:
                // Stream and Play take the same path; playTrack adds a resume position when the
                // cache has one.
                playTrack(position);
                break;
            case MENU_GROUP_PAUSE:
                // Checked again at selection time, since the player may have moved on after the
                // menu opened.
                if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position)) sendPlayerAction(audioService.getPauseAction());
                break;
            case MENU_GROUP_STOP:
                if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position)) sendPlayerAction(audioService.getStopAction());
                break;
            case MENU_GROUP_REWIND:
                // The current track seeks to its start; any track's saved progress is cleared.
                if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position)) audioService.seekTo(0);
                // Runs for any row, so a track that is not current loses its resume point as well.
                if (audioCacheService != null) audioCacheService.setProgress(item.uri, 0);
                // Redrawn at once, since clearing progress sends no broadcast that this screen
                // hears.
                refreshList();
                break;
            case MENU_GROUP_DELETE:
                // Any DELETED broadcast that follows is reported by AudioCacheServiceReceiver.
                if (audioCacheService != null) audioCacheService.deleteFile(item.uri);
                break;
            default:
                // Groups this screen did not add go to the superclass.
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null)
        {
            // Share is always kept on the toolbar with its own icon.
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        // Only an expandable playlist (one with a feed) can be refreshed.
        if (!Playlist.isExpandable(this, typesResId, filesResId)) menu.removeItem(R.id.refresh);

        // The superclass's three-argument variant receives the inflater and the prepared menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem current = menu.findItem(R.id.goto_current_track);
        // isCurrentPlaylistPlaying being true guarantees a non-null playlist for getCurrentIndex.
        if (current != null) current.setVisible(isCurrentPlaylistPlaying() && playlist.getCurrentIndex() != -1);
        return super.onPrepareOptionsMenu(menu);
    }

    /** Repeat mode goes to the player and the playlist, and is kept under "REPEAT_MODE". */
    private void setRepeatMode(Playlist.RepeatMode newMode)
    {
        if (audioService != null) audioService.setRepeatMode(newMode);
        playlist.repeatMode = newMode;
        // Stored under the SoundBoardActivity preference name. commit writes synchronously before
        // returning.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app509392.SoundBoardActivity", MODE_PRIVATE);
        prefs.edit().putString("REPEAT_MODE", newMode.name()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // With a null playlist the repeat and shuffle ids match no branch and go to the
        // superclass.
        if (playlist != null && id == R.id.repeat_mode_off) setRepeatMode(Playlist.RepeatMode.OFF);
        else if (playlist != null && id == R.id.repeat_mode_single) setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        else if (playlist != null && id == R.id.repeat_mode_all) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        else if (playlist != null && id == R.id.shuffle_mode_off) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        else if (playlist != null && id == R.id.shuffle_mode_on) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        else if (id == R.id.stop)
        {
            // Stops the player whatever playlist it holds.
            if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.preferences) startActivity(new Intent(this, PodcastPreferences.class));
        else if (id == R.id.refresh) expandPlaylist();
        else if (id == R.id.goto_current_track)
        {
            // Opens the current episode screen through onItemClick, the same way a row tap does.
            if (isCurrentPlaylistPlaying() && playlist.getCurrentIndex() != -1) onItemClick(playlist.getCurrentIndex());
            else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.share)
        {
            // What plays is shared by the player's now-playing text and address, else the
            // playlist's current item, else the app's name.
            String message = "";
            // Example: now-playing text "X" and uri "U" give listening_to("X") + " U". When the
            // text equals the no_track string only "U" is shared.
            if (audioService != null && audioService.hasTrack())
            {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                {
                    message = getString(R.string.listening_to, trackName);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null) message += (message.length() > 0 ? " " : "") + current.uri;
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // Without a track in the player, the playlist's current item is described instead.
                message = describeItem(playlist.getCurrentItem());
            }
            // With nothing found, the app's name is shared inside listening_to.
            if (message.length() == 0)
            {
                message = getString(R.string.listening_to, AppUtils.getAppName(this, AppUtils.getAppNameResId(this)));
            }
            share(message);
        }
        else return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        // Every control is ignored until the player binds.
        if (audioService == null) return;

        if (id == R.id.play)
        {
            // Play hands this screen's playlist to the player even when it held another.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Starts at the playlist's current index, or 0 when there is no playlist.
            intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", PLAYER_TYPE);
            startService(intent);
            Analytics.logEvent("Podcast", "Play", podcastName);
        }
        else if (id == R.id.pause)
        {
            // Pause and stop go to the player whatever playlist it holds.
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev || id == R.id.next)
        {
            // The player moves when it plays this playlist; otherwise only the list's cursor does.
            if (isCurrentPlaylistPlaying())
            {
                String action = id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Only the playlist's cursor moves, and refreshList shows the new current row.
                if (id == R.id.prev) playlist.previous();
                else playlist.next(Playlist.AdvanceReason.MANUAL);
                refreshList();
            }
        }
        else if (playlist != null && id == R.id.indicator_shuffle)
        {
            // Only the playlist's shuffle mode changes. Unlike setRepeatMode, nothing is sent to
            // the player and nothing is stored.
            boolean on = playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
            playlist.shuffleMode = on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            Toast.makeText(this, on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
        }
        else if (playlist != null && id == R.id.indicator_repeat)
        {
            // Each tap steps OFF -> ONE_TRACK -> ALL_TRACKS -> OFF and says the new mode.
            if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
            else if (playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) setRepeatMode(Playlist.RepeatMode.OFF);
            else setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
            // Example: from ONE_TRACK the tap sets ALL_TRACKS and toasts repeating_all_songs.
            int said = playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.string.repeating_current_song
                    : playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.string.repeating_all_songs : R.string.repeat_is_off;
            Toast.makeText(this, said, Toast.LENGTH_SHORT).show();
        }
    }

    // The track info flow: the context menu's "Track info" shows the progress dialog, whose
    // preparation starts the fetch; the podcast's helpers fill the trackInfo fields from what it
    // found, call configureTrackInfoLines and show the track info dialog.

    /**
     * True only for an address that differs from the last one whose status page was bad.
     */
    boolean isNewBadHtml(String url)
    {
        // Example: with lastBadHtml null any non-null url is new; a null url is never new.
        return url != null && !url.equals(lastBadHtml);
    }

    /** Ends the tags fetch, when it runs, and forgets the item it was for. */
    void cancelTrackInfoTask()
    {
        // Stored before execute in onPrepareDialog, so a cancel at any later point reaches the
        // task.
        if (trackInfoTask != null) trackInfoTask.cancel(true);
        trackInfoTask = null;
        // Both cancel methods clear trackInfoItem, so calling either one forgets the item.
        trackInfoItem = null;
    }

    /** Ends the status page fetch, when it runs, and forgets the item it was for. */
    void cancelShoutCastInfoTask()
    {
        // Same shape as cancelTrackInfoTask, but for the status page fetch.
        if (shoutCastInfoTask != null) shoutCastInfoTask.cancel(true);
        shoutCastInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Shows a live stream's item with the stream's status: the song that plays under the title,
     * the server's figures in the Shoutcast section. Posted, as the callbacks may come from a task.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast)
    {
        // The callback may run off the main thread, so the dialog work is posted to the handler.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The progress dialog is removed first, and the finished status task is then
                // forgotten.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                cancelShoutCastInfoTask();

                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // Compared by identity with ShoutcastInfo.empty(), so only that shared instance
                // counts as no data.
                if (shoutcast != null && shoutcast != ShoutcastInfo.empty())
                {
                    String newLine = System.getProperty("line.separator");
                    // Example: title "Radio" and song "Tune" give "Radio", two line breaks, then
                    // "Tune".
                    if (shoutcast.getSongTitle().length() > 0) trackInfoTitle += newLine + newLine + shoutcast.getSongTitle();
                    // Any non-zero status reads as online. Each figure sits on its own line.
                    trackInfoShoutcast = getString(shoutcast.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                            + getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + newLine
                            + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + newLine
                            + getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + newLine
                            + getString(R.string.metadata_bitrate, shoutcast.bitrate);
                }
                // A live stream has no artist, album or year, so those sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // On first use trackInfoView is still null and this returns, leaving
                // onCreateDialog to fill the view. Later it updates the already-created dialog,
                // which showDialog only shows again.
                configureTrackInfoLines();
                showingTrackInfo = true;
                // The managed dialog is created the first time and reused after that.
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Sets the track info view's lines from the trackInfo fields: the title (or "no title"), and
     * each section (heading, line and text) shown with its value, or hidden when it has none. The
     * description starts scrolled to the top.
     */
    void configureTrackInfoLines()
    {
        // The view exists only after dialog 2 has been created once.
        if (trackInfoView == null) return;

        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        // Each section is shown or hidden as a whole according to its field.
        configureTrackInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        configureTrackInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        configureTrackInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        configureTrackInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        configureTrackInfoLine(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        // Resets the scroll, since a reused dialog keeps its last position.
        trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
    }

    private void configureTrackInfoLine(int headingId, int lineId, int textId, String value)
    {
        // A null or empty value hides the heading, the line and the text together.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setVisibility(visibility);
        // Hidden sections keep their old text, which is unseen until a new value replaces it.
        if (visibility == View.VISIBLE) textView.setText(value);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == DIALOG_TRACK_INFO)
        {
            // Kept in a field so configureTrackInfoLines can update this same view on later shows.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Fills the new view from the fields that the helpers set before calling showDialog.
            configureTrackInfoLines();
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The OK button and a cancel both clear the flag, so every way of closing
                    // resets it.
                    showingTrackInfo = false;
                }
            };
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, closed)
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        if (id == DIALOG_GETTING_TRACK_INFO)
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            // Indeterminate, since the fetch reports no progress.
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog stops the fetch.
                    cancelTrackInfoTask();
                    cancelShoutCastInfoTask();
                    // Removed rather than dismissed, so the next showDialog builds it again and
                    // starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progressDialog;
        }
        // Ids other than 2 and 3 go to the superclass.
        return super.onCreateDialog(id);
    }

    /**
     * Preparing the progress dialog starts the fetch for trackInfoItem: a live stream's status
     * page (unless its address was bad last time: then the item alone is shown), an asset's or a
     * remote file's tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Only dialog 3 starts work; dialog 2 is filled before it is shown.
        if (id != DIALOG_GETTING_TRACK_INFO) return;

        // Read once, since the cancel methods may clear the field while this runs.
        final AudioItem item = trackInfoItem;
        if (item == null)
        {
            // With no item, the dialog is removed and a toast shown, after onPrepareDialog has
            // returned.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Toast.makeText(PodcastListScreen.this, R.string.no_track_file, Toast.LENGTH_LONG).show();
                }
            });
        }
        else if (item.type.isLiveStream())
        {
            // A new address is fetched. An address equal to the last bad one shows the item's own
            // text without fetching.
            if (isNewBadHtml(item.uri))
            {
                shoutCastInfoTask = new StreamInfoTask(newStreamInfoCallback(item));
                // The task runs in the background and reports through the subclass's callback.
                shoutCastInfoTask.execute(item.uri);
            }
            else handler.post(newItemInfoRunnable(item));
        }
        else if (item.isAsset())
        {
            try
            {
                // The playlist's folder, when it has one, is joined in front of the file name.
                String assetFilename = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                // A missing or unopenable asset throws IOException and goes to the error path.
                AssetFileDescriptor file = getAssets().openFd(assetFilename);
                AssetInfoTask assetTask = new AssetInfoTask(newTrackInfoListener(item));
                // Stored before execute so that cancelling the progress dialog can stop it.
                trackInfoTask = assetTask;
                assetTask.execute(file);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // The item is cleared so no later callback treats it as pending.
                trackInfoItem = null;
                // Posted so the error runnable runs after onPrepareDialog returns.
                handler.post(newTrackInfoErrorRunnable());
            }
        }
        else
        {
            // Every other item, such as a remote file, has its tags read from its uri.
            RemoteInfoTask remoteTask = new RemoteInfoTask(newTrackInfoListener(item));
            trackInfoTask = remoteTask;
            remoteTask.execute(item.uri);
        }
    }
}
