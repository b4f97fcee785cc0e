/*
 * Shows the track-info dialog for an item without looking up its metadata. It closes dialog 3,
 * clears the pending lookup task and item, and fills the owner's trackInfo fields from the item
 * alone.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

/*package*/ final class Audio530990_ShowTrackInfoRunnable implements Runnable {
  final Audio530990 outer;
  final /*package*/ AudioItem item;
  /*package*/ Audio530990_ShowTrackInfoRunnable(Audio530990 audio, AudioItem audioitem) {
    super();
    outer = audio;
    item = audioitem;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.pendingTrackInfoItem = null;
    outer.trackInfoTitle = item.title;
    // Artist, album, year and shoutcast text are blanked so dialog 2 shows no values left over
    // from an earlier track.
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
