package com.garmetro.orgenlampung;

/**
 * What AudioCacheService offers about its cache: only the listener type its maps report
 * item state changes to.
 */
public interface CacheOperations {

    interface CacheStatusListener {
        /**
         * Gets one item's key and its new state.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
