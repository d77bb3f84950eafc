/*
 * Shows the playlist's titles in a grid and, for a tapped title, a dialog of track details. At
 * creation it registers for playlist broadcasts, asks the playlist manager to load PLAYLIST_FILE,
 * and starts and binds AudioCacheService, selecting CACHE_FILE once connected. A tap runs a
 * TrackLookup against the cache under a progress dialog; a result with a file path has its tags
 * read on a background thread, and InfoListener, InfoFallback or InfoFailure then fill the info
 * fields and show the dialog or a toast. trackLookup and tagReader hold the one lookup and reader
 * in flight, and cancelTrackLookup and releaseTagReader end them.
 */
package com.brisario.lagulathipluslirikviral2020;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist in a grid, and a track's info when one is tapped.
 */
public class Audioplayer_1592888264_4683e2af30 extends Activity {
    static final String PLAYLIST_FILE = "playlist.dat";
    static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Ids of the managed dialogs that onCreateDialog builds.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Filled by LookupListener during a lookup and shown as a toast when the result has no path;
     * cleared before each lookup so a message from an earlier track is not shown.
     */
    String lookupMessage;
    /**
     * Read by getTrackInfoText each time the info dialog is built or prepared; both paths that
     * show the dialog set all six first.
     */
    String infoUrl, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment;
    boolean infoReady;

