/*
 * Builds the settings screen from the one_signal_preferences XML, then passes the fragment to
 * PreferencesHelper.setup once those entries exist.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.one_signal_preferences);

        PreferencesHelper.setup(this);
    }
}
