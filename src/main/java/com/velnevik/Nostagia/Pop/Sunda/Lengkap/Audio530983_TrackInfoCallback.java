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
		owner.currentLocation = item.title;

		if (trackInfo != null)
		{
			owner.currentTitle = trackInfo.artist;
			owner.currentArtist = trackInfo.album;
			owner.currentAlbum = trackInfo.year;
		}
		else
		{
			owner.currentTitle = "";
			owner.currentArtist = "";
			owner.currentAlbum = "";
		}

		owner.currentComment = "";
		owner.currentName = item.description;
		owner.trackInfoScrollY = 0;
		owner.playerActive = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
