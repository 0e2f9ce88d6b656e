package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The settings screen, opened from the common menu: it only hosts AndromoPreferencesFragment.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AndromoPreferencesFragment()).commit();
        }
    }
}