    private final PlaylistAdapter adapter = new PlaylistAdapter();
    private LocalBroadcastManager broadcastManager;
    private AudioCacheController audioCache;
    private TrackLookup trackLookup;
    private MediaMetadataRetriever tagReader;
    /**
     * The dialog last built for DIALOG_TRACK_INFO, kept so refreshInfoDialog can update it while
     * it is showing.
     */
    private AlertDialog infoDialog;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audioplayer_1592888264_4683e2af30_PlaylistManager.getPrefix();
            // The filter admits three actions; only NOT_LOADED is handled specially, while LOADED
            // and EXPANDED both copy the manager's current playlist into the grid.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                adapter.setPlaylist(Audioplayer_1592888264_4683e2af30_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast is unchecked because the binder's type parameter is not known at runtime;
            // the service is kept only as the controller interface.
            audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Selected on every connection, including a reconnect after the service process has
            // restarted.
            audioCache.selectCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service's process is lost, not on unbindService.
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        String prefix = Audioplayer_1592888264_4683e2af30_PlaylistManager.getPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is requested, since LocalBroadcastManager
        // delivers only to receivers registered when a broadcast is sent.
        broadcastManager.registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1592888264_4683e2af30_PlaylistManager.loadIntent(this, PLAYLIST_FILE));

        // Starting the service as well as binding keeps it running after this activity unbinds;
        // binding alone would tie its life to the connection.
        startService(new Intent("com.example.lagulathipluslirikviral2020.AudioCache.action.START", null,
                this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The lookup is stopped and the tag reader released before unbinding from the cache
        // service.
        broadcastManager.unregisterReceiver(playlistReceiver);
        cancelTrackLookup(this);
        releaseTagReader(this);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * With no playlist file, the playlist is made from the app's arrays and saved to that file.
     */
    private void expandPlaylist() {
        // The new, empty playlist is made current first; the request then passes the four resource
        // arrays by id and asks for the result to be saved under PLAYLIST_FILE.
        Audioplayer_1592888264_4683e2af30_PlaylistManager.setCurrentPlaylist(
                new Playlist(PLAYLIST_FILE, getString(R.string.playlist_title)));
        Intent expand = new Intent(Audioplayer_1592888264_4683e2af30_PlaylistManager.ACTION_EXPAND, null,
                this, Audioplayer_1592888264_4683e2af30_PlaylistManager.class);
        expand.putExtra(Audioplayer_1592888264_4683e2af30_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        expand.putExtra(Audioplayer_1592888264_4683e2af30_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        expand.putExtra(Audioplayer_1592888264_4683e2af30_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        expand.putExtra(Audioplayer_1592888264_4683e2af30_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        expand.putExtra(Audioplayer_1592888264_4683e2af30_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        expand.putExtra(Audioplayer_1592888264_4683e2af30_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    /**
     * Looks the tapped track up in the audio cache, then shows its info.
     */
    private void onItemClick(AudioItem item) {
        // Taps made before the cache service is bound do nothing.
        if (audioCache == null) return;
        // Only one lookup runs at a time: a new tap cancels the previous one before starting its
        // own.
        cancelTrackLookup(this);
        lookupMessage = null;
        // The progress dialog stays up until InfoListener, InfoFallback or InfoFailure removes it.
        showDialog(DIALOG_PROGRESS);
        trackLookup = new TrackLookup(this, audioCache);
        trackLookup.lookup(item.url, new LookupListener(this, item));
    }

    /**
     * A result with a path has the file's tags read off the main thread; one without shows what
     * the playlist knows.
     */
    static void showLookupResult(final Audioplayer_1592888264_4683e2af30 outer, final AudioItem item, final TrackLookupResult result) {
        // With no path, the last stored lookup message, if any, is toasted before the fallback
        // dialog appears.
        if (result.path == null) {
            if (outer.lookupMessage != null) {
                Toast.makeText(outer, outer.lookupMessage, Toast.LENGTH_LONG).show();
            }
            new InfoFallback(outer, item).run();
            return;
        }
        // Any reader left from an earlier tap is released before the new one takes its place in
        // tagReader.
        releaseTagReader(outer);
        final MediaMetadataRetriever reader = new MediaMetadataRetriever();
        outer.tagReader = reader;
        // setDataSource and tag extraction can block, so they run on a new thread; every result
        // goes back through runOnUiThread, since dialogs and toasts must be touched on the main
        // thread.
        new Thread(() -> {
            try {
                reader.setDataSource(result.path);
                String artist = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // When none of the three tags is present, info is null and InfoListener shows
                // empty fields instead.
                final TrackInfo info = (artist == null && album == null && genre == null)
                        ? null : new TrackInfo(artist, album, genre);
                outer.runOnUiThread(() -> new InfoListener(outer, item).onTrackInfo(info));
            } catch (RuntimeException x) {
                outer.runOnUiThread(() -> {
                    releaseTagReader(outer);
                    new InfoFailure(outer).run();
                });
            }
        }).start();
    }

    /**
     * Refreshes the track info dialog when it is showing.
     */
    static void refreshInfoDialog(Audioplayer_1592888264_4683e2af30 outer) {
        // Only a dialog already on screen is updated; otherwise onPrepareDialog sets the text when
        // it is next shown.
        if (outer.infoDialog != null && outer.infoDialog.isShowing()) {
            outer.infoDialog.setMessage(outer.getTrackInfoText());
        }
    }

    /**
     * Ends the track lookup in progress.
     */
    static void cancelTrackLookup(Audioplayer_1592888264_4683e2af30 outer) {
        if (outer.trackLookup != null) {
            // Nulling the field makes a second call a no-op, so several callers may each call it.
            outer.trackLookup.cancel();
            outer.trackLookup = null;
        }
    }

    /**
     * Releases the tag reader.
     */
    static void releaseTagReader(Audioplayer_1592888264_4683e2af30 outer) {
        if (outer.tagReader != null) {
            try {
                // release can throw IOException; it is logged and the field is still cleared.
                outer.tagReader.release();
            } catch (IOException x) {
                x.printStackTrace();
            }
            outer.tagReader = null;
        }
    }

    private String getTrackInfoText() {
        // The six values fill the string resource's format arguments in this order: title, URL,
        // artist, album, genre, comment.
        return getString(R.string.track_info, infoTitle, infoUrl, infoArtist, infoAlbum, infoGenre, infoComment);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused until removeDialog; the info dialog is
        // never removed, so this branch runs only for its first showing.
        if (id == DIALOG_TRACK_INFO) {
            infoDialog = new AlertDialog.Builder(this)
                    .setMessage(getTrackInfoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return infoDialog;
        }
        if (id == DIALOG_PROGRESS) {
            // The progress dialog is removed after each lookup, so a fresh one is built for every
            // tap.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.looking_up_track));
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before every showing of a managed dialog, so the reused info dialog always shows
        // the current fields.
        if (id == DIALOG_TRACK_INFO) {
            ((AlertDialog) dialog).setMessage(getTrackInfoText());
        }
    }

    private final class PlaylistAdapter extends RecyclerView.Adapter<ItemHolder> {
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The adapter keeps its own copy of the items; a null playlist empties the grid.
         */
        void setPlaylist(Playlist playlist) {
            items.clear();
            if (playlist != null) {
                items.addAll(playlist.items);
            }
            notifyDataSetChanged();
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Each row is a bare TextView padded on all sides by item_padding.
            int padding = parent.getResources().getDimensionPixelSize(R.dimen.item_padding);
            view.setPadding(padding, padding, padding, padding);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            final AudioItem item = items.get(position);
            holder.title.setText(item.title);
            // Set on every bind because holders are reused for other positions; the lambda
            // captures the item of this position.
            holder.title.setOnClickListener(view -> onItemClick(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static final class ItemHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ItemHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }

    /**
     * Lookup listener bound to one item; it passes results back to the outer instance.
     */
    private static final class LookupListener implements TrackLookup.Listener {
        final Audioplayer_1592888264_4683e2af30 outer;
        final AudioItem item;

        LookupListener(Audioplayer_1592888264_4683e2af30 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(TrackLookupResult result) {
            showLookupResult(outer, item, result);
        }

        @Override
        public final void onMessage(String msg, int code) {
            // Only codes -3 and -1 store the message; all other codes are ignored.
            if ((-3 == code) || (-1 == code)) {
                outer.lookupMessage = msg;
            }
        }
    }

    /**
     * Fills the outer info fields for one item and then shows the track info dialog.
     */
    private static final class InfoListener implements TrackInfoListener {
        final Audioplayer_1592888264_4683e2af30 outer;
        final AudioItem item;

        InfoListener(Audioplayer_1592888264_4683e2af30 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog is removed whether or not info arrived.
            outer.removeDialog(DIALOG_PROGRESS);
            // Clears trackLookup, so the next tap does not cancel a lookup that has already
            // reported.
            cancelTrackLookup(outer);
            outer.infoUrl = item.url;
            if (null != info) {
                outer.infoArtist = info.artist;
                outer.infoAlbum = info.album;
                outer.infoGenre = info.genre;
            } else {
                // Without tags the three fields become empty strings, so values from an earlier
                // track do not remain.
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            outer.infoComment = "";
            outer.infoTitle = item.title;
            // Updates a dialog still open from an earlier track; showDialog then prepares it again
            // through onPrepareDialog.
            refreshInfoDialog(outer);
            // Set before showDialog so the dialog finds the fields already filled.
            outer.infoReady = true;
            // The tags have been read, so the reader created in showLookupResult is released here.
            releaseTagReader(outer);
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Fallback that shows the track info dialog with only the item's URL and title, leaving all
     * other fields blank.
     */
    private static final class InfoFallback implements Runnable {
        final Audioplayer_1592888264_4683e2af30 outer;
        final AudioItem item;

        InfoFallback(Audioplayer_1592888264_4683e2af30 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Reaches the same end state as InfoListener without tags, for a lookup result that
            // has no path.
            outer.removeDialog(DIALOG_PROGRESS);
            cancelTrackLookup(outer);
            releaseTagReader(outer);
            outer.infoUrl = item.url;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoTitle = item.title;
            refreshInfoDialog(outer);
            // Set before showDialog so the dialog finds the fields already filled.
            outer.infoReady = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the progress dialog and tells the user the track info could not be obtained.
     */
    private static final class InfoFailure implements Runnable {
        final Audioplayer_1592888264_4683e2af30 outer;

        InfoFailure(Audioplayer_1592888264_4683e2af30 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(DIALOG_PROGRESS);
            // The info fields and the info dialog are left as they were.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
