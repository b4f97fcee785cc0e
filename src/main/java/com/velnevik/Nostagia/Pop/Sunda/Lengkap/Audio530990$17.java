package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

/*package*/ final class Audio530990$17 implements TrackInfoCallback {
  final Audio530990 outer;
  final /*package*/ AudioItem item;
  /*package*/ Audio530990$17(Audio530990 audio, AudioItem audioitem) {
    super();
    outer = audio;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    outer.removeDialog(3);
    Audio530990.access$5300(outer);
    outer.trackInfoTitle = item.title;
    if (trackinfo != null) {
      outer.trackInfoArtist = trackinfo.artist;
      outer.trackInfoAlbum = trackinfo.album;
      outer.trackInfoYear = trackinfo.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio530990.access$5100(outer);
    outer.showingTrackInfo = true;
    Audio530990.access$5500(outer);
    // Dialog 2 is shown last, after every trackInfo field and showingTrackInfo have been set.
    outer.showDialog(2);
  }
}
