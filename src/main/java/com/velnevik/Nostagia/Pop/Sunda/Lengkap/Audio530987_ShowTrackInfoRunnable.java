package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

/**
 * Shows the item's own title and description, with every metadata field blank.
 */
final class Audio530987_ShowTrackInfoRunnable implements Runnable {
	final Audio530987 owner;
	final AudioItem item;
	Audio530987_ShowTrackInfoRunnable (Audio530987 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		// Unlike the callback, the pending item is cleared here before the fields are filled and before
		// showingTrackInfo is set.
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
