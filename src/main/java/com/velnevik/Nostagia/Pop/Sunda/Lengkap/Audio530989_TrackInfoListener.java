package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530989_TrackInfoListener
  implements Listener.Callback
{
  final Audio530989 this$0;
  final AudioItem val$item;
  
  Audio530989_TrackInfoListener(Audio530989 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onMetadata(ShoutcastMetadata metadata)
  {
    this$0.onTrackInfoLoaded(val$item, metadata);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep their message in metadataError; every other code is ignored.
    if ((code == -3) || (code == -1)) {
      this$0.metadataError = message;
    }
  }
}
