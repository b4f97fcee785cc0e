/*
 * Passes stream metadata for one AudioItem to its owner's updateTrackTitle, and records the
 * failing URL on the owner only for error reasons -1 and -3.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530983_TrackInfoListener implements Listener.Callback
{
	final Audio530983 owner;
	final AudioItem item;

	Audio530983_TrackInfoListener(Audio530983 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onMetadata(ShoutcastMetadata metadata)
	{
		owner.updateTrackTitle(item, metadata);
	}
	@Override
	public final void onError(String url, int reason)
	{
		if (reason == -3 || reason == -1)
			owner.lastErrorUrl = url;
	}
}
