/*
 * Runs the same intent-level checks against both playlist managers: each parameter row supplies an
 * IntentService class, its action prefix and extra prefix, and method references to its static
 * current-playlist, status, loading and saving accessors, so one test body covers both. Tests
 * build explicit intents from the prefixes, hand them to TestSystem.start, register for the
 * manager's five broadcasts, and let runUntil run the queued work until enough broadcasts arrive.
 * Statuses are read through the managers' stored SharedPreferences, and one test writes that store
 * directly to probe the static helpers.
 */
package com.brisario.lagulathipluslirikviral2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Both playlist managers, each through the intents a caller starts it with.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Class<? extends IntentService> manager;
    /**
     * Joined directly to "action." and "broadcast."; with its last character cut it also names the
     * manager's SharedPreferences file.
     */
    private final String actions;
    /**
     * Each row passes its own extra prefix rather than deriving it from the action prefix.
     */
    private final String extras;
    private final Supplier<Playlist> current;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Function<ContextWrapper, Boolean> loading;
    /**
     * Holds isSavingOrExpanding for one row and isSaving for the other; the tests compare them
     * only on stored statuses where both give the same answer.
     */
    private final Function<ContextWrapper, Boolean> expanding;

    private final TestSystem system = new TestSystem();

    /**
     * The name argument is only the label the runner shows for the row, so it is not kept.
     */
    public PlaylistManagerTest(String name, Class<? extends IntentService> manager, String actions, String extras,
            Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status,
            Function<ContextWrapper, Boolean> loading, Function<ContextWrapper, Boolean> expanding) {
        this.manager = manager;
        this.actions = actions;
        this.extras = extras;
        this.current = current;
        this.status = status;
        this.loading = loading;
        this.expanding = expanding;
    }

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Rows are labelled by their first element through name = "{0}".
        return Arrays.asList(
                new Object[] { "4683e2af30", Audioplayer_1592888264_4683e2af30_PlaylistManager.class,
                        Audioplayer_1592888264_4683e2af30_PlaylistManager.getPrefix(),
                        "com.example.lagulathipluslirikviral2020.PlaylistManager.extra.",
                        (Supplier<Playlist>) Audioplayer_1592888264_4683e2af30_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1592888264_4683e2af30_PlaylistManager::readStatus,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1592888264_4683e2af30_PlaylistManager::isLoading,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1592888264_4683e2af30_PlaylistManager::isSavingOrExpanding },
                new Object[] { "e8fe1aa6b7", Audioplayer_1592887973_e8fe1aa6b7_PlaylistManager.class,
                        Audioplayer_1592887973_e8fe1aa6b7_PlaylistManager.getActionPrefix(),
                        "com.brisario.lagulathipluslirikviral2020.PlaylistManager.extra.",
                        (Supplier<Playlist>) Audioplayer_1592887973_e8fe1aa6b7_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1592887973_e8fe1aa6b7_PlaylistManager::getStatus,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1592887973_e8fe1aa6b7_PlaylistManager::isLoading,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1592887973_e8fe1aa6b7_PlaylistManager::isSaving });
    }

    @Before
    public void clearPlaylist() {
        // The sandbox keeps statics between tests, so both managers are cleared, not only the one
        // under test; the expanding-without-a-playlist and cancel tests depend on no playlist
        // being set.
        Audioplayer_1592888264_4683e2af30_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1592887973_e8fe1aa6b7_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent intent(String action) {
        // An explicit intent naming the manager class, which TestSystem.start needs to find the
        // service.
        return new Intent(actions + "action." + action, null, system.app, manager);
    }

    private Intent expandIntent(String fileName) {
        // With SAVE_AFTER_EXPANDING a successful expand broadcasts PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED, which expandsFromTheArraysThenSaves waits for.
        return intent("EXPAND")
                .putExtra(extras + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extras + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extras + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extras + "SAVE_AFTER_EXPANDING", true)
                .putExtra(extras + "FILENAME", fileName);
    }

    private List<Intent> listen() {
        // The returned list fills as broadcasts are delivered while runUntil idles the main
        // looper, so tests wait on its size.
        return system.listen(actions + "broadcast.PLAYLIST_LOADED", actions + "broadcast.PLAYLIST_NOT_LOADED",
                actions + "broadcast.PLAYLIST_EXPANDED", actions + "broadcast.PLAYLIST_SAVED", actions + "broadcast.ERROR");
    }

    private Playlist savedPlaylist(String fileName) throws Exception {
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.author = "someone";
        playlist.items.add(new AudioItem("http://x/1.mp3", "One", null, "audio/mpeg"));
        // Written through PlaylistStore like the managers' own saves; the single item has no
        // description, so a load must keep that null.
        new Playlist.PlaylistStore(playlist).save(system.app, fileName);
        return playlist;
    }

    @Test
    public void loadsAFreshFileAndReportsStaleAndMissingOnes() throws Exception {
        List<Intent> events = listen();
        savedPlaylist("list.dat");
        system.start(intent("LOAD").putExtra(extras + "FILENAME", "list.dat"));
        system.runUntil(() -> events.size() == 1);

        assertEquals(actions + "broadcast.PLAYLIST_LOADED", events.get(0).getAction());
        assertEquals("saved", events.get(0).getStringExtra(extras + "PLAYLIST_ID"));
        Playlist loaded = current.get();
        assertEquals("someone", loaded.author);
        assertEquals("One", loaded.items.get(0).title);
        assertNull(loaded.items.get(0).description);
        // A load both sets the manager's current playlist and hands the same object to
        // AudioService.
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status.apply(system.app));

        // Lets more than 1 ms pass since the file was written, so the next load with
        // MAX_AGE_MILLISECS of 1 must report STALE rather than load it.
        Thread.sleep(5);
        system.start(intent("LOAD").putExtra(extras + "FILENAME", "list.dat").putExtra(extras + "MAX_AGE_MILLISECS", 1L));
        // Both loads are queued before the wait and answer in order, the missing file echoing its
        // name in FILENAME with status NOT_FOUND.
        system.start(intent("LOAD").putExtra(extras + "FILENAME", "missing.dat"));
        system.runUntil(() -> events.size() == 3);
        assertEquals(actions + "broadcast.PLAYLIST_NOT_LOADED", events.get(1).getAction());
        assertEquals("STALE", events.get(1).getStringExtra(extras + "STATUS"));
        assertEquals("NOT_FOUND", events.get(2).getStringExtra(extras + "STATUS"));
        assertEquals("missing.dat", events.get(2).getStringExtra(extras + "FILENAME"));
    }

    @Test
    public void aFileThatIsNoPlaylistIsAnErrorLoading() throws Exception {
        List<Intent> events = listen();
        // An empty file is enough to fail as a playlist.
        system.app.openFileOutput("bad.dat", 0).close();
        system.start(intent("LOAD").putExtra(extras + "FILENAME", "bad.dat"));
        system.runUntil(() -> events.size() == 1);
        assertEquals("ERROR_LOADING", events.get(0).getStringExtra(extras + "STATUS"));
    }

    @Test
    public void expandsFromTheArraysThenSaves() throws Exception {
        List<Intent> events = listen();
        // Expanding needs an existing current playlist; its title survives while the items come
        // from the resource arrays.
        Audioplayer_1592888264_4683e2af30_PlaylistManager.setCurrentPlaylist(new Playlist("id", "Title"));
        Audioplayer_1592887973_e8fe1aa6b7_PlaylistManager.setCurrentPlaylist(new Playlist("id", "Title"));
        system.start(expandIntent("expanded.dat"));
        system.runUntil(() -> events.size() == 2);

        assertEquals(actions + "broadcast.PLAYLIST_EXPANDED", events.get(0).getAction());
        assertEquals(actions + "broadcast.PLAYLIST_SAVED", events.get(1).getAction());
        String[] urls = system.app.getResources().getStringArray(R.array.playlist_files);
        // One item per entry of playlist_files, in array order.
        assertEquals(urls.length, current.get().items.size());
        assertEquals(urls[1], current.get().items.get(1).url);
        assertSame(current.get(), AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, status.apply(system.app));

        // Reloading the saved file shows the save wrote the expanded items as well as the title.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(system.app, "expanded.dat");
        Playlist saved = store.toPlaylist(system.app);
        assertEquals("Title", saved.title);
        assertEquals(system.app.getResources().getStringArray(R.array.playlist_titles)[1], saved.items.get(1).title);
    }

    @Test
    public void expandingWithoutAPlaylistIsAnError() {
        List<Intent> events = listen();
        // No current playlist was set, so the expand must fail with ERROR_EXPANDING.
        system.start(expandIntent("expanded.dat"));
        system.runUntil(() -> events.size() == 1);
        assertEquals("ERROR_EXPANDING", events.get(0).getStringExtra(extras + "STATUS"));
    }

    @Test
    public void savesTheCurrentPlaylistOrReportsThatThereIsNone() throws Exception {
        List<Intent> events = listen();
        // SAVE with no current playlist fails through the generic ERROR broadcast.
        system.start(intent("SAVE").putExtra(extras + "FILENAME", "list.dat"));
        system.runUntil(() -> events.size() == 1);
        assertEquals(actions + "broadcast.ERROR", events.get(0).getAction());
        assertEquals("ERROR_SAVING", events.get(0).getStringExtra(extras + "STATUS"));

        Audioplayer_1592888264_4683e2af30_PlaylistManager.setCurrentPlaylist(new Playlist("mine", "Mine"));
        Audioplayer_1592887973_e8fe1aa6b7_PlaylistManager.setCurrentPlaylist(new Playlist("mine", "Mine"));
        system.start(intent("SAVE").putExtra(extras + "FILENAME", "list.dat"));
        system.runUntil(() -> events.size() == 2);
        assertEquals(actions + "broadcast.PLAYLIST_SAVED", events.get(1).getAction());
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(system.app, "list.dat");
        // The file holds the playlist that was current when SAVE ran.
        assertEquals("mine", store.toPlaylist(system.app).id);
    }

    @Test
    public void cancelEndsTheWorkStillQueued() throws Exception {
        List<Intent> events = listen();
        savedPlaylist("list.dat");
        // CANCEL is handed over ahead of the LOAD, and the LOAD must then end as CANCELLED_LOADING
        // without setting a current playlist.
        system.start(intent("CANCEL"));
        system.start(intent("LOAD").putExtra(extras + "FILENAME", "list.dat"));
        system.runUntil(() -> events.size() == 1);
        assertEquals(actions + "broadcast.ERROR", events.get(0).getAction());
        assertEquals("CANCELLED_LOADING", events.get(0).getStringExtra(extras + "STATUS"));
        assertNull(current.get());
    }

    @Test
    public void theStaticHelpersReadTheStoredStatus() {
        // Nothing stored yet reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status.apply(system.app));
        List<Intent> events = listen();
        // A LOAD without FILENAME fails and leaves ERROR_LOADING stored, which counts as neither
        // loading nor expanding.
        system.start(intent("LOAD"));
        system.runUntil(() -> events.size() == 1);
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(system.app));
        assertFalse(loading.apply(system.app) || expanding.apply(system.app));

        // The helpers read the STATUS key of this file, so writing it directly drives them without
        // running the service.
        SharedPreferences prefs = system.app.getSharedPreferences(actions.substring(0, actions.length() - 1), 0);
        prefs.edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts for both helpers, while SAVING counts only for the second.
        assertTrue(loading.apply(system.app) && expanding.apply(system.app));
        prefs.edit().putString("STATUS", "SAVING").commit();
        assertFalse(loading.apply(system.app));
        assertTrue(expanding.apply(system.app));
    }

    @Test
    public void arraysOfUnequalLengthExpandToNoPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
        // The second array one shorter than the rest, with lengths 2, 1, 2, 2, gives no playlist
        // at all.
        assertNull(expander.expand(new String[2], new String[1], new String[2], new String[2]).getPlaylist());
    }
}
