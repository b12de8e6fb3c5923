/*
 * Runs AudioCacheService end to end against a local HTTP server that serves a whole audio body, an
 * HTML page, and an audio body that stalls halfway until the release latch opens. A receiver on
 * LocalBroadcastManager records every broadcast from the service and its helpers in arrival order.
 * runUntil drives the hosted services until a matching broadcast or condition appears, and fails
 * after 10 s with everything recorded so far. The tests then check item state, files on disk,
 * notifications and foreground status. setUp starts the server before the service so url() has a
 * port, and tearDown opens the latch before stopping the server.
 */
package syvito.somali;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs AudioCacheService with its real back-end services against an HTTP server on localhost.
 * Robolectric does not run started services, so SystemHost hands each started intent to one
 * instance per service class, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * 40000 bytes, so respond sends two halves of 20000 bytes, and the download's reported total
     * is 40000.
     */
    private static final byte[] AUDIO = new byte[40000];
    /**
     * FileDownloader's actions are spelled out from this prefix, as are the loader, saver and
     * updater actions below.
     */
    private static final String FD = "syvito.somali.FileDownloader.broadcast.";

    /**
     * Opens only once: after a test or tearDown counts it down, no later slow response stops
     * halfway.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final SystemHost host = new SystemHost();
    /**
     * Tests clear this list between phases, so received only finds broadcasts from the current
     * phase.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Captured when PROGRESS arrives, because the download notification is gone again by the time
     * DOWNLOADED is seen.
     */
    private Notification progressNotification;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if ((FD + "PROGRESS").equals(intent.getAction()))
                progressNotification = shadowOf(notificationManager()).getNotification(R.id.audio_download_notification);
        }
    };
    private HttpServer server;
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached pool keeps a stalled slow response from blocking requests made while it waits.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/episode.mp3", exchange -> respond(exchange, "audio/mpeg", AUDIO, false));
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html", "<html/>".getBytes(), false));
        server.createContext("/slow.mp3", exchange -> respond(exchange, "audio/mpeg", AUDIO, true));
        server.start();
        cache = host.start(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.DOWNLOADING, AudioCacheService.DOWNLOADED,
                AudioCacheService.ALREADY_IN_CACHE, AudioCacheService.DELETED, AudioCacheService.ERROR,
                AudioCacheService.LOADED, AudioCacheService.SAVED, FD + "PROGRESS", FD + "CANCELLED",
                "syvito.somali.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "syvito.somali.AudioCacheSaver.broadcast.SAVED", "syvito.somali.AudioCacheUpdater.broadcast.SAVED"})
            filter.addAction(action);
        // A filter must name every category an intent carries, so this lets broadcasts that carry
        // CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test, so nothing of this test may stay registered.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Services go first, then the latch is opened so a stalled response can finish, and only
        // then is the server stopped without a grace delay.
        host.destroy();
        release.countDown();
        server.stop(0);
    }

    /**
     * Sends the body; a slow answer stops halfway until the test releases it.
     */
    private void respond(HttpExchange exchange, String type, byte[] body, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A fixed length is announced before the body, which is where the download's total of
        // AUDIO.length comes from.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, body.length / 2);
            // The first half is flushed before any wait, so the client reports progress while the
            // slow response is stalled.
            out.flush();
            if (slow)
                release.await(10, TimeUnit.SECONDS);
            out.write(body, body.length / 2, body.length - body.length / 2);
        }
        catch (InterruptedException e) {
            // The exchange handler may only throw IOException, so an interrupt is wrapped in one.
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        // If host.run returns false the condition never held in time, and the failure lists every
        // broadcast recorded.
        if (!host.run(10000, condition))
            fail("timed out; broadcasts: " + broadcasts);
    }

    private Intent runUntil(String action, String filename) throws InterruptedException {
        runUntil(() -> received(action, filename) != null);
        // Looks the broadcast up again, returning the first match in arrival order.
        return received(action, filename);
    }

    private Intent runUntil(String action) throws InterruptedException {
        return runUntil(action, null);
    }

    private Intent received(String action, String filename) {
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(action)
                    && (filename == null || filename.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME))))
                return intent;
        return null;
    }

    /**
     * Runs the services until nothing more is broadcast for a while.
     */
    private void settle() throws InterruptedException {
        // seen starts at -1, so the first round always resets quiet; the loop ends after 20 rounds
        // in a row, about 200 ms of sleep, in which nothing new was broadcast.
        for (int seen = -1, quiet = 0; quiet < 20; Thread.sleep(10)) {
            host.deliver();
            host.idle();
            quiet = broadcasts.size() == seen ? quiet + 1 : 0;
            seen = broadcasts.size();
        }
    }

    private void download(String uri) throws InterruptedException {
        // Leaves the episode downloaded and the broadcast list empty, so the test after it sees
        // only its own broadcasts.
        assertTrue(cache.startDownload(uri, false));
        runUntil(AudioCacheService.DOWNLOADED);
        broadcasts.clear();
    }

    @Test
    public void downloadFetchesTheEpisodeIntoTheCache() throws Exception {
        String uri = url("/episode.mp3");
        // The test later finds this PendingIntent's "test.AUTOPLAY" action among the application's
        // sent broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(AudioCacheService.DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));

        assertEquals(uri, runUntil(AudioCacheService.DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(uri, received(AudioCacheService.DOWNLOADING, null).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        Intent progress = received(FD + "PROGRESS", null);
        // The total equals the Content-Length sent by respond, 40000.
        assertEquals(AUDIO.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(AUDIO.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getCachedFilePath(uri)).toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItemState(uri));
        assertTrue(cache.getCacheItem(uri).pinned);
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The notification is cancelled and foreground ended once the download is done.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(notificationManager()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aCachedEpisodeIsNotFetchedAgain() throws Exception {
        String uri = url("/episode.mp3");
        download(uri);
        // The second request still returns true, but answers ALREADY_IN_CACHE without starting a
        // service or posting a notification.
        assertTrue(cache.startDownload(uri, false));
        assertEquals(uri, runUntil(AudioCacheService.ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    @Test
    public void cancelStopsARunningDownloadAndDropsThePartialFile() throws Exception {
        String uri = url("/slow.mp3");
        assertTrue(cache.startDownload(uri, false));
        // PROGRESS means the first half arrived and the server is now stalled on the latch.
        runUntil(FD + "PROGRESS");
        cache.cancelDownload(uri);
        // The cancel is delivered before the latch opens, so it lands while the transfer is still
        // stalled.
        host.deliver();
        release.countDown();
        runUntil(FD + "CANCELLED");
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItemState(uri));
        assertFalse(new File(cache.getCachedFilePath(uri)).exists());
        // Neither the final file nor its ".part" file stays behind.
        assertFalse(new File(cache.getCachedFilePath(uri) + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = url("/episode.mp3");
        download(uri);
        app.startService(new Intent(AudioCacheService.DELETE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        assertEquals(uri, runUntil(AudioCacheService.DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(new File(cache.getCachedFilePath(uri)).exists());
        assertFalse(cache.getCacheItem(uri).pinned);
        // A deleted episode stays in the map as READY and unpinned.
        assertEquals(CacheItem.CacheStatus.READY, cache.getItemState(uri));
    }

    @Test
    public void failedDownloadsEndInErrorsTheScreensShow() throws Exception {
        // Two failures: an HTML content type served at an .mp3 path, and a URL on port 1, which
        // this test does not serve.
        for (String uri : new String[] {url("/page.mp3"), "http://localhost:1/episode.mp3"}) {
            assertTrue(cache.startDownload(uri, false));
            Intent error = runUntil(AudioCacheService.ERROR);
            assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            assertFalse(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).isEmpty());
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getItemState(uri));
            assertFalse(new File(cache.getCachedFilePath(uri)).exists());
            // Cleared so the next round's runUntil cannot match this round's ERROR.
            broadcasts.clear();
        }

        // Offline nothing is queued and no notification stays up.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network startDownload returns false and the episode never enters the map.
        assertFalse(cache.startDownload(url("/episode.mp3"), false));
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(CacheItem.CacheStatus.NONE, cache.getItemState(url("/episode.mp3")));
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    /** What was set before any cache file was chosen stays in the first one chosen. */
    @Test
    public void theFirstCacheFileKeepsWhatWasSetBefore() throws Exception {
        String played = url("/episode.mp3");
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // The position and state are set before any cache file is current.
        cache.setItemPositionAndState(played, 5000, CacheItem.CacheStatus.PAUSED);
        cache.setCurrentFile("audio_cache.dat");
        // The loader finds no file, and the values set earlier remain.
        runUntil("syvito.somali.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getItemState(played));
        assertEquals(5000, cache.getItemPosition(played));
    }

    @Test
    public void theCacheIsSavedMergedAndReloadedAfterARestart() throws Exception {
        String played = url("/episode.mp3");
        String downloaded = url("/slow.mp3");
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast9920_cache.dat", null);
        // A screen's old cache file gets a saved position and a download that ends after the
        // current file has changed, so AudioCacheUpdater records it there.
        cache.setCurrentFile("Podcast9920_cache.dat");
        // Waits for the loader to settle the file before values are written to it.
        runUntil("syvito.somali.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        cache.setItemPositionAndState(played, 5000, CacheItem.CacheStatus.PAUSED);
        assertTrue(cache.startDownload(downloaded, false));
        // The download is left stalled while the old file is still current.
        runUntil(FD + "PROGRESS");
        cache.setCurrentFile("audio_cache.dat");
        // Switching files saves the old one under its own name first.
        runUntil(AudioCacheService.SAVED, "Podcast9920_cache.dat");
        // Only now may the download finish, after the current file has changed.
        release.countDown();
        runUntil("syvito.somali.AudioCacheUpdater.broadcast.SAVED");
        runUntil(AudioCacheService.DOWNLOADED);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Loading the old file merges it into the current one, after which the old file is
        // removed.
        cache.mergeCacheFile("Podcast9920_cache.dat");
        runUntil(AudioCacheService.LOADED, "Podcast9920_cache.dat");
        runUntil(() -> !app.getFileStreamPath("Podcast9920_cache.dat").exists());
        // Lets saves started by the merge finish before the service is stopped.
        settle();

        // Restart: the map is written on destroy, and a new process knows no map.
        host.stop(AudioCacheService.class);
        // Lets the write done on destroy complete before the new instance is started.
        settle();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        cache = host.start(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        runUntil(AudioCacheService.LOADED, "audio_cache.dat");
        // Both the position from the merged file and the download it recorded survive the restart.
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getItemState(played));
        assertEquals(5000, cache.getItemPosition(played));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItemState(downloaded));
        assertTrue(cache.getCacheItem(downloaded).pinned);
        assertTrue(cache.hasCachedFile(downloaded));
    }
}
