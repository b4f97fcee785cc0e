package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.widget.Toast;

final class Audio530989_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio530989 this$0;
  
  Audio530989_TrackInfoErrorRunnable(Audio530989 activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // The 1 here is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
