/*
 * Binds the shared PodcastListScreen logic to Podcast35604. The constructor passes its title,
 * arrays, row layout and playlist id. The overrides tie playlist reads, writes and the busy check
 * to Podcast35604_PlaylistManager's getLoadedPlaylist, setLoadedPlaylist and isLoading. For each
 * track info request, the base class calls the four factories to get new helpers bound to this
 * screen.
 */
package com.mivorio.dev5592.app509392;

import android.app.PendingIntent;
import android.content.Context;

/**
 * Podcast35604's episode list screen. Its track info flow runs through its helpers:
 * TrackInfoReadyListener for a file's tags, TrackInfoDownloadListener for a live stream's status
 * page, ShowTrackInfoTask for the item alone and TrackInfoErrorTask for a file that can't be read.
 */
public class Podcast35604 extends PodcastListScreen
{
    /**
     * The constructor takes no arguments so Android can create the activity; all per-podcast
     * values go to the base constructor.
     */
    public Podcast35604()
    {
        // "Podcast35604/podcast_playlist_7" becomes the id of each playlist the base class builds.
        super(R.string.Podcast35604_activity_title, R.array.Podcast35604_track_files, R.array.Podcast35604_track_titles,
                R.array.Podcast35604_track_descriptions, R.array.Podcast35604_track_types,
                R.layout.podcast_list_row_podcast35604, "Podcast35604/podcast_playlist_7");
    }

    /**
     * The play intent of the track, for the cache service to send when a download-and-play
     * download completes.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackNumber, String playSource, int requestCode)
    {
        // The manager prefix comes from getKeyPrefix, and the load intent names
        // Podcast35604_playlist.json, so the player can load the saved list again.
        return createPlayPendingIntent(context, playlist, trackNumber, playSource, requestCode,
                Podcast35604_PlaylistManager.getKeyPrefix(),
                Podcast35604_PlaylistManager.createLoadIntent(context, "Podcast35604_playlist.json"));
    }

    @Override
    Playlist getManagerPlaylist()
    {
        return Podcast35604_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Podcast35604_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isManagerBusy()
    {
        // While this is true, onCreate builds nothing and the list arrives later through the
        // manager broadcast.
        return Podcast35604_PlaylistManager.isLoading(this);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item)
    {
        return new TrackInfoReadyListener(this, item);
    }

    @Override
    StreamInfoTask.DownloadCallback newStreamInfoCallback(AudioItem item)
    {
        return new TrackInfoDownloadListener(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item)
    {
        return new ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable()
    {
        return new TrackInfoErrorTask(this);
    }
}
