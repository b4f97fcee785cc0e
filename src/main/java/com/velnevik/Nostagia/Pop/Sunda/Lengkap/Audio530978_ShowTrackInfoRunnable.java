/*
 * A Runnable that fills Audio530978's track-info fields from the AudioItem alone, clears its
 * pending lookup state, then removes dialog 3 and shows dialog 2.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530978_ShowTrackInfoRunnable implements Runnable {
	final Audio530978 outer;
	final AudioItem item;
	
	Audio530978_ShowTrackInfoRunnable(Audio530978 arg1, AudioItem arg2) {
		this.outer = arg1;
		this.item = arg2;
	}
    @Override
    @SuppressWarnings("deprecation")
	public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = this.item.title;
        // Fields with no source on this path are set to empty strings rather than null.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoScrollY = 0;
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
