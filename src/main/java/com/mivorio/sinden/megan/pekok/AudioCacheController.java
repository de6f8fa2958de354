/*
 * Declares only the listener interface through which an AudioCacheMap reports each real status
 * change of a URL's entry.
 */
package com.mivorio.sinden.megan.pekok;

/**
 * What a client of the audio cache sees; AudioCacheService implements it.
 */
public interface AudioCacheController {

    /**
     * Told of every change of an entry's status.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
