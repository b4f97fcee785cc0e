/*
 * Tests Listener's status fetch and AssetTrackInfoTask in isolation. A local HttpServer on a free
 * port serves the current page string at /7.html; the AsyncTask executor is made synchronous, so
 * execute() finishes its background work at once. Idling the main looper then delivers the
 * callbacks into results in order. The streams passed to fetch use other paths, yet get parsed
 * answers from /7.html on the same host.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    /**
     * Body served by the next request; an empty string makes the server answer 404 with no body.
     */
    private String page;
    /**
     * User-Agent header of the most recent request, kept so a test can check it.
     */
    private String userAgent;
    private final List<Object> results = new ArrayList<Object>();

    @Before
    public void setUp() throws IOException {
        // Runs each AsyncTask's background work inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; tests read it back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                byte[] body = page.getBytes("UTF-8");
                // A length of -1 sends no body. The write of the empty array that follows adds
                // nothing.
                exchange.sendResponseHeaders(page.isEmpty() ? 404 : 200, page.isEmpty() ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the status fetch for a stream on the test server; results gets its callbacks. */
    private void fetch(String path) {
        // Each callback appends one entry: the metadata object, or "<url> <code>" for an error.
        new Listener(new Listener.Callback() {
            @Override
            public void onMetadata(ShoutcastMetadata metadata) {
                results.add(metadata);
            }

            @Override
            public void onError(String url, int code) {
                results.add(url + " " + code);
            }
        }).execute("http://127.0.0.1:" + server.getAddress().getPort() + path);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void parsesTheServersStatusPageOnlineAndOffline() {
        // The status body is comma-separated. Traced through the assertion, fields
        // 12,1,30,100,9,128 map to current 12, online 1, peak 30, max 100, unique 9 and bitrate
        // 128. The rest becomes the title, with &amp; decoded and its inner comma kept.
        page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,Tom &amp; Ann - Song, live</body></html>";
        fetch("/stream;");
        ShoutcastMetadata up = (ShoutcastMetadata) results.get(0);
        assertEquals("1 12 9 30 100 128 Tom & Ann - Song, live", up.online + " " + up.currentListeners + " "
                + up.uniqueListeners + " " + up.peakListeners + " " + up.maxListeners + " " + up.bitrate
                + " " + up.getStreamTitle());
        // The request must carry a browser-style User-Agent.
        assertTrue(userAgent.startsWith("Mozilla/"));

        // An offline page, whose first two fields are 0, yields online 0, no listeners, bitrate 0
        // and an empty title.
        page = "<html><body>0,0,30,100,0,0,</body></html>";
        fetch("/");
        ShoutcastMetadata down = (ShoutcastMetadata) results.get(1);
        assertEquals("0 0 0 \"\"", down.online + " " + down.currentListeners + " " + down.bitrate
                + " \"" + down.getStreamTitle() + "\"");
    }

    @Test
    public void reportsTheErrorCodeThenNullMetadata() {
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        page = "";
        fetch("/live");
        page = "<html><body>Not a status page</body></html>";
        fetch("/live");
        assertEquals(4, results.size());
        assertEquals(stream + " -1", results.get(0));
        assertNull(results.get(1));
        assertEquals(stream + " -3", results.get(2));
        assertNull(results.get(3));
    }

    @Test
    public void readsTheTagsOfAnAsset() throws IOException {
        // The shadow retriever answers from metadata registered for the DataSource built from this
        // descriptor with offset 0 and the file's length.
        File file = File.createTempFile("track", ".mp3");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[64]);
        out.close();
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        final List<TrackInfo> infos = new ArrayList<TrackInfo>();
        new AssetTrackInfoTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                infos.add(info);
            }
        }).execute(asset);
        shadowOf(Looper.getMainLooper()).idle();

        TrackInfo info = infos.get(0);
        // Joins the four tags so one assertion checks title, artist, album and year.
        assertEquals("Song Ann Hits 1999", info.title + " " + info.artist + " " + info.album + " " + info.year);
    }
}
