/*
 * Covers the cache file life cycle through AudioCacheService: saving with SAVE_CACHE, loading with
 * LOAD_CACHE, switching files with setCurrentCacheFile and merging another file in with loadCache.
 * Results are checked both against the recorded broadcasts and by parsing the written file into a
 * fresh AudioCacheMap with saved(). Because maps are registered by file name in AudioCacheService,
 * tests call registerCacheMap(name, null) when the next step must depend on the file alone.
 */
package com.mivorio.sinden.megan.pekok;

import static com.mivorio.sinden.megan.pekok.ServiceHost.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    private static final String ONE = "http://127.0.0.1/one.mp3";
    private static final String TWO = "http://127.0.0.1/two.mp3";

    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp() {
        this.host = new ServiceHost(null);
        this.service = this.host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        this.host.close();
    }

    private Intent action(String action, String filename) {
        return new Intent(this.host.app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + action)
                .putExtra(PREFIX + "extra.FILENAME", filename);
    }

    /** ONE cached in one.mp3, TWO queued. */
    private void addEntries() {
        // cacheMap is reached directly to name the file, and setAvailable then marks the entry
        // cached.
        this.service.cacheMap.setFileName(ONE, "one.mp3");
        this.service.setAvailable(ONE, true);
        this.service.setStatus(ONE, CacheItem.Status.DOWNLOADED);
        this.service.setStatus(TWO, CacheItem.Status.QUEUED);
    }

    private AudioCacheMap saved(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // Reads what is on disk, independent of any registered map.
        map.readFrom(this.host.app.getFileStreamPath(filename));
        return map;
    }

    @Test
    public void saveWritesTheFileOnlyIfChangedWhenAsked() throws Exception {
        // The current file is named first, which the save at the end, when the service is
        // destroyed, relies on.
        this.service.setCurrentCacheFile("saved");
        addEntries();
        this.host.app.startService(action("SAVE_CACHE", "saved"));
        assertTrue(this.host.runUntil(() -> !this.host.received("SAVED").isEmpty()));
        assertEquals("saved", this.host.received("SAVED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        File file = this.host.app.getFileStreamPath("saved");
        assertTrue(saved("saved").isCached(ONE));
        assertEquals(CacheItem.Status.QUEUED, saved("saved").getStatus(TWO));

        // The file is removed so the next steps can tell from its existence whether anything was
        // written.
        assertTrue(file.delete());
        // An empty FILENAME with ONLY_IF_CHANGED, and no change since the last save, must write
        // nothing. Half a second is allowed for a write that should not happen.
        this.host.app.startService(action("SAVE_CACHE", "").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        this.host.runHalfASecond();
        assertFalse(file.exists());

        // A real change followed by destroying the service must reach the file, shown by the file
        // coming back non-empty with TWO as ERROR.
        this.service.setStatus(TWO, CacheItem.Status.ERROR);
        this.host.destroy(AudioCacheService.class);
        assertTrue(this.host.runUntil(() -> file.length() > 0));
        assertEquals(CacheItem.Status.ERROR, saved("saved").getStatus(TWO));
    }

    @Test
    public void loadBringsTheEntriesBack() throws Exception {
        addEntries();
        // Saved under "loaded" without making it the current file.
        this.host.app.startService(action("SAVE_CACHE", "loaded"));
        assertTrue(this.host.runUntil(() -> !this.host.received("SAVED").isEmpty()));
        // Drops the map registered under "loaded", so the entries checked below can only come from
        // the file.
        AudioCacheService.registerCacheMap("loaded", null);
        this.host.destroy(AudioCacheService.class);
        this.service = this.host.service(AudioCacheService.class);
        // The new instance starts without ONE.
        assertFalse(this.service.isTracked(ONE));

        this.host.app.startService(action("LOAD_CACHE", "loaded"));
        assertTrue(this.host.runUntil(() -> !this.host.received("LOADED").isEmpty()));
        assertTrue(this.service.isCached(ONE));
        assertTrue(this.service.isTracked(TWO));
        // Only the file name was stored; the path is rebuilt under the map's directory.
        assertEquals(new File(this.service.cacheMap.getDirectory(), "one.mp3").getPath(), this.service.getCachePath(ONE));

        // Loading a file that was never written must end in an ERROR broadcast.
        this.host.app.startService(action("LOAD_CACHE", "never-saved"));
        assertTrue(this.host.runUntil(() -> !this.host.received("ERROR").isEmpty()));
    }

    @Test
    public void switchingSavesTheOldFileAndLoadsTheNew() throws Exception {
        this.service.setCurrentCacheFile("first");
        this.service.setStatus(ONE, CacheItem.Status.QUEUED);
        // Switching saves "first" in the background; the wait below is for that SAVED.
        this.service.setCurrentCacheFile("second");
        assertTrue(this.host.runUntil(() -> !this.host.received("SAVED").isEmpty()));
        // "second" starts empty, so ONE is no longer visible.
        assertFalse(this.service.isTracked(ONE));
        this.service.setStatus(TWO, CacheItem.Status.QUEUED);
        this.service.setCurrentCacheFile("first");
        // Switching back shows "first"'s entries at once, with no wait, and TWO stays with
        // "second".
        assertTrue(this.service.isTracked(ONE));
        assertFalse(this.service.isTracked(TWO));
        // Each of the two switches saved its old file, so two SAVED broadcasts arrive in all.
        assertTrue(this.host.runUntil(() -> this.host.received("SAVED").size() == 2));
        // The file of "first" holds only its own entry.
        assertTrue(saved("first").contains(ONE) && !saved("first").contains(TWO));

        // With the registration of "second" dropped, switching to it has to read the saved file,
        // so a LOADED broadcast is awaited.
        AudioCacheService.registerCacheMap("second", null);
        this.service.setCurrentCacheFile("second");
        assertTrue(this.host.runUntil(() -> !this.host.received("LOADED").isEmpty()));
        assertTrue(this.service.isTracked(TWO));
        assertFalse(this.service.isTracked(ONE));
    }

    @Test
    public void mergeTakesTheOtherFilesEntriesAndDeletesIt() throws Exception {
        this.service.setCurrentCacheFile("current");
        // The current map has ONE cached in one.mp3; the other file names an uncached old.mp3.
        this.service.cacheMap.setFileName(ONE, "one.mp3");
        this.service.setAvailable(ONE, true);
        File old = new File(this.service.cacheMap.getDirectory(), "old.mp3");
        // old.mp3 must exist on disk, because mergeFrom deletes a losing file only if it exists.
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile());
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFileName(ONE, "old.mp3");
        other.setStatus(TWO, CacheItem.Status.QUEUED);
        File otherFile = this.host.app.getFileStreamPath("other");
        // Written directly with writeTo, so "other" exists only as a file and is never registered.
        other.writeTo(otherFile);

        // The wait covers both the DELETED broadcast for old.mp3 and the disappearance of the file
        // "other".
        this.service.loadCache("other");
        assertTrue(this.host.runUntil(() -> !this.host.received("DELETED").isEmpty() && !otherFile.exists()));
        assertEquals("other", this.host.received("LOADED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        // The cached entry beats the uncached one, so ONE keeps one.mp3.
        assertTrue(this.service.isCached(ONE));
        assertTrue(this.service.getCachePath(ONE).endsWith("one.mp3"));
        // TWO existed only in "other" and is taken over as it was.
        assertTrue(this.service.isTracked(TWO));
        assertFalse(old.exists());
        // DELETED names the path of the losing file.
        assertEquals(old.getPath(), this.host.received("DELETED").get(0).getStringExtra(PREFIX + "extra.TO_PATH"));

        // With the file "other" gone, a second loadCache of that name must start no service.
        this.service.loadCache("other");
        assertNull(shadowOf(this.host.app).peekNextStartedService());
    }
}
