/*
 * Checks AudioCacheService's entry state, status broadcasts and deletes under Robolectric. Each
 * test gets a fresh ServiceHost and the service instance it hosts, and closes the host afterwards.
 * Deletes are started either by a DELETE start or by calling deleteCachedFile directly. Their
 * outcome is read from the DELETED or ERROR broadcasts the host received and from the entry state
 * afterwards.
 */
package com.mivorio.sinden.megan.pekok;

import static com.mivorio.sinden.megan.pekok.ServiceHost.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp() {
        // null where the example passes System.out.
        this.host = new ServiceHost(null);
        this.service = this.host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        this.host.close();
    }

    private Intent action(String action) {
        return new Intent(this.host.app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + action);
    }

    /** A cached entry whose file is at the returned path. */
    private File cachedFile(String url) throws Exception {
        // Names the file through the package-visible cacheMap; getCachePath then resolves it under
        // the map's directory.
        this.service.cacheMap.setFileName(url, "song.mp3");
        this.service.setAvailable(url, true);
        File file = new File(this.service.getCachePath(url));
        // Only the folder is created; each test decides whether the file itself exists.
        file.getParentFile().mkdirs();
        return file;
    }

    @Test
    public void startKeepsTheServiceAndBindingGivesIt() throws Exception {
        // onStartCommand is called directly rather than through startService so that its return
        // value can be checked.
        assertEquals(Service.START_NOT_STICKY, this.service.onStartCommand(action("START"), 0, 1));
        ServiceBinder<?> binder = (ServiceBinder<?>) this.service.onBind(action("START"));
        assertSame(this.service, binder.getService());
        NotificationManager notifications = this.host.app.getSystemService(NotificationManager.class);
        // The channel that foregroundNotification uses by id must exist under this name.
        assertEquals("Audio downloads", notifications.getNotificationChannel("audio_cache").getName());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        String url = "http://127.0.0.1/a.mp3";
        File file = cachedFile(url);
        // createNewFile returns true only if the file did not exist yet, so the test starts from a
        // fresh file.
        assertTrue(file.createNewFile());
        this.host.app.startService(action("DELETE").putExtra(PREFIX + "extra.FROM_URI", url));
        // The DELETE start runs asynchronously, so the test waits for the DELETED broadcast before
        // checking the file and the entry.
        assertTrue(this.host.runUntil(() -> !this.host.received("DELETED").isEmpty()));
        // The broadcast names the full file path, not the URL.
        assertEquals(file.getPath(), this.host.received("DELETED").get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(this.service.isCached(url));
        // A reset entry and a removed entry would both read READY here.
        assertEquals(CacheItem.Status.READY, this.service.getCacheItem(url).status);
    }

    @Test
    public void deleteThatFailsSaysWhichFile() throws Exception {
        String url = "http://127.0.0.1/a.mp3";
        File file = cachedFile(url);
        // A folder that is not empty cannot be deleted.
        assertTrue(new File(file, "inside").mkdirs());
        // true means only that the delete was started; the failure arrives later as ERROR.
        assertTrue(this.service.deleteCachedFile(url));
        assertTrue(this.host.runUntil(() -> !this.host.received("ERROR").isEmpty()));
        Intent error = this.host.received("ERROR").get(0);
        assertEquals("Unable to delete " + file.getPath(), error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        // The error names the URL in FILE, while its message names the path.
        assertEquals(url, error.getStringExtra(PREFIX + "extra.FILE"));
        // A failed delete leaves the entry cached.
        assertTrue(this.service.isCached(url));
    }

    @Test
    public void deleteRefusesWhatIsNotCachedOrNotWritable() throws Exception {
        String url = "http://127.0.0.1/a.mp3";
        // An empty URL and a URL with no cached entry are both refused.
        assertFalse(this.service.deleteCachedFile(""));
        assertFalse(this.service.deleteCachedFile(url));
        assertTrue(cachedFile(url).createNewFile());
        // Read-only storage makes the service refuse, so the state is set back to MEDIA_MOUNTED
        // before the test goes on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(this.service.deleteCachedFile(url));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A file that is already gone only resets the entry.
        assertTrue(new File(this.service.getCachePath(url)).delete());
        // A file that is already missing still gives true and clears the cached flag.
        assertTrue(this.service.deleteCachedFile(url));
        assertFalse(this.service.isCached(url));
    }

    @Test
    public void entryStateAndStatusChanges() throws Exception {
        String url = "http://127.0.0.1/a.mp3";
        // An unknown URL is untracked and its path is "".
        assertFalse(this.service.isTracked(url));
        assertEquals("", this.service.getCachePath(url));
        this.service.setStatus(url, CacheItem.Status.QUEUED);
        // Repeated on purpose: the count of one STATUS_CHANGE below holds only because an
        // unchanged status sends nothing.
        this.service.setStatus(url, CacheItem.Status.QUEUED);
        // Progress changes the entry silently, with no STATUS_CHANGE.
        this.service.setProgress(url, 40);
        this.host.runUntil(() -> true);
        assertEquals(1, this.host.received("STATUS_CHANGE").size());
        Intent change = this.host.received("STATUS_CHANGE").get(0);
        assertEquals("QUEUED", change.getStringExtra(PREFIX + "extra.STATUS"));
        // A status change names the URL in FILE, as the delete error does.
        assertEquals(url, change.getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(this.service.isTracked(url));
        assertFalse(this.service.isCached(url));
        assertEquals(40, this.service.getCacheItem(url).progress);
    }
}
