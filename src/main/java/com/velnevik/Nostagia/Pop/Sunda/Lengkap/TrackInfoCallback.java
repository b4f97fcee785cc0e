package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

/**
 * Receives the tags a tag reader found, on the main thread; info is null when the track could not
 * be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
