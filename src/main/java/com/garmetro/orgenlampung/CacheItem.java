package com.garmetro.orgenlampung;

/**
 * One entry of an AudioCacheMap: a track's cached file and its state. The screens read the
 * public fields of the copies that AudioCacheMap.getItem hands out.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    // The key: the track's uri.
    public String uri;
    // True once the file is stored in full.
    public boolean cached;
    // Bare name of the file in the cache directory, or "".
    public String fileName = "";
    // Per-item number set by AudioCacheService.setItemSize (the stored resume position).
    public int size;
    /**
     * A new item starts as NONE, not cached, with no file name.
     */
    public CacheState state = CacheState.NONE;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * A fresh item that matches no track, for callers that must not get null.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }

    /**
     * Field-by-field copy: changes to it never reach the stored item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(this.uri);
        item.cached = this.cached;
        item.fileName = this.fileName;
        item.size = this.size;
        item.state = this.state;
        return item;
    }
}
