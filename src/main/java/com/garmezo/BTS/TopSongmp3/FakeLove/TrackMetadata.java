package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from a track; any of them may be null.
 */
class TrackMetadata {
    String title;
    String artist;
    String album;
    String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }
}
