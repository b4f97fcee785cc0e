package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

/**
 * Closes outer's progress dialog 3 when there is no item to fetch track info for.
 */
final class ClearTrackInfoRunnable implements Runnable {
    final Audioplayer_1586834803_b22b080dc3 outer;

    ClearTrackInfoRunnable(final Audioplayer_1586834803_b22b080dc3 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
    }
}
