package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server: the page /7.html of the stream's host
 * holds CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Run as execute(streamUri). A run that is not cancelled ends in exactly one onLoaded: on failure
 * onError comes first, then onLoaded(ResolvedTrack.empty()).
 */
class StreamInfoTask extends PendingLoader<String, ResolvedTrack> {
    /**
     * The stream could not be read: an I/O failure or an HTTP status other than 200.
     */
    static final int ERROR_IO = -1;
    /**
     * The server answered, but not with a 7.html status page.
     */
    static final int ERROR_NOT_7_HTML = -3;

    interface LoadListener {
        void onLoaded(ResolvedTrack track);

        /**
         * source is the uri the task was run with.
         */
        void onError(String source, int code);
    }

    private final LoadListener listener;
    private String source;
    private int errorCode;

    StreamInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ResolvedTrack doInBackground(String... uris) {
        source = uris[0];
        String body;
        try {
            Uri stream = Uri.parse(source);
            String port = stream.getPort() != -1 ? ":" + stream.getPort() : "";
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getHost() + port + "/7.html").openConnection();
            // SHOUTcast servers answer a player's User-Agent with the stream itself, a browser's
            // with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_IO;
                    return null;
                }
                body = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_IO;
            return null;
        }
        ResolvedTrack track = parse(body);
        if (track == null) {
            errorCode = ERROR_NOT_7_HTML;
        }
        return track;
    }

    @Override
    protected void onPostExecute(ResolvedTrack track) {
        if (track == null) {
            listener.onError(source, errorCode);
            track = ResolvedTrack.empty();
        }
        listener.onLoaded(track);
    }

    /**
     * The page is a single line of comma-separated values inside HTML tags; the song title may
     * itself hold commas. Returns null when the text is not that line.
     */
    private static ResolvedTrack parse(String body) {
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ResolvedTrack(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
    }

    /**
     * The status page is short: at most 64 KB is read.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while (out.size() < 65536 && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("ISO-8859-1");
    }
}
