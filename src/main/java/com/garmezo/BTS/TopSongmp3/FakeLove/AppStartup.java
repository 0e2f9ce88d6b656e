package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.support.v7.preference.PreferenceManager;

/**
 * Start-up work that needs the application context: applies the stored analytics opt-out and
 * registers the analytics part for foreground changes.
 */
final class AppStartup {
    private AppStartup() {
    }

    static void init() {
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext())
                .getBoolean("enable_analytics_fa", true);
        AndromoApplication.applyAnalyticsSetting(!enabled);
        AndromoApplication.analyticsListener = new Analytics();
    }
}
