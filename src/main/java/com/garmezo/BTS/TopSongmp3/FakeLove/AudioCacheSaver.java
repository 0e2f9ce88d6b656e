/*
 * Each save runs on the IntentService worker thread, after onStartCommand has put the service in
 * the foreground with the shared saving notification. onHandleIntent looks up the map that
 * AudioCacheService holds for the file name and passes it to write, which serialises it with
 * toJson and replaces the file through a temporary copy. The outcome goes back as a local
 * broadcast whose last action segment is SAVED or ERROR. AudioCacheUpdater reuses write and
 * savingNotification.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in private
 * storage and answers SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.garmezo.BTS.TopSongmp3.FakeLove.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service enters the foreground before super queues the intent, and this repeats for
        // every start.
        startForeground(R.id.audio_save_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR is the default, so both a file name with no registered map and a failed write
        // answer ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException ignored) {
            }
        }
        Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Writes beside the file first, so a save that breaks off leaves the old file whole.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        byte[] bytes = map.toJson().getBytes("UTF-8");
        File file = context.getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
        }
        // renameTo swaps the file in one step; when it fails, the .tmp copy stays behind and the
        // save counts as an error.
        if (!temp.renameTo(file)) {
            throw new IOException(context.getString(R.string.unable_to_save_file, file.getPath()));
        }
    }

    /**
     * The foreground notification of the saver and the updater.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, AppServices.CHANNEL_ID)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }
}
