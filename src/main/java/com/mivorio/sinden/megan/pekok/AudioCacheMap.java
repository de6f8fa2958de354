/*
 * Holds the CacheItem entries of one cache file in a concurrent map keyed by URL. A write creates
 * an entry the first time it is needed; a read of an unknown URL gets a fresh blank CacheItem, so
 * readers never see null. Only status changes are reported, to statusListener; progress, the
 * cached flag and the file name change without notice. writeTo and readFrom persist entries as
 * tab-separated lines. mergeFrom folds another map in and deletes each losing file off the main
 * thread through FileDeleteTask.
 */
package com.mivorio.sinden.megan.pekok;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, by URL. A cache file holds one line an entry: URL, file name,
 * cached flag and status, separated by tabs.
 */
public class AudioCacheMap {

    /**
     * Told whether a file that lost a merge was deleted.
     */
    public interface DeleteListener {
        void onDeleted(String url, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Set from outside the constructor and may be null, in which case setStatus changes the entry
     * without telling anyone.
     */
    AudioCacheController.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String url) {
        // computeIfAbsent makes lookup and insert one atomic step, so two threads writing to a new
        // URL end up sharing one entry.
        return this.items.computeIfAbsent(url, key -> new CacheItem());
    }

    public void setStatus(String url, CacheItem.Status status) {
        CacheItem item = item(url);
        // Only a real change is reported. Setting QUEUED twice sends one notification, which the
        // service test counts on.
        if (item.status != status) {
            item.status = status;
            if (this.statusListener != null) {
                this.statusListener.onStatusChanged(url, status);
            }
        }
    }

    public void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public void setCached(String url, boolean cached) {
        item(url).cached = cached;
    }

    public void setFileName(String url, String fileName) {
        item(url).fileName = fileName;
    }

    public boolean contains(String url) {
        // Null is answered false up front because ConcurrentHashMap rejects null keys.
        return url != null && this.items.containsKey(url);
    }

    public boolean isCached(String url) {
        return getItem(url).cached;
    }

    public CacheItem getItem(String url) {
        CacheItem item = url != null ? this.items.get(url) : null;
        // A new blank item on each call, so changes made to it are lost. An unknown URL reads as
        // READY, not cached, with no file and progress 0.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    /**
     * The entry's file in getDirectory(), or "" when the entry names none.
     */
    public String getPath(String url) {
        String fileName = getItem(url).fileName;
        // Example: fileName "one.mp3" gives the path AudioCache/one.mp3 under external storage. An
        // empty name gives "" instead of the bare directory.
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public String getDirectory() {
        // Computed on every call, so it follows Environment's current external storage directory.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A name no other download has, ending as the URL's file does. Example: ".../song.mp3" gives
     * "<random UUID>.mp3".
     */
    public String createFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // Only the last path segment is searched, so a dot in a folder name is ignored. With no
        // segment or no dot the result is the bare UUID.
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "");
    }

    /**
     * Adds other's entries. Where both hold a URL the cached entry wins, this map's on a tie; a
     * file that only the losing entry names is deleted and reported to deleteListener.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String url = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = this.items.get(url);
            if (ours == null) {
                this.items.put(url, theirs);
                continue;
            }
            // Example: ours not cached and theirs cached, so theirs wins. If both are cached or
            // neither is, ours stays.
            CacheItem winner = theirs.cached && !ours.cached ? theirs : ours;
            CacheItem loser = winner == ours ? theirs : ours;
            this.items.put(url, winner);
            // url and path are final so the callback, which runs after the loop has moved on,
            // reports this entry and not a later one.
            final String path = new File(getDirectory(), loser.fileName).getPath();
            // The file is kept when the loser names none, when both entries name the same file, or
            // when it is already gone. Only a file left with no entry pointing at it is deleted.
            if (loser.fileName.length() > 0 && !loser.fileName.equals(winner.fileName) && new File(path).exists()) {
                // Deletion runs as an AsyncTask, so deleteListener hears of it later, on the main
                // thread, after mergeFrom has returned.
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onFinished(boolean deleted) {
                        if (AudioCacheMap.this.deleteListener != null) {
                            AudioCacheMap.this.deleteListener.onDeleted(url, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Writes the cache file. Synchronized, as the saver and the updater may write one map at once.
     */
    synchronized void writeTo(File file) throws IOException {
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            // Iteration over a ConcurrentHashMap is weakly consistent, so an entry added during
            // the write may or may not be included.
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                // Example line: the URL, a tab, "1b2c.mp3", a tab, "true", a tab, "DOWNLOADED".
                // progress is not stored.
                writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.cached + "\t" + item.status.name() + "\n");
            }
        }
    }

    /**
     * Adds the entries of a cache file that writeTo wrote.
     */
    void readFrom(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Limit -1 keeps empty fields even at the end, so the field count is always the
                // number of tabs plus one.
                String[] fields = line.split("\t", -1);
                if (fields.length != 4) {
                    // Any line without exactly four fields, including an empty line, fails the
                    // whole read. Entries read before it stay in the map.
                    throw new IOException("Not a cache entry: " + line);
                }
                CacheItem item = item(fields[0]);
                item.fileName = fields[1];
                // parseBoolean gives false for anything other than "true" in any letter case, so
                // this field never fails.
                item.cached = Boolean.parseBoolean(fields[2]);
                // valueOf throws IllegalArgumentException for an unknown name, which the callers
                // catch together with IOException.
                item.status = CacheItem.Status.valueOf(fields[3]);
            }
        }
    }
}
