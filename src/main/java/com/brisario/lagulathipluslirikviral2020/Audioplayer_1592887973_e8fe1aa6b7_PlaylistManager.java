/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread and reports each
 * outcome twice: as a PlaylistStatus written to shared preferences, and as a local broadcast. LOAD
 * reads a stored playlist through Playlist.PlaylistStore, rejects it if too old, and publishes it
 * in the static currentPlaylist. EXPAND builds a new playlist from four parallel string-array
 * resources plus the current playlist's metadata, then may save it. SAVE writes currentPlaylist to
 * a file. The static status helpers read preferences rather than the instance, and CANCEL is
 * handled in onStartCommand on the main thread so it can reach a job already running.
 */
package com.brisario.lagulathipluslirikviral2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592887973_e8fe1aa6b7_PlaylistManager extends IntentService {
    /**
     * Shared across service instances and callers through the static getter and setter; replaced
     * after a successful load or expand, and read by EXPAND and SAVE, so one of those or
     * setCurrentPlaylist must run before them.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class resets it, so after one CANCEL every later LOAD reports
     * CANCELLED_LOADING and every EXPAND returns early while this instance lives.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent expander, even after its job ends, so that onStartCommand and
     * onDestroy can cancel it from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the most recent store, whether it was used for loading or saving, so that cancellation
     * can set its cancelReason.
     */
    private volatile Playlist.PlaylistStore loader;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts copy its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Built in the static block below from getActionPrefix.
     */
    private static final String BROADCAST_ERROR;
    private static final String BROADCAST_PLAYLIST_EXPANDED;
    private static final String BROADCAST_PLAYLIST_LOADED;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED;
    private static final String BROADCAST_PLAYLIST_SAVED;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brisario.lagulathipluslirikviral2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.brisario.lagulathipluslirikviral2020.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.brisario.lagulathipluslirikviral2020.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Private, and only newLoadIntent sets it, to 0, which turns off the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brisario.lagulathipluslirikviral2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.brisario.lagulathipluslirikviral2020.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brisario.lagulathipluslirikviral2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.brisario.lagulathipluslirikviral2020.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.brisario.lagulathipluslirikviral2020.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brisario.lagulathipluslirikviral2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String KEY_STATUS = "STATUS";
    public static final String SHARED_PREFS_FILENAME = "com.brisario.lagulathipluslirikviral2020.Audioplayer_1592887973_e8fe1aa6b7.PlaylistManager";

    static {
        // Calling the static getActionPrefix from a static initializer is allowed, so each action
        // string equals the prefix followed by its suffix.
        BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    }

    public Audioplayer_1592887973_e8fe1aa6b7_PlaylistManager() {
        super(Audioplayer_1592887973_e8fe1aa6b7_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns a playlist only when the store loaded without failure or cancellation and the data
     * is fresh; otherwise it returns null and leaves a status behind. The age example:
     * maxAgeMillis 86,400,000 with a timestamp two days old gives an age of 172,800,000, which is
     * STALE. A timestamp in the future gives a negative age and is also STALE, and any
     * maxAgeMillis of 0 or less accepts every age.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before load, so time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // On cancellation the status stays LOADING; onHandleIntent sees
                // loader.isCancelled() afterwards and records CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long age = now - loader.timestamp;
                if (maxAgeMillis <= 0 || !(age < 0 || age > maxAgeMillis)) {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The current status name tells receivers which operation failed; the file name and playlist
     * id are added only when they are known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            retValue = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retValue;
    }

    public static String getActionPrefix() {
        return "com.brisario.lagulathipluslirikviral2020.Audioplayer_1592887973_e8fe1aa6b7.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand job can end in
     * a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The action built here equals the LOAD literal tested in onHandleIntent; a max age of 0 means
     * the file is accepted however old it is.
     */
    static Intent newLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1592887973_e8fe1aa6b7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING. Otherwise a fresh
     * store replaces loader, so a CANCEL during the save only sets that store's cancelReason.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistStore(playlist);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
                return;
            }
        }
    }

    /**
     * commit() writes synchronously, so the new status is in the preferences before the caller
     * sends its broadcast.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The field and the preferences are updated together, so the instance and the static readers
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, and onCreate runs before any call to
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is left alone while status is SAVING, so that a save in progress can finish. A
        // load in progress is flagged as cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isStarted() || this.loader.isRunning())) {
            this.loader.cancelReason = Playlist.PlaylistStore.CancelReason.CANCELLED;
        }
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            Intent broadcastIntent;
            if (("com.brisario.lagulathipluslirikviral2020.Audioplayer_1592887973_e8fe1aa6b7.PlaylistManager.action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // Without a file name there is nothing to load; the error broadcast then carries
                // ERROR_LOADING and no extras.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAgeMillis);
                // The expander test refers to one left over from an earlier EXPAND, because that
                // field outlives its job.
                if (this.cancelled || 
                        (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so receivers that call getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    // Reached for NOT_FOUND, STALE or ERROR_LOADING; the status extra lets
                    // receivers tell these apart.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (("com.brisario.lagulathipluslirikviral2020.Audioplayer_1592887973_e8fe1aa6b7.PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four ids are needed; with the default 0, getStringArray below throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name disables saving whatever the extra says. A null name passes
                    // this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel seen before expansion reports the current playlist's id.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the current playlist's id, title and other
                            // metadata, so the expanded playlist keeps them while its tracks come
                            // from the four arrays.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] res_files = resources.getStringArray(filesResId);
                                String[] res_titles = resources.getStringArray(titlesResId);
                                String[] res_descriptions = resources.getStringArray(descriptionsResId);
                                String[] res_track_types = resources.getStringArray(trackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.version = playlist.version;
                                this.expander.author = playlist.author;
                                this.expander.date = playlist.date;
                                expandedPlaylist = this.expander.expand(res_files, res_titles, res_descriptions, res_track_types).getPlaylist();
                            }
                        }
                    }
                    // A null expander only happens when resources were null; expandedPlaylist is
                    // then null too, so the result is ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified first, then currentPlaylist is replaced and
                            // the EXPANDED broadcast goes out.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                            // The save runs after the EXPANDED broadcast, so the status moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND needs a current playlist; without one the error carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (("com.brisario.lagulathipluslirikviral2020.Audioplayer_1592887973_e8fe1aa6b7.PlaylistManager.action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again itself, and it rejects a null currentPlaylist or
                // a missing file name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (("com.brisario.lagulathipluslirikviral2020.Audioplayer_1592887973_e8fe1aa6b7.PlaylistManager.action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (("com.brisario.lagulathipluslirikviral2020.Audioplayer_1592887973_e8fe1aa6b7.PlaylistManager.action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.cancelReason = Playlist.PlaylistStore.CancelReason.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping leads to onDestroy, which flags the store and the expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
