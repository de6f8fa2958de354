/*
 * Drives a real download run. It starts the service, gets the instance through its ServiceBinder
 * and points it at a cache file. It then sends one DOWNLOAD start per URL and waits until no URL
 * is QUEUED or DOWNLOADING. Finally it forces a save and prints the cache file and each URL's
 * outcome.
 */
package com.mivorio.sinden.megan.pekok;

import static com.mivorio.sinden.megan.pekok.ServiceHost.PREFIX;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts AudioCacheService under Robolectric, its host here, and downloads the comma-separated
 * URLs of the property "urls" into the cache file of the property "cache", then saves the cache
 * and says where the files went. Every AudioCache broadcast is printed. Not part of the test run:
 * README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    @Test
    public void run() throws Exception {
        // Given System.out, where the tests pass null.
        ServiceHost host = new ServiceHost(System.out);
        Intent start = new Intent(host.app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action.START");
        host.app.startService(start);
        // Called with an always-true condition, right after the START, before the hosted service
        // is bound.
        host.runUntil(() -> true);
        AudioCacheService service = (AudioCacheService) ((ServiceBinder<?>) host.service(AudioCacheService.class).onBind(start)).getService();
        String cache = System.getProperty("cache", "audio_cache");
        service.setCurrentCacheFile(cache);

        // An empty property splits into one empty URL, which is sent as a DOWNLOAD with an empty
        // FROM_URI.
        String[] urls = System.getProperty("urls", "").split(",");
        for (String url : urls) {
            host.app.startService(new Intent(host.app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action.DOWNLOAD")
                    .putExtra(PREFIX + "extra.FROM_URI", url.trim()));
        }
        host.runUntil(() -> {
            for (String url : urls) {
                // Every other status, ERROR and CANCELLED included, counts as finished.
                CacheItem.Status status = service.getCacheItem(url.trim()).status;
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    return false;
                }
            }
            return true;
        });
        // The save after the last download.
        host.runHalfASecond();

        // Counted before the request, so the wait below needs a new SAVED and not one left over
        // from an earlier save.
        int saved = host.received("SAVED").size();
        host.app.startService(new Intent(host.app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", cache));
        host.runUntil(() -> host.received("SAVED").size() > saved);

        System.out.println("cache file " + cache + ": " + host.app.getFileStreamPath(cache) + " (" + host.app.getFileStreamPath(cache).length() + " bytes)");
        for (String url : urls) {
            // getCachePath gives "" for a URL without a file, which is why the file is printed
            // only for cached URLs.
            File file = new File(service.getCachePath(url.trim()));
            System.out.println(url.trim() + ": " + service.getCacheItem(url.trim()).status
                    + (service.isCached(url.trim()) ? ", " + file + " (" + file.length() + " bytes)" : ""));
        }
        host.close();
    }
}
