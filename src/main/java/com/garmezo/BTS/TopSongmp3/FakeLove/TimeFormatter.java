package com.garmezo.BTS.TopSongmp3.FakeLove;

/**
 * Formats a playback time for the controls bar.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Returns "m:ss"; minutes are not wrapped into hours, and 0 gives "0:00".
     */
    static String format(int ms) {
        int seconds = ms / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
}
