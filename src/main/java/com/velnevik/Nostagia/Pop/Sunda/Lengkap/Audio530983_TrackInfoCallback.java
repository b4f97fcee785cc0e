/*
 * Takes a track info result for one item and copies it into the owner's display fields, then
 * replaces dialog 3 with dialog 2 showing them.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530983_TrackInfoCallback implements TrackInfoCallback
{
	final Audio530983 owner;
	final AudioItem item;

	Audio530983_TrackInfoCallback(Audio530983 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;

		// A null result blanks artist, album and year instead of keeping the previous item's
		// values.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// The pending item is cleared only once every field is set, just before dialog 2 opens.
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
