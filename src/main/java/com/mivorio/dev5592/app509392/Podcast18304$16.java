/*
 * Fills the track info fields of Podcast18304 for one AudioItem from a TrackInfo result, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast18304$16 implements TrackInfoListener {
   final Podcast18304 podcast;
   final AudioItem item;

   Podcast18304$16(Podcast18304 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.podcast.removeDialog(3);
      // The pending task and item are cleared before dialog 2 is shown.
      this.podcast.trackInfoTask = null;
      this.podcast.trackItem = null;
      this.podcast.trackInfoTitle = this.item.title;
      // A null result leaves artist, album and year as empty strings, while the title and
      // description always come from the item.
      if(trackInfo != null) {
         this.podcast.trackInfoArtist = trackInfo.artist;
         this.podcast.trackInfoAlbum = trackInfo.album;
         this.podcast.trackInfoYear = trackInfo.year;
      } else {
         this.podcast.trackInfoArtist = "";
         this.podcast.trackInfoAlbum = "";
         this.podcast.trackInfoYear = "";
      }

      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
      this.podcast.trackInfoScrollY = 0;
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
   }
}
