package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

/**
 * Swaps outer's progress dialog 3 for track-info dialog 2, filled with the tags read from an
 * asset or file. A null result blanks artist, album and year.
 */
final class LocalTrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1586834803_b22b080dc3 outer;
    final AudioItem item;

    LocalTrackInfoCallback(final Audioplayer_1586834803_b22b080dc3 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.gettingTrackInfo = null;
        outer.trackInfoTitle = item.title;

        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // A local track has no stream status.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
