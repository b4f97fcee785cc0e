package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530983$17 implements TrackInfoCallback
{
	final Audio530983 owner;
	final AudioItem item;

	Audio530983$17(Audio530983 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.stopPlayer();
		owner.currentLocation = item.location;

		if (trackInfo != null)
		{
			owner.currentTitle = trackInfo.title;
			owner.currentArtist = trackInfo.artist;
			owner.currentAlbum = trackInfo.album;
		}
		else
		{
			owner.currentTitle = "";
			owner.currentArtist = "";
			owner.currentAlbum = "";
		}

		owner.currentComment = "";
		owner.currentName = item.name;
		owner.storePlayerState();
		owner.playerActive = true;
		owner.startPlayerService();
		owner.showDialog(2);
	}
}
