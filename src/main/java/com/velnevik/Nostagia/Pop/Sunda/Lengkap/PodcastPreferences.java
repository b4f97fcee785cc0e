package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type; tracks are always streamed.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
