/*
 * Tests the settings menu and Up handling of the base activity through Screen, a minimal
 * AndromoActivity that records whether its toolbar colours arrive after onCreate has finished. One
 * test checks the toolbar: no Up option is shown, and the settings item opens SettingsActivity
 * with a visible analytics switch. The other checks that pressing home with no parent finishes the
 * screen.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    /** The least a screen gives the base: its layout and hooks, and the common menu. */
    public static class Screen extends AndromoActivity {
        boolean createDone;
        /**
         * Set only by onToolbarSwatchReady, so it stays false if that callback never runs.
         */
        boolean swatchAfterCreate;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Set after super.onCreate returns, so a swatch delivered from inside the base
            // onCreate still sees false here.
            createDone = true;
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Screen";
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentReachabilityChecker().isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
            // True only for a callback that comes after onCreate completed and has both colours
            // equal to -1; a later call overwrites the result.
            swatchAfterCreate = createDone && backgroundColor == -1 && textColor == -1;
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Delegates to the base overload with this activity's inflater, so the test's toolbar
            // menu holds the settings item.
            return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
        }
    }

    @Test
    public void menuSettingsOpensTheAnalyticsSwitch() {
        // setup() takes the activity through create, start and resume, so the swatch and the menu
        // exist before the asserts.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue(screen.swatchAfterCreate);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        ActionBar bar = screen.getSupportActionBar();
        assertNotNull(bar);
        // No parent screen exists, so Up is not offered.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // Returns true only if an item with this id exists in the toolbar menu and its action is
        // handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.settings, 0));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        // Takes the first fragment, which the cast requires to be the settings preference
        // fragment.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        SwitchPreferenceCompat analytics = (SwitchPreferenceCompat) fragment.findPreference("enable_analytics_fa");
        assertTrue(analytics.isVisible());
    }

    @Test
    public void upWithoutParentClosesTheScreen() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // Simulates the Up/home press; with no reachable parent the base is expected to finish the
        // activity.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
