/*
 * Forwards ShoutcastMetadata for an item to the owner's onTrackInfoLoaded, and on certain errors
 * keeps the returned html in lastBad7Html.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530985_TrackInfoListener implements Listener.Callback {
   final Audio530985 owner;
   final AudioItem item;

   Audio530985_TrackInfoListener(Audio530985 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onMetadata(ShoutcastMetadata metadata) {
      this.owner.onTrackInfoLoaded(this.item, metadata);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 store the html; any other code is ignored.
      if(code == -3) {
         this.owner.lastBad7Html = html;
      } else if(code == -1) {
         this.owner.lastBad7Html = html;
      }

   }
}
