/*
 * Closes dialog 3 and shows dialog 2 with the item's title and description, setting artist, album,
 * year and Shoutcast to empty so values from an earlier track are not shown.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15751$17
  implements Runnable
{
  final Podcast15751 outer;
  final AudioItem item;

  Podcast15751$17(Podcast15751 podcast, AudioItem audioItem)
  {
    outer = podcast;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
