/*
 * Download callback bound to one AudioItem: on success it passes the stream info to showTrackInfo
 * for that item, and on error it stores the message in lastBadHtml only for codes -3 and -1,
 * ignoring every other code.
 */
package com.mivorio.dev5592.app509392;

final class Podcast_1604014282_c603a1a199$15
        implements StreamInfoTask.DownloadCallback {

    final Podcast_1604014282_c603a1a199 outer;
    final AudioItem item;

    Podcast_1604014282_c603a1a199$15(Podcast_1604014282_c603a1a199 podcast,
                                     AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo shoutcastinfo) {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1)
            outer.lastBadHtml = message;
    }
}
