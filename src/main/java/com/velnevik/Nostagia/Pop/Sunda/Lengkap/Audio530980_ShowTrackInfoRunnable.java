/*
 * Fills the activity's track-info fields from the item alone: it removes dialog 3, clears the
 * pending task and item, takes the title and description from the item, and leaves artist, album,
 * year and shoutcast blank. It then resets the scroll to 0 and opens dialog 2.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530980_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio530980 outer;
  final AudioItem item;

  Audio530980_ShowTrackInfoRunnable(Audio530980 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.pendingTrackItem = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
