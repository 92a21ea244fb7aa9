/*
 * Ties one podcast's list screen to its own resources and to its own playlist manager. The
 * constructor gives the base screen its title, its track arrays, its row layout and a playlist
 * path. The overrides send the base screen's playlist reads, writes and busy checks to static
 * methods of Podcast_1604014282_c603a1a199_PlaylistManager, so every instance of this screen works
 * with the same loaded playlist. The factory overrides build a new callback for each AudioItem
 * whose info the base screen asks for.
 */
package com.mivorio.dev5592.app509392;

import android.app.PendingIntent;
import android.content.Context;

/**
 * Podcast_1604014282_c603a1a199's episode list screen. Its track info flow runs through its
 * listener and runnable classes: $16 for a file's tags, $15 for a live stream's status page, $17
 * for the item alone and $18 for a file that can't be read.
 */
public class Podcast_1604014282_c603a1a199 extends PodcastListScreen
{
    public Podcast_1604014282_c603a1a199()
    {
        super(R.string.Podcast_1604014282_c603a1a199_activity_title,
                R.array.Podcast_1604014282_c603a1a199_track_files, R.array.Podcast_1604014282_c603a1a199_track_titles,
                R.array.Podcast_1604014282_c603a1a199_track_descriptions, R.array.Podcast_1604014282_c603a1a199_track_types,
                R.layout.podcast_list_row_podcast_1604014282_c603a1a199, "Podcast_1604014282_c603a1a199/podcast_playlist_7");
    }

    /**
     * The play intent of the track, for the cache service to send when a download-and-play
     * download completes.
     */
    static PendingIntent createDownloadPendingIntent(Context context, Playlist playlist, int trackNumber, String playSource, int requestCode)
    {
        // The action prefix and the load intent for the JSON playlist file tie this pending intent
        // to this podcast's manager. The caller passes the request code; a fresh one from
        // RequestCodes.next() keeps this intent from being matched with the one for another track.
        return createPlayPendingIntent(context, playlist, trackNumber, playSource, requestCode,
                Podcast_1604014282_c603a1a199_PlaylistManager.getActionPrefix(),
                Podcast_1604014282_c603a1a199_PlaylistManager.newLoadIntent(context, "Podcast_1604014282_c603a1a199_playlist.json"));
    }

    @Override
    Playlist getManagerPlaylist()
    {
        // Static state, so a playlist set from one instance of this screen is seen by all of them.
        return Podcast_1604014282_c603a1a199_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Podcast_1604014282_c603a1a199_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isManagerBusy()
    {
        // The screen itself is passed, so the manager reports on a load tied to this screen.
        return Podcast_1604014282_c603a1a199_PlaylistManager.isLoading(this);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item)
    {
        // Each call builds a new listener that holds this screen and the item, so concurrent
        // lookups for different items don't share state.
        return new Podcast_1604014282_c603a1a199$16(this, item);
    }

    @Override
    StreamInfoTask.DownloadCallback newStreamInfoCallback(AudioItem item)
    {
        return new Podcast_1604014282_c603a1a199$15(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item)
    {
        return new Podcast_1604014282_c603a1a199$17(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable()
    {
        // This runnable takes only the screen, since it does not depend on which item failed.
        return new Podcast_1604014282_c603a1a199$18(this);
    }
}
