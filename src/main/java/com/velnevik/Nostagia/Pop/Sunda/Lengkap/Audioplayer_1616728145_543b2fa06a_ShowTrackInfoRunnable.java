/*
 * Shows track info built only from the AudioItem. It closes the owner's dialog 3, clears the
 * pending task and item, copies title and description, blanks artist, album, year and shoutcast,
 * resets scrolling and opens dialog 2.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audioplayer_1616728145_543b2fa06a_ShowTrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1616728145_543b2fa06a owner;
  final AudioItem track;
  
  Audioplayer_1616728145_543b2fa06a_ShowTrackInfoRunnable(final Audioplayer_1616728145_543b2fa06a audioplayer_1616728145_543b2fa06a, final AudioItem item) {
    owner = audioplayer_1616728145_543b2fa06a;
    track = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.pendingTrackInfoItem = null;
    owner.trackInfoTitle = track.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = track.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
