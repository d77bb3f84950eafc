/*
 * Keeps the cache index as a LinkedHashMap in access order, so each get or put moves its key to
 * the end and the first entry is the least recently used. Setters go through obtainItem, and an
 * insertion that takes the size past capacity makes removeEldestEntry delete the eldest item's
 * file and tell onRemovalListener. save and load share one binary layout written in iteration
 * order, which carries the recency order across restarts. Methods lock on the map itself, but the
 * status listener runs outside that lock.
 */
package com.brisario.lagulathipluslirikviral2020;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.brisario.lagulathipluslirikviral2020.CacheItem.CacheItemState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items keyed by source URL, in access order. Past its capacity the eldest entry
 * is dropped and its file deleted. Setters create a missing entry.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
    /**
     * Told the key and file path of an evicted entry, and whether its file is now gone, which is
     * also true when it never existed.
     */
    public interface EntryRemovalListener {
        void onEntryRemoved(String key, String filePath, boolean deleteSuccess);
    }

    /**
     * Stands for "no map"; AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Where downloaded files go: a folder of its own in the public Music directory.
     */
    private static final String DIRECTORY_NAME = "lagulathipluslirikviral2020";

    /**
     * Only setItemState calls it, so changes to size, path or availability are not reported.
     */
    public AudioCacheController.StatusListener onStatusListener;
    public EntryRemovalListener onRemovalListener;

    private final int capacity;

    public AudioCacheMap(int capacity, EntryRemovalListener removalListener) {
        super(16, 0.75f, true);
        this.capacity = capacity;
        this.onRemovalListener = removalListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // LinkedHashMap calls this after each insertion of a new key: with capacity 2, a third key
        // makes the size 3, so the eldest entry is removed.
        if (size() <= capacity) return false;
        String path = eldest.getValue().path;
        File file = new File(path);
        // A file that is already missing counts as deleted, so deleteSuccess is false only when
        // delete() fails.
        boolean deleted = !file.exists() || file.delete();
        if (onRemovalListener != null) {
            onRemovalListener.onEntryRemoved(eldest.getKey(), path, deleted);
        }
        return true;
    }

    /**
     * Takes in every entry of other; where both hold a key, other's entry wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Holds both monitors so neither map changes mid-copy; each new key can trigger
        // removeEldestEntry and delete the file of an entry pushed out past capacity.
        synchronized (other) {
            putAll(other);
        }
    }

    /**
     * Callers hold the map's lock; a fresh item is put and so becomes the most recent entry.
     */
    private CacheItem obtainItem(String key) {
        CacheItem item = get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    public void setItemState(String key, CacheItemState state) {
        synchronized (this) {
            obtainItem(key).state = state;
        }
        // Runs after the lock is released, so listener code never executes while holding this
        // map's monitor.
        if (onStatusListener != null) {
            onStatusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setItemSize(String key, int size) {
        obtainItem(key).size = size;
    }

    public void updateItem(String key, int size, CacheItemState state) {
        // Size is stored before the state, so a status listener that reads the item already sees
        // the new size.
        setItemSize(key, size);
        setItemState(key, state);
    }

    public synchronized void setItemAvailable(String key, boolean available) {
        obtainItem(key).available = available;
    }

    public synchronized void setItemPath(String key, String path) {
        obtainItem(key).path = path;
    }

    /**
     * A path in getDirectory() named after the URL's last segment; when a file or another entry
     * already has that path, a number goes before the extension: song.mp3, song-1.mp3 ...
     */
    public String createItemPath(String url) {
        // For a URL ending in /music/song.mp3 the name is song.mp3, split below into base song and
        // extension .mp3.
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File directory = new File(getDirectory());
        File file = new File(directory, name);
        // Each round checks both the disk and the entries' paths, and the loop ends at the first
        // candidate that is free in both.
        for (int i = 1; file.exists() || hasPath(file.getAbsolutePath()); ++i) {
            file = new File(directory, base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    private synchronized boolean hasPath(String path) {
        for (CacheItem item : values()) {
            if (path.equals(item.path)) return true;
        }
        return false;
    }

    /**
     * The entry for key, or a new empty item that is not added when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        // get counts as an access, so even a lookup moves the entry to the end and changes which
        // item is evicted next.
        CacheItem item = get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItemState getItemState(String key) {
        return getItem(key).state;
    }

    public String getItemPath(String key) {
        return getItem(key).path;
    }

    public String getItemFileName(String key) {
        return new File(getItemPath(key)).getName();
    }

    /**
     * containsKey does not count as an access, so unlike getItem this leaves the order unchanged.
     */
    public synchronized boolean hasItem(String key) {
        return containsKey(key);
    }

    public synchronized boolean isItemCached(String key) {
        CacheItem item = get(key);
        return item != null && item.available;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                DIRECTORY_NAME).getAbsolutePath();
    }

    /**
     * Writes every entry, eldest first, to fileName in the app's files directory.
     */
    public synchronized void save(Context context, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            // Layout: an int count, then per entry the key, path, size, state name and
            // availability flag; load reads the same fields in the same order.
            out.writeInt(size());
            for (Map.Entry<String, CacheItem> entry : entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeInt(item.size);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.available);
            }
        }
    }

    /**
     * Reads a map that save() wrote. A missing file throws FileNotFoundException; a file that is
     * not such a map throws IOException or IllegalArgumentException.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(fileName)))) {
            // The capacity comes from AudioCacheService, not from the file; when the file holds
            // more entries, the eldest are dropped as they are read and their files deleted, with
            // no removal listener to tell.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            // A count of zero or below gives an empty map; a file shorter than its count ends in
            // EOFException, and an unknown state name makes valueOf throw
            // IllegalArgumentException.
            for (int count = in.readInt(); count > 0; --count) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.size = in.readInt();
                item.state = CacheItemState.valueOf(in.readUTF());
                item.available = in.readBoolean();
                map.put(key, item);
            }
            return map;
        }
    }
}
