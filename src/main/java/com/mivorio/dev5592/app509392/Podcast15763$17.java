/*
 * Shows info for one item with only its title and description, clearing the pending task and item
 * before dialog 2 replaces dialog 3.
 */
package com.mivorio.dev5592.app509392;

final class Podcast15763$17
    implements Runnable
{

    final Podcast15763 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.infoTitle = item.title;
        // These blanks match the null-result path of the track-info listener.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.infoScrollY = 0;
        outer.showingInfo = true;
        outer.showDialog(2);
    }

    Podcast15763$17(Podcast15763 podcast, AudioItem item)
    {
        outer = podcast;
        this.item = item;
    }
}
