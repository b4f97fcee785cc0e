/*
 * Replaces outer's track info with just the title and description of itemToPlay, blanking artist,
 * album, year and Shoutcast text, then shows dialog 2. First it closes dialog 3 and clears the
 * pending task and item.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class AudioRefreshTask implements Runnable {
    final Audio530981 outer;
    final AudioItem itemToPlay;

    AudioRefreshTask(final Audio530981 outer, final AudioItem itemToPlay) {
        this.outer = outer;
        this.itemToPlay = itemToPlay;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = itemToPlay.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = itemToPlay.description;
        // The scroll position is reset so the new info is shown from its top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
