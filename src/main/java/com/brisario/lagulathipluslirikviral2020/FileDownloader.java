/*
 * Each start request runs on IntentService's single worker thread: it reports CANCELLED, skips an
 * existing file with DOWNLOADED, or streams the URL over HTTP into the target while sending
 * DOWNLOADING, throttled PROGRESS and a final DOWNLOADED, CANCELLED or ERROR. Cancellation goes
 * through the shared cancelledUris set: onStartCommand adds a URL on the main thread as soon as a
 * CANCEL arrives, and the worker removes it when it checks, so each mark cancels at most one
 * download. A failed or cancelled attempt leaves no file at the target path.
 */
package com.brisario.lagulathipluslirikviral2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL to one path per request, in the order the requests came, and reports each
 * step as a local broadcast that names the request's audio cache. A CANCEL request reaches the
 * queued or running download of its URL from onStartCommand.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.example.lagulathipluslirikviral2020.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.lagulathipluslirikviral2020.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = "com.example.lagulathipluslirikviral2020.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.lagulathipluslirikviral2020.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.example.lagulathipluslirikviral2020.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.lagulathipluslirikviral2020.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_OVERWRITE = "com.example.lagulathipluslirikviral2020.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.lagulathipluslirikviral2020.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.example.lagulathipluslirikviral2020.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.example.lagulathipluslirikviral2020.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.lagulathipluslirikviral2020.extra.ERROR_MESSAGE";

    /**
     * PROGRESS goes out at most this often for one download.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    /**
     * URLs whose cancel request has not yet been handled by the worker thread. The CANCEL intent
     * itself is queued behind the downloads it cancels and clears its URL when its turn comes, so
     * a later request for the same URL runs.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued, so
        // the mark is set even while the worker is busy with the download it targets.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelledUris.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (fromUri != null) {
                cancelledUris.remove(fromUri);
            }
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (fromUri == null || toPath == null) return;
        // A mark set before this request started cancels it without any network access; remove
        // also clears the mark, so it applies only once.
        if (cancelledUris.remove(fromUri)) {
            broadcastManager.sendBroadcast(newBroadcast("CANCELLED", intent));
            return;
        }
        File target = new File(toPath);
        // An existing target without OVERWRITE counts as done: DOWNLOADED goes out with all of the
        // request's extras and no connection is made.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcastManager.sendBroadcast(newBroadcast("DOWNLOADED", intent).putExtras(intent));
            return;
        }
        broadcastManager.sendBroadcast(newBroadcast("DOWNLOADING", intent));
        // done turns true only after a complete download, so the finally block deletes whatever is
        // at the target after a cancel, an IOException or any other exception.
        boolean done = false;
        try {
            if (download(intent, fromUri, target)) {
                done = true;
                // DOWNLOADED also carries every extra of the request, such as OVERWRITE and
                // ACCEPT_HEADER, on top of the three that newBroadcast copies.
                broadcastManager.sendBroadcast(newBroadcast("DOWNLOADED", intent).putExtras(intent));
            } else {
                broadcastManager.sendBroadcast(newBroadcast("CANCELLED", intent));
            }
        } catch (IOException x) {
            // Falls back to toString when the exception has no message, so ERROR always carries
            // some text.
            String message = x.getMessage() != null ? x.getMessage() : x.toString();
            broadcastManager.sendBroadcast(newBroadcast("ERROR", intent).putExtra(EXTRA_ERROR_MESSAGE, message));
        } finally {
            if (!done) {
                target.delete();
            }
        }
    }

    /**
     * Returns false when the download was cancelled before it ended.
     */
    private boolean download(Intent intent, String fromUri, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any code but 200, other 2xx codes such as 206
            // included, becomes an IOException naming the code and URL.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // Parameters after the first semicolon are dropped, so "audio/mpeg; charset=x" is
                // compared as audio/mpeg; the comparison is exact and case-sensitive.
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength returns -1 when the length is unknown; then loaded never equals
            // total and PROGRESS is sent by time alone.
            long total = connection.getContentLength();
            // lastProgress starts at 0, so the first chunk always sends PROGRESS.
            long loaded = 0, lastProgress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    // Checked once per read, before writing, so a cancel stops the loop at the
                    // next chunk; removing the URL uses up the mark.
                    if (cancelledUris.remove(fromUri)) return false;
                    out.write(buffer, 0, count);
                    loaded += count;
                    long now = System.currentTimeMillis();
                    // With the 250 ms interval, chunks arriving every 10 ms give a PROGRESS about
                    // every 25 chunks, plus one when loaded reaches the announced length.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLISECS || loaded == total) {
                        lastProgress = now;
                        broadcastManager.sendBroadcast(newBroadcast("PROGRESS", intent)
                                .putExtra(EXTRA_PROGRESS_BYTES, loaded)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            return true;
        } finally {
            // Runs after try-with-resources has closed the streams, and also when an exception is
            // thrown.
            connection.disconnect();
        }
    }

    /**
     * Every event carries its request's source URL, target path and cache file name so receivers
     * can match it to their cache and item; extras absent from the request stay null.
     */
    private static Intent newBroadcast(String event, Intent request) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return broadcast;
    }
}
