/*
 * Fills the owner activity's track-info dialog fields from the item alone, with artist, album,
 * year and comment left empty, and then replaces dialog 3 with dialog 2. It first clears
 * metadataTask and pendingTrackItem, so no lookup stays outstanding.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530989_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio530989 owner;
  final AudioItem item;
  
  Audio530989_ShowTrackInfoRunnable(Audio530989 activity, AudioItem item)
  {
    owner = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.metadataTask = null;
    owner.pendingTrackItem = null;
    owner.dialogTitle = item.title;
    owner.dialogArtist = "";
    owner.dialogAlbum = "";
    owner.dialogYear = "";
    owner.dialogComment = "";
    owner.dialogSubtitle = item.description;
    owner.trackInfoScrollY = 0;
    owner.trackInfoReady = true;
    owner.showDialog(2);
  }
}
