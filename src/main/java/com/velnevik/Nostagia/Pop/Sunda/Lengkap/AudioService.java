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

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
