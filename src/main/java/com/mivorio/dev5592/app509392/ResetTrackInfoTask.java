/*
 * Runnable that shows the track info dialog using only the item's own title and description: it
 * closes the progress dialog, stops both lookups, blanks artist, album, year and shoutcast text,
 * then rebuilds the lines before showing the dialog.
 */
package com.mivorio.dev5592.app509392;

final class ResetTrackInfoTask implements Runnable
{
  final Podcast15764 podcast;
  final AudioItem item;
  ResetTrackInfoTask(final Podcast15764 pcast, final AudioItem i)
  {
      podcast = pcast;
      item = i;
  }
  @Override
  public final void run()
  {
      podcast.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
      podcast.cancelTrackInfoTask();
      podcast.cancelShoutCastInfoTask();
      podcast.trackInfoTitle = item.title;
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.description;
      podcast.configureTrackInfoLines();
      podcast.showingTrackInfo = true;
      podcast.showDialog(PodcastListScreen.DIALOG_TRACK_INFO);
  }
}
