/*
 * Handles save requests one at a time on the IntentService worker thread, finding the map with
 * AudioCacheService.getCache and writing it with AudioCacheMap.save. The service puts itself in
 * the foreground in onCreate, before any request is handled, and reports each request with a local
 * broadcast that carries FILENAME.
 */
package com.brisario.lagulathipluslirikviral2020;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the file of that name and
 * broadcasts SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.lagulathipluslirikviral2020.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground, with a notification
     * on AudioCacheService's channel.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Android requires a service started with startForegroundService to call startForeground
        // soon after it starts, so this happens at creation.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Stays ERROR when no map is registered under the name or when the write throws.
        String event = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, fileName);
                event = "SAVED";
            } catch (IOException x) {
                x.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.lagulathipluslirikviral2020.AudioCacheSaver.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
