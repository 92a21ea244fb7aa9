package com.mivorio.dev5592.app509392;

final class Podcast36003$17 implements Runnable {
    final AudioItem val$item;
    final Podcast36003 this$0;

    Podcast36003$17(Podcast36003 podcast, AudioItem item)
    {
        this.this$0 = podcast;
        this.val$item = item;
    }
    
    /**
     * Fills the same fields as Podcast36003$16 does for a null trackInfo. Here access$4900 runs
     * before the fields are set and before hasTrackInfo becomes true.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Podcast36003.access$4700(this.this$0);
        Podcast36003.access$4900(this.this$0);
        
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;        
        Podcast36003.access$4500(this.this$0);
        this.this$0.hasTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
