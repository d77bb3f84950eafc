/*
 * Robolectric tests for AudioCacheService against a local HttpServer that serves 20000-byte audio
 * under /audio/, an HTML page named like an MP3 and a slow file held back by a latch. Each test
 * registers for local broadcasts through TestSystem.listen and drives the service by direct calls
 * or started intents. It waits on the collected intents with runUntil, then checks the service's
 * map, the files on disk and the cache file reloaded with AudioCacheMap.load. setUp selects
 * cache.dat, so every test starts on that cache.
 */
package com.brisario.lagulathipluslirikviral2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.brisario.lagulathipluslirikviral2020.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the service uses; intents are built and matched as P
     * plus a suffix.
     */
    private static final String P = "com.example.lagulathipluslirikviral2020.";
    private static final String CACHE = "cache.dat";

    private final TestSystem system = new TestSystem();
    /**
     * Holds the /slow.mp3 handler after its first 8192 bytes until a test or tearDown counts it
     * down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String baseUrl;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed here, so the port actually bound is read back from getAddress below.
        server = TestSystem.serve(0, "/audio/", "audio/mpeg", new byte[20000]);
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Declares a 4-byte body, exactly the length of the markup sent, with an HTML content
            // type despite the .mp3 name, so the service must reject it by type and not by URL.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<p/>".getBytes());
            exchange.close();
        });
        // Sends a first part, then waits for the test before sending the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 40000 bytes but sends 8192 first; the remaining 31808 follow only after
            // release, which keeps the download running long enough to cancel.
            exchange.sendResponseHeaders(200, 40000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[8192]);
                out.flush();
                release.await();
                out.write(new byte[40000 - 8192]);
            } catch (Exception x) {
                // the client went away
            }
        });
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        service = system.cacheService();
        // Later tests rely on CACHE being current: as the saved filename, for static getCache
        // lookups and as the merge target.
        service.selectCache(CACHE);
    }

    @After
    public void tearDown() {
        // Lets a /slow.mp3 handler still waiting on release finish instead of staying blocked
        // after the test.
        release.countDown();
        server.stop(0);
    }

    private Intent cacheIntent(String action) {
        // An explicit intent aimed at AudioCacheService, with the action built from the shared
        // prefix.
        return new Intent(P + "AudioCache.action." + action, null, system.app, AudioCacheService.class);
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // An IntentFilter matches only if it lists every category the intent carries, so this
        // filter accepts intents sent with CATEGORY_DEFAULT as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static int count(List<Intent> events, String action) {
        int count = 0;
        for (Intent event : events) {
            if (event.getAction().equals(P + action)) count++;
        }
        return count;
    }

    private static String status(List<Intent> events, String key) {
        String status = null;
        for (Intent event : events) {
            // Keeps overwriting, so the result is the latest status for key, or null when no event
            // names it. Example: DOWNLOADING then CANCELLED for one URL gives CANCELLED.
            if (key.equals(event.getStringExtra(P + "extra.FILE")) && event.hasExtra(P + "extra.STATUS")) {
                status = event.getStringExtra(P + "extra.STATUS");
            }
        }
        return status;
    }

    private String cachedFile(String url, String name) throws Exception {
        File file = new File(service.getCacheDirectory(), name);
        file.getParentFile().mkdirs();
        // Asserting true shows the file did not exist before, so a later exists() check reflects
        // what the service did to it.
        assertTrue(file.createNewFile());
        AudioCacheService.getCache(CACHE).setItemPath(url, file.getPath());
        service.setItemAvailable(url, true);
        return file.getPath();
    }

    @Test
    public void downloadsIntoTheCacheAndSavesItOnceIdle() throws Exception {
        List<Intent> events = system.listen(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED",
                P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.SAVED");
        final Notification[] progress = new Notification[1];
        LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                progress[0] = shadowOf(manager).getNotification(R.id.audio_download_notification);
            }
        }, filter(P + "FileDownloader.broadcast.PROGRESS"));
        String url = baseUrl + "/audio/one.mp3";
        PendingIntent play = PendingIntent.getBroadcast(system.app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        system.start(cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        // Three events are expected: DOWNLOADING, DOWNLOADED and SAVED, checked in that order
        // below.
        system.runUntil(() -> events.size() >= 3);

        String path = service.getItemPath(url);
        assertEquals(P + "AudioCache.broadcast.DOWNLOADING", events.get(0).getAction());
        assertEquals(P + "AudioCache.broadcast.DOWNLOADED", events.get(1).getAction());
        assertEquals(path, events.get(1).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(P + "AudioCache.broadcast.SAVED", events.get(2).getAction());
        assertEquals(20000, new File(path).length());
        assertTrue(service.isItemCached(url));
        // progress is overwritten on every PROGRESS broadcast, so this checks the notification
        // shown at the last one; its maximum equals the served length.
        assertEquals(20000, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The AUTOPLAY_INTENT given with AUTOPLAY is the first broadcast the app sent.
        assertEquals("PLAY", shadowOf(system.app).getBroadcastIntents().get(0).getAction());
        // Reloading from disk shows that SAVED followed a real write of the cache file.
        assertTrue(AudioCacheMap.load(system.app, CACHE).isItemCached(url));

        // A second request for a cached URL still returns true but only reports ALREADY_IN_CACHE,
        // and by then the service has left the foreground.
        assertTrue(service.downloadItem(url));
        system.runUntil(() -> events.size() >= 4);
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", events.get(3).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void twoUrlsLandInTwoFilesAndAnHtmlOrMissingAnswerIsAnError() {
        List<Intent> events = system.listen(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.STATUS_CHANGE",
                P + "AudioCache.broadcast.ERROR");
        String first = baseUrl + "/audio/a/track.mp3", second = baseUrl + "/audio/b/track.mp3", page = baseUrl + "/page.mp3";
        // No context serves /missing.mp3, so HttpServer answers 404.
        String missing = baseUrl + "/missing.mp3";
        assertTrue(service.downloadItem(first));
        assertTrue(service.downloadItem(second));
        assertTrue(service.downloadItem(page));
        assertTrue(service.downloadItem(missing));
        // The page's ERROR is asserted right after this wait, which covers both downloads and the
        // 404.
        system.runUntil(() -> count(events, "AudioCache.broadcast.DOWNLOADED") == 2 && "ERROR".equals(status(events, missing)));
        assertEquals("ERROR", status(events, page));

        assertTrue(service.isItemCached(first) && service.isItemCached(second));
        // Both URLs end in track.mp3, so distinct paths show that the last URL segment alone does
        // not name the file.
        assertFalse(service.getItemPath(first).equals(service.getItemPath(second)));
        assertEquals(20000, new File(service.getItemPath(second)).length());
        assertFalse(service.isItemCached(page));
        // getItemPath still yields a path for the rejected page, but no file is left there.
        assertFalse(new File(service.getItemPath(page)).exists());
        assertTrue(events.stream().anyMatch(event -> event.getAction().equals(P + "AudioCache.broadcast.ERROR")
                && page.equals(event.getStringExtra(P + "extra.FILE"))
                && event.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html")));
        assertTrue(events.stream().anyMatch(event -> event.getAction().equals(P + "AudioCache.broadcast.ERROR")
                && missing.equals(event.getStringExtra(P + "extra.FILE"))
                && event.getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("HTTP 404")));
    }

    @Test
    public void cancelsARunningDownload() {
        List<Intent> events = system.listen(P + "AudioCache.broadcast.STATUS_CHANGE");
        String url = baseUrl + "/slow.mp3";
        assertTrue(service.downloadItem(url));
        // Waiting for DOWNLOADING makes the cancel hit a transfer in progress while the handler is
        // blocked on release.
        system.runUntil(() -> "DOWNLOADING".equals(status(events, url)));

        service.cancelDownload(url);
        // Robolectric only records services the app starts; this hands the intent recorded from
        // cancelDownload to the service.
        system.start(shadowOf(system.app).getNextStartedService());
        // Unblocks the server handler so the transfer can end.
        release.countDown();
        system.runUntil(() -> "CANCELLED".equals(status(events, url)));
        // The partial file is removed along with the cached flag.
        assertFalse(new File(service.getItemPath(url)).exists());
        assertFalse(service.isItemCached(url));
    }

    @Test
    public void deletesACachedItem() throws Exception {
        List<Intent> events = system.listen(P + "AudioCache.broadcast.DELETED");
        String url = baseUrl + "/audio/gone.mp3";
        String path = cachedFile(url, "gone.mp3");

        assertTrue(service.deleteItem(url));
        system.runUntil(() -> events.size() == 1);
        assertEquals(url, events.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, events.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(url));
        // Deletion removes the file and the cached flag but keeps the entry, so a second delete
        // has nothing to do and returns false.
        assertTrue(service.hasItem(url));
        assertFalse(service.deleteItem(url));
    }

    @Test
    public void savesOnlyWhenChangedIfAsked() throws Exception {
        List<Intent> events = system.listen(P + "AudioCache.broadcast.SAVED");
        // Lets pending work from setUp run before the first save request.
        system.runUntil(() -> true);
        system.start(cacheIntent("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        system.runUntil(() -> true);
        // Nothing changed since loading, so ONLY_IF_CHANGED skips the save and no SAVED is sent.
        assertTrue(events.isEmpty());

        // Adding an entry counts as a change, so the next request with the same flag writes
        // cache.dat.
        service.setItemState("http://x/a.mp3", CacheItemState.READY);
        system.start(cacheIntent("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        system.runUntil(() -> events.size() == 1);
        assertEquals(CACHE, events.get(0).getStringExtra(P + "extra.FILENAME"));
        assertTrue(AudioCacheMap.load(system.app, CACHE).hasItem("http://x/a.mp3"));
    }

    @Test
    public void selectingACacheLoadsItsFileAndMergesWhatWasCurrent() throws Exception {
        List<Intent> events = system.listen(P + "AudioCache.broadcast.LOADED");
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setItemPath("http://x/stored.mp3", "/music/stored.mp3");
        stored.setItemAvailable("http://x/stored.mp3", true);
        // A separate map saved as other.dat gives the selection something to load.
        stored.save(system.app, "other.dat");

        service.selectCache("other.dat");
        service.setItemState("http://x/new.mp3", CacheItemState.QUEUED);
        // Waits for LOADED and for cache.dat to be on disk.
        system.runUntil(() -> events.size() == 1 && system.app.getFileStreamPath(CACHE).exists());

        assertEquals("other.dat", events.get(0).getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isItemCached("http://x/stored.mp3"));
        // Example: the stored path /music/stored.mp3 gives the file name stored.mp3.
        assertEquals("stored.mp3", service.getItemFileName("http://x/stored.mp3"));
        // An entry added after selectCache is still there after the load, so loaded and current
        // entries are combined.
        assertEquals(CacheItemState.QUEUED, service.getItem("http://x/new.mp3").state);
        assertTrue(system.app.getFileStreamPath(CACHE).exists());
    }

    @Test
    public void aCacheFileThatCannotBeReadIsAnErrorAndLeavesAnEmptyCache() throws Exception {
        List<Intent> events = system.listen(P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.ERROR");
        // Takes up the event from setUp's selection first, so the bad file's event is the second.
        system.runUntil(() -> events.size() == 1);
        // Bytes that AudioCacheMap cannot read as a cache.
        system.app.openFileOutput("bad.dat", 0).write(new byte[] { 0, 0, 0, 1, 0 });
        service.selectCache("bad.dat");
        system.runUntil(() -> events.size() == 2);
        assertEquals(P + "AudioCache.broadcast.ERROR", events.get(1).getAction());
        // After the failure the name maps to an empty cache and not to none.
        assertTrue(AudioCacheService.getCache("bad.dat").isEmpty());
    }

    @Test
    public void loadAndMergeTakesInAnotherCacheFileAndDeletesIt() throws Exception {
        List<Intent> events = system.listen(P + "AudioCache.broadcast.LOADED");
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setItemState("http://x/old.mp3", CacheItemState.DOWNLOADED);
        old.save(system.app, "old.dat");
        service.setItemState("http://x/current.mp3", CacheItemState.READY);

        service.loadAndMergeCache("old.dat");
        // The merged file is deleted once it has been read, so the wait covers both the LOADED
        // event and the deletion.
        system.runUntil(() -> events.size() == 1 && !system.app.getFileStreamPath("old.dat").exists());
        assertTrue(service.hasItem("http://x/old.mp3") && service.hasItem("http://x/current.mp3"));
        // The merged entry also shows in the static cache named CACHE, the one the service has
        // selected.
        assertTrue(AudioCacheService.getCache(CACHE).hasItem("http://x/old.mp3"));

        // old.dat is gone now, so a second merge queues no service start.
        service.loadAndMergeCache("old.dat");
        system.runUntil(() -> true);
        assertNull(shadowOf(system.app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheUpdatesThatCachesFile() throws Exception {
        List<Intent> events = system.listen(P + "AudioCache.broadcast.DOWNLOADED");
        // An empty map saved as old.dat, for the broadcast below to update.
        new AudioCacheMap(10, null).save(system.app, "old.dat");
        // Mimics the downloader's completion broadcast, but naming old.dat and not the current
        // cache.
        Intent downloaded = new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FROM_URI", "http://x/late.mp3")
                .putExtra(P + "extra.TO_PATH", "/music/late.mp3")
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "old.dat");
        LocalBroadcastManager.getInstance(system.app).sendBroadcast(downloaded);
        system.runUntil(() -> events.size() == 1);

        assertEquals("/music/late.mp3", events.get(0).getStringExtra(P + "extra.TO_PATH"));
        AudioCacheMap old = AudioCacheMap.load(system.app, "old.dat");
        assertTrue(old.isItemCached("http://x/late.mp3"));
        assertEquals(CacheItemState.DOWNLOADED, old.getItemState("http://x/late.mp3"));
        assertEquals("/music/late.mp3", old.getItemPath("http://x/late.mp3"));
        // The entry goes only into old.dat, never into the current cache.
        assertFalse(service.hasItem("http://x/late.mp3"));
    }

    @Test
    public void itemUpdatesAreBroadcastAsStatusChanges() {
        List<Intent> events = system.listen(P + "AudioCache.broadcast.STATUS_CHANGE");
        String url = "http://x/song.mp3";
        assertFalse(service.hasItem(url));
        // updateItem sets size and state; only state changes are broadcast, so setItemSize adds no
        // event and the second event is ERROR.
        service.updateItem(url, 1234, CacheItemState.QUEUED);
        service.setItemSize(url, 2048);
        service.setItemState(url, CacheItemState.ERROR);
        system.runUntil(() -> events.size() == 2);

        assertEquals("QUEUED", events.get(0).getStringExtra(P + "extra.STATUS"));
        assertEquals(url, events.get(0).getStringExtra(P + "extra.FILE"));
        assertEquals("ERROR", events.get(1).getStringExtra(P + "extra.STATUS"));
        CacheItem item = service.getItem(url);
        // The later setItemSize overwrote the 1234 from updateItem.
        assertEquals(2048, item.size);
        assertFalse(service.isItemCached(url));
        // An unknown URL yields an item in READY state, not null.
        assertEquals(CacheItemState.READY, service.getItem("http://x/none.mp3").state);
    }

    @Test
    public void anEntryPushedOutPastCapacityHasItsFileDeleted() throws Exception {
        List<Intent> events = system.listen(P + "AudioCache.broadcast.DELETED");
        String path = cachedFile("http://x/0.mp3", "0.mp3");
        // Adding getDefaultCacheSize more available entries puts the map one over capacity, so the
        // first entry, 0.mp3, is evicted and its file deleted.
        for (int i = 1; i <= AudioCacheService.getDefaultCacheSize(); ++i) {
            service.setItemAvailable("http://x/" + i + ".mp3", true);
        }
        system.runUntil(() -> events.size() == 1);
        assertEquals("http://x/0.mp3", events.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem("http://x/0.mp3"));
    }
}
