package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under the file name (AudioCacheService.findCache) to that file of
 * the app's files folder and answers SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The notification of a service started with startForegroundService, which from Android O
     * must enter the foreground at once. The "audio_cache" channel is AudioCacheService's.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILENAME");
        String action = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheSaver.broadcast.SAVED";
        try {
            AudioCacheService.findCache(fileName).write(getFileStreamPath(fileName));
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheSaver.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
