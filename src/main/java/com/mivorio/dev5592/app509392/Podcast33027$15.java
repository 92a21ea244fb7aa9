/*
 * Receives the result of a StreamInfoTask download for one AudioItem of a Podcast33027. A
 * ShoutcastInfo that arrives is passed to onTrackInfoLoaded with the item, and certain errors keep
 * their message in lastBadHtml.
 */
package com.mivorio.dev5592.app509392;

final class Podcast33027$15 implements StreamInfoTask.DownloadCallback {

        final Podcast33027 podcast;
        final AudioItem item;

        Podcast33027$15(Podcast33027 podcast1, AudioItem audioitem)
        {
            podcast = podcast1;
            item = audioitem;
        }

        @Override
        public final void onDownloaded(ShoutcastInfo shoutcastinfo)
        {
            podcast.onTrackInfoLoaded(item, shoutcastinfo);
        }

        @Override
        public final void onError(String s, int i)
        {
            // Only codes -3 and -1 keep the message; other error codes are dropped.
            if(i == -3 || i == -1)
                podcast.lastBadHtml = s;
        }
    }
