/*
 * Disabling goes through the shared instance held by Analytics and is skipped until that exists;
 * enabling fetches the platform instance from the context itself.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Turns analytics collection on and off.
 */
final class AnalyticsSwitch {
    private AnalyticsSwitch() {
    }

    static void disable() {
        if (Analytics.firebaseAnalytics != null) {
            Analytics.firebaseAnalytics.setAnalyticsCollectionEnabled(false);
        }
    }

    static void enable(Context context) {
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
    }
}
