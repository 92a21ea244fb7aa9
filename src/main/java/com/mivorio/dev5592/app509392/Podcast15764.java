/*
 * Binds the shared PodcastListScreen logic to one podcast. The constructor hands over the title,
 * the track arrays, the row layout and the playlist id. The playlist overrides route the base
 * class's reads, writes and busy checks to Podcast15764_PlaylistManager's static state. The base
 * class calls the four factory overrides for each track info request, so every request gets fresh
 * helpers bound to this screen and its item.
 */
package com.mivorio.dev5592.app509392;

import android.app.PendingIntent;
import android.content.Context;

/**
 * Podcast15764's episode list screen. Its track info flow runs through its helpers:
 * TrackInfoLoadListener for a file's tags, Podcast15764_TrackInfoDownloadCallback for a live
 * stream's status page, ResetTrackInfoTask for the item alone and UnableToGetTrackInfoTask for a
 * file that can't be read.
 */
public class Podcast15764 extends PodcastListScreen
{
    /**
     * The constructor takes no arguments so Android can create the activity; every per-podcast
     * value goes to the base constructor.
     */
    public Podcast15764()
    {
        // "Podcast15764/podcast_playlist_7" becomes the id of every playlist the base class
        // builds.
        super(R.string.Podcast15764_activity_title, R.array.Podcast15764_track_files, R.array.Podcast15764_track_titles,
                R.array.Podcast15764_track_descriptions, R.array.Podcast15764_track_types,
                R.layout.podcast_list_row_podcast15764, "Podcast15764/podcast_playlist_7");
    }

    /**
     * The play intent of the track, for the cache service to send when a download-and-play
     * download completes.
     */
    static PendingIntent buildPlaybackPendingIntent(Context context, Playlist playlist, int trackNumber, String playSource, int requestCode)
    {
        // The manager's action prefix and a load intent for Podcast15764_playlist.json go into the
        // play intent, so the player can load the saved list again when the download finishes.
        return createPlayPendingIntent(context, playlist, trackNumber, playSource, requestCode,
                Podcast15764_PlaylistManager.getActionPrefix(),
                Podcast15764_PlaylistManager.createLoadIntent(context, "Podcast15764_playlist.json"));
    }

    @Override
    Playlist getManagerPlaylist()
    {
        return Podcast15764_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Podcast15764_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerBusy()
    {
        // While this returns true, onCreate builds no playlist and waits for the manager's
        // broadcast.
        return Podcast15764_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item)
    {
        return new TrackInfoLoadListener(this, item);
    }

    @Override
    StreamInfoTask.DownloadCallback newStreamInfoCallback(AudioItem item)
    {
        return new Podcast15764_TrackInfoDownloadCallback(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item)
    {
        return new ResetTrackInfoTask(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable()
    {
        return new UnableToGetTrackInfoTask(this);
    }
}
