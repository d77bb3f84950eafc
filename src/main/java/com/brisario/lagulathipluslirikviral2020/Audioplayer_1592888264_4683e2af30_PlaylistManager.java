/*
 * Loads, expands and saves a single shared playlist on the IntentService worker thread, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the action. Load
 * reads a file through a PlaylistStore and checks its age; expand rebuilds the current playlist
 * from four string-array resources through a PlaylistExpander and may then save it; save writes
 * the current playlist through a new store. The static currentPlaylist passes the playlist between
 * these steps: a successful load or expand replaces it, and expand and save read it. Every status
 * change goes through setStatus, which mirrors it into shared preferences so static helpers such
 * as isLoading can query it. A cancel intent is intercepted in onStartCommand and flags whatever
 * store or expander is in flight.
 */
package com.brisario.lagulathipluslirikviral2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// =================
// PlaylistManager
// =================
//
// This IntentService:
//
// - Loads and saves playlists.
// - Expands item attributes of loaded playlists from resources.

/**
 * An {@link IntentService} subclass for loading and storing playlists and filling in the loaded playlists' attributes from resources.
 */
public class Audioplayer_1592888264_4683e2af30_PlaylistManager extends IntentService {
    // Package prefix
    private static final String PACKAGE_PREFIX = "com.example.lagulathipluslirikviral2020.Audioplayer_1592888264_4683e2af30.PlaylistManager";

    // Prefix of the extra parameters
    private static final String EXTRA_PREFIX = "com.example.lagulathipluslirikviral2020.PlaylistManager";

    // Actions for receiving and producing intents
    private static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
    /*package*/ static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";
    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";

    // Parameters for the actual work
    /*package*/ static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    /**
     * Set only on outgoing broadcasts, carrying the id of the playlist the result is about.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    /*package*/ static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    /*package*/ static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    /*package*/ static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    /*package*/ static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    /*package*/ static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * When this extra is absent, onHandleIntent falls back to DEFAULT_MAX_AGE_MILLISECS, but
     * loadIntent always sets it to 0, which accepts a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * Carries the PlaylistStatus name in error and not-loaded broadcasts so receivers can tell the
     * failure cases apart.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    // Playlist status prefs
    private static final String PREFERENCES_NAME = PACKAGE_PREFIX;
    /**
     * A single key that every setStatus overwrites, so the preferences hold only the latest
     * status.
     */
    private static final String PREFERENCE_KEY_STATUS = "STATUS";

    // Default Content Item Updater max age
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

    // The playlist managed by this IntentService
    private static Playlist currentPlaylist;

    // The status of the currently managed playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Cancellation flag
    private volatile boolean cancelled;

    // The PlaylistStore
    private volatile Playlist.PlaylistStore store;

    // The PlaylistExpander
    private volatile Playlist.PlaylistExpander expander;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * The system creates the service through this no-argument constructor; the string passed up
     * names the worker thread.
     */
    public Audioplayer_1592888264_4683e2af30_PlaylistManager() {
        super("Audioplayer_1592888264_4683e2af30_PlaylistManager");
    }

