package com.mivorio.sinden.megan.pekok;

/**
 * Passed to FileDeleteTask by mergeAndDelete; the outcome of deleting the merged file is not acted
 * on.
 */
final class MergedCacheDeleteCallback implements FileDeleteTask.Callback {
    final AudioCacheService service;
    final String absolutePath;

    MergedCacheDeleteCallback(AudioCacheService service, String absolutePath) {
        this.service = service;
        this.absolutePath = absolutePath;
    }

    // Nothing to do once the merged cache file has been deleted.
    @Override
    public void onFinished(boolean deleted) {
    }
}
