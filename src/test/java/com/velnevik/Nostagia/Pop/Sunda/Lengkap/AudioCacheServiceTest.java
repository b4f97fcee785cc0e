/*
 * Tests the download cache service against a local HTTP server that serves a normal song, an HTML
 * page in place of audio, and a slow response held open by two latches. Services are driven by
 * hand: intents like the screens' go straight to onStartCommand, and each service those calls
 * start is taken from the shadow application and handed to one lazily built instance per class.
 * For IntentServices the test waits until their worker queue is empty. A local broadcast receiver
 * records every cache and progress broadcast in arrival order, so tests can assert on the exact
 * sequence of actions.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The download cache driven by the start intents the screens send, with files served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix carried by every action name and extra key here; actions() strips it so assertions
     * compare short names such as "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String P = "com.velnevik.Nostagia.Pop.Sunda.Lengkap.";
    private static final byte[] SONG = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so repeated deliveries reach the same instance and
     * tearDown destroys each one once.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Broadcasts in the order the receiver got them; tests index into it, e.g. entry 0 is
     * FileDownloader's PROGRESS in a plain download.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Counted down by /slow.mp3 once its first 1000 bytes are flushed, so a test knows the
     * transfer is under way.
     */
    private final CountDownLatch serving = new CountDownLatch(1);
    /**
     * Holds /slow.mp3 before its last 2000 bytes; tearDown counts it down too, so a handler that
     * is still blocked returns instead of waiting out its 10 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService acs;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // A non-zero first byte means a file of zeros can't pass the byte-for-byte comparisons.
        SONG[0] = 7;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer's default executor runs handlers on its one dispatcher thread, so a blocked
        // /slow.mp3 would stall every other request; a pool keeps them independent.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The declared length 6 matches the six bytes of "<html>" written next.
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, SONG.length);
            OutputStream out = exchange.getResponseBody();
            out.write(SONG, 0, 1000);
            out.flush();
            serving.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            out.write(SONG, 1000, SONG.length - 1000);
            exchange.close();
        });
        server.start();
        // AsyncTasks run on the calling thread, so their work has finished by the time the call
        // that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Built here so that every test's startCacheService reaches the same created instance.
        acs = (AudioCacheService) service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        release.countDown();
        server.stop(0);
    }

    private Service service(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls.getName(), controller);
        }
        return controller.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** As the screens' context menu sends it (Audio530974, groups 11 and 12). */
    private void startCacheService(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        // Calling onStartCommand directly skips the shadow's started-service queue; the
        // pre-increment gives each start a distinct id.
        acs.onStartCommand(intent, 0, ++startId);
    }

    /** Hands each started intent to its service and lets IntentServices finish their queue. */
    private void deliver() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops until the queue is empty, because a delivered service can start another one, as a
        // DOWNLOAD start does with FileDownloader.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                drain((IntentService) service);
            }
        }
    }

    private void drain(IntentService service) throws Exception {
        // The worker looper is private. A runnable posted to it runs only after every intent
        // queued before it, so its countdown marks the queue as drained. Idling the main looper
        // then handles whatever the worker posted back.
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        CountDownLatch done = new CountDownLatch(1);
        new Handler(looper).post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Every recorded action starts with P, so this leaves just the part after the package
            // prefix.
            actions.add(intent.getAction().substring(P.length()));
        }
        return actions;
    }

    @Test
    public void downloadLandsTheFileInTheCache() throws Exception {
        String uri = url("/song.mp3");
        startCacheService("DOWNLOAD", uri);
        deliver();

        CacheItem item = acs.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.flagged);
        File file = new File(acs.getCachePath(item.fileName));
        assertEquals(acs.getCacheDirectory(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // FileDownloader's PROGRESS reaches the screens directly; the rest is the service's.
        assertEquals(Arrays.asList("FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADING",
                "AudioCache.broadcast.DOWNLOADED"), actions());
        // The one PROGRESS broadcast reports the whole song, 3000 bytes.
        assertEquals(SONG.length, received.get(0).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(file.getPath(), received.get(2).getStringExtra(P + "extra.TO_PATH"));

        startCacheService("DELETE", uri);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, acs.getCacheItem(uri).state);
        assertFalse(acs.getCacheItem(uri).flagged);
        assertEquals("AudioCache.broadcast.DELETED", actions().get(3));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        startCacheService("DOWNLOAD", uri);
        FileDownloader fd = (FileDownloader) service(FileDownloader.class);
        // FileDownloader gets the download intent without a drain, so the transfer is still
        // running when the test goes on.
        fd.onStartCommand(shadowOf(app).getNextStartedService(), 0, ++startId);
        assertTrue(serving.await(10, TimeUnit.SECONDS));
        // Handles what was posted to the main looper, so the service has seen the download start
        // before its state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, acs.getCacheItem(uri).state);

        acs.cancelDownload(uri);
        // The cancel reaches FileDownloader as its next started intent. release then lets the
        // server finish the response, and drain waits until the downloader's queue is empty.
        fd.onStartCommand(shadowOf(app).getNextStartedService(), 0, ++startId);
        release.countDown();
        drain(fd);

        assertEquals(CacheItem.CacheState.CANCELLED, acs.getCacheItem(uri).state);
        assertFalse(new File(acs.getCachePath(uri)).exists());
        assertFalse(actions().contains("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void failedDownloadsReportTheirError() throws Exception {
        String missing = url("/missing.mp3");
        startCacheService("DOWNLOAD", missing);
        deliver();
        assertEquals(CacheItem.CacheState.ERROR, acs.getCacheItem(missing).state);
        // The last broadcast is expected to be the error.
        Intent error = received.get(received.size() - 1);
        assertEquals("AudioCache.broadcast.ERROR", actions().get(received.size() - 1));
        assertEquals(missing, error.getStringExtra(P + "extra.FILE"));
        // No context is registered for /missing.mp3, so HttpServer answers 404 and the message
        // must carry that status.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));

        // An HTML page in place of the audio is refused and not kept.
        String page = url("/page.mp3");
        startCacheService("DOWNLOAD", page);
        deliver();
        assertEquals(CacheItem.CacheState.ERROR, acs.getCacheItem(page).state);
        assertFalse(new File(acs.getCachePath(page)).exists());
    }

    @Test
    public void cacheFileIsSavedAndReadBackInTheNextRun() throws Exception {
        String uri = url("/song.mp3");
        acs.selectCache("saved_cache.dat");
        // Runs whatever the switch of cache file started before the download is requested.
        deliver();
        startCacheService("DOWNLOAD", uri);
        deliver();
        assertTrue(app.getFileStreamPath("saved_cache.dat").exists());

        // The next run: a new service with nothing registered reads the file.
        services.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.registerCache("saved_cache.dat", null);
        acs = (AudioCacheService) service(AudioCacheService.class);
        acs.selectCache("saved_cache.dat");
        deliver();
        CacheItem item = acs.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.flagged);
        assertArrayEquals(SONG, Files.readAllBytes(new File(acs.getCachePath(uri)).toPath()));
        // Removes the downloaded file so it doesn't outlive the test.
        new File(acs.getCachePath(uri)).delete();
    }

    @Test
    public void downloadFinishedAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        String uri = url("/song.mp3");
        acs.selectCache("first_cache.dat");
        deliver();
        startCacheService("DOWNLOAD", uri);
        // The download intent is taken before the switch, so FileDownloader finishes only after
        // the second cache file is selected.
        Intent download = shadowOf(app).getNextStartedService();
        acs.selectCache("second_cache.dat");
        deliver();
        service(FileDownloader.class).onStartCommand(download, 0, ++startId);
        drain((IntentService) service(FileDownloader.class));
        deliver();

        // The finished download is absent from the now-selected second cache, while the broadcast
        // still went out.
        assertFalse(acs.hasEntry(uri));
        assertTrue(actions().contains("AudioCache.broadcast.DOWNLOADED"));
        // Reading the first cache file directly shows the download was recorded there.
        AudioCacheMap first = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        first.read(app.getFileStreamPath("first_cache.dat"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getStatus(uri));
        assertTrue(first.isCached(uri));
        // The delete has to succeed, which shows the file existed at the recorded path; it also
        // cleans up.
        assertTrue(new File(first.getCachePath(uri)).delete());
    }
}
