/*
 * Robolectric tests of AudioCacheService working with FileDownloader against a test AudioServer.
 * Each test gets a fresh Host and a service from host.service whose current file is
 * audio_cache.dat. A test records the local broadcasts it expects, triggers downloads, cancels,
 * deletes or saves, and waits with host.await until the state settles. The persistence tests shut
 * the host down and create a new one to model a restart, and the last test drives AudioCacheMap
 * directly.
 */
package cloud.torviria.mahmudalibanna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefixes of the cache's and the downloader's broadcast actions. FROM_URI names the extra
     * that both kinds of broadcast carry.
     */
    private static final String CACHE = "cloud.torviria.mahmudalibanna.AudioCache.broadcast.";
    private static final String DOWNLOADER = "cloud.torviria.mahmudalibanna.FileDownloader.broadcast.";
    private static final String FROM_URI = "cloud.torviria.mahmudalibanna.extra.FROM_URI";

    private AudioServer server;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = new AudioServer();
        host = new Host();
        cache = host.service(AudioCacheService.class);
        // Every test starts with audio_cache.dat as the current cache file.
        cache.setCurrentFile("audio_cache.dat");
    }

    @After
    public void tearDown() {
        host.shutdown();
        server.close();
    }

    /**
     * Starts a download, waits until the cache reports DOWNLOADED and returns the URL for further
     * checks.
     */
    private String downloaded(String path) {
        String url = server.url(path);
        assertTrue(cache.downloadFile(url, false));
        assertTrue(host.await(() -> cache.getStatus(url) == CacheItem.CacheState.DOWNLOADED));
        return url;
    }

    @Test
    public void downloadStoresTheBytesAndSendsTheAutoplayIntent() throws Exception {
        String url = server.url("/episode.mp3");
        List<Intent> downloaded = host.record(CACHE + "DOWNLOADED");
        final List<Intent> autoplayed = new ArrayList<>();
        // The autoplay PendingIntent sends this broadcast, so a recorded intent shows that
        // finishing the download ran the intent that was passed in.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplayed.add(intent);
            }
        }, new IntentFilter("cloud.torviria.mahmudalibanna.test.AUTOPLAY"), Context.RECEIVER_NOT_EXPORTED);
        // setPackage makes the broadcast explicit, so it reaches a receiver registered as not
        // exported.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 1,
                new Intent("cloud.torviria.mahmudalibanna.test.AUTOPLAY").setPackage(host.app.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);

        assertTrue(cache.startDownload(url, false, true, autoplay));
        assertTrue(host.await(() -> !autoplayed.isEmpty()));

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
        // The file at the cache's path must hold exactly the bytes that the server sent.
        assertArrayEquals(AudioServer.body(), Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        assertTrue(cache.getCacheItem(url).finished);
        assertTrue(cache.isInCache(url));
        assertEquals(url, downloaded.get(0).getStringExtra(FROM_URI));
    }

    @Test
    public void aFileAlreadyInTheCacheIsNotDownloadedAgain() {
        String url = downloaded("/episode.mp3");
        List<Intent> already = host.record(CACHE + "ALREADY_IN_CACHE");
        List<Intent> downloading = host.record(DOWNLOADER + "DOWNLOADING");

        // Returns true even though nothing is downloaded: ALREADY_IN_CACHE is sent instead, and
        // the status moves to READY.
        assertTrue(cache.downloadFile(url, false));
        // pump lets queued work run, so a DOWNLOADING broadcast, had one been sent, would have
        // been recorded.
        host.pump();

        assertEquals(1, already.size());
        assertTrue(downloading.isEmpty());
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(url));

        // An empty URL is refused.
        assertFalse(cache.startDownload("", false, false, null));
        // Recording starts here, so the SAVED broadcast seen belongs to the second download, after
        // which the service has also left the foreground.
        List<Intent> saved = host.record(CACHE + "SAVED");
        downloaded("/second.mp3");
        assertTrue(host.await(() -> !saved.isEmpty()));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerAndA404EndInErrorWithAMessage() {
        String html = server.url("/page.html");
        String missing = server.url("/missing.mp3");
        List<Intent> errors = host.record(DOWNLOADER + "ERROR");

        // FileDownloader handles requests one at a time, so the errors arrive in this order: first
        // the HTML page, refused for its text/html type, then the 404.
        cache.downloadFile(html, false);
        cache.downloadFile(missing, false);

        assertTrue(host.await(() -> errors.size() == 2));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(html));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(missing));
        assertTrue(errors.get(0).getStringExtra("cloud.torviria.mahmudalibanna.extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra("cloud.torviria.mahmudalibanna.extra.ERROR_MESSAGE").contains("404"));
        // A failed download leaves nothing in the cache.
        assertFalse(cache.isInCache(html));
    }

    @Test
    public void aCancelDuringADownloadEndsItCancelled() {
        String url = server.url("/slow.mp3");
        List<Intent> progress = host.record(DOWNLOADER + "PROGRESS");
        cache.downloadFile(url, false);
        // Waiting for the first PROGRESS broadcast makes the cancel hit a running download rather
        // than a queued one.
        assertTrue(host.await(() -> !progress.isEmpty()));
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getStatus(url));

        cache.cancelDownload(url);

        assertTrue(host.await(() -> cache.getStatus(url) == CacheItem.CacheState.CANCELLED));
        // Neither the final file nor the .part temp file may be left behind.
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(new File(cache.getTempPath(url)).exists());
    }

    @Test
    public void deletingADownloadRemovesItsFile() {
        String url = downloaded("/episode.mp3");
        List<Intent> deleted = host.record(CACHE + "DELETED");
        // Going offline first shows that deleting needs no network.
        goOffline();

        assertTrue(cache.deleteFile(url));

        assertTrue(host.await(() -> !deleted.isEmpty()));
        assertEquals(url, deleted.get(0).getStringExtra(FROM_URI));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(cache.isInCache(url));
        // The entry stays known with status READY rather than being dropped.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(url));
    }

    private void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkUtils.isNetworkAvailable reports false.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @Test
    public void withoutANetworkNoDownloadStarts() {
        goOffline();

        assertFalse(cache.startDownload(server.url("/episode.mp3"), false, false, null));
    }

    @Test
    public void statusesAndPositionsSurviveANewServiceInstance() {
        String url = server.url("/episode.mp3");
        cache.setProgressAndStatus(url, 4200, CacheItem.CacheState.PAUSED);
        String streamed = server.url("/streamed.mp3"), played = server.url("/played.mp3");
        cache.setProgressAndStatus(streamed, 100, CacheItem.CacheState.STREAMING);
        cache.setProgressAndStatus(played, 200, CacheItem.CacheState.PLAYING);
        // A new Host after shutdown models a restart, so only what was saved to audio_cache.dat
        // can come back.
        host.shutdown();

        host = new Host();
        cache = host.service(AudioCacheService.class);
        String early = server.url("/early.mp3");
        // Set before the saved file is loaded; the assertions below expect this entry to survive
        // the load with its position and status.
        cache.setProgressAndStatus(early, 500, CacheItem.CacheState.PAUSED);
        cache.setCurrentFile("audio_cache.dat");

        // Loading runs in the background, so the test waits for the saved position of 4200.
        assertTrue(host.await(() -> cache.getProgress(url) == 4200));
        assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus(url));
        // STREAMING and PLAYING come back as STOPPED after the restart, while PAUSED keeps its
        // state and position.
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(streamed));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(played));
        assertEquals(500, cache.getProgress(early));
        assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus(early));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavingIsSavedLater() throws Exception {
        String url = server.url("/episode.mp3");
        List<Intent> saved = host.record(CACHE + "SAVED");
        host.pump();
        cache.setProgress(url, 100);
        // Progress 100 is in memory when the save is requested. The next started service is then
        // run by hand.
        AudioCacheService.requestSave(host.app, cache);
        host.start(shadowOf(host.app).getNextStartedService());
        File file = host.app.getFileStreamPath("audio_cache.dat");
        // Polls for the file for up to about 10 seconds (2000 × 5 ms), so that the change below
        // lands while the save is under way.
        for (int i = 0; !file.exists() && i < 2000; i++) Thread.sleep(5);
        Thread.sleep(5);
        // Changed during the save. The reload below must see 200, which shows this change was
        // written by a later save.
        cache.setProgress(url, 200);
        assertTrue(host.await(() -> saved.size() == 1));
        host.shutdown();

        host = new Host();
        cache = host.service(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");

        assertTrue(host.await(() -> cache.getProgress(url) == 200));
    }

    @Test
    public void loadAndMergeFoldsAnotherCacheFileInAndDeletesIt() throws Exception {
        // Capacity 10 and no listener. writeTo produces the format that the service reads back.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setProgress("http://127.0.0.1/other.mp3", 777);
        File file = host.app.getFileStreamPath("Podcast26042_cache.dat");
        try (FileOutputStream out = new FileOutputStream(file)) {
            other.writeTo(out);
        }
        cache.setProgress("http://127.0.0.1/current.mp3", 555);

        cache.loadAndMerge("Podcast26042_cache.dat");

        // The merged entry shows up and the other cache file is deleted.
        assertTrue(host.await(() -> cache.getProgress("http://127.0.0.1/other.mp3") == 777 && !file.exists()));
        // The entry made before the merge keeps its value.
        assertEquals(555, cache.getProgress("http://127.0.0.1/current.mp3"));
    }

    @Test
    public void aDownloadOfAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = server.url("/slow.mp3");
        List<Intent> downloaded = host.record(CACHE + "DOWNLOADED");
        cache.downloadFile(url, false);
        // pump lets the download begin before the cache switches to another file.
        host.pump();

        cache.setCurrentFile("other_cache.dat");

        assertTrue(host.await(() -> !downloaded.isEmpty()));
        try (FileInputStream in = new FileInputStream(host.app.getFileStreamPath("audio_cache.dat"))) {
            // The completion is recorded in the file that was current when the download began, not
            // in the new one.
            assertTrue(AudioCacheMap.readFrom(in, 10).isInCache(url));
        }
        assertFalse(cache.hasCachedFile(url));
    }

    @Test
    public void aMapPastItsCapacityDeletesItsOldestFile() throws Exception {
        List<String> reported = new ArrayList<>();
        // With capacity 1, a second entry pushes out the first. The listener receives the key and
        // whether the deletion succeeded.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> reported.add(key + " " + success));
        map.setFinished("http://127.0.0.1/old.mp3", true);
        File oldFile = new File(map.getFilePath("http://127.0.0.1/old.mp3"));
        oldFile.getParentFile().mkdirs();
        assertTrue(oldFile.createNewFile());

        // Adding any entry past the capacity triggers eviction, here of the only older entry.
        map.setStatus("http://127.0.0.1/new.mp3", CacheItem.CacheState.READY);

        assertFalse(oldFile.exists());
        assertEquals(List.of("http://127.0.0.1/old.mp3 true"), reported);
        // The evicted key no longer has an entry, so its status reads NONE.
        assertEquals(CacheItem.CacheState.NONE, map.getStatus("http://127.0.0.1/old.mp3"));
    }
}
