/*
 * Tests Audio530974_PlaylistManager by calling onHandleIntent synchronously on a freshly created
 * service, then idling the main looper so its local broadcasts reach the receiver registered in
 * listen. State carries across calls outside any one manager instance: the static current
 * playlist, the JSON file in the app's files directory and the status that readStatus reports. The
 * tests cover loading with no file, expanding the base list from the screen's arrays and saving
 * it, loading it back, a cancel that arrives before expansion, and an expansion that hands its
 * list to an AudioService waiting for it.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String P = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.";
    /**
     * Actions and broadcasts are prefixed per screen, while extras use the shared PlaylistManager
     * prefix X.
     */
    private static final String ACTION = P + "Audio530974.PlaylistManager.action.";
    private static final String BROADCAST = P + "Audio530974.PlaylistManager.broadcast.";
    private static final String X = P + "PlaylistManager.extra.";
    private static final String FILE = "Audio530974_playlist.json";
    private static final String OWNER = P + "Audio530974";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();

    /** Runs the intent through the manager as the system would, then delivers the broadcasts. */
    private Intent handle(Intent intent) {
        Audio530974_PlaylistManager manager =
                Robolectric.buildService(Audio530974_PlaylistManager.class).create().get();
        received.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if the manager broadcast nothing; callers needing later broadcasts read received
        // directly.
        return received.get(0);
    }

    private Intent intent(String action) {
        Intent intent = new Intent(ACTION + action, null, context, Audio530974_PlaylistManager.class);
        // Every request names the same file, so the load after the save finds it.
        intent.putExtra(X + "FILENAME", FILE);
        return intent;
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + b);
        }
        // An IntentFilter matches only intents whose categories it all lists, so this lets
        // broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** The screen's base list, with no tracks yet, as the manager's current list. */
    private static void setBaseList() {
        // No tracks are added: the expansion fills them from the arrays.
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        base.name = "Audio530974/playlist_1";
        base.ownerName = OWNER;
        // Expansion works on the manager's static current list, so this must be set before each
        // EXPAND.
        Audio530974_PlaylistManager.setCurrentPlaylist(base.build());
    }

    private Intent expand() {
        Intent expand = intent("EXPAND");
        // The arrays are passed as resource ids and read by the manager itself.
        expand.putExtra(X + "FILES_RES_ID", R.array.Audio530974_track_files);
        expand.putExtra(X + "TITLES_RES_ID", R.array.Audio530974_track_titles);
        expand.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio530974_track_descriptions);
        expand.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio530974_track_types);
        return expand;
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getItem(i).uri);
        }
        return uris;
    }

    @Test
    public void loadsExpandsSavesAndLoadsAgain() {
        // No file yet.
        Intent load = intent("LOAD");
        // 86400000 ms is one day; with no file the age does not matter and the result is
        // NOT_FOUND.
        load.putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
        Intent result = handle(load);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio530974_PlaylistManager.readStatus(context));

        // Expand the screen's base list from its arrays, then save it.
        setBaseList();
        Intent expand = expand();
        // Saving after expanding adds a second broadcast, PLAYLIST_SAVED, after PLAYLIST_EXPANDED.
        expand.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        result = handle(expand);
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", result.getAction());
        // The list is identified by its owner screen's class name.
        assertEquals(OWNER, result.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio530974_PlaylistManager.readStatus(context));
        assertTrue(new File(context.getFilesDir(), FILE).exists());
        Playlist expanded = Audio530974_PlaylistManager.getCurrentPlaylist();
        List<String> tracks = uris(expanded);
        // Assets are kept as bare file names, while the live entry is a full URL on LocalServer's
        // port 8765.
        assertEquals("intro.mp3", tracks.get(0));
        assertEquals("http://localhost:8765/Audio530974/live", tracks.get(2));
        assertEquals("Audio530974/playlist_1", expanded.name);

        // A fresh manager reads the saved list back.
        result = handle(intent("LOAD"));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", result.getAction());
        assertEquals(PlaylistStatus.FRESH, Audio530974_PlaylistManager.readStatus(context));
        Playlist loaded = Audio530974_PlaylistManager.getCurrentPlaylist();
        assertEquals(tracks, uris(loaded));
        // The id survives the round trip through the file.
        assertEquals(OWNER, loaded.id);
    }

    /** A cancel that comes before the expansion ends it as cancelled, told once. */
    @Test
    public void aCancelBeforeTheExpansionEndsItOnce() {
        setBaseList();
        Audio530974_PlaylistManager manager =
                Robolectric.buildService(Audio530974_PlaylistManager.class).create().get();
        // The cancel goes through onStartCommand, so it is on record before the expansion starts.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        // Cleared after the cancel, so only what the expansion sends is counted.
        received.clear();
        manager.onHandleIntent(expand());
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast: the cancelled expansion reports ERROR once and nothing else.
        assertEquals(1, received.size());
        assertEquals(BROADCAST + "ERROR", received.get(0).getAction());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio530974_PlaylistManager.readStatus(context));
    }

    /** The service waiting for the list gets it expanded, so it can play a track the expansion added. */
    @Test
    public void anExpansionHandsTheWaitingServiceTheExpandedList() {
        // Gives every track a 30 s length so the service can prepare the track it is handed.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Asks for index 1 of a list the service does not hold yet, which leaves the service
        // waiting for that id.
        service.onStartCommand(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", OWNER)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, intent("LOAD"), 0)), 0, 1);
        // The base list has no track at index 1, so only the expansion can make that play
        // possible.
        setBaseList();
        handle(expand());
        // The service holds the same list the manager expanded, and it has moved to the requested
        // index.
        assertEquals(Audio530974_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
