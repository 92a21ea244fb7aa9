/*
 * Passes the result of a stream-info download for one audio item to its owner, which shows the
 * track info.
 */
package com.mivorio.dev5592.app509392;

final class StreamInfoCallback
    implements StreamInfoTask.DownloadCallback
{
    final Podcast40157 owner;
    final AudioItem item;

    StreamInfoCallback (Podcast40157 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded (ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError (String bodyString, int responseCode)
    {
        // Only response codes -3 and -1 keep the response body in lastBadHtml; any other error
        // leaves the owner unchanged.
        if (responseCode == -3 || responseCode == -1)
        {
            owner.lastBadHtml = bodyString;
        }
    }
}
