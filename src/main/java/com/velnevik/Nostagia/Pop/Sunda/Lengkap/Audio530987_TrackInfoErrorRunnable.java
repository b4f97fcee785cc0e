/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.widget.Toast;

final class Audio530987_TrackInfoErrorRunnable implements Runnable {
	final Audio530987 owner;
	Audio530987_TrackInfoErrorRunnable (Audio530987 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
