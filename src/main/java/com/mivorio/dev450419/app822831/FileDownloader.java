package com.mivorio.dev450419.app822831;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a file over HTTP for AudioCacheService and reports through local broadcasts.
 * <p>A start intent without an action is a download request (extras FROM_URI, TO_PATH,
 * ACCEPT_HEADER, AUTOPLAY, AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME, TIMESTAMP,
 * UNACCEPTABLE_MIME_TYPES). Requests run one after another on a worker thread. The action
 * {@code FileDownloader.action.CANCEL} (FROM_URI, TIMESTAMP) cancels the downloads of that URI that
 * were requested before it, whether waiting or running.</p>
 * <p>Broadcasts {@code FileDownloader.broadcast.DOWNLOADING}, {@code PROGRESS}, then one of
 * {@code DOWNLOADED}, {@code CANCELLED} or {@code ERROR}. Each carries FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME of the request.</p>
 */
public class FileDownloader extends Service
{
    private static final String PREFIX = "com.mivorio.dev450419.app822831.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** PROGRESS is broadcast at most this often (ms), and once more when the body is complete. */
    private static final long PROGRESS_INTERVAL = 500;

    private ExecutorService executor;
    private LocalBroadcastManager broadcastManager;

    /** Downloads requested and not finished. Guarded by itself, as is lastStartId. */
    private final List<Download> downloads = new ArrayList<>();
    private int lastStartId;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // The default matches every pending download of the URI. Requests without TIMESTAMP
            // have requestedAt 0, so any cancel of their URI matches them.
            long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE);
            List<Download> matches = new ArrayList<>();
            synchronized (downloads) {
                // finished() stops the service with the newest start id. Stopping with an older id
                // is ignored while a later start is pending.
                lastStartId = startId;
                for (Download download : downloads) {
                    if (download.uri.equals(uri) && download.requestedAt <= timestamp) matches.add(download);
                }
                // A cancel that finds nothing still stops the service, so this start does not keep
                // it alive.
                if (downloads.isEmpty()) stopSelf(startId);
            }
            // Cancelled outside the loop over downloads: cancel() may call finished(), which
            // removes from that list while it is being iterated.
            for (Download download : matches) download.cancel();
        } else {
            Download download = new Download(intent);
            synchronized (downloads) {
                downloads.add(download);
                lastStartId = startId;
            }
            executor.execute(download);
        }
        // Not restarted after being killed, so intent is never null here.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        List<Download> running;
        synchronized (downloads) {
            // Copied because cancel() can remove entries from downloads.
            running = new ArrayList<>(downloads);
        }
        for (Download download : running) download.cancel();
        // Queued downloads still run but return at once, because they are already cancelled.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * One requested download.
     */
    private final class Download implements Runnable
    {
        final Intent request;
        final String uri;
        final String path;
        final long requestedAt;

        /** Guarded by this. */
        private boolean started, cancelled;
        private HttpURLConnection connection;

        Download(Intent request)
        {
            this.request = request;
            this.uri = request.getStringExtra(EXTRA_FROM_URI);
            this.path = request.getStringExtra(EXTRA_TO_PATH);
            this.requestedAt = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        }

        /**
         * Called on the main thread. A waiting download reports CANCELLED at once; a running one
         * stops reading (its connection is closed) and reports CANCELLED from its thread.
         */
        void cancel()
        {
            boolean waiting;
            HttpURLConnection running;
            synchronized (this) {
                // A second cancel is ignored, so CANCELLED is broadcast only once.
                if (cancelled) return;
                cancelled = true;
                // started and cancelled share this lock with run(), so exactly one of cancel() and
                // run() reports a download that never started.
                waiting = !started;
                // May be null while run() has started but download() has not stored its
                // connection. download() then sees cancelled and stops.
                running = connection;
            }
            if (waiting) {
                broadcast("CANCELLED");
                finished();
            } else if (running != null) {
                // On its own thread: closing a stream that another thread reads may wait for that
                // read. The download loop also stops at the next chunk once cancelled is set.
                new Thread(running::disconnect).start();
            }
        }

        private synchronized boolean isCancelled()
        {
            return cancelled;
        }

        @Override
        public void run()
        {
            synchronized (this) {
                // cancel() has already broadcast CANCELLED and called finished().
                if (cancelled) return; // already reported
                started = true;
            }
            String result;
            String error = null;
            try {
                error = download();
                result = (error == null ? "DOWNLOADED" : "ERROR");
            } catch (IOException e) {
                result = "ERROR";
                error = e.toString();
            }
            // Cancellation wins over the outcome. A body that completed just before cancel() is
            // deleted, and a read error caused by the closed connection is reported as CANCELLED
            // rather than ERROR.
            if (isCancelled()) result = "CANCELLED";
            if (!"DOWNLOADED".equals(result)) {
                // A partial or refused body is not left in the cache folder.
                new File(path).delete();
            }
            if ("ERROR".equals(result)) {
                Intent intent = create(result);
                intent.putExtra(EXTRA_ERROR_MESSAGE, error);
                broadcastManager.sendBroadcast(intent);
            } else {
                broadcast(result);
            }
            finished();
        }

        /**
         * @return null when the body was written to path, else the reason it was refused.
         */
        private String download() throws IOException
        {
            HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
            synchronized (this) {
                // Returning null lets run() report CANCELLED. openConnection has not contacted the
                // server yet.
                if (cancelled) return null;
                connection = conn;
            }
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null) conn.setRequestProperty("Accept", accept);

                int code = conn.getResponseCode();
                // Only 2xx responses are accepted. Redirects and errors are reported as ERROR with
                // the status line.
                if (code < 200 || code >= 300) {
                    return "HTTP " + code + " " + conn.getResponseMessage() + ": " + uri;
                }
                String type = conn.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (type != null && refused != null) {
                    // Parameters and case are ignored: "Audio/MPEG; charset=x" becomes
                    // "audio/mpeg".
                    String mime = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                    for (String r : refused) {
                        if (mime.equals(r.toLowerCase(Locale.ROOT))) return "Unacceptable content type " + mime + ": " + uri;
                    }
                }

                // Sent only after the status and type are accepted, so a refused response goes
                // straight to ERROR.
                broadcast("DOWNLOADING");

                // -1 when the server gives no length.
                long total = conn.getContentLength();
                long done = 0;
                // Starting at 0 makes the first chunk always report progress.
                long reportedAt = 0;
                byte[] buffer = new byte[16384];
                InputStream in = conn.getInputStream();
                try (OutputStream out = new FileOutputStream(path)) {
                    int n;
                    while (!isCancelled() && (n = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        if (now - reportedAt >= PROGRESS_INTERVAL) {
                            reportedAt = now;
                            progress(done, total);
                        }
                    }
                } finally {
                    in.close();
                }
                // With an unknown length the final total is the byte count: 300000 bytes read
                // gives 300000 of 300000.
                if (!isCancelled()) progress(done, total < 0 ? done : total);
                return null;
            } finally {
                conn.disconnect();
            }
        }

        private void progress(long done, long total)
        {
            Intent intent = create("PROGRESS");
            intent.putExtra(EXTRA_PROGRESS_BYTES, done);
            intent.putExtra(EXTRA_TOTAL_BYTES, total);
            broadcastManager.sendBroadcast(intent);
        }

        private void broadcast(String name)
        {
            broadcastManager.sendBroadcast(create(name));
        }

        private Intent create(String name)
        {
            Intent intent = new Intent(BROADCAST_PREFIX + name);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, uri);
            intent.putExtra(EXTRA_TO_PATH, path);
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
            if ("DOWNLOADED".equals(name)) {
                intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
                PendingIntent autoplay = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                if (autoplay != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplay);
            }
            return intent;
        }

        /**
         * Runs on the worker thread or on the main thread. The lock keeps removal and the
         * emptiness check together with onStartCommand.
         */
        private void finished()
        {
            synchronized (downloads) {
                downloads.remove(this);
                if (downloads.isEmpty()) stopSelf(lastStartId);
            }
        }
    }
}
