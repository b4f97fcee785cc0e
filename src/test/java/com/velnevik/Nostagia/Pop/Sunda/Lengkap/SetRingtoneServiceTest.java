/*
 * Tests SetRingtoneService's intent handling on its own. A bundled asset becomes the default
 * ringtone, and a live stream or unmounted storage is answered with ERROR. set() registers a local
 * receiver and calls onHandleIntent directly on a created service. It then idles the main looper
 * so the result broadcast is delivered, and returns that broadcast's action with the prefix
 * removed.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Shared prefix of the extra keys and of both result actions.
     */
    private static final String P = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();

    /** Handles the intent the screens send for the track and returns the result broadcast's action. */
    private String set(AudioItem item, int type) {
        final List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Removes the prefix, so "<prefix>RINGTONE_SET" is recorded as "RINGTONE_SET".
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audio530974/playlist_1")
                .putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the calling thread, so the work is done when it returns; the
        // local broadcast is then delivered by idling the main looper.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first result is returned; with no broadcast at all, get(0) throws.
        return results.get(0);
    }

    @Test
    public void setsABundledTrackAsTheRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioItem item = new AudioItem("intro.mp3", "Intro 1", null, null, null, null, AudioItem.Source.ASSET);
        assertEquals("RINGTONE_SET", set(item, RingtoneManager.TYPE_RINGTONE));

        // The default ringtone is the copy of the bundled file.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // The ringtone the content resolver returns must match the asset byte for byte.
        assertArrayEquals(read(context.getAssets().open("Audio530974/playlist_1/intro.mp3")),
                read(context.getContentResolver().openInputStream(ringtone)));
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    @Test
    public void answersErrorForALiveStreamOrWithoutStorage() {
        AudioItem live = new AudioItem("http://localhost/live", "Live", null, null, null, null, AudioItem.Source.LIVE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The live item fails with storage mounted and the asset fails with storage removed, so
        // each cause is checked on its own.
        assertEquals("ERROR", set(live, RingtoneManager.TYPE_ALARM));
        AudioItem asset = new AudioItem("intro.mp3", "Intro 1", null, null, null, null, AudioItem.Source.ASSET);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("ERROR", set(asset, RingtoneManager.TYPE_NOTIFICATION));
    }
}
