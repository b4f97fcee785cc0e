package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page /7.html of a live stream's server (same scheme, host and port as the
 * stream URL) and parses it. The page body is "A,B,C,D,E,F,G": current listeners, online (1 up,
 * 0 down), peak listeners, max listeners, unique listeners, bitrate, stream title (which may hold
 * commas). On failure the callback gets onError(url, code) and then onMetadata(null).
 */
final class Listener extends TrackInfoTask<String> {

    /** Receives the stream status on the main thread. */
    interface Callback {
        /** The parsed status, or null after {@link #onError}. */
        void onMetadata(ShoutcastMetadata metadata);

        /** code: -1 the page could not be fetched, -3 its body could not be parsed. */
        default void onError(String url, int code) {
        }
    }

    /** Servers send the status page, not the audio, to browsers. */
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";

    private final Callback callback;
    private String url;
    private int error;

    Listener(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        url = urls[0];
        StringBuilder body = new StringBuilder();
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.append(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            error = -1;
            return null;
        }
        // Tags stripped and entities decoded; the title keeps any commas after the sixth.
        String[] fields = Html.fromHtml(body.toString()).toString().trim().split(",", 7);
        try {
            ShoutcastMetadata metadata = new ShoutcastMetadata(fields[6]);
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            // Fewer than seven fields or a count that is not a number.
            error = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object metadata) {
        if (metadata == null) {
            callback.onError(url, error);
        }
        callback.onMetadata((ShoutcastMetadata) metadata);
    }
}
