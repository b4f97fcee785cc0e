/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, asset folder and sound type from the intent, rejects live streams and unmounted storage,
 * and otherwise calls setSound. setSound picks the destination and media-store values by sound
 * type, copies the bytes from an asset, a local file or a URL, and registers the result as the
 * default. Any IOException from that path becomes the error message of the reply.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it to the public
 * folder of that sound type, adds it to the media store and makes it the default. Answers with
 * RINGTONE_SET or ERROR (with ERROR_MESSAGE) through a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix that keeps the extra and action names unique to this service.
     */
    private static final String P = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.";
    static final String AUDIO_ITEM = P + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = P + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = P + "RINGTONE_TYPE";
    static final String RINGTONE_SET = P + "RINGTONE_SET";
    static final String ERROR = P + "ERROR";
    static final String ERROR_MESSAGE = P + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type falls back to the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The type's display name is put into the error messages, e.g. TYPE_ALARM selects the
        // alarm_sound string.
        String typeName = getString((type == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound
                : (type == RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound : R.string.ringtone);
        // The reply starts as ERROR and its action is switched to RINGTONE_SET only after setSound
        // returns, so every early exit reports an error.
        Intent result = new Intent(ERROR);
        if (item.source.isLive()) {
            result.putExtra(ERROR_MESSAGE, getString(R.string.unable_to_set_live_stream, typeName));
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            result.putExtra(ERROR_MESSAGE, getString(R.string.unable_to_set_no_external_storage, typeName));
        } else {
            try {
                setSound(item, folder, type);
                result.setAction(RINGTONE_SET);
            } catch (IOException e) {
                result.putExtra(ERROR_MESSAGE, e.toString());
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track to the public folder of the sound type and makes it the default. From
     * Android 10 the media store makes the file (a path may no longer be given); before, the
     * file is written there and then added.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String dirName = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // The last path segment becomes the file name: "music/a.mp3" gives "a.mp3"; with no slash
        // lastIndexOf is -1, so the whole uri is used.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = null;
        File file = null;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            // Inserting first creates the media-store entry in the type's public folder, and its
            // uri is then opened for writing.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = getContentResolver().openOutputStream(uri);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            dir.mkdirs();
            file = new File(dir, name);
            out = new FileOutputStream(file);
        }
        try {
            // Assets are read under the folder when one is given, e.g. folder "tracks" and uri
            // "a.mp3" open "tracks/a.mp3"; a uri starting with "/" is a local file, and anything
            // else is opened as a URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                    : item.uri.startsWith("/") ? new FileInputStream(item.uri) : new URL(item.uri).openStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at end of stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // uri is set here only on the Android 10 branch, so only the entry made by the insert
            // is removed before the error is rethrown.
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            }
            throw e;
        } finally {
            out.close();
        }
        // file is set only before Android 10: the written file is added to the media store by its
        // path, giving the uri used below.
        if (file != null) {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
