/*
 * Builds the track info display from the item alone: it clears the owner's lookup state, sets the
 * title and description, blanks the metadata fields, then replaces dialog 3 with dialog 2.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530983_ShowTrackInfoRunnable implements Runnable
{
	final Audio530983 owner;
	final AudioItem item;

	Audio530983_ShowTrackInfoRunnable(Audio530983 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// Empty strings rather than null, so nothing from an earlier item stays in these fields.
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
