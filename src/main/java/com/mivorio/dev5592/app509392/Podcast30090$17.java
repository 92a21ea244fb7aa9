/*
 * Does the same as the null-TrackInfo path in Podcast30090$16: it sets the item's title and
 * description, clears artist, album, year and shoutcast, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast30090$17
  implements Runnable
{
  final Podcast30090 podcast;
  final AudioItem item;

  Podcast30090$17(Podcast30090 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.trackTitle = this.item.title;
    this.podcast.trackArtist = "";
    this.podcast.trackAlbum = "";
    this.podcast.trackYear = "";
    this.podcast.trackShoutcast = "";
    this.podcast.trackDescription = this.item.description;
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
