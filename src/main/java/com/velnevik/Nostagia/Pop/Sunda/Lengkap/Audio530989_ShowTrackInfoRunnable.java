package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530989_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio530989 this$0;
  final AudioItem val$item;
  
  Audio530989_ShowTrackInfoRunnable(Audio530989 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    // Fills the same fields as the track info callback, with everything blank except the title and
    // subtitle, then shows dialog 2.
    this$0.removeDialog(3);
    this$0.metadataTask = null;
    this$0.pendingTrackItem = null;
    this$0.dialogTitle = val$item.title;
    this$0.dialogArtist = "";
    this$0.dialogAlbum = "";
    this$0.dialogGenre = "";
    this$0.dialogComment = "";
    this$0.dialogSubtitle = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.trackInfoReady = true;
    this$0.showDialog(2);
  }
}
