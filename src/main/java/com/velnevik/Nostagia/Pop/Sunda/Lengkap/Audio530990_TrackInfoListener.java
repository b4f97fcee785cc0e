/*
 * Forwards a stream listener's metadata to the owning Audio530990 for one AudioItem. On error
 * codes -3 or -1 it records the failing URL in that object's lastBadUrl, and it ignores every
 * other code.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

/*package*/ final class Audio530990_TrackInfoListener implements Listener.Callback {
  final Audio530990 outer;
  final /*package*/ AudioItem item;
  /*package*/ Audio530990_TrackInfoListener(Audio530990 audio, AudioItem audioitem) {
    super();
    outer = audio;
    item = audioitem;
  }

  @Override
  public final void onMetadata(ShoutcastMetadata shoutcastmetadata) {
    outer.showTrackInfo(item, shoutcastmetadata);
  }

  @Override
  public final void onError(String badUrl, int errorCode) {
    switch (errorCode) {
    case -3:
    case -1:
      outer.lastBadUrl = badUrl;
      return;
    case -2:
    default:
      return;
    }
  }
}
