package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of {@link AudioItem}s with a current index (-1 = none) and its repeat and
 * shuffle modes. Built by a {@link PlaylistExpander} or read back by a {@link PlaylistFile}.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * Why the playlist moves on: MANUAL = the user asked for the next track, COMPLETED = the
     * current track ended.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    public enum DownloadPolicy {
        AUTOMATIC
    }

    /** The _track_types entry of a remote M3U list, expanded into its tracks by build(). */
    static final String TYPE_PLAYLIST = "playlist";

    /** Keys of the metadata in the saved file, in the order of {@link #getMetadata()}. */
    static final String[] METADATA_KEYS = {"title", "description", "author", "artist", "creator",
            "category", "genre", "annotation", "info", "copyright", "version", "link", "artwork",
            "coverImage", "image", "imageName", "imageUrl"};

    /** The owning screen's class name. */
    public String id;
    /** "&lt;Screen&gt;/playlist_N". */
    public String name;
    /** Asset sub-folder of the bundled tracks (= the name): assets/&lt;folder&gt;/&lt;uri&gt;. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Metadata: the playlist managers copy it into their expanders; kept in the saved file.
    public String title, description, author, artist, creator, category, genre, annotation, info,
            copyright, version, link, artwork, coverImage, image, imageName, imageUrl;
    public String[] files, descriptions, trackTypes;

    final List<AudioItem> items = new ArrayList<AudioItem>();
    int currentIndex = -1;
    /** Play order under SHUFFLE: order[k] is the index of the k-th track to play. */
    private int[] order;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        this.folder = name;
    }

    String[] getMetadata() {
        return new String[]{title, description, author, artist, creator, category, genre,
                annotation, info, copyright, version, link, artwork, coverImage, image, imageName,
                imageUrl};
    }

    void setMetadata(String[] m) {
        title = m[0];
        description = m[1];
        author = m[2];
        artist = m[3];
        creator = m[4];
        category = m[5];
        genre = m[6];
        annotation = m[7];
        info = m[8];
        copyright = m[9];
        version = m[10];
        link = m[11];
        artwork = m[12];
        coverImage = m[13];
        image = m[14];
        imageName = m[15];
        imageUrl = m[16];
    }

    /**
     * Whether the screen's list holds an entry that only the playlist manager can expand (a
     * remote list); otherwise the screen builds it at once from the arrays.
     */
    public static boolean isExpandable(Context context, int typesArr, int filesArr) {
        for (String type : context.getResources().getStringArray(typesArr)) {
            if (TYPE_PLAYLIST.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** Called by the screens before they compare playlists; nothing to do. */
    public static void reset() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** The item at the index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        return getItem(index).uri;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same object. */
    public boolean matches(Playlist playlist) {
        return this == playlist;
    }

    /** The same logical list (equal ids); false for null. */
    public boolean isSamePlaylist(Playlist playlist) {
        return (playlist != null) && TextUtils.equals(id, playlist.id);
    }

    /**
     * Draws a new random play order that starts with the current item. The rows keep their
     * order; under SHUFFLE advance and previous follow the play order.
     */
    public void shuffle() {
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indices.add(i);
            }
        }
        Collections.shuffle(indices);
        if (isValidIndex(currentIndex)) {
            indices.add(0, currentIndex);
        }
        order = new int[indices.size()];
        for (int k = 0; k < order.length; k++) {
            order[k] = indices.get(k);
        }
    }

    /**
     * Moves to the next track in play order. A COMPLETED track under ONE_TRACK is played again;
     * past the last track the list wraps unless the repeat mode is OFF.
     *
     * @return false when there is no track to play (empty list, or the end with repeat OFF);
     * the current index then stays
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first the list wraps to the last
     * unless the repeat mode is OFF.
     *
     * @return false when there is no track to play (empty list, or the start with repeat OFF)
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Position of the index in play order; -1 for none. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        int[] playOrder = playOrder();
        for (int k = 0; k < playOrder.length; k++) {
            if (playOrder[k] == index) {
                return k;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? playOrder()[position] : position;
    }

    private int[] playOrder() {
        if ((order == null) || (order.length != items.size())) {
            shuffle();
        }
        return order;
    }

    /**
     * Builds a playlist from a screen's four parallel track arrays (files, titles, descriptions,
     * types). Entries of type "playlist" are remote M3U lists, fetched by {@link #build()} on a
     * worker thread; {@link #cancel()} may come from another thread.
     */
    public static class PlaylistExpander {

        /** "&lt;Screen&gt;/playlist_N"; becomes the playlist's name and folder. */
        public String name;
        /** The owning screen's class name; becomes the playlist's id. */
        public String ownerName;
        public DownloadPolicy downloadPolicy;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        // Metadata, copied to the playlist by build().
        public String title, description, author, artist, creator, category, genre, annotation,
                info, copyright, version, link, artwork, coverImage, image, imageName, imageUrl;
        public String[] files, descriptions, trackTypes;

        /** Recorded entries: {file, title, description, type}. */
        private final List<String[]> tracks = new ArrayList<String[]>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        /** The list being fetched, so cancel() can break off the transfer. */
        private volatile HttpURLConnection connection;

        /** For a screen's list; the screen then sets name, ownerName, modes and tracks. */
        public PlaylistExpander(Context context) {
        }

        /** For an expanded copy of a playlist: keeps its id and name. */
        public PlaylistExpander(String id, String name) {
            this.ownerName = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int files, int titles,
                                              int descriptions, int types) {
            return addTracks(context.getResources().getStringArray(files),
                    context.getResources().getStringArray(titles),
                    context.getResources().getStringArray(descriptions),
                    context.getResources().getStringArray(types));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new String[]{files[i], titles[i], descriptions[i], types[i]});
            }
            return this;
        }

        /**
         * Makes the playlist; each remote list is fetched here, so call it off the main thread
         * when there is one. A list that cannot be fetched is left out. After a cancel the
         * remaining entries are skipped.
         */
        public Playlist build() {
            started = true;
            Playlist playlist = new Playlist(ownerName, name);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.setMetadata(new String[]{title, description, author, artist, creator,
                    category, genre, annotation, info, copyright, version, link, artwork,
                    coverImage, image, imageName, imageUrl});
            playlist.files = files;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            for (String[] track : tracks) {
                if (cancelled) {
                    break;
                }
                if (TYPE_PLAYLIST.equals(track[3])) {
                    playlist.items.addAll(fetch(track[0], track[2]));
                } else {
                    playlist.items.add(new AudioItem(track[0], track[1], track[2], null, null,
                            null, AudioItem.Source.valueOf(track[3].toUpperCase(Locale.US))));
                }
            }
            if (!playlist.items.isEmpty()) {
                playlist.currentIndex = 0;
            }
            finished = true;
            return playlist;
        }

        /**
         * The tracks of the M3U list at the URL: one "file" item per line that is not a
         * comment, titled by the "#EXTINF:seconds,Title" line before it or else by its file
         * name. None when the list cannot be fetched or the fetch is cancelled.
         */
        private List<AudioItem> fetch(String listUrl, String description) {
            List<AudioItem> result = new ArrayList<AudioItem>();
            HttpURLConnection c = null;
            try {
                URL url = new URL(listUrl);
                c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                connection = c;
                if (cancelled) {
                    return result;
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), "UTF-8"));
                try {
                    String trackTitle = null;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            trackTitle = line.substring(line.indexOf(',') + 1).trim();
                        } else if ((line.length() > 0) && !line.startsWith("#")) {
                            String uri = new URL(url, line).toString();
                            if (TextUtils.isEmpty(trackTitle)) {
                                trackTitle = uri.substring(uri.lastIndexOf('/') + 1);
                            }
                            result.add(new AudioItem(uri, trackTitle, description, null, null,
                                    null, AudioItem.Source.FILE));
                            trackTitle = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                result.clear();
            } finally {
                connection = null;
                if (c != null) {
                    c.disconnect();
                }
            }
            return result;
        }

        /** Stops build() early; safe from another thread. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** build() in progress. */
        public boolean isRunning() {
            return started && !finished;
        }

        /** build() not started yet. */
        public boolean isPending() {
            return !started;
        }
    }

    /**
     * A playlist saved as JSON in the app's files folder, with the time it was saved. load and
     * save run on a worker thread; setting {@link #state} to CANCELLED from another thread makes
     * them stop.
     */
    public static class PlaylistFile {

        public enum LoadState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        public volatile LoadState state = LoadState.PENDING;
        private static final AtomicReferenceFieldUpdater<PlaylistFile, LoadState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, LoadState.class, "state");
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        /** A loader. */
        public PlaylistFile() {
        }

        /** A saver of the playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file from the app's files folder.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or parsed
         */
        public void load(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist(json.optString("id", null),
                        json.optString("name", null));
                loaded.folder = json.optString("folder", null);
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONObject metadata = json.getJSONObject("metadata");
                String[] values = new String[METADATA_KEYS.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = metadata.optString(METADATA_KEYS[i], null);
                }
                loaded.setMetadata(values);
                loaded.files = toStrings(json.optJSONArray("files"));
                loaded.descriptions = toStrings(json.optJSONArray("descriptions"));
                loaded.trackTypes = toStrings(json.optJSONArray("trackTypes"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject t = tracks.getJSONObject(i);
                    loaded.items.add(new AudioItem(t.optString("uri", null),
                            t.optString("title", null), t.optString("description", null),
                            t.optString("album", null), t.optString("artist", null),
                            t.optString("year", null),
                            AudioItem.Source.valueOf(t.getString("source"))));
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish();
            }
        }

        /** Writes the playlist to the app's files folder, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("currentIndex", playlist.currentIndex);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONObject metadata = new JSONObject();
                String[] values = playlist.getMetadata();
                for (int i = 0; i < values.length; i++) {
                    metadata.put(METADATA_KEYS[i], values[i]);
                }
                json.put("metadata", metadata);
                json.put("files", toJson(playlist.files));
                json.put("descriptions", toJson(playlist.descriptions));
                json.put("trackTypes", toJson(playlist.trackTypes));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year)
                            .put("source", item.source.name()));
                }
                json.put("tracks", tracks);
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                if (isCancelled()) {
                    return;
                }
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish();
            }
        }

        /** The loaded playlist (null when none was loaded). */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** Nothing was loaded, though no exception told why (and no cancel). */
        public boolean hasFailed() {
            return (playlist == null) && !isCancelled();
        }

        /** load or save in progress. */
        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        /** load or save not started yet. */
        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        /** False when cancelled before starting. */
        private boolean start() {
            LoadState s;
            do {
                s = state;
                if (s == LoadState.CANCELLED) {
                    return false;
                }
            } while (!STATE.compareAndSet(this, s, LoadState.RUNNING));
            return true;
        }

        /** Ends the run; a cancel that came meanwhile stays. */
        private void finish() {
            STATE.compareAndSet(this, LoadState.RUNNING, LoadState.DONE);
        }

        private static JSONArray toJson(String[] strings) {
            return (strings == null) ? null : new JSONArray(Arrays.asList(strings));
        }

        private static String[] toStrings(JSONArray array) throws JSONException {
            if (array == null) {
                return null;
            }
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.getString(i);
            }
            return strings;
        }
    }
}
