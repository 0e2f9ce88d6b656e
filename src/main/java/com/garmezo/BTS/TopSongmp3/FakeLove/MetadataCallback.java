package com.garmezo.BTS.TopSongmp3.FakeLove;

/**
 * Receives the tags of a track, on the main thread; null when they could not be read.
 */
interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
