/*
 * Runnable that removes managed dialog 3 from its owning activity, then shows a long toast with
 * the unable_to_get_track_info text.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.widget.Toast;

final class Audio530985_TrackInfoErrorRunnable implements Runnable {
   final Audio530985 owner;

   Audio530985_TrackInfoErrorRunnable(Audio530985 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      // removeDialog drops the saved dialog instance, so the next showDialog(3) builds a new
      // dialog instead of reusing this one.
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
