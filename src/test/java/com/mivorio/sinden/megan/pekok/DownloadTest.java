/*
 * Tests the audio cache service's download path end to end against an HTTP server on a loopback
 * port that always answers with the same 20,000-byte body. ServiceHost hands started intents to
 * the service and records its broadcasts. Each test starts downloads by intent or by direct call,
 * then drives the main looper with runUntil until an expected broadcast or status appears. It then
 * checks cache items, files on disk, notifications and broadcasts. The /held path stalls a
 * response midway until the release latch opens, so a cancel or a cache-file switch can happen
 * while bytes are still arriving.
 */
package com.mivorio.sinden.megan.pekok;

import static com.mivorio.sinden.megan.pekok.ServiceHost.PREFIX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Filled in setUp with byte value i wrapping every 256, so a truncated or shifted file fails
     * assertArrayEquals; its length is also the declared Content-Length and the expected progress
     * maximum.
     */
    private static final byte[] AUDIO = new byte[20_000];

    private ServiceHost host;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * Scheme, loopback host and the port the system picked; every test URL is this plus a path.
     */
    private String base;
    /** /held.mp3 sends half its body, then 100 bytes every 100 ms until this lets the rest go. */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, and the cached pool keeps a held response
        // from blocking other requests.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.createContext("/", this::serve);
        this.server.start();
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();
        // A null stream means broadcasts are only recorded, not printed; the service is created
        // here so tests can call it directly before any intent is delivered.
        this.host = new ServiceHost(null);
        this.service = this.host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Opening the latch first lets a held response write its remainder at once instead of
        // trickling on while the service and server shut down.
        this.release.countDown();
        this.host.close();
        this.server.stop(0);
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        // The type depends only on the suffix, so /missing.mp3 also claims audio/mpeg before its
        // 404.
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        if (path.startsWith("/missing")) {
            // A length of -1 sends the 404 with no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Every other path declares the full 20,000 bytes up front, so the client knows the total
        // before the body arrives.
        exchange.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.startsWith("/held")) {
                out.write(AUDIO, 0, AUDIO.length / 2);
                out.flush();
                // After the first 10,000 bytes, each wait of up to 100 ms either sends 100 more
                // bytes or, once released, the whole remainder; if released at sent = 12,000, the
                // last write is 8,000 bytes. Unreleased, the loop runs 100 times, about ten
                // seconds.
                for (int sent = AUDIO.length / 2; sent < AUDIO.length; sent += 100) {
                    if (this.release.await(100, TimeUnit.MILLISECONDS)) {
                        out.write(AUDIO, sent, AUDIO.length - sent);
                        break;
                    }
                    out.write(AUDIO, sent, 100);
                    out.flush();
                }
            } else {
                out.write(AUDIO);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the stream closes short of its declared length.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * startService only queues this intent; it reaches the service when runUntil drains the queue.
     */
    private Intent download(String url) {
        return new Intent(this.host.app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action.DOWNLOAD")
                .putExtra(PREFIX + "extra.FROM_URI", url);
    }

    @Test
    public void downloadsIntoTheCacheAndSavesIt() throws Exception {
        String a = this.base + "/a.mp3";
        String b = this.base + "/b.mp3";
        this.service.setCurrentCacheFile("downloads");
        PendingIntent play = PendingIntent.getBroadcast(this.host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // a arrives by intent with autoplay and b by direct call, so both entry points are
        // covered; waiting for SAVED assumes it comes after both downloads.
        this.host.app.startService(download(a).putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play));
        assertTrue(this.service.downloadFile(b));
        assertTrue(this.host.runUntil(() -> !this.host.received("SAVED").isEmpty()));

        assertEquals(2, this.host.received("DOWNLOADING").size());
        assertEquals(2, this.host.received("DOWNLOADED").size());
        for (String url : new String[]{a, b}) {
            assertTrue(this.service.isCached(url));
            assertEquals(CacheItem.Status.DOWNLOADED, this.service.getCacheItem(url).status);
            File file = new File(this.service.getCachePath(url));
            assertEquals(this.service.cacheMap.getDirectory(), file.getParent());
            assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        }
        Intent downloaded = this.host.received("DOWNLOADED").get(0);
        assertEquals(this.service.getCachePath(downloaded.getStringExtra(PREFIX + "extra.FROM_URI")),
                downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
        // The first broadcast sent through the app is the autoplay PendingIntent firing.
        assertEquals("play", shadowOf(this.host.app).getBroadcastIntents().get(0).getAction());
        assertEquals("downloads", this.host.received("SAVED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(this.host.app.getFileStreamPath("downloads").exists());

        // Starting a second time for a cached URL must answer ALREADY_IN_CACHE and leave the item
        // READY instead of fetching again.
        this.host.app.startService(download(a));
        assertTrue(this.host.runUntil(() -> !this.host.received("ALREADY_IN_CACHE").isEmpty()));
        assertEquals(CacheItem.Status.READY, this.service.getCacheItem(a).status);
        // No download is counted, so the notification goes again.
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndHttpErrorKeepNoFile() throws Exception {
        String page = this.base + "/page.html";
        String missing = this.base + "/missing.mp3";
        this.service.downloadFile(page);
        this.service.downloadFile(missing);
        assertTrue(this.host.runUntil(() -> this.host.received("ERROR").size() == 2));
        // The two ERROR broadcasts are joined because their order is not fixed; the joined text
        // also serves as the failure message.
        String messages = this.host.received("ERROR").get(0).getStringExtra(PREFIX + "extra.FILE")
                + this.host.received("ERROR").get(1).getStringExtra(PREFIX + "extra.FILE");
        assertTrue(messages, messages.contains("text/html") && messages.contains("404"));
        for (String url : new String[]{page, missing}) {
            assertEquals(CacheItem.Status.ERROR, this.service.getCacheItem(url).status);
            assertFalse(this.service.isCached(url));
            assertFalse(new File(this.service.getCachePath(url)).exists());
        }
        assertTrue(this.host.received("DOWNLOADED").isEmpty());
    }

    @Test
    public void cancelStopsTheDownloadInFlight() throws Exception {
        String url = this.base + "/held.mp3";
        this.service.downloadFile(url);
        NotificationManager notifications = this.host.app.getSystemService(NotificationManager.class);
        // The held response keeps the download running, so progress above zero shows the
        // notification while the status is still DOWNLOADING.
        assertTrue(this.host.runUntil(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        }));
        Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(AUDIO.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.Status.DOWNLOADING, this.service.getCacheItem(url).status);

        this.service.cancelDownload(url);
        assertTrue(this.host.runUntil(() -> this.service.getCacheItem(url).status == CacheItem.Status.CANCELLED));
        String path = this.service.getCachePath(url);
        assertFalse(new File(path).exists());
        // Neither the final file nor a .part file may remain after a cancel.
        assertFalse(new File(path + ".part").exists());
        assertFalse(this.service.isCached(url));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = this.base + "/held.mp3";
        this.service.setCurrentCacheFile("first");
        this.service.downloadFile(url);
        assertTrue(this.host.runUntil(() -> this.service.getCacheItem(url).status == CacheItem.Status.DOWNLOADING));
        // The switch happens while the held response is still stalled, so the download finishes
        // after "second" is current.
        this.service.setCurrentCacheFile("second");
        this.release.countDown();
        assertTrue(this.host.runUntil(() -> !this.host.received("DOWNLOADED").isEmpty()));
        // Half a second more shows that no second DOWNLOADED broadcast follows the first.
        this.host.runHalfASecond();
        assertEquals(1, this.host.received("DOWNLOADED").size());
        assertFalse(this.service.isTracked(url));
        assertTrue(shadowOf(this.service).isForegroundStopped());

        // A load of the first file shows the download.
        AudioCacheService.registerCacheMap("first", null);
        this.service.setCurrentCacheFile("first");
        assertTrue(this.host.runUntil(() -> this.service.isCached(url)));
        // The path in the broadcast must match what the reloaded "first" map reports, and the file
        // must hold the full body.
        String path = this.host.received("DOWNLOADED").get(0).getStringExtra(PREFIX + "extra.TO_PATH");
        assertEquals(path, this.service.getCachePath(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
    }
}
