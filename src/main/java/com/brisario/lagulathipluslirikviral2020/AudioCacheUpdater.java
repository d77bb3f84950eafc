/*
 * Works only on the cache named in the request, on the IntentService worker thread. It uses the
 * registered map when there is one, so that map's listeners see the change, and otherwise loads a
 * copy from the file. The item's path, availability and DOWNLOADED state are stored, then the
 * whole map is written back.
 */
package com.brisario.lagulathipluslirikviral2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.brisario.lagulathipluslirikviral2020.CacheItem.CacheItemState;

import java.io.IOException;

/**
 * Records a download that finished for a cache other than the current one: the named cache (its
 * registered map, else its file) gets the item downloaded and available at PATH and is saved.
 * Broadcasts SAVED with the request's extras, or ERROR with the key. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.lagulathipluslirikviral2020.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_PATH = "com.example.lagulathipluslirikviral2020.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests with any other action are dropped without a broadcast.
        if (intent == null || !AudioCacheService.UPDATE_SET_DOWNLOADED.equals(intent.getAction())) return;
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Starts as the error broadcast and is replaced only after save succeeds, so any exception
        // leaves ERROR.
        Intent broadcast = new Intent(AudioCacheService.EVT_BROADCAST_ERROR);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = AudioCacheMap.load(this, fileName);
            }
            // Path and availability are set before the state, so a status listener on a registered
            // map sees them already updated.
            cache.setItemPath(key, path);
            cache.setItemAvailable(key, true);
            cache.setItemState(key, CacheItemState.DOWNLOADED);
            cache.save(this, fileName);
            broadcast = new Intent(AudioCacheService.EVT_BROADCAST_SAVED).putExtras(intent);
        } catch (IOException | IllegalArgumentException x) {
            x.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Added on both outcomes, so an ERROR receiver can still tell which item failed.
        broadcast.putExtra(AudioCacheService.EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
