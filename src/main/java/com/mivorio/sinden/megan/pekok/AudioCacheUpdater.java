/*
 * Writes one finished download straight into a cache file on the worker thread of a foreground
 * IntentService. It uses the map registered with AudioCacheService if there is one, and otherwise
 * rebuilds a map from the file. The answer starts as ERROR with every request extra copied in, and
 * becomes SAVED only after writeTo succeeds.
 */
package com.mivorio.sinden.megan.pekok;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file that is no longer current: KEY is marked
 * cached, DOWNLOADED, with PATH's file, in the map of AUDIO_CACHE_FILENAME (the registered one,
 * else the one in the file), and the file is written. Answers SAVED or ERROR with the extras it
 * was given.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.mivorio.sinden.megan.pekok.";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        // Built as ERROR from the start, so every exception path only has to skip the setAction
        // that switches it to SAVED.
        Intent answer = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied into the answer, so the receiver gets KEY, PATH and the
        // rest back however the update ends.
        answer.putExtras(intent);
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // With no registered map, a throwaway map is filled from the file, or left empty if
            // the file is missing. It is written back but never registered.
            if (map == null) {
                map = new AudioCacheMap(null);
                if (file.exists()) {
                    // readFrom can also throw IllegalArgumentException for an unknown status name;
                    // both kinds of failure are answered with ERROR.
                    map.readFrom(file);
                }
            }
            map.setCached(key, true);
            // Only the name part of PATH is stored, because getPath rebuilds the full path from
            // getDirectory(). Example: ".../AudioCache/x.mp3" is stored as "x.mp3".
            map.setFileName(key, new File(intent.getStringExtra(PREFIX + "extra.PATH")).getName());
            // Set last, so a status listener on a registered map sees the entry already cached and
            // pointing at its file.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is rewritten, so a registered map's other changes reach the file as
            // well.
            map.writeTo(file);
            answer.setAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException | IllegalArgumentException e) {
            // answered with ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
