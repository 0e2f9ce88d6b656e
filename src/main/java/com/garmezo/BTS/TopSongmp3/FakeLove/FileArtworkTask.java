/*
 * Reads a track's tags on a background thread with MediaMetadataRetriever and passes them, or null
 * when reading throws a RuntimeException, to the MetadataCallback on the main thread.
 * doInBackground only reads the first uri and picks the data source by its scheme; onPostExecute
 * forwards whatever it returned.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a file or a remote http(s) track, run as execute(uri).
 */
class FileArtworkTask extends PendingLoader<String, TrackMetadata> {
    private final MetadataCallback callback;

    FileArtworkTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Uri uri = Uri.parse(uris[0]);
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.getPath());
            }
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // The retriever holds nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
