/*
 * Sets up process-wide state at app start and tracks whether any activity is visible. onCreate
 * registers lifecycle callbacks that count started activities. The callbacks tell the static
 * analyticsListener when that count goes from zero to one and back to zero. onCreate then stores
 * the resources and application context in static fields and runs the startup, ad, rating and
 * service initialisers. applyAnalyticsSetting reads the stored context, so it only saves an
 * opt-out once onCreate has run.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {

    private static Resources resources;
    private static Context appContext;
    /**
     * Counts started minus stopped activities. When one activity opens another, the new one starts
     * before the old one stops, so the count goes 1, 2, 1 and never touches zero.
     */
    public int activeActivityCount = 0;
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * @param optOut True stops analytics and stores the opt-out. False starts analytics.
     */
    static void applyAnalyticsSetting(boolean optOut) {
        if (optOut) {
            // Stop analytics and remember the opt-out
            AnalyticsSwitch.disable();
            if(AndromoApplication.getAppContext()!=null){
                // The opt-out is saved under enable_analytics_fa. The enable branch writes
                // nothing, so that key stays false after opting back in.
                SharedPreferences sharedPreferences=   PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext());
                if (sharedPreferences != null){
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("enable_analytics_fa",false);
                    editor.apply();
                }
            }

        }
        else {
            // Start analytics
            AnalyticsSwitch.enable(AndromoApplication.getAppContext());
            // Relies on onCreate having set appContext. The new instance replaces whatever
            // Analytics.firebaseAnalytics held.
            Analytics.firebaseAnalytics= FirebaseAnalytics.getInstance(AndromoApplication.getAppContext());
        }
    }

    // Told true when the first activity starts and false when the last one stops.
    public interface AnalyticsToggleListener {

        public void onAnalyticsToggled(boolean isOn);
    }
    public static AndromoApplication.AnalyticsToggleListener analyticsListener;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs after super so a base context exists, and before onCreate so classes from secondary
        // dex files can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                activeActivityCount++;
                // Only the step from zero to one notifies, so further starts while an activity is
                // visible send nothing.
                if(activeActivityCount==1) {
                    if (analyticsListener != null) {
                        analyticsListener.onAnalyticsToggled(true);
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                activeActivityCount--;
                // Mirrors the start check: only the step back to zero reports false.
                if(activeActivityCount==0) {
                    if (analyticsListener != null)
                        analyticsListener.onAnalyticsToggled(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    });
    // Set before the init calls below so any code they run can already use getAppContext.
    resources = getResources();
    appContext = getApplicationContext();

    AppStartup.init();

    AdHelper.init(this);
    // Install date written once, launch count raised on each process start.
    AppRate.with(this)
            .setInstallDays(1)
            .setLaunchTimes(0)
            .setRemindInterval(3)
            .setMessage(R.string.rate_popup_text)
            .monitor();
    AppServices.init(this);
}
}
