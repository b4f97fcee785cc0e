package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test helper: serves the URLs of the screens' track data (values/tracks.xml) on 127.0.0.1:8765.
 * /&lt;Screen&gt;/track.mp3 = the screen's bundled intro.mp3, /&lt;Screen&gt;/live = some audio,
 * /&lt;Screen&gt;/list.m3u = {@link #M3U_TITLES}, both pointing at track.mp3, /7.html = {@link #STATUS_PAGE}.
 * The port is fixed by the data and shared with other test runs, so start() waits for it (up to 5
 * minutes). Counted: start/stop pairs may nest, and may come from two class loaders (Robolectric's
 * sandbox and JUnit's), so the one server is kept in the system properties.
 */
public final class LocalServer {
    public static final int PORT = 8765;
    public static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Song, title</body></html>";
    /** The titles the list entries of every screen expand to. */
    public static final String[] M3U_TITLES = {"Listed track", "Listed copy"};

    private static final String KEY = "LocalServer." + PORT;

    private LocalServer() {
    }

    public static synchronized void start() throws Exception {
        Object[] held = (Object[]) System.getProperties().get(KEY);
        if (held != null) {
            held[1] = (Integer) held[1] + 1;
            return;
        }
        HttpServer server = null;
        for (long end = System.currentTimeMillis() + 300000; server == null; Thread.sleep(1000)) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        System.getProperties().put(KEY, new Object[]{server, 1});
    }

    public static synchronized void stop() {
        Object[] held = (Object[]) System.getProperties().get(KEY);
        if (held != null) {
            held[1] = (Integer) held[1] - 1;
            if ((Integer) held[1] == 0) {
                System.getProperties().remove(KEY);
                ((HttpServer) held[0]).stop(0);
            }
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] body = null;
        String type = "audio/mpeg";
        if ((path.length == 2) && path[1].equals("7.html")) {
            body = STATUS_PAGE.getBytes(StandardCharsets.UTF_8);
            type = "text/html";
        } else if (path.length == 3) {
            File intro = intro(path[1]);
            if (path[2].equals("list.m3u")) {
                body = ("#EXTM3U\n#EXTINF:30," + M3U_TITLES[0] + "\ntrack.mp3\n#EXTINF:30," + M3U_TITLES[1]
                        + "\ntrack.mp3?copy=2\n")
                        .getBytes(StandardCharsets.UTF_8);
                type = "audio/x-mpegurl";
            } else if ((intro != null) && (path[2].equals("track.mp3") || path[2].equals("live"))) {
                body = Files.readAllBytes(intro.toPath());
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders((body != null) ? 200 : 404, (body != null) ? body.length : -1);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    /** The screen's bundled intro.mp3, in assets/&lt;Screen&gt;/&lt;playlist folder&gt;/. */
    static File intro(String screen) {
        File[] folders = new File("src/main/assets", screen).listFiles();
        if (folders != null) {
            for (File folder : folders) {
                File file = new File(folder, "intro.mp3");
                if (file.isFile()) {
                    return file;
                }
            }
        }
        return null;
    }
}
