package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    /** Sends the command as a screen does and lets the main looper run; returns what was broadcast. */
    private List<String> send(String action, int trackIndex) {
        received.clear();
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex != -2) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(received);
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                received.add(state != null ? state : intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
            }
        }, filter);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).withResources(context,
                R.array.Audio530974_track_files, R.array.Audio530974_track_titles,
                R.array.Audio530974_track_descriptions, R.array.Audio530974_track_types);
        expander.name = "Audio530974/playlist_1";
        expander.ownerName = P + "Audio530974";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist = expander.build();
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @Test
    public void playsPausesResumesMovesOnAndStops() {
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoResume(false);

        assertEquals(Arrays.asList("Preparing", "Intro 1", "Playing"), send(service.getPlayAction(), 0));
        assertEquals(30000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Intro 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(P + "Audio530974", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        assertEquals(Arrays.asList("Paused"), send(service.getPauseAction(), -2));
        assertEquals(Arrays.asList("Playing"), send(service.getPlayAction(), 0));

        // The live stream, the last track, has no duration; next wraps to the first under ALL_TRACKS.
        send(service.getPlayAction(), 2);
        assertEquals(-1, service.getDuration());
        assertEquals(Arrays.asList("Preparing", "Intro 1", "Playing"), send(service.getNextAction(), -2));
        assertEquals(0, playlist.getCurrentIndex());

        // The end of a track moves on to the next one.
        received.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(Arrays.asList("Preparing", "Remote track 1", "Playing"), received);
        assertEquals(1, playlist.getCurrentIndex());

        assertEquals(Arrays.asList("Stopped"), send(service.getStopAction(), -2));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** A PLAY for a list the service does not hold asks its manager to load it and plays it when the hook brings it. */
    @Test
    public void playsAListItWaitsFor() throws Exception {
        Intent load = new Intent("load", null, context, AudioService.class);
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, 0));
        service.onStartCommand(play, 0, 1);
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Preparing", "Remote track 1", "Playing"), received);
        assertEquals(playlist, service.getPlaylist());
    }
}
