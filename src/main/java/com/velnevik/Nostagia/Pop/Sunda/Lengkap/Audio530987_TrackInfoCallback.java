package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530987_TrackInfoCallback implements TrackInfoCallback {
	final Audio530987 owner;
	final AudioItem item;
	Audio530987_TrackInfoCallback (Audio530987 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown with the new details.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year instead of keeping the previous item's
		// values.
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
		owner.updateTrackInfoFields();
		
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();
		owner.showDialog(2);
	}
}
