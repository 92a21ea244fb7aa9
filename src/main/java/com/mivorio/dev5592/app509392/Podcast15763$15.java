/*
 * Receives the result of a stream-info download for one captured AudioItem and passes a success to
 * the outer object's openTrackInfo with that item.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15763$15
    implements StreamInfoTask.DownloadCallback
{

    final Podcast15763 outer;
    final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml; any other code is ignored.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo downloadresult)
    {
        outer.openTrackInfo(item, downloadresult);
    }

    Podcast15763$15(Podcast15763 podcast, AudioItem item)
    {
        outer = podcast;
        this.item = item;
    }
}
