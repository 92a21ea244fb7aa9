package com.mivorio.dev5592.app509392;

// Referenced classes of package com.mivorio.dev5592.app509392:
//            Podcast15756, AudioItem

final class Podcast15756$17
    implements Runnable
{
	final Podcast15756 owner;
	
	final AudioItem val$item;

    Podcast15756$17(Podcast15756 this$0, AudioItem audioitem)
    {
    	owner = this$0;
        val$item = audioitem;
    }

    @Override
	public final void run()
    {
        owner.removeDialog(3);
        owner.trackTitle = val$item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = val$item.description;
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
