/*
 * Receives fetched track details for one item and shows them. It removes dialog 3 and clears the
 * task, then takes artist, album and year from the TrackInfo, or sets them blank when it is null;
 * the title and description come from the item. The scroll resets to 0 and the pending item is
 * cleared before dialog 2 opens.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530980_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio530980 outer;
  final AudioItem item;

  Audio530980_TrackInfoCallback(Audio530980 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.trackInfoTitle = this.item.title;

    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.pendingTrackItem = null;
    this.outer.showDialog(2);
  }
}
