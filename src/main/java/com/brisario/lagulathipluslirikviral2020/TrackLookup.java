/*
 * Resolves a track URL to a local file through AudioCacheController. A cached item whose file
 * still exists is reported at once, on the caller's thread. Otherwise the lookup listens for local
 * STATUS_CHANGE broadcasts about that URL and asks the cache to download it. The listener gets at
 * most one onResult per lookup, none after cancel, and a failure sends onMessage before the
 * null-path result.
 */
package com.brisario.lagulathipluslirikviral2020;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.brisario.lagulathipluslirikviral2020.CacheItem.CacheItemState;

import java.io.File;

/**
 * Finds a track's file in the audio cache, downloading it first when it is not there. The result
 * carries the file's path, or no path when the track could not be had; a message says why.
 */
public class TrackLookup {
    public interface Listener {
        void onResult(TrackLookupResult r);

        void onMessage(String msg, int code);
    }

    private final Context context;
    private final AudioCacheController cache;
    private BroadcastReceiver statusReceiver;

    public TrackLookup(Context context, AudioCacheController cache) {
        this.context = context;
        this.cache = cache;
    }

    public void lookup(final String url, final Listener listener) {
        // Both checks are needed: the map may still list a file that is gone from disk, and such a
        // track is downloaded again.
        if (cache.isItemCached(url) && new File(cache.getItemPath(url)).exists()) {
            listener.onResult(new TrackLookupResult(url, cache.getItemPath(url)));
            return;
        }
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Every cache item's status changes arrive on this action, so broadcasts for other
                // URLs are ignored.
                if (!url.equals(intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.FILE"))) return;
                String state = intent.getStringExtra("com.example.lagulathipluslirikviral2020.extra.STATUS");
                if (CacheItemState.DOWNLOADED.name().equals(state)) {
                    // Unregistering before reporting stops a later broadcast for the same URL from
                    // reporting twice.
                    cancel();
                    listener.onResult(new TrackLookupResult(url, cache.getItemPath(url)));
                } else if (CacheItemState.ERROR.name().equals(state) || CacheItemState.CANCELLED.name().equals(state)) {
                    fail(url, listener, R.string.download_failed, -3);
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.example.lagulathipluslirikviral2020.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before downloadItem so that no status change for this request is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, filter);
        // False means the download could not be started and no broadcast would end the wait, so
        // the lookup fails at once with code -1.
        if (!cache.downloadItem(url)) {
            fail(url, listener, R.string.no_connection, -1);
        }
    }

    /**
     * Unregisters first, so nothing more reaches the listener after the null-path result.
     */
    private void fail(String url, Listener listener, int messageId, int code) {
        cancel();
        listener.onMessage(context.getString(messageId), code);
        listener.onResult(new TrackLookupResult(url, null));
    }

    /**
     * Stops waiting for the download; no result follows.
     */
    public void cancel() {
        if (statusReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }
}
