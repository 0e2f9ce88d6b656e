package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.content.Context;

/**
 * The name the share texts fall back to.
 */
final class AppInfo {
    private AppInfo() {
    }

    /**
     * The string id of the app's name, to be passed to getAppName; never -1, which callers read as
     * "not yet resolved".
     */
    static int getAppNameResId(Context context) {
        return R.string.app_name;
    }

    static String getAppName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
