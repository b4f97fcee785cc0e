/*
 * Runs when a track-info lookup fails: it closes the owner's dialog 3 and shows a long toast
 * saying the track info is unavailable.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.widget.Toast;

/*package*/ final class Audio530990_TrackInfoErrorRunnable implements Runnable {
  final Audio530990 outer;
  /*package*/ Audio530990_TrackInfoErrorRunnable(Audio530990 audio) {
    super();
    outer = audio;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // The duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
