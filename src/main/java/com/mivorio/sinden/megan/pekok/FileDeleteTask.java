/*
 * A one-shot AsyncTask. doInBackground deletes each given path on a worker thread, and
 * onPostExecute passes the combined result to the callback on the main thread.
 */
package com.mivorio.sinden.megan.pekok;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onFinished(boolean deleted);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // Uses &= rather than && so every path is still tried after a failure. Any single
            // failure makes the result false.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.callback.onFinished(deleted);
    }
}
