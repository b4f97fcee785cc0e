package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

/**
 * Used when an asset could not be opened: swaps outer's progress dialog 3 for track-info dialog 2
 * with only the item's title and description. Every other field is cleared so values from an
 * earlier track don't remain.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1586834803_b22b080dc3 outer;
    final AudioItem item;

    TrackInfoErrorRunnable(final Audioplayer_1586834803_b22b080dc3 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.gettingTrackInfo = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
