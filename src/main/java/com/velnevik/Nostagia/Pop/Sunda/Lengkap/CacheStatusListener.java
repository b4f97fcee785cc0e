package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

/**
 * Told by an AudioCacheMap whenever the state of one of its entries changes.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
