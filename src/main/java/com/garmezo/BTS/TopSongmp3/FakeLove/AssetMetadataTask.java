package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset, run as execute(afd) with the descriptor opened on the main thread
 * (the asset must be stored uncompressed); closes the descriptor when done.
 */
class AssetMetadataTask extends PendingLoader<AssetFileDescriptor, TrackMetadata> {
    private final MetadataCallback callback;

    AssetMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... afds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(), afds[0].getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                afds[0].close();
            } catch (Exception ignored) {
                // Nothing is left to do with a descriptor that does not close.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
