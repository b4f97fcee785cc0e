package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

/**
 * One entry of an AudioCacheMap: the state of a track (keyed by its uri) and of its downloaded
 * file.
 */
public class CacheItem {

    /**
     * READY is idle: not downloading, with or without a file. PLAYING, STREAMING, STOPPED and
     * PAUSED mirror the player. The name travels in the STATUS_CHANGE broadcast.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR
    }

    /** The downloaded file is kept in the cache. */
    public boolean flagged;
    /** The name of the cached file, without its directory; null before a path is set. */
    public String fileName;
    public CacheState state = CacheState.NONE;
    /** The full path of the cached file. */
    String path;
    /** The saved play position. */
    int index;

    /** An entry for nothing known: NONE, not flagged, no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
