/*
 * Hooks the settings fragment's analytics switch so that each change goes to
 * AndromoApplication.applyAnalyticsSetting with the switch's value inverted; if the fragment has
 * no preference with that key, nothing is hooked.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Joins the settings screen's switches to the code that applies them.
 */
final class PreferencesHelper {
    private PreferencesHelper() {
    }

    static void setup(PreferenceFragmentCompat fragment) {
        Preference analytics = fragment.findPreference("enable_analytics_fa");
        if (analytics != null) {
            analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // applyAnalyticsSetting(true) means "turn analytics off".
                    AndromoApplication.applyAnalyticsSetting(!((Boolean) newValue));
                    // Returning true lets the preference store the new value; false would leave
                    // the switch as it was.
                    return true;
                }
            });
        }
    }
}
