/*
 * Tests the playlist manager services by sending them EXPAND, SAVE, LOAD and CANCEL intents as the
 * screens do. An in-process HTTP server provides an M3U list, a PLS list, and a PLS endpoint that
 * does not answer until released. Manager045 reads the test's own arrays in place of the screen's
 * resources. The receiver collects every manager's results, and `broadcasts()` reduces them to
 * "NAME" or "NAME:STATUS". Expanding can also hand the result to a running AudioService, and a
 * cancel that arrives while expanding ends in an error broadcast.
 */
package com.valvotia.wannaonefullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The playlist managers' jobs, sent as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras are shared by all managers, while each manager's actions and broadcasts have their
     * own prefix, as prefix() builds.
     */
    private static final String EXTRA = "com.valvotia.wannaonefullalbum.PlaylistManager.extra.";
    private static final String PM045 = "com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.";
    private static final String PM051 = "com.valvotia.wannaonefullalbum.Audio483051.PlaylistManager.";
    /**
     * The five managers that each test runs over in turn.
     */
    private static final List<Class> MANAGERS = List.of(Audio483045_PlaylistManager.class,
            Audio483048_PlaylistManager.class, Audio483051_PlaylistManager.class, Audio483218_PlaylistManager.class,
            Audio483495_PlaylistManager.class);
    /**
     * The four ids are consecutive, so id - FILES indexes arrays: FILES gives 0 (files), TITLES 1,
     * DESCRIPTIONS 2 and TYPES 3.
     */
    private static final int FILES = 0x7f990001, TITLES = 0x7f990002, DESCRIPTIONS = 0x7f990003, TYPES = 0x7f990004;

    /** The arrays of the expanded screen; they name the test's server, so they are made at run time. */
    static String[][] arrays;

    /** Audio483045's manager with the test's arrays in place of the screen's. */
    public static class Manager045 extends Audio483045_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    /**
     * The replacement Resources shares the base's assets, metrics and configuration; only the four
     * ids are answered from the test's arrays, and every other id goes to the base.
     */
    static Resources withArrays(final Resources base) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return id >= FILES && id <= TYPES ? arrays[id - FILES] : base.getStringArray(id);
            }
        };
    }

    private Context context;
    private HttpServer server;
    private String base;
    /**
     * Counted down when the slow endpoint is first requested, so the cancel test knows the
     * expansion is stuck at the server.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds the slow endpoint for up to 20 s; tearDown releases it so the server can stop.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The M3U list has one relative entry with a length, and one absolute entry with length -1
        // that points back at this server.
        serve("/list.m3u", "#EXTM3U\n#EXTINF:123,Song A\na.mp3\n#EXTINF:-1,Radio M\n" + base + "/live\n");
        // The PLS list has a single entry of length -1 that points back at this server.
        serve("/radio.pls", "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/stream\nTitle1=Radio P\nLength1=-1\n");
        server.createContext("/slow.pls", exchange -> {
            slowRequested.countDown();
            try {
                slowRelease.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // The exchange is closed without sending any headers, so the request gets no playlist.
            exchange.close();
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        // Each manager's five broadcasts are registered under its own prefix, as prefix +
        // "broadcast." + name.
        for (Class manager : MANAGERS) {
            String prefix = prefix(manager);
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // Intent filter matching requires every category on an intent to appear in the filter, so
        // the default category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** The broadcasts received since the last call, as "NAME" or "NAME:STATUS". */
    private List<String> broadcasts() {
        // Idling first delivers broadcasts posted to the main looper, including those from another
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // The action's last dot-separated segment is the broadcast name, such as
            // PLAYLIST_EXPANDED.
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String status = intent.getStringExtra(EXTRA + "STATUS");
            names.add(status != null ? name + ":" + status : name);
        }
        received.clear();
        return names;
    }

    /** The prefix of a manager's actions and broadcasts. */
    private static String prefix(Class manager) {
        // For Audio483045_PlaylistManager this gives
        // "com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.", the same as PM045.
        return "com.valvotia.wannaonefullalbum." + manager.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
    }

    private Intent expandIntent() {
        // An empty playlist with the expected id is set as current before expanding.
        Audio483045_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Test/playlist", "Test").build());
        Intent intent = new Intent(PM045 + "action.EXPAND", null, context, Manager045.class);
        // The intent carries resource ids rather than the arrays; Manager045 resolves them through
        // withArrays.
        intent.putExtra(EXTRA + "FILES_RES_ID", FILES);
        intent.putExtra(EXTRA + "TITLES_RES_ID", TITLES);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES);
        intent.putExtra(EXTRA + "FILENAME", "Test_playlist.json");
        // Asks for a SAVE after the EXPAND, which shows up as a second broadcast.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void expandsM3uAndPlsThenSaves() throws Exception {
        // The rows are files, titles, descriptions and types; the two "playlist" entries point at
        // the server's lists.
        arrays = new String[][]{
                {base + "/list.m3u", base + "/radio.pls", "intro.mp3"},
                {"List", "Radio", "Intro"},
                {"", "", ""},
                {"playlist", "playlist", "asset"}};
        // The same arrays, read through a context wrapper, must count as expandable because they
        // contain playlist types.
        assertTrue(Playlist.isExpandable(new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return withArrays(super.getResources());
            }
        }, TYPES, FILES));

        // Runs the expansion synchronously on the test thread.
        Robolectric.buildIntentService(Manager045.class, expandIntent()).create().handleIntent();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());

        Playlist p = Audio483045_PlaylistManager.getCurrentPlaylist();
        assertEquals("Test/playlist", p.id);
        // 4 = 2 entries from the M3U + 1 from the PLS + the asset.
        assertEquals(4, p.size());
        String[][] expected = {
                {base + "/a.mp3", "Song A", "FILE"},
                {base + "/live", "Radio M", "STREAM"},
                {base + "/stream", "Radio P", "STREAM"},
                {"intro.mp3", "Intro", "ASSET"}};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i][0], p.getItem(i).url);
            assertEquals(expected[i][1], p.getItem(i).title);
            assertEquals(expected[i][2], p.getItem(i).source.name());
        }
        // The SAVED status is read back from storage.
        assertEquals(PlaylistStatus.SAVED, Audio483045_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        assertTrue(context.getFileStreamPath("Test_playlist.json").exists());
    }

    @Test
    public void eachManagerHandsTheExpandedPlaylistToThePlayer() {
        // All managers share one empty trunk; Audio483218's manager has it set through
        // setCachedPlaylist.
        Playlist trunk = new Playlist.PlaylistExpander("Test/playlist", "Test").build();
        Audio483045_PlaylistManager.setCurrentPlaylist(trunk);
        Audio483048_PlaylistManager.setCurrentPlaylist(trunk);
        Audio483051_PlaylistManager.setCurrentPlaylist(trunk);
        Audio483218_PlaylistManager.setCachedPlaylist(trunk);
        Audio483495_PlaylistManager.setCurrentPlaylist(trunk);
        for (Class manager : MANAGERS) {
            // A new player for each manager, destroyed at the end of the pass, so a playlist
            // cannot carry over from an earlier manager.
            ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
            Intent expand = new Intent(prefix(manager) + "action.EXPAND", null, context, manager);
            // Every manager is given Audio483045's resource arrays.
            expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio483045_track_files);
            expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio483045_track_titles);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio483045_track_descriptions);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio483045_track_types);
            expand.putExtra(EXTRA + "FILENAME", "");
            Robolectric.buildIntentService(manager, expand).create().handleIntent();
            // Idling delivers the expanded playlist to the player.
            shadowOf(Looper.getMainLooper()).idle();
            Playlist held = player.get().getPlaylist();
            // The failure message names the manager, and a missing playlist reads as size 0.
            assertEquals(manager.getSimpleName(), 4, held != null ? held.size() : 0);
            player.destroy();
        }
    }

    @Test
    public void loadsFreshAndRejectsMissingOrStale() throws Exception {
        // Before any save there is no file, so LOAD fails with NOT_FOUND; 86400000 ms is one day.
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), load(86400000L));

        Playlist saved = new Playlist.PlaylistExpander("Test/playlist", "Test")
                .addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"}, new String[2],
                        new String[]{"asset", "asset"}).build();
        Audio483051_PlaylistManager.setCurrentPlaylist(saved);
        Intent save = new Intent(PM051 + "action.SAVE", null, context, Audio483051_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", "Test_playlist.json");
        Robolectric.buildIntentService(Audio483051_PlaylistManager.class, save).create().handleIntent();
        assertEquals(List.of("PLAYLIST_SAVED"), broadcasts());

        // Clearing the current playlist makes sure the LOAD result below comes from the file.
        Audio483051_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), load(86400000L));
        Playlist loaded = Audio483051_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is expected to match the saved one and to have the same content.
        assertTrue(loaded.matches(saved) && loaded.sameContentAs(saved));
        assertEquals("Test/playlist", loaded.folder);

        // Waiting 20 ms makes the saved file older than the 10 ms allowed below, so it counts as
        // STALE.
        Thread.sleep(20);
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), load(10L));
        // The STALE status is kept where getStatus reads it.
        assertEquals(PlaylistStatus.STALE, Audio483051_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void eachManagerReportsAnUnreadableFileAsAnError() throws Exception {
        // Writes text that cannot be read as a playlist under the file name each manager loads.
        try (OutputStream out = context.openFileOutput("Test_playlist.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        for (Class manager : MANAGERS) {
            Intent load = new Intent(prefix(manager) + "action.LOAD", null, context, manager);
            load.putExtra(EXTRA + "FILENAME", "Test_playlist.json");
            Robolectric.buildIntentService(manager, load).create().handleIntent();
            // The failure message names the manager.
            assertEquals(manager.getSimpleName(), List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), broadcasts());
        }
    }

    /**
     * Always uses Audio483051's manager with the shared file name, and returns the broadcasts the
     * LOAD produced.
     */
    private List<String> load(long maxAgeMillisecs) {
        Intent load = new Intent(PM051 + "action.LOAD", null, context, Audio483051_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", "Test_playlist.json");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs);
        Robolectric.buildIntentService(Audio483051_PlaylistManager.class, load).create().handleIntent();
        return broadcasts();
    }

    @Test
    public void cancelWhileExpanding() throws Exception {
        // A single playlist entry that points at the slow endpoint.
        arrays = new String[][]{{base + "/slow.pls"}, {"Slow"}, {""}, {"playlist"}};
        final Intent expand = expandIntent();
        final IntentServiceController<Manager045> controller =
                Robolectric.buildIntentService(Manager045.class, expand).create();
        // EXPAND runs on a worker thread as in the IntentService; CANCEL comes in on the main thread meanwhile
        Thread worker = new Thread(() -> controller.get().onHandleIntent(expand));
        // The worker stays inside the expansion until the server answers or the 20 s hold runs
        // out.
        worker.start();
        // Sends the cancel only once the request has reached the server.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        // Start id 2 goes to the same service instance that is running the expansion.
        controller.get().onStartCommand(new Intent(PM045 + "action.CANCEL", null, context, Manager045.class), 0, 2);

        List<String> seen = new ArrayList<>();
        // Polls for up to 500 × 20 ms = 10 s, less than the 20 s hold, so the error has to come
        // from the cancel and not from the server giving up.
        for (int i = 0; i < 500 && seen.isEmpty(); i++) {
            Thread.sleep(20);
            seen = broadcasts();
        }
        assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), seen);
        // The server is still holding the request, so join is bounded at 10 s.
        worker.join(10000);
        controller.destroy();
        // The cancel is also recorded as the stored status.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING,
                Audio483045_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }
}
