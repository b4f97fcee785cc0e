/*
 * Receives a track lookup's result for an item and shows it in the owner's dialog 2. It closes
 * dialog 3, drops the finished task, and copies title and description from the item and artist,
 * album and year from the result.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

/*package*/ final class Audio530990_TrackInfoCallback implements TrackInfoCallback {
  final Audio530990 outer;
  final /*package*/ AudioItem item;
  /*package*/ Audio530990_TrackInfoCallback(Audio530990 audio, AudioItem audioitem) {
    super();
    outer = audio;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.trackInfoTitle = item.title;
    // A null result blanks artist, album and year instead of keeping the previous track's values.
    if (trackinfo != null) {
      outer.trackInfoArtist = trackinfo.artist;
      outer.trackInfoAlbum = trackinfo.album;
      outer.trackInfoYear = trackinfo.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // This path never fills the shoutcast line, so it is always cleared.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.pendingTrackInfoItem = null;
    // Dialog 2 is shown last, after every trackInfo field and showingTrackInfo have been set.
    outer.showDialog(2);
  }
}
