/*
 * Holds one cache entry's fields as public mutable state; AudioCacheMap changes them under its own
 * lock.
 */
package com.brisario.lagulathipluslirikviral2020;

/**
 * One entry of an {@link AudioCacheMap}: where the downloaded file lives, its size, its download
 * state and whether the file is there to be played.
 */
public class CacheItem {
    /**
     * save writes these by name, so renaming a constant makes older cache files fail to load.
     */
    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public int size;
    public CacheItemState state = CacheItemState.READY;
    public boolean available;

    /**
     * A new item that belongs to no map: no path, size 0, READY and not available.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
