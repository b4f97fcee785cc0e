/*
 * Handles a failed track-info lookup by closing the owner's dialog 3 and showing a long toast with
 * the unable_to_get_track_info string; the other track-info fields are left unchanged.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.widget.Toast;

final class Audioplayer_1616728145_543b2fa06a_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1616728145_543b2fa06a owner;
  
  Audioplayer_1616728145_543b2fa06a_TrackInfoErrorRunnable(final Audioplayer_1616728145_543b2fa06a audioplayer_1616728145_543b2fa06a) {
    owner = audioplayer_1616728145_543b2fa06a;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
