package com.garmezo.BTS.TopSongmp3.FakeLove;

/**
 * What a playlist manager is doing or last did. The names are persisted (pref "STATUS") and sent as the
 * STATUS extra, then read back with valueOf, so a constant must never be renamed.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
