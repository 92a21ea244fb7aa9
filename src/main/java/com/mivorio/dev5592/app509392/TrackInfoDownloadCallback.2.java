package com.mivorio.dev5592.app509392;

/**
 * Passes the Shoutcast fetch results for one item on to the podcast.
 */
final class TrackInfoDownloadCallback implements ShoutcastInfoFetcher.ResultListener {

    private final Podcast15761 podcast;
    final AudioItem item;

    TrackInfoDownloadCallback(Podcast15761 podcast15761, AudioItem item) {
        podcast = podcast15761;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo trackInfo) {
        // The item captured at construction is passed along with the info.
        podcast.handleShoutcastInfo(item, trackInfo);
    }

    @Override
    public final void onResponse(String html, int responseCode) {
        // only the result codes -3 and -1 keep the response text
        if (responseCode == -3 || responseCode == -1) {
            podcast.lastBadHtml = html;
        }
    }
}
