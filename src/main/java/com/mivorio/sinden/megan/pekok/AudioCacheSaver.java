/*
 * Saves a registered map to its cache file as a foreground IntentService. Each start first moves
 * the service to the foreground. Its intents are then handled one at a time on the worker thread,
 * where the map fetched by name from AudioCacheService is written with writeTo into the app's
 * private files. The answer is a local broadcast that carries the same FILENAME back.
 */
package com.mivorio.sinden.megan.pekok;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file and answers SAVED, or ERROR when
 * there is no such map or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.mivorio.sinden.megan.pekok.";
    /**
     * Differs from AudioCacheUpdater's id 3, so each service posts its own foreground notification
     * under its own id.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        // The superclass queues the intent for onHandleIntent and stops the service once its queue
        // is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification of the services that the cache starts in the foreground: this one and
     * AudioCacheUpdater.
     */
    static Notification foregroundNotification(Context context) {
        // Refers to the channel only by its id "audio_cache". The service test expects a channel
        // with that id named "Audio downloads" to exist.
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // A null or unregistered name leaves map null. That is answered with ERROR and no file is
        // touched.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                // answered with ERROR
            }
        }
        Intent answer = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
