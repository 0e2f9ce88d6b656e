package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.content.Context;

/**
 * Stand-in for the ad service: the project has no ad SDK, so no ad is ever requested or shown.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void init(Context context) {
    }
}
