package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import hotchemi.android.rate.AppRate;

/**
 * Base of the playlist screens: sets the screen's layout and toolbar, offers Up navigation to a
 * parent screen when one exists, and the common menu with Settings; shows the rating prompt once its
 * conditions are met.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Calls setContentView with the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * True shows Up in the toolbar.
     */
    protected abstract boolean isParentReachable();

    /**
     * Fully qualified names of the activities Up may lead to, the first loadable one winning.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * The toolbar's colours once known; -1 means none. Called once, on the main thread, after the
     * screen's onCreate.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Called on the main thread once the screen is set up, to load ads that wait for the layout.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The layout and the toolbar are in place when this returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        AppRate.showRateDialogIfMeetsConditions(this);
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    /**
     * No swatch is taken from any image, so the screen is told "none" for both colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Adds the common menu; the screens call it last from onCreateOptionsMenu(Menu), so it must
     * not call that method itself. tintIcons colours every icon of the menu, the screen's included,
     * with the toolbar theme's text colour.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        inflater.inflate(R.menu.common_options_menu, menu);
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (tintIcons && toolbarTheme != 0) {
            int color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return true;
    }

    /**
     * Up starts the parent screen on top of its earlier instance, or closes this screen when no
     * parent loads.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentReachabilityChecker.findParent(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else {
                finish();
            }
            return true;
        }
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent can be opened. Main thread only.
     */
    public static class ParentReachabilityChecker {
        public ParentReachabilityChecker() {
        }

        /**
         * True when a name of the screen's parent list is a loadable Activity class; the theme
         * family does not change the answer.
         */
        boolean isReachable(Activity activity, String themeFamily) {
            return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
        }

        static Class<?> findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // Try the next name.
                }
            }
            return null;
        }
    }
}
