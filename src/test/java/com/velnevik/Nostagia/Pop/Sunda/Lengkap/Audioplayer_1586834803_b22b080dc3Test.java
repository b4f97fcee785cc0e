package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The path of this screen's own track-info satellites that the screen tests don't take: a live
 * stream whose status page cannot be fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1586834803_b22b080dc3Test {

    @Test
    public void aLiveStreamWithoutStatusShowsItsInfoAndIsNotAskedAgain() throws Exception {
        AppRunner.bindServicesFromManifest();
        RecyclerView tiles = (RecyclerView) AppRunner.launch().findViewById(R.id.tiles);
        String[] screens = tiles.getResources().getStringArray(R.array.launcher_screens);
        int tile = java.util.Arrays.asList(screens).indexOf(Audioplayer_1586834803_b22b080dc3.class.getName());
        tiles.scrollToPosition(tile);
        shadowOf(Looper.getMainLooper()).idle();
        tiles.getLayoutManager().findViewByPosition(tile).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Audioplayer_1586834803_b22b080dc3 screen = (Audioplayer_1586834803_b22b080dc3) AppRunner.start(opened);

        // Nothing listens on port 1: the status page fails (-1).
        AudioItem dead = new AudioItem("http://localhost:1/live", "Dead radio", "Off air", null, null, null,
                AudioItem.Source.LIVE);
        screen.gettingTrackInfo = dead;
        screen.showDialog(3);
        for (int i = 0; i < 200 && !screen.showingTrackInfo; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Dead radio", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
        assertEquals("Off air", screen.trackInfoDescription);
        assertEquals(dead.uri, screen.lastBadHtml);

        screen.showingTrackInfo = false;
        screen.gettingTrackInfo = dead;
        screen.showDialog(3);
        assertNull(screen.trackInfoTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, screen.showingTrackInfo);
        assertEquals("Dead radio", screen.trackInfoTitle);
    }
}
