/*
 * Keeps a map from audio URLs to locally cached files for one named cache file at a time, starts
 * downloads into it through FileDownloader, and saves, reloads or updates maps through the
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Those services answer with
 * local broadcasts, which four inner receivers registered in onCreate turn into map updates and
 * re-broadcasts under the AudioCache actions. Maps pass between this service and the others
 * through a static registry keyed by cache file name. The loading and saving names stop a second
 * loader or saver being started through startLoader or startSaver for a file already in progress.
 * A counted download keeps the service in the foreground until finishDownload brings the count to
 * zero, which also starts a save when changes are newer than the last save.
 */
package com.mivorio.sinden.megan.pekok;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Obtained in onCreate. Every outgoing AudioCache broadcast and all four receiver
     * registrations go through it, so they stay within this app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs this service is waiting on. download adds a URL after starting FileDownloader, and a
     * DOWNLOADING broadcast adds it too; being a set, a URL added twice is held once. Receivers
     * check it to decide whether a result should call finishDownload. It is created on first use
     * and set back to null when removeDownload empties it, so null means nothing is pending.
     */
    private Set<String> pendingUrls;
    /**
     * Static, so it outlives any one service instance, and keyed by cache file name. It stays null
     * until the first registerCacheMap call with a non-empty name, which is why getCacheMap checks
     * for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file whose entries cacheMap holds; the empty string means no file has been
     * chosen yet. switchCache sets it, and FileDownloaderReceiver compares each broadcast's cache
     * file name against it.
     */
    private String currentFilename = "";
    /**
     * Name of the file a plain loader is running for. startLoader refuses a request for this same
     * name, and loader broadcasts for any other name are ignored. It is null until onCreate
     * registers the loader receiver and sets it to the empty string.
     */
    private String loadingFilename;
    /**
     * A file to load once the running save ends. Whether that save succeeds, is cancelled or
     * fails, the saver receiver starts a loader for this name if it is non-empty and then clears
     * it. startLoader and the LOADED handler also clear it once that file is loading or loaded.
     */
    private String pendingFilename = "";
    /**
     * Name of the file a saver is running for. startSaver will not start a second save of the same
     * name until a SAVED, CANCELLED or ERROR broadcast carrying this name clears it.
     */
    private String savingFilename;
    /**
     * Counts download calls that got past the pending check and have not yet been finished.
     * finishDownload lowers it and clamps it at zero; the service stays in the foreground while it
     * is above zero.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds of the last status change or load. hasUnsavedChanges compares it
     * with lastSavedTime.
     */
    private long lastModifiedTime;
    /**
     * Set only when a SAVED broadcast for savingFilename arrives. Example: a change stamped at
     * 1000 and a save confirmed at 1500 give 1000 > 1500, which is false, so nothing counts as
     * unsaved.
     */
    private long lastSavedTime;
    /**
     * Optional in-process callback. When non-null, it hears each status change after the
     * STATUS_CHANGE broadcast has gone out.
     */
    private AudioCacheController.StatusListener listener;
    /**
     * Attached to every map this service adopts. A deletion the map performs is reported as a
     * DELETED broadcast on success, or on failure as an ERROR broadcast carrying the
     * unable_to_delete_file message with the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String url, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(url, path);
            } else {
                AudioCacheService.this.broadcastFileError(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Declared after mapListener because field initializers run in textual order; with the two
     * swapped, this map would receive a null listener. onCreate replaces it if it is null or the
     * shared EMPTY map, switchCache and mergeAndDelete swap it for registered maps, and onDestroy
     * sets it to null. That is why every public accessor below checks for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);
    /**
     * Each status change stamps lastModifiedTime, which makes hasUnsavedChanges true until the
     * next confirmed save. It then broadcasts STATUS_CHANGE with the status name and the URL.
     */
    private AudioCacheController.StatusListener cacheItemListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.Status status) {
            AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.sinden.megan.pekok.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.sinden.megan.pekok.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.sinden.megan.pekok.extra.FILE", url);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Handles two kinds of loader results. Loads started by loadCache carry MERGE_AND_DELETE and
     * fold another file's map into the current one. Plain loads started by startLoader replace the
     * current map, but only when the name matches currentFilename or loadingFilename, so results
     * of superseded requests are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.sinden.megan.pekok.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // For a merge load, LOADED is re-broadcast only when mergeAndDelete actually
                    // merged. A name equal to currentFilename, or one with no registered map,
                    // makes it return false, and the result is dropped silently.
                    if (intent.getBooleanExtra("com.mivorio.sinden.megan.pekok.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeAndDelete(filename)) {
                            AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename) || filename.equals(AudioCacheService.this.loadingFilename)) {
                        // Adopts the map the load registered under this name and merges the
                        // in-memory entries into it, so entries recorded while the load ran are
                        // kept.
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingFilename)) {
                            AudioCacheService.this.pendingFilename = "";
                        }
                        AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Cleared last, and only after the load has been handled, so that a later
                        // startLoader call for the same file is accepted again.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.sinden.megan.pekok.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.mivorio.sinden.megan.pekok.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.sinden.megan.pekok.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.mivorio.sinden.megan.pekok.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mivorio.sinden.megan.pekok.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Acts only on broadcasts whose file name equals savingFilename. All three outcomes clear
     * savingFilename, so the file can be saved again, and then start any deferred load held in
     * pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.sinden.megan.pekok.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Stamping the time here makes hasUnsavedChanges false until the next status
                    // change or load.
                    AudioCacheService.this.lastSavedTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.sinden.megan.pekok.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.sinden.megan.pekok.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.sinden.megan.pekok.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.sinden.megan.pekok.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of startUpdater, which records in another cache file's saved map a download
     * that finished after that file stopped being current. The key is the downloaded URL.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.sinden.megan.pekok.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.sinden.megan.pekok.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.sinden.megan.pekok.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            // A CanceledException means the autoplay target is gone; autoplay is
                            // skipped, and the download bookkeeping below still runs.
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // When this service still counts the URL as pending, it removes it and calls
                    // finishDownload. Otherwise it only re-broadcasts DOWNLOADED, so the count is
                    // lowered only for downloads this instance raised.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removeDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.finishDownload();
                        // Returning here means a SAVED broadcast produces exactly one DOWNLOADED
                        // broadcast on either path.
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.mivorio.sinden.megan.pekok.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.KEY");
                // Cancelled and failed updates only settle the bookkeeping and send no broadcast
                // of their own. Keys that are not pending are ignored, so finishDownload is not
                // called twice.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removeDownload(key);
                    AudioCacheService.this.finishDownload();
                }
            } else if ("com.mivorio.sinden.megan.pekok.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removeDownload(key);
                    AudioCacheService.this.finishDownload();
                }
            }
        }
    }

    // Records a download that finished for another cache file in that file's saved cache.
    private void startUpdater(String cacheFilename, final String key, final String path, Intent intent) {
        // Nothing is started unless the cache file name, the key and the path are all non-empty.
        if (cacheFilename != null && !cacheFilename.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent updaterIntent = new Intent("com.mivorio.sinden.megan.pekok.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // The original broadcast's extras, such as the autoplay flag and intent,
                        // are copied first; the three puts after this then overwrite any copied
                        // values under the same keys.
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.mivorio.sinden.megan.pekok.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    updaterIntent.putExtra("com.mivorio.sinden.megan.pekok.extra.KEY", key);
                    updaterIntent.putExtra("com.mivorio.sinden.megan.pekok.extra.PATH", path);
                    // ContextCompat uses startForegroundService on Android O and later and plain
                    // startService before that.
                    ContextCompat.startForegroundService(this, updaterIntent);
                }
            }
        }
    }

    /**
     * FileDownloader broadcasts carry the cache file name that was current when the download
     * started. A broadcast is applied to the current map when that name is still current, or when
     * the current map already tracks the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.AUDIO_CACHE_FILENAME");
            // true when the download was started for the cache file currently in use
            boolean forCurrentFile = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            if ("com.mivorio.sinden.megan.pekok.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentFile || AudioCacheService.this.cacheMap.contains(url))) {
                    String toPath = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // Marking the URL pending here also covers downloads that download() in this
                    // instance did not start, so their CANCELLED, ERROR or DOWNLOADED result can
                    // still lower the count.
                    AudioCacheService.this.addPendingUrl(url);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.sinden.megan.pekok.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.sinden.megan.pekok.extra.FROM_URI", url);
                    broadcast.putExtra("com.mivorio.sinden.megan.pekok.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.mivorio.sinden.megan.pekok.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrentFile || AudioCacheService.this.cacheMap.contains(url)) {
                        String toPath = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.TO_PATH");
                        // The entry is marked cached before the status change fires, so the
                        // STATUS_CHANGE broadcast follows the cached flag.
                        AudioCacheService.this.cacheMap.setCached(url, true);
                        AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.sinden.megan.pekok.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.sinden.megan.pekok.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Captured before removeDownload, which drops the URL from the pending
                        // set; checked afterwards, it would be false for every download of another
                        // file. For the current file, the count is always lowered.
                        boolean counted = forCurrentFile || AudioCacheService.this.isPending(url);
                        AudioCacheService.this.removeDownload(url);
                        AudioCacheService.this.broadcastDownloaded(url, toPath);
                        if (counted) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    // A download finished for a file that is no longer current is handed to the
                    // updater so that file's saved map records it. This runs whether or not the
                    // current map also tracks the URL.
                    if (!forCurrentFile) {
                        String toPath = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.TO_PATH");
                        AudioCacheService.this.startUpdater(cacheFilename, url, toPath, intent);
                    }
                }
            } else if ("com.mivorio.sinden.megan.pekok.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentFile || AudioCacheService.this.cacheMap.contains(url))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.sinden.megan.pekok.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.sinden.megan.pekok.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.TO_PATH");
                    // Shows only the last path segment, for example "/files/audio/a.mp3" gives
                    // "a.mp3"; a missing path shows empty text.
                    String fileName = toPath != null ? AudioCacheService.fileNameOf(toPath) : "";
                    // Byte counts are passed as the bar's maximum and current value. The builder
                    // is shared, so this content text also stays on it for later builds.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Uses the same id that download passed to startForeground, so each progress
                    // update replaces the foreground notification rather than adding a new one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.sinden.megan.pekok.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentFile || AudioCacheService.this.cacheMap.contains(url))) {
                    // Only the status changes here; the STATUS_CHANGE broadcast from
                    // cacheItemListener is the sole notice of the cancellation.
                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                    if (forCurrentFile || AudioCacheService.this.isPending(url)) {
                        AudioCacheService.this.removeDownload(url);
                        AudioCacheService.this.finishDownload();
                    }
                }
            } else if ("com.mivorio.sinden.megan.pekok.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentFile || AudioCacheService.this.cacheMap.contains(url))) {
                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.ERROR_MESSAGE");
                    // With no message, the generic error is sent; otherwise an ERROR broadcast
                    // carrying the downloader's message is built here.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.sinden.megan.pekok.AudioCache.broadcast.ERROR");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.mivorio.sinden.megan.pekok.extra.FILE", errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                    }
                    if (forCurrentFile || AudioCacheService.this.isPending(url)) {
                        AudioCacheService.this.removeDownload(url);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

    /**
     * A null or empty name is ignored. A null map removes the name from the registry, and a
     * non-null map replaces any map already held under that name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(filename, audioCacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename == null || filename.length() <= 0 || cacheMaps == null) ? null : cacheMaps.get(filename);
    }

    /**
     * Called when the last counted download finishes and from onDestroy. It saves the current map
     * under currentFilename; startSaver ignores the call when that name is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Static because it needs only a Context. It writes "notfound_" plus the file name into the
     * private "AudioCacheService" preferences, the same key loadCache reads. apply commits the
     * write asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap audioCacheMap) {
        // A save is refused for an empty name, a null map, or a file whose save is still running.
        if (filename != null && filename.length() > 0 && audioCacheMap != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name given to the saver before the saver is started,
            // so it can be looked up by that name. This also keeps the map reachable after
            // onDestroy sets cacheMap to null.
            registerCacheMap(filename, audioCacheMap);
            intent.putExtra("com.mivorio.sinden.megan.pekok.extra.FILENAME", filename);
            this.savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(String filename) {
        // A request for the file already loading is dropped. loadCache's merge loads do not set
        // loadingFilename, so this check does not stop them.
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.sinden.megan.pekok.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(intent);
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    /**
     * Each receiver is created and registered only if it is null, and registering resets its
     * matching in-progress file name, so no stale load or save marker remains from a previous
     * instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService("notification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" matches the one getNotificationBuilder uses. On Android
            // O and later, a notification posted to a channel that does not exist is not shown.
            // Low importance with no badge, lights or vibration keeps progress updates quiet.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replacing EMPTY gives this instance its own map to attach listeners to, rather than the
        // shared EMPTY instance.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        // Without this listener, status changes would neither be broadcast nor stamp
        // lastModifiedTime, so hasUnsavedChanges would report nothing to save.
        this.cacheMap.statusListener = this.cacheItemListener;
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.sinden.megan.pekok.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.sinden.megan.pekok.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.sinden.megan.pekok.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.sinden.megan.pekok.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.sinden.megan.pekok.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.sinden.megan.pekok.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.sinden.megan.pekok.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.sinden.megan.pekok.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.sinden.megan.pekok.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.sinden.megan.pekok.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.sinden.megan.pekok.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.sinden.megan.pekok.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.sinden.megan.pekok.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.sinden.megan.pekok.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.sinden.megan.pekok.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.sinden.megan.pekok.AudioCache.action.START")) {
            // nothing to do, starting keeps the service alive
        } else if (action.equals("com.mivorio.sinden.megan.pekok.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.FILENAME");
            // When no FILENAME extra is given, the current file is used. If both are empty,
            // saveCache reaches startSaver with an empty name and nothing is saved.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // When ONLY_IF_CHANGED is absent it defaults to false, so the save runs regardless of
            // changes. Set to true, the save runs only when lastModifiedTime is newer than
            // lastSavedTime.
            if (!intent.getBooleanExtra("com.mivorio.sinden.megan.pekok.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.sinden.megan.pekok.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            startLoader(filename);
        } else if (!action.equals("com.mivorio.sinden.megan.pekok.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.mivorio.sinden.megan.pekok.AudioCache.action.DOWNLOAD")) {
                download(intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.sinden.megan.pekok.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.sinden.megan.pekok.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.sinden.megan.pekok.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.mivorio.sinden.megan.pekok.AudioCache.action.DELETE")) {
                deleteCachedFile(intent.getStringExtra("com.mivorio.sinden.megan.pekok.extra.FROM_URI"));
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private boolean hasUnsavedChanges() {
        // The comparison is strict, so a change stamped in the same millisecond as the confirmed
        // save counts as saved.
        return this.lastModifiedTime > this.lastSavedTime;
    }

    /**
     * Adopts the map registered for filename as the current map, merges current entries into it
     * and re-registers it under currentFilename. It then deletes filename's file, marks filename
     * not found and unregisters it. Returns false for an empty or current name, or one with no map.
     */
    private boolean mergeAndDelete(final String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(this.currentFilename)) {
            return false;
        }
        AudioCacheMap loadedMap = getCacheMap(filename);
        if (loadedMap == null) {
            return false;
        }
        if (loadedMap != null) {
            // Moving both listeners onto the loaded map makes its deletions and status changes
            // report through this service as the current map's did.
            loadedMap.deleteListener = this.mapListener;
            loadedMap.statusListener = this.cacheItemListener;
            if (!(loadedMap == this.cacheMap || this.cacheMap == null)) {
                loadedMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = loadedMap;
            // The loaded map now stands for the current file, so it is registered under
            // currentFilename; its entry under the merged file's name is removed below.
            registerCacheMap(this.currentFilename, this.cacheMap);
        }
        File cacheFile = getFileStreamPath(filename);
        final String absolutePath = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
            // The merged file is deleted on a background task, and the callback ignores the
            // outcome. The method returns true without waiting for the deletion.
            new FileDeleteTask(new MergedCacheDeleteCallback(this, absolutePath)).execute(absolutePath);
        }
        // The flag is set whether or not the file existed, so loadCache will not request a merge
        // of this name again.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(filename);
        }
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when a client binds again later.
        return true;
    }

    @Override
    public void onDestroy() {
        // All receivers are unregistered first, so broadcasts that arrive during teardown no
        // longer reach this instance.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run before cacheMap is set to null; otherwise startSaver would receive a null map
        // and skip the save. The map stays in the static registry for the saver.
        saveIfChanged();
        if (this.cacheMap != null) {
            // The map may live on in the static registry, so its listeners are detached to stop it
            // calling back into a destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Generic error with no file named; used for failed loads and saves and for download errors
     * that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.sinden.megan.pekok.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.sinden.megan.pekok.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The URL goes in FILE and the text in ERROR_MESSAGE; used when deleting a cached file fails.
     */
    final void broadcastFileError(String url, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.sinden.megan.pekok.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.sinden.megan.pekok.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.sinden.megan.pekok.extra.FILE", url);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.sinden.megan.pekok.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.sinden.megan.pekok.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.sinden.megan.pekok.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.sinden.megan.pekok.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.sinden.megan.pekok.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.sinden.megan.pekok.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.sinden.megan.pekok.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.sinden.megan.pekok.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.sinden.megan.pekok.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.sinden.megan.pekok.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused for every download and progress notification. It is marked ongoing and
     * alerts only once, so repeated progress updates do not alert again. Callers change its
     * content text and progress in place.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Each of these delegates to the current map and does nothing, or returns false, an empty item
     * or an empty path, once onDestroy has set the map to null.
     */
    public final void setStatus(String url, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(url, status);
        }
    }

    public final void setProgress(String url, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(url, progress);
        }
    }

    public final void setAvailable(String url, boolean available) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(url, available);
        }
    }

    public final boolean isTracked(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(url);
        }
        return false;
    }

    public final boolean isCached(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(url);
        }
        return false;
    }

    public final CacheItem getCacheItem(String url) {
        return this.cacheMap != null ? this.cacheMap.getItem(url) : CacheItem.empty();
    }

    public final String getCachePath(String url) {
        return this.cacheMap != null ? this.cacheMap.getPath(url) : "";
    }

    public final void setCurrentCacheFile(String filename) {
        // If the name is already current, nothing happens. With a previous non-empty file, its map
        // is registered and saved under the old name before switching without a merge, so the old
        // file's entries do not leak into the new one. The order matters, because saveCache reads
        // cacheMap, which switchCache replaces. Example: with "a" current, choosing "b" saves "a"
        // and then adopts "b"'s map or loads it.
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    registerCacheMap(this.currentFilename, this.cacheMap);
                    saveCache(this.currentFilename);
                    switchCache(filename, false);
                    return;
                }
            }
            // Reached when no file was current or there is no map; merging carries entries
            // gathered before any file was chosen into the chosen file.
            switchCache(filename, true);
        }
    }

    /**
     * Requests a merge load of another file's saved map into the current one. Files flagged not
     * found and the current file are skipped. The result arrives in AudioCacheLoaderReceiver's
     * MERGE_AND_DELETE branch.
     */
    public final void loadCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;

            if (filename.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(this.currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.sinden.megan.pekok.extra.FILENAME", filename);
                    intent.putExtra("com.mivorio.sinden.megan.pekok.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }

        }
    }

    /**
     * If no map is registered under the name, a fresh empty map becomes current, is registered,
     * and a loader is started to fill it. Otherwise the registered map is adopted, and it takes
     * the current entries only when mergeExisting is true. currentFilename is updated last in both
     * cases.
     */
    private void switchCache(String filename, boolean mergeExisting) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.statusListener = this.cacheItemListener;
            registerCacheMap(filename, this.cacheMap);
            startLoader(filename);
        } else {
            map.deleteListener = this.mapListener;
            map.statusListener = this.cacheItemListener;
            if (mergeExisting && this.cacheMap != null && map != this.cacheMap) {
                map.mergeFrom(this.cacheMap);
            }
            this.cacheMap = map;
        }
        this.currentFilename = filename;
    }

    private void saveCache(String filename) {
        startSaver(filename, this.cacheMap);
    }

    /**
     * The set is created on first use; later additions of the same URL leave it unchanged.
     */
    private void addPendingUrl(String url) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        this.pendingUrls.add(url);
    }

    final boolean isPending(String url) {
        return this.pendingUrls != null && url != null && this.pendingUrls.contains(url);
    }

    /**
     * Setting the set back to null when it empties keeps isPending and addPendingUrl on their lazy
     * paths.
     */
    private void removeDownload(String url) {
        if (this.pendingUrls != null) {
            this.pendingUrls.remove(url);
            if (this.pendingUrls.isEmpty()) {
                this.pendingUrls = null;
            }
        }
    }

    public final boolean downloadFile(String uri) {
        // Downloads with no overwrite and no autoplay.
        return download(uri, false, false, null);
    }

    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
        // A URL already pending returns true without raising the count or starting a second
        // download.
        if (isPending(uri)) {
            return true;
        }
        notificationBuilder = getNotificationBuilder().setContentText("");
        Notification notification = notificationBuilder.build();
        // The count is raised and the service enters the foreground before any checks. Every early
        // return below therefore calls finishDownload to balance it. On the success path, the
        // count stays raised until a downloader or updater result for this URL lowers it.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap == null) {
            finishDownload();
            return false;
        }
        if (uri == null || uri.length() <= 0) {
            finishDownload();
            return false;
        }
        // A cached entry whose file still exists is reported as ALREADY_IN_CACHE and set to READY.
        // If the file has gone missing, the method falls through and downloads it again.
        if (!overwrite && cacheMap.isCached(uri)) {
            final String cachePath = cacheMap.getPath(uri);
            if (new File(cachePath).exists()) {
                cacheMap.setStatus(uri, CacheItem.Status.READY);
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.sinden.megan.pekok.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.sinden.megan.pekok.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.sinden.megan.pekok.extra.TO_PATH", cachePath);
                localBroadcastManager.sendBroadcast(intent);
                finishDownload();
                return true;
            }
        }
        if (!StorageUtils.isStorageWritable()) {
            finishDownload();
            return false;
        }
        // Sets the status to QUEUED, creates the cache directory, and assigns the entry a file
        // name, so getPath below gives the target path.
        cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
        new File(cacheMap.getDirectory()).mkdirs();
        String fileName = cacheMap.createFileName(uri);
        cacheMap.setFileName(uri, fileName);
        final Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("com.mivorio.sinden.megan.pekok.extra.FROM_URI", uri);
        downloaderIntent.putExtra("com.mivorio.sinden.megan.pekok.extra.TO_PATH", cacheMap.getPath(uri));
        downloaderIntent.putExtra("com.mivorio.sinden.megan.pekok.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.mivorio.sinden.megan.pekok.extra.AUTOPLAY", autoplay);
        // Tags the request with the file current now. If the user switches files before the
        // download finishes, the receiver sends the result to the updater for this file instead.
        downloaderIntent.putExtra("com.mivorio.sinden.megan.pekok.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloaderIntent.putExtra("com.mivorio.sinden.megan.pekok.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayPendingIntent != null) {
            downloaderIntent.putExtra("com.mivorio.sinden.megan.pekok.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
        }
        downloaderIntent.putExtra("com.mivorio.sinden.megan.pekok.extra.OVERWRITE", false);
        // The downloader is told to accept audio and to reject responses typed text/html.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.mivorio.sinden.megan.pekok.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(downloaderIntent);
        // Marked pending only once the downloader has been started; the earlier returns leave
        // nothing pending.
        addPendingUrl(uri);
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. This just asks FileDownloader to stop; the
     * count and pending set change when its CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String url) {
        if (this.cacheMap != null && url != null && url.length() > 0) {
            CacheItem.Status status = this.cacheMap.getStatus(url);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.sinden.megan.pekok.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.sinden.megan.pekok.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.sinden.megan.pekok.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.sinden.megan.pekok.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns false with no map, an empty URL, storage that is not writable, or an entry that is
     * not cached. An entry with an empty path returns true and is left unchanged.
     */
    public final boolean deleteCachedFile(final String url) {
        if (this.cacheMap == null) {
            return false;
        }
        if (url == null || url.length() <= 0) {
            return false;
        }
        if (StorageUtils.isStorageWritable() && this.cacheMap.isCached(url)) {
            final String cachePath = this.cacheMap.getPath(url);
            if (cachePath == null || cachePath.length() <= 0) {
                return true;
            }
            if (new File(cachePath).exists()) {
                // Deletion runs on a background task, and the method returns true at once. Success
                // clears the cached flag, resets the status and broadcasts DELETED; failure
                // broadcasts an ERROR with the path.
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onFinished(boolean success) {
                        if (success) {
                            cacheMap.setCached(url, false);
                            cacheMap.setStatus(url, CacheItem.Status.READY);
                            broadcastDeleted(url, cachePath);
                            return;
                        }
                        broadcastFileError(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, cachePath));
                    }
                }).execute(cachePath);
                return true;
            }
            // The file is already gone, so only the entry is reset; no DELETED broadcast is sent.
            cacheMap.setCached(url, false);
            cacheMap.setStatus(url, CacheItem.Status.READY);
            return true;
        }
        return false;
    }

    // Returns the part of a path after the last '/' or, failing that, the last '\'.
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        // Example: "C:\a\b.mp3" gives "b.mp3"; "x.mp3" with no separator is returned whole.
        int separator = path.lastIndexOf('/');
        if (separator < 0) {
            separator = path.lastIndexOf('\\');
        }
        return separator >= 0 ? path.substring(separator + 1) : path;
    }

    private void finishDownload() {
        // Clamping at zero absorbs extra calls. Example: with the count at 0, a DOWNLOADED result
        // for the current file that was not pending lowers it to -1. The count is reset to 0, and
        // the save check and stopForeground(true) run again, which also removes the progress
        // notification.
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
}
