package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: one CacheItem per track uri, oldest first. Beyond its size the oldest
 * entry is dropped and its cached file deleted. The services reading and writing it run on other
 * threads, so every method holds the map's lock.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /** A shared empty marker, compared by ==. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Not saved with the entries. */
    public CacheDeleteListener deleteListener;
    public CacheStatusListener statusListener;

    private final int size;
    private final Map<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int size, CacheDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /** The entry of the key, created when missing. */
    private CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        entries.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> oldest = entries.entrySet().iterator();
        while (entries.size() > size && oldest.hasNext()) {
            Map.Entry<String, CacheItem> dropped = oldest.next();
            oldest.remove();
            String path = dropped.getValue().path;
            if (path != null && new File(path).exists()) {
                boolean success = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(dropped.getKey(), path, success);
                }
            }
        }
    }

    /** Sets the state, creating the entry, and tells the status listener when it changed. */
    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    /** NONE for a key without entry. */
    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized void setFlag(String key, boolean flagged) {
        entry(key).flagged = flagged;
    }

    public synchronized void setIndex(String key, int index) {
        entry(key).index = index;
    }

    public synchronized void setIndexStatus(String key, int index, CacheItem.CacheState state) {
        setIndex(key, index);
        setStatus(key, state);
    }

    public synchronized boolean hasEntry(String key) {
        return entries.containsKey(key);
    }

    /** The entry is flagged and has a file path. */
    public synchronized boolean isCached(String key) {
        CacheItem item = entries.get(key);
        return item != null && item.flagged && item.path != null;
    }

    /** The entry, or CacheItem.empty() for a key without entry. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** The "audio_cache" folder of the temporary directory, which on Android is the app's cache directory. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A path in the directory for the key's file, named after the uri, that neither exists nor
     * belongs to another entry.
     */
    public synchronized String createPath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : entries.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = entry(key);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    /**
     * The stored path when s is a key with a path; otherwise s is taken as a file name in the
     * directory (as CacheItem.fileName).
     */
    public synchronized String getCachePath(String s) {
        CacheItem item = entries.get(s);
        if (item != null && item.path != null) {
            return item.path;
        }
        return getDirectory() + "/" + s;
    }

    public synchronized String getCacheFileName(String key) {
        return getItem(key).fileName;
    }

    /** Copies the other map's entries into this one, replacing entries of the same key. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.entries.entrySet()) {
                CacheItem item = new CacheItem();
                item.flagged = e.getValue().flagged;
                item.fileName = e.getValue().fileName;
                item.state = e.getValue().state;
                item.path = e.getValue().path;
                item.index = e.getValue().index;
                entries.remove(e.getKey());
                put(e.getKey(), item);
            }
        }
    }

    /** Writes the entries (not the listeners) to the file. */
    public synchronized void write(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.path != null ? item.path : "");
                out.writeBoolean(item.flagged);
                out.writeUTF(item.state.name());
                out.writeInt(item.index);
            }
        } finally {
            out.close();
        }
    }

    /** Adds the entries written by write(File). */
    public synchronized void read(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                String path = in.readUTF();
                CacheItem item = entry(key);
                if (path.length() > 0) {
                    setPath(key, path);
                }
                item.flagged = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.index = in.readInt();
            }
        } finally {
            in.close();
        }
    }
}
