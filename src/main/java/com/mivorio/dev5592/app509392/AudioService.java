/*
 * Runs one MediaPlayer on the main thread and keeps it, the current Playlist and the notification
 * in step. Start intents arrive through onStartCommand, bound screens call the public methods, and
 * playlist managers reach the live instance through a main-thread post. play releases the old
 * player, builds a new one and prepares it asynchronously; the prepared, completion and error
 * listeners then move the state on. Every state change goes through setState, which updates the
 * playlist, the foreground notification and STATE_CHANGED.
 */
package com.mivorio.dev5592.app509392;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player. Screens hand it their playlist (setPlaylist) and then drive it with start intents:
 * PLAY with the TRACK_INDEX to play, PAUSE, STOP, NEXT and PREVIOUS. Every change is reported
 * through LocalBroadcastManager: STATE_CHANGED, TRACK_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED and ERROR. A track comes from a bundled asset, a local file or a
 * remote address; while the service is active it plays the audio cache's copy of a remote track
 * that has been downloaded. When a track ends the next one follows the playlist's repeat and
 * shuffle modes.
 */
public class AudioService extends Service {

    /**
     * Receivers get these as text through name() in the STATE extra, so renaming a constant
     * changes what they see.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev5592.app509392.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev5592.app509392.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app509392.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_CURRENT_ITEM = EXTRA_PREFIX + "CURRENT_ITEM";
    private static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    /**
     * startForeground and notificationManager.notify use the same id, so the paused notification
     * replaces the foreground one in place.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist managers' static calls. Main thread only. */
    private static AudioService instance;

    /** Set by the screens: the value they send as PLAYER_TYPE, sent back in STATE_CHANGED. */
    public int playerType;
    /** The playlist index of the track the service plays, paused or stopped on; -1 for none. */
    public int trackIndex = -1;
    /**
     * Changed only through setState, which also copies it onto the playlist.
     */
    public PlaybackState state = PlaybackState.Stopped;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Set in onPrepared and cleared in releasePlayer. getPosition, getDuration and seekTo check it
     * before touching the player, because those calls are illegal on an unprepared MediaPlayer.
     */
    private boolean prepared;
    /**
     * streaming and localPlayback are set in play and cleared together in releasePlayer, so at
     * most one of them is true.
     */
    private boolean streaming;
    private boolean localPlayback;
    /**
     * Milliseconds to seek to in onPrepared; 0 or less starts at the beginning.
     */
    private int startPosition;
    private boolean active;
    /**
     * Set by the last PLAY that carried TITLE and kept until another does; buildNotification shows
     * it as the title in place of the track's.
     */
    private String sourceTitle;

    // A PLAY for a playlist the service does not hold waits here until a manager loads it.
    private String pendingPlaylistId;
    /**
     * -1 means adoptPlaylist takes the track from the loaded playlist's current index.
     */
    private int pendingTrackIndex = -1;
    private int pendingSeekTo;

