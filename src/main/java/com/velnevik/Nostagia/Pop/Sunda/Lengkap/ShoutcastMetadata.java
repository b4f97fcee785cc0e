package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

/**
 * What a stream server's status page reports about a live stream. The shared {@link #empty()}
 * instance stands for "no data" and is compared by reference.
 */
final class ShoutcastMetadata {

    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata("");

    /** Non-zero when the server reports the stream as up. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** Bitrate in kbit/s. */
    int bitrate;
    private final String streamTitle;

    ShoutcastMetadata(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** The current song or stream title, "" when there is none. */
    String getStreamTitle() {
        return streamTitle;
    }
}
