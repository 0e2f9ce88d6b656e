/*
 * Starts SetRingtoneService with an asset audio item and waits for its result broadcast. It then
 * checks that the system default ringtone points to content whose bytes equal the asset's.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.";

    @Test
    public void assetBecomesTheDefaultRingtone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> results = new ArrayList<>();
        // Both the success and the error action are recorded, so the wait loop ends on either one.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        // As a screen asks for it: the item, its playlist's folder and RingtoneManager.TYPE_RINGTONE.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("one.wav", "One", "", AudioItem.TrackType.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The result is not ready when the start returns, so the loop below polls for it.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls every 10 ms for up to 10 s, idling the main looper so a posted broadcast gets
        // delivered; on timeout results stays empty and get(0) throws.
        for (long end = System.currentTimeMillis() + 10000; results.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(PREFIX + "RINGTONE_SET", results.get(0));
        // The default ringtone is now a MediaStore entry holding the asset's bytes.
        Uri ringtone = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        // The asset path is the folder plus the item's file name, giving audio/one.wav.
        try (InputStream asset = app.getAssets().open("audio/one.wav");
             InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(readAll(asset), readAll(copy));
        }
    }

    /**
     * Reads the stream to its end in 8 KB chunks and leaves it open; the caller's
     * try-with-resources closes it.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
