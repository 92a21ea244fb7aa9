/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3. Unlike
 * Podcast18304$16, it blanks artist, album, year and Shoutcast text, and leaves trackInfoTask,
 * trackItem and trackInfoScrollY as they are.
 */
package com.mivorio.dev5592.app509392;

final class Podcast18304$17 implements Runnable {
   final Podcast18304 podcast;
   final AudioItem item;

   Podcast18304$17(Podcast18304 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(3);
      this.podcast.trackInfoTitle = this.item.title;
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
   }
}
