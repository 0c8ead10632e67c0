/*
 * Plain record of a cached audio file's name, whether it is cached, its size and its state.
 */
package com.ixlerel.dev10047.app607832;

/**
 * One entry of an AudioCacheMap, keyed there by its uri.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** A name in the cache directory, or an absolute path (AudioCacheMap.setPath). */
    public String fileName = "";
    public boolean cached;
    public int size;
    public CacheItemState state = CacheItemState.NONE;

    /**
     * Returns a new instance on each call, so no two callers share one.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
