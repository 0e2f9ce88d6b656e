package com.garmezo.BTS.TopSongmp3.FakeLove;

/**
 * Implemented by AudioCacheService; its listener hears each status change of a cache entry.
 */
interface AudioCacheControl {

    interface CacheStatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
