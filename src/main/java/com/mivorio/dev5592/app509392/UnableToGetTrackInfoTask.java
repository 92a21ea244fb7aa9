/*
 * Runnable that closes the getting-track-info dialog and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev5592.app509392;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable
{
  final Podcast15764 podcast;
  UnableToGetTrackInfoTask(final Podcast15764 pcast)
  {
      podcast = pcast;
  }
  @Override
  public final void run()
  {
      podcast.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
