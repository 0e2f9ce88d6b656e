package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the project has no ad SDK, so no ad is ever requested or shown.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void init(Context context) {
    }

    /**
     * Would place an ad in the container, which may be null; shows none.
     */
    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }
}
