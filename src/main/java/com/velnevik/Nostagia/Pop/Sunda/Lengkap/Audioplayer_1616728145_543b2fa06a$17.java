package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

/**
 * Fills the owner's track info fields from a lookup result, then shows dialog 2.
 */
final class Audioplayer_1616728145_543b2fa06a$17
  implements TrackInfoCallback
{
  final Audioplayer_1616728145_543b2fa06a owner;
  final AudioItem track;
  
  Audioplayer_1616728145_543b2fa06a$17(final Audioplayer_1616728145_543b2fa06a audioplayer_1616728145_543b2fa06a, final AudioItem item) {
    owner = audioplayer_1616728145_543b2fa06a;
    track = item;
  }
  
  @Override
  public final void onInfoReceived(final TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    owner.removeDialog(3);
    Audioplayer_1616728145_543b2fa06a.access$5300(owner);
    owner.trackInfoTitle = track.title;
    // A null result blanks artist, album and year rather than leaving values from an earlier
    // track. The shoutcast field is always cleared.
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
    Audioplayer_1616728145_543b2fa06a.access$5100(owner);
    owner.showingTrackInfo = true;
    Audioplayer_1616728145_543b2fa06a.access$5500(owner);
    owner.showDialog(2);
  }
}
