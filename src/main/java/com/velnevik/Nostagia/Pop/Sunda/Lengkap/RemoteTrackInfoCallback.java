package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

/**
 * Hands the stream status of a live item to outer's track-info dialog, and remembers a stream
 * whose status page failed so the next request skips the lookup.
 */
final class RemoteTrackInfoCallback implements Listener.Callback {
    final Audioplayer_1586834803_b22b080dc3 outer;
    final AudioItem item;

    RemoteTrackInfoCallback(final Audioplayer_1586834803_b22b080dc3 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(final ShoutcastMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int code) {
        // -1 (not fetched) and -3 (not parsed) mark the url as bad; other codes are ignored.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = url;
        }
    }
}
