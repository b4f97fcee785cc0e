package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio530981 takes its track info through its own satellites; ScreenTest runs their results, this
 * test their error paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Audio530981Test {

    /**
     * An asset that cannot be opened still gets its dialog (AudioRefreshTask); a stream whose status
     * page cannot be read is remembered (AudioTrackLoadCallback.onError) and not asked again.
     */
    @Test
    public void trackInfoErrorsOfAnAssetAndAStream() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = "<html><body>no status here</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The list the manager saved last time, naming an asset the app no longer has.
            Application app = RuntimeEnvironment.getApplication();
            String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            Playlist saved = new Playlist.PlaylistExpander(Audio530981.class.getName(), "Audio530981/playlist_4")
                    .addTracks(new String[]{"gone.mp3", live}, new String[]{"Gone", "Stream"},
                            new String[]{"Was bundled", "On air"}, new String[]{"asset", "live"})
                    .build();
            new Playlist.PlaylistFile(saved).save(app, "Audio530981_playlist.json");
            Activity screen = AppRunner.openScreen("Audio530981").get();

            trackInfo(screen, 0);
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("Gone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals("Was bundled", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

            trackInfo(screen, 1);
            trackInfo(screen, 1);
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    /** Chooses "track info" in the row's long-press menu and waits for the info dialog to follow the progress one. */
    private static void trackInfo(Activity screen, int position) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        AppRunner.settleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }
}
