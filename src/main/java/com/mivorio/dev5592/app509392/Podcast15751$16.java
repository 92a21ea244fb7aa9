package com.mivorio.dev5592.app509392;

final class Podcast15751$16
  implements TrackInfoListener
{
  final Podcast15751 outer;
  final AudioItem item;

  Podcast15751$16(Podcast15751 podcast, AudioItem audioItem)
  {
    outer = podcast;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Every field is set here so values from a previous track never carry over.
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.pendingTrack = null;
    outer.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      // With no track info, the fields are blanked instead of left holding earlier values.
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // The fields must all be set before the dialog is shown.
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
