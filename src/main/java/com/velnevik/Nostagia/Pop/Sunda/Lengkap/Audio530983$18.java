package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530983$18 implements Runnable
{
	final Audio530983 owner;
	final AudioItem item;

	Audio530983$18(Audio530983 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopPlayer();
		owner.startPlayerService();
		owner.currentLocation = item.location;
		owner.currentTitle = "";
		owner.currentArtist = "";
		owner.currentAlbum = "";
		owner.currentComment = "";
		owner.currentName = item.name;
		owner.storePlayerState();
		owner.playerActive = true;
		owner.showDialog(2);
	}
}
