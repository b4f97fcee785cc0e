package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530985_ShowTrackInfoRunnable implements Runnable {
   final Audio530985 this$0;
   final AudioItem val$item;

   Audio530985_ShowTrackInfoRunnable(Audio530985 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Same display as the track info callback, but only the item's title and description are
      // known; the other fields are cleared to empty strings.
      this.this$0.removeDialog(3);
      this.this$0.metadataTask = null;
      this.this$0.pendingTrackItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
