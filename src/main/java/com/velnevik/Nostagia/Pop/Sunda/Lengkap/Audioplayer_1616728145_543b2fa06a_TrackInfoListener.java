/*
 * Adapts Listener.Callback for one track: metadata goes to the owner's showTrackInfo together with
 * the stored AudioItem, while errors only record HTML text.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audioplayer_1616728145_543b2fa06a_TrackInfoListener
  implements Listener.Callback
{
  final Audioplayer_1616728145_543b2fa06a owner;
  final AudioItem track;
  
  Audioplayer_1616728145_543b2fa06a_TrackInfoListener(final Audioplayer_1616728145_543b2fa06a audioplayer_1616728145_543b2fa06a, final AudioItem item) {
    owner = audioplayer_1616728145_543b2fa06a;
    track = item;
  }
  
  @Override
  public final void onError(String htmlString, final int errorCode) {
    // Only codes -3 and -1 store the HTML in lastBadHtml; other codes are ignored.
    if (errorCode == -3 || errorCode == -1) {
      owner.lastBadHtml = htmlString;
    }
  }
  
  @Override
  public final void onMetadata(ShoutcastMetadata metadata) {
    owner.showTrackInfo(track, metadata);
  }
}
