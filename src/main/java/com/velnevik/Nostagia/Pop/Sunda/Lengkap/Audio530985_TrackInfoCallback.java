package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530985_TrackInfoCallback implements TrackInfoCallback {
   final Audio530985 this$0;
   final AudioItem val$item;

   Audio530985_TrackInfoCallback(Audio530985 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown with the new track info.
      this.this$0.removeDialog(3);
      this.this$0.metadataTask = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null result clears artist, album and year to empty strings so nothing from a previous
      // item is shown.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.pendingTrackItem = null;
      this.this$0.showDialog(2);
   }
}
