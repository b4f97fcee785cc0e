package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530989$16
  implements ShoutcastMetadataFetcher.Listener
{
  final Audio530989 this$0;
  final AudioItem val$item;
  
  Audio530989$16(Audio530989 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onMetadata(ShoutcastMetadata metadata)
  {
    Audio530989.access$3300(this$0, val$item, metadata);
  }
  
  @Override
  public final void onMessage(String message, int code)
  {
    // Only codes -3 and -1 keep their message in metadataError; every other code is ignored.
    if ((code == -3) || (code == -1)) {
      this$0.metadataError = message;
    }
  }
}
