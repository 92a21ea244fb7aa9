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
     * Fills the same fields as Podcast36003$16 does for a null trackInfo.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;        
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
