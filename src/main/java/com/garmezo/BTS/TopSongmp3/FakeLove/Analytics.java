package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs the app's events; does nothing until analytics has been started. It is also told when the
 * app enters or leaves the foreground.
 */
final class Analytics implements AndromoApplication.AnalyticsToggleListener {
    static FirebaseAnalytics firebaseAnalytics;

    static void logEvent(String category, String action, String label) {
        if (firebaseAnalytics == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        firebaseAnalytics.logEvent(category, params);
    }

    @Override
    public void onAnalyticsToggled(boolean isOn) {
        logEvent("App", isOn ? "Foreground" : "Background", null);
    }
}
