package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.widget.Toast;

final class Audio530985_TrackInfoErrorRunnable implements Runnable {
   final Audio530985 this$0;

   Audio530985_TrackInfoErrorRunnable(Audio530985 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
      Toast toast = Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1);
      toast.show();
   }
}
