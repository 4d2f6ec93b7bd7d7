/*
 * Downloads files over HTTP in a started service. Each start intent with FROM_URI and TO_PATH
 * becomes a Download, which is queued on one static single-thread executor, so downloads run one
 * after another, and is kept in a static map by its address. A CANCEL intent removes the address's
 * entry and flags the download: a queued one is reported at once and skipped when its turn comes,
 * while a running one stops at its next read and reports itself. Each download broadcasts
 * DOWNLOADING, PROGRESS at most every half second, and then one of CANCELLED, ERROR or DOWNLOADED,
 * each with the request's extras.
 */
package com.prirovex.laguperpisahansekolah;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Downloads FROM_URI to TO_PATH over HTTP, one download at a time; CANCEL stops one by its address.
public class FileDownloader extends Service {
    // A server that sends nothing for this long fails the download, so the next one can start
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Static, so it is shared by every service instance, and its single thread means one download
     * runs at a time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by FROM_URI. A second request for the same address replaces the map entry, so a CANCEL
     * reaches only the newest one.
     */
    private static final ConcurrentHashMap<String, Download> downloads = new ConcurrentHashMap<>();
    /**
     * Written on the main thread and read by the executor thread in stopIfIdle.
     */
    private volatile int lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String uri = intent.getStringExtra("com.prirovex.laguperpisahansekolah.extra.FROM_URI");
        if ("com.prirovex.laguperpisahansekolah.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download = downloads.remove(uri);
            // A queued download never starts; a running one stops at its next read
            if (download != null && download.cancel()) {
                // cancel returns true only for a download that had not started. A started one
                // sends its own CANCELLED from run, so CANCELLED is sent once.
                download.send(download.result("com.prirovex.laguperpisahansekolah.FileDownloader.broadcast.CANCELLED"));
            }
            stopIfIdle();
        } else {
            Download download = new Download(intent);
            // Put into the map before it is queued, so the map holds it before it can finish and
            // remove itself.
            downloads.put(uri, download);
            executor.execute(download);
        }
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            // stopSelf with the latest start id does nothing if a newer start command has arrived,
            // so a request made meanwhile is not lost.
            stopSelf(lastStartId);
        }
    }

    private final class Download implements Runnable {
        final Intent request;
        volatile boolean cancelled;
        private boolean started;

        Download(Intent request) {
            this.request = request;
        }

        // Whether it had not started
        synchronized boolean cancel() {
            cancelled = true;
            return !started;
        }

        synchronized boolean start() {
            started = !cancelled;
            return started;
        }

        /**
         * Copies every extra of the request, so listeners get back FROM_URI, TO_PATH and the rest.
         */
        Intent result(String action) {
            Intent result = new Intent(action);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtras(request);
            return result;
        }

        void send(Intent result) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(result);
        }

        @Override
        public void run() {
            // A download cancelled while queued returns here; its CANCELLED was already sent and
            // its entry removed.
            if (!start()) {
                return;
            }
            String from = request.getStringExtra("com.prirovex.laguperpisahansekolah.extra.FROM_URI");
            File file = new File(request.getStringExtra("com.prirovex.laguperpisahansekolah.extra.TO_PATH"));
            send(result("com.prirovex.laguperpisahansekolah.FileDownloader.broadcast.DOWNLOADING"));
            boolean written = false;
            String error = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(from).openConnection();
                // Both timeouts end a stalled connection with an IOException, so the single thread
                // is freed for the next download.
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                String accept = request.getStringExtra("com.prirovex.laguperpisahansekolah.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // The request is made here.
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(
                        "com.prirovex.laguperpisahansekolah.extra.UNACCEPTABLE_MIME_TYPES");
                if (code < 200 || code >= 300) {
                    error = "HTTP " + code + " " + connection.getResponseMessage() + ": " + from;
                } else if (type != null && refused != null) {
                    for (String refusedType : refused) {
                        if (type.toLowerCase(Locale.US).startsWith(refusedType)) {
                            error = "Unacceptable content type " + type + ": " + from;
                        }
                    }
                }
                if (error == null) {
                    // getContentLength gives -1 when the server sends no length; that value is
                    // passed on as TOTAL_BYTES.
                    long total = connection.getContentLength();
                    // Set before the file is opened, so a partial or empty file is deleted on
                    // cancel or error.
                    written = true;
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        long bytes = 0;
                        long lastProgress = 0;
                        int count;
                        // Cancelling is checked before each read; a read that is blocked waits
                        // until data arrives or the read timeout passes.
                        while (!cancelled && (count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            bytes += count;
                            long now = System.currentTimeMillis();
                            // lastProgress starts at 0, so the first chunk always reports
                            // progress, and later reports come at least 500 ms apart.
                            if (now - lastProgress >= 500) {
                                lastProgress = now;
                                Intent progress = result("com.prirovex.laguperpisahansekolah.FileDownloader.broadcast.PROGRESS");
                                progress.putExtra("com.prirovex.laguperpisahansekolah.extra.PROGRESS_BYTES", bytes);
                                progress.putExtra("com.prirovex.laguperpisahansekolah.extra.TOTAL_BYTES", total);
                                send(progress);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // A connection, timeout or file error becomes the ERROR message.
                error = e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (written && (cancelled || error != null)) {
                file.delete();
            }
            if (cancelled) {
                send(result("com.prirovex.laguperpisahansekolah.FileDownloader.broadcast.CANCELLED"));
            } else if (error != null) {
                Intent failed = result("com.prirovex.laguperpisahansekolah.FileDownloader.broadcast.ERROR");
                failed.putExtra("com.prirovex.laguperpisahansekolah.extra.ERROR_MESSAGE", error);
                send(failed);
            } else {
                send(result("com.prirovex.laguperpisahansekolah.FileDownloader.broadcast.DOWNLOADED"));
            }
            // Removes the entry only if it still maps to this download, so a newer request for the
            // same address keeps its entry.
            downloads.remove(from, this);
            stopIfIdle();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
