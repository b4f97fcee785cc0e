/*
 * Receives the result of a track-info lookup, fills the owner's track-info fields, closes dialog
 * 3, clears the pending task and item, and opens dialog 2.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audioplayer_1616728145_543b2fa06a_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audioplayer_1616728145_543b2fa06a owner;
  final AudioItem track;
  
  Audioplayer_1616728145_543b2fa06a_TrackInfoCallback(final Audioplayer_1616728145_543b2fa06a audioplayer_1616728145_543b2fa06a, final AudioItem item) {
    owner = audioplayer_1616728145_543b2fa06a;
    track = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoTitle = track.title;
    // Artist, album and year come from the lookup when it returned one and are blanked otherwise;
    // title and description always come from the AudioItem.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = track.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingTrackInfoItem = null;
    owner.showDialog(2);
  }
}
