/*
 * Downloads FROM_URI to TO_PATH as a queued IntentService job and reports each step as a local
 * broadcast. onStartCommand records CANCEL times on the main thread while onHandleIntent runs the
 * download on the worker. download reads cancelTimes before connecting, after each read and before
 * the rename, so a cancel stops it between chunks. Every outcome ends in exactly one DOWNLOADED,
 * CANCELLED or ERROR broadcast, built by reply and sent by send.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.app.IntentService;
import android.content.Intent;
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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time on the worker thread, and
 * reports through local broadcasts that echo AUDIO_CACHE_FILENAME. The body goes to a ".part"
 * file that is renamed to TO_PATH once complete.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.garmezo.BTS.TopSongmp3.FakeLove.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    /**
     * Replies are BROADCAST plus a state name, such as "...FileDownloader.broadcast.DOWNLOADED".
     */
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    /**
     * The time of the last CANCEL per uri. A download started (TIMESTAMP) no later than that time
     * stops at its next read.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is taken here on the main thread, since the worker is busy with the download it
     * cancels; it is still queued so that the service stops in order.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // Without a TIMESTAMP the cancel time is now, so every download of this uri
                // requested up to now is stopped, including ones still queued.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The CANCEL intent still goes to the queue; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File part = new File(toPath + ".part");
        try {
            if (download(intent, uri, toPath, part)) {
                Intent reply = reply(intent, "DOWNLOADED");
                reply.putExtra(EXTRA + "TO_PATH", toPath);
                reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
                if (autoplayIntent != null) {
                    reply.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
                }
                send(reply);
            } else {
                // A cancelled download leaves no partial file behind.
                part.delete();
                send(reply(intent, "CANCELLED"));
            }
        } catch (IOException e) {
            // Only IOException is turned into an ERROR reply; the partial file is removed first.
            part.delete();
            Intent reply = reply(intent, "ERROR");
            reply.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            send(reply);
        }
    }

    /**
     * Returns false when cancelled. Refuses a response whose MIME type is listed in
     * UNACCEPTABLE_MIME_TYPES.
     */
    private boolean download(Intent intent, String uri, String toPath, File part) throws IOException {
        // A request without TIMESTAMP starts at 0, so any recorded cancel for the uri stops it.
        long started = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        // Checking before connecting skips a download cancelled while it waited in the queue.
        if (isCancelled(uri, started)) {
            return false;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status but 200 becomes an ERROR such as "404 Not Found".
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // "audio/mpeg; charset=UTF-8" becomes "audio/mpeg"; a missing header becomes "". The
            // list match is exact, so its entries must be lowercase and without parameters.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException(getString(R.string.unacceptable_mime_type, type));
            }
            // DOWNLOADING is sent only once the status and type checks have passed.
            Intent downloading = reply(intent, "DOWNLOADING");
            downloading.putExtra(EXTRA + "TO_PATH", toPath);
            send(downloading);

            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is then 0.
            long total = Math.max(0, connection.getContentLength());
            long done = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (isCancelled(uri, started)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports; after that
                    // there is at most one PROGRESS per 500 ms.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = reply(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "TO_PATH", toPath);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            // The loop only checks after a read that returned data, so a cancel that arrives
            // during the last read is caught here.
            if (isCancelled(uri, started)) {
                return false;
            }
            // The streams are already closed here, so the renamed file is complete.
            if (!part.renameTo(new File(toPath))) {
                throw new IOException(getString(R.string.unable_to_save_file, toPath));
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled(String uri, long started) {
        Long cancelled = cancelTimes.get(uri);
        // The >= makes a cancel stamped in the same millisecond as the request count.
        return cancelled != null && cancelled >= started;
    }

    private Intent reply(Intent request, String name) {
        Intent reply = new Intent(BROADCAST + name);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        // Echoing FROM_URI and AUDIO_CACHE_FILENAME lets receivers match the reply to its request.
        reply.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return reply;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
