/*
 * Checks what the app does when it starts, and two pieces of the app outside the playlist screens.
 * The first two tests cover the rating library. Its launch counter and install date live in one
 * SharedPreferences file. It keeps its first context in a static. startFreshInstall resets both
 * before calling the Application's onCreate again. The next three tests cover Firebase analytics:
 * the preferences switch turns collection off and on, and a stored opt-out keeps it off at start.
 * Foreground and background events are logged. The last test measures AspectRatioImageView. The
 * analytics tests share the static Analytics.firebaseAnalytics, so each one sets the state it
 * asserts on.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The preferences file the rating library writes. The install-date and launch-count keys read
     * below are stored in it.
     */
    private static SharedPreferences rate() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
    }

    /** Starts the app as on a fresh install, with no rating counters stored. */
    private static AndromoApplication startFreshInstall() throws Exception {
        // AppRate keeps its first context in a static: forget the one of an earlier test's Application.
        java.lang.reflect.Field singleton = hotchemi.android.rate.AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // commit writes at once, so onCreate reads empty counters and treats this start as the
        // first launch.
        rate().edit().clear().commit();
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        // Robolectric has already created the Application once. Calling onCreate by hand makes
        // this the start under test, and it runs with the cleared counters.
        app.onCreate();
        return app;
    }

    @Test
    public void startWritesInstallDateOnceAndCountsEachLaunch() throws Exception {
        AndromoApplication app = startFreshInstall();
        // A first launch must store a real timestamp; 0 is only the default returned when the key
        // is missing.
        long installDate = rate().getLong("android_rate_install_date", 0);
        assertTrue(installDate > 0);
        assertEquals(1, rate().getInt("android_rate_launch_times", 0));

        // A second start keeps the stored install date and raises the launch count from 1 to 2.
        app.onCreate();
        assertEquals(installDate, rate().getLong("android_rate_install_date", 0));
        assertEquals(2, rate().getInt("android_rate_launch_times", 0));
    }

    /** The rating prompt waits for the install day to pass, then shows on a screen's start. */
    @Test
    @Config(shadows = StartApp.ServiceHost.class)
    public void ratingPromptShowsOnceTheInstallDayHasPassed() throws Exception {
        startFreshInstall();
        launchScreen();
        // On the install day itself, starting the screen shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // Moves the install date 2 * 86,400,000 = 172,800,000 ms into the past, so the next screen
        // start falls after the install day.
        rate().edit().putLong("android_rate_install_date", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS).commit();
        Dialog prompt = launchScreen();
        assertTrue(prompt.isShowing());
        // The prompt must be the rating dialog, identified by its rate_popup_text message, and not
        // some other dialog that happens to be showing.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rate_popup_text),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
    }

    /** Starts Audio482539 by its launcher entry and ends it; returns the last dialog shown. */
    private static Dialog launchScreen() {
        // Looks the screen up through the package's MAIN/LAUNCHER entry, so the test fails if the
        // manifest stops launching Audio482539.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        assertEquals(Audio482539.class.getName(), entry.activityInfo.name);
        // Turns the query intent into an explicit one for the resolved activity, so the screen
        // receives the same intent the launcher would send.
        launch.setPackage(null).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        // Runs the whole lifecycle through destroy. A dialog shown while the screen starts is
        // still recorded by ShadowDialog afterwards.
        Robolectric.buildActivity(Audio482539.class, launch).setup().pause().stop().destroy();
        // Drops the services this launch started, so the next launchScreen begins without them.
        StartApp.ServiceHost.forgetServices();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void analyticsSwitchStopsAndStartsAnalytics() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment synchronously, so its preferences exist when
        // findPreference runs on the next line.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        SwitchPreferenceCompat analytics = (SwitchPreferenceCompat) fragment.findPreference("enable_analytics_fa");
        // By default the switch is on and collection is enabled.
        assertTrue(analytics.isChecked());
        assertTrue(Analytics.firebaseAnalytics.isAnalyticsCollectionEnabled());

        // The first click turns the switch off. That must both stop collection and store false
        // under the switch's key.
        analytics.performClick();
        assertFalse(Analytics.firebaseAnalytics.isAnalyticsCollectionEnabled());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertFalse(prefs.getBoolean("enable_analytics_fa", true));
        // An event logged while collection is off must not be recorded; the "off" check below
        // proves it.
        Analytics.logEvent("Audio", "Play", "off");

        // The second click turns collection back on. Only the event logged after it, labelled
        // "on", appears among the logged events.
        analytics.performClick();
        assertTrue(Analytics.firebaseAnalytics.isAnalyticsCollectionEnabled());
        Analytics.logEvent("Audio", "Play", "on");
        String events = Analytics.firebaseAnalytics.getLoggedEvents().toString();
        assertFalse(events.contains("off"));
        assertTrue(events.contains("on"));
    }

    @Test
    public void storedOptOutKeepsAnalyticsOffAtStart() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_analytics_fa", false).commit();
        // Collection is forced on first, so the assertion below can only pass if onCreate reads
        // the stored false and switches collection off.
        Analytics.firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        RuntimeEnvironment.getApplication().onCreate();
        assertFalse(Analytics.firebaseAnalytics.isAnalyticsCollectionEnabled());
    }

    @Test
    public void foregroundChangesReachAnalytics() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        controller.pause().stop();
        String events = Analytics.firebaseAnalytics.getLoggedEvents().toString();
        // A Foreground event must come before the last Background event once the activity is
        // paused and stopped; the whole event list is the failure message.
        assertTrue(events, events.indexOf("Foreground") < events.lastIndexOf("Background"));
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsRatio() {
        // adjust=widthToHeight makes the view take its width from the spec and derive its height
        // from the image.
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "widthToHeight").build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        // The 200 x 100 bitmap gives a 2:1 width-to-height ratio.
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // The width is exactly 300 and the height may be up to 1000. The expected height is 300 *
        // 100 / 200 = 150, well within that limit.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
