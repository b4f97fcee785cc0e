package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

/*package*/ final class Audio530990$18 implements Runnable {
  final Audio530990 outer;
  final /*package*/ AudioItem item;
  /*package*/ Audio530990$18(Audio530990 audio, AudioItem audioitem) {
    super();
    outer = audio;
    item = audioitem;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Audio530990.access$5300(outer);
    Audio530990.access$5500(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio530990.access$5100(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
