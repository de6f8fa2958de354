/*
 * A static helper only. It returns true just for MEDIA_MOUNTED, so read-only, removed or unmounted
 * storage all count as not writable.
 */
package com.mivorio.sinden.megan.pekok;

import android.os.Environment;

final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * External storage, where the downloads go, is mounted writable.
     */
    static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
