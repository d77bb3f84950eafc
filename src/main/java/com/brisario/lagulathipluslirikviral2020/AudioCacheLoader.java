/*
 * Loads the named file into an AudioCacheMap on the IntentService worker thread, one request at a
 * time. It hands the map to AudioCacheService.registerCache and announces the outcome as a local
 * broadcast. Registration happens only after the whole file has been read, so a failed load
 * registers nothing.
 */
package com.brisario.lagulathipluslirikviral2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers the map with AudioCacheService under that name and
 * broadcasts LOADED; a missing file gives FILE_NOT_FOUND and an unreadable one ERROR. Every
 * outcome carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.lagulathipluslirikviral2020.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.lagulathipluslirikviral2020.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String event;
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            event = "LOADED";
        } catch (FileNotFoundException x) {
            event = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException x) {
            x.printStackTrace();
            event = "ERROR";
        }
        // The event name is appended to the action, so a successful load sends the prefix followed
        // by LOADED.
        Intent broadcast = new Intent("com.example.lagulathipluslirikviral2020.AudioCacheLoader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // Echoed from the request and false when absent; this service never acts on the flag
        // itself.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
