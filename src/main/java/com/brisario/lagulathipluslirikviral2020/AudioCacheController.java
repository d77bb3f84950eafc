/*
 * Declares what a bound client can do with the audio cache: pick the cache file, set an item's
 * state, size or availability, queue, run, cancel and delete downloads, and read items and their
 * paths, every per-item call taking the source URL as its key.
 */
package com.brisario.lagulathipluslirikviral2020;

import android.app.PendingIntent;

import com.brisario.lagulathipluslirikviral2020.CacheItem.CacheItemState;

/**
 * What a bound client may ask of the audio cache. Keys are the items' source URLs.
 */
public interface AudioCacheController {
    /**
     * Told of each state change with the item's key; AudioCacheMap.setItemState calls it after the
     * new state is stored.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItemState state);
    }

    void selectCache(String filename);

    void setItemState(String key, CacheItemState state);

    void setItemSize(String key, int size);

    void updateItem(String key, int size, CacheItemState state);

    String getCacheDirectory();

    void setItemAvailable(String key, boolean available);

    boolean queueDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent playIntent);

    boolean downloadItem(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isItemCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);
}
