/*
 * Closes dialog 3 of outer and shows a long toast that track info could not be fetched, with outer
 * as the toast's context.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.widget.Toast;

final class AudioInfoErrorTask implements Runnable {
    final Audio530981 outer;

    AudioInfoErrorTask(final Audio530981 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
