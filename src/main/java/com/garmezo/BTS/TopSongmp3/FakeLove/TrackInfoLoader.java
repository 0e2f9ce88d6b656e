package com.garmezo.BTS.TopSongmp3.FakeLove;

/**
 * The type of a field that each screen only sets to null when its download-cache service
 * disconnects; nothing assigns it an object.
 */
interface TrackInfoLoader {
}
