/*
 * A plain mutable record that AudioCacheMap's setters change in place. Its defaults, no file, not
 * cached, READY and progress 0, are also how an untracked URL reads.
 */
package com.mivorio.sinden.megan.pekok;

/**
 * One URL's entry in an AudioCacheMap: the file it is downloaded to, whether that file holds it,
 * its status and its progress.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    /**
     * The entry of a URL that is not tracked.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
