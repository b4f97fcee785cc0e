/*
 * Removes dialog 3 and shows a long toast saying the track information could not be retrieved.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.widget.Toast;

final class Audio530980_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio530980 outer;

  Audio530980_TrackInfoErrorRunnable(Audio530980 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
