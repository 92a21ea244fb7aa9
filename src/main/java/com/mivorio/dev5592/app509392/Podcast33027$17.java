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
            podcast.clearTrackInfo();
            // Unlike the TrackInfoListener path, this refreshes state before the fields are
            // filled.
            podcast.updateRefreshState();
            podcast.trackTitle = item.title;
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
            podcast.trackShoutcast = "";
            podcast.trackDescription = item.description;
            podcast.setupTrackInfo();
            podcast.showingTrackInfo = true;
            podcast.showDialog(2);
        }
    }
