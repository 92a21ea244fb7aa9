package com.mivorio.dev5592.app509392;

final class Podcast_1610655744_61a518e403$17 implements Runnable
{
   final Podcast_1610655744_61a518e403 outer;
   final AudioItem item;
   
   Podcast_1610655744_61a518e403$17(Podcast_1610655744_61a518e403 outer, AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }
   
   @Override
   public final void run()
   {
      // This shows only item's own title and description, with every other field blank. It matches
      // $16 with null info.
      this.outer.removeDialog(3);
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
