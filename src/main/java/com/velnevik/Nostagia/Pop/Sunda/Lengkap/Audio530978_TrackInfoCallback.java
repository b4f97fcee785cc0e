/*
 * A TrackInfoCallback that fills Audio530978's track-info fields from the AudioItem and the
 * returned artist, album and year, clears its pending lookup state, then removes dialog 3 and
 * shows dialog 2.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530978_TrackInfoCallback implements TrackInfoCallback {
	final Audio530978 outer;
	final AudioItem item;
	
	Audio530978_TrackInfoCallback(Audio530978 arg1, AudioItem arg2) {
		this.outer = arg1;
		this.item = arg2;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year emptied so a previous
        // item's values on outer do not remain.
        if (trackInfo != null) {
        	outer.trackInfoArtist = trackInfo.artist;
        	outer.trackInfoAlbum = trackInfo.album;
        	outer.trackInfoYear = trackInfo.year;
        } else {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoScrollY = 0;
        outer.trackInfoShowing = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
