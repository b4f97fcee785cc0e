/*
 * Receives the result of a track-info lookup for one item and fills the owner's track-info fields
 * before showing dialog 2, as Audio530985_ShowTrackInfoRunnable does, but with artist, album and
 * year taken from the result.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530985_TrackInfoCallback implements TrackInfoCallback {
   final Audio530985 owner;
   final AudioItem item;

   Audio530985_TrackInfoCallback(Audio530985 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      this.owner.metadataTask = null;
      this.owner.trackInfoTitle = this.item.title;
      // A null result still shows the dialog, with artist, album and year blank rather than null.
      if(trackInfo != null) {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.pendingTrackItem = null;
      this.owner.showDialog(2);
   }
}
