package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

/**
 * Tags read from a track; a field is null when the track has no such tag.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
