/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.widget.Toast;

final class Audio530989_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio530989 owner;
  
  Audio530989_TrackInfoErrorRunnable(Audio530989 activity)
  {
    owner = activity;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