    /**
     * Create the intent for loading a playlist file.
     *
     * @param context a Context to create the intent
     * @param filename the filename of the playlist that will be loaded
     */
    /*package*/ static Intent loadIntent(final Context context, final String filename) {
        final Intent    intent  = new Intent(ACTION_LOAD, null, context, Audioplayer_1592888264_4683e2af30_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero makes load skip the age check, because load tests maxAgeMillisecs <= 0 before it
        // looks at the age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, /* 0 disables checking */ 0L);

        return intent;
    }

    /**
     * Load a playlist, unless it is older than the given maximum age.
     */
    private Playlist load(final String filename, final long maxAgeMillisecs) {
        Playlist        latestPlaylist          = null;

        // A new store is made for each load and kept in the field so that onDestroy and a cancel
        // intent can reach it while it runs.
        store = new Playlist.PlaylistStore();

        if (store != null) {
            try {
                final long  nowMillisecs    = System.currentTimeMillis();
                long        ageMillisecs    = 0;

                // A missing file surfaces as FileNotFoundException and maps to NOT_FOUND; any
                // other IOException maps to ERROR_LOADING.
                store.load(this, filename);

                // If the store was cancelled, the status stays LOADING and null is returned; a
                // failed store gives ERROR_LOADING and null.
                if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if (!store.isCancelled() && !store.hasFailed()) {
                    // For example, with the 24-hour default of 86,400,000 ms, a file stamped
                    // 90,000,000 ms ago is over the limit, so the status becomes STALE and null is
                    // returned. A timestamp in the future gives a negative age, which is also
                    // treated as stale unless the check is disabled.
                    ageMillisecs = nowMillisecs - store.timestamp;

                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        latestPlaylist = store.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(latestPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null covers every case except a fresh load: not found, stale, failed or cancelled.
        return latestPlaylist;
    }

    /**
     * Read the currently loaded playlist's status from the shared preferences.
     */
    /*package*/ static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus  status  = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs  = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFERENCE_KEY_STATUS)) {
            // putStatus stores enum names, which valueOf maps back to constants.
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    // Getters
    public static String getPrefix() {
        // The trailing dot lets callers append a suffix directly.
        return PACKAGE_PREFIX + ".";
    }

    /*package*/ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*package*/ static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /*package*/ static boolean isLoading(ContextWrapper context) {
        PlaylistStatus  status  = readStatus(context);

        // An expansion also counts as loading, so callers waiting for a usable playlist keep
        // waiting through both steps.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*package*/ static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus  status  = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Setters
    /*package*/ static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1592888264_4683e2af30_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Save a playlist.
     */
    private void save(final Playlist playlist, final String filename) {
        // A null playlist reaches this check when a save is requested before any load or expand
        // has set currentPlaylist.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // From the expand path this moves the status from EXPANDED to SAVING; from ACTION_SAVE
            // it is already SAVING.
            setStatus(PlaylistStatus.SAVING);

            store = new Playlist.PlaylistStore(playlist);

            if (store != null) {
                try {
                    store.save(this, filename);

                    // SAVED is set only when store.save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                } catch (final IOException x) {
                    x.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Set the status of the PlaylistManager.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field feeds the status extra in broadcasts and the save check in onDestroy.
        this.status = status;

        // The preferences copy is what readStatus sees, so components outside this service can
        // read the status without binding to it.
        putStatus(PREFERENCE_KEY_STATUS, status);
    }

    /**
     * Broadcast that the Playlist has been saved.
     */
    private void broadcastSaved(final String filename) {
        // Prepare the intent with the data
        final Intent    intent  = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        // Broadcast the intent
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Put data into the shared preferences holding the currently loaded playlists's status.
     */
    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs   = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor  edits   = prefs.edit();

            if (edits != null) {
                edits.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                edits.commit();
            }
        }
    }

    /**
     * Broadcast an error.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Prepare the intent with the data
        final Intent    intent  = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status current at send time explains the error, for example ERROR_SAVING or
        // CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast the intent
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses this manager, and onHandleIntent runs only after onCreate
        // has set it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the store is not marked cancelled; in every other state a running or
        // pending store is.
        if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
            store.cancelReason = Playlist.PlaylistStore.CancelReason.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String    action  = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                final Playlist  playlist;

                // LOADING is written before the filename is validated, so readers briefly see
                // LOADING even for an empty request.
                setStatus(PlaylistStatus.LOADING);

                final String    filename    = intent.getStringExtra(EXTRA_FILENAME);
                final long      maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // An empty or missing filename ends the request with ERROR_LOADING, and no store
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = load(filename, maxAgeMillisecs);

                // The cancelled flag is never reset, so after a cancel every later load handled by
                // the same service instance reports CANCELLED_LOADING.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist == null) {
                    // Prepare the intent with the data
                    final Intent    broadcast   = new Intent();

                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status lets receivers tell NOT_FOUND, STALE, ERROR_LOADING or a cancelled
                    // store (still LOADING) apart.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    // Broadcast the intent
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    // Prepare the intent with the data
                    final Intent    broadcast   = new Intent();

                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The loaded playlist becomes the one that later expand and save requests act
                    // on.
                    currentPlaylist = playlist;

                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    // Broadcast the intent
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist    playlist    = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works from this snapshot, so a concurrent setCurrentPlaylist call does
                // not change the playlist partway through.
                final Playlist  playlistToExpand    = currentPlaylist;

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String    playlistId          = playlistToExpand.id;
                // A missing resource-id extra comes back as 0.
                final int       filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int       titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int       descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int       trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String    filename            = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty filename. A null filename passes this
                // test, and save then rejects it with ERROR_SAVING and an error broadcast.
                final boolean   saveAfterExpanding  = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that has already arrived stops the work before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    final Resources resources   = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

                        if (expander != null) {
                            final String[]  urls            = resources.getStringArray(filesResId);
                            final String[]  titles          = resources.getStringArray(titlesResId);
                            final String[]  descriptions    = resources.getStringArray(descriptionsResId);
                            final String[]  trackTypes      = resources.getStringArray(trackTypesResId);

                            // Copies the header fields that the expander constructor does not
                            // take, so the expanded playlist keeps them.
                            expander.author = playlistToExpand.author;
                            expander.info = playlistToExpand.info;
                            expander.description = playlistToExpand.description;
                            expander.image = playlistToExpand.image;

                            playlist = expander
                                    .expand(urls, titles, descriptions, trackTypes)
                                    .getPlaylist();
                        }
                    }
                }

                // Cancellation is checked before the null result, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if it produced nothing.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    // Prepare the intent with the data
                    final Intent    broadcast   = new Intent();

                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replacing the current playlist means a later ACTION_SAVE writes the expanded
                    // version.
                    currentPlaylist = playlist;

                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    // Broadcast the intent
                    broadcastManager.sendBroadcast(broadcast);

                    // Save the now expanded playlist
                    if (saveAfterExpanding) {
                        // save sends its own saved or error broadcast; on success the status moves
                        // from EXPANDED through SAVING to SAVED.
                        save(playlist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds when the intent is handled, whether it was
                // set by a load, an expand or setCurrentPlaylist.
                final Playlist  playlistToSave  = currentPlaylist;
                final String    filename        = intent.getStringExtra(EXTRA_FILENAME);

                save(playlistToSave, filename);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel intents are handled here on the main thread rather than waiting in the queue, so
        // they reach a store or expander that is busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (store != null) {
                store.cancelReason = Playlist.PlaylistStore.CancelReason.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // After stopSelf, onDestroy cancels the store and expander again if they are still
            // running or pending.
            stopSelf();
        }

        // Every intent, a cancel included, is still queued by the superclass; a cancel matches no
        // branch in onHandleIntent and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
