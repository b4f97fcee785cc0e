package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's files folder into a new AudioCacheMap, registers it under the
 * file name and answers LOADED, FILE_NOT_FOUND or ERROR, echoing the file name and the merge flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String action = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (file.exists()) {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                cache.read(file);
                // Registered before the reply: the LOADED handler looks the cache up by name.
                AudioCacheService.registerCache(fileName, cache);
                action = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.FILENAME", fileName);
        reply.putExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.velnevik.Nostagia.Pop.Sunda.Lengkap.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
