/*
 * Defines a cancel token that does nothing by default. It also defines the listener AudioCacheMap
 * calls, outside its lock, on each item state change.
 */
package com.ixlerel.dev10047.app607832;

/**
 * The cancel token handed to index saves and loads, and the interface AudioCacheService offers.
 * Both methods are defaults so the service implements it without them.
 */
public interface AudioCacheControl {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheItemState state);
    }

    default void cancel() {
    }

    default boolean isCancelled() {
        return false;
    }
}
