/*
 * Passes Shoutcast metadata for one item on to the activity's showTrackInfo; on an error, it
 * stores the returned HTML in the activity only for codes -3 and -1.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530980_TrackInfoListener
  implements Listener.Callback
{
  final Audio530980 outer;
  final AudioItem item;

  Audio530980_TrackInfoListener(Audio530980 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onMetadata(ShoutcastMetadata metadata)
  {
    this.outer.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Errors with any other code are ignored, and lastBad7Html keeps its previous value.
    if ((code == -3) || (code == -1))
      this.outer.lastBad7Html = html;
  }
}
