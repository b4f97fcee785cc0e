/*
 * Shows track details for an item without fetched metadata. It drops dialog 3 and any pending
 * metadata task or item, fills the owner's track-info fields from the item's title and description
 * with empty artist, album, year and Shoutcast values, resets the scroll offset and shows dialog
 * 2.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530985_ShowTrackInfoRunnable implements Runnable {
   final Audio530985 owner;
   final AudioItem item;

   Audio530985_ShowTrackInfoRunnable(Audio530985 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.metadataTask = null;
      this.owner.pendingTrackItem = null;
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
