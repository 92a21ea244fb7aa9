/*
 * Closes dialog 3 and opens dialog 2 with only the item's title and description; the artist,
 * album, year and Shoutcast fields are blank. Unlike Podcast33027$16 it leaves trackInfoScrollY,
 * trackInfoTask and trackInfoItem as they were.
 */
package com.mivorio.dev5592.app509392;

final class Podcast33027$17 implements Runnable {

        final Podcast33027 podcast;
        final AudioItem item;

        Podcast33027$17(Podcast33027 podcast1, AudioItem audioitem)
        {
            podcast = podcast1;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            podcast.removeDialog(3);
            podcast.trackInfoTitle = item.title;
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;
            podcast.showingTrackInfo = true;
            podcast.showDialog(2);
        }
    }
