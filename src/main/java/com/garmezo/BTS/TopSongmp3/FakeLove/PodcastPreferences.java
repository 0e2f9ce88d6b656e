package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The app offers no other mode, so this is always STREAM.
     */
    static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    }
}
