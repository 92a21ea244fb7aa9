package com.mivorio.dev5592.app509392;

// Referenced classes of package com.mivorio.dev5592.app509392:
//            Podcast15763, DownloadResult, Downloader, AudioItem

final class Podcast15763$15
    implements Downloader.DownloadCallback
{

    final Podcast15763 outer;
    final AudioItem val$item;

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message. Any other error code is ignored.
        if(i == -3 || i == -1)
            outer.downloadError = s;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        // Passes the result on together with the item this callback was created for.
        Podcast15763.access$2700(outer, val$item, downloadresult);
    }

    Podcast15763$15(Podcast15763 podcast, AudioItem item)
    {
        outer = podcast;
        val$item = item;
    }
}
