/*
 * Drives the playlist manager service under Robolectric through intents (load, save, expand,
 * cancel) and checks three things: the status it persists in shared preferences, the broadcasts it
 * sends, and the static current playlist. Each test gets its own Host in setUp, which tearDown
 * shuts down; the restart test swaps in a second Host midway. Asynchronous work is observed by
 * polling with host.await, not by callbacks. Two cancel tests fix the timing: one holds the
 * expansion inside a resource read with latches, the other queues the cancel ahead of the expand.
 */
package cloud.torviria.mahmudalibanna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts use a prefix that includes the Podcast26042 segment, but extras use
     * one without it, so each prefix only fits its own kind of name.
     */
    private static final String MANAGER = "cloud.torviria.mahmudalibanna.Podcast26042.PlaylistManager.";
    private static final String EXTRA = "cloud.torviria.mahmudalibanna.PlaylistManager.extra.";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. The stale-load test uses it as the maximum age and
     * backdates its file by twice that.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** Writes a playlist file as another program would, one streamable track a URL. */
    static void writePlaylist(Context context, String fileName, String id, long timestamp, String... urls)
            throws Exception {
        // Each URL becomes one item with fixed metadata. For example, a single URL yields one item
        // titled "Track 0" with type "stream" and duration 125.
        JSONArray items = new JSONArray();
        for (int i = 0; i < urls.length; i++) {
            items.put(new JSONObject().put("url", urls[i]).put("title", "Track " + i)
                    .put("description", "About track " + i).put("type", "stream")
                    .put("duration", 125).put("date", "Tue, 10 Jun 2003 04:00:00 GMT"));
        }
        // The top-level keys (timestamp, id, title, items) are what a load reads back; the id is
        // later reported in the PLAYLIST_ID extra.
        JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", id)
                .put("title", "Podcast " + id).put("items", items);
        // MODE_PRIVATE writes into the app's internal files directory, the same place
        // getFileStreamPath checks.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    private ManagerStatus status() {
        return Podcast26042_PlaylistManager.readStatus(host.app);
    }

    private ListView launchList() {
        // The package manager resolves the launcher activity, so the test starts the app the way
        // the home screen would.
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        ListView list = (ListView) host.launch(Podcast26042.class, launcher).get().findViewById(R.id.episode_list);
        // Waits until all three bundled episodes are in the adapter, so callers can index rows 0
        // to 2 right away.
        assertTrue(host.await(() -> list.getCount() == 3));
        return list;
    }

    @Test
    public void theLauncherListsTheBundledEpisodesAndLoadsThemAfterARestart() {
        ListView list = launchList();
        assertEquals("Episode 1", list.getItemAtPosition(0));
        // The first launch builds the playlist and saves it, so the run ends in SAVED and the
        // saved file exists.
        assertTrue(host.await(() -> status() == ManagerStatus.SAVED));
        assertEquals(3, host.service(AudioService.class).getPlaylist().getCount());
        assertTrue(host.app.getFileStreamPath("Podcast26042_playlist.dat").exists());
        host.shutdown();

        // A new Host stands for a restart. The second launch ends in FRESH, the status a load from
        // file reports, rather than SAVED.
        host = new Host();
        list = launchList();

        assertEquals("Episode 3", list.getItemAtPosition(2));
        assertEquals(ManagerStatus.FRESH, status());
    }

    @Test
    public void tappingAnEpisodeOpensTheEpisodeScreenOnIt() throws Exception {
        ListView list = launchList();

        // Row 1 is the second episode, so the screen that launchNext returns must show "Episode
        // 2".
        shadowOf(list).performItemClick(1);
        Activity episode = host.launchNext().get();

        assertTrue(episode instanceof Podcast26042_Episode);
        assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aLoadedFileMadeOutsideTheAppBecomesTheCurrentPlaylist() throws Exception {
        // The timestamp is now, so no maximum age can make this file stale.
        writePlaylist(host.app, "outside.dat", "outside", System.currentTimeMillis(), "http://127.0.0.1/a.mp3");
        // Recording starts before the load begins, so the broadcast cannot be sent before anyone
        // listens.
        List<Intent> loaded = host.record(MANAGER + "broadcast.PLAYLIST_LOADED");

        host.start(Podcast26042_PlaylistManager.createLoadIntent(host.app, "outside.dat"));

        assertTrue(host.await(() -> !loaded.isEmpty()));
        assertEquals(ManagerStatus.FRESH, status());
        assertEquals("outside", loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("http://127.0.0.1/a.mp3", Podcast26042_PlaylistManager.getCurrentPlaylist().getItem(0).url);
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        // The file is two days old and the limit is one day: 2 * 86,400,000 > 86,400,000, so the
        // load ends STALE and sets no playlist.
        writePlaylist(host.app, "old.dat", "old", System.currentTimeMillis() - 2 * DAY, "http://127.0.0.1/a.mp3");
        host.start(Podcast26042_PlaylistManager.createLoadIntent(host.app, "old.dat")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        assertTrue(host.await(() -> status() == ManagerStatus.STALE));
        assertNull(Podcast26042_PlaylistManager.getCurrentPlaylist());

        host.start(Podcast26042_PlaylistManager.createLoadIntent(host.app, "missing.dat"));
        assertTrue(host.await(() -> status() == ManagerStatus.NOT_FOUND));

        // Recording starts only here, so errors.get(0) is the broadcast for the empty file name
        // and not one from the earlier loads.
        List<Intent> errors = host.record(MANAGER + "broadcast.ERROR");
        host.start(Podcast26042_PlaylistManager.createLoadIntent(host.app, ""));
        assertTrue(host.await(() -> !errors.isEmpty()));
        assertEquals(ManagerStatus.ERROR_LOADING, status());
        assertEquals("ERROR_LOADING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aSavedPlaylistLoadsBackEqual() {
        Playlist playlist = new Playlist.PlaylistExpander("saved", "Saved")
                .expand(new String[] {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"},
                        new String[] {"A", "B"}, new String[] {"About A", "About B"},
                        new String[] {"stream", "local"})
                .build();
        // SAVE writes the current playlist, so it has to be set first.
        Podcast26042_PlaylistManager.setCurrentPlaylist(playlist);
        host.start(new Intent(MANAGER + "action.SAVE", null, host.app, Podcast26042_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "saved.dat"));
        assertTrue(host.await(() -> status() == ManagerStatus.SAVED));
        // Clearing it means the later non-null wait can only pass once the load has run.
        Podcast26042_PlaylistManager.setCurrentPlaylist(null);

        host.start(Podcast26042_PlaylistManager.createLoadIntent(host.app, "saved.dat"));
        assertTrue(host.await(() -> Podcast26042_PlaylistManager.getCurrentPlaylist() != null));

        Playlist loaded = Podcast26042_PlaylistManager.getCurrentPlaylist();
        assertEquals("Saved", loaded.title);
        assertEquals(2, loaded.getCount());
        // Only url, title, description and type are compared; duration and date are not checked.
        for (int i = 0; i < 2; i++) {
            AudioItem expected = playlist.getItem(i);
            AudioItem actual = loaded.getItem(i);
            assertEquals(expected.url, actual.url);
            assertEquals(expected.title, actual.title);
            assertEquals(expected.description, actual.description);
            assertEquals(expected.type, actual.type);
        }
    }

    @Test
    public void aCancelDuringALoadEndsCancelled() throws Exception {
        writePlaylist(host.app, "outside.dat", "outside", System.currentTimeMillis(), "http://127.0.0.1/a.mp3");

        host.start(Podcast26042_PlaylistManager.createLoadIntent(host.app, "outside.dat"));
        // The cancel is started right after the load, so it reaches the manager while the load is
        // still pending or running.
        host.start(new Intent(MANAGER + "action.CANCEL", null, host.app, Podcast26042_PlaylistManager.class));

        assertTrue(host.await(() -> status() == ManagerStatus.CANCELLED_LOADING));
        assertNull(Podcast26042_PlaylistManager.getCurrentPlaylist());
    }

    /** The launcher's EXPAND of the bundled playlist, saved after expanding into expanded.dat. */
    private Intent expandIntent() {
        // The expansion starts from an empty playlist carrying the bundled id.
        // SAVE_AFTER_EXPANDING asks the job to write expanded.dat once the four resource arrays
        // are read.
        Podcast26042_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast26042", "Podcast").build());
        return new Intent(MANAGER + "action.EXPAND", null, host.app, Podcast26042_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast26042_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast26042_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast26042_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast26042_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.dat")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent cancelIntent() {
        return new Intent(MANAGER + "action.CANCEL", null, host.app, Podcast26042_PlaylistManager.class);
    }

    @Test
    public void aCancelThatReachesTheExpanderBeforeItRunsEndsTheJobCancelled() throws Exception {
        Podcast26042_PlaylistManager manager = host.service(Podcast26042_PlaylistManager.class);
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // The service's base context is replaced through reflection, so every getResources call
        // the job makes returns the blocking Resources below.
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        Context context = (Context) base.get(manager);
        Resources real = context.getResources();
        // Holds the job while it reads the arrays, after it made its expander.
        Resources held = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // This signals the test that the job is inside an array read. It then blocks for
                // up to 10 s until the cancel has been sent, then hands back the real array.
                reading.countDown();
                try {
                    cancelled.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return real.getStringArray(id);
            }
        };
        base.set(manager, new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return held;
            }
        });
        host.start(expandIntent());
        // Only once the job is held inside a read is the cancel started, so the cancel is certain
        // to arrive mid-expansion.
        assertTrue(reading.await(10, TimeUnit.SECONDS));

        host.start(cancelIntent());
        // Releasing the latch after the cancel lets the job resume and see the cancel before it
        // can save.
        cancelled.countDown();

        assertTrue(host.await(() -> status() == ManagerStatus.CANCELLED_EXPANDING));
        assertFalse(host.app.getFileStreamPath("expanded.dat").exists());
    }

    @Test
    public void aCancelSeenBeforeAnExpansionStartsEndsItWithOneError() {
        List<Intent> errors = host.record(MANAGER + "broadcast.ERROR");

        // The cancel is queued before the expand exists, so the manager sees it first.
        host.start(cancelIntent());
        host.start(expandIntent());
        // The assertions follow shutdown with no await, so they depend on shutdown letting the
        // queued work finish.
        host.shutdown();

        assertEquals(ManagerStatus.CANCELLED_EXPANDING, status());
        assertEquals(1, errors.size());
    }

    @Test
    public void theStatusHelpersFollowThePersistedStatus() {
        // Each row lines up with statuses: LOADING sets only isLoading, EXPANDING sets all three
        // flags, SAVING sets only isSaving, and FRESH sets none.
        boolean[][] expected = {
                // isLoading, isExpanding, isSaving
                {true, false, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        ManagerStatus[] statuses = {ManagerStatus.LOADING, ManagerStatus.EXPANDING, ManagerStatus.SAVING,
                ManagerStatus.FRESH};
        for (int i = 0; i < statuses.length; i++) {
            // The status name goes straight into the manager's preferences under "STATUS".
            // commit() writes synchronously, so readStatus sees it on the next line.
            host.app.getSharedPreferences("cloud.torviria.mahmudalibanna.Podcast26042.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", statuses[i].name()).commit();
            assertEquals(statuses[i], status());
            assertEquals(expected[i][0], Podcast26042_PlaylistManager.isLoading(host.app));
            assertEquals(expected[i][1], Podcast26042_PlaylistManager.isExpanding(host.app));
            assertEquals(expected[i][2], Podcast26042_PlaylistManager.isSaving(host.app));
        }
    }
}