    private AudioCacheService cacheService;
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a ServiceBinder carries the service reference; any other binder leaves
            // cacheService null, and play then streams every remote track.
            if (service instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // While the cache service is gone, play streams every remote track.
            cacheService = null;
        }
    };

    /**
     * Called by a playlist manager on its worker thread once it has read a playlist from its file.
     * The running service takes it when it holds none, and plays it when a PLAY was waiting for a
     * playlist with this id.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        postToService(playlist);
    }

    /**
     * Called by a playlist manager with the playlist it has just expanded. It is handled like a
     * loaded playlist.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        postToService(playlist);
    }

    private static void postToService(final Playlist playlist) {
        if (playlist == null) return;
        // Managers call from worker threads, and posting to the main looper keeps every use of
        // instance and the playlist fields on one thread. If the service has been destroyed before
        // the post runs, instance is null and the playlist is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) instance.adoptPlaylist(playlist);
            }
        });
    }

    private void adoptPlaylist(Playlist loaded) {
        // Example: a PLAY with PLAYLIST_ID "p2" and TRACK_INDEX 3 arrives while "p1" is held, so
        // the load intent is sent. When "p2" arrives here, it replaces "p1" and track 3 starts at
        // the saved seek position.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            int index = pendingTrackIndex;
            int seekTo = pendingSeekTo;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            setPlaylist(loaded);
            // When the waiting PLAY had no index, the loaded playlist's current index is used, or
            // 0 when that is negative.
            if (index == -1) index = Math.max(loaded.getCurrentIndex(), 0);
            play(index, seekTo);
        } else if (playlist == null) {
            setPlaylist(loaded);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so posts from playlist managers and the identity check in onDestroy see this
        // service.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; on older versions buildNotification uses the builder
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 26
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The cache service tells where a downloaded track is stored.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as one with no action.
        String action = intent != null ? intent.getAction() : null;
        // PLAYER_TYPE is taken from any start intent, whatever its action, and kept until another
        // one changes it.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }

        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // The playlist works out the next or previous index from its modes; -1 from it, or
            // having no playlist, makes skip stop the service.
            skip(playlist != null ? playlist.next(Playlist.AdvanceReason.MANUAL) : -1);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(playlist != null ? playlist.previous() : -1);
        }
        // START only brings the service up: the screens bind to it with that intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released, but setState is not called, so no final STATE_CHANGED goes out.
        releasePlayer();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Cleared only while it still points at this service.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A different playlist object handed over takes its own current index
     * as the track's, as the screens set it when they swap in a reloaded copy. The playlist carries
     * the service's state from then on.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist != null && newPlaylist != playlist) {
            // Example: handing over a copy whose current index is 5 sets trackIndex to 5; handing
            // over the same object again leaves trackIndex alone.
            trackIndex = newPlaylist.getCurrentIndex();
        }
        // The playlist let go of is no longer played.
        if (playlist != null && playlist != newPlaylist) playlist.state = PlaybackState.Stopped;
        playlist = newPlaylist;
        // The new playlist takes the service's current state, so a screen reading playlist.state
        // sees the player's state.
        if (playlist != null) playlist.state = state;
    }

    /**
     * While active, a remote track that the audio cache holds is played from the cached file.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public int getPlayerType() {
        return playerType;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the mode reads as SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Never null: with no track this is AudioItem.empty(). */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        if (currentItem == null) return getString(R.string.no_track);
        return currentItem.title;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True once the player has loaded the current track, while it plays or is paused. */
    public boolean isPrepared() {
        return prepared;
    }

    /** True while the track comes from a remote address rather than from the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True while the track comes from an asset, a local file or the cache. */
    public boolean isLocalPlayback() {
        return localPlayback;
    }

    /** In milliseconds; -1 while no track is loaded. */
    public int getPosition() {
        // player is non-null whenever prepared is true, since releasePlayer clears both together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; 0 while no track is loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        if (!prepared) return;
        player.seekTo(position);
        // POSITION_CHANGED carries the requested position, not one read back from the player.
        broadcastPosition(position);
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // 0 starts from the beginning; play only seeks for values above 0.
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) sourceTitle = title;

        // A play started from outside a screen (a finished download) names its playlist. If the
        // service holds another one, the playlist manager is asked to load it and the play waits
        // for onPlaylistLoaded.
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Such a play is meant for the downloaded file, so the cache is used for it.
        if (playlistId != null) active = true;
        // This applies only when the named playlist is not the one held. Without a load intent,
        // the play falls through to whatever playlist the service holds, or reports an error when
        // it holds none.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                // Only one play can wait; a newer one overwrites these fields.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingSeekTo = seekTo;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load could not start, so the waiting play is dropped and reported as a
                    // missing playlist.
                    pendingPlaylistId = null;
                    broadcastError(getString(R.string.error_no_playlist));
                }
                return;
            }
        }

        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // With no TRACK_INDEX, the service keeps its own track, or else uses the playlist's
        // current index, with 0 when that is -1.
        if (index == -1) index = trackIndex != -1 ? trackIndex : Math.max(playlist.getCurrentIndex(), 0);

        // The track already loaded resumes where it was rather than starting over.
        AudioItem item = playlist.getItem(index);
        // When the index matches and the loaded item has the same type and address, a paused track
        // resumes and a playing or preparing one is left alone. A stopped one falls through to a
        // fresh load, since stop keeps currentItem.
        if (index == trackIndex && currentItem != null && currentItem.isSameAs(item)) {
            if (state == PlaybackState.Paused) {
                resume();
                return;
            }
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) return;
        }
        play(index, seekTo);
    }

    /**
     * Loads the track at index and starts it once prepared, at startAt milliseconds when that is
     * above 0. An index outside the playlist stops the player.
     */
    private void play(int index, int startAt) {
        // An empty playlist or an index out of range ends playback and the service instead of
        // loading nothing.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // The old player is released before a new one is made, so two players never play at once,
        // and late callbacks from the old one fail the mp != player check.
        releasePlayer();

        AudioItem item = playlist.getItem(index);
        // The index is recorded before preparing, so TRACK_CHANGED and a later failure both refer
        // to the new track.
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentItem = item;
        startPosition = startAt;
        // TRACK_CHANGED goes out before the audio is ready; the later STATE_CHANGED tells when it
        // is playing.
        broadcastTrackChanged();

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                String assetPath = item.uri;
                String folder = playlist.folder;
                // The playlist folder, when non-empty, is joined in front, as the screens do.
                if (folder != null && !"".equals(folder)) assetPath = folder + "/" + assetPath;
                // openFd throws an IOException for an asset stored compressed in the package,
                // which ends in the catch below.
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                localPlayback = true;
            } else if (item.isRemote()) {
                // The cached copy is used only while active, while the cache service is bound and
                // while it reports the address stored; otherwise the address is streamed.
                if (active && cacheService != null && cacheService.isStored(item.uri)) {
                    player.setDataSource(cacheService.getFilePath(item.uri));
                    localPlayback = true;
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            } else {
                player.setDataSource(item.uri);
                localPlayback = true;
            }
            setState(PlaybackState.Preparing);
            // Preparation is asynchronous: the state stays Preparing until onPrepared, or until
            // onError reports a failure.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Catching RuntimeException as well means setDataSource's IllegalArgumentException or
            // IllegalStateException on a bad source ends in an ERROR broadcast instead of a crash.
            e.printStackTrace();
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.unable_to_play_file, item.uri));
        }
    }

    private void resume() {
        // Called only when handlePlay saw the Paused state, so the player exists and is prepared.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // A pause while stopped or already paused does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // The position at the moment of pausing is broadcast, so screens can show where
            // playback stopped.
            broadcastPosition(player.getCurrentPosition());
        } else if (state == PlaybackState.Preparing) {
            // Not loaded yet: there is nothing to hold, so the load is dropped.
            stop();
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state; the service stays alive while anything is still bound
        // to it.
        stopSelf();
    }

    /** A manual next or previous; -1 (no playlist, or an empty one) stops. */
    private void skip(int index) {
        if (index == -1) {
            stop();
            return;
        }
        // A manual skip always starts the new track from its beginning.
        play(index, 0);
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Callbacks from a player that has since been released and replaced are ignored.
            if (mp != player) return;
            prepared = true;
            // Example: a PLAY with SEEK_TO 90000 seeks to 1 min 30 s before starting.
            if (startPosition > 0) mp.seekTo(startPosition);
            mp.start();
            setState(PlaybackState.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) return;
            // The playlist picks the next track by its repeat and shuffle modes.
            int next = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
            // -1 means the playlist has nothing to play next under its modes, so the service
            // stops.
            if (next == -1) {
                stop();
            } else {
                play(next, 0);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true tells MediaPlayer the error has been handled, so it does not also
            // call the completion listener.
            if (mp != player) return true;
            String file = currentItem != null ? currentItem.uri : "";
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.unable_to_play_file, file));
            return true;
        }
    };

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // The flags are cleared even when there was no player, so nothing reports a source for a
        // track that is not being loaded.
        prepared = false;
        streaming = false;
        localPlayback = false;
    }

    /**
     * Records the state on the service and its playlist, keeps the notification in step and
     * broadcasts STATE_CHANGED.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.state = newState;

        // Playing and Preparing keep the service in the foreground with an ongoing notification,
        // rebuilt on every call so the icon and text follow the state.
        if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Paused) {
            // Paused keeps the notification but lets it be swiped away.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        } else {
            // Stopped removes the notification along with the foreground state.
            stopForeground(true);
        }

        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // getCurrentItem is never null, so this extra is always present, and after a stop it still
        // carries the last track.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcaster.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, NOTIFICATION_CHANNEL)
                : new Notification.Builder(this);
        // The pause symbol shows while paused, and the play symbol otherwise.
        int icon = state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        return builder.setSmallIcon(icon)
                .setContentTitle(sourceTitle != null ? sourceTitle : getNowPlayingText())
                .setContentText(getNowPlayingText())
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(state != PlaybackState.Paused)
                .setShowWhen(false)
                .build();
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT, since an intent matches only filters
        // that contain all of its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastTrackChanged() {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        broadcaster.sendBroadcast(intent);
        // This broadcast carries no extras; the text itself is available from getNowPlayingText.
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    }

    private void broadcastPosition(int position) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        // The extra is the track's address, or "" when no track has been loaded.
        intent.putExtra(EXTRA_FILE, currentItem != null ? currentItem.uri : "");
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }
}
