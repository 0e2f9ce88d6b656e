package com.garmezo.BTS.TopSongmp3.FakeLove;

/**
 * Marks the screens' slot for a track-info loader; nothing fills it.
 */
interface TrackInfoLoader {
}
