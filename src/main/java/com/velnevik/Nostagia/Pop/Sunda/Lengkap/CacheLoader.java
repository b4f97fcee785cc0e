package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

/**
 * Marks the service that keeps the download cache (AudioCacheService).
 */
public interface CacheLoader {
}
