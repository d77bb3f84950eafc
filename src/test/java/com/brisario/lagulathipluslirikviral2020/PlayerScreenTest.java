/*
 * Drives the player activity under Robolectric: each test launches
 * Audioplayer_1592888264_4683e2af30, lets TestSystem pump the main looper and the services it
 * starts until the track list is filled, then taps rows and checks the dialog or toast that
 * results. A loopback HTTP server answers the track downloads, and AudioCacheService is created
 * before launch so the activity's bind reaches it. The static current playlist is cleared before
 * every test, so each first launch expands the playlist from the resource arrays.
 */
package com.brisario.lagulathipluslirikviral2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final TestSystem system = new TestSystem();
    private HttpServer server;
    private String[] urls;
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        // Without this reset a playlist left by an earlier test would be reused and the launch
        // would not expand it.
        Audioplayer_1592888264_4683e2af30_PlaylistManager.setCurrentPlaylist(null);
        urls = system.app.getResources().getStringArray(R.array.playlist_files);
        titles = system.app.getResources().getStringArray(R.array.playlist_titles);
        // Every request under / gets the same 4096 zero bytes as audio/mpeg; tests fetch urls[1]
        // through it too, so the playlist URLs are expected to share the port of urls[0].
        server = TestSystem.serve(Uri.parse(urls[0]).getPort(), "/", "audio/mpeg", new byte[4096]);
        system.cacheService();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Hands a connectivity intent lacking EXTRA_NO_CONNECTIVITY straight to a
        // ConnectivityChecker, the counterpart of the offline broadcast that
        // offlineTheInfoHoldsOnlyUrlAndTitle sends.
        new ConnectivityChecker().onReceive(system.app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private RecyclerView launch() {
        ActivityController<Audioplayer_1592888264_4683e2af30> controller =
                Robolectric.buildActivity(Audioplayer_1592888264_4683e2af30.class).setup();
        // Relies on the RecyclerView being the first child of the activity's content view.
        RecyclerView list = (RecyclerView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // Each pass advances the main looper by 20 ms and runs any services started meanwhile; the
        // wait ends once the list holds one row per playlist URL.
        system.runUntil(() -> {
            shadowOf(system.app.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.getChildCount() == urls.length;
        });
        return list;
    }

    private static String trackPath(String url) {
        // An AudioCacheMap is built only for its directory; the file takes the URL's last path
        // segment, so a URL ending in /b.mp3 maps to that directory's b.mp3.
        return new File(new AudioCacheMap(1, null).getDirectory(), Uri.parse(url).getLastPathSegment()).getPath();
    }

    private Dialog tapAndWaitForInfo(RecyclerView list, int position) {
        list.getChildAt(position).performClick();
        // A tap first shows a ProgressDialog; the wait ends once the latest dialog is some other
        // kind and is showing.
        system.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launchExpandsThePlaylistOnceThenLoadsItFromItsFile() {
        RecyclerView list = launch();
        assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertTrue(system.app.getFileStreamPath(Audioplayer_1592888264_4683e2af30.PLAYLIST_FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1592888264_4683e2af30_PlaylistManager.readStatus(system.app));

        // Dropping the in-memory playlist makes the second launch read the file the first one
        // saved, which reports FRESH instead of SAVED.
        Audioplayer_1592888264_4683e2af30_PlaylistManager.setCurrentPlaylist(null);
        launch();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1592888264_4683e2af30_PlaylistManager.readStatus(system.app));
        assertEquals(urls[1], Audioplayer_1592888264_4683e2af30_PlaylistManager.getCurrentPlaylist().items.get(1).url);
    }

    @Test
    public void tappingATrackDownloadsItAndShowsItsTags() {
        // Tags are keyed by the cache path so they match the file the download writes.
        ShadowMediaMetadataRetriever.addMetadata(trackPath(urls[1]), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Denny Caknan");
        ShadowMediaMetadataRetriever.addMetadata(trackPath(urls[1]), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lathi");
        ShadowMediaMetadataRetriever.addMetadata(trackPath(urls[1]), MediaMetadataRetriever.METADATA_KEY_GENRE, "Dangdut");
        RecyclerView list = launch();

        Dialog info = tapAndWaitForInfo(list, 1);
        String message = shadowOf((AlertDialog) info).getMessage().toString();
        // The dialog text is built from title, URL, the three registered tags and an empty last
        // field; the cached file must hold the server's whole 4096-byte body.
        assertEquals(system.app.getString(R.string.track_info, titles[1], urls[1], "Denny Caknan", "Lathi", "Dangdut", ""), message);
        assertEquals(4096, new File(trackPath(urls[1])).length());

        info.dismiss();
        // Listening starts only after the first download, so a second tap that yields the same
        // text with no cache status change shows the cached file was reused.
        List<Intent> statusChanges = system.listen("com.example.lagulathipluslirikviral2020.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals(message, shadowOf((AlertDialog) tapAndWaitForInfo(list, 1)).getMessage().toString());
        assertTrue(statusChanges.isEmpty());
    }

    @Test
    public void offlineTheInfoHoldsOnlyUrlAndTitle() {
        system.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        RecyclerView list = launch();

        Dialog info = tapAndWaitForInfo(list, 0);
        // Offline, all four tag fields are empty and a no_connection toast is shown.
        assertEquals(system.app.getString(R.string.track_info, titles[0], urls[0], "", "", "", ""),
                shadowOf((AlertDialog) info).getMessage().toString());
        assertEquals(system.app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreadableFileGivesAToast() {
        // Reading the cached file of urls[0] throws, which must end in a toast rather than an info
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(trackPath(urls[0])), new IllegalArgumentException());
        RecyclerView list = launch();

        list.getChildAt(0).performClick();
        system.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(system.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void aLargeScreenTurnedSidewaysGetsMoreColumns() {
        RecyclerView list = launch();
        assertTrue(((GridLayoutManager) list.getLayoutManager()).getSpanCount() > 2);
    }
}
