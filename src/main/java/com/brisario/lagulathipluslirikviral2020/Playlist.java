/*
 * Holds a playlist's header strings and tracks, and fills one in two ways: PlaylistStore reads or
 * writes it as a binary file in app-private storage, and PlaylistExpander builds it from parallel
 * string arrays. Both jobs extend Work. Each sets started and running on entry and clears running
 * in a finally block, so running drops even when the job throws, and another thread can poll the
 * volatile flags. The result is read afterwards through toPlaylist or getPlaylist, which return
 * null once the job was cancelled.
 */
package com.brisario.lagulathipluslirikviral2020;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header fields and its tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String author;
    public String description;
    public String info;
    public String image;
    public String version;
    public String date;
    public final List<AudioItem> items = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Whether a store's or an expander's work has begun, and whether it is running now.
     */
    static class Work {
        /**
         * started is never cleared, so a finished job reads as started but not running.
         */
        volatile boolean started, running;

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isStarted() {
            return started;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's files directory. Setting
     * cancelReason stops a load in progress.
     */
    public static class PlaylistStore extends Work {
        public enum CancelReason { CANCELLED }

        /**
         * Any non-null value cancels; load checks it only before each track, so the header is
         * always read in full.
         */
        public volatile CancelReason cancelReason;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;
        /**
         * Never reset, so once it is set toPlaylist keeps returning null.
         */
        private volatile boolean failed;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist throws
         * IOException and the store has failed.
         */
        public void load(Context context, String name) throws IOException {
            started = running = true;
            // Layout, matching save: an 8-byte timestamp, eight header strings from id to date, a
            // 4-byte track count, then url, title, description and type for each track. Java
            // evaluates arguments left to right, so the order of the calls below is the order of
            // the bytes.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
                timestamp = in.readLong();
                Playlist loaded = new Playlist(readString(in), readString(in));
                loaded.author = readString(in);
                loaded.description = readString(in);
                loaded.info = readString(in);
                loaded.image = readString(in);
                loaded.version = readString(in);
                loaded.date = readString(in);
                for (int count = in.readInt(); count > 0; --count) {
                    // Leaves playlist unassigned; toPlaylist returns null since cancelReason is
                    // set.
                    if (isCancelled()) return;
                    loaded.items.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                // Assigned only after every track is read, so a truncated file, which throws
                // EOFException, never exposes a partial playlist.
                playlist = loaded;
            } catch (FileNotFoundException x) {
                throw x;
            } catch (IOException x) {
                failed = true;
                throw x;
            } finally {
                running = false;
            }
        }

        /**
         * The loaded playlist, or null when the load was cancelled or failed.
         */
        public Playlist toPlaylist(Context context) {
            return isCancelled() || failed ? null : playlist;
        }

        /**
         * Needs the store built with a playlist; with the no-argument constructor, playlist stays
         * null until a load succeeds.
         */
        public void save(Context context, String name) throws IOException {
            started = running = true;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(name, Context.MODE_PRIVATE)))) {
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                for (String field : new String[] { playlist.id, playlist.title, playlist.author,
                        playlist.description, playlist.info, playlist.image, playlist.version, playlist.date }) {
                    writeString(out, field);
                }
                out.writeInt(playlist.items.size());
                for (AudioItem item : playlist.items) {
                    writeString(out, item.url);
                    writeString(out, item.title);
                    writeString(out, item.description);
                    writeString(out, item.type);
                }
            } catch (IOException x) {
                // writeUTF throws UTFDataFormatException, an IOException, when a string encodes to
                // over 65535 bytes, so that also marks the store failed.
                failed = true;
                throw x;
            } finally {
                running = false;
            }
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        public boolean hasFailed() {
            return failed;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // A presence flag precedes each string so that null round-trips as null; writeUTF
            // alone cannot write null.
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a playlist with the header fields set on it and one track for each entry of the
     * string arrays it is given.
     */
    public static class PlaylistExpander extends Work {
        public String id;
        public String title;
        public String author;
        public String description;
        public String info;
        public String image;
        public String version;
        public String date;

        private Playlist playlist;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The arrays run in parallel; one shorter than urls leaves no playlist.
         */
        public PlaylistExpander expand(String[] urls, String[] titles, String[] descriptions, String[] trackTypes) {
            started = running = true;
            try {
                Playlist expanded = new Playlist(id, title);
                expanded.author = author;
                expanded.description = description;
                expanded.info = info;
                expanded.image = image;
                expanded.version = version;
                expanded.date = date;
                // urls sets the track count. Example: three urls and two titles add two tracks,
                // then titles[2] throws, which is caught below and leaves playlist unchanged.
                for (int i = 0; i < urls.length; ++i) {
                    if (cancelled) return this;
                    expanded.items.add(new AudioItem(urls[i], titles[i], descriptions[i], trackTypes[i]));
                }
                playlist = expanded;
            } catch (ArrayIndexOutOfBoundsException x) {
                x.printStackTrace();
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Null when the expansion was cancelled or failed.
         */
        public Playlist getPlaylist() {
            return cancelled ? null : playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
