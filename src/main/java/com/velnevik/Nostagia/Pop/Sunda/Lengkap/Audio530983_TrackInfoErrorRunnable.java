/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched, leaving the
 * owner's fields unchanged.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.widget.Toast;

final class Audio530983_TrackInfoErrorRunnable implements Runnable
{
	final Audio530983 owner;

	Audio530983_TrackInfoErrorRunnable(Audio530983 owner)
	{
		this.owner = owner;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
