/*
 * Registers a low-importance channel named after the app under CHANNEL_ID, which AudioService and
 * AudioCacheSaver build their notifications against.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Creates the notification channel that the playback and download services post to.
 */
final class AppServices {
    static final String CHANNEL_ID = "audio";

    private AppServices() {
    }

    static void init(Context context) {
        // Channels exist only from Android O on, so older versions create nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }
}
