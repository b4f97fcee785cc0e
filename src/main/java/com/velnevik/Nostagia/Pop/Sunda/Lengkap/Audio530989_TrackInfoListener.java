package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530989_TrackInfoListener
  implements Listener.Callback
{
  final Audio530989 owner;
  final AudioItem item;
  
  Audio530989_TrackInfoListener(Audio530989 activity, AudioItem item)
  {
    owner = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(ShoutcastMetadata metadata)
  {
    owner.onTrackInfoLoaded(item, metadata);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep their message in lastBad7Html; every other code is ignored.
    if ((code == -3) || (code == -1)) {
      owner.lastBad7Html = message;
    }
  }
}
