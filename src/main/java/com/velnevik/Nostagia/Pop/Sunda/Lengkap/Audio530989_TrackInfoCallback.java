package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530989_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio530989 this$0;
  final AudioItem val$item;
  
  Audio530989_TrackInfoCallback(Audio530989 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this$0.removeDialog(3);
    this$0.metadataTask = null;
    this$0.dialogTitle = val$item.title;
    if (info != null)
    {
      this$0.dialogArtist = info.artist;
      this$0.dialogAlbum = info.album;
      this$0.dialogGenre = info.year;
    }
    else
    {
      // Fields are blanked when there is no info, so values from an earlier item do not carry
      // over. trackInfoReady is set before dialog 2 is shown.
      this$0.dialogArtist = "";
      this$0.dialogAlbum = "";
      this$0.dialogGenre = "";
    }
    this$0.dialogComment = "";
    this$0.dialogSubtitle = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.trackInfoReady = true;
    this$0.pendingTrackItem = null;
    this$0.showDialog(2);
  }
}
