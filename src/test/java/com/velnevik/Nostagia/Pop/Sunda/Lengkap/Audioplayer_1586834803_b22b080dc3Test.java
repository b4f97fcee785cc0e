/*
 * Opens the real screen through AppRunner and asks its track-info dialog (id 3) about a live item
 * whose status page is on a port nothing listens on. The first request fetches in the background,
 * fails and still fills the title and description, leaves the status text empty and records the
 * item's URI as lastBadHtml. The second request for the same item starts no task and shows the
 * same info once the main looper runs.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The path of this screen's own track-info satellites that the screen tests don't take: a live
 * stream whose status page cannot be fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1586834803_b22b080dc3Test {

    @Test
    public void aLiveStreamWithoutStatusShowsItsInfoAndIsNotAskedAgain() throws Exception {
        Audioplayer_1586834803_b22b080dc3 screen = (Audioplayer_1586834803_b22b080dc3)
                AppRunner.openScreen("Audioplayer_1586834803_b22b080dc3").get();

        // Nothing listens on port 1: the status page fails (-1).
        AudioItem dead = new AudioItem("http://localhost:1/live", "Dead radio", "Off air", null, null, null,
                AudioItem.Source.LIVE);
        // The dialog reads the item to describe from this field.
        screen.gettingTrackInfo = dead;
        screen.showDialog(3);
        // Waits for the background fetch to finish and the screen to show its result.
        AppRunner.settleUntil(() -> screen.showingTrackInfo);
        assertEquals("Dead radio", screen.trackInfoTitle);
        // With no status page there is no status text to show, only an empty string.
        assertEquals("", screen.trackInfoShoutcast);
        assertEquals("Off air", screen.trackInfoDescription);
        // The failed URI is remembered, which is what the second request checks against.
        assertEquals(dead.uri, screen.lastBadHtml);

        // Resets the flag so the second request has to set it again.
        screen.showingTrackInfo = false;
        screen.gettingTrackInfo = dead;
        screen.showDialog(3);
        // No fetch task for a URI already known to fail; the info is posted to the main looper
        // instead.
        assertNull(screen.trackInfoTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Dead radio", screen.trackInfoTitle);
    }
}
