package com.mivorio.dev5592.app509392;

final class Podcast15753$17 implements Runnable {

    final Podcast15753 this$0;
    final AudioItem val$item;

    Podcast15753$17(Podcast15753 this$0, AudioItem item) {
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void run() {
        // This fallback shows the dialog with only the item's title and description. All looked-up
        // fields are blanked.
        this$0.removeDialog(3);

        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
