/*
 * Copies the item's title and description, plus the artist, album and year from TrackInfo, into
 * the Podcast30090 activity's fields, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev5592.app509392;

final class Podcast30090$16
  implements TrackInfoListener
{
  final Podcast30090 podcast;
  final AudioItem item;

  Podcast30090$16(Podcast30090 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    Podcast30090 activity = this.podcast;
    String title = this.item.title;
    activity.trackTitle = title;
    // A null TrackInfo clears these three fields, so values left from an earlier track are not
    // shown.
    if (trackInfo != null)
    {
      this.podcast.trackArtist = trackInfo.artist;
      this.podcast.trackAlbum = trackInfo.album;
      this.podcast.trackYear = trackInfo.year;
    }
    else
    {
      this.podcast.trackArtist = "";
      this.podcast.trackAlbum = "";
      this.podcast.trackYear = "";
    }
    // Always cleared on this path, which carries no stream info.
    this.podcast.trackShoutcast = "";
    this.podcast.trackDescription = this.item.description;
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
