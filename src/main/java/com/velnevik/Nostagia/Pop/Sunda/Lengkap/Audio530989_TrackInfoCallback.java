/*
 * Takes a track-info lookup result and fills the owner activity's dialog fields: the title and
 * subtitle come from the item, and the artist, album and year come from info, or are empty strings
 * when info is null. It then clears the lookup state, resets the scroll position and replaces
 * dialog 3 with dialog 2.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530989_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio530989 owner;
  final AudioItem item;
  
  Audio530989_TrackInfoCallback(Audio530989 activity, AudioItem item)
  {
    owner = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    owner.metadataTask = null;
    owner.dialogTitle = item.title;
    if (info != null)
    {
      owner.dialogArtist = info.artist;
      owner.dialogAlbum = info.album;
      owner.dialogYear = info.year;
    }
    else
    {
      owner.dialogArtist = "";
      owner.dialogAlbum = "";
      owner.dialogYear = "";
    }
    owner.dialogComment = "";
    owner.dialogSubtitle = item.description;
    owner.trackInfoScrollY = 0;
    owner.trackInfoReady = true;
    owner.pendingTrackItem = null;
    owner.showDialog(2);
  }
}
