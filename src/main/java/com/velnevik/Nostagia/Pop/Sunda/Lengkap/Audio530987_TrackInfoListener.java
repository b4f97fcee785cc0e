/*
 * Forwards Listener callbacks to the owner: metadata goes to onTrackInfoLoaded together with the
 * stored item, while an error changes only lastFailedUrl, and only for two error codes.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530987_TrackInfoListener implements Listener.Callback {
	final Audio530987 owner;
	final AudioItem item;
	Audio530987_TrackInfoListener (Audio530987 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(final ShoutcastMetadata metadata) {
		owner.onTrackInfoLoaded(item, metadata);
	}
	@Override
	public final void onError(final String url, final int errorCode) {
		// Remember the URL only for these error codes
		if (errorCode == -3 || errorCode == -1) {
			owner.lastFailedUrl = url;
		}
	}
}
