/*
 * A Runnable that removes dialog 3 from Audio530978 and shows a long toast saying track info could
 * not be obtained.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.widget.Toast;

final class Audio530978_TrackInfoErrorRunnable implements Runnable {
	final Audio530978 outer;
	
	Audio530978_TrackInfoErrorRunnable(Audio530978 arg1) {
		this.outer = arg1;
	}

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        
    }
}
