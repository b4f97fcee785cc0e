package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the entry KEY gets the
 * file PATH, is flagged and DOWNLOADED, and the cache is saved. The cache registered under the
 * name is updated in place, else the file is read. Answers SAVED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.KEY");
        String path = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.PATH");
        String action = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheUpdater.broadcast.SAVED";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap cache = AudioCacheService.findCache(fileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    cache.read(file);
                }
            }
            cache.setPath(key, path);
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
