/*
 * Loads a saved cache file on a worker thread. FILENAME names a file in the app's private files
 * directory. That file is parsed into a fresh AudioCacheMap and handed to
 * AudioCacheService.registerCacheMap. Every request is answered with a local broadcast whose
 * action ends in the result.
 */
package com.mivorio.sinden.megan.pekok;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name and answers LOADED;
 * FILE_NOT_FOUND when there is no such file, ERROR when it cannot be read.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.mivorio.sinden.megan.pekok.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                // Created with no delete listener. readFrom only fills in entries, so the map ends
                // up with exactly the file's lines, and a URL that appears twice keeps its last
                // line.
                AudioCacheMap map = new AudioCacheMap(null);
                map.readFrom(file);
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            } catch (IOException | IllegalArgumentException e) {
                // The IllegalArgumentException comes from a status name that CacheItem.Status does
                // not have. Either failure leaves the map unregistered.
                result = "ERROR";
            }
        }
        Intent answer = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "extra.FILENAME", filename);
        // MERGE_AND_DELETE is passed back unchanged, false when the request lacks it, so the
        // receiver knows what the load was for.
        answer.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
