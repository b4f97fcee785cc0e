/*
 * Fills outer's track info from tag and the TrackInfo result, then swaps dialog 3 for dialog 2. It
 * clears the pending task and item and resets the scroll position, so the dialog opens fresh for
 * this track.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class AudioSetupResultCallback implements TrackInfoCallback {
    final Audio530981 outer;
    final AudioItem tag;

    AudioSetupResultCallback(final Audio530981 outer, final AudioItem tag) {
        this.outer = outer;
        this.tag = tag;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = tag.title;

        // A null result blanks artist, album and year, so the dialog still opens with the title
        // and description.
        if (result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = tag.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }
}
