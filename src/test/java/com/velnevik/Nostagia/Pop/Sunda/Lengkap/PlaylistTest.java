/*
 * Exercises Playlist on its own: moving next and previous under each repeat mode and under
 * shuffle, expanding resource arrays and remote M3U lists, writing and reading a PlaylistFile, and
 * cancelling an expansion. serve starts a private HttpServer on a free port whose handler can hold
 * /slow.m3u open; the two latches let a test wait until that request arrives, and stopServer
 * releases it before stopping the server and the pool. Index and uri checks fix which rows each
 * step lands on.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.velnevik.Nostagia.Pop.Sunda.Lengkap.Playlist.AdvanceReason;
import com.velnevik.Nostagia.Pop.Sunda.Lengkap.Playlist.RepeatMode;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counted down when /slow.m3u arrives, so a test knows the build is blocked on the network.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Holds the /slow.m3u handler; released in stopServer.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * A cached pool, so a handler held on /slow.m3u does not stop other requests from being
     * served.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;

    /** Serves /list.m3u, blocks /slow.m3u until the test ends, answers 404 otherwise. */
    private String serve() throws Exception {
        // Port 0 takes a free port, so this server never competes with LocalServer's fixed 8765.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow.m3u")) {
                started.countDown();
                try {
                    // The wait is capped at 20 s even if a test never releases it.
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // shutdownNow in stopServer interrupts the wait; the handler then just
                    // returns.
                    return;
                }
            }
            // One list for every path: a relative a.mp3 with an EXTINF title, a blank line, then
            // an absolute URL with no EXTINF.
            byte[] body = "#EXTM3U\n#EXTINF:12,Song A\na.mp3\n\nhttp://localhost/b.mp3\n".getBytes("UTF-8");
            // Only /list.m3u gets 200; every other path sends the same body with a 404, so the
            // expander has to go by the status code.
            exchange.sendResponseHeaders(path.equals("/list.m3u") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Releasing first lets a held handler finish before the server stops.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
        executor.shutdownNow();
    }

    private static Playlist threeAssets() {
        String[] s = {"a", "b", "c"};
        // The second argument becomes the folder, which is why a loaded copy reports S/playlist_1.
        return new Playlist.PlaylistExpander("id", "S/playlist_1")
                .addTracks(s, s, s, new String[]{"asset", "asset", "asset"}).build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowRepeatAndShuffle() {
        Playlist p = threeAssets();
        assertEquals(0, p.getCurrentIndex());
        // With repeat OFF the first track has no previous and the last has no next.
        assertFalse("OFF: nothing before the first", p.previous());
        assertTrue(p.advance(AdvanceReason.MANUAL) && p.advance(AdvanceReason.MANUAL));
        assertFalse("OFF: nothing after the last", p.advance(AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats a track that ends, but a manual next still moves on, wrapping from 2
        // to 0.
        assertTrue(p.advance(AdvanceReason.COMPLETED));
        assertEquals("a finished track repeats", 2, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals("the user moves on", 0, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 gives 2 and completion at 2 gives 0.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        // Shuffled: the play order starts at the current track and visits each once; rows stay.
        p.repeatMode = RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        // Shuffling after setCurrentIndex(1) puts track 1 first in the play order, so previous
        // fails at once.
        p.shuffle();
        assertFalse(p.previous());
        Set<Integer> played = new HashSet<Integer>();
        played.add(p.getCurrentIndex());
        while (p.advance(AdvanceReason.MANUAL)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        // Shuffle changes only the play order; row 2 is still c.
        assertEquals("c", p.getItem(2).uri);
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(AdvanceReason.MANUAL));
        // With ALL_TRACKS, next past the end of the play order returns to its start, track 1.
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void expandsTheScreenArraysAndRemoteLists() throws Exception {
        String base = serve();
        assertTrue(Playlist.isExpandable(context, R.array.Audio530974_track_types, R.array.Audio530974_track_files));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio530974/playlist_1";
        expander.ownerName = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.Audio530974";
        // The two lists are appended after the screen's own tracks; missing.m3u gets a 404 and
        // list.m3u is replaced by its two entries.
        Playlist p = expander.withResources(context, R.array.Audio530974_track_files, R.array.Audio530974_track_titles,
                        R.array.Audio530974_track_descriptions, R.array.Audio530974_track_types)
                .addTracks(new String[]{base + "/missing.m3u", base + "/list.m3u"}, new String[]{"x", "y"},
                        new String[]{"gone", "listed"}, new String[]{"playlist", "playlist"})
                .build();

        AudioItem asset = p.getItem(0);
        assertTrue(asset.isAsset() && !asset.isRemote());
        // Asset uris are relative to the playlist folder, and opening the file proves it is in the
        // assets.
        assertEquals("Audio530974/playlist_1/intro.mp3", p.folder + "/" + asset.uri);
        context.getAssets().openFd(p.folder + "/" + asset.uri).close();
        // The screen's second track is a remote download and its third a live stream, which is not
        // downloadable.
        assertTrue(p.getItem(1).isDownloadable() && p.getItem(1).isRemote() && !p.getItem(1).source.isLive());
        assertTrue(p.getItem(2).source.isLive() && !p.getItem(2).isDownloadable());
        AudioItem a = p.getItem(p.size() - 2);
        AudioItem b = p.getItem(p.size() - 1);
        // The relative entry is resolved against the list's URL; it takes its title from EXTINF
        // and its description from the list's row.
        assertEquals(base + "/a.mp3", a.uri);
        assertEquals("Song A", a.title);
        assertEquals("listed", a.description);
        assertEquals("http://localhost/b.mp3", b.uri);
        // An entry with no EXTINF is titled by its file name.
        assertEquals("b.mp3", b.title);
        assertTrue(a.isDownloadable() && b.isDownloadable());
        int fromServer = 0;
        for (int i = 0; i < p.size(); i++) {
            fromServer += p.uriAt(i).startsWith(base) ? 1 : 0;
        }
        // Only a.mp3 starts with the server URL: neither list's own URL stays in the playlist.
        assertEquals("the missing list is left out", 1, fromServer);
    }

    @Test
    public void savedFileReadsBackWithItsAge() throws Exception {
        Playlist saved = threeAssets();
        saved.repeatMode = RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(2);
        saved.genre = "pop";
        // Taken before saving, so the file's timestamp must be at least this.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(saved).save(context, "Audio530974_playlist.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "Audio530974_playlist.json");
        assertFalse(file.isCancelled() || file.hasFailed());
        long age = System.currentTimeMillis() - file.timestamp;
        assertTrue(file.timestamp >= before && age >= 0);
        Playlist p = file.toPlaylist(context);
        // The loaded copy counts as the same playlist as the saved one, yet matches() does not
        // treat them as equal.
        assertTrue(p.isSamePlaylist(saved) && !p.matches(saved));
        assertEquals("S/playlist_1", p.folder);
        assertEquals(RepeatMode.ALL_TRACKS, p.repeatMode);
        assertEquals("pop", p.genre);
        assertEquals(3, p.size());
        // The current index is saved too: it comes back as 2, the last track.
        assertEquals(2, p.getCurrentIndex());
        AudioItem item = p.getCurrentItem();
        assertTrue(AudioItem.areSame(item, saved.getItem(2)) && item.isAsset());
        assertEquals("c", item.title);

        try {
            // A file never written raises FileNotFoundException instead of giving an empty list.
            new Playlist.PlaylistFile().load(context, "Audio530978_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // Marked cancelled before loading: load then leaves it cancelled and toPlaylist gives
        // null.
        cancelled.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        cancelled.load(context, "Audio530974_playlist.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.toPlaylist(context));
    }

    @Test
    public void cancelStopsTheExpansion() throws Exception {
        String base = serve();
        String[] one = {"x"};
        Playlist.PlaylistExpander before = new Playlist.PlaylistExpander("id", "n")
                .addTracks(new String[]{"a"}, one, one, new String[]{"asset"});
        // Cancelled before build, the expander adds nothing, not even the plain asset.
        before.cancel();
        assertEquals(0, before.build().size());
        assertTrue(before.isCancelled());

        final Playlist.PlaylistExpander during = new Playlist.PlaylistExpander("id", "n")
                .addTracks(new String[]{base + "/slow.m3u", "a"}, new String[]{"x", "y"}, new String[]{"x", "y"},
                        new String[]{"playlist", "asset"});
        final Playlist[] result = new Playlist[1];
        // build blocks on /slow.m3u, so it runs on a worker while this thread cancels.
        Thread worker = new Thread(() -> result[0] = during.build());
        worker.start();
        // Waits until the request has reached the server, so the cancel lands mid-build.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        assertTrue(during.isRunning());
        during.cancel();
        // The server still holds the request, so the worker can only finish in time if cancel
        // makes build return.
        worker.join(5000);
        assertFalse("build returns at once", worker.isAlive());
        assertTrue(during.isCancelled());
        // The asset after the slow list is not added either, so the result is empty.
        assertEquals(0, result[0].size());
    }
}
