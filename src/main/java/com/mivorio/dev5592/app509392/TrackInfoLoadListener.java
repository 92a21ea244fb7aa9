/*
 * Receives a track info lookup result and shows it: the progress dialog is closed, the title and
 * description come from the item, and artist, album and year come from the result, or blanks when
 * it is null. All fields are set before configureTrackInfoLines and showDialog so the dialog reads
 * the new values.
 */
package com.mivorio.dev5592.app509392;

final class TrackInfoLoadListener implements TrackInfoListener
{
  final Podcast15764 podcast;
  final AudioItem item;

  TrackInfoLoadListener(final Podcast15764 podcast, final AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    podcast.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
    podcast.cancelTrackInfoTask();
    podcast.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      podcast.trackInfoArtist = trackInfo.artist;
      podcast.trackInfoAlbum = trackInfo.album;
      podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.configureTrackInfoLines();
    podcast.showingTrackInfo = true;
    podcast.cancelShoutCastInfoTask();
    podcast.showDialog(PodcastListScreen.DIALOG_TRACK_INFO);
  }
}
