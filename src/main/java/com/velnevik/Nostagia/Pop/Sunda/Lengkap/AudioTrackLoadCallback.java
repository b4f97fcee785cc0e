/*
 * Listener callback for one AudioItem: metadata goes with tag to outer.showTrackInfo, and an error
 * keeps its HTML in outer.lastLoadedHtml.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class AudioTrackLoadCallback implements Listener.Callback {
    final Audio530981 outer;
    final AudioItem tag;

    AudioTrackLoadCallback(final Audio530981 outer, final AudioItem tag) {
        this.outer = outer;
        this.tag = tag;
    }

    @Override
    public final void onMetadata(final ShoutcastMetadata metadata) {
        outer.showTrackInfo(tag, metadata);
    }

    @Override
    public final void onError(final String html, final int contentType) {
        // Only content types -3 and -1 keep the HTML; any other error is ignored.
        if (contentType == -3 || contentType == -1) {
            outer.lastLoadedHtml = html;
        }
    }
}
