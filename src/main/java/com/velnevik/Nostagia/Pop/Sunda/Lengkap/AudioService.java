package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the current playlist.
 */
public class AudioService extends Service {

    /**
     * Travels by name in the state extra of the STATE_CHANGED broadcast.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Called by the playlist managers on their worker thread after a playlist was loaded.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called by the playlist managers on their worker thread after a playlist was expanded, with
     * the playlist as it was before the expansion.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
