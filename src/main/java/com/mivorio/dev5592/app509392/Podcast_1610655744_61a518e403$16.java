/*
 * Receives track info for one AudioItem, closes dialog 3, fills the outer object's track-info
 * fields and opens dialog 2. Title and description always come from the item; artist, album and
 * year come from info, or are empty strings when info is null, and the Shoutcast field is always
 * cleared.
 */
package com.mivorio.dev5592.app509392;

final class Podcast_1610655744_61a518e403$16 implements TrackInfoListener
{
   final Podcast_1610655744_61a518e403 outer;
   final AudioItem item;
   
   Podcast_1610655744_61a518e403$16(Podcast_1610655744_61a518e403 outer, AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      this.outer.removeDialog(3);
      this.outer.trackInfoTitle = this.item.title;
      if (info != null)
      {
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
         this.outer.trackInfoYear = info.year;
      }
      else
      {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }
      
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
