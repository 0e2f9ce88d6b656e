package com.garmezo.BTS.TopSongmp3.FakeLove;

/**
 * One entry of an AudioCacheMap: the state of a uri's download and where its file is kept.
 */
class CacheItem {
    /**
     * The name() of a state is sent in the STATUS_CHANGE broadcast and stored in the cache files.
     */
    enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    /**
     * True while the file at path is taken as stored.
     */
    boolean downloaded;
    CacheState state = CacheState.NONE;
    /**
     * The last segment of path; AudioCacheMap.getPath resolves it in the cache folder.
     */
    String fileName = "";
    String path = "";
    int progress;

    /**
     * An item for uris without an entry, so callers never get null.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
