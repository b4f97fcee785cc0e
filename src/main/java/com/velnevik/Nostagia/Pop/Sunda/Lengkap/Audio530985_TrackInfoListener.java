package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530985_TrackInfoListener implements Listener.Callback {
   final Audio530985 this$0;
   final AudioItem val$item;

   Audio530985_TrackInfoListener(Audio530985 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onMetadata(ShoutcastMetadata metadata) {
      this.this$0.onTrackInfoLoaded(this.val$item, metadata);
   }

   @Override
   public final void onError(String html, int code) {
      // Codes -3 and -1 both keep the returned html in lastBad7Html; any other code is ignored.
      if(code == -3) {
         this.this$0.lastBad7Html = html;
      } else if(code == -1) {
         this.this$0.lastBad7Html = html;
      }

   }
}
