/*
 * Runs each download request as a Download task on a two-thread pool. Tasks are tracked by URL in
 * a concurrent map so that a CANCEL start can find them. A task opens the connection, checks the
 * HTTP status and content type, and streams the body into TO_PATH plus ".part" while broadcasting
 * throttled progress. It then renames the part file into place. Every outcome is reported through
 * result(). When a task ends it removes itself on the main thread, and the service stops once no
 * task is left.
 */
package com.mivorio.sinden.megan.pekok;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches a URL over HTTP(S) into a file off the main thread and answers with local broadcasts.
 * The CANCEL action stops that URL's download; a part file is never left behind.
 */
public class FileDownloader extends Service {

    private static final String PREFIX = "com.mivorio.sinden.megan.pekok.";
    /**
     * The minimum gap between PROGRESS broadcasts. Because lastProgress starts at 0, the first
     * chunk always reports.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    /**
     * At most two downloads run at once. Others wait in the executor's queue, still listed in
     * downloads and still cancellable.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        // An intent with a missing or empty FROM_URI is ignored.
        if (url != null && url.length() > 0) {
            if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
                Download download = this.downloads.get(url);
                if (download != null) {
                    // This only sets the flag. The task notices it before connecting or before its
                    // next read, and then reports CANCELLED.
                    download.cancel();
                }
            } else {
                Download download = new Download(url, intent);
                // A new request for a URL already in the map replaces that entry, so a later
                // CANCEL reaches only the newest task.
                this.downloads.put(url, download);
                this.executor.execute(download);
            }
        }
        // The service is not restarted after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts running tasks and discards the ones still queued.
        this.executor.shutdownNow();
        super.onDestroy();
    }

    private final class Download implements Runnable {
        final String url;
        final Intent request;
        /** Checked between reads, so the download stops at its next chunk. */
        volatile boolean cancelled;

        Download(String url, Intent request) {
            this.url = url;
            this.request = request;
        }

        void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            String toPath = this.request.getStringExtra(PREFIX + "extra.TO_PATH");
            // Data goes to a separate ".part" file, so a file at TO_PATH appears only complete,
            // through the rename at the end.
            File part = new File(toPath + ".part");
            HttpURLConnection connection = null;
            try {
                if (this.cancelled) {
                    // Checked before connecting, so a task cancelled while still queued never
                    // opens a connection. The catch then reports CANCELLED.
                    throw new IOException("cancelled");
                }
                connection = (HttpURLConnection) new URL(this.url).openConnection();
                String accept = this.request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Sent before getResponseCode, which is what actually connects, so DOWNLOADING
                // goes out even when the connection then fails.
                send(result("DOWNLOADING"));
                int code = connection.getResponseCode();
                // Only 200 is accepted. Any other code ends as ERROR with a message such as "HTTP
                // 404 Not Found".
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                // Parameters are cut off: "audio/mpeg; charset=x" gives "audio/mpeg". A missing
                // type gives "", which the refusal list can still match.
                String mimeType = type != null ? type.split(";")[0].trim() : "";
                ArrayList<String> refused = this.request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(mimeType)) {
                    throw new IOException("Refused type " + mimeType);
                }
                // -1 when the server sends no length. It is passed on as TOTAL_BYTES unchanged.
                long total = connection.getContentLengthLong();
                long done = 0;
                long lastProgress = 0;
                // try-with-resources closes the part file before the rename below.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The flag is tested before each read, so cancelling stops at a chunk
                    // boundary. A read already blocked on the network is not interrupted by it.
                    while (!this.cancelled && (n = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Example: with chunks arriving every 100 ms, about every third chunk
                        // sends a PROGRESS. done is the number of bytes written so far.
                        if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = System.currentTimeMillis();
                            send(result("PROGRESS").putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                    .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                        }
                    }
                }
                // A cancel seen by the loop ends it the same way as end of stream, so it has to be
                // turned into the CANCELLED path here, before the rename.
                if (this.cancelled) {
                    throw new IOException("cancelled");
                }
                // renameTo signals failure only by its return value, so the failure is turned into
                // an exception that reaches the ERROR path and deletes the part file.
                if (!part.renameTo(new File(toPath))) {
                    throw new IOException("Cannot write " + toPath);
                }
                // AUTOPLAY and AUTOPLAY_INTENT are copied back only on success.
                send(result("DOWNLOADED").putExtra(PREFIX + "extra.AUTOPLAY", this.request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false))
                        .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", (Parcelable) this.request.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT")));
            } catch (IOException e) {
                // Removes whatever part was written. If no part file exists, delete just returns
                // false.
                part.delete();
                // The flag decides, not the exception: any IOException after a cancel is reported
                // as CANCELLED. Otherwise ERROR_MESSAGE gets the exception's message, or its
                // toString when there is no message.
                send(this.cancelled ? result("CANCELLED") : result("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                        e.getMessage() != null ? e.getMessage() : e.toString()));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Runs in finally, so every task, whether it finished, failed or was cancelled,
                // removes itself and can stop the service.
                finish();
            }
        }

        private Intent result(String broadcast) {
            Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + broadcast);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(PREFIX + "extra.FROM_URI", this.url);
            // TO_PATH and AUDIO_CACHE_FILENAME are read from the original request each time, so
            // all broadcasts of one task carry the same values.
            intent.putExtra(PREFIX + "extra.TO_PATH", this.request.getStringExtra(PREFIX + "extra.TO_PATH"));
            intent.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", this.request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
            return intent;
        }

        private void send(Intent intent) {
            FileDownloader.this.localBroadcastManager.sendBroadcast(intent);
        }

        // The service stops once no download is left; on the main thread, as starts come there.
        private void finish() {
            FileDownloader.this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The two-argument remove drops the entry only if it still holds this task, so
                    // an older task for the same URL cannot remove a newer one.
                    FileDownloader.this.downloads.remove(Download.this.url, Download.this);
                    if (FileDownloader.this.downloads.isEmpty()) {
                        stopSelf();
                    }
                }
            });
        }
    }
}
