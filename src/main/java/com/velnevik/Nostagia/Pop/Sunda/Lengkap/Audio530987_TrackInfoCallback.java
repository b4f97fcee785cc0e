/*
 * Fills the owner's track-info fields when a metadata lookup finishes, then closes dialog 3 and
 * opens dialog 2. The title and description always come from the AudioItem, a null TrackInfo
 * leaves artist, album and year empty, and the Shoutcast field is cleared.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530987_TrackInfoCallback implements TrackInfoCallback {
	final Audio530987 owner;
	final AudioItem item;
	Audio530987_TrackInfoCallback (Audio530987 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
